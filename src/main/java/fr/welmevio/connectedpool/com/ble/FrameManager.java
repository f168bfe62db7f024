/*
 * Turns the product model into command frames for a controller reached over BLE, and turns the
 * controller's answers back into Bundle entries. Each builder picks a command code, gathers named
 * fields into a JSON object through fields(), configurationFields() or timeFields(), and hands
 * them to frame(). frame() reads the product's major software version and Bluetooth key at that
 * moment and wraps one request with buildRequest(). Writers given a cache and a current product
 * send only what differs. decodeAnswer() checks the answer against its request, parses the payload
 * and lets decodeFields() merge each field into the caller's Bundle, while calibration values stay
 * in this instance's own info Bundle.
 */
package fr.welmevio.connectedpool.com.ble;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the frames sent to a controller over BLE and decodes its answers into the Bundle keys the
 * requesters read. One instance per product.
 *
 * Request frame:  [command][version][key: 4 bytes][length: 2 bytes][fields: UTF-8 JSON object]
 * Answer frame:   [command | 0x80][result][length: 2 bytes][fields: UTF-8 JSON object]
 * Integers are big endian. version is the major software version the app knows for the
 * controller (0 = unknown) and key the Bluetooth key it knows. result is one of RESULT_*.
 *
 * Answer fields and what they become in the Bundle:
 * - informations, statut: objects merged into Bundles of the same name (a JSON array of numbers
 *   becomes a Serializable ArrayList of Integer, of strings a String ArrayList).
 * - erreurs: strings added to the "erreurs" list (also added for a RESULT_ERROR answer).
 * - inputs: [{index, config (web input JSON), value, lowThreshold, highThreshold,
 *   alerts [{low, high, leak} per output], actions [action JSON]}], merged by index into one
 *   ArrayList of Input.
 * - outputs (Output JSON), programmes, lignes, agriculturalPrograms (web program JSON),
 *   brumisation (misting JSON), TMV, programmationType, calendarDayOffDay, calendarDayOffMonth,
 *   monthWB.
 * - outputsState: [{index, state, origin (0 none, 1 program, 2 manual), program (index, -1 none),
 *   remaining (s), manualType, pauseDays, mode, active, programRemaining (s), manualRemaining
 *   (s)}], with statut.offState and statut.sensorAlert, turned by product family into
 *   "lightingStatus" ([{index, state, origin, duration}]), "agriculturalStatus",
 *   statut.poolOutputsStatus or the watering statut keys encoursStation, encoursPgm (1-based, 0
 *   none), dureeRestante (min) and orgManuel.
 * - poolStatus: object put in statut.poolStatus.
 * - devices, associes, produits, ipxInventory: arrays of objects, each a Bundle.
 * - informations.wifiStatus of the Wi-Fi status answer: set as the product's Wi-Fi state
 *   (CommunicationData.WifiState code).
 * - hotspots: [{ssid, security}]; externalSensor: [{inputIndex, sensorIndex, value}];
 *   acquit: string; calibrations: [{inputIndex, points [offset]}] kept in getInfoBundle().
 */
public class FrameManager {

    /**
     * Offset of the payload in a request frame; requestLength() adds it to the 2-byte length,
     * which counts only the JSON bytes, never these 8 header bytes.
     */
    public static final int REQUEST_HEADER_LENGTH = 8;
    /**
     * Offset of the payload in an answer frame; answerLength() adds it to the payload length read
     * from bytes 2 and 3.
     */
    public static final int ANSWER_HEADER_LENGTH = 4;
    /**
     * Set on the command byte of every answer: decodeAnswer() requires answer[0] to equal
     * request[0] | 0x80, so a 0x20 status request must be answered by a frame starting with 0xA0.
     */
    public static final int ANSWER_FLAG = 0x80;

    /**
     * decodeAnswer() handles RESULT_ERROR and any result byte above RESULT_KEY_CHANGED as an
     * error; 0, 2, 3 and 4 let the fields be decoded and are returned to the caller unchanged.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_PROTOCOL_CHANGED = 2;
    public static final int RESULT_RADIO_BUSY = 3;
    public static final int RESULT_KEY_CHANGED = 4;

    // identification, installation, mode
    public static final int CMD_IDENTIFICATION = 0x01;
    /**
     * Command codes must stay below 0x80, because that bit marks answers and is how decodeAnswer()
     * pairs an answer with its request. Several builder methods below share one code and differ
     * only in the fields they send.
     */
    public static final int CMD_IDENTIFICATION_NETWORK = 0x02;
    public static final int CMD_INSTALL_CODE = 0x03;
    public static final int CMD_INSTALL_NAME = 0x04;
    public static final int CMD_INSTALL_END = 0x05;
    public static final int CMD_MODE_INSTALL = 0x06;
    public static final int CMD_WRITE_CODE = 0x07;
    public static final int CMD_WRITE_NAME = 0x08;
    public static final int CMD_SET_TIME = 0x09;
    public static final int CMD_BOOTLOADER = 0x0A;
    public static final int CMD_PRODUCTION_MODE = 0x0B;
    public static final int CMD_FACTORY_RESET = 0x0C;
    public static final int CMD_END_PRODUCTION_MODE = 0x0D;
    public static final int CMD_READ_CARAC = 0x0E;
    public static final int CMD_SELECT_DEVICE = 0x0F;
    public static final int CMD_MODE = 0x10;
    // status
    public static final int CMD_STATUS = 0x20;
    public static final int CMD_OUTPUT_STATUS = 0x21;
    public static final int CMD_VALVE_STATUS = 0x22;
    public static final int CMD_RESET_VALVE_STATUS = 0x23;
    public static final int CMD_POOL_STATUS = 0x24;
    public static final int CMD_POOL_OUTPUT_STATUS = 0x25;
    public static final int CMD_RAW_DATA = 0x26;
    public static final int CMD_RADIO = 0x27;
    public static final int CMD_LORA_STATUS = 0x28;
    public static final int CMD_CELLULAR_STATUS = 0x29;
    public static final int CMD_GATEWAY_WIFI_STATUS = 0x2A;
    public static final int CMD_READ_POWER_SOURCE_TYPE = 0x2B;
    public static final int CMD_WRITE_POWER_SOURCE_TYPE = 0x2C;
    // configuration
    public static final int CMD_READ_CONFIG = 0x30;
    public static final int CMD_READ_MISTING = 0x31;
    public static final int CMD_WRITE_CONFIG = 0x32;
    public static final int CMD_WRITE_MISTING = 0x33;
    public static final int CMD_WRITE_OUTPUT_NAME = 0x34;
    public static final int CMD_READ_INPUTS_CONFIG = 0x35;
    public static final int CMD_WRITE_INPUTS_CONFIG = 0x36;
    public static final int CMD_READ_INPUTS_THRESHOLDS = 0x37;
    public static final int CMD_WRITE_INPUTS_THRESHOLDS = 0x38;
    public static final int CMD_READ_INPUTS_ALERTS = 0x39;
    public static final int CMD_ACK_INPUTS_ALERTS = 0x3A;
    public static final int CMD_READ_INPUTS_ACTIONS = 0x3B;
    public static final int CMD_WRITE_INPUTS_ACTIONS = 0x3C;
    public static final int CMD_WRITE_POOL_PROGRAMS = 0x3D;
    public static final int CMD_WRITE_POOL_PROGRAMS_CONFIG = 0x3E;
    public static final int CMD_WRITE_POOL_PROGRAMS_STATE = 0x3F;
    // sensors
    public static final int CMD_READ_SENSOR = 0x40;
    public static final int CMD_READ_EXTERNAL_SENSORS = 0x41;
    public static final int CMD_BUS_SCAN = 0x42;
    public static final int CMD_RESET_SENSOR_DATA = 0x43;
    public static final int CMD_SENSOR_PRE_FEED = 0x44;
    public static final int CMD_CALIBRATE = 0x45;
    public static final int CMD_ERASE_CALIBRATION = 0x46;
    public static final int CMD_EXTERNAL_CALIBRATION = 0x47;
    public static final int CMD_READ_CALIBRATION = 0x48;
    // manual commands
    public static final int CMD_MANUAL_COMMAND = 0x50;
    public static final int CMD_POOL_MANUAL_COMMAND = 0x51;
    public static final int CMD_LIGHTING_MANUAL_COMMAND = 0x52;
    public static final int CMD_LIGHTING_STOP = 0x53;
    public static final int CMD_MANUAL_MISTING = 0x54;
    // network, relay, LoRa
    public static final int CMD_GET_HOTSPOTS = 0x60;
    public static final int CMD_SCAN_HOTSPOTS = 0x61;
    public static final int CMD_WRITE_WIFI_CONFIG = 0x62;
    public static final int CMD_READ_NETWORK_CONFIG = 0x63;
    public static final int CMD_WRITE_NETWORK_CONFIG = 0x64;
    public static final int CMD_WRITE_INTERNET_PARAMS = 0x65;
    public static final int CMD_GET_INVENTORY = 0x66;
    public static final int CMD_POST_INVENTORY = 0x67;
    public static final int CMD_LORA_PAIRING = 0x68;
    public static final int CMD_LORA_UNPAIRING = 0x69;
    public static final int CMD_TEST_LORA = 0x6A;
    public static final int CMD_ACTIVATE_LORAWAN = 0x6B;
    public static final int CMD_READ_LORAWAN = 0x6C;
    public static final int CMD_WRITE_LORAWAN = 0x6D;
    // ipX
    public static final int CMD_GET_IPX_INVENTORY = 0x70;
    public static final int CMD_POST_IPX_INVENTORY = 0x71;
    public static final int CMD_DISSOCIATE_IPX = 0x72;

