package fr.welmevio.connectedpool.data_model.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import fr.welmevio.connectedpool.data_model.products.IPX;

/**
 * What the maker fixed in a product: its type code, serial number (SN), software and hardware
 * versions, addresses, and its ids on the cloud (idIJC) and on its relay's web server (IDWeb).
 * The numbers of outputs and inputs follow from the type, and from the serial number for the
 * families sold with several output counts.
 *
 * A serial number is hexadecimal: the type on its first two characters, then for the families
 * sold with several output counts the count on the next two (decimal), the end of the MAC address
 * just before the last four characters, and the client code on the last four.
 */
public class ManufacturerData {

    private static final String JSON_CTES_TYPE = "Type";
    private static final String JSON_CTES_SN = "MSN";
    private static final String JSON_CTES_VSOFT = "VSoft";
    private static final String JSON_CTES_IHARD = "IHard";
    private static final String JSON_CTES_IDIJC = "IdIJC";
    private static final String JSON_CTES_IDWEB = "IDWeb";
    private static final String JSON_CTES_BLE_ADDRESS = "BleAddress";
    private static final String JSON_CTES_WIFI_ADDRESS = "WifiAddress";
    private static final String JSON_CTES_OWNER = "Owner";

    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_SN = "serialNumber";
    private static final String JSON_CTES_WEB_VSOFT = "softwareVersion";
    private static final String JSON_CTES_WEB_IHARD = "hardwareVersion";
    private static final String JSON_CTES_WEB_OWNER = "owner";

    private static final Pattern VERSION_NUMBERS = Pattern.compile("\\d+");

    public int mType = 0;
    public String SN = "";
    private String mVSoft = "";
    private int mMajorVSoft = 0;
    private int mMinorVSoft = 0;
    private int mBuildVSoft = 0;
    private String mIHard = "";
    private String mIdIJC = "";
    private String mIDWeb = "";
    private String mBleAddress = "";
    private String mWifiAddress = "";
    private String mOwner = "";

    public ManufacturerData() {
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String sn) {
        SN = sn != null ? sn : "";
    }

    /**
     * The last four characters of the serial number, "" for a shorter one.
     */
    public String getClientCode() {
        if (SN.length() < 4)
            return "";
        return SN.substring(SN.length() - 4);
    }

