/*
 * Checks the forced-on screen of the lighting program, once near the box over Bluetooth and once
 * from away through a Wi-Fi gateway. forcedOn opens it from the filtering tab and checks it
 * targets program index 1. The picker's first entry stops a forced run and each later position
 * adds 30 minutes; the tests pick a position, press send and read back what the box or the gateway
 * recorded.
 */
package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ManualCommandsActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;
import standin.wifi.WifiControllerStandin;

/**
 * Forcing an equipment on for N x 30 min, or stopping it, from the "forced on" row of its
 * program (the lighting's here: the filtration program offers a boost instead).
 */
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

    /** The filtration and the lighting, both on their time slots. */
    private static JSONObject[] programs() throws Exception {
        return new JSONObject[]{PoolRig.program(0, "poolPump", "auto", "timeSlots", PoolRig.window(480, 720, 127)),
                PoolRig.program(1, "lighting", "auto", "timeSlots", PoolRig.window(1200, 1380, 127))};
    }

    /** From the filtering tab, the lighting program, then its "forced on" row. */
    private ManualCommandsActivity forcedOn() throws Exception {
        PoolProgramActivity program = rig.program("Lighting");
        FromStart.tap(program, program.getString(R.string.forcedOn));
        ManualCommandsActivity screen = rig.path.nextOver(program);
        assertEquals(1, screen.getIntent().getIntExtra("programIndex", -1));
        return screen;
    }

    @Test
    public void forcingTheLightingOnRunsItForTheChosenTimeAndStopEndsIt() throws Exception {
        ControllerStandIn box = rig.poolBox(programs());
        rig.filteringNear(box);
        ManualCommandsActivity screen = forcedOn();
        CustomNumberPicker picker = screen.findViewById(R.id.picker);
        View send = screen.findViewById(R.id.sendButton);
        // Position 0 is the stop entry; position 3 reads 01:30, three steps of 30 minutes.
        assertEquals(screen.getString(R.string.stopForcedOn), picker.getDisplayedValues()[0]);
        assertEquals("01:30", picker.getDisplayedValues()[3]);
        assertTrue(send.isEnabled());

        picker.setValue(3);
        send.performClick();
        // Position 3 turns output 1 on with origin 2 and manualType 1, while output 0, the
        // filtration, keeps manualType 0.
        waitFor(() -> box.outputs[1].state == 1 && ShadowDialog.getLatestDialog() != null);
        assertEquals(2, box.outputs[1].origin);
        assertEquals(1, box.outputs[1].manualType);
        assertEquals(0, box.outputs[0].manualType);
        // Position 3 means 90 minutes; the remaining duration may already have counted down, so
        // the check accepts anything above 85 up to 90.
        int remaining = rig.box().poolProgramming.mPrograms[1].remainingDuration;
        assertTrue("remaining " + remaining, remaining > 85 && remaining <= 90);

        // Position 0, the stop entry, turns the output off and clears manualType.
        picker.setValue(0);
        send.performClick();
        waitFor(() -> box.outputs[1].state == 0);
        assertEquals(0, box.outputs[1].manualType);
    }

    @Test
    public void fromAwayTheCommandGoesThroughTheGatewayRelayedByThePlatform() throws Exception {
        String gatewaySerial = PoolRig.serial(0x10, 1);
        try (WifiControllerStandin gateway = new WifiControllerStandin(gatewaySerial).start()) {
            WifiControllerStandin.Module box = gateway.addChild(PoolRig.serial(21, 1), "Pool box").withPool(3);
            // The cloud relays module requests to the gateway's address, so the command travels
            // from the app through the cloud to the gateway.
            rig.cloud.relayModulesTo("http://" + gateway.address());
            rig.poolBoxBehind(gatewaySerial, programs());
            ManualCommandsActivity screen = forcedOn();
            ((CustomNumberPicker) screen.findViewById(R.id.picker)).setValue(2);
            screen.findViewById(R.id.sendButton).performClick();

            // Position 2 means 60 minutes; the gateway's child then shows pool entry 1 on with
            // origin 2.
            waitFor(() -> box.pool[1].value == 1 && ShadowDialog.getLatestDialog() != null);
            assertEquals(2, box.pool[1].origin);
            CloudStandIn.Recorded sent = null;
            // Several requests may be recorded; the last one whose path starts with the gateway's
            // manual route is the one checked.
            for (CloudStandIn.Recorded request : rig.cloud.requests())
                if (request.path.startsWith("/api/module/" + gatewaySerial + "/manual/")) sent = request;
            assertEquals(1, sent.body.getJSONObject("pool").getInt("index"));
            assertEquals(2, sent.body.getJSONObject("pool").getInt("action"));
            // The 60 minutes are sent as manualDuration 3600 seconds, with index 1 for the
            // lighting and action 2.
            assertEquals(3600, sent.body.getJSONObject("pool").getInt("manualDuration"));
        }
    }
}
