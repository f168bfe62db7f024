package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.answerPopup;
import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepLightingControllerSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramType;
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

/** Job 35: setting up an LR pool extender: the equipment on each output, its switch input, the LoRa test. */
@RunWith(RobolectricTestRunner.class)
public class LightingControllerSetupTest {
    private CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
    }

    @After
    public void tearDown() {
        Wizards.disconnect();
        cloud.close();
    }

    @Test
    public void outputsAndSwitchAreSetAndTreatmentFollowsTheFiltrationThenTheExtenderPairs() throws Exception {
        String gatewaySerial = Wizards.serial(6, 1);
        Wizards.signInWithPool(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
        ControllerStandIn extender = new ControllerStandIn(87, Wizards.serial(87, 8), "LREXT", 4, 2);
        Product product = Wizards.nearbyProduct(extender, "AA:BB:CC:DD:EE:08");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StepByStepLightingControllerSetupActivity.class)
                .putExtra("fromInstallation", true)
                .putExtra("deviceSerialNumber", product.manufacturerData.getSN());
        StepByStepLightingControllerSetupActivity screen = Robolectric.buildActivity(StepByStepLightingControllerSetupActivity.class, intent).setup().get();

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
        shows(screen, screen.getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Switch"));
        tap(screen, screen.getString(InputMetaData.EquipmentType.electricalSwitch.getLabel()));
        shows(screen, screen.getString(R.string.keepPhoneCloseToModule));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.testSucceeded));
        tap(screen, screen.getString(R.string.next));

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(StartSetupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(gatewaySerial, extender.parentSerialNumber);
        Product answers = DataManager.getInstance().getDeviceCache(product);
        assertEquals(PoolProgramType.lighting, answers.lightingData.mLines[0].poolAuxiliaryType);
        assertEquals(PoolProgramType.poolTreatment, answers.lightingData.mLines[1].poolAuxiliaryType);
        assertEquals(PoolProgramType.undefined, answers.lightingData.mLines[2].poolAuxiliaryType);
        assertEquals(Input.SensorType.genericTor_NO, answers.inputsData.mInputs[0].getType());
        assertEquals(InputMetaData.EquipmentType.electricalSwitch, answers.inputsData.mInputs[0].metadata.equipmentType);
        Input phase = answers.inputsData.mInputs[1];
        assertEquals(InputMetaData.EquipmentType.phaseDetection, phase.metadata.equipmentType);
        assertEquals(InputOutputSettings.AlertActionType.inhibitTheOutputWithoutAlert, phase.getInputOutputsSettings(1).outputLowRawValueAction);
        assertEquals(InputOutputSettings.AlertActionType.none, phase.getInputOutputsSettings(0).outputLowRawValueAction);
    }
}