    /**
     * The six bytes before the last four characters of the serial number, as "AA:BB:CC:DD:EE:FF".
     * "" when the serial number is too short.
     */
    public String getBleAddressFromSN() {
        if (SN.length() < 16)
            return "";
        String hex = SN.substring(SN.length() - 16, SN.length() - 4).toUpperCase();
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (address.length() > 0)
                address.append(':');
            address.append(hex, i, i + 2);
        }
        return address.toString();
    }

    /**
     * The version as received, e.g. "6.2.30".
     */
    public String getVSoft() {
        return mVSoft;
    }

    /**
     * Keeps the text and reads its first three numbers as major, minor and build; missing ones
     * are 0. "6.2.30" gives 6, 2, 30 and "V5.1" gives 5, 1, 0.
     */
    public void setVSoft(String vSoft) {
        mVSoft = vSoft != null ? vSoft.trim() : "";
        int[] numbers = new int[3];
        Matcher matcher = VERSION_NUMBERS.matcher(mVSoft);
        for (int i = 0; i < numbers.length && matcher.find(); i++) {
            try {
                numbers[i] = Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        mMajorVSoft = numbers[0];
        mMinorVSoft = numbers[1];
        mBuildVSoft = numbers[2];
    }

    public int getMajorVSoft() {
        return mMajorVSoft;
    }

    public int getMinorVSoft() {
        return mMinorVSoft;
    }

    public int getBuildVSoft() {
        return mBuildVSoft;
    }

    /**
     * "major.minor.build", "0.0.0" while no version is known.
     */
    public String getVSoftString() {
        return mMajorVSoft + "." + mMinorVSoft + "." + mBuildVSoft;
    }

    public void setIHard(String iHard) {
        mIHard = iHard != null ? iHard : "";
    }

    public String getIdIJC() {
        return mIdIJC;
    }

    public void setIdIJC(String idIJC) {
        mIdIJC = idIJC != null ? idIJC : "";
    }

    public String getIDWeb() {
        return mIDWeb;
    }

    public void setIDWeb(String idWeb) {
        mIDWeb = idWeb != null ? idWeb : "";
    }

    public String getBleAddress() {
        return mBleAddress;
    }

    public void setBleAddress(String bleAddress) {
        mBleAddress = bleAddress != null ? bleAddress : "";
    }

    public void setWifiAddress(String wifiAddress) {
        mWifiAddress = wifiAddress != null ? wifiAddress : "";
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner != null ? owner : "";
    }

    /**
     * Outputs of the product. For the families sold with several output counts, a serial number
     * carrying a count from 1 to 12 wins over the family's usual count.
     */
    public int getNbOut() {
        if (hasOutputCountInSerialNumber(mType) && SN.length() >= 4) {
            try {
                int count = Integer.parseInt(SN.substring(2, 4));
                if (count >= 1 && count <= 12)
                    return count;
            } catch (NumberFormatException e) {
                // not a decimal count: the family's usual count applies
            }
        }
        return defaultNbOut(mType);
    }

    public int getNbIn() {
        switch (mType) {
            case 21:
            case 48:
            case 73:
            case 151:
                // water temperature and shutter
                return 2;
            case 71:
            case 74:
            case 75:
            case 79:
            case 87:
            case 89:
                // lighting trigger sensor and filtration state
                return 2;
            case 33:
            case 55:
            case 148:
                // temperature, pH, redox
                return 3;
            case 25:
            case 42:
            case 47:
                // temperature, pH, redox, then pressure or flow
                return 4;
            case 76:
            case 77:
            case 116:
            case 124:
            case IPX.TYPE:
                return 4;
            case 18:
            case 23:
            case 26:
            case 29:
            case 30:
            case 34:
            case 38:
            case 46:
            case 58:
            case 59:
            case 98:
            case 99:
            case 100:
            case 102:
            case 104:
            case 110:
            case 117:
            case 126:
            case 162:
            case 178:
            case 214:
            case 222:
            case 226:
            case 230:
            case 238:
            case 242:
            case 250:
            case 4095:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * The families whose name carries the output count (e.g. "LR6IS", "BLPT2").
     */
    private static boolean hasOutputCountInSerialNumber(int type) {
        switch (type) {
            case 18:
            case 23:
            case 26:
            case 34:
            case 38:
            case 46:
            case 66:
            case 67:
            case 71:
            case 79:
            case 98:
            case 102:
            case 110:
            case 214:
            case 222:
            case 226:
            case 230:
            case 238:
            case 242:
            case 250:
                return true;
            default:
                return false;
        }
    }

    private static int defaultNbOut(int type) {
        switch (type) {
            case 21:
            case 42:
            case 48:
            case 73:
            case 151:
                // filtration pump, AUX 1, AUX 2
                return 3;
            case 23:
                return 2;
            case 33:
            case 82:
            case 178:
                return 1;
            case 58:
            case 59:
            case 100:
            case 104:
                // the level regulator's filling valve
                return 1;
            case 71:
            case 74:
            case 75:
            case 79:
            case 87:
            case 89:
            case IPX.TYPE:
                return 4;
            case 18:
            case 162:
                return 6;
            case 26:
            case 34:
            case 38:
            case 46:
            case 66:
            case 67:
            case 98:
            case 102:
            case 110:
            case 116:
            case 124:
            case 214:
            case 222:
            case 226:
            case 230:
            case 238:
            case 242:
            case 250:
                return 4;
            default:
                // relays, sensors, analyzers and tags drive no output
                return 0;
        }
    }

    public void jsonEncode(JSONObject json) {
        try {
            json.put(JSON_CTES_TYPE, mType);
            json.put(JSON_CTES_SN, SN);
            json.put(JSON_CTES_VSOFT, mVSoft);
            json.put(JSON_CTES_IHARD, mIHard);
            json.put(JSON_CTES_IDIJC, mIdIJC);
            json.put(JSON_CTES_IDWEB, mIDWeb);
            json.put(JSON_CTES_BLE_ADDRESS, mBleAddress);
            json.put(JSON_CTES_WIFI_ADDRESS, mWifiAddress);
            json.put(JSON_CTES_OWNER, mOwner);
        } catch (JSONException e) {
        }
    }

    /**
     * Absent keys read as "" (0 for the type).
     */
    public void jsonDecode(JSONObject json) {
        mType = json.optInt(JSON_CTES_TYPE, 0);
        setSN(json.optString(JSON_CTES_SN, ""));
        setVSoft(json.optString(JSON_CTES_VSOFT, ""));
        mIHard = json.optString(JSON_CTES_IHARD, "");
        mIdIJC = json.optString(JSON_CTES_IDIJC, "");
        mIDWeb = json.optString(JSON_CTES_IDWEB, "");
        mBleAddress = json.optString(JSON_CTES_BLE_ADDRESS, "");
        mWifiAddress = json.optString(JSON_CTES_WIFI_ADDRESS, "");
        mOwner = json.optString(JSON_CTES_OWNER, "");
    }

    /**
     * Reads the cloud module: "id", "serialNumber", "softwareVersion", "hardwareVersion" and
     * "owner" (a string or an object carrying "id"). Absent, null or empty values keep what is
     * known locally; the type and the addresses are never taken from the cloud.
     */
    public void jsonIJCDecode(JSONObject json) {
        String value = optNonEmptyString(json, JSON_CTES_WEB_ID);
        if (value != null)
            mIdIJC = value;
        value = optNonEmptyString(json, JSON_CTES_WEB_SN);
        if (value != null)
            SN = value;
        value = optNonEmptyString(json, JSON_CTES_WEB_VSOFT);
        if (value != null)
            setVSoft(value);
        value = optNonEmptyString(json, JSON_CTES_WEB_IHARD);
        if (value != null)
            mIHard = value;
        JSONObject owner = json.optJSONObject(JSON_CTES_WEB_OWNER);
        if (owner != null) {
            value = optNonEmptyString(owner, JSON_CTES_WEB_ID);
            if (value != null)
                mOwner = value;
        } else {
            value = optNonEmptyString(json, JSON_CTES_WEB_OWNER);
            if (value != null)
                mOwner = value;
        }
    }

    private static String optNonEmptyString(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key))
            return null;
        String value = json.optString(key, "");
        return value.isEmpty() ? null : value;
    }
}
