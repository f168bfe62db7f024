/*
 * Tests editing filtration time slots from a program screen. Each test builds a pool box with one
 * program through PoolRig, reaches it by scan from the filtering tab, and opens a slot screen over
 * the program. Edits land in the device cache's pending program, read back by pending(), while the
 * box's own programming keeps its old windows until sent. The tests cover adding a slot, unticking
 * a day under a Saturday-first locale, refusing overlapping or backwards times, deleting a slot,
 * and a variable-speed slot set through a dialog.
 */
package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.PoolWindowActivity;
import fr.welmevio.connectedpool.activities.VariableSpeedPoolWindowActivity;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

/** Editing a filtration time slot, from the time slot rows of the filtration program. */
@RunWith(RobolectricTestRunner.class)
// a phone's height: the time pickers and the list of days share the screen
@Config(qualifiers = "h800dp")
public class TimeSlotTest {
    private PoolRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PoolRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** The filtration program (08:00 - 12:00 every day), opened from the filtering tab. */
    private PoolProgramActivity timeSlotsProgram() throws Exception {
        // One window from 08:00 to 12:00 (minutes 480 to 720) on all seven day bits.
        rig.filteringNear(rig.poolBox(PoolRig.program(0, "poolPump", "auto", "timeSlots", PoolRig.window(480, 720, 127))));
        return rig.program("Filtering");
    }

    /** The program's row with this text opens its time slot. */
    private <T extends android.app.Activity> T open(PoolProgramActivity program, String row) throws Exception {
        FromStart.tap(program, row);
        // The slot screen opens over the program, which stays beneath.
        return rig.path.nextOver(program);
    }

    /**
     * Each button is pressed before its picker is set, start first; minutes are set to zero.
     */
    private static void setTimes(PoolWindowActivity screen, int startHour, int endHour) {
        CustomTimePicker start = screen.findViewById(R.id.startTimePicker), end = screen.findViewById(R.id.endTimePicker);
        screen.findViewById(R.id.debutButton).performClick();
        start.setCurrentHour(startHour);
        start.setCurrentMinute(0);
        screen.findViewById(R.id.finButton).performClick();
        end.setCurrentHour(endHour);
        end.setCurrentMinute(0);
    }

    private PoolProgram pending() {
        // The device cache holds the edited copy; the box's own programs keep the sent state.
        return DataManager.getInstance().getDeviceCache(rig.box()).poolProgramming.mPrograms[0];
    }

    @Test
    public void addingASlotOnWeekdaysAndSaturdayPutsItInThePendingProgram() throws Exception {
        PoolProgramActivity program = timeSlotsProgram();
        PoolWindowActivity screen = open(program, program.getString(R.string.addATimeSlot));
        // One slot already exists, so the new one gets index 1 and is titled with a one-based
        // number.
        assertEquals(1, screen.getIntent().getIntExtra("windowIndex", -1));
        assertEquals("Time slot 2", ((TextView) screen.findViewById(R.id.enteteTextView)).getText().toString());

        setTimes(screen, 14, 18);
        // 14:00 to 18:00 gives a four-hour duration.
        assertEquals(screen.getString(R.string.duration) + " : 04:00", ((TextView) screen.findViewById(R.id.durationTextView)).getText().toString());
        // Unticking Sunday (bit 6) leaves bits 0 to 5, Monday to Saturday: 0x3F.
        PoolRig.row(screen, "Sunday").performClick();
        screen.findViewById(R.id.optionTextView).performClick();

        assertTrue(screen.isFinishing());
        PoolProgram.PoolWindow added = pending().mWindows[1];
        // 840 = 14 * 60 and 1080 = 18 * 60 minutes; on is the span in seconds, 4 * 3600.
        assertEquals(840, added.start);
        assertEquals(1080, added.end);
        assertEquals(0x3F, added.getDays());
        assertEquals(4 * 3600, added.getOn());
        assertEquals(2, pending().getNumberOfSettedWindows());
        // The new slot stays pending: the box itself still has its one window.
        assertEquals(1, rig.box().poolProgramming.mPrograms[0].getNumberOfSettedWindows());
    }

