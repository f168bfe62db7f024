/*
 * Checks two kinds of device rows on the settings screen, signed in with a single relay module on
 * the account. The relay row opens a ControllerInformationActivity carrying the relay's serial. An
 * add row opens HelpBlActivity with the device types it looks for. Once a matching device
 * advertises nearby in install mode and is picked, the setup reaches the pressure sensor wizard.
 * Each test gets a fresh account and signed-in path, closed in reverse order.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StepByStepPressureSensorSetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.ble.ControllerStandIn;

/** The pool's device rows of the settings, from sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsDevicesTest {
    /**
     * Serial of the account's only module; the card must receive it as its "deviceSerialNumber"
     * extra.
     */
    private static final String GATEWAY = "1000000000000001";
    private Account account;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        account.module(GATEWAY, "Relay");
        path = account.signIn();
    }

    @After
    public void tearDown() {
        path.close();
        account.close();
    }

    @Test
    public void theRelayRowOpensItsCard() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.myRelay));

        Activity card = path.next();
        assertTrue(card instanceof ControllerInformationActivity);
        assertEquals(GATEWAY, card.getIntent().getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void anAddRowLooksForItsDeviceTypesAndStartsTheSetupOfTheOneFound() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.addPressureAnalyzer));

        HelpBlActivity help = path.next();
        // The types travel as an integer list extra; the analyzer built next uses the first of
        // them so the scan can match it.
        assertEquals(Arrays.asList(29, 30), help.getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
        ControllerStandIn analyzer = new ControllerStandIn(29, Account.serial(29, 2), "LRPR", 0, 2);
        // Set before advertising, so the device is in install mode when the scan lists it.
        analyzer.installMode = true;
        FromStart.advertise(analyzer, "AA:BB:CC:DD:EE:29");
        FromStart.pickNearby(help);
        // the relay is out of reach of the cloud here: the user goes on without the LoRa test
        FromStart.answerPopup(help.getString(R.string.ignore));

        // Only the type of the next activity is checked, not the wizard's steps.
        assertTrue(path.next() instanceof StepByStepPressureSensorSetupActivity);
    }
}
