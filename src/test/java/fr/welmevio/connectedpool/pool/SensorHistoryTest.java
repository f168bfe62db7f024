/*
 * Tests a sensor's history screen and its CSV export against an in-process cloud. setUp adds two
 * modules with platform-kept inputs and conversions, then signs in. Each test seeds measures on
 * one input, opens its row on the indicators tab, and reads what the chart plots or what file is
 * shared. Point positions are checked against slots computed from the request the screen sent, so
 * the test follows whatever range and bar count the app asked for.
 */
package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

/** A sensor's history chart (day and week tabs, each measure on its own slot) and its CSV export. */
@RunWith(RobolectricTestRunner.class)
public class SensorHistoryTest {
    private static final long HOUR = 3_600_000L;
    private PoolRig rig;
    private String sensorId;
    private String analyzerId;

    @Before
    public void setUp() throws Exception {
        rig = new PoolRig();
        // Every input's last measure is dated one hour before now.
        long now = System.currentTimeMillis();
        // Input index 1 (x/100) is the one the first test seeds and opens through the "pH" row.
        sensorId = rig.addModule(new JSONObject().put("serialNumber", PoolRig.serial(55, 1)).put("name", "Analyzer")
                .put("inputs", new JSONArray()
                        .put(PoolRig.input(5, "x/10", "x*10", 26.5, now - HOUR))
                        .put(PoolRig.input(6, "x/100", "x*100", 7.25, now - HOUR))
                        .put(PoolRig.input(7, "x", "x", 650.0, now - HOUR))));
        // The module named Pressure is kept in analyzerId; its only input is what the export test
        // shares.
        analyzerId = rig.addModule(new JSONObject().put("serialNumber", PoolRig.serial(29, 1)).put("name", "Pressure")
                .put("inputs", new JSONArray().put(PoolRig.input(8, "x/100", "x*100", 1.8, now - HOUR))));
        // signIn creates the pool holding both modules added above.
        rig.signIn(new JSONObject().put("name", "Backyard pool"));
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Opens the indicators tab and taps the row showing this text, as a user does. */
    private SensorHistoryActivity openHistory(String rowText) throws Exception {
        rig.tab(R.id.item_indicators);
        MainActivity home = rig.path.home;
        // find scrolls the shown lists, so a row off-screen is still reached.
        waitFor(() -> PoolRig.find(home, rowText) != null);
        PoolRig.row(home, rowText).performClick();
        return rig.path.next();
    }

    /** The latest screen the activity started with that action, or null. */
    private static Intent started(Activity activity, String action) {
        // Each getNextStartedActivity call removes one intent from the queue, so intents with
        // other actions are discarded and not seen by a later call.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            if (action.equals(intent.getAction())) return intent;
        return null;
    }

    /**
     * Y values of every data set, in set order then entry order.
     */
    private static List<Float> plotted(CombinedChart chart) {
        List<Float> values = new ArrayList<>();
        for (IDataSet<? extends Entry> set : chart.getData().getDataSets())
            for (Entry e : set.getValues()) values.add(e.getY());
        return values;
    }

    /** Where the plotted points stand along the time axis. */
    private static List<Float> positions(CombinedChart chart) {
        List<Float> xs = new ArrayList<>();
        for (IDataSet<? extends Entry> set : chart.getData().getDataSets())
            for (Entry e : set.getValues()) xs.add(e.getX());
        return xs;
    }

    /** The slots, among the bars asked for, that hold these times. */
    private static List<Float> slots(CloudStandIn.Recorded asked, long... times) throws Exception {
        // A time maps to slot (time - start) * bars / (end - start), truncated; with a 24-hour
        // range and 1440 bars, a time 21 hours after the start gives 21 * 1440 / 24 = 1260.
        long start = WFBLUtils.getDateMillis(asked.body.getString("startDate"));
        long end = WFBLUtils.getDateMillis(asked.body.getString("endDate"));
        int bars = asked.body.getInt("numberOfBar");
        List<Float> slots = new ArrayList<>();
        // Multiplying in long before dividing keeps the slot exact; a week in milliseconds times
        // 168 stays well within long.
        for (long time : times) slots.add((float) ((time - start) * bars / (end - start)));
        return slots;
    }

    @Test
    public void theChartShowsTheMeasuresOfTheDayThenOfTheWeek() throws Exception {
        long now = System.currentTimeMillis();
        String ph = rig.inputId(sensorId, 1);
        // Fifty hours back lies outside the day view but inside the week view, so it shows only
        // after the switch.
        rig.cloud.addInputMeasure(ph, PoolRig.iso(now - 50 * HOUR), 6.9);
        rig.cloud.addInputMeasure(ph, PoolRig.iso(now - 3 * HOUR), 7.1);
        rig.cloud.addInputMeasure(ph, PoolRig.iso(now - 2 * HOUR), 7.3);
        rig.cloud.addInputMeasure(ph, PoolRig.iso(now - HOUR), 7.25);

        SensorHistoryActivity history = openHistory("pH");
        assertEquals("History - pH", ((TextView) history.findViewById(R.id.enteteTextView)).getText().toString());
        CombinedChart chart = history.findViewById(R.id.chart);
        waitFor(() -> chart.getData() != null);
        assertEquals(List.of(7.1f, 7.3f, 7.25f), plotted(chart));
        // Request 33 is the history fetch; its body gives the input, range and bar count.
        CloudStandIn.Recorded asked = rig.cloud.lastRequest(33);
        assertEquals(ph, asked.body.getString("inputId"));
        // 1440 bars over a day means one bar a minute.
        assertEquals(1440, asked.body.getInt("numberOfBar"));
        // Each point stands on the minute of its measure; the empty minutes between stay empty.
        assertEquals(slots(asked, now - 3 * HOUR, now - 2 * HOUR, now - HOUR), positions(chart));

        history.findViewById(R.id.weekButton).performClick();
        // The request itself can come before the chart's new data, so both the 168-bar request and
        // the data are awaited.
        waitFor(() -> rig.cloud.lastRequest(33).body.optInt("numberOfBar") == 168 && chart.getData() != null);
        assertEquals(List.of(6.9f, 7.1f, 7.3f, 7.25f), plotted(chart));
        assertEquals(slots(rig.cloud.lastRequest(33), now - 50 * HOUR, now - 3 * HOUR, now - 2 * HOUR, now - HOUR), positions(chart));
    }

    @Test
    public void theExportSharesTheYearOfMeasuresAsACsvFile() throws Exception {
        long now = System.currentTimeMillis();
        String pressure = rig.inputId(analyzerId, 0);
        // A month back, still inside the year the export covers.
        rig.cloud.addInputMeasure(pressure, PoolRig.iso(now - 30L * 24 * HOUR), 1.6);
        rig.cloud.addInputMeasure(pressure, PoolRig.iso(now - HOUR), 1.8);
        // an app that takes CSV files
        IntentFilter csv = new IntentFilter(Intent.ACTION_SEND);
        // Registering an activity for ACTION_SEND of text/csv lets the share find a target.
        csv.addDataType("text/csv");
        csv.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, csv);

        SensorHistoryActivity history = openHistory("Pressure");
        assertEquals("History - Pressure", ((TextView) history.findViewById(R.id.enteteTextView)).getText().toString());
        Toolbar toolbar = history.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.exportCSV) != null);
        // Triggers the export menu item as the toolbar would.
        toolbar.getMenu().performIdentifierAction(R.id.exportCSV, 0);

        java.util.concurrent.atomic.AtomicReference<Intent> shared = new java.util.concurrent.atomic.AtomicReference<>();
        // compareAndSet stores the first chooser found; it swaps null for null while none is
        // started, and the condition only holds on the pass where an intent gets stored.
        waitFor(() -> shared.compareAndSet(null, started(history, Intent.ACTION_CHOOSER)) && shared.get() != null);
        assertEquals(pressure, rig.cloud.lastRequest(50).body.getString("inputId"));
        Intent chooser = shared.get();
        // The chooser wraps the actual send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("pt.cudell.bluezone", file.getAuthority());
        // The file the app wrote for that input must be the one named by the shared URI.
        File written = DataManager.loadCSVFile(pressure);
        assertEquals(written.getName(), file.getLastPathSegment());
        String content = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
        // A header, then one line per measure in time order: ISO UTC date, semicolon, value.
        assertEquals("date;value\n" + PoolRig.iso(now - 30L * 24 * HOUR) + ";1.6\n" + PoolRig.iso(now - HOUR) + ";1.8\n", content);
    }
}
