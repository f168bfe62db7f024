/*
 * Answers come from the public fields a test sets and from earlier frames. Written programs, lines
 * and pool programs are stored and echoed back but never run, so outputs are switched only by
 * manual commands, the lighting stop, pool program modes and factory reset. A timed run is found
 * ended only when outputsState next builds a status, judged on SystemClock's elapsed clock. The
 * frame entry points endSession, onWrite and answer are synchronized, but the public fields are
 * read and written without a lock.
 */
package standin.ble;

import android.os.SystemClock;

import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.requesters.BluetoothSweelerRobotRequester;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for a pool or garden controller (pump, lighting, watering, sensor, relay controller,
 * robot cleaner) that the app reaches over Bluetooth LE.
 *
 * It keeps the controller's state (identity, Bluetooth key, install / DFU / production modes,
 * clock, configuration, outputs, inputs, calibration, network settings, radio pairing, relay and
 * ipX inventories) and answers each request frame from that state, in the frame layout of
 * fr.welmevio.connectedpool.com.ble.FrameManager:
 *   request [command][version][key: 4][length: 2][JSON], answer [command|0x80][result][length: 2][JSON].
 * answer(byte[]) takes one whole request frame and returns the answer frame; onWrite(byte[]) takes
 * the pieces a GATT client writes and returns the answers of the frames they complete.
 * ControllerGattPeer plugs it into a GATT connection.
 *
 * Frames that change the controller are refused with RESULT_KEY_CHANGED (and the controller's
 * key) until a frame of the session (one connection, see endSession) has carried its key, unless
 * it is in install mode or its key is 0.
 * Frames other than identification and installation are refused with RESULT_PROTOCOL_CHANGED (and
 * its software version) when the version sent is neither 0 nor its own major version. LoRa frames
 * get RESULT_RADIO_BUSY while radioBusyAnswers is above 0.
 */
public class ControllerStandIn {

    /** The state of one output. */
    public static class OutputState {
        public int state;             // 0 off, 1 on
        public int origin;            // 0 none, 1 program, 2 manual
        public int program = -1;      // program run, -1 none
        public int manualType;        // 0 none, 1 manual, 3 boost
        public int pauseDays;
        public int mode;              // 0 off, 1 on, 2 auto
        long endMillis;               // end of the current run, 0 = no end

        int remainingSeconds(long now) {
            if (state == 0 || endMillis == 0)
                return 0;
            return (int) Math.max(0, (endMillis - now + 999) / 1000);
        }
    }

    /** The state of one input. */
    public static class InputState {
        public JSONObject config;
        public Double lowThreshold;
        public Double highThreshold;
        public int rawValue;
        public int dataCount;
        public JSONArray actions;
        public final ArrayList<Integer> calibrationPoints = new ArrayList<Integer>();
        public final ArrayList<Integer> busSensorValues = new ArrayList<Integer>();
        public boolean[][] alerts = new boolean[0][3];   // per output: low, high, leak
        public boolean preFeeding;
    }

    // identity
    public int type;
    public String serialNumber;
    public String name;
    public String software = "6.3.0";
    public String hardware = "1.0.0";
    public String bleAddress = "";
    public String wifiAddress = "";
    public String uuid = "";
    public String installSsid = "";
    // name advertised by the bootloader, e.g. "DFU-LRPG"
    public String dfuName = "";

    // modes and security
    public int bluetoothKey = 0;
    public boolean installMode = false;
    public boolean dfuMode = false;
    public boolean productionMode = false;
    public boolean clockSet = false;
    public long clockOffsetMillis = 0;
    public String selectedSerialNumber = null;
    public boolean sessionAuthenticated = false;

    // status
    public int batteryVoltage = -1;
    public int rssi = 4;
    public int powerState = -1;
    public int mccmnc = -1;
    public int cellularSignalQuality = -1;
    public int networkType = -1;
    public int offState = 0;
    public boolean sensorAlert = false;
    public boolean misting = false;
    public int mistingState = 0;
    public int maxDailyTemperature = 127;
    public boolean frostFree = false;
    public final ArrayList<Integer> valveAnomalies = new ArrayList<Integer>();
    public String dialogTime = "";
    public final ArrayList<String> radioActions = new ArrayList<String>();
    public int powerSourceType = -1;
    public int sensorPreFeedDelay = 60;

    // configuration, stored in the JSON forms the app writes
    public final OutputState[] outputs;
    public final JSONObject[] outputConfigs;
    public JSONArray programs = null;
    public int programCount = 4;
    public JSONArray lines = null;
    public JSONArray agriculturalPrograms = null;
    public JSONObject mistingConfig = null;
    public int tempoMasterValve = 0;
    public int programmationType = 0;
    public int calendarDayOffDay = 0;
    public int calendarDayOffMonth = 0;
    public int[] monthWaterBudget = null;
    public JSONArray poolPrograms = null;
    // robot cleaner (ipX type 2): cleaning program (1 floor, 2 walls, 3 both, 4 cycling), minutes
    public int robotProgram = 0;
    public int robotDuration = 0;
    public final InputState[] inputs;

    // network
    public final ArrayList<String[]> visibleHotspots = new ArrayList<String[]>();   // {ssid, security[, passphrase]}
    public String wifiSsid = "";
    public String wifiPassword = "";
    public boolean ipAutomatic = true;
    public String ipAddress = "";
    public String subnetMask = "";
    public String routerAddress = "";
    public boolean dnsAutomatic = true;
    public String dnsServer1 = "";
    public String dnsServer2 = "";
    public int webSrv = 0;
    public String webURL = "";
    public String webSite = "";
    public String webGID = "";

    // cellular
    public boolean cellular = false;
    public int powerMode = 0;
    public boolean loraPairingMode = false;
    public boolean activeModem = false;
    public boolean automaticApn = true;
    public int loraWakeUpInterval = 0;
    public int loraWakeUpDuration = 0;
    public String apn = "";
    public String apnUsername = "";
    public String apnPassword = "";
    public final ArrayList<Integer> wakeUpTimes = new ArrayList<Integer>();
    public String phoneNumber = "";

