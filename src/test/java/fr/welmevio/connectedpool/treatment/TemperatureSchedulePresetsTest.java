package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.TemperatureScheduleActivity;
import fr.welmevio.connectedpool.activities.TemperatureSchedulePresetsListActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** Job 70: a heat-pump / filtering temperature schedule made from a preset of the platform. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TemperatureSchedulePresetsTest {
    private CloudStandIn cloud;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String controller = cloud.addModule(userId, TreatmentSupport.module(PoolTechOutputTest.CONTROLLER, "Pool controller"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(controller)));
        JSONArray summerPlans = new JSONArray()
                .put(new JSONArray().put(new JSONObject().put("start", 600).put("end", 720)))
                .put(new JSONArray().put(new JSONObject().put("start", 480).put("end", 1200)));
        cloud.setDocument("temperatureSchedulesPresets", new JSONObject().put("temperatureSchedulesPresets", new JSONArray()
                .put(new JSONObject().put("name", "Summer").put("thresholds", summerPlans).put("indexes", new JSONArray().put(0).put(0).put(1)))
                .put(new JSONObject().put("name", "Winter").put("thresholds", new JSONArray().put(new JSONArray().put(new JSONObject().put("start", 780).put("end", 840))))
                        .put("indexes", new JSONArray().put(0)))));
        TreatmentSupport.signIn("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        cloud.close();
    }

    private TemperatureSchedulePresetsListActivity openPresets() {
        // As PoolProgramActivity opens it from the "add a schedule" row: the index is the number of schedules.
        Intent intent = new Intent(App.getInstance(), TemperatureSchedulePresetsListActivity.class).putExtra("programIndex", 0).putExtra("scheduleIndex", 0);
        return Robolectric.buildActivity(TemperatureSchedulePresetsListActivity.class, intent).setup().get();
    }

    @Test
    public void aPresetPickedAndGivenItsDaysBecomesASchedule() throws Exception {
        TemperatureSchedulePresetsListActivity presets = openPresets();
        View presetsRoot = presets.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(presetsRoot, "Winter") != null);
        TreatmentSupport.clickRow(presetsRoot, "Summer");
        Intent next = shadowOf(presets).getNextStartedActivity();
        assertEquals(TemperatureScheduleActivity.class.getName(), next.getComponent().getClassName());

        TemperatureScheduleActivity schedule = Robolectric.buildActivity(TemperatureScheduleActivity.class, next).setup().get();
        View root = schedule.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, "Monday") != null);
        assertTrue(visibleTexts(root).contains("Summer"));
        // A new schedule offers no Delete row.
        assertFalse(visibleTexts(root).contains(schedule.getString(R.string.delete)));
        TreatmentSupport.clickRow(root, "Monday");
        TreatmentSupport.clickRow(root, "Saturday");
        TreatmentSupport.clickRow(root, schedule.getString(R.string.done));

        Intent back = shadowOf(schedule).getNextStartedActivity();
        assertEquals(PoolProgramActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        PoolProgramming.PoolProgram.TemperatureSchedule saved = DataManager.getInstance()
                .getDeviceCache(DataManager.getInstance().getDevice(PoolTechOutputTest.CONTROLLER)).poolProgramming.mPrograms[0].temperatureSchedules[0];
        assertEquals("Summer", saved.name);
        assertEquals((1 << 0) | (1 << 5), saved.days);
        assertEquals(2, saved.thresholds.size());
        assertEquals(1200, saved.thresholds.get(1).get(0).end);

        // The preset in use is no longer offered.
        TemperatureSchedulePresetsListActivity again = openPresets();
        waitFor(() -> cloud.requests(64).size() >= 2 && TreatmentSupport.findText(again.getWindow().getDecorView(), "Winter") != null);
        assertFalse(visibleTexts(again.getWindow().getDecorView()).contains("Summer"));
    }
}
