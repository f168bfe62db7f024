package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.install.InstallSupport.clickAnswer;
import static fr.welmevio.connectedpool.install.InstallSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.MapActivity;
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

import java.util.ArrayList;
import java.util.Arrays;

import standin.cloud.CloudStandIn;

/** Job 17: onboarding a garden, feature by feature. */
@RunWith(RobolectricTestRunner.class)
public class GardenOnboardingTest {
    private CloudStandIn cloud;
    private String userId;

    @Before
    public void start() throws Exception {
        System.setProperty(InstallSupport.GARDEN_BASED, "true");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        cloud.close();
        System.clearProperty(InstallSupport.GARDEN_BASED);
    }

    private ConnectedGardenOnboardingActivity open(ArrayList<FeatureStep> steps) {
        Intent intent = new Intent(App.getInstance(), ConnectedGardenOnboardingActivity.class).putExtra("fromInstallation", true);
        if (steps != null) intent.putExtra("featureSteps", steps);
        ConnectedGardenOnboardingActivity screen = Robolectric.buildActivity(ConnectedGardenOnboardingActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    @Test
    public void beginCreatesAGardenAndOpensItsLocationWithEveryFeatureStep() throws Exception {
        InstallSupport.signIn("owner@example.com", "secret1");
        ConnectedGardenOnboardingActivity screen = open(null);
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.gardenCreationDescription)));

        screen.findViewById(R.id.button).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<FeatureStep> steps = next.getParcelableArrayListExtra("featureSteps");
        assertEquals(Arrays.asList(FeatureStep.garden, FeatureStep.pool, FeatureStep.watering, FeatureStep.lighting), steps);
        assertEquals(1, DataManager.getInstance().getConnectedGardensList().size());
    }

    @Test
    public void answeringNoMovesFeatureByFeatureAndAKnownLightingModuleEndsOnTheDashboard() throws Exception {
        String lighting = cloud.addModule(userId, InstallSupport.module("47000001", "Garden lights"));
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("modules", new JSONArray().put(new JSONObject().put("id", lighting))));
        InstallSupport.signIn("owner@example.com", "secret1");

        ConnectedGardenOnboardingActivity screen = open(new ArrayList<>(Arrays.asList(FeatureStep.pool, FeatureStep.watering, FeatureStep.lighting)));
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.doYouWantToConfigureAConnectedPool)));

        clickAnswer(screen.getWindow().getDecorView(), screen.getString(R.string.no));
        // The garden holds a lighting module only: watering is still asked about.
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.doYouHaveAnyWateringEquipmentToConfigure)));

        clickAnswer(screen.getWindow().getDecorView(), screen.getString(R.string.no));
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.weHaveDetectedLightingModulesOnYourAccountAndAddedItToYourGarden)));

        screen.findViewById(R.id.button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GardenMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
