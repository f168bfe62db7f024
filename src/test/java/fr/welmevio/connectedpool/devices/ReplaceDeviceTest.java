package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.NetworkSettingsActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepPoolGuardSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepWaterLevelRegulatorSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ble.ControllerStandIn;
import standin.wifi.WifiControllerStandin;

/**
 * Replacing a device from its card: the new one found nearby is set up, then the platform
 * puts it in the old one's place. A relay is replaced as it is; a pool sensor is first unpaired
 * from the pool's gateway; a water-level regulator, unpaired through the garden relay, takes over
 * the old one's filling program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReplaceDeviceTest {
    private static final String GARDEN_BASED = "connectedpool.core_connected_garden_based";
    private Account account;
    private String oldRelay;
    private FromStart path;
    private WifiControllerStandin gateway;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        oldRelay = Account.serial(6, 1);
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        if (gateway != null) gateway.close();
        account.close();
        System.clearProperty(GARDEN_BASED);
    }

    /**
     * The owner opens the device's card from the settings and replaces it: the nearby devices of
     * its kind are looked for, the card closed; the new device, in install mode, is picked once
     * the app's scan lists it.
     */
    private HelpBlActivity replace(int row, ControllerStandIn newDevice, String address) throws Exception {
        path = account.signIn();
        return replaceFrom(path.home, row, newDevice, address);
    }

    private HelpBlActivity replaceFrom(Activity settings, int row, ControllerStandIn newDevice, String address) throws Exception {
        FromStart.tap(settings, settings.getString(row));
        Activity card = path.next();
        // the user waits for the card to load (its installation guide row shows)
        FromStart.waitFor(() -> FromStart.shows(card, card.getString(R.string.guide)));
        FromStart.tap(card, card.getString(R.string.replaceTheDevice));
        FromStart.answerPopup(card.getString(R.string.replace));
        HelpBlActivity help = path.next();
        assertTrue(help.getIntent().getBooleanExtra("replacingDevice", false));
        assertTrue(card.isFinishing());
        newDevice.installMode = true;
        FromStart.advertise(newDevice, address);
        FromStart.pickNearby(help);
        return help;
    }

    /**
     * The pool's relay, online: the platform passes the app's requests to it, and the old device
     * is paired with it. Returns its module id.
     */
    private String onlineRelayPairedWith(String name, String child, String childName) throws Exception {
        String id = account.module(oldRelay, name, true, new JSONObject().put("softwareVersion", "6.3.0").put("isOnline", true));
        gateway = new WifiControllerStandin(oldRelay).start();
        gateway.addChild(child, childName);
        account.cloud.relayModulesTo("http://127.0.0.1:" + gateway.port());
        return id;
    }

    /** The platform has put the new module in the old one's place. */
    private void replacedOnThePlatform(String oldId, String newSerial) throws Exception {
        FromStart.waitFor(() -> account.cloud.lastRequest(11) != null);
        JSONObject body = account.cloud.lastRequest(11).body;
        assertEquals(oldId, body.getString("module"));
        assertEquals(newSerial, body.getJSONObject("newModule").getString("serialNumber"));
        assertNull(account.cloud.module(oldId));
        assertNotNull(account.cloud.moduleBySerial(newSerial));
    }

    @Test
    public void theNewRelayIsSetUpThenTakesTheOldOnesPlaceOnThePlatform() throws Exception {
        String oldId = account.module(oldRelay, "Relay");
        ControllerStandIn newRelay = new ControllerStandIn(6, Account.serial(6, 2), "LRMBETH", 0, 0);
        HelpBlActivity help = replace(R.string.myRelay, newRelay, "AA:BB:CC:DD:EE:06");
        assertEquals(Arrays.asList(6, 16, 19), help.getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));

        NetworkSettingsActivity network = path.nextOver(help);
        View send = network.findViewById(R.id.sendButton);
        FromStart.waitFor(() -> send.getVisibility() == View.VISIBLE);
        send.performClick();
        StartSetupActivity setup = path.next();
        FromStart.tap(setup, setup.getString(R.string.next));
        FromStart.tap(setup, setup.getString(R.string.next));
        replacedOnThePlatform(oldId, newRelay.serialNumber);
    }

    @Test
    public void theOldPoolSensorIsUnpairedFromTheGatewayThenTheNewOneIsSetUpInItsPlace() throws Exception {
        String oldSensor = Account.serial(25, 1);
        onlineRelayPairedWith("Gateway", oldSensor, "Pool sensor");
        String oldId = account.module(oldSensor, "Pool sensor");
        ControllerStandIn newSensor = new ControllerStandIn(25, Account.serial(25, 2), "LRPG", 0, 4);
        HelpBlActivity help = replace(R.string.myAnalyzer, newSensor, "AA:BB:CC:DD:EE:25");

        // the gateway unpairs the old sensor, then the setup goes on: the new one, not yet paired with
        // the gateway, fails its LoRa ping, which the user ignores
        FromStart.answerPopup(help.getString(R.string.ignore));
        assertNull(gateway.child(oldSensor));
        // its wizard: probes connected, no calibration, nothing on IN1, then the LoRa test with the gateway
        StepByStepPoolGuardSetupActivity wizard = path.next();
        for (int answer : new int[]{R.string.yes, R.string.connect, R.string.next, R.string.next, R.string.ignore, R.string.next, R.string.none,
                R.string.next, R.string.next, R.string.next})
            FromStart.tap(wizard, wizard.getString(answer));
        StartSetupActivity setup = path.next();
        FromStart.tap(setup, setup.getString(R.string.next));
        replacedOnThePlatform(oldId, newSensor.serialNumber);
    }

    @Test
    public void aWaterLevelRegulatorUnpairedThroughTheGardenRelayIsReplacedWithItsFillingProgram() throws Exception {
        System.setProperty(GARDEN_BASED, "true");
        String oldRegulator = Account.serial(58, 1);
        String relayId = onlineRelayPairedWith("Relay", oldRegulator, "Level regulator");
        String oldId = account.module(oldRegulator, "Level regulator", true, new JSONObject().put("softwareVersion", "6.3.0")
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("name", "Filling"))));
        account.cloud.setPrograms(oldId, new JSONArray().put(new JSONObject().put("name", "Filling")));
        ControllerStandIn newRegulator = new ControllerStandIn(58, Account.serial(58, 2), "LRNIV", 1, 1);
        // the garden holds the relay and the pool
        account.cloud.addGarden(account.userId, new JSONObject().put("name", "Backyard").put("modules", new JSONArray().put(new JSONObject().put("id", relayId)))
                .put("pools", new JSONArray().put(new JSONObject().put("id", account.addPool()))));
        path = account.openSettings();
        // the user waits for the garden's status to bring its pool
        FromStart.waitFor(() -> path.home.connectedPool != null);
        FromStart.tap(path.home, path.home.getString(R.string.myEquipment));
        Activity equipment = path.next();
        HelpBlActivity help = replaceFrom(equipment, R.string.myWaterLevelRegulator, newRegulator, "AA:BB:CC:DD:EE:3A");

        // the garden relay unpairs the old regulator; the new one's LoRa ping fails, which the user ignores
        FromStart.answerPopup(help.getString(R.string.ignore));
        assertNull(gateway.child(oldRegulator));
        StepByStepWaterLevelRegulatorSetupActivity wizard = path.nextOver(help);
        // its wizard: connection, then the LoRa test with the relay; the hub's Congratulations, Next
        FromStart.tap(wizard, wizard.getString(R.string.next));
        FromStart.tap(wizard, wizard.getString(R.string.next));
        StartSetupActivity setup = path.next();
        FromStart.tap(setup, setup.getString(R.string.next));
        String done = setup.getString(R.string.setupComplete);
        FromStart.waitFor(() -> done.equals(TestSupport.latestDialogMessage()));
        replacedOnThePlatform(oldId, newRegulator.serialNumber);
        // the old module's filling program, now the new one's, is on the platform and written to the new regulator
        JSONObject filling = account.cloud.programs(account.cloud.moduleBySerial(newRegulator.serialNumber).getString("id")).getJSONObject(0);
        assertEquals(filling.getString("id"), newRegulator.agriculturalPrograms.getJSONObject(0).getString("id"));
        assertEquals(filling.getJSONArray("windows").getJSONObject(0).getInt("to"), newRegulator.agriculturalPrograms.getJSONObject(0).getJSONArray("windows").getJSONObject(0).getInt("to"));
        FromStart.answerPopup(setup.getString(R.string.ok));
        // the garden's pool holds the new regulator in the old one's place
        List<String> serials = new ArrayList<>();
        for (Product product : App.getInstance().getCurrentConnectedPool().getProducts()) serials.add(product.manufacturerData.getSN());
        assertTrue(serials.toString(), serials.contains(newRegulator.serialNumber) && !serials.contains(oldRegulator));
    }
}
