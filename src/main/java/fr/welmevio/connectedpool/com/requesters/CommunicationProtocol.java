/*
 * Every operation returns nothing, so its outcome reaches callers only through events. Requester
 * gives each operation a default that reports an error, and each channel overrides the ones it
 * supports. HttpRequester, for example, overrides readState, sendManualCommand, inventory,
 * dissociation and maintenanceDissociation. Callers can therefore call any operation on any
 * requester and must listen for the result.
 */
package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

/**
 * The operations a product offers, whatever the channel (Bluetooth, local network or server).
 * Each one ends with a ProductEvent for the product; type 1 reports an error.
 */
public interface CommunicationProtocol {

    // Identification and installation
    void identification();

    void identificationInstall();

    void exitBleInstall(String newName, int newKey);

    void exitBleInstall(String newName, int newKey, boolean isMisting);

    void exitWiFiInstall();

    /**
     * The argument carries no data; its type chooses whether the product ends the installation as
     * an access point or as a client of a network.
     */
    void exitWiFiInstall(InstalleWFEnAP ap);

    void exitWiFiInstall(InstalleWFEnClient client);

    void getHotspots();

    void wifiConfig(String name, Hotspot hotspot, String password);

    void writeName(String newName);

    void writeInternetParams(GeneralData params, boolean needWebCreds);

    void readSecurityCode();

    void writeSecurityCode(int newSecurityCode);

    // Configuration and state
    void readConfiguration();

    /**
     * The product argument holds the settings to write. requesterType chooses the local or the
     * remote route, as readState does.
     */
    void writeConfiguration(Product product, Requester.RequesterType requesterType);

    /**
     * In HttpRequester, remote goes through the server relay when the module is reachable there.
     * Any other value, null included, uses the module's own address when it is on the local
     * network, and the server otherwise.
     */
    void readState(Requester.RequesterType requesterType);

    void readWifiStatus();

    void setupRead();

    void setupWrite();

    void readNetworkConfiguration();

    void writeNetworkConfiguration(Product product);

    void writeCellularConfiguration(Product product);

    void writeLoRaWANConfiguration(Product product);

    void writePowerSourceType(Product product);

    void cellularMaintenance(int action);

    void changeMode(Boolean mistingMode);

    /**
     * HttpRequester posts this JSON to the module's manual endpoint as phase 8.
     */
    void sendManualCommand(JSONObject command);

    void ackOutputsAlerts();

    void factoryReset();

    void maintenanceRead();

    // Radio products
    void inventory();

    void association(CommandeAssociation commande);

    /**
     * The serial numbers and the forced flag come from the CommandeAssociation. HttpRequester
     * posts them to the inventory endpoint as phase 20, and routes maintenanceDissociation here
     * too.
     */
    void dissociation(CommandeAssociation commande);

    void maintenanceDissociation(CommandeAssociation commande);

    void testLora(String parentSerialNumber);

    // ipX modules
    void postIpxInventory(String name, int ipxType);

    void getIpxInventory();

    void dissociateIpx(int index);

    // Sensors
    void readSensorValue(int inputIndex);

    void readSensorsValue();

    void resetSensorData(int inputIndex);

    void ackInputsAlerts();

    void sensorPreFeed(int inputIndex, boolean isStartCommand);

    void calibrate(JSONObject parameters);

    void eraseSensorCalibration(JSONObject parameters);

    void writeExternalSensorCalibration(JSONObject parameters);
}