    @Test
    public void whereTheWeekStartsOnSaturdayTheMondayRowUnticksMonday() throws Exception {
        // The default locale is process-wide, so it is restored in finally for other tests.
        Locale before = Locale.getDefault();
        // a phone set to English (Egypt), whose week starts on Saturday
        Locale.setDefault(new Locale("en", "EG"));
        try {
            // Holds the locale's premise before the app runs under it.
            assertEquals(Calendar.SATURDAY, Calendar.getInstance().getFirstDayOfWeek());
            PoolProgramActivity program = timeSlotsProgram();
            PoolWindowActivity screen = open(program, program.getString(R.string.touslesjours));
            PoolRig.row(screen, "Monday").performClick();
            screen.findViewById(R.id.optionTextView).performClick();

            assertTrue(screen.isFinishing());
            // bit 0 is Monday; the other six days stay, and no bit past Sunday is set
            assertEquals(0x7E, pending().mWindows[0].getDays());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void anOverlappingOrBackwardsSlotIsRefusedAndDeleteRemovesOne() throws Exception {
        PoolProgramActivity program = timeSlotsProgram();
        PoolWindowActivity screen = open(program, program.getString(R.string.addATimeSlot));
        // 10:00 to 13:00 overlaps the existing 08:00 to 12:00 slot.
        setTimes(screen, 10, 13);
        screen.findViewById(R.id.optionTextView).performClick();
        String message = latestDialogMessage();
        // The message names the clashing slot; the text after its name is not checked.
        assertTrue(message, message.startsWith(screen.getString(R.string.theTimeSlotOverlapsWithAnotherOne) + " : Time slot 1 ("));
        assertFalse(screen.isFinishing());

        // An end before the start is refused with its own message.
        setTimes(screen, 16, 15);
        screen.findViewById(R.id.optionTextView).performClick();
        assertEquals(screen.getString(R.string.theEndTimeMustBeLaterThanTheStartTime), latestDialogMessage());
        assertFalse(screen.isFinishing());
        // Neither refused save added a window.
        assertEquals(1, pending().getNumberOfSettedWindows());

        // back on the program, the user opens the slot there is and deletes it
        rig.path.back(screen);
        PoolWindowActivity first = open(program, program.getString(R.string.touslesjours));
        // The existing slot opens at index 0.
        assertEquals(0, first.getIntent().getIntExtra("windowIndex", -1));
        PoolRig.row(first, first.getString(R.string.delete)).performClick();
        assertTrue(first.isFinishing());
        assertEquals(0, pending().getNumberOfSettedWindows());
    }

    @Test
    public void aVariableSpeedSlotGetsItsTimesFromTheDialogAndItsSpeed() throws Exception {
        // Controller type 48 with a variableSpeed rule and no windows.
        rig.filteringNear(rig.poolBox(48, PoolRig.program(0, "poolPump", "auto", "variableSpeed")));
        PoolProgramActivity program = rig.program("Filtering");
        VariableSpeedPoolWindowActivity screen = open(program, program.getString(R.string.addATimeSlot));
        assertEquals(screen.getString(R.string.add), ((TextView) screen.findViewById(R.id.optionTextView)).getText().toString());

        // The speed radio sits inside the row showing that label.
        PoolRig.row(screen, "SPEED 3").findViewById(R.id.speed3RadioButton).performClick();
        PoolRig.row(screen, "Start / End").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<CustomTimePicker> pickers = pickers(dialog.getWindow().getDecorView(), new java.util.ArrayList<>());
        // The first picker in tree order is set to 10:00 and the second to 12:30; the expected
        // start 600 and end 750 show which is which.
        pickers.get(0).setCurrentHour(10);
        pickers.get(0).setCurrentMinute(0);
        pickers.get(1).setCurrentHour(12);
        pickers.get(1).setCurrentMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's handler so the times are on the screen before it saves.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.optionTextView).performClick();

        assertTrue(screen.isFinishing());
        PoolProgram pending = pending();
        assertEquals(1, pending.mVariableSpeedWindows.size());
        PoolProgram.PoolWindow added = pending.mVariableSpeedWindows.get(0);
        assertEquals(600, added.start);
        assertEquals(750, added.end);
        assertEquals(3, added.getSpeed());
        // The days were not touched, and all seven bits are set.
        assertEquals(0x7F, added.getDays());
        // 10:00 to 12:30 is 150 minutes, stored as seconds on; off stays 0.
        assertEquals(150 * 60, added.getOn());
        assertEquals(0, added.getOff());
    }

    private static java.util.List<CustomTimePicker> pickers(View view, java.util.List<CustomTimePicker> found) {
        // Depth-first in child order; a time picker's own children are not searched.
        if (view instanceof CustomTimePicker) found.add((CustomTimePicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pickers(((ViewGroup) view).getChildAt(i), found);
        return found;
    }
}
