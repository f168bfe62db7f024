/*
 * Holds, for one product, the channels it can be reached through and its stored network, radio and
 * cellular settings, and moves them to and from two JSON forms. Callers set the channel flags and
 * Bluetooth devices at run time, and isAccessible combines them. setBluetoothDevice keeps
 * mByBluetooth in step with the device. jsonEncode and jsonDecode use the capitalised keys of the
 * stored form. jsonIJCEncode and jsonIJCDecode use the web keys and carry only the IP address,
 * radio date, synchronisation flag and cellular fields. Both decoders overwrite only the keys
 * present, apart from the web synchronisation flag, so decoding merges into the object.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.bluetooth.BluetoothDevice;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a product is reached, and its network settings. The channel flags say which ways are open
 * right now: Bluetooth (directly, or through a parent's Bluetooth device), the local network at
 * getIPAddress, or the web server. They are run-time state and are not stored. The IP address has
 * no default: it is read from the controller (or the platform) or set by whoever runs the app.
 */
public class CommunicationData {

    /**
     * Keys of the stored form. Renaming one makes jsonDecode miss it in objects written earlier,
     * and the field then keeps its current value instead of failing.
     */
    private static final String JSON_CTES_IP_ADDRESS = "IPAddress";
    private static final String JSON_CTES_ADDRESS = "CommunicationAddress";
    private static final String JSON_CTES_LAST_RADIO_COMMUNICATION = "LastRadioCommunication";
    private static final String JSON_CTES_RADIO_ACTIONS = "RadioActions";
    private static final String JSON_CTES_WAITING_FOR_SYNCHRONISATION = "WaitingForSynchronisation";
    private static final String JSON_CTES_IP_AUTOMATIC = "IpAutomatic";
    private static final String JSON_CTES_SUBNET_MASK = "SubnetMask";
    private static final String JSON_CTES_ROUTER_IP_ADDRESS = "RouterIpAddress";
    private static final String JSON_CTES_DNS_AUTOMATIC = "DNSAutomatic";
    private static final String JSON_CTES_DNS_SERVER_1 = "DnsServer1";
    private static final String JSON_CTES_DNS_SERVER_2 = "DnsServer2";
    private static final String JSON_CTES_MCCMNC = "MCCMNC";
    private static final String JSON_CTES_CELLULAR_SIGNAL_QUALITY = "CellularSignalQuality";
    private static final String JSON_CTES_NETWORK_TYPE = "NetworkType";
    private static final String JSON_CTES_LORA_PAIRING_MODE = "LoraPairingMode";
    private static final String JSON_CTES_ACTIVE_MODEM = "ActiveModem";
    private static final String JSON_CTES_AUTOMATIC_APN = "AutomaticAPN";
    private static final String JSON_CTES_LORA_WAKE_UP_INTERVAL = "LoraWakeUpInterval";
    private static final String JSON_CTES_LORA_WAKE_UP_DURATION = "LoraWakeUpDuration";
    private static final String JSON_CTES_APN = "Apn";
    private static final String JSON_CTES_APN_USERNAME = "ApnUsername";
    private static final String JSON_CTES_APN_PASSWORD = "ApnPassword";
    private static final String JSON_CTES_WAKE_UP_TIMES = "WakeUpTimes";
    private static final String JSON_CTES_PHONE_NUMBER = "PhoneNumber";
    private static final String JSON_CTES_LORA_SCANNING_MODE = "LoraScanningMode";
    private static final String JSON_CTES_LORA_SCANNING_MODE_REMAINING_TIME = "LoraScanningModeRemainingTime";

    /**
     * Keys of the web form used by the IJC methods. They differ from the stored keys only in
     * letter case, and MCCMNC is spelt the same in both.
     */
    private static final String JSON_CTES_WEB_IP_ADDRESS = "ipAddress";
    private static final String JSON_CTES_WEB_LAST_RADIO_COMMUNICATION = "lastRadioCommunication";
    private static final String JSON_CTES_WEB_WAITING_FOR_SYNCHRONISATION = "waitingForSynchronisation";
    private static final String JSON_CTES_WEB_MCCMNC = "MCCMNC";
    private static final String JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY = "cellularSignalQuality";
    private static final String JSON_CTES_WEB_NETWORK_TYPE = "networkType";

    /**
     * The mode the product advertises over Bluetooth: N normal, I install, DFU firmware update.
     */
    public enum CommunicationMode {
        N, I, DFU
    }

