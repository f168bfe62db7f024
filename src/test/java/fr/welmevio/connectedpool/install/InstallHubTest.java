/*
 * Exercises the install hub (StartSetupActivity), which picks the next module to set up; unlike
 * the garden tests, the garden-based property is not set here. Each test gets a cloud server with
 * one user, adds a pool with or without a relay, signs in and reaches the hub. The choose helper
 * taps an answer and waits until Robolectric records the activity the hub started for a result.
 * The first test follows the hub from its relay offer to the category list and into each kind of
 * setup screen. The second checks which categories can be chosen once a relay is present, and that
 * Finished returns to the main view.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.install.InstallSupport.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import standin.cloud.CloudStandIn;

/** The install hub, choosing the next module to set up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class InstallHubTest {
    /**
     * The cloud is started for each test in start and closed in stop.
     */
    private CloudStandIn cloud;
    private String userId;
    /**
     * Null until a test signs in; stop closes it only then.
     */
    private FromStart path;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        if (path != null) path.close();
        cloud.close();
    }

    /** Taps the answer; the screen the hub opens for a result, with its request code. */
    private ShadowActivity.IntentForResult choose(StartSetupActivity hub, String text) throws Exception {
        FromStart.tap(hub, text);
        // peek leaves the recorded intent queued, so the test can still take the started screen
        // with path.next().
        FromStart.waitFor(() -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        return shadowOf(hub).peekNextStartedActivityForResult();
    }

    @Test
    public void withoutARelayTheHubOffersOneThenTheModulesByCategory() throws Exception {
        // A pool without modules makes the main view open the install hub by itself.
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        // A pool without modules: the main view opens the install hub.
        path = FromStart.signIn("owner@example.com", "secret1");
        StartSetupActivity hub = path.next();
        // The relay offer is a format string filled with "LR-MB", so the expected text is built
        // the same way.
        FromStart.waitFor(() -> FromStart.shows(hub, hub.getString(R.string.addRelayX, "LR-MB")));

        ShadowActivity.IntentForResult relay = choose(hub, hub.getString(R.string.yes));
        // Yes opens the nearby-device screen with the HELP_BL_ACTIVITY request code.
        assertEquals(HelpBlActivity.HELP_BL_ACTIVITY, relay.requestCode);
        Activity help = path.next();
        assertTrue(help instanceof HelpBlActivity);
        // The device types to look for are passed as an integer list extra; the lrpc category
        // below gets a different list.
        assertEquals(Arrays.asList(6, 16, 19), help.getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
        // Going back leaves the hub on the same question, so No can be answered next.
        help.onBackPressed();

        FromStart.tap(hub, hub.getString(R.string.no));
        FromStart.waitFor(() -> FromStart.shows(hub, hub.getString(R.string.chooseModule)));

        // A distribution board is set up by scanning a code: it opens the barcode screen, and the
        // category is passed along as a serializable extra.
        ShadowActivity.IntentForResult scan = choose(hub, Product.ProductCategory.distributionBoard.getDisplayName());
        assertEquals(BarcodeCaptureActivity.HELP_QR_ACTIVITY, scan.requestCode);
        Activity scanner = path.next();
        assertTrue(scanner instanceof BarcodeCaptureActivity);
        assertEquals(Product.ProductCategory.distributionBoard, scanner.getIntent().getSerializableExtra("productCategory"));
        scanner.onBackPressed();

        // The lrpc category goes to the nearby-device screen instead, with its own type list and
        // its category.
        ShadowActivity.IntentForResult nearby = choose(hub, Product.ProductCategory.lrpc.getDisplayName());
        assertEquals(HelpBlActivity.HELP_BL_ACTIVITY, nearby.requestCode);
        help = path.next();
        assertTrue(help instanceof HelpBlActivity);
        assertEquals(Arrays.asList(21, 48, 73, 23), help.getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
        assertEquals(Product.ProductCategory.lrpc, help.getIntent().getSerializableExtra("productCategory"));
    }

    @Test
    public void withARelayOnlyTheCategoriesThePoolCanTakeAreOfferedAndFinishedEndsTheFeature() throws Exception {
        // The relay is linked to the pool, so the hub skips its relay offer.
        String relayId = cloud.addModule(userId, InstallSupport.module("1000000000000001", "Relay"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        path = FromStart.signIn("owner@example.com", "secret1");
        // Settings, my equipment, add an equipment.
        path.tab(R.id.item_settings);
        // installHub follows the settings path down to the hub screen.
        StartSetupActivity hub = path.installHub();
        // With a relay in place, the hub opens straight on the category list.
        FromStart.waitFor(() -> FromStart.shows(hub, hub.getString(R.string.chooseModule)));
        // The answer helper looks up the hub's RecyclerView from this root view.
        View root = hub.getWindow().getDecorView();

        // An analyzer needs the relay; an ipX treatment device also needs a controller.
        assertTrue(answer(root, Product.ProductCategory.lrpg.getDisplayName()).isEnabled());
        // The device row is still listed and answer finds it by its text, but it cannot be chosen.
        assertFalse(answer(root, Product.ProductCategory.poolTechnoTreatementDevice.getDisplayName()).isEnabled());

        android.widget.TextView option = hub.findViewById(R.id.optionTextView);
        // The hub's option action reads Finished in this state.
        assertEquals(hub.getString(R.string.finished), option.getText().toString());
        option.performClick();
        // Finished ends the feature: the main view opens and the hub finishes.
        assertTrue(path.next() instanceof MainActivity);
        assertTrue(hub.isFinishing());
    }
}
