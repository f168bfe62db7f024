/*
 * Checks, end to end, the screen that writes wired network settings to a relay during
 * installation. start gives the account one pool with no modules and a relay in install mode built
 * with LRMBETH. open signs in, lets the hub lead to the relay's network settings and waits for the
 * send button. fixedAddress turns off automatic addressing and fills the three fixed fields
 * through dialogs; each test then sends and reads the values stored on the relay object.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.install.InstallSupport.clickRow;
import static fr.welmevio.connectedpool.install.InstallSupport.enterInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.NetworkSettingsActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** The wired network settings of a relay without Wi-Fi setup, as the install hub adds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RelayNetworkSettingsTest {
    private CloudStandIn cloud;
    private ControllerStandIn relay;
    private FromStart path;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        // Unlike the LRMB relay of the Wi-Fi test, this relay is built with LRMBETH, and the
        // nearby pick below leads to NetworkSettingsActivity.
        relay = new ControllerStandIn(6, InstallSupport.serial(6, 1), "LRMBETH", 0, 0);
        relay.installMode = true;
    }

    @After
    public void stop() {
        // path is set only inside open, so it stays null when a test fails before reaching it.
        if (path != null) path.close();
        cloud.close();
    }

    /**
     * A pool without modules: the main view opens the install hub, which offers a relay first;
     * the relay near the phone is picked from the list, read, and its network settings open.
     */
    private NetworkSettingsActivity open() throws Exception {
        path = FromStart.signIn("owner@example.com", "secret1");
        StartSetupActivity hub = path.next();
        FromStart.tap(hub, hub.getString(R.string.yes));
        HelpBlActivity help = path.nextOver(hub);
        FromStart.advertise(relay, "AA:BB:CC:DD:EE:06");
        FromStart.pickNearby(help);
        NetworkSettingsActivity screen = path.nextOver(help);
        View send = screen.findViewById(R.id.sendButton);
        // The tests wait for the send button to become visible before editing any row.
        FromStart.waitFor(() -> send.getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void fixedAddress(NetworkSettingsActivity screen, String ip) {
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // The automatic IP switch is flipped first; then the IP address, subnet mask and router
        // rows are each edited through a dialog filled by enterInDialog.
        InstallSupport.row(rows, screen.getString(R.string.automaticIpAddress)).findViewById(R.id.infoSwitch).performClick();
        FromStart.idle();
        clickRow(rows, screen.getString(R.string.ipAddress));
        enterInDialog(ip);
        clickRow(rows, screen.getString(R.string.subnetMask));
        enterInDialog("255.255.255.0");
        clickRow(rows, screen.getString(R.string.router));
        enterInDialog("10.0.0.1");
    }

    @Test
    public void aFixedAddressIsWrittenToTheRelayWithTheCloudAddressThenTheSetupGoesOn() throws Exception {
        NetworkSettingsActivity screen = open();
        fixedAddress(screen, "10.0.0.50");

        screen.findViewById(R.id.sendButton).performClick();

        String done = screen.getString(R.string.networkSetupComplete);
        // The complete message shows as the latest dialog once the write is done; the relay then
        // holds the fixed address, keeps automatic DNS, and has been given the app's cloud domain
        // as its web URL.
        FromStart.waitFor(() -> done.equals(latestDialogMessage()));
        assertFalse(relay.ipAutomatic);
        assertEquals("10.0.0.50", relay.ipAddress);
        assertEquals("255.255.255.0", relay.subnetMask);
        assertEquals("10.0.0.1", relay.routerAddress);
        assertTrue(relay.dnsAutomatic);
        assertEquals(WebConstants.getDomain(App.getInstance()), relay.webURL);
        // After the write the install hub opens again for this relay's serial.
        Activity next = path.next();
        assertTrue(next instanceof StartSetupActivity);
        assertEquals(relay.serialNumber, next.getIntent().getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void anAddressThatIsNotIpv4IsRefusedAndTheSecondDnsServerMayStayEmpty() throws Exception {
        NetworkSettingsActivity screen = open();
        // 10.0.0 has three parts instead of four, so send is refused with invalidIpAddress and the
        // relay keeps ipAutomatic true.
        fixedAddress(screen, "10.0.0");

        screen.findViewById(R.id.sendButton).performClick();
        FromStart.idle();
        assertEquals(screen.getString(R.string.invalidIpAddress), latestDialogMessage());
        assertTrue(relay.ipAutomatic);

        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        clickRow(rows, screen.getString(R.string.ipAddress));
        enterInDialog("10.0.0.50");
        // Turning off automatic DNS and filling only the first server is enough for send to
        // succeed, so the second server may stay empty.
        InstallSupport.row(rows, screen.getString(R.string.automaticDns)).findViewById(R.id.infoSwitch).performClick();
        FromStart.idle();
        clickRow(rows, screen.getString(R.string.dnsServer1));
        enterInDialog("10.0.0.2");
        screen.findViewById(R.id.sendButton).performClick();

        String done = screen.getString(R.string.networkSetupComplete);
        FromStart.waitFor(() -> done.equals(latestDialogMessage()));
        assertEquals("10.0.0.2", relay.dnsServer1);
        assertFalse(relay.dnsAutomatic);
    }
}