    /**
     * Read on each frame() call for the header's version and key, by decodeAnswer() to store the
     * Wi-Fi state, and by decodeOutputsState() to choose the form output states take.
     */
    private final Product mProduct;
    // values decoded from answers and kept between exchanges (calibration parameters)
    private final Bundle mInfoBundle = new Bundle();

    /**
     * Called from Product's field initializer: the product's fields are not set yet, so they are
     * only read when a frame is built.
     */
    public FrameManager(Product product) {
        mProduct = product;
    }

    /**
     * Returns the field itself, not a copy, so callers see what the latest calibrations answer
     * left there, including keys removed by decodeCalibrations().
     */
    public Bundle getInfoBundle() {
        return mInfoBundle;
    }

    /* ============================ identification, installation ============================ */

    public ArrayList<byte[]> identification() {
        // No fields: the payload is empty, both length bytes are 0 and the frame is the 8-byte
        // header alone.
        return frame(CMD_IDENTIFICATION, null);
    }

    /**
     * Builds exactly the frame identification() builds; the version byte comes from the product
     * inside frame(), not from which variant is called.
     */
    public ArrayList<byte[]> identificationV3() {
        return frame(CMD_IDENTIFICATION, null);
    }

    public ArrayList<byte[]> identificationV5() {
        return frame(CMD_IDENTIFICATION, null);
    }

    public ArrayList<byte[]> identificationV6() {
        return frame(CMD_IDENTIFICATION, null);
    }

    /**
     * Uses its own code 0x02 and, like the plain identification, carries no fields.
     */
    public ArrayList<byte[]> identificationWithNetworkingInformation() {
        return frame(CMD_IDENTIFICATION_NETWORK, null);
    }

    public ArrayList<byte[]> installCode() {
        return frame(CMD_INSTALL_CODE, null);
    }

    public ArrayList<byte[]> installCodeV5() {
        return frame(CMD_INSTALL_CODE, null);
    }

    public ArrayList<byte[]> installName(String name) {
        // The name goes under "nom"; a null name is dropped by fields(), so the payload is then
        // the two bytes {}.
        return frame(CMD_INSTALL_NAME, fields("nom", name));
    }

    public ArrayList<byte[]> installNameV3(String name) {
        return frame(CMD_INSTALL_NAME, fields("nom", name));
    }

    public ArrayList<byte[]> installNameV5(String name, int tempoMasterValve) {
        // tempoMasterValve is sent under TMV, the same key configurationFields() writes and
        // decodeFields() reads back as an int.
        return frame(CMD_INSTALL_NAME, fields("nom", name, "TMV", tempoMasterValve));
    }

    public ArrayList<byte[]> installNameV6(String name) {
        return frame(CMD_INSTALL_NAME, fields("nom", name));
    }

    public ArrayList<byte[]> installEnd(int bluetoothKey) {
        // The new key travels in the payload, while bytes 2 to 5 of this same frame still carry
        // the key frame() reads from generalData at build time.
        return frame(CMD_INSTALL_END, fields("bluetoothkey", bluetoothKey));
    }

    public ArrayList<byte[]> installEndV5(int bluetoothKey) {
        return frame(CMD_INSTALL_END, fields("bluetoothkey", bluetoothKey));
    }

    public ArrayList<byte[]> modeInstall() {
        return frame(CMD_MODE_INSTALL, null);
    }

    public ArrayList<byte[]> writeCodeV5(int bluetoothKey) {
        // Sends a key in the payload as installEnd() does, under the write code 0x07 instead of
        // the install end code.
        return frame(CMD_WRITE_CODE, fields("bluetoothkey", bluetoothKey));
    }

    public ArrayList<byte[]> writeName(String name) {
        return frame(CMD_WRITE_NAME, fields("nom", name));
    }

    public ArrayList<byte[]> writeNameV5(String name) {
        return frame(CMD_WRITE_NAME, fields("nom", name));
    }

    public ArrayList<byte[]> writeNameV6(String name) {
        return frame(CMD_WRITE_NAME, fields("nom", name));
    }

    public ArrayList<byte[]> setTime() {
        // Each setTime variant sends the phone's current clock through timeFields(); the four
        // builders produce the same payload at the same instant.
        return frame(CMD_SET_TIME, timeFields());
    }

    public ArrayList<byte[]> setTimeV3() {
        return frame(CMD_SET_TIME, timeFields());
    }

    public ArrayList<byte[]> setTimeV5() {
        return frame(CMD_SET_TIME, timeFields());
    }

    public ArrayList<byte[]> setTimeV6() {
        return frame(CMD_SET_TIME, timeFields());
    }

    public ArrayList<byte[]> bootloaderV5() {
        return frame(CMD_BOOTLOADER, null);
    }

    public ArrayList<byte[]> productionModeV5() {
        return frame(CMD_PRODUCTION_MODE, null);
    }

    public ArrayList<byte[]> factoryResetV5() {
        return frame(CMD_FACTORY_RESET, null);
    }

    public ArrayList<byte[]> endProductionModeV5() {
        return frame(CMD_END_PRODUCTION_MODE, null);
    }

    public ArrayList<byte[]> readCarac() {
        return frame(CMD_READ_CARAC, null);
    }

