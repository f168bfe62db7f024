/*
 * Drives an on-demand water analysis of a pool sensor through the app, using PoolRig's platform
 * and a sensor object that answers over Bluetooth. setUp registers the sensor on the platform with
 * three inputs whose last measures are an hour old, and signs in. It then gives each probe a new
 * raw value that differs from those measures. Both tests reach the analysis screen through
 * openFromIndicators. Only the first lets a scan find the sensor beforehand, so its buttons are
 * enabled; the second shows both buttons disabled without that scan.
 */
package fr.welmevio.connectedpool.pool;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.ManualWaterAnalysisActivity;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;

/** An on-demand water analysis of a LoRaWAN pool sensor, from the indicators menu. */
@RunWith(RobolectricTestRunner.class)
// a tall phone: below the settings tab's header (logo, avatar) its list of rows has room
@Config(qualifiers = "h1200dp")
public class WaterAnalysisTest {
    private PoolRig rig;
    private String sensorId;
    private ControllerStandIn sensor;

    @Before
    public void setUp() throws Exception {
        rig = new PoolRig();
        // One hour before now (3,600,000 ms), so the platform's stored measures are older than the
        // ones the analysis produces.
        long measuredAt = System.currentTimeMillis() - 3_600_000;
        String serial = PoolRig.serial(55, 1);
        sensorId = rig.addModule(new JSONObject().put("serialNumber", serial).put("name", "Analyzer")
                .put("inputs", new JSONArray()
                        .put(PoolRig.input(5, "x/10", "x*10", 25.0, measuredAt))
                        .put(PoolRig.input(6, "x/100", "x*100", 7.0, measuredAt))
                        .put(PoolRig.input(7, "x", "x", 600.0, measuredAt))));
        rig.signIn(new JSONObject().put("name", "Backyard pool"));
        // Same serial as the module registered on the platform, so the device the scan finds
        // carries the pool module's serial.
        sensor = new ControllerStandIn(55, serial, "Analyzer", 0, 3);
        // Raw readings the analysis fetches. With the "x/100" expression of the second input, 715
        // is expected to become 7.15 on the platform and in the app, replacing the 7.0 stored
        // before.
        sensor.inputs[0].rawValue = 268;
        sensor.inputs[1].rawValue = 715;
        sensor.inputs[2].rawValue = 702;
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** From the indicators tab, the analyzer item of the menu. */
    private ManualWaterAnalysisActivity openFromIndicators() throws Exception {
        rig.tab(R.id.item_indicators);
        MainActivity home = rig.path.home;
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar item may be absent or hidden until the tab's menu is ready, so the wait
        // comes before findItem, which would otherwise return null.
        waitFor(() -> toolbar.getMenu().findItem(R.id.floatPicto) != null && toolbar.getMenu().findItem(R.id.floatPicto).isVisible());
        MenuItem analyzer = toolbar.getMenu().findItem(R.id.floatPicto);
        toolbar.getMenu().performIdentifierAction(analyzer.getItemId(), 0);
        // The analysis screen is the activity that the menu action started, taken as the next one
        // on the rig's path.
        return rig.path.next();
    }

    @Test
    public void aQuickAnalysisReadsEveryProbeAfterAMinuteAndUpdatesThePool() throws Exception {
        // The owner has opened the analyzer's card from the settings' equipment list: its scan
        // found the analyzer near the phone.
        rig.tab(R.id.item_settings);
        FromStart.tap(rig.path.home, rig.path.home.getString(R.string.myEquipment));
        Activity equipment = rig.path.next();
        FromStart.tap(equipment, equipment.getString(R.string.myAnalyzer));
        Activity card = rig.path.next();
        // The advertisement is made while the analyzer's card is in front, since that card's scan
        // is what learns of the analyzer nearby. Backing out twice then returns to the home screen
        // with the sensor already known.
        FromStart.advertise(sensor, "AA:BB:CC:DD:EE:02");
        rig.path.back(card);
        rig.path.back(equipment);
        ManualWaterAnalysisActivity screen = openFromIndicators();
        assertTrue(screen.findViewById(R.id.button_quick_reading).isEnabled());

        screen.findViewById(R.id.button_quick_reading).performClick();
        // Every probe is powered before reading. The test waits on the third probe's flag, then
        // checks the first two, and confirms that nothing has been recorded under 19 yet.
        PoolRig.runUntil(() -> sensor.inputs[2].preFeeding);
        assertTrue(sensor.inputs[0].preFeeding && sensor.inputs[1].preFeeding);
        assertTrue(rig.cloud.requests(19).isEmpty());

        // The analysis is over once the popup shows, three requests under 19 have been made, and
        // the request recorded under 55 is the latest one the platform received.
        PoolRig.runUntil(() -> PoolRig.popupShows("") && rig.cloud.requests(19).size() == 3
                && rig.cloud.lastRequest(55) == rig.cloud.requests().get(rig.cloud.requests().size() - 1));
        // After the reading, every probe's pre-feeding flag is cleared again.
        assertFalse(sensor.inputs[0].preFeeding || sensor.inputs[1].preFeeding || sensor.inputs[2].preFeeding);
        assertEquals(3, rig.cloud.requests(19).size());
        // Index 1 is the second input, the one with the "x/100" expression: raw 715 / 100 = 7.15,
        // both on the platform and in the app's copy of the pool sensor.
        JSONObject ph = rig.cloud.module(sensorId).getJSONArray("inputs").getJSONObject(1);
        assertEquals(7.15, ph.getJSONObject("lastComputedMeasure").getDouble("value"), 1e-9);
        assertEquals(7.15, App.getInstance().getCurrentConnectedPool().getPoolSensor().inputsData.mInputs[1].getCalculatedCurrentValue(), 1e-9);

        // Dismissing the result popup closes the analysis screen.
        PoolRig.pressOk();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTheSensorInBluetoothRangeNoAnalysisCanStart() throws Exception {
        // Nothing advertises the sensor in this test, so the screen opens with both analysis
        // buttons disabled.
        ManualWaterAnalysisActivity screen = openFromIndicators();
        assertFalse(screen.findViewById(R.id.button_quick_reading).isEnabled());
        assertFalse(screen.findViewById(R.id.button_expert_analysis).isEnabled());
    }
}
