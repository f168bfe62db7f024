/*
 * Covers the two ways out of a session and the push token handling around them. Logging out from
 * the settings tab clears the token, the user and the pool, and returns to the login screen with
 * the task cleared. Leaving the first pool setup after sign-up, before the pool is saved, also
 * signs the user out. Push tokens are registered with the cloud only once, unregistered with the
 * same token and topic on logout, and sent again if the cloud refused them before sign-in. Each
 * test starts a fresh cloud holding an owner with one pool, and teardown closes the screens, the
 * feature property and the cloud in that order.
 */
package fr.welmevio.connectedpool.account;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.fcm.MyFcmListenerService;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** Logging out (from the settings tab, or by leaving the first pool setup) and the push token entry point (registered, then unregistered on logout). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LogoutTest {
    /** The app's feature list (App.isFeatureAvailable), as a build without the consent gate sets it. */
    private static final String FEATURES = "connectedpool.core_available_features";
    private CloudStandIn cloud;
    /**
     * Used to read the owner's stored push tokens straight from the cloud.
     */
    private String userId;
    /**
     * Null in a test that fails before it opens any screen, hence the check in teardown.
     */
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = AccountScreens.addOwner(cloud, new JSONObject().put("firstName", "Ann"));
    }

    @After
    public void stopCloud() {
        if (path != null) path.close();
        // Cleared in every test, though only the sign-up test sets it.
        System.clearProperty(FEATURES);
        cloud.close();
    }

    @Test
    public void disconnectSignsOutAndReturnsToTheLoginScreen() throws Exception {
        path = FromStart.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);
        // Read before logout clears it, so the logout request's header can be compared with it.
        String session = App.getInstance().getUserToken();
        path.tab(R.id.item_settings);

        FromStart.tap(path.home, path.home.getString(R.string.disconnect));

        // Waits for the first request of kind 16 sent after the tap; it must carry the session's
        // authorization header, even though the app has already cleared its own token.
        waitFor(() -> cloud.lastRequest(16) != null);
        assertEquals(session, cloud.lastRequest(16).headers.get("authorization"));
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        assertNull(App.getInstance().getCurrentConnectedPool());
        // Peeked rather than taken, so that path.next can still return the login screen.
        Intent next = shadowOf(path.home).peekNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(path.next() instanceof LoginActivity);
        assertTrue(path.home.isFinishing());
    }

    @Test
    public void leavingTheFirstPoolSetupBeforeItIsSavedSignsOut() throws Exception {
        // A new user signs up from the launcher; the app then opens the first pool setup.
        System.setProperty(FEATURES, App.Feature.availableBluetoothUpdatesAlerts.name());
        path = FromStart.launch();
        // The launcher's bottom text opens the sign-up form.
        path.login.findViewById(R.id.bottomTextView).performClick();
        PersonalActivity signUp = path.next();
        View form = signUp.getWindow().getDecorView();
        AccountScreens.type(form, R.id.register_form_first_name, "Ann");
        AccountScreens.type(form, R.id.register_form_last_name, "Diver");
        AccountScreens.type(form, R.id.register_form_email, "ann.diver@example.com");
        AccountScreens.type(form, R.id.register_form_password, "swim123");
        signUp.findViewById(R.id.validate_button).performClick();
        // Confirms the popup shown after sign-up, which then opens the first pool setup.
        FromStart.answerPopup(signUp.getString(R.string.done));
        PoolSettingsActivity setup = path.next();

        // Back is pressed before anything is saved in the setup.
        setup.onBackPressed();
        // Checked without waiting, so the sign-out must happen during onBackPressed itself.
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        assertTrue(path.next() instanceof LoginActivity);
    }

    @Test
    public void aNewPushTokenIsRegisteredOnceAndUnregisteredOnLogout() throws Exception {
        path = FromStart.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);

        MyFcmListenerService.checkNewToken("push-token-1", null);
        // The app stores the token only once the cloud has accepted the registration.
        waitFor(() -> "push-token-1".equals(App.getInstance().getFcmToken()));
        JSONObject registered = cloud.lastRequest(15).body;
        assertEquals("push-token-1", registered.getString("token"));
        // The cloud keeps the token as the first entry of the user's pushTokens.
        assertEquals("push-token-1", cloud.user(userId).getJSONArray("pushTokens").getString(0));

        // Sending the same token again must not send a second request: the count of kind 15 stays
        // at 1.
        MyFcmListenerService.checkNewToken("push-token-1", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cloud.requests(15).size());

        // Logs out directly through Networking, without going through the settings screen.
        fr.welmevio.connectedpool.com.web.Networking.logout();
        waitFor(() -> "".equals(App.getInstance().getFcmToken()));
        assertEquals("push-token-1", cloud.lastRequest(16).body.getString("token"));
        // The unregistration uses the same topic as the registration.
        assertEquals(registered.getString("topic"), cloud.lastRequest(16).body.getString("topic"));
        assertEquals(0, cloud.user(userId).getJSONArray("pushTokens").length());
    }

    @Test
    public void aTokenTheCloudRefusedIsSentAgainOnTheNextCheck() throws Exception {
        // Not signed in yet: the cloud refuses the registration
        MyFcmListenerService.checkNewToken("push-token-1", null);
        // Waits for the refused registration to arrive, then idles once so the app handles the
        // refusal.
        waitFor(() -> cloud.lastRequest(15) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal the token is still null, unlike the empty string that logout leaves.
        assertNull(App.getInstance().getFcmToken());

        path = FromStart.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);
        MyFcmListenerService.checkNewToken("push-token-1", null);
        waitFor(() -> "push-token-1".equals(App.getInstance().getFcmToken()));
        // Two registrations in all: the refused one and the retry after sign-in.
        assertEquals(2, cloud.requests(15).size());
    }
}
