package fr.welmevio.connectedpool.garden;

import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.GardenMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.wifi.WifiControllerStandin;

/** From afar, from sign-in: the valves are reached through the garden's gateway, relayed by the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WateringThroughGatewayTest {
    private GardenRig rig;
    private WifiControllerStandin gateway;
    private WifiControllerStandin.Watering valves;
    private GardenMainActivity home;

    @Before
    public void setUp() throws Exception {
        rig = new GardenRig();
        String gatewaySn = GardenRig.serial(0x10, 0, 1), valvesSn = GardenRig.serial(230, 4, 2);
        gateway = new WifiControllerStandin(gatewaySn).start();
        valves = gateway.addChild(valvesSn, "Lawn valves").withWatering(4).watering;
        rig.cloud.relayModulesTo("http://127.0.0.1:" + gateway.port());
        rig.addOnlineModule(gatewaySn, "Gateway");
        rig.addModule(valvesSn, "Lawn valves", new String[]{"Front lawn", "Hedge", "Vegetables", "Roses"},
                new JSONObject().put("name", "Morning").put("cycle", 1).put("runningDays", 127)
                        .put("startTimes", new JSONArray().put(360)).put("durations", new JSONArray().put(10).put(10)));
        rig.signIn().tab(R.id.item_watering);
        home = (GardenMainActivity) rig.path.home;
        // Waits for the fragment's first status read and the station labels, so the first tap
        // finds its card.
        waitFor(() -> home.fragment.statusHasBeenDone && GardenRig.label(home.getWindow().getDecorView(), "Hedge") != null);
    }

    @After
    public void tearDown() {
        rig.close();
        // The gateway is closed after the rig.
        gateway.close();
    }

    private String state(String title) {
        return GardenRig.card(home, title, R.id.bigTextView);
    }

    @Test
    public void aStationIsStartedAndStoppedAndAProgramStartedThroughTheGateway() throws Exception {
        FromStart.tap(home, "Hedge");
        FromStart.pickFromMenu("00:15");
        waitFor(() -> valves.state == 1 && "ON".equals(state("Hedge")));
        // Hedge, second in the list, is station 2 in the gateway's state.
        assertEquals(2, valves.runningStation);
        assertEquals("00:15", GardenRig.card(home, "Hedge", R.id.bottomTextView));
        // The request log goes into the failure message; a manual start is a POST under
        // /api/module/ with /manual/ in its path.
        assertTrue(gateway.requests().toString(), gateway.requests().stream().anyMatch(r -> r.startsWith("POST /api/module/") && r.contains("/manual/")));

        FromStart.tap(home, "Hedge");
        waitFor(() -> valves.state == 0 && "OFF".equals(state("Hedge")));

        // the first program, named from 0 on the way, from 1 in the gateway's state
        FromStart.tap(home, "Morning");
        waitFor(() -> valves.state == 1 && valves.runningProgram == 1);
        // While the program runs, the gateway reports running station 0.
        assertEquals(0, valves.runningStation);
    }
}
