/*
 * Checks a sensor's information card opened from its settings row: which texts it shows, and which
 * action rows take taps. setUp seeds a relay and a sensor with a software version and a battery
 * voltage of 49, then signs in. The second test opens the card twice. The sensor is advertised
 * while the first card is open, and only the card opened after that is expected to reach it.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;

/** A device's information card, from the device's row of the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DeviceCardTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private Account account;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        account.module(GATEWAY, "Relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.3.1").put("batteryVoltage", 49));
        path = account.signIn();
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        account.close();
    }

    @Test
    public void showsTheSensorsNameBatteryAndActions() throws Exception {
        // The texts are awaited one after another, so their order on screen is not checked. "60%"
        // is the percentage the card derives from the seeded voltage of 49.
        ControllerInformationActivity screen = Account.card(path, R.string.myAnalyzer);
        // 49 (tenths of volt) is the fourth step of the sensor's battery scale
        for (String text : new String[]{screen.getString(R.string.myAnalyzer), Account.product(SENSOR).getDefaultName(), "60%",
                screen.getString(R.string.calibrate), screen.getString(R.string.softwareUpdate), screen.getString(R.string.remoteAccess),
                screen.getString(R.string.wintering), screen.getString(R.string.deleteTheDevice)})
            Rows.waitForText(screen, text);
    }

    @Test
    public void deviceActionsOnlyWorkWhileTheDeviceIsReachedOverBluetooth() throws Exception {
        ControllerInformationActivity away = Account.card(path, R.string.myAnalyzer);
        // While the sensor is out of reach, the calibrate and update rows have no click listener
        // at all, which is more than just looking disabled.
        assertFalse(Rows.row(away, away.getString(R.string.calibrate)).hasOnClickListeners());
        assertFalse(Rows.row(away, away.getString(R.string.softwareUpdate)).hasOnClickListeners());
        // wintering and delete do not need the device
        assertTrue(Rows.row(away, away.getString(R.string.wintering)).hasOnClickListeners());
        // Wintering and delete keep their listeners even while the sensor is away.
        assertTrue(Rows.row(away, away.getString(R.string.deleteTheDevice)).hasOnClickListeners());

        // the card's scan finds the sensor near the phone; opened again, the card reaches it
        FromStart.advertise(new ControllerStandIn(148, SENSOR, "Pool sensor", 0, 3), "AA:BB:CC:DD:EE:02");
        // path.back closes the away card, so that Account.card opens a fresh card and that card
        // sees the sensor the first card's scan found.
        path.back(away);
        ControllerInformationActivity near = Account.card(path, R.string.myAnalyzer);
        assertTrue(Rows.row(near, near.getString(R.string.calibrate)).hasOnClickListeners());
        assertTrue(Rows.row(near, near.getString(R.string.softwareUpdate)).hasOnClickListeners());
    }
}
