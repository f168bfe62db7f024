package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.install.InstallSupport.clickRow;
import static fr.welmevio.connectedpool.install.InstallSupport.enterInDialog;
import static fr.welmevio.connectedpool.install.InstallSupport.pickFromPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import standin.cloud.CloudStandIn;

/** Job 20: creating or editing the pool profile. */
@RunWith(RobolectricTestRunner.class)
public class PoolProfileTest {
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

    private static ActivityController<PoolSettingsActivity> openForInstallation() {
        // As the main view opens it for a user without a pool.
        Intent intent = new Intent(App.getInstance(), PoolSettingsActivity.class).putExtra("fromInstallation", true)
                .putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.pool)));
        return Robolectric.buildActivity(PoolSettingsActivity.class, intent).setup();
    }

    @Test
    public void aNewPoolIsDescribedThenAddedToTheUserAndTheModuleSetupFollows() throws Exception {
        InstallSupport.signIn("owner@example.com", "secret1");
        ActivityController<PoolSettingsActivity> controller = openForInstallation();
        PoolSettingsActivity screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);

        clickRow(rows, screen.getString(R.string.type));
        pickFromPopup(screen.getString(R.string.outdoor));
        clickRow(rows, screen.getString(R.string.shape));
        pickFromPopup(screen.getString(R.string.rectangular));
        clickRow(rows, screen.getString(R.string.length));
        enterInDialog("8");
        clickRow(rows, screen.getString(R.string.width));
        enterInDialog("4");
        clickRow(rows, screen.getString(R.string.averageDepth));
        enterInDialog("1.5");
        clickRow(rows, screen.getString(R.string.floorShape));
        pickFromPopup(ConnectedPool.PoolCharacteristics.FloorShape.Flat.toString());
        clickRow(rows, screen.getString(R.string.filtering));
        pickFromPopup(ConnectedPool.FilteringType.Sand.toString());
        clickRow(rows, screen.getString(R.string.cover));
        pickFromPopup(ConnectedPool.CoverType.RollingCover.toString());
        clickRow(rows, screen.getString(R.string.phRegulation));
        pickFromPopup(ConnectedPool.PHRegulationMode.Automatic.toString());
        clickRow(rows, screen.getString(R.string.heatingSystem));
        pickFromPopup(ConnectedPool.HeatingSystemType.Heat_Pump.toString());
        assertEquals(48.0, screen.connectedPool.getVolume(), 1e-9);

        clickRow(rows, screen.getString(R.string.location));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) map.findViewById(R.id.map_form_address)).setText("5 Allée des Pins");
        ((EditText) map.findViewById(R.id.map_form_latitude)).setText("45.75");
        ((EditText) map.findViewById(R.id.map_form_longitude)).setText("4.85");
        map.findViewById(R.id.optionTextView).performClick();
        assertTrue(map.isFinishing());
        controller.pause().resume();

        screen.findViewById(R.id.optionTextView).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInstallation", false));

        JSONObject sent = cloud.lastRequest(53).body.getJSONObject("pool");
        assertEquals("outdoor", sent.getString("installationType"));
        assertEquals("rectangular", sent.getString("shape"));
        assertEquals(8.0, sent.getDouble("length"), 1e-9);
        assertEquals("sand", sent.getString("filteringType"));
        assertEquals("5 Allée des Pins", sent.getString("address"));
        String poolId = screen.connectedPool.getRemoteIdentifier();
        assertEquals(userId, cloud.pool(poolId).getString("owner"));
    }

    @Test
    public void anIncompleteProfileIsRefusedWithoutSending() throws Exception {
        InstallSupport.signIn("owner@example.com", "secret1");
        PoolSettingsActivity screen = openForInstallation().get();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        clickRow(rows, screen.getString(R.string.type));
        pickFromPopup(screen.getString(R.string.indoor));

        screen.findViewById(R.id.optionTextView).performClick();
        InstallSupport.settle();

        assertEquals(screen.getString(R.string.incompletePoolSetupDescription), latestDialogMessage());
        assertTrue(cloud.requests(53).isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void editingARegisteredPoolUpdatesItAndCloses() throws Exception {
        String poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("installationType", "indoor")
                .put("filteringType", "sand").put("coverType", "none").put("phRegulationMode", "manual").put("heatingSystemType", "none")
                .put("volume", 30).put("address", "5 Allée des Pins").put("latitude", 45.75).put("longitude", 4.85));
        InstallSupport.signIn("owner@example.com", "secret1");
        PoolSettingsActivity screen = Robolectric.buildActivity(PoolSettingsActivity.class,
                new Intent(App.getInstance(), PoolSettingsActivity.class).putExtra("poolToConfigure", poolId)).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);

        clickRow(rows, screen.getString(R.string.filtering));
        pickFromPopup(ConnectedPool.FilteringType.Cartridge.toString());
        screen.findViewById(R.id.optionTextView).performClick();

        waitFor(screen::isFinishing);
        assertEquals("cartridge", cloud.pool(poolId).getString("filteringType"));
        assertTrue(cloud.requests(53).isEmpty());
    }
}
