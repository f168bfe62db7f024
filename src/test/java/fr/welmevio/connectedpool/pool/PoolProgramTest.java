/*
 * Checks one program edit end to end: a pool box with a pump program and a lighting program is
 * built, the filtering tab reaches it by scan, and the lighting row opens its screen. Choosing
 * "on" saves the program to the cloud and reveals the send button; pressing send writes the
 * outputs on the controller.
 */
package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ble.ControllerStandIn;

/** Editing a program, opened from its row of the filtering tab, and sending it to the controller. */
@RunWith(RobolectricTestRunner.class)
public class PoolProgramTest {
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
    public void switchingTheLightingOnIsSavedOnThePlatformAndSentToTheController() throws Exception {
        // Program 0 runs 08:00 to 12:00 (minutes 480 to 720) on all seven day bits (127).
        ControllerStandIn box = rig.poolBox(
                PoolRig.program(0, "poolPump", "auto", "timeSlots", PoolRig.window(480, 720, 127)),
                PoolRig.program(1, "lighting", "off", "timeSlots"));
        rig.filteringNear(box);
        PoolProgramActivity screen = rig.program("Lighting");
        assertEquals(screen.getString(R.string.lighting), ((TextView) screen.findViewById(R.id.enteteTextView)).getText().toString());
        View send = screen.findViewById(R.id.sendButton);
        // The send button stays hidden until the program has a change to send.
        assertEquals(View.INVISIBLE, send.getVisibility());

        screen.findViewById(R.id.onRadioButton).performClick();
        // Saving is awaited by the cloud's request 27 before the stored mode is read.
        waitFor(() -> rig.cloud.lastRequest(27) != null);
        assertEquals("on", rig.cloud.programs(rig.boxId).getJSONObject(1).getString("mode"));
        assertEquals(View.VISIBLE, send.getVisibility());
        assertTrue(send.isEnabled());

        send.performClick();
        // Both the output's new mode and request 31 are awaited, as either can come last.
        waitFor(() -> box.outputs[1].mode == 1 && rig.cloud.lastRequest(31) != null);
        assertEquals(1, box.outputs[1].state);
        // Output 0 is checked too, showing the send leaves the pump program's output in its
        // expected mode.
        assertEquals(2, box.outputs[0].mode);
    }
}
