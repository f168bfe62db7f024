/*
 * Holds a start and end time pair that can be reset to unset, and moves it through copy, compare,
 * a local JSON form and an Android Parcel; getTime splits the start time into hour and minute.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A start/end window. Both times are minutes since midnight, -1 meaning unset.
 */
public class IrrigationStartEnd implements Parcelable {

    private static final String JSON_CTES_FROM_TIME = "FromTime";
    private static final String JSON_CTES_UPTO_TIME = "UptoTime";

    private int mFromTime;
    private int mUptoTime;

    public IrrigationStartEnd() {
        doReset();
    }

    public void doReset() {
        // Both ends go back to -1, the unset marker that getTime checks for.
        mFromTime = -1;
        mUptoTime = -1;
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

    /**
     * Splits the start time into hour[0] and minute[0]; an unset start gives -1 for both.
     */
    public void getTime(int[] hour, int[] minute) {
        // hour and minute act as one-element output arrays, so each needs a length of at least 1.
        // Example: 605 gives hour 10 and minute 5; the end time is never split here.
        if (mFromTime == -1) {
            hour[0] = -1;
            minute[0] = -1;
        } else {
            hour[0] = mFromTime / 60;
            minute[0] = mFromTime % 60;
        }
    }

    public void copyFieldsToStartEnd(IrrigationStartEnd target) {
        target.mFromTime = mFromTime;
        target.mUptoTime = mUptoTime;
    }

    public boolean isDifferent(IrrigationStartEnd target) {
        // Returns true as soon as either end differs; target must not be null, since its fields
        // are read directly.
        return target.mFromTime != mFromTime || target.mUptoTime != mUptoTime;
    }

    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_CTES_FROM_TIME, mFromTime);
            object.put(JSON_CTES_UPTO_TIME, mUptoTime);
        } catch (JSONException e) {
        }
        return object;
    }

    public void jsonDecode(JSONObject object) {
        // Unlike the program decoders, a missing key here resets that end to -1 instead of keeping
        // its current value.
        mFromTime = object.optInt(JSON_CTES_FROM_TIME, -1);
        mUptoTime = object.optInt(JSON_CTES_UPTO_TIME, -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The from time is written before the upto time, the order in which the private Parcel
        // constructor reads them back.
        parcel.writeInt(mFromTime);
        parcel.writeInt(mUptoTime);
    }

    public static final Parcelable.Creator<IrrigationStartEnd> CREATOR = new Parcelable.Creator<IrrigationStartEnd>() {
        @Override
        public IrrigationStartEnd createFromParcel(Parcel parcel) {
            return new IrrigationStartEnd(parcel);
        }

        @Override
        public IrrigationStartEnd[] newArray(int size) {
            return new IrrigationStartEnd[size];
        }
    };

    private IrrigationStartEnd(Parcel parcel) {
        mFromTime = parcel.readInt();
        mUptoTime = parcel.readInt();
    }
}
