package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.events.HTTPEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.http.traitements.BaseGestionURL;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.URLManual;
import fr.welmevio.connectedpool.com.http.traitements.URLStatus;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP implementation of Requester. A request goes to the module's own address on the local
 * network (communicationData.isByNet) or through the module relay of the server
 * (communicationData.isByWebSrv). Each request runs in a BaseGestionURL, which calls onHTTPEvent
 * when it ends. Phases are numbered as in BluetoothRequester: 3 readState, 8 sendManualCommand,
 * 15 inventory, 20 dissociation. The other operations have no HTTP request and report an error.
 */
public class HttpRequester extends Requester {

    private static final String KEY_RESULTAT = "fr.welmevio.wfblbases.cteswfbl.resultat";

    /** Command of phase 8, posted to the manual endpoint. */
    private JSONObject mManualCommand;
    /** Where the current request goes: true for the server relay, false for the module itself. */
    private boolean mUseServer;

    public HttpRequester(Product product) {
        super(product);
    }

    /**
     * A remote request goes through the server when the module is reachable there. Otherwise the
     * module's own address is used when it is on the local network, and the server relay in the
     * remaining cases (a relay product always gets this requester).
     */
    private boolean usesServer(RequesterType requesterType) {
        if (requesterType == RequesterType.remote && product.communicationData.isByWebSrv())
            return true;
        return !product.communicationData.isByNet();
    }

    @Override
    protected void sendCommand() {
        boolean started;
        switch (mPhase) {
            case 3:
                started = new URLStatus(product).lecture(mUseServer);
                break;
            case 8:
                started = new URLManual(product).ecriture(mUseServer, mManualCommand);
                break;
            case 15:
                started = new URLInventory(product).lecture(mUseServer);
                break;
            case 20:
                started = new URLInventory(product).ecriture(mUseServer, mCommandeAssociationDissociation);
                break;
            default:
                started = false;
                break;
        }
        // The URL handlers decline a request they cannot build (for example an unknown kind of
        // product for a manual command).
        if (!started) {
            notifyError();
            mPhase = 0;
        }
    }

    @Override
    public void readState(RequesterType requestType) {
        mPhase = 3;
        mUseServer = usesServer(requestType);
        sendCommand();
    }

    @Override
    public void sendManualCommand(JSONObject manualCommand) {
        mPhase = 8;
        mManualCommand = manualCommand;
        mUseServer = usesServer(null);
        sendCommand();
    }

    @Override
    public void inventory() {
        mPhase = 15;
        mUseServer = usesServer(null);
        sendCommand();
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociationDissociation) {
        mPhase = 20;
        mCommandeAssociationDissociation = commandeAssociationDissociation;
        mUseServer = usesServer(null);
        sendCommand();
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation commandeAssociationDissociation) {
        dissociation(commandeAssociationDissociation);
    }

    /**
     * End of the request of the current phase. The answer has already been applied to the
     * product by the URL handler. The phase goes back to 0, so a second notification of the same
     * exchange changes nothing.
     */
    public void onHTTPEvent(HTTPEvent event) {
        if (event.product != null && !event.product.equals(product))
            return;
        Bundle body = event.body;
        int resultat = (body != null) ? body.getInt(KEY_RESULTAT, 13) : 13;
        if (resultat != 1) {
            if (mPhase != 0) {
                notifyError();
                mPhase = 0;
            }
            return;
        }
        int phase = mPhase;
        mPhase = 0;
        switch (phase) {
            case 3:
            case 8:
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;
            case 15:
                if (DataManager.getInstance().isDevicePersisted(product))
                    DataManager.getInstance().saveProduct(product);
                product.handleInventoryUpdate();
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;
            case 20:
                product.handleInventoryUpdate();
                EventBus.getDefault().post(new ProductEvent(product, 6));
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the relay inventory with the "devices" list of the answer:
     * {"devices":[{"serialNumber", "name", "dialogTimeStamp", "battery"}]}. Returns 200, the
     * "error" value of the answer, or 19 when the answer cannot be read.
     */
    private int handleInventory(String sReponse) {
        try {
            JSONObject json = new JSONObject(sReponse);
            String[] retour = new String[1];
            if (Utils.getJSONValue(json, "error", retour))
                return Integer.parseInt(retour[0]);
            JSONArray devices = json.optJSONArray("devices");
            if (devices == null)
                return 19;
            product.relayInventory.doReset();
            for (int i = 0; (i < devices.length()) && (i < product.relayInventory.getMaxRadioProducts()); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device == null)
                    continue;
                String msn = device.optString("serialNumber", "");
                if (msn.isEmpty())
                    continue;
                Product relatedProduct = DataManager.getInstance().getDevice(msn);
                if (relatedProduct == null)
                    try {
                        // The manufacturer type is the first two serial characters read as hex.
                        int type = Integer.parseInt(msn.substring(0, 2), 16);
                        relatedProduct = DataManager.getInstance().createProductWithManufacturerType(type);
                        relatedProduct.manufacturerData.setSN(msn);
                    } catch (Exception e) {
                        // unknown product: not added
                        relatedProduct = null;
                    }
                if (relatedProduct != null) {
                    String nom = device.optString("name", "");
                    if (!nom.isEmpty())
                        relatedProduct.generalData.setName(nom);
                    else
                        relatedProduct.generalData.setName(relatedProduct.getDefaultName());
                    relatedProduct.communicationData.setLastRadioCommunication(device.optString("dialogTimeStamp", ""));
                    relatedProduct.generalData.setBatteryVoltage(device.optInt("battery", 0));
                    product.relayInventory.add(relatedProduct);
                    DataManager.getInstance().addProductToDevicesList(relatedProduct);
                }
            }
            return 200;
        } catch (Exception e) {
            return 19;
        }
    }

    /**
     * Inventory of a relay or gateway: GET .../inventory reads it, POST .../inventory with
     * {"associate", "forced", "serialNumbers"} pairs or unpairs products. Both answer the
     * inventory.
     */
    private class URLInventory extends BaseGestionURL {

        URLInventory(Product product) {
            super(product, true);
            mTAG = "URLInventory";
            endpoint = "inventory";
        }

        @Override
        protected boolean get() {
            return true;
        }

        @Override
        protected boolean post(Object body) {
            if (!(body instanceof CommandeAssociation))
                return false;
            CommandeAssociation commande = (CommandeAssociation) body;
            try {
                JSONObject json = new JSONObject();
                json.put("associate", commande.mbAssociation);
                json.put("forced", commande.mForced);
                json.put("serialNumbers", new JSONArray(commande.mTblAssocieDissocie));
                mPostRequest = json.toString();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int litReponseGET(String sReponse) {
            return handleInventory(sReponse);
        }

        @Override
        public int litReponsePOST(String sReponse) {
            return handleInventory(sReponse);
        }
    }
}
