package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.choosePopupItem;
import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepCanLevelIndicatorControllerSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepGenericSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepTwoWirePowerMonitoringSetupActivity;
import fr.welmevio.connectedpool.activities.SweelerRobotPoolShapeSettingsActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.products.IPX;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Job 39: the setup screens of the other device kinds: generic, can level, two-wire power monitor, robot. */
@RunWith(RobolectricTestRunner.class)
public class OtherDeviceSetupTest {
    private CloudStandIn cloud;
    private String gatewaySerial;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        gatewaySerial = Wizards.serial(6, 1);
    }

    @After
    public void tearDown() {
        Wizards.disconnect();
        if (path != null) path.close();
        cloud.close();
    }

    private static Intent setupIntent(Class<? extends Activity> screen, Product product) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("fromInstallation", true)
                .putExtra("deviceSerialNumber", product.manufacturerData.getSN());
    }

    private static String openedScreen(Activity screen) throws InterruptedException {
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aDeviceWithoutQuestionsIsReadConfiguredAndPairedWithTheGateway() throws Exception {
        Wizards.signInWithPool(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
        ControllerStandIn valves = new ControllerStandIn(38, Wizards.serial(38, 12), "LRIS", 6, 1);
        Product product = Wizards.nearbyProduct(valves, "AA:BB:CC:DD:EE:0C");
        StepByStepGenericSetupActivity screen = Robolectric.buildActivity(StepByStepGenericSetupActivity.class,
                setupIntent(StepByStepGenericSetupActivity.class, product)).setup().get();

        tap(screen, screen.getString(R.string.connect));
        shows(screen, screen.getString(R.string.testSucceeded));
        tap(screen, screen.getString(R.string.next));

        assertEquals(StartSetupActivity.class.getName(), openedScreen(screen));
        assertEquals(gatewaySerial, valves.parentSerialNumber);
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void eachConnectorOfACanLevelIndicatorGetsItsCan() throws Exception {
        path = Wizards.signInToSettings(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
        ControllerStandIn indicator = new ControllerStandIn(99, Wizards.serial(99, 13), "LRCAN", 0, 1);
        // the install hub offers the can level indicator; the app's scan finds it
        StartSetupActivity hub = Wizards.installHub(path);
        FromStart.tap(hub, Product.ProductCategory.lrcan.getDisplayName());
        Activity help = path.next();
        StepByStepCanLevelIndicatorControllerSetupActivity screen = Wizards.chooseNearby(path, help, indicator, "AA:BB:CC:DD:EE:0D");
        Product product = DataManager.getInstance().getDevice(indicator.serialNumber);

        tap(screen, screen.getString(R.string.connect));
        choosePopupItem(screen.getString(InputMetaData.EquipmentType.pHCan.getLabel()));
        shows(screen, screen.getString(R.string.testSucceeded));
        tap(screen, screen.getString(R.string.next));

        assertEquals(StartSetupActivity.class.getName(), openedScreen(screen));
        assertEquals(gatewaySerial, indicator.parentSerialNumber);
        Input can = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[0];
        assertEquals(Input.SensorType.genericTor_NO, can.getType());
        assertEquals(InputMetaData.EquipmentType.pHCan, can.metadata.equipmentType);
    }

    @Test
    public void aTwoWirePowerMonitorGetsItsPowerInputsWithoutBluetooth() throws Exception {
        Wizards.signInWithPool(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
        // as BarcodeCaptureActivity creates it from its QR code (its MAC address)
        Product product = new IPX(false);
        product.ipxData.setmIpxType(6);
        product.manufacturerData.setSN("FD00060105AABBCCDDEEFF0001");
        product.manufacturerData.setBleAddress("AABBCCDDEEFF");
        DataManager.getInstance().addProductToDevicesList(product);
        App.getInstance().getCurrentConnectedPool().addDevice(product);
        StepByStepTwoWirePowerMonitoringSetupActivity screen = Robolectric.buildActivity(StepByStepTwoWirePowerMonitoringSetupActivity.class,
                setupIntent(StepByStepTwoWirePowerMonitoringSetupActivity.class, product)).setup().get();

        shows(screen, screen.getString(R.string.checkThatYouHaveCorrectlyConnectedYourSensor));
        tap(screen, screen.getString(R.string.next));

        assertEquals(StartSetupActivity.class.getName(), openedScreen(screen));
        Input[] inputs = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs;
        assertEquals(Input.SensorType.powerExport, inputs[0].getType());
        assertEquals(Input.SensorType.powerImport, inputs[1].getType());
    }

    private SweelerRobotPoolShapeSettingsActivity openRobotShape(JSONObject pool) throws Exception {
        Wizards.signInWithPool(cloud, pool, Wizards.module(gatewaySerial));
        Product robot = DataManager.getInstance().createProductWithManufacturerType(IPX.TYPE, 2);
        robot.manufacturerData.setSN("FD00020100AABBCCDDEE010001");
        DataManager.getInstance().addProductToDevicesList(robot);
        return Robolectric.buildActivity(SweelerRobotPoolShapeSettingsActivity.class,
                setupIntent(SweelerRobotPoolShapeSettingsActivity.class, robot)).setup().get();
    }

    @Test
    public void theRobotsPoolShapeIsSavedThenTheInstallationGoesOn() throws Exception {
        SweelerRobotPoolShapeSettingsActivity screen = openRobotShape(new JSONObject().put("name", "Pool")
                .put("shape", "rectangular").put("floorShape", "flat").put("length", 8).put("width", 4).put("depth", 1.5));
        screen.findViewById(R.id.optionTextView).performClick();

        assertEquals(StartSetupActivity.class.getName(), openedScreen(screen));
        JSONObject saved = cloud.lastRequest(52).body;
        assertEquals(App.getInstance().getCurrentConnectedPool().getRemoteIdentifier(), saved.getString("id"));
        assertEquals("rectangular", saved.getString("shape"));
        assertEquals(4.0, saved.getDouble("width"), 0);
    }

    @Test
    public void aShapeWithoutItsWidthIsMarkedAndNotSaved() throws Exception {
        SweelerRobotPoolShapeSettingsActivity screen = openRobotShape(new JSONObject().put("name", "Pool")
                .put("shape", "rectangular").put("floorShape", "flat").put("length", 8).put("depth", 1.5));
        screen.findViewById(R.id.optionTextView).performClick();

        String required = screen.getString(R.string.errorRequiredField);
        waitFor(() -> hasError(screen.getWindow().getDecorView(), required));
        assertNull(cloud.lastRequest(52));
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    private static boolean hasError(View view, String error) {
        if (view instanceof TextView && ((TextView) view).getError() != null && error.contentEquals(((TextView) view).getError()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasError(((ViewGroup) view).getChildAt(i), error)) return true;
        return false;
    }
}
