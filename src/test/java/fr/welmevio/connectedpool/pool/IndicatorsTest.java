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
        long measuredAt = System.currentTimeMillis() - 600_000;
        rig.addModule(new JSONObject().put("serialNumber", PoolRig.serial(55, 1)).put("name", "Analyzer")
                .put("inputs", new JSONArray()
                        .put(PoolRig.input(5, "x/10", "x*10", 26.5, measuredAt))
                        .put(PoolRig.input(6, "x/100", "x*100", 7.2, measuredAt))
                        .put(PoolRig.input(7, "x", "x", 650.0, measuredAt))));
        rig.signIn(new JSONObject().put("name", "Backyard pool"));

        rig.tab(R.id.item_indicators);
        MainActivity home = rig.path.home;
        waitFor(() -> PoolRig.find(home, "7.2") != null);
        assertTrue(home.fragment instanceof IndicatorsFragment);
        PoolRig.row(home, "26.5°");
        PoolRig.row(home, "650");

        PoolRig.row(home, "pH").performClick();
        SensorHistoryActivity history = rig.path.next();
        assertEquals(1, history.getIntent().getIntExtra("inputIndex", -1));
        assertNull(history.getIntent().getExtras().get("sensorIndex"));
    }
}
