package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.activities.ElectrolyzerAlarmsActivity;
import fr.welmevio.connectedpool.activities.PoolTechOutputActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;
import standin.wifi.WifiControllerStandin;

/**
 * A pool-tech treatment output (here a salt chlorinator) and its alarms,
 * from sign-in: the output's row in the filtering tab, which reads the pool controller through the
 * pool's gateway (or, in a garden, in the pool's tab).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PoolTechOutputTest {
    /**
     * Serial of the pool controller; TemperatureSchedulePresetsTest reuses it.
     */
    static final String CONTROLLER = "15DE000000010001";
    /**
     * Serial of the pool-tech module, used to find it again in the cloud and checked in the output
     * screen's intent.
     */
    static final String POOL_TECH = "FD00010202AABBCCDDEE010001";
    /**
     * System property for the garden-based layout; one test sets it, and stop always clears it so
     * it cannot carry over to the next test.
     */
    private static final String GARDEN_MODE = "connectedpool.core_connected_garden_based";

    private CloudStandIn cloud;
    private WifiControllerStandin gateway;
    private FromStart path;
    private String userId;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        // path and gateway stay null when a test fails before creating them, hence the checks.
        if (path != null) path.close();
        if (gateway != null) gateway.close();
        cloud.close();
        System.clearProperty(GARDEN_MODE);
    }

    /**
     * A salt chlorinator on output 0 of the pool-tech module of the pool controller, its redox
     * probe on input 1 (none for withProbe false); the pump runs or not. The pool's gateway reaches
     * the controller.
     */
    private void signInWithChlorinator(JSONObject reported, boolean withProbe, boolean pumpRunning) throws Exception {
        addPoolWithChlorinator(reported, withProbe, pumpRunning);
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_filtering);
        // the tab reads the controller through the gateway
        TestSupport.waitForAnswers();
    }

    /** The same pool, without signing in; returns the pool's id. */
    private String addPoolWithChlorinator(JSONObject reported, boolean withProbe, boolean pumpRunning) throws Exception {
        gateway = TreatmentSupport.gatewayRelaying(cloud, CONTROLLER, pumpRunning);
        String gatewayId = cloud.addModule(userId, TreatmentSupport.module(TreatmentSupport.GATEWAY, "Gateway").put("softwareVersion", "6.3.0"));
        String controller = cloud.addModule(userId, TreatmentSupport.module(CONTROLLER, "Pool controller"));
        JSONArray inputs = new JSONArray();
        // Without a probe the inputs stay empty, so the output has no redox input; the dispenser
        // test then sees inputIndex -1.
        if (withProbe) inputs.put(new JSONObject().put("index", 1).put("type", 7).put("name", "Redox"));
        // parentIpx attaches the pool-tech module to the controller, and output 0 carries the
        // reported state as its ipxData.
        JSONObject poolTech = TreatmentSupport.module(POOL_TECH, "Pool tech").put("ipxType", 1).put("parentIpx", controller)
                .put("ipxData", new JSONObject().put("configurationCode", "A1200000"))
                .put("lastIpxCommunication", "2024-06-01T10:00:00.000Z")
                .put("inputs", inputs)
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("ipxData", reported)));
        String tech = cloud.addModule(userId, poolTech);
        // The pool lists all three modules, and its id is returned for the garden test to place it
        // in a garden.
        return cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(gatewayId, controller, tech)));
    }

    /**
     * Reported state of a chlorinator: mode 1 with a 40 % setpoint, a 650 mV redox setpoint, no
     * alarms, no boost, and salt 3.4; tests replace fields with put.
     */
    private static JSONObject chlorinator() throws Exception {
        return new JSONObject().put("type", 4).put("electrolyzerMode", 1).put("percentageSetpoint", 40).put("orpSetpoint", 650)
                .put("isWintered", false).put("stateAlarms", new JSONArray()).put("boostEnabled", false).put("boostRemainingTime", 0)
                .put("saltValue", 3.4);
    }

    /** The output's row in the filtering tab; the tab stays beneath. */
    private PoolTechOutputActivity open(String row) throws Exception {
        FromStart.tap(path.home, row);
        return path.nextOver(path.home);
    }

    private PoolTechOutputActivity openChlorinator() throws Exception {
        return open(path.home.getString(R.string.saltChlorinator));
    }

    /**
     * Returns an empty object while nothing is pending, so the optInt calls inside waitFor fall
     * back to their defaults instead of throwing.
     */
    private static JSONObject pending(CloudStandIn cloud) {
        JSONObject pending = cloud.moduleBySerial(POOL_TECH).optJSONArray("outputs").optJSONObject(0).optJSONObject("pendingIpxData");
        return pending != null ? pending : new JSONObject();
    }

    @Test
    public void modeSetpointAndBoostAreSentToThePlatformAndShownAsWaiting() throws Exception {
        signInWithChlorinator(chlorinator(), true, true);
        PoolTechOutputActivity screen = openChlorinator();
        View root = screen.getWindow().getDecorView();
        // 40 % shows once the screen has the reported state.
        waitFor(() -> TreatmentSupport.findText(root, "40 %") != null);
        assertTrue(visibleTexts(root).toString(), visibleTexts(root).contains("3.4 g/L"));

        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        assertEquals(java.util.List.of("OFF", "AUTO (ORP)"), TreatmentSupport.choices());
        TreatmentSupport.choose("AUTO (ORP)");
        // Choosing AUTO (ORP) writes mode 2 into the pending data, and the screen then shows the
        // new mode with the waiting-for-synchronization text.
        waitFor(() -> pending(cloud).optInt("electrolyzerMode", -1) == 2);
        waitFor(() -> TreatmentSupport.findText(root, "AUTO (ORP)") != null);
        assertTrue(visibleTexts(root).contains(screen.getString(R.string.waitingForSynchronization)));

        // In automatic mode the setpoint is the redox level, in tens of mV.
        TreatmentSupport.clickRow(root, "650 mV");
        // Typing 700 stores orpSetpoint 700 in the pending data, the same number the row then
        // shows in mV.
        TreatmentSupport.enterValue("700");
        waitFor(() -> pending(cloud).optInt("orpSetpoint") == 700);
        waitFor(() -> TreatmentSupport.findText(root, "700 mV") != null);

        TreatmentSupport.clickRow(root, screen.getString(R.string.boost));
        String boost12 = screen.getString(R.string.boost) + " 12" + screen.getString(R.string.compactHour);
        TreatmentSupport.choose(boost12);
        // The 12-hour boost is stored as boostCommand 12, and mode 2 is still pending afterwards,
        // so each change adds to the pending data instead of replacing it.
        waitFor(() -> pending(cloud).optInt("boostCommand", -1) == 12);
        waitFor(() -> TreatmentSupport.findText(root, boost12) != null);
        assertEquals(2, pending(cloud).optInt("electrolyzerMode"));
    }

    /** In a garden, the pool's tab lists the chlorinator under the commands. */
    @Test
    public void theGardensPoolTabShowsTheOutputsModeAndOpensThatOutput() throws Exception {
        System.setProperty(GARDEN_MODE, "true");
        // The pool is built first, and sign-in waits until a garden holds it.
        String pool = addPoolWithChlorinator(chlorinator(), true, true);
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("modules", new JSONArray()).put("pools", TreatmentSupport.members(pool)));
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_pool);
        TestSupport.waitForAnswers();

        // The row tells the output's mode (a percentage).
        View row = (View) TreatmentSupport.findText(path.home.getWindow().getDecorView(), path.home.getString(R.string.saltChlorinator)).getParent();
        // The row, which is the parent of the found label, holds some text with a percent sign;
        // the message lists its texts if it does not.
        assertNotNull(visibleTexts(row).toString(), TreatmentSupport.findText(row, "%"));
        PoolTechOutputActivity screen = openChlorinator();
        // The output screen learns which module and which output to show from its intent extras.
        assertEquals(POOL_TECH, screen.getIntent().getStringExtra("poolTechDeviceSerialNumber"));
        assertEquals(0, screen.getIntent().getIntExtra("outputIndex", -1));
    }

    @Test
    public void aStoppedPumpOrAnAlarmBlocksEveryChange() throws Exception {
        // Two alarms make the output read as in alarm.
        JSONObject alarmed = chlorinator().put("stateAlarms", new JSONArray().put("Low salt").put("Cell scaled"));
        // false for pumpRunning, so the first visit sees the output turned off.
        signInWithChlorinator(alarmed, true, false);
        // The pump is stopped: the output reads as turned off and taps change nothing.
        PoolTechOutputActivity stopped = openChlorinator();
        View stoppedRoot = stopped.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(stoppedRoot, stopped.getString(R.string.turnedOff)) != null);
        TreatmentSupport.clickRow(stoppedRoot, stopped.getString(R.string.boost));
        TreatmentSupport.clickRow(stoppedRoot, stopped.getString(R.string.turnedOff));
        assertTrue(TreatmentSupport.popupShows(stopped.getString(R.string.filtrationInactive)));
        // Neither tap reached the platform: no request of kind 26 was made.
        assertTrue(cloud.requests(26).isEmpty());

        // The pump started meanwhile: back in the filtering tab, which reads the controller again.
        gateway.child(CONTROLLER).pool[0].value = 1;
        stopped.onBackPressed();
        path.backTo(path.home);
        // Waits for that new read through the gateway before reopening the output.
        TestSupport.waitForAnswers();
        PoolTechOutputActivity screen = openChlorinator();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, screen.getString(R.string.alarm)) != null);
        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        // With the pump running, the alarms still block changes: the mode row shows the alerts
        // popup, and the setpoint row sends nothing either.
        assertTrue(TreatmentSupport.popupShows(screen.getString(R.string.alertsTriggered)));
        TreatmentSupport.clickRow(root, screen.getString(R.string.setpoint));
        assertTrue(cloud.requests(26).isEmpty());
    }

    @Test
    public void theStateRowOfAnOutputInAlarmListsItsAlarms() throws Exception {
        signInWithChlorinator(chlorinator().put("stateAlarms", new JSONArray().put("Low salt").put("Cell scaled")), true, true);
        PoolTechOutputActivity screen = openChlorinator();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, screen.getString(R.string.alarm)) != null);

        TreatmentSupport.clickRow(root, screen.getString(R.string.alarm));
        // The alarm row opens the alarms list over the output screen, which stays open beneath it.
        ElectrolyzerAlarmsActivity alarms = path.nextOver(screen);
        waitFor(() -> TreatmentSupport.findText(alarms.getWindow().getDecorView(), "Cell scaled") != null);
        assertTrue(visibleTexts(alarms.getWindow().getDecorView()).contains("Low salt"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aDispenserWithoutProbeOffersNoAutomaticMode() throws Exception {
        // A type 3 output with dispenserMode 0, and no probe input.
        signInWithChlorinator(new JSONObject().put("type", 3).put("dispenserMode", 0).put("stateAlarms", new JSONArray()).put("isWintered", false), false, true);
        PoolTechOutputActivity screen = open(path.home.getString(R.string.chlorineDosing));
        // The default of 0 in this read shows that the screen was actually given -1 for the
        // missing probe.
        assertEquals(-1, screen.getIntent().getIntExtra("inputIndex", 0));
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, "OFF") != null);

        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        // With no probe, only the manual mode is offered.
        assertEquals(java.util.List.of("MANU"), TreatmentSupport.choices());
    }
}
