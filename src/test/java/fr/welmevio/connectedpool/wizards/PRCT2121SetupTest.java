package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.wizards.Wizards.answerPopup;
import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.StepByStepPRCT2121SetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Arrays;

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

/** Job 38: setting up a PRCT2121 probe board: probe calibrations over Bluetooth, then its registration. */
@RunWith(RobolectricTestRunner.class)
public class PRCT2121SetupTest {
    private CloudStandIn cloud;
    private ControllerStandIn board;
    private Product product;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        Wizards.signInWithPool(cloud, new JSONObject().put("name", "Pool"), Wizards.module(Wizards.serial(6, 1)));
        board = new ControllerStandIn(76, Wizards.serial(76, 11), "LRMS", 0, 4);
        product = Wizards.nearbyProduct(board, "AA:BB:CC:DD:EE:0B");
        // HelpBlActivity marks the board chosen in the pool edge category
        product.metadata.setPoolEdge(true);
    }

    @After
    public void tearDown() {
        Wizards.disconnect();
        cloud.close();
    }

    private StepByStepPRCT2121SetupActivity openAndConnect() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StepByStepPRCT2121SetupActivity.class)
                .putExtra("fromInstallation", true)
                .putExtra("deviceSerialNumber", product.manufacturerData.getSN());
        StepByStepPRCT2121SetupActivity screen = Robolectric.buildActivity(StepByStepPRCT2121SetupActivity.class, intent).setup().get();
        shows(screen, screen.getString(R.string.didYouConnectTheSensorToYourModule));
        tap(screen, screen.getString(R.string.yes));
        shows(screen, screen.getString(R.string.whatTypeOfCalibrationDoYouWantToPerform));
        return screen;
    }

    @Test
    public void probesAreCalibratedAndTheBoardIsRegisteredWithItsProbes() throws Exception {
        board.inputs[1].rawValue = 255;
        board.inputs[2].rawValue = 235;
        StepByStepPRCT2121SetupActivity screen = openAndConnect();
        tap(screen, screen.getString(R.string.pH) + " 7.00");
        shows(screen, screen.getString(R.string.openThePhXSolutionSachet, "7.00"));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.dipTheProbeInThePhXSolutionSachet, "7.00"));
        tap(screen, screen.getString(R.string.calibrate));
        shows(screen, screen.getString(R.string.wouldYouLikeToPerformTheRedOxCalibration));
        tap(screen, "redox 240");
        shows(screen, screen.getString(R.string.dipTheProbeInTheRedOxXSolutionSachet, "240"));
        tap(screen, screen.getString(R.string.calibrate));
        shows(screen, screen.getString(R.string.wouldYouLikeToPerformTheConductivityCalibration));
        tap(screen, screen.getString(R.string.ignore));
        shows(screen, screen.getString(R.string.congratulationsCalibrationSucceeded));
        tap(screen, screen.getString(R.string.begin));

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // each probe was calibrated against its solution: 2.60 for pH 7.00 and 240 mV
        assertEquals(Arrays.asList(5), board.inputs[1].calibrationPoints);
        assertEquals(Arrays.asList(5), board.inputs[2].calibrationPoints);
        JSONObject module = cloud.moduleBySerial(product.manufacturerData.getSN());
        assertNotNull(module);
        assertEquals(module.getString("id"), cloud.lastRequest(61).body.getString("module"));
        Input[] inputs = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs;
        assertEquals(Input.SensorType.thermometer_PT100, inputs[0].getSensors().get(0).getType());
        assertEquals(Input.SensorType.pHSensor, inputs[1].getSensors().get(0).getType());
        assertEquals(Input.SensorType.redoxSensor, inputs[2].getSensors().get(0).getType());
        assertEquals(Input.SensorType.conductivitySensor, inputs[3].getSensors().get(0).getType());
    }

    @Test
    public void aProbeTooFarFromItsSolutionIsReportedFaultyAndTheSetupGoesOn() throws Exception {
        board.inputs[2].rawValue = 50;
        StepByStepPRCT2121SetupActivity screen = openAndConnect();
        tap(screen, screen.getString(R.string.ignore));
        shows(screen, screen.getString(R.string.wouldYouLikeToPerformTheRedOxCalibration));
        tap(screen, "redox 240");
        tap(screen, screen.getString(R.string.calibrate));

        String faulty = screen.getString(R.string.calibrationErrorFaultyProbeDescription);
        waitFor(() -> faulty.equals(latestDialogMessage()));
        answerPopup(screen.getString(R.string.done));
        shows(screen, screen.getString(R.string.wouldYouLikeToPerformTheConductivityCalibration));
    }
}