    /**
     * Addresses the frames that follow to a product reached through this one (relay or radio
     * parent).
     */
    public ArrayList<byte[]> selectDevice(Product product) {
        // The serial comes from the target product, while the header's version and key stay those
        // of mProduct, the product this manager was built for.
        return frame(CMD_SELECT_DEVICE, fields("numeroserie", product.manufacturerData.getSN()));
    }

    public ArrayList<byte[]> mode(boolean misting) {
        // A boolean is written as JSON true or false; fields() never drops it since a primitive is
        // boxed and never null.
        return frame(CMD_MODE, fields("misting", misting));
    }

    /* ============================ status ============================ */

    public ArrayList<byte[]> status(int nbOut) {
        // Sends the output count as given; statusV5() and statusOL() use the same code 0x20
        // without it.
        return frame(CMD_STATUS, fields("nbOut", nbOut));
    }

    public ArrayList<byte[]> statusV5() {
        return frame(CMD_STATUS, null);
    }

    public ArrayList<byte[]> statusOL() {
        return frame(CMD_STATUS, null);
    }

    public ArrayList<byte[]> outputStatusV5() {
        return frame(CMD_OUTPUT_STATUS, null);
    }

    /**
     * The plain and V5 valve status builders send the same frame, as do the two reset builders
     * below.
     */
    public ArrayList<byte[]> readValveStatus() {
        return frame(CMD_VALVE_STATUS, null);
    }

    public ArrayList<byte[]> readValveStatusV5() {
        return frame(CMD_VALVE_STATUS, null);
    }

    public ArrayList<byte[]> resetValveStatus() {
        return frame(CMD_RESET_VALVE_STATUS, null);
    }

    public ArrayList<byte[]> resetValveStatusV5() {
        return frame(CMD_RESET_VALVE_STATUS, null);
    }

    public ArrayList<byte[]> readPoolStatus() {
        return frame(CMD_POOL_STATUS, null);
    }

    public ArrayList<byte[]> readPoolOutputStatus() {
        return frame(CMD_POOL_OUTPUT_STATUS, null);
    }

    public ArrayList<byte[]> readRawData() {
        return frame(CMD_RAW_DATA, null);
    }

    public ArrayList<byte[]> getRadio() {
        return frame(CMD_RADIO, null);
    }

    public ArrayList<byte[]> getLoraStatus() {
        return frame(CMD_LORA_STATUS, null);
    }

    public ArrayList<byte[]> readCellularStatus() {
        return frame(CMD_CELLULAR_STATUS, null);
    }

    public ArrayList<byte[]> readGatewayWifiStatus() {
        return frame(CMD_GATEWAY_WIFI_STATUS, null);
    }

    public ArrayList<byte[]> readPowerSourceType() {
        return frame(CMD_READ_POWER_SOURCE_TYPE, null);
    }

    public ArrayList<byte[]> writePowerSourceType(Product product) {
        // The power source type is sent as the int code getIntValue() gives, read from the product
        // passed in, not from mProduct.
        return frame(CMD_WRITE_POWER_SOURCE_TYPE, fields("powerSourceType", product.generalData.getPowerSourceType().getIntValue()));
    }

    /* ============================ configuration ============================ */

    public ArrayList<byte[]> readConfigV5() {
        return frame(CMD_READ_CONFIG, null);
    }

    /**
     * Every read variant uses code 0x30 and differs only in sending nbOut; the answer is decoded
     * by field name whatever was asked.
     */
    public ArrayList<byte[]> readConfig_IP_IS(int nbOut) {
        return frame(CMD_READ_CONFIG, fields("nbOut", nbOut));
    }

    public ArrayList<byte[]> readV3(int nbOut) {
        return frame(CMD_READ_CONFIG, fields("nbOut", nbOut));
    }

    public ArrayList<byte[]> readNR() {
        return frame(CMD_READ_CONFIG, null);
    }

    public ArrayList<byte[]> readOL() {
        return frame(CMD_READ_CONFIG, null);
    }

    public ArrayList<byte[]> readMistingNR() {
        return frame(CMD_READ_MISTING, null);
    }

    /**
     * Writes the configuration of cache. With current, only the parts that differ from it are
     * sent, and nothing at all when none does.
     */
    public ArrayList<byte[]> configurationV5(Product cache, Product current) {
        // With current given, configurationFields() compares section by section, so an unchanged
        // product yields an empty object.
        JSONObject json = configurationFields(cache, current);
        // An empty list tells the caller there is no frame to send for this step.
        if (json.length() == 0)
            return new ArrayList<byte[]>();
        return frame(CMD_WRITE_CONFIG, json);
    }

    public ArrayList<byte[]> configuration_IP_IS(Product cache) {
        // With current null, every section the cache holds is written, and outputs up to nbOut.
        return frame(CMD_WRITE_CONFIG, configurationFields(cache, null));
    }

    public ArrayList<byte[]> configurationNR(Product cache) {
        return frame(CMD_WRITE_CONFIG, configurationFields(cache, null));
    }

    public ArrayList<byte[]> configurationNR(MistingData mistingData) {
        // Misting alone goes under its own code 0x33, wrapped in a "brumisation" object of the
        // same shape configurationFields() would produce.
        return frame(CMD_WRITE_MISTING, fields("brumisation", mistingData.jsonEncode(new JSONObject())));
    }

    public ArrayList<byte[]> toBinLightingProduct(Product cache) {
        return frame(CMD_WRITE_CONFIG, configurationFields(cache, null));
    }

    public ArrayList<byte[]> writeOutputNameV5(String name, int index) {
        // fields() takes name, value pairs in order: here index, then nom.
        return frame(CMD_WRITE_OUTPUT_NAME, fields("index", index, "nom", name));
    }

    public ArrayList<byte[]> readInputsConfiguration() {
        return frame(CMD_READ_INPUTS_CONFIG, null);
    }

    /**
     * Sends one entry per input whose configuration changed; e.g. with 4 cached inputs, nbIn 2 and
     * only input 1 changed, inputs holds just {index:1, config:...}, and with none changed no
     * frame is built.
     */
    public ArrayList<byte[]> writeInputsConfiguration(Product cache, Product current) {
        JSONArray inputs = new JSONArray();
        if (cache.inputsData != null) {
            // Both bounds apply: an array longer than nbIn is cut, and a shorter one stops the
            // loop early.
            for (int i = 0; i < cache.inputsData.mInputs.length && i < cache.manufacturerData.getNbIn(); i++) {
                Input input = cache.inputsData.mInputs[i];
                // An input with nothing to compare against (no current, no inputsData in it, or an
                // index past its array) is always sent.
                if (current != null && current.inputsData != null && i < current.inputsData.mInputs.length
                        && !isConfigurationDifferent(cache, input, current.inputsData.mInputs[i]))
                    continue;
                // The configuration JSON is encoded for the cached product's output count as
                // getNbOut() returns it.
                inputs.put(fields("index", i, "config", input.jsonIJCEncode(cache.manufacturerData.getNbOut())));
            }
        }
        if (inputs.length() == 0)
            return new ArrayList<byte[]>();
        return frame(CMD_WRITE_INPUTS_CONFIG, fields("inputs", inputs));
    }

    /**
     * An input of a bus-connected product also differs by its sensors.
     */
    private static boolean isConfigurationDifferent(Product product, Input input, Input old) {
        // The input's own settings are checked first; the sensor list only matters for a product
        // that usesBusConnectedSensor().
        if (input.isConfigurationDifferent(old))
            return true;
        if (!product.usesBusConnectedSensor())
            return false;
        // A different sensor count marks the input as changed before any sensor is compared; with
        // equal counts the sensors are compared by position.
        if (input.getSensors().size() != old.getSensors().size())
            return true;
        for (int j = 0; j < input.getSensors().size(); j++)
            if (input.getSensors().get(j).isConfigurationDifferent(old.getSensors().get(j)))
                return true;
        return false;
    }

