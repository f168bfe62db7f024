package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.DashboardFragment;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;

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

/** What the pool tests share: an owner's pool on the cloud stand-in, signing in, a controller in Bluetooth range, rows. */
final class PoolRig implements AutoCloseable {
    static final String EMAIL = "owner@example.com";
    static final String PASSWORD = "secret1";

    final CloudStandIn cloud;
    final String userId;
    private final JSONArray members = new JSONArray();

    PoolRig() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser(EMAIL, PASSWORD);
    }

    /** Serial number of a device of that type: the type, 5 bytes, then the client code. */
    static String serial(int type, int number) {
        return String.format("%02X%010X%04X", type, number, App.getInstance().getClientID());
    }

    /** Adds a module of the pool to the cloud; returns its id there. */
    String addModule(JSONObject module) throws Exception {
        if (!module.has("outputs")) module.put("outputs", new JSONArray());
        if (!module.has("metadata")) module.put("metadata", new JSONObject());
        String id = cloud.addModule(userId, module);
        members.put(new JSONObject().put("id", id));
        return id;
    }

    /**
     * Creates the pool holding the modules added, then signs in as SignInActivity does (token,
     * user with his modules, pools) and makes the pool the app's current one.
     */
    String signIn(JSONObject pool) throws Exception {
        String poolId = cloud.addPool(userId, pool.put("modules", members));
        AtomicInteger done = new AtomicInteger();
        Runnable failed = () -> done.set(-1);
        JSONObject login = new JSONObject().put("grant_type", "password").put("username", EMAIL).put("password", PASSWORD);
        Networking.getUserToken(null, login,
                () -> Networking.getUserWithHisModules(() -> Networking.getConnectedPools(() -> done.set(1), failed), failed), failed);
        waitFor(() -> done.get() != 0);
        if (done.get() < 0) throw new AssertionError("sign-in failed");
        App.getInstance().setCurrentConnectedPool(DataManager.getInstance().getConnectedPoolsList().get(0));
        return poolId;
    }

    static final String BOX_ADDRESS = "AA:BB:CC:DD:EE:01";

    String boxSerial;
    String boxId;

    /**
     * A pool controller (type 21, three outputs) whose programs the platform holds, in the
     * owner's pool, signed in, and in Bluetooth range: online, as the pool's lists mark a product
     * they reach over Bluetooth.
     */
    ControllerStandIn poolBox(JSONObject... programs) throws Exception {
        return poolBox(21, programs);
    }

    /** Same with a controller of that type (48: a variable speed pump's). */
    ControllerStandIn poolBox(int type, JSONObject... programs) throws Exception {
        boxSerial = serial(type, 1);
        boxId = addModule(new JSONObject().put("serialNumber", boxSerial).put("name", "Pool box").put("softwareVersion", "6.3.0"));
        cloud.setPrograms(boxId, new JSONArray(java.util.Arrays.asList(programs)));
        signIn(new JSONObject().put("name", "Backyard pool"));
        ControllerStandIn box = new ControllerStandIn(type, boxSerial, "Pool box", 3, 2);
        Product product = device(boxSerial);
        inBluetoothRange(product, box, BOX_ADDRESS);
        product.communicationData.setOnline();
        return box;
    }

    /**
     * A pool controller (type 21) the platform sees online, with its programs, in the owner's
     * pool, signed in: the app reaches it through the platform's module relay.
     */
    void poolBoxOnline(JSONObject... programs) throws Exception {
        boxSerial = serial(21, 1);
        boxId = addModule(new JSONObject().put("serialNumber", boxSerial).put("name", "Pool box").put("softwareVersion", "6.3.0").put("isOnline", true));
        cloud.setPrograms(boxId, new JSONArray(java.util.Arrays.asList(programs)));
        signIn(new JSONObject().put("name", "Backyard pool"));
    }

    Product box() {
        return device(boxSerial);
    }

    static JSONObject program(int index, String type, String mode, String rule, JSONObject... windows) throws Exception {
        return new JSONObject().put("index", index).put("name", "").put("type", type).put("mode", mode).put("rule", rule)
                .put("windows", new JSONArray(java.util.Arrays.asList(windows)));
    }

    /** A time slot, in minutes from midnight, on the days of the mask (bit 0 Monday ... bit 6 Sunday). */
    static JSONObject window(int start, int end, int days) throws Exception {
        return new JSONObject().put("start", start).put("end", end).put("days", days).put("on", (end - start) * 60).put("off", 0);
    }

    /** A sensor input as the platform keeps it: its type, its conversion and, when given, its last measure. */
    static JSONObject input(int type, String expression, String inverse, Double value, long measuredAt) throws Exception {
        JSONObject input = new JSONObject().put("type", type).put("expression", expression).put("expressionInverse", inverse);
        if (value != null) input.put("lastComputedMeasure", new JSONObject().put("value", value).put("date", iso(measuredAt)));
        return input;
    }

    static String iso(long millis) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    /** The id the platform gave to input index of the module. */
    String inputId(String moduleId, int index) throws Exception {
        return cloud.module(moduleId).getJSONArray("inputs").getJSONObject(index).getString("id");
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

    /**
     * Lets time pass on the main looper, 100 ms a step, until the condition holds: for the
     * screens' countdowns and timed reads.
     */
    static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Whether the latest popup is shown with this message and an OK button. */
    static boolean popupShows(String message) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View ok = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.button1) : null;
        return ok != null && ok.isShown() && message.equals(fr.welmevio.connectedpool.TestSupport.latestDialogMessage());
    }

    /** Presses the positive button of the latest popup. */
    static void pressOk() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The list row (direct child of a RecyclerView) showing exactly this text. */
    static View row(Activity screen, String text) {
        TextView label = find(screen, text);
        if (label == null) throw new AssertionError("no row \"" + text + "\" in " + fr.welmevio.connectedpool.TestSupport.visibleTexts(screen.getWindow().getDecorView()));
        View view = label;
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof RecyclerView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        return parent == null ? label : view;
    }

    /** The shown text view with exactly this text, scrolling the lists down to it as a user does; null if none. */
    static TextView find(Activity screen, String text) {
        TextView label = label(screen.getWindow().getDecorView(), text);
        for (RecyclerView list : lists(screen.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            for (int i = 0; label == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                label = label(screen.getWindow().getDecorView(), text);
            }
        }
        return label;
    }

    private static java.util.List<RecyclerView> lists(View view, java.util.List<RecyclerView> found) {
        if (view instanceof RecyclerView && view.isShown()) found.add((RecyclerView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), found);
        return found;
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

    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    /** Builds and shows the screen as its caller starts it; close() ends it. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        return start(screen, intent).get();
    }

    /** Ends the screens, the Bluetooth link and the tabs the main view keeps for the next run. */
    @Override
    public void close() {
        for (ActivityController<?> controller : screens) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already ended by the app
            }
        }
        BleManager.getInstance().endConnection();
        TestSupport.releaseApp();
        IndicatorsFragment.clearInstance();
        PoolProgrammingFragment.clearInstance();
        MergedPoolFragment.clearInstance();
        DashboardFragment.clearInstance();
        AccountFragment.clearInstance();
        cloud.close();
    }
}
