package fr.welmevio.connectedpool.data_model;

import java.util.ArrayList;

/**
 * A firmware version such as "6.1.45", compared part by part as numbers. Missing parts count as
 * 0, so "6.1" equals "6.1.0". A part that is not a number (as in "??.??.??") counts as -1, below
 * any real version.
 */
public class DeviceVersion implements Comparable<DeviceVersion> {

    private final ArrayList<Integer> parts = new ArrayList<>();

    public DeviceVersion(String version) {
        if (version == null)
            return;

        for (String part : version.trim().split("\\.")) {
            try {
                parts.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                parts.add(-1);
            }
        }
    }

    @Override
    public int compareTo(DeviceVersion other) {
        int length = Math.max(parts.size(), other.parts.size());
        for (int i = 0; i < length; i++) {
            int mine = i < parts.size() ? parts.get(i) : 0;
            int theirs = i < other.parts.size() ? other.parts.get(i) : 0;
            if (mine != theirs)
                return mine < theirs ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceVersion && compareTo((DeviceVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zero parts are dropped so that equal versions hash alike.
        int last = parts.size();
        while (last > 0 && parts.get(last - 1) == 0)
            last--;
        return parts.subList(0, last).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                builder.append('.');
            builder.append(parts.get(i));
        }
        return builder.toString();
    }
}
