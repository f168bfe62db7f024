package fr.welmevio.connectedpool.garden;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;
import fr.welmevio.connectedpool.fragments.FlowdiansDashboardFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.ble.ControllerGattPeer;
import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** What the garden tests share: an owner's garden on the cloud stand-in, signing in, controllers in Bluetooth range, rows. */
final class GardenRig implements AutoCloseable {
    static final String GARDEN_BASED = "connectedpool.core_connected_garden_based";
    static final String EMAIL = "owner@example.com";
    static final String PASSWORD = "secret1";

    final CloudStandIn cloud;
    final String userId;
    private final JSONArray members = new JSONArray();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    GardenRig() throws Exception {
        clearPages();
        System.setProperty(GARDEN_BASED, "true");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser(EMAIL, PASSWORD);
    }

    /** Serial number of a device of that type: the type, its output count (2 digits), 4 bytes, then the client code. */
    static String serial(int type, int outputs, int number) {
        return String.format("%02X%02d%08X%04X", type, outputs, number, App.getInstance().getClientID());
    }

    /** Adds a module of the garden to the cloud, with its programs; returns its id there. */
    String addModule(String serialNumber, String name, JSONObject... programs) throws Exception {
        return addModule(serialNumber, name, new String[0], programs);
    }

    /** Adds a module of the garden to the cloud, with its outputs' names and its programs. */
    String addModule(String serialNumber, String name, String[] outputs, JSONObject... programs) throws Exception {
        return add(module(serialNumber, name, outputs), programs);
    }

    /** Adds a module that the cloud reaches itself (a gateway with Internet access). */
    String addOnlineModule(String serialNumber, String name) throws Exception {
        return add(module(serialNumber, name, new String[0]).put("isOnline", true));
    }

    private static JSONObject module(String serialNumber, String name, String[] outputs) throws Exception {
        JSONArray outputList = new JSONArray();
        for (int i = 0; i < outputs.length; i++) outputList.put(new JSONObject().put("index", i).put("name", outputs[i]));
        return new JSONObject().put("serialNumber", serialNumber).put("name", name).put("softwareVersion", "6.3.0")
                .put("outputs", outputList).put("metadata", new JSONObject());
    }

    private String add(JSONObject module, JSONObject... programs) throws Exception {
        String id = cloud.addModule(userId, module);
        if (programs.length > 0) cloud.setPrograms(id, new JSONArray(Arrays.asList(programs)));
        members.put(new JSONObject().put("id", id));
        return id;
    }

    /**
     * Creates the garden holding the modules added, then signs in as SignInActivity does (token,
     * user with his modules, gardens) and makes the garden the app's current one.
     */
    void signIn() throws Exception {
        cloud.addGarden(userId, new JSONObject().put("name", "Backyard").put("modules", members));
        AtomicInteger done = new AtomicInteger();
        Runnable failed = () -> done.set(-1);
        JSONObject login = new JSONObject().put("grant_type", "password").put("username", EMAIL).put("password", PASSWORD);
        Networking.getUserToken(null, login,
                () -> Networking.getUserWithHisModules(() -> Networking.getConnectedGardens(() -> done.set(1), failed), failed), failed);
        waitFor(() -> done.get() != 0);
        if (done.get() < 0) throw new AssertionError("sign-in failed");
        App.getInstance().setCurrentGarden(DataManager.getInstance().getConnectedGardensList().get(0));
    }

    static Product device(String serialNumber) {
        return DataManager.getInstance().getDevice(serialNumber);
    }

    /** Bluetooth on and allowed; connecting to the product reaches the stand-in over GATT. */
    static void inBluetoothRange(Product product, ControllerStandIn controller, String address) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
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
        product.manufacturerData.setBleAddress(address);
        product.communicationData.setBluetoothDevice(device);
    }

    /** The list row (direct child of a RecyclerView) showing exactly this text. */
    static View row(Activity screen, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = label(screen.getWindow().getDecorView(), text);
        if (label == null) throw new AssertionError("no row \"" + text + "\" in " + visibleTexts(screen.getWindow().getDecorView()));
        View view = label;
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof RecyclerView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        return parent == null ? label : view;
    }

    static TextView label(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = label(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The entries of the popup menu just opened. */
    static List<String> popupEntries() {
        ListAdapter adapter = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) entries.add(String.valueOf(adapter.getItem(i)));
        return entries;
    }

    /** Whether the entry of the popup menu just opened shows its check mark. */
    static boolean popupEntryChecked(int position) {
        ListAdapter adapter = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getAdapter();
        return ((MenuItem) adapter.getItem(position)).isChecked();
    }

    /** Picks the entry showing this text in the popup menu just opened. */
    static void pickFromPopup(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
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

    /** Opens a screen as the app does with this intent; it is closed with the rig. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** The garden home, once it has loaded the garden, opened on one of its tabs. */
    GardenMainActivity openTab(int itemId) throws InterruptedException {
        GardenMainActivity home = start(GardenMainActivity.class, null).get();
        waitFor(() -> home.connectedGarden != null);
        home.bottomNavigationView.setSelectedItemId(itemId);
        return home;
    }

    /** A time slot as the app writes it (the clock follows the phone's 12 / 24 h setting). */
    static String times(int from, int to) {
        RelaySlot slot = new RelaySlot();
        slot.setTime(from, to);
        slot.setDays(127);
        return slot.getTimeStringRepresentation(RuntimeEnvironment.getApplication());
    }

    /** The text of one view (bigTextView, bottomTextView ...) of the card titled so. */
    static String card(Activity screen, String title, int viewId) {
        return ((TextView) row(screen, title).findViewById(viewId)).getText().toString();
    }

    /** The main screen's pages are kept once made; a new run of the app starts without them. */
    private static void clearPages() {
        ConnectedGardenDashboardFragment.clearInstance();
        FlowdiansDashboardFragment.clearInstance();
        ConnectedGardenWateringDevicesFragment.clearInstance();
        ConnectedGardenLightingDevicesFragment.clearInstance();
        MergedPoolFragment.clearInstance();
        AccountFragment.clearInstance();
    }

    @Override
    public void close() {
        // closed screens stop listening to the app's events, as when the user leaves them
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException | AssertionError e) {
                // already finished by the test
            }
        }
        clearPages();
        BleManager.getInstance().endConnection();
        TestSupport.releaseApp();
        try {
            cloud.close();
        } catch (RuntimeException e) {
            // a test may have stopped it already
        }
        System.clearProperty(GARDEN_BASED);
    }
}
