package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StepByStepControllerSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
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
import java.util.Arrays;
import java.util.Collections;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Job 22: finding a nearby device over Bluetooth and starting its setup. */
@RunWith(RobolectricTestRunner.class)
public class NearbyDeviceSetupTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:21";

    private CloudStandIn cloud;
    private String userId;
    private ControllerStandIn controller;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
        InstallSupport.enableBluetooth();
        controller = new ControllerStandIn(21, InstallSupport.serial(21, 1), "LRPC", 3, 2);
        controller.installMode = true;
    }

    @After
    public void stop() {
        InstallSupport.disconnect();
        cloud.close();
    }

    private static HelpBlActivity openForControllers() {
        // As the install hub opens it for the "pool timer" category.
        Intent intent = new Intent(App.getInstance(), HelpBlActivity.class)
                .putIntegerArrayListExtra("fr.welmevio.connectedpool.types", new ArrayList<>(Product.ProductCategory.lrpc.getTypes()))
                .putExtra("fromInstallation", true)
                .putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.pool)))
                .putExtra("productCategory", Product.ProductCategory.lrpc);
        return Robolectric.buildActivity(HelpBlActivity.class, intent).setup().get();
    }

    /** The controller advertises; once the list shows it, the user taps it. */
    private void pickAdvertisedController(HelpBlActivity screen) throws Exception {
        InstallSupport.advertise(controller, InstallSupport.inRange(controller, ADDRESS));
        ListView list = screen.findViewById(R.id.helpListView);
        waitFor(() -> {
            InstallSupport.idle();
            return list.getChildCount() > 0;
        });
        assertTrue(visibleTexts(list).containsAll(Arrays.asList("LRPC", Product.ProductCategory.lrpc.getDisplayName())));
        list.getChildAt(0).performClick();
    }

    @Test
    public void theControllerChosenInTheListIsReadThenItsGuidedSetupOpens() throws Exception {
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");
        HelpBlActivity screen = openForControllers();

        pickAdvertisedController(screen);

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StepByStepControllerSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(controller.serialNumber, next.getStringExtra("deviceSerialNumber"));
        assertEquals(controller.serialNumber, App.getInstance().getCurrentConnectedPool().getPoolController().manufacturerData.getSN());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aControllerThatCannotReachThePoolsRelayIsHeldBackUnlessTheUserIgnoresIt() throws Exception {
        String relayId = cloud.addModule(userId, InstallSupport.module(InstallSupport.serial(16, 1), "Relay"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        InstallSupport.signIn("owner@example.com", "secret1");
        HelpBlActivity screen = openForControllers();

        pickAdvertisedController(screen);

        String expected = screen.getString(R.string.deviceCannotCommunicateWithYourRelay);
        waitFor(() -> expected.equals(latestDialogMessage()));
        assertEquals(InstallSupport.serial(16, 1), lastTestLoraParent());
        assertNull(shadowOf(screen).getNextStartedActivity());

        InstallSupport.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StepByStepControllerSetupActivity.class.getName(), next.getComponent().getClassName());
    }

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
