/*
 * Robolectric tests that drive the app from sign-in to the nearby-device screen, using a
 * CloudStandIn server and a ControllerStandIn that advertises over Bluetooth. start creates the
 * user and an install-mode controller before each test. Each test then adds a pool, signs in
 * through FromStart, opens the pool timer category from the install hub and taps the advertised
 * controller. It then checks which screen or dialog follows. The fields are shared by the helpers
 * and set anew for each test, and stop closes the navigation path before the cloud server.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepControllerSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Finding a nearby device over Bluetooth and starting its setup, from the install hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NearbyDeviceSetupTest {
    /**
     * Bluetooth address under which pickAdvertisedController has the controller advertise, in both
     * tests.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:21";

    private CloudStandIn cloud;
    private String userId;
    private ControllerStandIn controller;
    private FromStart path;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
        // The controller's serial comes from InstallSupport.serial(21, 1). The first test compares
        // it with the intent extra and the pool's controller product.
        controller = new ControllerStandIn(21, InstallSupport.serial(21, 1), "LRPC", 3, 2);
        controller.installMode = true;
    }

    @After
    public void stop() {
        // path stays null when a test fails before signing in, so it is only closed if it was
        // opened; the cloud server is closed in every case.
        if (path != null) path.close();
        cloud.close();
    }

    /** The hub's pool timer category: the nearby-device screen looking for pool timers. */
    private HelpBlActivity lookForPoolTimers(StartSetupActivity hub) throws Exception {
        FromStart.tap(hub, Product.ProductCategory.lrpc.getDisplayName());
        // Returns the activity that the category tap started from the hub.
        return path.nextOver(hub);
    }

    /** The controller advertises; once the list shows it, the user taps it. */
    private void pickAdvertisedController(HelpBlActivity screen) throws Exception {
        FromStart.advertise(controller, ADDRESS);
        ListView list = screen.findViewById(R.id.helpListView);
        // The scan result reaches the list asynchronously, so the test polls until a row exists;
        // without the wait getChildAt(0) below could return null.
        FromStart.waitFor(() -> list.getChildCount() > 0);
        // The row must show both the advertised name and the category's display name before it is
        // tapped; row 0 is clicked because only this controller advertises.
        assertTrue(visibleTexts(list).containsAll(Arrays.asList("LRPC", Product.ProductCategory.lrpc.getDisplayName())));
        list.getChildAt(0).performClick();
    }

    @Test
    public void theControllerChosenInTheListIsReadThenItsGuidedSetupOpens() throws Exception {
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        // A pool without modules: the main view opens the install hub; no relay.
        path = FromStart.signIn("owner@example.com", "secret1");
        StartSetupActivity hub = path.next();
        // Answers "no" to the hub's opening question before any category is chosen.
        FromStart.tap(hub, hub.getString(R.string.no));
        HelpBlActivity screen = lookForPoolTimers(hub);

        pickAdvertisedController(screen);

        // The guided setup gets the serial as the "deviceSerialNumber" extra. The current pool's
        // controller holds the same serial from its manufacturer data, which shows it was read
        // before the setup opened; the nearby-device screen then finishes.
        Activity next = path.next();
        assertTrue(next instanceof StepByStepControllerSetupActivity);
        assertEquals(controller.serialNumber, next.getIntent().getStringExtra("deviceSerialNumber"));
        assertEquals(controller.serialNumber, App.getInstance().getCurrentConnectedPool().getPoolController().manufacturerData.getSN());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aControllerThatCannotReachThePoolsRelayIsHeldBackUnlessTheUserIgnoresIt() throws Exception {
        // The pool's only module is a relay with serial serial(16, 1); the controller is later
        // expected to test its link to that serial.
        String relayId = cloud.addModule(userId, InstallSupport.module(InstallSupport.serial(16, 1), "Relay"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        path = FromStart.signIn("owner@example.com", "secret1");
        // Settings, my equipment, add an equipment: the hub offers the modules.
        path.tab(R.id.item_settings);
        HelpBlActivity screen = lookForPoolTimers(path.installHub());

        pickAdvertisedController(screen);

        String expected = screen.getString(R.string.deviceCannotCommunicateWithYourRelay);
        // The refusal arrives as a dialog after the frames are exchanged, so the test polls for
        // its message rather than checking at once.
        FromStart.waitFor(() -> expected.equals(latestDialogMessage()));
        assertEquals(InstallSupport.serial(16, 1), lastTestLoraParent());
        // No activity has been started while the dialog waits for an answer.
        assertNull(shadowOf(screen).peekNextStartedActivity());

        // Choosing "ignore" in the dialog lets the guided setup open anyway.
        FromStart.answerPopup(screen.getString(R.string.ignore));
        assertTrue(path.next() instanceof StepByStepControllerSetupActivity);
    }

    /**
     * Walks the received frames from newest to oldest and stops at the first test-LoRa frame. The
     * first byte is masked with 0xFF so it compares as unsigned with CMD_TEST_LORA. The bytes
     * after the request header are decoded with the default charset as JSON and its "parentSN" is
     * returned, which is "" if the key is absent. Returns null when no such frame was received.
     */
    private String lastTestLoraParent() throws Exception {
        for (int i = controller.receivedFrames.size() - 1; i >= 0; i--) {
            byte[] frame = controller.receivedFrames.get(i);
            if ((frame[0] & 0xFF) == fr.welmevio.connectedpool.com.ble.FrameManager.CMD_TEST_LORA)
                return new JSONObject(new String(frame, fr.welmevio.connectedpool.com.ble.FrameManager.REQUEST_HEADER_LENGTH,
                        frame.length - fr.welmevio.connectedpool.com.ble.FrameManager.REQUEST_HEADER_LENGTH)).optString("parentSN");
        }
        return null;
    }
}
