/*
 * Models one watering program as fixed arrays of start times and per-station durations, plus an
 * id, a name and a day rule. The program moves through a local JSON form, a web JSON form and an
 * Android Parcel. resetAll sets the blank state that isReset detects. copyFieldsToProgram and
 * isDifferent cover the same fields and both leave the id out, so with default-size arrays a copy
 * followed by a compare reports no difference. The two JSON decoders update fields in place, and
 * the Parcel constructor reads fields in the order writeToParcel writes them.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A watering program. The cycle says which days run: 1 the days set in runningDays (bit 0 =
 * Monday), 2 odd days, 3 even days, 4 every periodLength days starting synchroDay days from today.
 * Start times are minutes since midnight (-1 = unset); durations are minutes per station (0 = the
 * station is not watered).
 */
public class IrrigationProgram implements Parcelable {

    /**
     * Sizes of the start-time and duration arrays at construction; both decoders drop array
     * entries past these counts.
     */
    public static final int NB_START_TIMES = 8;
    public static final int NB_STATIONS = 12;

    /**
     * Local-form keys; the WEB keys below name the same fields in lower case for the web form.
     */
    private static final String JSON_CTES_ID = "Id";
    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_CYCLE = "Cycle";
    private static final String JSON_CTES_RUNNING_DAYS = "RunningDays";
    private static final String JSON_CTES_PERIOD_LENGTH = "PeriodLength";
    private static final String JSON_CTES_SYNCHRO_DAY = "SynchroDay";
    private static final String JSON_CTES_START_TIMES = "StartTimes";
    private static final String JSON_CTES_DURATIONS = "Durations";

    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_CYCLE = "cycle";
    private static final String JSON_CTES_WEB_RUNNING_DAYS = "runningDays";
    private static final String JSON_CTES_WEB_PERIOD_LENGTH = "periodLength";
    private static final String JSON_CTES_WEB_SYNCHRO_DAY = "synchroDay";
    private static final String JSON_CTES_WEB_START_TIMES = "startTimes";
    private static final String JSON_CTES_WEB_DURATIONS = "durations";

    /**
     * Stays empty until a decoder or setId fills it; copying and comparing skip it.
     */
    private String mId = "";
    private String mName = "";
    private int mCycle;
    private int mRunningDays;
    private int mPeriodLength;
    private int mSynchroDay;
    /**
     * Both arrays are created here, before the constructor's resetAll fills them; the Parcel
     * constructor replaces them with arrays sized by the parcel.
     */
    private int[] mStartTimes = new int[NB_START_TIMES];
    private int[] mDurations = new int[NB_STATIONS];

    public IrrigationProgram() {
        resetAll();
    }

    /**
     * Clears name, days, start times and durations. The id is kept.
     */
    public void resetAll() {
        mName = "";
        // Cycle 1 with 127 (bits 0 to 6 all set) selects every day of the week by default.
        mCycle = 1;
        mRunningDays = 127;
        mPeriodLength = 0;
        mSynchroDay = 0;
        for (int i = 0; i < mStartTimes.length; i++)
            mStartTimes[i] = -1;
        for (int i = 0; i < mDurations.length; i++)
            mDurations[i] = 0;
    }

