package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.SmartEnergyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** Smart energy of the pool's two-wire power monitoring controller, from its row in the filtering tab after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SmartEnergyTest {
    static final String POWER_MONITOR = "FD00060202AABBCCDDEE060001";

    private CloudStandIn cloud;
    private String poolId;
    private FromStart path;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        // ipxType 6, one input named Grid import with last value 1200, and output 0 reporting
        // usesSmartEnergy false, which is the switch's starting position.
        JSONObject monitor = TreatmentSupport.module(POWER_MONITOR, "Power monitor").put("ipxType", 6)
                .put("inputs", new JSONArray().put(new JSONObject().put("index", 1).put("type", 51).put("name", "Grid import")
                        .put("lastValue", new JSONObject().put("value", 1200).put("date", "2024-06-01T10:00:00.000Z"))))
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("ipxData", new JSONObject().put("usesSmartEnergy", false))));
        String moduleId = cloud.addModule(userId, monitor);
        poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(moduleId)));
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        path.close();
        cloud.close();
    }

    private JSONObject pending() {
        // An empty object while nothing is pending, so optBoolean reads false instead of failing.
        JSONObject pending = cloud.moduleBySerial(POWER_MONITOR).optJSONArray("outputs").optJSONObject(0).optJSONObject("pendingIpxData");
        return pending != null ? pending : new JSONObject();
    }

    /** The smart energy row of the filtering tab, once the screen has read the controller (its spinner stops); the tab stays beneath. */
    private SmartEnergyActivity open() throws Exception {
        path.tab(R.id.item_filtering);
        FromStart.tap(path.home, path.home.getString(R.string.smartEnergy));
        SmartEnergyActivity screen = path.nextOver(path.home);
        // The screen gets the pool's id under the connectedPool extra.
        assertEquals(poolId, screen.getIntent().getStringExtra("connectedPool"));
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipe_container);
        waitFor(() -> !spinner.isRefreshing());
        return screen;
    }

    @Test
    public void showsTheMeasuredPowerAndTurnsSmartEnergyOn() throws Exception {
        SmartEnergyActivity screen = open();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> cloud.lastRequest(2) != null && TreatmentSupport.findText(root, "Grid import") != null);
        // 1200 shows followed by the watt unit; the message lists the visible texts if it does
        // not.
        assertTrue(visibleTexts(root).toString(), visibleTexts(root).stream().anyMatch(t -> t.startsWith("1200" + screen.getString(R.string.compactWatt))));
        Switch toggle = root.findViewById(R.id.infoSwitch);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // The switch only writes pending data, so the screen shows the mode as active but waiting
        // for synchronization.
        waitFor(() -> pending().optBoolean("usesSmartEnergy"));
        String waiting = screen.getString(R.string.active) + " (" + screen.getString(R.string.waitingForSynchronization) + ")";
        waitFor(() -> TreatmentSupport.findText(root, waiting) != null);
    }

    @Test
    public void withoutThePlatformTheSwitchGoesBackToTheModeInForce() throws Exception {
        SmartEnergyActivity screen = open();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> TreatmentSupport.findText(root, "Grid import") != null);
        // The cloud stops after the screen has loaded, so the switch's write cannot reach it.
        cloud.close();

        Switch toggle = root.findViewById(R.id.infoSwitch);
        toggle.performClick();
        String expected = screen.getString(R.string.errorInternetNotAvailable);
        waitFor(() -> expected.equals(latestDialogMessage()));
        // After the error dialog the switch goes back to unchecked, and the row reads inactive,
        // the mode the output still reports.
        waitFor(() -> !((Switch) root.findViewById(R.id.infoSwitch)).isChecked());
        assertTrue(visibleTexts(root).contains(screen.getString(R.string.inactive)));
    }
}
