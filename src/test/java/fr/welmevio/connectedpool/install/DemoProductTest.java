package fr.welmevio.connectedpool.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.data_model.App;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import standin.cloud.CloudStandIn;

/** Job 23: trying a demo product without the hardware (garden app). */
@RunWith(RobolectricTestRunner.class)
public class DemoProductTest {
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

    private static boolean anyDemoPool() {
        for (ConnectedPool pool : DataManager.getInstance().getConnectedPoolsList())
            if (pool.isDemo()) return true;
        return false;
    }

    @Test
    public void theDemoOfAPoolTimerOpensOnADemoPoolThatBackRemoves() throws Exception {
        String poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("pools", new JSONArray().put(new JSONObject().put("id", poolId))));
        InstallSupport.signIn("owner@example.com", "secret1");
        Intent intent = new Intent(App.getInstance(), HelpBlActivity.class)
                .putIntegerArrayListExtra("fr.welmevio.connectedpool.types", new ArrayList<>(Product.ProductCategory.lrpc.getTypes()))
                .putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.pool)))
                .putExtra("productCategory", Product.ProductCategory.lrpc);
        HelpBlActivity help = Robolectric.buildActivity(HelpBlActivity.class, intent).setup().get();

        ListView demoList = help.findViewById(R.id.demoListView);
        assertEquals(View.VISIBLE, demoList.getVisibility());
        View row = demoList.getAdapter().getView(0, null, demoList);
        demoList.performItemClick(row, 0, 0);

        Intent opened = shadowOf(help).getNextStartedActivity();
        assertEquals(DemoFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(help.isFinishing());
        Product demo = DataManager.getInstance().getDevice(opened.getStringExtra("deviceSerialNumber"));
        assertTrue(demo.isDemo());
        assertEquals(21, demo.manufacturerData.getType());
        assertTrue(anyDemoPool());

        DemoFragmentActivity screen = Robolectric.buildActivity(DemoFragmentActivity.class, opened).setup().get();
        InstallSupport.idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView) instanceof MergedPoolFragment);

        screen.onBackPressed();
        assertFalse(anyDemoPool());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aWateringDemoNeedsNoPoolAndBackLeavesTheAccountAsItWas() throws Exception {
        cloud.addGarden(userId, new JSONObject().put("name", "Garden"));
        InstallSupport.signIn("owner@example.com", "secret1");
        Intent intent = new Intent(App.getInstance(), HelpBlActivity.class)
                .putIntegerArrayListExtra("fr.welmevio.connectedpool.types", new ArrayList<>(Product.ProductCategory.lrip.getTypes()))
                .putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.watering)))
                .putExtra("productCategory", Product.ProductCategory.lrip);
        HelpBlActivity help = Robolectric.buildActivity(HelpBlActivity.class, intent).setup().get();
        ListView demoList = help.findViewById(R.id.demoListView);
        demoList.performItemClick(demoList.getAdapter().getView(0, null, demoList), 0, 0);

        Intent opened = shadowOf(help).getNextStartedActivity();
        assertEquals(DemoFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(DataManager.getInstance().getDevice(opened.getStringExtra("deviceSerialNumber")).isWateringProduct());
        assertTrue(DataManager.getInstance().getConnectedPoolsList().isEmpty());

        DemoFragmentActivity screen = Robolectric.buildActivity(DemoFragmentActivity.class, opened).setup().get();
        InstallSupport.idle();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(DataManager.getInstance().getConnectedPoolsList().isEmpty());
    }

    @Test
    public void theScannerOffersTheDemoOfADistributionBoard() throws Exception {
        cloud.addGarden(userId, new JSONObject().put("name", "Garden"));
        InstallSupport.signIn("owner@example.com", "secret1");
        Intent intent = new Intent(App.getInstance(), BarcodeCaptureActivity.class)
                .putExtra("productCategory", Product.ProductCategory.distributionBoard);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();

        View demoButton = scanner.findViewById(R.id.demoButton);
        assertEquals(View.VISIBLE, demoButton.getVisibility());
        demoButton.performClick();

        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(DemoFragmentActivity.class.getName(), opened.getComponent().getClassName());
        Product demo = DataManager.getInstance().getDevice(opened.getStringExtra("deviceSerialNumber"));
        assertTrue(demo.isDemo());
        assertTrue(Product.ProductCategory.distributionBoard.getTypes().contains(demo.manufacturerData.getType()));
        DemoFragmentActivity screen = Robolectric.buildActivity(DemoFragmentActivity.class, opened).setup().get();
        InstallSupport.idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView) instanceof MergedPoolFragment);
    }
}