    /**
     * Cellular network of a cellular product. intValue is the code the controller reports;
     * unknown codes read as undefined.
     */
    public enum NetworkType {
        /**
         * gsm holds code 0, so undefined uses 0xFF; a stored or reported 0 therefore decodes to
         * gsm, never to undefined.
         */
        gsm(0), lteM(1), nbIot(2), undefined(0xFF);

        private int intValue;

        NetworkType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Linear scan in declaration order: 2 gives nbIot, while 5 or a negative code falls
         * through to undefined.
         */
        public static NetworkType fromIntValue(int intValue) {
            for (NetworkType type : NetworkType.values())
                if (type.intValue == intValue)
                    return type;
            return undefined;
        }
    }

    /**
     * State of the controller's own Wi-Fi connection after a configuration is written. intValue is
     * the code the controller reports; unknown codes read as undefined.
     */
    public enum WifiState {
        /**
         * Unlike NetworkType, undefined here is code 0, so fromIntValue(0) and an unknown code
         * such as 7 both give undefined.
         */
        undefined(0), connectionAttempt(1), connectionSuccessful(2), invalidPassphrase(3), connectionFailed(4);

        private int intValue;

        WifiState(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public static WifiState fromIntValue(int intValue) {
            for (WifiState state : WifiState.values())
                if (state.intValue == intValue)
                    return state;
            return undefined;
        }
    }

    /**
     * Public and mutable, not written by either encoder; it starts in normal mode N until a caller
     * changes it.
     */
    public CommunicationMode communicationMode = CommunicationMode.N;

    /**
     * Channel state is never encoded, so a decoded object keeps whatever flags it had, which are
     * all false on a new one. mOnline is separate from the channel flags, and isAccessible does
     * not read it.
     */
    private boolean mOnline = false;
    private boolean mByBluetooth = false;
    private boolean mByNet = false;
    private boolean mByWebSrv = false;
    private boolean mByParent = false;
    /**
     * The own device and the parent's device are held apart; isAccessible accepts either one once
     * mByBluetooth is set.
     */
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothDevice mParentBluetoothDevice = null;

    /**
     * These setters turn null into an empty string, and jsonIJCEncode relies on that when it calls
     * isEmpty on the address and the radio date.
     */
    private String mIPAddress = "";
    private String mAddress = "";
    private String mLastRadioCommunication = "";
    /**
     * A non-empty list makes isCommunicating true. setRadioActions installs the caller's list
     * object itself, and addRadioAction then adds into that same list.
     */
    private ArrayList<String> mRadioActions = new ArrayList<>();
    private boolean mIsWaitingForSynchronisation = false;
    /**
     * Run-time only: neither encoder writes it and neither decoder reads it.
     */
    private WifiState mWifiStatus = WifiState.undefined;

    /**
     * Automatic addressing and DNS default to true; both flags are stored and are copied by
     * copyNetworkConfigurationTo with the manual values.
     */
    private boolean mIpAutomatic = true;
    private String mSubnetMask = "";
    private String mRouterIpAddress = "";
    private boolean mDNSAutomatic = true;
    private String mDnsServer1 = "";
    private String mDnsServer2 = "";

    /**
     * Starts at 0 until a caller or a decoder sets it; both JSON forms carry it as a plain
     * integer.
     */
    private int mMCCMNC = 0;
    /**
     * Signal quality as the modem reports it (0 to 31, 99 = unknown).
     */
    private int mCellularSignalQuality = 99;
    /**
     * Stored as its integer code, so an unknown code read back becomes undefined rather than an
     * error.
     */
    private NetworkType mNetworkType = NetworkType.undefined;
    private boolean mLoraPairingMode = false;
    private boolean mActiveModem = false;
    private boolean mAutomaticAPN = true;
    private int mLoraWakeUpInterval = 0;
    private int mLoraWakeUpDuration = 0;
    private String mApn = "";
    private String mApnUsername = "";
    private String mApnPassword = "";
    /**
     * jsonDecode clears and refills this same set instead of replacing it, so a reference taken
     * from getWakeUpTimes stays live across a decode.
     */
    private TreeSet<Integer> mWakeUpTimes = new TreeSet<>();
    private String mPhoneNumber = "";
    private boolean mLoraScanningMode = false;
    private int mLoraScanningModeRemainingTime = 0;

    /**
     * All defaults come from the field initialisers: no channel is open, and automatic IP, DNS and
     * APN are on.
     */
    public CommunicationData() {
    }

