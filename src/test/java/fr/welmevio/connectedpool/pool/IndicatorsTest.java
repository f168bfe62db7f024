/*
 * Checks two routes into a sensor's history: the indicators tab of the pool app and the pool tab
 * of the garden app. Modules with inputs are added to the account before sign-in, each input given
 * a read formula, a write formula, a value and a time ten minutes back. Each test then taps a row
 * and reads the history screen's intent extras.
 */
package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The indicators tab shows the pool's latest water measures; a tap opens their history. */
@RunWith(RobolectricTestRunner.class)
public class IndicatorsTest {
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
    public void theTabShowsTemperaturePhAndRedoxAndATapOpensTheHistoryOfThatMeasure() throws Exception {
        // 600_000 ms puts each measure ten minutes before now.
        long measuredAt = System.currentTimeMillis() - 600_000;
        rig.addModule(new JSONObject().put("serialNumber", PoolRig.serial(55, 1)).put("name", "Analyzer")
                .put("inputs", new JSONArray()
                        .put(PoolRig.input(5, "x/10", "x*10", 26.5, measuredAt))
                        .put(PoolRig.input(6, "x/100", "x*100", 7.2, measuredAt))
                        .put(PoolRig.input(7, "x", "x", 650.0, measuredAt))));
        rig.signIn(new JSONObject().put("name", "Backyard pool"));

        rig.tab(R.id.item_indicators);
        MainActivity home = rig.path.home;
        // The rows are expected to show the three values as 26.5°, 7.2 and 650.
        waitFor(() -> PoolRig.find(home, "7.2") != null);
        assertTrue(home.fragment instanceof IndicatorsFragment);
        PoolRig.row(home, "26.5°");
        PoolRig.row(home, "650");

        // pH is the analyzer's second input, so the history opens with inputIndex 1 and no
        // sensorIndex extra at all.
        PoolRig.row(home, "pH").performClick();
        SensorHistoryActivity history = rig.path.next();
        assertEquals(1, history.getIntent().getIntExtra("inputIndex", -1));
        assertNull(history.getIntent().getExtras().get("sensorIndex"));
    }

    @Test
    public void onThePoolTabOfTheGardenAppThePressureRowOpensTheHistoryOfThePressure() throws Exception {
        long measuredAt = System.currentTimeMillis() - 600_000;
        rig.addModule(new JSONObject().put("serialNumber", PoolRig.serial(1, 1)).put("name", "Gateway"));
        // a pool sensor whose probe hangs on a bus: it is listed ahead of the pressure
        rig.addModule(new JSONObject().put("serialNumber", PoolRig.serial(76, 1)).put("name", "Analyzer")
                .put("inputs", new JSONArray().put(PoolRig.input(5, "x/10", "x*10", 26.5, measuredAt)
                        .put("sensors", new JSONArray().put(PoolRig.input(5, "x/10", "x*10", 26.5, measuredAt))))));
        rig.addModule(new JSONObject().put("serialNumber", PoolRig.serial(29, 1)).put("name", "Pressure")
                .put("inputs", new JSONArray().put(PoolRig.input(8, "x/100", "x*100", 1.8, measuredAt))));
        rig.signInToGarden(new JSONObject().put("name", "Backyard pool"));

        rig.tab(R.id.item_pool);
        MainActivity home = rig.path.home;
        waitFor(() -> PoolRig.find(home, "Pressure") != null);
        PoolRig.row(home, "Pressure").performClick();
        SensorHistoryActivity history = rig.path.next();
        // The pressure module has a single input, so inputIndex is 0, and sensorIndex is set to
        // Integer.MAX_VALUE instead of being left out as in the pH case.
        assertEquals(0, history.getIntent().getIntExtra("inputIndex", -1));
        assertEquals(Integer.MAX_VALUE, history.getIntent().getIntExtra("sensorIndex", -1));
    }
}
