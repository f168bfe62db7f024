/*
 * Checks that a garden created through onboarding takes in what the account already holds: its
 * pool, the relay and the watering valve paired with that relay. Before each test, start launches
 * the cloud server and a relay server with one watering child, in garden-based mode. The test adds
 * the account data, signs in, fills and confirms the map. It then checks, in order, the steps
 * handed to the next onboarding screen, the garden the cloud received, and the app's current
 * garden and the one read back from its store.
 */
package fr.welmevio.connectedpool.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;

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

import standin.cloud.CloudStandIn;
import standin.wifi.WifiControllerStandin;

/**
 * The new garden's location, then the account's pool and modules brought into it;
 * the owner of a pool without a garden signs in to the garden app, which starts the onboarding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ImportAccountDataTest {
    /**
     * Each serial is used both on the relay side and in the cloud's module list, and the two must
     * match for the valve to be linked to the relay.
     */
    private static final String RELAY = "1000000000000001";
    private static final String VALVE = "E600000000000002";

    private CloudStandIn cloud;
    private WifiControllerStandin relay;
    private FromStart path;

    @Before
    public void start() throws Exception {
        System.setProperty(InstallSupport.GARDEN_BASED, "true");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        // Started in start for every test, so stop closes it without a null check.
        relay = new WifiControllerStandin(RELAY).start();
        // The valve is paired under the relay with watering set on it; the garden import finds it
        // through the relay, not through the pool.
        relay.addChild(VALVE, "Lawn valve").withWatering(2);
        cloud.relayModulesTo("http://127.0.0.1:" + relay.port());
    }

    @After
    public void stop() {
        if (path != null) path.close();
        relay.close();
        cloud.close();
        System.clearProperty(InstallSupport.GARDEN_BASED);
    }

    @Test
    public void theNewGardenGetsItsPlaceThenThePoolAndTheRelaysWateringModules() throws Exception {
        String userId = cloud.addUser("owner@example.com", "secret1");
        String relayId = cloud.addModule(userId, InstallSupport.module(RELAY, "Relay"));
        String valveId = cloud.addModule(userId, InstallSupport.module(VALVE, "Lawn valve"));
        // The pool lists only the relay; the valve must still end up among the garden's modules.
        String poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        path = FromStart.signInOnly("owner@example.com", "secret1");
        ConnectedGardenOnboardingActivity onboarding = path.next();
        FromStart.tap(onboarding, onboarding.getString(R.string.begin));
        MapActivity map = path.nextOver(onboarding);
        ((EditText) map.findViewById(R.id.map_form_address)).setText("3 Chemin du Verger");
        ((EditText) map.findViewById(R.id.map_form_postal_code_and_city)).setText("84000 Avignon");
        ((EditText) map.findViewById(R.id.map_form_latitude)).setText("43.9493");
        ((EditText) map.findViewById(R.id.map_form_longitude)).setText("4.8055");
        // Confirming the map sends the garden's location and opens the onboarding again.
        map.findViewById(R.id.optionTextView).performClick();

        ConnectedGardenOnboardingActivity again = path.next();
        ArrayList<FeatureStep> steps = again.getIntent().getParcelableArrayListExtra("featureSteps");
        // The garden step is gone here because the map just completed it; the other three follow
        // in order.
        assertEquals(Arrays.asList(FeatureStep.pool, FeatureStep.watering, FeatureStep.lighting), steps);

        // The garden id is taken from the body of the last request of that kind, and the garden is
        // then fetched from the cloud by that id.
        JSONObject garden = cloud.garden(cloud.lastRequest(69).body.getString("garden"));
        // The address field and the postal code and city field are joined with ", " into one
        // address.
        assertEquals("3 Chemin du Verger, 84000 Avignon", garden.getString("address"));
        assertEquals(poolId, garden.getJSONArray("pools").getJSONObject(0).getString("id"));
        String members = garden.getJSONArray("modules").toString();
        // The module list doubles as the failure message, so a failed check shows which modules
        // the garden received.
        assertTrue(members, members.contains(relayId) && members.contains(valveId));
        // The latitude entered for the garden is also written onto the pool.
        assertEquals(43.9493, cloud.pool(poolId).getDouble("latitude"), 1e-9);

        // The onboarding goes on and tells that the pool is already there.
        FromStart.waitFor(() -> FromStart.shows(again, again.getString(R.string.weHaveDetectedAConnectedPoolOnYourAccountAndAddedItToYourGarden)));

        // The garden the app goes on with holds the pool, and so does the one it stored, as the
        // app reads its store back when it starts again.
        ConnectedGarden current = App.getInstance().getCurrentGarden();
        // The garden the app is working with already holds the pool's id.
        assertTrue(current.getConnectedPoolRemoteIdentifiers().contains(poolId));
        // A new DataManager is built on the app before reading, as on a restart, so the garden
        // below comes from the store and not from the one the onboarding filled.
        new DataManager(App.getInstance());
        ConnectedGarden stored = DataManager.getInstance().getConnectedGarden(current.getRemoteIdentifier());
        // Exactly one pool is stored: the import does not add it twice.
        assertEquals(Arrays.asList(poolId), stored.getConnectedPoolRemoteIdentifiers());
    }
}
