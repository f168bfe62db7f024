/*
 * Holds one input's rules for one output (raw value limits with their actions, flow limits, a leak
 * volume, settling times and the alert switch) and three alert flags. It moves them between local
 * JSON, platform JSON and Android parcels. Configuration and flags travel separately:
 * copyFieldsTo, isDifferent and jsonIJCEncode handle only the configuration, copyStatusTo handles
 * only the flags, and jsonEncode, jsonDecode and the parcel carry both. putConfiguration and
 * readConfiguration are the one place where configuration keys are written and read, so both JSON
 * forms share key names and null handling. A new field must be added to each of these paths, and
 * to the parcel in matching order.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an input does to one output. When the raw value falls to outputLowRawValue or rises to
 * outputHighRawValue the matching action is applied, with an alert when alert is set. The flow
 * ("debit") limits are percentages of the nominal raw value. Integer.MAX_VALUE marks an unset
 * value, sent to the platform as JSON null; settling times use 0 for unset. The three *Alert
 * flags are status: raised by the controller, cleared by ackAlerts.
 */
public class InputOutputSettings implements Parcelable {

    /**
     * The largest int, 2147483647. valueOrNull turns it into JSON null and valueOrDefault turns
     * JSON null back into it, so a setting of exactly this value is sent as null.
     */
    public static final int VALUE_DEFAULT = Integer.MAX_VALUE;

    /**
     * Configuration keys are shared by the local and the web form, because both go through
     * putConfiguration and readConfiguration; renaming one changes both formats.
     */
    private static final String JSON_CTES_LOW_RAW_VALUE = "lowRawValue";
    private static final String JSON_CTES_HIGH_RAW_VALUE = "highRawValue";
    private static final String JSON_CTES_LOW_RAW_VALUE_ACTION = "lowRawValueAction";
    private static final String JSON_CTES_HIGH_RAW_VALUE_ACTION = "highRawValueAction";
    private static final String JSON_CTES_ALERT = "alert";
    private static final String JSON_CTES_NOMINAL_RAW_VALUE = "nominalRawValue";
    private static final String JSON_CTES_LOW_DEBIT_PERCENTAGE = "lowDebitPercentage";
    private static final String JSON_CTES_HIGH_DEBIT_PERCENTAGE = "highDebitPercentage";
    private static final String JSON_CTES_LOW_DEBIT_ACTION = "lowDebitAction";
    private static final String JSON_CTES_HIGH_DEBIT_ACTION = "highDebitAction";
    private static final String JSON_CTES_LEAK_ALERT_VOLUME_RAW_VALUE = "leakAlertVolumeRawValue";
    private static final String JSON_CTES_SETTLING_TIME_ON = "settlingTimeOn";
    private static final String JSON_CTES_SETTLING_TIME_OFF = "settlingTimeOff";
    /**
     * The flag keys appear only in the local form; jsonIJCEncode never writes them.
     */
    private static final String JSON_CTES_LOW_RAW_VALUE_ALERT = "lowRawValueAlert";
    private static final String JSON_CTES_HIGH_RAW_VALUE_ALERT = "highRawValueAlert";
    private static final String JSON_CTES_LEAK_ALERT_VOLUME_RAW_VALUE_ALERT = "leakAlertVolumeRawValueAlert";

    /**
     * intValue is the code written to JSON. Unknown codes read as none.
     */
    public enum AlertActionType {
        /**
         * These codes are what JSON and parcels store, so renumbering a constant changes how
         * earlier data is read back.
         */
        none(0), stop(1), inhibitTheOutputWithoutAlert(2), desinhibitTheOutputWithoutAlert(3);

        private int intValue;

        AlertActionType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Linear scan over the four constants; any unlisted code, such as 7 or -1, returns none,
         * so an unknown action code from JSON or a parcel disables the action instead of throwing.
         */
        public static AlertActionType fromIntValue(int intValue) {
            for (AlertActionType type : AlertActionType.values())
                if (type.intValue == intValue)
                    return type;
            return none;
        }
    }

