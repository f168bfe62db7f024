/*
 * Stores which outputs an input drives as one bitmask int, with copy and compare helpers for
 * change detection. It carries the mask through local JSON, platform JSON and Android parcels.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outputs an input drives: bit n of outputs set means output n (0-based) is driven.
 */
public class InputOutputsAction implements Parcelable {

    /**
     * Both forms use the same key, so the local and web JSON of this class are identical.
     */
    private static final String JSON_CTES_OUTPUTS = "outputs";
    private static final String JSON_CTES_WEB_OUTPUTS = "outputs";

    /**
     * Example: 5 is binary 101, so outputs 0 and 2 are driven; 0 drives none.
     */
    public int outputs;

    public InputOutputsAction() {
        resetAll();
    }

    public void resetAll() {
        outputs = 0;
    }

    public void copyFieldsTo(InputOutputsAction target) {
        target.outputs = outputs;
    }

    public boolean isDifferent(InputOutputsAction target) {
        return target.outputs != outputs;
    }

    public JSONObject jsonEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_CTES_OUTPUTS, outputs);
        } catch (JSONException e) {
        }
        return object;
    }

    public void jsonDecode(JSONObject object) {
        // A missing or non-numeric key keeps the current mask instead of clearing it.
        outputs = object.optInt(JSON_CTES_OUTPUTS, outputs);
    }

    public JSONObject jsonIJCEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_CTES_WEB_OUTPUTS, outputs);
        } catch (JSONException e) {
        }
        return object;
    }

    public void jsonIJCDecode(JSONObject object) {
        outputs = object.optInt(JSON_CTES_WEB_OUTPUTS, outputs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A single int, read back by the private Parcel constructor.
        parcel.writeInt(outputs);
    }

    public static final Parcelable.Creator<InputOutputsAction> CREATOR = new Parcelable.Creator<InputOutputsAction>() {
        @Override
        public InputOutputsAction createFromParcel(Parcel parcel) {
            return new InputOutputsAction(parcel);
        }

        @Override
        public InputOutputsAction[] newArray(int size) {
            return new InputOutputsAction[size];
        }
    };

    private InputOutputsAction(Parcel parcel) {
        outputs = parcel.readInt();
    }
}
