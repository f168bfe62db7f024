/*
 * Tests the Wi-Fi step the install hub opens for a relay, from the networks the relay reports to
 * the credentials written back to it. start gives the relay two visible networks, one WPA2 and one
 * WEP, each with the key the tests expect to succeed. open signs in, picks the relay nearby and
 * waits until both networks are listed. choose taps a row and types into the passphrase dialog,
 * validate presses its positive button, and the tests check whether that button was enabled and
 * what the relay stored.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.WifiSetupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Connecting a new relay to the home Wi-Fi over Bluetooth, as the install hub adds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RelayWifiSetupTest {
    private CloudStandIn cloud;
    private ControllerStandIn relay;
    private FromStart path;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        relay = new ControllerStandIn(16, InstallSupport.serial(16, 1), "LRMB", 0, 0);
        relay.installMode = true;
        // Each entry holds the network name, its security type and the key the tests see accepted;
        // a different key for OldRouter ends in the invalid-password message.
        relay.visibleHotspots.add(new String[]{"HomeNet", "WPA2", "correct horse battery"});
        relay.visibleHotspots.add(new String[]{"OldRouter", "WEP", "0A1B2C3D4E"});
    }

    @After
    public void stop() {
        if (path != null) path.close();
        cloud.close();
    }

    /**
     * A pool without modules: the main view opens the install hub, which offers a relay first;
     * the relay near the phone is picked from the list, read, and its Wi-Fi setup opens.
     */
    private WifiSetupActivity open() throws Exception {
        // path is set only here, so stop finds it null when a test fails before open runs.
        path = FromStart.signIn("owner@example.com", "secret1");
        StartSetupActivity hub = path.next();
        FromStart.tap(hub, hub.getString(R.string.yes));
        HelpBlActivity help = path.nextOver(hub);
        FromStart.advertise(relay, "AA:BB:CC:DD:EE:16");
        FromStart.pickNearby(help);
        WifiSetupActivity screen = path.nextOver(help);
        ListView networks = screen.findViewById(R.id.hotspotsList);
        // The wait holds until the adapter has exactly two rows, one for each entry of
        // visibleHotspots.
        FromStart.waitFor(() -> networks.getAdapter().getCount() == 2);
        return screen;
    }

    /** Chooses the network and types the passphrase; returns whether Validate accepts it. */
    private static AlertDialog choose(WifiSetupActivity screen, int position, String passphrase) {
        ListView networks = screen.findViewById(R.id.hotspotsList);
        // The click goes through performItemClick with a freshly built row view; the dialog it
        // opens is then taken as Robolectric's latest dialog.
        networks.performItemClick(networks.getAdapter().getView(position, null, networks), position, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwdEditText)).setText(passphrase);
        return dialog;
    }

    private static void validate(AlertDialog dialog) {
        // Presses the positive button and idles, so the dialog's action has run before the caller
        // waits for the outcome.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromStart.idle();
    }

    @Test
    public void theNetworkChosenWithItsPassphraseIsJoinedThenTheSetupGoesOn() throws Exception {
        WifiSetupActivity screen = open();
        assertTrue(visibleTexts(screen.findViewById(R.id.hotspotsList)).contains("HomeNet"));

        AlertDialog dialog = choose(screen, 0, "short");
        // The five characters of short fall under the 8-character minimum WPA2 sets for a
        // passphrase, so Validate stays disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.pwdEditText)).setText("correct horse battery");
        validate(dialog);

        String done = screen.getString(R.string.networkSetupComplete);
        FromStart.waitFor(() -> done.equals(latestDialogMessage()));
        assertEquals("HomeNet", relay.wifiSsid);
        assertEquals("correct horse battery", relay.wifiPassword);
        Activity next = path.next();
        assertTrue(next instanceof StartSetupActivity);
        assertEquals(relay.serialNumber, next.getIntent().getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void aWepKeyFollowsItsRulesAndAWrongOneIsReported() throws Exception {
        WifiSetupActivity screen = open();

        // 5 or 13 characters, sent as hex, or 10 or 26 hex digits
        AlertDialog dialog = choose(screen, 1, "abcd");
        // abcd has 4 characters, none of the lengths the rule above allows.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.pwdEditText)).setText("0a1b2c3d4g");
        // 0a1b2c3d4g has the 10 characters of a hex key, but g is not a hex digit, so it is still
        // refused.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.pwdEditText)).setText("abcde");
        // abcde has 5 characters, so Validate is enabled and the key is sent as hex.
        validate(dialog);

        String wrong = screen.getString(R.string.invalidPassword);
        FromStart.waitFor(() -> wrong.equals(latestDialogMessage()));
        // abcde goes out as the hex of its ASCII codes, a as 61 through e as 65, giving
        // 6162636465; it does not match OldRouter's key, so the invalid-password message appears.
        assertEquals("6162636465", relay.wifiPassword);

        validate(choose(screen, 1, "0a1b2c3d4e"));
        String done = screen.getString(R.string.networkSetupComplete);
        FromStart.waitFor(() -> done.equals(latestDialogMessage()));
        // Ten hex digits are sent as typed but in upper case: 0a1b2c3d4e becomes 0A1B2C3D4E.
        assertEquals("0A1B2C3D4E", relay.wifiPassword);
    }
}
