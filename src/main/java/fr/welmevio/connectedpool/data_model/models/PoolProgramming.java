/*
 * Holds the programming and status of a pool controller's outputs as a fixed array of PoolProgram
 * objects, one per output, each knowing its own position. Each PoolProgram owns fixed arrays of
 * time windows and temperature schedules plus a growable list of variable speed windows. Deleted
 * entries keep their slots and are moved behind the used ones by packWindows or
 * sortTemperatureSchedules, which several readers call as a side effect. Every decoder starts from
 * doReset, so absent keys take reset values. The derived microFiltering flags are only right after
 * setupMicroFilteringValues has run on the whole array. The static helpers at file level
 * (windowDuration, getDaysString, getTimeString, dayBitFromCalendarDay) are shared by windows,
 * ranges and schedules.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three outputs of a pool controller: output 0 drives the filtration pump, outputs 1 and 2
 * the auxiliaries. Programming (type, mode, rule, windows, schedules, speeds) is what the copy and
 * compare methods handle; state, remaining time and pause are status and are only written by the
 * status readers (BLE, HTTP).
 * jsonEncode/jsonDecode use the local keys, the IJC pair the web keys ("programs", one object per
 * output carrying its "index").
 */
public class PoolProgramming {

    /**
     * Size of mPrograms. Index 0 is the pump slot: resetAll sets it up as the pump, and
     * getAvailableProgramTypes offers only the pump there.
     */
    public static final int NB_PROGRAMS = 3;

    /**
     * Lower bound (°C) of each temperature band. The controllers report the day's band by its
     * index ("tempRef"), and a temperature schedule maps each band position to one of its
     * thresholds (indexes). Temperatures below the first bound fall in band 0.
     */
    private static final int[] TEMPERATURE_THRESHOLDS = new int[]{10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32};

    /**
     * Keys of the local form read and written by jsonEncode and jsonDecode. The public web key
     * below is the one used by the IJC pair.
     */
    private static final String JSON_CTES_POOL_PROGRAMS = "PoolPrograms";
    private static final String JSON_CTES_MAX_DAILY_TEMPERATURE = "MaxDailyTemperature";
    public static final String JSON_CTES_WEB_PROGRAMS = "programs";

    /**
     * Always NB_PROGRAMS long once constructed, and position i holds the PoolProgram built with
     * index i. Callers index it directly.
     */
    public PoolProgram[] mPrograms;
    /**
     * Highest water temperature of the day, in °C. Integer.MAX_VALUE means none is known.
     */
    public double maxDailyTemperature = Integer.MAX_VALUE;

