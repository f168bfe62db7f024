/*
 * Drives the sensor card's wintering and back-into-operation flows from sign-in, then checks what
 * reached the cloud and what the app now holds. Each test gives the account a relay and a sensor,
 * with the sensor's winteringState chosen by signIn, and signs in. fromCard then opens the
 * sensor's card, taps one of its rows and checks which screen comes over the card. The test clicks
 * through that screen's steps. Results are read from three places: the cloud's last request under
 * 7, the cloud's copy of the module, and the product's general data kept by the app.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.SensorCalibrationActivity;
import fr.welmevio.connectedpool.activities.StepByStepBackIntoOperationActivity;
import fr.welmevio.connectedpool.activities.StepByStepWinteringActivity;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Wintering a pool sensor, and putting it back into operation, from the sensor's card in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class WinteringTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    /**
     * Built fresh before each test and closed after it, so no module or request carries over from
     * one test to the next.
     */
    private Account account;
    private String sensorId;
    /**
     * Only signIn sets this, so a test that fails before signing in leaves it null; tearDown
     * checks for that.
     */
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

    private void signIn(boolean wintered) throws Exception {
        account.module(GATEWAY, "Relay");
        // A wintered sensor starts with the "full" wintering type; any other sensor gets JSON
        // null, so it has no type at all. The id the cloud returns is what later request bodies
        // must name.
        sensorId = account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.3.1")
                .put("winteringState", wintered).put("winteringType", wintered ? "full" : JSONObject.NULL));
        // Sign-in comes after both modules are on the cloud, so the app loads them with the rest
        // of the account.
        path = account.signIn();
    }

    /** The sensor's card, then the screen that its wintering row starts. */
    private <T extends android.app.Activity> T fromCard(String row, Class<T> screenClass) throws Exception {
        ControllerInformationActivity card = Account.card(path, R.string.myAnalyzer);
        // The row argument picks the label: "wintering" taps the wintering row, and any other
        // value taps the put-back-into-operation row (the tests pass "back").
        FromStart.tap(card, card.getString(row.equals("wintering") ? R.string.wintering : R.string.putBackIntoOperation));
        // The class check fails if the tap opened some other screen. The isFinishing check fails
        // if the screen closed itself at once.
        android.app.Activity screen = path.nextOver(card);
        assertEquals(screenClass, screen.getClass());
        assertFalse(screen.isFinishing());
        return screenClass.cast(screen);
    }

    private static void press(android.app.Activity screen, int text) throws Exception {
        Rows.click(screen, screen.getString(text));
    }

    @Test
    public void theFullWinteringGuidesTheUserThenRecordsTheSensorAsWintered() throws Exception {
        signIn(false);
        StepByStepWinteringActivity screen = fromCard("wintering", StepByStepWinteringActivity.class);
        // Answering yes at the first step takes the full wintering, which is why the request
        // checked below carries "full".
        Rows.click(screen, screen.getString(R.string.yes));
        // the user follows the steps until the last one, which winters the sensor
        String winter = screen.getString(R.string.iWinterMyX, Product.getDisplayName(148));
        // The loop is capped at 20 steps, so a flow that never shows the final button ends instead
        // of pressing Next forever. Each round lets a frame run before looking for the button.
        for (int i = 0; i < 20; i++) {
            Rows.frame();
            if (Rows.label(screen.getWindow().getDecorView(), winter) != null) break;
            press(screen, R.string.next);
        }
        Rows.click(screen, winter);
        // The request goes out in the background, so the test waits for it to be recorded before
        // reading its body.
        Rows.await(() -> account.cloud.lastRequest(7) != null);
        JSONObject sent = account.cloud.lastRequest(7).body;
        // The body names the module by its cloud id, not by its serial number.
        assertEquals(sensorId, sent.getString("module"));
        assertTrue(sent.getBoolean("winteringState"));
        assertEquals("full", sent.getString("winteringType"));

        press(screen, R.string.done);
        Rows.await(screen::isFinishing);
        // The state is checked twice after Done: once in the app's own product data and once in
        // the cloud's copy of the module.
        assertTrue(Account.product(SENSOR).generalData.isWintered());
        assertTrue(account.cloud.module(sensorId).getBoolean("winteringState"));
    }

    @Test
    public void decliningWinteringAndConfirmingRecordsItAsIgnored() throws Exception {
        signIn(false);
        StepByStepWinteringActivity screen = fromCard("wintering", StepByStepWinteringActivity.class);
        // Declining and then ignoring still sends a request. Only its wintering type is checked
        // here.
        Rows.click(screen, screen.getString(R.string.no));
        Rows.click(screen, screen.getString(R.string.ignore));
        Rows.await(() -> account.cloud.lastRequest(7) != null);
        assertEquals("ignored", account.cloud.lastRequest(7).body.getString("winteringType"));
        press(screen, R.string.done);
        Rows.await(screen::isFinishing);
    }

    @Test
    public void aWinteredSensorIsPutBackIntoOperationAndCalibratedLater() throws Exception {
        signIn(true);
        StepByStepBackIntoOperationActivity screen = fromCard("back", StepByStepBackIntoOperationActivity.class);
        // Calibrating later, then confirming, ends on a dialog. The sensor must then read as not
        // wintered in the request, on the cloud and in the app.
        Rows.click(screen, screen.getString(R.string.calibrateLater));
        Rows.click(screen, screen.getString(R.string.ok));
        Rows.waitForDialog(screen.getString(R.string.yourXIsBackIntoOperation, Product.getDisplayName(148)));
        assertFalse(account.cloud.lastRequest(7).body.getBoolean("winteringState"));
        assertFalse(account.cloud.module(sensorId).getBoolean("winteringState"));
        assertFalse(Account.product(SENSOR).generalData.isWintered());
    }

    @Test
    public void choosingToCalibrateNowOpensTheCalibrationInBackIntoOperationMode() throws Exception {
        signIn(true);
        StepByStepBackIntoOperationActivity screen = fromCard("back", StepByStepBackIntoOperationActivity.class);
        Rows.click(screen, screen.getString(R.string.yes));
        Intent calibration = shadowOf(screen).getNextStartedActivity();
        // getIntExtra defaults to 0 here, so the expected 1 can only come from an extra the
        // back-into-operation screen put on the intent.
        assertEquals(SensorCalibrationActivity.class.getName(), calibration.getComponent().getClassName());
        assertTrue(calibration.getBooleanExtra("backIntoOperation", false));
        assertEquals(1, calibration.getIntExtra("inputIndex", 0));
        // nothing is recorded before the calibration
        assertEquals(null, account.cloud.lastRequest(7));
    }
}
