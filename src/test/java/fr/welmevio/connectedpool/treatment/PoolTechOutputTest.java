package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ElectrolyzerAlarmsActivity;
import fr.welmevio.connectedpool.activities.PoolTechOutputActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;
import standin.wifi.WifiControllerStandin;

/** Jobs 72 and 73: a pool-tech treatment output (here a salt chlorinator) and its alarms (job 73). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PoolTechOutputTest {
    static final String CONTROLLER = "15DE000000010001";
    static final String POOL_TECH = "FD00010202AABBCCDDEE010001";

    private CloudStandIn cloud;
    private WifiControllerStandin pump;
    private String userId;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        if (pump != null) pump.close();
        cloud.close();
    }

    /** A salt chlorinator on output 0 of the pool-tech module, its redox probe on input 1. */
    private String signInWithChlorinator(JSONObject reported) throws Exception {
        String controller = cloud.addModule(userId, TreatmentSupport.module(CONTROLLER, "Pool controller"));
        JSONObject poolTech = TreatmentSupport.module(POOL_TECH, "Pool tech").put("ipxType", 1)
                .put("ipxData", new JSONObject().put("configurationCode", "A1200000"))
                .put("lastIpxCommunication", "2024-06-01T10:00:00.000Z")
                .put("inputs", new JSONArray().put(new JSONObject().put("index", 1).put("type", 7).put("name", "Redox")))
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("ipxData", reported)));
        String tech = cloud.addModule(userId, poolTech);
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(controller, tech)));
        TreatmentSupport.signIn("owner@example.com", "secret1");
        return cloud.moduleBySerial(POOL_TECH).getJSONArray("outputs").getJSONObject(0).getString("id");
    }

    private static JSONObject chlorinator() throws Exception {
        return new JSONObject().put("type", 4).put("electrolyzerMode", 1).put("percentageSetpoint", 40).put("orpSetpoint", 650)
                .put("isWintered", false).put("stateAlarms", new JSONArray()).put("boostEnabled", false).put("boostRemainingTime", 0)
                .put("saltValue", 3.4);
    }

    /** As the filtering tab opens it (PoolProgrammingFragment.launchPoolTechOutputManagement). */
    private PoolTechOutputActivity open() {
        return open(0);
    }

    /** inputIndex -1: the output reflects no probe. */
    private PoolTechOutputActivity open(int inputIndex) {
        Intent intent = new Intent(App.getInstance(), PoolTechOutputActivity.class)
                .putExtra("poolTechDeviceSerialNumber", POOL_TECH).putExtra("pumpControllerSerialNumber", CONTROLLER)
                .putExtra("inputIndex", inputIndex).putExtra("outputIndex", 0);
        return Robolectric.buildActivity(PoolTechOutputActivity.class, intent).setup().get();
    }

    private static JSONObject pending(CloudStandIn cloud) {
        JSONObject pending = cloud.moduleBySerial(POOL_TECH).optJSONArray("outputs").optJSONObject(0).optJSONObject("pendingIpxData");
        return pending != null ? pending : new JSONObject();
    }

    @Test
    public void modeSetpointAndBoostAreSentToThePlatformAndShownAsWaiting() throws Exception {
        signInWithChlorinator(chlorinator());
        pump = TreatmentSupport.runningPump(DataManager.getInstance().getDevice(CONTROLLER));
        PoolTechOutputActivity screen = open();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, "40 %") != null);
        assertTrue(visibleTexts(root).toString(), visibleTexts(root).contains("3.4 g/L"));

        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        assertEquals(java.util.List.of("OFF", "AUTO (ORP)"), TreatmentSupport.choices());
        TreatmentSupport.choose("AUTO (ORP)");
        waitFor(() -> pending(cloud).optInt("electrolyzerMode", -1) == 2);
        waitFor(() -> TreatmentSupport.findText(root, "AUTO (ORP)") != null);
        assertTrue(visibleTexts(root).contains(screen.getString(R.string.waitingForSynchronization)));

        // In automatic mode the setpoint is the redox level, in tens of mV.
        TreatmentSupport.clickRow(root, "650 mV");
        TreatmentSupport.enterValue("700");
        waitFor(() -> pending(cloud).optInt("orpSetpoint") == 700);
        waitFor(() -> TreatmentSupport.findText(root, "700 mV") != null);

        TreatmentSupport.clickRow(root, screen.getString(R.string.boost));
        String boost12 = screen.getString(R.string.boost) + " 12" + screen.getString(R.string.compactHour);
        TreatmentSupport.choose(boost12);
        waitFor(() -> pending(cloud).optInt("boostCommand", -1) == 12);
        waitFor(() -> TreatmentSupport.findText(root, boost12) != null);
        assertEquals(2, pending(cloud).optInt("electrolyzerMode"));
    }

    @Test
    public void aStoppedPumpOrAnAlarmBlocksEveryChange() throws Exception {
        JSONObject alarmed = chlorinator().put("stateAlarms", new JSONArray().put("Low salt").put("Cell scaled"));
        signInWithChlorinator(alarmed);
        // The pump is stopped: the output reads as turned off and taps change nothing.
        PoolTechOutputActivity stopped = open();
        View stoppedRoot = stopped.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(stoppedRoot, stopped.getString(R.string.turnedOff)) != null);
        TreatmentSupport.clickRow(stoppedRoot, stopped.getString(R.string.boost));
        TreatmentSupport.clickRow(stoppedRoot, stopped.getString(R.string.turnedOff));
        assertTrue(TreatmentSupport.popupShows(stopped.getString(R.string.filtrationInactive)));
        assertTrue(cloud.requests(26).isEmpty());

        pump = TreatmentSupport.runningPump(DataManager.getInstance().getDevice(CONTROLLER));
        PoolTechOutputActivity screen = open();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, screen.getString(R.string.alarm)) != null);
        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        assertTrue(TreatmentSupport.popupShows(screen.getString(R.string.alertsTriggered)));
        TreatmentSupport.clickRow(root, screen.getString(R.string.setpoint));
        assertTrue(cloud.requests(26).isEmpty());
    }

    @Test
    public void theStateRowOfAnOutputInAlarmListsItsAlarms() throws Exception {
        signInWithChlorinator(chlorinator().put("stateAlarms", new JSONArray().put("Low salt").put("Cell scaled")));
        pump = TreatmentSupport.runningPump(DataManager.getInstance().getDevice(CONTROLLER));
        PoolTechOutputActivity screen = open();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, screen.getString(R.string.alarm)) != null);

        TreatmentSupport.clickRow(root, screen.getString(R.string.alarm));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ElectrolyzerAlarmsActivity.class.getName(), next.getComponent().getClassName());
        ElectrolyzerAlarmsActivity alarms = Robolectric.buildActivity(ElectrolyzerAlarmsActivity.class, next).setup().get();
        waitFor(() -> TreatmentSupport.findText(alarms.getWindow().getDecorView(), "Cell scaled") != null);
        assertTrue(visibleTexts(alarms.getWindow().getDecorView()).contains("Low salt"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aDispenserWithoutProbeOffersNoAutomaticMode() throws Exception {
        signInWithChlorinator(new JSONObject().put("type", 3).put("dispenserMode", 0).put("stateAlarms", new JSONArray()).put("isWintered", false));
        pump = TreatmentSupport.runningPump(DataManager.getInstance().getDevice(CONTROLLER));
        PoolTechOutputActivity screen = open(-1);
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, "OFF") != null);

        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        assertEquals(java.util.List.of("MANU"), TreatmentSupport.choices());
    }
}