    public ArrayList<byte[]> readInputsThresholds() {
        return frame(CMD_READ_INPUTS_THRESHOLDS, null);
    }

    public ArrayList<byte[]> writeInputsThresholds(Product cache, Product current) {
        JSONArray inputs = new JSONArray();
        if (cache.inputsData != null) {
            // Same walk and bounds as writeInputsConfiguration(), comparing the two thresholds
            // with ==.
            for (int i = 0; i < cache.inputsData.mInputs.length && i < cache.manufacturerData.getNbIn(); i++) {
                Input input = cache.inputsData.mInputs[i];
                if (current != null && current.inputsData != null && i < current.inputsData.mInputs.length) {
                    Input old = current.inputsData.mInputs[i];
                    // Both thresholds are sent whenever either differs; e.g. low changing from 2.0
                    // to 2.5 with high unchanged still sends highThreshold.
                    if (old.getLowThreshold() == input.getLowThreshold() && old.getHighThreshold() == input.getHighThreshold())
                        continue;
                }
                inputs.put(fields("index", i, "lowThreshold", input.getLowThreshold(), "highThreshold", input.getHighThreshold()));
            }
        }
        if (inputs.length() == 0)
            return new ArrayList<byte[]>();
        return frame(CMD_WRITE_INPUTS_THRESHOLDS, fields("inputs", inputs));
    }

    public ArrayList<byte[]> readInputsAlerts() {
        return frame(CMD_READ_INPUTS_ALERTS, null);
    }

    public ArrayList<byte[]> ackInputsAlerts() {
        return frame(CMD_ACK_INPUTS_ALERTS, null);
    }

    public ArrayList<byte[]> readInputsActions() {
        return frame(CMD_READ_INPUTS_ACTIONS, null);
    }

    /**
     * Unlike the two writers above, the whole actions array of an input is sent as soon as any
     * single action differs.
     */
    public ArrayList<byte[]> writeInputsActions(Product cache, Product current) {
        JSONArray inputs = new JSONArray();
        if (cache.inputsData != null) {
            for (int i = 0; i < cache.inputsData.mInputs.length && i < cache.manufacturerData.getNbIn(); i++) {
                Input input = cache.inputsData.mInputs[i];
                // Starts true when there is nothing to compare against, so every action of that
                // input is then sent.
                boolean different = current == null || current.inputsData == null || i >= current.inputsData.mInputs.length;
                JSONArray actions = new JSONArray();
                // Encoding goes on after a difference is found because the full array is needed;
                // action j is read from both inputs, so the current input needs at least as many
                // actions as the cached one.
                for (int j = 0; j < input.inputOutputsActions.length; j++) {
                    if (!different && input.inputOutputsActions[j].isDifferent(current.inputsData.mInputs[i].inputOutputsActions[j]))
                        different = true;
                    actions.put(input.inputOutputsActions[j].jsonEncode());
                }
                if (different)
                    inputs.put(fields("index", i, "actions", actions));
            }
        }
        if (inputs.length() == 0)
            return new ArrayList<byte[]>();
        return frame(CMD_WRITE_INPUTS_ACTIONS, fields("inputs", inputs));
    }

    /**
     * Nothing is sent without cached pool programming, nor when current's programming is present
     * and not different.
     */
    public ArrayList<byte[]> writePoolPrograms(Product cache, Product current) {
        if (cache.poolProgramming == null)
            return new ArrayList<byte[]>();
        if (current != null && current.poolProgramming != null && !cache.poolProgramming.isProgrammingDifferent(current.poolProgramming))
            return new ArrayList<byte[]>();
        JSONObject json = new JSONObject();
        cache.poolProgramming.jsonIJCEncode(json);
        // Only the "programs" array produced by jsonIJCEncode() is kept; if the encoder put no
        // such key, optJSONArray() gives null, fields() drops it and the payload is {}.
        return frame(CMD_WRITE_POOL_PROGRAMS, fields("programs", json.optJSONArray("programs")));
    }

    /**
     * The kind and mode of each pool program.
     */
    public ArrayList<byte[]> writePoolProgramsConfiguration(Product cache) {
        // Nothing is compared here: every program is sent, and a product without pool programming
        // still gets a frame holding an empty programs array.
        JSONArray programs = new JSONArray();
        if (cache.poolProgramming != null) {
            for (int i = 0; i < cache.poolProgramming.mPrograms.length; i++) {
                PoolProgramming.PoolProgram program = cache.poolProgramming.mPrograms[i];
                // Enums are sent by name(); a null enum is dropped from that entry, e.g. a program
                // with no mode sends only index, programType and frostFree.
                programs.put(fields("index", i,
                        "programType", program.programType == null ? null : program.programType.name(),
                        "mode", program.mode == null ? null : program.mode.name(),
                        "frostFree", program.frostFree));
            }
        }
        return frame(CMD_WRITE_POOL_PROGRAMS_CONFIG, fields("programs", programs));
    }

    /**
     * The run state and pause of each pool program.
     */
    public ArrayList<byte[]> writePoolProgramsState(Product cache) {
        // Same shape as the configuration writer: all programs, no comparison, a null state left
        // out of its entry.
        JSONArray programs = new JSONArray();
        if (cache.poolProgramming != null) {
            for (int i = 0; i < cache.poolProgramming.mPrograms.length; i++) {
                PoolProgramming.PoolProgram program = cache.poolProgramming.mPrograms[i];
                programs.put(fields("index", i,
                        "state", program.state == null ? null : program.state.name(),
                        "pauseDays", program.pauseDays));
            }
        }
        return frame(CMD_WRITE_POOL_PROGRAMS_STATE, fields("programs", programs));
    }

    /* ============================ sensors ============================ */

    public ArrayList<byte[]> readSensorValue(int inputIndex) {
        // The sensor requests that follow name only the input index, plus channel or start where
        // given.
        return frame(CMD_READ_SENSOR, fields("inputIndex", inputIndex));
    }

    public ArrayList<byte[]> readExternalSensors(int inputIndex) {
        return frame(CMD_READ_EXTERNAL_SENSORS, fields("inputIndex", inputIndex));
    }

    public ArrayList<byte[]> startBusScanFromIndex(int inputIndex, int channel) {
        return frame(CMD_BUS_SCAN, fields("inputIndex", inputIndex, "channel", channel));
    }

    public ArrayList<byte[]> resetSensorData(int inputIndex) {
        return frame(CMD_RESET_SENSOR_DATA, fields("inputIndex", inputIndex));
    }

    public ArrayList<byte[]> sensorPreFeed(int inputIndex, boolean start) {
        return frame(CMD_SENSOR_PRE_FEED, fields("inputIndex", inputIndex, "start", start));
    }

    /**
     * The parameters are sent as given: inputIndex, value (the reference), numberOfSteps,
     * calibrationStep.
     */
    public ArrayList<byte[]> calibrateSensor(JSONObject parameters) {
        // The caller's object is the payload itself; buildRequest() serializes it during this
        // call, so later changes to it leave the frame as built.
        return frame(CMD_CALIBRATE, parameters);
    }

    public ArrayList<byte[]> eraseSensorCalibration(JSONObject parameters) {
        return frame(CMD_ERASE_CALIBRATION, parameters);
    }

    public ArrayList<byte[]> writeExternalSensorCalibration(JSONObject parameters) {
        return frame(CMD_EXTERNAL_CALIBRATION, parameters);
    }

