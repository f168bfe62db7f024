package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.install.InstallSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepBatchControllerPairingActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Job 27: confirming the new relay's LED, then pairing the pool's LoRa devices to it in one go. */
@RunWith(RobolectricTestRunner.class)
public class RelayBatchPairingTest {
    private CloudStandIn cloud;
    private ControllerStandIn relay;
    private ControllerStandIn poolController;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        poolController = new ControllerStandIn(21, InstallSupport.serial(21, 2), "LRPC", 3, 2);
        poolController.parentSerialNumber = InstallSupport.serial(16, 9);
        String controllerId = cloud.addModule(userId, InstallSupport.module(poolController.serialNumber, "Pool timer"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", controllerId))));
        InstallSupport.signIn("owner@example.com", "secret1");
        relay = new ControllerStandIn(16, InstallSupport.serial(16, 1), "LRMB", 0, 0);
    }

    @After
    public void stop() {
        InstallSupport.disconnect();
        cloud.close();
    }

    private static ArrayList<FeatureStep> poolStep() {
        return new ArrayList<>(Collections.singletonList(FeatureStep.pool));
    }

    /** The hub once the new relay is connected to the network: the relay is in the pool. */
    private StartSetupActivity hubForTheNewRelay() {
        Product product = InstallSupport.nearbyProduct(relay, "AA:BB:CC:DD:EE:16");
        App.getInstance().getCurrentConnectedPool().addDevice(product);
        Intent intent = new Intent(App.getInstance(), StartSetupActivity.class).putExtra("deviceSerialNumber", relay.serialNumber)
                .putExtra("fromInstallation", true).putExtra("featureSteps", poolStep());
        StartSetupActivity hub = Robolectric.buildActivity(StartSetupActivity.class, intent).setup().get();
        settle();
        return hub;
    }

    private static void next(View root) {
        root.findViewById(R.id.button).performClick();
        settle();
    }

    private static boolean shows(View root, String text) {
        return visibleTexts(root).contains(text);
    }

    @Test
    public void afterTheGreenLedThePoolTimerIsPairedToTheRelayAndTheSetupGoesOn() throws Exception {
        StartSetupActivity hub = hubForTheNewRelay();
        assertTrue(shows(hub.getWindow().getDecorView(), hub.getString(R.string.checkThatTheLEDTurnsGreen)));
        next(hub.getWindow().getDecorView());
        Intent opened = shadowOf(hub).getNextStartedActivity();
        assertEquals(StepByStepBatchControllerPairingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(relay.serialNumber, opened.getStringExtra("deviceSerialNumber"));

        // The pool timer is within Bluetooth reach of the phone.
        DataManager.getInstance().getDevice(poolController.serialNumber).communicationData.setBluetoothDevice(InstallSupport.inRange(poolController, "AA:BB:CC:DD:EE:21"));
        StepByStepBatchControllerPairingActivity pairing = Robolectric.buildActivity(StepByStepBatchControllerPairingActivity.class, opened).setup().get();
        settle();
        View root = pairing.getWindow().getDecorView();
        assertTrue(shows(root, pairing.getString(R.string.devicesPairingDescription)));
        next(root);
        assertTrue(shows(root, pairing.getString(R.string.keepYourDeviceCloseToThePoolCommand)));
        assertTrue(root.findViewById(R.id.button).isEnabled());

        next(root);
        waitFor(() -> {
            settle();
            return shows(root, pairing.getString(R.string.congratulationsPairingSucceeded));
        });
        assertEquals(relay.serialNumber, poolController.parentSerialNumber);

        next(root);
        assertTrue(shows(root, pairing.getString(R.string.congratulationsSetupIsNowComplete)));
        next(root);
        Intent back = shadowOf(pairing).getNextStartedActivity();
        assertEquals(StartSetupActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("batchPairingDone", false));

        // The relay's setup ends without asking about the LED again.
        StartSetupActivity end = Robolectric.buildActivity(StartSetupActivity.class, back).setup().get();
        settle();
        assertTrue(shows(end.getWindow().getDecorView(), end.getString(R.string.congratulations)));
    }

    @Test
    public void aDeviceOutOfBluetoothReachCannotBePairedUntilItIsSeen() throws Exception {
        App.getInstance().getCurrentConnectedPool().addDevice(InstallSupport.nearbyProduct(relay, "AA:BB:CC:DD:EE:16"));
        Intent intent = new Intent(App.getInstance(), StepByStepBatchControllerPairingActivity.class).putExtra("deviceSerialNumber", relay.serialNumber)
                .putExtra("fromInstallation", true).putExtra("featureSteps", poolStep());
        StepByStepBatchControllerPairingActivity pairing = Robolectric.buildActivity(StepByStepBatchControllerPairingActivity.class, intent).setup().get();
        settle();
        View root = pairing.getWindow().getDecorView();
        next(root);
        assertTrue(shows(root, pairing.getString(R.string.keepYourDeviceCloseToThePoolCommand)));
        assertFalse(root.findViewById(R.id.button).isEnabled());

        // Put in install mode next to the phone, it is seen by the Bluetooth scan.
        poolController.installMode = true;
        InstallSupport.advertise(poolController, InstallSupport.inRange(poolController, "AA:BB:CC:DD:EE:21"));
        waitFor(() -> root.findViewById(R.id.button).isEnabled());
        next(root);
        waitFor(() -> {
            settle();
            return shows(root, pairing.getString(R.string.congratulationsPairingSucceeded));
        });
        assertEquals(relay.serialNumber, poolController.parentSerialNumber);
    }
}
