package fr.welmevio.connectedpool.account;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.DashboardFragment;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.cloud.CloudStandIn;

/** What the account tests share: a signed-in owner, the main view's settings tab and its rows. */
final class AccountScreens {
    static final String EMAIL = "owner@example.com";
    static final String PASSWORD = "secret1";

    private AccountScreens() {
    }

    /** An owner with a gateway in his pool, so that the main view stays on its tabs. */
    static String addOwner(CloudStandIn cloud, JSONObject fields) throws Exception {
        String userId = cloud.addUser(EMAIL, PASSWORD, fields);
        String moduleId = cloud.addModule(userId, new JSONObject().put("serialNumber", "10000001").put("name", "Gateway")
                .put("outputs", new JSONArray()).put("metadata", new JSONObject()));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(moduleId)));
        return userId;
    }

    /** Signs in the way SignInActivity does: user token, then the user with his modules, then his pools. */
    static void signIn(String email, String password) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        JSONObject grant = new JSONObject().put("grant_type", "password").put("username", email).put("password", password);
        Networking.getUserToken(null, grant, () -> Networking.getUserWithHisModules(
                () -> Networking.getConnectedPools(() -> done.set(true), null), null), null);
        waitFor(done::get);
    }

    /** Opens the main view and its settings tab once the platform data are loaded. */
    static ActivityController<MainActivity> openSettings(CloudStandIn cloud) throws Exception {
        closeScreens();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> cloud.lastRequest(55) != null && App.getInstance().getCurrentConnectedPool() != null);
        main.get().bottomNavigationView.setSelectedItemId(R.id.item_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the row of the settings list that shows this text. */
    static void clickSettingsRow(MainActivity main, String text) {
        RecyclerView list = AccountFragment.getInstance().getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + visibleTexts(list));
    }

    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The popup in front, when it is an AlertDialog of the app. */
    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Clicks the popup button showing this text. */
    static void clickDialogButton(String text) {
        AlertDialog alert = latestAlert();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (alert.getButton(which) != null && text.equalsIgnoreCase(alert.getButton(which).getText().toString())) {
                alert.getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Screens of one test must not answer the events of the next. */
    static void closeScreens(ActivityController<?>... controllers) {
        for (ActivityController<?> controller : controllers) {
            if (controller == null || controller.get().isDestroyed()) continue;
            try {
                controller.pause().stop();
            } catch (RuntimeException alreadyStopped) {
                // a screen that finished itself
            }
            controller.destroy();
        }
        MainActivity.mainActivityInstance = null;
        DashboardFragment.clearInstance();
        IndicatorsFragment.clearInstance();
        PoolProgrammingFragment.clearInstance();
        AccountFragment.clearInstance();
    }
}
