package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import standin.ble.ControllerGattPeer;
import standin.ble.ControllerStandIn;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** What the install tests share: signing in through the app's own calls, and driving the step screens. */
final class InstallSupport {
    static final String GARDEN_BASED = "connectedpool.core_connected_garden_based";

    private InstallSupport() {
    }

    /** Serial number of a device of that type: the type, then 5 bytes, then the client code. */
    static String serial(int type, int number) {
        return String.format("%02X%010X%04X", type, number, App.getInstance().getClientID());
    }

    /** A module of the cloud stand-in: its type is read from the first two hex digits of the serial. */
    static JSONObject module(String serialNumber, String name) throws Exception {
        return new JSONObject().put("serialNumber", serialNumber).put("name", name)
                .put("outputs", new JSONArray()).put("metadata", new JSONObject()).put("isOnline", true);
    }

    /**
     * Signs in as SignInActivity does (token, user with his modules), then loads the pools or the
     * gardens and makes the first one current, as the main view does.
     */
    static void signIn(String email, String password) throws Exception {
        AtomicInteger state = new AtomicInteger();
        JSONObject credentials = new JSONObject().put("grant_type", "password").put("username", email).put("password", password);
        Networking.getUserToken(null, credentials,
                () -> Networking.getUserWithHisModules(() -> {
                    Runnable done = () -> state.set(1);
                    if (App.getInstance().isConnectedGardenBased())
                        Networking.getConnectedGardens(done, () -> state.set(2));
                    else
                        Networking.getConnectedPools(done, () -> state.set(2));
                }, () -> state.set(2)),
                () -> state.set(2));
        waitFor(() -> state.get() != 0);
        if (state.get() != 1) throw new AssertionError("sign-in failed");
        if (!DataManager.getInstance().getConnectedPoolsList().isEmpty())
            App.getInstance().setCurrentConnectedPool(DataManager.getInstance().getConnectedPoolsList().get(0));
        if (!DataManager.getInstance().getConnectedGardensList().isEmpty()) {
            // The garden's status brings its pools, as the main view loads it.
            AtomicInteger status = new AtomicInteger();
            App.getInstance().setCurrentGarden(DataManager.getInstance().getConnectedGardensList().get(0));
            Networking.getConnectedGardenStatus(App.getInstance().getCurrentGarden(), () -> status.set(1), () -> status.set(2));
            waitFor(() -> status.get() != 0);
            if (status.get() != 1) throw new AssertionError("garden status failed");
            if (!DataManager.getInstance().getConnectedPoolsList().isEmpty())
                App.getInstance().setCurrentConnectedPool(DataManager.getInstance().getConnectedPoolsList().get(0));
        }
    }

    /** Lets the screens' fade animations run to their end. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like TestSupport.waitFor, but the main looper's clock also moves on, so what the screens
     * post with a delay runs too.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Runs what the main looper has for the next frame or so. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Clicks the answer row (a step_by_step_button_listitem) showing this text. */
    static void clickAnswer(View root, String text) {
        answer(root, text).performClick();
        settle();
    }

    /** The answer row (a step_by_step_button_listitem) showing this text, scrolled into view. */
    static Button answer(View root, String text) {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            if (list.findViewHolderForAdapterPosition(position) == null) {
                list.scrollToPosition(position);
                idle();
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            Button button = holder == null ? null : findButton(holder.itemView, text);
            if (button != null) return button;
        }
        throw new AssertionError("no answer " + text);
    }

    static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row of a settings list whose title (titleTextView) is this text, scrolling to it. */
    static void clickRow(RecyclerView list, String title) {
        row(list, title).performClick();
        idle();
    }

    /** The row of a settings list whose title (titleTextView) is this text, scrolled into view. */
    static View row(RecyclerView list, String title) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            if (list.findViewHolderForAdapterPosition(position) == null) {
                list.scrollToPosition(position);
                idle();
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            TextView titleView = holder == null ? null : holder.itemView.findViewById(R.id.titleTextView);
            if (titleView != null && title.contentEquals(titleView.getText()))
                return holder.itemView;
        }
        throw new AssertionError("no row " + title);
    }

    /** Picks the entry showing this text in the popup menu just opened. */
    static void pickFromPopup(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the value in the one-field dialog just shown (simple_edittext_layout) and validates it. */
    static void enterInDialog(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Bluetooth LE present, on and allowed. */
    static void enableBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The controller in range: connecting to this device reaches the stand-in over GATT. */
    static BluetoothDevice inRange(ControllerStandIn controller, String address) {
        BleUUID u = new BleUUID(App.getInstance().getClientID());
        UUID svc = u.getServiceUUIDs(controller.type, -1).get(0);
        UUID rd = u.getReadCharacteristicUUID(controller.type), wr = u.getWriteCharacteristicUUID(controller.type);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = Shadow.extract(gatt);
            BluetoothGattService s = ControllerGattPeer.buildService(svc, rd, wr);
            g.addDiscoverableService(s);
            g.allowCharacteristicNotification(s.getCharacteristic(rd));
            g.setRssi(-60);
            g.setGattCallback(new ControllerGattPeer(g.getGattCallback(), controller, wr, rd));
            g.notifyConnection(device.getAddress());
        });
        return device;
    }

    /**
     * The controller advertises to the app's running scan (BLE_Scanner) until the app lists it
     * among the nearby devices; returns that product.
     */
    static Product advertise(ControllerStandIn controller, BluetoothDevice device) throws InterruptedException {
        BleUUID u = new BleUUID(App.getInstance().getClientID());
        ScanRecord record = ScanRecord.parseFromBytes(controller.scanRecord(u.getServiceUUIDs(controller.type, -1).get(0)));
        ScanResult result = new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        waitFor(() -> {
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            return nearby(controller.serialNumber) != null;
        });
        return nearby(controller.serialNumber);
    }

    private static Product nearby(String serialNumber) {
        synchronized (DataManager.getInstance().getNearbyBluetoothDevicesList()) {
            for (Product product : DataManager.getInstance().getNearbyBluetoothDevicesList())
                if (serialNumber.equals(product.manufacturerData.getSN())) return product;
        }
        return null;
    }

    /** Closes the app's Bluetooth link between tests. */
    static void disconnect() {
        BleManager.getInstance().endConnection();
        TestSupport.releaseApp();
    }

    /**
     * The product as HelpBlActivity keeps it once read over Bluetooth: a device in install mode,
     * listed nearby and among the devices, reached through the controller stand-in.
     */
    static Product nearbyProduct(ControllerStandIn controller, String address) {
        enableBluetooth();
        controller.installMode = true;
        Product product = DataManager.getInstance().createProductWithManufacturerType(controller.type);
        product.manufacturerData.setSN(controller.serialNumber);
        product.manufacturerData.setBleAddress(address);
        product.generalData.setName(controller.name);
        product.communicationData.communicationMode = fr.welmevio.connectedpool.data_model.models.CommunicationData.CommunicationMode.I;
        product.communicationData.setBluetoothDevice(inRange(controller, address));
        DataManager.getInstance().addProductToBluetoothNearbyDevicesList(product);
        DataManager.getInstance().addProductToDevicesList(product);
        return product;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the popup shown last. */
    static void pressDialogButton(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }
}
