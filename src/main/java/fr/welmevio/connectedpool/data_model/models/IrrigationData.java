/*
 * Holds a watering product's programming and moves it between instances, a local JSON form and a
 * web JSON form. The programming is NB_PROGRAMS IrrigationProgram slots plus controller settings.
 * The constructor creates and resets every slot, so each array index holds a program. Copy and
 * compare walk the slots by position and hand each one to IrrigationProgram, which leaves ids out.
 * jsonEncode and jsonDecode carry programs, settings and justCreated under capitalised keys, while
 * jsonIJCEncode and jsonIJCDecode carry only the settings under lower-case keys. Both decoders
 * update fields in place.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Programming of a watering product: its programs plus the controller characteristics
 * (programmation type, master valve delay, monthly water budgets and the yearly day off).
 */
public class IrrigationData {

    /**
     * Fixed count of program slots; the constructor fills exactly this many, and jsonDecode
     * ignores array entries past it.
     */
    public static final int NB_PROGRAMS = 12;

    /**
     * Keys of the local form written by jsonEncode; the WEB keys below are the lower-case names
     * used by the web methods, which have no key for the programs or justCreated.
     */
    private static final String JSON_CTES_PROGRAMS = "IrrigationPrograms";
    private static final String JSON_CTES_PROGRAMMATION_TYPE = "ProgrammationType";
    private static final String JSON_CTES_TEMPO_MASTER_VALVE = "TempoMasterValve";
    private static final String JSON_CTES_MONTH_WB = "MonthWB";
    private static final String JSON_CTES_CALENDAR_DAY_OFF_DAY = "CalendarDayOffDay";
    private static final String JSON_CTES_CALENDAR_DAY_OFF_MONTH = "CalendarDayOffMonth";
    private static final String JSON_CTES_JUSTCREATED = "IrrigationJustCreated";

    private static final String JSON_CTES_WEB_PROGRAMMATION_TYPE = "programmationType";
    private static final String JSON_CTES_WEB_TEMPO_MASTER_VALVE = "masterValveDelay";
    private static final String JSON_CTES_WEB_MONTH_WB = "monthlyWaterBudgets";
    private static final String JSON_CTES_WEB_CALENDAR_DAY_OFF_DAY = "calendarDayOffDay";
    private static final String JSON_CTES_WEB_CALENDAR_DAY_OFF_MONTH = "calendarDayOffMonth";

    public IrrigationProgram[] mPrograms;
    /**
     * With type 1, programs without a platform id are uploaded too.
     */
    public int mProgrammationType;
    public int mTempoMasterValve;
    /**
     * Water budget in percent for each month, January first.
     */
    public int[] mMonthWB;
    /**
     * Day and month of the yearly day off; resetAll sets both to 0, and no method here checks
     * their range.
     */
    public int mCalendarDayOffDay;
    public int mCalendarDayOffMonth;
    /**
     * True while the programming has never been saved nor sent to the platform.
     */
    public boolean justCreated;

