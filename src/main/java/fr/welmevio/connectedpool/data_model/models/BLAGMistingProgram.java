/*
 * Holds one output's misting program: the day rule (cycle, runningDays, periodLength, synchroDay),
 * a fixed array of time windows held as BLAGMistingStartEnd objects, a name, an id and four plot
 * values. The windows array is created in the constructor and is then reset, copied, compared and
 * decoded element by element; when two programs meet, the work stops at the shorter of their two
 * arrays. Two JSON forms exist: capitalized keys through jsonEncode/jsonDecode, and web keys
 * through jsonIJCEncode/jsonIJCDecode, where each window also uses its own web form. A Parcel form
 * writes and reads the same fields in one fixed order.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One output's program on an agricultural (misting) product. The cycle says which days run: 1 the
 * days set in runningDays (bit 0 = Monday), 2 odd days, 3 even days, 4 every periodLength days
 * starting synchroDay days from today. debit, ecartRang, ecartPlante and surfaceParcelle are the
 * plot characteristics kept by the platform; the controller never holds them.
 */
public class BLAGMistingProgram implements Parcelable {

    /**
     * Windows per program; the constructor builds this many, but a program read from a Parcel
     * keeps whatever count was written.
     */
    public static final int NB_START_ENDS = 4;

    /**
     * Keys of the jsonEncode/jsonDecode form.
     */
    private static final String JSON_CTES_ID = "Id";
    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_CYCLE = "Cycle";
    private static final String JSON_CTES_RUNNING_DAYS = "RunningDays";
    private static final String JSON_CTES_PERIOD_LENGTH = "PeriodLength";
    private static final String JSON_CTES_SYNCHRO_DAY = "SynchroDay";
    private static final String JSON_CTES_START_ENDS = "StartEnds";
    private static final String JSON_CTES_DEBIT = "Debit";
    private static final String JSON_CTES_ECART_RANG = "EcartRang";
    private static final String JSON_CTES_ECART_PLANTE = "EcartPlante";
    private static final String JSON_CTES_SURFACE_PARCELLE = "SurfaceParcelle";

    /**
     * Keys of the web form read and written by jsonIJCEncode/jsonIJCDecode; the windows array goes
     * under windows instead of StartEnds.
     */
    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_CYCLE = "cycle";
    private static final String JSON_CTES_WEB_RUNNING_DAYS = "runningDays";
    private static final String JSON_CTES_WEB_PERIOD_LENGTH = "periodLength";
    private static final String JSON_CTES_WEB_SYNCHRO_DAY = "synchroDay";
    private static final String JSON_CTES_WEB_START_ENDS = "windows";
    private static final String JSON_CTES_WEB_DEBIT = "debit";
    private static final String JSON_CTES_WEB_ECART_RANG = "ecartRang";
    private static final String JSON_CTES_WEB_ECART_PLANTE = "ecartPlante";
    private static final String JSON_CTES_WEB_SURFACE_PARCELLE = "surfaceParcelle";

    /**
     * Empty until an id is set or decoded; jsonIJCEncode then leaves the id out, and resetAll
     * never touches it.
     */
    private String mId = "";
    private String mName = "";
    private int mCycle;
    private int mRunningDays;
    private int mPeriodLength;
    private int mSynchroDay;
    /**
     * Public and replaceable from outside, but every loop here indexes it only up to its own
     * length.
     */
    public BLAGMistingStartEnd[] mStartEnds;

    public double debit;
    public double ecartRang;
    public double ecartPlante;
    public double surfaceParcelle;

    /**
     * The windows must exist before resetAll runs, since resetAll resets each of them.
     */
    public BLAGMistingProgram() {
        mStartEnds = new BLAGMistingStartEnd[NB_START_ENDS];
        for (int i = 0; i < mStartEnds.length; i++)
            mStartEnds[i] = new BLAGMistingStartEnd();
        resetAll();
    }

    /**
     * Clears the name, the days and every window. The id is kept.
     */
    public void resetAll() {
        mName = "";
        mCycle = 1;
        // 127 sets bits 0 to 6, so with cycle 1 every day from Monday to Sunday runs.
        mRunningDays = 127;
        // Zeroed even though cycle 1 does not use them, so two freshly reset programs compare
        // equal in isDifferent.
        mPeriodLength = 0;
        mSynchroDay = 0;
        for (BLAGMistingStartEnd startEnd : mStartEnds)
            startEnd.doReset();
        debit = 0;
        ecartRang = 0;
        ecartPlante = 0;
        surfaceParcelle = 0;
    }

