/*
 * Drives the garden onboarding end to end under Robolectric, with the garden-based mode switched
 * on through a system property and a local CloudStandIn server that the app is pointed at. Each
 * test signs in with its own account. The begin helper carries the path from the first onboarding
 * screen to the location map. The second test then fills the map, comes back to a new onboarding
 * screen and answers each feature question until the garden dashboard opens. Everything opened in
 * start or in a test is closed in stop, so no server, relay or activity path outlives its test.
 */
package fr.welmevio.connectedpool.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.data_model.DataManager;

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
 * Onboarding a garden, feature by feature; the garden app starts it for an owner without a
 * garden as he signs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GardenOnboardingTest {
    /**
     * Started fresh for each test, so a test sees only the users, modules and pools it adds
     * itself.
     */
    private CloudStandIn cloud;
    private String userId;
    /**
     * Null until begin signs in, which is why stop checks it before closing.
     */
    private FromStart path;
    /**
     * Only the second test starts a relay; stop closes it only when it was set.
     */
    private WifiControllerStandin relay;

    @Before
    public void start() throws Exception {
        // Set before any sign-in so the app takes the garden-based branch; stop clears it again so
        // other test classes run without it.
        System.setProperty(InstallSupport.GARDEN_BASED, "true");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        // The activity path is closed before the relay and the cloud it was signed in against.
        if (path != null) path.close();
        if (relay != null) relay.close();
        cloud.close();
        System.clearProperty(InstallSupport.GARDEN_BASED);
    }

    /** Signs in; the onboarding the main view opens shows the garden's creation, then Begin. */
    private MapActivity begin() throws Exception {
        // The account has no garden, so the screen that follows sign-in is the onboarding rather
        // than a dashboard.
        path = FromStart.signInOnly("owner@example.com", "secret1");
        ConnectedGardenOnboardingActivity screen = path.next();
        // waitFor polls until the creation text is shown, so Begin is not tapped before the screen
        // has filled in.
        FromStart.waitFor(() -> FromStart.shows(screen, screen.getString(R.string.gardenCreationDescription)));
        FromStart.tap(screen, screen.getString(R.string.begin));
        // nextOver takes the map that was opened on top of the onboarding screen.
        return path.nextOver(screen);
    }

    @Test
    public void beginCreatesAGardenAndOpensItsLocationWithEveryFeatureStep() throws Exception {
        MapActivity map = begin();

        // The map gets the remaining feature steps as a parcelable extra; with no garden yet, all
        // four are expected, garden first.
        ArrayList<FeatureStep> steps = map.getIntent().getParcelableArrayListExtra("featureSteps");
        assertEquals(Arrays.asList(FeatureStep.garden, FeatureStep.pool, FeatureStep.watering, FeatureStep.lighting), steps);
        // One garden in the local store shows that Begin created it before the map opened.
        assertEquals(1, DataManager.getInstance().getConnectedGardensList().size());
    }

    @Test
    public void theAnswersMoveFeatureByFeatureAndAKnownLightingModuleEndsOnTheDashboard() throws Exception {
        // The account's pool and relay, and a lighting module paired with the relay, come into the new garden.
        String relaySerial = "1000000000000001";
        // The relay is served on a local port with the lighting module paired as its child;
        // relayModulesTo makes the cloud forward module calls there.
        relay = new WifiControllerStandin(relaySerial).start();
        relay.addChild("4700000000000002", "Garden lights");
        cloud.relayModulesTo("http://127.0.0.1:" + relay.port());
        // Only the relay is linked to the pool; the lights are in the account and paired with the
        // relay.
        String relayId = cloud.addModule(userId, InstallSupport.module(relaySerial, "Relay"));
        cloud.addModule(userId, InstallSupport.module("4700000000000002", "Garden lights"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        MapActivity map = begin();
        ((EditText) map.findViewById(R.id.map_form_address)).setText("3 Chemin du Verger");
        ((EditText) map.findViewById(R.id.map_form_latitude)).setText("43.9493");
        ((EditText) map.findViewById(R.id.map_form_longitude)).setText("4.8055");
        // optionTextView is the map's confirm action, which hands control back to a new onboarding
        // screen.
        map.findViewById(R.id.optionTextView).performClick();

        // path.next() gives that new onboarding screen, which every later wait and tap uses.
        ConnectedGardenOnboardingActivity screen = path.next();
        FromStart.waitFor(() -> FromStart.shows(screen, screen.getString(R.string.weHaveDetectedAConnectedPoolOnYourAccountAndAddedItToYourGarden)));
        FromStart.tap(screen, screen.getString(R.string.next));
        // The garden holds a lighting module only: watering is still asked about.
        FromStart.waitFor(() -> FromStart.shows(screen, screen.getString(R.string.doYouHaveAnyWateringEquipmentToConfigure)));

        // Answering no skips watering; the lighting step only reports the detected module, so Next
        // is all it asks for.
        FromStart.tap(screen, screen.getString(R.string.no));
        FromStart.waitFor(() -> FromStart.shows(screen, screen.getString(R.string.weHaveDetectedLightingModulesOnYourAccountAndAddedItToYourGarden)));

        FromStart.tap(screen, screen.getString(R.string.next));
        // The last Next ends the steps: the garden main view opens and the onboarding finishes, so
        // going back does not return to it.
        assertTrue(path.next() instanceof GardenMainActivity);
        assertTrue(screen.isFinishing());
    }
}
