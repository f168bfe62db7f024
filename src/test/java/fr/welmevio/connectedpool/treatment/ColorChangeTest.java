/*
 * Tests the colour change of the pool lights against a platform and a pool box object reached over
 * Bluetooth. signIn stores two programs for the box, the second a lighting program with a pulse of
 * 300. It then signs in, lets the filtering tab's scan find the box, and goes back to the
 * dashboard. open builds the activity for program index 1 directly and keeps its controller for
 * stop. The picker shows the pulse divided by 100. The first test changes it from 3 to 5 and
 * expects 500 on the controller and the platform along with the colour change command; the second
 * leaves it and expects only the command.
 */
package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ColorChangeActivity;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/**
 * Changing the colour of the pool lights with a pulse of the chosen duration, after signing
 * in; the filtering tab's scan finds the pool box in Bluetooth range. Nothing in the app starts
 * ColorChangeActivity, so it is opened directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ColorChangeTest {
    private CloudStandIn cloud;
    private ControllerStandIn box;
    private String boxSerial;
    private String boxId;
    private FromStart path;
    private ActivityController<ColorChangeActivity> opened;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        boxSerial = TreatmentSupport.serial(21, 1);
        boxId = cloud.addModule(userId, TreatmentSupport.module(boxSerial, "Pool box").put("softwareVersion", "6.3.0").put("isOnline", false));
        // Program index 1 is the lighting program the screen is opened on; its
        // auxiliaryCyclicDuration of 300 is what the picker shows as 3.
        cloud.setPrograms(boxId, new JSONArray()
                .put(new JSONObject().put("index", 0).put("type", "poolPump").put("mode", "auto").put("rule", "timeSlots"))
                .put(new JSONObject().put("index", 1).put("type", "lighting").put("mode", "auto").put("rule", "timeSlots").put("auxiliaryCyclicDuration", 300)));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(boxId)));
        path = FromStart.signIn("owner@example.com", "secret1");
        box = new ControllerStandIn(21, boxSerial, "Pool box", 3, 2);
        // the filtering tab's scan finds the box nearby; the user goes back to the dashboard
        path.tab(R.id.item_filtering);
        FromStart.advertise(box, "AA:BB:CC:DD:EE:01");
        path.tab(R.id.item_myPool);
    }

    @After
    public void stop() {
        // opened is only set when a test called open. The directly built activity is taken through
        // pause, stop and destroy here, before the sign-in path and the platform close.
        if (opened != null) opened.pause().stop().destroy();
        path.close();
        cloud.close();
    }

    private ColorChangeActivity open() {
        // programIndex 1 selects the lighting program set up in signIn.
        Intent intent = new Intent(App.getInstance(), ColorChangeActivity.class).putExtra("deviceSerialNumber", boxSerial).putExtra("programIndex", 1);
        opened = Robolectric.buildActivity(ColorChangeActivity.class, intent).setup();
        return opened.get();
    }

    @Test
    public void aNewPulseDurationIsSavedAndWrittenThenTheColourChanges() throws Exception {
        ColorChangeActivity screen = open();
        CustomNumberPicker picker = screen.findViewById(R.id.picker);
        // 300 / 100 = 3, the stored pulse shown in the picker's units.
        assertEquals(3, picker.getValue());

        // A value of 5 in the picker becomes the pulse of 500 checked below on the controller and
        // on the platform.
        picker.setValue(5);
        screen.findViewById(R.id.sendButton).performClick();
        waitFor(() -> !TreatmentSupport.framesSent(box, FrameManager.CMD_POOL_MANUAL_COMMAND).isEmpty());
        // The first manual command frame is the colour change on output 1.
        JSONObject command = TreatmentSupport.framesSent(box, FrameManager.CMD_POOL_MANUAL_COMMAND).get(0);
        assertEquals("colorChange", command.getString("command"));
        assertEquals(1, command.getInt("outputIndex"));
        // The new pulse reached the controller before the colour change, and the platform.
        assertEquals(500, box.poolPrograms.getJSONObject(1).getInt("auxiliaryCyclicDuration"));
        // The platform is updated separately, so its value is waited for.
        waitFor(() -> cloud.programs(boxId).optJSONObject(1).optInt("auxiliaryCyclicDuration") == 500);
        waitFor(() -> TreatmentSupport.popupShows(screen.getString(R.string.ok)));
    }

    @Test
    public void anUnchangedPulseDurationOnlyChangesTheColour() throws Exception {
        ColorChangeActivity screen = open();
        screen.findViewById(R.id.sendButton).performClick();
        waitFor(() -> !TreatmentSupport.framesSent(box, FrameManager.CMD_POOL_MANUAL_COMMAND).isEmpty());
        // With the picker untouched, no program-write frame goes to the box and no request under
        // 27 reaches the platform.
        assertTrue(TreatmentSupport.framesSent(box, FrameManager.CMD_WRITE_POOL_PROGRAMS).isEmpty());
        assertTrue(cloud.requests(27).isEmpty());
    }
}
