package fr.welmevio.connectedpool.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.cloud.CloudStandIn;

/** Job 6: a professional working on a customer's pool reads that customer's profile, without changing it. */
@RunWith(RobolectricTestRunner.class)
public class CustomerProfileTest {
    private static final String FEATURES = "connectedpool.core_available_features";
    private CloudStandIn cloud;
    private ActivityController<MainActivity> main;
    private ActivityController<PersonalActivity> profile;

    @Before
    public void workOnACustomersPool() throws Exception {
        System.setProperty(FEATURES, App.Feature.usesMultiDeviceGroup.name());
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String proId = cloud.addUser("pro@example.com", "secret1", new JSONObject().put("firstName", "Paul").put("lastName", "Pro")
                .put("userGroups", new JSONArray().put(new JSONObject().put("code", "professional"))));
        String customerId = AccountScreens.addOwner(cloud, new JSONObject().put("firstName", "Ann").put("lastName", "Diver").put("city", "Lyon"));
        cloud.addCustomer(proId, customerId);
        AccountScreens.signIn("pro@example.com", "secret1");

        // The customer's pool, chosen as a tap in AvailableDeviceGroupsActivity does
        ConnectedPool customersPool = DataManager.getInstance().getConnectedPoolsList().get(0);
        assertEquals(customerId, customersPool.getOwnerIdentifier());
        App.getInstance().setCurrentUserId(customerId);
        App.getInstance().setCurrentConnectedPool(customersPool);
    }

    @After
    public void stopCloud() {
        AccountScreens.closeScreens(profile, main);
        System.clearProperty(FEATURES);
        cloud.close();
    }

    @Test
    public void theirAccountShowsTheCustomersDetailsLocked() throws Exception {
        main = AccountScreens.openSettings(cloud);
        AccountScreens.clickSettingsRow(main.get(), main.get().getString(R.string.hisAccount));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("readOnly", false));
        profile = Robolectric.buildActivity(PersonalActivity.class, next).setup();
        PersonalActivity screen = profile.get();

        assertEquals("Ann", ((EditText) screen.findViewById(R.id.register_form_first_name)).getText().toString());
        assertEquals("Diver", ((EditText) screen.findViewById(R.id.register_form_last_name)).getText().toString());
        assertEquals(AccountScreens.EMAIL, ((EditText) screen.findViewById(R.id.register_form_email)).getText().toString());
        assertFalse(screen.findViewById(R.id.register_form_first_name_wrapper).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.validate_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.delete_account).getVisibility());
        // The signed-in professional stays himself
        assertEquals("Paul", App.getInstance().getUserJSON().getString("firstName"));
    }
}
