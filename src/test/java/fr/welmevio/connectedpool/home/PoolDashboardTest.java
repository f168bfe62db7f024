/*
 * Seeds a pool with a gateway, a sensor, a water temperature, a daily and an hourly forecast, and
 * a given set of notifications, then signs in and checks the pool dashboard. One test reads the
 * rounded numbers and action texts on screen. The other taps each action card and checks whether
 * it writes the pool's notifications back to the cloud, opens a help dialog or starts the
 * wintering wizard. openDashboard adds a pool and signs in each time it runs, so each test calls
 * it once.
 */
package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.home.HomeSession.click;
import static fr.welmevio.connectedpool.home.HomeSession.members;
import static fr.welmevio.connectedpool.home.HomeSession.module;
import static fr.welmevio.connectedpool.home.HomeSession.nextStarted;
import static fr.welmevio.connectedpool.home.HomeSession.texts;
import static fr.welmevio.connectedpool.home.HomeSession.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.StepByStepWinteringActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.cloud.CloudStandIn;

/** The pool dashboard: water temperature, weather and the actions to take. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeSession.TALL_SCREEN)
public class PoolDashboardTest {
    private static final String DATE = "2024-06-01T10:00:00.000Z";
    private CloudStandIn cloud;
    private String userId;
    /**
     * Both modules are created in startCloud but only join a pool in openDashboard.
     */
    private String gateway;
    private String sensor;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        HomeSession.reset();
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
        gateway = cloud.addModule(userId, module("10000001", "Gateway"));
        sensor = cloud.addModule(userId, module("94000001", "Pool sensor"));
    }

    @After
    public void stopCloud() {
        // A test that fails before openDashboard leaves path null.
        if (path != null) path.close();
        cloud.close();
        HomeSession.close();
    }

    private static JSONObject notification(String action, String moduleId) throws Exception {
        return new JSONObject().put("action", action).put("moduleIdentifier", moduleId).put("date", DATE);
    }

    /**
     * The forecast uses the capitalized keys Temperature, Maximum, Minimum, Value, IconPhrase and
     * UVIndex, which the test expects the dashboard to read.
     */
    private MainActivity openDashboard(JSONObject notifications) throws Exception {
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", members(gateway, sensor))
                .put("address", "1 Pool Street, Lyon").put("latitude", 45.75).put("longitude", 4.85)
                .put("temperature", new JSONObject().put("value", 26.5).put("date", DATE))
                .put("dailyWeatherForecast", new JSONObject().put("Temperature", new JSONObject()
                        .put("Maximum", new JSONObject().put("Value", 31.2)).put("Minimum", new JSONObject().put("Value", 17.8))))
                .put("hourlyWeatherForecast", new JSONArray().put(new JSONObject().put("IconPhrase", "Sunny").put("UVIndex", 7)
                        .put("Temperature", new JSONObject().put("Value", 24.4))))
                .put("notifications", notifications));
        path = FromStart.signIn("owner@example.com", "secret1");
        return path.home;
    }

    @Test
    public void theDashboardShowsTheWaterTemperatureTheWeatherAndTheActionsToTake() throws Exception {
        MainActivity home = openDashboard(new JSONObject()
                .put("n1", notification("gatewayConnectivityLost", gateway))
                .put("n2", notification("filterAlmostCloggedAlert", gateway).put("variables", new JSONObject().put("filterCloggingPercentage", 87.6))));

        // The box-disconnected card only appears once notifications have loaded, so waiting for it
        // means the whole screen can be read.
        waitForText(home, home.getString(R.string.boxDisconnected));
        List<String> shown = texts(home);
        // Values are rounded to the nearest whole: 26.5 shows as 27, 31.2 as 31°, 17.8 as 18°,
        // 24.4 as 24°, and a clogging of 87.6 as 88%; 7 is the UV index as stored.
        assertTrue(shown.toString(), shown.containsAll(List.of("27", "31°", "18°", "24°", "Sunny", "7",
                home.getString(R.string.actionsToTake), "Your filter is 88% clogged.")));
    }

    @Test
    public void anActionIsDismissedInTheCloudOrOpensWhatFixesIt() throws Exception {
        MainActivity home = openDashboard(new JSONObject()
                .put("n1", notification("gatewayConnectivityLost", gateway))
                .put("n2", notification("loraConnectivityLost", sensor))
                .put("n3", notification("shouldBeWintered", sensor)));

        // Tapping the gateway card dismisses it in the cloud.
        click(home, home.getString(R.string.boxDisconnected));
        waitFor(() -> cloud.lastRequest(52) != null);
        JSONObject sent = cloud.lastRequest(52).body;
        // Only the tapped key is removed: n3, whose card isn't dismissed by a tap, is still in the
        // notifications written back.
        assertFalse(sent.getJSONObject("notifications").has("n1"));
        assertTrue(sent.getJSONObject("notifications").has("n3"));
        waitFor(() -> !texts(home).contains(home.getString(R.string.boxDisconnected)));

        click(home, home.getString(R.string.yourAC1NoLongerCommunicatesWithTheWATBOX));
        // startsWith allows more text after the instruction in the dialog.
        assertTrue(latestDialogMessage(), latestDialogMessage().startsWith(home.getString(R.string.unplugReconnectPowerCableFromYourWATBOX)));
        // Still one write, because the help card changes nothing in the cloud.
        assertEquals(1, cloud.requests(52).size());

        click(home, home.getString(R.string.yourAC1ShouldBeWintered));
        Intent next = nextStarted(home);
        assertEquals(StepByStepWinteringActivity.class.getName(), next.getComponent().getClassName());
        // The wizard gets the sensor's serial, not its cloud id.
        assertEquals("94000001", next.getStringExtra("deviceSerialNumber"));
    }
}
