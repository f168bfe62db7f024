package fr.welmevio.connectedpool.data_model.models;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ipX data. On an ipX module (type 253): its ipX type (1 pool treatment device, 2 robot
 * controller, 6 two-wire power monitoring), the platform id of the controller it hangs under, the
 * date of its last exchange and the JSON it reports. On a controller: the serial numbers of its
 * modules, and the inventory last read over Bluetooth (one Bundle per module with "name",
 * "macAddress" and "type").
 */
public class IpxData {

    private static final String JSON_CTES_IPX_TYPE = "IpxType";
    private static final String JSON_CTES_PARENT_IPX_IDENTIFIER = "ParentIpxIdentifier";
    private static final String JSON_CTES_LAST_IPX_COMMUNICATION = "LastIpxCommunication";
    private static final String JSON_CTES_IPX_DATA = "IpxDataJson";
    private static final String JSON_CTES_IPX_MODULES = "IpxModules";

    private static final String JSON_CTES_WEB_IPX_TYPE = "ipxType";
    private static final String JSON_CTES_WEB_PARENT_IPX_IDENTIFIER = "parentIpx";
    private static final String JSON_CTES_WEB_LAST_IPX_COMMUNICATION = "lastIpxCommunication";
    private static final String JSON_CTES_WEB_IPX_DATA = "ipxData";
    private static final String JSON_CTES_WEB_IPX_MODULES = "ipxModules";

    /**
     * Key of the configuration code in the reported JSON. The code is read by letter position: A
     * is its first character, B the second, and so on.
     */
    private static final String JSON_CTES_CONFIGURATION_CODE = "configurationCode";

    private int mIpxType = 0;
    private String parentIpxIdentifier = "";
    private String lastIPXCommunication = null;
    private JSONObject ipxDataJson = null;
    private ArrayList<String> ipxModules = new ArrayList<>();
    private ArrayList<Bundle> ipxInventory = new ArrayList<>();

    public int getmIpxType() {
        return mIpxType;
    }

    public void setmIpxType(int ipxType) {
        mIpxType = ipxType;
    }

    public String getParentIpxIdentifier() {
        return parentIpxIdentifier;
    }

    public void setParentIpxIdentifier(String identifier) {
        parentIpxIdentifier = identifier;
    }

    /**
     * Null until a first exchange is known.
     */
    public String getLastIPXCommunication() {
        return lastIPXCommunication;
    }

    public void setLastIPXCommunication(String date) {
        lastIPXCommunication = date;
    }

    /**
     * Null until the module reported its data.
     */
    public JSONObject getIpxDataJson() {
        return ipxDataJson;
    }

    public void setIpxDataJson(JSONObject json) {
        ipxDataJson = json;
    }

    public ArrayList<String> getIpxModules() {
        return ipxModules;
    }

    public void setIpxModules(ArrayList<String> modules) {
        ipxModules = modules;
    }

    /**
     * A serial number already listed is not added twice.
     */
    public void addIpxModule(String serialNumber) {
        if (!ipxModules.contains(serialNumber))
            ipxModules.add(serialNumber);
    }

    public ArrayList<Bundle> getIpxInventory() {
        return ipxInventory;
    }

    public void setIpxInventory(ArrayList<Bundle> inventory) {
        ipxInventory = inventory;
    }

    /**
     * Characters from..to (exclusive, 0-based) of the configuration code, or "" when there is no
     * code or it is too short.
     */
    private String parseConfigurationCode(int from, int to) {
        if (ipxDataJson == null)
            return "";
        String code = ipxDataJson.optString(JSON_CTES_CONFIGURATION_CODE, "");
        if (code.length() < to)
            return "";
        return code.substring(from, to);
    }

    public String parseConfigurationCodeBValue() {
        return parseConfigurationCode(1, 2);
    }

    public String parseConfigurationCodeBCValue() {
        return parseConfigurationCode(1, 3);
    }

    public String parseConfigurationCodeGHValue() {
        return parseConfigurationCode(6, 8);
    }

    public void jsonEncode(JSONObject json) {
        try {
            json.put(JSON_CTES_IPX_TYPE, mIpxType);
            json.put(JSON_CTES_PARENT_IPX_IDENTIFIER, parentIpxIdentifier);
            json.put(JSON_CTES_LAST_IPX_COMMUNICATION, lastIPXCommunication != null ? lastIPXCommunication : JSONObject.NULL);
            json.put(JSON_CTES_IPX_DATA, ipxDataJson != null ? ipxDataJson : JSONObject.NULL);
            json.put(JSON_CTES_IPX_MODULES, new JSONArray(ipxModules));
        } catch (JSONException e) {
        }
    }

    /**
     * A missing key keeps the current value; JSON null gives null.
     */
    public void jsonDecode(JSONObject json) {
        decode(json, JSON_CTES_IPX_TYPE, JSON_CTES_PARENT_IPX_IDENTIFIER, JSON_CTES_LAST_IPX_COMMUNICATION, JSON_CTES_IPX_DATA, JSON_CTES_IPX_MODULES);
    }

    /**
     * Web form. The inventory is not sent; it only lives on the phone.
     */
    public void jsonIJCEncode(JSONObject json) {
        try {
            json.put(JSON_CTES_WEB_IPX_TYPE, mIpxType);
            json.put(JSON_CTES_WEB_PARENT_IPX_IDENTIFIER, parentIpxIdentifier.isEmpty() ? JSONObject.NULL : parentIpxIdentifier);
            json.put(JSON_CTES_WEB_IPX_MODULES, new JSONArray(ipxModules));
        } catch (JSONException e) {
        }
    }

    public void jsonIJCDecode(JSONObject json) {
        decode(json, JSON_CTES_WEB_IPX_TYPE, JSON_CTES_WEB_PARENT_IPX_IDENTIFIER, JSON_CTES_WEB_LAST_IPX_COMMUNICATION, JSON_CTES_WEB_IPX_DATA, JSON_CTES_WEB_IPX_MODULES);
    }

    private void decode(JSONObject json, String typeKey, String parentKey, String lastCommunicationKey, String dataKey, String modulesKey) {
        mIpxType = json.optInt(typeKey, mIpxType);
        if (json.has(parentKey))
            parentIpxIdentifier = json.isNull(parentKey) ? "" : json.optString(parentKey, "");
        if (json.has(lastCommunicationKey))
            lastIPXCommunication = json.isNull(lastCommunicationKey) ? null : json.optString(lastCommunicationKey);
        if (json.has(dataKey))
            ipxDataJson = json.optJSONObject(dataKey);
        JSONArray modules = json.optJSONArray(modulesKey);
        if (modules != null) {
            ArrayList<String> decodedModules = new ArrayList<>();
            for (int i = 0; i < modules.length(); i++) {
                String module = modules.optString(i, "");
                if (!module.isEmpty())
                    decodedModules.add(module);
            }
            ipxModules = decodedModules;
        }
    }
}
