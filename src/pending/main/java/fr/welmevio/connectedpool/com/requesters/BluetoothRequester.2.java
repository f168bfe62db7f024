package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;
import org.json.JSONObject;

/**
 * Bluetooth implementation of Requester. Each operation first records a phase number in mPhase,
 * plus any arguments in inherited fields. Then it either calls sendCommand or queues frames from
 * the product's frame manager in mRequests and runs them through the shared BleManager.
 */
public class BluetoothRequester extends Requester {

    @Override
    public void identification() {
        // The phase number is the only thing that tells operations apart, so every method sets
        // mPhase before sending, queuing or reporting an error.
        mPhase = 2;
        sendCommand();
    }

    @Override
    public void identificationInstall() {
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newBr10256Key) {
        mPhase = 22;
        mNewName = newName;
        mNewCode = newBr10256Key;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newBr10256Key, boolean isMisting) {
        // Both overloads share phase 22. Only this one sets mIsMisting; the two-argument form
        // leaves whatever value an earlier call stored.
        mPhase = 22;
        mNewName = newName;
        mNewCode = newBr10256Key;
        mIsMisting = isMisting;
        sendCommand();
    }

    @Override
    public void getHotspots() {
        mPhase = 24;
        sendCommand();
    }

    @Override
    public void wifiConfig(String newName, Hotspot hotspot, String password) {
        mPhase = 23;
        mNewName = newName;
        mHotspot = hotspot;
        mPassword = password;
        sendCommand();
    }

    @Override
    public void writeName(String newName) {
        mNewName = newName;
        mPhase = 7;
        sendCommand();
    }

    @Override
    public void writeInternetParams(GeneralData params, boolean needWebCreds) {
        // The phase and parameters are recorded even when web credentials are needed, but in that
        // case nothing is sent and an error is reported instead.
        mPhase = 14;
        mInternetParams = params;
        if (!needWebCreds)
            sendCommand();
        else
            notifyError();
    }

    @Override
    public void inventory() {
        mPhase = 15;
        sendCommand();
    }

