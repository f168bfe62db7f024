/*
 * Drives the pressure-analyzer calibration wizard under Robolectric, with a CloudStandIn serving
 * the app and a ControllerStandIn that advertises to the app's scan. Each test goes through
 * addAnalyzer, which seeds an installer, a gateway module and a pool of the given filter type,
 * signs in and lands on the wizard. The test then taps screen texts in order, setting the
 * analyzer's raw input just before each Next that takes a reading. It ends by checking the
 * hand-over to StartSetupActivity, the analyzer's parent serial against the gateway's, and the
 * pressures the app stored in DataManager.
 */
package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepPressureSensorSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/**
 * Calibrating a pressure analyzer added from the settings: the filter's type when the
 * pool's is not known well enough, its reference pressures, then the LoRa test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PressureSensorSetupTest {
    /**
     * Created afresh before each test and closed after it, once path is closed.
     */
    private CloudStandIn cloud;
    private String gatewaySerial;
    /**
     * poolId and gatewayId are filled in by addAnalyzer; only the cartridge test reads them, to
     * check the platform's copy of the pool.
     */
    private String poolId;
    private String gatewayId;
    private ControllerStandIn analyzer;
    /**
     * Stays null until addAnalyzer signs in, which is why tearDown checks it.
     */
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        // Through Wizards.serial, type 6 and number 1 give "06", then "0000000001", then the app's
        // client ID as four hex digits.
        gatewaySerial = Wizards.serial(6, 1);
    }

    @After
    public void tearDown() {
        // The path is closed before the cloud; a test that failed before signing in leaves it
        // null.
        if (path != null) path.close();
        cloud.close();
    }

    /**
     * Signs in to a pool of that filter holding its gateway, adds a pressure analyzer from the
     * settings and picks it once the app's scan lists it: the wizard opens.
     */
    private StepByStepPressureSensorSetupActivity addAnalyzer(String filteringType) throws Exception {
        String userId = cloud.addUser("installer@example.com", "secret1");
        gatewayId = cloud.addModule(userId, Wizards.module(gatewaySerial).put("name", "Relay"));
        // The pool lists only the gateway, so on the platform the analyzer is not one of its
        // modules; filteringType is the one value the two tests vary.
        poolId = cloud.addPool(userId, new JSONObject().put("name", "Pool").put("filteringType", filteringType)
                .put("modules", new JSONArray().put(new JSONObject().put("id", gatewayId))));
        path = FromStart.signIn("installer@example.com", "secret1");
        path.tab(R.id.item_settings);
        FromStart.tap(path.home, path.home.getString(R.string.addPressureAnalyzer));
        HelpBlActivity help = path.next();
        // Type 29 and number 7 give a serial starting "1D0000000007", followed by the client ID.
        analyzer = new ControllerStandIn(29, Wizards.serial(29, 7), "LRPR", 0, 1);
        analyzer.sensorPreFeedDelay = 1;
        // Install mode is set before advertising, in the same order Wizards.chooseNearby uses.
        analyzer.installMode = true;
        FromStart.advertise(analyzer, "AA:BB:CC:DD:EE:07");
        FromStart.pickNearby(help);
        // the gateway is out of reach of the cloud here: the user goes on without the LoRa ping
        FromStart.answerPopup(help.getString(R.string.ignore));
        return path.next();
    }

    @Test
    public void aSandFilterGetsItsThreePressuresThenTheAnalyzerPairsWithTheGateway() throws Exception {
        StepByStepPressureSensorSetupActivity screen = addAnalyzer("sand");
        // For a sand filter the first Yes leads to the reference-value explanation, which this
        // test checks before going on.
        tap(screen, screen.getString(R.string.yes));
        shows(screen, screen.getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue));
        tap(screen, screen.getString(R.string.next));
        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        // the pressure sensor setup is written to the analyzer before the readings
        shows(screen, screen.getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess));
        // Input 0 is the input every reading below comes from; its config type must already equal
        // the pressure sensor's integer code.
        assertEquals(Input.SensorType.pressureSensor.getIntValue(), analyzer.inputs[0].config.getInt("type"));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.checkThatTheSuctionValveIsOpened));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.openTheDischargeValve));
        // Each raw value is set just before the Next that reads it: 600 here ends up as the static
        // pressure, 1000 as the maximal and 800 as the nominal one, as the assertions at the end
        // check.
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
        // shows compares whole texts exactly, so the success message must be the two strings
        // joined by one blank line.
        shows(screen, screen.getString(R.string.testSucceeded) + "\n\n" + screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        tap(screen, screen.getString(R.string.next));

        // Next after the LoRa test leads to the installation screen, not back to the settings.
        assertTrue(path.next() instanceof StartSetupActivity);
        assertEquals(gatewaySerial, analyzer.parentSerialNumber);
        Input pressureInput = DataManager.getInstance().getDevice(analyzer.serialNumber).inputsData.mInputs[0];
        JSONObject pressure = pressureInput.getPoolPressureAlertsVariablesJson();
        // Expected values go through the input's own getCalculatedValue, so the test holds
        // whatever conversion the app applies to raw values; 1e-9 only absorbs rounding.
        assertEquals(pressureInput.getCalculatedValue(600), pressure.getDouble("staticPressure"), 1e-9);
        assertEquals(pressureInput.getCalculatedValue(1000), pressure.getDouble("maximalPressure"), 1e-9);
        assertEquals(pressureInput.getCalculatedValue(800), pressure.getDouble("nominalPressure"), 1e-9);
    }

    @Test
    public void aCartridgeOfUnknownMakeIsAskedForThenOnlyKeepsTheStaticPressure() throws Exception {
        // Unlike the sand test, the explanation screen after the first Yes is passed without
        // checking its text.
        StepByStepPressureSensorSetupActivity screen = addAnalyzer("cartridge");
        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.next));
        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        // connected, the wizard asks which filter the pool has, and the pool keeps the answer
        shows(screen, screen.getString(R.string.filtering));
        // Filwat is a literal item of the filter list, not a string resource.
        tap(screen, "Filwat");
        // The popup is answered only once the CloudStandIn has recorded a request under number 52,
        // so the check that follows runs after that exchange.
        Wizards.waitFor(() -> cloud.lastRequest(52) != null);
        Wizards.answerPopup(screen.getString(R.string.ok));
        // The Filwat answer becomes CartridgeFcs in the app's current pool, and "cartridgeFcs" on
        // the platform.
        assertEquals(ConnectedPool.FilteringType.CartridgeFcs, App.getInstance().getCurrentConnectedPool().getFilteringType());
        // a Filwat cartridge is read at once, with the filtering stopped, then paired with the gateway
        shows(screen, screen.getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess));
        // Only one reading is taken for this cartridge: the raw 700 becomes the static pressure.
        analyzer.inputs[0].rawValue = 700;
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.keepPhoneCloseToModule));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.testSucceeded) + "\n\n" + screen.getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation));
        tap(screen, screen.getString(R.string.next));

        assertTrue(path.next() instanceof StartSetupActivity);
        assertEquals(gatewaySerial, analyzer.parentSerialNumber);
        // the platform's pool keeps its gateway and takes the filter chosen
        assertTrue(cloud.pool(poolId).getJSONArray("modules").toString().contains(gatewayId));
        assertEquals("cartridgeFcs", cloud.pool(poolId).getString("filteringType"));
        Input pressureInput = DataManager.getInstance().getDevice(analyzer.serialNumber).inputsData.mInputs[0];
        JSONObject pressure = pressureInput.getPoolPressureAlertsVariablesJson();
        assertEquals(pressureInput.getCalculatedValue(700), pressure.getDouble("staticPressure"), 1e-9);
        // The other two keys are absent rather than zero.
        assertFalse(pressure.has("maximalPressure"));
        assertFalse(pressure.has("nominalPressure"));
    }
}
