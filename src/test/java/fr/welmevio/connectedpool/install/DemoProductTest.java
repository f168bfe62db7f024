/*
 * Walks a garden account from sign-in to a category in the install hub, opens a demo product from
 * HelpBlActivity or from the barcode scanner, and checks the demo device and its
 * DemoFragmentActivity screen. It reads the app's state through DataManager: whether a demo pool
 * was added and whether back removes it again. The garden-based property is set before each test
 * and cleared after it.
 */
package fr.welmevio.connectedpool.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** Trying a demo product without the hardware (garden app), from the install hub's modules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DemoProductTest {
    private CloudStandIn cloud;
    private String userId;
    private FromStart path;

    @Before
    public void start() throws Exception {
        System.setProperty(InstallSupport.GARDEN_BASED, "true");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        if (path != null) path.close();
        cloud.close();
        System.clearProperty(InstallSupport.GARDEN_BASED);
    }

    /**
     * True when any pool loaded in DataManager is marked as a demo, so a test can watch a demo
     * pool appear and go.
     */
    private static boolean anyDemoPool() {
        for (ConnectedPool pool : DataManager.getInstance().getConnectedPoolsList())
            if (pool.isDemo()) return true;
        return false;
    }

    /**
     * A garden with a pool without modules: signed in, the owner is sent to the install hub for the
     * pool; he has no relay, and picks the category.
     */
    private Activity poolCategory(Product.ProductCategory category) throws Exception {
        // The garden refers to the pool by id only, and the pool has no modules, so sign-in opens
        // the install hub.
        String poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("pools", new JSONArray().put(new JSONObject().put("id", poolId))));
        path = FromStart.signIn("owner@example.com", "secret1");
        StartSetupActivity hub = path.next();
        // Answers no to the relay question before the category is tapped.
        FromStart.tap(hub, hub.getString(R.string.no));
        FromStart.tap(hub, category.getDisplayName());
        // nextOver returns the screen opened over the hub; the caller casts it to the screen its
        // category leads to.
        return path.nextOver(hub);
    }

    /** Picks the first demo of the list, once the screen shows it. */
    private static void pickDemo(HelpBlActivity help) throws Exception {
        ListView demoList = help.findViewById(R.id.demoListView);
        // The demo list must already be visible; only its rows may arrive later.
        assertEquals(View.VISIBLE, demoList.getVisibility());
        FromStart.waitFor(() -> demoList.getChildCount() > 0);
        // Clicks row 0 with the adapter's own item id, as a real tap would pass it.
        demoList.performItemClick(demoList.getChildAt(0), 0, demoList.getAdapter().getItemId(0));
    }

    @Test
    public void theDemoOfAPoolTimerOpensOnADemoPoolThatBackRemoves() throws Exception {
        HelpBlActivity help = (HelpBlActivity) poolCategory(Product.ProductCategory.lrpc);

        pickDemo(help);

        // HelpBlActivity finishes itself once the demo opens.
        assertTrue(help.isFinishing());
        DemoFragmentActivity screen = path.next();
        Product demo = DataManager.getInstance().getDevice(screen.getIntent().getStringExtra("deviceSerialNumber"));
        assertTrue(demo.isDemo());
        // The demo picked is checked by its manufacturer type, 21, rather than by name.
        assertEquals(21, demo.manufacturerData.getType());
        assertTrue(anyDemoPool());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView) instanceof MergedPoolFragment);

        // Back removes the demo pool from DataManager as well as closing the screen.
        screen.onBackPressed();
        assertFalse(anyDemoPool());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aWateringDemoNeedsNoPoolAndBackLeavesTheAccountAsItWas() throws Exception {
        // An empty garden: the onboarding asks about each feature; no pool, then watering.
        cloud.addGarden(userId, new JSONObject().put("name", "Garden"));
        path = FromStart.signIn("owner@example.com", "secret1");
        Activity onboarding = path.next();
        FromStart.tap(onboarding, onboarding.getString(R.string.no));
        // The watering question only appears after the pool answer is handled, so the test waits
        // for it before tapping yes.
        FromStart.waitFor(() -> FromStart.shows(onboarding, onboarding.getString(R.string.doYouHaveAnyWateringEquipmentToConfigure)));
        FromStart.tap(onboarding, onboarding.getString(R.string.yes));
        // Saying yes to watering opens the hub over the onboarding.
        StartSetupActivity hub = path.nextOver(onboarding);
        FromStart.tap(hub, hub.getString(R.string.no));
        FromStart.tap(hub, Product.ProductCategory.lrip.getDisplayName());
        HelpBlActivity help = path.nextOver(hub);

        pickDemo(help);

        DemoFragmentActivity screen = path.next();
        assertTrue(DataManager.getInstance().getDevice(screen.getIntent().getStringExtra("deviceSerialNumber")).isWateringProduct());
        // A watering demo adds no pool, both before and after back.
        assertTrue(DataManager.getInstance().getConnectedPoolsList().isEmpty());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(DataManager.getInstance().getConnectedPoolsList().isEmpty());
    }

    @Test
    public void theScannerOffersTheDemoOfADistributionBoard() throws Exception {
        // A distribution board opens the scanner rather than the help list, and the scanner offers
        // its own demo button.
        BarcodeCaptureActivity scanner = (BarcodeCaptureActivity) poolCategory(Product.ProductCategory.distributionBoard);

        View demoButton = scanner.findViewById(R.id.demoButton);
        assertEquals(View.VISIBLE, demoButton.getVisibility());
        demoButton.performClick();

        DemoFragmentActivity screen = path.next();
        Product demo = DataManager.getInstance().getDevice(screen.getIntent().getStringExtra("deviceSerialNumber"));
        assertTrue(demo.isDemo());
        // Any type the category lists is accepted, not one fixed type.
        assertTrue(Product.ProductCategory.distributionBoard.getTypes().contains(demo.manufacturerData.getType()));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView) instanceof MergedPoolFragment);
    }
}
