/*
 * Checks that a device guarded by a Bluetooth key asks for the key when it is deleted from its
 * card, and that only the matching key lets the deletion reach both the device and the cloud.
 * Setup puts a relay module and a sensor module in the owner's pool and signs in to the settings
 * tab. It then builds a ControllerStandIn with the sensor's serial, the relay as its parent and
 * key 1234567. deleteAndType brings the card in range, confirms the deletion and answers the key
 * prompt. Results are read from that device object, the cloud's module record and the app's
 * Product.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;

/** A device protected by a Bluetooth key asks for it before it obeys (here, deleting it from its card). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class BluetoothKeyTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private Account account;
    private String sensorId;
    private ControllerStandIn sensor;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        account.module(GATEWAY, "Relay");
        sensorId = account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.3.1"));
        path = account.signIn();
        // The device is advertised to the app later, from cardNear, not here.
        sensor = new ControllerStandIn(148, SENSOR, "Pool sensor", 0, 3);
        sensor.parentSerialNumber = GATEWAY;
        sensor.bluetoothKey = 1234567;
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        account.close();
    }

    /** Deletes the sensor, which first unpairs it over Bluetooth: the sensor wants its key. */
    private ControllerInformationActivity deleteAndType(String key) throws Exception {
        // The sensor's card is reached through the analyzer row of the settings.
        ControllerInformationActivity screen = Account.cardNear(path, R.string.myAnalyzer, sensor, "AA:BB:CC:DD:EE:02");
        Rows.waitForText(screen, screen.getString(R.string.deleteTheDevice));
        Rows.click(screen, screen.getString(R.string.deleteTheDevice));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The key prompt names the device, so the wait matches the exact formatted message.
        Rows.waitForDialog(screen.getString(R.string.ui_bluetoothKeyMessage, "Pool sensor"));
        AlertDialog askForKey = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) askForKey.findViewById(R.id.editText)).setText(key);
        askForKey.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return screen;
    }

    @Test
    public void theRightKeyLetsTheCommandThrough() throws Exception {
        Product product = Account.product(SENSOR);
        ControllerInformationActivity screen = deleteAndType("1234567");
        // The Product is fetched before the deletion; the app records the accepted key on it.
        Rows.await(() -> product.generalData.getBluetoothKey() == 1234567);
        Rows.await(screen::isFinishing);
        // An empty parent serial shows the device was unpaired over Bluetooth.
        assertEquals("", sensor.parentSerialNumber);
        assertEquals(null, account.cloud.module(sensorId));
    }

    @Test
    public void aWrongKeyStopsTheCommand() throws Exception {
        ControllerInformationActivity screen = deleteAndType("7654321");
        // A wrong key brings up its own dialog and leaves everything as it was.
        Rows.waitForDialog(screen.getString(R.string.ui_wrongBluetoothKey));
        assertEquals(GATEWAY, sensor.parentSerialNumber);
        assertNotNull(account.cloud.module(sensorId));
        assertFalse(screen.isFinishing());
        // The stored key stays 0, so a rejected key is not kept.
        assertEquals(0, DataManager.getInstance().getDevice(SENSOR).generalData.getBluetoothKey());
    }
}
