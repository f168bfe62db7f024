package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.WifiSetupActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Job 28: connecting a new relay to the home Wi-Fi over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class RelayWifiSetupTest {
    private CloudStandIn cloud;
    private ControllerStandIn relay;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");
        relay = new ControllerStandIn(16, InstallSupport.serial(16, 1), "LRMB", 0, 0);
        relay.visibleHotspots.add(new String[]{"HomeNet", "WPA2", "correct horse battery"});
        relay.visibleHotspots.add(new String[]{"OldRouter", "WEP", "0A1B2C3D4E"});
    }

    @After
    public void stop() {
        InstallSupport.disconnect();
        cloud.close();
    }

    /** As HelpBlActivity opens it once the relay chosen nearby has been read. */
    private WifiSetupActivity open() throws Exception {
        Product product = InstallSupport.nearbyProduct(relay, "AA:BB:CC:DD:EE:16");
        product.setupRead();
        waitFor(() -> !relay.installMode);
        InstallSupport.idle();
        Intent intent = new Intent(App.getInstance(), WifiSetupActivity.class).putExtra("deviceSerialNumber", relay.serialNumber)
                .putExtra("fromInstallation", true).putExtra("featureSteps", new ArrayList<>(Collections.singletonList(FeatureStep.pool)));
        WifiSetupActivity screen = Robolectric.buildActivity(WifiSetupActivity.class, intent).setup().get();
        ListView networks = screen.findViewById(R.id.hotspotsList);
        waitFor(() -> networks.getAdapter().getCount() == 2);
        InstallSupport.idle();
        return screen;
    }

    /** Chooses the network and types the passphrase; returns whether Validate accepts it. */
    private static AlertDialog choose(WifiSetupActivity screen, int position, String passphrase) {
        ListView networks = screen.findViewById(R.id.hotspotsList);
        networks.performItemClick(networks.getAdapter().getView(position, null, networks), position, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwdEditText)).setText(passphrase);
        return dialog;
    }

    private static void validate(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        InstallSupport.idle();
    }

    @Test
    public void theNetworkChosenWithItsPassphraseIsJoinedThenTheSetupGoesOn() throws Exception {
        WifiSetupActivity screen = open();
        assertTrue(visibleTexts(screen.findViewById(R.id.hotspotsList)).contains("HomeNet"));

        AlertDialog dialog = choose(screen, 0, "short");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.pwdEditText)).setText("correct horse battery");
        validate(dialog);

        String done = screen.getString(R.string.networkSetupComplete);
        InstallSupport.await(() -> done.equals(latestDialogMessage()));
        assertEquals("HomeNet", relay.wifiSsid);
        assertEquals("correct horse battery", relay.wifiPassword);
        InstallSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(relay.serialNumber, next.getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void aWepKeyFollowsItsRulesAndAWrongOneIsReported() throws Exception {
        WifiSetupActivity screen = open();

        // 5 or 13 characters, sent as hex, or 10 or 26 hex digits
        AlertDialog dialog = choose(screen, 1, "abcd");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.pwdEditText)).setText("0a1b2c3d4g");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.pwdEditText)).setText("abcde");
        validate(dialog);

        String wrong = screen.getString(R.string.invalidPassword);
        InstallSupport.await(() -> wrong.equals(latestDialogMessage()));
        assertEquals("6162636465", relay.wifiPassword);

        validate(choose(screen, 1, "0a1b2c3d4e"));
        String done = screen.getString(R.string.networkSetupComplete);
        InstallSupport.await(() -> done.equals(latestDialogMessage()));
        assertEquals("0A1B2C3D4E", relay.wifiPassword);
    }
}
