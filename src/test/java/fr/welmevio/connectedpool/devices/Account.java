package fr.welmevio.connectedpool.devices;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.com.ble.BLE_Scanner;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import standin.ble.ControllerGattPeer;
import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** A signed-in owner whose modules and pool live on the cloud stand-in, and BLE links to controller stand-ins. */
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

    /** Adds the pool with the modules so far, signs in as SignInActivity does and makes the pool current. */
    String signIn() throws Exception {
        String poolId = addPool();
        boolean[] done = {false, false};
        Runnable failed = () -> done[1] = true;
        JSONObject login = new JSONObject().put("grant_type", "password").put("username", "owner@example.com").put("password", "secret1");
        Networking.getUserToken(null, login, () -> Networking.getUserWithHisModules(
                () -> Networking.getConnectedPools(() -> done[0] = true, failed), failed), failed);
        waitFor(() -> done[0] || done[1]);
        if (done[1]) throw new AssertionError("sign-in failed");
        App.getInstance().setCurrentConnectedPool(DataManager.getInstance().getConnectedPoolsList().get(0));
        return poolId;
    }

    static Product product(String serial) {
        return DataManager.getInstance().getDevice(serial);
    }

    /** Makes the product reachable over BLE, its GATT peer answered by the controller stand-in. */
    static BluetoothDevice linkOverBle(Product product, ControllerStandIn controller, String address, int... moreTypes) {
        int[] types = new int[moreTypes.length + 1];
        types[0] = product.manufacturerData.getType();
        System.arraycopy(moreTypes, 0, types, 1, moreTypes.length);
        BluetoothDevice device = bleDevice(controller, address, types);
        product.communicationData.setBluetoothDevice(device);
        return device;
    }

    /**
     * The phone's Bluetooth is on and allowed; the device at this address is the controller
     * stand-in, offering the service of each type given (a device that changes type on update).
     */
    static BluetoothDevice bleDevice(ControllerStandIn controller, String address, int... types) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BleUUID u = new BleUUID(App.getInstance().getClientID());
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = Shadow.extract(gatt);
            BluetoothGattCallback callback = g.getGattCallback();
            for (int type : types) {
                UUID svc = u.getServiceUUIDs(type, -1).get(0), rd = u.getReadCharacteristicUUID(type), wr = u.getWriteCharacteristicUUID(type);
                BluetoothGattService s = ControllerGattPeer.buildService(svc, rd, wr);
                g.addDiscoverableService(s);
                g.allowCharacteristicNotification(s.getCharacteristic(rd));
                callback = new ControllerGattPeer(callback, controller, wr, rd);
            }
            g.setRssi(-60);
            g.setGattCallback(callback);
            g.notifyConnection(device.getAddress());
        });
        return device;
    }

    /** The controller advertises itself to the app's running BLE scan, as seen from the given device. */
    static void advertise(ControllerStandIn controller, BluetoothDevice device) throws InterruptedException {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // the app's scan is running (its worker thread has started it)
        Rows.await(() -> !shadowOf(scanner).getScanCallbacks().isEmpty()
                && (boolean) ReflectionHelpers.getField(BLE_Scanner.getInstance(), "isScanning"));
        UUID service = new BleUUID(App.getInstance().getClientID()).getServiceUUIDs(controller.type, -1).get(0);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, controller.scanRecord(service)));
        // as the phone's Bluetooth stack does, the result goes to every scan running
        ScanResult result = new ScanResult(device, record, -55, System.nanoTime());
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    void close() {
        cloud.close();
        BleManager.getInstance().endConnection();
        AccountFragment.clearInstance();
        TestSupport.releaseApp();
    }
}
