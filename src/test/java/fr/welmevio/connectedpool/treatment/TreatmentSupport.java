package fr.welmevio.connectedpool.treatment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.data_model.App;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;
import standin.wifi.WifiControllerStandin;

/**
 * What the treatment tests share: the account's modules on the cloud stand-in, rows and popups of
 * the screens, and the controllers (Wi-Fi or Bluetooth stand-ins) the app reaches.
 */
final class TreatmentSupport {
    static final String GATEWAY = "1000000000000002";

    private TreatmentSupport() {
    }

    static JSONObject module(String serialNumber, String name) throws Exception {
        return new JSONObject().put("serialNumber", serialNumber).put("name", name)
                .put("outputs", new JSONArray()).put("metadata", new JSONObject()).put("isOnline", true);
    }

    static JSONArray members(String... ids) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : ids) list.put(new JSONObject().put("id", id));
        return list;
    }

    /** The shown text view whose text is exactly this one, or null. */
    static TextView findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row holding this text: the nearest view, from the text up, that listens to clicks. */
    static void clickRow(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("no row " + text + " in " + TestSupport.visibleTexts(root));
        while (!view.hasOnClickListeners()) {
            if (!(view.getParent() instanceof View)) throw new AssertionError("row " + text + " is not clickable");
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The popup in front, as the screens build their popups. */
    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) throw new AssertionError("no popup shown");
        return (AlertDialog) dialog;
    }

    /** Presses OK on the popup in front (the screens' popups and the app's message popups). */
    static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing())
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The choices of the popup in front. */
    static List<String> choices() {
        ListView list = latestAlert().getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) labels.add(String.valueOf(list.getAdapter().getItem(i)));
        return labels;
    }

    /** Picks this choice in the popup in front. */
    static void choose(String label) {
        ListView list = latestAlert().getListView();
        int position = choices().indexOf(label);
        if (position < 0) throw new AssertionError("no choice " + label + " in " + choices());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Types a value in the popup's field and presses OK, as a user does. */
    static void enterValue(String value) {
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (!ok.isEnabled()) throw new AssertionError("OK refused " + value);
        ok.performClick();
    }

    /**
     * The pool's gateway (module GATEWAY, online on the platform), which the platform passes the
     * app's module requests on to (a controller stand-in), and the pool controller paired with
     * it, whose filtration pump runs or not.
     */
    static WifiControllerStandin gatewayRelaying(CloudStandIn cloud, String controllerSerial, boolean pumpRunning) throws Exception {
        WifiControllerStandin gateway = new WifiControllerStandin(GATEWAY).start();
        gateway.addChild(controllerSerial, "Pool controller").withPool(3).pool[0].value = pumpRunning ? 1 : 0;
        cloud.relayModulesTo("http://127.0.0.1:" + gateway.port());
        return gateway;
    }

    /** Whether the popup in front shows this text (title, message or a choice). */
    static boolean popupShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Serial number of a device of that type: the type, 5 bytes, then the client code. */
    static String serial(int type, int number) {
        return String.format("%02X%010X%04X", type, number, App.getInstance().getClientID());
    }

    /** The JSON of each request frame with this command that the controller stand-in received. */
    static List<JSONObject> framesSent(ControllerStandIn controller, int command) {
        List<JSONObject> frames = new ArrayList<>();
        synchronized (controller) {
            for (byte[] frame : controller.receivedFrames) {
                if ((frame[0] & 0xFF) != command) continue;
                int length = frame.length - FrameManager.REQUEST_HEADER_LENGTH;
                try {
                    frames.add(length > 0 ? new JSONObject(new String(frame, FrameManager.REQUEST_HEADER_LENGTH, length, StandardCharsets.UTF_8)) : new JSONObject());
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return frames;
    }
}