    /**
     * Alert types reported by the controller status. Codes without a constant read as undefined.
     */
    public enum AlertType {
        /**
         * undefined carries -1, so fromIntValue(-1) and an unlisted code such as 5 both return
         * undefined.
         */
        outputLowRawValueAlert(0), outputHighRawValueAlert(1), outputLeakAlertVolumeRawValueAlert(2), undefined(-1);

        private int intValue;

        AlertType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public static AlertType fromIntValue(int intValue) {
            for (AlertType type : AlertType.values())
                if (type.intValue == intValue)
                    return type;
            return undefined;
        }
    }

    /**
     * Public fields can be written directly as well as through the setters; either way they hold
     * VALUE_DEFAULT until set.
     */
    public int outputLowRawValue;
    public int outputHighRawValue;
    public AlertActionType outputLowRawValueAction;
    public AlertActionType outputHighRawValueAction;
    /**
     * resetAll sets this to true, so a fresh instance raises alerts by default.
     */
    public boolean alert;

    /**
     * Unset values of the four ints here are VALUE_DEFAULT and go out as JSON null; the two
     * settling times instead start at 0 and are always written as numbers.
     */
    private int outputNominalRawValue;
    private int lowDebitPercentage;
    private int highDebitPercentage;
    private AlertActionType lowDebitAction;
    private AlertActionType highDebitAction;
    private int outputLeakAlertVolumeRawValue;
    private int outputSettlingTimeOn;
    private int outputSettlingTimeOff;

    /**
     * These are status, not configuration. They are left out of copyFieldsTo, isDifferent and the
     * web JSON, so a change of status never makes the configuration look modified.
     */
    public boolean outputLowRawValueAlert;
    public boolean outputHighRawValueAlert;
    public boolean outputLeakAlertVolumeRawValueAlert;

    /**
     * Starts from the same state as resetAll: limits unset, actions none, alert on, flags cleared.
     */
    public InputOutputSettings() {
        resetAll();
    }

    public void resetAll() {
        outputLowRawValue = VALUE_DEFAULT;
        outputHighRawValue = VALUE_DEFAULT;
        outputLowRawValueAction = AlertActionType.none;
        outputHighRawValueAction = AlertActionType.none;
        alert = true;
        outputNominalRawValue = VALUE_DEFAULT;
        lowDebitPercentage = VALUE_DEFAULT;
        highDebitPercentage = VALUE_DEFAULT;
        lowDebitAction = AlertActionType.none;
        highDebitAction = AlertActionType.none;
        outputLeakAlertVolumeRawValue = VALUE_DEFAULT;
        outputSettlingTimeOn = 0;
        outputSettlingTimeOff = 0;
        // Because of this call, a reset also drops any pending alert status, unlike copyFieldsTo,
        // which leaves the flags alone.
        ackAlerts();
    }

    public void setOutputLowRawValue(int value) {
        outputLowRawValue = value;
    }

    public void setOutputHighRawValue(int value) {
        outputHighRawValue = value;
    }

    public int getOutputNominalRawValue() {
        return outputNominalRawValue;
    }

    public void setOutputNominalRawValue(int value) {
        outputNominalRawValue = value;
    }

    public int getLowDebitPercentage() {
        return lowDebitPercentage;
    }

    public void setLowDebitPercentage(int percentage) {
        lowDebitPercentage = percentage;
    }

    public int getHighDebitPercentage() {
        return highDebitPercentage;
    }

    public void setHighDebitPercentage(int percentage) {
        highDebitPercentage = percentage;
    }

    public AlertActionType getLowDebitAction() {
        return lowDebitAction;
    }

    public void setLowDebitAction(AlertActionType action) {
        lowDebitAction = action;
    }

    public AlertActionType getHighDebitAction() {
        return highDebitAction;
    }

    public void setHighDebitAction(AlertActionType action) {
        highDebitAction = action;
    }

    public int getOutputLeakAlertVolumeRawValue() {
        return outputLeakAlertVolumeRawValue;
    }

    public void setOutputLeakAlertVolumeRawValue(int value) {
        outputLeakAlertVolumeRawValue = value;
    }

    public int getOutputSettlingTimeOn() {
        return outputSettlingTimeOn;
    }

    public void setOutputSettlingTimeOn(int time) {
        outputSettlingTimeOn = time;
    }

    public int getOutputSettlingTimeOff() {
        return outputSettlingTimeOff;
    }

