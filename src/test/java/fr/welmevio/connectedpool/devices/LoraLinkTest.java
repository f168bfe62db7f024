/*
 * Checks the remote access screen reached from a sensor's card. The link test reports a connection
 * when the sensor's parent is the pool's relay, reports no connection when it names another relay,
 * and unpairing clears the parent on the sensor and in the app. setUp seeds a relay named Garden
 * relay and the sensor, signs in and builds the advertised sensor. Each test sets the sensor's
 * parent, or its count of busy answers, before openRemoteAccess opens the card with the sensor
 * nearby.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.widget.TextView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.LoraSignalStrengthTestActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;

/** Testing the LoRa link of a sensor to its relay, and unpairing it, from the sensor's card in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LoraLinkTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private Account account;
    private ControllerStandIn sensor;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        account.module(GATEWAY, "Garden relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.3.1"));
        path = account.signIn();
        sensor = new ControllerStandIn(148, SENSOR, "Pool sensor", 0, 3);
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        account.close();
    }

    /** The sensor's card, the sensor near the phone, then its "remote access" row. */
    private LoraSignalStrengthTestActivity openRemoteAccess() throws Exception {
        ControllerInformationActivity card = Account.cardNear(path, R.string.myAnalyzer, sensor, "AA:BB:CC:DD:EE:02");
        FromStart.tap(card, card.getString(R.string.remoteAccess));
        LoraSignalStrengthTestActivity screen = path.nextOver(card);
        // The info text names the relay by the module name seeded in setUp, which shows that the
        // screen found the right relay.
        assertEquals(screen.getString(R.string.yourDeviceIsAssociatedWith, "Garden relay"),
                ((TextView) screen.findViewById(R.id.infoTextView)).getText().toString());
        return screen;
    }

    @Test
    public void aSensorThatHearsItsRelayIsShownConnected() throws Exception {
        sensor.parentSerialNumber = GATEWAY;
        LoraSignalStrengthTestActivity screen = openRemoteAccess();
        screen.findViewById(R.id.testButtonBackground).performClick();
        TextView result = screen.findViewById(R.id.testResultTextView);
        // Once the result text reads connected, both the sensor and the app's product must still
        // name the relay as their parent.
        Rows.await(() -> screen.getString(R.string.connectionEstablished).equals(result.getText().toString()));
        assertEquals(GATEWAY, sensor.parentSerialNumber);
        assertEquals(GATEWAY, Account.product(SENSOR).generalData.getParentSN());
    }

    @Test
    public void aSensorPairedWithAnotherRelayIsShownUnreachable() throws Exception {
        // This parent serial is not one of the account's modules.
        sensor.parentSerialNumber = "1000000000000009";
        LoraSignalStrengthTestActivity screen = openRemoteAccess();
        screen.findViewById(R.id.testButtonBackground).performClick();
        // the test button comes back once the test is over
        Rows.waitAdvancing(() -> screen.findViewById(R.id.testButtonBackground).isEnabled());
        assertEquals(screen.getString(R.string.noConnectionEstablished), ((TextView) screen.findViewById(R.id.testResultTextView)).getText().toString());
        // A failed test leaves the sensor's parent unchanged.
        assertEquals("1000000000000009", sensor.parentSerialNumber);
    }

    @Test
    public void unpairingClearsTheSensorsRelayEvenWhenItsRadioIsBusyAtFirst() throws Exception {
        sensor.parentSerialNumber = GATEWAY;
        // The sensor first answers that its radio is busy, once, so unpairing has to get past that
        // answer to succeed.
        sensor.radioBusyAnswers = 1;
        LoraSignalStrengthTestActivity screen = openRemoteAccess();
        screen.findViewById(R.id.unpairTextView).performClick();
        // The screen closes itself once unpairing is done. After that the parent is empty both on
        // the sensor and on the app's product.
        Rows.await(screen::isFinishing);
        assertEquals("", sensor.parentSerialNumber);
        assertTrue(Account.product(SENSOR).generalData.getParentSN().isEmpty());
    }
}