    // radio
    public String parentSerialNumber = "";
    public int radioBusyAnswers = 0;
    public int loraRssi = 3;
    public boolean loRaWANActive = false;
    public String loRaWANDevEUI = "0000000000000000";
    public String loRaWANHwEUI = "";
    public String loRaWANAppEUI = "";
    public String loRaWANAppKey = "";
    public String loRaWANAppSKey = "";
    public String loRaWANNwkSKey = "";
    public String loRaWANDevAddress = "";

    // relay inventory: serial number -> {name, dialogTime, batteryVoltage}; products in radio range
    public final LinkedHashMap<String, Object[]> associatedDevices = new LinkedHashMap<String, Object[]>();
    public final LinkedHashMap<String, String> productsInRange = new LinkedHashMap<String, String>();

    // ipX modules {name, type, MAC address}; the address stays 000000000000 until the module is reached
    public final ArrayList<Object[]> ipxModules = new ArrayList<Object[]>();
    // ipX modules the controller can reach: name -> MAC address
    public final LinkedHashMap<String, String> ipxInRange = new LinkedHashMap<String, String>();

    // frames received and answered, oldest first
    public final ArrayList<byte[]> receivedFrames = new ArrayList<byte[]>();

    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

    public ControllerStandIn(int type, String serialNumber, String name, int nbOut, int nbIn) {
        this.type = type;
        this.serialNumber = serialNumber;
        this.name = name;
        outputs = new OutputState[nbOut];
        outputConfigs = new JSONObject[nbOut];
        for (int i = 0; i < nbOut; i++) {
            outputs[i] = new OutputState();
            outputConfigs[i] = new JSONObject();
        }
        inputs = new InputState[nbIn];
        for (int i = 0; i < nbIn; i++) {
            inputs[i] = new InputState();
            inputs[i].alerts = new boolean[Math.max(1, nbOut)][3];
        }
    }

    /* ============================ advertising ============================ */

    /**
     * The name advertised: in DFU mode the bootloader's name, otherwise the name followed by I
     * (install mode) or N; an ipX module (type 253) advertises its name alone.
     */
    public String advertisedName() {
        if (dfuMode)
            return dfuName;
        return name + (type == 253 ? "" : installMode ? "I" : "N");
    }

