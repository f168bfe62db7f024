/*
 * Each product gets one object per channel, with a shared life cycle. An overriding operation
 * stores its phase and arguments, then calls sendCommand. When the answer comes, the subclass
 * resets mPhase to 0 and posts a success ProductEvent; the shown subclasses use type 4 or 6. Each
 * interface operation defaults to posting the error event at once, so a subclass overrides only
 * what its channel supports. The argument fields and mRequests hold the operation in progress, so
 * a new operation on the same requester replaces them.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Sends the operations of CommunicationProtocol to one product over one channel. An operation
 * records its phase in mPhase and its arguments in the fields below, then sendCommand sends it.
 * Every operation that a channel does not offer reports an error (ProductEvent type 1).
 */
public abstract class Requester implements CommunicationProtocol {

    /**
     * HttpRequester treats remote as the server route when the module is reachable there. Any
     * other value, null included, falls back to the local network test.
     */
    public enum RequesterType {
        local,
        remote
    }

    /**
     * The one product this requester serves. Events are posted for it, and HttpRequester ignores
     * HTTP events about other products.
     */
    protected Product product;

    /** The operation in progress; 0 when none is waiting for an answer. */
    protected int mPhase = 0;
    /** Frames (Bluetooth) queued for the current operation. */
    protected ArrayList<byte[]> mRequests = new ArrayList<>();

    // Arguments of the operation in progress
    protected String mNewName;
    protected int mNewCode;
    protected int mCurrentInput;
    protected GeneralData mInternetParams;
    protected boolean mIsMisting;
    protected String parentSerialNumber;
    /**
     * Set by HttpRequester.dissociation before phase 20 and read by sendCommand as the POST body.
     * It is not cleared when the operation ends.
     */
    protected CommandeAssociation mCommandeAssociationDissociation;
    protected Hotspot mHotspot;
    protected String mPassword;
    protected String ipxNameModule;
    protected int ipxTypeModule;
    protected int indexIpxModule;
    protected JSONObject mNewCmdManual;

    /**
     * The product is kept by reference, and operations update it in place, as the HTTP inventory
     * does with relayInventory.
     */
    public Requester(Product product) {
        this.product = product;
    }

    /**
     * Sends the operation recorded in mPhase.
     */
    protected abstract void sendCommand();

    /**
     * 0 means no operation is waiting for an answer.
     */
    public int getPhase() {
        return mPhase;
    }

    /**
     * Posts the error event of the product, with the phase that failed.
     */
    protected void notifyError() {
        // Each call gets a fresh Bundle, which becomes the event body, so listeners read the
        // failed operation under the key phase.
        Bundle parameter = new Bundle();
        // Reports whatever mPhase holds now. The robot requester sets the phase, calls this, then
        // sets 0, so its event names the refused operation. The defaults below never set it, so
        // they report the phase of an operation still waiting, or 0.
        parameter.putInt("phase", mPhase);
        EventBus.getDefault().post(new ProductEvent(product, 1, parameter));
    }

