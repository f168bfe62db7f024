/*
 * Covers the pool's location form (MapActivity), opened from the pool's settings. Each test signs
 * in to a pool with a relay, opens the form with openMap, fills fields with type and confirms with
 * optionTextView. Results are read from the pool stored on the cloud, from the request the app
 * sent and from the app's current pool. The address sent joins the address, the postal code and
 * city, and the country with ", ", even when a part is empty, and the reopened form splits it back
 * into its fields. Invalid input puts errors on the field wrappers and sends nothing.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MapActivity;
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

/** Setting where the pool is, from its settings (Settings, my pool, location). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LocationMapTest {
    private CloudStandIn cloud;
    private String poolId;
    private FromStart path;
    /**
     * Kept so reopenMap can start the location screen again after the map has been left.
     */
    private Activity settings;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String relayId = cloud.addModule(userId, InstallSupport.module("1000000000000001", "Relay"));
        poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        if (path != null) path.close();
        cloud.close();
    }

    private MapActivity openMap() throws Exception {
        path.tab(R.id.item_settings);
        // path.home is the main view; myPool opens the pool's settings screen.
        FromStart.tap(path.home, path.home.getString(R.string.myPool));
        settings = path.next();
        // The first opening and every later one go through the same tap.
        return reopenMap();
    }

    private MapActivity reopenMap() throws Exception {
        FromStart.tap(settings, settings.getString(R.string.location));
        // nextOver takes the map opened over the settings screen.
        return path.nextOver(settings);
    }

    /**
     * Sets the text directly, without keystrokes, so each field holds exactly the string given.
     */
    private static void type(MapActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void doneSendsTheAddressAndCoordinatesOfThePool() throws Exception {
        MapActivity screen = openMap();
        type(screen, R.id.map_form_address, "12 Rue des Lilas");
        type(screen, R.id.map_form_postal_code_and_city, "33000 Bordeaux");
        type(screen, R.id.map_form_country, "France");
        type(screen, R.id.map_form_latitude, "44.8378");
        type(screen, R.id.map_form_longitude, "-0.5792");
        // optionTextView is the form's Done action.
        screen.findViewById(R.id.optionTextView).performClick();

        // The map finishes only after saving, so the checks below run once that is done.
        waitFor(screen::isFinishing);
        JSONObject pool = cloud.pool(poolId);
        // Three filled parts give "address, postal code and city, country".
        assertEquals("12 Rue des Lilas, 33000 Bordeaux, France", pool.getString("address"));
        assertEquals(44.8378, pool.getDouble("latitude"), 1e-9);
        assertEquals(-0.5792, pool.getDouble("longitude"), 1e-9);
        // The app's current pool gets the new latitude as well, not only the cloud.
        assertEquals(44.8378, App.getInstance().getCurrentConnectedPool().getLatitude(), 1e-9);
    }

    @Test
    public void anAddressWithoutPostalCodeAndCityKeepsTheCountryInItsField() throws Exception {
        MapActivity screen = openMap();
        type(screen, R.id.map_form_address, "12 Rue des Lilas");
        type(screen, R.id.map_form_country, "France");
        type(screen, R.id.map_form_latitude, "44.8378");
        type(screen, R.id.map_form_longitude, "-0.5792");
        screen.findViewById(R.id.optionTextView).performClick();

        waitFor(screen::isFinishing);
        // The empty middle part keeps its place, so the label reads address, then ", , ", then
        // country; the same label is kept on the app's pool.
        assertEquals("12 Rue des Lilas, , France", cloud.pool(poolId).getString("address"));
        assertEquals("12 Rue des Lilas, , France", App.getInstance().getCurrentConnectedPool().getLocationLabel());

        // returnFrom leaves the map and goes back to the settings screen.
        path.returnFrom(screen);
        MapActivity reopened = reopenMap();
        // The reopened form splits the label on its separators, so the empty part stays empty and
        // the country does not slide into the postal code field.
        assertEquals("12 Rue des Lilas", ((EditText) reopened.findViewById(R.id.map_form_address)).getText().toString());
        assertEquals("", ((EditText) reopened.findViewById(R.id.map_form_postal_code_and_city)).getText().toString());
        assertEquals("France", ((EditText) reopened.findViewById(R.id.map_form_country)).getText().toString());
    }

    @Test
    public void aMissingAddressOrACoordinateOutOfRangeIsRefusedWithoutSending() throws Exception {
        MapActivity screen = openMap();
        // A blank address, a latitude above 90 and a longitude that is not a number are all
        // entered at once, so one click must flag each of them.
        type(screen, R.id.map_form_address, " ");
        type(screen, R.id.map_form_latitude, "90.5");
        type(screen, R.id.map_form_longitude, "east");
        screen.findViewById(R.id.optionTextView).performClick();

        // The address is only required to carry some error; both coordinates carry the
        // invalidCoordinate text.
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.map_form_address_wrapper)).getError());
        assertEquals(screen.getString(R.string.invalidCoordinate), String.valueOf(((TextInputLayout) screen.findViewById(R.id.map_form_latitude_wrapper)).getError()));
        assertEquals(screen.getString(R.string.invalidCoordinate), String.valueOf(((TextInputLayout) screen.findViewById(R.id.map_form_longitude_wrapper)).getError()));

        // -180 and 180 are still longitudes; 90 a latitude
        type(screen, R.id.map_form_address, "12 Rue des Lilas");
        // Boundary values: 90 is the highest latitude and -180 the lowest longitude, and both are
        // accepted.
        type(screen, R.id.map_form_latitude, "90");
        type(screen, R.id.map_form_longitude, "-180");
        screen.findViewById(R.id.optionTextView).performClick();
        // The latitude error is cleared as soon as the value is valid.
        assertNull(((TextInputLayout) screen.findViewById(R.id.map_form_latitude_wrapper)).getError());
        waitFor(screen::isFinishing);
        // Exactly one request of that kind means the refused first click sent nothing.
        assertEquals(1, cloud.requests(52).size());
        assertFalse(cloud.pool(poolId).getString("address").isEmpty());
        // The boundary longitude is sent unchanged, as -180.0.
        assertTrue(cloud.lastRequest(52).body.getDouble("longitude") == -180.0);
    }
}
