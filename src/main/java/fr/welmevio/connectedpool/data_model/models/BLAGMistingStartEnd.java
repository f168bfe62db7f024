/*
 * Holds one window of a misting program as four ints, with -1 in either time meaning unset. It
 * offers the reset, copy and compare steps that BLAGMistingProgram runs for each of its windows,
 * plus a display string. It has three serial forms: the capitalized JSON form, the web form that
 * writes unset times as JSON null, and a Parcel form. Unlike the program-level decoders, both JSON
 * decoders here set every missing key to its reset default rather than keeping the current value.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A misting window of an agricultural program. From and up-to times are minutes since midnight
 * (-1 = unset); the misting and interval times are seconds: the output mists for mistingTime,
 * then pauses for intervalTime, over and over inside the window.
 */
public class BLAGMistingStartEnd implements Parcelable {

    private static final String JSON_CTES_FROM_TIME = "FromTime";
    private static final String JSON_CTES_UPTO_TIME = "UptoTime";
    private static final String JSON_CTES_MISTING_TIME = "MistingTime";
    private static final String JSON_CTES_INTERVAL_TIME = "IntervalTime";

    private static final String JSON_CTES_WEB_FROM_TIME = "from";
    private static final String JSON_CTES_WEB_UPTO_TIME = "to";
    private static final String JSON_CTES_WEB_MISTING_TIME = "mistingDuration";
    private static final String JSON_CTES_WEB_INTERVAL_TIME = "intervalDuration";

    /**
     * Minutes since midnight, or -1 when unset; the setters accept any value.
     */
    private int mFromTime;
    private int mUptoTime;
    /**
     * Seconds; 0 after reset.
     */
    private int mMistingTime;
    private int mIntervalTime;

    public BLAGMistingStartEnd() {
        doReset();
    }

    /**
     * BLAGMistingProgram.resetAll also calls this for each of its windows.
     */
    public void doReset() {
        mFromTime = -1;
        mUptoTime = -1;
        mMistingTime = 0;
        mIntervalTime = 0;
    }

    public boolean isReset() {
        // Misting and interval times are not checked, so a window with both times unset counts as
        // reset even if those are non-zero.
        return mFromTime == -1 && mUptoTime == -1;
    }

    public int getFromTime() {
        return mFromTime;
    }

    public void setFromTime(int fromTime) {
        mFromTime = fromTime;
    }

    public int getUptoTime() {
        return mUptoTime;
    }

    public void setUptoTime(int uptoTime) {
        mUptoTime = uptoTime;
    }

    public int getMistingTime() {
        return mMistingTime;
    }

    public void setMistingTime(int mistingTime) {
        mMistingTime = mistingTime;
    }

    public int getIntervalTime() {
        return mIntervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        mIntervalTime = intervalTime;
    }

    /**
     * "HH:MM - HH:MM", e.g. from 0 and up to 120 give "00:00 - 02:00". A window with either time
     * unset gives the undefined string.
     */
    public String getStringRepresentation(Context context) {
        // Example: from 450 and up to 1275 give "07:30 - 21:15", since 450 is 7 hours 30 minutes
        // and 1275 is 21 hours 15 minutes.
        if (mFromTime == -1 || mUptoTime == -1)
            return context.getString(R.string.undefined);
        return String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d",
                mFromTime / 60, mFromTime % 60, mUptoTime / 60, mUptoTime % 60);
    }

    public void copyFieldsTo(BLAGMistingStartEnd target) {
        target.mFromTime = mFromTime;
        target.mUptoTime = mUptoTime;
        target.mMistingTime = mMistingTime;
        target.mIntervalTime = mIntervalTime;
    }

    /**
     * All four fields count, so two unset windows that differ only in misting time are different.
     */
    public boolean isDifferent(BLAGMistingStartEnd target) {
        return target.mFromTime != mFromTime || target.mUptoTime != mUptoTime ||
                target.mMistingTime != mMistingTime || target.mIntervalTime != mIntervalTime;
    }

    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_CTES_FROM_TIME, mFromTime);
            object.put(JSON_CTES_UPTO_TIME, mUptoTime);
            object.put(JSON_CTES_MISTING_TIME, mMistingTime);
            object.put(JSON_CTES_INTERVAL_TIME, mIntervalTime);
        } catch (JSONException e) {
        }
        return object;
    }

    public void jsonDecode(JSONObject object) {
        // Missing or non-numeric keys take the doReset defaults, not the current values, so an
        // empty object resets the window.
        mFromTime = object.optInt(JSON_CTES_FROM_TIME, -1);
        mUptoTime = object.optInt(JSON_CTES_UPTO_TIME, -1);
        mMistingTime = object.optInt(JSON_CTES_MISTING_TIME, 0);
        mIntervalTime = object.optInt(JSON_CTES_INTERVAL_TIME, 0);
    }

    /**
     * Web form: an unset time is sent as JSON null.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject object = new JSONObject();
        try {
            // JSON null marks an unset time; jsonIJCDecode maps it back to -1, so a window
            // survives a round trip through the web form.
            object.put(JSON_CTES_WEB_FROM_TIME, mFromTime != -1 ? mFromTime : JSONObject.NULL);
            object.put(JSON_CTES_WEB_UPTO_TIME, mUptoTime != -1 ? mUptoTime : JSONObject.NULL);
            object.put(JSON_CTES_WEB_MISTING_TIME, mMistingTime);
            object.put(JSON_CTES_WEB_INTERVAL_TIME, mIntervalTime);
        } catch (JSONException e) {
        }
        return object;
    }

    public void jsonIJCDecode(JSONObject object) {
        // isNull is true both for a missing key and for JSON null, so either one gives -1; the
        // optInt fallback only applies to a value that is not a number.
        mFromTime = object.isNull(JSON_CTES_WEB_FROM_TIME) ? -1 : object.optInt(JSON_CTES_WEB_FROM_TIME, -1);
        mUptoTime = object.isNull(JSON_CTES_WEB_UPTO_TIME) ? -1 : object.optInt(JSON_CTES_WEB_UPTO_TIME, -1);
        mMistingTime = object.optInt(JSON_CTES_WEB_MISTING_TIME, 0);
        mIntervalTime = object.optInt(JSON_CTES_WEB_INTERVAL_TIME, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The Parcel constructor reads these back in the same order.
        parcel.writeInt(mFromTime);
        parcel.writeInt(mUptoTime);
        parcel.writeInt(mMistingTime);
        parcel.writeInt(mIntervalTime);
    }

    public static final Parcelable.Creator<BLAGMistingStartEnd> CREATOR = new Parcelable.Creator<BLAGMistingStartEnd>() {
        @Override
        public BLAGMistingStartEnd createFromParcel(Parcel parcel) {
            return new BLAGMistingStartEnd(parcel);
        }

        @Override
        public BLAGMistingStartEnd[] newArray(int size) {
            return new BLAGMistingStartEnd[size];
        }
    };

    private BLAGMistingStartEnd(Parcel parcel) {
        mFromTime = parcel.readInt();
        mUptoTime = parcel.readInt();
        mMistingTime = parcel.readInt();
        mIntervalTime = parcel.readInt();
    }
}
