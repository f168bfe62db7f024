package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepEmecBoardSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Setting up an EMEC bus board: the probe on each output, then its registration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EmecBoardSetupTest {
    private CloudStandIn cloud;
    /**
     * Created inside the test, so it stays null if the test fails before signing in.
     */
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        cloud.close();
    }

    @Test
    public void eachOutputGetsItsProbeAndTheBoardIsRegisteredInThePool() throws Exception {
        path = Wizards.signInToSettings(cloud, new JSONObject().put("name", "Pool"), Wizards.module(Wizards.serial(6, 1)));
        // Type 76 with 0 outputs and 4 inputs, although the wizard speaks of outputs 1 and 2 when
        // asking for probes.
        ControllerStandIn board = new ControllerStandIn(76, Wizards.serial(76, 10), "LRMS", 0, 4);
        // the install hub offers the EMEC board; the app's scan finds it
        StartSetupActivity hub = path.installHub();
        FromStart.tap(hub, Product.ProductCategory.emecBoard.getDisplayName());
        Activity help = path.next();
        // The board is reached at this advertised address; the setup screen comes back typed to
        // the EMEC wizard.
        StepByStepEmecBoardSetupActivity screen = Wizards.chooseNearby(path, help, board, "AA:BB:CC:DD:EE:0A");
        // Found by the board's serial; its manufacturer data later gives the serial searched on
        // the cloud.
        Product product = DataManager.getInstance().getDevice(board.serialNumber);

        // No first: the screen asks to plug the probe in, and Next asks again
        shows(screen, screen.getString(R.string.didYouConnectTheSensorToYourModule));
        tap(screen, screen.getString(R.string.no));
        shows(screen, screen.getString(R.string.plugYourEquipmentBeforeResumingSetup));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.didYouConnectTheSensorToYourModule));
        tap(screen, screen.getString(R.string.yes));
        // Outputs are labelled from 1 here, while the sensors' channels below count from 0.
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "1"));
        tap(screen, screen.getString(R.string.pH));
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "2"));
        tap(screen, screen.getString(R.string.chlorine));
        shows(screen, screen.getString(R.string.congratulationsCalibrationSucceeded));
        tap(screen, screen.getString(R.string.begin));

        // peekNextStartedActivity leaves the start queued, so getNextStartedActivity below still
        // returns it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // registered to the user and the pool, with its configuration
        JSONObject module = cloud.moduleBySerial(product.manufacturerData.getSN());
        assertNotNull(module);
        // Remote id of the pool the app is connected to, to compare with the request body.
        String pool = App.getInstance().getCurrentConnectedPool().getRemoteIdentifier();
        // Request 61 must link the module's platform id to that pool.
        assertEquals(module.getString("id"), cloud.lastRequest(61).body.getString("module"));
        assertEquals(pool, cloud.lastRequest(61).body.getString("pool"));
        Input board0 = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[0];
        assertEquals(Input.SensorType.emec, board0.getType());
        List<Input> sensors = board0.getSensors();
        // Three sensors although only two probes were chosen: pH on channel 0 from output 1,
        // chlorine on channel 1 from output 2, and a PT100 thermometer third.
        assertEquals(3, sensors.size());
        assertEquals(Input.SensorType.pHSensor, sensors.get(0).getType());
        assertEquals(0, sensors.get(0).getChannel());
        assertEquals(Input.SensorType.chlorine, sensors.get(1).getType());
        assertEquals(1, sensors.get(1).getChannel());
        assertEquals(Input.SensorType.thermometer_PT100, sensors.get(2).getType());
        // the configuration reached the board
        assertNotNull(board.inputs[0].config);
    }
}
