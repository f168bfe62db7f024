/*
 * Checks the maintenance screens an installer reaches from the settings. The hub lists devices
 * advertised nearby and opens a sensor's maintenance screen, from which a factory reset or a
 * reading of the probes is run. The account carries a maintenance user group and owns only the
 * relay, so the sensor reaches these screens only through its advertisement. Each test adjusts the
 * advertised sensor first, setting its version, parent, pre-feed delay or raw input.
 * openSensorMaintenance then advertises it and taps it in the hub.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInputsValueReadingActivity;
import fr.welmevio.connectedpool.activities.ControllerMaintenanceActivity;
import fr.welmevio.connectedpool.activities.MaintenanceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;

/**
 * An installer's maintenance of the devices near him, from the maintenance row that
 * the settings show to users with maintenance rights.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MaintenanceTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String SENSOR = "9400000000000002";
    private Account account;
    private ControllerStandIn sensor;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        // an installer: the sensor he maintains is not one of his own modules
        account = new Account(new JSONObject().put("userGroups", new JSONArray().put(new JSONObject().put("code", "bluetooth-module-maintenance"))));
        account.module(GATEWAY, "Relay");
        path = account.signIn();
        sensor = new ControllerStandIn(148, SENSOR, "Pool sensor", 0, 3);
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        account.close();
    }

    /** Settings, maintenance, then the sensor in the hub's list of devices nearby. */
    private ControllerMaintenanceActivity openSensorMaintenance() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.maintenance));
        MaintenanceActivity hub = path.next();
        // The sensor is advertised once the hub is open, so the hub's list can pick it up, and it
        // is then tapped by its advertised name.
        FromStart.advertise(sensor, "AA:BB:CC:DD:EE:02");
        FromStart.tap(hub, "Pool sensor");
        ControllerMaintenanceActivity screen = path.nextOver(hub);
        assertEquals(SENSOR, screen.getIntent().getStringExtra("deviceSerialNumber"));
        return screen;
    }

    @Test
    public void theMaintenanceHubListsNearbyDevicesAndOpensTheOneReadOverBluetooth() throws Exception {
        sensor.software = "6.3.1";
        ControllerMaintenanceActivity screen = openSensorMaintenance();
        // the sensor is not paired with a relay yet: no remote access
        for (int text : new int[]{R.string.calibrate, R.string.noRelay, R.string.sensorsReading, R.string.softwareUpdate, R.string.factoryReset})
            Rows.waitForText(screen, screen.getString(text));
        // The default name comes from the product the app built from the advertisement, since the
        // account has no module for the sensor.
        Rows.waitForText(screen, Account.product(SENSOR).getDefaultName());
        // The version shown is the one the sensor reported, kept in the product's manufacturer
        // data.
        assertEquals("6.3.1", Account.product(SENSOR).manufacturerData.getVSoftString());
    }

    @Test
    public void aFactoryResetErasesTheSensorThenClosesTheScreen() throws Exception {
        sensor.parentSerialNumber = GATEWAY;
        ControllerMaintenanceActivity screen = openSensorMaintenance();
        Rows.click(screen, screen.getString(R.string.factoryReset));
        // The first popup asks for confirmation, and its positive answer starts the reset.
        Rows.answer(DialogInterface.BUTTON_POSITIVE);
        // the screen confirms with a popup to close
        Rows.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        // The closing popup is a framework AlertDialog, not the appcompat one, and it is awaited
        // until it shows with its positive button visible. By then the sensor's name and parent
        // must both be empty.
        assertEquals("", sensor.name);
        assertEquals("", sensor.parentSerialNumber);
        Rows.answer(DialogInterface.BUTTON_POSITIVE);
        Rows.await(screen::isFinishing);
    }

    @Test
    public void sensorValuesAreReadOnceTheProbesArePreFed() throws Exception {
        // The pre-feed delay is set to 2, and the first input's raw value of 2150 is expected to
        // show as 21.50 °C.
        sensor.sensorPreFeedDelay = 2;
        sensor.inputs[0].rawValue = 2150;
        ControllerMaintenanceActivity maintenance = openSensorMaintenance();
        FromStart.tap(maintenance, maintenance.getString(R.string.sensorsReading));
        ControllerInputsValueReadingActivity screen = path.nextOver(maintenance);

        String temperature = screen.getString(R.string.compactWaterTemperature);
        // a probe can only be read once pre-fed
        Rows.waitForText(screen, temperature);
        // Before the pre-feed the temperature label is present but disabled.
        assertTrue(!Rows.label(screen.getWindow().getDecorView(), temperature).isEnabled());
        Rows.click(screen, screen.getString(R.string.startPrefeed));
        // the probes are pre-fed one after the other
        Rows.await(() -> java.util.Arrays.stream(sensor.inputs).allMatch(input -> input.preFeeding));
        // All inputs must be pre-feeding on the sensor before time is advanced and the temperature
        // label becomes enabled.
        Rows.waitAdvancing(() -> Rows.label(screen.getWindow().getDecorView(), temperature) != null
                && Rows.label(screen.getWindow().getDecorView(), temperature).isEnabled());

        Rows.click(screen, temperature);
        // The value appears in bigValueTextView after the temperature label is tapped. The pattern
        // accepts either unit: 21.5 °C, or 21.5 × 9 / 5 + 32 = 70.7 °F.
        TextView value = screen.findViewById(R.id.bigValueTextView);
        // 21.50 °C, shown in the unit of the phone's locale
        Rows.await(() -> value.getText().toString().matches("21\\.5°C|70\\.7°F"));
    }
}