    public void inventoryList() {
        //TODO func not implemented
        notifyError();
    }

    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int newSecurityCode) {
        mPhase = 6;
        mNewCode = newSecurityCode;
        sendCommand();
    }

    @Override
    public void readConfiguration() {
        mPhase = 1;
        sendCommand();
    }

    @Override
    public void writeConfiguration(Product product, RequesterType requestType) {
        // Neither argument is stored here; only the phase is set before sending.
        mPhase = 4;
        sendCommand();
    }

    @Override
    public void readState(RequesterType requestType) {
        mPhase = 3;
        sendCommand();
    }

    @Override
    public void readWifiStatus() {
        mPhase = 47;
        sendCommand();
    }

    //============================ ADMINISTRATION ============================
    @Override
    public void association(CommandeAssociation commandeAssociationDissociation) {
        mPhase = 19;
        mCommandeAssociationDissociation = commandeAssociationDissociation;

        // There are three routes. A non-relay product reached directly gets LoRa pairing frames. A
        // relay product gets inventory frames. A non-relay product behind a parent Bluetooth
        // device gets an error and nothing is sent.
        if (!product.isRelayProduct() && product.communicationData.getParentBluetoothDevice() == null) {
            // The queue is cleared first so frames left from an earlier operation are not sent
            // again.
            mRequests.clear();
            // In mode I, installEndV5 with the Bluetooth key is queued ahead of the pairing frame.
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            // Only the first entry of mTblAssocieDissocie is paired here, while the relay route
            // passes the whole table.
            mRequests.addAll(product.getFrameManager().loraPairing(commandeAssociationDissociation.mTblAssocieDissocie.get(0)));
            // When already connected, the queue runs at once. Otherwise this method only calls
            // connect(product) and does not run the queue itself.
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
        mPhase = 20;
        mCommandeAssociationDissociation = commandeAssociationDissociation;

        if (!product.isRelayProduct() && product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            // Unpairing takes only mForced; the table of products is not used on this route.
            mRequests.addAll(product.getFrameManager().loraUnpairing(commandeAssociationDissociation.mForced));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(product);
            }
        }
        // if it is a bridge, go through bluetooth
        else if (product.isRelayProduct()) {
            // This matches the association route except that postInventory gets false.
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
        // Maintenance dissociation has no phase of its own and runs as phase 20.
        dissociation(commandeAssociationDissociation);
    }

    //============================ LORA ===========================
    @Override
    public void testLora(String parentSerialNumber) {
        mPhase = 25;
        // The parent serial number is kept in a field so it is available when phase 25 is sent.
        this.parentSerialNumber = parentSerialNumber;
        sendCommand();
    }

    //============================ CAPTEURS ============================

    @Override
    public void sensorPreFeed(int input, boolean activate) {
        // The phase is set before the parent check, so phase 34 stays recorded even when an error
        // is reported.
        mPhase = 34;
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
        mPhase = 35;
        // only available when the product is reached directly, not through a parent
        if (product.communicationData.getParentBluetoothDevice() == null) {
            sendCommand();
        } else
            notifyError();
    }

    @Override
    public void resetSensorData(int input) {
        // Unlike the sensor reads, reset and alert acknowledgement are not limited to products
        // reached directly.
        mPhase = 27;
        mCurrentInput = input;
        sendCommand();
    }

    @Override
    public void ackInputsAlerts() {
        mPhase = 28;
        sendCommand();
    }
    //============================ PRODUIT POOL SENSOR (MORE GENERALLY, 2g/4g) ============================

    ///////////////////////////// Internet////////////////////
    @Override
    public void writeCellularConfiguration(Product product) {
        // The product argument is not read; only the phase is set.
        mPhase = 29;
        sendCommand();
    }

    //============================ CALIBRATION ============================
    @Override
    public void calibrate(JSONObject calibrationData) {
        mPhase = 30;

        // Calibration is only sent when the product is reached directly, not through a parent.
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
        mPhase = 43;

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
        mPhase = 31;

        if (product.isRelayProduct()) {
            // get all frames for bridge reading
            if (product.manufacturerData.getType() == 0x06) {
                // This bridge supports networking and we can check if an internet module is here
                mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
            } else {
                // Wi-Fi configuration is read here only for relay types other than 0x06, which use
                // identificationWithNetworkingInformation instead.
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
                mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
            }
            // add request for setting the install code
            if (product.communicationData.getParentBluetoothDevice() == null)
                mRequests.addAll(product.getFrameManager().installCodeV5());

            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));

            // Status is read for agricultural, watering and sensor products. Output status is read
            // for agricultural products only.
            if (product.isAgriculturalProduct() || product.isWateringProduct() || product.isSensorProduct())
                mRequests.addAll(product.getFrameManager().statusV5());

            if (product.isAgriculturalProduct())
                mRequests.addAll(product.getFrameManager().outputStatusV5());

            mRequests.addAll(product.getFrameManager().setTimeV6());

            // add request for valve status
            if (product.manufacturerData.getType() == (byte) 0x22 || product.manufacturerData.getType() == 0xa2) {
                mRequests.addAll(product.getFrameManager().readValveStatusV5());
            }

            // read LoRa status for LoRa children
            if (product.isLoRaChild() && product.communicationData.getParentBluetoothDevice() == null) {
                // A LoRa child reached directly reads its LoRa status. Through a parent, it reads
                // the radio frames instead.
                mRequests.addAll(product.getFrameManager().getLoraStatus());
            }
            // reached through a LoRa parent
            else if (product.isLoRaChild()) {
                mRequests.addAll(product.getFrameManager().getRadio());
            }

            if (product.isAgriculturalProduct() || product.isWateringProduct()){
                mRequests.addAll(product.getFrameManager().readCarac());
            }

            if (product.manufacturerData.getType() == 0xa2 || product.manufacturerData.getType() == (byte) 0x1D || product.manufacturerData.getType() == (byte) 0x1E) {
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                mRequests.addAll(product.getFrameManager().readInputsAlerts());
            }

            // Pool sensor products read only the inputs configuration, not thresholds or alerts.
            if(product.isPoolSensorProduct()){
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
            }

            if (product.isLoRaWANProduct()) {
                mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
            }
        }
        // if device is connected
        if (BleManager.getInstance().isConnected()) {
            // Both setup branches end here. The queue runs immediately if connected; otherwise
            // only a connection is started.
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(product);
        }
    }

    @Override
    public void setupWrite() {
        mPhase = 36;
        sendCommand();
    }

    @Override
    public void readNetworkConfiguration() {
        mPhase = 32;
        sendCommand();
    }

    @Override
    public void writeNetworkConfiguration(Product productSettings) {
        mPhase = 33;

        // Network configuration is only written to a product reached directly. Behind a parent, an
        // error is reported and nothing is queued.
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            // Write SSID + security
            mRequests.addAll(product.getFrameManager().writeNetworkConfiguration(productSettings.communicationData));

            // These setters change the current product's generalData before writeInternetParams
            // builds its frames from it, so they must stay ahead of that call. From
            // productSettings, only communicationData is used.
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

}
