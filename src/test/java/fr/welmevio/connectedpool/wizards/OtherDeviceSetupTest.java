/*
 * Drives three device setups end to end against a local cloud server and Bluetooth controller
 * objects: a generic device reached from a garden home, a can level indicator from the install
 * hub, and a robot whose pool shape is filled in and saved. Each test signs in, walks the screens
 * by tapping their texts, then checks what the controller object, the app's DataManager cache and
 * the cloud's recorded requests hold. The server starts before each test, and the sign-in path,
 * Bluetooth link and server are closed after it.
 */
package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.choosePopupItem;
import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepCanLevelIndicatorControllerSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepGenericSetupActivity;
import fr.welmevio.connectedpool.activities.SweelerRobotPoolShapeSettingsActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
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

/**
 * The setup screens of the other device kinds: generic, can level, robot (the two-wire
 * power monitor's, reached by its QR code, is in QrCodeScanTest).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherDeviceSetupTest {
    /**
     * Serial the robot advertises; the robot test checks that the install hub ends up holding
     * exactly this value.
     */
    private static final String ROBOT = "FD00020100AABBCCDDEE040001";
    /**
     * Only the first test sets this property, but tearDown always clears it, because a system
     * property would otherwise stay set for later tests in the same JVM.
     */
    private static final String GARDEN_MODE = "connectedpool.core_connected_garden_based";
    private CloudStandIn cloud;
    /**
     * Serial of the relay module each test registers in the cloud; pairing is checked by comparing
     * a device's parent serial to it.
     */
    private String gatewaySerial;
    /**
     * Stays null in a test that fails before signing in, which is why tearDown checks it before
     * closing.
     */
    private FromStart path;
    private ControllerStandIn robot;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        // The app is pointed at the local server before any sign-in, so every request a test makes
        // reaches it.
        cloud.pointAppHere();
        gatewaySerial = Wizards.serial(6, 1);
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        Wizards.disconnect();
        cloud.close();
        System.clearProperty(GARDEN_MODE);
    }

    /**
     * Polls with peek, which leaves the started intent queued, then takes it with
     * getNextStartedActivity, which removes it, so a second call would wait for a further start.
     */
    private static String openedScreen(Activity screen) throws InterruptedException {
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aDeviceWithoutQuestionsIsReadConfiguredAndPairedWithTheRelay() throws Exception {
        // Set before sign-in so that the home the app opens is the garden one.
        System.setProperty(GARDEN_MODE, "true");
        String userId = cloud.addUser("installer@example.com", "secret1");
        String relay = cloud.addModule(userId, Wizards.module(gatewaySerial));
        // The garden holds the relay module by its id, so the home has a relay but no controller
        // yet.
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("modules", new JSONArray().put(new JSONObject().put("id", relay))));
        path = FromStart.signIn("installer@example.com", "secret1");
        // The garden home's watering card, without a controller yet, looks for one.
        FromStart.tap(path.home, path.home.getString(R.string.addAController));
        HelpBlActivity scan = path.next();
        ControllerStandIn valves = new ControllerStandIn(38, Wizards.serial(38, 12), "LRIS", 6, 1);
        valves.installMode = true;
        FromStart.advertise(valves, "AA:BB:CC:DD:EE:0C");
        FromStart.pickNearby(scan);
        StepByStepGenericSetupActivity screen = path.next();

        // This device asks no setup questions: connecting and a passed test are its only steps
        // before Next.
        tap(screen, screen.getString(R.string.connect));
        shows(screen, screen.getString(R.string.testSucceeded));
        tap(screen, screen.getString(R.string.next));

        // Next returns to the install hub, and the device now reports the relay's serial as its
        // parent, which shows it was paired with the relay.
        assertEquals(StartSetupActivity.class.getName(), openedScreen(screen));
        assertEquals(gatewaySerial, valves.parentSerialNumber);
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void eachConnectorOfACanLevelIndicatorGetsItsCan() throws Exception {
        path = Wizards.signInToSettings(cloud, new JSONObject().put("name", "Pool"), Wizards.module(gatewaySerial));
        ControllerStandIn indicator = new ControllerStandIn(99, Wizards.serial(99, 13), "LRCAN", 0, 1);
        // the install hub offers the can level indicator; the app's scan finds it
        StartSetupActivity hub = path.installHub();
        FromStart.tap(hub, Product.ProductCategory.lrcan.getDisplayName());
        Activity help = path.next();
        StepByStepCanLevelIndicatorControllerSetupActivity screen = Wizards.chooseNearby(path, help, indicator, "AA:BB:CC:DD:EE:0D");
        // Fetched once DataManager knows the device, so its cache can be read after the setup.
        Product product = DataManager.getInstance().getDevice(indicator.serialNumber);

        tap(screen, screen.getString(R.string.connect));
        // The popup asks which can the connector holds; the pH can chosen here is what the checks
        // below expect on input 0.
        choosePopupItem(screen.getString(InputMetaData.EquipmentType.pHCan.getLabel()));
        shows(screen, screen.getString(R.string.testSucceeded));
        tap(screen, screen.getString(R.string.next));

        // its data reported written (request 4), the hub offers the next module
        StartSetupActivity end = Wizards.setupCompleteAtTheInstallation(path, cloud, 4);
        FromStart.waitFor(() -> FromStart.shows(end, end.getString(R.string.addAnotherModule)));
        assertEquals(gatewaySerial, indicator.parentSerialNumber);
        // The app's cache keeps the connector as a normally open generic input whose metadata
        // names the pH can.
        Input can = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[0];
        assertEquals(Input.SensorType.genericTor_NO, can.getType());
        assertEquals(InputMetaData.EquipmentType.pHCan, can.metadata.equipmentType);
        // the device and the platform hold the can
        assertEquals("pHCan", indicator.inputs[0].config.getJSONObject("metadata").getString("equipmentType"));
        assertEquals("pHCan", cloud.moduleBySerial(indicator.serialNumber).getJSONArray("inputs").getJSONObject(0).getJSONObject("metadata").getString("equipmentType"));
    }

    /**
     * From sign-in: the main view sends the owner of a pool without modules to the install hub,
     * where he wants no relay and picks the robot category; the scan lists the robot, he taps it
     * and the app reads it over Bluetooth, then shows the pool shape the robot works with.
     */
    private SweelerRobotPoolShapeSettingsActivity robotFromTheScan(JSONObject pool) throws Exception {
        // The pool JSON given here decides what the shape screen starts with, which the
        // missing-width test relies on.
        cloud.addPool(cloud.addUser("installer@example.com", "secret1"), pool);
        path = FromStart.signIn("installer@example.com", "secret1");
        StartSetupActivity hub = path.next();
        FromStart.tap(hub, hub.getString(R.string.no));
        FromStart.tap(hub, hub.getString(R.string.sweelerRobot));
        HelpBlActivity scan = path.next();
        robot = new ControllerStandIn(253, ROBOT, "Robot", 1, 0);
        FromStart.advertise(robot, "AA:BB:CC:DD:EE:04", 2);
        FromStart.pickNearby(scan);
        SweelerRobotPoolShapeSettingsActivity shape = path.next();
        // A non-empty frame list shows that the app exchanged data with the robot before the shape
        // screen opened.
        assertFalse(robot.receivedFrames.isEmpty());
        return shape;
    }

    /** Taps the row of the screen's list with that title (the toolbar may show the same word). */
    private static void tapRow(Activity screen, String title) {
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // A RecyclerView only has child views for rows on screen, so each adapter position is
        // scrolled into view and the main looper idled before the visible children are searched; a
        // row that starts off screen is still found.
        for (int position = 0; position < rows.getAdapter().getItemCount(); position++) {
            rows.scrollToPosition(position);
            FromStart.idle();
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView name = rows.getChildAt(i).findViewById(R.id.titleTextView);
                // The title must equal the text as a whole; children without a title view are
                // skipped.
                if (name == null || !title.contentEquals(name.getText())) continue;
                View row = name;
                while (!row.hasOnClickListeners() && row.getParent() instanceof View) row = (View) row.getParent();
                row.performClick();
                FromStart.idle();
                return;
            }
        }
        // Reached only after every adapter position was tried without a match.
        throw new AssertionError("no row " + title);
    }

    /**
     * Tapping a numeric row opens a popup; the value is typed there and confirmed with the
     * validate button.
     */
    private static void enter(Activity screen, String row, String value) throws InterruptedException {
        tapRow(screen, row);
        FromStart.typeInPopup(value);
        FromStart.answerPopup(screen.getString(R.string.validate));
    }

    @Test
    public void theRobotFoundByTheScanIsReadThenGetsThePoolShapeAndTheInstallationGoesOn() throws Exception {
        SweelerRobotPoolShapeSettingsActivity shape = robotFromTheScan(new JSONObject().put("name", "Pool"));
        // Fills a rectangular pool 8 by 4 with an average depth of 1.5 and a flat floor; only the
        // shape and width are checked in the saved body.
        tapRow(shape, shape.getString(R.string.shape));
        FromStart.pickFromMenu(shape.getString(R.string.rectangular));
        enter(shape, shape.getString(R.string.length), "8");
        enter(shape, shape.getString(R.string.width), "4");
        enter(shape, shape.getString(R.string.averageDepth), "1.5");
        tapRow(shape, shape.getString(R.string.floorShape));
        FromStart.pickFromMenu(ConnectedPool.PoolCharacteristics.FloorShape.Flat.toString());
        FromStart.tap(shape, shape.getString(R.string.done));

        StartSetupActivity hub = path.next();
        assertEquals(ROBOT, hub.device.manufacturerData.getSN());
        FromStart.waitFor(() -> FromStart.shows(hub, hub.getString(R.string.congratulations)));
        // Request 52 carries the shape; its id must be the current pool's remote identifier, which
        // ties the save to that pool.
        JSONObject saved = cloud.lastRequest(52).body;
        assertEquals(App.getInstance().getCurrentConnectedPool().getRemoteIdentifier(), saved.getString("id"));
        assertEquals("rectangular", saved.getString("shape"));
        // The typed "4" comes back as the number 4.0.
        assertEquals(4.0, saved.getDouble("width"), 0);
    }

    @Test
    public void aShapeWithoutItsWidthIsMarkedAndNotSaved() throws Exception {
        // The pool already has a shape, a floor shape, length 8 and depth 1.5 but no width, so the
        // width is the only missing field when Done is tapped.
        SweelerRobotPoolShapeSettingsActivity screen = robotFromTheScan(new JSONObject().put("name", "Pool")
                .put("shape", "rectangular").put("floorShape", "flat").put("length", 8).put("depth", 1.5));
        FromStart.tap(screen, screen.getString(R.string.done));

        String required = screen.getString(R.string.errorRequiredField);
        waitFor(() -> hasError(screen.getWindow().getDecorView(), required));
        // With no request 52 and no new screen, the refusal happens before anything is sent.
        assertNull(cloud.lastRequest(52));
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    /**
     * Depth-first search of the view tree for a TextView whose error text equals the one given; a
     * TextView without an error is passed over, and the first match returns at once.
     */
    private static boolean hasError(View view, String error) {
        if (view instanceof TextView && ((TextView) view).getError() != null && error.contentEquals(((TextView) view).getError()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasError(((ViewGroup) view).getChildAt(i), error)) return true;
        return false;
    }
}
