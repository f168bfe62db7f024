package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cleaning settings of a robot controller, kept in the IPX data of its first output: the
 * cleaning program and the cycle duration in minutes (60 or 120).
 */
public class SweelerRobotData {

    private static final String JSON_CTES_PROGRAM = "program";
    private static final String JSON_CTES_DURATION = "duration";

    public Program program = Program.floor;
    public int duration = 120;

    /**
     * Keys that are absent, or a null object, keep the current values. An unknown program code
     * keeps the current program.
     */
    public void jsonDecode(JSONObject json) {
        if (json == null)
            return;
        if (json.has(JSON_CTES_PROGRAM) && !json.isNull(JSON_CTES_PROGRAM)) {
            Program decoded = Program.fromIntValue(json.optInt(JSON_CTES_PROGRAM, -1));
            if (decoded != null)
                program = decoded;
        }
        if (json.has(JSON_CTES_DURATION) && !json.isNull(JSON_CTES_DURATION))
            duration = json.optInt(JSON_CTES_DURATION, duration);
    }

    public void jsonEncode(JSONObject json) {
        try {
            json.put(JSON_CTES_PROGRAM, program.getIntValue());
            json.put(JSON_CTES_DURATION, duration);
        } catch (JSONException e) {
        }
    }

    public boolean isDifferent(SweelerRobotData other) {
        return other == null || program != other.program || duration != other.duration;
    }

    public enum Program {
        floor(0), walls(1), floorAndWalls(2), cyclingFloorAndWalls(3);

        private final int intValue;

        Program(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public String getStringRepresentation() {
            switch (this) {
                case walls:
                    return App.getInstance().getString(R.string.sweelerRobotProgramWalls);
                case floorAndWalls:
                    return App.getInstance().getString(R.string.sweelerRobotProgramFloorAndWalls);
                case cyclingFloorAndWalls:
                    return App.getInstance().getString(R.string.sweelerRobotProgramCyclingFloorAndWalls);
                default:
                    return App.getInstance().getString(R.string.sweelerRobotProgramFloor);
            }
        }

        /**
         * null for an unknown code.
         */
        public static Program fromIntValue(int intValue) {
            for (Program value : values())
                if (value.intValue == intValue)
                    return value;
            return null;
        }
    }
}
