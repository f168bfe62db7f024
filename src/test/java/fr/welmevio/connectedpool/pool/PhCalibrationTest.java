package fr.welmevio.connectedpool.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;


import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.SensorCalibrationActivity;
import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ble.ControllerStandIn;

/** Job 63: calibrating the pH probe of a pool sensor in SensorCalibrationActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhCalibrationTest {
    private PoolRig rig;
    private String sensorId;
    private ControllerStandIn sensor;
    private SensorCalibrationActivity screen;

    @Before
    public void setUp() throws Exception {
        rig = new PoolRig();
        String serial = PoolRig.serial(148, 1);
        rig.addModule(new JSONObject().put("serialNumber", PoolRig.serial(9, 1)).put("name", "Gateway"));
        sensorId = rig.addModule(new JSONObject().put("serialNumber", serial).put("name", "Analyzer")
                .put("inputs", new JSONArray()
                        .put(PoolRig.input(5, "x/10", "x*10", null, 0))
                        .put(PoolRig.input(6, "x/100", "x*100", null, 0))
                        .put(PoolRig.input(7, "x", "x", null, 0))));
        rig.signIn(new JSONObject().put("name", "Backyard pool"));
        sensor = new ControllerStandIn(148, serial, "Analyzer", 0, 3);
        sensor.batteryVoltage = 52;
        // up to date: the app offers no firmware update before calibrating
        sensor.software = BLDFU.donneVersions(RuntimeEnvironment.getApplication(), 148, RuntimeEnvironment.getApplication().getPackageName());
        sensor.sensorPreFeedDelay = 2;
        Product product = PoolRig.device(serial);
        PoolRig.inBluetoothRange(product, sensor, "AA:BB:CC:DD:EE:03");
        // as the maintenance screens start it for a pool sensor
        screen = rig.open(SensorCalibrationActivity.class, new Intent().putExtra("deviceSerialNumber", serial)
                .putExtra("inputIndex", 1).putExtra("fromInstallation", false));
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString();
    }

    /** Waits for the step showing this title, then presses the main button. */
    private void press(String stepTitle) throws Exception {
        PoolRig.runUntil(() -> title().equals(stepTitle) && screen.findViewById(R.id.button).isEnabled());
        screen.findViewById(R.id.button).performClick();
    }


    @Test
    public void aOnePointCalibrationAt701IsSentToTheProbeAndReported() throws Exception {
        sensor.inputs[1].rawValue = 703;
        press(screen.getString(R.string.screwTheCoverOfTheFloatingAnalyzer));
        press(screen.getString(R.string.keepYourDeviceCloseToTheFloatingAnalyzer));
        press(screen.getString(R.string.unclipTheBottomOfTheFloatingAnalyzer));
        press(screen.getString(R.string.unscrewTheCapFromTheProbe));
        PoolRig.runUntil(() -> title().equals(screen.getString(R.string.whatTypeOfCalibrationDoYouWantToPerform)));
        PoolRig.row(screen, "pH 7.01").findViewById(R.id.button).performClick();
        press(screen.getString(R.string.emptyTheCap));
        press(screen.getString(R.string.putSomePhXSolutionInTheCap, "7.01"));
        press(screen.getString(R.string.screwTheCapOnTheProbe) + "\n" + screen.getString(R.string.makeSureThereAreNoAirBubbles));

        PoolRig.runUntil(() -> PoolRig.popupShows(screen.getString(R.string.inputCalibratedSuccessfully)));
        assertEquals(List.of(-3), sensor.inputs[1].calibrationPoints);
        PoolRig.runUntil(() -> rig.cloud.lastRequest(21) != null);
        assertEquals(rig.inputId(sensorId, 1), rig.cloud.lastRequest(21).body.getString("id"));
        PoolRig.pressOk();

        press(screen.getString(R.string.unscrewTheCapFromTheProbe));
        press(screen.getString(R.string.checkThatTheWhiteFixingNutIsFullyTightened));
        press(screen.getString(R.string.clipTheBottomOfTheFloatingAnalyzer));
        press(screen.getString(R.string.placeTheFloatingAnalyzerInThePool));
        press(screen.getString(R.string.congratulations));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aProbeFarFromTheSolutionIsWarnedAndAFaultyOneRefused() throws Exception {
        // 5.4 in a 7.01 solution: the user is warned, goes on, and the probe's offset is too large
        sensor.inputs[1].rawValue = 540;
        press(screen.getString(R.string.screwTheCoverOfTheFloatingAnalyzer));
        press(screen.getString(R.string.keepYourDeviceCloseToTheFloatingAnalyzer));
        press(screen.getString(R.string.unclipTheBottomOfTheFloatingAnalyzer));
        press(screen.getString(R.string.unscrewTheCapFromTheProbe));
        PoolRig.runUntil(() -> title().equals(screen.getString(R.string.whatTypeOfCalibrationDoYouWantToPerform)));
        PoolRig.row(screen, "pH 7.01").findViewById(R.id.button).performClick();
        press(screen.getString(R.string.emptyTheCap));
        press(screen.getString(R.string.putSomePhXSolutionInTheCap, "7.01"));
        press(screen.getString(R.string.screwTheCapOnTheProbe) + "\n" + screen.getString(R.string.makeSureThereAreNoAirBubbles));

        PoolRig.runUntil(() -> PoolRig.popupShows(screen.getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution)));
        PoolRig.pressOk();
        PoolRig.runUntil(() -> PoolRig.popupShows(screen.getString(R.string.calibrationErrorFaultyProbeDescription)));
        assertTrue(sensor.inputs[1].calibrationPoints.isEmpty());
        assertTrue(rig.cloud.requests(21).isEmpty());
    }
}
