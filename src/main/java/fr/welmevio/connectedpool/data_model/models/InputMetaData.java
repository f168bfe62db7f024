/*
 * Carries the equipment type assigned to an input and moves it through an Android Parcel and
 * through JSON, in every case as the type's string value. Both JSON encoders write the same
 * "equipmentType" key, and both decoders read it the same way, turning a missing or unknown value
 * into undefined. The parcel form is a single string, so writeToParcel and CREATOR must read and
 * write fields in the same order if more are added.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.R;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMetaData implements Parcelable {

    public enum EquipmentType {

        undefined("undefined"), motionSensor("motionSensor"), pHCan("pHCan"), chlorineCan("chlorineCan"), electricalSwitch("electricalSwitch"), phaseDetection("phaseDetection");

        private final String stringValue;

        private EquipmentType(String value) {
            stringValue = value;
        }

        public String getStringValue() {
            return stringValue;
        }

        /**
         * Unknown or null strings map to undefined, so this lookup never returns null.
         */
        public static EquipmentType fromStringValue(String value) {
            for (EquipmentType type : EquipmentType.values()) {
                if (type.stringValue.equals(value)) {
                    return type;
                }
            }
            return undefined;
        }

        /**
         * Returns a string resource id; phaseDetection and undefined both get the undefined label.
         */
        public int getLabel() {
            switch (this) {
                case motionSensor:
                    return R.string.motionSensor;
                case pHCan:
                    return R.string.pHCan;
                case chlorineCan:
                    return R.string.chlorineCan;
                case electricalSwitch:
                    return R.string.electricalSwitch;
                default:
                    return R.string.undefined;
            }
        }

        /**
         * Only motionSensor counts as a pulse input.
         */
        public boolean isPulse() {
            switch (this) {
                case motionSensor:
                    return true;
                default:
                    return false;
            }
        }
    }

    public EquipmentType equipmentType = EquipmentType.undefined;

    public InputMetaData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(equipmentType.getStringValue());
    }

    public static final Parcelable.Creator<InputMetaData> CREATOR = new Parcelable.Creator<InputMetaData>() {
        public InputMetaData createFromParcel(Parcel parcel) {
            InputMetaData metaData = new InputMetaData();
            // A null string read from the parcel becomes undefined through fromStringValue.
            metaData.equipmentType = EquipmentType.fromStringValue(parcel.readString());
            return metaData;
        }

        public InputMetaData[] newArray(int size) {
            return new InputMetaData[size];
        }
    };

    public static final String JSON_CTES_WEB_METADATA = "metadata";
    public static final String JSON_CTES_WEB_EQUIPMENT_TYPE = "equipmentType";

    public void copyFieldsTo(InputMetaData imd) {
        imd.equipmentType = equipmentType;
    }

    public void jsonEncode(JSONObject jsonSrc) {
        try {
            jsonSrc.put(JSON_CTES_WEB_EQUIPMENT_TYPE, equipmentType.getStringValue());
        } catch (JSONException e) {
        }
    }

    public void jsonIJCEncode(JSONObject jsonSrc) {
        try {
            jsonSrc.put(JSON_CTES_WEB_EQUIPMENT_TYPE, equipmentType.getStringValue());
        } catch (JSONException e){
        }
    }

    public void jsonDecode(JSONObject jsonSrc) {
        // A missing key falls back to "undefined", which fromStringValue maps to the undefined
        // constant.
        equipmentType = EquipmentType.fromStringValue(jsonSrc.optString(JSON_CTES_WEB_EQUIPMENT_TYPE, EquipmentType.undefined.getStringValue()));
    }

    public void jsonIJCDecode(JSONObject jsonSrc) {
        equipmentType = EquipmentType.fromStringValue(jsonSrc.optString(JSON_CTES_WEB_EQUIPMENT_TYPE, EquipmentType.undefined.getStringValue()));
    }
}
