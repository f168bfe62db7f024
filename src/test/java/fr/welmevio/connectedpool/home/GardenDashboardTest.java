package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.home.HomeSession.click;
import static fr.welmevio.connectedpool.home.HomeSession.members;
import static fr.welmevio.connectedpool.home.HomeSession.module;
import static fr.welmevio.connectedpool.home.HomeSession.texts;
import static fr.welmevio.connectedpool.home.HomeSession.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenEquipmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.FlowdiansDashboardFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStandIn;

/**
 * The garden home pages: weather, and the watering, pool and lighting summary. Signing in
 * opens GardenMainActivity. MainActivity's own garden home (FlowdiansDashboardFragment) is opened
 * directly: in a garden build only BarcodeCaptureActivity starts MainActivity, at the end of a
 * module replacement, and no screen hands it a device to replace (a card's replace goes through
 * HelpBlActivity, never the scanner).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeSession.TALL_SCREEN)
public class GardenDashboardTest {
    private CloudStandIn cloud;
    private FromStart path;
    private String userId;
    private String garden;

    @Before
    public void startCloud() throws Exception {
        HomeSession.reset();
        // Garden mode comes from this system property, which HomeSession.reset clears again.
        System.setProperty(HomeSession.GARDEN_MODE, "true");
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
        String gateway = cloud.addModule(userId, module("10000001", "Gateway"));
        // The sensor belongs to the pool only; the garden lists the gateway and the pool.
        String sensor = cloud.addModule(userId, module("94000001", "Pool sensor"));
        String pool = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", members(sensor))
                .put("temperature", new JSONObject().put("value", 26.0).put("date", "2024-06-01T10:00:00.000Z")));
        // Tomorrow's forecast has a 29.6 maximum and a UV index of 8, which the third test reads
        // as "30°" and "UV 8".
        JSONObject tomorrow = new JSONObject()
                .put("Temperature", new JSONObject().put("Maximum", new JSONObject().put("Value", 29.6)))
                .put("AirAndPollen", new JSONArray().put(new JSONObject().put("Name", "UVIndex").put("Value", 8)));
        // DailyForecasts puts an empty entry first and tomorrow second, so tomorrow is index 1;
        // the hourly entry carries 21.6 degrees and UV 5.
        garden = cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("modules", members(gateway))
                .put("pools", members(pool))
                .put("hourlyWeatherForecast", new JSONArray().put(new JSONObject().put("UVIndex", 5)
                        .put("Temperature", new JSONObject().put("Value", 21.6))))
                .put("weeklyWeatherForecast", new JSONObject().put("DailyForecasts", new JSONArray().put(new JSONObject()).put(tomorrow))));
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stopCloud() {
        path.close();
        cloud.close();
        HomeSession.close();
    }

    @Test
    public void theGardenHomeSummarisesItsPoolAndOpensWhatEachCardIsAbout() throws Exception {
        MainActivity home = path.home;

        assertTrue(home instanceof GardenMainActivity);
        // The pool card shows the pool's 26.0 temperature with a degree sign; once it appears, the
        // dashboard has loaded.
        waitForText(home, "26.0°");
        assertTrue(home.fragment instanceof ConnectedGardenDashboardFragment);
        assertEquals(garden, cloud.lastRequest(71).body.optString("id"));
        List<String> tabs = new ArrayList<>();
        Menu menu = home.bottomNavigationView.getMenu();
        // Collects the bottom tab titles in menu order.
        for (int i = 0; i < menu.size(); i++) tabs.add(menu.getItem(i).getTitle().toString());
        assertEquals(List.of("Home", "Watering", "Lighting", "Pool", "Settings"), tabs);

        // No watering controller yet: the equipment list opens, with the search for one on top.
        click(home, home.getString(R.string.addAController));
        // The add-controller tap also switches to the settings tab.
        assertEquals(R.id.item_settings, home.bottomNavigationView.getSelectedItemId());
        // The controller search is the activity started for a result; the plain starts are drained
        // one by one into opened.
        ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        List<String> opened = new ArrayList<>();
        // The loop ends once the shadow has no more started activities.
        for (Intent intent; (intent = shadowOf(home).getNextStartedActivity()) != null; )
            opened.add(intent.getComponent().getClassName());
        assertTrue(opened.toString(), opened.contains(ConnectedGardenEquipmentActivity.class.getName()));
        assertEquals(HelpBlActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(HelpBlActivity.HELP_BL_ACTIVITY, search.requestCode);
        // The search is limited to the watering product types.
        assertEquals(Product.getWateringTypes(), search.intent.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));

        home.bottomNavigationView.setSelectedItemId(R.id.item_home);
        click(home, "26.0°");
        // Tapping the pool card swaps in the merged pool page and selects the pool tab.
        assertTrue(home.fragment instanceof MergedPoolFragment);
        assertEquals(R.id.item_pool, home.bottomNavigationView.getSelectedItemId());
    }

    @Test
    public void theLightingCardWithoutControllerLooksForOne() throws Exception {
        MainActivity home = path.home;
        waitForText(home, "26.0°");

        // The lighting card is the last one offering to add a controller (watering's comes first).
        List<View> cards = new ArrayList<>();
        // Gathers each shown view carrying the add-controller text, in depth-first view order.
        collect(home.getWindow().getDecorView(), home.getString(R.string.addAController), cards);
        // Two cards lack a controller: watering comes first and lighting second.
        assertEquals(2, cards.size());
        View card = cards.get(1);
        while (!card.hasOnClickListeners() && card.getParent() instanceof View) card = (View) card.getParent();
        card.performClick();
        // Lets the work posted by the click run before the tab and the started activity are
        // checked.
        FromStart.idle();

        assertEquals(R.id.item_settings, home.bottomNavigationView.getSelectedItemId());
        ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HelpBlActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(HelpBlActivity.HELP_BL_ACTIVITY, search.requestCode);
        // The same search as for watering, but limited to the lighting types.
        assertEquals(Product.getLightingTypes(), search.intent.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
    }

    private static void collect(View view, String text, List<View> found) {
        // A hidden view and all its children are skipped, so cards on hidden pages are not
        // counted.
        if (!view.isShown()) return;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        // For a view that is not a ViewGroup, the loop condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    @Test
    public void theMainScreensGardenHomeShowsTodaysAndTomorrowsWeather() throws Exception {
        // MainActivity's garden home, opened directly (see the class comment).
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // "UV 8" comes from tomorrow's entry, so it appears only once the weekly forecast is
        // shown.
        waitForText(home, "UV 8");
        assertTrue(home.fragment instanceof FlowdiansDashboardFragment);
        List<String> shown = texts(home);
        // Temperatures are shown in whole degrees: 21.6 becomes "22°" and 29.6 becomes "30°", next
        // to the hourly UV 5.
        assertTrue(shown.toString(), shown.containsAll(List.of("22°", "UV 5", "30°")));
    }
}
