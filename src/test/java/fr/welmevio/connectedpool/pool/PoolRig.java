package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/**
 * What the pool tests share: an owner's pool on the cloud stand-in, the owner signing in from the
 * app's start, the pool box near the phone, the main view's tabs, rows.
 */
final class PoolRig implements AutoCloseable {
    static final String EMAIL = "owner@example.com";
    static final String PASSWORD = "secret1";
    static final String GARDEN_BASED = "connectedpool.core_connected_garden_based";

    final CloudStandIn cloud;
    final String userId;
    private final JSONArray members = new JSONArray();
    /** The owner's way through the app, once signed in. */
    FromStart path;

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

    /** Creates the pool holding the modules added, then the owner signs in from the app's start. */
    String signIn(JSONObject pool) throws Exception {
        String poolId = cloud.addPool(userId, pool.put("modules", members));
        path = FromStart.signIn(EMAIL, PASSWORD);
        return poolId;
    }

    /** Same in the garden app, the pool being in the owner's garden. */
    void signInToGarden(JSONObject pool) throws Exception {
        System.setProperty(GARDEN_BASED, "true");
        String poolId = cloud.addPool(userId, pool.put("modules", members));
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("pools", new JSONArray().put(new JSONObject().put("id", poolId))));
        path = FromStart.signIn(EMAIL, PASSWORD);
    }

    /** The owner picks that tab of the main view, once the pool's data has made it appear. */
    void tab(int itemId) throws InterruptedException {
        BottomNavigationView nav = path.home.findViewById(R.id.bottomNavigationView);
        waitFor(() -> nav.getMenu().findItem(itemId).isVisible());
        path.tab(itemId);
    }

    static final String BOX_ADDRESS = "AA:BB:CC:DD:EE:01";

    String boxSerial;
    String boxId;

    /**
     * A pool controller (type 21, three outputs) whose programs the platform holds, in the
     * owner's pool; the owner signs in.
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
        return new ControllerStandIn(type, boxSerial, "Pool box", 3, 2);
    }

    /**
     * The owner, by the pool box, opens the filtering tab: its scan finds the box near the phone,
     * and the tab, opened again, reaches it over Bluetooth.
     */
    void filteringNear(ControllerStandIn box) throws InterruptedException {
        tab(R.id.item_filtering);
        FromStart.advertise(box, BOX_ADDRESS);
        path.tab(R.id.item_myPool);
        path.tab(R.id.item_filtering);
    }

    /**
     * A pool controller (type 21) with its programs, paired with the pool's gateway, which the
     * platform sees online; the owner signs in and opens the filtering tab: away from the pool,
     * the app reaches the controller through its gateway, relayed by the platform.
     */
    void poolBoxBehind(String gatewaySerial, JSONObject... programs) throws Exception {
        addModule(new JSONObject().put("serialNumber", gatewaySerial).put("name", "Gateway").put("softwareVersion", "6.3.0").put("isOnline", true));
        boxSerial = serial(21, 1);
        boxId = addModule(new JSONObject().put("serialNumber", boxSerial).put("name", "Pool box").put("softwareVersion", "6.3.0"));
        cloud.setPrograms(boxId, new JSONArray(java.util.Arrays.asList(programs)));
        signIn(new JSONObject().put("name", "Backyard pool"));
        tab(R.id.item_filtering);
    }

    Product box() {
        return device(boxSerial);
    }

    /** From the filtering tab, the row of a program opens its screen, the list staying beneath. */
    PoolProgramActivity program(String row) throws InterruptedException {
        FromStart.tap(path.home, row);
        return path.nextOver(path.home);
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

    /** Closes the screens the owner opened, the Bluetooth link and the app's singletons, then the cloud stand-in; back to the pool app. */
    @Override
    public void close() {
        if (path != null) path.close();
        cloud.close();
        System.clearProperty(GARDEN_BASED);
    }
}