    public IrrigationData() {
        mPrograms = new IrrigationProgram[NB_PROGRAMS];
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i] = new IrrigationProgram();
        mMonthWB = new int[12];
        // resetAll does not touch justCreated, so the flag is set after it; months start at 100
        // and every slot starts reset.
        resetAll();
        justCreated = true;
    }

    /**
     * Resets the programs (ids kept) and the characteristics.
     */
    public void resetAll() {
        // IrrigationProgram.resetAll leaves mId alone, so slots already linked to a platform id
        // keep that link.
        for (IrrigationProgram program : mPrograms)
            program.resetAll();
        mProgrammationType = 0;
        mTempoMasterValve = 0;
        for (int i = 0; i < mMonthWB.length; i++)
            mMonthWB[i] = 100;
        mCalendarDayOffDay = 0;
        mCalendarDayOffMonth = 0;
    }

    /**
     * Counts slots holding at least one start time or station duration; name and days are ignored,
     * so a slot with only a name counts as empty. Example: slots 0 and 3 with a start time and the
     * rest reset gives 2.
     */
    public int numberOfSettedWateringPrograms() {
        int count = 0;
        for (IrrigationProgram program : mPrograms)
            if (!program.isReset())
                count++;
        return count;
    }

    /**
     * Copies the programs (without their ids) and the characteristics.
     */
    public void copyFieldsTo(IrrigationData target) {
        copyProgrammingFieldsTo(target);
        target.mProgrammationType = mProgrammationType;
        target.mTempoMasterValve = mTempoMasterValve;
        // Copying up to the shorter length stays within both arrays even if either one was
        // replaced by an array of another size.
        System.arraycopy(mMonthWB, 0, target.mMonthWB, 0, Math.min(mMonthWB.length, target.mMonthWB.length));
        target.mCalendarDayOffDay = mCalendarDayOffDay;
        target.mCalendarDayOffMonth = mCalendarDayOffMonth;
    }

    /**
     * Copies the programs only, position by position up to the shorter array, without their ids.
     */
    public void copyProgrammingFieldsTo(IrrigationData target) {
        for (int i = 0; i < mPrograms.length && i < target.mPrograms.length; i++)
            mPrograms[i].copyFieldsToProgram(target.mPrograms[i]);
    }

    /**
     * A null target counts as different.
     */
    public boolean isProgrammingDifferent(IrrigationData target) {
        if (target == null)
            return true;
        // Ids are not compared, because IrrigationProgram.isDifferent skips them, and slots past
        // the shorter array are not looked at.
        for (int i = 0; i < mPrograms.length && i < target.mPrograms.length; i++)
            if (mPrograms[i].isDifferent(target.mPrograms[i]))
                return true;
        return false;
    }

    /**
     * Compares the characteristics only. A null target counts as different.
     */
    public boolean areCharacteristicsDifferent(IrrigationData target) {
        if (target == null)
            return true;
        if (target.mProgrammationType != mProgrammationType || target.mTempoMasterValve != mTempoMasterValve ||
                target.mCalendarDayOffDay != mCalendarDayOffDay || target.mCalendarDayOffMonth != mCalendarDayOffMonth)
            return true;
        // Months past the shorter array are not compared, so an extra trailing month makes no
        // difference.
        for (int i = 0; i < mMonthWB.length && i < target.mMonthWB.length; i++)
            if (mMonthWB[i] != target.mMonthWB[i])
                return true;
        return false;
    }

    /**
     * Writes into the caller's object, so these keys sit beside whatever it already holds; a
     * JSONException ends the writing and keeps the keys put so far.
     */
    public void jsonEncode(JSONObject json) {
        try {
            JSONArray programs = new JSONArray();
            for (IrrigationProgram program : mPrograms)
                programs.put(program.jsonEncode());
            json.put(JSON_CTES_PROGRAMS, programs);
            json.put(JSON_CTES_PROGRAMMATION_TYPE, mProgrammationType);
            json.put(JSON_CTES_TEMPO_MASTER_VALVE, mTempoMasterValve);
            JSONArray monthWB = new JSONArray();
            for (int wb : mMonthWB)
                monthWB.put(wb);
            json.put(JSON_CTES_MONTH_WB, monthWB);
            json.put(JSON_CTES_CALENDAR_DAY_OFF_DAY, mCalendarDayOffDay);
            json.put(JSON_CTES_CALENDAR_DAY_OFF_MONTH, mCalendarDayOffMonth);
            json.put(JSON_CTES_JUSTCREATED, justCreated);
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject json) {
        JSONArray programs = json.optJSONArray(JSON_CTES_PROGRAMS);
        if (programs != null) {
            // Entry i goes to slot i; entries past NB_PROGRAMS are ignored, and an entry that is
            // not an object leaves its slot unchanged.
            for (int i = 0; i < programs.length() && i < mPrograms.length; i++) {
                JSONObject program = programs.optJSONObject(i);
                if (program != null)
                    mPrograms[i].jsonDecode(program);
            }
        }
        // Each optInt falls back to the current value, so a partial object updates only the keys
        // it carries.
        mProgrammationType = json.optInt(JSON_CTES_PROGRAMMATION_TYPE, mProgrammationType);
        mTempoMasterValve = json.optInt(JSON_CTES_TEMPO_MASTER_VALVE, mTempoMasterValve);
        JSONArray monthWB = json.optJSONArray(JSON_CTES_MONTH_WB);
        // An entry that cannot be read as an int becomes 100, and months with no entry keep their
        // value. Example: [80, 90] sets January to 80 and February to 90 and leaves the other ten.
        if (monthWB != null)
            for (int i = 0; i < monthWB.length() && i < mMonthWB.length; i++)
                mMonthWB[i] = monthWB.optInt(i, 100);
        mCalendarDayOffDay = json.optInt(JSON_CTES_CALENDAR_DAY_OFF_DAY, mCalendarDayOffDay);
        mCalendarDayOffMonth = json.optInt(JSON_CTES_CALENDAR_DAY_OFF_MONTH, mCalendarDayOffMonth);
        // justCreated exists only in the local form, so it survives a local round trip but is
        // never sent or read by the web methods.
        justCreated = json.optBoolean(JSON_CTES_JUSTCREATED, justCreated);
    }

    /**
     * Web form of the characteristics, written into the module object. Programs travel on their
     * own (see IrrigationProgram.jsonIJCEncode).
     */
    public void jsonIJCEncode(JSONObject json) {
        try {
            // Same settings as jsonEncode writes, without programs or justCreated, under the web
            // key names.
            json.put(JSON_CTES_WEB_PROGRAMMATION_TYPE, mProgrammationType);
            json.put(JSON_CTES_WEB_TEMPO_MASTER_VALVE, mTempoMasterValve);
            JSONArray monthWB = new JSONArray();
            for (int wb : mMonthWB)
                monthWB.put(wb);
            json.put(JSON_CTES_WEB_MONTH_WB, monthWB);
            json.put(JSON_CTES_WEB_CALENDAR_DAY_OFF_DAY, mCalendarDayOffDay);
            json.put(JSON_CTES_WEB_CALENDAR_DAY_OFF_MONTH, mCalendarDayOffMonth);
        } catch (JSONException e) {
        }
    }

    /**
     * A missing key keeps the current value.
     */
    public void jsonIJCDecode(JSONObject json) {
        mProgrammationType = json.optInt(JSON_CTES_WEB_PROGRAMMATION_TYPE, mProgrammationType);
        mTempoMasterValve = json.optInt(JSON_CTES_WEB_TEMPO_MASTER_VALVE, mTempoMasterValve);
        JSONArray monthWB = json.optJSONArray(JSON_CTES_WEB_MONTH_WB);
        // Same month rule as jsonDecode: unreadable entries become 100 and months with no entry
        // keep their value.
        if (monthWB != null)
            for (int i = 0; i < monthWB.length() && i < mMonthWB.length; i++)
                mMonthWB[i] = monthWB.optInt(i, 100);
        mCalendarDayOffDay = json.optInt(JSON_CTES_WEB_CALENDAR_DAY_OFF_DAY, mCalendarDayOffDay);
        mCalendarDayOffMonth = json.optInt(JSON_CTES_WEB_CALENDAR_DAY_OFF_MONTH, mCalendarDayOffMonth);
    }
}
