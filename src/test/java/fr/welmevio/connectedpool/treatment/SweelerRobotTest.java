package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.SweelerRobotActivity;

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

/** Choosing the robot cleaner's program and cycle, then sending them to it over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SweelerRobotTest {
    static final String ROBOT = "FD00020100AABBCCDDEE030001";

    private static final String GARDEN_MODE = "connectedpool.core_connected_garden_based";

    private CloudStandIn cloud;
    private FromStart path;
    private ControllerStandIn robot;
    private String userId;

    @Before
    public void startCloud() throws Exception {
        // Set before the cloud and the app start, so the robot's row is found under the pool tab;
        // stop clears it.
        System.setProperty(GARDEN_MODE, "true");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        if (path != null) path.close();
        cloud.close();
        System.clearProperty(GARDEN_MODE);
    }

    /**
     * From sign-in: the garden's pool tab, the robot's row; the robot, in Bluetooth range, shows
     * up in the scan of its screen.
     */
    private SweelerRobotActivity openRobot(String softwareVersion) throws Exception {
        JSONObject module = TreatmentSupport.module(ROBOT, "Robot").put("ipxType", 2).put("softwareVersion", softwareVersion).put("isOnline", false)
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("ipxData", new JSONObject().put("program", 0).put("duration", 120))));
        String robotId = cloud.addModule(userId, module);
        String pool = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(robotId)));
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("modules", new JSONArray()).put("pools", TreatmentSupport.members(pool)));
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_pool);
        FromStart.tap(path.home, path.home.getString(R.string.sweelerRobot));
        SweelerRobotActivity screen = path.next();
        robot = new ControllerStandIn(253, ROBOT, "Robot", 1, 0);
        robot.software = softwareVersion;
        FromStart.advertise(robot, "AA:BB:CC:DD:EE:03", 2);
        return screen;
    }

    /** The robot's settings as the platform last answered them to the app. */
    private static JSONObject answered(SweelerRobotActivity screen) {
        // An empty object while the screen's device has no settings for output 0, so optInt falls
        // back to 0.
        JSONObject settings = screen.device.outputs.get(0).getIpxDataJSON();
        return settings != null ? settings : new JSONObject();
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

        // each choice is saved on the platform, whose answer the app has before the next one
        TreatmentSupport.clickRow(root, walls);
        // Tapping the walls program stores program 1 both on the platform and in the app's copy.
        waitFor(() -> platformSettings().optInt("program") == 1 && answered(screen).optInt("program") == 1);
        ((RadioButton) screen.findViewById(R.id.shortCycleRadioButton)).performClick();
        // The short cycle stores duration 60, replacing the 120 set in openRobot.
        waitFor(() -> platformSettings().optInt("duration") == 60 && answered(screen).optInt("duration") == 60);

        View send = screen.findViewById(R.id.sendButton);
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> robot.robotDuration == 60);
        // Program 1 as stored arrives at the robot as 2.
        assertEquals(2, robot.robotProgram);
        // After sending, a popup shows and the cloud receives a request of kind 4.
        waitFor(() -> TreatmentSupport.popupShows(screen.getString(R.string.ok)) && cloud.lastRequest(4) != null);
    }

    @Test
    public void aFirstVersionRobotKeepsTheLongCycle() throws Exception {
        SweelerRobotActivity screen = openRobot("1.4.0");
        RadioButton shortCycle = screen.findViewById(R.id.shortCycleRadioButton);
        waitFor(() -> ((RadioButton) screen.findViewById(R.id.longCycleRadioButton)).isChecked());

        shortCycle.performClick();
        // The short cycle is refused with a compatibility popup, the long cycle stays checked, and
        // the platform keeps duration 120.
        assertTrue(TreatmentSupport.popupShows(screen.getString(R.string.yourRobotVersionIsNotCompatibleWithThisFeature)));
        waitFor(() -> ((RadioButton) screen.findViewById(R.id.longCycleRadioButton)).isChecked());
        assertEquals(120, platformSettings().optInt("duration"));
    }
}