    public void setOutputSettlingTimeOff(int time) {
        outputSettlingTimeOff = time;
    }

    /**
     * True when at least one of the three flags is set; after ackAlerts it is false.
     */
    public boolean hasAlerts() {
        return outputLowRawValueAlert || outputHighRawValueAlert || outputLeakAlertVolumeRawValueAlert;
    }

    public void ackAlerts() {
        outputLowRawValueAlert = false;
        outputHighRawValueAlert = false;
        outputLeakAlertVolumeRawValueAlert = false;
    }

    /**
     * Copies the configuration; the alert flags are left as they are in target.
     */
    public void copyFieldsTo(InputOutputSettings target) {
        // These are the same thirteen fields that isDifferent, putConfiguration and
        // readConfiguration handle; keep the four lists in step.
        target.outputLowRawValue = outputLowRawValue;
        target.outputHighRawValue = outputHighRawValue;
        target.outputLowRawValueAction = outputLowRawValueAction;
        target.outputHighRawValueAction = outputHighRawValueAction;
        target.alert = alert;
        target.outputNominalRawValue = outputNominalRawValue;
        target.lowDebitPercentage = lowDebitPercentage;
        target.highDebitPercentage = highDebitPercentage;
        target.lowDebitAction = lowDebitAction;
        target.highDebitAction = highDebitAction;
        target.outputLeakAlertVolumeRawValue = outputLeakAlertVolumeRawValue;
        target.outputSettlingTimeOn = outputSettlingTimeOn;
        target.outputSettlingTimeOff = outputSettlingTimeOff;
    }

    /**
     * Copies the alert flags only.
     */
    public void copyStatusTo(InputOutputSettings target) {
        target.outputLowRawValueAlert = outputLowRawValueAlert;
        target.outputHighRawValueAlert = outputHighRawValueAlert;
        target.outputLeakAlertVolumeRawValueAlert = outputLeakAlertVolumeRawValueAlert;
    }

    /**
     * Compares the configuration that copyFieldsTo copies.
     */
    public boolean isDifferent(InputOutputSettings target) {
        // True as soon as one of the thirteen configuration fields differs. Enum fields compare by
        // identity, which is exact since each constant exists once. Alert flags are ignored, so
        // two settings that differ only in status count as equal.
        return target.outputLowRawValue != outputLowRawValue
                || target.outputHighRawValue != outputHighRawValue
                || target.outputLowRawValueAction != outputLowRawValueAction
                || target.outputHighRawValueAction != outputHighRawValueAction
                || target.alert != alert
                || target.outputNominalRawValue != outputNominalRawValue
                || target.lowDebitPercentage != lowDebitPercentage
                || target.highDebitPercentage != highDebitPercentage
                || target.lowDebitAction != lowDebitAction
                || target.highDebitAction != highDebitAction
                || target.outputLeakAlertVolumeRawValue != outputLeakAlertVolumeRawValue
                || target.outputSettlingTimeOn != outputSettlingTimeOn
                || target.outputSettlingTimeOff != outputSettlingTimeOff;
    }

    /**
     * Example: 150 is written as 150, while 2147483647 is written as JSON null.
     */
    private static Object valueOrNull(int value) {
        return value != VALUE_DEFAULT ? value : JSONObject.NULL;
    }

    /**
     * Three cases. A missing key keeps current. An explicit null gives VALUE_DEFAULT. Any other
     * value goes through optInt, which falls back to current when it cannot be read as a number.
     * Example with current 40: an empty object gives 40, lowRawValue null gives 2147483647, and
     * lowRawValue 30 gives 30.
     */
    private static int valueOrDefault(JSONObject json, String key, int current) {
        if (!json.has(key))
            return current;
        return json.isNull(key) ? VALUE_DEFAULT : json.optInt(key, current);
    }

