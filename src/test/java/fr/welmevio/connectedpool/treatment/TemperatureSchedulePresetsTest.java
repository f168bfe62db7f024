/*
 * Tests building a temperature schedule for the controller's filtering program from a preset the
 * platform serves. signIn gives the controller one program, index 0, on the temperature rule with
 * no windows. It also stores a presets document with two presets: Summer, with two threshold lists
 * and indexes 0, 0, 1, and Winter, with one list. openProgram waits until the app has loaded the
 * presets before opening the program. The test picks Summer, chooses two days and saves, then
 * checks the schedule kept in the device cache and that Summer is left out of the list offered
 * next.
 */
package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.TemperatureScheduleActivity;
import fr.welmevio.connectedpool.activities.TemperatureSchedulePresetsListActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/**
 * A filtering temperature schedule made from a preset of the platform, from sign-in: the
 * program's "add a schedule" row shows once the app has loaded the presets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TemperatureSchedulePresetsTest {
    private CloudStandIn cloud;
    private FromStart path;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        // Reuses the controller serial from PoolTechOutputTest, which also serves to look the
        // device up in the cache.
        String controller = cloud.addModule(userId, TreatmentSupport.module(PoolTechOutputTest.CONTROLLER, "Pool controller"));
        cloud.setPrograms(controller, new JSONArray().put(new JSONObject().put("index", 0).put("name", "").put("type", "poolPump")
                .put("mode", "auto").put("rule", "temperature").put("windows", new JSONArray())));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(controller)));
        // Summer's two threshold lists: one window from 600 to 720, and one from 480 to 1200,
        // which the saved schedule's last check reads.
        JSONArray summerPlans = new JSONArray()
                .put(new JSONArray().put(new JSONObject().put("start", 600).put("end", 720)))
                .put(new JSONArray().put(new JSONObject().put("start", 480).put("end", 1200)));
        cloud.setDocument("temperatureSchedulesPresets", new JSONObject().put("temperatureSchedulesPresets", new JSONArray()
                .put(new JSONObject().put("name", "Summer").put("thresholds", summerPlans).put("indexes", new JSONArray().put(0).put(0).put(1)))
                .put(new JSONObject().put("name", "Winter").put("thresholds", new JSONArray().put(new JSONArray().put(new JSONObject().put("start", 780).put("end", 840))))
                        .put("indexes", new JSONArray().put(0)))));
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        path.close();
        cloud.close();
    }

    /** The filtering program, opened from the filtering tab. */
    private PoolProgramActivity openProgram() throws Exception {
        // the presets load with the account's data, with no screen of the install asking for them
        FromStart.waitFor(() -> !DataManager.getInstance().getTemperatureSchedulePresets().isEmpty());
        path.tab(R.id.item_filtering);
        FromStart.tap(path.home, "Filtering");
        return path.next();
    }

    @Test
    public void aPresetPickedAndGivenItsDaysBecomesASchedule() throws Exception {
        PoolProgramActivity program = openProgram();
        FromStart.tap(program, program.getString(R.string.addASchedule));
        TemperatureSchedulePresetsListActivity presets = path.next();
        // The program's first schedule gets index 0.
        assertEquals(0, presets.getIntent().getIntExtra("scheduleIndex", -1));
        // Waiting for Winter, the last preset, makes sure the list is filled before Summer is
        // tapped.
        FromStart.waitFor(() -> FromStart.shows(presets, "Winter"));
        FromStart.tap(presets, "Summer");

        TemperatureScheduleActivity schedule = path.next();
        View root = schedule.getWindow().getDecorView();
        FromStart.tap(schedule, "Monday");
        assertTrue(visibleTexts(root).contains("Summer"));
        // A new schedule offers no Delete row.
        assertFalse(visibleTexts(root).contains(schedule.getString(R.string.delete)));
        FromStart.tap(schedule, "Saturday");
        FromStart.tap(schedule, schedule.getString(R.string.done));

        PoolProgramActivity back = path.next();
        // Saving returns to the program screen with FLAG_ACTIVITY_CLEAR_TOP, which clears the
        // preset and schedule screens opened above it.
        assertTrue((back.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        PoolProgramming.PoolProgram.TemperatureSchedule saved = DataManager.getInstance()
                .getDeviceCache(DataManager.getInstance().getDevice(PoolTechOutputTest.CONTROLLER)).poolProgramming.mPrograms[0].temperatureSchedules[0];
        assertEquals("Summer", saved.name);
        // Monday sets bit 0 and Saturday sets bit 5: 1 + 32 = 33.
        assertEquals((1 << 0) | (1 << 5), saved.days);
        // Both of Summer's threshold lists are copied, and the first window of list 1 ends at
        // 1200, as in the preset.
        assertEquals(2, saved.thresholds.size());
        assertEquals(1200, saved.thresholds.get(1).get(0).end);

        // The preset in use is no longer offered.
        FromStart.waitFor(() -> FromStart.shows(back, "Summer"));
        FromStart.tap(back, back.getString(R.string.addASchedule));
        TemperatureSchedulePresetsListActivity again = path.next();
        // Waits for a second request of kind 64 and for Winter to show before checking that Summer
        // is absent.
        FromStart.waitFor(() -> cloud.requests(64).size() >= 2 && FromStart.shows(again, "Winter"));
        assertFalse(visibleTexts(again.getWindow().getDecorView()).contains("Summer"));
    }
}
