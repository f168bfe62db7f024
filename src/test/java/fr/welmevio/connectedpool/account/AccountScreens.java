package fr.welmevio.connectedpool.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudStandIn;

/** What the account tests share: an owner with his pool, typing into forms, the popups. */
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
}
