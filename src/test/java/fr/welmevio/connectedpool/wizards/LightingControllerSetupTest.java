package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.answerPopup;
import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StepByStepLightingControllerSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramType;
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

/** Setting up a lighting controller (LR-LIGHT) or an LR pool extender: its outputs and input, the LoRa test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LightingControllerSetupTest {
    private CloudStandIn cloud;
    /**
     * Serial of the gateway module; both devices must end up with it as their parent.
     */
    private String gatewaySerial;
    private FromStart path;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        gatewaySerial = Wizards.serial(6, 1);
        // Each test starts signed in to the settings of a pool named Pool that holds the gateway.
        path = Wizards.signInToSettings(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        cloud.close();
    }

    @Test
    public void theLightsOfThePoolSettingsGetAnLRLightWithItsMotionSensorPairedWithTheGateway() throws Exception {
        // Type 74 with 4 outputs and 2 inputs; for this device the wizard names the outputs R 1 to
        // R 4.
        ControllerStandIn light = new ControllerStandIn(74, Wizards.serial(74, 14), "LRLIGHT", 4, 2);
        // the settings' lighting section looks for a light nearby; the app's scan finds it
        FromStart.tap(path.home, path.home.getString(R.string.addAnEquipment));
        Activity help = path.next();
        StepByStepLightingControllerSetupActivity screen = Wizards.chooseNearby(path, help, light, "AA:BB:CC:DD:EE:0E");

        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R 1"));
        tap(screen, PoolProgramType.lighting.getDefaultName());
        for (String output : new String[]{"R 2", "R 3", "R 4"}) {
            shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, output));
            tap(screen, screen.getString(R.string.none));
        }
        // Only the input named Phase is asked about, and it is input 1: input 0 stays undefined.
        shows(screen, screen.getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Phase"));
        // The motion sensor is stored as a normally open switch, switch_NO, with motionSensor as
        // its equipment type.
        tap(screen, screen.getString(InputMetaData.EquipmentType.motionSensor.getLabel()));
        Wizards.loraTestHandsOverToTheInstallation(screen);
        assertEquals(gatewaySerial, light.parentSerialNumber);
        Product answers = DataManager.getInstance().getDeviceCache(DataManager.getInstance().getDevice(light.serialNumber));
        assertEquals(PoolProgramType.lighting, answers.lightingData.mLines[0].poolAuxiliaryType);
        assertEquals(Input.SensorType.undefined, answers.inputsData.mInputs[0].getType());
        assertEquals(Input.SensorType.switch_NO, answers.inputsData.mInputs[1].getType());
        assertEquals(InputMetaData.EquipmentType.motionSensor, answers.inputsData.mInputs[1].metadata.equipmentType);
    }

    @Test
    public void outputsAndSwitchAreSetAndTreatmentFollowsTheFiltrationThenTheExtenderPairs() throws Exception {
        // Type 87 with 4 outputs and 2 inputs, whose outputs the wizard names AUX 1 to AUX 4.
        ControllerStandIn extender = new ControllerStandIn(87, Wizards.serial(87, 8), "LREXT", 4, 2);
        // the settings' pool command row looks for a controller or an extender nearby
        FromStart.tap(path.home, path.home.getString(R.string.addAPoolCommand));
        Activity help = path.next();
        StepByStepLightingControllerSetupActivity screen = Wizards.chooseNearby(path, help, extender, "AA:BB:CC:DD:EE:08");
        Product product = DataManager.getInstance().getDevice(extender.serialNumber);

        tap(screen, screen.getString(R.string.yes));
        tap(screen, screen.getString(R.string.connect));
        // its firmware (6.3.0) is older than the one the app carries: the update is offered, later
        answerPopup(screen.getString(R.string.ui_later));
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX 1"));
        tap(screen, PoolProgramType.lighting.getDefaultName());
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX 2"));
        tap(screen, PoolProgramType.poolTreatment.getDefaultName());
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX 3"));
        tap(screen, screen.getString(R.string.none));
        shows(screen, screen.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX 4"));
        tap(screen, screen.getString(R.string.none));
        // a treatment output runs with the filtration: the extender must see the filtration power
        shows(screen, screen.getString(R.string.rememberToConnectThePowerSupplyOfYourFiltrationToTheInputX, "DETECT"));
        tap(screen, screen.getString(R.string.next));
        // Here the asked input is input 0, named Switch; input 1 becomes the phase detection fed
        // by the DETECT reminder.
        shows(screen, screen.getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Switch"));
        tap(screen, screen.getString(InputMetaData.EquipmentType.electricalSwitch.getLabel()));
        Wizards.loraTestHandsOverToTheInstallation(screen);
        assertEquals(gatewaySerial, extender.parentSerialNumber);
        Product answers = DataManager.getInstance().getDeviceCache(product);
        assertEquals(PoolProgramType.lighting, answers.lightingData.mLines[0].poolAuxiliaryType);
        assertEquals(PoolProgramType.poolTreatment, answers.lightingData.mLines[1].poolAuxiliaryType);
        assertEquals(PoolProgramType.undefined, answers.lightingData.mLines[2].poolAuxiliaryType);
        // The electrical switch is stored as genericTor_NO, not switch_NO as the light's motion
        // sensor was.
        assertEquals(Input.SensorType.genericTor_NO, answers.inputsData.mInputs[0].getType());
        assertEquals(InputMetaData.EquipmentType.electricalSwitch, answers.inputsData.mInputs[0].metadata.equipmentType);
        Input phase = answers.inputsData.mInputs[1];
        assertEquals(InputMetaData.EquipmentType.phaseDetection, phase.metadata.equipmentType);
        // Per output: when the phase input reads low, output 1 (the treatment line) is inhibited
        // without alert, while output 0 (lighting) has no action.
        assertEquals(InputOutputSettings.AlertActionType.inhibitTheOutputWithoutAlert, phase.getInputOutputsSettings(1).outputLowRawValueAction);
        assertEquals(InputOutputSettings.AlertActionType.none, phase.getInputOutputsSettings(0).outputLowRawValueAction);
        // registered, its lines reach the platform and the extender
        Wizards.registerAtTheInstallation(path, cloud);
        // The platform's programs are looked up by the module id the registration created for the
        // extender's serial.
        JSONArray onPlatform = cloud.programs(cloud.moduleBySerial(extender.serialNumber).getString("id"));
        // The treatment line sits at index 1 on the platform and on the extender alike.
        for (JSONArray lines : new JSONArray[]{onPlatform, extender.lines})
            assertEquals("poolTreatment", lines.getJSONObject(1).getString("type"));
    }
}
