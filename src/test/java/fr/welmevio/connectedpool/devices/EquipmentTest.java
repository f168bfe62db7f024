/*
 * Checks the equipment list opened from the settings' equipment row. It lists the relay and the
 * sensor, shows an alert icon on a sensor whose firmware is older than the bundled one, and opens
 * the card of the device tapped. Without a relay in the account the list offers to add one, and
 * that row opens the help screen with a list of device types. Each test seeds its own modules
 * before signing in, so path stays null if seeding fails, and tearDown checks for that.
 */
package fr.welmevio.connectedpool.devices;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenEquipmentActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The equipment list, reached from the settings' equipment row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EquipmentTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private Account account;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        account.close();
    }

    @Test
    public void listsThePoolDevicesWithTheirUpdateAlertAndOpensTheOneTapped() throws Exception {
        account.module(GATEWAY, "Relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.2.0"));
        path = account.signIn();
        // the settings' equipment row shows the alert once the pool's devices are loaded
        String equipment = path.home.getString(R.string.myEquipment);
        // The label is null until its row exists, so it is checked first. The alert icon is then
        // looked up two parents above the label, in the row that holds both.
        Rows.await(() -> Rows.label(path.home.getWindow().getDecorView(), equipment) != null
                && ((View) Rows.label(path.home.getWindow().getDecorView(), equipment).getParent().getParent()).findViewById(R.id.alertImageView).getVisibility() == View.VISIBLE);

        FromStart.tap(path.home, equipment);
        ConnectedGardenEquipmentActivity screen = path.next();
        Rows.waitForText(screen, screen.getString(R.string.myAnalyzer));
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.myRelay)));
        // the bundled sensor firmware (6.3.1) is newer than 6.2.0
        assertEquals(View.VISIBLE, Rows.row(screen, screen.getString(R.string.myAnalyzer)).findViewById(R.id.alertImageView).getVisibility());

        // The sensor's row is tapped by its label text, just as the user would tap it.
        FromStart.tap(screen, screen.getString(R.string.myAnalyzer));
        Activity opened = path.next();
        assertTrue(opened instanceof ControllerInformationActivity);
        // The card gets the tapped device through its serial in the deviceSerialNumber extra.
        assertEquals(SENSOR, opened.getIntent().getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void withoutARelayTheListOffersToAddOneAndAnUpToDateDeviceHasNoAlert() throws Exception {
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.3.1"));
        path = account.signIn();

        FromStart.tap(path.home, path.home.getString(R.string.myEquipment));
        ConnectedGardenEquipmentActivity screen = path.next();
        Rows.waitForText(screen, screen.getString(R.string.addARelay));
        // At 6.3.1 the sensor already matches the bundled version, so its alert icon is GONE, not
        // merely INVISIBLE.
        assertEquals(View.GONE, Rows.row(screen, screen.getString(R.string.myAnalyzer)).findViewById(R.id.alertImageView).getVisibility());

        FromStart.tap(screen, screen.getString(R.string.addARelay));
        Activity opened = path.next();
        assertTrue(opened instanceof HelpBlActivity);
        // The help screen gets the device types as an integer list extra. The exact list 6, 16, 19
        // is asserted, including its order.
        assertEquals(Arrays.asList(6, 16, 19), opened.getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
    }
}
