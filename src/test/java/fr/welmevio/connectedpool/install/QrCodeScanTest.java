package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepControllerSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepTwoWirePowerMonitoringSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.camera.GraphicOverlay;
import fr.welmevio.connectedpool.data_model.models.MetaData;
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

/**
 * Job 25: adding a device by its QR code. The camera gives no image here, so each test hands the
 * decoded value to the screen's barcode tracker, as the detector does when it reads a code.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeScanTest {
    private CloudStandIn cloud;
    private String userId;
    private ControllerStandIn board;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
        InstallSupport.enableBluetooth();
        board = new ControllerStandIn(21, InstallSupport.serial(21, 7), "LRPC", 3, 2);
        board.installMode = true;
    }

    @After
    public void stop() {
        InstallSupport.disconnect();
        cloud.close();
    }

    private static BarcodeCaptureActivity openScanner(Product.ProductCategory category, String controllerSerial) {
        // As the install hub opens it.
        Intent intent = new Intent(App.getInstance(), BarcodeCaptureActivity.class).putExtra("fromInstallation", true)
                .putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.pool)))
                .putExtra("productCategory", category);
        if (controllerSerial != null) intent.putExtra("deviceSerialNumber", controllerSerial);
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
    }

    /** What the detector does with a code it reads: a tracker gets it as a new item, then its update. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void scan(BarcodeCaptureActivity screen, String value) {
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        barcode.cornerPoints = new Point[]{new Point(0, 0), new Point(100, 0), new Point(100, 100), new Point(0, 100)};
        GraphicOverlay overlay = screen.findViewById(R.id.graphicOverlay);
        Tracker<Barcode> tracker = screen.new BarcodeTrackerFactory(overlay).create(barcode);
        tracker.onNewItem(1, barcode);
        tracker.onUpdate(null, barcode);
        InstallSupport.idle();
    }

    /** The next screen of the app the scanner opened (the camera permission prompt aside), or null. */
    private static Intent startedScreen(BarcodeCaptureActivity screen) {
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity())
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(screen.getPackageName())) return next;
        return null;
    }

    private static Intent waitForScreen(BarcodeCaptureActivity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = startedScreen(screen)) != null);
        return next[0];
    }

    private static String boardCode(String serialNumber) throws Exception {
        return new JSONObject().put("type", 3).put("serialNumber", serialNumber).put("boardKind", "12U").toString();
    }

    @Test
    public void theCodeOfANearbyDistributionBoardStartsTheSetupOfItsController() throws Exception {
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");
        // The install hub keeps the Bluetooth scan running: the board is already seen nearby.
        Robolectric.buildActivity(StartSetupActivity.class, new Intent(App.getInstance(), StartSetupActivity.class)).setup();
        InstallSupport.advertise(board, InstallSupport.inRange(board, "AA:BB:CC:DD:EE:07"));
        BarcodeCaptureActivity screen = openScanner(Product.ProductCategory.distributionBoard, null);

        scan(screen, boardCode(board.serialNumber));

        assertEquals(StepByStepControllerSetupActivity.class.getName(), waitForScreen(screen).getComponent().getClassName());
        Product controller = App.getInstance().getCurrentConnectedPool().getPoolController();
        assertEquals(board.serialNumber, controller.manufacturerData.getSN());
        assertTrue(controller.metadata.isDistributionBoard());
        assertEquals(MetaData.BoardKind.twelveUPC, controller.metadata.getBoardKind());
    }

    @Test
    public void aCodeOfAnotherKindIsIgnoredAndABoardNotYetInRangeIsWaitedFor() throws Exception {
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");
        BarcodeCaptureActivity screen = openScanner(Product.ProductCategory.distributionBoard, null);

        // A pressure analyzer's serial is no board controller; a composed board without controllers is no board.
        scan(screen, boardCode(InstallSupport.serial(29, 1)));
        scan(screen, new JSONObject().put("type", 5).put("controllers", new JSONArray()).toString());
        String instructions = screen.getString(R.string.didacBL1) + ". " + screen.getString(R.string.didacBL2);
        assertNotEquals(instructions, latestDialogMessage());

        scan(screen, boardCode(board.serialNumber));
        assertEquals(instructions, latestDialogMessage());
        InstallSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        InstallSupport.advertise(board, InstallSupport.inRange(board, "AA:BB:CC:DD:EE:07"));
        assertEquals(StepByStepControllerSetupActivity.class.getName(), waitForScreen(screen).getComponent().getClassName());
    }

    @Test
    public void thePoolTechModuleNamedByItsCodeIsPairedToTheControllerThenRegistered() throws Exception {
        ControllerStandIn controller = new ControllerStandIn(21, InstallSupport.serial(21, 3), "LRPC", 3, 2);
        controller.ipxInRange.put("GEN_4711-000123-001", "0A1B2C3D4E5F");
        String relayId = cloud.addModule(userId, InstallSupport.module(InstallSupport.serial(16, 1), "Relay"));
        String controllerId = cloud.addModule(userId, InstallSupport.module(controller.serialNumber, "Controller"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules",
                new JSONArray().put(new JSONObject().put("id", relayId)).put(new JSONObject().put("id", controllerId))));
        InstallSupport.signIn("owner@example.com", "secret1");
        DataManager.getInstance().getDevice(controller.serialNumber).communicationData.setBluetoothDevice(InstallSupport.inRange(controller, "AA:BB:CC:DD:EE:03"));
        BarcodeCaptureActivity screen = openScanner(Product.ProductCategory.poolTechnoTreatementDevice, controller.serialNumber);

        scan(screen, "https://qrcodes-device.example/4711-000123-001");

        assertEquals(StartSetupActivity.class.getName(), waitForScreen(screen).getComponent().getClassName());
        assertEquals("GEN_4711-000123-001", controller.ipxModules.get(0)[0]);
        String moduleSerial = "FD0001" + "0202" + "0A1B2C3D4E5F" + "0001";
        Product module = DataManager.getInstance().getDevice(moduleSerial);
        assertTrue(module.isPoolTechIPXTreatmentDevice());
        assertTrue(DataManager.getInstance().getDevice(controller.serialNumber).ipxData.getIpxModules().contains(moduleSerial));
    }

    @Test
    public void aTwoWireMonitorIsAddedByTheBluetoothAddressOfItsCodeAndAnyOtherCodeIsRefused() throws Exception {
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");

        BarcodeCaptureActivity wrong = openScanner(Product.ProductCategory.twoWirePowerMonitoringController, null);
        scan(wrong, "lowi:42");
        assertEquals(wrong.getString(R.string.badQRCode), latestDialogMessage());
        assertNull(startedScreen(wrong));

        BarcodeCaptureActivity screen = openScanner(Product.ProductCategory.twoWirePowerMonitoringController, null);
        scan(screen, "a0:b1:c2:d3:e4:f5");
        Intent next = startedScreen(screen);
        assertEquals(StepByStepTwoWirePowerMonitoringSetupActivity.class.getName(), next.getComponent().getClassName());
        Product monitor = DataManager.getInstance().getDevice(next.getStringExtra("deviceSerialNumber"));
        assertEquals("A0B1C2D3E4F5", monitor.manufacturerData.getBleAddress());
        assertTrue(monitor.isTwoWirePowerMonitoringController());
        assertTrue(App.getInstance().getCurrentConnectedPool().getProducts().contains(monitor));
    }
}