    /**
     * Writes the thirteen configuration keys. Actions go out as their int codes and the alert
     * switch as a boolean. Six ints pass through valueOrNull; the settling times are written as
     * plain ints.
     */
    private void putConfiguration(JSONObject json) throws JSONException {
        json.put(JSON_CTES_LOW_RAW_VALUE, valueOrNull(outputLowRawValue));
        json.put(JSON_CTES_HIGH_RAW_VALUE, valueOrNull(outputHighRawValue));
        json.put(JSON_CTES_LOW_RAW_VALUE_ACTION, outputLowRawValueAction.getIntValue());
        json.put(JSON_CTES_HIGH_RAW_VALUE_ACTION, outputHighRawValueAction.getIntValue());
        json.put(JSON_CTES_ALERT, alert);
        json.put(JSON_CTES_NOMINAL_RAW_VALUE, valueOrNull(outputNominalRawValue));
        json.put(JSON_CTES_LOW_DEBIT_PERCENTAGE, valueOrNull(lowDebitPercentage));
        json.put(JSON_CTES_HIGH_DEBIT_PERCENTAGE, valueOrNull(highDebitPercentage));
        json.put(JSON_CTES_LOW_DEBIT_ACTION, lowDebitAction.getIntValue());
        json.put(JSON_CTES_HIGH_DEBIT_ACTION, highDebitAction.getIntValue());
        json.put(JSON_CTES_LEAK_ALERT_VOLUME_RAW_VALUE, valueOrNull(outputLeakAlertVolumeRawValue));
        json.put(JSON_CTES_SETTLING_TIME_ON, outputSettlingTimeOn);
        json.put(JSON_CTES_SETTLING_TIME_OFF, outputSettlingTimeOff);
    }

    /**
     * A missing key keeps the current value; JSON null reads as unset.
     */
    private void readConfiguration(JSONObject json) {
        outputLowRawValue = valueOrDefault(json, JSON_CTES_LOW_RAW_VALUE, outputLowRawValue);
        outputHighRawValue = valueOrDefault(json, JSON_CTES_HIGH_RAW_VALUE, outputHighRawValue);
        // An action code falls back to the current code, so a missing key keeps the action; an
        // unknown code becomes none through fromIntValue.
        outputLowRawValueAction = AlertActionType.fromIntValue(json.optInt(JSON_CTES_LOW_RAW_VALUE_ACTION, outputLowRawValueAction.getIntValue()));
        outputHighRawValueAction = AlertActionType.fromIntValue(json.optInt(JSON_CTES_HIGH_RAW_VALUE_ACTION, outputHighRawValueAction.getIntValue()));
        alert = json.optBoolean(JSON_CTES_ALERT, alert);
        outputNominalRawValue = valueOrDefault(json, JSON_CTES_NOMINAL_RAW_VALUE, outputNominalRawValue);
        lowDebitPercentage = valueOrDefault(json, JSON_CTES_LOW_DEBIT_PERCENTAGE, lowDebitPercentage);
        highDebitPercentage = valueOrDefault(json, JSON_CTES_HIGH_DEBIT_PERCENTAGE, highDebitPercentage);
        lowDebitAction = AlertActionType.fromIntValue(json.optInt(JSON_CTES_LOW_DEBIT_ACTION, lowDebitAction.getIntValue()));
        highDebitAction = AlertActionType.fromIntValue(json.optInt(JSON_CTES_HIGH_DEBIT_ACTION, highDebitAction.getIntValue()));
        outputLeakAlertVolumeRawValue = valueOrDefault(json, JSON_CTES_LEAK_ALERT_VOLUME_RAW_VALUE, outputLeakAlertVolumeRawValue);
        // Settling times skip valueOrDefault: a missing or non-numeric value keeps the current
        // time and never becomes VALUE_DEFAULT.
        outputSettlingTimeOn = json.optInt(JSON_CTES_SETTLING_TIME_ON, outputSettlingTimeOn);
        outputSettlingTimeOff = json.optInt(JSON_CTES_SETTLING_TIME_OFF, outputSettlingTimeOff);
    }

