/*
 * Signs in a user who owns two pools, each with its own gateway, with multi-device groups turned
 * on, and follows the choice of pool. Home opens the group chooser before any pool is connected.
 * Picking the Hill pool finishes the chooser, sets the app's current pool and is sent to the
 * cloud, and once back on home that pool is the connected one. The settings' switch row then opens
 * the chooser again.
 */
package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.home.HomeSession.click;
import static fr.welmevio.connectedpool.home.HomeSession.members;
import static fr.welmevio.connectedpool.home.HomeSession.module;
import static fr.welmevio.connectedpool.home.HomeSession.nextStarted;
import static fr.welmevio.connectedpool.home.HomeSession.texts;
import static fr.welmevio.connectedpool.home.HomeSession.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.AvailableDeviceGroupsActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.cloud.CloudStandIn;

/** Choosing among several pools, grouped by site, and switching later from the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeSession.TALL_SCREEN)
public class DeviceGroupsTest {
    private CloudStandIn cloud;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        HomeSession.reset();
        // Turns on the multi-device-group feature through a system property, which
        // HomeSession.reset clears again.
        System.setProperty(HomeSession.FEATURES, "availableBluetoothUpdatesAlerts,usesMultiDeviceGroup");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
    }

    @After
    public void stopCloud() {
        // path is still null if the test stopped before signing in.
        if (path != null) path.close();
        cloud.close();
        HomeSession.close();
    }

    @Test
    public void theUserPicksThePoolToShowThenSwitchesFromTheSettings() throws Exception {
        String userId = cloud.addUser("owner@example.com", "secret1", new JSONObject().put("firstName", "Ann").put("lastName", "Lee"));
        cloud.addPool(userId, new JSONObject().put("name", "Lake").put("address", "1 Lake Road")
                .put("modules", members(cloud.addModule(userId, module("10000001", "Gateway")))));
        // Only the Hill pool's id is kept: it is the one picked and checked below.
        String hill = cloud.addPool(userId, new JSONObject().put("name", "Hill").put("address", "2 Hill Road")
                .put("modules", members(cloud.addModule(userId, module("10000002", "Gateway")))));
        path = FromStart.signInOnly("owner@example.com", "secret1");
        MainActivity home = path.home;

        // The home screen asks which pool to show; the user picks one and comes back to it.
        AvailableDeviceGroupsActivity groups = path.nextOver(home);
        // Until a pool is picked, home has no connected pool.
        assertNull(home.connectedPool);
        // Waiting for the last address ensures the list has been filled before all its texts are
        // read.
        waitForText(groups, "2 Hill Road");
        // The owner's first and last names are shown together as "Ann Lee", alongside both pool
        // addresses.
        assertTrue(texts(groups).containsAll(List.of("Ann Lee", "1 Lake Road", "2 Hill Road")));
        click(groups, "2 Hill Road");
        // Picking a pool finishes the chooser.
        waitFor(groups::isFinishing);
        assertEquals(hill, App.getInstance().getCurrentConnectedPool().getRemoteIdentifier());
        assertEquals(hill, cloud.lastRequest(55).body.optString("id"));
        path.backTo(home);
        // Home sets its pool some time after it is back in front, hence the wait.
        waitFor(() -> home.connectedPool != null);
        assertEquals(hill, home.connectedPool.getRemoteIdentifier());

        path.tab(R.id.item_settings);
        click(home, home.getString(R.string.switchPool));
        // The switch row starts the chooser again.
        assertEquals(AvailableDeviceGroupsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }
}