    public ArrayList<byte[]> readSensorCalibrationParameters(Product product) {
        // nbIn comes from the product passed in; decodeCalibrations() keeps only the first
        // calibrated input of the answer.
        return frame(CMD_READ_CALIBRATION, fields("nbIn", product.manufacturerData.getNbIn()));
    }

    /* ============================ manual commands ============================ */

    public ArrayList<byte[]> manualCommandV5(JSONObject command) {
        // Manual command objects are passed through as given, with no field added or checked.
        return frame(CMD_MANUAL_COMMAND, command);
    }

    public ArrayList<byte[]> poolManualCommand(JSONObject command) {
        return frame(CMD_POOL_MANUAL_COMMAND, command);
    }

    public ArrayList<byte[]> lightingManualCommand(JSONObject command) {
        return frame(CMD_LIGHTING_MANUAL_COMMAND, command);
    }

    public ArrayList<byte[]> manualLightingStopV6(int lineIndex) {
        // The line index is sent under the name outputIndex.
        return frame(CMD_LIGHTING_STOP, fields("outputIndex", lineIndex));
    }

    public ArrayList<byte[]> manualMisting(JSONObject command) {
        return frame(CMD_MANUAL_MISTING, command);
    }

    /* ============================ network, relay, LoRa ============================ */

    public ArrayList<byte[]> getHotspots() {
        return frame(CMD_GET_HOTSPOTS, null);
    }

    public ArrayList<byte[]> scanHotspots() {
        return frame(CMD_SCAN_HOTSPOTS, null);
    }

    public ArrayList<byte[]> writeWiFiConfig(String name, Hotspot hotspot, String password) {
        // A null hotspot drops both ssid and security and a null password drops password, so the
        // frame may carry only nom.
        return frame(CMD_WRITE_WIFI_CONFIG, fields("nom", name, "ssid", hotspot == null ? null : hotspot.mSSID,
                "security", hotspot == null ? null : hotspot.mSecurite, "password", password));
    }

    public ArrayList<byte[]> readNetworkConfiguration() {
        return frame(CMD_READ_NETWORK_CONFIG, null);
    }

    public ArrayList<byte[]> writeNetworkConfiguration(CommunicationData data) {
        // Automatic flags go as booleans and addresses as their getters return them, null ones
        // left out.
        return frame(CMD_WRITE_NETWORK_CONFIG, fields("isIPAutomatic", data.isIpAutomatic(),
                "ipAddress", data.getIPAddress(),
                "subnetMask", data.getSubnetMask(),
                "routerAddress", data.getRouterIpAddress(),
                "isDNSAutomatic", data.isDNSAutomatic(),
                "dnsServer1", data.getDnsServer1(),
                "dnsServer2", data.getDnsServer2()));
    }

    public ArrayList<byte[]> writeInternetParams(GeneralData data) {
        return frame(CMD_WRITE_INTERNET_PARAMS, fields("webSrv", data.getWebSrv(), "webURL", data.getWebURL(),
                "webSite", data.getWebSite(), "webGID", data.getWebGID()));
    }

    public ArrayList<byte[]> getInventory() {
        return frame(CMD_GET_INVENTORY, null);
    }

    /**
     * Associates (or dissociates) the given products; an entry is a serial number or a Product.
     */
    public ArrayList<byte[]> postInventory(boolean associate, ArrayList<?> devices) {
        // Products are sent by serial number and any other non-null entry by toString(), so a
        // String serial passes as is; null entries are skipped and a null list sends an empty
        // serials array.
        JSONArray serials = new JSONArray();
        if (devices != null) {
            for (Object device : devices) {
                if (device instanceof Product)
                    serials.put(((Product) device).manufacturerData.getSN());
                else if (device != null)
                    serials.put(device.toString());
            }
        }
        // The same code serves both ways, the direction given by the associate flag.
        return frame(CMD_POST_INVENTORY, fields("associate", associate, "serials", serials));
    }

    public ArrayList<byte[]> loraPairing(String parentSN) {
        return frame(CMD_LORA_PAIRING, fields("parentSN", parentSN));
    }

    public ArrayList<byte[]> loraUnpairing(boolean forced) {
        // forced is sent as a JSON boolean alongside no other field.
        return frame(CMD_LORA_UNPAIRING, fields("forced", forced));
    }

    public ArrayList<byte[]> testLora(String parentSN) {
        return frame(CMD_TEST_LORA, fields("parentSN", parentSN));
    }

    public ArrayList<byte[]> activateLoRaWAN() {
        return frame(CMD_ACTIVATE_LORAWAN, null);
    }

    public ArrayList<byte[]> readLoRaWANConfiguration() {
        return frame(CMD_READ_LORAWAN, null);
    }

    public ArrayList<byte[]> writeLoRaWANConfiguration(LoRaWANData data) {
        // The key names contain hyphens and are sent exactly as written here.
        return frame(CMD_WRITE_LORAWAN, fields("loRaWAN-DevEUI", data.getLoRaWAN_devEUI(),
                "loRaWAN-AppEUI", data.getLoRaWAN_appEUI(), "loRaWAN-AppKey", data.getLoRaWAN_appKey()));
    }

    /* ============================ ipX ============================ */

    public ArrayList<byte[]> getIpxInventory() {
        return frame(CMD_GET_IPX_INVENTORY, null);
    }

    public ArrayList<byte[]> postIpxInventory(String name, int type) {
        // The name and type of the ipX entry are sent as given; a null name is left out.
        return frame(CMD_POST_IPX_INVENTORY, fields("name", name, "type", type));
    }

    public ArrayList<byte[]> dissociateIpx(int index) {
        // The inventory index is sent as given, with no check against a known list.
        return frame(CMD_DISSOCIATE_IPX, fields("index", index));
    }

    /* ============================ encoding ============================ */