    /**
     * Local form: configuration and alert flags.
     */
    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            putConfiguration(json);
            json.put(JSON_CTES_LOW_RAW_VALUE_ALERT, outputLowRawValueAlert);
            json.put(JSON_CTES_HIGH_RAW_VALUE_ALERT, outputHighRawValueAlert);
            json.put(JSON_CTES_LEAK_ALERT_VOLUME_RAW_VALUE_ALERT, outputLeakAlertVolumeRawValueAlert);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Reads the configuration first, then the flags. An absent flag key keeps its current value,
     * so a configuration-only object decodes without clearing alerts.
     */
    public void jsonDecode(JSONObject json) {
        readConfiguration(json);
        outputLowRawValueAlert = json.optBoolean(JSON_CTES_LOW_RAW_VALUE_ALERT, outputLowRawValueAlert);
        outputHighRawValueAlert = json.optBoolean(JSON_CTES_HIGH_RAW_VALUE_ALERT, outputHighRawValueAlert);
        outputLeakAlertVolumeRawValueAlert = json.optBoolean(JSON_CTES_LEAK_ALERT_VOLUME_RAW_VALUE_ALERT, outputLeakAlertVolumeRawValueAlert);
    }

    /**
     * Web form: configuration only, alerts come with the controller status.
     */
    public JSONObject jsonIJCEncode() {
        // Leaves out the three flag keys, so jsonIJCDecode has nothing to read back for them.
        JSONObject json = new JSONObject();
        try {
            putConfiguration(json);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Leaves the alert flags untouched, so status set elsewhere survives a configuration update
     * from the platform.
     */
    public void jsonIJCDecode(JSONObject json) {
        readConfiguration(json);
    }

    @Override
    public int describeContents() {
        // 0, because the parcel holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Sixteen ints in a fixed order: thirteen configuration values, then three flags. Booleans
        // go as 1 or 0 and actions as their codes. The private Parcel constructor must read them
        // in exactly this order, or every later field shifts.
        parcel.writeInt(outputLowRawValue);
        parcel.writeInt(outputHighRawValue);
        parcel.writeInt(outputLowRawValueAction.getIntValue());
        parcel.writeInt(outputHighRawValueAction.getIntValue());
        parcel.writeInt(alert ? 1 : 0);
        parcel.writeInt(outputNominalRawValue);
        parcel.writeInt(lowDebitPercentage);
        parcel.writeInt(highDebitPercentage);
        parcel.writeInt(lowDebitAction.getIntValue());
        parcel.writeInt(highDebitAction.getIntValue());
        parcel.writeInt(outputLeakAlertVolumeRawValue);
        parcel.writeInt(outputSettlingTimeOn);
        parcel.writeInt(outputSettlingTimeOff);
        parcel.writeInt(outputLowRawValueAlert ? 1 : 0);
        parcel.writeInt(outputHighRawValueAlert ? 1 : 0);
        parcel.writeInt(outputLeakAlertVolumeRawValueAlert ? 1 : 0);
    }

    /**
     * Android rebuilds instances from a parcel through this public static CREATOR field, which
     * Parcelable requires.
     */
    public static final Parcelable.Creator<InputOutputSettings> CREATOR = new Parcelable.Creator<InputOutputSettings>() {
        @Override
        public InputOutputSettings createFromParcel(Parcel parcel) {
            return new InputOutputSettings(parcel);
        }

        @Override
        public InputOutputSettings[] newArray(int size) {
            return new InputOutputSettings[size];
        }
    };

    /**
     * Does not call resetAll; every field comes from the parcel instead. A flag reads true only
     * for 1, and an action code outside the enum becomes none.
     */
    private InputOutputSettings(Parcel parcel) {
        outputLowRawValue = parcel.readInt();
        outputHighRawValue = parcel.readInt();
        outputLowRawValueAction = AlertActionType.fromIntValue(parcel.readInt());
        outputHighRawValueAction = AlertActionType.fromIntValue(parcel.readInt());
        alert = parcel.readInt() == 1;
        outputNominalRawValue = parcel.readInt();
        lowDebitPercentage = parcel.readInt();
        highDebitPercentage = parcel.readInt();
        lowDebitAction = AlertActionType.fromIntValue(parcel.readInt());
        highDebitAction = AlertActionType.fromIntValue(parcel.readInt());
        outputLeakAlertVolumeRawValue = parcel.readInt();
        outputSettlingTimeOn = parcel.readInt();
        outputSettlingTimeOff = parcel.readInt();
        outputLowRawValueAlert = parcel.readInt() == 1;
        outputHighRawValueAlert = parcel.readInt() == 1;
        outputLeakAlertVolumeRawValueAlert = parcel.readInt() == 1;
    }
}
