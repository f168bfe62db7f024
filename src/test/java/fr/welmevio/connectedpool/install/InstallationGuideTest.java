package fr.welmevio.connectedpool.install;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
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

import standin.cloud.CloudStandIn;

/** Job 24: opening a device's installation guide from the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class InstallationGuideTest {
    private CloudStandIn cloud;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        InstallSupport.signIn("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        cloud.close();
    }

    private static HelpBlActivity open(Product.ProductCategory category) {
        Intent intent = new Intent(App.getInstance(), HelpBlActivity.class)
                .putIntegerArrayListExtra("fr.welmevio.connectedpool.types", new ArrayList<>(category.getTypes()))
                .putExtra("productCategory", category);
        return Robolectric.buildActivity(HelpBlActivity.class, intent).setup().get();
    }

    private static Intent browserOpenedBy(HelpBlActivity screen) throws InterruptedException {
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser;
    }

    @Test
    public void theGuideOfADistributionBoardOpensInTheBrowser() throws Exception {
        HelpBlActivity screen = open(Product.ProductCategory.distributionBoard);
        // The only guide is asked for as the screen starts.
        waitFor(() -> screen.getInstallationGuideURL() != null);
        assertEquals("distribution-board", cloud.lastRequest(32).body.getString("product-type"));

        shadowOf(screen).clickMenuItem(R.id.installationGuide);

        assertEquals(screen.getInstallationGuideURL(), browserOpenedBy(screen).getDataString());
        assertTrue(screen.getInstallationGuideURL().endsWith("/installation-guide/distribution-board.pdf"));
    }

    @Test
    public void withSeveralDeviceTypesTheUserChoosesWhichGuide() throws Exception {
        HelpBlActivity screen = open(Product.ProductCategory.lrpg);

        shadowOf(screen).clickMenuItem(R.id.installationGuide);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(chooser.getWindow().getDecorView()).contains(screen.getString(R.string.documentChoice)));
        ListView choices = chooser.getListView();
        assertEquals(2, choices.getAdapter().getCount());
        String wanted = WFBLUtils.DonneLibelleManufacturerType(47);
        int position = String.valueOf(choices.getAdapter().getItem(0)).equals(wanted) ? 0 : 1;
        assertEquals(wanted, String.valueOf(choices.getAdapter().getItem(position)));
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);

        assertTrue(browserOpenedBy(screen).getDataString().endsWith("/installation-guide/" + Product.getPlatformType(47) + ".pdf"));
    }
}
