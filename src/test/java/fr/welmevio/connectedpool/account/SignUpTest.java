/*
 * Covers account creation from the login screen's sign-up link, the data-usage consent dialog that
 * can follow it, and the privacy-policy link on the form. Each test gets a fresh CloudStandIn.
 * signUp fills the form with one fixed person and waits for the account-created popup. Tapping
 * that popup's done button opens the pool setup, or, in the tests that give the cloud a
 * dataUsageCondition document, first shows a consent dialog. The FEATURES system property
 * overrides the app's feature list for one test and is cleared in teardown. Refusing consent is
 * checked both on a first run and after an earlier logout.
 */
package fr.welmevio.connectedpool.account;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.account.AccountScreens.clickDialogButton;
import static fr.welmevio.connectedpool.account.AccountScreens.latestAlert;
import static fr.welmevio.connectedpool.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.cloud.CloudStandIn;

/** Signing up from the login screen, the data-usage consent gate, the privacy policy link. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /** The app's feature list (App.isFeatureAvailable), as a build without the consent gate sets it. */
    private static final String FEATURES = "connectedpool.core_available_features";
    private CloudStandIn cloud;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
    }

    @After
    public void stopCloud() {
        if (path != null) path.close();
        // Clears the feature override set by the first test, since system properties outlive a
        // single test in the same JVM.
        System.clearProperty(FEATURES);
        cloud.close();
    }

    /** The launcher's "Not a member yet? Sign up", as the user taps it. */
    private PersonalActivity openSignUp() throws Exception {
        path = FromStart.launch();
        // The sign-up link is the login screen's bottomTextView.
        path.login.findViewById(R.id.bottomTextView).performClick();
        return path.next();
    }

    private static void fillIn(PersonalActivity screen, String firstName, String lastName, String email, String password) {
        View form = screen.getWindow().getDecorView();
        type(form, R.id.register_form_first_name, firstName);
        type(form, R.id.register_form_last_name, lastName);
        type(form, R.id.register_form_email, email);
        type(form, R.id.register_form_password, password);
        // Only clicks validate; each caller waits or idles on its own, since some check field
        // errors and others check the cloud.
        screen.findViewById(R.id.validate_button).performClick();
    }

    /** Signs up and waits for the "account created" popup. */
    private PersonalActivity signUp() throws Exception {
        PersonalActivity screen = openSignUp();
        fillIn(screen, "Ann", "Diver", "Ann.Diver@example.com", "swim123");
        String created = screen.getString(R.string.accountCreatedSuccessfullyMessage);
        waitFor(() -> created.equals(latestDialogMessage()));
        return screen;
    }

    @Test
    public void signUpCreatesTheAccountSignsInAndOpensThePoolSetup() throws Exception {
        // Sets the feature list to a single feature, as a build without the consent gate does, so
        // done leads straight to the pool setup.
        System.setProperty(FEATURES, App.Feature.availableBluetoothUpdatesAlerts.name());
        PersonalActivity screen = signUp();

        JSONObject customer = cloud.lastRequest(3).body.getJSONObject("customer");
        assertEquals("Ann", customer.getString("firstName"));
        // The email in the customer object is the typed one, lowercased.
        assertEquals("ann.diver@example.com", customer.getString("email"));
        // A "Bearer u-" token and the cached last name show that the app signed the new user in
        // with no separate sign-in step.
        assertTrue(App.getInstance().getUserToken().startsWith("Bearer u-"));
        assertEquals("Diver", App.getInstance().getUserJSON().getString("lastName"));

        clickDialogButton(screen.getString(R.string.done));
        // The next activity starts some time after done is tapped, so the test polls before taking
        // it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PoolSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInstallation", false));
        // featureSteps holds exactly one step, pool, for the setup to go through.
        ArrayList<?> steps = (ArrayList<?>) next.getSerializableExtra("featureSteps");
        assertEquals(1, steps.size());
        assertEquals(ConnectedGardenOnboardingActivity.FeatureStep.pool, steps.get(0));
        // The sign-up screen finishes once the setup starts, so it is not left behind on the back
        // stack.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFormWithMissingOrShortFieldsOrATakenEmailCreatesNothing() throws Exception {
        cloud.addUser("taken@example.com", "secret1");
        PersonalActivity screen = openSignUp();

        // A blank first name and a four-character password are submitted together.
        fillIn(screen, "", "Diver", "ann@example.com", "swim");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.errorRequiredField), String.valueOf(((TextInputLayout) screen.findViewById(R.id.register_form_first_name_wrapper)).getError()));
        // Both errors appear after one click, so validation checks both fields rather than
        // stopping at the first failure.
        assertEquals(screen.getString(R.string.thePasswordShouldContainAtLeastSixCharacters), String.valueOf(((TextInputLayout) screen.findViewById(R.id.register_form_password_wrapper)).getError()));
        assertTrue(cloud.requests().isEmpty());

        fillIn(screen, "Ann", "Diver", "taken@example.com", "swim123");
        // The error text is the format string filled in with the rejected address.
        String taken = String.format(screen.getString(R.string.errorEmailAlreadyInUse), "taken@example.com");
        waitFor(() -> taken.equals(latestDialogMessage()));
        // The app stays signed out after the refusal, with its token still the empty string.
        assertEquals("", App.getInstance().getUserToken());
        assertNull(cloud.lastRequest(9));
    }

    @Test
    public void acceptingTheDataUsageConditionsRecordsTheConsentThenContinues() throws Exception {
        // Giving the cloud a dataUsageCondition document, with no feature override set, brings up
        // the consent dialog after done.
        cloud.setDocument("dataUsageCondition", new JSONObject().put("version", "2").put("text", "<p>We keep your pool data.</p>"));
        PersonalActivity screen = signUp();
        clickDialogButton(screen.getString(R.string.done));

        // The consent dialog is told apart from the earlier popup by its negative button reading
        // disconnect. The chained null checks keep the poll from throwing while no such alert
        // exists yet.
        waitFor(() -> latestAlert() != null && latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE) != null
                && screen.getString(R.string.disconnect).equals(latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getText().toString()));
        // Nothing is started while the consent question is open.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        clickDialogButton(screen.getString(R.string.validate));

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Accepting saves the consent in the user update: the document's version "2" and a
        // non-empty consent date.
        JSONObject consent = cloud.lastRequest(20).body.getJSONObject("user").getJSONObject("personalDataUsage");
        assertEquals("2", consent.getString("conditionVersion"));
        assertFalse(consent.getString("consentDate").isEmpty());
        String userId = App.getInstance().getUserJSON().getString("id");
        // The consent is stored on the cloud's user record, not only sent in the request.
        assertEquals("2", cloud.user(userId).getJSONObject("personalDataUsage").getString("conditionVersion"));
        // After accepting, the flow continues to the pool setup, as it does without the gate.
        assertEquals(PoolSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingTheDataUsageConditionsSignsOutToTheLoginScreen() throws Exception {
        cloud.setDocument("dataUsageCondition", new JSONObject().put("version", "2").put("text", "<p>We keep your pool data.</p>"));
        PersonalActivity screen = signUp();
        clickDialogButton(screen.getString(R.string.done));
        waitFor(() -> latestAlert() != null && latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE) != null
                && screen.getString(R.string.disconnect).equals(latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getText().toString()));

        clickDialogButton(screen.getString(R.string.disconnect));
        waitFor(() -> cloud.lastRequest(16) != null);
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // No request under 20, the kind that carried the consent in the test above, is recorded.
        assertNull(cloud.lastRequest(20));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void refusingTheConditionsAfterALogoutInTheSameRunAlsoReturnsToTheLoginScreen() throws Exception {
        // An existing owner with no extra fields, needed only to sign in and log out first.
        AccountScreens.addOwner(cloud, new JSONObject());
        path = FromStart.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);
        path.tab(R.id.item_settings);
        // Logging out from the settings tab's disconnect row lands on the login screen within the
        // same run, and the rest of the test starts from there.
        FromStart.tap(path.home, path.home.getString(R.string.disconnect));
        LoginActivity login = path.next();
        path.destroyFinished();

        cloud.setDocument("dataUsageCondition", new JSONObject().put("version", "2").put("text", "<p>We keep your pool data.</p>"));
        // Sign-up starts from the login screen reached by logging out, not from a fresh launch.
        login.findViewById(R.id.bottomTextView).performClick();
        PersonalActivity screen = path.next();
        fillIn(screen, "Ann", "Diver", "Ann.Diver@example.com", "swim123");
        String created = screen.getString(R.string.accountCreatedSuccessfullyMessage);
        waitFor(() -> created.equals(latestDialogMessage()));
        clickDialogButton(screen.getString(R.string.done));
        waitFor(() -> latestAlert() != null && latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE) != null
                && screen.getString(R.string.disconnect).equals(latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getText().toString()));

        clickDialogButton(screen.getString(R.string.disconnect));
        // Refusing here also opens the login screen and finishes the sign-up screen.
        assertTrue(path.next() instanceof LoginActivity);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePrivacyPolicyLinkOpensTheCloudsPolicyPageInABrowser() throws Exception {
        // A browser-like activity registered for ACTION_VIEW on http and https gives the package
        // manager something to resolve the link to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        PersonalActivity screen = openSignUp();

        screen.findViewById(R.id.privacyTextView).performClick();
        // getNextStartedActivity returns the intent that the click started, or null if none was
        // started, hence the non-null check.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The policy URL is built from the base URL the app was pointed at, plus
        // "/privacy-policy".
        assertEquals(cloud.getBaseUrl() + "/privacy-policy", opened.getDataString());
    }
}
