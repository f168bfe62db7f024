/*
 * Edits a lighting line's program from the settings icon on its card in the lighting tab, from
 * sign-in, and checks what reaches the controller and the cloud. setUp puts one module with two
 * lighting programs on the cloud: "Path" is in auto mode with a 19:00–23:00 slot every day, and
 * "Terrace" is off with no slots. It then signs in, lets the tab find the controller in range and
 * waits for the second line to show. Each test opens LightingProgramActivity over the tab with
 * openProgram. It checks the controller's lines and outputs in box, and the cloud's programs for
 * the module.
 */
package fr.welmevio.connectedpool.garden;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.LightingManualCommandsActivity;
import fr.welmevio.connectedpool.activities.LightingProgramActivity;
import fr.welmevio.connectedpool.activities.LightingProgramWindowActivity;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;

/**
 * Editing a lighting program (off / auto, time slots, forced on) from the settings icon of
 * its line in the lighting tab, from sign-in; the tab's scan finds the lighting controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LightingProgramTest {
    private GardenRig rig;
    private FromStart path;
    /**
     * The controller the tab's scan finds. Its lines and outputs show what the app wrote to it.
     */
    private ControllerStandIn box;
    private String sn;
    private String moduleId;
    private GardenMainActivity home;

    @Before
    public void setUp() throws Exception {
        rig = new GardenRig();
        // The type, the four outputs and the number go into the serial number, and box is built
        // with the same type, serial and output count.
        sn = GardenRig.serial(71, 4, 1);
        moduleId = rig.addModule(sn, "Garden lights",
                new JSONObject().put("name", "Path").put("type", "lighting").put("mode", "auto")
                        .put("slots", new JSONArray().put(new JSONObject().put("start", 1140).put("end", 1380).put("days", 127))),
                new JSONObject().put("name", "Terrace").put("type", "lighting").put("mode", "off").put("slots", new JSONArray()));
        path = rig.signIn();
        box = new ControllerStandIn(71, sn, "Garden lights", 4, 2);
        home = rig.tabInRange(R.id.item_lighting, box, "AA:BB:CC:DD:EE:02");
        // Terrace is the second program, so once its label shows, both lines are listed.
        waitFor(() -> GardenRig.label(home.getWindow().getDecorView(), "Terrace") != null);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** The settings icon of the line's card in the lighting tab; the tab stays beneath. */
    private LightingProgramActivity openProgram(String line) throws Exception {
        // row climbs from the label to its list row, so the settings icon found is the one on that
        // line's own card.
        GardenRig.row(home, line).findViewById(R.id.settingsImageView).performClick();
        return path.nextOver(home);
    }

    @Test
    public void aLineSwitchedToAutoWithANewTimeSlotIsSentToTheControllerAndThePlatform() throws Exception {
        LightingProgramActivity program = openProgram("Terrace");
        // Programs keep the order they were added in: Path is 0 and Terrace is 1. The -1 default
        // makes a missing extra fail.
        assertEquals(1, program.getIntent().getIntExtra("programIndex", -1));
        assertTrue(((RadioButton) program.findViewById(R.id.offRadioButton)).isChecked());
        // With the line off, no add-time-slot entry is shown. It only appears after auto is
        // chosen.
        assertNull(GardenRig.label(program.getWindow().getDecorView(), program.getString(R.string.addATimeSlot)));
        program.findViewById(R.id.autoRadioButton).performClick();
        assertEquals(View.VISIBLE, program.findViewById(R.id.sendButton).getVisibility());

        FromStart.tap(program, program.getString(R.string.addATimeSlot));
        LightingProgramWindowActivity slot = path.nextOver(program);
        CustomTimePicker start = slot.findViewById(R.id.startTimePicker), end = slot.findViewById(R.id.endTimePicker);
        // 18:30 and 22:00 give 18 × 60 + 30 = 1110 and 22 × 60 = 1320 minutes, the values the row
        // and the controller are checked for below.
        start.setCurrentHour(18);
        start.setCurrentMinute(30);
        end.setCurrentHour(22);
        end.setCurrentMinute(0);
        // This option saves the slot and closes the slot screen, which the isFinishing check
        // confirms.
        slot.findViewById(R.id.optionTextView).performClick();
        assertTrue(slot.isFinishing());
        path.backTo(program);
        // row throws if no row shows this exact text, so this checks the new slot is listed,
        // formatted to the phone's clock.
        GardenRig.row(program, GardenRig.times(1110, 1320));

        program.findViewById(R.id.sendButton).performClick();
        waitFor(() -> box.lines != null && box.lines.optJSONObject(1) != null && "auto".equals(box.lines.optJSONObject(1).optString("mode")));
        JSONObject sentSlot = box.lines.getJSONObject(1).getJSONArray("slots").getJSONObject(0);
        assertEquals(1110, sentSlot.getInt("start"));
        assertEquals(1320, sentSlot.getInt("end"));
        // The days were never touched, so the new slot gets 127, the same value as the every-day
        // slot in setUp.
        assertEquals(127, sentSlot.getInt("days"));
        // each change reaches the platform as it is made: the new slot comes after the auto mode
        waitFor(() -> rig.cloud.programs(moduleId).optJSONObject(1).optJSONArray("slots").length() > 0);
        assertEquals("auto", rig.cloud.programs(moduleId).getJSONObject(1).getString("mode"));
        assertEquals(1110, rig.cloud.programs(moduleId).getJSONObject(1).getJSONArray("slots").getJSONObject(0).getInt("start"));
    }

    @Test
    public void aChangeLeftUnsentIsSentFromTheLightingTabsButton() throws Exception {
        LightingProgramActivity program = openProgram("Terrace");
        program.findViewById(R.id.autoRadioButton).performClick();
        // Leaving with back does not send the auto change. It stays pending for the tab.
        program.onBackPressed();
        path.backTo(home);

        // The tab's button only appears once there is an unsent change. Clicking it sends that
        // change to the controller.
        waitFor(() -> home.fab.getVisibility() == View.VISIBLE);
        home.fab.performClick();
        waitFor(() -> box.lines != null && box.lines.optJSONObject(1) != null && "auto".equals(box.lines.optJSONObject(1).optString("mode")));
    }

    @Test
    public void forcedOnRunsTheLineForTheChosenHalfHoursButWaitsForAModeChangeToBeSent() throws Exception {
        LightingProgramActivity program = openProgram("Path");
        assertTrue(((RadioButton) program.findViewById(R.id.autoRadioButton)).isChecked());
        GardenRig.row(program, GardenRig.times(1140, 1380));

        // an untransmitted mode change greys the forced-on entry
        program.findViewById(R.id.offRadioButton).performClick();
        FromStart.tap(program, program.getString(R.string.forcedOn));
        // Tapping forced on while greyed starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // the platform's answer to a change is written over the line: the user waits for it
        TestSupport.waitForAnswers();
        // Once the answers are in, choosing auto again lets forced on open its screen.
        program.findViewById(R.id.autoRadioButton).performClick();

        FromStart.tap(program, program.getString(R.string.forcedOn));
        LightingManualCommandsActivity manual = path.nextOver(program);
        CustomNumberPicker picker = manual.findViewById(R.id.picker);
        // Picker values count half-hours: value 3 shows 01:30, which is 3 × 30 = 90 minutes, the
        // time left waited for below.
        assertEquals("01:30", picker.getDisplayedValues()[3]);
        picker.setValue(3);
        manual.findViewById(R.id.sendButton).performClick();
        waitFor(() -> box.outputs[0].state == 1 && GardenRig.device(sn).lightingStatusData.getTimeLeft(0) == 90);
        assertEquals(2, box.outputs[0].origin);
        assertFalse(box.outputs[1].state == 1);

        // Value 0 sends no time, which turns output 0 back off.
        picker.setValue(0);
        manual.findViewById(R.id.sendButton).performClick();
        waitFor(() -> box.outputs[0].state == 0);
    }
}
