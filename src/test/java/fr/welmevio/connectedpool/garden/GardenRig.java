package fr.welmevio.connectedpool.garden;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/**
 * What the garden tests share: an owner's garden on the cloud stand-in, signing in from the
 * launcher, controllers that the app's scan finds in Bluetooth range, rows.
 */
final class GardenRig implements AutoCloseable {
    static final String GARDEN_BASED = "connectedpool.core_connected_garden_based";
    static final String EMAIL = "owner@example.com";
    static final String PASSWORD = "secret1";

    final CloudStandIn cloud;
    final String userId;
    private final JSONArray members = new JSONArray();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The user's way from the launcher, once signIn() has run. */
    FromStart path;

    GardenRig() throws Exception {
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

    /** Creates the garden holding the modules added, then signs in from the launcher: the garden home shows. */
    FromStart signIn() throws Exception {
        cloud.addGarden(userId, new JSONObject().put("name", "Backyard").put("modules", members));
        path = FromStart.signIn(EMAIL, PASSWORD);
        return path;
    }

    static Product device(String serialNumber) {
        return DataManager.getInstance().getDevice(serialNumber);
    }

    /**
     * The home's tab, the controller in Bluetooth range: the tab's scan finds it, then the user
     * leaves the tab and comes back to it, which reads the controller now in range (its spinner
     * stops once read).
     */
    GardenMainActivity tabInRange(int itemId, ControllerStandIn controller, String address) throws InterruptedException {
        path.tab(itemId);
        FromStart.advertise(controller, address);
        path.tab(R.id.item_home);
        path.tab(itemId);
        SwipeRefreshLayout spinner = path.home.findViewById(R.id.swipe_container);
        FromStart.waitFor(() -> !spinner.isRefreshing());
        return (GardenMainActivity) path.home;
    }

    /** The list row (direct child of a RecyclerView) showing exactly this text. */
    static View row(Activity screen, String text) {
        FromStart.idle();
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

    /** Opens a screen that nothing in the app starts, with this intent; it is closed with the rig. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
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
        if (path != null) path.close();
        try {
            cloud.close();
        } catch (RuntimeException e) {
            // a test may have stopped it already
        }
        System.clearProperty(GARDEN_BASED);
    }
}
