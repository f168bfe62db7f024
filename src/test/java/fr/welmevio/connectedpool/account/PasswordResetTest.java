/*
 * Drives the sign-in screen's forgotten-password link against a CloudStandIn and checks both what
 * reaches the cloud and what the user sees. Each test starts the cloud with one known user, then
 * launches the app from its start screen. Teardown closes the launched path before the cloud. One
 * test follows a valid address through to the confirmation dialog; the other checks that a blank
 * or malformed address only sets a field error.
 */
package fr.welmevio.connectedpool.account;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

/** A user who forgot his password asks for a new one from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {
    private CloudStandIn cloud;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        cloud.addUser(AccountScreens.EMAIL, AccountScreens.PASSWORD);
    }

    @After
    public void stopCloud() {
        // path stays null when a test fails before openSignIn, so it is closed only if something
        // was launched.
        if (path != null) path.close();
        cloud.close();
    }

    /** The launcher's "sign in", as the user taps it. */
    private SignInActivity openSignIn() throws InterruptedException {
        path = FromStart.launch();
        path.login.findViewById(R.id.sign_in_button).performClick();
        // path.next() returns the activity that the tap started.
        return path.next();
    }

    @Test
    public void forgotPasswordAsksTheCloudToMailANewOne() throws Exception {
        SignInActivity screen = openSignIn();
        // The address is typed in mixed case so the request below can show that the app lowercases
        // it before sending.
        type(screen.getWindow().getDecorView(), R.id.sign_in_form_email, "Owner@Example.com");
        screen.findViewById(R.id.sign_in_form_forgot_password).performClick();

        String sent = screen.getString(R.string.aNewPasswordHasBeenSentToYourEmailAddress);
        // The dialog text is the only sign that the reset finished, so the test polls for it
        // before reading the recorded requests.
        waitFor(() -> sent.equals(latestDialogMessage()));
        CloudStandIn.Recorded request = cloud.lastRequest(23);
        assertEquals("owner@example.com", request.body.getString("email"));
        // Sent before sign-in, with the app's own token
        assertEquals("client_credentials", cloud.lastRequest(1).body.getString("grant_type"));
        // The header carries an "a-" token rather than the "u-" tokens that appear once a user has
        // signed in.
        assertTrue(request.headers.get("authorization").startsWith("Bearer a-"));
    }

    @Test
    public void aMissingOrMalformedEmailIsRefusedWithoutAsking() throws Exception {
        SignInActivity screen = openSignIn();
        TextInputLayout wrapper = screen.findViewById(R.id.sign_in_form_email_wrapper);

        screen.findViewById(R.id.sign_in_form_forgot_password).performClick();
        // With the field empty, the required-field error is already set when the click returns,
        // with no looper idling.
        assertEquals(screen.getString(R.string.errorRequiredField), String.valueOf(wrapper.getError()));

        type(screen.getWindow().getDecorView(), R.id.sign_in_form_email, "owner@example");
        screen.findViewById(R.id.sign_in_form_forgot_password).performClick();
        // Runs the main thread's pending work so the invalid-email error is in place before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.invalidEmail), String.valueOf(wrapper.getError()));
        // Neither refused attempt sends anything to the cloud, not even a token request.
        assertTrue(cloud.requests().isEmpty());
    }
}
