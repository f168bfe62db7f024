package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.WaterLevelRegulatorProgramActivity;
import fr.welmevio.connectedpool.activities.WaterLevelRegulatorWindowActivity;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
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
 * The filling window of the water-level regulator, from sign-in: its row in the filtering
 * tab, whose scan finds the regulator in Bluetooth range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class WaterLevelRegulatorProgramTest {
    /**
     * Started fresh for each test and closed after the screens in stop.
     */
    private CloudStandIn cloud;
    private ControllerStandIn regulator;
    /**
     * App model of the regulator; cachedWindow reads its device cache, which the screens edit.
     */
    private Product product;
    /**
     * Platform id returned by addModule, used both to seed the programs and to read them back
     * after sending.
     */
    private String moduleId;
    private FromStart path;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        // Type 58 and number 1 give "3A", then "0000000001", then the client code as four hex
        // digits.
        String serial = TreatmentSupport.serial(58, 1);
        // Each put replaces the value set in module(), so the version becomes 6.3.0 and the module
        // is offline instead of online.
        moduleId = cloud.addModule(userId, TreatmentSupport.module(serial, "Level regulator").put("softwareVersion", "6.3.0").put("isOnline", false));
        // The platform holds the regulator's program, with no filling window yet.
        cloud.setPrograms(moduleId, new JSONArray().put(new JSONObject().put("name", "Filling")));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(moduleId)));
        path = FromStart.signIn("owner@example.com", "secret1");
        product = DataManager.getInstance().getDevice(serial);
        regulator = new ControllerStandIn(58, serial, "Level regulator", product.manufacturerData.getNbOut(), product.manufacturerData.getNbIn());
    }

    @After
    public void stop() {
        path.close();
        cloud.close();
    }

    /**
     * The regulator's row in the filtering tab, the regulator in range: the tab's scan finds it,
     * the user leaves the tab and comes back to it, which now reaches the regulator. The tab
     * stays beneath.
     */
    private WaterLevelRegulatorProgramActivity openProgram() throws Exception {
        path.tab(R.id.item_filtering);
        // The advertisement comes after the first visit to the tab, so that visit's scan is the
        // one that finds the regulator.
        FromStart.advertise(regulator, "AA:BB:CC:DD:EE:02");
        path.tab(R.id.item_myPool);
        path.tab(R.id.item_filtering);
        FromStart.tap(path.home, path.home.getString(R.string.filling));
        // The program screen opened over the home screen, which stays beneath it.
        return path.nextOver(path.home);
    }

    private static BLAGMistingStartEnd cachedWindow(Product product) {
        // Read anew on every call rather than kept, so each assertion sees the cache as it stands
        // at that moment.
        return DataManager.getInstance().getDeviceCache(product).agriculturalData.mPrograms[0].mStartEnds[0];
    }

    @Test
    public void aNewFillingWindowIsSavedAndWrittenToTheRegulator() throws Exception {
        WaterLevelRegulatorProgramActivity screen = openProgram();
        View root = screen.getWindow().getDecorView();
        // The regulator is read first.
        waitFor(() -> !TreatmentSupport.framesSent(regulator, FrameManager.CMD_STATUS).isEmpty());
        waitFor(() -> TreatmentSupport.findText(root, cachedWindow(product).getStringRepresentation(screen)) != null);

        // The row is found by the cached window's own text, whatever it shows before editing.
        TreatmentSupport.clickRow(root, cachedWindow(product).getStringRepresentation(screen));
        WaterLevelRegulatorWindowActivity window = path.nextOver(screen);
        CustomTimePicker start = window.findViewById(R.id.startTimePicker);
        CustomTimePicker end = window.findViewById(R.id.endTimePicker);
        // 08:00 and 10:30 give 8*60 = 480 and 10*60+30 = 630 minutes, and a length of 150 minutes,
        // asserted below as 150*60 = 9000.
        start.setCurrentHour(8);
        start.setCurrentMinute(0);
        end.setCurrentHour(10);
        end.setCurrentMinute(30);
        TreatmentSupport.clickRow(window.getWindow().getDecorView(), window.getString(R.string.done));
        // Done closes the window screen only when the window is accepted.
        assertTrue(window.isFinishing());
        assertEquals(480, cachedWindow(product).getFromTime());
        assertEquals(630, cachedWindow(product).getUptoTime());
        assertEquals(150 * 60, cachedWindow(product).getMistingTime());

        path.backTo(screen);
        View send = screen.findViewById(R.id.sendButton);
        // The edited window must show on the program screen and Send must be visible before it is
        // pressed.
        waitFor(() -> TreatmentSupport.findText(root, "08:00 - 10:30") != null && send.getVisibility() == View.VISIBLE);
        waitFor(() -> cloud.lastRequest(27) != null);
        send.performClick();
        // The regulator's stored programs must hold the new start, 480.
        waitFor(() -> regulator.agriculturalPrograms != null && regulator.agriculturalPrograms.toString().contains("480"));
        waitFor(() -> cloud.lastRequest(31) != null);
        // The platform's copy must hold the new end, 630; the message shows the whole programs on
        // failure.
        assertTrue(cloud.programs(moduleId).toString(), cloud.programs(moduleId).toString().contains("630"));
    }

    @Test
    public void aWindowEndingBeforeItStartsIsRefused() throws Exception {
        WaterLevelRegulatorProgramActivity program = openProgram();
        waitFor(() -> TreatmentSupport.findText(program.getWindow().getDecorView(), cachedWindow(product).getStringRepresentation(program)) != null);
        TreatmentSupport.clickRow(program.getWindow().getDecorView(), cachedWindow(product).getStringRepresentation(program));
        WaterLevelRegulatorWindowActivity window = path.nextOver(program);
        CustomTimePicker start = window.findViewById(R.id.startTimePicker);
        CustomTimePicker end = window.findViewById(R.id.endTimePicker);
        // Minutes are left as they were, so 10 hours against 9 hours decides the refusal.
        start.setCurrentHour(10);
        end.setCurrentHour(9);
        TreatmentSupport.clickRow(window.getWindow().getDecorView(), window.getString(R.string.done));
        assertTrue(TreatmentSupport.popupShows(window.getString(R.string.theEndTimeMustBeLaterThanTheStartTime)));
        assertFalse(window.isFinishing());
        // The cached end must not have become 9*60 = 540 minutes.
        assertFalse(cachedWindow(product).getUptoTime() == 9 * 60);
    }
}
