package fr.welmevio.connectedpool.garden;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.PeriodActivity;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.products.Product;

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
 * Watering the garden from the watering tab: stations, programs, rain delay, water budget,
 * from sign-in; the tab's scan finds the valves' controller in Bluetooth range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WateringTest {
    private GardenRig rig;
    private FromStart path;
    private ControllerStandIn box;
    private String sn;
    private String moduleId;
    private GardenMainActivity home;

    @Before
    public void setUp() throws Exception {
        rig = new GardenRig();
        sn = GardenRig.serial(38, 4, 2);
        // program "Morning" waters the first two stations for 10 minutes at 06:00
        JSONObject morning = new JSONObject().put("name", "Morning").put("cycle", 1).put("runningDays", 127)
                .put("startTimes", new JSONArray().put(360)).put("durations", new JSONArray().put(10).put(10));
        String[] stations = {"Front lawn", "Hedge", "Vegetables", "Roses"};
        // The returned module id is what the platform requests and cloud records are checked
        // against later.
        moduleId = rig.addModule(sn, "Lawn valves", stations, morning);
        box = new ControllerStandIn(38, sn, "Lawn valves", 4, 1);
        // The controller gets the same program as the cloud, so "Morning" is program 0 whichever
        // source the tab reads.
        box.programs = new JSONArray().put(morning);
        // Names each station by its index on the controller, in the cloud's order: Front lawn 0,
        // Hedge 1, Vegetables 2, Roses 3.
        for (int i = 0; i < stations.length; i++) box.outputConfigs[i] = new JSONObject().put("Index", i).put("Name", stations[i]);
        path = rig.signIn();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private void open() throws Exception {
        home = rig.tabInRange(R.id.item_watering, box, "AA:BB:CC:DD:EE:03");
        // Station names appear only once they have been read, so waiting for "Hedge" keeps the
        // card lookups below from racing the first read.
        waitFor(() -> GardenRig.label(home.getWindow().getDecorView(), "Hedge") != null);
    }

    private String card(String title, int viewId) {
        return GardenRig.card(home, title, viewId);
    }

    @Test
    public void aStationWatersForTheChosenTimeAndAProgramRunsUntilStopped() throws Exception {
        open();
        assertEquals("OFF", card("Hedge", R.id.bigTextView));
        assertEquals(home.getString(R.string.noWateringInProgress), card("Lawn valves", R.id.bottomTextView));

        FromStart.tap(home, "Hedge");
        // Tapping a station card offers fixed durations, from five minutes up to two hours.
        assertEquals(Arrays.asList("00:05", "00:10", "00:15", "00:30", "01:00", "02:00"), GardenRig.popupEntries());
        FromStart.pickFromMenu("00:15");
        // Hedge is controller output 1; the wait covers both the controller switching it on and
        // the card showing it.
        waitFor(() -> box.outputs[1].state == 1 && "ON".equals(card("Hedge", R.id.bigTextView)));
        assertEquals("00:15", card("Hedge", R.id.bottomTextView));
        // The device card then names the manual run, its station and its duration.
        assertEquals(home.getString(R.string.manuel) + " Hedge 00:15", card("Lawn valves", R.id.bottomTextView));
        // Only the chosen station runs; the first station stays off.
        assertEquals("OFF", card("Front lawn", R.id.bigTextView));

        FromStart.tap(home, "Hedge");
        // A second tap on a running station stops it instead of offering durations again.
        waitFor(() -> box.outputs[1].state == 0 && "OFF".equals(card("Hedge", R.id.bigTextView)));

        FromStart.tap(home, "Morning");
        waitFor(() -> box.outputs[0].state == 1 && "ON".equals(card("Morning", R.id.bigTextView)));
        // The program runs through output 0 and reports program index 0, the first in the list.
        assertEquals(0, box.outputs[0].program);
        FromStart.tap(home, "Morning");
        waitFor(() -> box.outputs[0].state == 0 && "OFF".equals(card("Morning", R.id.bigTextView)));
    }

    @Test
    public void theDeviceCardTellsTheRainDelayAndATapTestsEveryValve() throws Exception {
        // Set before open(), so the very first read of the controller already carries a one-day
        // delay.
        box.offState = 1;
        open();
        // One day uses the R.string.jour resource.
        assertEquals(home.getString(R.string.off) + " 1 " + home.getString(R.string.jour), card("Lawn valves", R.id.bottomTextView));

        // the user leaves the tab and comes back to it: it reads the valves again
        box.offState = 3;
        path.tab(R.id.item_home);
        path.tab(R.id.item_watering);
        // Three days use R.string.jours, and the text changes only after the tab is reselected and
        // the controller is read again.
        waitFor(() -> (home.getString(R.string.off) + " 3 " + home.getString(R.string.jours)).equals(card("Lawn valves", R.id.bottomTextView)));

        box.offState = 0;
        FromStart.tap(home, "Lawn valves");
        FromStart.pickFromMenu("00:05");
        waitFor(() -> box.outputs[0].state == 1 && "ON".equals(card("Lawn valves", R.id.bigTextView)));
        assertEquals(2, box.outputs[0].origin);
        FromStart.tap(home, "Lawn valves");
        waitFor(() -> box.outputs[0].state == 0 && "OFF".equals(card("Lawn valves", R.id.bigTextView)));
    }

    @Test
    public void aLongPressSwitchesTheAutomaticWaterBudgetOnThePlatform() throws Exception {
        open();
        // Keeps the product the app holds, so the flag can be read straight from the app's model.
        Product valves = GardenRig.device(sn);
        // A long press, unlike a tap, opens a one-entry menu whose entry carries a check mark.
        GardenRig.row(home, "Lawn valves").performLongClick();
        assertEquals(Arrays.asList(home.getString(R.string.automaticWaterBudget)), GardenRig.popupEntries());
        assertFalse(GardenRig.popupEntryChecked(0));
        FromStart.pickFromMenu(home.getString(R.string.automaticWaterBudget));
        // Waits for the app's model, then checks the cloud module record and the request that
        // carried the module id.
        waitFor(() -> valves.generalData.isUsingAutomaticWaterBudget());
        assertTrue(rig.cloud.module(moduleId).getBoolean("automaticWaterBudget"));
        assertEquals(moduleId, rig.cloud.lastRequest(34).body.getString("module"));
        GardenRig.row(home, "Lawn valves").performLongClick();
        // Reopening the menu shows the entry checked.
        assertTrue(GardenRig.popupEntryChecked(0));

        // the platform out of reach: the choice is not kept and the user is told
        rig.cloud.close();
        GardenRig.row(home, "Lawn valves").performLongClick();
        FromStart.pickFromMenu(home.getString(R.string.automaticWaterBudget));
        waitFor(() -> home.getString(R.string.errorInternetNotAvailable).equals(latestDialogMessage()));
        // The flag keeps its earlier true value after the failed switch-off.
        assertTrue(valves.generalData.isUsingAutomaticWaterBudget());
    }

    @Test
    public void aLongerPeriodFromThePlatformShowsItsLaterStartDayOnThePeriodScreen() throws Exception {
        // the user picks a period for "Morning": every 3 days, from tomorrow
        PeriodActivity period = rig.start(PeriodActivity.class, new Intent().putExtra("deviceSerialNumber", sn)
                .putExtra("fr.welmevio.connectedpool.periode", 3).putExtra("fr.welmevio.connectedpool.synchro", 1)
                .putExtra("fr.welmevio.connectedpool.programIndex", 0)).get();
        // The start-day range follows the period: a period of 3 gives start days 0 to 2.
        CustomNumberPicker startDay = period.findViewById(R.id.startDayPicker);
        assertEquals(2, startDay.getMaxValue());

        // meanwhile the platform gets "Morning" every 7 days from 5 days on, and the app reads it
        // again, as a push would have it do (this host has no push messages)
        rig.cloud.setPrograms(moduleId, new JSONArray().put(new JSONObject().put("name", "Morning").put("cycle", 4)
                .put("periodLength", 7).put("synchroDay", 5)
                .put("startTimes", new JSONArray().put(360)).put("durations", new JSONArray().put(10).put(10))));
        NetworkingProgram.INSTANCE.getModulePrograms(GardenRig.device(sn), true);
        // A period of 7 widens the start-day range to 0 to 6 on the screen already open, without
        // restarting it.
        waitFor(() -> startDay.getMaxValue() == 6);
        // The period-length picker shows 6 for a 7-day period, one less than the length.
        assertEquals(6, ((CustomNumberPicker) period.findViewById(R.id.periodLengthPicker)).getValue());
        // The platform's synchroDay of 5 becomes the selected start day.
        assertEquals(5, startDay.getValue());
    }
}
