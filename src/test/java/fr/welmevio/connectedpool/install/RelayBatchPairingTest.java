/*
 * Drives the app from sign-in through the install hub to add a relay, then checks the step that
 * pairs the pool's existing devices to it in one batch. start builds one account whose only pool
 * holds a pool timer already attached to another parent, plus a relay in install mode.
 * hubForTheNewRelay walks Settings, the hub, the nearby Bluetooth pick and a skipped Wi-Fi step,
 * and pairing carries on past the LED prompt to the pairing screen. Both tests share that route
 * and differ only in whether the pool timer advertises before the scan or only later, on the
 * pairing screen.
 */
package fr.welmevio.connectedpool.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepBatchControllerPairingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/**
 * Confirming the new relay's LED, then pairing the pool's LoRa devices to it in one go. The
 * owner of a pool timer adds a relay: Settings, my equipment, add an equipment, yes to the relay,
 * the relay found nearby, its Wi-Fi left for later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RelayBatchPairingTest {
    private CloudStandIn cloud;
    private ControllerStandIn relay;
    private ControllerStandIn poolController;
    private FromStart path;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        poolController = new ControllerStandIn(21, InstallSupport.serial(21, 2), "LRPC", 3, 2);
        // The timer starts with a parent serial from the same family as the relay but another
        // number, serial(16, 9) against the relay's serial(16, 1), so a later equality with the
        // relay's serial shows the pairing rewrote it.
        poolController.parentSerialNumber = InstallSupport.serial(16, 9);
        String controllerId = cloud.addModule(userId, InstallSupport.module(poolController.serialNumber, "Pool timer"));
        // The module id returned by addModule goes into this pool's modules array, which links the
        // timer to the owner's pool.
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", controllerId))));
        relay = new ControllerStandIn(16, InstallSupport.serial(16, 1), "LRMB", 0, 0);
        // The relay is in install mode from the start; the pool timer is not, and the second test
        // sets it only when it wants the timer seen.
        relay.installMode = true;
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        // path stays null if start threw before sign-in, so it is closed only when set.
        if (path != null) path.close();
        cloud.close();
    }

    /** The hub once the new relay is set up; the pool timer near the phone or not. */
    private StartSetupActivity hubForTheNewRelay(boolean poolTimerInReach) throws Exception {
        path.tab(R.id.item_settings);
        StartSetupActivity hub = path.installHub();
        FromStart.tap(hub, hub.getString(R.string.yes));
        HelpBlActivity help = path.nextOver(hub);
        // Both devices advertise before the nearby pick, so they are already on air when the scan
        // runs; with poolTimerInReach false only the relay is heard.
        if (poolTimerInReach) FromStart.advertise(poolController, "AA:BB:CC:DD:EE:21");
        FromStart.advertise(relay, "AA:BB:CC:DD:EE:16");
        FromStart.pickNearby(help);
        Activity wifi = path.nextOver(help);
        // The relay's Wi-Fi step is skipped with Ignore; the hub that follows must carry the
        // relay's serial in deviceSerialNumber, which the assertion checks.
        FromStart.tap(wifi, wifi.getString(R.string.ignore));
        StartSetupActivity relayHub = path.next();
        assertEquals(relay.serialNumber, relayHub.getIntent().getStringExtra("deviceSerialNumber"));
        return relayHub;
    }

    /**
     * Taps the screen's main button, then calls FromStart.idle before returning, so the caller's
     * next check sees the result of the tap.
     */
    private static void next(Activity screen) {
        screen.findViewById(R.id.button).performClick();
        FromStart.idle();
    }

    /** The pairing screen the hub opens once the user has seen the relay's LED turn green. */
    private StepByStepBatchControllerPairingActivity pairing(StartSetupActivity hub) throws Exception {
        // The hub must first show the green-LED prompt; one tap confirms it and opens the pairing
        // screen for the same relay serial. Two more waits cover the pairing description and the
        // keep-close instruction, with one tap between them.
        FromStart.waitFor(() -> FromStart.shows(hub, hub.getString(R.string.checkThatTheLEDTurnsGreen)));
        next(hub);
        StepByStepBatchControllerPairingActivity pairing = path.nextOver(hub);
        assertEquals(relay.serialNumber, pairing.getIntent().getStringExtra("deviceSerialNumber"));
        FromStart.waitFor(() -> FromStart.shows(pairing, pairing.getString(R.string.devicesPairingDescription)));
        next(pairing);
        FromStart.waitFor(() -> FromStart.shows(pairing, pairing.getString(R.string.keepYourDeviceCloseToThePoolCommand)));
        return pairing;
    }

    @Test
    public void afterTheGreenLedThePoolTimerIsPairedToTheRelayAndTheSetupGoesOn() throws Exception {
        StepByStepBatchControllerPairingActivity pairing = pairing(hubForTheNewRelay(true));
        View button = pairing.findViewById(R.id.button);
        // The timer advertised during the nearby scan, so the pairing button is enabled at once.
        assertTrue(button.isEnabled());

        next(pairing);
        FromStart.waitFor(() -> FromStart.shows(pairing, pairing.getString(R.string.congratulationsPairingSucceeded)));
        // The timer's parent serial, serial(16, 9) before, now equals the relay's serial(16, 1).
        assertEquals(relay.serialNumber, poolController.parentSerialNumber);

        next(pairing);
        FromStart.waitFor(() -> FromStart.shows(pairing, pairing.getString(R.string.congratulationsSetupIsNowComplete)));
        next(pairing);
        // The last tap leaves the pairing screen for a hub whose intent carries batchPairingDone
        // set to true.
        StartSetupActivity end = path.nextOver(pairing);
        assertTrue(end.getIntent().getBooleanExtra("batchPairingDone", false));

        // The relay's setup ends without asking about the LED again.
        FromStart.waitFor(() -> FromStart.shows(end, end.getString(R.string.congratulations)));
    }

    @Test
    public void aDeviceOutOfBluetoothReachCannotBePairedUntilItIsSeen() throws Exception {
        StepByStepBatchControllerPairingActivity pairing = pairing(hubForTheNewRelay(false));
        View button = pairing.findViewById(R.id.button);
        // Here the timer was not heard during the scan, so the pairing button starts disabled.
        assertFalse(button.isEnabled());

        // Put in install mode next to the phone, it is seen by the Bluetooth scan.
        poolController.installMode = true;
        FromStart.advertise(poolController, "AA:BB:CC:DD:EE:21");
        // The button turns enabled once this advertisement is seen, and pairing then ends as in
        // the first test.
        FromStart.waitFor(button::isEnabled);
        next(pairing);
        FromStart.waitFor(() -> FromStart.shows(pairing, pairing.getString(R.string.congratulationsPairingSucceeded)));
        assertEquals(relay.serialNumber, poolController.parentSerialNumber);
    }
}
