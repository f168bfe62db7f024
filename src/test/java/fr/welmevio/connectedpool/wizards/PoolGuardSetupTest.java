/*
 * Sets up pool sensors from the install hub's pool sensor category. openAndConnect connects and
 * stops at the pH calibration choice; toTheSensorQuestion skips the calibration to reach the
 * question about input IN1. The LRPG2 test picks the pressure sensor, measures the reference and
 * pairs with the relay, and the LRPG test is offered no pressure sensor and takes a flow switch.
 * The third test calibrates with a reading far from the solution and expects the probe's
 * calibration erased. Each test builds its own sensor with its own serial and Bluetooth address.
 */
package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.wizards.Wizards.answerPopup;
import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.viewWithText;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepPoolGuardSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Setting up a pool sensor (PoolGuard): probes, sensor on IN1, pressure reference, LoRa test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PoolGuardSetupTest {
    private CloudStandIn cloud;
    private String gatewaySerial;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        gatewaySerial = Wizards.serial(6, 1);
        path = Wizards.signInToSettings(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        cloud.close();
    }

    /** The install hub's pool sensor looks for one nearby; the app's scan finds it; its setup opens, then connects. */
    private StepByStepPoolGuardSetupActivity openAndConnect(ControllerStandIn sensor, String address) throws Exception {
        StartSetupActivity hub = path.installHub();
        FromStart.tap(hub, Product.ProductCategory.lrpg.getDisplayName());
        Activity help = path.next();
        StepByStepPoolGuardSetupActivity screen = Wizards.chooseNearby(path, help, sensor, address);
        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        shows(screen, screen.getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.extractThePhProbeFromItsHolder));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.whatTypeOfCalibrationDoYouWantToPerform));
        return screen;
    }

    private static void toTheSensorQuestion(StepByStepPoolGuardSetupActivity screen) throws Exception {
        tap(screen, screen.getString(R.string.ignore));
        shows(screen, screen.getString(R.string.putThePhProbeBackIntoItsHolder));
        tap(screen, screen.getString(R.string.next));
        // The input is asked about as "1 (IN1)", but the tests find it at index 3 in both the
        // device's inputs and the app's product inputs.
        shows(screen, screen.getString(R.string.whichSensorDoYouWantToConnectToInputX, "1 (IN1)"));
    }

    @Test
    public void pressureSensorReferenceIsMeasuredThenTheSensorPairsWithTheGateway() throws Exception {
        ControllerStandIn sensor = new ControllerStandIn(47, Wizards.serial(47, 4), "LRPG2", 0, 4);
        sensor.sensorPreFeedDelay = 1;
        StepByStepPoolGuardSetupActivity screen = openAndConnect(sensor, "AA:BB:CC:DD:EE:04");
        Product product = DataManager.getInstance().getDevice(sensor.serialNumber);
        toTheSensorQuestion(screen);
        tap(screen, screen.getString(R.string.pressureSensor));

        shows(screen, screen.getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue));
        // The pressure sensor type is written to the device's input 3 before the reference steps
        // start.
        assertEquals(Input.SensorType.pressureSensor.getIntValue(), sensor.inputs[3].config.getInt("type"));
        tap(screen, screen.getString(R.string.next));
        // Answering no adds a backwash step before the suction valve check.
        tap(screen, screen.getString(R.string.no));
        shows(screen, screen.getString(R.string.performAFilterBackwashThenPressNext));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.checkThatTheSuctionValveIsOpened));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.openTheDischargeValve));
        // Set before each Next: 600 becomes the static pressure, 1000 (valve closed) the maximal
        // and 800 the nominal, as the checks below expect.
        sensor.inputs[3].rawValue = 600;
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.closeTheDischargeValve));
        sensor.inputs[3].rawValue = 1000;
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.openTheDischargeValve));
        sensor.inputs[3].rawValue = 800;
        tap(screen, screen.getString(R.string.next));

        // Pairing follows directly after the pressure steps, with no further questions.
        Wizards.loraTestHandsOverToTheInstallation(screen);
        assertEquals(gatewaySerial, sensor.parentSerialNumber);
        Input pressureInput = product.inputsData.mInputs[3];
        JSONObject pressure = pressureInput.getPoolPressureAlertsVariablesJson();
        assertEquals(pressureInput.getCalculatedValue(600), pressure.getDouble("staticPressure"), 1e-9);
        assertEquals(pressureInput.getCalculatedValue(1000), pressure.getDouble("maximalPressure"), 1e-9);
        assertEquals(pressureInput.getCalculatedValue(800), pressure.getDouble("nominalPressure"), 1e-9);
    }

    @Test
    public void theFirstPoolGuardTakesOnlyAFlowSwitchOnIn1() throws Exception {
        ControllerStandIn sensor = new ControllerStandIn(25, Wizards.serial(25, 5), "LRPG", 0, 4);
        StepByStepPoolGuardSetupActivity screen = openAndConnect(sensor, "AA:BB:CC:DD:EE:05");
        Product product = DataManager.getInstance().getDevice(sensor.serialNumber);
        toTheSensorQuestion(screen);
        // The plain LRPG is offered None for IN1 but no pressure sensor.
        assertTrue(viewWithText(screen, screen.getString(R.string.none)) != null);
        assertNull(viewWithText(screen, screen.getString(R.string.pressureSensor)));

        tap(screen, screen.getString(R.string.flowSwitch));
        shows(screen, screen.getString(R.string.haveYouInstalledTheProvidedSensor));
        // Confirming the provided sensor skips any pressure reference and goes on to restarting
        // the filtration.
        tap(screen, screen.getString(R.string.yes));
        shows(screen, screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        // The flow switch is stored as normally open both on the device and in the app's product.
        assertEquals(Input.SensorType.flowswitch_NO.getIntValue(), sensor.inputs[3].config.getInt("type"));
        assertEquals(Input.SensorType.flowswitch_NO, product.inputsData.mInputs[3].getType());
    }

    @Test
    public void aProbeCalibratedTooFarOffIsReportedFaultyAndItsCalibrationErased() throws Exception {
        ControllerStandIn sensor = new ControllerStandIn(47, Wizards.serial(47, 6), "LRPG2", 0, 4);
        sensor.sensorPreFeedDelay = 1;
        // A pH reading of 1000 at the 7.01 sachet first sets off the wrong-solution warning.
        sensor.inputs[1].rawValue = 1000;
        StepByStepPoolGuardSetupActivity screen = openAndConnect(sensor, "AA:BB:CC:DD:EE:06");
        tap(screen, screen.getString(R.string.pH) + " 7.01 - " + screen.getString(R.string.pH) + " 10.01");
        shows(screen, screen.getString(R.string.openThePhXSolutionSachet, "7.01"));
        tap(screen, screen.getString(R.string.next));
        tap(screen, screen.getString(R.string.calibrate));

        String wrongSolution = screen.getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution);
        waitFor(() -> wrongSolution.equals(latestDialogMessage()));
        // Continuing anyway still calibrates, which leads to the faulty-probe report.
        answerPopup(screen.getString(R.string.word_continue));

        String faulty = screen.getString(R.string.calibrationErrorFaultyProbeDescription);
        waitFor(() -> faulty.equals(latestDialogMessage()));
        // By the time the faulty message shows, this sensor's calibration points are empty,
        // whereas the pool box test finds its offset still stored.
        assertTrue(sensor.inputs[1].calibrationPoints.isEmpty());
    }
}
