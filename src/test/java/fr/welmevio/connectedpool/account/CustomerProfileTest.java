/*
 * Shows that a professional working on a customer's pool reads that customer's profile but cannot
 * change it. Before the test, a professional and an owner are created in the test cloud and linked
 * as professional and customer. The multi-device-group feature is switched on through a system
 * property. The professional then signs in, picks the pool from the group list and comes back to
 * the home screen. The test opens the account entry of the settings tab and checks that the
 * profile screen is read-only and filled with the customer's details, while the signed-in user is
 * still the professional.
 */
package fr.welmevio.connectedpool.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.AvailableDeviceGroupsActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** A professional working on a customer's pool reads that customer's profile, without changing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CustomerProfileTest {
    /**
     * The system property that sets the app's available features; it is cleared after each test so
     * it does not reach later ones.
     */
    private static final String FEATURES = "connectedpool.core_available_features";
    private CloudStandIn cloud;
    private String customerId;
    private FromStart path;

    @Before
    public void workOnACustomersPool() throws Exception {
        // Set before sign-in, so the app offers the group list once the professional is signed in.
        System.setProperty(FEATURES, App.Feature.usesMultiDeviceGroup.name());
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String proId = cloud.addUser("pro@example.com", "secret1", new JSONObject().put("firstName", "Paul").put("lastName", "Pro")
                .put("userGroups", new JSONArray().put(new JSONObject().put("code", "professional"))));
        // The customer's id is kept to compare with the owner of the pool that gets picked.
        customerId = AccountScreens.addOwner(cloud, new JSONObject().put("firstName", "Ann").put("lastName", "Diver").put("city", "Lyon"));
        // The link that lets the professional see the customer's pool at all.
        cloud.addCustomer(proId, customerId);

        // The professional signs in and picks his customer's pool (its owner not known yet) among those he works on.
        path = FromStart.signInOnly("pro@example.com", "secret1");
        // The group list opens over the home screen once the professional is signed in.
        AvailableDeviceGroupsActivity groups = path.nextOver(path.home);
        FromStart.tap(groups, groups.getString(R.string.myPool));
        // Picking the pool closes the list, so the test waits for it to finish before going back
        // home.
        FromStart.waitFor(groups::isFinishing);
        path.backTo(path.home);
        // The home screen loads the picked pool asynchronously; the test reads the current pool
        // only after it is set.
        FromStart.waitFor(() -> path.home.connectedPool != null);
    }

    @After
    public void stopCloud() {
        path.close();
        System.clearProperty(FEATURES);
        cloud.close();
    }

    @Test
    public void theirAccountShowsTheCustomersDetailsLocked() throws Exception {
        // The current pool belongs to the customer, not to the signed-in professional.
        assertEquals(customerId, App.getInstance().getCurrentConnectedPool().getOwnerIdentifier());
        path.tab(R.id.item_settings);
        FromStart.tap(path.home, path.home.getString(R.string.hisAccount));
        PersonalActivity screen = path.next();
        // The default is false, so the screen must be opened with readOnly set to true for this to
        // pass.
        assertTrue(screen.getIntent().getBooleanExtra("readOnly", false));

        assertEquals("Ann", ((EditText) screen.findViewById(R.id.register_form_first_name)).getText().toString());
        assertEquals("Diver", ((EditText) screen.findViewById(R.id.register_form_last_name)).getText().toString());
        assertEquals(AccountScreens.EMAIL, ((EditText) screen.findViewById(R.id.register_form_email)).getText().toString());
        // The wrapper of the field is disabled, not only the text field inside it.
        assertFalse(screen.findViewById(R.id.register_form_first_name_wrapper).isEnabled());
        // The save and delete buttons are hidden rather than disabled.
        assertEquals(View.GONE, screen.findViewById(R.id.validate_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.delete_account).getVisibility());
        // The signed-in professional stays himself
        assertEquals("Paul", App.getInstance().getUserJSON().getString("firstName"));
    }
}