    /**
     * True while a change is on its way to the product: the platform waits for the product to
     * synchronise, or radio actions are pending for the next radio dialog.
     */
    public static boolean isCommunicating(Product product) {
        // Reads the fields directly. A product with no pending action and no waiting flag counts
        // as idle; a null product or a null communicationData throws a NullPointerException.
        return product.communicationData.mIsWaitingForSynchronisation || !product.communicationData.mRadioActions.isEmpty();
    }

    /* ---------------- channels ---------------- */

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline() {
        mOnline = true;
    }

    public void setOffLine() {
        mOnline = false;
    }

    /**
     * True when some channel is open: Bluetooth with a device (its own or its parent's), the local
     * network or the web server.
     */
    public boolean isAccessible() {
        // Bluetooth needs both the flag and a device. setByBluetooth(true) with neither device set
        // gives false unless the net or web flag is on. mByParent plays no part here.
        return (mByBluetooth && (mBluetoothDevice != null || mParentBluetoothDevice != null)) || mByNet || mByWebSrv;
    }

    public boolean isByBluetooth() {
        return mByBluetooth;
    }

    /**
     * Does not check for a device; setBluetoothDevice also writes this flag, so whichever of the
     * two runs last decides it.
     */
    public void setByBluetooth(boolean byBluetooth) {
        mByBluetooth = byBluetooth;
    }

    public boolean isByNet() {
        return mByNet;
    }

    public void setByNet(boolean byNet) {
        mByNet = byNet;
    }

    public boolean isByWebSrv() {
        return mByWebSrv;
    }

    public void setByWebSrv(boolean byWebSrv) {
        mByWebSrv = byWebSrv;
    }

    /**
     * True when the product is reached through its parent (relay or gateway).
     */
    public boolean isByParent() {
        return mByParent;
    }

    public void setByParent(boolean byParent) {
        mByParent = byParent;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * The product is reachable over Bluetooth exactly when a device is given.
     */
    public void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
        // Passing null closes the Bluetooth channel even if a parent device is set, because
        // isAccessible also needs mByBluetooth.
        mByBluetooth = device != null;
    }

    public BluetoothDevice getParentBluetoothDevice() {
        return mParentBluetoothDevice;
    }

    /**
     * Leaves mByBluetooth alone, so a parent device counts only once setByBluetooth or
     * setBluetoothDevice has set the flag.
     */
    public void setParentBluetoothDevice(BluetoothDevice device) {
        mParentBluetoothDevice = device;
    }

    public String getIPAddress() {
        return mIPAddress;
    }

    /**
     * host or host:port, put as is after "http://".
     */
    public void setIPAddress(String ipAddress) {
        // null becomes empty, which jsonIJCEncode treats as unknown and leaves out of the web
        // form.
        mIPAddress = ipAddress != null ? ipAddress : "";
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address != null ? address : "";
    }

    /* ---------------- radio ---------------- */

    public String getLastRadioCommunication() {
        return mLastRadioCommunication;
    }

    public void setLastRadioCommunication(String date) {
        mLastRadioCommunication = date != null ? date : "";
    }

    /**
     * Minutes since the last radio communication; with none recorded, minutes since 1970.
     */
    public long getDialogTimeIntervalInMin() {
        // Integer division truncates: 150000 ms since the last communication gives 2 minutes.
        return (System.currentTimeMillis() - WFBLUtils.getDateMillis(mLastRadioCommunication)) / 60000;
    }

    public ArrayList<String> getRadioActions() {
        return mRadioActions;
    }

    public void setRadioActions(ArrayList<String> radioActions) {
        mRadioActions = radioActions;
    }

    /**
     * An action already pending is not added twice.
     */
    public void addRadioAction(String action) {
        // contains compares with equals, so duplicates are found by text, and the list keeps
        // insertion order. setRadioActions and jsonDecode can still bring in repeats, since they
        // add without this check.
        if (!mRadioActions.contains(action))
            mRadioActions.add(action);
    }

    public boolean isWaitingForSynchronisation() {
        return mIsWaitingForSynchronisation;
    }

    public void setIsWaitingForSynchronisation(boolean waiting) {
        mIsWaitingForSynchronisation = waiting;
    }

    public WifiState getWifiStatus() {
        return mWifiStatus;
    }

    public void setWifiStatus(WifiState wifiStatus) {
        mWifiStatus = wifiStatus;
    }

    /* ---------------- network configuration ---------------- */

    public boolean isIpAutomatic() {
        return mIpAutomatic;
    }

