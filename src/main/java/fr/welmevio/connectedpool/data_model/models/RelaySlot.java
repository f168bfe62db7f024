package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time slot of a relay line. mFrom and mTo are minutes from midnight, an mTo of 0 meaning
 * midnight at the end of the day. A deleted slot has the time 1440/1440 and no day, which also
 * sorts it after the used slots.
 */
public class RelaySlot implements Parcelable {

    private static final String JSON_CTES_WEB_START = "start";
    private static final String JSON_CTES_WEB_END = "end";
    private static final String JSON_CTES_WEB_DAYS = "days";

    public int mFrom;
    public int mTo;
    private int mDays;

    public RelaySlot() {
        doReset();
    }

    public void doReset() {
        mFrom = 1440;
        mTo = 1440;
        mDays = 0;
    }

    /**
     * A slot whose start is not a time of the day is deleted.
     */
    public boolean isReset() {
        return mFrom < 0 || mFrom >= 1440 || mTo < 0 || mTo >= 1440;
    }

    public int getDays() {
        return mDays;
    }

    public void setDays(int days) {
        mDays = days;
    }

    public void getTime(int[] from, int[] to) {
        from[0] = mFrom;
        to[0] = mTo;
    }

    public void setTime(int from, int to) {
        mFrom = from;
        mTo = to;
    }

    /**
     * Minutes from start to end, an end of 0 counting as 24:00. 0 for a deleted slot.
     */
    public int getDuration() {
        if (isReset())
            return 0;
        return PoolProgramming.windowDuration(mFrom, mTo);
    }

    /**
     * Two used slots overlap when they share a day and their times intersect.
     */
    public boolean overlaps(RelaySlot other) {
        if (other == null || isReset() || other.isReset())
            return false;
        if ((mDays & other.mDays) == 0)
            return false;
        int end1 = mFrom + getDuration();
        int end2 = other.mFrom + other.getDuration();
        return mFrom < end2 && other.mFrom < end1;
    }

    public void copyFieldsTo(RelaySlot target) {
        target.mFrom = mFrom;
        target.mTo = mTo;
        target.mDays = mDays;
    }

    boolean isDifferent(RelaySlot other) {
        if (isReset() && other.isReset())
            return false;
        return mFrom != other.mFrom || mTo != other.mTo || mDays != other.mDays;
    }

    public String getTimeStringRepresentation(Context context) {
        if (isReset())
            return "";
        return PoolProgramming.getTimeString(context, mFrom, mTo);
    }

    /**
     * The days as two-letter names.
     */
    public String getDaysStringRepresentation(Context context) {
        return PoolProgramming.getDaysString(context, mDays, true);
    }

    /**
     * The days as abbreviated names.
     */
    public String getDaysStringMediumRepresentation(Context context) {
        return PoolProgramming.getDaysString(context, mDays, false);
    }

    JSONObject jsonIJCEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_CTES_WEB_START, mFrom);
            object.put(JSON_CTES_WEB_END, mTo);
            object.put(JSON_CTES_WEB_DAYS, mDays);
        } catch (JSONException e) {
        }
        return object;
    }

    void jsonIJCDecode(JSONObject object) {
        doReset();
        mFrom = object.optInt(JSON_CTES_WEB_START, 1440);
        mTo = object.optInt(JSON_CTES_WEB_END, 1440);
        mDays = object.optInt(JSON_CTES_WEB_DAYS, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFrom);
        dest.writeInt(mTo);
        dest.writeInt(mDays);
    }

    protected RelaySlot(Parcel in) {
        mFrom = in.readInt();
        mTo = in.readInt();
        mDays = in.readInt();
    }

    public static final Creator<RelaySlot> CREATOR = new Creator<RelaySlot>() {
        @Override
        public RelaySlot createFromParcel(Parcel in) {
            return new RelaySlot(in);
        }

        @Override
        public RelaySlot[] newArray(int size) {
            return new RelaySlot[size];
        }
    };
}
