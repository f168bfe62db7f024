/*
 * Checks that deleting a sensor from its card removes it on the cloud, from the pool and from the
 * app's local state. setUp seeds a relay and a sensor, adds a pool and opens the settings. Each
 * test opens the sensor's card, goes through the confirmation popup with confirmDelete, then runs
 * assertRemovedEverywhere. The popup text depends on whether the card reaches the sensor over
 * Bluetooth: out of reach it warns that the device is not accessible, and nearby it gives the
 * plain description. Two tests dismiss the popup once, by its negative button or by back, to show
 * that the removal still happens exactly once.
 */
package fr.welmevio.connectedpool.devices;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;

/** Deleting a device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DeleteDeviceTest {
    /**
     * These serials are shared by setUp and the assertions. SENSOR is also the serial the
     * advertised controller reports in the nearby test.
     */
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private Account account;
    /**
     * This is the cloud id returned for the seeded sensor, which differs from its serial. Cloud
     * lookups use the id, while the app's products and pool use SENSOR.
     */
    private String sensorId;
    private String poolId;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        account.module(GATEWAY, "Relay");
        sensorId = account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.3.1"));
        poolId = account.addPool();
        path = account.openSettings();
    }

    @After
    public void tearDown() {
        path.close();
        account.close();
    }

    /** The sensor's row of the settings opens its card. */
    private ControllerInformationActivity openCard() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.myAnalyzer));
        return path.next();
    }

    /**
     * Waits for the delete row before clicking it, then checks the popup's message and confirms
     * it. It returns only once the card is finishing, which is how the end of the deletion is
     * observed.
     */
    private ControllerInformationActivity confirmDelete(ControllerInformationActivity screen, int expectedMessage) throws Exception {
        Rows.waitForText(screen, screen.getString(R.string.deleteTheDevice));
        Rows.click(screen, screen.getString(R.string.deleteTheDevice));
        assertEquals(screen.getString(expectedMessage), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rows.await(screen::isFinishing);
        return screen;
    }

    private void assertRemovedEverywhere() throws Exception {
        // The most recent request of kind 65 must carry the sensor's cloud id as module and the
        // pool's id as pool.
        assertEquals(sensorId, account.cloud.lastRequest(65).body.getString("module"));
        assertEquals(poolId, account.cloud.lastRequest(65).body.getString("pool"));
        // After the delete the cloud no longer has the module, and the pool's JSON no longer
        // mentions its id anywhere.
        assertNull(account.cloud.module(sensorId));
        assertFalse(account.cloud.pool(poolId).toString().contains(sensorId));
        // On the app side, Account.product and the current pool are both looked up by serial, not
        // by cloud id.
        assertNull(Account.product(SENSOR));
        assertFalse(App.getInstance().getCurrentConnectedPool().getProductsSerialNumbers().contains(SENSOR));
    }

    @Test
    public void aSensorOutOfReachIsRemovedFromThePoolAndTheAccount() throws Exception {
        // The relay is not online, so the sensor cannot be unpaired first and the popup says so.
        confirmDelete(openCard(), R.string.deleteNotAccessibleDeviceDescription);
        assertRemovedEverywhere();
    }

    @Test
    public void aDeleteCancelledOnceThenConfirmedRemovesTheSensorOnce() throws Exception {
        ControllerInformationActivity screen = openCard();
        Rows.click(screen, screen.getString(R.string.deleteTheDevice));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        confirmDelete(screen, R.string.deleteNotAccessibleDeviceDescription);
        // Exactly one request of kind 65 means the cancelled popup sent nothing, so cancelling
        // once and then confirming does not double the removal.
        assertEquals(1, account.cloud.requests(65).size());
        assertRemovedEverywhere();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDeletePopupLeftWithBackThenConfirmedRemovesTheSensorOnce() throws Exception {
        ControllerInformationActivity screen = openCard();
        Rows.click(screen, screen.getString(R.string.deleteTheDevice));
        // Back closes the popup without deleting. Rows.frame lets the dismissal settle before the
        // check that the dialog is hidden.
        ShadowDialog.getLatestDialog().onBackPressed();
        Rows.frame();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        confirmDelete(screen, R.string.deleteNotAccessibleDeviceDescription);
        assertEquals(1, account.cloud.requests(65).size());
        assertRemovedEverywhere();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSensorNearbyIsUnpairedFromItsRelayOverBluetoothFirst() throws Exception {
        ControllerStandIn sensor = new ControllerStandIn(148, SENSOR, "Pool sensor", 0, 3);
        // The sensor names the relay as its parent, so there is a pairing for the app to undo over
        // Bluetooth.
        sensor.parentSerialNumber = GATEWAY;
        ControllerInformationActivity screen = openCard();
        // The sensor is advertised while the card is open, so the card reaches it and the popup
        // gives the plain description rather than the not-accessible one.
        FromStart.advertise(sensor, "AA:BB:CC:DD:EE:02");

        confirmDelete(screen, R.string.deleteTheDeviceDescription);
        // The empty parent serial on the advertised sensor shows that the unpairing reached the
        // sensor itself. The cloud and local removal are checked next.
        assertEquals("", sensor.parentSerialNumber);
        assertRemovedEverywhere();
    }
}
