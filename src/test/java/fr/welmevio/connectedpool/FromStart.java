package fr.welmevio.connectedpool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.MyProFragment;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.com.ble.BLE_Scanner;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;
import fr.welmevio.connectedpool.fragments.DashboardFragment;
import fr.welmevio.connectedpool.fragments.FlowdiansDashboardFragment;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.ble.ControllerGattPeer;
import standin.ble.ControllerStandIn;

/**
 * A user's way through the app from its launcher: LoginActivity, sign-in, the main view, then the
 * screens that the user's taps open, each created and resumed as the system would.
 */
public final class FromStart implements Closeable {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /** The main view the app opened after sign-in. */
    public MainActivity home;
    /** The launcher, as launch() opened it. */
    public LoginActivity login;

    private FromStart() {
        reset();
    }

    /**
     * Opens the launcher, taps "sign in", types the credentials, and follows the app to its main
     * view, once that has loaded the account's data. The phone's Bluetooth is on.
     */
    public static FromStart signIn(String email, String password) throws InterruptedException {
        FromStart path = signInOnly(email, password);
        // The main view takes the app's garden or pool from the event that follows it; its tabs read the view's.
        waitFor(() -> App.getInstance().isConnectedGardenBased() ? path.home.connectedGarden != null
                : path.home.connectedPool != null);
        // and the user looks at its first status before anything else
        TestSupport.waitForAnswers();
        return path;
    }

    /**
     * Signs in as signIn does, up to the main view the app opens, without waiting for a current
     * pool or garden: for accounts the main view sends elsewhere (none yet, several to choose from).
     */
    public static FromStart signInOnly(String email, String password) throws InterruptedException {
        FromStart path = launch();
        path.login.findViewById(R.id.sign_in_button).performClick();
        Activity signIn = path.next();
        ((EditText) signIn.findViewById(R.id.sign_in_form_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.sign_in_form_password)).setText(password);
        signIn.findViewById(R.id.sign_in_form_button).performClick();
        path.home = (MainActivity) path.next();
        return path;
    }

    /** Opens the launcher (LoginActivity) as the phone does, its Bluetooth on; the user goes on from there. */
    public static FromStart launch() {
        FromStart path = new FromStart();
        enableBluetooth();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        path.login = path.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        return path;
    }

