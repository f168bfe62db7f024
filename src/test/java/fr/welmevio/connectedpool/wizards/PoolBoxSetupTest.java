/*
 * Sets up a pool box from the settings' pool box row. After connecting, the pH probe goes through
 * a two-point calibration with sachets 7.01 and 10.01, then the LoRa test pairs the box with the
 * relay. upToTheFirstSachet is shared by both tests and stops at the dip step, so each can set the
 * probe reading before tapping Calibrate. One test checks the stored offsets and the parent
 * serial; the other drives a reading far from the solution through a warning and a faulty-probe
 * report.
 */
package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.wizards.Wizards.answerPopup;
import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StepByStepPoolBoxSetupActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Setting up a pool box over Bluetooth: pH probe calibration, then the LoRa pairing test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PoolBoxSetupTest {
    private CloudStandIn cloud;
    private String gatewaySerial;
    private ControllerStandIn poolBox;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        gatewaySerial = Wizards.serial(6, 1);
        path = Wizards.signInToSettings(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
        poolBox = new ControllerStandIn(33, Wizards.serial(33, 2), "LRPBLT", 1, 3);
        poolBox.sensorPreFeedDelay = 1;
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        cloud.close();
    }

    /** The settings' pool box row looks for one nearby; the app's scan finds it and the app opens its setup. */
    private StepByStepPoolBoxSetupActivity open() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.addALRPB));
        Activity help = path.next();
        return Wizards.chooseNearby(path, help, poolBox, "AA:BB:CC:DD:EE:02");
    }

    /** Up to the dip of the probe in the first (pH 7.01) sachet of a two-point calibration. */
    private StepByStepPoolBoxSetupActivity upToTheFirstSachet() throws Exception {
        StepByStepPoolBoxSetupActivity screen = open();
        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        shows(screen, screen.getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.extractThePhProbeFromItsHolder));
        tap(screen, screen.getString(R.string.next));
        // The two-point calibration is chosen by its combined label.
        tap(screen, screen.getString(R.string.pH) + " 7.01 - " + screen.getString(R.string.pH) + " 10.01");
        shows(screen, screen.getString(R.string.openThePhXSolutionSachet, "7.01"));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.dipTheProbeInThePhXSolutionSachet, "7.01"));
        return screen;
    }

    @Test
    public void twoPointCalibrationThenLoraTestHandOverToTheInstallation() throws Exception {
        // Reading for the 7.01 sachet; it is changed before the second sachet so that each point
        // gets its own value.
        poolBox.inputs[1].rawValue = 705;
        StepByStepPoolBoxSetupActivity screen = upToTheFirstSachet();
        tap(screen, screen.getString(R.string.calibrate));
        // Each point is confirmed in a popup before the wizard moves on.
        answerPopup(screen.getString(R.string.ok));

        poolBox.inputs[1].rawValue = 1003;
        shows(screen, screen.getString(R.string.openThePhXSolutionSachet, "10.01"));
        tap(screen, screen.getString(R.string.next));
        tap(screen, screen.getString(R.string.calibrate));
        answerPopup(screen.getString(R.string.ok));

        shows(screen, screen.getString(R.string.putThePhProbeBackIntoItsHolder));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        tap(screen, screen.getString(R.string.next));
        Wizards.loraTestHandsOverToTheInstallation(screen);
        // offsets between each solution and the probe's reading, in hundredths of pH
        assertEquals(Arrays.asList(-5, -3), poolBox.inputs[1].calibrationPoints);
        // The box's parent serial equals the relay's, which shows the LoRa test paired it.
        assertEquals(gatewaySerial, poolBox.parentSerialNumber);
    }

    @Test
    public void aReadingFarFromTheSolutionWarnsAndCalibratingAnywayReportsAFaultyProbe() throws Exception {
        // A reading of 1000, close to the 1003 the other test uses for the 10.01 sachet, makes the
        // app suspect the wrong solution at the 7.01 step.
        poolBox.inputs[1].rawValue = 1000;
        StepByStepPoolBoxSetupActivity screen = upToTheFirstSachet();
        tap(screen, screen.getString(R.string.calibrate));

        String wrongSolution = screen.getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution);
        waitFor(() -> wrongSolution.equals(latestDialogMessage()));
        // Continuing past the warning still calibrates, which leads to the faulty-probe report.
        answerPopup(screen.getString(R.string.word_continue));

        String faulty = screen.getString(R.string.calibrationErrorFaultyProbeDescription);
        waitFor(() -> faulty.equals(latestDialogMessage()));
        // By the time the faulty report shows, the large offset has already been sent to the box.
        assertEquals(Arrays.asList(-300), poolBox.inputs[1].calibrationPoints);
        answerPopup(screen.getString(R.string.done));
        // Done goes back to the dip step of the first sachet, so the calibration can be tried
        // again.
        shows(screen, screen.getString(R.string.dipTheProbeInThePhXSolutionSachet, "7.01"));
    }
}
