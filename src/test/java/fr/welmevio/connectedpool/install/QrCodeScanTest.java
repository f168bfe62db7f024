/*
 * Robolectric tests for adding devices through the QR code scanner, reached from the install hub
 * or the settings tab. scan stands in for the camera: it builds a Barcode and feeds it to the
 * screen's tracker on another thread, then lets the main looper run. The tests then check the
 * setup screen opened, the dialog shown, or the frames and device records the scan produced. The
 * board controller is created in start, and each test decides whether and when it advertises.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepControllerSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepTwoWirePowerMonitoringSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.camera.GraphicOverlay;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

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
 * Adding a device by its QR code. The camera gives no image here, so each test hands the
 * decoded value to the screen's barcode tracker on a thread of its own, as the detector does when
 * it reads a code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class QrCodeScanTest {
    private CloudStandIn cloud;
    private String userId;
    private ControllerStandIn board;
    private FromStart path;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
        // Install-mode controller, type 21 with serial serial(21, 7). It is the board's controller
        // in the distribution board tests.
        board = new ControllerStandIn(21, InstallSupport.serial(21, 7), "LRPC", 3, 2);
        board.installMode = true;
    }

    @After
    public void stop() {
        if (path != null) path.close();
        cloud.close();
    }

    /** A pool without modules: from the install hub the main view opens, no relay, the category's QR code. */
    private BarcodeCaptureActivity scanFromTheHub(Product.ProductCategory category) throws Exception {
        // A pool without modules, so sign-in opens the install hub; after "no" the category tap
        // opens the scanner.
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        path = FromStart.signIn("owner@example.com", "secret1");
        StartSetupActivity hub = path.next();
        FromStart.tap(hub, hub.getString(R.string.no));
        FromStart.tap(hub, category.getDisplayName());
        return path.next();
    }

    /**
     * What the detector does with a code it reads, on the camera's processing thread: a tracker
     * gets it as a new item, then its update.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void scan(BarcodeCaptureActivity screen, String value) throws InterruptedException {
        // A square of four corner points is given as well as both values, since the tracker is fed
        // a full barcode.
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        barcode.cornerPoints = new Point[]{new Point(0, 0), new Point(100, 0), new Point(100, 100), new Point(0, 100)};
        GraphicOverlay overlay = screen.findViewById(R.id.graphicOverlay);
        Thread camera = new Thread(() -> {
            // BarcodeTrackerFactory is an inner class of the screen, so it is built on the screen
            // instance.
            Tracker<Barcode> tracker = screen.new BarcodeTrackerFactory(overlay).create(barcode);
            tracker.onNewItem(1, barcode);
            tracker.onUpdate(null, barcode);
        });
        // join makes sure the tracker's calls have returned before InstallSupport.idle runs what
        // they posted to the main thread.
        camera.start();
        camera.join();
        InstallSupport.idle();
    }

    /** The next screen of the app the scanner opened (the camera permission prompt aside), or null. */
    private static Intent startedScreen(BarcodeCaptureActivity screen) {
        // Each call removes an intent from the started-activity queue. Intents for other packages,
        // such as the camera permission prompt, are skipped, and the first one for the app's own
        // package is returned.
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity())
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(screen.getPackageName())) return next;
        return null;
    }

    private static String boardCode(String serialNumber) throws Exception {
        // Code for a board of type 3 with the given serial and board kind "12U", which the first
        // test expects to be read as twelveUPC.
        return new JSONObject().put("type", 3).put("serialNumber", serialNumber).put("boardKind", "12U").toString();
    }

    @Test
    public void theCodeOfANearbyDistributionBoardStartsTheSetupOfItsController() throws Exception {
        BarcodeCaptureActivity screen = scanFromTheHub(Product.ProductCategory.distributionBoard);
        // The board advertises before the scan, so the setup can find its controller at once.
        FromStart.advertise(board, "AA:BB:CC:DD:EE:07");

        scan(screen, boardCode(board.serialNumber));

        StepByStepControllerSetupActivity setup = path.next();
        // the setup found the board's controller and asks its first question
        assertFalse(setup.isFinishing());
        // The setup's first question is shown once the wizard has reached the controller.
        FromStart.waitFor(() -> FromStart.shows(setup, setup.getString(R.string.yes)));
        Product controller = App.getInstance().getCurrentConnectedPool().getPoolController();
        assertEquals(board.serialNumber, controller.manufacturerData.getSN());
        assertTrue(controller.metadata.isDistributionBoard());
        assertEquals(MetaData.BoardKind.twelveUPC, controller.metadata.getBoardKind());
    }

    @Test
    public void aCodeOfAnotherKindIsIgnoredAndABoardNotYetInRangeIsWaitedFor() throws Exception {
        BarcodeCaptureActivity screen = scanFromTheHub(Product.ProductCategory.distributionBoard);

        // A pressure analyzer's serial is no board controller; a composed board without controllers is no board.
        scan(screen, boardCode(InstallSupport.serial(29, 1)));
        scan(screen, new JSONObject().put("type", 5).put("controllers", new JSONArray()).toString());
        String instructions = screen.getString(R.string.didacBL1) + ". " + screen.getString(R.string.didacBL2);
        assertNotEquals(instructions, latestDialogMessage());

        scan(screen, boardCode(board.serialNumber));
        // A valid board code whose controller is not yet advertising brings up the instructions
        // joined with ". ".
        assertEquals(instructions, latestDialogMessage());
        InstallSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Once the dialog is dismissed, the board starting to advertise is enough for its setup to
        // open.
        FromStart.advertise(board, "AA:BB:CC:DD:EE:07");
        assertTrue(path.next() instanceof StepByStepControllerSetupActivity);
    }

    @Test
    public void thePoolTechModuleNamedByItsCodeIsPairedToTheControllerThenRegistered() throws Exception {
        ControllerStandIn controller = new ControllerStandIn(21, InstallSupport.serial(21, 3), "LRPC", 3, 2);
        // The controller reports one device in range, named "GEN_4711-000123-001" with address
        // 0A1B2C3D4E5F.
        controller.ipxInRange.put("GEN_4711-000123-001", "0A1B2C3D4E5F");
        String relayId = cloud.addModule(userId, InstallSupport.module(InstallSupport.serial(16, 1), "Relay"));
        String controllerId = cloud.addModule(userId, InstallSupport.module(controller.serialNumber, "Controller"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules",
                new JSONArray().put(new JSONObject().put("id", relayId)).put(new JSONObject().put("id", controllerId))));
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_settings);
        // the controller is near the phone: its card, opened once, finds it over Bluetooth
        FromStart.tap(path.home, path.home.getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
        Activity card = path.next();
        FromStart.advertise(controller, "AA:BB:CC:DD:EE:03");
        card.onBackPressed();

        FromStart.tap(path.home, path.home.getString(R.string.addAnIpxTreatmentDevice));
        BarcodeCaptureActivity screen = path.next();
        // The code's last path segment, prefixed with "GEN_", is the name the controller is asked
        // to pair with.
        scan(screen, "https://qrcodes-device.example/4711-000123-001");

        assertTrue(path.next() instanceof StartSetupActivity);
        assertEquals("GEN_4711-000123-001", controller.ipxModules.get(0)[0]);
        // The module's serial joins fixed parts with the paired address: "FD0001" + "0202" +
        // "0A1B2C3D4E5F" + "0001" gives "FD000102020A1B2C3D4E5F0001".
        String moduleSerial = "FD0001" + "0202" + "0A1B2C3D4E5F" + "0001";
        Product module = DataManager.getInstance().getDevice(moduleSerial);
        assertTrue(module.isPoolTechIPXTreatmentDevice());
        assertTrue(DataManager.getInstance().getDevice(controller.serialNumber).ipxData.getIpxModules().contains(moduleSerial));
    }

    @Test
    public void aTwoWireMonitorIsAddedByTheBluetoothAddressOfItsCodeAndAnyOtherCodeIsRefused() throws Exception {
        BarcodeCaptureActivity screen = scanFromTheHub(Product.ProductCategory.twoWirePowerMonitoringController);
        scan(screen, "lowi:42");
        // A code that is not a Bluetooth address is refused by a dialog, and no screen of the app
        // is started.
        assertEquals(screen.getString(R.string.badQRCode), latestDialogMessage());
        assertNull(startedScreen(screen));
        InstallSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        scan(screen, "a0:b1:c2:d3:e4:f5");
        StepByStepTwoWirePowerMonitoringSetupActivity setup = path.next();
        Product monitor = DataManager.getInstance().getDevice(setup.getIntent().getStringExtra("deviceSerialNumber"));
        // The address is scanned in lowercase with colons and stored in uppercase without them:
        // "a0:b1:c2:d3:e4:f5" becomes "A0B1C2D3E4F5".
        assertEquals("A0B1C2D3E4F5", monitor.manufacturerData.getBleAddress());
        assertTrue(monitor.isTwoWirePowerMonitoringController());
        assertTrue(App.getInstance().getCurrentConnectedPool().getProducts().contains(monitor));

        // Its setup gives it its power inputs, without Bluetooth.
        FromStart.tap(setup, setup.getString(R.string.next));
        assertTrue(path.next() instanceof StartSetupActivity);
        // After the setup, the device cache holds power export as the first input and power import
        // as the second.
        Input[] inputs = DataManager.getInstance().getDeviceCache(monitor).inputsData.mInputs;
        assertEquals(Input.SensorType.powerExport, inputs[0].getType());
        assertEquals(Input.SensorType.powerImport, inputs[1].getType());
    }
}
