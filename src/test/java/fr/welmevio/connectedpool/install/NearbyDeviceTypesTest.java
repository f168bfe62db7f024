/*
 * Robolectric tests checking that the nearby-device screen lists a device of each type the app's
 * screens send it to look for. signIn registers a pool holding a relay module and opens the
 * settings tab, from where the install hub offers the modules. listsADeviceOfType makes one
 * install-mode controller advertise, then polls the screen's list adapter for its serial. The
 * count field gives every device created within a test its own serial and address.
 */
package fr.welmevio.connectedpool.install;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.data_model.products.Product.ProductCategory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** The app's own scan finds each kind of device its screens send the nearby-device screen to look for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NearbyDeviceTypesTest {
    private CloudStandIn cloud;
    private FromStart path;
    /**
     * Incremented once per device, so serial(type, count) and the address's last byte differ
     * between devices of the same test; JUnit makes a new instance for each test, so it starts
     * again at 0.
     */
    private int count;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String relayId = cloud.addModule(userId, InstallSupport.module("1000000000000001", "Relay"));
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", new JSONArray().put(new JSONObject().put("id", relayId))));
        path = FromStart.signIn("owner@example.com", "secret1");
        path.tab(R.id.item_settings);
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        cloud.close();
    }

    /** A device of that type advertises in install mode; the nearby-device screen lists it. */
    private void listsADeviceOfType(Activity help, int type) throws InterruptedException {
        count++;
        ControllerStandIn controller = new ControllerStandIn(type, InstallSupport.serial(type, count), "DEV", 0, 1);
        controller.installMode = true;
        // %02X writes count as two uppercase hex digits: count 11 gives "AA:BB:CC:DD:EF:0B".
        FromStart.advertise(controller, String.format("AA:BB:CC:DD:EF:%02X", count));
        ListView list = help.findViewById(R.id.helpListView);
        try {
            // The adapter's items are cast to Product and matched by serial, since the same screen
            // can still list devices added earlier.
            FromStart.waitFor(() -> {
                ListAdapter shown = list.getAdapter();
                for (int i = 0; i < shown.getCount(); i++)
                    if (controller.serialNumber.equals(((Product) shown.getItem(i)).manufacturerData.getSN())) return true;
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError("type " + type + " not listed");
        }
    }

    @Test
    public void eachModuleTheInstallHubOffersIsFoundByTheScan() throws Exception {
        Activity hub = path.installHub();

        // Eleven categories, each tapped from the same hub; the device advertised for each uses
        // the first of its types.
        for (ProductCategory category : Arrays.asList(ProductCategory.lrmas, ProductCategory.lrpg, ProductCategory.lrpc,
                ProductCategory.lrpr, ProductCategory.lrpoolextender, ProductCategory.lrpb, ProductCategory.lrpswan,
                ProductCategory.lrniv, ProductCategory.emecBoard, ProductCategory.lrcan, ProductCategory.poolEdge)) {
            FromStart.tap(hub, category.getDisplayName());
            Activity help = path.next();
            // For poolEdge the tap opens a choice between its QR code and manual entry; manual
            // entry leads on to the nearby-device screen.
            if (category == ProductCategory.poolEdge) {
                // offered by its QR code, or by hand
                FromStart.tap(help, help.getString(R.string.manualEntry));
                help = path.nextOver(help);
            }
            // The nearby-device screen must have received the tapped category as its
            // "productCategory" extra.
            assertEquals(category, help.getIntent().getSerializableExtra("productCategory"));
            listsADeviceOfType(help, category.getTypes().get(0));
            // The screen is finished before the next category is tapped from the hub.
            help.finish();
        }
    }

    @Test
    public void theLightsThePoolSettingsAddAreFoundByThePoolBuildsScan() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.addAnEquipment));
        Activity help = path.next();

        // Types 71 and 74 are looked for on the one screen opened by "add an equipment"; count
        // keeps their serials and addresses apart.
        for (int type : new int[]{71, 74}) listsADeviceOfType(help, type);
    }
}
