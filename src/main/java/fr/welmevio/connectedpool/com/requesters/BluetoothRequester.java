/*
 * Turns each operation on one product into an ordered list of Bluetooth frames, sends that list
 * through the BleManager singleton, and applies the product's answer to the data model. Each
 * public operation stores a numeric phase in the inherited mPhase, and sometimes its arguments in
 * inherited fields. It then either builds mRequests itself or calls sendCommand, which picks
 * frames by product category, manufacturer type and phase. If no link is up, BleManager.connect is
 * called and the list waits until onBluetoothEvent sees the connected event. Answers are
 * dispatched on the same phase by manageBleAnswer, which usually resets mPhase to 0, ends the
 * connection and posts a ProductEvent.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;
import android.os.Parcelable;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Builds the list of requests to send to a connected product, according to its type
 * and the current phase, then hands the list to the BLE manager.
 */
public class BluetoothRequester extends Requester {

    /**
     * Holds the last command given to sendManualCommand. When the phase 8 answer arrives,
     * manageBleAnswer reports it to Networking and then sets it back to null. resendCurrentRequest
     * passes it again when phase 8 has to be sent once more after a key request or a busy radio,
     * so it must not be cleared before the answer comes.
     */
    JSONObject manualCommand = null;

    /**
     * Calibration data of the last calibration request, kept so the request can be built again.
     */
    private JSONObject mCalibrationData = null;

    /**
     * Arguments of the last network configuration write and sensor pre-feed, kept so the request
     * can be built again.
     */
    private Product mNetworkSettings = null;
    /**
     * Holds the input index from the last sensorPreFeed call and stays 0 until that call. Only
     * resendCurrentRequest reads it back, for phase 34, together with mPreFeedActivate.
     */
    private int mPreFeedInput;
    /**
     * Holds the activation flag paired with mPreFeedInput. The two are replayed together, so a
     * resent pre-feed targets the same input with the same on or off request as the first attempt.
     */
    private boolean mPreFeedActivate;

    /**
     * Every frame this requester builds targets this one product, and onBluetoothEvent drops
     * events whose product is not equal to it, so one instance serves exactly one device.
     */
    public BluetoothRequester(Product product) {
        super(product);
    }