    /**
     * A scan record as the controller advertises it: its name, its 128-bit service UUID (the
     * legacy DFU service in DFU mode) and manufacturer data carrying the serial number in bytes
     * 2 to 8 and the type in byte 10. An ipX module (type 253) of software 2 or later also
     * carries its battery level in byte 8 and the mark 0x31 of its firmware in byte 16.
     */
    public byte[] scanRecord(UUID serviceUuid) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = advertisedName().getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);

        UUID advertised = dfuMode ? UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123") : serviceUuid;
        record.write(17);
        record.write(0x07);
        long lsb = advertised.getLeastSignificantBits();
        long msb = advertised.getMostSignificantBits();
        for (int i = 0; i < 8; i++)
            record.write((int) (lsb >> (8 * i)));
        for (int i = 0; i < 8; i++)
            record.write((int) (msb >> (8 * i)));

        boolean ipxV2 = type == 253 && majorVersion() >= 2;
        byte[] data = new byte[ipxV2 ? 18 : 11];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xFF;
        // the serial number is the type byte followed by 7 bytes
        for (int i = 0; i < 7; i++) {
            int start = 2 + 2 * i;
            data[2 + i] = start + 2 <= serialNumber.length() ? (byte) Integer.parseInt(serialNumber.substring(start, start + 2), 16) : 0;
        }
        data[10] = (byte) type;
        if (ipxV2) {
            data[8] = (byte) Math.max(0, batteryVoltage);
            data[16] = 0x31;
        }
        record.write(data.length + 1);
        record.write(0xFF);
        record.write(data, 0, data.length);
        return record.toByteArray();
    }

    /**
     * The state of the Wi-Fi connection to the network written last (CommunicationData.WifiState
     * codes): 0 none written, 2 connected, 3 wrong passphrase (for a network whose passphrase is
     * given), 4 network not in range.
     */
    public int wifiStatus() {
        if (wifiSsid.isEmpty())
            return 0;
        for (String[] hotspot : visibleHotspots)
            if (hotspot[0].equals(wifiSsid))
                return hotspot.length > 2 && !hotspot[2].equals(wifiPassword) ? 3 : 2;
        return 4;
    }

    /* ============================ frames ============================ */

    /**
     * The connection ended: pieces of an unfinished frame are dropped and the next session must
     * show the key again.
     */
    public synchronized void endSession() {
        mPending.reset();
        sessionAuthenticated = false;
        selectedSerialNumber = null;
    }

    /**
     * Gathers written pieces; each request frame they complete is answered.
     */
    public synchronized List<byte[]> onWrite(byte[] piece) {
        ArrayList<byte[]> answers = new ArrayList<byte[]>();
        mPending.write(piece, 0, piece.length);
        byte[] buffer = mPending.toByteArray();
        int length = FrameManager.requestLength(buffer, buffer.length);
        while (length > 0 && buffer.length >= length) {
            answers.add(answer(Arrays.copyOf(buffer, length)));
            buffer = Arrays.copyOfRange(buffer, length, buffer.length);
            length = FrameManager.requestLength(buffer, buffer.length);
        }
        mPending.reset();
        mPending.write(buffer, 0, buffer.length);
        return answers;
    }

    /**
     * Answers one whole request frame.
     */
    public synchronized byte[] answer(byte[] request) {
        receivedFrames.add(request);
        int command = request[0] & 0xFF;
        int version = request[1] & 0xFF;
        int key = ((request[2] & 0xFF) << 24) | ((request[3] & 0xFF) << 16) | ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
        JSONObject fields;
        try {
            int length = FrameManager.requestLength(request, request.length) - FrameManager.REQUEST_HEADER_LENGTH;
            fields = length > 0 ? new JSONObject(new String(request, FrameManager.REQUEST_HEADER_LENGTH, length, StandardCharsets.UTF_8)) : new JSONObject();
        } catch (JSONException | RuntimeException e) {
            return error(command, "bad frame");
        }

        try {
            if (version != 0 && version != majorVersion() && !isIdentificationOrInstallation(command))
                return FrameManager.buildAnswer(command, FrameManager.RESULT_PROTOCOL_CHANGED, informations("software", software));
            if (installMode || bluetoothKey == 0 || key == bluetoothKey)
                sessionAuthenticated = true;
            if (isWrite(command) && !sessionAuthenticated)
                return FrameManager.buildAnswer(command, FrameManager.RESULT_KEY_CHANGED, informations("bluetoothkey", bluetoothKey));
            if (isRadio(command) && radioBusyAnswers > 0) {
                radioBusyAnswers--;
                return FrameManager.buildAnswer(command, FrameManager.RESULT_RADIO_BUSY, new JSONObject());
            }
            JSONObject answer = handle(command, fields);
            if (answer == null)
                return error(command, "refused");
            return FrameManager.buildAnswer(command, FrameManager.RESULT_OK, answer);
        } catch (JSONException e) {
            return error(command, e.getMessage());
        }
    }

    private JSONObject handle(int command, JSONObject f) throws JSONException {
        long now = now();
        JSONObject a = new JSONObject();
        switch (command) {
            /* identification, installation */
            case FrameManager.CMD_IDENTIFICATION: {
                JSONObject info = identity();
                putIfSet(info, "adressemac", bleAddress);
                a.put("informations", info);
                return a;
            }
            case FrameManager.CMD_IDENTIFICATION_NETWORK: {
                JSONObject info = identity();
                putIfSet(info, "adressemacBle", bleAddress);
                putIfSet(info, "adressemacWifi", wifiAddress);
                putIfSet(info, "wifiSSID", wifiSsid);
                a.put("informations", info);
                return a;
            }
            case FrameManager.CMD_INSTALL_CODE:
                a.put("informations", new JSONObject().put("bluetoothkey", bluetoothKey));
                return a;
            case FrameManager.CMD_INSTALL_NAME:
                name = f.optString("nom", name);
                if (f.has("TMV"))
                    tempoMasterValve = f.getInt("TMV");
                return a;
            case FrameManager.CMD_INSTALL_END:
                bluetoothKey = f.optInt("bluetoothkey", bluetoothKey);
                installMode = false;
                return a;
            case FrameManager.CMD_MODE_INSTALL:
                installMode = true;
                return a;
            case FrameManager.CMD_WRITE_CODE:
                bluetoothKey = f.getInt("bluetoothkey");
                return a;
            case FrameManager.CMD_WRITE_NAME:
                name = f.getString("nom");
                return a;
            case FrameManager.CMD_SET_TIME:
                clockOffsetMillis = f.getLong("time") * 1000 - System.currentTimeMillis();
                clockSet = true;
                return a;
            case FrameManager.CMD_BOOTLOADER:
                dfuMode = true;
                return a;
            case FrameManager.CMD_PRODUCTION_MODE:
                productionMode = true;
                return a;
            case FrameManager.CMD_FACTORY_RESET:
                if (!productionMode)
                    return null;
                factoryReset();
                return a;
            case FrameManager.CMD_END_PRODUCTION_MODE:
                productionMode = false;
                return a;
            case FrameManager.CMD_READ_CARAC:
                putCharacteristics(a);
                return a;
            case FrameManager.CMD_SELECT_DEVICE: {
                String serial = f.optString("numeroserie");
                if (!serial.equals(serialNumber) && !associatedDevices.containsKey(serial))
                    return null;
                selectedSerialNumber = serial;
                return a;
            }
            case FrameManager.CMD_MODE:
                misting = f.getBoolean("misting");
                return a;

            /* status */
            case FrameManager.CMD_STATUS: {
                a.put("informations", new JSONObject().put("alarme", clockSet ? "" : "heure").put("dialogTime", dialogTime));
                a.put("statut", generalStatus());
                a.put("inputs", inputValues(-1));
                a.put("outputsState", outputsState(f.optInt("nbOut", outputs.length), now));
                return a;
            }
            case FrameManager.CMD_OUTPUT_STATUS:
            case FrameManager.CMD_POOL_OUTPUT_STATUS:
                a.put("outputsState", outputsState(outputs.length, now));
                return a;
            case FrameManager.CMD_VALVE_STATUS:
                a.put("statut", new JSONObject().put("valveAnomalies", new JSONArray(valveAnomalies)));
                return a;
            case FrameManager.CMD_RESET_VALVE_STATUS:
                valveAnomalies.clear();
                return a;
            case FrameManager.CMD_POOL_STATUS:
                a.put("poolStatus", new JSONObject().put("maxDailyTemperature", maxDailyTemperature).put("frostFree", frostFree));
                return a;
            case FrameManager.CMD_RAW_DATA:
                a.put("inputs", inputValues(-1));
                return a;
            case FrameManager.CMD_RADIO:
                a.put("informations", new JSONObject().put("dialogTime", dialogTime).put("radioActions", new JSONArray(radioActions)));
                return a;
            case FrameManager.CMD_LORA_STATUS:
                a.put("informations", new JSONObject().put("dialogTime", dialogTime));
                a.put("statut", new JSONObject().put("rssi", String.valueOf(loraRssi)));
                return a;
            case FrameManager.CMD_CELLULAR_STATUS:
                a.put("statut", cellularStatus(new JSONObject()));
                return a;
            case FrameManager.CMD_GATEWAY_WIFI_STATUS:
                a.put("informations", new JSONObject().put("wifiSSID", wifiSsid).put("wifiStatus", wifiStatus()));
                a.put("statut", new JSONObject().put("rssi", String.valueOf(rssi)));
                return a;
            case FrameManager.CMD_READ_POWER_SOURCE_TYPE:
                a.put("informations", new JSONObject().put("powerSourceType", powerSourceType));
                return a;
            case FrameManager.CMD_WRITE_POWER_SOURCE_TYPE:
                powerSourceType = f.getInt("powerSourceType");
                return a;

            /* configuration */
            case FrameManager.CMD_READ_CONFIG: {
                int count = Math.min(f.optInt("nbOut", outputs.length), outputs.length);
                JSONArray outputArray = new JSONArray();
                for (int i = 0; i < count; i++)
                    outputArray.put(outputConfigs[i]);
                a.put("outputs", outputArray);
                if (programs != null) {
                    a.put("programmes", programs);
                } else {
                    JSONArray empty = new JSONArray();
                    for (int i = 0; i < programCount; i++)
                        empty.put(new JSONObject());
                    a.put("programmes", empty);
                }
                if (lines != null)
                    a.put("lignes", lines);
                if (agriculturalPrograms != null)
                    a.put("agriculturalPrograms", agriculturalPrograms);
                if (mistingConfig != null)
                    a.put("brumisation", mistingConfig);
                putCharacteristics(a);
                return a;
            }
            case FrameManager.CMD_READ_MISTING:
                a.put("brumisation", mistingConfig != null ? mistingConfig : new JSONObject());
                return a;
            case FrameManager.CMD_WRITE_CONFIG: {
                JSONArray outputArray = f.optJSONArray("outputs");
                if (outputArray != null) {
                    for (int i = 0; i < outputArray.length(); i++) {
                        JSONObject output = outputArray.getJSONObject(i);
                        int index = output.optInt("Index", i);
                        if (index >= 0 && index < outputConfigs.length)
                            outputConfigs[index] = output;
                    }
                }
                if (f.has("programmes"))
                    programs = f.getJSONArray("programmes");
                if (f.has("lignes"))
                    lines = f.getJSONArray("lignes");
                if (f.has("agriculturalPrograms"))
                    agriculturalPrograms = f.getJSONArray("agriculturalPrograms");
                if (f.has("brumisation"))
                    mistingConfig = f.getJSONObject("brumisation");
                if (f.has("TMV"))
                    tempoMasterValve = f.getInt("TMV");
                if (f.has("programmationType"))
                    programmationType = f.getInt("programmationType");
                if (f.has("calendarDayOffDay"))
                    calendarDayOffDay = f.getInt("calendarDayOffDay");
                if (f.has("calendarDayOffMonth"))
                    calendarDayOffMonth = f.getInt("calendarDayOffMonth");
                JSONArray monthWB = f.optJSONArray("monthWB");
                if (monthWB != null) {
                    monthWaterBudget = new int[monthWB.length()];
                    for (int i = 0; i < monthWaterBudget.length; i++)
                        monthWaterBudget[i] = monthWB.getInt(i);
                }
                return a;
            }
            case FrameManager.CMD_WRITE_MISTING:
                mistingConfig = f.getJSONObject("brumisation");
                return a;
            case FrameManager.CMD_WRITE_OUTPUT_NAME: {
                int index = f.getInt("index");
                if (index < 0 || index >= outputConfigs.length)
                    return null;
                outputConfigs[index].put("Name", f.getString("nom"));
                return a;
            }
            case FrameManager.CMD_READ_INPUTS_CONFIG: {
                JSONArray array = new JSONArray();
                for (int i = 0; i < inputs.length; i++)
                    if (inputs[i].config != null)
                        array.put(new JSONObject().put("index", i).put("config", inputs[i].config));
                a.put("inputs", array);
                return a;
            }
            case FrameManager.CMD_WRITE_INPUTS_CONFIG: {
                JSONArray array = f.getJSONArray("inputs");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    InputState input = input(item.getInt("index"));
                    if (input == null)
                        return null;
                    input.config = item.getJSONObject("config");
                }
                // a sensor without outputs (a can level) reports its status with its written
                // inputs: the app reads its battery and radio level from this answer
                if (outputs.length == 0)
                    a.put("statut", generalStatus());
                return a;
            }
            case FrameManager.CMD_READ_INPUTS_THRESHOLDS: {
                JSONArray array = new JSONArray();
                for (int i = 0; i < inputs.length; i++) {
                    if (inputs[i].lowThreshold == null && inputs[i].highThreshold == null)
                        continue;
                    JSONObject item = new JSONObject().put("index", i);
                    if (inputs[i].lowThreshold != null)
                        item.put("lowThreshold", inputs[i].lowThreshold.doubleValue());
                    if (inputs[i].highThreshold != null)
                        item.put("highThreshold", inputs[i].highThreshold.doubleValue());
                    array.put(item);
                }
                a.put("inputs", array);
                return a;
            }
            case FrameManager.CMD_WRITE_INPUTS_THRESHOLDS: {
                JSONArray array = f.getJSONArray("inputs");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    InputState input = input(item.getInt("index"));
                    if (input == null)
                        return null;
                    if (item.has("lowThreshold"))
                        input.lowThreshold = item.getDouble("lowThreshold");
                    if (item.has("highThreshold"))
                        input.highThreshold = item.getDouble("highThreshold");
                }
                return a;
            }
            case FrameManager.CMD_READ_INPUTS_ALERTS: {
                JSONArray array = new JSONArray();
                for (int i = 0; i < inputs.length; i++) {
                    JSONArray alerts = new JSONArray();
                    for (boolean[] alert : inputs[i].alerts)
                        alerts.put(new JSONObject().put("low", alert[0]).put("high", alert[1]).put("leak", alert[2]));
                    array.put(new JSONObject().put("index", i).put("alerts", alerts));
                }
                a.put("inputs", array);
                return a;
            }
            case FrameManager.CMD_ACK_INPUTS_ALERTS:
                for (InputState input : inputs)
                    for (boolean[] alert : input.alerts)
                        Arrays.fill(alert, false);
                sensorAlert = false;
                return a;
            case FrameManager.CMD_READ_INPUTS_ACTIONS: {
                JSONArray array = new JSONArray();
                for (int i = 0; i < inputs.length; i++)
                    if (inputs[i].actions != null)
                        array.put(new JSONObject().put("index", i).put("actions", inputs[i].actions));
                a.put("inputs", array);
                return a;
            }
            case FrameManager.CMD_WRITE_INPUTS_ACTIONS: {
                JSONArray array = f.getJSONArray("inputs");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    InputState input = input(item.getInt("index"));
                    if (input == null)
                        return null;
                    input.actions = item.getJSONArray("actions");
                }
                return a;
            }
            case FrameManager.CMD_WRITE_POOL_PROGRAMS:
                poolPrograms = f.optJSONArray("programs");
                return a;
            case FrameManager.CMD_WRITE_POOL_PROGRAMS_CONFIG: {
                JSONArray array = f.getJSONArray("programs");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    OutputState output = output(item.optInt("index", i));
                    if (output == null)
                        continue;
                    String mode = item.optString("mode", "");
                    if (mode.equals("on")) {
                        output.mode = 1;
                        if (output.origin != 2) {
                            output.state = 1;
                            output.origin = 1;
                            output.endMillis = 0;
                        }
                    } else if (mode.equals("off")) {
                        output.mode = 0;
                        if (output.origin != 2)
                            stop(output);
                    } else if (mode.equals("auto")) {
                        output.mode = 2;
                    }
                    if (i == 0)
                        frostFree = item.optBoolean("frostFree", frostFree);
                }
                return a;
            }
            case FrameManager.CMD_WRITE_POOL_PROGRAMS_STATE: {
                JSONArray array = f.getJSONArray("programs");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    OutputState output = output(item.optInt("index", i));
                    if (output != null)
                        output.pauseDays = item.optInt("pauseDays", output.pauseDays);
                }
                return a;
            }

            /* sensors */
            case FrameManager.CMD_READ_SENSOR: {
                int index = f.getInt("inputIndex");
                if (input(index) == null)
                    return null;
                a.put("inputs", inputValues(index));
                return a;
            }
            case FrameManager.CMD_READ_EXTERNAL_SENSORS: {
                int index = f.getInt("inputIndex");
                InputState input = input(index);
                if (input == null)
                    return null;
                JSONArray array = new JSONArray();
                for (int i = 0; i < input.busSensorValues.size(); i++)
                    array.put(new JSONObject().put("inputIndex", index).put("sensorIndex", i).put("value", input.busSensorValues.get(i)));
                a.put("externalSensor", array);
                return a;
            }
            // Nothing on the bus is scanned. The frame succeeds whenever the input index exists,
            // and busSensorValues stays as a test set it.
            case FrameManager.CMD_BUS_SCAN:
                return input(f.getInt("inputIndex")) == null ? null : a;
            case FrameManager.CMD_RESET_SENSOR_DATA: {
                InputState input = input(f.getInt("inputIndex"));
                if (input == null)
                    return null;
                input.dataCount = 0;
                return a;
            }
            case FrameManager.CMD_SENSOR_PRE_FEED: {
                int index = f.getInt("inputIndex");
                InputState input = input(index);
                if (input == null)
                    return null;
                input.preFeeding = f.getBoolean("start");
                a.put("informations", new JSONObject().put("sensorPreFeedStarted", input.preFeeding)
                        .put("sensorPreFeedDelay", input.preFeeding ? sensorPreFeedDelay : 0).put("inputIndex", index));
                return a;
            }
            case FrameManager.CMD_CALIBRATE:
            case FrameManager.CMD_EXTERNAL_CALIBRATION: {
                InputState input = input(f.optInt("inputIndex", 0));
                if (input == null)
                    return null;
                // the offset between the reference given ("referenceValue" for a bus probe) and
                // the value measured
                int offset = f.optInt("value", f.optInt("referenceValue", input.rawValue)) - input.rawValue;
                int step = f.optInt("calibrationStep", 0);
                if (step <= 0 || f.optInt("numberOfSteps", 1) <= 1)
                    input.calibrationPoints.clear();
                input.calibrationPoints.add(offset);
                a.put("informations", new JSONObject().put("calibrationResultOffset", offset));
                return a;
            }
            case FrameManager.CMD_ERASE_CALIBRATION: {
                InputState input = input(f.optInt("inputIndex", 0));
                if (input == null)
                    return null;
                input.calibrationPoints.clear();
                return a;
            }
            case FrameManager.CMD_READ_CALIBRATION: {
                JSONArray array = new JSONArray();
                for (int i = 0; i < inputs.length; i++)
                    array.put(new JSONObject().put("inputIndex", i).put("points", new JSONArray(inputs[i].calibrationPoints)));
                a.put("calibrations", array);
                return a;
            }

            /* manual commands */
            case FrameManager.CMD_MANUAL_COMMAND:
                return wateringCommand(f, now) ? a : null;
            case FrameManager.CMD_POOL_MANUAL_COMMAND:
                return poolCommand(f, now) ? a : null;
            case FrameManager.CMD_LIGHTING_MANUAL_COMMAND:
                return lightingCommand(f, now) ? a : null;
            case FrameManager.CMD_LIGHTING_STOP: {
                OutputState output = output(f.getInt("outputIndex"));
                if (output == null)
                    return null;
                stop(output);
                return a;
            }
            case FrameManager.CMD_MANUAL_MISTING: {
                String order = f.optString("command", "");
                mistingState = (order.equalsIgnoreCase("stop") || order.equals("ManualStop")) ? 0 : 1;
                misting = mistingState != 0 || misting;
                return a;
            }

            /* network */
            case FrameManager.CMD_GET_HOTSPOTS: {
                JSONArray array = new JSONArray();
                for (String[] hotspot : visibleHotspots)
                    array.put(new JSONObject().put("ssid", hotspot[0]).put("security", hotspot[1]));
                a.put("hotspots", array);
                return a;
            }
            // No scan happens here. The answer is empty, and CMD_GET_HOTSPOTS reports only what a
            // test put in visibleHotspots.
            case FrameManager.CMD_SCAN_HOTSPOTS:
                return a;
            case FrameManager.CMD_WRITE_WIFI_CONFIG:
                wifiSsid = f.optString("ssid", "");
                wifiPassword = f.optString("password", "");
                if (f.has("nom"))
                    name = f.getString("nom");
                return a;
            case FrameManager.CMD_READ_NETWORK_CONFIG:
                a.put("informations", new JSONObject().put("isIPAutomatic", ipAutomatic).put("ipAddress", ipAddress)
                        .put("subnetMask", subnetMask).put("routerAddress", routerAddress).put("isDNSAutomatic", dnsAutomatic)
                        .put("dnsServer1", dnsServer1).put("dnsServer2", dnsServer2));
                return a;
            case FrameManager.CMD_WRITE_NETWORK_CONFIG:
                ipAutomatic = f.optBoolean("isIPAutomatic", ipAutomatic);
                ipAddress = f.optString("ipAddress", ipAddress);
                subnetMask = f.optString("subnetMask", subnetMask);
                routerAddress = f.optString("routerAddress", routerAddress);
                dnsAutomatic = f.optBoolean("isDNSAutomatic", dnsAutomatic);
                dnsServer1 = f.optString("dnsServer1", dnsServer1);
                dnsServer2 = f.optString("dnsServer2", dnsServer2);
                return a;
            case FrameManager.CMD_WRITE_INTERNET_PARAMS:
                webSrv = f.optInt("webSrv", webSrv);
                webURL = f.optString("webURL", webURL);
                webSite = f.optString("webSite", webSite);
                webGID = f.optString("webGID", webGID);
                return a;

            /* relay and radio */
            case FrameManager.CMD_GET_INVENTORY:
                // a relay reports its own status with the devices paired to it
                a.put("devices", devices());
                a.put("statut", generalStatus());
                return a;
            case FrameManager.CMD_POST_INVENTORY: {
                JSONArray serials = f.getJSONArray("serials");
                if (f.getBoolean("associate")) {
                    JSONArray associated = new JSONArray();
                    for (int i = 0; i < serials.length(); i++) {
                        String serial = serials.getString(i);
                        String deviceName = productsInRange.get(serial);
                        associatedDevices.put(serial, new Object[]{deviceName != null ? deviceName : "", dialogTime, 0});
                        associated.put(new JSONObject().put("numeroserie", serial));
                    }
                    a.put("associes", associated);
                    a.put("informations", new JSONObject().put("paired", true));
                } else {
                    for (int i = 0; i < serials.length(); i++)
                        associatedDevices.remove(serials.getString(i));
                    a.put("devices", devices());
                    a.put("informations", new JSONObject().put("unpaired", true));
                }
                return a;
            }
            case FrameManager.CMD_LORA_PAIRING:
                parentSerialNumber = f.optString("parentSN", "");
                a.put("informations", new JSONObject().put("paired", !parentSerialNumber.isEmpty()));
                return a;
            case FrameManager.CMD_LORA_UNPAIRING:
                parentSerialNumber = "";
                a.put("informations", new JSONObject().put("unpaired", true));
                return a;
            case FrameManager.CMD_TEST_LORA: {
                String parent = f.optString("parentSN", "");
                a.put("informations", new JSONObject().put("ping", !parent.isEmpty() && parent.equals(parentSerialNumber)));
                return a;
            }
            case FrameManager.CMD_ACTIVATE_LORAWAN:
                loRaWANActive = true;
                return a;
            case FrameManager.CMD_READ_LORAWAN:
                a.put("informations", new JSONObject().put("loRaWAN-DevEUI", loRaWANDevEUI).put("loRaWAN-HwEUI", loRaWANHwEUI)
                        .put("loRaWAN-AppEUI", loRaWANAppEUI).put("loRaWAN-AppKey", loRaWANAppKey).put("loRaWAN-AppSKey", loRaWANAppSKey)
                        .put("loRaWAN-NwkSKey", loRaWANNwkSKey).put("loRaWAN-DevAddress", loRaWANDevAddress));
                return a;
            case FrameManager.CMD_WRITE_LORAWAN:
                loRaWANDevEUI = f.optString("loRaWAN-DevEUI", loRaWANDevEUI);
                loRaWANAppEUI = f.optString("loRaWAN-AppEUI", loRaWANAppEUI);
                loRaWANAppKey = f.optString("loRaWAN-AppKey", loRaWANAppKey);
                return a;

            /* ipX */
            case FrameManager.CMD_GET_IPX_INVENTORY: {
                JSONArray array = new JSONArray();
                for (int i = 0; i < ipxModules.size(); i++)
                    array.put(new JSONObject().put("index", i).put("name", ipxModules.get(i)[0]).put("type", ipxModules.get(i)[1])
                            .put("macAddress", ipxModules.get(i).length > 2 ? ipxModules.get(i)[2] : "000000000000"));
                a.put("ipxInventory", array);
                return a;
            }
            case FrameManager.CMD_POST_IPX_INVENTORY:
                ipxModules.add(new Object[]{f.optString("name", ""), f.optInt("type"),
                        ipxInRange.containsKey(f.optString("name", "")) ? ipxInRange.get(f.optString("name", "")) : "000000000000"});
                return a;
            case BluetoothSweelerRobotRequester.CMD_ROBOT_PROGRAM:
                // without fields, a read: the answer is the program either way
                if (f.length() > 0) {
                    robotProgram = f.getInt("program");
                    robotDuration = f.getInt("duration");
                }
                a.put("informations", new JSONObject().put("program", robotProgram).put("duration", robotDuration));
                return a;
            case FrameManager.CMD_DISSOCIATE_IPX: {
                int index = f.optInt("index", -1);
                if (index >= 0 && index < ipxModules.size())
                    ipxModules.remove(index);
                else
                    ipxModules.clear();
                return a;
            }
            default:
                return null;
        }
    }

    /* ============================ manual commands ============================ */

    /**
     * Watering: durations in minutes, programIndex counted from 1.
     */
    private boolean wateringCommand(JSONObject f, long now) {
        String order = f.optString("command", "");
        if (f.has("rainDelay"))
            offState = f.optInt("rainDelay");
        switch (order) {
            case "ManualValve": {
                OutputState output = output(f.optInt("outputIndex", 0));
                if (output == null)
                    return false;
                stopAll();
                start(output, 2, -1, f.optInt("duration", 0) * 60, now);
                return true;
            }
            case "ManualProgram": {
                int program = f.optInt("programIndex", 1) - 1;
                if (program < 0 || outputs.length == 0)
                    return false;
                stopAll();
                start(outputs[0], 1, program, Math.max(1, f.optInt("duration", 1)) * 60, now);
                return true;
            }
            case "TestAllValves":
                if (outputs.length == 0)
                    return false;
                stopAll();
                start(outputs[0], 2, -1, f.optInt("duration", 1) * 60, now);
                return true;
            case "ManualStop":
                stopAll();
                return true;
            default:
                return f.has("rainDelay");
        }
    }

    /**
     * Pool outputs: durations in seconds.
     */
    private boolean poolCommand(JSONObject f, long now) {
        OutputState output = output(f.optInt("outputIndex", 0));
        if (output == null)
            return false;
        switch (f.optString("command", "")) {
            case "manualOn":
                start(output, 2, -1, f.optInt("duration", 0), now);
                output.manualType = 1;
                return true;
            case "boost":
                start(output, 2, -1, f.optInt("boostDuration", 0), now);
                output.manualType = 3;
                return true;
            case "stopManualCommand":
                stop(output);
                if (output.mode == 1) {
                    output.state = 1;
                    output.origin = 1;
                }
                return true;
            case "pause":
                output.pauseDays = f.optInt("pauseDurationInDays", 0);
                if (output.pauseDays > 0)
                    stop(output);
                return true;
            // The colour is accepted but not stored, so no later answer reflects it.
            case "colorChange":
                return true;
            default:
                return false;
        }
    }

    /**
     * Lighting lines: durations in seconds, 0 for no end.
     */
    private boolean lightingCommand(JSONObject f, long now) {
        OutputState output = output(f.optInt("outputIndex", 0));
        if (output == null)
            return false;
        switch (f.optString("command", "")) {
            case "manualOn":
                start(output, 2, -1, f.optInt("duration", 0), now);
                return true;
            case "stopManualCommand":
                stop(output);
                return true;
            // As for pool outputs, the colour is accepted but not kept.
            case "colorChange":
                return true;
            default:
                return false;
        }
    }

    private static void start(OutputState output, int origin, int program, int seconds, long now) {
        output.state = 1;
        output.origin = origin;
        output.program = program;
        output.manualType = origin == 2 ? 1 : 0;
        output.endMillis = seconds > 0 ? now + seconds * 1000L : 0;
    }

    private static void stop(OutputState output) {
        output.state = 0;
        output.origin = 0;
        output.program = -1;
        output.manualType = 0;
        output.endMillis = 0;
    }

    private void stopAll() {
        for (OutputState output : outputs)
            stop(output);
    }

    /* ============================ answers ============================ */

    private JSONObject identity() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("software", software);
        info.put("hardware", hardware);
        info.put("numeroserie", serialNumber);
        info.put("nom", name);
        putIfSet(info, "uuid", uuid);
        putIfSet(info, "ssid", installSsid);
        info.put("webSrv", String.valueOf(webSrv));
        putIfSet(info, "webURL", webURL);
        if (!parentSerialNumber.isEmpty())
            info.put("parentSN", parentSerialNumber);
        if (powerSourceType != -1)
            info.put("powerSourceType", powerSourceType);
        if (cellular) {
            info.put("powerMode", powerMode);
            info.put("loraPairingMode", loraPairingMode);
            info.put("activeModem", activeModem);
            info.put("automaticApn", automaticApn);
            info.put("loraWakeUpInterval", loraWakeUpInterval);
            info.put("loraWakeUpDuration", loraWakeUpDuration);
            info.put("apn", apn);
            info.put("apnUsername", apnUsername);
            info.put("apnPassword", apnPassword);
            info.put("wakeUpTimes", new JSONArray(wakeUpTimes));
            info.put("phoneNumber", phoneNumber);
        }
        return info;
    }

    private JSONObject generalStatus() throws JSONException {
        JSONObject statut = new JSONObject();
        if (batteryVoltage != -1)
            statut.put("batteryVoltage", batteryVoltage);
        statut.put("rssi", String.valueOf(rssi));
        statut.put("offState", offState);
        statut.put("sensorAlert", sensorAlert);
        statut.put("modebrumisation", misting);
        statut.put("mistingState", mistingState);
        return cellularStatus(statut);
    }

    private JSONObject cellularStatus(JSONObject statut) throws JSONException {
        if (powerState != -1)
            statut.put("powerState", powerState);
        if (mccmnc != -1)
            statut.put("MCCMNC", mccmnc);
        if (cellularSignalQuality != -1)
            statut.put("CSQ", cellularSignalQuality);
        if (networkType != -1)
            statut.put("networkType", networkType);
        return statut;
    }

    private void putCharacteristics(JSONObject a) throws JSONException {
        a.put("TMV", tempoMasterValve);
        a.put("programmationType", programmationType);
        a.put("calendarDayOffDay", calendarDayOffDay);
        a.put("calendarDayOffMonth", calendarDayOffMonth);
        if (monthWaterBudget != null) {
            JSONArray monthWB = new JSONArray();
            for (int value : monthWaterBudget)
                monthWB.put(value);
            a.put("monthWB", monthWB);
        }
    }

    /**
     * The value of one input, or of all of them when index is -1.
     */
    private JSONArray inputValues(int index) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < inputs.length; i++)
            if (index == -1 || index == i)
                array.put(new JSONObject().put("index", i).put("value", inputs[i].rawValue));
        return array;
    }

    private JSONArray outputsState(int count, long now) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < count && i < outputs.length; i++) {
            OutputState output = outputs[i];
            int remaining = output.remainingSeconds(now);
            // a run whose time is over has ended
            if (output.state != 0 && output.endMillis != 0 && remaining == 0) {
                stop(output);
                if (output.mode == 1) {
                    output.state = 1;
                    output.origin = 1;
                }
            }
            boolean manual = output.origin == 2;
            array.put(new JSONObject()
                    .put("index", i)
                    .put("state", output.state)
                    .put("active", output.state)
                    .put("origin", output.origin)
                    .put("program", output.program)
                    .put("remaining", remaining)
                    .put("manualType", manual ? output.manualType : 0)
                    .put("manualRemaining", manual ? remaining : 0)
                    .put("programRemaining", manual ? 0 : remaining)
                    .put("pauseDays", output.pauseDays)
                    .put("mode", output.mode));
        }
        return array;
    }

    private JSONArray devices() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Object[]> device : associatedDevices.entrySet())
            array.put(new JSONObject().put("numeroserie", device.getKey()).put("nom", device.getValue()[0])
                    .put("dialogTime", device.getValue()[1]).put("batteryVoltage", device.getValue()[2]));
        return array;
    }

    private void factoryReset() {
        name = "";
        bluetoothKey = 0;
        clockSet = false;
        for (int i = 0; i < outputs.length; i++) {
            stop(outputs[i]);
            outputs[i].mode = 0;
            outputs[i].pauseDays = 0;
            outputConfigs[i] = new JSONObject();
        }
        programs = null;
        lines = null;
        agriculturalPrograms = null;
        mistingConfig = null;
        poolPrograms = null;
        for (InputState input : inputs) {
            input.config = null;
            input.lowThreshold = null;
            input.highThreshold = null;
            input.actions = null;
            input.calibrationPoints.clear();
        }
        associatedDevices.clear();
        parentSerialNumber = "";
        wifiSsid = "";
        wifiPassword = "";
        ipAutomatic = true;
        dnsAutomatic = true;
        webSrv = 0;
        webURL = "";
        webSite = "";
        webGID = "";
    }

    /* ============================ helpers ============================ */

    public int majorVersion() {
        try {
            return Integer.parseInt(software.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isIdentificationOrInstallation(int command) {
        switch (command) {
            case FrameManager.CMD_IDENTIFICATION:
            case FrameManager.CMD_IDENTIFICATION_NETWORK:
            case FrameManager.CMD_INSTALL_CODE:
            case FrameManager.CMD_INSTALL_NAME:
            case FrameManager.CMD_INSTALL_END:
            case FrameManager.CMD_MODE_INSTALL:
            case FrameManager.CMD_SET_TIME:
            case FrameManager.CMD_BOOTLOADER:
            case FrameManager.CMD_PRODUCTION_MODE:
            case FrameManager.CMD_FACTORY_RESET:
            case FrameManager.CMD_END_PRODUCTION_MODE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Frames that change the controller.
     */
    private static boolean isWrite(int command) {
        switch (command) {
            case FrameManager.CMD_WRITE_CODE:
            case FrameManager.CMD_WRITE_NAME:
            case FrameManager.CMD_MODE:
            case FrameManager.CMD_RESET_VALVE_STATUS:
            case FrameManager.CMD_WRITE_POWER_SOURCE_TYPE:
            case FrameManager.CMD_WRITE_CONFIG:
            case FrameManager.CMD_WRITE_MISTING:
            case FrameManager.CMD_WRITE_OUTPUT_NAME:
            case FrameManager.CMD_WRITE_INPUTS_CONFIG:
            case FrameManager.CMD_WRITE_INPUTS_THRESHOLDS:
            case FrameManager.CMD_ACK_INPUTS_ALERTS:
            case FrameManager.CMD_WRITE_INPUTS_ACTIONS:
            case FrameManager.CMD_WRITE_POOL_PROGRAMS:
            case FrameManager.CMD_WRITE_POOL_PROGRAMS_CONFIG:
            case FrameManager.CMD_WRITE_POOL_PROGRAMS_STATE:
            case FrameManager.CMD_RESET_SENSOR_DATA:
            case FrameManager.CMD_CALIBRATE:
            case FrameManager.CMD_ERASE_CALIBRATION:
            case FrameManager.CMD_EXTERNAL_CALIBRATION:
            case FrameManager.CMD_MANUAL_COMMAND:
            case FrameManager.CMD_POOL_MANUAL_COMMAND:
            case FrameManager.CMD_LIGHTING_MANUAL_COMMAND:
            case FrameManager.CMD_LIGHTING_STOP:
            case FrameManager.CMD_MANUAL_MISTING:
            case FrameManager.CMD_WRITE_WIFI_CONFIG:
            case FrameManager.CMD_WRITE_NETWORK_CONFIG:
            case FrameManager.CMD_WRITE_INTERNET_PARAMS:
            case FrameManager.CMD_POST_INVENTORY:
            case FrameManager.CMD_LORA_PAIRING:
            case FrameManager.CMD_LORA_UNPAIRING:
            case FrameManager.CMD_ACTIVATE_LORAWAN:
            case FrameManager.CMD_WRITE_LORAWAN:
            case FrameManager.CMD_POST_IPX_INVENTORY:
            case FrameManager.CMD_DISSOCIATE_IPX:
            case BluetoothSweelerRobotRequester.CMD_ROBOT_PROGRAM:
                return true;
            default:
                return false;
        }
    }

    private static boolean isRadio(int command) {
        return command == FrameManager.CMD_TEST_LORA || command == FrameManager.CMD_LORA_PAIRING
                || command == FrameManager.CMD_LORA_UNPAIRING || command == FrameManager.CMD_LORA_STATUS
                || command == FrameManager.CMD_RADIO;
    }

    /**
     * Unknown values (empty strings) are not sent.
     */
    private static void putIfSet(JSONObject json, String name, String value) throws JSONException {
        if (value != null && !value.isEmpty())
            json.put(name, value);
    }

    private OutputState output(int index) {
        return index >= 0 && index < outputs.length ? outputs[index] : null;
    }

    private InputState input(int index) {
        return index >= 0 && index < inputs.length ? inputs[index] : null;
    }

    private static JSONObject informations(String name, Object value) {
        try {
            return new JSONObject().put("informations", new JSONObject().put(name, value));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static byte[] error(int command, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
        } catch (JSONException ignored) {
        }
        return FrameManager.buildAnswer(command, FrameManager.RESULT_ERROR, json);
    }

    /**
     * Runs are timed on the device's elapsed-time clock (Robolectric's under tests).
     */
    private long now() {
        return SystemClock.elapsedRealtime();
    }
}