    /**
     * A program with no window set does nothing, whatever its days.
     */
    public boolean isReset() {
        // Only the windows decide: a window counts as set as soon as its from or up-to time is not
        // -1.
        for (BLAGMistingStartEnd startEnd : mStartEnds)
            if (!startEnd.isReset())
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
     * Copies everything but the id.
     */
    public void copyFieldsToProgram(BLAGMistingProgram target) {
        // The name is copied here and not in copyProgrammingFieldsToProgram, so a controller-side
        // copy leaves the target's name alone.
        target.mName = mName;
        copyProgrammingFieldsToProgram(target);
        target.debit = debit;
        target.ecartRang = ecartRang;
        target.ecartPlante = ecartPlante;
        target.surfaceParcelle = surfaceParcelle;
    }

    /**
     * Copies only what the controller holds: days and windows. Name, id and plot characteristics
     * stay as they are in target.
     */
    public void copyProgrammingFieldsToProgram(BLAGMistingProgram target) {
        target.mCycle = mCycle;
        target.mRunningDays = mRunningDays;
        target.mPeriodLength = mPeriodLength;
        target.mSynchroDay = mSynchroDay;
        // Windows beyond the shorter array keep their values in target.
        for (int i = 0; i < mStartEnds.length && i < target.mStartEnds.length; i++)
            mStartEnds[i].copyFieldsTo(target.mStartEnds[i]);
    }

    /**
     * Compares everything copyFieldsToProgram copies; the id is not compared.
     */
    public boolean isDifferent(BLAGMistingProgram target) {
        // target must not be null. Doubles are compared exactly, so any change in a plot value,
        // however small, counts as a difference.
        if (!target.mName.equals(mName) || target.mCycle != mCycle || target.mRunningDays != mRunningDays ||
                target.mPeriodLength != mPeriodLength || target.mSynchroDay != mSynchroDay ||
                target.debit != debit || target.ecartRang != ecartRang || target.ecartPlante != ecartPlante ||
                target.surfaceParcelle != surfaceParcelle)
            return true;
        // Extra windows on either side are not compared.
        for (int i = 0; i < mStartEnds.length && i < target.mStartEnds.length; i++)
            if (mStartEnds[i].isDifferent(target.mStartEnds[i]))
                return true;
        return false;
    }

    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        // If a put fails, for example when org.json rejects a NaN or infinite double, the
        // remaining keys are skipped and the partial object is returned.
        try {
            object.put(JSON_CTES_ID, mId);
            object.put(JSON_CTES_NAME, mName);
            object.put(JSON_CTES_CYCLE, mCycle);
            object.put(JSON_CTES_RUNNING_DAYS, mRunningDays);
            object.put(JSON_CTES_PERIOD_LENGTH, mPeriodLength);
            object.put(JSON_CTES_SYNCHRO_DAY, mSynchroDay);
            JSONArray startEnds = new JSONArray();
            for (BLAGMistingStartEnd startEnd : mStartEnds)
                startEnds.put(startEnd.jsonEncode());
            object.put(JSON_CTES_START_ENDS, startEnds);
            object.put(JSON_CTES_DEBIT, debit);
            object.put(JSON_CTES_ECART_RANG, ecartRang);
            object.put(JSON_CTES_ECART_PLANTE, ecartPlante);
            object.put(JSON_CTES_SURFACE_PARCELLE, surfaceParcelle);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * A missing key keeps the current value.
     */
    public void jsonDecode(JSONObject object) {
        // Each optX call falls back to the current value when its key is absent, so decoding a
        // partial object updates only the keys it holds.
        mId = object.optString(JSON_CTES_ID, mId);
        mName = object.optString(JSON_CTES_NAME, mName);
        mCycle = object.optInt(JSON_CTES_CYCLE, mCycle);
        mRunningDays = object.optInt(JSON_CTES_RUNNING_DAYS, mRunningDays);
        mPeriodLength = object.optInt(JSON_CTES_PERIOD_LENGTH, mPeriodLength);
        mSynchroDay = object.optInt(JSON_CTES_SYNCHRO_DAY, mSynchroDay);
        // A non-array value counts as absent. Entries that are not objects, and entries past this
        // program's window count, are skipped and those windows keep their values. Each window
        // that is decoded sets its own missing keys to their defaults.
        JSONArray startEnds = object.optJSONArray(JSON_CTES_START_ENDS);
        if (startEnds != null) {
            for (int i = 0; i < startEnds.length() && i < mStartEnds.length; i++) {
                JSONObject startEnd = startEnds.optJSONObject(i);
                if (startEnd != null)
                    mStartEnds[i].jsonDecode(startEnd);
            }
        }
        debit = object.optDouble(JSON_CTES_DEBIT, debit);
        ecartRang = object.optDouble(JSON_CTES_ECART_RANG, ecartRang);
        ecartPlante = object.optDouble(JSON_CTES_ECART_PLANTE, ecartPlante);
        surfaceParcelle = object.optDouble(JSON_CTES_SURFACE_PARCELLE, surfaceParcelle);
    }

    /**
     * Web form. An empty id is left out, so the platform creates the program.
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
            JSONArray startEnds = new JSONArray();
            // Each window is written in its web form, where unset times become JSON null.
            for (BLAGMistingStartEnd startEnd : mStartEnds)
                startEnds.put(startEnd.jsonIJCEncode());
            object.put(JSON_CTES_WEB_START_ENDS, startEnds);
            object.put(JSON_CTES_WEB_DEBIT, debit);
            object.put(JSON_CTES_WEB_ECART_RANG, ecartRang);
            object.put(JSON_CTES_WEB_ECART_PLANTE, ecartPlante);
            object.put(JSON_CTES_WEB_SURFACE_PARCELLE, surfaceParcelle);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * A missing key keeps the current value; windows beyond the array are ignored.
     */
    public void jsonIJCDecode(JSONObject object) {
        mId = object.optString(JSON_CTES_WEB_ID, mId);
        mName = object.optString(JSON_CTES_WEB_NAME, mName);
        mCycle = object.optInt(JSON_CTES_WEB_CYCLE, mCycle);
        mRunningDays = object.optInt(JSON_CTES_WEB_RUNNING_DAYS, mRunningDays);
        mPeriodLength = object.optInt(JSON_CTES_WEB_PERIOD_LENGTH, mPeriodLength);
        mSynchroDay = object.optInt(JSON_CTES_WEB_SYNCHRO_DAY, mSynchroDay);
        JSONArray startEnds = object.optJSONArray(JSON_CTES_WEB_START_ENDS);
        if (startEnds != null) {
            for (int i = 0; i < startEnds.length() && i < mStartEnds.length; i++) {
                JSONObject startEnd = startEnds.optJSONObject(i);
                if (startEnd != null)
                    mStartEnds[i].jsonIJCDecode(startEnd);
            }
        }
        debit = object.optDouble(JSON_CTES_WEB_DEBIT, debit);
        ecartRang = object.optDouble(JSON_CTES_WEB_ECART_RANG, ecartRang);
        ecartPlante = object.optDouble(JSON_CTES_WEB_ECART_PLANTE, ecartPlante);
        surfaceParcelle = object.optDouble(JSON_CTES_WEB_SURFACE_PARCELLE, surfaceParcelle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The Parcel constructor reads these back in exactly this order, so a new field must be
        // added at the same spot on both sides.
        parcel.writeString(mId);
        parcel.writeString(mName);
        parcel.writeInt(mCycle);
        parcel.writeInt(mRunningDays);
        parcel.writeInt(mPeriodLength);
        parcel.writeInt(mSynchroDay);
        // The array length is written along with the windows, so the rebuilt program has as many
        // windows as were written.
        parcel.writeTypedArray(mStartEnds, flags);
        parcel.writeDouble(debit);
        parcel.writeDouble(ecartRang);
        parcel.writeDouble(ecartPlante);
        parcel.writeDouble(surfaceParcelle);
    }

    public static final Parcelable.Creator<BLAGMistingProgram> CREATOR = new Parcelable.Creator<BLAGMistingProgram>() {
        @Override
        public BLAGMistingProgram createFromParcel(Parcel parcel) {
            return new BLAGMistingProgram(parcel);
        }

        @Override
        public BLAGMistingProgram[] newArray(int size) {
            return new BLAGMistingProgram[size];
        }
    };

    private BLAGMistingProgram(Parcel parcel) {
        mId = parcel.readString();
        mName = parcel.readString();
        mCycle = parcel.readInt();
        mRunningDays = parcel.readInt();
        mPeriodLength = parcel.readInt();
        mSynchroDay = parcel.readInt();
        // Replaces the constructor's array; resetAll does not run on this path, so every value
        // comes from the parcel.
        mStartEnds = parcel.createTypedArray(BLAGMistingStartEnd.CREATOR);
        debit = parcel.readDouble();
        ecartRang = parcel.readDouble();
        ecartPlante = parcel.readDouble();
        surfaceParcelle = parcel.readDouble();
    }
}