    /**
     * True when no start time and no station duration is set.
     */
    public boolean isReset() {
        // Only start times and durations count, so a program with a name or a changed cycle but
        // nothing else set still reads as reset; IrrigationData.numberOfSettedWateringPrograms
        // counts on this.
        for (int startTime : mStartTimes)
            if (startTime != -1)
                return false;
        for (int duration : mDurations)
            if (duration != 0)
                return false;
        return true;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getCycle() {
        return mCycle;
    }

    public void setCycle(int cycle) {
        mCycle = cycle;
    }

    public int getRunningDays() {
        return mRunningDays;
    }

    public void setRunningDays(int runningDays) {
        mRunningDays = runningDays;
    }

    public int getPeriodLength() {
        return mPeriodLength;
    }

    public void setPeriodLength(int periodLength) {
        mPeriodLength = periodLength;
    }

    public int getSynchroDay() {
        return mSynchroDay;
    }

    public void setSynchroDay(int synchroDay) {
        mSynchroDay = synchroDay;
    }

    /**
     * index must be 0 to NB_START_TIMES-1, or the array access throws.
     */
    public int getStartTime(int index) {
        return mStartTimes[index];
    }

    /**
     * The value is stored as given, with no check on the minute range or the -1 marker.
     */
    public void setStartTime(int index, int startTime) {
        mStartTimes[index] = startTime;
    }

    /**
     * station is 0-based, 0 to NB_STATIONS-1; any other value throws from the array access.
     */
    public int getDuration(int station) {
        return mDurations[station];
    }

    public void setDuration(int station, int duration) {
        mDurations[station] = duration;
    }

    /**
     * Copies everything but the id.
     */
    public void copyFieldsToProgram(IrrigationProgram target) {
        target.mName = mName;
        target.mCycle = mCycle;
        target.mRunningDays = mRunningDays;
        target.mPeriodLength = mPeriodLength;
        target.mSynchroDay = mSynchroDay;
        // Arrays are copied up to the shorter length, so a target with longer arrays keeps its
        // extra entries.
        System.arraycopy(mStartTimes, 0, target.mStartTimes, 0, Math.min(mStartTimes.length, target.mStartTimes.length));
        System.arraycopy(mDurations, 0, target.mDurations, 0, Math.min(mDurations.length, target.mDurations.length));
    }

    /**
     * Compares everything copyFieldsToProgram copies; the id is not compared.
     */
    public boolean isDifferent(IrrigationProgram target) {
        // Names are compared by content, so equal text held in different String objects matches.
        if (!target.mName.equals(mName) || target.mCycle != mCycle || target.mRunningDays != mRunningDays ||
                target.mPeriodLength != mPeriodLength || target.mSynchroDay != mSynchroDay)
            return true;
        // Only indices present in both arrays are compared, so arrays of different lengths can
        // still compare equal.
        for (int i = 0; i < mStartTimes.length && i < target.mStartTimes.length; i++)
            if (mStartTimes[i] != target.mStartTimes[i])
                return true;
        for (int i = 0; i < mDurations.length && i < target.mDurations.length; i++)
            if (mDurations[i] != target.mDurations[i])
                return true;
        return false;
    }

    /**
     * Builds a new object on each call, and unset start times stay -1 here, unlike the web form; a
     * JSONException ends the writing and returns the keys put so far.
     */
    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_CTES_ID, mId);
            object.put(JSON_CTES_NAME, mName);
            object.put(JSON_CTES_CYCLE, mCycle);
            object.put(JSON_CTES_RUNNING_DAYS, mRunningDays);
            object.put(JSON_CTES_PERIOD_LENGTH, mPeriodLength);
            object.put(JSON_CTES_SYNCHRO_DAY, mSynchroDay);
            JSONArray startTimes = new JSONArray();
            for (int startTime : mStartTimes)
                startTimes.put(startTime);
            object.put(JSON_CTES_START_TIMES, startTimes);
            JSONArray durations = new JSONArray();
            for (int duration : mDurations)
                durations.put(duration);
            object.put(JSON_CTES_DURATIONS, durations);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * A missing key keeps the current value.
     */
    public void jsonDecode(JSONObject object) {
        mId = object.optString(JSON_CTES_ID, mId);
        mName = object.optString(JSON_CTES_NAME, mName);
        mCycle = object.optInt(JSON_CTES_CYCLE, mCycle);
        mRunningDays = object.optInt(JSON_CTES_RUNNING_DAYS, mRunningDays);
        mPeriodLength = object.optInt(JSON_CTES_PERIOD_LENGTH, mPeriodLength);
        mSynchroDay = object.optInt(JSON_CTES_SYNCHRO_DAY, mSynchroDay);
        JSONArray startTimes = object.optJSONArray(JSON_CTES_START_TIMES);
        // Entry i fills slot i, entries past NB_START_TIMES are dropped, slots with no entry keep
        // their value, and an entry that cannot be read as an int becomes -1. Example: [420, "x"]
        // sets slot 0 to 420 and slot 1 to -1, and leaves slots 2 to 7.
        if (startTimes != null)
            for (int i = 0; i < startTimes.length() && i < mStartTimes.length; i++)
                mStartTimes[i] = startTimes.optInt(i, -1);
        JSONArray durations = object.optJSONArray(JSON_CTES_DURATIONS);
        // Durations follow the same rule, except an unreadable entry becomes 0, meaning the
        // station is not watered.
        if (durations != null)
            for (int i = 0; i < durations.length() && i < mDurations.length; i++)
                mDurations[i] = durations.optInt(i, 0);
    }

