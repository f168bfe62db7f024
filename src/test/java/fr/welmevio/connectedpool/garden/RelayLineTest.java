/*
 * Covers the relay-line screens for a line's time slots and for the period, after sign-in. setUp
 * gives line "Path" two slots. WireActivity and PeriodActivity are opened directly through the rig
 * with their intent extras. SlotActivity is reached from WireActivity's list. Edits are checked on
 * the pending copy kept in the device cache, while the device's own line data must stay unchanged.
 */
package fr.welmevio.connectedpool.garden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PeriodActivity;
import fr.welmevio.connectedpool.activities.SlotActivity;
import fr.welmevio.connectedpool.activities.WireActivity;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.RelayLine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNumberPicker;

/**
 * The legacy relay-line screens: a line's time slots (WireActivity, SlotActivity) and the
 * period picker, after signing in. Nothing in the app starts WireActivity or PeriodActivity, so
 * they are opened directly; SlotActivity is the one WireActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RelayLineTest {
    private GardenRig rig;
    private FromStart path;
    /**
     * The serial number used in the screens' intent extras and in every lookup of the device.
     */
    private String sn;

    @Before
    public void setUp() throws Exception {
        rig = new GardenRig();
        sn = GardenRig.serial(71, 4, 1);
        // "Path": 19:00 - 23:00 every day and 06:00 - 07:00 Monday to Friday
        rig.addModule(sn, "Garden lights", new JSONObject().put("name", "Path").put("type", "lighting").put("mode", "auto")
                .put("slots", new JSONArray().put(new JSONObject().put("start", 1140).put("end", 1380).put("days", 127))
                        .put(new JSONObject().put("start", 360).put("end", 420).put("days", 31))));
        path = rig.signIn();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private RelayLine pending() {
        return DataManager.getInstance().getDeviceCache(GardenRig.device(sn)).lightingData.mLines[0];
    }

    private static String rowTitle(ListView list, int position) {
        // The row is built from the adapter instead of read from the screen, so its text can be
        // read whether or not the list has laid it out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
    }

    @Test
    public void aLinesSlotsAreListedEditedAndRemovedInThePendingProgramming() throws Exception {
        WireActivity wire = rig.start(WireActivity.class, new Intent().putExtra("deviceSerialNumber", sn)
                .putExtra("fr.welmevio.connectedpool.numWire", 0)).get();
        assertEquals("Path", ((TextView) wire.findViewById(R.id.enteteTextView)).getText().toString());
        ListView list = wire.findViewById(R.id.slotListView);
        // Two rows for the slots plus a last row for adding one, which is position 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(pending().mSlots[0].getTimeStringRepresentation(wire), rowTitle(list, 0));
        assertEquals(wire.getString(R.string.addATimeSlot), rowTitle(list, 2));

        // the second row opens its slot, which is edited in place
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        SlotActivity slot = path.next();
        assertEquals(slot.getString(R.string.timeSlot) + " 2", ((TextView) slot.findViewById(R.id.enteteTextView)).getText().toString());
        CustomTimePicker start = slot.findViewById(R.id.startTimePicker), end = slot.findViewById(R.id.endTimePicker);
        int[] from = new int[1], to = new int[1];
        pending().mSlots[1].getTime(from, to);
        // Minutes divided by 60 give the hour: a start of 360 shows 6.
        assertEquals(from[0] / 60, (int) start.getCurrentHour());
        // Ending two hours after the start hour, on the hour, gives an end 120 minutes later, e.g.
        // start 360 and end 480. This holds when the slot starts on the hour.
        end.setCurrentHour(from[0] / 60 + 2);
        end.setCurrentMinute(0);
        slot.findViewById(R.id.optionTextView).performClick();
        assertTrue(slot.isFinishing());
        pending().mSlots[1].getTime(from, to);
        // The edited times are kept so the slot can be found again after the removal moves it to
        // index 0.
        int[] edited = {from[0], to[0]};
        assertEquals(from[0] + 120, to[0]);

        ((Switch) wire.findViewById(R.id.aleatoireToggleButton)).performClick();
        assertTrue(pending().isRandom());

        // removing the first slot leaves the edited one alone in the list
        wire.onContextItemSelected(new RoboMenuItem(101) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
            }
        });
        // Only the edited slot is left, now first in the pending line.
        assertEquals(1, pending().getSetSlots().size());
        pending().mSlots[0].getTime(from, to);
        assertEquals(edited[0], from[0]);
        assertEquals(edited[1], to[0]);
        // The list shows the remaining slot and the add row.
        assertEquals(2, list.getAdapter().getCount());
        // nothing reached the controller: the device itself still has both slots
        assertEquals(2, GardenRig.device(sn).lightingData.mLines[0].getSetSlots().size());
    }

    /** Turns the picker's wheel to the value, as a user does (its listener is told). */
    private static void choose(CustomNumberPicker picker, int value) {
        // setValue alone does not call the value-change listener, so the shadow's listener is
        // called with the old and new value, as turning the wheel would.
        int old = picker.getValue();
        picker.setValue(value);
        ShadowNumberPicker shadow = Shadow.extract(picker);
        shadow.getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static Intent back(Activity screen) {
        // Back is what sets the result, so the intent is read only after it.
        screen.onBackPressed();
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void thePeriodPickerReturnsThePeriodAndAStartDayWithinIt() throws Exception {
        // A period of 3 shows as length value 2, so period = value + 1. The start day can range
        // from 0 to value, here 0 to 2.
        Intent extras = new Intent().putExtra("deviceSerialNumber", sn)
                .putExtra("fr.welmevio.connectedpool.periode", 3).putExtra("fr.welmevio.connectedpool.synchro", 1);
        PeriodActivity period = rig.start(PeriodActivity.class, extras).get();
        CustomNumberPicker length = period.findViewById(R.id.periodLengthPicker), startDay = period.findViewById(R.id.startDayPicker);
        assertEquals(2, length.getValue());
        assertEquals(1, startDay.getValue());
        assertEquals(2, startDay.getMaxValue());
        // Value 0 of the length picker shows the touslesjours text.
        assertEquals(period.getString(R.string.touslesjours), length.getDisplayedValues()[0]);

        // Choosing length 4 gives a period of 5 and raises the start day's maximum to 4, so day 4
        // can be chosen and is returned.
        choose(length, 4);
        assertEquals(4, startDay.getMaxValue());
        startDay.setValue(4);
        Intent result = back(period);
        assertEquals(5, result.getIntExtra("fr.welmevio.connectedpool.periode", 0));
        assertEquals(4, result.getIntExtra("fr.welmevio.connectedpool.synchro", -1));

        // a shorter period brings the start day within it; no period yet starts every 2 days from today
        PeriodActivity unset = rig.start(PeriodActivity.class, new Intent().putExtra("deviceSerialNumber", sn)).get();
        CustomNumberPicker unsetLength = unset.findViewById(R.id.periodLengthPicker), unsetStart = unset.findViewById(R.id.startDayPicker);
        // With no extras, length 1 and start day 0 are shown and returned as period 2 and start 0.
        assertEquals(1, unsetLength.getValue());
        assertEquals(0, unsetStart.getValue());
        Intent defaults = back(unset);
        assertEquals(2, defaults.getIntExtra("fr.welmevio.connectedpool.periode", 0));
        assertEquals(0, defaults.getIntExtra("fr.welmevio.connectedpool.synchro", -1));

        PeriodActivity shorter = rig.start(PeriodActivity.class, extras).get();
        CustomNumberPicker shorterLength = shorter.findViewById(R.id.periodLengthPicker), shorterStart = shorter.findViewById(R.id.startDayPicker);
        shorterStart.setValue(2);
        // Start day 2, then length 1: the maximum drops to 1, so the start day is brought down to
        // 1, and the period returned is 2.
        choose(shorterLength, 1);
        Intent clamped = back(shorter);
        assertEquals(2, clamped.getIntExtra("fr.welmevio.connectedpool.periode", 0));
        assertEquals(1, clamped.getIntExtra("fr.welmevio.connectedpool.synchro", -1));
    }
}
