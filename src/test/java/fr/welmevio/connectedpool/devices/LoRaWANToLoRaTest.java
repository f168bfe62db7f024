/*
 * Walks a LoRaWAN sensor through the switch to LoRa from its card. The wizard starts the update
 * screen with the bundled firmware. The sensor then comes back with a new type and serial, the
 * platform swaps the old module for the new one, and the wizard pairs the sensor with the pool's
 * relay. setUp builds the pool on the cloud with both modules, signs in, opens the settings tab,
 * and prepares the advertised sensor as type 55 with the LoRaWAN serial. The test changes that
 * same sensor object to type 148 with the LoRa serial before advertising it again.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BleDfuActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.StepByStepSwitchLoRaWANToLoRaActivity;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;

/** A LoRaWAN sensor gets the LoRa firmware and is paired with the pool's relay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LoRaWANToLoRaTest {
    private static final String GATEWAY = "1000000000000001";
    private static final String LORAWAN_SENSOR = "3700000000000004";
    private static final String LORA_SENSOR = "9400000000000004";
    private Account account;
    /**
     * The LoRaWAN module's cloud id is kept so the end of the test can check that it is gone.
     */
    private String oldId;
    private ControllerStandIn sensor;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        String relayId = account.module(GATEWAY, "Relay");
        oldId = account.module(LORAWAN_SENSOR, "Pool sensor", true, new JSONObject().put("softwareVersion", "6.3.0"));
        // The pool is created directly on the cloud with both module ids. Sign-in then goes
        // through FromStart, and the settings tab is picked by hand.
        account.cloud.addPool(account.userId, new JSONObject().put("name", "Backyard pool")
                .put("modules", new JSONArray().put(new JSONObject().put("id", relayId)).put(new JSONObject().put("id", oldId))));
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_settings);
        sensor = new ControllerStandIn(55, LORAWAN_SENSOR, "Pool sensor", 0, 3);
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        account.close();
    }

    @Test
    public void theSensorIsUpdatedReplacedOnThePlatformAndPairedWithTheRelay() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.myEquipment));
        Activity equipment = path.next();
        FromStart.tap(equipment, equipment.getString(R.string.myAnalyzer));
        Activity away = path.next();
        // the card starts the app's scan, which finds the sensor once the user stands by it; opened
        // again, the card reaches the sensor over Bluetooth
        FromStart.advertise(sensor, "AA:BB:CC:DD:EE:04");
        // The first card is finished rather than backed out of, which leaves the equipment list on
        // top to be tapped again.
        away.finish();
        FromStart.tap(equipment, equipment.getString(R.string.myAnalyzer));
        ControllerInformationActivity card = path.next();
        assertEquals(LORAWAN_SENSOR, card.getIntent().getStringExtra("deviceSerialNumber"));
        FromStart.tap(card, card.getString(R.string.pairWithARelay));
        StepByStepSwitchLoRaWANToLoRaActivity screen = path.next();

        // The wizard is clicked through next, yes, then connect, which launches the update screen
        // for a result.
        Rows.click(screen, screen.getString(R.string.next));
        Rows.click(screen, screen.getString(R.string.yes));
        Rows.click(screen, screen.getString(R.string.connect));
        // The update screen is started for a result, so its intent is taken from the
        // started-for-result queue, and a result is fed back for it below.
        Intent dfu = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BleDfuActivity.class.getName(), dfu.getComponent().getClassName());
        // The wizard hands the firmware over as a firmwareUri extra, and it is the same raw lrmas
        // resource the card's own update uses.
        assertEquals(Uri.parse("android.resource://" + App.getInstance().getPackageName() + "/raw/lrmas"), dfu.getParcelableExtra("firmwareUri"));
        // The firmware transfer itself is the Nordic library's (not run here): the update screen reports success.
        shadowOf(screen).receiveResult(dfu, Activity.RESULT_OK, null);

        // the platform replaces the LoRaWAN module by the LoRa one
        Rows.await(() -> Account.product(LORA_SENSOR) != null);
        // restarted on its LoRa firmware, the sensor advertises as the LoRa model
        sensor.type = 148;
        // Both fields are changed on the same object before it is advertised again at the same
        // address.
        sensor.serialNumber = LORA_SENSOR;
        FromStart.advertise(sensor, "AA:BB:CC:DD:EE:04");
        // Waiting for a Bluetooth device on the new product shows the app has matched the
        // advertised sensor to it. The pairing step comes after that.
        Rows.await(() -> Account.product(LORA_SENSOR) != null && Account.product(LORA_SENSOR).communicationData.getBluetoothDevice() != null);
        Rows.click(screen, screen.getString(R.string.next));
        Rows.click(screen, screen.getString(R.string.done));
        // The sensor object now names the relay as its parent, which is how the pairing is
        // observed.
        assertEquals(GATEWAY, sensor.parentSerialNumber);

        // The wizard ends with RESULT_OK and hands back the new serial in deviceSerialNumber.
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(LORA_SENSOR, result.getStringExtra("deviceSerialNumber"));
        assertNull(account.cloud.module(oldId));
        assertNotNull(account.cloud.moduleBySerial(LORA_SENSOR));
        // The local product carries type 148, taken from the sensor's advertised data.
        assertEquals(148, Account.product(LORA_SENSOR).manufacturerData.getType());
    }
}