    /**
     * Web form. An empty id is left out, and unset start times are sent as JSON null.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject object = new JSONObject();
        try {
            if (!mId.isEmpty())
                object.put(JSON_CTES_WEB_ID, mId);
            object.put(JSON_CTES_WEB_NAME, mName);
            object.put(JSON_CTES_WEB_CYCLE, mCycle);
            object.put(JSON_CTES_WEB_RUNNING_DAYS, mRunningDays);
            object.put(JSON_CTES_WEB_PERIOD_LENGTH, mPeriodLength);
            object.put(JSON_CTES_WEB_SYNCHRO_DAY, mSynchroDay);
            JSONArray startTimes = new JSONArray();
            // Example: start times [360, -1, ...] go out as [360, null, ...]; jsonIJCDecode maps
            // null back to -1, so unset slots survive a round trip.
            for (int startTime : mStartTimes)
                startTimes.put(startTime != -1 ? startTime : JSONObject.NULL);
            object.put(JSON_CTES_WEB_START_TIMES, startTimes);
            JSONArray durations = new JSONArray();
            for (int duration : mDurations)
                durations.put(duration);
            object.put(JSON_CTES_WEB_DURATIONS, durations);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * A missing key keeps the current value; a null start time reads as unset.
     */
    public void jsonIJCDecode(JSONObject object) {
        // An object built by jsonIJCEncode from an empty id has no id key, so decoding it keeps
        // the current id.
        mId = object.optString(JSON_CTES_WEB_ID, mId);
        mName = object.optString(JSON_CTES_WEB_NAME, mName);
        mCycle = object.optInt(JSON_CTES_WEB_CYCLE, mCycle);
        mRunningDays = object.optInt(JSON_CTES_WEB_RUNNING_DAYS, mRunningDays);
        mPeriodLength = object.optInt(JSON_CTES_WEB_PERIOD_LENGTH, mPeriodLength);
        mSynchroDay = object.optInt(JSON_CTES_WEB_SYNCHRO_DAY, mSynchroDay);
        JSONArray startTimes = object.optJSONArray(JSON_CTES_WEB_START_TIMES);
        // isNull is checked first, so a JSON null reads as -1 directly; any other entry that
        // cannot be read as an int also gives -1.
        if (startTimes != null)
            for (int i = 0; i < startTimes.length() && i < mStartTimes.length; i++)
                mStartTimes[i] = startTimes.isNull(i) ? -1 : startTimes.optInt(i, -1);
        JSONArray durations = object.optJSONArray(JSON_CTES_WEB_DURATIONS);
        if (durations != null)
            for (int i = 0; i < durations.length() && i < mDurations.length; i++)
                mDurations[i] = durations.optInt(i, 0);
    }

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is id, name, four ints, start times, durations; the private Parcel
        // constructor reads in this exact order, so both must change together.
        parcel.writeString(mId);
        parcel.writeString(mName);
        parcel.writeInt(mCycle);
        parcel.writeInt(mRunningDays);
        parcel.writeInt(mPeriodLength);
        parcel.writeInt(mSynchroDay);
        parcel.writeIntArray(mStartTimes);
        parcel.writeIntArray(mDurations);
    }

    /**
     * Android uses this CREATOR to rebuild single instances and arrays from a Parcel; single
     * instances go through the private Parcel constructor.
     */
    public static final Parcelable.Creator<IrrigationProgram> CREATOR = new Parcelable.Creator<IrrigationProgram>() {
        @Override
        public IrrigationProgram createFromParcel(Parcel parcel) {
            return new IrrigationProgram(parcel);
        }

        @Override
        public IrrigationProgram[] newArray(int size) {
            return new IrrigationProgram[size];
        }
    };

    private IrrigationProgram(Parcel parcel) {
        mId = parcel.readString();
        mName = parcel.readString();
        mCycle = parcel.readInt();
        mRunningDays = parcel.readInt();
        mPeriodLength = parcel.readInt();
        mSynchroDay = parcel.readInt();
        // createIntArray builds new arrays whose lengths come from the parcel, not from
        // NB_START_TIMES or NB_STATIONS.
        mStartTimes = parcel.createIntArray();
        mDurations = parcel.createIntArray();
    }
}