    /**
     * The array is filled before resetAll runs, because resetAll and setupMicroFilteringValues
     * walk every slot and would fail on a null entry.
     */
    public PoolProgramming() {
        mPrograms = new PoolProgram[NB_PROGRAMS];
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i] = new PoolProgram(i);
        // Each PoolProgram constructor has already reset itself; resetAll repeats that and then
        // turns slot 0 into the pump.
        resetAll();
    }

    /**
     * Every output is emptied, then output 0 becomes the filtration pump in auto mode following
     * the temperature rule.
     */
    public void resetAll() {
        // Empties every output first, so leftovers such as a previous type or rule on output 0 are
        // gone before its pump settings are set.
        for (PoolProgram program : mPrograms)
            program.doReset();
        if (mPrograms.length > 0) {
            mPrograms[0].programType = PoolProgram.PoolProgramType.poolPump;
            mPrograms[0].mode = PoolProgram.PoolProgramMode.auto;
            mPrograms[0].rule = PoolProgram.PoolProgramRule.temperature;
        }
        // Status is cleared as well, so a fully reset object reports nothing running.
        resetStatus();
        maxDailyTemperature = Integer.MAX_VALUE;
        // Runs last because it reads the type, mode and rule set just above: the pump in auto mode
        // under the temperature rule comes out with microFiltering true.
        setupMicroFilteringValues();
    }

    /**
     * Clears the status of every program (inactive, no remaining time, no pause). The programming
     * and the day's temperature are kept.
     */
    public void resetStatus() {
        for (PoolProgram program : mPrograms)
            program.resetStatus();
    }

    /**
     * Counts the outputs whose type is not undefined. Right after construction this gives 1, since
     * output 0 is the pump.
     */
    public int numberOfSettedPrograms() {
        int count = 0;
        for (PoolProgram program : mPrograms)
            if (!program.isReset())
                count++;
        return count;
    }

    /**
     * Index of the first output without equipment, or -1 when every output is used.
     */
    public int getFirstNonSettedProgram() {
        // Array order decides the result. With output 1 used and output 2 empty it returns 2; on a
        // fresh object it returns 1.
        for (int i = 0; i < mPrograms.length; i++)
            if (mPrograms[i].isReset())
                return i;
        return -1;
    }

    /**
     * The first auxiliary whose equipment forces the filtration and which is running now, or null.
     */
    public PoolProgram getForceFilteringAuxiliaryProgram() {
        // The pump slot is skipped so it never counts as forcing itself. Auxiliaries are checked
        // in array order, so with two forcing auxiliaries running the lower index is returned.
        for (PoolProgram program : mPrograms) {
            if (program.programType == PoolProgram.PoolProgramType.poolPump)
                continue;
            // For example a heat pump in state active with pauseDays 0 is returned, while the same
            // heat pump with pauseDays 2 is not, since isRunning needs no pause.
            if (program.programType.forcesFiltering() && program.isRunning())
                return program;
        }
        return null;
    }

    /**
     * True while the pump runs as a slave of an auxiliary that forces the filtration.
     */
    public boolean isForceFiltering() {
        return getForceFilteringAuxiliaryProgram() != null;
    }

    /**
     * The pump keeps short filtration cycles (micro-filtering) whenever a water temperature must
     * be measured while it would otherwise stay off: in auto mode under the temperature rule, or
     * when a heat pump regulates on its setpoints. Must be called after any change of type, mode,
     * rule or setpoints.
     */
    public void setupMicroFilteringValues() {
        // First pass: decides whether any heat pump is regulating, before the second pass uses
        // that to set the pump's flag.
        boolean heatPumpRegulates = false;
        for (PoolProgram program : mPrograms) {
            // A heat pump counts as regulating when its mode is not off and at least one of its
            // setpoints is set, meaning it is not Integer.MAX_VALUE. A heat pump in mode off never
            // counts, whatever its setpoints.
            if (program.programType == PoolProgram.PoolProgramType.heatPump
                    && program.mode != PoolProgram.PoolProgramMode.off
                    && (program.temperatureThresholdActive != Integer.MAX_VALUE || program.temperatureThresholdInactive != Integer.MAX_VALUE))
                heatPumpRegulates = true;
        }

        // Second pass: only pump outputs get a computed flag. Output 0 is the pump after resetAll,
        // but the type is checked rather than the index.
        for (PoolProgram program : mPrograms) {
            if (program.programType == PoolProgram.PoolProgramType.poolPump) {
                boolean temperatureDriven = program.mode == PoolProgram.PoolProgramMode.auto
                        && program.rule == PoolProgram.PoolProgramRule.temperature;
                // Mode on always gives false. For example a pump in mode off with a heat pump in
                // auto and an active setpoint of 26 gives true through the heat pump; a pump in
                // auto under the time slot rule with no regulating heat pump gives false.
                program.microFiltering = program.mode != PoolProgram.PoolProgramMode.on && (temperatureDriven || heatPumpRegulates);
            } else {
                // Auxiliaries are forced to false, so a true left by copyFieldsTo or by decoding
                // is cleared on the next call.
                program.microFiltering = false;
            }
        }
    }

    /**
     * Band index of a temperature: the last band whose lower bound it reaches, 0 below the first
     * one. For example 23.5 gives the band starting at 22.
     */
    public int getTemperatureThresholdIndexFrom(double temperature) {
        // The loop does not stop early: the bounds ascend, so the last bound reached wins. 23.5
        // reaches 22 at index 6 and not 24, so it gives 6; 9.5 reaches none and stays 0; 35 gives
        // 11. NaN fails every comparison and gives 0.
        int index = 0;
        for (int i = 0; i < TEMPERATURE_THRESHOLDS.length; i++) {
            if (temperature >= TEMPERATURE_THRESHOLDS[i])
                index = i;
        }
        return index;
    }

    /**
     * Lower bound of a band. Indexes out of range are clamped to the first or last band.
     */
    public int getTemperatureThresholdFromIndex(int index) {
        // Clamping keeps any caller index usable: -3 gives 10 and 12 gives 32, with the table as
        // it stands.
        if (index < 0)
            index = 0;
        if (index >= TEMPERATURE_THRESHOLDS.length)
            index = TEMPERATURE_THRESHOLDS.length - 1;
        return TEMPERATURE_THRESHOLDS[index];
    }

    /**
     * Copies the programming of each output, up to the shorter array. Server ids and status stay
     * as they are in the target.
     */
    public void copyFieldsTo(PoolProgramming target) {
        // Output i is copied onto output i. Both arrays are NB_PROGRAMS long when built by the
        // constructor, so normally every output is copied.
        for (int i = 0; i < mPrograms.length && i < target.mPrograms.length; i++)
            mPrograms[i].copyFieldsTo(target.mPrograms[i]);
    }

    /**
     * A missing programming on the other side counts as different.
     */
    public boolean isProgrammingDifferent(PoolProgramming other) {
        // Compares only what copyFieldsTo copies, so status changes never make two programmings
        // different.
        if (other == null)
            return true;
        // A length mismatch is checked first so the loop below can index other.mPrograms safely.
        if (mPrograms.length != other.mPrograms.length)
            return true;
        for (int i = 0; i < mPrograms.length; i++) {
            // Stops at the first output that differs.
            if (mPrograms[i].isDifferent(other.mPrograms[i]))
                return true;
        }
        return false;
    }

    /**
     * Puts "programs": every output, each with its "index".
     */
    public void jsonIJCEncode(JSONObject json) {
        // Each PoolProgram.jsonIJCEncode packs its windows, so encoding also reorders mWindows of
        // every output.
        try {
            JSONArray programs = new JSONArray();
            for (PoolProgram program : mPrograms)
                programs.put(program.jsonIJCEncode());
            json.put(JSON_CTES_WEB_PROGRAMS, programs);
        } catch (JSONException e) {
        }
    }

    public void jsonEncode(JSONObject json) {
        try {
            // Output order in the array follows mPrograms, which jsonDecode relies on, since it
            // places entries by position.
            JSONArray programs = new JSONArray();
            for (PoolProgram program : mPrograms)
                programs.put(program.jsonEncode());
            json.put(JSON_CTES_POOL_PROGRAMS, programs);
            // Integer.MAX_VALUE is written as a number when no temperature is known; jsonDecode
            // reads it back as the same "none" value.
            json.put(JSON_CTES_MAX_DAILY_TEMPERATURE, maxDailyTemperature);
        } catch (JSONException e) {
        }
    }

    /**
     * Outputs are placed by position, up to the shorter of the array and mPrograms. A missing
     * array leaves the programming as it was.
     */
    public void jsonDecode(JSONObject json) {
        // optJSONArray gives null when the key is absent or not an array, and then every output
        // keeps its programming.
        JSONArray programs = json.optJSONArray(JSON_CTES_POOL_PROGRAMS);
        if (programs != null) {
            for (int i = 0; i < programs.length() && i < mPrograms.length; i++) {
                JSONObject program = programs.optJSONObject(i);
                // An entry that is not an object is skipped and leaves that output unchanged. A
                // decoded output is replaced whole, because PoolProgram.jsonDecode starts with
                // doReset.
                if (program != null)
                    mPrograms[i].jsonDecode(program);
            }
        }
        // Read on every call, array or not: an absent key sets it back to Integer.MAX_VALUE.
        maxDailyTemperature = json.optDouble(JSON_CTES_MAX_DAILY_TEMPERATURE, Integer.MAX_VALUE);
    }

    /**
     * Day names for a days mask whose bit 0 is Monday and bit 6 Sunday, in the locale's week
     * order. All days and no day have their own words. With shortNames, names are cut to two
     * letters.
     */
    static String getDaysString(Context context, int days, boolean shortNames) {
        // The & 0x7F drops bits above Sunday, so 0xFF also reads as every day and 0x80 as no day.
        if ((days & 0x7F) == 0x7F)
            return context.getString(R.string.touslesjours);
        if ((days & 0x7F) == 0)
            return context.getString(R.string.aucunjour);

        // The short weekday array is indexed by Calendar.DAY_OF_WEEK values 1 to 7, so calendarDay
        // below indexes it directly and index 0 is never read.
        String[] names = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
        // Taken from a Calendar for the default locale, so the list starts on Sunday or Monday
        // depending on the device.
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Walks the seven days from firstDay. With Monday first (2): i = 0 gives 2, i = 5
            // gives 7 (Saturday) and i = 6 wraps to 1 (Sunday). With Sunday first (1), i = 0 gives
            // 1.
            int calendarDay = ((firstDay - 1 + i) % 7) + 1;
            // Days outside the mask are skipped. For mask 0x41 (Monday and Sunday) with Monday
            // first, only i = 0 and i = 6 pass.
            if ((days & (1 << dayBitFromCalendarDay(calendarDay))) == 0)
                continue;
            String name = names[calendarDay];
            // Cut happens before capitalising, so with shortNames a name such as "mon." becomes
            // "Mo". The empty check guards substring on a blank name.
            if (shortNames && name.length() > 2)
                name = name.substring(0, 2);
            if (!name.isEmpty())
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
            // Separator only between names. The 0x41 mask gives "Mo Su" with shortNames and a
            // comma-separated list otherwise.
            if (builder.length() > 0)
                builder.append(shortNames ? " " : ", ");
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * Calendar.DAY_OF_WEEK (1 = Sunday ... 7 = Saturday) to a mask bit (0 = Monday ... 6 =
     * Sunday).
     */
    static int dayBitFromCalendarDay(int calendarDay) {
        // Worked values: Sunday (1) gives 6, Monday (2) gives 7 % 7 = 0, Saturday (7) gives 12 % 7
        // = 5.
        return (calendarDay + 5) % 7;
    }

    /**
     * "start - end" in the device's 12 or 24 hour format. Minutes 1440 (end of day) show as
     * midnight.
     */
    static String getTimeString(Context context, int start, int end) {
        // The device's time format follows the user's 12 or 24 hour choice.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // Minutes are formatted as milliseconds from the epoch; setting GMT keeps the device time
        // zone from shifting them away from the clock time.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // start 480 gives 480 * 60000 = 28,800,000 ms, shown as 8:00. The % 1440 turns 1440 into
        // 0, so an end of day shows as midnight. An end of 0 also shows as midnight.
        return format.format((long) (start % 1440) * 60000L) + " - " + format.format((long) (end % 1440) * 60000L);
    }

    /**
     * One output of the controller.
     */
    public static class PoolProgram {

        /**
         * Keys of the local form (jsonEncode and jsonDecode). They differ from the web keys below,
         * so the two forms cannot be read with each other's decoder.
         */
        private static final String JSON_CTES_ID = "Id";
        private static final String JSON_CTES_NAME = "Name";
        private static final String JSON_CTES_TYPE = "Type";
        private static final String JSON_CTES_MODE = "Mode";
        private static final String JSON_CTES_RULE = "Rule";
        private static final String JSON_CTES_WINDOWS = "Windows";
        private static final String JSON_CTES_VARIABLE_SPEED_WINDOWS = "VariableSpeedWindows";
        private static final String JSON_CTES_TEMPERATURE_SCHEDULES = "TemperatureSchedules";
        private static final String JSON_CTES_ADAPT_OFFSET = "AdaptOffset";
        private static final String JSON_CTES_AUXILIARY_CYCLIC_DURATION = "AuxiliaryCyclicDuration";
        private static final String JSON_CTES_AUXILIARY_SPEED = "AuxiliarySpeed";
        private static final String JSON_CTES_DEFAULT_SPEED = "DefaultProgramSpeed";
        private static final String JSON_CTES_ON_SPEED = "OnSpeed";
        private static final String JSON_CTES_MICRO_FILTERING_SPEED = "MicroFilteringSpeed";
        private static final String JSON_CTES_FROST_FREE_SPEED = "FrostFreeSpeed";
        private static final String JSON_CTES_SPEED_SEQUENCE = "SpeedSequence";
        private static final String JSON_CTES_THRESHOLD_ACTIVE = "TemperatureThresholdActive";
        private static final String JSON_CTES_THRESHOLD_INACTIVE = "TemperatureThresholdInactive";
        private static final String JSON_CTES_HYSTERESIS = "TemperatureHysteresis";
        private static final String JSON_CTES_SHUTTER_DEPENDANT = "ShutterDependant";
        private static final String JSON_CTES_MICRO_FILTERING = "MicroFiltering";
        private static final String JSON_CTES_FROST_FREE = "FrostFree";

        /**
         * Keys of the web form used by jsonIJCEncode and jsonIJCDecode.
         */
        private static final String JSON_CTES_WEB_ID = "id";
        private static final String JSON_CTES_WEB_INDEX = "index";
        private static final String JSON_CTES_WEB_NAME = "name";
        private static final String JSON_CTES_WEB_TYPE = "type";
        private static final String JSON_CTES_WEB_MODE = "mode";
        private static final String JSON_CTES_WEB_RULE = "rule";
        private static final String JSON_CTES_WEB_WINDOWS = "windows";
        private static final String JSON_CTES_WEB_VARIABLE_SPEED_WINDOWS = "variableSpeedWindows";
        private static final String JSON_CTES_WEB_TEMPERATURE_SCHEDULES = "temperatureSchedules";
        private static final String JSON_CTES_WEB_ADAPT_OFFSET = "adaptOffset";
        private static final String JSON_CTES_WEB_AUXILIARY_CYCLIC_DURATION = "auxiliaryCyclicDuration";
        private static final String JSON_CTES_WEB_AUXILIARY_SPEED = "auxiliarySpeed";
        private static final String JSON_CTES_WEB_DEFAULT_SPEED = "defaultSpeed";
        private static final String JSON_CTES_WEB_ON_SPEED = "onSpeed";
        private static final String JSON_CTES_WEB_MICRO_FILTERING_SPEED = "microFilteringSpeed";
        private static final String JSON_CTES_WEB_FROST_FREE_SPEED = "frostFreeSpeed";
        private static final String JSON_CTES_WEB_SPEED_SEQUENCE = "speedSequence";
        private static final String JSON_CTES_WEB_THRESHOLD_ACTIVE = "temperatureThresholdActive";
        private static final String JSON_CTES_WEB_THRESHOLD_INACTIVE = "temperatureThresholdInactive";
        private static final String JSON_CTES_WEB_HYSTERESIS = "temperatureHysteresis";
        private static final String JSON_CTES_WEB_SHUTTER_DEPENDANT = "isShutterDependant";
        private static final String JSON_CTES_WEB_MICRO_FILTERING = "microFiltering";

        /**
         * Sizes of the fixed window and schedule arrays. Decoders stop filling once these are
         * reached and drop any further entries.
         */
        public static final int MAX_WINDOWS = 8;
        public static final int MAX_TEMPERATURE_SCHEDULES = 7;

        /**
         * Position of this output in PoolProgramming.mPrograms. It is sent as "index" in the web
         * form and decides which types are offered.
         */
        private final int mIndex;

        /**
         * Server id. doReset and copyFieldsTo leave it as it is; only the decoders overwrite it.
         */
        public String mId = "";
        public String mName = "";
        public PoolProgramType programType;
        public PoolProgramMode mode;
        public PoolProgramRule rule;

        // Status
        public PoolProgramState state = PoolProgramState.inactive;
        /**
         * Minutes left on the running command (program, manual run or boost).
         */
        public int remainingDuration = 0;
        /**
         * Any value other than 0 makes isRunning false, whatever the state.
         */
        public int pauseDays = 0;
        /**
         * Frost protection as the controller last reported it.
         */
        public boolean frostFree = false;

        // Programming
        public PoolWindow[] mWindows;
        /**
         * Unlike mWindows this list has no fixed size and is cleared by doReset. Used under the
         * variable speed rule.
         */
        public ArrayList<PoolWindow> mVariableSpeedWindows;
        public TemperatureSchedule[] temperatureSchedules;
        /**
         * Minutes added to (or removed from) the temperature-driven filtering time, by whole
         * hours.
         */
        public int adaptOffset;
        /**
         * Lighting: colour change pulse duration. Pool treatment: minutes of activation per hour.
         */
        public int auxiliaryCyclicDuration;
        // Pump speeds (1 to 3) for variable speed pumps
        public int auxiliarySpeed;
        /**
         * Default speed 2 after doReset, as for the other speeds below. Each speed is copied,
         * compared and encoded on its own.
         */
        public int defaultProgramSpeed;
        public int onSpeed;
        public int microFilteringSpeed;
        public int frostFreeSpeed;
        public int speedSequence;
        /**
         * Heat pump setpoints in °C, Integer.MAX_VALUE when unused.
         */
        public int temperatureThresholdActive;
        /**
         * Together with temperatureThresholdActive, any value other than Integer.MAX_VALUE makes a
         * heat pump regulate in setupMicroFilteringValues.
         */
        public int temperatureThresholdInactive;
        /**
         * Integer.MAX_VALUE when both setpoints are unused, -1 for the controller's own hysteresis.
         */
        public int temperatureHysteresis;
        /**
         * Reset to false and carried through copy, compare and both JSON forms.
         */
        public boolean isShutterDependant;
        /**
         * Set by PoolProgramming.setupMicroFilteringValues.
         */
        public boolean microFiltering;

        /**
         * The index is fixed for the life of the object. The arrays are filled before doReset
         * because doReset loops over them and clears the list.
         */
        public PoolProgram(int index) {
            mIndex = index;
            mWindows = new PoolWindow[MAX_WINDOWS];
            for (int i = 0; i < mWindows.length; i++)
                mWindows[i] = new PoolWindow();
            mVariableSpeedWindows = new ArrayList<>();
            temperatureSchedules = new TemperatureSchedule[MAX_TEMPERATURE_SCHEDULES];
            for (int i = 0; i < temperatureSchedules.length; i++)
                temperatureSchedules[i] = new TemperatureSchedule();
            doReset();
        }

        /**
         * Removes the equipment: type undefined, mode off and default settings. The server id is
         * kept.
         */
        public void doReset() {
            // Programming fields only: mId, mIndex and the status fields (state,
            // remainingDuration, pauseDays, frostFree) are left untouched.
            mName = "";
            programType = PoolProgramType.undefined;
            mode = PoolProgramMode.off;
            rule = PoolProgramRule.timeSlots;
            for (PoolWindow window : mWindows)
                window.doReset();
            mVariableSpeedWindows.clear();
            for (TemperatureSchedule schedule : temperatureSchedules)
                schedule.doReset();
            adaptOffset = 0;
            // Defaults of a fresh output, also the fallbacks the decoders use for absent keys.
            auxiliaryCyclicDuration = 60;
            auxiliarySpeed = 2;
            defaultProgramSpeed = 2;
            onSpeed = 2;
            microFilteringSpeed = 2;
            frostFreeSpeed = 2;
            speedSequence = 4368;
            // Both setpoints and the hysteresis start unused, so a fresh heat pump does not count
            // as regulating.
            temperatureThresholdActive = Integer.MAX_VALUE;
            temperatureThresholdInactive = Integer.MAX_VALUE;
            temperatureHysteresis = Integer.MAX_VALUE;
            isShutterDependant = false;
            // Stays false until PoolProgramming.setupMicroFilteringValues recomputes it for the
            // pump.
            microFiltering = false;
        }

        /**
         * An output without equipment.
         */
        public boolean isReset() {
            // Only the type decides: an output with windows but an undefined type still counts as
            // empty.
            return programType == PoolProgramType.undefined;
        }

        /**
         * Package-private so only PoolProgramming.resetStatus clears status; the programming
         * stays.
         */
        void resetStatus() {
            state = PoolProgramState.inactive;
            remainingDuration = 0;
            pauseDays = 0;
        }

        /**
         * Running in any way (program, manual, boost, frost protection) and not paused.
         */
        boolean isRunning() {
            // The frostFree state counts as running, so a pump in frost protection shows blue.
            return state != PoolProgramState.inactive && pauseDays == 0;
        }

        public String getDefaultName() {
            return programType.getDefaultName();
        }

        /**
         * Output 0 is always the filtration pump. The auxiliaries accept any equipment, undefined
         * meaning none.
         */
        public ArrayList<PoolProgramType> getAvailableProgramTypes() {
            // A new list on each call, so callers may change it freely.
            ArrayList<PoolProgramType> types = new ArrayList<>();
            if (mIndex == 0) {
                types.add(PoolProgramType.poolPump);
            } else {
                types.add(PoolProgramType.lighting);
                types.add(PoolProgramType.poolTreatment);
                types.add(PoolProgramType.poolRobot);
                types.add(PoolProgramType.heatPump);
                types.add(PoolProgramType.backwash);
                types.add(PoolProgramType.genericPoolAuxiliary);
                types.add(PoolProgramType.undefined);
            }
            return types;
        }

        /**
         * Windows in use. Deleted windows are first moved behind the used ones, keeping their
         * order, so mWindows[0 .. count-1] are always the used windows. Under the variable speed
         * rule the count is that of mVariableSpeedWindows.
         */
        public int getNumberOfSettedWindows() {
            // This branch only counts. The list may hold deleted windows and is not reordered
            // here.
            if (rule == PoolProgramRule.variableSpeed) {
                int count = 0;
                for (PoolWindow window : mVariableSpeedWindows)
                    if (!window.isReset())
                        count++;
                return count;
            }
            // For the other rules this reorders mWindows, so an index a caller held before the
            // call may point to another window afterwards.
            return packWindows();
        }

        /**
         * Moves deleted windows behind the used ones, keeping the order of both, and returns the
         * number of used windows.
         */
        private int packWindows() {
            // For example slots [A, deleted, B, deleted, ...] become [A, B, deleted, deleted, ...]
            // and 2 is returned.
            int count = 0;
            PoolWindow[] packed = new PoolWindow[mWindows.length];
            for (PoolWindow window : mWindows)
                if (!window.isReset())
                    packed[count++] = window;
            int next = count;
            for (PoolWindow window : mWindows)
                if (window.isReset())
                    packed[next++] = window;
            // References are put back into the same array, so the window objects stay the same and
            // only their slots change.
            System.arraycopy(packed, 0, mWindows, 0, mWindows.length);
            return count;
        }

        /**
         * Only counts: unlike getNumberOfSettedWindows it does not reorder; call
         * sortTemperatureSchedules for that.
         */
        public int getNumberOfSettedSchedules() {
            int count = 0;
            for (TemperatureSchedule schedule : temperatureSchedules)
                if (!schedule.isReset())
                    count++;
            return count;
        }

        /**
         * Moves deleted schedules behind the used ones, keeping the order of both.
         */
        public void sortTemperatureSchedules() {
            // Same two-pass packing as packWindows, without a returned count.
            TemperatureSchedule[] sorted = new TemperatureSchedule[temperatureSchedules.length];
            int next = 0;
            for (TemperatureSchedule schedule : temperatureSchedules)
                if (!schedule.isReset())
                    sorted[next++] = schedule;
            for (TemperatureSchedule schedule : temperatureSchedules)
                if (schedule.isReset())
                    sorted[next++] = schedule;
            System.arraycopy(sorted, 0, temperatureSchedules, 0, temperatureSchedules.length);
        }

        /**
         * A day belongs to one schedule only: the days of the schedule at scheduleIndex are
         * removed from every other schedule.
         */
        public void uncheckDaysIfNeeded(int scheduleIndex) {
            // An index out of range is ignored and changes nothing.
            if (scheduleIndex < 0 || scheduleIndex >= temperatureSchedules.length)
                return;
            int days = temperatureSchedules[scheduleIndex].days;
            for (int i = 0; i < temperatureSchedules.length; i++) {
                // For example schedule 0 with days 0x1F (Monday to Friday) and schedule 1 with
                // 0x63 leave schedule 1 at 0x60 (Saturday and Sunday). A schedule left with no day
                // stays used, since isReset only looks at its plans.
                if (i != scheduleIndex)
                    temperatureSchedules[i].days &= ~days;
            }
        }

        /**
         * The used schedule that holds this day (Calendar.DAY_OF_WEEK), or null.
         */
        public TemperatureSchedule getFilteringScheduleFor(int calendarDay) {
            // Array order decides when two used schedules share a day, so the lower slot wins;
            // uncheckDaysIfNeeded keeps days from being shared.
            int bit = 1 << dayBitFromCalendarDay(calendarDay);
            for (TemperatureSchedule schedule : temperatureSchedules) {
                if (!schedule.isReset() && (schedule.days & bit) != 0)
                    return schedule;
            }
            return null;
        }

        /**
         * Minutes of the windows active on this day (Calendar.DAY_OF_WEEK), taken from the
         * variable speed windows under that rule.
         */
        public int getTotalWindowsDurationFor(int calendarDay) {
            // A window running past midnight counts wholly for the day it starts: 22:00 to 02:00
            // on Monday adds 240 minutes to Monday and none to Tuesday.
            int bit = 1 << dayBitFromCalendarDay(calendarDay);
            int total = 0;
            if (rule == PoolProgramRule.variableSpeed) {
                for (PoolWindow window : mVariableSpeedWindows)
                    if (!window.isReset() && (window.getDays() & bit) != 0)
                        total += window.getDuration();
            } else {
                for (PoolWindow window : mWindows)
                    if (!window.isReset() && (window.getDays() & bit) != 0)
                        total += window.getDuration();
            }
            return total;
        }

        /**
         * Copies the programming. The server id, the index and the status stay as they are in the
         * target.
         */
        public void copyFieldsTo(PoolProgram target) {
            // Everything is copied by value: fixed windows and schedules into the target's own
            // objects, variable speed windows as new objects. Later edits to one side therefore
            // never reach the other.
            target.mName = mName;
            target.programType = programType;
            target.mode = mode;
            target.rule = rule;
            // Copies up to the shorter array; both are MAX_WINDOWS long when built by the
            // constructor.
            for (int i = 0; i < mWindows.length && i < target.mWindows.length; i++)
                mWindows[i].copyFieldsTo(target.mWindows[i]);
            // The target list is rebuilt from scratch, deleted windows included, so its size
            // matches the source afterwards.
            target.mVariableSpeedWindows.clear();
            for (PoolWindow window : mVariableSpeedWindows) {
                PoolWindow copy = new PoolWindow();
                window.copyFieldsTo(copy);
                target.mVariableSpeedWindows.add(copy);
            }
            for (int i = 0; i < temperatureSchedules.length && i < target.temperatureSchedules.length; i++)
                temperatureSchedules[i].copyFieldsTo(target.temperatureSchedules[i]);
            target.adaptOffset = adaptOffset;
            target.auxiliaryCyclicDuration = auxiliaryCyclicDuration;
            target.auxiliarySpeed = auxiliarySpeed;
            target.defaultProgramSpeed = defaultProgramSpeed;
            target.onSpeed = onSpeed;
            target.microFilteringSpeed = microFilteringSpeed;
            target.frostFreeSpeed = frostFreeSpeed;
            target.speedSequence = speedSequence;
            target.temperatureThresholdActive = temperatureThresholdActive;
            target.temperatureThresholdInactive = temperatureThresholdInactive;
            target.temperatureHysteresis = temperatureHysteresis;
            target.isShutterDependant = isShutterDependant;
            // Copied as is and not recomputed here; PoolProgramming.setupMicroFilteringValues
            // derives it from the whole set of outputs.
            target.microFiltering = microFiltering;
        }

        /**
         * Compares the fields copyFieldsTo copies. Deleted windows and schedules are compared as
         * deleted, whatever they still hold.
         */
        boolean isDifferent(PoolProgram other) {
            // A missing program counts as different, as in PoolProgramming.isProgrammingDifferent.
            if (other == null)
                return true;
            if (!mName.equals(other.mName) || programType != other.programType || mode != other.mode || rule != other.rule)
                return true;
            if (adaptOffset != other.adaptOffset || auxiliaryCyclicDuration != other.auxiliaryCyclicDuration
                    || auxiliarySpeed != other.auxiliarySpeed || defaultProgramSpeed != other.defaultProgramSpeed
                    || onSpeed != other.onSpeed || microFilteringSpeed != other.microFilteringSpeed
                    || frostFreeSpeed != other.frostFreeSpeed || speedSequence != other.speedSequence
                    || temperatureThresholdActive != other.temperatureThresholdActive
                    || temperatureThresholdInactive != other.temperatureThresholdInactive
                    || temperatureHysteresis != other.temperatureHysteresis
                    || isShutterDependant != other.isShutterDependant || microFiltering != other.microFiltering)
                return true;
            // Windows are compared slot by slot without packing, so the same used windows in other
            // slots count as different.
            if (mWindows.length != other.mWindows.length)
                return true;
            for (int i = 0; i < mWindows.length; i++)
                if (mWindows[i].isDifferent(other.mWindows[i]))
                    return true;
            // Variable speed windows are compared by position, deleted entries included; a
            // different count is enough to differ.
            if (mVariableSpeedWindows.size() != other.mVariableSpeedWindows.size())
                return true;
            for (int i = 0; i < mVariableSpeedWindows.size(); i++)
                if (mVariableSpeedWindows.get(i).isDifferent(other.mVariableSpeedWindows.get(i)))
                    return true;
            // Schedules too are compared by slot; two deleted schedules in the same slot compare
            // equal.
            if (temperatureSchedules.length != other.temperatureSchedules.length)
                return true;
            for (int i = 0; i < temperatureSchedules.length; i++)
                if (temperatureSchedules[i].isDifferent(other.temperatureSchedules[i]))
                    return true;
            return false;
        }

        /**
         * Icon of the equipment, blue while it runs and grey otherwise (or while the controller is
         * offline). The pump of a forced filtration takes the state of the auxiliary forcing it.
         */
        public static Bitmap getStatusDrawable(Product device, PoolProgram program) {
            // mutate gives this drawable its own state, so drawing it does not change the icon
            // shared by other users of the same resource.
            Drawable icon = ContextCompat.getDrawable(App.getInstance(), program.programType.getIconResource());
            if (icon != null)
                icon = icon.mutate();

            // Order matters: a forced filtration makes the pump look running, and the offline
            // check after it overrides both cases to grey.
            boolean running = program.isRunning();
            if (program.programType == PoolProgramType.poolPump && device != null && device.poolProgramming != null
                    && device.poolProgramming.isForceFiltering())
                running = true;
            if (device != null && device.communicationData != null && !device.communicationData.isOnline())
                running = false;

            // Running uses the light and dark blue gradient; otherwise both gradient ends are
            // darker_gray, which gives a flat grey.
            if (running)
                return Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                        ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark));
            return Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                    ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray),
                    ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
        }

        public JSONObject jsonIJCEncode() {
            JSONObject object = new JSONObject();
            try {
                // The index is always sent so the receiver can place the output; the id is left
                // out while it is empty.
                object.put(JSON_CTES_WEB_INDEX, mIndex);
                if (!mId.isEmpty())
                    object.put(JSON_CTES_WEB_ID, mId);
                object.put(JSON_CTES_WEB_NAME, mName);
                // Enum names are written with name() and not toString(), since
                // PoolProgramRule.toString returns localized text that fromName could not read
                // back.
                object.put(JSON_CTES_WEB_TYPE, programType.name());
                object.put(JSON_CTES_WEB_MODE, mode.name());
                object.put(JSON_CTES_WEB_RULE, rule.name());
                JSONArray windows = new JSONArray();
                // Packing first puts the used windows in slots 0 to windowsCount - 1, so the loop
                // sends only those and in order.
                int windowsCount = packWindows();
                for (int i = 0; i < windowsCount; i++)
                    windows.put(mWindows[i].jsonIJCEncode());
                object.put(JSON_CTES_WEB_WINDOWS, windows);
                JSONArray variableSpeedWindows = new JSONArray();
                // Only used entries are sent in the web form, for variable speed windows and
                // schedules alike.
                for (PoolWindow window : mVariableSpeedWindows)
                    if (!window.isReset())
                        variableSpeedWindows.put(window.jsonIJCEncode());
                object.put(JSON_CTES_WEB_VARIABLE_SPEED_WINDOWS, variableSpeedWindows);
                JSONArray schedules = new JSONArray();
                for (TemperatureSchedule schedule : temperatureSchedules)
                    if (!schedule.isReset())
                        schedules.put(schedule.jsonIJCEncode());
                object.put(JSON_CTES_WEB_TEMPERATURE_SCHEDULES, schedules);
                object.put(JSON_CTES_WEB_ADAPT_OFFSET, adaptOffset);
                object.put(JSON_CTES_WEB_AUXILIARY_CYCLIC_DURATION, auxiliaryCyclicDuration);
                object.put(JSON_CTES_WEB_AUXILIARY_SPEED, auxiliarySpeed);
                object.put(JSON_CTES_WEB_DEFAULT_SPEED, defaultProgramSpeed);
                object.put(JSON_CTES_WEB_ON_SPEED, onSpeed);
                object.put(JSON_CTES_WEB_MICRO_FILTERING_SPEED, microFilteringSpeed);
                object.put(JSON_CTES_WEB_FROST_FREE_SPEED, frostFreeSpeed);
                object.put(JSON_CTES_WEB_SPEED_SEQUENCE, speedSequence);
                // Unused setpoints (Integer.MAX_VALUE) are sent as JSON null.
                object.put(JSON_CTES_WEB_THRESHOLD_ACTIVE, temperatureThresholdActive != Integer.MAX_VALUE ? temperatureThresholdActive : JSONObject.NULL);
                // An unused setpoint goes out as JSON null rather than Integer.MAX_VALUE, and
                // jsonIJCDecode reads null back as Integer.MAX_VALUE.
                object.put(JSON_CTES_WEB_THRESHOLD_INACTIVE, temperatureThresholdInactive != Integer.MAX_VALUE ? temperatureThresholdInactive : JSONObject.NULL);
                object.put(JSON_CTES_WEB_HYSTERESIS, temperatureHysteresis != Integer.MAX_VALUE ? temperatureHysteresis : JSONObject.NULL);
                object.put(JSON_CTES_WEB_SHUTTER_DEPENDANT, isShutterDependant);
                object.put(JSON_CTES_WEB_MICRO_FILTERING, microFiltering);
            } catch (JSONException e) {
            }
            return object;
        }

        /**
         * Reads the web form into a reset program: keys that are absent keep their reset values.
         * Windows and schedules are placed in order, deleted slots following.
         */
        public void jsonIJCDecode(JSONObject object) {
            // Starting from doReset makes every absent key mean its reset value. mId is then read
            // again, so an absent id clears it here, while status fields stay as they were.
            doReset();
            mId = object.optString(JSON_CTES_WEB_ID, "");
            mName = object.optString(JSON_CTES_WEB_NAME, "");
            // An absent key gives "" from optString and an unknown name matches no constant, so
            // both fall back to the default given.
            programType = PoolProgramType.fromName(object.optString(JSON_CTES_WEB_TYPE), PoolProgramType.undefined);
            mode = PoolProgramMode.fromName(object.optString(JSON_CTES_WEB_MODE), PoolProgramMode.off);
            rule = PoolProgramRule.fromName(object.optString(JSON_CTES_WEB_RULE), PoolProgramRule.timeSlots);
            // true drops deleted windows from the web form, so they take no slot.
            decodeWindows(object.optJSONArray(JSON_CTES_WEB_WINDOWS), true);
            decodeVariableSpeedWindows(object.optJSONArray(JSON_CTES_WEB_VARIABLE_SPEED_WINDOWS), true);
            decodeSchedules(object.optJSONArray(JSON_CTES_WEB_TEMPERATURE_SCHEDULES));
            // The fallback is the field's current value, which doReset has just set, so an absent
            // key keeps the reset default.
            adaptOffset = object.optInt(JSON_CTES_WEB_ADAPT_OFFSET, adaptOffset);
            auxiliaryCyclicDuration = object.optInt(JSON_CTES_WEB_AUXILIARY_CYCLIC_DURATION, auxiliaryCyclicDuration);
            auxiliarySpeed = object.optInt(JSON_CTES_WEB_AUXILIARY_SPEED, auxiliarySpeed);
            defaultProgramSpeed = object.optInt(JSON_CTES_WEB_DEFAULT_SPEED, defaultProgramSpeed);
            onSpeed = object.optInt(JSON_CTES_WEB_ON_SPEED, onSpeed);
            microFilteringSpeed = object.optInt(JSON_CTES_WEB_MICRO_FILTERING_SPEED, microFilteringSpeed);
            frostFreeSpeed = object.optInt(JSON_CTES_WEB_FROST_FREE_SPEED, frostFreeSpeed);
            speedSequence = object.optInt(JSON_CTES_WEB_SPEED_SEQUENCE, speedSequence);
            // An absent key or JSON null gives Integer.MAX_VALUE (unused).
            temperatureThresholdActive = object.isNull(JSON_CTES_WEB_THRESHOLD_ACTIVE) ? Integer.MAX_VALUE : object.optInt(JSON_CTES_WEB_THRESHOLD_ACTIVE, Integer.MAX_VALUE);
            temperatureThresholdInactive = object.isNull(JSON_CTES_WEB_THRESHOLD_INACTIVE) ? Integer.MAX_VALUE : object.optInt(JSON_CTES_WEB_THRESHOLD_INACTIVE, Integer.MAX_VALUE);
            temperatureHysteresis = object.isNull(JSON_CTES_WEB_HYSTERESIS) ? Integer.MAX_VALUE : object.optInt(JSON_CTES_WEB_HYSTERESIS, Integer.MAX_VALUE);
            // Absent flags read as false. microFiltering is taken as sent and only changes when
            // setupMicroFilteringValues next runs.
            isShutterDependant = object.optBoolean(JSON_CTES_WEB_SHUTTER_DEPENDANT, false);
            microFiltering = object.optBoolean(JSON_CTES_WEB_MICRO_FILTERING, false);
        }

        /**
         * The local form keeps every slot, deleted windows and schedules included, and adds
         * frostFree, which the web form leaves out.
         */
        public JSONObject jsonEncode() {
            JSONObject object = new JSONObject();
            try {
                object.put(JSON_CTES_ID, mId);
                object.put(JSON_CTES_NAME, mName);
                object.put(JSON_CTES_TYPE, programType.name());
                object.put(JSON_CTES_MODE, mode.name());
                object.put(JSON_CTES_RULE, rule.name());
                JSONArray windows = new JSONArray();
                // Window objects use their web encoding here too; only the surrounding keys differ
                // from the web form.
                for (PoolWindow window : mWindows)
                    windows.put(window.jsonIJCEncode());
                object.put(JSON_CTES_WINDOWS, windows);
                JSONArray variableSpeedWindows = new JSONArray();
                for (PoolWindow window : mVariableSpeedWindows)
                    variableSpeedWindows.put(window.jsonIJCEncode());
                object.put(JSON_CTES_VARIABLE_SPEED_WINDOWS, variableSpeedWindows);
                JSONArray schedules = new JSONArray();
                for (TemperatureSchedule schedule : temperatureSchedules)
                    schedules.put(schedule.jsonIJCEncode());
                object.put(JSON_CTES_TEMPERATURE_SCHEDULES, schedules);
                object.put(JSON_CTES_ADAPT_OFFSET, adaptOffset);
                object.put(JSON_CTES_AUXILIARY_CYCLIC_DURATION, auxiliaryCyclicDuration);
                object.put(JSON_CTES_AUXILIARY_SPEED, auxiliarySpeed);
                object.put(JSON_CTES_DEFAULT_SPEED, defaultProgramSpeed);
                object.put(JSON_CTES_ON_SPEED, onSpeed);
                object.put(JSON_CTES_MICRO_FILTERING_SPEED, microFilteringSpeed);
                object.put(JSON_CTES_FROST_FREE_SPEED, frostFreeSpeed);
                object.put(JSON_CTES_SPEED_SEQUENCE, speedSequence);
                // Unused setpoints are written as the number Integer.MAX_VALUE; jsonDecode reads
                // them back with the same value as fallback.
                object.put(JSON_CTES_THRESHOLD_ACTIVE, temperatureThresholdActive);
                object.put(JSON_CTES_THRESHOLD_INACTIVE, temperatureThresholdInactive);
                object.put(JSON_CTES_HYSTERESIS, temperatureHysteresis);
                object.put(JSON_CTES_SHUTTER_DEPENDANT, isShutterDependant);
                object.put(JSON_CTES_MICRO_FILTERING, microFiltering);
                object.put(JSON_CTES_FROST_FREE, frostFree);
            } catch (JSONException e) {
            }
            return object;
        }

        public void jsonDecode(JSONObject object) {
            doReset();
            mId = object.optString(JSON_CTES_ID, "");
            mName = object.optString(JSON_CTES_NAME, "");
            programType = PoolProgramType.fromName(object.optString(JSON_CTES_TYPE), PoolProgramType.undefined);
            mode = PoolProgramMode.fromName(object.optString(JSON_CTES_MODE), PoolProgramMode.off);
            rule = PoolProgramRule.fromName(object.optString(JSON_CTES_RULE), PoolProgramRule.timeSlots);
            // false keeps deleted windows in their slots while reading; decodeWindows packs them
            // behind the used ones afterwards.
            decodeWindows(object.optJSONArray(JSON_CTES_WINDOWS), false);
            decodeVariableSpeedWindows(object.optJSONArray(JSON_CTES_VARIABLE_SPEED_WINDOWS), false);
            decodeSchedules(object.optJSONArray(JSON_CTES_TEMPERATURE_SCHEDULES));
            adaptOffset = object.optInt(JSON_CTES_ADAPT_OFFSET, adaptOffset);
            auxiliaryCyclicDuration = object.optInt(JSON_CTES_AUXILIARY_CYCLIC_DURATION, auxiliaryCyclicDuration);
            auxiliarySpeed = object.optInt(JSON_CTES_AUXILIARY_SPEED, auxiliarySpeed);
            defaultProgramSpeed = object.optInt(JSON_CTES_DEFAULT_SPEED, defaultProgramSpeed);
            onSpeed = object.optInt(JSON_CTES_ON_SPEED, onSpeed);
            microFilteringSpeed = object.optInt(JSON_CTES_MICRO_FILTERING_SPEED, microFilteringSpeed);
            frostFreeSpeed = object.optInt(JSON_CTES_FROST_FREE_SPEED, frostFreeSpeed);
            speedSequence = object.optInt(JSON_CTES_SPEED_SEQUENCE, speedSequence);
            // An absent key gives Integer.MAX_VALUE, the unused value.
            temperatureThresholdActive = object.optInt(JSON_CTES_THRESHOLD_ACTIVE, Integer.MAX_VALUE);
            temperatureThresholdInactive = object.optInt(JSON_CTES_THRESHOLD_INACTIVE, Integer.MAX_VALUE);
            temperatureHysteresis = object.optInt(JSON_CTES_HYSTERESIS, Integer.MAX_VALUE);
            isShutterDependant = object.optBoolean(JSON_CTES_SHUTTER_DEPENDANT, false);
            microFiltering = object.optBoolean(JSON_CTES_MICRO_FILTERING, false);
            // frostFree is status but is kept in the local form, so a stored copy shows the last
            // reported frost protection.
            frostFree = object.optBoolean(JSON_CTES_FROST_FREE, false);
        }

        /**
         * Expects a program just reset by doReset: slots not reached by the array keep their reset
         * windows.
         */
        private void decodeWindows(JSONArray array, boolean skipReset) {
            if (array == null)
                return;
            int slot = 0;
            // Stops at MAX_WINDOWS slots; later entries are ignored. Entries that are not objects
            // are skipped without using a slot.
            for (int i = 0; i < array.length() && slot < mWindows.length; i++) {
                JSONObject window = array.optJSONObject(i);
                if (window == null)
                    continue;
                mWindows[slot].jsonIJCDecode(window);
                // The slot is not advanced, so the next entry overwrites this deleted window. For
                // example entries [A, deleted, B] with skipReset fill slots 0 and 1 with A and B.
                if (skipReset && mWindows[slot].isReset())
                    continue;
                slot++;
            }
            // Needed when skipReset is false, where deleted entries may sit between used ones.
            packWindows();
        }

        private void decodeVariableSpeedWindows(JSONArray array, boolean skipReset) {
            // Cleared first, so an absent or non-array value leaves the list empty.
            mVariableSpeedWindows.clear();
            if (array == null)
                return;
            // No size limit applies to this list, unlike mWindows.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null)
                    continue;
                PoolWindow window = new PoolWindow();
                window.jsonIJCDecode(object);
                if (skipReset && window.isReset())
                    continue;
                mVariableSpeedWindows.add(window);
            }
        }

        /**
         * Every object entry takes a slot, up to MAX_TEMPERATURE_SCHEDULES. Schedules without
         * plans are then moved to the back by the sort.
         */
        private void decodeSchedules(JSONArray array) {
            if (array == null)
                return;
            int slot = 0;
            for (int i = 0; i < array.length() && slot < temperatureSchedules.length; i++) {
                JSONObject schedule = array.optJSONObject(i);
                if (schedule == null)
                    continue;
                temperatureSchedules[slot++].jsonIJCDecode(schedule);
            }
            sortTemperatureSchedules();
        }

        public enum PoolProgramMode {
            off, on, auto;

            /**
             * Matching is exact and case-sensitive; a null or unknown name matches nothing and
             * gives defaultValue.
             */
            static PoolProgramMode fromName(String name, PoolProgramMode defaultValue) {
                for (PoolProgramMode value : values())
                    if (value.name().equals(name))
                        return value;
                return defaultValue;
            }
        }

        /**
         * How the pump follows its auto mode: fixed time slots, a filtering time taken from the
         * water temperature, or time slots each with its own speed.
         */
        public enum PoolProgramRule {
            timeSlots, temperature, variableSpeed;

            /**
             * Localized text for display only; the JSON forms always write name().
             */
            @Override
            public String toString() {
                switch (this) {
                    case temperature:
                        return App.getInstance().getString(R.string.temperature);
                    case variableSpeed:
                        return App.getInstance().getString(R.string.poolProgramRuleVariableSpeed);
                    default:
                        return App.getInstance().getString(R.string.poolProgramRuleTimeSlots);
                }
            }

            static PoolProgramRule fromName(String name, PoolProgramRule defaultValue) {
                for (PoolProgramRule value : values())
                    if (value.name().equals(name))
                        return value;
                return defaultValue;
            }
        }

        public enum PoolProgramState {
            /**
             * Every state but inactive counts as running in isRunning.
             */
            inactive, active, boost, manual, frostFree
        }

        public enum PoolProgramType {
            undefined, poolPump, lighting, poolTreatment, heatPump, poolRobot, backwash, genericPoolAuxiliary;

            /**
             * The label shown when an output has no name of its own; undefined and any unlisted
             * type get the undefined text.
             */
            public String getDefaultName() {
                switch (this) {
                    case poolPump:
                        return App.getInstance().getString(R.string.filtering);
                    case lighting:
                        return App.getInstance().getString(R.string.lighting);
                    case poolTreatment:
                        return App.getInstance().getString(R.string.waterTreatment);
                    case heatPump:
                        return App.getInstance().getString(R.string.heatPump);
                    case poolRobot:
                        return App.getInstance().getString(R.string.poolProgramTypePoolRobot);
                    case backwash:
                        return App.getInstance().getString(R.string.poolProgramTypeBackwash);
                    case genericPoolAuxiliary:
                        return App.getInstance().getString(R.string.poolProgramTypeGenericAuxiliary);
                    default:
                        return App.getInstance().getString(R.string.undefined);
                }
            }

            /**
             * Equipment that may only run while the filtration runs (it needs the water flow).
             */
            public boolean isFilteringDependant() {
                // Not the same set as forcesFiltering: pool treatment depends on filtration but
                // does not start it, and backwash starts it without depending on it.
                return this == poolTreatment || this == heatPump || this == poolRobot;
            }

            /**
             * Equipment that starts the filtration pump when it runs, at the auxiliary speed on
             * variable speed pumps.
             */
            public boolean forcesFiltering() {
                // Used by getForceFilteringAuxiliaryProgram; the pump itself returns false, and it
                // is skipped there anyway.
                return this == heatPump || this == poolRobot || this == backwash;
            }

            /**
             * Backwash shares the filtration icon, and undefined and generic auxiliaries fall to
             * the default icon.
             */
            int getIconResource() {
                switch (this) {
                    case poolPump:
                    case backwash:
                        return R.drawable.picto_filtration;
                    case lighting:
                        return R.drawable.lighting_icon;
                    case poolTreatment:
                        return R.drawable.picto_electrolyseur;
                    case heatPump:
                        return R.drawable.thermometer_picto;
                    case poolRobot:
                        return R.drawable.picto_robot;
                    default:
                        return R.drawable.onoff;
                }
            }

            static PoolProgramType fromName(String name, PoolProgramType defaultValue) {
                for (PoolProgramType value : values())
                    if (value.name().equals(name))
                        return value;
                return defaultValue;
            }
        }

        /**
         * A time window. start and end are minutes from midnight, an end of 0 meaning midnight at
         * the end of the day. on and off are the seconds of each run and pause when the window
         * cycles; off 0 means a continuous run. A start below 0 marks a deleted window.
         */
        public static class PoolWindow {

            private static final String JSON_CTES_WEB_START = "start";
            private static final String JSON_CTES_WEB_END = "end";
            private static final String JSON_CTES_WEB_DAYS = "days";
            private static final String JSON_CTES_WEB_ON = "on";
            private static final String JSON_CTES_WEB_OFF = "off";
            private static final String JSON_CTES_WEB_SPEED = "speed";

            /**
             * Public fields with setters that do no checks: any value is stored, and a negative
             * start or end deletes the window.
             */
            public int start;
            public int end;
            public int on;
            public int off;
            public int mSpeed;
            private int days;

            public PoolWindow() {
                doReset();
            }

            /**
             * Deleted: no time, no day, and an off time of -1 that the editors turn into a
             * continuous run.
             */
            public void doReset() {
                // A deleted window has start and end at -1, no day, speed 0 and off -1.
                start = -1;
                end = -1;
                on = 0;
                off = -1;
                mSpeed = 0;
                days = 0;
            }

            public boolean isReset() {
                // Either bound below 0 is enough, so setTime(-1, 600) also deletes the window.
                return start < 0 || end < 0;
            }

            public int getDays() {
                return days;
            }

            public void setDays(int days) {
                this.days = days;
            }

            public int getOn() {
                return on;
            }

            public void setOn(int on) {
                this.on = on;
            }

            public int getOff() {
                return off;
            }

            public void setOff(int off) {
                this.off = off;
            }

            public int getSpeed() {
                return mSpeed;
            }

            public void setSpeed(int speed) {
                mSpeed = speed;
            }

            /**
             * Results go out through the first element of each array, so both arrays must have at
             * least one element.
             */
            public void getTime(int[] start, int[] end) {
                start[0] = this.start;
                end[0] = this.end;
            }

            /**
             * Stored as given: an end before the start means a window running past midnight.
             */
            public void setTime(int start, int end) {
                this.start = start;
                this.end = end;
            }

            /**
             * Minutes from start to end, an end of 0 counting as 24:00. 0 for a deleted window.
             */
            public int getDuration() {
                // Deleted windows give 0, so they add nothing to getTotalWindowsDurationFor.
                if (isReset())
                    return 0;
                return windowDuration(start, end);
            }

            /**
             * Two used windows overlap when they share a day and their times intersect.
             */
            public boolean overlaps(PoolWindow other) {
                // Deleted windows and windows with no common day never overlap.
                if (other == null || isReset() || other.isReset())
                    return false;
                if ((days & other.days) == 0)
                    return false;
                // Ends are computed from durations, so an end of 0 becomes start plus the minutes
                // to 24:00 and may pass 1440.
                int end1 = start + windowDuration(start, end);
                int end2 = other.start + windowDuration(other.start, other.end);
                // 480-600 and 540-660 overlap (480 < 660 and 540 < 600). Back-to-back windows
                // 480-540 and 540-600 do not, since 540 < 540 is false.
                return start < end2 && other.start < end1;
            }

            public void copyFieldsTo(PoolWindow target) {
                target.start = start;
                target.end = end;
                target.on = on;
                target.off = off;
                target.mSpeed = mSpeed;
                target.days = days;
            }

            /**
             * Two deleted windows are equal whatever they still hold; otherwise every field
             * counts.
             */
            boolean isDifferent(PoolWindow other) {
                if (isReset() && other.isReset())
                    return false;
                return start != other.start || end != other.end || on != other.on || off != other.off
                        || mSpeed != other.mSpeed || days != other.days;
            }

            /**
             * Deleted windows show as "".
             */
            public String getTimeStringRepresentation(Context context) {
                if (isReset())
                    return "";
                return getTimeString(context, start, end);
            }

            public String getDaysStringRepresentation(Context context) {
                return getDaysString(context, days, false);
            }

            /**
             * All six fields are written, deleted windows included; callers decide which windows
             * to send.
             */
            public JSONObject jsonIJCEncode() {
                JSONObject object = new JSONObject();
                try {
                    object.put(JSON_CTES_WEB_START, start);
                    object.put(JSON_CTES_WEB_END, end);
                    object.put(JSON_CTES_WEB_DAYS, days);
                    object.put(JSON_CTES_WEB_ON, on);
                    object.put(JSON_CTES_WEB_OFF, off);
                    object.put(JSON_CTES_WEB_SPEED, mSpeed);
                } catch (JSONException e) {
                }
                return object;
            }

            public void jsonIJCDecode(JSONObject object) {
                doReset();
                // An absent start or end reads as -1, so a window without times decodes as
                // deleted.
                start = object.optInt(JSON_CTES_WEB_START, -1);
                end = object.optInt(JSON_CTES_WEB_END, -1);
                days = object.optInt(JSON_CTES_WEB_DAYS, 0);
                on = object.optInt(JSON_CTES_WEB_ON, 0);
                off = object.optInt(JSON_CTES_WEB_OFF, -1);
                mSpeed = object.optInt(JSON_CTES_WEB_SPEED, 0);
            }
        }

        /**
         * A filtering time range of a temperature schedule, in minutes from midnight.
         */
        public static class TimeRange {

            private static final String JSON_CTES_WEB_START = "start";
            private static final String JSON_CTES_WEB_END = "end";

            /**
             * Minutes from midnight; getDuration treats an end of 0 as 24:00.
             */
            public int start;
            public int end;

            public TimeRange(int start, int end) {
                this.start = start;
                this.end = end;
            }

            /**
             * An end of 0 counts as 24:00.
             */
            public int getDuration() {
                // start 480 end 720 gives 240; start 0 end 0 gives a full day of 1440.
                return windowDuration(start, end);
            }

            JSONObject jsonIJCEncode() {
                JSONObject object = new JSONObject();
                try {
                    object.put(JSON_CTES_WEB_START, start);
                    object.put(JSON_CTES_WEB_END, end);
                } catch (JSONException e) {
                }
                return object;
            }

            static TimeRange jsonIJCDecode(JSONObject object) {
                // Absent keys read as 0, so a range with neither key decodes as 0 to 0, a full
                // day.
                return new TimeRange(object.optInt(JSON_CTES_WEB_START, 0), object.optInt(JSON_CTES_WEB_END, 0));
            }
        }

        /**
         * Filtering driven by the water temperature on the days it holds (bit 0 Monday ... bit 6
         * Sunday). thresholds are the possible filtering plans, sorted by filtering time, and
         * indexes gives, for each temperature band, the plan to use. The schedule presets offered
         * by the cloud have the same form. A schedule without plans is deleted.
         */
        public static class TemperatureSchedule {

            private static final String JSON_CTES_WEB_NAME = "name";
            private static final String JSON_CTES_WEB_DAYS = "days";
            private static final String JSON_CTES_WEB_THRESHOLDS = "thresholds";
            private static final String JSON_CTES_WEB_INDEXES = "indexes";

            public String name = "";
            /**
             * Day mask with bit 0 Monday to bit 6 Sunday, the same as the windows' mask.
             */
            public int days;
            /**
             * One list of ranges per plan. An empty outer list means the schedule is deleted.
             */
            public ArrayList<ArrayList<TimeRange>> thresholds = new ArrayList<>();
            public ArrayList<Integer> indexes = new ArrayList<>();

            public TemperatureSchedule() {
                doReset();
            }

            public void doReset() {
                name = "";
                days = 0;
                thresholds.clear();
                indexes.clear();
            }

            boolean isReset() {
                // Only the plans decide: a schedule with no day but at least one plan still counts
                // as used.
                return thresholds.isEmpty();
            }

            /**
             * Total minutes of a plan.
             */
            public static int getTotalTime(ArrayList<TimeRange> ranges) {
                // For example 480-720 (240) and 840-960 (120) give 360. A null list gives 0.
                int total = 0;
                if (ranges != null)
                    for (TimeRange range : ranges)
                        total += range.getDuration();
                return total;
            }

            /**
             * The plan index of a temperature band. Throws when the band is out of range.
             */
            public int getIndexAtPosition(int position) {
                // Position is a temperature band, as given by
                // PoolProgramming.getTemperatureThresholdIndexFrom.
                return indexes.get(position);
            }

            /**
             * The ranges of a plan. Throws when the index is out of range.
             */
            public ArrayList<TimeRange> getThresholdAtIndex(int index) {
                return thresholds.get(index);
            }

            public String getDaysStringRepresentation(Context context) {
                return getDaysString(context, days, false);
            }

            /**
             * Deep copy: each range is rebuilt as a new TimeRange, so editing the target's ranges
             * leaves the source's untouched.
             */
            public void copyFieldsTo(TemperatureSchedule target) {
                target.name = name;
                target.days = days;
                target.thresholds.clear();
                for (ArrayList<TimeRange> threshold : thresholds) {
                    ArrayList<TimeRange> copy = new ArrayList<>();
                    for (TimeRange range : threshold)
                        copy.add(new TimeRange(range.start, range.end));
                    target.thresholds.add(copy);
                }
                target.indexes.clear();
                // Integer values are immutable, so sharing them between the two lists is harmless.
                target.indexes.addAll(indexes);
            }

            boolean isDifferent(TemperatureSchedule other) {
                // Two deleted schedules are equal whatever name or days they still hold.
                if (isReset() && other.isReset())
                    return false;
                // List.equals compares the indexes element by element, so order matters.
                if (!name.equals(other.name) || days != other.days || !indexes.equals(other.indexes))
                    return true;
                if (thresholds.size() != other.thresholds.size())
                    return true;
                // Plans are compared range by range on start and end, in order.
                for (int i = 0; i < thresholds.size(); i++) {
                    ArrayList<TimeRange> mine = thresholds.get(i);
                    ArrayList<TimeRange> theirs = other.thresholds.get(i);
                    if (mine.size() != theirs.size())
                        return true;
                    for (int j = 0; j < mine.size(); j++)
                        if (mine.get(j).start != theirs.get(j).start || mine.get(j).end != theirs.get(j).end)
                            return true;
                }
                return false;
            }

            /**
             * Every plan is written, empty ones included, so the plan numbering that indexes
             * refers to survives a round trip.
             */
            public JSONObject jsonIJCEncode() {
                JSONObject object = new JSONObject();
                try {
                    object.put(JSON_CTES_WEB_NAME, name);
                    object.put(JSON_CTES_WEB_DAYS, days);
                    JSONArray thresholdsArray = new JSONArray();
                    for (ArrayList<TimeRange> threshold : thresholds) {
                        JSONArray ranges = new JSONArray();
                        for (TimeRange range : threshold)
                            ranges.put(range.jsonIJCEncode());
                        thresholdsArray.put(ranges);
                    }
                    object.put(JSON_CTES_WEB_THRESHOLDS, thresholdsArray);
                    JSONArray indexesArray = new JSONArray();
                    for (Integer index : indexes)
                        indexesArray.put(index.intValue());
                    object.put(JSON_CTES_WEB_INDEXES, indexesArray);
                } catch (JSONException e) {
                }
                return object;
            }

            /**
             * Reads a schedule or a preset. A preset carries no days, so none is selected.
             */
            public void jsonIJCDecode(JSONObject object) {
                // Reset first, so a null object leaves a deleted schedule and absent keys leave
                // their reset values.
                doReset();
                if (object == null)
                    return;
                name = object.optString(JSON_CTES_WEB_NAME, "");
                days = object.optInt(JSON_CTES_WEB_DAYS, 0);
                JSONArray thresholdsArray = object.optJSONArray(JSON_CTES_WEB_THRESHOLDS);
                if (thresholdsArray != null) {
                    // Each entry adds a plan even when it is not an array or holds no range
                    // object, so plan positions stay aligned with the indexes.
                    for (int i = 0; i < thresholdsArray.length(); i++) {
                        ArrayList<TimeRange> threshold = new ArrayList<>();
                        JSONArray ranges = thresholdsArray.optJSONArray(i);
                        if (ranges != null) {
                            for (int j = 0; j < ranges.length(); j++) {
                                JSONObject range = ranges.optJSONObject(j);
                                if (range != null)
                                    threshold.add(TimeRange.jsonIJCDecode(range));
                            }
                        }
                        thresholds.add(threshold);
                    }
                }
                JSONArray indexesArray = object.optJSONArray(JSON_CTES_WEB_INDEXES);
                if (indexesArray != null) {
                    // An entry that is not a number reads as 0, the first plan.
                    for (int i = 0; i < indexesArray.length(); i++)
                        indexes.add(indexesArray.optInt(i, 0));
                }
            }
        }
    }

    /**
     * Minutes from start to end, an end of 0 counting as 24:00 and an end before the start
     * running past midnight.
     */
    static int windowDuration(int start, int end) {
        // An end of 0 means 24:00. For example start 0 and end 0 give 1440.
        int realEnd = end == 0 ? 1440 : end;
        int duration = realEnd - start;
        // An end before the start runs past midnight: 1320 to 120 gives 120 - 1320 = -1200, plus
        // 1440, so 240. An equal start and end other than 0 gives 0.
        if (duration < 0)
            duration += 1440;
        return duration;
    }
}