    /**
     * Same as notifyError(), with the keys of the error (as strings) added to the event body.
     */
    protected void notifyError(JSONObject error) {
        Bundle parameter = new Bundle();
        parameter.putInt("phase", mPhase);
        // A null error gives the same event as notifyError().
        if (error != null) {
            Iterator<String> keys = error.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers and booleans into text, so every error value arrives as
                // a string. An error key named phase replaces the phase entry with its string.
                parameter.putString(key, error.optString(key));
            }
        }
        EventBus.getDefault().post(new ProductEvent(product, 1, parameter));
    }

    /**
     * Called once the application has handled a Bluetooth key sent by the product. Only the
     * Bluetooth channel waits for it.
     */
    public void bluetoothKeyHasBeenHandled() {
    }

    /**
     * None of these defaults sets mPhase or calls sendCommand. A failed call therefore leaves any
     * operation in progress untouched.
     */
    @Override
    public void identification() {
        notifyError();
    }

    @Override
    public void identificationInstall() {
        notifyError();
    }

    @Override
    public void exitBleInstall(String newName, int newKey) {
        notifyError();
    }

    @Override
    public void exitBleInstall(String newName, int newKey, boolean isMisting) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall() {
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
    public void getHotspots() {
        notifyError();
    }

    @Override
    public void wifiConfig(String name, Hotspot hotspot, String password) {
        notifyError();
    }

    @Override
    public void writeName(String newName) {
        notifyError();
    }

    @Override
    public void writeInternetParams(GeneralData params, boolean needWebCreds) {
        notifyError();
    }

    @Override
    public void readSecurityCode() {
        notifyError();
    }

    @Override
    public void writeSecurityCode(int newSecurityCode) {
        notifyError();
    }

    @Override
    public void readConfiguration() {
        notifyError();
    }

    @Override
    public void writeConfiguration(Product product, RequesterType requesterType) {
        notifyError();
    }

    /**
     * HttpRequester overrides this as phase 3, a GET of the module status.
     */
    @Override
    public void readState(RequesterType requesterType) {
        notifyError();
    }

    @Override
    public void readWifiStatus() {
        notifyError();
    }

    @Override
    public void setupRead() {
        notifyError();
    }

    @Override
    public void setupWrite() {
        notifyError();
    }

    @Override
    public void readNetworkConfiguration() {
        notifyError();
    }

    @Override
    public void writeNetworkConfiguration(Product product) {
        notifyError();
    }

    @Override
    public void writeCellularConfiguration(Product product) {
        notifyError();
    }

    @Override
    public void writeLoRaWANConfiguration(Product product) {
        notifyError();
    }

    @Override
    public void writePowerSourceType(Product product) {
        notifyError();
    }

    @Override
    public void cellularMaintenance(int action) {
        notifyError();
    }

    @Override
    public void changeMode(Boolean mistingMode) {
        notifyError();
    }

    /**
     * HttpRequester overrides this as phase 8. The robot requester overrides it only to report
     * phase 8 in the error.
     */
    @Override
    public void sendManualCommand(JSONObject command) {
        notifyError();
    }

    @Override
    public void ackOutputsAlerts() {
        notifyError();
    }

    @Override
    public void factoryReset() {
        notifyError();
    }

    @Override
    public void maintenanceRead() {
        notifyError();
    }

    /**
     * HttpRequester overrides this as phase 15. On success it saves the product only when the
     * product is already persisted.
     */
    @Override
    public void inventory() {
        notifyError();
    }

    @Override
    public void association(CommandeAssociation commande) {
        notifyError();
    }

    @Override
    public void dissociation(CommandeAssociation commande) {
        notifyError();
    }

    /**
     * HttpRequester sends this exactly as dissociation, with the same phase 20.
     */
    @Override
    public void maintenanceDissociation(CommandeAssociation commande) {
        notifyError();
    }

    @Override
    public void testLora(String parentSerialNumber) {
        notifyError();
    }

    @Override
    public void postIpxInventory(String name, int ipxType) {
        notifyError();
    }

    @Override
    public void getIpxInventory() {
        notifyError();
    }

    @Override
    public void dissociateIpx(int index) {
        notifyError();
    }

    @Override
    public void readSensorValue(int inputIndex) {
        notifyError();
    }

    @Override
    public void readSensorsValue() {
        notifyError();
    }

    @Override
    public void resetSensorData(int inputIndex) {
        notifyError();
    }

    @Override
    public void ackInputsAlerts() {
        notifyError();
    }

    @Override
    public void sensorPreFeed(int inputIndex, boolean isStartCommand) {
        notifyError();
    }

    @Override
    public void calibrate(JSONObject parameters) {
        notifyError();
    }

    @Override
    public void eraseSensorCalibration(JSONObject parameters) {
        notifyError();
    }

    /**
     * The robot requester overrides this only so that the error carries phase 46.
     */
    @Override
    public void writeExternalSensorCalibration(JSONObject parameters) {
        notifyError();
    }
}
