package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static fr.welmevio.connectedpool.install.InstallSupport.clickRow;
import static fr.welmevio.connectedpool.install.InstallSupport.enterInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.NetworkSettingsActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Job 29: the wired network settings of a relay without Wi-Fi setup. */
@RunWith(RobolectricTestRunner.class)
public class RelayNetworkSettingsTest {
    private CloudStandIn cloud;
    private ControllerStandIn relay;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");
        relay = new ControllerStandIn(6, InstallSupport.serial(6, 1), "LRMBETH", 0, 0);
    }

    @After
    public void stop() {
        InstallSupport.disconnect();
        cloud.close();
    }

    /** As HelpBlActivity opens it once the relay chosen nearby has been read. */
    private NetworkSettingsActivity open() throws Exception {
        Product product = InstallSupport.nearbyProduct(relay, "AA:BB:CC:DD:EE:06");
        product.setupRead();
        waitFor(() -> !relay.installMode);
        InstallSupport.idle();
        Intent intent = new Intent(App.getInstance(), NetworkSettingsActivity.class).putExtra("deviceSerialNumber", relay.serialNumber)
                .putExtra("fromInstallation", true).putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.pool)));
        NetworkSettingsActivity screen = Robolectric.buildActivity(NetworkSettingsActivity.class, intent).setup().get();
        View send = screen.findViewById(R.id.sendButton);
        InstallSupport.await(() -> send.getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void fixedAddress(NetworkSettingsActivity screen, String ip) {
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        InstallSupport.row(rows, screen.getString(R.string.automaticIpAddress)).findViewById(R.id.infoSwitch).performClick();
        InstallSupport.idle();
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
        InstallSupport.await(() -> done.equals(latestDialogMessage()));
        assertFalse(relay.ipAutomatic);
        assertEquals("10.0.0.50", relay.ipAddress);
        assertEquals("255.255.255.0", relay.subnetMask);
        assertEquals("10.0.0.1", relay.routerAddress);
        assertTrue(relay.dnsAutomatic);
        assertEquals(WebConstants.getDomain(App.getInstance()), relay.webURL);
        InstallSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(relay.serialNumber, next.getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void anAddressThatIsNotIpv4IsRefusedAndTheSecondDnsServerMayStayEmpty() throws Exception {
        NetworkSettingsActivity screen = open();
        fixedAddress(screen, "10.0.0");

        screen.findViewById(R.id.sendButton).performClick();
        InstallSupport.idle();
        assertEquals(screen.getString(R.string.invalidIpAddress), latestDialogMessage());
        assertTrue(relay.ipAutomatic);

        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        clickRow(rows, screen.getString(R.string.ipAddress));
        enterInDialog("10.0.0.50");
        InstallSupport.row(rows, screen.getString(R.string.automaticDns)).findViewById(R.id.infoSwitch).performClick();
        InstallSupport.idle();
        clickRow(rows, screen.getString(R.string.dnsServer1));
        enterInDialog("10.0.0.2");
        screen.findViewById(R.id.sendButton).performClick();

        String done = screen.getString(R.string.networkSetupComplete);
        InstallSupport.await(() -> done.equals(latestDialogMessage()));
        assertEquals("10.0.0.2", relay.dnsServer1);
        assertFalse(relay.dnsAutomatic);
    }
}
