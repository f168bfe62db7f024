/*
 * Carries one Wi-Fi network as a Parcelable, so it can travel in a Bundle or an Intent; CREATOR
 * rebuilds it through the protected constructor.
 */
package fr.welmevio.connectedpool.com.http;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Wi-Fi network seen by a product: its SSID and its security ("WEP", "WPA", "NONE" ...).
 */
public class Hotspot implements Parcelable {
    public String mSSID = "";
    public String mSecurite = "";

    public Hotspot() {
    }

    /**
     * Reads back in the order writeToParcel wrote: SSID, then security. Changing the order on one
     * side only would swap the two values.
     */
    protected Hotspot(Parcel in) {
        mSSID = in.readString();
        mSecurite = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSSID);
        dest.writeString(mSecurite);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Hotspot> CREATOR = new Creator<Hotspot>() {
        @Override
        public Hotspot createFromParcel(Parcel in) {
            return new Hotspot(in);
        }

        @Override
        public Hotspot[] newArray(int size) {
            return new Hotspot[size];
        }
    };
}
