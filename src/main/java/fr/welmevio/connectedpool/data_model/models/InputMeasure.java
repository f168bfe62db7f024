package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One computed measure of an input: its value, its position in a series and its date (the ISO
 * form of WFBLUtils.getTimeRepresentation).
 */
public class InputMeasure {

    private static final String JSON_CTES_VALUE = "Value";
    private static final String JSON_CTES_INDEX = "Index";
    private static final String JSON_CTES_TIMESTAMP = "Timestamp";

    private static final String JSON_CTES_WEB_VALUE = "value";
    private static final String JSON_CTES_WEB_DATE = "date";

    private double mValue;
    private int mIndex;
    private String mTimestamp;

    public InputMeasure() {
        mValue = 0;
        mIndex = 0;
        mTimestamp = "";
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        mValue = value;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_CTES_VALUE, mValue);
            object.put(JSON_CTES_INDEX, mIndex);
            object.put(JSON_CTES_TIMESTAMP, mTimestamp);
        } catch (JSONException e) {
        }
        return object;
    }

    public void jsonDecode(JSONObject object) {
        mValue = object.optDouble(JSON_CTES_VALUE, 0);
        mIndex = object.optInt(JSON_CTES_INDEX, 0);
        mTimestamp = object.optString(JSON_CTES_TIMESTAMP, "");
    }

    /**
     * Reads the platform's {value, date}. A missing value throws, so the caller can tell there is
     * no measure.
     */
    public void jsonIJCDecode(JSONObject object) throws JSONException {
        mValue = object.getDouble(JSON_CTES_WEB_VALUE);
        mTimestamp = object.optString(JSON_CTES_WEB_DATE, "");
    }
}
