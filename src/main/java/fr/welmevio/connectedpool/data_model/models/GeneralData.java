/*
 * Holds the general settings and status of one connected device and moves them between two JSON
 * shapes. The local shape is keyed by the JSON_CTES_* names and handled by jsonEncode/jsonDecode.
 * The web shape uses the JSON_CTES_WEB_* names plus a few shared keys and is handled by
 * jsonIJCEncode/jsonIJCDecode. copyFieldsTo sends nearly every field through the target's setters,
 * so setter rules such as the 0..4 RSSI range also apply to copies. A location counts as unset
 * while either coordinate holds the Double.MAX_VALUE sentinel, which both decoders also use as
 * their default. The nested enums map power sources to integer codes and wintering modes to
 * strings for the JSON forms.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.location.Address;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralData {

    /**
     * Ascending raw-signal thresholds used by RssiRawToLevel. A reading earns one level for each
     * threshold it reaches, giving levels 0 to 4.
     */
    private static final int[] RSSILEVELS = new int[]{-100, -90, -80, -60};
    public static final String JSON_CTES_G_NAME = "gname";
    public static final String JSON_CTES_PARENTMJORVSOFT = "ParentMajorVSoft";
    public static final String JSON_CTES_PARENTSN = "ParentSN";
    public static final String JSON_CTES_BATTERY_VOLTAGE = "batteryVoltage";
    public static final String JSON_CTES_POWER_STATE = "powerState";
    public static final String JSON_CTES_WEB_NAME = "name";
    public static final String JSON_CTES_WEB_BATTERY_VOLTAGE = "batteryVoltage";
    public static final String JSON_CTES_WEB_POWER_STATE = "powerState";
    public static final String JSON_CTES_SSIDINSTALL = "SsidInstall";
    public static final String JSON_CTES_WEBSRV = "websrv";
    public static final String JSON_CTES_WEBURL = "weburl";
    public static final String JSON_CTES_WEBGID = "webgid";
    public static final String JSON_CTES_WEBSITE = "website";
    public static final String JSON_CTES_BLUETOOTHKEY = "bluetoothkey";
    /**
     * The web form carries the Bluetooth key under a different key than the local "bluetoothkey".
     */
    public static final String JSON_CTES_WEB_BLUETOOTHKEY = "securityKey";
    public static final String JSON_CTES_RSSI = "rssi";
    public static final String JSON_CTES_WEB_RSSI = "rssi";
    /**
     * The timestamp keys are shared by both JSON forms. jsonIJCDecode reads them, but
     * jsonIJCEncode never writes them.
     */
    public static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    public static final String JSON_CTES_SENT_AT = "sentAt";
    public static final String JSON_CTES_SEEN_AT = "seenAt";
    public static final String JSON_CTES_PROGRAMMING_UPDATED_AT = "programmingUpdatedAt";
    public static final String JSON_CTES_PROGRAMMING_SENT_AT = "programmingSentAt";
    public static final String JSON_CTES_LOCATIONLABEL = "address";
    public static final String JSON_CTES_LATITUDE = "latitude";
    public static final String JSON_CTES_LONGITUDE = "longitude";
    public static final String JSON_CTES_JUSTCREATED = "justCreated";
    public static final String JSON_CTES_AUTOMATIC_WATER_BUDGET = "automaticWaterBudget";
    public static final String JSON_CTES_WINTERING_STATE = "winteringState";
    public static final String JSON_CTES_WINTERING_TYPE = "winteringType";
    public static final String JSON_CTES_FROST_FREE_ENABLED = "isFrostFreeEnabled";
    public static final String JSON_CTES_POWER_SOURCE_TYPE = "powerSourceType";
    public static final String JSON_CTES_WAITING_FOR_STATUS_UPDATE = "waitingForStatusUpdate";
    public static final String JSON_CTES_MASTER_VALVE = "masterValve";
    public static final String JSON_CTES_WEB_MASTER_VALVE = "masterValve";
    public static final String JSON_CTES_BACKWASH_DURATION = "backwashDuration";
    public static final int CHARGING = 1;
    public static final int NOT_CHARGING = 0;
    public static final int CHARGED = 2;

    private String mName = "";                  // Nom équipement
    private String mSsidInstall = "";
    private String mParentSN = "";              // N° de série du root
    private int mParentMajorVSoft = 0;
    /**
     * Null means no voltage is known. Both encoders write it as JSON null, and both decoders turn
     * a null or missing value back into null.
     */
    private Integer mBatteryVoltage = null;
    private String mDateHeureCourante = "";     // Courant Date/Time
    private int mWebSrv = 0;                    // Web server activation status (0/1)
    private String mWebURL = "";                // Web Address
    private String mWebGID = "";                // Web Gateway ID
    private String mWebSite = "";               // Web site name
    private boolean mAlarmeHeure = false;
    private int mBluetoothKey = 0;
    /**
     * Signal level from 0 to 4, as produced by RssiRawToLevel. setRssi enforces that range, but
     * both decoders assign the field directly.
     */
    private int mRssi = 0;                      // RSSI Level
    private String updatedAt = "";
    private String sentAt = "";
    private String seenAt = "";
    private String programmingUpdatedAt = "";
    private String programmingSentAt = "";
    private String locationLabel = "";
    /**
     * Double.MAX_VALUE marks an unset coordinate; isLocationSet tests for it.
     */
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;
    private boolean justCreated = false;
    private boolean automaticWaterBudget = false;

    private boolean wintered = false;
    /**
     * Null means no wintering type. jsonEncode's put with a null value leaves the key out, and the
     * decoders read a missing key back as null.
     */
    private WinteringType winteringType = null;
    private boolean isFrostFreeEnabled = false;
    /**
     * Public and copied by direct assignment in copyFieldsTo rather than through a setter.
     */
    public int backwashDuration = 0;

    private int powerMode = 0;
    private int powerState = 0;

    /**
     * Starts as undefined (code 0xFF), which jsonIJCEncode leaves out of its output.
     */
    private PowerSourceType powerSourceType = PowerSourceType.undefined;

    private boolean waitingForStatusUpdate = false;

    private boolean isAgriculturalModuleGroupMasterValve = false;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Integer getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public void setBatteryVoltage(Integer batteryVoltage) {
        mBatteryVoltage = batteryVoltage;
    }

    public String getSsidInstall() {
        return mSsidInstall;
    }

    public void setSsidInstall(String ssidInstall) {
        mSsidInstall = ssidInstall;
    }

    public String getParentSN() {
        return mParentSN;
    }

    public void setParentSN(String parentSN) {
        mParentSN = parentSN;
    }

    public int getParentMajorVSoft() {
        return mParentMajorVSoft;
    }

    public void setParentMajorVSoft(int parentMajorVSoft) {
        mParentMajorVSoft = parentMajorVSoft;
    }

    public String getDateHeureCourante() {
        return mDateHeureCourante;
    }

    public void setDateHeureCourante(String dateHeureCourante) {
        mDateHeureCourante = dateHeureCourante;
    }

    public Boolean getAlarmeHeure() {
        return mAlarmeHeure;
    }

    public void setAlarmeHeure(boolean alarmeHeure) {
        mAlarmeHeure = alarmeHeure;
    }

    public int getWebSrv() {
        return mWebSrv;
    }

    public void setWebSrv(int webSrv) {
        mWebSrv = webSrv;
    }

    public String getWebURL() {
        return mWebURL;
    }

    public void setWebURL(String webURL) {
        mWebURL = webURL;
    }

    public String getWebGID() {
        return mWebGID;
    }

    public void setWebGID(String webGID) {
        mWebGID = webGID;
    }

    public String getWebSite() {
        return mWebSite;
    }

    public void setWebSite(String webSite) {
        mWebSite = webSite;
    }

    public int getBluetoothKey() {
        return mBluetoothKey;
    }

    public void setBluetoothKey(int bluetoothKey) {
        mBluetoothKey = bluetoothKey;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Levels outside 0..4 are dropped without notice and the previous value stays, so setRssi(5)
     * leaves mRssi unchanged.
     */
    public void setRssi(int rssiLevel) {
        if ((rssiLevel < 0) || (rssiLevel > 4))
            return;
        mRssi = rssiLevel;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getSeenAt() {
        return seenAt;
    }

    public void setSeenAt(String seenAt) {
        this.seenAt = seenAt;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    public String getProgrammingUpdatedAt() {
        return programmingUpdatedAt;
    }

    public void setProgrammingUpdatedAt(String programmingUpdatedAt) {
        this.programmingUpdatedAt = programmingUpdatedAt;
    }

    public String getProgrammingSentAt() {
        return programmingSentAt;
    }

    public void setProgrammingSentAt(String programmingSentAt) {
        this.programmingSentAt = programmingSentAt;
    }

    public String getLocationLabel() {
        return locationLabel;
    }

    public void setLocationLabel(String locationLabel) {
        this.locationLabel = locationLabel;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Joins every address line with ", ", so lines A, B, C give "A, B, C".
     */
    public static String getLocationString(Address address) {
        String location = "";
        // getMaxAddressLineIndex is -1 when the address has no lines, so the loop never runs and
        // the result is "".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
            location += address.getAddressLine(i);
            // The separator goes only between lines, never after the last one.
            if (i < address.getMaxAddressLineIndex())
                location += ", ";
        }
        return location;
    }

    public static String getLocationStringWithoutFirst(Address address) {
        String location = "";
        for (int i = 1; i <= address.getMaxAddressLineIndex(); ++i) {
            location += address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex())
                location += ", ";
        }
        return location;
    }

    /**
     * Replaces the label and both coordinates from the same Address in one call; the label is the
     * full comma-joined line list.
     */
    public void setLocation(Address address) {
        setLocationLabel(getLocationString(address));
        setLatitude(address.getLatitude());
        setLongitude(address.getLongitude());
    }

    /**
     * Unset if either coordinate still holds the sentinel. A real position of (0, 0) therefore
     * counts as set.
     */
    public boolean isLocationSet() {
        if (getLatitude() == Double.MAX_VALUE)
            return false;
        if (getLongitude() == Double.MAX_VALUE)
            return false;
        return true;
    }

    public void setAutomaticWaterBudget(boolean automaticWaterBudget) {
        this.automaticWaterBudget = automaticWaterBudget;
    }

    public boolean isUsingAutomaticWaterBudget() {
        return automaticWaterBudget;
    }

    public PowerSourceType getPowerSourceType() {
        return powerSourceType;
    }

    public void setPowerSourceType(PowerSourceType powerSourceType) {
        this.powerSourceType = powerSourceType;
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    public boolean isWintered() {
        return wintered;
    }

    public void setWintered(boolean wintered) {
        this.wintered = wintered;
    }

    public WinteringType getWinteringType() {
        return winteringType;
    }

    public void setWinteringType(WinteringType winteringType) {
        this.winteringType = winteringType;
    }

    public boolean isFrostFreeEnabled() {
        return isFrostFreeEnabled;
    }

    public void setFrostFreeEnabled(boolean frostFreeEnabled) {
        isFrostFreeEnabled = frostFreeEnabled;
    }

    public boolean isWaitingForStatusUpdate() {
        return waitingForStatusUpdate;
    }

    public void setWaitingForStatusUpdate(boolean newState) {
        waitingForStatusUpdate = newState;
    }

    public void setAgriculturalModuleGroupMasterValve(boolean isSet) {
        isAgriculturalModuleGroupMasterValve = isSet;
    }

    public boolean isAgriculturalModuleGroupMasterValve() {
        return isAgriculturalModuleGroupMasterValve;
    }

    /**
     * Both timestamps are turned into milliseconds by WFBLUtils.getDateMillis. Equal values count
     * as sent, so the data is sent once the send time is at or after the last update.
     */
    public boolean hasBeenSent() {
        long lastUpdatedAt = WFBLUtils.getDateMillis(updatedAt);
        long lastSentAt = WFBLUtils.getDateMillis(sentAt);
        return (lastSentAt >= lastUpdatedAt);
    }

    /**
     * Most fields go through the target's setters, so an mRssi outside 0..4 (possible after
     * jsonDecode) leaves the target's RSSI as it was. justCreated and the alarm flag are not
     * copied.
     */
    public void copyFieldsTo(GeneralData gd) {
        gd.setName(mName);
        gd.setSsidInstall(mSsidInstall);
        gd.setParentSN(mParentSN);
        gd.setParentMajorVSoft(mParentMajorVSoft);
        gd.setBatteryVoltage(mBatteryVoltage);
        gd.setDateHeureCourante(mDateHeureCourante);
        gd.setWebSrv(mWebSrv);
        gd.setWebURL(mWebURL);
        gd.setWebGID(mWebGID);
        gd.setWebSite(mWebSite);
        gd.setBluetoothKey(mBluetoothKey);
        gd.setRssi(mRssi);
        gd.setLocationLabel(locationLabel);
        gd.setLatitude(latitude);
        gd.setLongitude(longitude);
        gd.setUpdatedAt(updatedAt);
        gd.setSentAt(sentAt);
        gd.setSeenAt(seenAt);
        gd.setAutomaticWaterBudget(automaticWaterBudget);
        gd.setPowerMode(powerMode);
        gd.setPowerState(powerState);
        gd.setProgrammingUpdatedAt(programmingUpdatedAt);
        gd.setProgrammingSentAt(programmingSentAt);
        gd.setWintered(wintered);
        gd.setWinteringType(winteringType);
        gd.setFrostFreeEnabled(isFrostFreeEnabled);
        gd.setPowerSourceType(powerSourceType);
        gd.setWaitingForStatusUpdate(waitingForStatusUpdate);
        gd.setAgriculturalModuleGroupMasterValve(isAgriculturalModuleGroupMasterValve);
        gd.backwashDuration = backwashDuration;
    }

    /**
     * Writes every local key in turn. If a put throws JSONException, the keys after it are skipped
     * and the exception is swallowed, leaving a partly filled object.
     */
    public void jsonEncode(JSONObject jsonSrc) {
        try {
            jsonSrc.put(JSON_CTES_UPDATED_AT, updatedAt);
            jsonSrc.put(JSON_CTES_SENT_AT, sentAt);
            jsonSrc.put(JSON_CTES_PROGRAMMING_UPDATED_AT, programmingUpdatedAt);
            jsonSrc.put(JSON_CTES_PROGRAMMING_SENT_AT, programmingSentAt);
            jsonSrc.put(JSON_CTES_LOCATIONLABEL, locationLabel);
            // The coordinates stay finite even when unset, so put accepts them and MAX_VALUE is
            // written as a number.
            jsonSrc.put(JSON_CTES_LATITUDE, latitude);
            jsonSrc.put(JSON_CTES_LONGITUDE, longitude);
            jsonSrc.put(JSON_CTES_G_NAME, mName);
            jsonSrc.put(JSON_CTES_SSIDINSTALL, mSsidInstall);
            jsonSrc.put(JSON_CTES_PARENTSN, mParentSN);
            jsonSrc.put(JSON_CTES_PARENTMJORVSOFT, mParentMajorVSoft);
            // JSONObject.NULL keeps the key present with a null value, which jsonDecode's isNull
            // maps back to a null voltage.
            jsonSrc.put(JSON_CTES_BATTERY_VOLTAGE, mBatteryVoltage != null ? mBatteryVoltage : JSONObject.NULL);
            jsonSrc.put(JSON_CTES_POWER_STATE, powerState);
            jsonSrc.put(JSON_CTES_SEEN_AT, seenAt);
            jsonSrc.put(JSON_CTES_WEBSRV, mWebSrv);
            jsonSrc.put(JSON_CTES_WEBURL, mWebURL);
            jsonSrc.put(JSON_CTES_WEBGID, mWebGID);
            jsonSrc.put(JSON_CTES_WEBSITE, mWebSite);
            jsonSrc.put(JSON_CTES_BLUETOOTHKEY, mBluetoothKey);
            jsonSrc.put(JSON_CTES_RSSI, mRssi);
            jsonSrc.put(JSON_CTES_JUSTCREATED, justCreated);
            jsonSrc.put(JSON_CTES_AUTOMATIC_WATER_BUDGET, automaticWaterBudget);
            jsonSrc.put(JSON_CTES_WINTERING_STATE, wintered);
            jsonSrc.put(JSON_CTES_WINTERING_TYPE, winteringType != null ? winteringType.getStringValue() : null);
            jsonSrc.put(JSON_CTES_FROST_FREE_ENABLED, isFrostFreeEnabled);
            // Written as the integer code, so tripleA becomes 2 and undefined becomes 255.
            jsonSrc.put(JSON_CTES_POWER_SOURCE_TYPE, powerSourceType.getIntValue());
            jsonSrc.put(JSON_CTES_WAITING_FOR_STATUS_UPDATE, waitingForStatusUpdate);
            jsonSrc.put(JSON_CTES_MASTER_VALVE, isAgriculturalModuleGroupMasterValve);
            jsonSrc.put(JSON_CTES_BACKWASH_DURATION, backwashDuration);

        } catch (JSONException e) {
        }
    }

    /**
     * Web form with a subset of fields under the web key names. It writes no timestamps, location
     * or parent data, and leaves out powerSourceType while it is undefined.
     */
    public void jsonIJCEncode(JSONObject jsonSrc) {
        try {
            jsonSrc.put(JSON_CTES_WEB_NAME, mName);
            jsonSrc.put(JSON_CTES_WEB_BATTERY_VOLTAGE, mBatteryVoltage != null ? mBatteryVoltage : JSONObject.NULL);
            jsonSrc.put(JSON_CTES_WEB_POWER_STATE, powerState);
            jsonSrc.put(JSON_CTES_WEB_BLUETOOTHKEY, mBluetoothKey);
            jsonSrc.put(JSON_CTES_WEB_RSSI, mRssi);
            jsonSrc.put(JSON_CTES_FROST_FREE_ENABLED, isFrostFreeEnabled);
            if (powerSourceType != PowerSourceType.undefined)
                jsonSrc.put(JSON_CTES_POWER_SOURCE_TYPE, powerSourceType.getIntValue());
            jsonSrc.put(JSON_CTES_BACKWASH_DURATION, backwashDuration);
        } catch (JSONException e) {
        }
    }

    /**
     * Optional keys use opt* defaults, but getString/getInt throw when the name, SSID, parent,
     * websrv, URL, GID, site, Bluetooth key, RSSI or address key is missing. The catch swallows
     * that, so decoding stops there: fields read earlier are updated and later ones keep their old
     * values. For example, without "websrv", mWebSrv and every field below it stay unchanged.
     */
    public void jsonDecode(JSONObject jsonSrc) {
        try {
            updatedAt = jsonSrc.optString(JSON_CTES_UPDATED_AT);
            sentAt = jsonSrc.optString(JSON_CTES_SENT_AT);
            programmingUpdatedAt = jsonSrc.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
            programmingSentAt = jsonSrc.optString(JSON_CTES_PROGRAMMING_SENT_AT);
            mName = jsonSrc.getString(JSON_CTES_G_NAME);
            mSsidInstall = jsonSrc.getString(JSON_CTES_SSIDINSTALL);
            mParentSN = jsonSrc.getString(JSON_CTES_PARENTSN);
            mParentMajorVSoft = jsonSrc.getInt(JSON_CTES_PARENTMJORVSOFT);
            // isNull is true for a missing key or JSON null, giving a null voltage. Otherwise
            // optInt is used, so a non-numeric value becomes 0.
            mBatteryVoltage = jsonSrc.isNull(JSON_CTES_BATTERY_VOLTAGE) ? null : jsonSrc.optInt(JSON_CTES_BATTERY_VOLTAGE);
            powerState = jsonSrc.optInt(JSON_CTES_POWER_STATE, 0);
            seenAt = jsonSrc.optString(JSON_CTES_SEEN_AT);
            mWebSrv = jsonSrc.getInt(JSON_CTES_WEBSRV);
            mWebURL = jsonSrc.getString(JSON_CTES_WEBURL);
            mWebGID = jsonSrc.getString(JSON_CTES_WEBGID);
            mWebSite = jsonSrc.getString(JSON_CTES_WEBSITE);
            mBluetoothKey = jsonSrc.getInt(JSON_CTES_BLUETOOTHKEY);
            // Assigned directly, bypassing setRssi's 0..4 check.
            mRssi = jsonSrc.getInt(JSON_CTES_RSSI);
            locationLabel = jsonSrc.getString(JSON_CTES_LOCATIONLABEL);
            // A missing coordinate falls back to the unset sentinel, so isLocationSet reports
            // false.
            latitude = jsonSrc.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
            longitude = jsonSrc.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
            automaticWaterBudget = jsonSrc.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
            justCreated = jsonSrc.optBoolean(JSON_CTES_JUSTCREATED);
            wintered = jsonSrc.optBoolean(JSON_CTES_WINTERING_STATE);
            // isNull covers both a missing key and JSON null. An unrecognised string also ends as
            // null through fromStringValue.
            winteringType = jsonSrc.isNull(JSON_CTES_WINTERING_TYPE) ? null
                    : WinteringType.fromStringValue(jsonSrc.optString(JSON_CTES_WINTERING_TYPE));
            isFrostFreeEnabled = jsonSrc.optBoolean(JSON_CTES_FROST_FREE_ENABLED);
            // optInt defaults to 0, which matches no code, so a missing key yields undefined.
            powerSourceType = PowerSourceType.fromIntValue(jsonSrc.optInt(JSON_CTES_POWER_SOURCE_TYPE));
            waitingForStatusUpdate = jsonSrc.optBoolean(JSON_CTES_WAITING_FOR_STATUS_UPDATE);
            isAgriculturalModuleGroupMasterValve = jsonSrc.optBoolean(JSON_CTES_MASTER_VALVE, false);
            backwashDuration = jsonSrc.optInt(JSON_CTES_BACKWASH_DURATION, 0);
        } catch (JSONException e) {
        }
    }

    /**
     * Every read uses opt*, so nothing throws and each listed field is always overwritten: missing
     * strings become "", numbers 0 and booleans false. SSID, parent data, web server fields,
     * justCreated and power mode keep their current values.
     */
    public void jsonIJCDecode(JSONObject jsonSrc) {
        mName = jsonSrc.optString(JSON_CTES_WEB_NAME);
        mBatteryVoltage = jsonSrc.isNull(JSON_CTES_WEB_BATTERY_VOLTAGE) ? null : jsonSrc.optInt(JSON_CTES_WEB_BATTERY_VOLTAGE);
        powerState = jsonSrc.optInt(JSON_CTES_WEB_POWER_STATE, 0);
        mBluetoothKey = jsonSrc.optInt(JSON_CTES_WEB_BLUETOOTHKEY);
        // Timestamps and location are read under the local keys, which jsonIJCEncode does not
        // write.
        updatedAt = jsonSrc.optString(JSON_CTES_UPDATED_AT);
        sentAt = jsonSrc.optString(JSON_CTES_SENT_AT);
        seenAt = jsonSrc.optString(JSON_CTES_SEEN_AT);
        programmingUpdatedAt = jsonSrc.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
        programmingSentAt = jsonSrc.optString(JSON_CTES_PROGRAMMING_SENT_AT);
        mRssi = jsonSrc.optInt(JSON_CTES_WEB_RSSI);
        locationLabel = jsonSrc.optString(JSON_CTES_LOCATIONLABEL);
        latitude = jsonSrc.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
        longitude = jsonSrc.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
        automaticWaterBudget = jsonSrc.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
        wintered = jsonSrc.optBoolean(JSON_CTES_WINTERING_STATE, false);
        winteringType = jsonSrc.isNull(JSON_CTES_WINTERING_TYPE) ? null
                : WinteringType.fromStringValue(jsonSrc.optString(JSON_CTES_WINTERING_TYPE));
        isFrostFreeEnabled = jsonSrc.optBoolean(JSON_CTES_FROST_FREE_ENABLED, false);
        powerSourceType = PowerSourceType.fromIntValue(jsonSrc.optInt(JSON_CTES_POWER_SOURCE_TYPE));
        waitingForStatusUpdate = jsonSrc.optBoolean(JSON_CTES_WAITING_FOR_STATUS_UPDATE);
        isAgriculturalModuleGroupMasterValve = jsonSrc.optBoolean(JSON_CTES_WEB_MASTER_VALVE, false);
        backwashDuration = jsonSrc.optInt(JSON_CTES_BACKWASH_DURATION, 0);

    }

    /**
     * Counts how many thresholds the raw value reaches. -85 passes -100 and -90 but not -80,
     * giving 2; -110 gives 0; -50 gives 4.
     */
    public static int RssiRawToLevel(int rssiRaw) {
        int i = 0;
        while (i < RSSILEVELS.length && rssiRaw >= RSSILEVELS[i])
            ++i;
        return i;
    }

    /**
     * A null newName counts as different because equals returns false.
     */
    public boolean isNameDifferent(String newName) {
        return !getName().equals(newName);
    }

    public int getPowerMode() {
        return powerMode;
    }

    public void setPowerMode(int powerMode) {
        this.powerMode = powerMode;
    }

    public int getPowerState() {
        return powerState;
    }

    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }

    /**
     * Power source kinds, each with a fixed integer code used in the JSON forms; undefined is
     * 0xFF.
     */
    public enum PowerSourceType {
        undefined(0xFF), nineVolts(0x01), tripleA(0x02), alternativeCurrent24V(0x03), directCurrent12V(0x04), directCurrent24V(0x05),
        solarPanel(0x06), lithium7V2(0x07), lead4V2(0x08), lithium3V6(0x09), alternativeCurrent220V(0x0A), lithiumSaft3V65(0x0B);

        private int intValue;

        PowerSourceType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        // overriding toString() method
        @Override
        public String toString() {
            // Labels are fixed strings except for undefined. It falls to the default branch and
            // reads a string resource through the App singleton, so it needs the application
            // instance to exist.
            switch (this) {
                case nineVolts:
                    return "9V";
                case tripleA:
                    return "AAA";
                case alternativeCurrent24V:
                    return "AC 24V";
                case directCurrent12V:
                    return "DC 12V";
                case directCurrent24V:
                    return "DC 24V";
                case solarPanel:
                    return "solarPanel";
                case lithium7V2:
                    return "Lithium 7.2V";
                case lead4V2:
                    return "Lead 4.2V";
                case lithium3V6:
                    return "Lithium 3.6V";
                case alternativeCurrent220V:
                    return "AC 220V";
                case lithiumSaft3V65:
                    return "Lithium 3.6V";
                default:
                    return App.getInstance().getResources().getString(R.string.undefined);
            }
        }

        /**
         * Linear search over all constants; any unknown code, including 0, returns undefined.
         */
        public static PowerSourceType fromIntValue(int intValue) {
            for (PowerSourceType type : PowerSourceType.values())
                if (type.intValue == intValue)
                    return type;
            return undefined;
        }

        /**
         * Only product code 178 has choices (nineVolts and tripleA). Any other code gets an empty
         * list.
         */
        public static ArrayList<PowerSourceType> getAvailableSourceTypes(int productTypeCode) {
            ArrayList<PowerSourceType> availableSourceTypes = new ArrayList<>();

            if (productTypeCode == 178) { // 0xB2
                availableSourceTypes.add(nineVolts);
                availableSourceTypes.add(tripleA);
            }

            return availableSourceTypes;
        }
    }

    /**
     * Wintering modes stored in JSON by their string value; null stands for no mode.
     */
    public enum WinteringType {
        /**
         * The constant ignore is stored as "ignored", so JSON carries the string value, not the
         * constant name.
         */
        full("full"), pH_redox("pH_redox"), ignore("ignored");

        String stringValue;

        WinteringType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        /**
         * Returns null for unknown or null input instead of a constant. For example, "ignore"
         * gives null because only "ignored" matches.
         */
        public static WinteringType fromStringValue(String stringValue) {
            for (WinteringType type : WinteringType.values())
                if (type.getStringValue().equals(stringValue))
                    return type;
            return null;
        }
    }
}
