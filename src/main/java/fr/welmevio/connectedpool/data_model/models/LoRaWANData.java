/*
 * Holds the seven LoRaWAN identifiers of a product as strings that are never null. Each setter
 * turns null into "", and jsonDecode falls back to "" for each key, so jsonEncode and jsonDecode
 * round-trip the same seven keys. isConfigured is the only logic, and it looks at the AppEUI and
 * AppKey alone.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoRaWAN identity and keys of a product, as hexadecimal strings: DevEUI, hardware EUI, AppEUI,
 * AppKey, session keys and device address. "" means not known.
 */
public class LoRaWANData {

    /**
     * The AppEUI (JoinEUI) given to a product whose LoRaWAN is not configured yet.
     */
    private static final String DEFAULT_APP_EUI = "0000000000000000";

    /**
     * Keys of the local JSON form; jsonEncode and jsonDecode must use the same ones, or a stored
     * value reads back as "".
     */
    private static final String JSON_CTES_DEV_EUI = "LoRaWAN-DevEUI";
    private static final String JSON_CTES_HW_EUI = "LoRaWAN-HwEUI";
    private static final String JSON_CTES_APP_EUI = "LoRaWAN-AppEUI";
    private static final String JSON_CTES_APP_KEY = "LoRaWAN-AppKey";
    private static final String JSON_CTES_APP_S_KEY = "LoRaWAN-AppSKey";
    private static final String JSON_CTES_NWK_S_KEY = "LoRaWAN-NwkSKey";
    private static final String JSON_CTES_DEV_ADDRESS = "LoRaWAN-DevAddress";

    private String mDevEUI = "";
    private String mHwEUI = "";
    private String mAppEUI = "";
    private String mAppKey = "";
    private String mAppSKey = "";
    private String mNwkSKey = "";
    private String mDevAddress = "";

    public static String getDefaultAppEUI() {
        return DEFAULT_APP_EUI;
    }

    /**
     * Configured once it holds an AppEUI and an AppKey. A key made only of 0 or only of F is the
     * blank value of an unconfigured product.
     */
    public boolean isConfigured() {
        // The AppEUI is only checked for being non-empty, while the AppKey must also get past
        // isBlankKey. For example an AppEUI of "" fails whatever the key, and an AppKey of "ffff"
        // fails whatever the AppEUI.
        return !mAppEUI.isEmpty() && !isBlankKey(mAppKey);
    }

    private static boolean isBlankKey(String key) {
        // The anchored patterns need the whole string to be one repeated class, so "000" and "FfF"
        // are blank but "00F0" is not, since it mixes the two classes.
        return key.isEmpty() || key.matches("^0+$") || key.matches("^[fF]+$");
    }

    public String getLoRaWAN_devEUI() {
        return mDevEUI;
    }

    public void setLoRaWAN_devEUI(String devEUI) {
        // Null is stored as "", so the getters, isConfigured and jsonEncode never meet a null;
        // every setter below keeps the same rule.
        mDevEUI = devEUI != null ? devEUI : "";
    }

    public String getLoRaWAN_hwEUI() {
        return mHwEUI;
    }

    public void setLoRaWAN_hwEUI(String hwEUI) {
        mHwEUI = hwEUI != null ? hwEUI : "";
    }

    public String getLoRaWAN_appEUI() {
        return mAppEUI;
    }

    public void setLoRaWAN_appEUI(String appEUI) {
        mAppEUI = appEUI != null ? appEUI : "";
    }

    public String getLoRaWAN_appKey() {
        return mAppKey;
    }

    public void setLoRaWAN_appKey(String appKey) {
        mAppKey = appKey != null ? appKey : "";
    }

    public String getLoRaWAN_appSKey() {
        return mAppSKey;
    }

    public void setLoRaWAN_appSKey(String appSKey) {
        mAppSKey = appSKey != null ? appSKey : "";
    }

    public String getLoRaWAN_nwkSKey() {
        return mNwkSKey;
    }

    public void setLoRaWAN_nwkSKey(String nwkSKey) {
        mNwkSKey = nwkSKey != null ? nwkSKey : "";
    }

    public String getLoRaWAN_devAddress() {
        return mDevAddress;
    }

    public void setLoRaWAN_devAddress(String devAddress) {
        mDevAddress = devAddress != null ? devAddress : "";
    }

    /**
     * Writes all seven keys, empty ones included, so decoding the result restores every field. A
     * JSONException is caught, and keys written before it stay in json.
     */
    public void jsonEncode(JSONObject json) {
        try {
            json.put(JSON_CTES_DEV_EUI, mDevEUI);
            json.put(JSON_CTES_HW_EUI, mHwEUI);
            json.put(JSON_CTES_APP_EUI, mAppEUI);
            json.put(JSON_CTES_APP_KEY, mAppKey);
            json.put(JSON_CTES_APP_S_KEY, mAppSKey);
            json.put(JSON_CTES_NWK_S_KEY, mNwkSKey);
            json.put(JSON_CTES_DEV_ADDRESS, mDevAddress);
        } catch (JSONException e) {
        }
    }

    /**
     * Every field is overwritten: a key absent from json clears that field to "" instead of
     * keeping its earlier value.
     */
    public void jsonDecode(JSONObject json) {
        mDevEUI = json.optString(JSON_CTES_DEV_EUI, "");
        mHwEUI = json.optString(JSON_CTES_HW_EUI, "");
        mAppEUI = json.optString(JSON_CTES_APP_EUI, "");
        mAppKey = json.optString(JSON_CTES_APP_KEY, "");
        mAppSKey = json.optString(JSON_CTES_APP_S_KEY, "");
        mNwkSKey = json.optString(JSON_CTES_NWK_S_KEY, "");
        mDevAddress = json.optString(JSON_CTES_DEV_ADDRESS, "");
    }
}
