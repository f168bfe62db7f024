/*
 * Seeds a garden whose pool holds four notifications tied to one sensor, and whose own record
 * holds one tied to the gateway. It then opens the notifications screen from the garden home and
 * taps each card. The checks read what the app writes back to the cloud: a dismissed card's key is
 * missing from the notifications sent, and a battery card also clears the module's battery
 * voltage. The remaining cards show a help dialog or start the wintering wizard and write nothing.
 * Garden mode is set before the server starts, so sign-in lands on the garden home.
 */
package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.home.HomeSession.click;
import static fr.welmevio.connectedpool.home.HomeSession.members;
import static fr.welmevio.connectedpool.home.HomeSession.module;
import static fr.welmevio.connectedpool.home.HomeSession.nextStarted;
import static fr.welmevio.connectedpool.home.HomeSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.NotificationsActivity;
import fr.welmevio.connectedpool.activities.StepByStepWinteringActivity;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** Reading the garden's notifications and acting on each kind of card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeSession.TALL_SCREEN)
public class NotificationsTest {
    private static final String DATE = "2024-06-01T10:00:00.000Z";
    private CloudStandIn cloud;
    private FromStart path;
    /**
     * Set in startCloud before notification() is called, since each pool notification names this
     * module.
     */
    private String sensor;

    @Before
    public void startCloud() throws Exception {
        HomeSession.reset();
        System.setProperty(HomeSession.GARDEN_MODE, "true");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String gateway = cloud.addModule(userId, module("10000001", "Gateway"));
        // The seeded batteryVoltage is expected back as null once the battery card is
        // acknowledged.
        sensor = cloud.addModule(userId, module("94000001", "Pool sensor").put("softwareVersion", "6.1.0").put("batteryVoltage", 2900));
        // Only the sensor is in the pool; the gateway belongs to the garden, so its card is the
        // garden's own.
        String pool = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", members(sensor))
                .put("notifications", new JSONObject()
                        .put("n1", notification("filterCloggedAlert"))
                        .put("n2", notification("batteryLow"))
                        .put("n3", notification("shouldBeWintered"))
                        .put("n4", notification("loraConnectivityLost"))));
        // The garden lists the pool, which is how the garden home reaches the pool's
        // notifications.
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("modules", members(gateway))
                .put("pools", members(pool))
                .put("notifications", new JSONObject().put("g1", new JSONObject().put("action", "gatewayConnectivityLost")
                        .put("moduleIdentifier", gateway).put("date", DATE))));
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stopCloud() {
        path.close();
        cloud.close();
        HomeSession.close();
    }

    /** The garden home's notifications button, as the user taps it. */
    private NotificationsActivity openNotifications() throws Exception {
        MainActivity home = path.home;
        // Waits for the pool's notification cards before tapping, so the screen opened has
        // something to list.
        waitFor(() -> home.connectedPool != null && !home.connectedPool.getNotificationCards().isEmpty());
        // The assert fails if the home activity doesn't handle the notifications item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.notifications));
        return path.next();
    }

    private JSONObject notification(String action) throws Exception {
        return new JSONObject().put("action", action).put("moduleIdentifier", sensor).put("date", DATE);
    }

    @Test
    public void eachNotificationIsDismissedAcknowledgedOrOpensWhatFixesIt() throws Exception {
        NotificationsActivity screen = openNotifications();
        // Cards that name a product use Product.getDisplayName, so the expected texts are built
        // the same way.
        String analyzer = Product.getDisplayName(0x94);

        click(screen, "Your filter is clogged. Clean it.");
        waitFor(() -> cloud.lastRequest(52) != null);
        // The write-back under 52 must no longer hold n1; the other keys aren't checked here.
        assertFalse(cloud.lastRequest(52).body.getJSONObject("notifications").has("n1"));
        waitFor(() -> !texts(screen).contains("Your filter is clogged. Clean it."));

        String battery = screen.getString(R.string.theBatteriesAreAlmostEmpty) + "\n" + screen.getString(R.string.changeTheBatteries);
        click(screen, battery);
        // A second write under 52 and the card's removal show that n2 was dismissed after n1.
        waitFor(() -> cloud.requests(52).size() == 2 && !texts(screen).contains(battery));
        // The battery card also writes the module under 5, with batteryVoltage set to null.
        JSONObject acknowledged = cloud.lastRequest(5).body.getJSONObject("module");
        assertEquals(sensor, acknowledged.getString("id"));
        assertTrue(acknowledged.isNull("batteryVoltage"));
        assertFalse(cloud.lastRequest(52).body.getJSONObject("notifications").has("n2"));

        // This card only opens a dialog asking the user to unplug and reconnect a power cable, and
        // writes under 52 stay at two.
        click(screen, screen.getString(R.string.XDisconnected, analyzer));
        assertTrue(latestDialogMessage(), latestDialogMessage().contains(screen.getString(R.string.unplugReconnectPowerCableFromYourX, Product.getDisplayName(16))));
        assertEquals(2, cloud.requests(52).size());

        click(screen, screen.getString(R.string.yourXShouldBeWintered, analyzer));
        // The wintering card starts the wizard for the sensor and passes its serial, not its cloud
        // id.
        Intent wizard = nextStarted(screen);
        assertEquals(StepByStepWinteringActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals("94000001", wizard.getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void aCardOfTheGardensOwnIsDismissedFromTheGarden() throws Exception {
        NotificationsActivity screen = openNotifications();
        String gateway = screen.getString(R.string.XDisconnected, Product.getDisplayName(0x10));

        click(screen, gateway);
        // A garden card is written back under 67, not under 52.
        waitFor(() -> cloud.lastRequest(67) != null);
        assertFalse(cloud.lastRequest(67).body.getJSONObject("notifications").has("g1"));
        waitFor(() -> !texts(screen).contains(gateway));
        // The pool's cards stay and nothing is written under 52, so dismissing a garden card
        // changes only the garden.
        assertTrue(texts(screen).contains("Your filter is clogged. Clean it."));
        assertTrue(cloud.requests(52).isEmpty());
    }
}
