package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A level indicator wired to a controller, e.g. a can level contact. The interval is the reading
 * period in seconds.
 */
public class Indicator {

    private static final String JSON_CTES_ID = "id";
    private static final String JSON_CTES_NAME = "name";
    private static final String JSON_CTES_TYPE = "type";
    private static final String JSON_CTES_INTERVAL = "interval";

    /**
     * canNO and canNC are can level contacts, normally open and normally closed. intValue is the
     * code written to JSON; unknown codes read as undefined.
     */
    public enum IndicatorType {
        undefined(0), canNO(1), canNC(2);

        private int intValue;

        IndicatorType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public static IndicatorType fromIntValue(int intValue) {
            for (IndicatorType type : IndicatorType.values())
                if (type.intValue == intValue)
                    return type;
            return undefined;
        }
    }

    private String mId = "";
    private String mName = "";
    private IndicatorType mType = IndicatorType.undefined;
    private int mInterval = 0;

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

    public IndicatorType getType() {
        return mType;
    }

    public void setType(IndicatorType type) {
        mType = type;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    /**
     * Name, type and interval; the id is not compared.
     */
    public boolean isConfigurationDifferent(Indicator target) {
        return !target.mName.equals(mName) || target.mType != mType || target.mInterval != mInterval;
    }

    /**
     * The same form is used locally and on the platform. An empty id is left out.
     */
    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        try {
            if (!mId.isEmpty())
                object.put(JSON_CTES_ID, mId);
            object.put(JSON_CTES_NAME, mName);
            object.put(JSON_CTES_TYPE, mType.getIntValue());
            object.put(JSON_CTES_INTERVAL, mInterval);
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
        mType = IndicatorType.fromIntValue(object.optInt(JSON_CTES_TYPE, mType.getIntValue()));
        mInterval = object.optInt(JSON_CTES_INTERVAL, mInterval);
    }
}