    /**
     * Rebuilds mRequests from scratch for the current mPhase and starts sending it. The
     * product-category tests are tried in order and the first match wins: relay products, products
     * that are both pool sensors and pool programmers, pool sensors, pressure analyzers, water
     * level regulators, pool programmers, and finally a switch on the manufacturer type. Within
     * the chosen branch, a switch on mPhase adds frame-manager lists in the order the product must
     * receive them. The answer for the whole list comes back as one event and is handled by
     * manageBleAnswer under the same phase.
     */
    @Override
    protected void sendCommand() { // Construction de la requete a envoyer au produit

        // Pairing and unpairing have no case below: they are built again from their command, with
        // the Bluetooth key now known, after a key request or a busy radio.
        if (mPhase == 19 || mPhase == 20) {
            // Phases 19 and 20 build and send their own lists. The return stops the clear below,
            // and the switch, which has no case for these phases, from following up with an empty
            // list straight after the real one.
            if (mPhase == 19) association(mCommandeAssociationDissociation);
            else dissociation(mCommandeAssociationDissociation);
            return;
        }

        // Every case appends with addAll. Without this clear, frames left from the previous
        // operation would be sent again in front of the new ones.
        mRequests.clear(); // on vide la liste des commandes a executer

        // Relay products only answer the phases listed here. Their identification uses the frame
        // that also carries networking information, and the Wi-Fi phases 23 and 24 write settings
        // or read the hotspot list.
        if (product.isRelayProduct()) {
            switch (mPhase) {
                case 2:
                    // Phase 2 comes from identification(). A relay always gets the
                    // networking-aware identification here, while setupRead and maintenanceRead
                    // choose that frame only for relay type 6.
                    mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                    break;
                case 32:
                    // Phase 32 comes from readNetworkConfiguration(). Answer case 32 copies the IP
                    // address, mask, router and DNS fields into communicationData.
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                    break;
                case 47:
                    // Phase 47 comes from readWifiStatus(). Its answer shares the handler of
                    // status phases 3, 5, 8 and 28, which parses the status, ends the connection
                    // and posts the event.
                    mRequests.addAll(product.getFrameManager().readGatewayWifiStatus());
                    break;
                case 13:
                    // Phase 13 comes from readSecurityCode(). Answer case 13 compares the
                    // bluetoothkey read with the stored key; for a relay it then chains into
                    // inventory() instead of readConfiguration().
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 6:
                    // Phase 6 sends mNewCode from writeSecurityCode(). The new key is written into
                    // the product and its cached copy only when the answer arrives, so a failed
                    // write leaves the old key in the model.
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case 7:
                    // Phase 7 sends mNewName. Answer case 7 changes the name in the product and
                    // its cache, then either ends the session or chains a configuration write,
                    // depending on the output count.
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case 14:
                    // Phase 14 sends mInternetParams. writeInternetParams only calls sendCommand
                    // when no web credentials are needed, so this field is set whenever this case
                    // runs.
                    mRequests.addAll(product.getFrameManager().writeInternetParams(mInternetParams));
                    break;
                case 15:
                    // Phase 15 comes from inventory(). The clock is set before the inventory read,
                    // and answer case 15 rebuilds relayInventory from the device list that comes
                    // back.
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    mRequests.addAll(product.getFrameManager().getInventory());
                    break;
                case 21:
                    // Phase 21 comes from identificationInstall() and joins identification and the
                    // install code read in one exchange. Answer case 21 therefore reads both the
                    // identity fields and the bluetoothkey from the same informations bundle.
                    mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 22:
                    // Phase 22 writes the name only when it differs from the stored one. For
                    // example, mNewName "Garden" against a stored "Garden" sends just the
                    // end-of-install code and the clock. mNewName must not be null here, since
                    // equals is called on it.
                    if (!mNewName.equals(product.generalData.getName())) {
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    }
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    break;
                case 24:
                    // A relay reads the hotspot list directly, whereas type 162 below asks for a
                    // scan first. Answer case 24 replaces installationData.listeHotSpots with
                    // whatever list comes back.
                    mRequests.addAll(product.getFrameManager().getHotspots());
                    break;
                case 23:
                    // Phase 23 packs the name, hotspot and password given to wifiConfig into a
                    // single Wi-Fi configuration write. Answer case 23 only ends the connection
                    // and posts the event.
                    mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                    break;
            }
        } else {
            // This branch is tested before the pool-sensor-only and pool-programming-only
            // branches. A product with both flags therefore gets both input frames and pool
            // program frames here and never reaches those later branches.
            if (product.isPoolSensorProduct() && product.isPoolProgrammingProduct()) {
                switch (mPhase) {
                    // Phase 1 comes from readConfiguration(). It reads input configuration and
                    // thresholds, reads the status, sets the clock, and then reads pool outputs
                    // and pool state. Input configuration is requested a second time just before
                    // the per-input sensor reads.
                    case 1:
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        mRequests.addAll(product.getFrameManager().readInputsThresholds());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        // LoRa status is asked for only when the product is reached directly, with
                        // no parent Bluetooth device. The same test recurs in most branches that
                        // read status.
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        // Adds one sensor read per input, for indexes 0 to NbIn-1. With NbIn 3
                        // this adds readSensorValue(0), (1) and (2); with NbIn 0 it adds nothing.
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 3:
                        // Phase 3 comes from readState(). It refreshes status, pool outputs, pool
                        // state and current sensor values, without reading configuration or
                        // touching the clock.
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 35:
                        // Phase 35 comes from readSensorsValue() and reads only the input values.
                        // Answer case 35 copies each raw value into the stored device and its
                        // cache.
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 26:
                        // Phase 26 reads the single input mCurrentInput set by readSensorValue().
                        // Phase 27 below resets the collected data of that same input, set by
                        // resetSensorData().
                        mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                        break;
                    case 27:
                        mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                        break;
                    case 2:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case 25:
                        // Phase 25 comes from testLora() and sends parentSerialNumber. Answer case
                        // 25 posts the ping flag from the answer in a ProductEvent bundle.
                        mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                        break;
                    case 13:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 6:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case 7:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case 21:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 22:
                        if (!mNewName.equals(product.generalData.getName())) {
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        }
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case 36:
                    case 4:
                        // Phases 4 (writeConfiguration) and 36 (setupWrite) both write from
                        // DataManager's cached copy of the product; after the answer, answer case
                        // 4/36 copies those cached values into product. Phase 36 passes null where
                        // phase 4 passes the product as the second argument of the per-item
                        // writes. The list ends with status reads, so the same answer also
                        // refreshes the product's state.
                        mRequests.addAll(product.getFrameManager().writePoolProgramsConfiguration(DataManager.getInstance().getDeviceCache(product)));
                        mRequests.addAll(product.getFrameManager().writePoolProgramsState(DataManager.getInstance().getDeviceCache(product)));
                        mRequests.addAll(product.getFrameManager().writePoolPrograms(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        break;
                }
            } else if (product.isPoolSensorProduct()) {
                // Pool-sensor-only products follow the same phase plan as the combined branch,
                // without pool program frames. They add LoRaWAN activation, and first-time key
                // setup when needed, in phases 21, 38, 4 and 36.
                switch (mPhase) {
                    case 1:
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        mRequests.addAll(product.getFrameManager().readInputsThresholds());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 3:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 35:
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 26:
                        mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                        break;
                    case 27:
                        mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                        break;
                    case 2:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case 25:
                        mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                        break;
                    case 13:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 6:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case 7:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case 21:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        // For LoRaWAN-capable pool sensors, install identification also reads the
                        // LoRaWAN configuration, so answer case 21 can fill loRaWANData from the
                        // same exchange.
                        if (product.isLoRaWANProduct()) {
                            mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                        }
                        break;
                    case 22:
                        if (!mNewName.equals(product.generalData.getName())) {
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        }
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case 38:
                        // Phase 38 activates LoRaWAN. When loRaWANData is not yet configured, a
                        // new AES-128 key and the default AppEUI are first stored in
                        // product.loRaWANData, so the configuration write carries them. If key
                        // generation throws NoSuchAlgorithmException, the trace is printed and the
                        // AppEUI and the write still follow.
                        mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                        if (!product.loRaWANData.isConfigured()) {
                            try {
                                product.loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                            product.loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());
                            mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                        }
                        break;
                    case 36:
                    case 4:
                        // During phases 4 and 36, LoRaWAN-capable pool sensors get the same
                        // activation and first-time key setup as phase 38, before the input
                        // configuration and threshold writes.
                        if (product.isLoRaWANProduct()) {
                            mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                            if (!product.loRaWANData.isConfigured()) {
                                try {
                                    product.loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                product.loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());
                                mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                            }
                        }
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().statusV5());
                        break;
                }
            } else if (product.isPressureAnalyzer()) {
                // Pressure analyzers use the pool sensor phase plan without LoRaWAN or pool
                // program frames. Phases 4 and 36 write only input configuration and thresholds
                // and then read the status.
                switch (mPhase) {
                    case 1:
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        mRequests.addAll(product.getFrameManager().readInputsThresholds());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 3:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 35:
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 26:
                        mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                        break;
                    case 27:
                        mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                        break;
                    case 2:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case 25:
                        mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                        break;
                    case 13:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 6:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case 7:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case 21:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 22:
                        if (!mNewName.equals(product.generalData.getName())) {
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        }
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case 36:
                    case 4:
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().statusV5());
                        break;
                }
            } else if (product.isWaterLevelRegulator()) {
                // Water level regulators also read output status and input alerts, handle phase 28
                // alert acknowledgement, and write a general configuration before the input writes
                // in phases 4 and 36.
                switch (mPhase) {
                    case 1:
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        mRequests.addAll(product.getFrameManager().readInputsThresholds());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().outputStatusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        // Program configuration is read only while agriculturalData reports a
                        // just-created product, so later phase 1 reads skip this frame.
                        if (product.agriculturalData.isJustCreated()) {
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                        }
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 3:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().outputStatusV5());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 35:
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                    case 26:
                        mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                        break;
                    case 27:
                        mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                        break;
                    case 2:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case 25:
                        mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                        break;
                    case 13:
                        // Phase 13 here uses the V5 install code frame, while phase 21 in this
                        // branch uses installCode, so the two install reads differ for this
                        // category.
                        mRequests.addAll(product.getFrameManager().installCodeV5());
                        break;
                    case 6:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case 7:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case 28:
                        // Phase 28 comes from ackInputsAlerts(). The alerts are acknowledged first
                        // and only then are status, valve status and alerts read, so the answer
                        // shows the state after acknowledgement.
                        mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readValveStatusV5());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        break;
                    case 21:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 22:
                        if (!mNewName.equals(product.generalData.getName())) {
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        }
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case 36:
                    case 4:
                        // Phases 4 and 36 write the general configuration, input configuration and
                        // thresholds from the cache. They then read status, outputs, alerts, LoRa
                        // status and every sensor, so one answer refreshes the whole state.
                        mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().outputStatusV5());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                }
            } else if (product.isPoolProgrammingProduct()) {

                // Pool programmers are split by manufacturer type. Types 21, 23, 48 and 73 get
                // inputs, pool programs and module inventory frames. Type 151 gets only status,
                // identification, LoRa test and install frames. Any other type adds nothing here.
                int type = product.manufacturerData.getType();
                if (type == 21 || type == 23 || type == 48 || type == 73) {
                    switch (mPhase) {
                        case 1:
                            // In communication mode I, the stored Bluetooth key is sent with
                            // installEndV5 before any read. association, dissociation, setupRead
                            // and maintenanceRead add the same prefix.
                            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
                            }
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                            mRequests.addAll(product.getFrameManager().readPoolStatus());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            if (product.communicationData.getParentBluetoothDevice() == null) {
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            }
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                                mRequests.addAll(product.getFrameManager().readSensorValue(i));
                            }
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                            mRequests.addAll(product.getFrameManager().readPoolStatus());
                            if (product.communicationData.getParentBluetoothDevice() == null) {
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            }
                            for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                                mRequests.addAll(product.getFrameManager().readSensorValue(i));
                            }
                            break;
                        case 35:
                            for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                                mRequests.addAll(product.getFrameManager().readSensorValue(i));
                            }
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCode());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCode());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName())) {
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            }
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 41:
                            // Phases 41, 40 and 42 come from getIpxInventory, postIpxInventory and
                            // dissociateIpx. Those methods store the module name, type or index in
                            // inherited fields before calling sendCommand.
                            mRequests.addAll(product.getFrameManager().getIpxInventory());
                            break;
                        case 40:
                            mRequests.addAll(product.getFrameManager().postIpxInventory(ipxNameModule, ipxTypeModule));
                            break;
                        case 42:
                            mRequests.addAll(product.getFrameManager().dissociateIpx(indexIpxModule));
                            break;
                        case 36:
                        case 4:
                            // This write sequence matches the combined pool branch but has no
                            // threshold write. It still ends with status, pool output and pool
                            // state reads, so the answer refreshes state.
                            mRequests.addAll(product.getFrameManager().writePoolProgramsConfiguration(DataManager.getInstance().getDeviceCache(product)));
                            mRequests.addAll(product.getFrameManager().writePoolProgramsState(DataManager.getInstance().getDeviceCache(product)));
                            mRequests.addAll(product.getFrameManager().writePoolPrograms(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                            mRequests.addAll(product.getFrameManager().readPoolStatus());
                            if (product.communicationData.getParentBluetoothDevice() == null) {
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            }
                            break;
                    }
                } else if (type == 151) {
                    // Type 151 has no input frames, so readConfiguration and readState only read
                    // status and, for a directly reached product, LoRa status.
                    switch (mPhase) {
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            if (product.communicationData.getParentBluetoothDevice() == null) {
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            }
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null) {
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            }
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCode());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCode());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName())) {
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            }
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                    }

                }

            } else {
                // Every other product is chosen by manufacturer type. Types sharing a case label
                // get identical frame lists, and an unlisted type falls to the default and adds no
                // frame.
                switch (product.manufacturerData.getType()) {
                    case 26:
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                // For type 26, identification also reads the LoRaWAN
                                // configuration, so the phase 2 answer can fill loRaWANData.
                                mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 5:
                                // Phase 5 comes from ackOutputsAlerts(). It resets the valve
                                // status first, then reads status, valve status and input alerts,
                                // so the answer reflects the reset.
                                mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 26:
                                mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 28:
                                mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 38:
                                // For type 26, phase 38 writes loRaWANData exactly as it is held,
                                // with none of the key generation done for pool sensors.
                                mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                // Install identification on type 26 activates LoRaWAN and reads
                                // its configuration before the install code read.
                                mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                                mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                // Writes the general configuration, then one name frame for each
                                // output whose cached copy isDifferent from the product's. For
                                // example, with a cached NbOut of 4 and only output 2 differing, a
                                // single writeOutputNameV5 for index 2 is added. The loop bound
                                // comes from the cache, so product.outputs needs at least as many
                                // entries.
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                    }
                                }
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                        }
                        break;
                    case 34:
                        switch (mPhase) {
                            case 1:
                                // Type 34 frames depend on the protocol level. isBluetoothAndV5
                                // selects V5 frames. isBluetoothAndV3 selects V5 status and valve
                                // frames with the V3 clock and readV3 sized by NbOut. Anything
                                // else uses the oldest frames, whose configuration read is sized
                                // by the cached NbOut.
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                    mRequests.addAll(product.getFrameManager().readCarac());
                                    mRequests.addAll(product.getFrameManager().readConfigV5());
                                } else if (product.isBluetoothAndV3()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().setTimeV3());
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                    mRequests.addAll(product.getFrameManager().readV3(product.manufacturerData.getNbOut()));
                                } else {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    mRequests.addAll(product.getFrameManager().readValveStatus());
                                    mRequests.addAll(product.getFrameManager().readConfig_IP_IS(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                }
                                break;
                            case 36:
                            case 4:
                                if (product.isBluetoothAndV5()) {
                                    // Only V5 products write configuration with output names. The
                                    // other levels send the whole cached configuration with
                                    // configuration_IP_IS.
                                    mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                    for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                        if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                            mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                        }
                                    }
                                } else {
                                    mRequests.addAll(product.getFrameManager().configuration_IP_IS(DataManager.getInstance().getDeviceCache(product)));
                                }
                                break;
                            case 3:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                } else if (product.isBluetoothAndV3()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                }
                                break;
                            case 5:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                } else if (product.isBluetoothAndV3()) {
                                    mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().resetValveStatus());
                                    mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                }
                                break;
                            case 2:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().identificationV5());
                                } else if (product.isBluetoothAndV3()) {
                                    mRequests.addAll(product.getFrameManager().identificationV3());
                                } else {
                                    mRequests.addAll(product.getFrameManager().identification());
                                }
                                break;
                            case 13:
                                if (product.isBluetoothAndV5()) {
                                    // Here the frame manager's returned list becomes mRequests
                                    // itself, rather than being copied into the list that was just
                                    // cleared.
                                    mRequests = product.getFrameManager().installCodeV5();
                                } else {
                                    mRequests = product.getFrameManager().installCode();
                                }
                                break;
                            case 6:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                } else {
                                    // Without V5, a security code change puts the product into
                                    // install mode and then ends install with the new code, in
                                    // that order.
                                    mRequests.addAll(product.getFrameManager().modeInstall());
                                    mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                }
                                break;
                            case 7:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                                } else {
                                    mRequests.addAll(product.getFrameManager().writeName(mNewName));
                                }
                                break;
                            case 21:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().identificationV5());
                                    mRequests.addAll(product.getFrameManager().installCodeV5());
                                } else if (product.isBluetoothAndV3()) {
                                    mRequests.addAll(product.getFrameManager().identificationV3());
                                    mRequests.addAll(product.getFrameManager().installCode());
                                } else {
                                    mRequests.addAll(product.getFrameManager().identification());
                                    mRequests.addAll(product.getFrameManager().installCode());
                                }
                                break;
                            case 22:
                                if (product.isBluetoothAndV5()) {
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        // The V5 install name frame also carries
                                        // irrigationData.mTempoMasterValve, while the V3 and
                                        // oldest variants take only the name.
                                        mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                } else if (product.isBluetoothAndV3()) {
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        mRequests.addAll(product.getFrameManager().installNameV3(mNewName));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTimeV3());
                                } else {
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        mRequests.addAll(product.getFrameManager().installName(mNewName));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTime());
                                }
                                break;
                        }
                        break;
                    case 38:
                    case 46:
                        switch (mPhase) {
                            // Types 38 and 46 read carac, configuration, inputs and alerts at
                            // phase 1, but valve status only at phases 3, 5 and 28.
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 5:
                                mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 26:
                                mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 28:
                                mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                    }
                                }
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                        }
                        break;
                    // Type 66 has two levels. V5 products use V5 status and configuration frames,
                    // while others use readOL, statusOL and a binary lighting configuration built
                    // from the cache.
                    case 66:
                        switch (mPhase) {
                            case 1:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                    mRequests.addAll(product.getFrameManager().readConfigV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    mRequests.addAll(product.getFrameManager().readOL());
                                }
                                break;
                            case 2:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().identificationV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().identification());
                                }
                                break;
                            case 3:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().statusOL());
                                }
                                break;
                            case 13:
                                if (product.isBluetoothAndV5()) {
                                    mRequests = product.getFrameManager().installCodeV5();
                                } else {
                                    mRequests = product.getFrameManager().installCode();
                                }
                                break;
                            case 6:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                } else {
                                    mRequests.addAll(product.getFrameManager().modeInstall());
                                    mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                }
                                break;
                            case 7:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                                } else {
                                    mRequests.addAll(product.getFrameManager().writeName(mNewName));
                                }
                                break;
                            case 21:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().identificationV5());
                                    mRequests.addAll(product.getFrameManager().installCodeV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().identification());
                                    mRequests.addAll(product.getFrameManager().installCode());
                                }
                                break;
                            case 22:
                                if (product.isBluetoothAndV5()) {
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                } else {
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        mRequests.addAll(product.getFrameManager().installName(mNewName));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTime());
                                }
                                break;
                            case 36:
                            case 4:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                } else {
                                    // Without V5, the whole cached product is turned into one
                                    // binary lighting configuration by toBinLightingProduct.
                                    mRequests.addAll(product.getFrameManager().toBinLightingProduct(DataManager.getInstance().getDeviceCache(product)));
                                }
                                break;
                        }
                        break;
                    case 71:
                    case 79:
                        // Types 71 and 79 have no inputs. Phases 4 and 36 write the general
                        // configuration and then read the status so that the answer refreshes it.
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 13:
                                mRequests = product.getFrameManager().installCodeV5();
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().statusV5());
                                break;
                        }
                        break;
                    case 74:
                    case 75:
                    case 87:
                    case 89:
                        // Types 74, 75, 87 and 89 add input actions to the usual input
                        // configuration and thresholds, reading them at phase 1 and writing them
                        // at phases 4 and 36.
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                mRequests.addAll(product.getFrameManager().readInputsActions());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                                    mRequests.addAll(product.getFrameManager().readSensorValue(i));
                                }
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                                    mRequests.addAll(product.getFrameManager().readSensorValue(i));
                                }
                                break;
                            case 26:
                                mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 13:
                                mRequests = product.getFrameManager().installCodeV5();
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                if (mPhase == 36) { // lignes sans type : arret manuel de l'eclairage
                                    // Four lines, indexes 0 to 3, are checked in the cache. Each
                                    // line whose auxiliary type is undefined gets a manual
                                    // lighting stop frame, and only phase 36 adds these frames,
                                    // not phase 4.
                                    for (int i = 0; i < 4; i++) {
                                        if (DataManager.getInstance().getDeviceCache(product).lightingData.mLines[i].poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                                            mRequests.addAll(product.getFrameManager().manualLightingStopV6(i));
                                        }
                                    }
                                }
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                // Input actions are written after configuration and thresholds;
                                // then status and every sensor value are read, so the answer
                                // carries the state after the write.
                                mRequests.addAll(product.getFrameManager().writeInputsActions(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().statusV5());
                                for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                                    mRequests.addAll(product.getFrameManager().readSensorValue(i));
                                }
                                break;
                        }
                        break;
                    case 76:
                    case 77:
                    case 99:
                    case 116:
                    case 124:
                    case 4095:
                        // This group has no general configuration write. Phase 36 writes only
                        // input configuration, and phase 4 can add bus scans for bus-connected
                        // sensors.
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 26:
                                // Products with bus-connected sensors read the external sensors
                                // behind input mCurrentInput. Answer case 26 then reads the
                                // externalSensor list instead of the inputs list.
                                if (product.usesBusConnectedSensor()) {
                                    mRequests.addAll(product.getFrameManager().readExternalSensors(mCurrentInput));
                                } else {
                                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                                }
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                            case 4:
                                // p is DataManager's cached copy and holds the values to write;
                                // product is compared with it to decide which inputs need a scan.
                                Product p = DataManager.getInstance().getDeviceCache(product);
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(p, product));
                                if (product.usesBusConnectedSensor()) {
                                    // Starts a bus scan for each input i whose cached value is not
                                    // reset, differs from product's input and has a type with
                                    // sub-inputs, using product's channel for that input. For
                                    // example, if only input 1 changed to such a type, one
                                    // startBusScanFromIndex(1, channel) is added.
                                    // product.inputsData.mInputs needs at least as many entries as
                                    // the cache's array.
                                    for (int i = 0; i < p.inputsData.mInputs.length; i++) {
                                        Input inputCache = p.inputsData.mInputs[i];
                                        Input inputRequested = product.inputsData.mInputs[i];
                                        if (!inputCache.isReset() && inputCache.isDifferent(inputRequested) && inputCache.getType().hasSubInputs()) {
                                            mRequests.addAll(p.getFrameManager().startBusScanFromIndex(i, inputRequested.getChannel()));
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case 82:
                        switch (mPhase) {
                            case 1:
                                // Type 82 reads either the misting configuration or the irrigation
                                // one, depending on the misting flag currently held in
                                // product.mistingData. Both start by setting the clock.
                                if (product.mistingData.isMisting()) {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    mRequests.addAll(product.getFrameManager().readMistingNR());
                                } else {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    mRequests.addAll(product.getFrameManager().readNR());
                                }
                                break;
                            case 11:
                                // Phase 11 sends the misting mode held in the cached copy. Answer
                                // case 11 resets irrigation and misting data and keeps that cached
                                // flag.
                                mRequests.addAll(product.getFrameManager().mode(DataManager.getInstance().getDeviceCache(product).mistingData.isMisting()));
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identification());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                break;
                            case 36:
                            case 4:
                                // In misting mode, the misting configuration is written only when
                                // the cache differs from the product. The manual misting command
                                // mNewCmdManual is always appended. Otherwise the whole cached
                                // product goes out with configurationNR.
                                if (product.mistingData.isMisting()) {
                                    if (DataManager.getInstance().getDeviceCache(product).mistingData.isDifferent(product.mistingData)) {
                                        mRequests.addAll(product.getFrameManager().configurationNR(DataManager.getInstance().getDeviceCache(product).mistingData));
                                    }
                                    mRequests.addAll(product.getFrameManager().manualMisting(mNewCmdManual));
                                } else {
                                    mRequests.addAll(product.getFrameManager().configurationNR(DataManager.getInstance().getDeviceCache(product)));
                                }
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identification());
                                mRequests.addAll(product.getFrameManager().installCode());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().modeInstall());
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeName(mNewName));
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCode());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installName(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTime());
                                // After name, code and clock, phase 22 on type 82 also sends the
                                // mode given as mIsMisting to the three-argument exitBleInstall.
                                mRequests.addAll(product.getFrameManager().mode(mIsMisting));
                                break;
                        }
                        break;
                    case 98:
                        switch (mPhase) {
                            // Type 98 uses only V5 frames. Its phase 1 also reads raw data, and
                            // its phase 3 reads output status along with the general status.
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV5());
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV5());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                                break;
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().outputStatusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readRawData());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().outputStatusV5());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                        }
                        break;
                    case 102:
                    case 110:
                        // Types 102 and 110 read program configuration only for a just-created
                        // product, like water level regulators, and write general configuration
                        // plus inputs in phases 4 and 36.
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().outputStatusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                if (product.agriculturalData.isJustCreated()) {
                                    mRequests.addAll(product.getFrameManager().readConfigV5());
                                }
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().outputStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 26:
                                mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 28:
                                mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                        }
                        break;
                    case 117:
                    case 126:
                        // Types 117 and 126 have no single-sensor read and no configuration write
                        // phases, so phases 26, 4 and 36 add nothing for them.
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                        }
                        break;
                    case 162:
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                // Type 162 reads its network configuration during identification,
                                // both at phase 2 and at phase 21, so the network fields are
                                // filled along with identity.
                                mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 5:
                                mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 14:
                                mRequests.addAll(product.getFrameManager().writeInternetParams(mInternetParams));
                                break;
                            case 26:
                                mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 28:
                                mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 23:
                                mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                                break;
                            case 24:
                                // Type 162 asks the product to scan for hotspots before reading
                                // the list, unlike relays, which only read it.
                                mRequests.addAll(product.getFrameManager().scanHotspots());
                                mRequests.addAll(product.getFrameManager().getHotspots());
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                    }
                                }
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                        }
                        break;
                    case 178:
                        switch (mPhase) {
                            case 1:
                                // Type 178 reads the power source type first; answer case 1 stores
                                // it when the product is configurable for it and the key is
                                // present.
                                mRequests.addAll(product.getFrameManager().readPowerSourceType());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 37:
                                // Phase 37 writes the power source type held in the cache. Answer
                                // case 37 copies it into the product, saves it and chains
                                // readState().
                                mRequests.addAll(product.getFrameManager().writePowerSourceType(DataManager.getInstance().getDeviceCache(product)));
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 5:
                                mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 26:
                                mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 28:
                                mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                    }
                                }
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                        }
                        break;
                    case 214:
                    case 222:
                        // Types 214 and 222 share the full valve, input and alert plan of type
                        // 162, without the network and Wi-Fi phases.
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 5:
                                mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 26:
                                mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                                break;
                            case 27:
                                mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 28:
                                mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                    }
                                }
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                        }
                        break;
                    case 226:
                        switch (mPhase) {
                            case 1:
                                // Type 226 has two levels, V5 and the oldest frames. The oldest
                                // frames size configuration and status reads by the cached NbOut.
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                    mRequests.addAll(product.getFrameManager().readCarac());
                                    mRequests.addAll(product.getFrameManager().readConfigV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    mRequests.addAll(product.getFrameManager().readConfig_IP_IS(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                }
                                break;
                            case 2:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().identificationV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().identification());
                                }
                                break;
                            case 3:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                }
                                break;
                            case 36:
                            case 4:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                    for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                        if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                            mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                        }
                                    }
                                } else {
                                    mRequests.addAll(product.getFrameManager().configuration_IP_IS(DataManager.getInstance().getDeviceCache(product)));
                                }
                                break;
                            case 13:
                                if (product.isBluetoothAndV5()) {
                                    mRequests = product.getFrameManager().installCodeV5();
                                } else {
                                    mRequests = product.getFrameManager().installCode();
                                }
                                break;
                            case 6:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                } else {
                                    mRequests.addAll(product.getFrameManager().modeInstall());
                                    mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                }
                                break;
                            case 7:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                                } else {
                                    mRequests.addAll(product.getFrameManager().writeName(mNewName));
                                }
                                break;
                            case 21:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().identificationV5());
                                    mRequests.addAll(product.getFrameManager().installCodeV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().identification());
                                    mRequests.addAll(product.getFrameManager().installCode());
                                }
                                break;
                            case 22:
                                if (product.isBluetoothAndV5()) {
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                } else {
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        mRequests.addAll(product.getFrameManager().installName(mNewName));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTime());
                                }
                                break;
                        }
                        break;
                    case 230:
                    case 238:
                        switch (mPhase) {
                            case 1:
                                // Types 230 and 238 read carac and configuration at phase 1, and
                                // at phases 4 and 36 write configuration plus output names, with
                                // no input frames.
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                if (product.communicationData.getParentBluetoothDevice() == null) {
                                    mRequests.addAll(product.getFrameManager().getLoraStatus());
                                }
                                break;
                            case 25:
                                mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                                break;
                            case 13:
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 6:
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                break;
                            case 7:
                                mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                                break;
                            case 21:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                                break;
                            case 22:
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                break;
                            case 36:
                            case 4:
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                    }
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Envoi de la requete
        if (BleManager.getInstance().isConnected()) {
            // The list goes out exactly as built. The device selection frames that the connected
            // handler prepends for relays and for radio products behind a parent are not added on
            // this path.
            BleManager.getInstance().execRequests(mRequests);
        } else { // sinon, on essaie de se connecter en Bluetooth
            // mRequests stays pending here. When the link comes up, the connected case of
            // onBluetoothEvent sends it, as long as mPhase is not 0.
            BleManager.getInstance().connect(product);
        }
    }

    @Override
    public void identification() {
        // Most single-step operations only store their phase and call sendCommand. The answer is
        // matched to them only through mPhase, so a second call before the answer replaces the
        // pending operation.
        mPhase = 2;
        sendCommand();
    }

    @Override
    public void identificationInstall() {
        // The phase 21 answer posts the bluetoothkey read from the product, or -1 when absent,
        // together with the identity fields.
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newBr10256Key) {
        // Name and key are stored for phase 22. They reach generalData only in answer case 22,
        // after the product has confirmed the install end.
        mPhase = 22;
        mNewName = newName;
        mNewCode = newBr10256Key;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newBr10256Key, boolean isMisting) {
        // Also stores the misting flag. For type 82, sendCommand sends it with mode(), and answer
        // case 22 copies it into mistingData when that object exists.
        mPhase = 22;
        mNewName = newName;
        mNewCode = newBr10256Key;
        mIsMisting = isMisting;
        sendCommand();
    }

    @Override
    public void getHotspots() {
        // Phase 24 reads the hotspot list. For type 162 a scan is requested first; relays read the
        // list directly.
        mPhase = 24;
        sendCommand();
    }

    @Override
    public void wifiConfig(String newName, Hotspot hotspot, String password) {
        // All three arguments are kept in inherited fields because the Wi-Fi frame is built later,
        // in sendCommand, for phase 23.
        mPhase = 23;
        mNewName = newName;
        mHotspot = hotspot;
        mPassword = password;
        sendCommand();
    }

    @Override
    public void writeName(String newName) {
        // The name is stored before the phase so that sendCommand, and later answer case 7, read
        // the same mNewName.
        mNewName = newName;
        mPhase = 7;
        sendCommand();
    }

    @Override
    public void writeInternetParams(GeneralData params, boolean needWebCreds) {
        // Phase and parameters are stored in both branches. When web credentials are needed,
        // nothing is sent and the error is reported through notifyError instead.
        mPhase = 14;
        mInternetParams = params;
        if (!needWebCreds)
            sendCommand();
        else
            notifyError();
    }

    @Override
    public void inventory() {
        // Phase 15 sets the clock and reads the associated radio devices. It is also chained by
        // answer case 13 for relays once the key check passes.
        mPhase = 15;
        sendCommand();
    }

    public void inventoryList() {
        //TODO func not implemented
        notifyError();
    }

    @Override
    public void readSecurityCode() {
        // The phase 13 answer either asks the caller about a mismatched key or continues with
        // readConfiguration() or inventory() on its own.
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int newSecurityCode) {
        // The key is held in mNewCode until answer case 6 copies it into the product and its
        // cache.
        mPhase = 6;
        mNewCode = newSecurityCode;
        sendCommand();
    }

    @Override
    public void readConfiguration() {
        // Phase 1 answers end differently: products that are not Bluetooth chain readState(),
        // while Bluetooth ones parse the status and close the link.
        mPhase = 1;
        sendCommand();
    }

    @Override
    public void writeConfiguration(Product product, RequesterType requestType) {
        // The arguments play no part here: sendCommand reads the values to write from
        // DataManager's cached copy of the product. Answer case 7 chains this call after a name
        // change.
        mPhase = 4;
        sendCommand();
    }

    @Override
    public void readState(RequesterType requestType) {
        // requestType is not read here. Answer cases 1 and 37 also call this method with null to
        // chain a status read.
        mPhase = 3;
        sendCommand();
    }

    @Override
    public void readWifiStatus() {
        // The phase 47 frame is built only in the relay branch of sendCommand.
        mPhase = 47;
        sendCommand();
    }

    //============================ ADMINISTRATION ============================
    @Override
    public void association(CommandeAssociation commandeAssociationDissociation) {
        // Builds the pairing list here instead of in sendCommand, which calls back into this
        // method while the phase is 19. A directly reached product that is not a relay gets a LoRa
        // pairing frame. A relay gets an inventory post with the whole list, then an inventory
        // read. A product behind a parent Bluetooth device is refused through notifyError.
        mPhase = 19;
        mCommandeAssociationDissociation = commandeAssociationDissociation;

        if (!product.isRelayProduct() && product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            // Only the first serial number of the command is used for a direct product, so
            // mTblAssocieDissocie must hold at least one entry. Answer case 19 stores that same
            // entry as the parent serial when pairing succeeds.
            mRequests.addAll(product.getFrameManager().loraPairing(commandeAssociationDissociation.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        }
        // if it is a bridge, go through bluetooth
        else if (product.isRelayProduct()) {
            mRequests.clear();
            // add install code
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            // add association request
            mRequests.addAll(product.getFrameManager().postInventory(true, commandeAssociationDissociation.mTblAssocieDissocie));
            // launch inventory
            mRequests.addAll(product.getFrameManager().getInventory());
            // Same send-or-connect step as sendCommand. The connected handler later prepends
            // device selection for a relay.
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        } else
            notifyError();
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociationDissociation) {
        // Mirrors association() with phase 20. A direct product gets a LoRa unpairing frame, a
        // relay gets an inventory post with false and the device list followed by an inventory
        // read, and a product behind a parent is refused.
        mPhase = 20;
        mCommandeAssociationDissociation = commandeAssociationDissociation;

        if (!product.isRelayProduct() && product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            // The forced flag travels in the unpairing frame. Answer case 20 also clears the
            // parent serial when the flag is set, even if the product does not report unpaired.
            mRequests.addAll(product.getFrameManager().loraUnpairing(commandeAssociationDissociation.mForced));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        }
        // if it is a bridge, go through bluetooth
        else if (product.isRelayProduct()) {
            mRequests.clear();
            // add install code
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            // add dissociation request
            mRequests.addAll(product.getFrameManager().postInventory(false, commandeAssociationDissociation.mTblAssocieDissocie));
            // launch inventory
            mRequests.addAll(product.getFrameManager().getInventory());
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        } else
            notifyError();
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation commandeAssociationDissociation) {
        // Maintenance uses the same Bluetooth dissociation path and phase 20 as a normal
        // dissociation.
        dissociation(commandeAssociationDissociation);
    }

    //============================ LORA ===========================
    @Override
    public void testLora(String parentSerialNumber) {
        mPhase = 25;
        // The serial number is kept so that sendCommand, and any resend through the default
        // branch, can build the LoRa test frame again.
        this.parentSerialNumber = parentSerialNumber;
        sendCommand();
    }

    //============================ CAPTEURS ============================

    @Override
    public void sensorPreFeed(int input, boolean activate) {
        // Builds the pre-feed frame directly. The arguments are stored before the parent check, so
        // resendCurrentRequest can replay phase 34 with the same values.
        mPhase = 34;
        mPreFeedInput = input;
        mPreFeedActivate = activate;
        // only available when the product is reached directly, not through a parent
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().sensorPreFeed(input, activate));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        } else
            notifyError();
    }

    @Override
    public void readSensorValue(int input) {
        // Stores the input index before the parent check. Answer case 26 uses mCurrentInput to
        // know which input the returned value belongs to.
        mPhase = 26;
        mCurrentInput = input;
        // only available when the product is reached directly, not through a parent
        if (product.communicationData.getParentBluetoothDevice() == null) {
            sendCommand();
        } else
            notifyError();
    }

    @Override
    public void readSensorsValue() {
        // Reads every input's value. Like the single read, it is refused through notifyError for a
        // product reached through a parent.
        mPhase = 35;
        // only available when the product is reached directly, not through a parent
        if (product.communicationData.getParentBluetoothDevice() == null) {
            sendCommand();
        } else
            notifyError();
    }

    @Override
    public void resetSensorData(int input) {
        // Unlike the sensor reads, the reset is sent whether or not the product is reached through
        // a parent. Answer case 27 empties the data collection of input mCurrentInput in product
        // and cache.
        mPhase = 27;
        mCurrentInput = input;
        sendCommand();
    }

    @Override
    public void ackInputsAlerts() {
        // Phase 28 acknowledges input alerts and then reads status, valve status and alerts, for
        // the types that have a phase 28 case.
        mPhase = 28;
        sendCommand();
    }
    //============================ PRODUIT POOL SENSOR (MORE GENERALLY, 2g/4g) ============================

    ///////////////////////////// Internet////////////////////
    @Override
    public void writeCellularConfiguration(Product product) {
        // Only the phase is recorded. Answer case 29 ends the connection and posts the completion
        // event.
        mPhase = 29;
        sendCommand();
    }

    //============================ CALIBRATION ============================
    @Override
    public void calibrate(JSONObject calibrationData) {
        // The calibration frame is built directly from calibrationData. Answer case 30 posts
        // calibrationResultOffset when the product returns it.
        mPhase = 30;
        mCalibrationData = calibrationData;

        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().calibrateSensor(calibrationData));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        } else
            notifyError();
    }

    @Override
    public void eraseSensorCalibration(JSONObject calibrationData) {
        // Shares the direct build and parent check of calibrate(). Answer case 43 only resets the
        // phase and posts the event, without ending the connection.
        mPhase = 43;
        mCalibrationData = calibrationData;

        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().eraseSensorCalibration(calibrationData));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        } else
            notifyError();
    }

    //============================ SETUP ============================
    @Override
    public void setupRead() {
        // Builds the setup read list directly, because its frames depend on product capabilities
        // rather than on a phase switch. Answer case 31 handles it together with maintenanceRead's
        // phase 45.
        mPhase = 31;
        mRequests.clear();

        if (product.isRelayProduct()) {
            // get all frames for bridge reading
            if (product.manufacturerData.getType() == 0x06) {
                // This bridge supports networking and we can check if an internet module is here
                mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
            } else {
                mRequests.addAll(product.getFrameManager().identificationV6());
                // read Wi-Fi configuration if supported
                if (product.isWifiConfigurable()) {
                    // add request for internet configuration
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                }
            }
            // add request for setting the install code
            mRequests.addAll(product.getFrameManager().installCodeV5());
            // add request for install code
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            // add request for setting time
            mRequests.addAll(product.getFrameManager().setTimeV6());
            // add request for inventory
            mRequests.addAll(product.getFrameManager().getInventory());
            // check if we can read cellular status
            if (product.isCellular()) {
                // add request for cellular status
                mRequests.addAll(product.getFrameManager().readCellularStatus());
            }
        } else {
            // get product identification + install code + time
            mRequests.addAll(product.getFrameManager().identificationV6());
            // reads Wi-Fi configuration
            if (product.isWifiConfigurable()) {
                // Wi-Fi configurable products read network settings right after identification, as
                // the relay path does.
                mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
            }
            // add request for setting the install code
            if (product.communicationData.getParentBluetoothDevice() == null)
                mRequests.addAll(product.getFrameManager().installCodeV5());

            // In communication mode I, the stored key follows the install code request, in the
            // same order as on the relay path.
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));

            // The status is read for agricultural, watering and sensor products; agricultural
            // products also read output status.
            if (product.isAgriculturalProduct() || product.isWateringProduct() || product.isSensorProduct())
                mRequests.addAll(product.getFrameManager().statusV5());

            if (product.isAgriculturalProduct())
                mRequests.addAll(product.getFrameManager().outputStatusV5());

            // For products that are not relays, the clock is set after the status reads; the relay
            // path sets it after the install frames.
            mRequests.addAll(product.getFrameManager().setTimeV6());

            // add request for valve status
            if (product.manufacturerData.getType() == (byte) 0x22 || product.manufacturerData.getType() == 0xa2) {
                // Reached for type 34, written (byte) 0x22, and type 162, written 0xa2.
                // maintenanceRead tests the same two types in decimal.
                mRequests.addAll(product.getFrameManager().readValveStatusV5());
            }

            // read LoRa status for LoRa children
            if (product.isLoRaChild() && product.communicationData.getParentBluetoothDevice() == null) {
                // Directly reached LoRa children read their LoRa status. Children reached through
                // a parent ask for the radio frame instead.
                mRequests.addAll(product.getFrameManager().getLoraStatus());
            }
            // reached through a LoRa parent
            else if (product.isLoRaChild()) {
                mRequests.addAll(product.getFrameManager().getRadio());
            }

            if (product.isAgriculturalProduct() || product.isWateringProduct()){
                // Carac is read only for agricultural and watering products.
                mRequests.addAll(product.getFrameManager().readCarac());
            }

            if (product.manufacturerData.getType() == 0xa2 || product.manufacturerData.getType() == (byte) 0x1D || product.manufacturerData.getType() == (byte) 0x1E) {
                // Types 162, 29 and 30 (0xa2, 0x1D and 0x1E) read input configuration, thresholds
                // and alerts.
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                mRequests.addAll(product.getFrameManager().readInputsAlerts());
            }

            if(product.isPoolSensorProduct()){
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
            }

            if (product.isLoRaWANProduct()) {
                // LoRaWAN products end the list with a LoRaWAN configuration read; answer case 31
                // copies its fields, replacing an unusable DevEUI with the HwEUI.
                mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
            }
        }
        // if device is connected
        if (BleManager.getInstance().isConnected()) {
            // Sent at once only when the link is up. Otherwise the connected handler sends the
            // list and may prepend device selection.
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(product);
        }
    }

    @Override
    public void setupWrite() {
        // Phase 36 shares most branches with writeConfiguration's phase 4; where they differ, 36
        // passes null as the second write argument, and for types 74, 75, 87 and 89 it adds
        // lighting line stops.
        mPhase = 36;
        sendCommand();
    }

    @Override
    public void readNetworkConfiguration() {
        // Phase 32 reads network configuration only on relays; answer case 32 parses it.
        mPhase = 32;
        sendCommand();
    }

    @Override
    public void writeNetworkConfiguration(Product productSettings) {
        // mNetworkSettings is stored before the parent check so that a resend of phase 33 can
        // rebuild the same write.
        mPhase = 33;
        mNetworkSettings = productSettings;

        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            // Write SSID + security
            mRequests.addAll(product.getFrameManager().writeNetworkConfiguration(productSettings.communicationData));

            // The web server fields are written into the live product before writeInternetParams
            // reads product.generalData. The frame therefore carries the domain from WebConstants
            // together with the fixed site and group id.
            product.generalData.setWebSrv(1);
            product.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
            product.generalData.setWebSite("PlaceHolder");
            product.generalData.setWebGID("00000000000000000000000000000001");
            // Write internet parameters
            mRequests.addAll(product.getFrameManager().writeInternetParams(product.generalData));

            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        } else {
            notifyError();
        }
    }

    @Override
    public void sendManualCommand(JSONObject manualCommand) {
        // The command is stored in the field before the frames are built, because answer case 8
        // reports it and resendCurrentRequest replays it.
        mPhase = 8;
        mRequests.clear();
        this.manualCommand = manualCommand;
        // The product category picks the frames. Watering products get the V5 manual command then
        // status. Pool programmers get the pool command then output and pool status. Lighting
        // products get the lighting command, output status, status and every sensor value.
        if (product.isWateringProduct()) {
            mRequests.addAll(product.getFrameManager().manualCommandV5(this.manualCommand));
            mRequests.addAll(product.getFrameManager().statusV5());
        } else if (product.isPoolProgrammingProduct()) {
            mRequests.addAll(this.product.getFrameManager().poolManualCommand(this.manualCommand));
            mRequests.addAll(this.product.getFrameManager().readPoolOutputStatus());
            mRequests.addAll(this.product.getFrameManager().readPoolStatus());
        } else if (product.isLightingProduct()) {
            mRequests.addAll(product.getFrameManager().lightingManualCommand(this.manualCommand));
            mRequests.addAll(product.getFrameManager().outputStatusV5());
            mRequests.addAll(product.getFrameManager().statusV5());
            for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                mRequests.addAll(product.getFrameManager().readSensorValue(i));
            }
        }

        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(product);
        }
    }


    @Override
    public void postIpxInventory(String ipxNameModule, int ipxTypeModule) {
        // Name and type are stored in inherited fields before the phase, since sendCommand builds
        // the post frame from them for phase 40.
        this.ipxNameModule = ipxNameModule;
        this.ipxTypeModule = ipxTypeModule;
        mPhase = 40;
        sendCommand();

    }

    @Override
    public void getIpxInventory() {
        // Phase 41 is built only for pool programming types 21, 23, 48 and 73; answer case 41
        // stores the module inventory list.
        mPhase = 41;
        sendCommand();

    }

    @Override
    public void dissociateIpx(int indexIpxModule) {
        // The module index is stored for sendCommand. Answer case 42 then empties ipxModules and
        // saves the product.
        this.indexIpxModule = indexIpxModule;
        mPhase = 42;
        sendCommand();
    }


    @Override
    public void exitWiFiInstall() {
        // Bluetooth products do not use this path; every call reports an error through notifyError
        // and sends nothing.
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP ap) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient client) {
        notifyError();
    }


    @Override
    public void ackOutputsAlerts() {
        // Phase 5 resets valve status before reading it again, for the types whose switch has a
        // phase 5 case.
        mPhase = 5;
        sendCommand();
    }

    @Override
    public void factoryReset() {
        // Builds the reset list directly, with a different sequence for relays and for other
        // products, and sends or connects like every other operation. Answer case 44 ends the
        // connection and posts the event.
        mPhase = 44;
        mRequests.clear();
        if (product.isRelayProduct()) {
            // a fresh product of the same type provides the default network and internet settings
            Product tempProduct = DataManager.getInstance().createProductWithManufacturerType(product.manufacturerData.getType());
            // Every associated device is dissociated first. clone() gives postInventory its own
            // shallow copy of the list, so later changes to associatedDevices do not alter the
            // argument.
            if (product.relayInventory.associatedDevices.size() > 0) {
                mRequests.addAll(product.getFrameManager().postInventory(false, (ArrayList) product.relayInventory.associatedDevices.clone()));
            }
            // Network and internet parameters come from a freshly created product of the same
            // type, which supplies the default values written back.
            mRequests.addAll(product.getFrameManager().writeNetworkConfiguration(tempProduct.communicationData));
            mRequests.addAll(product.getFrameManager().writeInternetParams(tempProduct.generalData));
        } else {
            // In communication mode N the product is put into install mode first. Production mode
            // then wraps the factory reset, and installEndV5(0) closes the sequence.
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
                mRequests.addAll(this.product.getFrameManager().modeInstall());
            }
            mRequests.addAll(this.product.getFrameManager().productionModeV5());
            mRequests.addAll(this.product.getFrameManager().factoryResetV5());
            mRequests.addAll(this.product.getFrameManager().endProductionModeV5());
            mRequests.addAll(this.product.getFrameManager().installEndV5(0));
        }
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(product);
        }
    }

    @Override
    public void maintenanceRead() {
        // Builds the maintenance read list directly, answered as phase 45 by the same handler as
        // setupRead. It adds calibration parameters for pool sensors and a status read chosen by
        // category and type.
        mPhase = 45;
        mRequests.clear();
        if (product.isRelayProduct()) {
            if (product.manufacturerData.getType() == 6) {
                mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
            } else {
                mRequests.addAll(product.getFrameManager().identificationV6());
                if (product.isWifiConfigurable()) {
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                }
            }
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                mRequests.addAll(product.getFrameManager().installEndV5(this.product.generalData.getBluetoothKey()));
            }
            mRequests.addAll(product.getFrameManager().setTimeV6());
            mRequests.addAll(product.getFrameManager().getInventory());
            if (product.isCellular())
                mRequests.addAll(product.getFrameManager().readCellularStatus());
        } else {
            mRequests.addAll(product.getFrameManager().identificationV6());
            if (product.isWifiConfigurable()) {
                mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
            }
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                mRequests.addAll(product.getFrameManager().installEndV5(this.product.generalData.getBluetoothKey()));
            }
            if (product.isAgriculturalProduct() || product.isWateringProduct() || product.isSensorProduct()) {
                mRequests.addAll(product.getFrameManager().statusV5());
            }
            if (product.isAgriculturalProduct()) {
                mRequests.addAll(product.getFrameManager().outputStatusV5());
            }
            mRequests.addAll(product.getFrameManager().setTimeV6());
            // Types 34 and 162 read valve status, the same two types setupRead tests in
            // hexadecimal.
            if (product.manufacturerData.getType() == 34 ||
                    product.manufacturerData.getType() == 162){
                mRequests.addAll(product.getFrameManager().readValveStatusV5());
            }
            if (product.isLoRaChild() && product.communicationData.getParentBluetoothDevice() == null) {
                mRequests.addAll(product.getFrameManager().getLoraStatus());
            } else if (product.isLoRaChild()) {
                mRequests.addAll(product.getFrameManager().getRadio());
            }
            if (product.isAgriculturalProduct() || product.isWateringProduct()){
                mRequests.addAll(product.getFrameManager().readCarac());
            }
            // Type 162 and pressure analyzers read input configuration, thresholds and alerts.
            if (product.manufacturerData.getType() == 162 || product.isPressureAnalyzer()) {
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                mRequests.addAll(product.getFrameManager().readInputsAlerts());
            }
            if (product.isPoolSensorProduct()) {
                // Pool sensors also read their calibration parameters before input configuration;
                // the frame manager receives the product itself to build that request.
                mRequests.addAll(product.getFrameManager().readSensorCalibrationParameters(product));
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
            }
            // The first matching category decides the status frames. Pool programmers read pool
            // output and pool status; pressure analyzers and pool sensors read only the general
            // status. The switch below covers all other types.
            if (product.isPoolProgrammingProduct()) {
                mRequests.addAll(product.getFrameManager().statusV5());
                mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                mRequests.addAll(product.getFrameManager().readPoolStatus());
            } else if (product.isPressureAnalyzer()) {
                mRequests.addAll(product.getFrameManager().statusV5());
            } else if (product.isPoolSensorProduct()) {
                mRequests.addAll(product.getFrameManager().statusV5());
            } else {
                // Each type reads the same status frames sendCommand adds for its phase 3, so
                // maintenance shows the current state.
                switch (product.manufacturerData.getType()) {
                    case 26:
                    case 162:
                    case 178:
                    case 214:
                    case 222:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readValveStatusV5());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        break;
                    case 34:
                        if (product.isBluetoothAndV5()) {
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                        } else if (product.isBluetoothAndV3()) {
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                        } else {
                            // Older type 34 products without V3 use the status frame sized by the
                            // cached output count, then the V5 valve status.
                            mRequests.addAll(this.product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                        }
                        break;
                    case 38:
                    case 46:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readValveStatusV5());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        break;
                    case 66:
                        if (product.isBluetoothAndV5()) {
                            mRequests.addAll(product.getFrameManager().statusV5());
                        } else {
                            mRequests.addAll(product.getFrameManager().statusOL());
                        }
                        break;
                    case 71:
                    case 79:
                    case 87:
                    case 89:
                    case 99:
                    case 116:
                    case 117:
                    case 124:
                    case 126:
                    case 230:
                    case 238:
                    case 4095:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        break;
                    case 82:
                        mRequests.addAll(this.product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                        break;
                    case 98:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().outputStatusV5());
                        break;
                    case 226:
                        if (product.isBluetoothAndV5())
                            mRequests.addAll(product.getFrameManager().statusV5());
                        else
                            mRequests.addAll(this.product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                        break;
                    default:
                        break;
                }
            }
        }
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(product);
        }

    }

    @Override
    public void writeExternalSensorCalibration(JSONObject calibrationData) {
        // The external sensor calibration is built directly from calibrationData. Answer case 46
        // shares case 30's handling and posts calibrationResultOffset when present.
        mPhase = 46;
        mCalibrationData = calibrationData;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().writeExternalSensorCalibration(calibrationData));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        } else {
            notifyError();
        }
    }

    /**
     * Receives BleManager events. Events for other products are ignored, and each event for this
     * product is first reposted on the default EventBus so other listeners see it too. The event
     * type then selects the handling: answers go to manageBleAnswer, the connected event sends the
     * pending list, a timeout ends the link with an error, and three types go to the protocol, key
     * and busy handlers.
     */
    public void onBluetoothEvent(BluetoothEvent event) {
        if (event.product.equals(product)) {
            EventBus.getDefault().post(event);
            Bundle body = event.body;
            switch (event.type) {
                // answer received
                case 4902: {
                    manageBleAnswer(body);
                    break;
                }
                // connected
                case 4901: {

                    if (body != null) {
                        // RSSI reads 0 when the connected bundle has no blemanager_rssi value.
                        product.generalData.setRssi(body.getInt("blemanager_rssi",0));
                    }
                    // mPhase is 0 once an answer has been handled. A connected event with nothing
                    // pending therefore sends no frames.
                    if (mPhase != 0) { // a request is pending
                        if (product.isRelayProduct()) {
                            // Relays get a device selection frame at index 0, ahead of the frames
                            // built for the operation.
                            mRequests.addAll(0, product.getFrameManager().selectDevice(product));
                        } else if (product.isRadioProduct() && product.communicationData.getParentBluetoothDevice() != null) {
                            // A radio product reached through a parent gets selection at the head
                            // and a radio frame at the tail of the list.
                            mRequests.addAll(0, product.getFrameManager().selectDevice(product));
                            mRequests.addAll(product.getFrameManager().getRadio());
                        }
                        // This is where a list queued while disconnected is finally sent.
                        BleManager.getInstance().execRequests(mRequests);
                    }
                    break;
                }
                // time out
                case 4906: {
                    // On timeout, the link is ended and the error JSON carries a timeout key. put
                    // with a string key and a string value does not throw, so the ignored catch
                    // only satisfies the checked exception.
                    BleManager.getInstance().endConnection();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("timeout", "timeout");
                    } catch (JSONException ignored) {
                    }
                    notifyError(jsonObject);
                    break;
                }
                case 5002: {
                    // The stored software version is updated before the same phase is rebuilt by
                    // sendCommand.
                    handleProtocolChange(body);
                    break;
                }
                case 5021: {
                    // The event may carry a new Bluetooth key; handleBluetoothKeyChange posts it
                    // or resends the request.
                    handleBluetoothKeyChange(body);
                    break;
                }
                case 5020:
                    // A busy radio resends the current request through resendCurrentRequest,
                    // keeping the phase.
                    handleLoraBusy(body);
                    break;
                case 4908:
                    // This event type only posts ProductEvent 9 for the product; no frame is sent.
                    EventBus.getDefault().post(new ProductEvent(product, 9));
                    break;
            }
        }
    }

    /**
     * Manage the answer received from bluetooth message <br/><br/>
     * <b>Action :</b> If the answer holds errors, the connection is ended (bluetooth products) and the error is notified.
     * Otherwise, parse the answer, identify the phase, depending on <i>mPhase</i> and copy the relevant information to the data model,
     * depending on the type, the properties and the commands done.
     * @param bundle the bundle generated from parsing of answer from bluetooth message
     */
    private void manageBleAnswer(Bundle bundle) {
        // An answer with an erreurs list skips all parsing and goes to the else branch, which ends
        // a Bluetooth connection and calls notifyError.
        if (bundle.getStringArrayList("erreurs")==null) { //Pas d'erreur fournie dans la réponse
            Bundle informations = bundle.getBundle("informations");
            if (informations!=null) {
                // An empty or absent dialogTime leaves the last radio communication time as it
                // was.
                String time = informations.getString("dialogTime", "");
                if (!time.isEmpty())
                    product.communicationData.setLastRadioCommunication(time);

                // Radio actions are replaced only when the answer lists them.
                ArrayList<String> actions = informations.getStringArrayList("radioActions");
                if (actions!=null)
                    product.communicationData.setRadioActions(actions);
            }

            // Each case matches the phase that built the request. Most cases set mPhase to 0
            // first, so a chained call such as readState, readConfiguration, inventory or
            // writeConfiguration can set its own phase without being mistaken for this answer.
            switch (mPhase)
            {
                case 1:
                    mPhase = 0;
                    // Identity fields such as name, MAC, versions, SSID and uuid are copied here
                    // only for products that are not Bluetooth.
                    if (informations!=null && !product.isBluetooth()) {
                        if (informations.getString("nom") != null)
                            product.generalData.setName(informations.getString("nom"));
                        if (informations.getString("adressemac")!=null) {
                            if (product.isBluetooth())
                                product.manufacturerData.setBleAddress(informations.getString("adressemac"));
                            else {
                                product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
                            }
                        }
                        if (informations.getString("software")!=null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware")!=null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("ssid")!=null)
                            product.generalData.setSsidInstall(informations.getString("ssid"));
                        if (informations.getString("uuid")!=null)
                            product.manufacturerData.setIDWeb(informations.getString("uuid"));
                    }

                    // Type 82 copies either the misting data or the first output and first
                    // irrigation program, depending on the misting flag held in the product.
                    if (product.manufacturerData.getType()==82) {
                        if (product.mistingData.isMisting()) {
                            MistingData mistingData = bundle.getParcelable("brumisation");
                            if (mistingData != null)
                                mistingData.copyFieldsToMisting(product.mistingData);
                        } else {
                            ArrayList<Output> outputList = bundle.getParcelableArrayList("outputs");
                            // The programmes list is turned into an array, and only entry 0 is
                            // copied, into mPrograms[0].
                            IrrigationProgram[] programTable = bundle.<IrrigationProgram>getParcelableArrayList("programmes").toArray(new IrrigationProgram[0]);
                            outputList.get(0).copyFieldsTo(product.outputs.get(0));
                            programTable[0].copyFieldsToProgram(product.irrigationData.mPrograms[0]);
                        }
                    } else if (product.isLightingProduct()) {
                        // Lighting lines are copied up to the shorter of the answer list and
                        // mLines. For example, 6 lines returned with 4 held copies indexes 0 to 3.
                        ArrayList<RelayLine> newRelays = bundle.getParcelableArrayList("lignes");
                        if (newRelays!=null)
                            for (int i=0; i<newRelays.size() && i<product.lightingData.mLines.length; i++) {
                                RelayLine line = product.lightingData.mLines[i];
                                newRelays.get(i).copyProgramingFieldsTo(line);
                            }
                    } else if (product.isAgriculturalProduct()){
                        // Agricultural programs are copied unless the product is a LoRa child that
                        // is no longer just created; such children keep the programs already held.
                        if (!product.isLoRaChild() || (product.isLoRaChild() && product.agriculturalData.isJustCreated())) {
                            ArrayList<BLAGMistingProgram> programs = bundle.getParcelableArrayList("agriculturalPrograms");
                            if (programs != null)
                                for (int i = 0; i < product.agriculturalData.mPrograms.length && i < programs.size(); i++)
                                    programs.get(i).copyProgrammingFieldsToProgram(product.agriculturalData.mPrograms[i]);
                        }
                    }
                    else if (product.isWateringProduct()) {
                        // Watering outputs and programs go through Utilitaires only when present
                        // in the answer.
                        ArrayList<Output> outputList = bundle.getParcelableArrayList("outputs");
                        if (outputList != null)
                            Utilitaires.setStatusIrrigationStation(product, outputList);
                        ArrayList<IrrigationProgram> programList = bundle.getParcelableArrayList("programmes");
                        if (programList != null)
                            Utilitaires.setStatusIrrigationPrograms(product, programList);

                        // The master valve tempo is kept only when above 1. A missing TMV reads as
                        // 0 and leaves the stored value.
                        int tmv = bundle.getInt("TMV");
                        if (tmv>1)
                            product.irrigationData.mTempoMasterValve = tmv;
                        // monthWB is replaced only when present.
                        int monthWB[] = bundle.getIntArray("monthWB");
                        if (monthWB != null)
                            product.irrigationData.mMonthWB = monthWB;
                        // These three fields read 0 when their keys are missing, so they are
                        // always overwritten.
                        product.irrigationData.mProgrammationType = bundle.getInt("programmationType");
                        product.irrigationData.mCalendarDayOffDay = bundle.getInt("calendarDayOffDay");
                        product.irrigationData.mCalendarDayOffMonth = bundle.getInt("calendarDayOffMonth");
                    }
                    // Inputs are copied up to the shorter of the answer list and mInputs, for
                    // watering, agricultural and lighting products.
                    if (product.inputsData!=null && (product.isWateringProduct() || product.isAgriculturalProduct() || product.isLightingProduct())) {

                        ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                        if (inputList != null)
                            for (int i = 0; i < inputList.size() && i < product.inputsData.mInputs.length; i++) {
                                Input mInput = product.inputsData.mInputs[i];
                                Input newInput = inputList.get(i);

                                // Types 116 and 124 keep their own input name, type and interval;
                                // every other type takes them from the answer.
                                if ((product.manufacturerData.getType() != 116) && (product.manufacturerData.getType() != 124)) {
                                    mInput.setName(newInput.getName());
                                    mInput.setType(newInput.getType());
                                    mInput.setInterval(newInput.getInterval());
                                }

                                // Input-output settings and actions are copied only when the
                                // product has outputs, each up to the shorter array.
                                if (product.manufacturerData.getNbOut() > 0) {
                                    for (int j = 0; j < newInput.getInputsOutputsSettings().length && j < mInput.getInputsOutputsSettings().length; j++) {
                                        newInput.getInputsOutputsSettings()[j].copyFieldsTo(mInput.getInputsOutputsSettings()[j]);
                                    }
                                    for (int j = 0; j < newInput.inputOutputsActions.length && j < mInput.inputOutputsActions.length; j++) {
                                        newInput.inputOutputsActions[j].copyFieldsTo(mInput.inputOutputsActions[j]);
                                    }
                                }

                                // Lighting products also store each input's raw value in product
                                // and cache, so both show the same reading.
                                if(product.isLightingProduct()){
                                    int currentRawValue = newInput.getCurrentRawValue();
                                    product.inputsData.mInputs[i].setCurrentRawValue(currentRawValue);
                                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setCurrentRawValue(currentRawValue);
                                }
                            }
                    }

                    // Pool sensors and pressure analyzers copy only configuration fields from each
                    // returned input, up to the shorter length.
                    if(product.isPoolSensorProduct() || product.isPressureAnalyzer()){
                        ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                        if (inputList != null)
                            for (int i = 0; i < inputList.size() && i < product.inputsData.mInputs.length; i++) {
                                Input mInput = product.inputsData.mInputs[i];
                                Input newInput = inputList.get(i);

                                    newInput.copyConfigurationFieldsTo(mInput);
                            }
                    }

                    // Parent serial is stored only for hybrid radio products reached by Bluetooth.
                    if (informations!=null && informations.getString("parentSN") != null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth()) {
                        product.generalData.setParentSN(informations.getString("parentSN"));
                    }

                    // powerSourceType reads -1 when absent, so the stored type changes only when
                    // the answer carries one.
                    if (product.isPowerSourceTypeConfigurable()){
                        if (informations != null && informations.getInt("powerSourceType", -1) != -1)
                            product.generalData.setPowerSourceType(GeneralData.PowerSourceType.fromIntValue(informations.getInt("powerSourceType")));
                    }

                    // The product is saved before the branch, so the configuration is kept
                    // whichever way this phase ends.
                    DataManager.getInstance().saveProduct(product);

                    // Products that are not Bluetooth chain readState(null) without ending the
                    // link. Bluetooth ones parse the status here, except V1, then close the link.
                    if (!product.isBluetooth()) {
                        readState(null);
                    } else {
                        if (!product.isBluetoothAndV1()) {
                            manageStatusAnswer(bundle);
                        }
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(product, 4));
                    }
                    break;

                case 2:
                    // Identification copies each identity field only when the answer has it, so
                    // fields absent from the answer keep their stored values.
                    mPhase = 0;
                    if (informations != null) {
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("numeroserie") != null) {
                            // checkClientIdInSN receives the product and the returned serial
                            // number; unlike cases 21 and 31, this case does not write the serial
                            // with setSN first.
                            DataManager.getInstance().checkClientIdInSN(product, informations.getString("numeroserie"));
                        }
                        if (informations.getString("nom") != null)
                            product.generalData.setName(informations.getString("nom"));
                        // A single MAC goes to the BLE or the Wi-Fi address by product kind.
                        // Otherwise the separate BLE and Wi-Fi MAC keys are read.
                        if (informations.getString("adressemac") != null) {
                            if (product.isBluetooth())
                                product.manufacturerData.setBleAddress(informations.getString("adressemac"));
                            else {
                                product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
                            }
                        }
                        else {
                            if (informations.getString("adressemacBle") != null)
                                product.manufacturerData.setBleAddress(informations.getString("adressemacBle"));
                            if (informations.getString("adressemacWifi") != null)
                                product.manufacturerData.setWifiAddress(informations.getString("adressemacWifi"));
                        }
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("ssid") != null)
                            product.generalData.setSsidInstall(informations.getString("ssid"));
                        if (informations.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(informations.getString("uuid"));
                        // When both ssid and wifiSSID are present, wifiSSID wins because it is
                        // written last.
                        if (informations.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(informations.getString("wifiSSID"));

                        // webSrv 1 sets one fixed site and group id pair, and any other value
                        // clears the site and sets the other fixed group id. A string that is not
                        // a number makes parseInt throw NumberFormatException.
                        if (informations.getString("webSrv") != null) {
                            product.generalData.setWebSrv(Integer.parseInt(informations.getString("webSrv")));
                            if (Integer.parseInt(informations.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }

                        if (informations.getString("webURL") != null)
                            product.generalData.setWebURL(informations.getString("webURL"));
                        // For cellular products, missing booleans read false and missing ints 0.
                        // The APN fields, username, password and phone number default to "".
                        if (product.isCellular()) {
                            product.generalData.setPowerMode(informations.getInt("powerMode"));
                            product.communicationData.setLoraPairingMode(informations.getBoolean("loraPairingMode"));
                            product.communicationData.setActiveModem(informations.getBoolean("activeModem"));
                            product.communicationData.setAutomaticAPN(informations.getBoolean("automaticApn"));
                            product.communicationData.setLoraWakeUpInterval(informations.getInt("loraWakeUpInterval"));
                            product.communicationData.setLoraWakeUpDuration(informations.getInt("loraWakeUpDuration"));
                            product.communicationData.setApn(informations.getString("apn", ""));
                            product.communicationData.setApnUsername(informations.getString("apnUsername", ""));
                            product.communicationData.setApnPassword(informations.getString("apnPassword", ""));
                            // Wake-up times are replaced inside the existing TreeSet, so they stay
                            // sorted and unique; for example, a returned list [300, 60, 60]
                            // becomes {60, 300}.
                            ArrayList<Integer> wakeUpTimes = (ArrayList<Integer>) informations.getSerializable("wakeUpTimes");
                            if (wakeUpTimes!=null) {
                                TreeSet<Integer> establishedWakeUpTimes = product.communicationData.getWakeUpTimes();
                                establishedWakeUpTimes.clear();
                                establishedWakeUpTimes.addAll(wakeUpTimes);
                            }
                            product.communicationData.setPhoneNumber(informations.getString("phoneNumber", ""));
                            product.communicationData.setLoraScanningMode(informations.getBoolean("loraScanningMode"));
                            product.communicationData.setLoraScanningModeRemainingTime(informations.getInt("loraScanningModeRemainingTime", 0));
                        }
                        if (product.isLoRaWANProduct()) {
                            if (informations.getString("loRaWAN-DevEUI") != null) {
                                // A DevEUI made only of F digits or only of 0 digits, compared
                                // ignoring case, is not kept. The HwEUI is stored as DevEUI
                                // instead, when present.
                                if (!informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-DevEUI"));
                                } else {
                                    if (informations.getString("loRaWAN-HwEUI") != null) {
                                        product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-HwEUI"));
                                    }
                                }
                            }
                            if (informations.getString("loRaWAN-HwEUI") != null) {
                                product.loRaWANData.setLoRaWAN_hwEUI(informations.getString("loRaWAN-HwEUI"));
                            }
                            if (informations.getString("loRaWAN-AppEUI") != null) {
                                product.loRaWANData.setLoRaWAN_appEUI(informations.getString("loRaWAN-AppEUI"));
                            }
                            if (informations.getString("loRaWAN-AppKey") != null) {
                                product.loRaWANData.setLoRaWAN_appKey(informations.getString("loRaWAN-AppKey"));
                            }
                            if (informations.getString("loRaWAN-AppSKey") != null) {
                                product.loRaWANData.setLoRaWAN_appSKey(informations.getString("loRaWAN-AppSKey"));
                            }
                            if (informations.getString("loRaWAN-NwkSKey") != null) {
                                product.loRaWANData.setLoRaWAN_nwkSKey(informations.getString("loRaWAN-NwkSKey"));
                            }
                            if (informations.getString("loRaWAN-DevAddress") != null) {
                                product.loRaWANData.setLoRaWAN_devAddress(informations.getString("loRaWAN-DevAddress"));
                            }
                        }
                    }

                    // Only V1 Bluetooth or cellular products parse status here. This case does not
                    // end the connection before posting the event.
                    if (product.isBluetoothAndV1() || product.isCellular())
                            manageStatusAnswer(bundle);

                    EventBus.getDefault().post(new ProductEvent(product, 3));
                    break;
                case 3:
                case 5:
                case 8:
                case 28:
                case 47:
                    // mPhase is tested before it is reset. A manual command is reported to
                    // Networking with this requester, then cleared so a later status answer cannot
                    // report it again.
                    if (mPhase == 8) {
                        Networking.reportManualCommandSent(product, manualCommand,this, null, null);
                        manualCommand = null;
                    }
                    mPhase = 0;

                    // Parent serial is taken with the same conditions as in case 1.
                    if ((informations != null) && informations.getString("parentSN") != null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth()) {
                        product.generalData.setParentSN(informations.getString("parentSN"));
                    }
                    manageStatusAnswer(bundle);
                    //after setting data and getting status, end Bluetooth connection and notify view
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                case 4:
                case 36:
                    mPhase = 0;
                    // Lighting products parse the status first and then take their configuration
                    // from the cache, so the values written replace what the product held.
                    if (product.isLightingProduct()) {
                        manageStatusAnswer(bundle);
                        DataManager.getInstance().getDeviceCache(product).copyFieldsTo(product);

                        // Reset the ON time of every line whose cached state is not 1, in the product and in the cache
                        for (int i=0 ; i< DataManager.getInstance().getDeviceCache(product).lightingData.mLines.length;i++) {
                            if (DataManager.getInstance().getDeviceCache(product).lightingStatusData.getState(i) != 1) {
                                product.lightingStatusData.setONTime(i,0);
                                DataManager.getInstance().getDeviceCache(product).lightingStatusData.setONTime(i,0);
                            }
                        }

                    } else {
                        if (product.isAgriculturalProduct()) {

                            // Outputs whose program changed and whose origin is neither 0 nor 1 are reset to origin 0
                           for (int i=0 ; i< product.manufacturerData.getNbOut();i++) {
                               // The comparison must happen before the cache is copied into
                               // agriculturalData just below; after the copy no program could
                               // differ.
                               if (product.agriculturalData.mPrograms[i].isDifferent(DataManager.getInstance().getDeviceCache(product).agriculturalData.mPrograms[i])) {
                                   if (product.agriculturalStatusData.getOrigin(i) != 1 &&
                                           product.agriculturalStatusData.getOrigin(i) != 0 ) {
                                       product.agriculturalStatusData.setOrigin(i, 0);
                                       product.agriculturalStatusData.setDureeRestante(i,0);
                                   }
                               }
                           }
                            DataManager.getInstance().getDeviceCache(product).agriculturalData.copyFieldsTo(product.agriculturalData);
                        } else {
                            if (product.isWateringProduct()) {

                                // The irrigation data comes from the cache, and running states
                                // without an alarm are reset.
                                DataManager.getInstance().getDeviceCache(product).irrigationData.copyFieldsTo(product.irrigationData);
                                product.irrigationStatusData.resetEnCoursSansAlarme();
                                // Keep the program ids of the cache
                                for (int i=0; i< product.irrigationData.mPrograms.length; i++)
                                    product.irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(product).irrigationData.mPrograms[i].getId());

                                // For type 82 in misting mode, the misting data and its state also
                                // come from the cache.
                                if (DataManager.getInstance().getDeviceCache(product).manufacturerData.getType() == 82) {
                                    if (DataManager.getInstance().getDeviceCache(product).mistingData.isMisting()) {
                                        DataManager.getInstance().getDeviceCache(product).mistingData.copyFieldsToMisting(product.mistingData);
                                        product.mistingData.setMistingState(DataManager.getInstance().getDeviceCache(product).mistingData.getMistingState());
                                    }
                                }
                            }
                        }
                    }
                    // Outputs are copied pairwise from the cache, so the cache must hold at least
                    // as many outputs as the product.
                    if (product.outputs!=null)
                        for (int i=0; i< product.outputs.size(); i++)
                                DataManager.getInstance().getDeviceCache(product).outputs.get(i).copyFieldsTo(product.outputs.get(i));
                    if (product.inputsData!=null) {
                        // Input data and then input ids are taken from the cache, so each input
                        // keeps the cache's id after the copy.
                        DataManager.getInstance().getDeviceCache(product).inputsData.copyFieldsTo(product.inputsData);
                        // Keep the input ids of the cache
                        for (int i =0; i< product.inputsData.mInputs.length; i++)
                            product.inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].getId());
                    }
                    if (product.poolProgramming!=null)
                        DataManager.getInstance().getDeviceCache(product).poolProgramming.copyFieldsTo(product.poolProgramming);
                    // A product reached by Bluetooth through a parent records a "pgm" radio
                    // action.
                    if (product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice()!=null)
                        product.communicationData.addRadioAction("pgm");


                    // Save, sound, dropCurrent and the end of the link come before status parsing,
                    // so the status read with the write updates the product last, just before the
                    // event.
                    DataManager.getInstance().saveProduct(product);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent((product));
                    BleManager.getInstance().endConnection();
                    manageStatusAnswer(bundle);
                    EventBus.getDefault().post(new ProductEvent(product, 6));

                    break;

                case 6:
                    mPhase = 0;
                    SoundPlayer.getInstance().playSound(true);
                    // The new key goes to the product and its cache before saving; no connection
                    // end is requested here.
                    product.generalData.setBluetoothKey(mNewCode);
                    DataManager.getInstance().getDeviceCache(product).generalData.setBluetoothKey(mNewCode);
                    DataManager.getInstance().saveProduct(product);
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 7:
                    mPhase = 0;
                    product.generalData.setName(mNewName);
                    DataManager.getInstance().getDeviceCache(product).generalData.setName(mNewName);
                    // The name is set in both copies. With no outputs the session ends here;
                    // otherwise writeConfiguration starts phase 4 with the cache, so name and
                    // configuration go out in one session.
                    if (product.manufacturerData.getNbOut()==0) {
                        DataManager.getInstance().dropCurrent(product);
                        if (product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice()!=null)
                            product.communicationData.addRadioAction("pgm");
                        SoundPlayer.getInstance().playSound(true);
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(product, 6));
                    } else
                        writeConfiguration(DataManager.getInstance().getDeviceCache(product), null);
                    break;

                case 29:
                    mPhase = 0;
                    // Only closes the link and posts the completion event for the cellular
                    // configuration phase.
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 11:
                    mPhase = 0;
                    // Irrigation and misting data are reset, and the misting flag is then restored
                    // from the cache so the mode just written is kept.
                    product.irrigationData.resetAll();
                    product.mistingData.resetAll();
                    product.mistingData.setMisting(DataManager.getInstance().getDeviceCache(product).mistingData.isMisting());
                    DataManager.getInstance().saveProduct(product);
                    DataManager.getInstance().dropCurrent((product));
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 5));
                    break;

                case 13:
                    mPhase=0;
                    int bluetoothKey;
                    if(informations != null) {
                        // A missing key reads as -1, which differs from any stored key other than
                        // -1 and so takes the mismatch branch. With no informations bundle,
                        // nothing further happens for this answer.
                        bluetoothKey = informations.getInt("bluetoothkey", -1);
                        if (bluetoothKey == 0)
                        {
                            // A key of 0 is stored and the flow continues as if the keys matched.
                            product.generalData.setBluetoothKey(bluetoothKey);

                            if (product.isRelayProduct())
                                inventory();
                            else
                                readConfiguration();
                        }
                        else if (bluetoothKey != product.generalData.getBluetoothKey()) {
                            // A key differing from the stored one is posted to the caller in a
                            // bundle under "key" instead of continuing.
                            Bundle result = new Bundle();
                            result.putInt("key", bluetoothKey);
                            EventBus.getDefault().post(new ProductEvent(product, 2, result));

                        } else {
                            if (product.isRelayProduct())
                                inventory();
                            else
                                readConfiguration();
                        }
                    }
                    break;

                case 14:
                    // The internet parameters that were sent are copied into generalData only
                    // after the product answers.
                    product.generalData.setWebSrv(mInternetParams.getWebSrv());
                    product.generalData.setWebURL(mInternetParams.getWebURL());
                    product.generalData.setWebSite(mInternetParams.getWebSite());
                    product.generalData.setWebGID(mInternetParams.getWebGID());
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 12));
                    break;

                case 15: {
                    mPhase = 0;
                    // The inventory is rebuilt only when the answer holds a devices list;
                    // otherwise the current inventory stays.
                    ArrayList<Bundle> donnees = bundle.getParcelableArrayList("devices");
                    if (donnees != null) {
                        product.relayInventory.doReset();
                        // At most getMaxRadioProducts devices are taken. For example, 12 reported
                        // with a maximum of 8 keeps the first 8.
                        for (int i=0; (i<donnees.size()) && (i< product.relayInventory.getMaxRadioProducts()); i++) {
                            Bundle donnee = donnees.get(i);
                            String msn = donnee.getString("numeroserie");
                            String nom = donnee.getString("nom");
                            String time = donnee.getString("dialogTime");
                            int batteryVoltage = donnee.getInt("batteryVoltage");

                            if (msn!=null) {
                                // A serial already known to DataManager reuses that product;
                                // otherwise one is created from the type encoded in the serial.
                                Product relatedProduct = DataManager.getInstance().getDevice(msn);
                                if (relatedProduct==null)
                                    try {
                                        // The type is the first two characters read as
                                        // hexadecimal, so a serial starting "A2" gives type 162. A
                                        // prefix that is not hexadecimal, or a serial shorter than
                                        // two characters, throws; the exception is caught and the
                                        // device is skipped.
                                        int type = Integer.parseInt(msn.substring(0,2),16);
                                        relatedProduct = DataManager.getInstance().createProductWithManufacturerType(type);
                                        relatedProduct.manufacturerData.setSN(msn);
                                    } catch (Exception e) {
                                        // unknown product: not added
                                    }
                                if (relatedProduct!=null) {
                                    // An empty name falls back to the product's default name; case
                                    // 31 sets the returned name as it is.
                                    if (!nom.isEmpty())
                                        relatedProduct.generalData.setName(nom);
                                    else
                                        relatedProduct.generalData.setName(relatedProduct.getDefaultName());
                                    relatedProduct.communicationData.setLastRadioCommunication(time);
                                    relatedProduct.generalData.setBatteryVoltage(batteryVoltage);
                                    product.relayInventory.add(relatedProduct);
                                    DataManager.getInstance().addProductToDevicesList(relatedProduct);
                                }
                            }
                        }
                    }
                    // Only a product already persisted is saved, so an inventory read during setup
                    // does not store it.
                    if (DataManager.getInstance().isDevicePersisted(product))
                        DataManager.getInstance().saveProduct(product);
                    BleManager.getInstance().endConnection();
                    product.handleInventoryUpdate();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }

                case 30:
                case 46:
                    mPhase = 0;
                    // The offset is passed on only when the product returns it; the event is
                    // posted either way.
                    Bundle result = new Bundle();
                    if ((informations != null) && (informations.containsKey("calibrationResultOffset"))) {
                        int calibrationResultOffset = informations.getInt("calibrationResultOffset");
                        result.putInt("calibrationResultOffset", calibrationResultOffset);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 6, result));
                    break;

                case 21: {
                    // Install identification stores the serial with setSN before
                    // checkClientIdInSN, unlike case 2.
                    mPhase = 0;
                    int key;
                    if (informations != null) {
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("numeroserie") != null) {
                            product.manufacturerData.setSN(informations.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, informations.getString("numeroserie"));
                        }
                        if (informations.getString("nom") != null)
                            product.generalData.setName(informations.getString("nom"));
                        if (informations.getString("adressemac") != null) {
                            if (product.isBluetooth())
                                product.manufacturerData.setBleAddress(informations.getString("adressemac"));
                            else {
                                product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
                            }
                        }
                        else {
                            if (informations.getString("adressemacBle") != null)
                                product.manufacturerData.setBleAddress(informations.getString("adressemacBle"));
                            if (informations.getString("adressemacWifi") != null)
                                product.manufacturerData.setWifiAddress(informations.getString("adressemacWifi"));
                        }
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("ssid") != null)
                            product.generalData.setSsidInstall(informations.getString("ssid"));
                        if (informations.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(informations.getString("uuid"));
                        if (informations.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(informations.getString("wifiSSID"));

                        if (informations.getString("webSrv") != null) {
                            product.generalData.setWebSrv(Integer.parseInt(informations.getString("webSrv")));
                            if (Integer.parseInt(informations.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }

                        if (informations.getString("webURL") != null)
                            product.generalData.setWebURL(informations.getString("webURL"));
                        if (product.isCellular()) {
                            product.generalData.setPowerMode(informations.getInt("powerMode"));
                            product.communicationData.setLoraPairingMode(informations.getBoolean("loraPairingMode"));
                            product.communicationData.setActiveModem(informations.getBoolean("activeModem"));
                            product.communicationData.setAutomaticAPN(informations.getBoolean("automaticApn"));
                            product.communicationData.setLoraWakeUpInterval(informations.getInt("loraWakeUpInterval"));
                            product.communicationData.setLoraWakeUpDuration(informations.getInt("loraWakeUpDuration"));
                            product.communicationData.setApn(informations.getString("apn", ""));
                            product.communicationData.setApnUsername(informations.getString("apnUsername", ""));
                            product.communicationData.setApnPassword(informations.getString("apnPassword", ""));
                            ArrayList<Integer> wakeUpTimes = (ArrayList<Integer>) informations.getSerializable("wakeUpTimes");
                            if (wakeUpTimes!=null) {
                                TreeSet<Integer> establishedWakeUpTimes = product.communicationData.getWakeUpTimes();
                                establishedWakeUpTimes.clear();
                                establishedWakeUpTimes.addAll(wakeUpTimes);
                            }
                            product.communicationData.setPhoneNumber(informations.getString("phoneNumber", ""));
                            product.communicationData.setLoraScanningMode(informations.getBoolean("loraScanningMode"));
                            product.communicationData.setLoraScanningModeRemainingTime(informations.getInt("loraScanningModeRemainingTime", 0));
                        }
                        if (product.isLoRaWANProduct()) {
                            if (informations.getString("loRaWAN-DevEUI") != null) {
                                if (!informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-DevEUI"));
                                } else {
                                    if (informations.getString("loRaWAN-HwEUI") != null) {
                                        product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-HwEUI"));
                                    }
                                }
                            }
                            if (informations.getString("loRaWAN-HwEUI") != null) {
                                product.loRaWANData.setLoRaWAN_hwEUI(informations.getString("loRaWAN-HwEUI"));
                            }
                            if (informations.getString("loRaWAN-AppEUI") != null) {
                                product.loRaWANData.setLoRaWAN_appEUI(informations.getString("loRaWAN-AppEUI"));
                            }
                            if (informations.getString("loRaWAN-AppKey") != null) {
                                product.loRaWANData.setLoRaWAN_appKey(informations.getString("loRaWAN-AppKey"));
                            }
                            if (informations.getString("loRaWAN-AppSKey") != null) {
                                product.loRaWANData.setLoRaWAN_appSKey(informations.getString("loRaWAN-AppSKey"));
                            }
                            if (informations.getString("loRaWAN-NwkSKey") != null) {
                                product.loRaWANData.setLoRaWAN_nwkSKey(informations.getString("loRaWAN-NwkSKey"));
                            }
                            if (informations.getString("loRaWAN-DevAddress") != null) {
                                product.loRaWANData.setLoRaWAN_devAddress(informations.getString("loRaWAN-DevAddress"));
                            }
                        }
                        // The key reads -1 when absent. With no informations bundle it is also set
                        // to -1 and then posted.
                        key = informations.getInt("bluetoothkey", -1);
                        if (product.isBluetoothAndV1() || product.isCellular())
                            manageStatusAnswer(bundle);
                    } else {
                        key = -1;
                    }
                    Bundle keyResult = new Bundle();
                    keyResult.putInt("key", key);
                    // The identity event carries the key read, letting the caller decide whether
                    // to continue the install.
                    EventBus.getDefault().post(new ProductEvent(product, 3, keyResult));
                    break;
                }

                case 31:
                case 45:
                    // Setup and maintenance reads share this handler: identity, key, relay
                    // inventory, inputs, parent serial, LoRaWAN, then status.
                    mPhase = 0;
                    if (informations != null) {
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("numeroserie") != null) {
                            product.manufacturerData.setSN(informations.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, informations.getString("numeroserie"));
                        }
                        if (informations.getString("nom") != null)
                            product.generalData.setName(informations.getString("nom"));
                        if (informations.getString("adressemac") != null) {
                            if (product.isBluetooth())
                                product.manufacturerData.setBleAddress(informations.getString("adressemac"));
                            else {
                                product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
                            }
                        }
                        else {
                            if (informations.getString("adressemacBle") != null)
                                product.manufacturerData.setBleAddress(informations.getString("adressemacBle"));
                            if (informations.getString("adressemacWifi") != null)
                                product.manufacturerData.setWifiAddress(informations.getString("adressemacWifi"));
                        }
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("ssid") != null)
                            product.generalData.setSsidInstall(informations.getString("ssid"));
                        if (informations.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(informations.getString("uuid"));
                        if (informations.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(informations.getString("wifiSSID"));

                        if (informations.getString("webSrv") != null) {
                            product.generalData.setWebSrv(Integer.parseInt(informations.getString("webSrv")));
                            if (Integer.parseInt(informations.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }

                        if (informations.getString("webURL") != null)
                            product.generalData.setWebURL(informations.getString("webURL"));

                        // The key is stored only when present; -1 marks it absent.
                        if (informations.getInt("bluetoothkey", -1) != -1) {
                            product.generalData.setBluetoothKey(informations.getInt("bluetoothkey"));
                        }
                    }

                    // Relays rebuild their inventory here as in case 15, but the returned name is
                    // set as it is, with no default fallback.
                    if (product.relayInventory!=null) {
                        ArrayList<Bundle> donnees = bundle.getParcelableArrayList("devices");
                        if (donnees != null) {
                            product.relayInventory.doReset();
                            for (int i=0; (i<donnees.size()) && (i< product.relayInventory.getMaxRadioProducts()); i++) {
                                Bundle donnee = donnees.get(i);
                                String msn = donnee.getString("numeroserie");
                                String nom = donnee.getString("nom");
                                String time = donnee.getString("dialogTime");
                                int batteryVoltage = donnee.getInt("batteryVoltage");

                                if (msn!=null) {
                                    Product relatedProduct = DataManager.getInstance().getDevice(msn);
                                    if (relatedProduct==null)
                                        try {
                                            int type = Integer.parseInt(msn.substring(0,2),16);
                                            relatedProduct = DataManager.getInstance().createProductWithManufacturerType(type);
                                            relatedProduct.manufacturerData.setSN(msn);
                                        } catch (Exception e) {
                                            // unknown product: not added
                                        }
                                    if (relatedProduct!=null) {
                                        relatedProduct.generalData.setName(nom);
                                        relatedProduct.communicationData.setLastRadioCommunication(time);
                                        relatedProduct.generalData.setBatteryVoltage(batteryVoltage);
                                        product.relayInventory.add(relatedProduct);
                                        DataManager.getInstance().addProductToDevicesList(relatedProduct);
                                    }
                                }
                            }
                            // handleInventoryUpdate runs only when a devices list came back.
                            product.handleInventoryUpdate();
                        }
                    }
                    if(product.isPoolSensorProduct() || product.isPressureAnalyzer()){
                        ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                        if (inputList != null)
                            for (int i = 0; i < inputList.size() && i < product.inputsData.mInputs.length; i++) {
                                Input mInput = product.inputsData.mInputs[i];
                                Input newInput = inputList.get(i);

                                    newInput.copyConfigurationFieldsTo(mInput);
                            }
                    }

                    if ((informations != null) && informations.getString("parentSN") != null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth()) {
                        product.generalData.setParentSN(informations.getString("parentSN"));
                    }

                    // LoRaWAN fields are copied with the same DevEUI fallback as in case 2, but
                    // outside the identity block, guarded by its own null check.
                    if (product.isLoRaWANProduct() && informations != null) {
                        if (informations.getString("loRaWAN-DevEUI") != null) {
                            if (!informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-DevEUI"));
                            } else {
                                if (informations.getString("loRaWAN-HwEUI") != null) {
                                    product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-HwEUI"));
                                }
                            }
                        }
                        if (informations.getString("loRaWAN-HwEUI") != null) {
                            product.loRaWANData.setLoRaWAN_hwEUI(informations.getString("loRaWAN-HwEUI"));
                        }
                        if (informations.getString("loRaWAN-AppEUI") != null) {
                            product.loRaWANData.setLoRaWAN_appEUI(informations.getString("loRaWAN-AppEUI"));
                        }
                        if (informations.getString("loRaWAN-AppKey") != null) {
                            product.loRaWANData.setLoRaWAN_appKey(informations.getString("loRaWAN-AppKey"));
                        }
                        if (informations.getString("loRaWAN-AppSKey") != null) {
                            product.loRaWANData.setLoRaWAN_appSKey(informations.getString("loRaWAN-AppSKey"));
                        }
                        if (informations.getString("loRaWAN-NwkSKey") != null) {
                            product.loRaWANData.setLoRaWAN_nwkSKey(informations.getString("loRaWAN-NwkSKey"));
                        }
                        if (informations.getString("loRaWAN-DevAddress") != null) {
                            product.loRaWANData.setLoRaWAN_devAddress(informations.getString("loRaWAN-DevAddress"));
                        }
                    }


                    manageStatusAnswer(bundle);
                    // Setup and maintenance reads keep the link open; no endConnection call is
                    // made here.
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                case 22:
                    // Name and key come from exitBleInstall's stored values; the misting flag is
                    // set only when mistingData exists.
                    mPhase = 0;
                    product.generalData.setName(mNewName);
                    product.generalData.setBluetoothKey(mNewCode);
                    if (product.mistingData!=null)
                        product.mistingData.setMisting(mIsMisting);

                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 23:
                    // The Wi-Fi write answer only closes the link and posts completion.
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 16: {
                    mPhase = 0;
                    // The detection flags are set only when the acknowledgement reads "detection";
                    // the event is posted either way.
                    String acquit = bundle.getString("acquit");
                    if (acquit != null && acquit.equals("detection")) {
                        product.relayScanStatusData.setCategorieDetectee(1);
                        product.relayScanStatusData.setDetectionEnCours(true);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 10));
                    break;
                }

                case 17: {
                    mPhase = 0;
                    // The acknowledgement "annuldetection" stops detection; the event is posted
                    // either way.
                    String acquit = bundle.getString("acquit");
                    if (acquit != null && acquit.equals("annuldetection")) {
                        product.relayScanStatusData.setCategorieDetectee(1);
                        product.relayScanStatusData.setDetectionEnCours(false);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 11));
                    break;
                }

                case 18:
                    mPhase = 0;
                    ArrayList<Bundle> produits;
                    // Only the first detected product is stored. An empty or absent list posts the
                    // other event type.
                    produits = bundle.getParcelableArrayList("produits");
                    if (produits != null) {
                        if (produits.size() > 0) {
                            SoundPlayer.getInstance().playSound(true);
                            Bundle donnee = produits.get(0);
                            // The returned bundle is marked as not selected before its fields are
                            // read.
                            donnee.putBoolean("selected", false);
                            String msn = donnee.getString("numeroserie");
                            String nom = donnee.getString("nom");
                            String type = donnee.getString("type");
                            product.relayScanStatusData.setDetectedType(type);
                            product.relayScanStatusData.setDetectedMSN(msn);
                            product.relayScanStatusData.setDetectedNom(nom);
                            product.relayScanStatusData.setDetectionEnCours(false);

                            EventBus.getDefault().post(new ProductEvent(product, 11));
                        } else {
                            //NO DETECTED DEVICE
                            EventBus.getDefault().post(new ProductEvent(product, 10));
                        }
                    } else
                        EventBus.getDefault().post(new ProductEvent(product, 10));

                    break;
                case 19:
                    mPhase=0;
                    // Relays add each associated serial already known to DataManager to the
                    // inventory, named after the detected name from the scan status, and then
                    // reset the scan status.
                    if (product.isRelayProduct()){
                        ArrayList<Bundle> associes = bundle.getParcelableArrayList("associes");
                        if (associes!=null) {
                            for (int i=0; i<associes.size(); i++) {
                                Bundle donnee = associes.get(i);
                                String msnAssocie = donnee.getString("numeroserie");
                                Product associatedProduct = DataManager.getInstance().getDevice(msnAssocie);
                                if (associatedProduct!=null) {
                                    associatedProduct.generalData.setName(product.relayScanStatusData.getDetectedNom());
                                    product.relayInventory.add(associatedProduct);
                                }
                            }
                            product.relayScanStatusData.doReset();
                        }
                        product.handleInventoryUpdate();
                    } else if (informations!=null && informations.getBoolean("paired")) {
                        // A paired product that is not a relay stores as its parent the first
                        // serial of the association command.
                        product.generalData.setParentSN(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0));
                    }
                    Bundle obj2 = new Bundle();
                    // The event reports paired as false when informations is absent.
                    obj2.putBoolean("paired", informations != null && informations.getBoolean("paired"));
                    EventBus.getDefault().post(new ProductEvent(product, 4,obj2));
                    break;

                case 20:
                    mPhase = 0;
                    // Relays rebuild the inventory from the returned devices, as in cases 15 and
                    // 31.
                    if (product.isRelayProduct()){
                        ArrayList<Bundle> donnees = bundle.getParcelableArrayList("devices");

                        if (donnees != null) {
                            product.relayInventory.doReset();
                            for (int i=0; (i<donnees.size()) && (i< product.relayInventory.getMaxRadioProducts()); i++) {
                                Bundle donnee = donnees.get(i);
                                String msn = donnee.getString("numeroserie");
                                String nom = donnee.getString("nom");
                                String time = donnee.getString("dialogTime");
                                int batteryVoltage = donnee.getInt("batteryVoltage");

                                if (msn!=null) {
                                    Product relatedProduct = DataManager.getInstance().getDevice(msn);
                                    if (relatedProduct==null)
                                        try {
                                            int type = Integer.parseInt(msn.substring(0,2),16);
                                            relatedProduct = DataManager.getInstance().createProductWithManufacturerType(type);
                                            relatedProduct.manufacturerData.setSN(msn);
                                        } catch (Exception e) {
                                            // unknown product: not added
                                        }
                                    if (relatedProduct!=null) {
                                        relatedProduct.generalData.setName(nom);
                                        relatedProduct.communicationData.setLastRadioCommunication(time);
                                        relatedProduct.generalData.setBatteryVoltage(batteryVoltage);
                                        product.relayInventory.add(relatedProduct);
                                        DataManager.getInstance().addProductToDevicesList(relatedProduct);
                                    }
                                }
                            }
                            product.handleInventoryUpdate();
                        }
                    } else {
                        // The parent serial is cleared when the product reports unpaired or when
                        // the dissociation was forced.
                        if (informations!=null && informations.getBoolean("unpaired"))
                            product.generalData.setParentSN("");
                        if (mCommandeAssociationDissociation.mForced)
                            product.generalData.setParentSN("");
                    }
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));

                    break;

                case 24: {
                    mPhase = 0;
                    // The hotspot list is replaced only when present; the event is posted either
                    // way.
                    ArrayList hotspots = bundle.getParcelableArrayList("hotspots");
                    if (hotspots != null) {
                        product.installationData.listeHotSpots.clear();
                        product.installationData.listeHotSpots.addAll(hotspots);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }

                case 25:
                    mPhase = 0;
                    // The ping result is posted only when the answer has informations; otherwise
                    // no event is sent.
                    if (informations != null) {
                        Bundle pingResult = new Bundle();
                        pingResult.putBoolean("ping", informations.getBoolean("ping"));
                        EventBus.getDefault().post(new ProductEvent(product, 4, pingResult));
                    }
                    break;

                case 26:
                    mPhase = 0;
                    if (product.inputsData!=null) {
                        // Bus-connected products update each external sensor's raw value in both
                        // the stored device and the cache.
                        if (product.usesBusConnectedSensor()) {
                            final ArrayList<Input.SensorData> listValue = bundle.getParcelableArrayList("externalSensor");
                            if (listValue!=null) {
                                for (Input.SensorData sensorData : listValue) {
                                    int inputIndex = sensorData.getInputIndex();
                                    int sensorIndex = sensorData.getSensorIndex();
                                    Input[] deviceInputs = DataManager.getInstance().getDevice(product).inputsData.mInputs;
                                    Input[] cacheInputs = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs;
                                    // Both indexes are checked against the device and the cache,
                                    // so an entry out of range for either one is skipped.
                                    if (inputIndex >= 0 && inputIndex < deviceInputs.length && inputIndex < cacheInputs.length
                                            && sensorIndex >= 0
                                            && sensorIndex < deviceInputs[inputIndex].getSensors().size()
                                            && sensorIndex < cacheInputs[inputIndex].getSensors().size()) {
                                        ((Input) deviceInputs[inputIndex].getSensors().get(sensorIndex)).setCurrentRawValue(sensorData.getValue());
                                        ((Input) cacheInputs[inputIndex].getSensors().get(sensorIndex)).setCurrentRawValue(sensorData.getValue());
                                    }
                                }
                            }
                        } else {
                            // Integer.MAX_VALUE marks a missing answer. It is written when the
                            // list is absent or too short; for example, 2 inputs returned with
                            // mCurrentInput 3 stores MAX_VALUE.
                            int val = Integer.MAX_VALUE; //no answer
                            ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                            if (inputList != null)
                                if (inputList.size()>mCurrentInput) {
                                    Input mInput = inputList.get(mCurrentInput);
                                    if (mInput != null)
                                        val = mInput.getCurrentRawValue();
                                }
                            // The value goes to DataManager's stored device and its cache;
                            // mCurrentInput must be within both input arrays.
                            DataManager.getInstance().getDevice(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(val);
                            DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(val);
                        }
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 27:
                    mPhase = 0;
                    // The collected data of input mCurrentInput is replaced by an empty list in
                    // the product and the cache.
                    product.inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;
                case 40:
                    // The phase 40 answer only closes the link and posts completion.
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;
                case 39:
                    // Phase 39 answers post an event with a null bundle after closing the link.
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 14, null));
                    break;
                case 37:
                    // The power source type written from the cache is copied into the product and
                    // saved before the state read is chained.
                    product.generalData.setPowerSourceType(DataManager.getInstance().getDeviceCache(product).generalData.getPowerSourceType());
                    DataManager.getInstance().saveProduct(product);
                    readState(null);
                    break;

                case 38:
                    // Only the event is posted; the connection and the phase are not changed.
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 41:
                    mPhase=0;
                    // The returned inventory list is passed as it is, even when absent.
                    ArrayList<Bundle> ipxInv = bundle.getParcelableArrayList("ipxInventory");
                    product.ipxData.setIpxInventory(ipxInv);
                    if (DataManager.getInstance().isDevicePersisted(product))
                        DataManager.getInstance().saveProduct(product);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 42:
                    mPhase=0;
                    // The module list is emptied and saved after the product confirms
                    // dissociation.
                    product.ipxData.setIpxModules(new ArrayList<>());
                    DataManager.getInstance().saveProduct(product);//save cleared inventory
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 43:
                    // Erasing calibration posts the event without ending the connection.
                    mPhase=0;
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;

                case 44:
                    // A factory reset answer closes the link and posts the event.
                    mPhase=0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;

                case 32:
                    // Missing booleans read false and missing strings null, so each network field
                    // is overwritten when informations is present.
                    mPhase = 0;
                    if (informations != null) {
                        product.communicationData.setIpAutomatic(informations.getBoolean("isIPAutomatic"));
                        product.communicationData.setIPAddress(informations.getString("ipAddress"));
                        product.communicationData.setSubnetMask(informations.getString("subnetMask"));
                        product.communicationData.setRouterIpAddress(informations.getString("routerAddress"));
                        product.communicationData.setDNSAutomatic(informations.getBoolean("isDNSAutomatic"));
                        product.communicationData.setDnsServer1(informations.getString("dnsServer1"));
                        product.communicationData.setDnsServer2(informations.getString("dnsServer2"));
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 33:
                    mPhase = 0;
                    // The written network configuration is copied from the cache into the product
                    // once the product confirms it.
                    DataManager.getInstance().getDeviceCache(product).communicationData.copyNetworkConfigurationTo(product.communicationData);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 34:
                    // The pre-feed result is posted only when informations is present; the delay
                    // and input index default to 0.
                    mPhase = 0;
                    if (informations != null) {
                        Bundle result2 = new Bundle();
                        result2.putBoolean("sensorPreFeedStarted", informations.getBoolean("sensorPreFeedStarted"));
                        result2.putInt("sensorPreFeedDelay", informations.getInt("sensorPreFeedDelay", 0));
                        result2.putInt("inputIndex", informations.getInt("inputIndex", 0));
                        EventBus.getDefault().post(new ProductEvent(product, 4, result2));
                    }
                    break;


                case 35:
                    // Each returned input's raw value is stored when the index fits both the
                    // stored device and the cache.
                    mPhase = 0;
                    if (product.inputsData!=null) {
                            ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                            if (inputList != null)
                                for (int i = 0; i < inputList.size(); i++) {
                                    Input mInput = inputList.get(i);
                                    if (mInput != null
                                            && i < DataManager.getInstance().getDevice(product).inputsData.mInputs.length
                                            && i < DataManager.getInstance().getDeviceCache(product).inputsData.mInputs.length) {
                                        int val = mInput.getCurrentRawValue();
                                        DataManager.getInstance().getDevice(product).inputsData.mInputs[i].setCurrentRawValue(val);
                                        DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setCurrentRawValue(val);
                                    }
                                }
                        }
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                default:
                    break;
            }
        } else {
            // Errors end only Bluetooth connections, and notifyError is called in every error
            // case.
            if (product.isBluetooth()) {
                BleManager.getInstance().endConnection();
            }
            notifyError();
        }
    }

    /**
     * Copies the status part of an answer into product and, where present, its cache. An hour
     * alarm flag comes first, then input statuses for products that are not pool or pressure ones,
     * and then one block chosen by category: lighting, agricultural, watering, pool programming,
     * or general battery, RSSI and cellular fields.
     */
    private void manageStatusAnswer(Bundle bundle) {
        final Bundle informations = bundle.getBundle("informations");
        if (informations != null) {
            // The hour alarm is cleared whenever informations exist and set again only if the
            // alarme string contains "heure".
            product.generalData.setAlarmeHeure(false);
            String codes = informations.getString("alarme");
            if (codes != null && codes.contains("heure")) {
                product.generalData.setAlarmeHeure(true);
            }
        }
        // Input statuses are applied index by index from the answer, so mInputs must hold at least
        // as many entries as the returned list.
        if (product.inputsData != null && !product.isPoolProgrammingProduct() && !product.isPoolSensorProduct() && !product.isPressureAnalyzer()) {
            ArrayList<Parcelable> inputArray = bundle.getParcelableArrayList("inputs");
            if (inputArray != null) {
                for (int i=0; i<inputArray.size(); i++) { // Mise à jour des entrées avec les données diffusées (données brutes + statut)
                    Input entree = product.inputsData.mInputs[i];
                    Input entreeStatus = (Input)inputArray.get(i);
                    entreeStatus.copyStatusTo(entree);
                    entree.setCurrentRawValue(entreeStatus.getCurrentRawValue());
                }
            }
        }
        if (product.isLightingProduct()) {
            // Lighting status is applied only when the array is present, from both the array and
            // the statut bundle, to the product and then to the cache.
            ArrayList<Bundle> arrayStatut = bundle.getParcelableArrayList("lightingStatus");
            Bundle statut = bundle.getBundle("statut");
            if (arrayStatut != null) {
                // Copier le statut dans l'instance du produit et dans l'instance en cache
                Utilitaires.setLightingStatus(product, arrayStatut);
                Utilitaires.setLightingStatus(product, statut);
                if (DataManager.getInstance().getDeviceCache(product) != null) {
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(product), arrayStatut);
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(product), statut);
                }
            }
        } else if (product.isAgriculturalProduct()) {
            // The generic agricultural status is copied to both copies first, and then refined
            // from the statut bundle.
            AgriculturalStatusData etatGenerique = bundle.getParcelable("agriculturalStatus");
            Bundle statut = bundle.getBundle("statut");
            if (etatGenerique != null) {
                etatGenerique.copyFieldsTo(product.agriculturalStatusData);
                if (DataManager.getInstance().getDeviceCache(product) != null) {
                    etatGenerique.copyFieldsTo(DataManager.getInstance().getDeviceCache(product).agriculturalStatusData);
                }
                // Transformer l'état générique en données particulières
                Utilitaires.setAgriculturalStatus(product, statut);
                if (DataManager.getInstance().getDeviceCache(product) != null) {
                    Utilitaires.setAgriculturalStatus(DataManager.getInstance().getDeviceCache(product), statut);
                }
            }
        } else if (product.isWateringProduct()) {
            // Watering status follows the misting flag held before parsing: misting products read
            // misting status, others irrigation status.
            Bundle statut = bundle.getBundle("statut");
            if (statut != null) {
                if (product.mistingData != null && product.mistingData.isMisting()) {
                    // Copier le statut dans l'instance du produit et dans l'instance en cache
                    Utilitaires.setMistingStatus(product, statut);
                    if (DataManager.getInstance().getDeviceCache(product) != null)
                        Utilitaires.setMistingStatus(DataManager.getInstance().getDeviceCache(product), statut);
                    // After misting status is applied, a flag that turned false posts the misting
                    // event.
                    if (product.mistingData != null && !product.mistingData.isMisting()) {
                        // Le statut dit qu'il ne brumise plus
                        EventBus.getDefault().post(new ProductEvent(product, 5));
                    }
                } else {
                    // Copier le statut dans l'instance du produit et dans l'instance en cache
                    Utilitaires.setStatusIrrigation(product, statut);
                    if (DataManager.getInstance().getDeviceCache(product) != null)
                        Utilitaires.setStatusIrrigation(DataManager.getInstance().getDeviceCache(product), statut);
                    // The irrigation status can switch misting on through modebrumisation; the
                    // event is then posted.
                    if (product.mistingData != null && statut.getBoolean("modebrumisation", false)) {
                        product.mistingData.setMisting(true);
                    }
                    if (product.mistingData != null && product.mistingData.isMisting()) {
                        // Le statut dit qu'il est en train de brumiser
                        EventBus.getDefault().post(new ProductEvent(product, 5));
                    }
                }
            }
        } else if (product.isPoolProgrammingProduct()) {
            Bundle statut = bundle.getBundle("statut");
            // Each output bundle updates the pool program at its outputIndex; an index of -1 is
            // skipped, and later fields override the state set earlier.
            ArrayList<Bundle> portsOut = statut.getParcelableArrayList("poolOutputsStatus");
            if (portsOut != null) {
                for (Bundle bundleOutput: portsOut) {
                    int index = bundleOutput.getInt("outputIndex", -1);
                    if (index != -1) {
                        PoolProgramming.PoolProgram program = product.poolProgramming.mPrograms[index];
                        int state = bundleOutput.getInt("outputState", -1);
                        int active = bundleOutput.getInt("outputActive", -1);
                        int pauseDays = bundleOutput.getInt("outputPause", -1);
                        int mode = bundleOutput.getInt("outputMode", -1);
                        // State and mode must both be present; state 0 sets inactive and 1 active.
                        if (state != -1 && mode != -1) {
                            switch (state) {
                                case 0: program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive; break;
                                case 1: program.state = PoolProgramming.PoolProgram.PoolProgramState.active; break;
                            }
                        }
                        // outputActive overrides that state: 0 sets inactive and any other value
                        // active.
                        if (active != -1) {
                            switch (active) {
                                case 0: program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive; break;
                                default: program.state = PoolProgramming.PoolProgram.PoolProgramState.active; break;
                            }
                        }
                        int durationTimeRemaining = bundleOutput.getInt("programDuration", -1);
                        int durationManualRemaining = bundleOutput.getInt("manualDuration", -1);
                        int manualType = bundleOutput.getInt("manualType", -1);
                        // With all three duration fields present, program time applies when the
                        // manual duration is not positive or the manual type is 0; otherwise the
                        // manual type sets boost for 3 or manual for any other value.
                        if (durationTimeRemaining != -1 && durationManualRemaining != -1 && manualType != -1) {
                            if (durationManualRemaining <= 0 || manualType == 0) {
                                if (durationTimeRemaining > 0) {
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                    // Seconds are rounded up to minutes: 125 s gives 2 + 1 = 3,
                                    // and 120 s gives 2.
                                    program.remainingDuration = (durationTimeRemaining / 60) + (((durationTimeRemaining % 60) > 0) ? 1 : 0);
                                } else {
                                    program.remainingDuration = 0;
                                }
                            } else {
                                switch (manualType) {
                                    case 3: program.state = PoolProgramming.PoolProgram.PoolProgramState.boost; break;
                                    default: program.state = PoolProgramming.PoolProgram.PoolProgramState.manual; break;
                                }
                                program.remainingDuration = (durationManualRemaining / 60) + (((durationManualRemaining % 60) > 0) ? 1 : 0);
                            }
                        }
                        // Pause days are stored when present, and a positive count sets inactive
                        // last, overriding the states above.
                        if (pauseDays != -1) {
                            program.pauseDays = pauseDays;
                            if (pauseDays > 0) {
                                program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                            }
                        }
                    }
                }
            }
            Bundle poolStatus = statut.getBundle("poolStatus");
            if (poolStatus != null) {
                // The maximum daily temperature is kept unless absent, which reads as MAX_VALUE,
                // or equal to 127.
                int maxDailyTemperature = poolStatus.getInt("maxDailyTemperature", Integer.MAX_VALUE);
                if (maxDailyTemperature != Integer.MAX_VALUE && maxDailyTemperature != 127) {
                    product.poolProgramming.maxDailyTemperature = maxDailyTemperature;
                }
                // Frost-free status applies only to program 0, and only when its type is pool
                // pump.
                if (product.poolProgramming.mPrograms.length > 0) {
                    if (product.poolProgramming.mPrograms[0].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                        product.poolProgramming.mPrograms[0].frostFree = poolStatus.getBoolean("frostFree", false);
                    }
                }
            }
        } else{
            Bundle statut = bundle.getBundle("statut");
            // Battery voltage of -1 means absent. RSSI arrives as a string and is parsed to an
            // int.
            int voltageBatteryRead = statut.getInt("batteryVoltage", -1);
            String rssi = statut.getString("rssi");
            if (voltageBatteryRead != -1) {
                product.generalData.setBatteryVoltage(voltageBatteryRead);
            }
            if (rssi != null) {
                product.generalData.setRssi(Integer.parseInt(rssi));
            }
            // Cellular fields are updated only when present, with -1 marking an absent value.
            if (product.isCellular()) {
                int powerState = statut.getInt("powerState", -1);
                int mccmnc = statut.getInt("MCCMNC", -1);
                int cellularSignalQuality = statut.getInt("CSQ", -1);
                int networkType = statut.getInt("networkType", -1);
                if (powerState != -1) {
                    product.generalData.setPowerState(powerState);
                }
                if (mccmnc != -1) {
                    product.communicationData.setMCCMNC(mccmnc);
                }
                if (cellularSignalQuality != -1) {
                    product.communicationData.setCellularSignalQuality(cellularSignalQuality);
                }
                if (networkType != -1) {
                    product.communicationData.setNetworkType(CommunicationData.NetworkType.fromIntValue(networkType));
                }
            }
        }
    }

    /**
     * Stores the reported software version and then rebuilds and resends the current phase through
     * sendCommand.
     */
    private void handleProtocolChange(Bundle bundle) {
        Bundle bundleInfos = bundle.getBundle("informations");
        if (bundleInfos != null) {
            String version = bundleInfos.getString("software");
            if (version != null) {
                product.manufacturerData.setVSoft(version);
            }
        }
        // Interroger le produit sur son état après avoir mis à jour le produit avec sa version logicielle
        sendCommand();
    }

    /**
     * A key in the event is posted to the caller under "key"; bluetoothKeyHasBeenHandled later
     * resumes the request. Without a key the request is resent at once.
     */
    private void handleBluetoothKeyChange(Bundle bundle) {
        Bundle bundleInfos = bundle.getBundle("informations");
        if (bundleInfos != null) {
            int bluetoothKey = bundleInfos.getInt("bluetoothkey", -1);
            if (bluetoothKey != -1) {
                Bundle bundleKey = new Bundle();
                bundleKey.putInt("key", bundleInfos.getInt("bluetoothkey", -1));
                EventBus.getDefault().post(new ProductEvent(product, 15, bundleKey));
            } else {
                resendCurrentRequest();
            }
        } else {
            resendCurrentRequest();
        }
    }

    /**
     * The bundle is not read; the pending request is rebuilt and sent again.
     */
    private void handleLoraBusy(Bundle bundle) {
        // Interroger le produit sur son état
        resendCurrentRequest();
    }

    /**
     * Phases whose list is built outside sendCommand go back to their own builder with the stored
     * arguments. Every other phase, including 19 and 20, goes through sendCommand, which sends 19
     * and 20 back to association and dissociation.
     */
    private void resendCurrentRequest() {
        switch (mPhase) {
            case 31: setupRead(); break;
            case 45: maintenanceRead(); break;
            case 30: calibrate(mCalibrationData); break;
            case 43: eraseSensorCalibration(mCalibrationData); break;
            case 46: writeExternalSensorCalibration(mCalibrationData); break;
            case 33: writeNetworkConfiguration(mNetworkSettings); break;
            case 34: sensorPreFeed(mPreFeedInput, mPreFeedActivate); break;
            case 44: factoryReset(); break;
            case 8: sendManualCommand(manualCommand); break;
            default: sendCommand(); break;
        }
    }

    @Override
    public void bluetoothKeyHasBeenHandled() {
        // Resumes the operation the key request interrupted, using the same phase and stored
        // arguments.
        resendCurrentRequest();
    }

    @Override
    public void cellularMaintenance(int action) {
        // Non géré ici
    }

    /* Pas utile dans le bluetooth */
    @Override
    public void changeMode(Boolean mode) {
        // Non géré ici
    }

    /* Pas utile dans le bluetooth */
    @Override
    public void writeLoRaWANConfiguration(Product product) {
        // Non géré ici
    }

    /* Pas utile dans le bluetooth */
    @Override
    public void writePowerSourceType(Product product) {
        // Non géré ici
    }
}
