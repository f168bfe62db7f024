package fr.welmevio.connectedpool.account;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.fcm.MyFcmListenerService;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import standin.cloud.CloudStandIn;

/** Job 9 (log out from the settings tab, or by leaving the first pool setup) and the push token entry point (registered, then unregistered on logout). */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private CloudStandIn cloud;
    private String userId;
    private ActivityController<MainActivity> main;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = AccountScreens.addOwner(cloud, new JSONObject().put("firstName", "Ann"));
    }

    @After
    public void stopCloud() {
        AccountScreens.closeScreens(main);
        cloud.close();
    }

    @Test
    public void disconnectSignsOutAndReturnsToTheLoginScreen() throws Exception {
        AccountScreens.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);
        String session = App.getInstance().getUserToken();
        main = AccountScreens.openSettings(cloud);

        AccountScreens.clickSettingsRow(main.get(), main.get().getString(R.string.disconnect));

        waitFor(() -> cloud.lastRequest(16) != null);
        assertEquals(session, cloud.lastRequest(16).headers.get("authorization"));
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        assertNull(App.getInstance().getCurrentConnectedPool());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void leavingTheFirstPoolSetupBeforeItIsSavedSignsOut() throws Exception {
        AccountScreens.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);
        // As PersonalActivity.continueSetup opens it after sign-up
        Intent install = new Intent(App.getInstance(), PoolSettingsActivity.class).putExtra("fromInstallation", true);
        ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> steps = new ArrayList<>();
        steps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
        install.putExtra("featureSteps", steps);
        ActivityController<PoolSettingsActivity> setup = Robolectric.buildActivity(PoolSettingsActivity.class, install).setup();

        setup.get().onBackPressed();
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        assertEquals(LoginActivity.class.getName(), shadowOf(setup.get()).getNextStartedActivity().getComponent().getClassName());
        AccountScreens.closeScreens(setup);
    }

    @Test
    public void aNewPushTokenIsRegisteredOnceAndUnregisteredOnLogout() throws Exception {
        AccountScreens.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);

        MyFcmListenerService.checkNewToken("push-token-1", null);
        waitFor(() -> "push-token-1".equals(App.getInstance().getFcmToken()));
        JSONObject registered = cloud.lastRequest(15).body;
        assertEquals("push-token-1", registered.getString("token"));
        assertEquals("push-token-1", cloud.user(userId).getJSONArray("pushTokens").getString(0));

        MyFcmListenerService.checkNewToken("push-token-1", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cloud.requests(15).size());

        fr.welmevio.connectedpool.com.web.Networking.logout();
        waitFor(() -> "".equals(App.getInstance().getFcmToken()));
        assertEquals("push-token-1", cloud.lastRequest(16).body.getString("token"));
        assertEquals(registered.getString("topic"), cloud.lastRequest(16).body.getString("topic"));
        assertEquals(0, cloud.user(userId).getJSONArray("pushTokens").length());
    }

    @Test
    public void aTokenTheCloudRefusedIsSentAgainOnTheNextCheck() throws Exception {
        // Not signed in yet: the cloud refuses the registration
        MyFcmListenerService.checkNewToken("push-token-1", null);
        waitFor(() -> cloud.lastRequest(15) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(App.getInstance().getFcmToken());

        AccountScreens.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);
        MyFcmListenerService.checkNewToken("push-token-1", null);
        waitFor(() -> "push-token-1".equals(App.getInstance().getFcmToken()));
        assertEquals(2, cloud.requests(15).size());
    }
}
