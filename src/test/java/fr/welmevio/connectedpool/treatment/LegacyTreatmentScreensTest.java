package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ElectrolyzerActivity;
import fr.welmevio.connectedpool.activities.PhManagementActivity;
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

/** Job 74: the legacy salt chlorinator (output 0) and pH pump (output 1) screens of a pool-tech module. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LegacyTreatmentScreensTest {
    private CloudStandIn cloud;
    private WifiControllerStandin pump;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String controller = cloud.addModule(userId, TreatmentSupport.module(PoolTechOutputTest.CONTROLLER, "Pool controller"));
        JSONObject electrolyzer = new JSONObject().put("prodRegulation", 1).put("prodValue", 60).put("prodOrpDeposit", 650)
                .put("boostEnabled", false).put("isWintered", false).put("stateAlarms", new JSONArray()).put("saltValue", 3.2);
        JSONObject phPump = new JSONObject().put("phRegulation", 1).put("phDeposit", 7.2).put("stateAlarms", new JSONArray());
        JSONObject poolTech = TreatmentSupport.module(PoolTechOutputTest.POOL_TECH, "Pool tech").put("ipxType", 1)
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("ipxData", electrolyzer))
                        .put(new JSONObject().put("index", 1).put("ipxData", phPump)));
        String tech = cloud.addModule(userId, poolTech);
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(controller, tech)));
        TreatmentSupport.signIn("owner@example.com", "secret1");
        pump = TreatmentSupport.runningPump(DataManager.getInstance().getDevice(PoolTechOutputTest.CONTROLLER));
    }

    @After
    public void stop() {
        pump.close();
        cloud.close();
    }

    private JSONObject pending(int output) {
        JSONObject pending = cloud.moduleBySerial(PoolTechOutputTest.POOL_TECH).optJSONArray("outputs").optJSONObject(output).optJSONObject("pendingIpxData");
        return pending != null ? pending : new JSONObject();
    }

    private static Intent extras(Class<?> screen) {
        return new Intent(App.getInstance(), screen).putExtra("deviceSerialNumber", PoolTechOutputTest.POOL_TECH)
                .putExtra("pumpDeviceSerialNumber", PoolTechOutputTest.CONTROLLER);
    }

    @Test
    public void theChlorinatorScreenSendsItsModeProductionSetpointAndBoost() throws Exception {
        ElectrolyzerActivity screen = Robolectric.buildActivity(ElectrolyzerActivity.class, extras(ElectrolyzerActivity.class)).setup().get();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, "60 %") != null);

        TreatmentSupport.clickRow(root, "60 %");
        TreatmentSupport.enterValue("80");
        waitFor(() -> pending(0).optInt("prodValue") == 80);
        waitFor(() -> TreatmentSupport.findText(root, "80 %") != null);

        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        TreatmentSupport.choose(screen.getString(R.string.autoOrp));
        waitFor(() -> pending(0).optInt("prodRegulation", -1) == 2);
        // In automatic mode the setpoint is the redox level.
        waitFor(() -> TreatmentSupport.findText(root, "650 mV") != null);
        TreatmentSupport.clickRow(root, "650 mV");
        TreatmentSupport.enterValue("700");
        waitFor(() -> pending(0).optInt("prodOrpDeposit") == 700);

        TreatmentSupport.clickRow(root, screen.getString(R.string.boost));
        TreatmentSupport.choose(screen.getString(R.string.boost) + " 24" + screen.getString(R.string.compactHour));
        waitFor(() -> pending(0).optInt("boostCommand", -1) == 24);
        assertEquals(80, pending(0).optInt("prodValue"));
    }

    @Test
    public void thePhScreenSendsItsModeAndSetpoint() throws Exception {
        PhManagementActivity screen = Robolectric.buildActivity(PhManagementActivity.class, extras(PhManagementActivity.class)).setup().get();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, String.format("%.1f", 7.2)) != null);

        TreatmentSupport.clickRow(root, String.format("%.1f", 7.2));
        TreatmentSupport.enterValue("7.4");
        waitFor(() -> pending(1).optDouble("phDeposit") == 7.4);

        TreatmentSupport.clickRow(root, screen.getString(R.string.mode));
        assertEquals(java.util.List.of(screen.getString(R.string.off)), TreatmentSupport.choices());
        TreatmentSupport.choose(screen.getString(R.string.off));
        waitFor(() -> pending(1).optInt("phRegulation", -1) == 0);
        waitFor(() -> TreatmentSupport.findText(root, screen.getString(R.string.waitingForSynchronization)) != null);
        assertTrue(pending(0).length() == 0);
    }
}
