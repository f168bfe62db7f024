/*
 * Robolectric tests for the pool settings screen, both when creating a pool (an owner with no pool
 * signs in and is sent there) and when editing a registered one. The tests fill rows through
 * InstallSupport's row, popup and dialog helpers, submit with the screen's option button and check
 * the cloud's recorded requests. They check the pool record, the volume the screen computes, and
 * the screen that opens next. start creates only the user; each test adds what else it needs and
 * signs in itself.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.install.InstallSupport.clickRow;
import static fr.welmevio.connectedpool.install.InstallSupport.enterInDialog;
import static fr.welmevio.connectedpool.install.InstallSupport.pickFromPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** Creating the pool profile (the main view asks an owner without a pool for it) or editing it (Settings, my pool). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PoolProfileTest {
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

    /** An owner without a pool signs in: the main view opens the pool's settings. */
    private PoolSettingsActivity openForInstallation() throws Exception {
        // With no pool on the account, the first screen after sign-in is the pool settings,
        // returned as such.
        path = FromStart.signInOnly("owner@example.com", "secret1");
        return path.next();
    }

    @Test
    public void aNewPoolIsDescribedThenAddedToTheUserAndTheModuleSetupFollows() throws Exception {
        PoolSettingsActivity screen = openForInstallation();
        // The screen is opened in installation mode, which later sends the owner on to the install
        // hub.
        assertTrue(screen.getIntent().getBooleanExtra("fromInstallation", false));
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
        // The volume follows from the dimensions entered: 8 × 4 × 1.5 = 48.
        assertEquals(48.0, screen.connectedPool.getVolume(), 1e-9);

        clickRow(rows, screen.getString(R.string.location));
        // The location row opens a map screen; filling its address and coordinates and pressing
        // its option button closes it.
        MapActivity map = path.next();
        ((EditText) map.findViewById(R.id.map_form_address)).setText("5 Allée des Pins");
        ((EditText) map.findViewById(R.id.map_form_latitude)).setText("45.75");
        ((EditText) map.findViewById(R.id.map_form_longitude)).setText("4.85");
        map.findViewById(R.id.optionTextView).performClick();
        assertTrue(map.isFinishing());

        // Submitting the completed profile leads to the install hub, still flagged as part of
        // installation.
        screen.findViewById(R.id.optionTextView).performClick();
        Activity next = path.next();
        assertTrue(next instanceof StartSetupActivity);
        assertTrue(next.getIntent().getBooleanExtra("fromInstallation", false));

        // The last request of kind 53 holds the pool. Its choices are sent as lowercase keys
        // ("outdoor", "sand") rather than the labels shown, and the length as a number.
        JSONObject sent = cloud.lastRequest(53).body.getJSONObject("pool");
        assertEquals("outdoor", sent.getString("installationType"));
        assertEquals("rectangular", sent.getString("shape"));
        assertEquals(8.0, sent.getDouble("length"), 1e-9);
        assertEquals("sand", sent.getString("filteringType"));
        assertEquals("5 Allée des Pins", sent.getString("address"));
        // The identifier the screen's pool received is the one the cloud stored, with the
        // signed-in user as owner.
        String poolId = screen.connectedPool.getRemoteIdentifier();
        assertEquals(userId, cloud.pool(poolId).getString("owner"));
    }

    @Test
    public void aRotationKeepsEditingTheSameNewPool() throws Exception {
        PoolSettingsActivity screen = openForInstallation();
        clickRow(screen.findViewById(R.id.recyclerView), screen.getString(R.string.type));
        pickFromPopup(screen.getString(R.string.outdoor));

        // Recreating the activity, as a rotation does, must reuse the pool being edited.
        PoolSettingsActivity recreated = path.recreate(screen);

        // The recreated screen neither adds a second pool nor replaces the object, and the type
        // chosen before recreation stays.
        assertEquals(1, DataManager.getInstance().getConnectedPoolsList().size());
        assertSame(screen.connectedPool, recreated.connectedPool);
        assertEquals(ConnectedPool.InstallationType.Outdoor, recreated.connectedPool.getInstallationType());
    }

    @Test
    public void anIncompleteProfileIsRefusedWithoutSending() throws Exception {
        PoolSettingsActivity screen = openForInstallation();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        clickRow(rows, screen.getString(R.string.type));
        // Only the type is chosen; every other required row stays empty.
        pickFromPopup(screen.getString(R.string.indoor));

        screen.findViewById(R.id.optionTextView).performClick();
        // Lets the main looper run so the refusal dialog is shown before it is checked.
        FromStart.idle();

        assertEquals(screen.getString(R.string.incompletePoolSetupDescription), latestDialogMessage());
        // No kind-53 request was sent, and the screen stays open for the owner to finish.
        assertTrue(cloud.requests(53).isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void editingARegisteredPoolUpdatesItAndCloses() throws Exception {
        String relayId = cloud.addModule(userId, InstallSupport.module("1000000000000001", "Relay"));
        // A complete pool that already holds a relay, so sign-in reaches the main view and "my
        // pool" in the settings tab opens it for editing.
        String poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("installationType", "indoor")
                .put("filteringType", "sand").put("coverType", "none").put("phRegulationMode", "manual").put("heatingSystemType", "none")
                .put("volume", 30).put("address", "5 Allée des Pins").put("latitude", 45.75).put("longitude", 4.85)
                .put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_settings);
        FromStart.tap(path.home, path.home.getString(R.string.myPool));
        PoolSettingsActivity screen = path.next();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);

        clickRow(rows, screen.getString(R.string.filtering));
        pickFromPopup(ConnectedPool.FilteringType.Cartridge.toString());
        screen.findViewById(R.id.optionTextView).performClick();

        // The update is sent asynchronously and the screen finishes afterwards, so the test waits
        // before reading the cloud.
        waitFor(screen::isFinishing);
        assertEquals("cartridge", cloud.pool(poolId).getString("filteringType"));
        // Editing changes the existing record without a kind-53 request.
        assertTrue(cloud.requests(53).isEmpty());
    }
}
