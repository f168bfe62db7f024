/*
 * Exercises a pool controller's setup screens, reached from its card. The tests add equipment to
 * an output and a sensor to an input, then rename and remove them. Each change is checked both on
 * the platform's records and on the controller object receiving the app's Bluetooth writes. setUp
 * registers a relay and a controller whose input 1 already holds a water temperature probe, signs
 * in and opens the settings tab. It also visits the controller's card once while the controller
 * advertises, so later visits find it nearby. openSetup reopens the card and its setup row for
 * each test.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.ControllerSetupActivity;
import fr.welmevio.connectedpool.activities.InputSetupActivity;
import fr.welmevio.connectedpool.activities.OutputSetupActivity;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;

/** A pool controller's equipment on its outputs and sensors on its inputs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SetupTest {
    private static final String GATEWAY = "1000000000000001";
    /**
     * Serial given to both the platform module and the advertised controller, so the two describe
     * one device.
     */
    private static final String CONTROLLER = "1500000000000003";
    private Account account;
    /**
     * Platform id returned on registering the controller; programs and inputs are read back under
     * it.
     */
    private String controllerId;
    /**
     * Records what the app writes over Bluetooth: its poolPrograms, inputs and receivedFrames are
     * checked after changes.
     */
    private ControllerStandIn controller;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        account.module(GATEWAY, "Relay");
        // the controller already has its water temperature probe on input 1
        controllerId = account.module(CONTROLLER, "Filtration", true, new JSONObject().put("softwareVersion", "6.3.0")
                .put("inputs", new JSONArray().put(new JSONObject().put("index", 1).put("type", Input.SensorType.thermometer_PT100.getIntValue())
                        .put("name", "Water temperature").put("interval", 15))));
        account.addPool();
        // Signs in through FromStart directly, then selects the settings tab explicitly before
        // tapping the controller row.
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_settings);
        // the controller is near the phone: its card, opened once, finds it over Bluetooth
        controller = new ControllerStandIn(21, CONTROLLER, "Filtration", 3, 2);
        FromStart.tap(path.home, path.home.getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
        ControllerInformationActivity card = path.next();
        FromStart.advertise(controller, "AA:BB:CC:DD:EE:03");
        // Leaving with back returns to settings, so openSetup can tap the controller row again
        // from the home screen.
        card.onBackPressed();
    }

    @After
    public void tearDown() {
        path.close();
        account.close();
    }

    /** The settings' controller row, then the card's "Setup" row. */
    private ControllerSetupActivity openSetup() throws Exception {
        // Opens a new card on each call, so a test can reach setup again after an earlier screen
        // has finished.
        FromStart.tap(path.home, path.home.getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
        ControllerInformationActivity card = path.next();
        // Rows.click climbs from the label to the nearest view with a click listener inside its
        // list row, failing if nothing reacts.
        Rows.click(card, card.getString(R.string.setup));
        return path.next();
    }

    private static void typeName(String name) throws Exception {
        // Assumes the latest popup is an androidx AlertDialog with an R.id.editText field; the
        // positive button confirms the typed name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        Rows.answer(AlertDialog.BUTTON_POSITIVE);
    }

    private JSONObject cloudProgram(int index) throws Exception {
        JSONArray programs = account.cloud.programs(controllerId);
        // Programs are matched by their "index" field, not their position in the array; one
        // without it reads as -1. No match throws, listing every program.
        for (int i = 0; i < programs.length(); i++)
            if (programs.getJSONObject(i).optInt("index", -1) == index) return programs.getJSONObject(i);
        throw new AssertionError("no program " + index + " in " + programs);
    }

    @Test
    public void addingEquipmentToAFreeOutputReachesThePlatformAndTheController() throws Exception {
        ControllerSetupActivity setup = openSetup();
        // The filtration row is awaited first so the outputs list is on screen before the add row
        // is clicked.
        Rows.waitForText(setup, setup.getString(R.string.filtering));
        Rows.click(setup, setup.getString(R.string.addAnEquipment));
        Rows.choose(setup.getString(R.string.lighting));

        Rows.waitForText(setup, setup.getString(R.string.lighting));
        // The new lighting equipment takes program index 1, while the filtration program sits at
        // index 0.
        assertEquals("lighting", cloudProgram(1).getString("type"));
        assertTrue(String.valueOf(controller.poolPrograms), String.valueOf(controller.poolPrograms).contains("lighting"));
        // The test ends only once the cloud has recorded a request under key 31, failing if it
        // never comes.
        Rows.await(() -> account.cloud.lastRequest(31) != null);
    }

    @Test
    public void addingASensorToAFreeInputReachesThePlatformAndTheController() throws Exception {
        ControllerSetupActivity setup = openSetup();
        Rows.click(setup, setup.getString(R.string.addASensor));
        // Sensor types are chosen by their toString text, which is also how the setup list shows
        // the added sensor.
        Rows.choose(Input.SensorType.shutter_NO.toString());

        Rows.waitForText(setup, Input.SensorType.shutter_NO.toString());
        JSONArray inputs = account.cloud.module(controllerId).getJSONArray("inputs");
        assertTrue(inputs.toString(), inputs.toString().contains("\"type\":" + Input.SensorType.shutter_NO.getIntValue()));
        // The controller object's inputs[1] gains a config only once the app has written the
        // sensor to the device.
        Rows.await(() -> controller.inputs[1].config != null);
    }

    @Test
    public void theFiltrationOutputCanBeRenamedButNotRemoved() throws Exception {
        ControllerSetupActivity setup = openSetup();
        Rows.click(setup, setup.getString(R.string.filtering));
        OutputSetupActivity output = path.next();
        Rows.waitForText(output, output.getString(R.string.name));
        // A null label means no shown TextView carries the removal text, so the filtration output
        // offers no removal row.
        assertEquals(null, Rows.label(output.getWindow().getDecorView(), output.getString(R.string.removeThisEquipment)));

        Rows.click(output, output.getString(R.string.name));
        typeName("Main pump");
        Rows.click(output, output.getString(R.string.done));
        // The output screen finishing marks the save as done; only then are the platform and the
        // controller checked.
        Rows.await(output::isFinishing);
        assertEquals("Main pump", cloudProgram(0).getString("name"));
        assertTrue(String.valueOf(controller.poolPrograms), String.valueOf(controller.poolPrograms).contains("Main pump"));
    }

    @Test
    public void anAddedEquipmentCanBeRemoved() throws Exception {
        ControllerSetupActivity setup = openSetup();
        Rows.click(setup, setup.getString(R.string.addAnEquipment));
        Rows.choose(setup.getString(R.string.lighting));
        Rows.click(setup, setup.getString(R.string.lighting));
        OutputSetupActivity output = path.next();

        Rows.click(output, output.getString(R.string.removeThisEquipment));
        Rows.answer(AlertDialog.BUTTON_POSITIVE);
        Rows.await(output::isFinishing);
        // After removal, program 1 stays on the platform with no type or "undefined"; optString's
        // default covers both cases.
        assertEquals("undefined", cloudProgram(1).optString("type", "undefined"));
    }

    @Test
    public void aSensorIsRenamedThenRemovedWithItsData() throws Exception {
        ControllerSetupActivity setup = openSetup();
        Rows.click(setup, "Water temperature");
        InputSetupActivity input = path.next();

        Rows.click(input, input.getString(R.string.name));
        typeName("Pool water");
        Rows.click(input, input.getString(R.string.done));
        Rows.await(input::isFinishing);
        // The renamed probe is read as the first entry of the module's inputs array.
        assertEquals("Pool water", account.cloud.module(controllerId).getJSONArray("inputs").getJSONObject(0).getString("name"));

        // A fresh setup screen must list the probe under its new name to be clickable here.
        ControllerSetupActivity setup2 = openSetup();
        Rows.click(setup2, "Pool water");
        InputSetupActivity again = path.next();
        Rows.click(again, again.getString(R.string.removeThisSensor));
        Rows.answer(AlertDialog.BUTTON_POSITIVE);
        Rows.await(again::isFinishing);
        // the controller and the platform both forget the sensor's data
        assertTrue(controller.receivedFrames.stream().anyMatch(f -> (f[0] & 0xff) == fr.welmevio.connectedpool.com.ble.FrameManager.CMD_RESET_SENSOR_DATA));
        Rows.await(() -> account.cloud.lastRequest(24) != null);
    }

    @Test
    public void aSensorAddedOnThisVisitHasItsDataResetOnThePlatformToo() throws Exception {
        ControllerSetupActivity setup = openSetup();
        Rows.click(setup, setup.getString(R.string.addASensor));
        Rows.choose(Input.SensorType.shutter_NO.toString());
        Rows.waitForText(setup, Input.SensorType.shutter_NO.toString());
        Rows.await(() -> controller.inputs[1].config != null);
        // The new sensor's platform id, found by its type, is what the later data-reset request
        // must carry.
        String inputId = null;
        JSONArray inputs = account.cloud.module(controllerId).getJSONArray("inputs");
        for (int i = 0; i < inputs.length(); i++)
            if (inputs.getJSONObject(i).optInt("type") == Input.SensorType.shutter_NO.getIntValue()) inputId = inputs.getJSONObject(i).getString("id");

        Rows.click(setup, Input.SensorType.shutter_NO.toString());
        InputSetupActivity input = path.next();
        Rows.click(input, input.getString(R.string.removeThisSensor));
        Rows.answer(AlertDialog.BUTTON_POSITIVE);
        Rows.await(input::isFinishing);
        Rows.await(() -> account.cloud.lastRequest(24) != null);
        // The request recorded under 24 must name this sensor's id, so a sensor created on this
        // visit has its data reset too.
        assertEquals(inputId, account.cloud.lastRequest(24).body.getString("id"));
    }
}
