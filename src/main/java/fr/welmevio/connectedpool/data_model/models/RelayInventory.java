package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serial numbers of the radio products paired with a relay, as its last inventory listed them.
 */
public class RelayInventory {

    /**
     * Radio products a relay can hold in its inventory.
     */
    private static final int MAX_RADIO_PRODUCTS = 16;

    private static final String JSON_CTES_ASSOCIATED_DEVICES = "AssociatedDevices";

    public ArrayList<String> associatedDevices = new ArrayList<>();

    public void doReset() {
        associatedDevices.clear();
    }

    public int getMaxRadioProducts() {
        return MAX_RADIO_PRODUCTS;
    }

    /**
     * Pairing places left, never below 0.
     */
    public int getAvailablePairingNumber() {
        return Math.max(0, MAX_RADIO_PRODUCTS - associatedDevices.size());
    }

    /**
     * Serial numbers compare without regard to letter case. A null or empty serial is never
     * listed.
     */
    public boolean containsSN(String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty())
            return false;
        for (String associatedDevice : associatedDevices)
            if (associatedDevice.equalsIgnoreCase(serialNumber))
                return true;
        return false;
    }

    /**
     * Lists the product's serial number once; a product without one is not listed.
     */
    public void add(Product product) {
        String serialNumber = product.manufacturerData.getSN();
        if (!serialNumber.isEmpty() && !containsSN(serialNumber))
            associatedDevices.add(serialNumber);
    }

    public void jsonEncode(JSONObject json) {
        try {
            JSONArray devices = new JSONArray();
            for (String serialNumber : associatedDevices)
                devices.put(serialNumber);
            json.put(JSON_CTES_ASSOCIATED_DEVICES, devices);
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject json) {
        JSONArray devices = json.optJSONArray(JSON_CTES_ASSOCIATED_DEVICES);
        if (devices == null)
            return;
        associatedDevices.clear();
        for (int i = 0; i < devices.length(); i++) {
            String serialNumber = devices.optString(i, "");
            if (!serialNumber.isEmpty())
                associatedDevices.add(serialNumber);
        }
    }
}
