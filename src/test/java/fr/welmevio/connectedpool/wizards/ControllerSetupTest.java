package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepControllerSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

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

/** Guided setup of a pool controller over Bluetooth: pump, outputs, inputs, then the LoRa pairing test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ControllerSetupTest {
    private CloudStandIn cloud;
    /**
     * Serial of the gateway module, expected as the controller's parent after pairing.
     */
    private String gatewaySerial;
    private ControllerStandIn controller;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        // Type 6, number 1.
        gatewaySerial = Wizards.serial(6, 1);
        // the pumps the installer can choose from, as the cloud lists them
        cloud.setDocument("variableSpeedPumpPresets", new JSONObject().put("presets", new JSONArray()
                .put(new JSONObject().put("name", "Pump A").put("speedSequence", 1234))
                .put(new JSONObject().put("name", "Pump B"))));
        path = Wizards.signInToSettings(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
        // a variable-speed controller with the firmware the app carries
        controller = new ControllerStandIn(73, Wizards.serial(73, 2), "LRPCVS", 3, 2);
        // No update popup is answered in this test, unlike the extender in the lighting test,
        // whose firmware is 6.3.0.
        controller.software = "6.3.7";
    }

    @After
    public void tearDown() {
        // Null when setUp failed before sign-in finished.
        if (path != null) path.close();
        cloud.close();
    }

    /** The install hub's pool controller looks for one nearby; the app's scan finds it and the app opens its setup. */
    private StepByStepControllerSetupActivity open() throws Exception {
        StartSetupActivity hub = path.installHub();
        // The hub row is found by the category's display name.
        FromStart.tap(hub, Product.ProductCategory.lrpc.getDisplayName());
        Activity help = path.next();
        return Wizards.chooseNearby(path, help, controller, "AA:BB:CC:DD:EE:01");
    }

    @Test
    public void answersAreReadIntoTheSetupAndTheControllerPairsWithTheGateway() throws Exception {
        StepByStepControllerSetupActivity screen = open();
        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        shows(screen, screen.getString(R.string.whatIsTheTypeOfYourPump));
        // Program 0 is the pump, so this choice sets its speed sequence.
        tap(screen, "Pump A");
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX 1"));
        // AUX 1 fills program 1 and AUX 2 fills program 2, as the assertions below show.
        tap(screen, PoolProgramming.PoolProgram.PoolProgramType.lighting.getDefaultName());
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX 2"));
        tap(screen, screen.getString(R.string.none));
        shows(screen, screen.getString(R.string.whatIsTheTemperatureSensorType));
        // The sensor answer goes to input 0.
        tap(screen, Input.SensorType.thermometer_PT100.toString());
        shows(screen, screen.getString(R.string.doYouHaveAnAutomaticShutterWithLimitSwitch));
        tap(screen, screen.getString(R.string.no));
        Wizards.loraTestHandsOverToTheInstallation(screen);
        assertEquals(gatewaySerial, controller.parentSerialNumber);
        // Answers are read from the app's device cache, not from the controller.
        Product answers = DataManager.getInstance().getDeviceCache(DataManager.getInstance().getDevice(controller.serialNumber));
        assertEquals(1234, answers.poolProgramming.mPrograms[0].speedSequence);
        assertEquals(PoolProgramming.PoolProgram.PoolProgramType.lighting, answers.poolProgramming.mPrograms[1].programType);
        assertEquals(PoolProgramming.PoolProgram.PoolProgramType.undefined, answers.poolProgramming.mPrograms[2].programType);
        assertEquals(Input.SensorType.thermometer_PT100, answers.inputsData.mInputs[0].getType());
    }
}
