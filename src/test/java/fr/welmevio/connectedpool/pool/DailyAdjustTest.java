/*
 * Checks the daily-adjustment choice of the filtration program: the list of hour offsets, which
 * one is checked, and where a new choice is stored. The pool box gets one auto pool-pump program
 * driven by temperature and is brought near through PoolRig before its program screen opens.
 */
package fr.welmevio.connectedpool.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.FilteringTypeActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.data_model.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adjusting the daily filtration time, from the filtration program's "daily adjustment" row. */
@RunWith(RobolectricTestRunner.class)
public class DailyAdjustTest {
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
    public void choosingPlusTwoHoursSetsTheOffsetAndCloses() throws Exception {
        rig.filteringNear(rig.poolBox(PoolRig.program(0, "poolPump", "auto", "temperature")));
        PoolProgramActivity program = rig.program("Filtering");
        FromStart.tap(program, program.getString(R.string.dailyAjust));
        FilteringTypeActivity screen = rig.path.nextOver(program);
        assertEquals(screen.getString(R.string.dailyAjust), ((android.widget.TextView) screen.findViewById(R.id.enteteTextView)).getText().toString());
        for (String label : new String[]{"-4h", "-1h", "None", "1h", "4h"}) PoolRig.row(screen, label);
        // the current offset (none) is the checked row
        assertEquals(View.VISIBLE, PoolRig.row(screen, "None").findViewById(R.id.alertImageView).getVisibility());

        // Tapping the offset already in force leaves the screen open; only a different choice
        // closes it.
        PoolRig.row(screen, "None").performClick();
        assertFalse(screen.isFinishing());

        PoolRig.row(screen, "2h").performClick();
        assertTrue(screen.isFinishing());
        // 2h is stored as 120 in adaptOffset of program 0 in DataManager's device cache, while the
        // object from rig.box() still reads 0.
        assertEquals(120, DataManager.getInstance().getDeviceCache(rig.box()).poolProgramming.mPrograms[0].adaptOffset);
        assertEquals(0, rig.box().poolProgramming.mPrograms[0].adaptOffset);
        // back on the program, its row shows the new offset
        rig.path.returnFrom(screen);
        // Back on the program, its row shows 2 followed by the compact hour label.
        assertTrue(FromStart.shows(program, "2" + program.getString(R.string.compactHour)));
    }
}
