/*
 * Checks the filtering tab's equipment list, its live states and its send button. The box holds a
 * pool-pump program and a lighting program on time slots, with the lighting output on and origin
 * 1, which the list shows as Automatic, turned on. Turning the filtration program off inside
 * PoolProgramActivity makes the send button appear; sending updates the box's output and the
 * cloud's programs, and the button hides again.
 */
package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ble.ControllerStandIn;

/** The pool equipment list (filtering tab) with live states, and sending pending changes. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentListTest {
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
    public void theListShowsEachEquipmentStateAndSendsTheChangesMadeInAProgram() throws Exception {
        ControllerStandIn box = rig.poolBox(
                PoolRig.program(0, "poolPump", "auto", "timeSlots", PoolRig.window(480, 720, 127)),
                PoolRig.program(1, "lighting", "auto", "timeSlots", PoolRig.window(1200, 1380, 127)));
        box.outputs[1].state = 1;
        box.outputs[1].origin = 1;
        rig.filteringNear(box);
        MainActivity home = rig.path.home;
        waitFor(() -> PoolRig.find(home, "Automatic, turned on") != null);
        assertTrue(home.fragment instanceof PoolProgrammingFragment);
        PoolRig.row(home, "Filtering");
        PoolRig.row(home, "Lighting");
        View send = home.findViewById(R.id.sendButton);
        // With no pending change the send button is invisible.
        assertEquals(View.INVISIBLE, send.getVisibility());

        // the user opens the filtration program, turns it off and goes back to the list
        PoolProgramActivity program = rig.program("Filtering");
        // Filtering is the first program, so programIndex is 0.
        assertEquals(0, program.getIntent().getIntExtra("programIndex", -1));
        program.findViewById(R.id.offRadioButton).performClick();
        rig.path.back(program);

        waitFor(() -> send.getVisibility() == View.VISIBLE && send.isEnabled());
        send.performClick();
        // The wait needs both output 0 of the box at mode 0 and a request recorded by
        // lastRequest(31) before the cloud's stored program is read.
        waitFor(() -> box.outputs[0].mode == 0 && rig.cloud.lastRequest(31) != null);
        assertEquals("off", rig.cloud.programs(rig.boxId).getJSONObject(0).getString("mode"));
        waitFor(() -> send.getVisibility() == View.INVISIBLE);
    }
}
