package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothRequester extends Requester {
    JSONObject manualCommand = null;


    @Override
    public void sendManualCommand(JSONObject manualCommand) {
        // The queue is cleared so that only this command and its follow-up reads are sent. The
        // status reads come after the command so the answer shows the state it left.
        mPhase = 8;
        mRequests.clear();
        this.manualCommand = manualCommand;
        if (product.isWateringProduct()) {
            mRequests.addAll(product.getFrameManager().manualCommandV5(this.manualCommand));
            mRequests.addAll(product.getFrameManager().statusV5());
        } else if (product.isPoolProgrammingProduct()) {
            mRequests.addAll(this.product.getFrameManager().poolManualCommand(this.manualCommand));
            mRequests.addAll(this.product.getFrameManager().readPoolOutputStatus());
            mRequests.addAll(this.product.getFrameManager().readPoolStatus());
        } else if (product.isLightingProduct()) {
            // For a product of none of these three kinds the queue stays empty, yet the exec or
            // connect below still runs.
            mRequests.addAll(product.getFrameManager().lightingManualCommand(this.manualCommand));
            mRequests.addAll(product.getFrameManager().outputStatusV5());
            mRequests.addAll(product.getFrameManager().statusV5());
            // Adds one sensor read per input, indexes 0 to getNbIn() - 1; with no inputs nothing
            // is added.
            for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                mRequests.addAll(product.getFrameManager().readSensorValue(i));
            }
        }

        // When the link is down, the queued frames stay in mRequests and are sent from the
        // connected event, because mPhase is already non-zero.
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(product);
        }
    }


    @Override
    public void postIpxInventory(String ipxNameModule, int ipxTypeModule) {
        // The module name and type are stored before sendCommand runs.
        this.ipxNameModule = ipxNameModule;
        this.ipxTypeModule = ipxTypeModule;
        mPhase = 40;
        sendCommand();

    }

    @Override
    public void getIpxInventory() {
        mPhase = 41;
        sendCommand();

    }

    @Override
    public void dissociateIpx(int indexIpxModule) {
        // The module index is stored before sendCommand runs.
        this.indexIpxModule = indexIpxModule;
        mPhase = 42;
        sendCommand();
    }


    @Override
    public void exitWiFiInstall() {
        // Over Bluetooth, every WiFi install exit reports an error.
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
        mPhase = 5;
        sendCommand();
    }

    @Override
    public void factoryReset() {
        mPhase = 44;
        mRequests.clear();
        if (product.isRelayProduct()) {
            // a fresh product of the same type provides the default network and internet settings
            Product tempProduct = DataManager.getInstance().createProductWithManufacturerType(product.manufacturerData.getType());
            if (product.relayInventory.associatedDevices.size() > 0) {
                // A shallow copy of the device list is passed, so later edits to associatedDevices
                // do not change the list handed to the frame manager. No inventory frame is sent
                // when the list is empty.
                mRequests.addAll(product.getFrameManager().postInventory(false, (ArrayList) product.relayInventory.associatedDevices.clone()));
            }
            mRequests.addAll(product.getFrameManager().writeNetworkConfiguration(tempProduct.communicationData));
            mRequests.addAll(product.getFrameManager().writeInternetParams(tempProduct.generalData));
        } else {
            // The install mode frame is added only in mode N. The reset itself is always wrapped
            // between the start and end of production mode, then closed with installEndV5(0).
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
        mPhase = 45;
        if (product.isRelayProduct()) {
            // This relay type reads identification with networking information in place of
            // identificationV6 and the network configuration read.
            if (product.manufacturerData.getType() == 6) {
                mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
            } else {
                mRequests.addAll(product.getFrameManager().identificationV6());
                if (product.isWifiConfigurable()) {
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                }
            }
            // The install end frame carries the stored Bluetooth key and is added only in
            // communication mode I.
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
            if (product.manufacturerData.getType() == 34 ||
                    product.manufacturerData.getType() == 162){
                mRequests.addAll(product.getFrameManager().readValveStatusV5());
            }
            // A LoRa child with no parent device is asked for its LoRa status. One behind a parent
            // is asked for its radio instead.
            if (product.isLoRaChild() && product.communicationData.getParentBluetoothDevice() == null) {
                mRequests.addAll(product.getFrameManager().getLoraStatus());
            } else if (product.isLoRaChild()) {
                mRequests.addAll(product.getFrameManager().getRadio());
            }
            if (product.isAgriculturalProduct() || product.isWateringProduct()){
                mRequests.addAll(product.getFrameManager().readCarac());
            }
            if (product.manufacturerData.getType() == 162 || product.isPressureAnalyzer()) {
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                mRequests.addAll(product.getFrameManager().readInputsAlerts());
            }
            if (product.isPoolSensorProduct()) {
                mRequests.addAll(product.getFrameManager().readSensorCalibrationParameters(product));
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
            }
            // Only the first matching category adds its status reads. The type switch runs only
            // for products in none of them, and a type not listed there adds no status read.
            if (product.isPoolProgrammingProduct()) {
                mRequests.addAll(product.getFrameManager().statusV5());
                mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                mRequests.addAll(product.getFrameManager().readPoolStatus());
            } else if (product.isPressureAnalyzer()) {
                mRequests.addAll(product.getFrameManager().statusV5());
            } else if (product.isPoolSensorProduct()) {
                mRequests.addAll(product.getFrameManager().statusV5());
            } else {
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
                            // The legacy status frame takes its output count from the cached
                            // device's manufacturer data, not from this product.
                            mRequests.addAll(this.product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                        }
                        break;
                    case 38:
                    case 46:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readValveStatusV5());
                        mRequests.addAll(product.getFrameManager().readInputsAlerts());
                        // LoRa status is read only when there is no parent device.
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
                        // LoRa status is read only when there is no parent device.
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
        mPhase = 46;
        // Calibration is written only to a product reached directly. When it sits behind a parent
        // device, an error is reported and nothing is sent.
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

    public void onBluetoothEvent(BluetoothEvent event) {
        // Events for other products are ignored. Matching ones are re-posted on the default
        // EventBus before they are handled here.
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
                        // A missing RSSI key reads as 0.
                        product.generalData.setRssi(body.getInt("blemanager_rssi",0));
                    }
                    // A non-zero phase marks a request waiting for the link, so phase 0 means
                    // nothing is queued and the connection is left idle.
                    if (mPhase != 0) { // a request is pending
                        if (product.isRelayProduct()) {
                            // Inserting at index 0 puts the device selection ahead of the frames
                            // already queued, so the relay addresses the right device before any
                            // of them is sent.
                            mRequests.addAll(0, product.getFrameManager().selectDevice(product));
                        } else if (product.isRadioProduct() && product.communicationData.getParentBluetoothDevice() != null) {
                            // Selection goes first and the radio read is appended after the queued
                            // frames.
                            mRequests.addAll(0, product.getFrameManager().selectDevice(product));
                            mRequests.addAll(product.getFrameManager().getRadio());
                        }
                        BleManager.getInstance().execRequests(mRequests);
                    }
                    break;
                }
                // time out
                case 4906: {
                    // The connection is ended before the error is reported, and the error body
                    // carries "timeout" under the key "timeout".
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
                    handleProtocolChange(body);
                    break;
                }
                case 5021: {
                    handleBluetoothKeyChange(body);
                    break;
                }
                case 5020:
                    handleLoraBusy(body);
                    break;
                case 4908:
                    EventBus.getDefault().post(new ProductEvent(product, 9));
                    break;
            }
        }
    }


}
