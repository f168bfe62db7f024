package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.data_model.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** What the wizard tests share: a signed-in owner, the ways to a setup screen, taps and waiting. */
final class Wizards {
    private Wizards() {
    }

    /** Runs the main looper, letting the screens' 300 ms fades play, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Serial number of a device of that type: the type, then 6 bytes, then the client code. */
    static String serial(int type, int number) {
        return String.format("%02X%010X%04X", type, number, App.getInstance().getClientID());
    }

    static JSONObject module(String serialNumber) throws Exception {
        return new JSONObject().put("serialNumber", serialNumber).put("outputs", new JSONArray()).put("metadata", new JSONObject());
    }

    private static void addOwner(CloudStandIn cloud, JSONObject pool, JSONObject... modules) throws Exception {
        String userId = cloud.addUser("installer@example.com", "secret1");
        JSONArray members = new JSONArray();
        for (JSONObject module : modules) members.put(new JSONObject().put("id", cloud.addModule(userId, module)));
        cloud.addPool(userId, pool.put("modules", members));
    }

    /** An owner whose pool holds the given modules, signed in from the app's launcher; on the settings tab. */
    static FromStart signInToSettings(CloudStandIn cloud, JSONObject pool, JSONObject... modules) throws Exception {
        addOwner(cloud, pool, modules);
        FromStart path = FromStart.signIn("installer@example.com", "secret1");
        path.tab(R.id.item_settings);
        return path;
    }

    /**
     * On the nearby-device screen the app opened: the controller advertises in install mode until
     * the app's scan lists it, the user taps it and goes on past its failed LoRa test with the
     * relay (it is not paired with it yet); returns the setup screen the app opens for it.
     */
    static <T extends Activity> T chooseNearby(FromStart path, Activity help, ControllerStandIn controller, String address) throws InterruptedException {
        controller.installMode = true;
        FromStart.advertise(controller, address);
        FromStart.pickNearby(help);
        FromStart.answerPopup(help.getString(R.string.ignore));
        return path.nextOver(help);
    }

    /** A wizard's last steps: the LoRa test with the relay succeeds, then the installation goes on (path.next() opens it). */
    static void loraTestHandsOverToTheInstallation(Activity screen) throws InterruptedException {
        shows(screen, screen.getString(R.string.keepPhoneCloseToModule));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.testSucceeded));
        tap(screen, screen.getString(R.string.next));

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(StartSetupActivity.class.getName(), shadowOf(screen).peekNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The installation the wizard handed over to congratulates; Next registers the module on the
     * platform and writes its setup to it; the app reports the setup complete once the platform
     * has its report of what was written (request reportNo), and the user answers OK.
     */
    static StartSetupActivity setupCompleteAtTheInstallation(FromStart path, CloudStandIn cloud, int reportNo) throws InterruptedException {
        StartSetupActivity hub = path.next();
        shows(hub, hub.getString(R.string.congratulations));
        tap(hub, hub.getString(R.string.next));
        String done = hub.getString(R.string.setupComplete);
        waitFor(() -> done.equals(TestSupport.latestDialogMessage()) && !cloud.requests(reportNo).isEmpty());
        FromStart.answerPopup(hub.getString(R.string.ok));
        return hub;
    }

    /** The same for a module with programs (their sending reported, request 31), added from the settings: back to the main view. */
    static void registerAtTheInstallation(FromStart path, CloudStandIn cloud) throws InterruptedException {
        StartSetupActivity hub = setupCompleteAtTheInstallation(path, cloud, 31);
        assertEquals(MainActivity.class.getName(), shadowOf(hub).peekNextStartedActivity().getComponent().getClassName());
    }

    /** Closes the app's Bluetooth link between tests. */
    static void disconnect() {
        BleManager.getInstance().endConnection();
        TestSupport.releaseApp();
    }

    /** The shown view (in the activity) whose text is exactly this one, or null. */
    static View viewWithText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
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

    /** Clicks the shown view with that text, once the screen shows it (scrolling its lists to it). */
    static void tap(Activity activity, String text) throws InterruptedException {
        try {
            waitFor(() -> settled(activity.getWindow().getDecorView()) && scrolledTo(activity.getWindow().getDecorView(), text)
                    && viewWithText(activity, text).isEnabled());
        } catch (AssertionError e) {
            View view = viewWithText(activity, text);
            throw new AssertionError("no enabled \"" + text + "\" among " + visibleTexts(activity.getWindow().getDecorView())
                    + (view != null ? " (shown, disabled)" : ""));
        }
        viewWithText(activity, text).performClick();
    }

    /** No fade is playing: the screen shows its current step. */
    private static boolean settled(View view) {
        if (view.getAnimation() != null && !view.getAnimation().hasEnded()) return false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (!settled(group.getChildAt(i))) return false;
        }
        return true;
    }

    private static boolean scrolledTo(View root, String text) {
        if (find(root, text) != null) return true;
        for (RecyclerView list : lists(root, new ArrayList<>())) {
            int count = list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
            for (int i = 0; i < count; i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                if (find(root, text) != null) return true;
            }
        }
        return false;
    }

    private static List<RecyclerView> lists(View view, List<RecyclerView> found) {
        if (!view.isShown()) return found;
        if (view instanceof RecyclerView) found.add((RecyclerView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) lists(group.getChildAt(i), found);
        }
        return found;
    }

    /** Waits until the screen shows that text. */
    static void shows(Activity activity, String text) throws InterruptedException {
        try {
            waitFor(() -> viewWithText(activity, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown among " + visibleTexts(activity.getWindow().getDecorView()));
        }
    }

    /** Clicks the button with that text on the popup in front, once it is shown. */
    static void answerPopup(String button) throws InterruptedException {
        try {
            waitFor(() -> popupView(button) != null);
        } catch (AssertionError e) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            throw new AssertionError("no popup button \"" + button + "\"; popup: "
                    + (dialog != null && dialog.isShowing() ? visibleTexts(dialog.getWindow().getDecorView()) : "none"));
        }
        popupView(button).performClick();
    }

    /** Picks the item with that text in the list of the popup in front. */
    static void choosePopupItem(String item) throws InterruptedException {
        waitFor(() -> popupList() != null);
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no popup item \"" + item + "\"");
    }

    private static ListView popupList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing() ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : null;
    }

    private static View popupView(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
    }
}
