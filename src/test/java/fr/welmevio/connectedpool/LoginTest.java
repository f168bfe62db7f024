/*
 * Checks signing in from the launcher against a test cloud holding one user, one gateway module
 * and one pool, all created fresh before each test and closed after it. Each test opens the
 * sign-in screen through FromStart, fills the form, then checks one outcome. A good password opens
 * a main view, stores a Bearer token and loads the module and pool. A wrong one shows the error
 * popup and leaves the token empty. An empty field is refused on the form, so no request is sent.
 */
package fr.welmevio.connectedpool;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.SignInActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

/** Signing in from the launcher, through the app's own screens and networking. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private CloudStandIn cloud;
    /**
     * Stays null until openSignIn runs, so teardown must check it.
     */
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        // The cloud is started and the app pointed at it before any screen opens, so every sign-in
        // request reaches it.
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        // The serial 10000001 is the one the success test later finds through
        // DataManager.getDevice.
        cloud.addModule(userId, new JSONObject().put("serialNumber", "10000001").put("name", "Gateway").put("outputs", new org.json.JSONArray()).put("metadata", new JSONObject()));
        // The only pool, which is why the success test expects a pool list of size 1.
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
    }

    @After
    public void stopCloud() {
        // The screens are closed before the cloud they talk to.
        if (path != null) path.close();
        cloud.close();
    }

    /** The launcher's "sign in", as the user taps it. */
    private SignInActivity openSignIn() throws InterruptedException {
        path = FromStart.launch();
        path.login.findViewById(R.id.sign_in_button).performClick();
        // Returns the activity that the tap on the launcher started.
        return path.next();
    }

    /**
     * Only types and clicks; each caller waits for the answer in its own way.
     */
    private static void signIn(SignInActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.sign_in_form_email)).setText(email);
        ((EditText) screen.findViewById(R.id.sign_in_form_password)).setText(password);
        screen.findViewById(R.id.sign_in_form_button).performClick();
    }

    @Test
    public void signInLoadsTheUsersModulesAndPoolsThenOpensTheMainView() throws Exception {
        SignInActivity screen = openSignIn();
        signIn(screen, "owner@example.com", "secret1");

        // waitFor runs the main looper up to 200 times, 50 ms apart, because the cloud answers on
        // other threads.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at.
        String opened = shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
        // Either main view is accepted; the class name is the failure message.
        assertTrue(opened, opened.equals(MainActivity.class.getName()) || opened.equals(GardenMainActivity.class.getName()));
        assertTrue(App.getInstance().getUserToken().startsWith("Bearer "));
        assertNotNull(DataManager.getInstance().getDevice("10000001"));
        assertEquals(1, DataManager.getInstance().getConnectedPoolsList().size());
    }

    @Test
    public void wrongPasswordShowsTheWrongLoginMessage() throws Exception {
        SignInActivity screen = openSignIn();
        signIn(screen, "owner@example.com", "not-the-password");

        // The expected text comes from the app's resources, so it follows the configured language.
        String expected = screen.getString(R.string.errorWrongLoginPasswordCombo);
        waitFor(() -> expected.equals(latestDialogMessage()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A failed sign-in leaves the token as an empty string, not null.
        assertEquals("", App.getInstance().getUserToken());
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutAsking() throws Exception {
        SignInActivity screen = openSignIn();
        signIn(screen, "owner@example.com", "");

        // One idle pass is enough: the refusal happens on the form, with nothing to wait for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.sign_in_form_password_wrapper)).getError());
        assertTrue(cloud.requests().isEmpty());
    }
}
