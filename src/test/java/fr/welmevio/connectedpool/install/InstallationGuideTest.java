/*
 * Checks the installation-guide menu of the nearby-device screen (HelpBlActivity) reached from the
 * install hub. Before each test, start adds a user whose pool holds a relay, signs in and opens
 * the hub from the settings. open taps a category and takes the screen opened over the hub.
 * browserOpenedBy polls until that screen starts a view intent and returns it, which gives the
 * link the browser received. One test covers a category with a single guide, which opens at once;
 * the other covers a category with two device types, where a list dialog picks the guide.
 */
package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudStandIn;

/**
 * Opening a device's installation guide from the nearby-device screen the install hub
 * opens (Settings, my equipment, add an equipment, the device's category).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class InstallationGuideTest {
    private CloudStandIn cloud;
    private FromStart path;
    /**
     * Kept as a field so each test's open can tap a category on it.
     */
    private Activity hub;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String relayId = cloud.addModule(userId, InstallSupport.module("1000000000000001", "Relay"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_settings);
        hub = path.installHub();
    }

    @After
    public void stop() {
        if (path != null) path.close();
        cloud.close();
    }

    private HelpBlActivity open(Product.ProductCategory category) throws Exception {
        FromStart.tap(hub, category.getDisplayName());
        // nextOver takes the nearby-device screen opened over the hub.
        return path.nextOver(hub);
    }

    private static Intent browserOpenedBy(HelpBlActivity screen) throws InterruptedException {
        // Only an ACTION_VIEW intent ends the wait; the check uses peek so the queue is left alone
        // while polling.
        FromStart.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(screen).peekNextStartedActivity().getAction()));
        // get, unlike peek, removes the intent from the queue.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theOnlyGuideOfACategoryOpensInTheBrowser() throws Exception {
        HelpBlActivity screen = open(Product.ProductCategory.lrmas);
        // The only guide is asked for as the screen starts.
        FromStart.waitFor(() -> screen.getInstallationGuideURL() != null);
        // The body of that request names the platform type of the single device the category
        // holds.
        assertEquals(Product.getPlatformType(148), cloud.lastRequest(32).body.getString("product-type"));

        // The URL is already known, so the menu opens the browser directly, without a chooser.
        shadowOf(screen).clickMenuItem(R.id.installationGuide);

        assertEquals(screen.getInstallationGuideURL(), browserOpenedBy(screen).getDataString());
        // The guide link ends with the platform type and ".pdf".
        assertTrue(screen.getInstallationGuideURL().endsWith("/installation-guide/" + Product.getPlatformType(148) + ".pdf"));
    }

    @Test
    public void withSeveralDeviceTypesTheUserChoosesWhichGuide() throws Exception {
        HelpBlActivity screen = open(Product.ProductCategory.lrpg);

        shadowOf(screen).clickMenuItem(R.id.installationGuide);
        // With two device types, the menu shows a dialog titled documentChoice instead of opening
        // the browser.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(chooser.getWindow().getDecorView()).contains(screen.getString(R.string.documentChoice)));
        ListView choices = chooser.getListView();
        // One entry per device type of the category.
        assertEquals(2, choices.getAdapter().getCount());
        String wanted = WFBLUtils.DonneLibelleManufacturerType(47);
        // The test does not rely on the order of the entries: the position of the wanted label is
        // found first and then checked.
        int position = String.valueOf(choices.getAdapter().getItem(0)).equals(wanted) ? 0 : 1;
        assertEquals(wanted, String.valueOf(choices.getAdapter().getItem(position)));
        // The position is passed as the item id as well.
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);

        // The guide opened belongs to the chosen device type.
        assertTrue(browserOpenedBy(screen).getDataString().endsWith("/installation-guide/" + Product.getPlatformType(47) + ".pdf"));
    }
}
