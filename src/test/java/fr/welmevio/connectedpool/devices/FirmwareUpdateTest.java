package fr.welmevio.connectedpool.devices;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.AvailableDeviceFirmwareUpdatesActivity;
import fr.welmevio.connectedpool.activities.BleDfuActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.com.ble.DfuService;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.ble.ControllerStandIn;

/** Jobs 43 and 44: firmware updates over Bluetooth and the list of devices that have one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FirmwareUpdateTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private static final String CONTROLLER = "1500000000000003";
    private static final String ADDRESS = "AA:BB:CC:DD:EE:02";
    private Account account;

    @Before
    public void setUp() throws Exception {
        account = new Account();
    }

    @After
    public void tearDown() {
        account.close();
    }

    private ControllerInformationActivity clickSoftwareUpdate(String reportedVersion) throws Exception {
        account.module(GATEWAY, "Relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.2.0"));
        account.signIn();
        ControllerStandIn sensor = new ControllerStandIn(148, SENSOR, "Pool sensor", 0, 3);
        sensor.software = reportedVersion;
        sensor.bleAddress = ADDRESS;
        Account.linkOverBle(Account.product(SENSOR), sensor, ADDRESS);

        ControllerInformationActivity screen = DeviceCardTest.open(SENSOR);
        Rows.waitForText(screen, screen.getString(R.string.softwareUpdate));
        Rows.click(screen, screen.getString(R.string.softwareUpdate));
        return screen;
    }

    @Test
    public void softwareUpdateReadsTheDeviceThenStartsTheTransferOfTheBundledFirmware() throws Exception {
        ControllerInformationActivity screen = clickSoftwareUpdate("6.2.0");
        String offer = screen.getString(R.string.ui_updateAvailableForX, Product.getDisplayName(148)) + "\n6.3.1";
        Rows.waitForDialog(offer);
        Rows.await(() -> account.cloud.lastRequest(5) != null);
        assertEquals("6.2.0", account.cloud.lastRequest(5).body.getJSONObject("module").getString("softwareVersion"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rows.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent dfu = shadowOf(screen).getNextStartedActivity();
        assertEquals(BleDfuActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals(SENSOR, dfu.getStringExtra("deviceSerialNumber"));

        BleDfuActivity update = Robolectric.buildActivity(BleDfuActivity.class, dfu).setup().get();
        Rows.await(() -> shadowOf(App.getInstance()).peekNextStartedService() != null);
        Intent service = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertEquals(Uri.parse("android.resource://" + App.getInstance().getPackageName() + "/raw/lrmas"),
                service.getParcelableExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI"));
        assertTrue(visibleTexts(update.getWindow().getDecorView()).contains("Pool sensor"));
    }

    @Test
    public void aDeviceAlreadyOnTheBundledVersionIsToldUpToDate() throws Exception {
        ControllerInformationActivity screen = clickSoftwareUpdate("6.3.1");
        String upToDate = screen.getString(R.string.ui_xIsUpToDate, Product.getDisplayName(148), "6.3.1");
        Rows.waitForDialog(upToDate);
        Rows.await(() -> account.cloud.lastRequest(5) != null);
        assertEquals("6.3.1", account.cloud.lastRequest(5).body.getJSONObject("module").getString("softwareVersion"));
    }

    @Test
    public void theSettingsUpdatesRowListsTheDevicesToUpdate() throws Exception {
        account.module(GATEWAY, "Relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.2.0"));
        account.module(CONTROLLER, "Filtration", true, new JSONObject().put("softwareVersion", "6.0.0"));
        account.signIn();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Rows.await(() -> main.connectedPool != null);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_settings);
        String updates = main.getString(R.string.updatesAvailable);
        Rows.waitForText(main, updates);
        while (shadowOf(main).getNextStartedActivity() != null) { }
        Rows.click(main, updates);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AvailableDeviceFirmwareUpdatesActivity.class.getName(), opened.getComponent().getClassName());

        AvailableDeviceFirmwareUpdatesActivity list = Robolectric.buildActivity(AvailableDeviceFirmwareUpdatesActivity.class, opened).setup().get();
        Rows.waitForText(list, "Pool sensor");
        List<String> texts = visibleTexts(list.getWindow().getDecorView());
        // the sensor is listed with the bundled version; the controller still on the factory version needs a check first
        assertTrue(texts.toString(), texts.indexOf(list.getString(R.string.availableDeviceFirmwareUpdates)) < texts.indexOf("Pool sensor"));
        assertEquals("6.3.1", texts.get(texts.indexOf("Pool sensor") + 1));
        assertTrue(texts.toString(), texts.indexOf(list.getString(R.string.verificationRequired)) < texts.indexOf("Filtration"));
        assertTrue(texts.toString(), !texts.contains("Relay"));
    }

}
