package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ManualCommandsActivity;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;
import standin.wifi.WifiControllerStandin;

/** Job 68: forcing an equipment on for N x 30 min, or stopping it, from ManualCommandsActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForcedOnTest {
    private PoolRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PoolRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void forcingTheFiltrationOnRunsItForTheChosenTimeAndStopEndsIt() throws Exception {
        ControllerStandIn box = rig.poolBox(PoolRig.program(0, "poolPump", "auto", "timeSlots", PoolRig.window(480, 720, 127)));
        ManualCommandsActivity screen = rig.open(ManualCommandsActivity.class, new Intent().putExtra("programIndex", 0));
        CustomNumberPicker picker = screen.findViewById(R.id.picker);
        View send = screen.findViewById(R.id.sendButton);
        assertEquals(screen.getString(R.string.stopForcedOn), picker.getDisplayedValues()[0]);
        assertEquals("01:30", picker.getDisplayedValues()[3]);
        assertTrue(send.isEnabled());

        picker.setValue(3);
        send.performClick();
        waitFor(() -> box.outputs[0].state == 1 && ShadowDialog.getLatestDialog() != null);
        assertEquals(2, box.outputs[0].origin);
        assertEquals(1, box.outputs[0].manualType);
        int remaining = rig.box().poolProgramming.mPrograms[0].remainingDuration;
        assertTrue("remaining " + remaining, remaining > 85 && remaining <= 90);

        picker.setValue(0);
        send.performClick();
        waitFor(() -> box.outputs[0].state == 0);
        assertEquals(0, box.outputs[0].manualType);
    }

    @Test
    public void fromAwayTheCommandGoesThroughThePlatformRelayToTheController() throws Exception {
        rig.poolBoxOnline(PoolRig.program(0, "poolPump", "auto", "timeSlots", PoolRig.window(480, 720, 127)));
        try (WifiControllerStandin controller = new WifiControllerStandin(rig.boxSerial).start()) {
            controller.module().withPool(3);
            rig.cloud.relayModulesTo("http://" + controller.address());
            ManualCommandsActivity screen = rig.open(ManualCommandsActivity.class, new Intent().putExtra("programIndex", 0));
            ((CustomNumberPicker) screen.findViewById(R.id.picker)).setValue(2);
            screen.findViewById(R.id.sendButton).performClick();

            waitFor(() -> controller.module().pool[0].value == 1 && ShadowDialog.getLatestDialog() != null);
            assertEquals(2, controller.module().pool[0].origin);
            JSONObject sent = rig.cloud.lastRequest("/api/module/" + rig.boxSerial + "/manual").body;
            assertEquals(0, sent.getJSONObject("pool").getInt("index"));
            assertEquals(2, sent.getJSONObject("pool").getInt("action"));
            assertEquals(3600, sent.getJSONObject("pool").getInt("manualDuration"));
        }
    }
}
