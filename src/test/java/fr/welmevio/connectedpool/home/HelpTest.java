/*
 * Each call to openHelp signs in a fresh account, taps the settings' help row and returns the view
 * intent that tap starts. A user without a care token gets the care page directly. A user with a
 * token gets a sign-on link that carries the email and token, URL-encoded, with the care page as
 * followUrl.
 */
package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.home.HomeSession.click;
import static fr.welmevio.connectedpool.home.HomeSession.members;
import static fr.welmevio.connectedpool.home.HomeSession.module;
import static fr.welmevio.connectedpool.home.HomeSession.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** The settings' help row opens the customer-care page, signed in when the user can be. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeSession.TALL_SCREEN)
public class HelpTest {
    private CloudStandIn cloud;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        HomeSession.reset();
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
    }

    @After
    public void stopCloud() {
        if (path != null) path.close();
        cloud.close();
        HomeSession.close();
    }

    /**
     * Each call adds its own user, pool and gateway.
     */
    private Intent openHelp(String email, JSONObject userFields) throws Exception {
        String userId = cloud.addUser(email, "secret1", userFields);
        cloud.addPool(userId, new JSONObject().put("name", "Pool")
                .put("modules", members(cloud.addModule(userId, module("1000000" + (userFields.length() + 1), "Gateway")))));
        // The previous sign-in is closed first, so only one signed-in app runs at a time.
        if (path != null) path.close();
        path = FromStart.signIn(email, "secret1");
        path.tab(R.id.item_settings);
        click(path.home, path.home.getString(R.string.getHelp));
        // Waits until the help row has started an activity and returns its intent.
        return nextStarted(path.home);
    }

    @Test
    public void helpOpensTheCarePageThroughSingleSignOnWhenTheUserHasACareToken() throws Exception {
        Intent plain = openHelp("plain@example.com", new JSONObject());
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals("https://customer-area.example/care", plain.getDataString());

        Intent signed = openHelp("care@example.com", new JSONObject().put("waterair", new JSONObject().put("token", "t0k+n")));
        // The email and token are encoded, "@" as %40 and "+" as %2B, while followUrl is appended
        // as is.
        assertEquals("https://login.example/sigLogin?email=care%40example.com&sig=t0k%2Bn&followUrl=https://customer-area.example/care",
                signed.getDataString());
    }
}
