package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.install.InstallSupport.clickAnswer;
import static fr.welmevio.connectedpool.install.InstallSupport.answer;
import static fr.welmevio.connectedpool.install.InstallSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import standin.cloud.CloudStandIn;

/** Job 21: the install hub, choosing the next module to set up. */
@RunWith(RobolectricTestRunner.class)
public class InstallHubTest {
    private CloudStandIn cloud;
    private String userId;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        cloud.close();
    }

    private static StartSetupActivity openHub() {
        // As the main view opens it for a pool without modules.
        Intent intent = new Intent(App.getInstance(), StartSetupActivity.class).putExtra("fromInstallation", true)
                .putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.pool)));
        StartSetupActivity screen = Robolectric.buildActivity(StartSetupActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    @Test
    public void withoutARelayTheHubOffersOneThenTheModulesByCategory() throws Exception {
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");
        StartSetupActivity screen = openHub();
        View root = screen.getWindow().getDecorView();
        assertTrue(visibleTexts(root).contains(screen.getString(R.string.addRelayX, "LR-MB")));

        clickAnswer(root, screen.getString(R.string.yes));
        ShadowActivity.IntentForResult relay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(HelpBlActivity.class.getName(), relay.intent.getComponent().getClassName());
        assertEquals(HelpBlActivity.HELP_BL_ACTIVITY, relay.requestCode);
        assertEquals(Arrays.asList(6, 16, 19), relay.intent.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));

        clickAnswer(root, screen.getString(R.string.no));
        assertTrue(visibleTexts(root).contains(screen.getString(R.string.chooseModule)));

        clickAnswer(root, Product.ProductCategory.distributionBoard.getDisplayName());
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(4835, scan.requestCode);
        assertEquals(Product.ProductCategory.distributionBoard, scan.intent.getSerializableExtra("productCategory"));

        clickAnswer(root, Product.ProductCategory.lrpc.getDisplayName());
        ShadowActivity.IntentForResult nearby = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(HelpBlActivity.class.getName(), nearby.intent.getComponent().getClassName());
        assertEquals(Arrays.asList(21, 48, 73, 23), nearby.intent.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
        assertEquals(Product.ProductCategory.lrpc, nearby.intent.getSerializableExtra("productCategory"));
    }

    @Test
    public void withARelayOnlyTheCategoriesThePoolCanTakeAreOfferedAndFinishedEndsTheFeature() throws Exception {
        String relayId = cloud.addModule(userId, InstallSupport.module("1000000000000001", "Relay"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        InstallSupport.signIn("owner@example.com", "secret1");
        StartSetupActivity screen = openHub();
        View root = screen.getWindow().getDecorView();
        assertTrue(visibleTexts(root).contains(screen.getString(R.string.chooseModule)));

        // An analyzer needs the relay; an ipX treatment device also needs a controller.
        assertTrue(answer(root, Product.ProductCategory.lrpg.getDisplayName()).isEnabled());
        assertFalse(answer(root, Product.ProductCategory.poolTechnoTreatementDevice.getDisplayName()).isEnabled());

        android.widget.TextView option = screen.findViewById(R.id.optionTextView);
        assertEquals(screen.getString(R.string.finished), option.getText().toString());
        option.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
