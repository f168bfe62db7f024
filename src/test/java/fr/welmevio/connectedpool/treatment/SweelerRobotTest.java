package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.SweelerRobotActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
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

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Job 76: choosing the robot cleaner's program and cycle, then sending them to it over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SweelerRobotTest {
    static final String ROBOT = "FD00020100AABBCCDDEE030001";

    private CloudStandIn cloud;
    private ControllerStandIn robot;
    private String userId;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        BleManager.getInstance().endConnection();
        cloud.close();
    }

    private SweelerRobotActivity openRobot(String softwareVersion) throws Exception {
        JSONObject module = TreatmentSupport.module(ROBOT, "Robot").put("ipxType", 2).put("softwareVersion", softwareVersion).put("isOnline", false)
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("ipxData", new JSONObject().put("program", 0).put("duration", 120))));
        String robotId = cloud.addModule(userId, module);
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(robotId)));
        TreatmentSupport.signIn("owner@example.com", "secret1");
        robot = new ControllerStandIn(253, ROBOT, "Robot", 1, 0);
        TreatmentSupport.inBluetoothRange(DataManager.getInstance().getDevice(ROBOT), robot, "AA:BB:CC:DD:EE:03");
        // The pool tab opens it on the robot it selected.
        Intent intent = new Intent(App.getInstance(), SweelerRobotActivity.class).putExtra("deviceSerialNumber", ROBOT);
        return Robolectric.buildActivity(SweelerRobotActivity.class, intent).setup().get();
    }

    private JSONObject platformSettings() {
        JSONObject settings = cloud.moduleBySerial(ROBOT).optJSONArray("outputs").optJSONObject(0).optJSONObject("ipxData");
        return settings != null ? settings : new JSONObject();
    }

    @Test
    public void theChosenProgramAndCycleAreSavedThenSentToTheRobot() throws Exception {
        SweelerRobotActivity screen = openRobot("2.1.0");
        View root = screen.getWindow().getDecorView();
        String walls = screen.getString(R.string.sweelerRobotProgramWalls);
        waitFor(() -> TreatmentSupport.findText(root, walls) != null);

        TreatmentSupport.clickRow(root, walls);
        waitFor(() -> platformSettings().optInt("program") == 1);
        ((RadioButton) screen.findViewById(R.id.shortCycleRadioButton)).performClick();
        waitFor(() -> platformSettings().optInt("duration") == 60);

        View send = screen.findViewById(R.id.sendButton);
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> robot.robotDuration == 60);
        assertEquals(2, robot.robotProgram);
        waitFor(() -> TreatmentSupport.popupShows(screen.getString(R.string.ok)) && cloud.lastRequest(4) != null);
    }

    @Test
    public void aFirstVersionRobotKeepsTheLongCycle() throws Exception {
        SweelerRobotActivity screen = openRobot("1.4.0");
        RadioButton shortCycle = screen.findViewById(R.id.shortCycleRadioButton);
        waitFor(() -> ((RadioButton) screen.findViewById(R.id.longCycleRadioButton)).isChecked());

        shortCycle.performClick();
        assertTrue(TreatmentSupport.popupShows(screen.getString(R.string.yourRobotVersionIsNotCompatibleWithThisFeature)));
        waitFor(() -> ((RadioButton) screen.findViewById(R.id.longCycleRadioButton)).isChecked());
        assertEquals(120, platformSettings().optInt("duration"));
    }
}