    private JSONObject configurationFields(Product cache, Product current) {
        // Each section is built only when it differs from current or current lacks it; outputs are
        // compared one by one, the other sections as a whole.
        JSONObject json = new JSONObject();
        try {
            JSONArray outputs = new JSONArray();
            // Bounded by nbOut: with 8 outputs in the list and nbOut 6, only the first 6 are ever
            // considered.
            for (int i = 0; i < cache.outputs.size() && i < cache.manufacturerData.getNbOut(); i++) {
                // An output past the end of current's list is sent without comparing.
                if (current == null || i >= current.outputs.size() || cache.outputs.get(i).isDifferent(current.outputs.get(i)))
                    outputs.put(cache.outputs.get(i).jsonEncode());
            }
            if (outputs.length() > 0)
                json.put("outputs", outputs);

            if (cache.irrigationData != null) {
                // Programs and characteristics are tested apart: changing only TMV sends TMV and
                // the three calendar keys but no programmes.
                if (current == null || current.irrigationData == null || cache.irrigationData.isProgrammingDifferent(current.irrigationData)) {
                    JSONArray programs = new JSONArray();
                    for (IrrigationProgram program : cache.irrigationData.mPrograms)
                        programs.put(program.jsonIJCEncode());
                    json.put("programmes", programs);
                }
                if (current == null || current.irrigationData == null || cache.irrigationData.areCharacteristicsDifferent(current.irrigationData)) {
                    // The characteristic keys always go together; monthWB joins them only when the
                    // cache holds an array.
                    json.put("TMV", cache.irrigationData.mTempoMasterValve);
                    json.put("programmationType", cache.irrigationData.mProgrammationType);
                    json.put("calendarDayOffDay", cache.irrigationData.mCalendarDayOffDay);
                    json.put("calendarDayOffMonth", cache.irrigationData.mCalendarDayOffMonth);
                    if (cache.irrigationData.mMonthWB != null) {
                        JSONArray monthWB = new JSONArray();
                        for (int value : cache.irrigationData.mMonthWB)
                            monthWB.put(value);
                        json.put("monthWB", monthWB);
                    }
                }
            }
            // Lines are sent all together whenever any lighting programming differs, each encoded
            // into its own object.
            if (cache.lightingData != null
                    && (current == null || current.lightingData == null || cache.lightingData.isProgrammingDifferent(current.lightingData))) {
                JSONArray lines = new JSONArray();
                for (RelayLine line : cache.lightingData.mLines) {
                    JSONObject lineJson = new JSONObject();
                    line.jsonIJCEncode(lineJson);
                    lines.put(lineJson);
                }
                json.put("lignes", lines);
            }
            // Agricultural programs follow the same rule: the whole list or nothing.
            if (cache.agriculturalData != null
                    && (current == null || current.agriculturalData == null || cache.agriculturalData.isProgrammingDifferent(current.agriculturalData))) {
                JSONArray programs = new JSONArray();
                for (BLAGMistingProgram program : cache.agriculturalData.mPrograms)
                    programs.put(program.jsonIJCEncode());
                json.put("agriculturalPrograms", programs);
            }
            // Misting is compared with isDifferent() and written as a whole object.
            if (cache.mistingData != null
                    && (current == null || current.mistingData == null || cache.mistingData.isDifferent(current.mistingData)))
                json.put("brumisation", cache.mistingData.jsonEncode(new JSONObject()));
        } catch (JSONException e) {
            // Sections put before a JSON failure stay in the returned object, so a partial
            // configuration can still be framed.
            e.printStackTrace();
        }
        return json;
    }

    private static JSONObject timeFields() {
        // One clock reading feeds both values so the offset matches the instant sent: time in
        // seconds since the epoch, utcOffset in minutes including daylight saving, e.g. an offset
        // of 7200000 ms gives 120.
        long now = System.currentTimeMillis();
        return fields("time", now / 1000, "utcOffset", TimeZone.getDefault().getOffset(now) / 60000);
    }

    /**
     * A JSON object from name, value pairs; null values are left out.
     */
    private static JSONObject fields(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        // i + 1 < length stops before a trailing name with no value, so an odd count drops the
        // last name.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            try {
                // Dropping nulls is what lets builders pass optional values straight through, as
                // in the ternaries above.
                if (namesAndValues[i + 1] != null)
                    json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    private ArrayList<byte[]> frame(int command, JSONObject json) {
        // Always a single frame, in a list so every builder returns the same shape.
        ArrayList<byte[]> frames = new ArrayList<byte[]>();
        // Version and key are read now, not at construction, so a key stored in generalData after
        // installation is used by the next frame built.
        frames.add(buildRequest(command, mProduct.manufacturerData.getMajorVSoft(), mProduct.generalData.getBluetoothKey(), json));
        return frames;
    }

    public static byte[] buildRequest(int command, int version, int key, JSONObject json) {
        // A null json gives an empty payload, while an empty JSONObject still gives the two bytes
        // {}.
        byte[] payload = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[REQUEST_HEADER_LENGTH + payload.length];
        // Each value is cut to its low byte: command and version keep 8 bits, and the key is
        // written big endian over four bytes, e.g. 0x01020304 becomes 01 02 03 04.
        frame[0] = (byte) command;
        frame[1] = (byte) version;
        frame[2] = (byte) (key >> 24);
        frame[3] = (byte) (key >> 16);
        frame[4] = (byte) (key >> 8);
        frame[5] = (byte) key;
        // The length is big endian too, e.g. a 300-byte payload writes 0x01 then 0x2C.
        frame[6] = (byte) (payload.length >> 8);
        frame[7] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, REQUEST_HEADER_LENGTH, payload.length);
        return frame;
    }

