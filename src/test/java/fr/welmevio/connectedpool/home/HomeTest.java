/*
 * Drives sign-in through FromStart against a CloudStandIn server that is seeded for each test,
 * then checks where MainActivity sends each kind of account. The cases covered are the pool
 * dashboard and its tabs, the setup or onboarding screens, a blocking popup when the network is
 * gone, and a count badge on the settings tab. Each test adds its modules, pools or gardens before
 * signing in, because the home screen reads the account as it opens. Setup runs reset, start,
 * point, seed, and teardown closes the path, then the cloud, then the session.
 */
package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.home.HomeSession.members;
import static fr.welmevio.connectedpool.home.HomeSession.module;
import static fr.welmevio.connectedpool.home.HomeSession.nextStarted;
import static fr.welmevio.connectedpool.home.HomeSession.settle;
import static fr.welmevio.connectedpool.home.HomeSession.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.google.android.material.badge.BadgeDrawable;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.activities.SignInActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.fragments.DashboardFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStandIn;

/** Signing in opens the home screen, which loads the account's data and sends the user where it must. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeSession.TALL_SCREEN)
public class HomeTest {
    /**
     * A new server for every test: each user, module, pool and garden the app sees is added here
     * before sign-in.
     */
    private CloudStandIn cloud;
    private String userId;
    /**
     * Null until a test signs in, which is why stopCloud checks it before closing.
     */
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        // Runs before the server starts, so each test begins from HomeSession's reset state rather
        // than from what an earlier test in the same process left.
        HomeSession.reset();
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        // The id returned here is what addModule, addPool and addGarden attach each test's data
        // to.
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stopCloud() {
        // A test that fails before signing in leaves path null.
        if (path != null) path.close();
        cloud.close();
        HomeSession.close();
    }

    /** The user signs in again later, from the launcher. */
    private MainActivity signInAgain(String email, String password) throws InterruptedException {
        // Closes the current screens before the second sign-in, so nextStarted and the finishing
        // checks read the new MainActivity only.
        path.close();
        path = FromStart.signInOnly(email, password);
        return path.home;
    }

    /**
     * Collects the titles of the visible bottom navigation items in menu order, so comparing with
     * a list checks their order too, and hidden items are left out.
     */
    private static List<String> visibleTabs(MainActivity home) {
        List<String> tabs = new ArrayList<>();
        Menu menu = home.bottomNavigationView.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) tabs.add(menu.getItem(i).getTitle().toString());
        return tabs;
    }

    @Test
    public void poolAccountOpensThePoolDashboardWithTheTabsItsModulesNeed() throws Exception {
        // addModule returns the module's id, which members then lists in the pool's modules.
        String gateway = cloud.addModule(userId, module("10000001", "Gateway"));
        String sensor = cloud.addModule(userId, module("94000001", "Pool sensor"));
        String pool = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", members(gateway, sensor))
                .put("temperature", new JSONObject().put("value", 26.5).put("date", "2024-06-01T10:00:00.000Z")));

        path = FromStart.signIn("owner@example.com", "secret1");
        MainActivity home = path.home;

        // The pool's temperature is stored as 26.5 and expected on screen as 27, so this wait also
        // checks that the dashboard rounds up at one half.
        waitForText(home, "27");
        assertTrue(home.fragment instanceof DashboardFragment);
        // The last request recorded under 55 carries the id of the pool just added, so the home
        // screen asked for this account's pool.
        assertEquals(pool, cloud.lastRequest(55).body.optString("id"));
        // Exactly these three tabs in this order; with a gateway and a pool sensor, no other tab
        // is visible.
        assertEquals(Arrays.asList(home.getString(R.string.myPool), home.getString(R.string.indicators), home.getString(R.string.settings)), visibleTabs(home));
    }

    @Test
    public void anAccountWithoutPoolOrModulesIsSentToSetupButAnInstallerIsNot() throws Exception {
        path = FromStart.signInOnly("owner@example.com", "secret1");
        MainActivity home = path.home;
        // No pool and no modules: the first sign-in starts PoolSettingsActivity in installation
        // mode with only the pool step, and the home screen finishes itself.
        Intent next = nextStarted(home);
        assertEquals(PoolSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInstallation", false));
        assertEquals(List.of(FeatureStep.pool), next.getSerializableExtra("featureSteps"));
        assertTrue(home.isFinishing());

        // A pool with no modules sends the second sign-in to StartSetupActivity instead, with the
        // task cleared.
        cloud.addPool(userId, new JSONObject().put("name", "Empty pool"));
        MainActivity again = signInAgain("owner@example.com", "secret1");
        next = nextStarted(again);
        assertEquals(StartSetupActivity.class.getName(), next.getComponent().getClassName());
        // Tested bitwise because the flag can be combined with others.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(List.of(FeatureStep.pool), next.getSerializableExtra("featureSteps"));

        // The installer is marked by the group code bluetooth-module-maintenance and, like the
        // first user before his pool, has no data.
        cloud.addUser("installer@example.com", "secret2", new JSONObject().put("userGroups",
                new JSONArray().put(new JSONObject().put("code", "bluetooth-module-maintenance"))));
        // Counts the requests under 6 before this sign-in; the wait below needs at least two more,
        // so the installer's home has done its loading before the test checks that it started
        // nothing.
        int asked = cloud.requests(6).size();
        MainActivity installer = signInAgain("installer@example.com", "secret2");
        waitFor(() -> cloud.requests(6).size() > asked + 1);
        settle();
        assertNull(shadowOf(installer).getNextStartedActivity());
        assertFalse(installer.isFinishing());
    }

    @Test
    public void aGardenAccountWithoutGardenOrEquipmentIsSentToTheGardenOnboarding() throws Exception {
        // Garden mode is set before sign-in so the first home screen opened is the garden one.
        System.setProperty(HomeSession.GARDEN_MODE, "true");
        path = FromStart.signInOnly("owner@example.com", "secret1");
        Intent next = nextStarted(path.home);
        assertEquals(ConnectedGardenOnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInstallation", false));

        // With a garden but no equipment, the second sign-in asks for that garden's id under 71,
        // and the onboarding now offers three steps: pool, watering and lighting.
        String garden = cloud.addGarden(userId, new JSONObject().put("name", "Garden"));
        MainActivity again = signInAgain("owner@example.com", "secret1");
        next = nextStarted(again);
        assertEquals(garden, cloud.lastRequest(71).body.optString("id"));
        assertEquals(ConnectedGardenOnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(List.of(FeatureStep.pool, FeatureStep.watering, FeatureStep.lighting), next.getSerializableExtra("featureSteps"));
    }

    @Test
    public void withoutNetworkAPopupBlocksTheUserUntilTheDataLoads() throws Exception {
        String gateway = cloud.addModule(userId, module("10000001", "Gateway"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", members(gateway)));
        // launch stops at the login screen, so the test fills in the form itself and can cut the
        // network between sign-in and home.
        path = FromStart.launch();
        path.login.findViewById(R.id.sign_in_button).performClick();
        SignInActivity signIn = path.next();
        ((EditText) signIn.findViewById(R.id.sign_in_form_email)).setText("owner@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_form_password)).setText("secret1");
        signIn.findViewById(R.id.sign_in_form_button).performClick();
        // The network drops once signed in, as the home screen opens.
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        // A server that is started, pointed at and closed leaves the app aimed at an address where
        // nothing answers, so the home screen's loading requests fail.
        CloudStandIn gone = new CloudStandIn().start();
        gone.pointAppHere();
        gone.close();

        MainActivity home = path.next();
        String title = home.getString(R.string.errorInternetNotAvailable);
        // Matches the dialog by its title, so only the no-internet popup ends the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // The popup can't be cancelled and no pool has loaded yet, so the user can only retry.
        assertFalse(shadowOf(popup).isCancelable());
        assertNull(home.connectedPool);

        // Points the app back at the live server before retry is pressed, so the retry can
        // succeed.
        cloud.pointAppHere();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.connectedPool != null);
        settle();
        assertFalse(popup.isShowing());
        // The latest dialog is still the same object, so retrying closed it without showing
        // another.
        assertTrue(ShadowDialog.getLatestDialog() == popup);
        // Exactly one pool is loaded after the retry.
        assertEquals(1, DataManager.getInstance().getConnectedPoolsList().size());
    }

    @Test
    public void theSettingsTabCountsTheModulesWithABluetoothUpdate() throws Exception {
        String gateway = cloud.addModule(userId, module("10000001", "Gateway"));
        // Only this module has softwareVersion 1.0.0, so the badge of 1 below counts it alone and
        // not the gateway.
        String old = cloud.addModule(userId, module("52000001", "Old firmware").put("softwareVersion", "1.0.0"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", members(gateway, old)));

        path = FromStart.signIn("owner@example.com", "secret1");
        MainActivity home = path.home;
        // The badge is checked for null first because it may not exist until the modules have
        // loaded.
        waitFor(() -> home.bottomNavigationView.getBadge(R.id.item_settings) != null && home.bottomNavigationView.getBadge(R.id.item_settings).isVisible());
        BadgeDrawable badge = home.bottomNavigationView.getBadge(R.id.item_settings);
        assertEquals(1, badge.getNumber());
    }
}
