/*
 * Tests the salt chlorinator and pH screens of a pool-tech module against a platform, plus a
 * gateway object that relays to the pool controller. signIn registers the gateway, the controller
 * and the pool-tech module, whose output 0 holds chlorinator data and output 1 holds pH data. It
 * signs in and opens the filtering tab until the controller's first program has been read, then
 * returns to the dashboard. Each test opens one screen directly through open and edits its rows.
 * It then checks, through pending, the values the app leaves as pendingIpxData on the matching
 * output on the platform.
 */
package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ElectrolyzerActivity;
import fr.welmevio.connectedpool.activities.PhManagementActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;
import standin.wifi.WifiControllerStandin;

/**
 * The legacy salt chlorinator (output 0) and pH pump (output 1) screens of a pool-tech
 * module, after signing in and opening the filtering tab, which reads the pool controller through
 * the pool's gateway. Nothing in the app starts ElectrolyzerActivity or PhManagementActivity, so they are
 * opened directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LegacyTreatmentScreensTest {
    private CloudStandIn cloud;
    private WifiControllerStandin gateway;
    private FromStart path;
    private ActivityController<?> opened;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        // Built before the modules are added, and closed in stop after the sign-in path and before
        // the platform.
        gateway = TreatmentSupport.gatewayRelaying(cloud, PoolTechOutputTest.CONTROLLER, true);
        String gatewayId = cloud.addModule(userId, TreatmentSupport.module(TreatmentSupport.GATEWAY, "Gateway").put("softwareVersion", "6.3.0"));
        String controller = cloud.addModule(userId, TreatmentSupport.module(PoolTechOutputTest.CONTROLLER, "Pool controller"));
        // Starting values the chlorinator screen shows: production 60 as "60 %", redox setpoint
        // 650 as "650 mV", and regulation mode 1.
        JSONObject electrolyzer = new JSONObject().put("prodRegulation", 1).put("prodValue", 60).put("prodOrpDeposit", 650)
                .put("boostEnabled", false).put("isWintered", false).put("stateAlarms", new JSONArray()).put("saltValue", 3.2);
        // pH regulation 1 and setpoint 7.2, the value the pH test looks for on its setpoint row.
        JSONObject phPump = new JSONObject().put("phRegulation", 1).put("phDeposit", 7.2).put("stateAlarms", new JSONArray());
        JSONObject poolTech = TreatmentSupport.module(PoolTechOutputTest.POOL_TECH, "Pool tech").put("ipxType", 1)
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("ipxData", electrolyzer))
                        .put(new JSONObject().put("index", 1).put("ipxData", phPump)));
        String tech = cloud.addModule(userId, poolTech);
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(gatewayId, controller, tech)));
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_filtering);
        // The first program leaves the inactive state once the controller's programming has come
        // through the gateway, so the screens opened later find the controller already read.
        FromStart.waitFor(() -> DataManager.getInstance().getDevice(PoolTechOutputTest.CONTROLLER).poolProgramming.mPrograms[0].state
                != PoolProgramming.PoolProgram.PoolProgramState.inactive);
        path.tab(R.id.item_myPool);
    }

    @After
    public void stop() {
        if (opened != null) opened.pause().stop().destroy();
        path.close();
        gateway.close();
        cloud.close();
    }

    /**
     * Returns an empty object when the output has no pending data yet, so the optInt and optDouble
     * calls read their defaults instead of failing on null. For example, before any edit,
     * pending(0).optInt("prodRegulation", -1) is -1.
     */
    private JSONObject pending(int output) {
        JSONObject pending = cloud.moduleBySerial(PoolTechOutputTest.POOL_TECH).optJSONArray("outputs").optJSONObject(output).optJSONObject("pendingIpxData");
        return pending != null ? pending : new JSONObject();
    }

    /** The screen, opened directly with the pool-tech module and its pool controller. */
    private <T extends Activity> T open(Class<T> screenClass) {
        // Both serials are passed: the pool-tech module whose outputs are edited, and the
        // controller as pumpDeviceSerialNumber.
        Intent intent = new Intent(App.getInstance(), screenClass).putExtra("deviceSerialNumber", PoolTechOutputTest.POOL_TECH)
                .putExtra("pumpDeviceSerialNumber", PoolTechOutputTest.CONTROLLER);
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent).setup();
        // Kept so that stop can end the activity's lifecycle; a later call to open would replace
        // it.
        opened = controller;
        return controller.get();
    }

    @Test
    public void theChlorinatorScreenSendsItsModeProductionSetpointAndBoost() throws Exception {
        ElectrolyzerActivity screen = open(ElectrolyzerActivity.class);
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, "60 %") != null);

        TreatmentSupport.clickRow(root, "60 %");
        TreatmentSupport.enterValue("80");
        // Typing 80 into the production dialog leaves prodValue 80 pending on output 0, and the
        // row's text follows.
        waitFor(() -> pending(0).optInt("prodValue") == 80);
        waitFor(() -> TreatmentSupport.findText(root, "80 %") != null);

        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        TreatmentSupport.choose(screen.getString(R.string.autoOrp));
        // Choosing the automatic redox mode moves prodRegulation from 1 to 2.
        waitFor(() -> pending(0).optInt("prodRegulation", -1) == 2);
        // In automatic mode the setpoint is the redox level.
        waitFor(() -> TreatmentSupport.findText(root, "650 mV") != null);
        TreatmentSupport.clickRow(root, "650 mV");
        TreatmentSupport.enterValue("700");
        waitFor(() -> pending(0).optInt("prodOrpDeposit") == 700);

        TreatmentSupport.clickRow(root, screen.getString(R.string.boost));
        TreatmentSupport.choose(screen.getString(R.string.boost) + " 24" + screen.getString(R.string.compactHour));
        // The 24-hour boost choice is sent as boostCommand 24.
        waitFor(() -> pending(0).optInt("boostCommand", -1) == 24);
        // Edits accumulate: the production value set first is still pending after the mode,
        // setpoint and boost changes.
        assertEquals(80, pending(0).optInt("prodValue"));
    }

    @Test
    public void thePhScreenSendsItsModeAndSetpoint() throws Exception {
        PhManagementActivity screen = open(PhManagementActivity.class);
        View root = screen.getWindow().getDecorView();
        // The setpoint row is found by 7.2 formatted to one decimal place with the default locale.
        waitFor(() -> TreatmentSupport.findText(root, String.format("%.1f", 7.2)) != null);

        TreatmentSupport.clickRow(root, String.format("%.1f", 7.2));
        TreatmentSupport.enterValue("7.4");
        // The typed 7.4 is compared exactly with the pending phDeposit.
        waitFor(() -> pending(1).optDouble("phDeposit") == 7.4);

        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        // The mode dialog offers a single choice, off.
        assertEquals(java.util.List.of(screen.getString(R.string.off)), TreatmentSupport.choices());
        TreatmentSupport.choose(screen.getString(R.string.off));
        // Off is sent as phRegulation 0, after which the screen shows that it is waiting for
        // synchronization.
        waitFor(() -> pending(1).optInt("phRegulation", -1) == 0);
        waitFor(() -> TreatmentSupport.findText(root, screen.getString(R.string.waitingForSynchronization)) != null);
        // The pH screen leaves output 0, the chlorinator's output, with nothing pending.
        assertTrue(pending(0).length() == 0);
    }
}