    public void setIpAutomatic(boolean ipAutomatic) {
        mIpAutomatic = ipAutomatic;
    }

    public String getSubnetMask() {
        return mSubnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        mSubnetMask = subnetMask != null ? subnetMask : "";
    }

    public String getRouterIpAddress() {
        return mRouterIpAddress;
    }

    public void setRouterIpAddress(String routerIpAddress) {
        mRouterIpAddress = routerIpAddress != null ? routerIpAddress : "";
    }

    public boolean isDNSAutomatic() {
        return mDNSAutomatic;
    }

    public void setDNSAutomatic(boolean dnsAutomatic) {
        mDNSAutomatic = dnsAutomatic;
    }

    public String getDnsServer1() {
        return mDnsServer1;
    }

    public void setDnsServer1(String dnsServer) {
        mDnsServer1 = dnsServer != null ? dnsServer : "";
    }

    public String getDnsServer2() {
        return mDnsServer2;
    }

    public void setDnsServer2(String dnsServer) {
        mDnsServer2 = dnsServer != null ? dnsServer : "";
    }

    /**
     * Copies the settings written by writeNetworkConfiguration: addressing, mask, router and DNS.
     */
    public void copyNetworkConfigurationTo(CommunicationData target) {
        // Only these seven fields are copied; the target's channel flags, radio, cellular and LoRa
        // state stay as they were. mIPAddress is part of the set, so the copy also moves the
        // address of the local network channel.
        target.mIpAutomatic = mIpAutomatic;
        target.mIPAddress = mIPAddress;
        target.mSubnetMask = mSubnetMask;
        target.mRouterIpAddress = mRouterIpAddress;
        target.mDNSAutomatic = mDNSAutomatic;
        target.mDnsServer1 = mDnsServer1;
        target.mDnsServer2 = mDnsServer2;
    }

    /* ---------------- cellular ---------------- */

    public int getMCCMNC() {
        return mMCCMNC;
    }

    public void setMCCMNC(int mccmnc) {
        mMCCMNC = mccmnc;
    }

    public int getCellularSignalQuality() {
        return mCellularSignalQuality;
    }

    public void setCellularSignalQuality(int cellularSignalQuality) {
        mCellularSignalQuality = cellularSignalQuality;
    }

    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(NetworkType networkType) {
        mNetworkType = networkType;
    }

    public boolean isLoraPairingMode() {
        return mLoraPairingMode;
    }

    public void setLoraPairingMode(boolean loraPairingMode) {
        mLoraPairingMode = loraPairingMode;
    }

    public boolean isActiveModem() {
        return mActiveModem;
    }

    public void setActiveModem(boolean activeModem) {
        mActiveModem = activeModem;
    }

    public boolean isAutomaticAPN() {
        return mAutomaticAPN;
    }

    public void setAutomaticAPN(boolean automaticAPN) {
        mAutomaticAPN = automaticAPN;
    }

    public int getLoraWakeUpInterval() {
        return mLoraWakeUpInterval;
    }

    public void setLoraWakeUpInterval(int interval) {
        mLoraWakeUpInterval = interval;
    }

    public int getLoraWakeUpDuration() {
        return mLoraWakeUpDuration;
    }

    public void setLoraWakeUpDuration(int duration) {
        mLoraWakeUpDuration = duration;
    }

    public String getApn() {
        return mApn;
    }

    public void setApn(String apn) {
        mApn = apn;
    }

    public String getApnUsername() {
        return mApnUsername;
    }

    public void setApnUsername(String apnUsername) {
        mApnUsername = apnUsername;
    }

    public String getApnPassword() {
        return mApnPassword;
    }

    public void setApnPassword(String apnPassword) {
        mApnPassword = apnPassword;
    }

