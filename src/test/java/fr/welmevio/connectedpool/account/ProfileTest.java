/*
 * Opens the signed-in owner's profile through the settings tab and checks that it shows the stored
 * details, saves edits, handles the password field and deletes the account. Before each test, an
 * owner with a first name, a last name and a city is added to a fresh CloudStandIn. openMyProfile
 * then signs in from the start screen and taps through to the profile, keeping the launched path
 * in a field that teardown closes before stopping the cloud. Assertions read the app's cached user
 * JSON, the cloud's own record and the bodies of recorded requests.
 */
package fr.welmevio.connectedpool.account;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.account.AccountScreens.clickDialogButton;
import static fr.welmevio.connectedpool.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** My profile, opened from the settings tab, edited and saved, or the account deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileTest {
    private CloudStandIn cloud;
    /**
     * The owner's id on the cloud, used to read back the stored record and to compare request
     * bodies.
     */
    private String userId;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = AccountScreens.addOwner(cloud, new JSONObject().put("firstName", "Ann").put("lastName", "Diver").put("city", "Lyon"));
    }

    @After
    public void stopCloud() {
        if (path != null) path.close();
        cloud.close();
    }

    /** Sign-in, settings tab, "My ... account" row, as the user taps them. */
    private PersonalActivity openMyProfile() throws Exception {
        path = FromStart.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);
        path.tab(R.id.item_settings);
        // The row label is the formatted myXAccount string, so the tap matches the text exactly as
        // the settings list shows it.
        FromStart.tap(path.home, path.home.getString(R.string.myXAccount, "MyPoolCloud"));
        return path.next();
    }

    private static String text(PersonalActivity screen, int id) {
        // Reads a field's current text; the id must name an EditText on this screen.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsMyDetailsAndSavesWhatIChange() throws Exception {
        PersonalActivity screen = openMyProfile();
        assertEquals("Ann", text(screen, R.id.register_form_first_name));
        assertEquals("Diver", text(screen, R.id.register_form_last_name));
        assertEquals(AccountScreens.EMAIL, text(screen, R.id.register_form_email));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delete_account).getVisibility());

        type(screen.getWindow().getDecorView(), R.id.register_form_last_name, "Swimmer");
        // the status is picked from its menu, which shows the labels
        screen.findViewById(R.id.register_form_status).performClick();
        FromStart.pickFromMenu(screen.getString(R.string.mister));
        // The field shows the chosen label; the value actually sent is checked at the end of the
        // test.
        assertEquals(screen.getString(R.string.mister), text(screen, R.id.register_form_status));
        screen.findViewById(R.id.validate_button).performClick();

        // Polling the app's cached user until it holds the new last name lets the save finish
        // before the cloud record is read.
        waitFor(() -> "Swimmer".equals(App.getInstance().getUserJSON().optString("lastName")));
        assertEquals("Swimmer", cloud.user(userId).getString("lastName"));
        // The city, which the form never showed, survives the save, so the update leaves fields
        // outside the form untouched.
        assertEquals("Lyon", cloud.user(userId).getString("city"));
        assertEquals(userId, cloud.lastRequest(20).body.getJSONObject("user").getString("id"));
        // the platform gets the status's own value, not its label
        assertEquals("mister", cloud.lastRequest(20).body.getJSONObject("user").optString("status"));
    }

    @Test
    public void aBlankPasswordKeepsTheOldOneAndAShortOneIsRefused() throws Exception {
        PersonalActivity screen = openMyProfile();
        type(screen.getWindow().getDecorView(), R.id.register_form_password, "abc");
        screen.findViewById(R.id.validate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.thePasswordShouldContainAtLeastSixCharacters), String.valueOf(((TextInputLayout) screen.findViewById(R.id.register_form_password_wrapper)).getError()));
        // Three characters fail the length check, so nothing is sent.
        assertNull(cloud.lastRequest(20));

        type(screen.getWindow().getDecorView(), R.id.register_form_password, "");
        screen.findViewById(R.id.validate_button).performClick();
        // Waiting for both the request and a dialog lets the save finish before its body is
        // inspected.
        waitFor(() -> cloud.lastRequest(20) != null && latestDialogMessage() != null);
        // A blank password field is left out of the update entirely rather than sent as an empty
        // value.
        assertFalse(cloud.lastRequest(20).body.getJSONObject("user").has("password"));
        // the old password still signs in
        path.close();
        path = FromStart.signIn(AccountScreens.EMAIL, AccountScreens.PASSWORD);
        assertTrue(App.getInstance().getUserToken().startsWith("Bearer u-"));
    }

    @Test
    public void deletingMyAccountRemovesItAndSignsOutToTheLoginScreen() throws Exception {
        PersonalActivity screen = openMyProfile();
        screen.findViewById(R.id.delete_account).performClick();
        assertEquals(screen.getString(R.string.areYouSureYouWantToDeleteYourAccount), latestDialogMessage());
        clickDialogButton(screen.getString(R.string.valider));

        waitFor(() -> cloud.lastRequest(16) != null);
        assertEquals(userId, cloud.lastRequest("/api/removeUser").body.getString("id"));
        // The cloud record is gone and the app's token is emptied, so the user is signed out as
        // well as deleted.
        assertNull(cloud.user(userId));
        assertEquals("", App.getInstance().getUserToken());
        // The next activity is started from the home screen, so the test polls that activity's
        // shadow rather than the profile's.
        waitFor(() -> shadowOf(path.home).peekNextStartedActivity() != null);
        Intent next = shadowOf(path.home).peekNextStartedActivity();
        // FLAG_ACTIVITY_CLEAR_TASK drops the signed-in screens, so Back cannot return to them.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(path.next() instanceof LoginActivity);
    }
}
