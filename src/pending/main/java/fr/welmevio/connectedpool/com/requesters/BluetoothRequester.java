package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.security.NoSuchAlgorithmException;
import org.json.JSONObject;

/*
 * Builds the list of requests to send to a connected product, according to its type
 * and the current phase, then hands the list to the BLE manager.
 */
public class BluetoothRequester extends Requester {

    JSONObject manualCommand = null;

    public BluetoothRequester(Product product) {
        super(product);
    }

    @Override
    protected void sendCommand() { // Construction de la requete a envoyer au produit

        // Without this clear, frames from the previous phase would be sent again, since every
        // branch below only appends.
        mRequests.clear(); // on vide la liste des commandes a executer

        // Relay products are checked first. A product that is both a relay and of another kind
        // only ever gets the relay requests.
        if (product.isRelayProduct()) {
            switch (mPhase) {
                case 2:
                    // Relay identification also fetches networking information in the same phase.
                    mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                    break;
                case 32:
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                    break;
                case 47:
                    mRequests.addAll(product.getFrameManager().readGatewayWifiStatus());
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
                case 14:
                    mRequests.addAll(product.getFrameManager().writeInternetParams(mInternetParams));
                    break;
                case 15:
                    // Relay phase 15 sets the clock before reading the inventory.
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    mRequests.addAll(product.getFrameManager().getInventory());
                    break;
                case 21:
                    // Relay phase 21 uses the networking identification and then the install code.
                    mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 22:
                    // mNewName must not be null, or equals throws NullPointerException. If the
                    // stored name is null, equals returns false and the name is installed.
                    if (!mNewName.equals(product.generalData.getName())) {
                        // The name frame is queued only when the name actually changes. That way
                        // an unchanged name costs no write during installation.
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    }
                    // The end-of-install frame carries mNewCode and always follows the optional
                    // name frame. The clock is set only after both.
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    break;
                case 24:
                    // Relay products only read hotspots. They queue no scan first.
                    mRequests.addAll(product.getFrameManager().getHotspots());
                    break;
                case 23:
                    mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                    break;
            }
        } else {
            // This test must stay ahead of isPoolSensorProduct alone. Otherwise a product that
            // also does pool programming would take the sensor-only branch and miss the programs
            // and output status frames.
            if (product.isPoolSensorProduct() && product.isPoolProgrammingProduct()) {
                switch (mPhase) {
                    case 1:
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        mRequests.addAll(product.getFrameManager().readInputsThresholds());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        // LoRa status is requested only when the product has no parent Bluetooth
                        // device in its communication data.
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            // This same condition guards getLoraStatus in every branch that asks
                            // for it.
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        // One readSensorValue set is queued per input, for indexes 0 to getNbIn
                        // minus 1. With zero inputs, no sensor frame is sent. With 4 inputs,
                        // indexes 0, 1, 2 and 3 are read.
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
                        // Phases 26 and 27 act on the single input mCurrentInput. That value must
                        // be a valid input index for the product.
                        mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                        break;
                    case 27:
                        // This resets the data of the one input mCurrentInput only. Other inputs
                        // are left as they are.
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
                        // The name is installed only when it differs from the stored name.
                        // mNewName must be non-null for this comparison.
                        if (!mNewName.equals(product.generalData.getName())) {
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        }
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case 36:
                    case 4:
                        // Phases 4 and 36 share this code. The cache from DataManager supplies
                        // every value written, and the reads that follow are queued after all the
                        // writes.
                        mRequests.addAll(product.getFrameManager().writePoolProgramsConfiguration(DataManager.getInstance().getDeviceCache(product)));
                        mRequests.addAll(product.getFrameManager().writePoolProgramsState(DataManager.getInstance().getDeviceCache(product)));
                        // Phase 36 passes null where phase 4 passes product, so in phase 36 the
                        // frame manager gets no current product next to the cached one. The first
                        // three writes in this phase take only the cache.
                        mRequests.addAll(product.getFrameManager().writePoolPrograms(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        // In phase 36, null again replaces product as the second argument, as in
                        // the programs write above.
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        // Status, outputs and pool status are read after the writes, so the values
                        // that come back follow the new configuration.
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        break;
                }
            } else if (product.isPoolSensorProduct()) {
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
                        // For sensor-only pool products, phase 21 also reads the LoRaWAN
                        // configuration, but only when the product is a LoRaWAN product.
                        if (product.isLoRaWANProduct()) {
                            mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                        }
                        break;
                    case 22:
                        // The same rule holds here. A null stored name counts as different, while
                        // a null mNewName throws NullPointerException.
                        if (!mNewName.equals(product.generalData.getName())) {
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        }
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case 38:
                        // For pool sensors, phase 38 always activates LoRaWAN. It generates and
                        // writes keys only when isConfigured is false, so an already configured
                        // product gets only the activation frame.
                        mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                        if (!product.loRaWANData.isConfigured()) {
                            // A fresh AES key is generated only when the LoRaWAN data is not yet
                            // configured. If no AES provider is found, the exception is printed
                            // and the app key keeps its previous value, but the EUI is still set
                            // and the configuration is still written.
                            try {
                                // setLoRaWAN_appKey runs only if generateAES128BitsKey returns
                                // normally. The exception skips the setter and goes on after the
                                // catch.
                                product.loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                            // The app EUI is reset to the default here whenever the data is not
                            // configured, whatever value it held before.
                            product.loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());
                            // The configuration is written after activateLoRaWAN in the same list,
                            // so the activation frame goes out first.
                            mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                        }
                        break;
                    case 36:
                    case 4:
                        // In phases 4 and 36, the LoRaWAN activation and key setup run only for
                        // LoRaWAN products. They are queued before the inputs writes.
                        if (product.isLoRaWANProduct()) {
                            mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                            if (!product.loRaWANData.isConfigured()) {
                                try {
                                    // This follows the same rule as phase 38. If key generation
                                    // fails, the old app key is left in place, and the default EUI
                                    // and configuration are still written.
                                    product.loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                product.loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());
                                mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                            }
                        }
                        // Here phase 36 passes null and phase 4 passes product. The cache always
                        // supplies the values to write.
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        // The status read is the last frame of the phase, so it follows the inputs
                        // writes.
                        mRequests.addAll(product.getFrameManager().statusV5());
                        break;
                }
            } else if (product.isPressureAnalyzer()) {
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
                        // The pressure analyzer uses the same null-for-36 rule on both inputs
                        // writes.
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().statusV5());
                        break;
                }
            } else if (product.isWaterLevelRegulator()) {
                switch (mPhase) {
                    case 1:
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        mRequests.addAll(product.getFrameManager().readInputsThresholds());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().outputStatusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        // The V5 configuration is read in phase 1 only while the agricultural data
                        // is marked as just created.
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
                        // For the water level regulator, phase 13 uses installCodeV5, while phase
                        // 21 uses installCode.
                        mRequests.addAll(product.getFrameManager().installCodeV5());
                        break;
                    case 6:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case 7:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case 28:
                        // The acknowledge comes first. Status, valve status and alerts are then
                        // read again, so the app sees the state after the acknowledgement.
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
                        // configurationV5 also follows the null-for-36 rule here. In the generic
                        // types further down, configurationV5 always receives product.
                        mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().outputStatusV5());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        if (product.communicationData.getParentBluetoothDevice() == null) {
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        }
                        // Every sensor is read after the writes, once per input from 0 to getNbIn
                        // minus 1.
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        }
                        break;
                }
            } else if (product.isPoolProgrammingProduct()) {

                int type = product.manufacturerData.getType();
                // Types 21, 23, 48 and 73 share one set of phases, including the IPX inventory
                // phases, which no other branch offers.
                if (type == 21 || type == 23 || type == 48 || type == 73) {
                    switch (mPhase) {
                        case 1:
                            // In mode I, installEndV5 with the stored Bluetooth key is queued
                            // ahead of every read in phase 1. In the other modes, phase 1 starts
                            // with the status read.
                            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                                // The key passed here is the one kept in generalData, not mNewCode
                                // as in phase 22.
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
                            // Phases 40, 41 and 42 exist only for types 21, 23, 48 and 73. In any
                            // other branch, these phases leave the list empty.
                            mRequests.addAll(product.getFrameManager().getIpxInventory());
                            break;
                        case 40:
                            // ipxNameModule and ipxTypeModule must be set before phase 40 runs.
                            mRequests.addAll(product.getFrameManager().postIpxInventory(ipxNameModule, ipxTypeModule));
                            break;
                        case 42:
                            // indexIpxModule picks which IPX module to dissociate.
                            mRequests.addAll(product.getFrameManager().dissociateIpx(indexIpxModule));
                            break;
                        case 36:
                        case 4:
                            // The programs configuration, state and programs are written in this
                            // order, before the inputs configuration and the status reads.
                            mRequests.addAll(product.getFrameManager().writePoolProgramsConfiguration(DataManager.getInstance().getDeviceCache(product)));
                            mRequests.addAll(product.getFrameManager().writePoolProgramsState(DataManager.getInstance().getDeviceCache(product)));
                            // The phase 36 null rule applies to the programs and inputs
                            // configuration writes. Unlike the combined sensor branch, this branch
                            // writes no input thresholds.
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
                    switch (mPhase) {
                        case 1:
                            // Type 151 reads only status and sets the time in phase 1. It reads no
                            // outputs, pool status or sensors.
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
                // Other products are told apart by manufacturer type alone. A type not listed
                // falls through to default, which leaves the list empty.
                switch (product.manufacturerData.getType()) {
                    case 26:
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                // Type 26 reads its characteristics and configuration on every
                                // phase 1, with no isJustCreated check, as are inputs, thresholds
                                // and alerts.
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 2:
                                mRequests.addAll(product.getFrameManager().identificationV6());
                                // Type 26 also reads its LoRaWAN configuration at identification
                                // time.
                                mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                                break;
                            case 3:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                break;
                            case 5:
                                // Phase 5 resets the valve status first, then reads status, valve
                                // status and alerts, so the reads reflect the reset.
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
                                // For type 26, phase 38 writes product.loRaWANData exactly as it
                                // stands. Unlike the pool sensor branch, it generates no key and
                                // sets no EUI here.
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
                                // In phase 21, LoRaWAN is activated before its configuration is
                                // read, and both come before the install code.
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
                                // configurationV5 always receives product as its second argument
                                // in this group, whether the phase is 4 or 36.
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                // An output name is written only for outputs whose cached entry
                                // differs from the product's entry at the same index, so unchanged
                                // outputs cost no frame. The bound comes from the cache's
                                // getNbOut. product.outputs must hold at least that many entries,
                                // or get(i) throws IndexOutOfBoundsException.
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    // The cache holds the wanted value and product holds the
                                    // current one. The name that gets written is taken from the
                                    // cache side.
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                    }
                                }
                                // The inputs configuration and thresholds are written after all
                                // output names.
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                        }
                        break;
                    case 34:
                        switch (mPhase) {
                            case 1:
                                // V5 is tested before V3. A product for which neither holds uses
                                // the legacy unversioned frames.
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    // The V5 path sets the time with setTimeV5, not setTimeV6 as
                                    // in the newer types.
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                    mRequests.addAll(product.getFrameManager().readCarac());
                                    mRequests.addAll(product.getFrameManager().readConfigV5());
                                } else if (product.isBluetoothAndV3()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().setTimeV3());
                                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                    // The V3 read takes the product's own output count.
                                    mRequests.addAll(product.getFrameManager().readV3(product.manufacturerData.getNbOut()));
                                } else {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    mRequests.addAll(product.getFrameManager().readValveStatus());
                                    // The legacy configuration read takes the output count from
                                    // the cached copy, not from product.
                                    mRequests.addAll(product.getFrameManager().readConfig_IP_IS(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                }
                                break;
                            case 36:
                            case 4:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                    // This loop uses the same change-only rule as type 26. Each
                                    // output index below the cache's getNbOut must also exist in
                                    // product.outputs.
                                    for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                        if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                            mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                        }
                                    }
                                } else {
                                    // Non-V5 products, V3 included, send the whole cached
                                    // configuration in one configuration_IP_IS call.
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
                                    // The legacy status read is sized by the cache's output count.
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
                                    // The legacy reset uses the unversioned frame. The status that
                                    // follows is sized by the cached output count.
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
                                    // This assigns the list returned by installCodeV5 to mRequests
                                    // instead of appending to the list cleared above. From here
                                    // on, mRequests is that returned object, and the next call to
                                    // sendCommand clears and refills that same object.
                                    mRequests = product.getFrameManager().installCodeV5();
                                } else {
                                    // This also replaces mRequests with the list that installCode
                                    // returns rather than adding to it. Anything queued before
                                    // this point in the phase would be dropped, but nothing is
                                    // queued before it here.
                                    mRequests = product.getFrameManager().installCode();
                                }
                                break;
                            case 6:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                                } else {
                                    // Without V5, setting a new code takes two frames: install
                                    // mode first, then the install end with the new code.
                                    mRequests.addAll(product.getFrameManager().modeInstall());
                                    mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                }
                                break;
                            case 7:
                                if (product.isBluetoothAndV5()) {
                                    // The V5 path uses writeNameV5. The newer types use
                                    // writeNameV6.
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
                                    // On the V5 path the name frame also carries the product's
                                    // master valve tempo, and it is sent only when the name
                                    // changes.
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                } else if (product.isBluetoothAndV3()) {
                                    // The V3 path installs the name with the V3 frame but ends the
                                    // install with installEndV5. The clock is then set with the V3
                                    // frame.
                                    if (!mNewName.equals(product.generalData.getName())) {
                                        mRequests.addAll(product.getFrameManager().installNameV3(mNewName));
                                    }
                                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                    mRequests.addAll(product.getFrameManager().setTimeV3());
                                } else {
                                    // The legacy path uses the unversioned name, end and time
                                    // frames, in the same order as the other paths: name, code,
                                    // clock.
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
                                // Only outputs whose cached entry differs from the product's get a
                                // name frame. product.outputs must be at least as long as the
                                // cache's getNbOut.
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
                    case 66:
                        switch (mPhase) {
                            case 1:
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                    mRequests.addAll(product.getFrameManager().readConfigV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    // The non-V5 lighting product reads with readOL after setting
                                    // the time.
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
                                    // The non-V5 lighting status uses statusOL instead of
                                    // statusV5.
                                    mRequests.addAll(product.getFrameManager().statusOL());
                                }
                                break;
                            case 13:
                                if (product.isBluetoothAndV5()) {
                                    // This replaces mRequests with the list from installCodeV5,
                                    // just as type 34 does for phase 13. Later phases keep working
                                    // on that returned list.
                                    mRequests = product.getFrameManager().installCodeV5();
                                } else {
                                    // This replaces mRequests with the list that installCode
                                    // returns, rather than appending to the cleared list.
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
                                    // Type 66 on V5 sends the name with the master valve tempo,
                                    // just as type 34 does.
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
                                    // Non-V5 lighting products get their whole cached
                                    // configuration as one toBinLightingProduct frame set.
                                    mRequests.addAll(product.getFrameManager().toBinLightingProduct(DataManager.getInstance().getDeviceCache(product)));
                                }
                                break;
                        }
                        break;
                    case 71:
                    case 79:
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
                                // Type 71 and 79 products always take the V5 install code. This
                                // assigns the returned list to mRequests instead of appending to
                                // it.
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
                                // Types 71 and 79 read status back after writing the
                                // configuration.
                                mRequests.addAll(product.getFrameManager().statusV5());
                                break;
                        }
                        break;
                    case 74:
                    case 75:
                    case 87:
                    case 89:
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                                mRequests.addAll(product.getFrameManager().readInputsAlerts());
                                // This group also reads the input actions, which only these four
                                // types request.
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
                                // This replaces mRequests with the installCodeV5 list. Types 76 to
                                // 124 append the same call instead, so only the lists built for
                                // this group and for 71/79 become the returned object.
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
                                // The configuration goes out first, then the optional lighting
                                // stops, the inputs configuration, thresholds and actions, then
                                // status and one read per sensor.
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), product));
                                if (mPhase == 36) { // lignes sans type : arret manuel de l'eclairage
                                    // The loop is fixed at 4 lines, so mLines in the cached
                                    // lighting data must hold at least 4 entries. Only phase 36
                                    // stops lines, while phase 4 leaves them as they are.
                                    for (int i = 0; i < 4; i++) {
                                        // A line is stopped when its auxiliary type is undefined
                                        // in the cache, not in product.
                                        if (DataManager.getInstance().getDeviceCache(product).lightingData.mLines[i].poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                                            mRequests.addAll(product.getFrameManager().manualLightingStopV6(i));
                                        }
                                    }
                                }
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), product));
                                // Input actions are written only for this group, after the
                                // thresholds.
                                mRequests.addAll(product.getFrameManager().writeInputsActions(DataManager.getInstance().getDeviceCache(product), product));
                                mRequests.addAll(product.getFrameManager().statusV5());
                                // Sensors are read once per input, counted from product, after all
                                // writes and the status read.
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
                                // Products that use a bus-connected sensor read mCurrentInput with
                                // readExternalSensors. The others use readSensorValue.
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
                            // For this group, phase 36 writes only the inputs configuration. Phase
                            // 4 writes the same thing and may also start bus scans.
                            case 36:
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), product));
                                break;
                            // Phase 4 passes product as the second argument, as phase 36 does in
                            // this group.
                            case 4:
                                // p is the cached copy that holds the values to write. product
                                // holds the values last read from the device, and the loop below
                                // compares the two slot by slot.
                                Product p = DataManager.getInstance().getDeviceCache(product);
                                mRequests.addAll(product.getFrameManager().writeInputsConfiguration(p, product));
                                if (product.usesBusConnectedSensor()) {
                                    // The loop runs over the cache's input array.
                                    // product.inputsData.mInputs must have at least as many
                                    // entries, or indexing it with i throws
                                    // ArrayIndexOutOfBoundsException.
                                    for (int i = 0; i < p.inputsData.mInputs.length; i++) {
                                        Input inputCache = p.inputsData.mInputs[i];
                                        Input inputRequested = product.inputsData.mInputs[i];
                                        // A bus scan starts only when three things are true. The
                                        // cached input is not reset, it differs from the input the
                                        // product currently holds, and its type has sub-inputs. An
                                        // input that was reset never starts a scan, even if it has
                                        // changed.
                                        if (!inputCache.isReset() && inputCache.isDifferent(inputRequested) && inputCache.getType().hasSubInputs()) {
                                            // This frame comes from the cache product's frame
                                            // manager, not from product's like every other request
                                            // in this method. The channel passed is the one from
                                            // product's input, and the index is the same slot i in
                                            // both arrays.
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
                                // Phase 1 always sets the time first. The misting flag on product
                                // then picks the misting read or the plain read.
                                if (product.mistingData.isMisting()) {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    mRequests.addAll(product.getFrameManager().readMistingNR());
                                } else {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    mRequests.addAll(product.getFrameManager().readNR());
                                }
                                break;
                            case 11:
                                // The mode is taken from the cache's misting flag, so the value
                                // written is the wanted one, not the current one.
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
                                // The branch follows product's current misting flag. The misting
                                // configuration is written only when the cache's misting data
                                // differs from product's, but the manual misting command with
                                // mNewCmdManual is always queued.
                                if (product.mistingData.isMisting()) {
                                    if (DataManager.getInstance().getDeviceCache(product).mistingData.isDifferent(product.mistingData)) {
                                        mRequests.addAll(product.getFrameManager().configurationNR(DataManager.getInstance().getDeviceCache(product).mistingData));
                                    }
                                    mRequests.addAll(product.getFrameManager().manualMisting(mNewCmdManual));
                                } else {
                                    // Outside misting mode, the whole cached product is sent
                                    // through configurationNR with no change check.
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
                                // The install end for type 82 uses the unversioned frames. It then
                                // sets the mode from mIsMisting, after the clock has been set.
                                if (!mNewName.equals(product.generalData.getName())) {
                                    mRequests.addAll(product.getFrameManager().installName(mNewName));
                                }
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTime());
                                // The mode comes from the mIsMisting field here, not from the
                                // cache as in phase 11. It is queued last, after the install end
                                // and the time.
                                mRequests.addAll(product.getFrameManager().mode(mIsMisting));
                                break;
                        }
                        break;
                    // Type 98 has no LoRa, sensor or alert phases. Any phase not listed leaves the
                    // list empty.
                    case 98:
                        switch (mPhase) {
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
                                // Type 98 always uses the V5 name and time frames for
                                // installation. Its name frame includes the master valve tempo.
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
                                // Type 98 also reads raw data at the end of phase 1.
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
                        switch (mPhase) {
                            case 1:
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().outputStatusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV6());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                // The V5 configuration is read only while the agricultural data is
                                // marked as just created, as for the water level regulator.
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
                        // Types 117 and 126 have a phase 27 but no phase 26, and they have no
                        // write phase. Phases 4 and 36 leave the list empty.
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
                                // Type 162 reads its network configuration at identification and
                                // again in phase 21.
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
                                // Internet parameters come from mInternetParams, which must be set
                                // before phase 14.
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
                                // The WiFi configuration frame takes mNewName, mHotspot and
                                // mPassword, in that order.
                                mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                                break;
                            case 24:
                                // Type 162 starts a hotspot scan before reading the list. The
                                // relay branch only reads the list.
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
                                // This loop writes the names of changed outputs only. The index
                                // range comes from the cache's output count and must also be valid
                                // for product.outputs.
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
                                // Type 178 reads its power source type first in phase 1, ahead of
                                // status and the clock.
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
                                // Phase 37 exists only for type 178 and writes the power source
                                // type from the cache.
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
                                // Each output name is written only when the cached output differs
                                // from the product's output at the same index.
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
                                // This loop uses the same change-only output name rule as type 162
                                // and 178. product.outputs must cover every index below the
                                // cache's getNbOut.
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
                                // Type 226 chooses between V5 frames and legacy frames. It has no
                                // V3 path.
                                if (product.isBluetoothAndV5()) {
                                    mRequests.addAll(product.getFrameManager().statusV5());
                                    mRequests.addAll(product.getFrameManager().setTimeV5());
                                    mRequests.addAll(product.getFrameManager().readCarac());
                                    mRequests.addAll(product.getFrameManager().readConfigV5());
                                } else {
                                    mRequests.addAll(product.getFrameManager().setTime());
                                    // The legacy configuration read is sized by the cached output
                                    // count.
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
                                    // Only the V5 path writes output names one by one. The legacy
                                    // path sends the whole cached configuration in
                                    // configuration_IP_IS.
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
                                    // This replaces mRequests with the list from installCodeV5, as
                                    // in the type 34 and 66 branches.
                                    mRequests = product.getFrameManager().installCodeV5();
                                } else {
                                    // This replaces mRequests with the list that installCode
                                    // returns.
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
                                // Types 230 and 238 write only the configuration and changed
                                // output names in phase 4. No inputs, thresholds or status frames
                                // are queued.
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i))) {
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                    }
                                }
                                break;
                        }
                        break;
                    // An unknown type leaves mRequests empty. If the link is up, the empty list is
                    // still passed to execRequests below.
                    default:
                        break;
                }
            }
        }
        // Envoi de la requete
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else { // sinon, on essaie de se connecter en Bluetooth
            // Only a connection attempt is made in this branch. None of the frames built above is
            // passed to the BLE manager here.
            BleManager.getInstance().connect(product);
        }
    }
}
