/*
 * Robolectric tests for the last step of installing a pool controller: registering it with the
 * cloud and writing its configuration to it. start creates a user with an empty pool, signs in and
 * makes an install-mode controller. congratulations then walks the install hub, the nearby-device
 * screen and the guided setup back to the hub's congratulation screen. From there each test taps
 * "next" and checks the cloud's records and requests and what the controller received. poolId is
 * kept so the pool's module list can be checked afterwards.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepControllerSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Registering a module just set up and pushing its configuration to it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterModuleTest {
    private CloudStandIn cloud;
    private String userId;
    private String poolId;
    private ControllerStandIn controller;
    private FromStart path;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
        poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        // A pool without modules: the main view opens the install hub.
        path = FromStart.signIn("owner@example.com", "secret1");
        controller = new ControllerStandIn(21, InstallSupport.serial(21, 5), "LRPC", 3, 2);
        controller.installMode = true;
    }

    @After
    public void stop() {
        path.close();
        cloud.close();
    }

    /**
     * From the install hub: no relay, a pool controller found nearby, its guided setup answered,
     * back to the hub that congratulates and offers to register it.
     */
    private StartSetupActivity congratulations() throws Exception {
        StartSetupActivity hub = path.next();
        FromStart.tap(hub, hub.getString(R.string.no));
        FromStart.tap(hub, Product.ProductCategory.lrpc.getDisplayName());
        HelpBlActivity help = path.next();
        FromStart.advertise(controller, "AA:BB:CC:DD:EE:05");
        // The controller advertises before the nearby-device screen picks it.
        FromStart.pickNearby(help);

        StepByStepControllerSetupActivity wizard = path.next();
        // Answers the wizard's questions in order, ending on "no" so it returns to the hub.
        FromStart.tap(wizard, wizard.getString(R.string.yes));
        FromStart.tap(wizard, wizard.getString(R.string.connect));
        FromStart.tap(wizard, wizard.getString(R.string.none));
        FromStart.tap(wizard, wizard.getString(R.string.none));
        FromStart.tap(wizard, Input.SensorType.thermometer_PT100.toString());
        FromStart.tap(wizard, wizard.getString(R.string.no));

        StartSetupActivity screen = path.next();
        // The congratulation message appears asynchronously, so the helper waits for it before
        // handing back the screen.
        FromStart.waitFor(() -> FromStart.shows(screen, screen.getString(R.string.congratulations)));
        return screen;
    }

    @Test
    public void nextRegistersTheControllerInTheAccountAndPoolThenWritesItsSetup() throws Exception {
        StartSetupActivity screen = congratulations();

        FromStart.tap(screen, screen.getString(R.string.next));

        String done = screen.getString(R.string.setupComplete);
        // Waits both for the completion dialog and for a request of kind 31, since the writes to
        // the cloud and the controller are still in progress when the dialog appears.
        FromStart.waitFor(() -> done.equals(latestDialogMessage()) && !cloud.requests(31).isEmpty());
        JSONObject module = cloud.moduleBySerial(controller.serialNumber);
        assertEquals(userId, module.getString("owner"));
        // The module is owned by the user, and its id appears in the pool's module list, checked
        // as a substring of the list's JSON.
        assertTrue(cloud.pool(poolId).getJSONArray("modules").toString().contains(module.getString("id")));
        // the module's setup and its programs reach the platform
        assertEquals(module.getString("id"), cloud.lastRequest(22).body.getJSONObject("module").getString("id"));
        // Requests of kinds 22 and 27 name the new module, and the controller has received pool
        // programs.
        assertEquals(module.getString("id"), cloud.lastRequest(27).body.getString("module"));
        assertNotNull(controller.poolPrograms);

        FromStart.answerPopup(screen.getString(R.string.ok));
        // The pool can still take other modules.
        FromStart.waitFor(() -> FromStart.shows(screen, screen.getString(R.string.addAnotherModule)));
    }

    @Test
    public void whenThePoolCannotBeJoinedNothingIsWrittenToTheController() throws Exception {
        StartSetupActivity screen = congratulations();
        // The current pool gets an identifier the cloud does not know, so adding the module to it
        // fails.
        App.getInstance().getCurrentConnectedPool().setRemoteIdentifier("p-gone");

        FromStart.tap(screen, screen.getString(R.string.next));

        String error = screen.getString(R.string.errorInternetNotAvailable);
        FromStart.waitFor(() -> error.equals(latestDialogMessage()));
        // The module is still created in the account, but no kind-22 or kind-27 request follows,
        // the controller gets no programs and the screen stays open.
        assertNotNull(cloud.moduleBySerial(controller.serialNumber));
        assertTrue(cloud.requests(22).isEmpty());
        assertTrue(cloud.requests(27).isEmpty());
        assertNull(controller.poolPrograms);
        assertFalse(screen.isFinishing());
    }
}
