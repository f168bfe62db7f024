package fr.welmevio.connectedpool.devices;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenEquipmentActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Jobs 40 and 41: the equipment list, reached from the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EquipmentTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private Account account;

    @Before
    public void setUp() throws Exception {
        account = new Account();
    }

    @After
    public void tearDown() {
        account.close();
    }

    @Test
    public void listsThePoolDevicesWithTheirUpdateAlertAndOpensTheOneTapped() throws Exception {
        account.module(GATEWAY, "Relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.2.0"));
        account.signIn();

        ConnectedGardenEquipmentActivity screen = Robolectric.buildActivity(ConnectedGardenEquipmentActivity.class).setup().get();
        Rows.waitForText(screen, screen.getString(R.string.myAnalyzer));
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.myRelay)));
        // the bundled sensor firmware (6.3.1) is newer than 6.2.0
        assertEquals(View.VISIBLE, Rows.row(screen, screen.getString(R.string.myAnalyzer)).findViewById(R.id.alertImageView).getVisibility());

        Rows.click(screen, screen.getString(R.string.myAnalyzer));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ControllerInformationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SENSOR, opened.getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void withoutARelayTheListOffersToAddOneAndAnUpToDateDeviceHasNoAlert() throws Exception {
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.3.1"));
        account.signIn();

        ConnectedGardenEquipmentActivity screen = Robolectric.buildActivity(ConnectedGardenEquipmentActivity.class).setup().get();
        Rows.waitForText(screen, screen.getString(R.string.addARelay));
        assertEquals(View.GONE, Rows.row(screen, screen.getString(R.string.myAnalyzer)).findViewById(R.id.alertImageView).getVisibility());

        Rows.click(screen, screen.getString(R.string.addARelay));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpBlActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Arrays.asList(6, 16, 19), opened.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
    }

    @Test
    public void theSettingsEquipmentRowShowsTheUpdateAlertAndOpensTheEquipmentList() throws Exception {
        account.module(GATEWAY, "Relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.2.0"));
        account.signIn();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_settings);
        String equipment = main.getString(R.string.myEquipment);
        // the row shows the alert once the pool's devices are loaded
        Rows.await(() -> Rows.label(main.getWindow().getDecorView(), equipment) != null
                && ((View) Rows.label(main.getWindow().getDecorView(), equipment).getParent().getParent()).findViewById(R.id.alertImageView).getVisibility() == View.VISIBLE);

        while (shadowOf(main).getNextStartedActivity() != null) { }
        Rows.click(main, equipment);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectedGardenEquipmentActivity.class.getName(), opened.getComponent().getClassName());
    }
}
