/*
 * Drives the pH calibration wizard end to end under Robolectric, against an in-process cloud and a
 * Bluetooth controller object. setUp seeds a user whose profile carries an agency, plus a gateway
 * and a three-input sensor in one pool. It then signs in, opens the analyzer's card twice so the
 * advertised controller is picked up, and taps calibrate to reach the wizard. The press helpers
 * walk the wizard's steps by matching each step's title. Each test sets the raw reading of input 1
 * before that walk, then checks the popups, the controller's calibration points, the cloud's
 * recorded requests and, for a faulty probe, the order e-mail.
 */
package fr.welmevio.connectedpool.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.SensorCalibrationActivity;
import fr.welmevio.connectedpool.com.ble.BLDFU;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/**
 * Calibrating the pH probe of a pool sensor, from the sensor's card in the settings; a
 * faulty probe is reordered from the agency and the wizard goes on without calibrating it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PhCalibrationTest {
    private CloudStandIn cloud;
    /**
     * Platform id of the sensor module, used to check which input a calibration report names.
     */
    private String sensorId;
    /**
     * Controller the phone reaches over Bluetooth; tests set its input readings before calibrating
     * and read back the points written to it.
     */
    private ControllerStandIn sensor;
    private FromStart path;
    private SensorCalibrationActivity screen;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        // The agency object supplies the recipient of the order e-mail, and the first and last
        // names must show up in that e-mail's body.
        String userId = cloud.addUser(PoolRig.EMAIL, PoolRig.PASSWORD, new JSONObject().put("firstName", "Ann").put("lastName", "Smith")
                .put("agency", new JSONObject().put("name", "Pool shop").put("email", "shop@example.com").put("country", "FR")));
        // Type 148 here must equal the type and serial given to the controller below, so that the
        // device the app finds by scan matches the module held by the cloud.
        String serial = PoolRig.serial(148, 1);
        String gatewayId = cloud.addModule(userId, new JSONObject().put("serialNumber", PoolRig.serial(9, 1)).put("name", "Gateway")
                .put("outputs", new JSONArray()).put("metadata", new JSONObject()));
        // Input index 1 converts with x/100, so a raw reading of 703 is shown as 7.03; the tests
        // calibrate that input.
        sensorId = cloud.addModule(userId, new JSONObject().put("serialNumber", serial).put("name", "Analyzer")
                .put("outputs", new JSONArray()).put("metadata", new JSONObject())
                .put("inputs", new JSONArray()
                        .put(PoolRig.input(5, "x/10", "x*10", null, 0))
                        .put(PoolRig.input(6, "x/100", "x*100", null, 0))
                        .put(PoolRig.input(7, "x", "x", null, 0))));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool")
                .put("modules", new JSONArray().put(new JSONObject().put("id", gatewayId)).put(new JSONObject().put("id", sensorId))));
        sensor = new ControllerStandIn(148, serial, "Analyzer", 0, 3);
        sensor.batteryVoltage = 52;
        // up to date: the app offers no firmware update before calibrating
        sensor.software = BLDFU.donneVersions(RuntimeEnvironment.getApplication(), 148, RuntimeEnvironment.getApplication().getPackageName());
        sensor.sensorPreFeedDelay = 2;

        // The owner opens the analyzer's card in the settings: its scan finds the analyzer near the
        // phone, which the card shows once opened again; the owner then calibrates.
        path = FromStart.signIn(PoolRig.EMAIL, PoolRig.PASSWORD);
        path.tab(R.id.item_settings);
        FromStart.tap(path.home, path.home.getString(R.string.myAnalyzer));
        // path.next() returns the card screen the tap opened.
        Activity card = path.next();
        FromStart.advertise(sensor, "AA:BB:CC:DD:EE:03");
        card.onBackPressed();
        FromStart.tap(path.home, path.home.getString(R.string.myAnalyzer));
        card = path.next();
        FromStart.tap(card, card.getString(R.string.calibrate));
        // The wizard opens over the card, which stays beneath it.
        screen = path.nextOver(card);
    }

    @After
    public void tearDown() {
        // The app side is closed before the cloud, the same order PoolRig.close uses.
        path.close();
        cloud.close();
    }

    /**
     * The current step's title, used by press and the waits to tell which step the wizard shows.
     */
    private String title() {
        return ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString();
    }

    /** Waits for the step showing this title, then presses the main button. */
    private void press(String stepTitle) throws Exception {
        // A step can show before its button is enabled, so both are awaited; runUntil advances the
        // main looper 100 ms at a time and fails after 3000 rounds.
        PoolRig.runUntil(() -> title().equals(stepTitle) && screen.findViewById(R.id.button).isEnabled());
        screen.findViewById(R.id.button).performClick();
    }

    /** Opens the probe and starts a one-point calibration in the 7.01 solution. */
    private void calibrateAt701() throws Exception {
        // The titles must come in the wizard's order; one out of order makes runUntil time out.
        press(screen.getString(R.string.screwTheCoverOfTheFloatingAnalyzer));
        press(screen.getString(R.string.keepYourDeviceCloseToTheFloatingAnalyzer));
        press(screen.getString(R.string.unclipTheBottomOfTheFloatingAnalyzer));
        press(screen.getString(R.string.unscrewTheCapFromTheProbe));
        // This step is answered by a row's own button, not the main button, so only its title is
        // awaited.
        PoolRig.runUntil(() -> title().equals(screen.getString(R.string.whatTypeOfCalibrationDoYouWantToPerform)));
        PoolRig.row(screen, "pH 7.01").findViewById(R.id.button).performClick();
        press(screen.getString(R.string.emptyTheCap));
        press(screen.getString(R.string.putSomePhXSolutionInTheCap, "7.01"));
        // The title of this step is two strings joined by a newline.
        press(screen.getString(R.string.screwTheCapOnTheProbe) + "\n" + screen.getString(R.string.makeSureThereAreNoAirBubbles));
    }

    /** The probe back in its place, the analyzer closed and in the pool: the wizard ends. */
    private void putBackInThePool() throws Exception {
        press(screen.getString(R.string.unscrewTheCapFromTheProbe));
        press(screen.getString(R.string.checkThatTheWhiteFixingNutIsFullyTightened));
        press(screen.getString(R.string.clipTheBottomOfTheFloatingAnalyzer));
        press(screen.getString(R.string.placeTheFloatingAnalyzerInThePool));
        press(screen.getString(R.string.congratulations));
        // After the last step the wizard finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aOnePointCalibrationAt701IsSentToTheProbeAndReported() throws Exception {
        // Read through x/100 as 7.03, close to the 7.01 solution, so no wrong-solution warning is
        // expected.
        sensor.inputs[1].rawValue = 703;
        calibrateAt701();

        PoolRig.runUntil(() -> PoolRig.popupShows(screen.getString(R.string.inputCalibratedSuccessfully)));
        // Exactly one point, with the value the test expects, is written to input 1.
        assertEquals(List.of(-3), sensor.inputs[1].calibrationPoints);
        PoolRig.runUntil(() -> cloud.lastRequest(21) != null);
        // The report must name the platform id of input 1, tying it to the calibrated input.
        assertEquals(cloud.module(sensorId).getJSONArray("inputs").getJSONObject(1).getString("id"), cloud.lastRequest(21).body.getString("id"));
        // The popup has to be dismissed before the put-back steps can be pressed.
        PoolRig.pressOk();

        putBackInThePool();
    }

    @Test
    public void aFaultyProbeIsRefusedReorderedFromTheAgencyAndTheAnalyzerPutBack() throws Exception {
        // an e-mail app is installed
        ResolveInfo mail = new ResolveInfo();
        // Registering an activity for ACTION_SENDTO with a mailto URI lets the app resolve an
        // e-mail app and start the order.
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        // 5.4 in a 7.01 solution: the user is warned, goes on, and the probe's offset is too large
        sensor.inputs[1].rawValue = 540;
        // The raw 540 reads as 5.40 through x/100, far from 7.01.
        calibrateAt701();
        PoolRig.runUntil(() -> PoolRig.popupShows(screen.getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution)));
        // Going on past the warning is what leads to the faulty-probe popup.
        PoolRig.pressOk();
        PoolRig.runUntil(() -> PoolRig.popupShows(screen.getString(R.string.calibrationErrorFaultyProbeDescription)));
        // Nothing reaches the probe and no report reaches the cloud once the probe is refused.
        assertTrue(sensor.inputs[1].calibrationPoints.isEmpty());
        assertTrue(cloud.requests(21).isEmpty());

        FromStart.answerPopup(screen.getString(R.string.orderProduct));
        // The order is started for a result, which the test feeds back below.
        Intent order = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, order.getAction());
        // The recipient is the agency e-mail from setUp.
        assertArrayEquals(new String[]{"shop@example.com"}, order.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(screen.getString(R.string.orderProduct) + " " + screen.getString(R.string.pHProbe), order.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(order.getStringExtra(Intent.EXTRA_TEXT).contains("Ann Smith"));
        // back from the e-mail app, the calibration is over: the probe is put back uncalibrated
        shadowOf(screen).receiveResult(order, Activity.RESULT_OK, null);
        putBackInThePool();
        // Even after the wizard ends the probe holds no calibration point.
        assertTrue(sensor.inputs[1].calibrationPoints.isEmpty());
    }
}