    /**
     * Builds a frame in the answer layout decodeAnswer() reads; e.g. command 0x20, RESULT_OK and
     * no json give A0 00 00 00.
     */
    public static byte[] buildAnswer(int command, int result, JSONObject json) {
        byte[] payload = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[ANSWER_HEADER_LENGTH + payload.length];
        frame[0] = (byte) (command | ANSWER_FLAG);
        frame[1] = (byte) result;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, ANSWER_HEADER_LENGTH, payload.length);
        return frame;
    }

    /**
     * The whole length of the answer frame starting the buffer, or -1 while its header is not
     * complete.
     */
    public static int answerLength(byte[] buffer, int count) {
        if (count < ANSWER_HEADER_LENGTH)
            return -1;
        // Bytes are masked with 0xFF because Java bytes are signed: a length byte 0xC8 would read
        // as -56 instead of 200. Only bytes 2 and 3 are read, so count only has to cover the
        // header.
        return ANSWER_HEADER_LENGTH + (((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));
    }

    /**
     * The whole length of the request frame starting the buffer, or -1 while its header is not
     * complete.
     */
    public static int requestLength(byte[] buffer, int count) {
        if (count < REQUEST_HEADER_LENGTH)
            return -1;
        // Same reading for a request, its length sitting in bytes 6 and 7 after the key.
        return REQUEST_HEADER_LENGTH + (((buffer[6] & 0xFF) << 8) | (buffer[7] & 0xFF));
    }

    /* ============================ decoding ============================ */

    /**
     * Decodes one answer into bundle, merging with what earlier answers of the same exchange put
     * there, and returns its result (RESULT_*). An answer to another command than request is an
     * error.
     */
    public int decodeAnswer(byte[] request, byte[] answer, Bundle bundle) {
        // The request's first byte is read to check the command, e.g. request 0x35 expects an
        // answer starting 0xB5; a missing, short or mismatched answer is a "bad answer" error.
        if (answer == null || answer.length < ANSWER_HEADER_LENGTH || (answer[0] & 0xFF) != ((request[0] & 0xFF) | ANSWER_FLAG)) {
            addError(bundle, "bad answer");
            return RESULT_ERROR;
        }
        int command = request[0] & 0xFF;
        int result = answer[1] & 0xFF;
        JSONObject json;
        try {
            // The declared length is capped by the bytes actually received, and the parser gets
            // what arrived; a length of 0 or less yields an empty object without parsing.
            int length = Math.min(answerLength(answer, answer.length), answer.length) - ANSWER_HEADER_LENGTH;
            json = length > 0 ? new JSONObject(new String(answer, ANSWER_HEADER_LENGTH, length, StandardCharsets.UTF_8)) : new JSONObject();
        } catch (JSONException e) {
            addError(bundle, "bad answer");
            return RESULT_ERROR;
        }

        // An error result decodes none of its fields: only message, or "error" plus the command in
        // decimal (e.g. "error 48" for 0x30), and each erreurs entry are added.
        if (result == RESULT_ERROR || result > RESULT_KEY_CHANGED) {
            addError(bundle, json.optString("message", "error " + command));
            JSONArray errors = json.optJSONArray("erreurs");
            for (int i = 0; errors != null && i < errors.length(); i++)
                addError(bundle, errors.optString(i));
            return RESULT_ERROR;
        }

        try {
            // A JSONException here leaves in the Bundle whatever fields were decoded before it.
            decodeFields(command, json, bundle);
        } catch (JSONException e) {
            addError(bundle, "bad answer");
            return RESULT_ERROR;
        }
        // The state of the controller's own Wi-Fi connection is kept on the product.
        JSONObject informations = json.optJSONObject("informations");
        // Only the Wi-Fi status answer updates the product; the same informations object is also
        // merged into the Bundle above.
        if (command == CMD_GATEWAY_WIFI_STATUS && informations != null && informations.has("wifiStatus"))
            mProduct.communicationData.setWifiStatus(CommunicationData.WifiState.fromIntValue(informations.optInt("wifiStatus")));
        // Protocol changed, radio busy and key changed are returned with their fields already
        // decoded, leaving the reaction to the caller.
        return result;
    }

    private void decodeFields(int command, JSONObject json, Bundle bundle) throws JSONException {
        // names() is null for an empty object, so such an answer adds nothing.
        JSONArray names = json.names();
        if (names == null)
            return;
        for (int n = 0; n < names.length(); n++) {
            String name = names.getString(n);
            switch (name) {
                case "informations":
                case "statut":
                    // putAll merges into what earlier answers of the exchange left there, a later
                    // value replacing an earlier one under the same key.
                    mergedBundle(bundle, name).putAll(toBundle(json.getJSONObject(name)));
                    break;
                case "erreurs": {
                    JSONArray errors = json.getJSONArray(name);
                    for (int i = 0; i < errors.length(); i++)
                        addError(bundle, errors.getString(i));
                    break;
                }
                case "inputs":
                    decodeInputs(json.getJSONArray(name), bundle);
                    break;
                // Each Output is built with its position in the array, and the new list replaces
                // any earlier one, unlike inputs.
                case "outputs": {
                    ArrayList<Output> outputs = new ArrayList<Output>();
                    JSONArray array = json.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++) {
                        Output output = new Output(i);
                        output.jsonDecode(array.getJSONObject(i));
                        outputs.add(output);
                    }
                    // Programmes, lines and agricultural programs below follow the same pattern,
                    // each list replacing the previous one.
                    bundle.putParcelableArrayList(name, outputs);
                    break;
                }
                case "programmes": {
                    ArrayList<IrrigationProgram> programs = new ArrayList<IrrigationProgram>();
                    JSONArray array = json.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++) {
                        IrrigationProgram program = new IrrigationProgram();
                        program.jsonIJCDecode(array.getJSONObject(i));
                        programs.add(program);
                    }
                    bundle.putParcelableArrayList(name, programs);
                    break;
                }
                case "lignes": {
                    ArrayList<RelayLine> lines = new ArrayList<RelayLine>();
                    JSONArray array = json.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++) {
                        RelayLine line = new RelayLine();
                        line.jsonIJCDecode(array.getJSONObject(i));
                        lines.add(line);
                    }
                    bundle.putParcelableArrayList(name, lines);
                    break;
                }
                case "agriculturalPrograms": {
                    ArrayList<BLAGMistingProgram> programs = new ArrayList<BLAGMistingProgram>();
                    JSONArray array = json.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++) {
                        BLAGMistingProgram program = new BLAGMistingProgram();
                        program.jsonIJCDecode(array.getJSONObject(i));
                        programs.add(program);
                    }
                    bundle.putParcelableArrayList(name, programs);
                    break;
                }
                case "brumisation": {
                    MistingData mistingData = new MistingData();
                    mistingData.jsonDecode(json.getJSONObject(name));
                    bundle.putParcelable(name, mistingData);
                    break;
                }
                case "monthWB": {
                    JSONArray array = json.getJSONArray(name);
                    // Kept as a plain int array, the form configurationFields() reads back from
                    // the cache.
                    int[] values = new int[array.length()];
                    for (int i = 0; i < values.length; i++)
                        values[i] = array.getInt(i);
                    bundle.putIntArray(name, values);
                    break;
                }
                case "TMV":
                case "programmationType":
                case "calendarDayOffDay":
                case "calendarDayOffMonth":
                    // getInt fails on a non-numeric value; decodeAnswer() turns that into a "bad
                    // answer" error.
                    bundle.putInt(name, json.getInt(name));
                    break;
                case "acquit":
                    bundle.putString(name, json.getString(name));
                    break;
                case "outputsState":
                    // Reads statut from the same answer whatever order names() gives, so offState
                    // and sensorAlert are seen even when statut is merged later.
                    decodeOutputsState(json.getJSONArray(name), json.optJSONObject("statut"), bundle);
                    break;
                case "poolStatus":
                    // Pool status is nested inside statut, not put at the top level of the Bundle.
                    mergedBundle(bundle, "statut").putBundle(name, toBundle(json.getJSONObject(name)));
                    break;
                case "devices":
                case "associes":
                case "produits":
                case "ipxInventory": {
                    ArrayList<Bundle> list = new ArrayList<Bundle>();
                    JSONArray array = json.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++)
                        list.add(toBundle(array.getJSONObject(i)));
                    // Each object becomes a Bundle through toBundle(), nested objects and arrays
                    // included.
                    bundle.putParcelableArrayList(name, list);
                    break;
                }
                case "hotspots": {
                    ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
                    JSONArray array = json.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Hotspot hotspot = new Hotspot();
                        // A missing ssid or security becomes an empty string, not null.
                        hotspot.mSSID = item.optString("ssid", "");
                        hotspot.mSecurite = item.optString("security", "");
                        hotspots.add(hotspot);
                    }
                    bundle.putParcelableArrayList(name, hotspots);
                    break;
                }
                case "externalSensor": {
                    ArrayList<Input.SensorData> values = new ArrayList<Input.SensorData>();
                    JSONArray array = json.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Input.SensorData sensorData = new Input.SensorData();
                        // Missing numbers read as 0 through optInt().
                        sensorData.setInputIndex(item.optInt("inputIndex"));
                        sensorData.setSensorIndex(item.optInt("sensorIndex"));
                        sensorData.setValue(item.optInt("value"));
                        values.add(sensorData);
                    }
                    bundle.putParcelableArrayList(name, values);
                    break;
                }
                case "calibrations":
                    // Calibrations go to mInfoBundle, not to the exchange's Bundle.
                    decodeCalibrations(json.getJSONArray(name));
                    break;
                // Unknown field names are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Input entries are merged by index, so the list always holds one Input per index read so
     * far: the configuration, thresholds, alerts, actions and value of one input may come from
     * different answers.
     */
    private void decodeInputs(JSONArray array, Bundle bundle) throws JSONException {
        // The existing list is filled in place, so inputs keep the values from earlier answers
        // that this one does not mention.
        ArrayList<Input> inputs = bundle.getParcelableArrayList("inputs");
        if (inputs == null) {
            inputs = new ArrayList<Input>();
            bundle.putParcelableArrayList("inputs", inputs);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Without an index the position in the array stands for it; a negative index is
            // skipped.
            int index = item.optInt("index", i);
            if (index < 0)
                continue;
            // Pads with new Inputs up to index, e.g. an answer naming only index 3 on an empty
            // list leaves inputs 0 to 2 blank.
            while (inputs.size() <= index)
                inputs.add(new Input());
            Input input = inputs.get(index);

            JSONObject config = item.optJSONObject("config");
            if (config != null)
                input.jsonIJCDecode(config);
            // Each value is set only when present, so a thresholds answer leaves config and value
            // as they were.
            if (item.has("value"))
                input.setCurrentRawValue(item.getInt("value"));
            if (item.has("lowThreshold"))
                input.setLowThreshold(item.getDouble("lowThreshold"));
            if (item.has("highThreshold"))
                input.setHighThreshold(item.getDouble("highThreshold"));

            JSONArray alerts = item.optJSONArray("alerts");
            if (alerts != null) {
                InputOutputSettings[] settings = input.getInputsOutputsSettings();
                // Only as many alert entries as the input has settings are applied; extra entries
                // are ignored and missing flags read false.
                for (int j = 0; j < alerts.length() && j < settings.length; j++) {
                    JSONObject alert = alerts.getJSONObject(j);
                    settings[j].outputLowRawValueAlert = alert.optBoolean("low");
                    settings[j].outputHighRawValueAlert = alert.optBoolean("high");
                    settings[j].outputLeakAlertVolumeRawValueAlert = alert.optBoolean("leak");
                }
            }

            JSONArray actions = item.optJSONArray("actions");
            if (actions != null) {
                // Actions are decoded into the input's existing action objects, by position and up
                // to their count.
                for (int j = 0; j < actions.length() && j < input.inputOutputsActions.length; j++)
                    input.inputOutputsActions[j].jsonDecode(actions.getJSONObject(j));
            }
        }
    }

    /**
     * Output states are given the form the product's family reads.
     */
    private void decodeOutputsState(JSONArray array, JSONObject general, Bundle bundle) throws JSONException {
        // Fetched or created up front; the pool and watering forms write into it.
        Bundle statut = mergedBundle(bundle, "statut");
        // A missing statut reads as offState 0 and sensorAlert false.
        if (general == null)
            general = new JSONObject();
        // The families are tested in this order, so a product matching several gets the first
        // form, and any other product is treated as watering.
        if (mProduct.isLightingProduct()) {
            ArrayList<Bundle> lines = new ArrayList<Bundle>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Bundle line = new Bundle();
                line.putInt("index", item.optInt("index", i));
                line.putInt("state", item.optInt("state"));
                line.putInt("origin", item.optInt("origin"));
                // The remaining time is passed on in seconds under the name duration.
                line.putInt("duration", item.optInt("remaining"));
                lines.add(line);
            }
            bundle.putParcelableArrayList("lightingStatus", lines);
        } else if (mProduct.isAgriculturalProduct()) {
            AgriculturalStatusData status = new AgriculturalStatusData();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                int index = item.optInt("index", i);
                status.setOrigin(index, item.optInt("origin"));
                status.setDureeRestante(index, item.optInt("remaining"));
                // The one offState from statut is set on every index alike.
                status.setOffState(index, general.optInt("offState", 0));
            }
            status.setSensorAlert(general.optBoolean("sensorAlert"));
            bundle.putParcelable("agriculturalStatus", status);
        } else if (mProduct.isPoolProgrammingProduct()) {
            ArrayList<Bundle> outputs = new ArrayList<Bundle>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Bundle output = new Bundle();
                output.putInt("outputIndex", item.optInt("index", i));
                output.putInt("outputState", item.optInt("state"));
                // active defaults to the state when the answer omits it.
                output.putInt("outputActive", item.optInt("active", item.optInt("state")));
                output.putInt("outputPause", item.optInt("pauseDays"));
                output.putInt("outputMode", item.optInt("mode"));
                output.putInt("programDuration", item.optInt("programRemaining"));
                output.putInt("manualDuration", item.optInt("manualRemaining"));
                output.putInt("manualType", item.optInt("manualType"));
                outputs.add(output);
            }
            statut.putParcelableArrayList("poolOutputsStatus", outputs);
        } else {
            // watering: the station running, the program it runs and the minutes left
            int station = 0;
            int program = 0;
            int remaining = 0;
            boolean manual = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Only the first running output counts; later running outputs are ignored.
                if (item.optInt("state") != 0 && station == 0) {
                    // Values are made 1-based: index 0 gives station 1 and program -1 (none) gives
                    // 0. Seconds are rounded up to minutes, e.g. 61 s gives 2 and 0 s gives 0.
                    station = item.optInt("index", i) + 1;
                    program = item.optInt("program", -1) + 1;
                    remaining = (item.optInt("remaining") + 59) / 60;
                    manual = item.optInt("origin") == 2;
                }
            }
            // With nothing running, all four keys read 0 or false.
            statut.putInt("encoursStation", station);
            statut.putInt("encoursPgm", program);
            statut.putInt("dureeRestante", remaining);
            statut.putBoolean("orgManuel", manual);
        }
    }

    /**
     * Keeps the calibration of the first calibrated input: one point gives calibration1pt, two
     * points give calibration2ptsA and calibration2ptsB.
     */
    private void decodeCalibrations(JSONArray array) throws JSONException {
        // Cleared first, so an answer with no calibrated input leaves no value from an earlier
        // one.
        mInfoBundle.remove("calibration1pt");
        mInfoBundle.remove("calibration2ptsA");
        mInfoBundle.remove("calibration2ptsB");
        for (int i = 0; i < array.length(); i++) {
            JSONArray points = array.getJSONObject(i).optJSONArray("points");
            // Inputs with no points are skipped until one has some.
            if (points == null || points.length() == 0)
                continue;
            if (points.length() == 1) {
                mInfoBundle.putInt("calibration1pt", points.getInt(0));
            } else {
                mInfoBundle.putInt("calibration2ptsA", points.getInt(0));
                mInfoBundle.putInt("calibration2ptsB", points.getInt(1));
            }
            // Stops at the first calibrated input; later inputs are not read.
            break;
        }
    }

    /**
     * Returns the nested Bundle under name, creating and storing it when absent, so callers change
     * the one held in bundle.
     */
    private static Bundle mergedBundle(Bundle bundle, String name) {
        Bundle merged = bundle.getBundle(name);
        if (merged == null) {
            merged = new Bundle();
            bundle.putBundle(name, merged);
        }
        return merged;
    }

    /**
     * The list is stored before it is filled, so every error lands in the Bundle under "erreurs".
     */
    private static void addError(Bundle bundle, String error) {
        ArrayList<String> errors = bundle.getStringArrayList("erreurs");
        if (errors == null) {
            errors = new ArrayList<String>();
            bundle.putStringArrayList("erreurs", errors);
        }
        errors.add(error);
    }

    /**
     * Converts by the type org.json gave each value: ints stay int, larger integers long, other
     * numbers double, objects recurse into nested Bundles.
     */
    private static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        JSONArray names = json.names();
        if (names == null)
            return bundle;
        for (int n = 0; n < names.length(); n++) {
            String name = names.getString(n);
            Object value = json.get(name);
            if (value instanceof String)
                bundle.putString(name, (String) value);
            else if (value instanceof Boolean)
                bundle.putBoolean(name, (Boolean) value);
            else if (value instanceof Integer)
                bundle.putInt(name, (Integer) value);
            else if (value instanceof Long)
                bundle.putLong(name, (Long) value);
            else if (value instanceof Number)
                bundle.putDouble(name, ((Number) value).doubleValue());
            else if (value instanceof JSONObject)
                bundle.putBundle(name, toBundle((JSONObject) value));
            else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // The first element decides the list type: [1, 2.5] becomes Integers 1 and 2 since
                // getInt truncates, an empty array becomes an empty String list, and an array
                // starting with a string turns later numbers into text.
                if (array.length() > 0 && array.get(0) instanceof Number) {
                    ArrayList<Integer> numbers = new ArrayList<Integer>();
                    for (int i = 0; i < array.length(); i++)
                        numbers.add(array.getInt(i));
                    bundle.putSerializable(name, (Serializable) numbers);
                } else {
                    ArrayList<String> strings = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++)
                        strings.add(array.getString(i));
                    bundle.putStringArrayList(name, strings);
                }
            }
        }
        return bundle;
    }
}