    /**
     * The modem wake-up times, sorted and without repeats. Callers fill the returned set in place.
     */
    public TreeSet<Integer> getWakeUpTimes() {
        return mWakeUpTimes;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public boolean isLoraScanningMode() {
        return mLoraScanningMode;
    }

    public void setLoraScanningMode(boolean loraScanningMode) {
        mLoraScanningMode = loraScanningMode;
    }

    public int getLoraScanningModeRemainingTime() {
        return mLoraScanningModeRemainingTime;
    }

    public void setLoraScanningModeRemainingTime(int remainingTime) {
        mLoraScanningModeRemainingTime = remainingTime;
    }

    /* ---------------- JSON ---------------- */

    /**
     * Writes the stored form into the product's object. Channel flags, Bluetooth devices, mode
     * and Wi-Fi state are run-time only and are left out.
     */
    public void jsonEncode(JSONObject json) {
        try {
            // One try covers all the puts, so an exception on one key stops the keys after it from
            // being written.
            json.put(JSON_CTES_IP_ADDRESS, mIPAddress);
            json.put(JSON_CTES_ADDRESS, mAddress);
            json.put(JSON_CTES_LAST_RADIO_COMMUNICATION, mLastRadioCommunication);
            json.put(JSON_CTES_RADIO_ACTIONS, new JSONArray(mRadioActions));
            json.put(JSON_CTES_WAITING_FOR_SYNCHRONISATION, mIsWaitingForSynchronisation);
            json.put(JSON_CTES_IP_AUTOMATIC, mIpAutomatic);
            json.put(JSON_CTES_SUBNET_MASK, mSubnetMask);
            json.put(JSON_CTES_ROUTER_IP_ADDRESS, mRouterIpAddress);
            json.put(JSON_CTES_DNS_AUTOMATIC, mDNSAutomatic);
            json.put(JSON_CTES_DNS_SERVER_1, mDnsServer1);
            json.put(JSON_CTES_DNS_SERVER_2, mDnsServer2);
            json.put(JSON_CTES_MCCMNC, mMCCMNC);
            json.put(JSON_CTES_CELLULAR_SIGNAL_QUALITY, mCellularSignalQuality);
            // The type is stored as its code, e.g. lteM as 1, which jsonDecode turns back with
            // fromIntValue.
            json.put(JSON_CTES_NETWORK_TYPE, mNetworkType.getIntValue());
            json.put(JSON_CTES_LORA_PAIRING_MODE, mLoraPairingMode);
            json.put(JSON_CTES_ACTIVE_MODEM, mActiveModem);
            json.put(JSON_CTES_AUTOMATIC_APN, mAutomaticAPN);
            json.put(JSON_CTES_LORA_WAKE_UP_INTERVAL, mLoraWakeUpInterval);
            json.put(JSON_CTES_LORA_WAKE_UP_DURATION, mLoraWakeUpDuration);
            json.put(JSON_CTES_APN, mApn);
            json.put(JSON_CTES_APN_USERNAME, mApnUsername);
            json.put(JSON_CTES_APN_PASSWORD, mApnPassword);
            json.put(JSON_CTES_WAKE_UP_TIMES, new JSONArray(mWakeUpTimes));
            json.put(JSON_CTES_PHONE_NUMBER, mPhoneNumber);
            json.put(JSON_CTES_LORA_SCANNING_MODE, mLoraScanningMode);
            json.put(JSON_CTES_LORA_SCANNING_MODE_REMAINING_TIME, mLoraScanningModeRemainingTime);
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the stored form. A missing key keeps the current value.
     */
    public void jsonDecode(JSONObject json) {
        mIPAddress = json.optString(JSON_CTES_IP_ADDRESS, mIPAddress);
        mAddress = json.optString(JSON_CTES_ADDRESS, mAddress);
        mLastRadioCommunication = json.optString(JSON_CTES_LAST_RADIO_COMMUNICATION, mLastRadioCommunication);
        // The radio action list is replaced as a whole when the array is present. An absent array
        // keeps the pending list, and an empty array clears it.
        JSONArray radioActions = json.optJSONArray(JSON_CTES_RADIO_ACTIONS);
        if (radioActions != null) {
            mRadioActions = new ArrayList<>();
            for (int i = 0; i < radioActions.length(); i++)
                mRadioActions.add(radioActions.optString(i));
        }
        mIsWaitingForSynchronisation = json.optBoolean(JSON_CTES_WAITING_FOR_SYNCHRONISATION, mIsWaitingForSynchronisation);
        mIpAutomatic = json.optBoolean(JSON_CTES_IP_AUTOMATIC, mIpAutomatic);
        mSubnetMask = json.optString(JSON_CTES_SUBNET_MASK, mSubnetMask);
        mRouterIpAddress = json.optString(JSON_CTES_ROUTER_IP_ADDRESS, mRouterIpAddress);
        mDNSAutomatic = json.optBoolean(JSON_CTES_DNS_AUTOMATIC, mDNSAutomatic);
        mDnsServer1 = json.optString(JSON_CTES_DNS_SERVER_1, mDnsServer1);
        mDnsServer2 = json.optString(JSON_CTES_DNS_SERVER_2, mDnsServer2);
        mMCCMNC = json.optInt(JSON_CTES_MCCMNC, mMCCMNC);
        mCellularSignalQuality = json.optInt(JSON_CTES_CELLULAR_SIGNAL_QUALITY, mCellularSignalQuality);
        // The fallback is the current code, so a missing key maps the current type back to itself;
        // a stored 2 gives nbIot.
        mNetworkType = NetworkType.fromIntValue(json.optInt(JSON_CTES_NETWORK_TYPE, mNetworkType.getIntValue()));
        mLoraPairingMode = json.optBoolean(JSON_CTES_LORA_PAIRING_MODE, mLoraPairingMode);
        mActiveModem = json.optBoolean(JSON_CTES_ACTIVE_MODEM, mActiveModem);
        mAutomaticAPN = json.optBoolean(JSON_CTES_AUTOMATIC_APN, mAutomaticAPN);
        mLoraWakeUpInterval = json.optInt(JSON_CTES_LORA_WAKE_UP_INTERVAL, mLoraWakeUpInterval);
        mLoraWakeUpDuration = json.optInt(JSON_CTES_LORA_WAKE_UP_DURATION, mLoraWakeUpDuration);
        mApn = json.optString(JSON_CTES_APN, mApn);
        mApnUsername = json.optString(JSON_CTES_APN_USERNAME, mApnUsername);
        mApnPassword = json.optString(JSON_CTES_APN_PASSWORD, mApnPassword);
        // The set is cleared and refilled in place, and repeated values collapse: [360, 60, 360]
        // becomes {60, 360}.
        JSONArray wakeUpTimes = json.optJSONArray(JSON_CTES_WAKE_UP_TIMES);
        if (wakeUpTimes != null) {
            mWakeUpTimes.clear();
            for (int i = 0; i < wakeUpTimes.length(); i++)
                mWakeUpTimes.add(wakeUpTimes.optInt(i));
        }
        mPhoneNumber = json.optString(JSON_CTES_PHONE_NUMBER, mPhoneNumber);
        mLoraScanningMode = json.optBoolean(JSON_CTES_LORA_SCANNING_MODE, mLoraScanningMode);
        mLoraScanningModeRemainingTime = json.optInt(JSON_CTES_LORA_SCANNING_MODE_REMAINING_TIME, mLoraScanningModeRemainingTime);
    }

    /**
     * Web form: what the phone learnt from the controller. An empty IP address or radio date is
     * left out.
     */
    public void jsonIJCEncode(JSONObject json) {
        try {
            // Empty address and date are skipped, so the web form has no blank strings for these
            // two. The cellular fields are always written, including defaults 0, 99 and 255 for
            // undefined.
            if (!mIPAddress.isEmpty())
                json.put(JSON_CTES_WEB_IP_ADDRESS, mIPAddress);
            if (!mLastRadioCommunication.isEmpty())
                json.put(JSON_CTES_WEB_LAST_RADIO_COMMUNICATION, mLastRadioCommunication);
            json.put(JSON_CTES_WEB_MCCMNC, mMCCMNC);
            json.put(JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY, mCellularSignalQuality);
            json.put(JSON_CTES_WEB_NETWORK_TYPE, mNetworkType.getIntValue());
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the web form of a module. A missing key keeps the current value, except the
     * synchronisation flag, which the platform always decides: absent means not waiting.
     */
    public void jsonIJCDecode(JSONObject json) {
        // isNull is true for a missing key and for an explicit JSON null, so neither case
        // overwrites the address or the date.
        if (!json.isNull(JSON_CTES_WEB_IP_ADDRESS))
            mIPAddress = json.optString(JSON_CTES_WEB_IP_ADDRESS, mIPAddress);
        if (!json.isNull(JSON_CTES_WEB_LAST_RADIO_COMMUNICATION))
            mLastRadioCommunication = json.optString(JSON_CTES_WEB_LAST_RADIO_COMMUNICATION, mLastRadioCommunication);
        // Every web decode therefore resets the flag when the key is absent, and isCommunicating
        // then depends on the radio actions alone.
        mIsWaitingForSynchronisation = json.optBoolean(JSON_CTES_WEB_WAITING_FOR_SYNCHRONISATION, false);
        mMCCMNC = json.optInt(JSON_CTES_WEB_MCCMNC, mMCCMNC);
        mCellularSignalQuality = json.optInt(JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY, mCellularSignalQuality);
        mNetworkType = NetworkType.fromIntValue(json.optInt(JSON_CTES_WEB_NETWORK_TYPE, mNetworkType.getIntValue()));
    }
}
