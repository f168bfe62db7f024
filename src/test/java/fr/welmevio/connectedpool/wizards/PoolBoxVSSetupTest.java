/*
 * Sets up a variable-speed pool box from the settings. After connecting, the wizard asks what each
 * auxiliary output, can connector and input holds. It then measures the filter's pressure
 * reference, skips the pH calibration and ends with the LoRa test. The test changes the pressure
 * input's raw value between steps to feed three readings. It then checks pairing, the pressures
 * stored on the product and the answers kept in DataManager's device cache.
 */
package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StepByStepPoolBoxVSSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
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

/** Setting up a variable-speed pool box: equipment, can sensors, pressure reference, LoRa test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PoolBoxVSSetupTest {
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
        poolBox = new ControllerStandIn(42, Wizards.serial(42, 3), "LRPBVS", 3, 4);
        poolBox.sensorPreFeedDelay = 1;
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        cloud.close();
    }

    @Test
    public void equipmentCansAndPressureReferenceAreSetThenTheBoxPairsWithTheGateway() throws Exception {
        // the settings' pool box row looks for one nearby; the app's scan finds it
        FromStart.tap(path.home, path.home.getString(R.string.addALRPB));
        Activity help = path.next();
        StepByStepPoolBoxVSSetupActivity screen = Wizards.chooseNearby(path, help, poolBox, "AA:BB:CC:DD:EE:03");
        Product product = DataManager.getInstance().getDevice(poolBox.serialNumber);

        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        // Aux1 gets lighting and Aux2 none; the lighting answer is later found at program index 1
        // of the cache.
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "Aux1"));
        tap(screen, PoolProgramming.PoolProgram.PoolProgramType.lighting.getDefaultName());
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "Aux2"));
        tap(screen, screen.getString(R.string.none));
        // Can connectors are numbered from 1 in the questions but indexed from 0 in the
        // indicators: pH ends up as indicator 0 and chlorine as indicator 1.
        shows(screen, screen.getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, 1));
        tap(screen, screen.getString(R.string.pH));
        shows(screen, screen.getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, 2));
        tap(screen, screen.getString(R.string.chlorine));
        shows(screen, screen.getString(R.string.whichSensorDoYouWantToConnectToInputX, "3"));
        // Choosing the pressure sensor for input 3 is what opens the pressure reference steps.
        tap(screen, screen.getString(R.string.pressureSensor));

        // the pressure sensor is written to the box before its reference is measured
        shows(screen, screen.getString(R.string.checkThatYouHaveCorrectlyConnectedYourSensor));
        // The box already holds a configuration for input 3 at this step, before any reading is
        // taken.
        assertNotNull(poolBox.inputs[3].config);
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue));
        tap(screen, screen.getString(R.string.next));
        // Answering yes goes straight to the suction valve check, with no backwash step.
        tap(screen, screen.getString(R.string.yes));
        shows(screen, screen.getString(R.string.checkThatTheSuctionValveIsOpened));
        tap(screen, screen.getString(R.string.next));
        // raw values of the pressure input; the box reads (1.5 x - 500) / 1000 bar
        shows(screen, screen.getString(R.string.openTheDischargeValve));
        // Each raw value is set before Next so the measurement for that step sees it: 600 becomes
        // the static pressure, 1000 (valve closed) the maximal and 800 the nominal.
        poolBox.inputs[3].rawValue = 600;
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.closeTheDischargeValve));
        poolBox.inputs[3].rawValue = 1000;
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.openTheDischargeValve));
        poolBox.inputs[3].rawValue = 800;
        tap(screen, screen.getString(R.string.next));

        shows(screen, screen.getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.extractThePhProbeFromItsHolder));
        tap(screen, screen.getString(R.string.next));
        // The pH calibration is skipped; only its first and last screens are passed through.
        tap(screen, screen.getString(R.string.ignore));
        shows(screen, screen.getString(R.string.putThePhProbeBackIntoItsHolder));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        tap(screen, screen.getString(R.string.next));
        Wizards.loraTestHandsOverToTheInstallation(screen);
        assertEquals(gatewaySerial, poolBox.parentSerialNumber);
        // the pressures in the user's unit (0.4, 1.0 and 0.7 bar)
        Input pressureInput = product.inputsData.mInputs[3];
        JSONObject pressure = pressureInput.getPoolPressureAlertsVariablesJson();
        // Expected values come from the input's own getCalculatedValue, so the check follows the
        // unit the user has chosen rather than fixed bar values.
        assertEquals(pressureInput.getCalculatedValue(600), pressure.getDouble("staticPressure"), 1e-9);
        assertEquals(pressureInput.getCalculatedValue(1000), pressure.getDouble("maximalPressure"), 1e-9);
        assertEquals(pressureInput.getCalculatedValue(800), pressure.getDouble("nominalPressure"), 1e-9);
        // The answers are read from DataManager's device cache, while the pressures above come
        // from the product itself.
        Product answers = DataManager.getInstance().getDeviceCache(product);
        assertEquals(PoolProgramming.PoolProgram.PoolProgramType.lighting, answers.poolProgramming.mPrograms[1].programType);
        assertEquals(Input.SensorType.pressureSensor, answers.inputsData.mInputs[3].getType());
        assertEquals(screen.getString(R.string.pH), answers.indicatorsData.mIndicators[0].getName());
        assertEquals(screen.getString(R.string.chlorine), answers.indicatorsData.mIndicators[1].getName());
    }
}
