package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inputs of a product. An input counts as set when it is not reset (see Input.isReset).
 * Bus-connected products (types 76 and 77) hang their sensors under the inputs.
 */
public class InputsData {

    private static final String JSON_CTES_INPUTS = "Inputs";
    private static final String JSON_CTES_WEB_INPUTS = "inputs";
    private static final String JSON_CTES_WEB_INDEX = "index";

    public Input[] mInputs;

    public InputsData(int nbInputs) {
        mInputs = new Input[nbInputs];
        for (int i = 0; i < mInputs.length; i++)
            mInputs[i] = new Input();
    }

    public void resetAll() {
        for (Input input : mInputs)
            input.resetAll();
    }

    /**
     * True when every input is reset.
     */
    public boolean isReset() {
        for (Input input : mInputs)
            if (!input.isReset())
                return false;
        return true;
    }

    public int getSettedSensorsCount() {
        int count = 0;
        for (Input input : mInputs)
            if (!input.isReset())
                count++;
        return count;
    }

    /**
     * The set inputs, in input order.
     */
    public ArrayList<Input> getSetSensors() {
        ArrayList<Input> setSensors = new ArrayList<>();
        for (Input input : mInputs)
            if (!input.isReset())
                setSensors.add(input);
        return setSensors;
    }

    /**
     * Index of the first reset input, or -1 when every input is set.
     */
    public int getFirstUnusedSensor() {
        for (int i = 0; i < mInputs.length; i++)
            if (mInputs[i].isReset())
                return i;
        return -1;
    }

    /**
     * The set sensors hanging under the inputs, input after input.
     */
    public ArrayList<Input> getSettedBusConnectedSensors() {
        ArrayList<Input> sensors = new ArrayList<>();
        for (Input input : mInputs)
            for (Input sensor : input.getSensors())
                if (!sensor.isReset())
                    sensors.add(sensor);
        return sensors;
    }

    /**
     * Number of entries getSettedBusConnectedSensors returns.
     */
    public int numberOfConfiguredSensors() {
        return getSettedBusConnectedSensors().size();
    }

    public void copyFieldsTo(InputsData target) {
        for (int i = 0; i < mInputs.length && i < target.mInputs.length; i++)
            mInputs[i].copyFieldsTo(target.mInputs[i]);
    }

    public void copyConfigurationTo(InputsData target) {
        for (int i = 0; i < mInputs.length && i < target.mInputs.length; i++)
            mInputs[i].copyConfigurationTo(target.mInputs[i]);
    }

    /**
     * Compares the inputs' configuration (Input.isConfigurationDifferent) up to the shorter array
     * and the product's getNbIn. For bus-connected products the sensors are compared too, and a
     * different number of sensors counts as different. A null target counts as different.
     */
    public boolean isConfigurationDifferent(InputsData target, Product product) {
        if (target == null)
            return true;
        for (int i = 0; i < mInputs.length && i < target.mInputs.length && i < product.manufacturerData.getNbIn(); i++) {
            if (mInputs[i].isConfigurationDifferent(target.mInputs[i]))
                return true;
            if (product.usesBusConnectedSensor()) {
                ArrayList<Input> sensors = mInputs[i].getSensors();
                ArrayList<Input> targetSensors = target.mInputs[i].getSensors();
                if (sensors.size() != targetSensors.size())
                    return true;
                for (int j = 0; j < sensors.size(); j++)
                    if (sensors.get(j).isConfigurationDifferent(targetSensors.get(j)))
                        return true;
            }
        }
        return false;
    }

    public void jsonEncode(JSONObject json) {
        try {
            JSONArray inputs = new JSONArray();
            for (Input input : mInputs)
                inputs.put(input.jsonEncode());
            json.put(JSON_CTES_INPUTS, inputs);
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject json) {
        JSONArray inputs = json.optJSONArray(JSON_CTES_INPUTS);
        if (inputs != null) {
            for (int i = 0; i < inputs.length() && i < mInputs.length; i++) {
                JSONObject input = inputs.optJSONObject(i);
                if (input != null)
                    mInputs[i].jsonDecode(input);
            }
        }
    }

    /**
     * Web form: "inputs" holds every input with its 1-based "index"; outputsLimit caps the
     * settings and actions sent per input.
     */
    public void jsonIJCEncode(JSONObject json, int outputsLimit) {
        try {
            JSONArray inputs = new JSONArray();
            for (int i = 0; i < mInputs.length; i++) {
                JSONObject input = mInputs[i].jsonIJCEncode(outputsLimit);
                input.put(JSON_CTES_WEB_INDEX, i + 1);
                inputs.put(input);
            }
            json.put(JSON_CTES_WEB_INPUTS, inputs);
        } catch (JSONException e) {
        }
    }

    /**
     * Inputs are placed by their 1-based "index", or by position when it is missing. Out of range
     * entries are skipped.
     */
    public void jsonIJCDecode(JSONObject json) {
        JSONArray inputs = json.optJSONArray(JSON_CTES_WEB_INPUTS);
        if (inputs != null) {
            for (int i = 0; i < inputs.length(); i++) {
                JSONObject input = inputs.optJSONObject(i);
                if (input == null)
                    continue;
                int index = input.optInt(JSON_CTES_WEB_INDEX, i + 1) - 1;
                if (index >= 0 && index < mInputs.length)
                    mInputs[index].jsonIJCDecode(input);
            }
        }
    }
}
