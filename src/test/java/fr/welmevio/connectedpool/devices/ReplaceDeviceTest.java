package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.NetworkSettingsActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.ble.ControllerStandIn;

/**
 * Job 46: replacing the pool's relay from its card: the new relay found nearby is set up, then the
 * platform puts it in the old one's place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReplaceDeviceTest {
    private Account account;
    private String oldRelay;
    private String oldId;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        oldRelay = String.format("%02X%010X%04X", 6, 1, App.getInstance().getClientID());
        oldId = account.module(oldRelay, "Relay");
        path = account.signIn();
    }

    @After
    public void tearDown() {
        path.close();
        account.close();
    }

    @Test
    public void theNewRelayIsSetUpThenTakesTheOldOnesPlaceOnThePlatform() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.myRelay));
        Activity card = path.next();
        // the user waits for the card to load (its installation guide row shows)
        FromStart.waitFor(() -> FromStart.shows(card, card.getString(R.string.guide)));
        FromStart.tap(card, card.getString(R.string.replaceTheDevice));
        FromStart.answerPopup(card.getString(R.string.replace));

        // the nearby devices of the relay's kind are looked for, the card closed
        HelpBlActivity help = path.next();
        assertTrue(help.getIntent().getBooleanExtra("replacingDevice", false));
        assertEquals(Arrays.asList(6, 16, 19), help.getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
        assertTrue(card.isFinishing());
        ControllerStandIn newRelay = new ControllerStandIn(6, String.format("%02X%010X%04X", 6, 2, App.getInstance().getClientID()), "LRMBETH", 0, 0);
        newRelay.installMode = true;
        FromStart.advertise(newRelay, "AA:BB:CC:DD:EE:06");
        FromStart.pickNearby(help);

        NetworkSettingsActivity network = path.nextOver(help);
        View send = network.findViewById(R.id.sendButton);
        FromStart.waitFor(() -> send.getVisibility() == View.VISIBLE);
        send.performClick();
        StartSetupActivity setup = path.next();
        FromStart.tap(setup, setup.getString(R.string.next));
        FromStart.tap(setup, setup.getString(R.string.next));

        FromStart.waitFor(() -> account.cloud.lastRequest(11) != null);
        JSONObject body = account.cloud.lastRequest(11).body;
        assertEquals(oldId, body.getString("module"));
        assertEquals(newRelay.serialNumber, body.getJSONObject("newModule").getString("serialNumber"));
        assertNull(account.cloud.module(oldId));
        assertNotNull(account.cloud.moduleBySerial(newRelay.serialNumber));
    }
}
