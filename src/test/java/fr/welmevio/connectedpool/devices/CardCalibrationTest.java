/*
 * Checks that tapping "Calibrate" on a device's card opens the setup wizard that fits the device,
 * aimed at that device. Each test goes through calibrateFromTheCard. The helper seeds a relay and
 * one device in the account, signs in, opens the card with the device advertised nearby and taps
 * the row. The test then checks the class of the screen that comes next and that it has not closed
 * itself. The path field is set only inside the helper, so tearDown closes it only when a test got
 * that far.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StepByStepPoolGuardSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepPressureSensorSetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;

/** "Calibrate" on a sensor's card opens its wizard on that sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CardCalibrationTest {
    private Account account;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        account.close();
    }

    /**
     * The owner opens the device's card from the settings row; the card's scan finds the device
     * near the phone, which the card shows once opened again; the owner then taps "Calibrate".
     */
    private Activity calibrateFromTheCard(int type, String name, int row) throws Exception {
        // The same serial goes to the account's module and to the advertised controller, so the
        // card opened for the module can match the device its scan finds.
        String serial = Account.serial(type, 3);
        account.module("1000000000000001", "Relay");
        account.module(serial, name);
        path = account.signIn();
        // The device has to be reached before the tap: DeviceCardTest shows that the calibrate row
        // has no click listener while the device is away.
        Activity card = Account.cardNear(path, row, new ControllerStandIn(type, serial, name, 0, 4), "AA:BB:CC:DD:EE:33");
        FromStart.tap(card, card.getString(R.string.calibrate));
        return path.nextOver(card);
    }

    @Test
    public void thePressureAnalyzerIsCalibratedFromItsCard() throws Exception {
        Activity screen = calibrateFromTheCard(29, "Pressure", R.string.myPressureAnalyzer);
        assertTrue(screen instanceof StepByStepPressureSensorSetupActivity);
        // The pressure wizard is first awaited on its opening text, and only then checked for not
        // finishing.
        FromStart.waitFor(() -> FromStart.shows(screen, screen.getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPoolGuardIsCalibratedFromItsCard() throws Exception {
        Activity screen = calibrateFromTheCard(25, "Pool guard", R.string.myAnalyzer);
        assertTrue(screen instanceof StepByStepPoolGuardSetupActivity);
        // No text is checked for the pool guard wizard; pending work runs first so that a wizard
        // closing itself at launch would be caught.
        FromStart.idle();
        assertFalse(screen.isFinishing());
    }
}
