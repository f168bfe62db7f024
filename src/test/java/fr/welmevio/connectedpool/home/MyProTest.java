/*
 * Signs in to a pool whose cloud record holds a professional's contact details, one shared
 * maintenance document and a message, then opens the My Pro tab and taps each item. Each tap is
 * checked by the intent the fragment starts: dialer, mail, map, web page and document viewer. All
 * the data is set up once in startCloud, and the single test runs on that one account.
 */
package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.home.HomeSession.click;
import static fr.welmevio.connectedpool.home.HomeSession.members;
import static fr.welmevio.connectedpool.home.HomeSession.module;
import static fr.welmevio.connectedpool.home.HomeSession.nextStarted;
import static fr.welmevio.connectedpool.home.HomeSession.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.MyProFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.cloud.CloudStandIn;

/** Contacting the pool's professional and reading the documents he shares. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeSession.TALL_SCREEN)
public class MyProTest {
    private CloudStandIn cloud;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        HomeSession.reset();
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        // The address fields are expected on screen joined as street, then postal code and city,
        // and the clicks below look the item up by that exact text.
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool")
                .put("modules", members(cloud.addModule(userId, module("10000001", "Gateway"))))
                .put("professional", new JSONObject().put("company", "Blue Pools").put("firstName", "Jo").put("lastName", "Smith")
                        .put("phoneNumber", "0400000000").put("email", "jo@pro.example").put("website", "pro.example")
                        .put("addressLine1", "3 Main Street").put("postalCode", "69000").put("city", "Lyon"))
                .put("documents", new JSONObject().put("maintenance", new JSONArray()
                        .put(new JSONObject().put("type", "professional").put("url", "https://docs.example/care.pdf"))))
                .put("message", "Pool opening on Monday").put("messageCreatedAt", "2024-06-01T10:00:00.000Z"));
        // Sign-in happens in setup, so the test starts on the home screen with the pool loading.
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stopCloud() {
        path.close();
        cloud.close();
        HomeSession.close();
    }

    @Test
    public void theProfessionalsContactsAndDocumentsOpenInTheMatchingApps() throws Exception {
        MainActivity home = path.home;
        // The My Pro tab is waited on because it becomes visible only after the pool's data has
        // arrived; tapping it earlier would fail.
        waitFor(() -> home.bottomNavigationView.getMenu().findItem(R.id.item_myPro).isVisible());
        path.tab(R.id.item_myPro);
        assertTrue(home.fragment instanceof MyProFragment);
        // texts(home) is the failure message, so a failed check prints everything on screen; first
        // and last name appear joined by a space.
        assertTrue(texts(home).toString(), texts(home).containsAll(List.of("Blue Pools", "Jo Smith", "0400000000", "jo@pro.example",
                "3 Main Street, 69000 Lyon", "pro.example", "Pool opening on Monday")));

        click(home, "0400000000");
        Intent dial = nextStarted(home);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes to the dialer, not a call, as a tel: URI with the digits unchanged.
        assertEquals("tel:0400000000", dial.getDataString());

        click(home, "jo@pro.example");
        Intent mail = nextStarted(home);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is passed in EXTRA_EMAIL as a one-element array.
        assertArrayEquals(new String[]{"jo@pro.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(home, "3 Main Street, 69000 Lyon");
        // A geo URI at 0,0 with the address as its query lets the map app search for it by text.
        assertEquals("geo:0,0?q=3 Main Street, 69000 Lyon", nextStarted(home).getData().toString());

        click(home, "pro.example");
        assertEquals("https://pro.example", nextStarted(home).getDataString());

        // The document is listed under its category's label, maintenance, not under its URL.
        click(home, home.getString(R.string.maintenance));
        Intent document = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals("https://docs.example/care.pdf", document.getDataString());
    }
}
