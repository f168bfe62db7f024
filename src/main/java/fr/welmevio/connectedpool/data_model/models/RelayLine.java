/*
 * Holds one relay output's name, equipment type, mode, random flag and a fixed array of MAX_SLOTS
 * slots, and moves it between a local JSON form, a lower-case web JSON form and an Android Parcel.
 * getSetSlots both returns the used slots and compacts mSlots so they come first, and the web
 * encoder, slot decoding and isReset all go through it. Both JSON decoders reset the line first,
 * so absent keys leave reset values. The Parcel writer and constructor must keep the same field
 * order.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One relay line (output) of a lighting product or an LR pool extender: its equipment, its mode
 * and up to 8 time slots. Its server id is not part of the copies: callers copy it on their own.
 */
public class RelayLine implements Parcelable {

    /**
     * Both constructors size the slot array with this, and decodeSlots ignores JSON entries beyond
     * it.
     */
    public static final int MAX_SLOTS = 8;

    /**
     * Keys of the local form, written and read by jsonEncode and jsonDecode; the web form uses the
     * lower-case keys below.
     */
    private static final String JSON_CTES_ID = "Id";
    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_TYPE = "PoolAuxiliaryType";
    private static final String JSON_CTES_MODE = "Mode";
    private static final String JSON_CTES_RANDOM = "Random";
    private static final String JSON_CTES_SLOTS = "Slots";

    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_TYPE = "type";
    private static final String JSON_CTES_WEB_MODE = "mode";
    private static final String JSON_CTES_WEB_RANDOM = "random";
    private static final String JSON_CTES_WEB_SLOTS = "slots";

    /**
     * The setters turn null into "", so the isEmpty calls in isReset and jsonIJCEncode do not meet
     * a null from them.
     */
    private String mId = "";
    private String mName = "";
    public PoolProgramType poolAuxiliaryType;
    private LightingMode mMode;
    private boolean mRandom;
    /**
     * The slot objects are reused: decoding, copying and resetting change them in place rather
     * than replacing them.
     */
    public RelaySlot[] mSlots;

    /**
     * The slots are created before doReset, which resets each of them.
     */
    public RelayLine() {
        mSlots = new RelaySlot[MAX_SLOTS];
        for (int i = 0; i < mSlots.length; i++)
            mSlots[i] = new RelaySlot();
        doReset();
    }

    /**
     * No equipment, off, no slot. The server id is kept.
     */
    public void doReset() {
        mName = "";
        poolAuxiliaryType = PoolProgramType.undefined;
        mMode = LightingMode.off;
        mRandom = false;
        for (RelaySlot slot : mSlots)
            slot.doReset();
    }

    /**
     * Because it calls getSetSlots, this check also reorders mSlots.
     */
    public boolean isReset() {
        return mName.isEmpty() && poolAuxiliaryType == PoolProgramType.undefined && mMode == LightingMode.off
                && !mRandom && getSetSlots().isEmpty();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id != null ? id : "";
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name != null ? name : "";
    }

    public void setPoolAuxiliaryType(PoolProgramType type) {
        poolAuxiliaryType = type;
    }

    public LightingMode getMode() {
        return mMode;
    }

    public void setMode(LightingMode mode) {
        mMode = mode;
    }

    public boolean isRandom() {
        return mRandom;
    }

    public void setRandom(boolean random) {
        mRandom = random;
    }

    /**
     * The used slots. Deleted slots are first moved behind the used ones, keeping their order, so
     * mSlots[0 .. size-1] are the slots returned.
     */
    public ArrayList<RelaySlot> getSetSlots() {
        ArrayList<RelaySlot> used = new ArrayList<>();
        ArrayList<RelaySlot> deleted = new ArrayList<>();
        for (RelaySlot slot : mSlots) {
            if (slot.isReset())
                deleted.add(slot);
            else
                used.add(slot);
        }
        // Used slots are written back first, then deleted ones, each group in its old order: slots
        // A, deleted D, B become A, B, D.
        for (int i = 0; i < used.size(); i++)
            mSlots[i] = used.get(i);
        for (int i = 0; i < deleted.size(); i++)
            mSlots[used.size() + i] = deleted.get(i);
        // The list holds the same objects as mSlots, so editing a returned slot edits the line.
        return used;
    }

    /**
     * Sorts the slots by start time; deleted slots (start 1440) come last.
     */
    public void sortSlots() {
        // Arrays.sort on objects is stable, so slots with equal starts, including all deleted
        // ones, keep their relative order.
        Arrays.sort(mSlots, new Comparator<RelaySlot>() {
            @Override
            public int compare(RelaySlot slot1, RelaySlot slot2) {
                // A deleted slot can hold any out-of-range start, such as -1, so it is given 1440
                // to sort after the last minute of the day, 1439.
                int from1 = slot1.isReset() ? 1440 : slot1.mFrom;
                int from2 = slot2.isReset() ? 1440 : slot2.mFrom;
                return Integer.compare(from1, from2);
            }
        });
    }

    /**
     * Copies name, equipment and programming. The id stays as it is in the target.
     */
    public void copyFieldsTo(RelayLine target) {
        target.mName = mName;
        target.poolAuxiliaryType = poolAuxiliaryType;
        copyProgramingFieldsTo(target);
    }

    /**
     * Copies only what the line runs: mode, random mode and slots.
     */
    public void copyProgramingFieldsTo(RelayLine target) {
        target.mMode = mMode;
        target.mRandom = mRandom;
        // Stops at the shorter array, so a target with fewer slots keeps only the first ones.
        for (int i = 0; i < mSlots.length && i < target.mSlots.length; i++)
            mSlots[i].copyFieldsTo(target.mSlots[i]);
    }

