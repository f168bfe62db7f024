/*
 * Switches the garden's lighting lines on and off from the lighting tab, and reads their state
 * from each line's card. setUp puts one module with two lighting lines on the cloud, signs in,
 * lets the tab's scan find the controller and waits for the second line to show. The tests act
 * through taps and the long-press menu. Results are checked both on the controller's outputs and
 * on the cards' text.
 */
package fr.welmevio.connectedpool.garden;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.GardenMainActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;

/**
 * Switching the garden's lights on or off from the lighting tab, and seeing their state,
 * from sign-in; the tab's scan finds the lighting controller in Bluetooth range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LightingTest {
    private GardenRig rig;
    private ControllerStandIn box;
    private GardenMainActivity home;

    @Before
    public void setUp() throws Exception {
        rig = new GardenRig();
        // The type and output count match the controller built below, so the scan pairs the two.
        String sn = GardenRig.serial(71, 4, 1);
        // "Path" follows its time slot (19:00 - 23:00), "Terrace" is off
        rig.addModule(sn, "Garden lights",
                new JSONObject().put("name", "Path").put("type", "lighting").put("mode", "auto")
                        .put("slots", new JSONArray().put(new JSONObject().put("start", 1140).put("end", 1380).put("days", 127))),
                new JSONObject().put("name", "Terrace").put("type", "lighting").put("mode", "off").put("slots", new JSONArray()));
        rig.signIn();
        box = new ControllerStandIn(71, sn, "Garden lights", 4, 2);
        home = rig.tabInRange(R.id.item_lighting, box, "AA:BB:CC:DD:EE:02");
        waitFor(() -> GardenRig.label(home.getWindow().getDecorView(), "Terrace") != null);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * The big text of a line's card shows its state: OFF, AUTO or ON.
     */
    private String state(String line) {
        return GardenRig.card(home, line, R.id.bigTextView);
    }

    @Test
    public void aTapSwitchesALineOnAndTheNextOneOff() throws Exception {
        assertEquals("OFF", state("Terrace"));
        assertEquals("AUTO", state("Path"));

        // Terrace is the second line, so its tap drives output 1 of the controller.
        FromStart.tap(home, "Terrace");
        waitFor(() -> box.outputs[1].state == 1 && "ON".equals(state("Terrace")));
        // The controller records origin 2 for this switch.
        assertEquals(2, box.outputs[1].origin);

        FromStart.tap(home, "Terrace");
        waitFor(() -> box.outputs[1].state == 0 && "OFF".equals(state("Terrace")));
        // Switching Terrace leaves Path's output, output 0, off.
        assertEquals(0, box.outputs[0].state);
    }

    @Test
    public void aLongPressOffersTimersThenOnlyTurningOff() throws Exception {
        GardenRig.row(home, "Path").performLongClick();
        // A line that is not forced on offers six timers, followed by settings.
        assertEquals(Arrays.asList("00:05", "00:10", "00:15", "00:30", "01:00", "02:00", home.getString(R.string.settings)), GardenRig.popupEntries());

        FromStart.pickFromMenu("00:30");
        waitFor(() -> box.outputs[0].state == 1 && "ON".equals(state("Path")));
        String left = GardenRig.card(home, "Path", R.id.bottomTextView);
        // Either value is accepted because the clock may tick past a minute between sending and
        // reading the card.
        assertTrue(left, left.equals("00:30") || left.equals("00:29"));

        GardenRig.row(home, "Path").performLongClick();
        // Once the line runs, its menu offers only turning off and settings.
        assertEquals(Arrays.asList(home.getString(R.string.turnOff), home.getString(R.string.settings)), GardenRig.popupEntries());
        FromStart.pickFromMenu(home.getString(R.string.turnOff));
        // Turning off hands Path back to its program, so its card reads AUTO again.
        waitFor(() -> box.outputs[0].state == 0 && "AUTO".equals(state("Path")));
    }
}
