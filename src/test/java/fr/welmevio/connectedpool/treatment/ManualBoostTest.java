package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ManualBoostActivity;
import fr.welmevio.connectedpool.activities.ManualPauseActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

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
 * Boost of the filtration, and shock chlorination with its redox threshold offsets, each
 * from its program's row in the filtering tab; a pause of the treatment sent to a box whose
 * Bluetooth key the app does not know yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ManualBoostTest {
    private CloudStandIn cloud;
    private ControllerStandIn box;
    /**
     * Platform id of the sensor's Redox input, read back once the cloud has stored the module; the
     * shock test compares it with the input the offset request names.
     */
    private String redoxId;
    private FromStart path;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String boxSerial = TreatmentSupport.serial(21, 1);
        String boxId = cloud.addModule(userId, TreatmentSupport.module(boxSerial, "Pool box").put("softwareVersion", "6.3.0").put("isOnline", false));
        // Program index 0 is the pump with one window, start 480 to end 720, whose days value 127
        // sets the seven low bits; index 1 is the treatment program, with no windows.
        cloud.setPrograms(boxId, new JSONArray()
                .put(new JSONObject().put("index", 0).put("type", "poolPump").put("mode", "auto").put("rule", "timeSlots")
                        .put("windows", new JSONArray().put(new JSONObject().put("start", 480).put("end", 720).put("days", 127))))
                .put(new JSONObject().put("index", 1).put("type", "poolTreatment").put("mode", "auto").put("rule", "timeSlots")));
        // The sensor carries pH at index 1 and Redox at index 2, so the Redox input is the second
        // entry of its inputs array.
        String sensorId = cloud.addModule(userId, TreatmentSupport.module(TreatmentSupport.serial(25, 1), "Pool sensor")
                .put("inputs", new JSONArray().put(new JSONObject().put("index", 1).put("type", 6).put("name", "pH"))
                        .put(new JSONObject().put("index", 2).put("type", 7).put("name", "Redox"))));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(boxId, sensorId)));
        // getJSONObject(1) is that second entry, the Redox input; its id exists only after
        // addModule has stored the module.
        redoxId = cloud.module(sensorId).getJSONArray("inputs").getJSONObject(1).getString("id");
        path = FromStart.signIn("owner@example.com", "secret1");
        box = new ControllerStandIn(21, boxSerial, "Pool box", 3, 2);
    }

    @After
    public void stop() {
        path.close();
        cloud.close();
    }

    /** The program's row in the filtering tab, then its boost (or pause) row; the box in Bluetooth range. */
    private <T extends Activity> T open(String programRow, String boostRow) throws Exception {
        path.tab(R.id.item_filtering);
        FromStart.tap(path.home, programRow);
        PoolProgramActivity program = path.next();
        // Advertising starts after the program screen is showing and before the boost row is
        // tapped, so the screen opened by that tap can see the box.
        FromStart.advertise(box, "AA:BB:CC:DD:EE:01");
        FromStart.tap(program, boostRow);
        return path.next();
    }

    @Test
    public void shockChlorinationBoostsTheFiltrationAndRaisesTheRedoxThresholdsUntilItEnds() throws Exception {
        // The treatment program's row, then its shock chlorination row, opens a
        // ManualBoostActivity.
        ManualBoostActivity screen = open(App.getInstance().getString(R.string.waterTreatment), App.getInstance().getString(R.string.shockChlorination));
        View root = screen.getWindow().getDecorView();
        String shock = screen.getString(R.string.shockChlorination);
        // The 48-hour option appears once the screen is ready; the send button stays hidden until
        // an option is chosen.
        waitFor(() -> TreatmentSupport.findText(root, shock + " 48" + screen.getString(R.string.compactHour)) != null);
        View send = screen.findViewById(R.id.sendButton);
        assertEquals(View.GONE, send.getVisibility());

        TreatmentSupport.clickRow(root, shock + " 48" + screen.getString(R.string.compactHour));
        assertEquals(View.VISIBLE, send.getVisibility());
        // Taken just before sending, this time bounds the expiry checked below.
        long before = System.currentTimeMillis();
        send.performClick();

        // Output 0 of the box turns on with manual type 3, the same type the filtration boost test
        // waits for.
        waitFor(() -> box.outputs[0].state == 1 && box.outputs[0].manualType == 3);
        waitFor(() -> cloud.lastRequest(19) != null);
        JSONObject input = cloud.lastRequest(19).body.getJSONObject("input");
        assertEquals(redoxId, input.getString("id"));
        assertEquals(50, input.getJSONObject("highThresholdOffset").getInt("value"));
        assertEquals(50, input.getJSONObject("lowThresholdOffset").getInt("value"));
        long expiry = WFBLUtils.getDateMillis(input.getJSONObject("highThresholdOffset").getString("expiryDate"));
        // The offsets expire 48 hours after sending: 48 × 3600 × 1000 = 172,800,000 ms after
        // before, with one minute of slack for the sending delay.
        assertTrue(Math.abs(expiry - before - 48L * 3600 * 1000) < 60_000);

        // Stopping resets both offsets, with no expiry.
        TreatmentSupport.clickRow(root, screen.getString(R.string.stop) + " " + shock);
        send.performClick();
        // Stopping turns output 0 off and makes a second request of kind 19, whose offsets are
        // checked next.
        waitFor(() -> box.outputs[0].state == 0 && cloud.requests(19).size() == 2);
        input = cloud.lastRequest(19).body.getJSONObject("input");
        assertEquals(0, input.getJSONObject("highThresholdOffset").getInt("value"));
        assertTrue(!input.getJSONObject("lowThresholdOffset").has("expiryDate"));
    }

    @Test
    public void aFiltrationBoostLeavesTheRedoxThresholdsAlone() throws Exception {
        // The filtering program's boost row opens the same ManualBoostActivity as shock
        // chlorination.
        ManualBoostActivity screen = open(App.getInstance().getString(R.string.filtering), App.getInstance().getString(R.string.boost));
        View root = screen.getWindow().getDecorView();
        String boost24 = screen.getString(R.string.boost) + " 24" + screen.getString(R.string.compactHour);
        waitFor(() -> TreatmentSupport.findText(root, boost24) != null);
        TreatmentSupport.clickRow(root, boost24);
        screen.findViewById(R.id.sendButton).performClick();
        waitFor(() -> box.outputs[0].state == 1 && box.outputs[0].manualType == 3);
        // The status that follows the command has come back.
        waitFor(() -> screen.connectedPool.getPoolController().poolProgramming.mPrograms[0].state != fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramState.inactive);
        // Once the reported status has moved program 0 out of inactive, no request of kind 19 has
        // been made, so the redox offsets were not touched.
        assertTrue(cloud.requests(19).isEmpty());
    }

    @Test
    public void aPauseAskedOfABoxWithAnUnknownKeyIsSentOnceTheKeyIsTyped() throws Exception {
        // The box is given a key the app has not stored, so the pause cannot go through until the
        // key is typed.
        box.bluetoothKey = 1234567;
        ManualPauseActivity screen = open(App.getInstance().getString(R.string.waterTreatment), App.getInstance().getString(R.string.pause));
        ((NumberPicker) screen.findViewById(R.id.picker)).setValue(3);
        screen.findViewById(R.id.sendButton).performClick();

        // The prompt's format argument is the box's name.
        String askForKey = screen.getString(R.string.ui_bluetoothKeyMessage, "Pool box");
        waitFor(() -> TreatmentSupport.popupShows(askForKey));
        TreatmentSupport.enterValue("1234567");

        // The box obeys the pause it gets again with its key, and the screen shows the pause it reports.
        waitFor(() -> box.outputs[1].pauseDays == 3);
        // Two manual command frames reach the box: one before the key was typed and one after it,
        // and the second carries the 3 days picked.
        assertEquals(2, TreatmentSupport.framesSent(box, FrameManager.CMD_POOL_MANUAL_COMMAND).size());
        assertEquals(3, TreatmentSupport.framesSent(box, FrameManager.CMD_POOL_MANUAL_COMMAND).get(1).getInt("pauseDurationInDays"));
        String paused = screen.getString(R.string.paused) + " : 3 " + screen.getString(R.string.days);
        waitFor(() -> TreatmentSupport.findText(screen.getWindow().getDecorView(), paused) != null);
    }
}
