/*
 * Checks firmware updates started from a sensor's card, and the settings' list of devices that
 * have an update. clickSoftwareUpdate seeds a relay and a sensor whose cloud record says 6.2.0,
 * opens the card with the sensor advertising the given version, and taps the software update row.
 * The card then reports the version read from the sensor to the cloud. Next it either offers the
 * bundled 6.3.1 or says the sensor is up to date. Accepting the offer opens the update screen over
 * the card, and that screen starts DfuService with the sensor's Bluetooth address and the bundled
 * firmware resource. The last test reads the updates list with no device nearby.
 */
package fr.welmevio.connectedpool.devices;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.AvailableDeviceFirmwareUpdatesActivity;
import fr.welmevio.connectedpool.activities.BleDfuActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.com.ble.DfuService;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.ble.ControllerStandIn;

/** Firmware updates over Bluetooth from a device's card, and the settings' list of devices that have one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FirmwareUpdateTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private static final String CONTROLLER = "1500000000000003";
    /**
     * This address is both the one the sensor is advertised at and the one the update service must
     * be given.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:02";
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

    /** The sensor's card, the sensor near the phone, then its "software update" row. */
    private ControllerInformationActivity clickSoftwareUpdate(String reportedVersion) throws Exception {
        account.module(GATEWAY, "Relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.2.0"));
        path = account.signIn();
        ControllerStandIn sensor = new ControllerStandIn(148, SENSOR, "Pool sensor", 0, 3);
        // The version the sensor reports over Bluetooth can differ from the 6.2.0 seeded on the
        // cloud. The tests use it to steer the card between making the offer and saying the sensor
        // is up to date.
        sensor.software = reportedVersion;

        ControllerInformationActivity screen = Account.cardNear(path, R.string.myAnalyzer, sensor, ADDRESS);
        Rows.waitForText(screen, screen.getString(R.string.softwareUpdate));
        Rows.click(screen, screen.getString(R.string.softwareUpdate));
        return screen;
    }

    @Test
    public void softwareUpdateReadsTheDeviceThenStartsTheTransferOfTheBundledFirmware() throws Exception {
        ControllerInformationActivity screen = clickSoftwareUpdate("6.2.0");
        // The expected text is the localized offer for the product's display name, then a newline,
        // then the bundled version 6.3.1.
        String offer = screen.getString(R.string.ui_updateAvailableForX, Product.getDisplayName(148)) + "\n6.3.1";
        Rows.waitForDialog(offer);
        // The request of kind 5 is awaited before it is read. Its module.softwareVersion must be
        // the version read from the sensor, 6.2.0 here, not the cloud's own record.
        Rows.await(() -> account.cloud.lastRequest(5) != null);
        assertEquals("6.2.0", account.cloud.lastRequest(5).body.getJSONObject("module").getString("softwareVersion"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BleDfuActivity update = path.nextOver(screen);
        assertEquals(SENSOR, update.getIntent().getStringExtra("deviceSerialNumber"));
        // Started services are recorded on the application's shadow; the first one is awaited,
        // then taken.
        Rows.await(() -> shadowOf(App.getInstance()).peekNextStartedService() != null);
        Intent service = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        // The extras are read under the DFU library's own keys for the device address and the
        // firmware file URI.
        assertEquals(ADDRESS, service.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        // The firmware to send is the raw resource lrmas of the app's own package.
        assertEquals(Uri.parse("android.resource://" + App.getInstance().getPackageName() + "/raw/lrmas"),
                service.getParcelableExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI"));
        // The update screen shows the sensor's advertised name.
        assertTrue(visibleTexts(update.getWindow().getDecorView()).contains("Pool sensor"));
    }

    @Test
    public void aDeviceAlreadyOnTheBundledVersionIsToldUpToDate() throws Exception {
        ControllerInformationActivity screen = clickSoftwareUpdate("6.3.1");
        String upToDate = screen.getString(R.string.ui_xIsUpToDate, Product.getDisplayName(148), "6.3.1");
        Rows.waitForDialog(upToDate);
        Rows.await(() -> account.cloud.lastRequest(5) != null);
        // Even with nothing to offer, the version read from the sensor is still reported to the
        // cloud.
        assertEquals("6.3.1", account.cloud.lastRequest(5).body.getJSONObject("module").getString("softwareVersion"));
    }

    @Test
    public void theSettingsUpdatesRowListsTheDevicesToUpdate() throws Exception {
        account.module(GATEWAY, "Relay");
        account.module(SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.2.0"));
        account.module(CONTROLLER, "Filtration", true, new JSONObject().put("softwareVersion", "6.0.0"));
        path = account.signIn();

        FromStart.tap(path.home, path.home.getString(R.string.updatesAvailable));
        AvailableDeviceFirmwareUpdatesActivity list = path.next();
        Rows.waitForText(list, "Pool sensor");
        List<String> texts = visibleTexts(list.getWindow().getDecorView());
        // the sensor is listed with the bundled version; the controller still on the factory version needs a check first
        assertTrue(texts.toString(), texts.indexOf(list.getString(R.string.availableDeviceFirmwareUpdates)) < texts.indexOf("Pool sensor"));
        // The text right after the sensor's name is the version the sensor would get.
        assertEquals("6.3.1", texts.get(texts.indexOf("Pool sensor") + 1));
        assertTrue(texts.toString(), texts.indexOf(list.getString(R.string.verificationRequired)) < texts.indexOf("Filtration"));
        // The relay must not appear anywhere in the list.
        assertTrue(texts.toString(), !texts.contains("Relay"));
    }
}