    /** The system destroys the screens the app has finished, as it does once they have left the screen. */
    public void destroyFinished() {
        for (ActivityController<?> controller : opened)
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) closeFinished(controller);
        idle();
    }

    /**
     * The screen the app asked for last, created and resumed (waits until one is asked for). The
     * screens that finished themselves meanwhile are closed first, as the system does, so that
     * they no longer act on the app's events.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next() throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        for (ActivityController<?> controller : opened)
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) closeFinished(controller);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return (T) open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void closeFinished(ActivityController<?> controller) {
        try {
            controller.pause().stop();
        } catch (RuntimeException alreadyStopped) {
            // paused and stopped already, beneath another screen
        }
        controller.destroy();
    }

    /**
     * Like next(), the screen that asked for it staying beneath, in the system's order: it is
     * paused, the new screen is created and resumed, and then the covered one is stopped.
     */
    public <T extends Activity> T nextOver(Activity opener) throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<?> beneath = null;
        for (ActivityController<?> controller : opened)
            if (controller.get() == opener && !opener.isFinishing()) beneath = controller.pause();
        T screen = next();
        if (beneath != null) beneath.stop();
        idle();
        return screen;
    }

    /** The screen left beneath (nextOver) comes back once those above it have finished: restarted and resumed. */
    public void backTo(Activity screen) {
        destroyFinished();
        for (ActivityController<?> controller : opened)
            if (controller.get() == screen) controller.restart().resume();
        idle();
    }

    /** The user presses Back on the screen in front; once it has finished, see returnFrom. */
    public void back(Activity screen) {
        screen.onBackPressed();
        idle();
        if (screen.isFinishing()) returnFrom(screen);
    }

    /**
     * The screen in front has finished: the screen beneath it comes to the front again (restarted
     * and resumed when nextOver had stopped it), then the finished one is closed, as the system does.
     */
    public void returnFrom(Activity screen) {
        ActivityController<?> front = null, beneath = null;
        for (ActivityController<?> controller : opened) {
            if (controller.get() == screen) front = controller;
            else if (front == null && !controller.get().isFinishing() && !controller.get().isDestroyed()) beneath = controller;
        }
        if (front == null) throw new AssertionError("not one of the screens opened");
        front.pause();
        if (beneath != null && beneath.get() instanceof LifecycleOwner
                && !((LifecycleOwner) beneath.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            beneath.restart().resume();
        front.stop().destroy();
        idle();
    }

    /** The system recreates the screen, as on a rotation: its state is saved and a new instance is built from it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T screen) {
        for (ActivityController<?> controller : opened)
            if (controller.get() == screen) {
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        throw new AssertionError("not one of the screens opened");
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** From the settings tab: "My equipment", then its pool's "Add an equipment": the install hub, choosing a module. */
    public StartSetupActivity installHub() throws InterruptedException {
        tap(home, home.getString(R.string.myEquipment));
        Activity equipment = next();
        tap(equipment, equipment.getString(R.string.addAnEquipment));
        return next();
    }

    /** The user picks a tab of the main view's bottom bar. */
    public void tab(int itemId) {
        home.bottomNavigationView.setSelectedItemId(itemId);
        idle();
    }

    /** Hands what `screen` finished with back to the screen that opened it for a result. */
    public static void returnResult(Activity opener, Activity screen) {
        shadowOf(opener).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Taps the shown text (its nearest clickable parent), scrolling the lists to it; waits for it. */
    public static void tap(Activity screen, String text) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        try {
            waitFor(() -> scrolledTo(root, text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown among " + TestSupport.visibleTexts(root));
        }
        View view = find(root, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The user taps the first device that the nearby-device list (HelpBlActivity) shows, once it shows one. */
    public static void pickNearby(Activity help) throws InterruptedException {
        ListView list = help.findViewById(R.id.helpListView);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
    }

    /** Whether the screen shows that text now. */
    public static boolean shows(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text) != null;
    }

    /** Taps the button or list item with that text on the popup in front, once it shows. */
    public static void answerPopup(String text) throws InterruptedException {
        waitFor(() -> popupView(text) != null);
        View view = popupView(text);
        ListView list = view.getParent() instanceof ListView ? (ListView) view.getParent() : null;
        if (list != null) {
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
    }

    /** Picks the entry with that text in the menu that just dropped down (a popup window). */
    public static void pickFromMenu(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup == null ? null : firstIn(popup.getContentView(), ListView.class);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry \"" + text + "\"");
    }

    /** The first view of that type in the view's tree, depth first, or null. */
    private static <T extends View> T firstIn(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstIn(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Types the value in the text field of the popup in front (answer it with answerPopup). */
    public static void typeInPopup(String value) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        EditText field = firstIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        if (field == null) throw new AssertionError("no text field on the popup");
        field.setText(value);
    }

    private static View popupView(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return find(root, text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean scrolledTo(View root, String text) {
        idle();
        if (find(root, text) != null) return true;
        for (RecyclerView list : lists(root, new ArrayList<>())) {
            int count = list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
            for (int i = 0; i < count; i++) {
                list.scrollToPosition(i);
                idle();
                if (find(root, text) != null) return true;
            }
        }
        return false;
    }

    private static List<RecyclerView> lists(View view, List<RecyclerView> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof RecyclerView) found.add((RecyclerView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) lists(group.getChildAt(i), found);
        }
        return found;
    }

    /** Runs the main looper, letting posted work and the screens' short fades play. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper, its clock moving on, until the condition holds (the stand-ins answer on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    // ------------------------------------------------------------------ Bluetooth

    /** The phone's Bluetooth LE is present, on and allowed. */
    public static void enableBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The controller in range at that address: connecting to it reaches the stand-in over GATT. */
    public static BluetoothDevice inRange(ControllerStandIn controller, String address) {
        return inRange(controller, address, -1);
    }

    /** The same for an ipX module (type 253) of that ipX type, e.g. 2 for the robot cleaner; -1 for none. */
    public static BluetoothDevice inRange(ControllerStandIn controller, String address, int ipxType) {
        enableBluetooth();
        BleUUID u = new BleUUID(App.getInstance().getClientID());
        UUID svc = u.getServiceUUIDs(controller.type, ipxType).get(0);
        UUID rd = u.getReadCharacteristicUUID(controller.type, ipxType), wr = u.getWriteCharacteristicUUID(controller.type, ipxType);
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
     * The controller, in range at that address, advertises to the app's running scan (BLE_Scanner)
     * until the app lists it among the nearby devices; returns that product.
     */
    public static Product advertise(ControllerStandIn controller, String address) throws InterruptedException {
        return advertise(controller, address, -1);
    }

    /** The same for an ipX module (type 253) of that ipX type, e.g. 2 for the robot cleaner. */
    public static Product advertise(ControllerStandIn controller, String address, int ipxType) throws InterruptedException {
        BluetoothDevice device = inRange(controller, address, ipxType);
        BleUUID u = new BleUUID(App.getInstance().getClientID());
        ScanRecord record = ScanRecord.parseFromBytes(controller.scanRecord(u.getServiceUUIDs(controller.type, ipxType).get(0)));
        ScanResult result = new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        try {
            waitFor(() -> {
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                return nearby(controller.serialNumber) != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("the app's scan did not list " + controller.serialNumber);
        }
        return nearby(controller.serialNumber);
    }

    private static Product nearby(String serialNumber) {
        synchronized (DataManager.getInstance().getNearbyBluetoothDevicesList()) {
            for (Product product : DataManager.getInstance().getNearbyBluetoothDevicesList())
                if (serialNumber.equals(product.manufacturerData.getSN())) return product;
        }
        return null;
    }

    // ------------------------------------------------------------------ end

    /** Closes the screens, the Bluetooth link and the app's page singletons, for the next test. */
    @Override
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = opened.get(i);
            if (controller.get().isDestroyed()) continue;
            try {
                controller.pause().stop();
            } catch (RuntimeException alreadyStopped) {
                // a screen that finished itself
            }
            try {
                controller.destroy();
            } catch (RuntimeException alreadyGone) {
                // destroyed by the app
            }
        }
        opened.clear();
        BleManager.getInstance().endConnection();
        TestSupport.releaseApp();
        reset();
    }

    private static void reset() {
        ReflectionHelpers.setStaticField(BLE_Scanner.class, "instance", null);
        clearPages();
    }

    /** The main screens keep their pages in static singletons: the next test starts without them. */
    public static void clearPages() {
        MainActivity.mainActivityInstance = null;
        DashboardFragment.clearInstance();
        IndicatorsFragment.clearInstance();
        PoolProgrammingFragment.clearInstance();
        AccountFragment.clearInstance();
        FlowdiansDashboardFragment.clearInstance();
        ConnectedGardenDashboardFragment.clearInstance();
        ConnectedGardenWateringDevicesFragment.clearInstance();
        ConnectedGardenLightingDevicesFragment.clearInstance();
        MergedPoolFragment.clearInstance();
        MyProFragment.Companion.clearInstance();
    }
}