    /**
     * Compares the fields copyFieldsTo copies.
     */
    boolean isDifferent(RelayLine other) {
        if (other == null)
            return true;
        // The length check comes before the loop so other.mSlots[i] never goes out of range.
        if (!mName.equals(other.mName) || poolAuxiliaryType != other.poolAuxiliaryType || mMode != other.mMode
                || mRandom != other.mRandom || mSlots.length != other.mSlots.length)
            return true;
        // RelaySlot.isDifferent treats two deleted slots as equal whatever times they store.
        for (int i = 0; i < mSlots.length; i++)
            if (mSlots[i].isDifferent(other.mSlots[i]))
                return true;
        return false;
    }

    public void jsonIJCEncode(JSONObject object) {
        try {
            // An empty id is left out of the web object instead of being sent as an empty string.
            if (!mId.isEmpty())
                object.put(JSON_CTES_WEB_ID, mId);
            object.put(JSON_CTES_WEB_NAME, mName);
            object.put(JSON_CTES_WEB_TYPE, poolAuxiliaryType.name());
            object.put(JSON_CTES_WEB_MODE, mMode.name());
            object.put(JSON_CTES_WEB_RANDOM, mRandom);
            JSONArray slots = new JSONArray();
            // Only used slots are sent, in compacted order.
            for (RelaySlot slot : getSetSlots())
                slots.put(slot.jsonIJCEncode());
            object.put(JSON_CTES_WEB_SLOTS, slots);
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the web form into a reset line; absent keys keep the reset values.
     */
    public void jsonIJCDecode(JSONObject object) {
        // doReset keeps mId, so the id is set explicitly; an absent key gives "".
        doReset();
        mId = object.optString(JSON_CTES_WEB_ID, "");
        mName = object.optString(JSON_CTES_WEB_NAME, "");
        // An unknown or missing type name gives undefined, and an unknown mode gives off.
        poolAuxiliaryType = typeFromName(object.optString(JSON_CTES_WEB_TYPE));
        mMode = LightingMode.fromName(object.optString(JSON_CTES_WEB_MODE));
        mRandom = object.optBoolean(JSON_CTES_WEB_RANDOM, false);
        decodeSlots(object.optJSONArray(JSON_CTES_WEB_SLOTS));
    }

    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        try {
            // Unlike the web form, the id is always written and all slots go out, deleted ones as
            // 1440/1440 with no day, so jsonDecode puts each slot back at its index.
            object.put(JSON_CTES_ID, mId);
            object.put(JSON_CTES_NAME, mName);
            object.put(JSON_CTES_TYPE, poolAuxiliaryType.name());
            object.put(JSON_CTES_MODE, mMode.name());
            object.put(JSON_CTES_RANDOM, mRandom);
            JSONArray slots = new JSONArray();
            for (RelaySlot slot : mSlots)
                slots.put(slot.jsonIJCEncode());
            object.put(JSON_CTES_SLOTS, slots);
        } catch (JSONException e) {
        }
        return object;
    }

    public void jsonDecode(JSONObject object) {
        doReset();
        mId = object.optString(JSON_CTES_ID, "");
        mName = object.optString(JSON_CTES_NAME, "");
        poolAuxiliaryType = typeFromName(object.optString(JSON_CTES_TYPE));
        mMode = LightingMode.fromName(object.optString(JSON_CTES_MODE));
        mRandom = object.optBoolean(JSON_CTES_RANDOM, false);
        decodeSlots(object.optJSONArray(JSON_CTES_SLOTS));
    }

    private void decodeSlots(JSONArray slots) {
        if (slots == null)
            return;
        // A non-object entry leaves its slot reset.
        for (int i = 0; i < slots.length() && i < mSlots.length; i++) {
            JSONObject slot = slots.optJSONObject(i);
            if (slot != null)
                mSlots[i].jsonIJCDecode(slot);
        }
        // Compacts after decoding, so used slots come first even when the JSON held deleted slots
        // between them.
        getSetSlots();
    }

    private static PoolProgramType typeFromName(String name) {
        for (PoolProgramType type : PoolProgramType.values())
            if (type.name().equals(name))
                return type;
        return PoolProgramType.undefined;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: id, name, type ordinal, mode ordinal,
        // random as 1 or 0, then slots.
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(poolAuxiliaryType.ordinal());
        dest.writeInt(mMode.ordinal());
        dest.writeInt(mRandom ? 1 : 0);
        dest.writeTypedArray(mSlots, flags);
    }

    protected RelayLine(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        // Enums travel as ordinals, so reordering PoolProgramType or LightingMode changes what a
        // parcel decodes to.
        poolAuxiliaryType = PoolProgramType.values()[in.readInt()];
        mMode = LightingMode.values()[in.readInt()];
        mRandom = in.readInt() == 1;
        // readTypedArray fills this array in place and needs the written array to have the same
        // length, which holds for lines that were written with MAX_SLOTS slots.
        mSlots = new RelaySlot[MAX_SLOTS];
        in.readTypedArray(mSlots, RelaySlot.CREATOR);
    }

    public static final Creator<RelayLine> CREATOR = new Creator<RelayLine>() {
        @Override
        public RelayLine createFromParcel(Parcel in) {
            return new RelayLine(in);
        }

        @Override
        public RelayLine[] newArray(int size) {
            return new RelayLine[size];
        }
    };

    public enum LightingMode {
        off, auto;

        /**
         * A null or unknown name gives off.
         */
        static LightingMode fromName(String name) {
            for (LightingMode mode : values())
                if (mode.name().equals(name))
                    return mode;
            return off;
        }
    }
}
