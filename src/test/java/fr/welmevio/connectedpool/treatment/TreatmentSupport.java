package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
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
import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerGattPeer;
import standin.ble.ControllerStandIn;
import standin.wifi.WifiControllerStandin;

/**
 * What the treatment tests share: signing in through the app's own calls, rows and popups of the
 * screens, and the controllers (Wi-Fi or Bluetooth stand-ins) the app reaches.
 */
final class TreatmentSupport {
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

    /** Signs in as SignInActivity does, loads the pools and makes the first one current, as the main view does. */
    static void signIn(String email, String password) throws Exception {
        AtomicInteger state = new AtomicInteger();
        JSONObject credentials = new JSONObject().put("grant_type", "password").put("username", email).put("password", password);
        Networking.getUserToken(null, credentials,
                () -> Networking.getUserWithHisModules(() -> Networking.getConnectedPools(() -> state.set(1), () -> state.set(2)), () -> state.set(2)),
                () -> state.set(2));
        waitFor(() -> state.get() != 0);
        if (state.get() != 1) throw new AssertionError("sign-in failed");
        App.getInstance().setCurrentConnectedPool(DataManager.getInstance().getConnectedPoolsList().get(0));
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
     * The pool controller reports its filtration pump running: a controller stand-in on the local
     * network answers the app's status read.
     */
    static WifiControllerStandin runningPump(Product controller) throws Exception {
        WifiControllerStandin standin = new WifiControllerStandin(controller.manufacturerData.getSN()).start();
        standin.module().withPool(3);
        standin.module().pool[0].value = 1;
        standin.pointAt(controller);
        controller.readState(null);
        waitFor(() -> controller.poolProgramming.mPrograms[0].state != PoolProgramming.PoolProgram.PoolProgramState.inactive);
        return standin;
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

    /** Bluetooth on and allowed; connecting to the product reaches the stand-in over GATT. The product is then online. */
    static void inBluetoothRange(Product product, ControllerStandIn controller, String address) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleUUID u = new BleUUID(App.getInstance().getClientID());
        int ipxType = product.ipxData != null ? product.ipxData.getmIpxType() : -1;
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
        product.manufacturerData.setBleAddress(address);
        product.communicationData.setBluetoothDevice(device);
        product.communicationData.setOnline();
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
