package fr.welmevio.connectedpool.devices;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.com.ble.BLE_Scanner;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** An owner whose modules and pool live on the cloud stand-in, who signs in from the app's start. */
final class Account {
    final CloudStandIn cloud;
    final String userId;
    private final JSONArray poolModules = new JSONArray();

    Account() throws Exception {
        this(new JSONObject());
    }

    Account(JSONObject userFields) throws Exception {
        // The scanner's worker thread does not outlive the test that started it.
        ReflectionHelpers.setStaticField(BLE_Scanner.class, "instance", null);
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1", userFields);
    }

    /** A module of the user, in the pool when inPool; the type is the serial's first byte. */
    String module(String serial, String name, boolean inPool, JSONObject more) throws Exception {
        JSONObject json = new JSONObject(more.toString()).put("serialNumber", serial).put("name", name);
        if (!json.has("outputs")) json.put("outputs", new JSONArray());
        if (!json.has("metadata")) json.put("metadata", new JSONObject());
        String id = cloud.addModule(userId, json);
        if (inPool) poolModules.put(new JSONObject().put("id", id));
        return id;
    }

    String module(String serial, String name) throws Exception {
        return module(serial, name, true, new JSONObject());
    }

    /** Adds the pool with the modules so far, for the user to sign in from the app's start. */
    String addPool() throws Exception {
        return cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", poolModules));
    }

    /** Adds the pool with the modules so far; the owner signs in from the app's start and opens the settings tab. */
    FromStart signIn() throws Exception {
        addPool();
        return openSettings();
    }

    /** The owner, his pool already added, signs in from the app's start and opens the settings tab. */
    FromStart openSettings() throws Exception {
        FromStart path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_settings);
        return path;
    }

    /** The device's row of the settings (the settings tab open) opens its card. */
    static ControllerInformationActivity card(FromStart path, int row) throws InterruptedException {
        FromStart.tap(path.home, path.home.getString(row));
        return path.next();
    }

    /**
     * The same with the device near the phone: the card's scan finds it, and the card, opened
     * again from the settings, reaches it over Bluetooth.
     */
    static ControllerInformationActivity cardNear(FromStart path, int row, ControllerStandIn device, String address) throws InterruptedException {
        ControllerInformationActivity away = card(path, row);
        FromStart.advertise(device, address);
        path.back(away);
        return card(path, row);
    }

    /** Serial number of a device of that type: the type, 5 bytes, then the client code. */
    static String serial(int type, int number) {
        return String.format("%02X%010X%04X", type, number, App.getInstance().getClientID());
    }

    static Product product(String serial) {
        return DataManager.getInstance().getDevice(serial);
    }

    void close() {
        cloud.close();
        BleManager.getInstance().endConnection();
        AccountFragment.clearInstance();
        TestSupport.releaseApp();
    }
}
