package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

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

/** Job 26: registering a module just set up and pushing its configuration to it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterModuleTest {
    private CloudStandIn cloud;
    private String userId;
    private String poolId;
    private ControllerStandIn controller;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
        poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");
        controller = new ControllerStandIn(21, InstallSupport.serial(21, 5), "LRPC", 3, 2);
    }

    @After
    public void stop() {
        InstallSupport.disconnect();
        cloud.close();
    }

    /** The hub as the controller's guided setup leaves it: the new controller, in the pool, to register. */
    private StartSetupActivity congratulations() throws Exception {
        Product product = InstallSupport.nearbyProduct(controller, "AA:BB:CC:DD:EE:05");
        // As HelpBlActivity read it when the user chose it.
        product.setupRead();
        waitFor(() -> !controller.installMode);
        InstallSupport.idle();
        App.getInstance().getCurrentConnectedPool().addDevice(product);
        Intent intent = new Intent(App.getInstance(), StartSetupActivity.class).putExtra("deviceSerialNumber", controller.serialNumber)
                .putExtra("fromInstallation", true).putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.pool)));
        StartSetupActivity screen = Robolectric.buildActivity(StartSetupActivity.class, intent).setup().get();
        InstallSupport.settle();
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.congratulations)));
        return screen;
    }

    @Test
    public void nextRegistersTheControllerInTheAccountAndPoolThenWritesItsSetup() throws Exception {
        StartSetupActivity screen = congratulations();

        screen.findViewById(R.id.button).performClick();

        String done = screen.getString(R.string.setupComplete);
        waitFor(() -> done.equals(latestDialogMessage()) && !cloud.requests(31).isEmpty());
        JSONObject module = cloud.moduleBySerial(controller.serialNumber);
        assertEquals(userId, module.getString("owner"));
        assertTrue(cloud.pool(poolId).getJSONArray("modules").toString().contains(module.getString("id")));
        assertEquals(module.getString("id"), cloud.lastRequest(27).body.getString("module"));
        assertNotNull(controller.poolPrograms);

        InstallSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        InstallSupport.settle();
        // The pool can still take other modules.
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.addAnotherModule)));
    }

    @Test
    public void whenThePoolCannotBeJoinedNothingIsWrittenToTheController() throws Exception {
        StartSetupActivity screen = congratulations();
        App.getInstance().getCurrentConnectedPool().setRemoteIdentifier("p-gone");

        screen.findViewById(R.id.button).performClick();

        String error = screen.getString(R.string.errorInternetNotAvailable);
        waitFor(() -> error.equals(latestDialogMessage()));
        assertNotNull(cloud.moduleBySerial(controller.serialNumber));
        assertTrue(cloud.requests(27).isEmpty());
        assertNull(controller.poolPrograms);
        assertFalse(screen.isFinishing());
    }
}
