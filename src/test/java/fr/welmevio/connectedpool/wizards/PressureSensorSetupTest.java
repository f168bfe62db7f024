package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepPressureSensorSetupActivity;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Job 34: calibrating a pressure analyzer: the filter's reference pressures, then the LoRa test. */
@RunWith(RobolectricTestRunner.class)
public class PressureSensorSetupTest {
    private CloudStandIn cloud;
    private String gatewaySerial;
    private ControllerStandIn analyzer;
    private Product product;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        gatewaySerial = Wizards.serial(6, 1);
    }

    @After
    public void tearDown() {
        Wizards.disconnect();
        cloud.close();
    }

    /** Opened with the extras its callers give, for an analyzer already holding these pressures. */
    private StepByStepPressureSensorSetupActivity open(String filteringType, boolean fromInstallation, JSONObject pressures) throws Exception {
        Wizards.signInWithPool(cloud, new JSONObject().put("name", "Pool").put("filteringType", filteringType), Wizards.module(gatewaySerial));
        analyzer = new ControllerStandIn(29, Wizards.serial(29, 7), "LRPR", 0, 1);
        analyzer.sensorPreFeedDelay = 1;
        product = Wizards.nearbyProduct(analyzer, "AA:BB:CC:DD:EE:07");
        product.inputsData.mInputs[0].setPoolPressureAlertsVariablesJson(pressures);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StepByStepPressureSensorSetupActivity.class)
                .putExtra("inputIndex", 0)
                .putExtra("fromInstallation", fromInstallation)
                .putExtra("deviceSerialNumber", product.manufacturerData.getSN());
        return Robolectric.buildActivity(StepByStepPressureSensorSetupActivity.class, intent).setup().get();
    }

    @Test
    public void aSandFilterGetsItsThreePressuresThenTheAnalyzerPairsWithTheGateway() throws Exception {
        StepByStepPressureSensorSetupActivity screen = open("sand", true, new JSONObject());
        tap(screen, screen.getString(R.string.yes));
        shows(screen, screen.getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue));
        tap(screen, screen.getString(R.string.next));
        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        // the pressure sensor setup is written to the analyzer before the readings
        shows(screen, screen.getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess));
        assertEquals(Input.SensorType.pressureSensor.getIntValue(), analyzer.inputs[0].config.getInt("type"));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.checkThatTheSuctionValveIsOpened));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.openTheDischargeValve));
        analyzer.inputs[0].rawValue = 600;
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.closeTheDischargeValve));
        analyzer.inputs[0].rawValue = 1000;
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.openTheDischargeValve));
        analyzer.inputs[0].rawValue = 800;
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.keepPhoneCloseToModule));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.testSucceeded) + "\n\n" + screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        tap(screen, screen.getString(R.string.next));

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(StartSetupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(gatewaySerial, analyzer.parentSerialNumber);
        Input pressureInput = product.inputsData.mInputs[0];
        JSONObject pressure = pressureInput.getPoolPressureAlertsVariablesJson();
        assertEquals(pressureInput.getCalculatedValue(600), pressure.getDouble("staticPressure"), 1e-9);
        assertEquals(pressureInput.getCalculatedValue(1000), pressure.getDouble("maximalPressure"), 1e-9);
        assertEquals(pressureInput.getCalculatedValue(800), pressure.getDouble("nominalPressure"), 1e-9);
    }

    @Test
    public void aCartridgeFilterOnlyKeepsTheStaticPressure() throws Exception {
        StepByStepPressureSensorSetupActivity screen = open("cartridgeFcs", false,
                new JSONObject().put("staticPressure", 0.3).put("maximalPressure", 1.2).put("nominalPressure", 0.9));
        shows(screen, screen.getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue));
        tap(screen, screen.getString(R.string.next));
        // no question about cleaning the filter
        tap(screen, screen.getString(R.string.connect));
        shows(screen, screen.getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess));
        analyzer.inputs[0].rawValue = 700;
        tap(screen, screen.getString(R.string.next));

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(StartSetupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Input pressureInput = product.inputsData.mInputs[0];
        JSONObject pressure = pressureInput.getPoolPressureAlertsVariablesJson();
        assertEquals(pressureInput.getCalculatedValue(700), pressure.getDouble("staticPressure"), 1e-9);
        assertFalse(pressure.has("maximalPressure"));
        assertFalse(pressure.has("nominalPressure"));
    }
}
