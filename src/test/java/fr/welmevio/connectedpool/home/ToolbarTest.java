/*
 * Checks the visible texts inside the toolbar of two screens that set it as their action bar: the
 * install hub reached from a pool without modules, and the garden home. Unlike the home tests, it
 * neither resets nor closes HomeSession, and it clears the garden property itself in stop so the
 * next test doesn't start in garden mode.
 */
package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.home.HomeSession.members;
import static fr.welmevio.connectedpool.home.HomeSession.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.StartSetupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.cloud.CloudStandIn;

/** The screens that make their toolbar the action bar show their own header there, not the app's name. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private CloudStandIn cloud;
    private String userId;
    private FromStart path;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        userId = cloud.addUser("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        if (path != null) path.close();
        cloud.close();
        System.clearProperty(HomeSession.GARDEN_MODE);
    }

    @Test
    public void theInstallHubShowsItsHeaderAndItsDisconnectOptionInItsToolbar() throws Exception {
        // A pool without modules sends sign-in straight to StartSetupActivity.
        cloud.addPool(userId, new JSONObject().put("name", "Backyard pool"));
        path = FromStart.signIn("owner@example.com", "secret1");
        StartSetupActivity hub = path.next();

        Toolbar toolbar = hub.findViewById(R.id.toolbar);
        // The header and the disconnect option are the only visible texts, in that order, so the
        // app's name isn't among them.
        assertEquals(List.of(hub.getString(R.string.setup), hub.getString(R.string.disconnect)), visibleTexts(toolbar));
    }

    @Test
    public void theGardenHomeShowsMyGardenAloneAboveItsCards() throws Exception {
        System.setProperty(HomeSession.GARDEN_MODE, "true");
        String gateway = cloud.addModule(userId, module("10000001", "Gateway"));
        cloud.addGarden(userId, new JSONObject().put("name", "Garden").put("modules", members(gateway)));
        path = FromStart.signIn("owner@example.com", "secret1");
        Toolbar toolbar = path.home.findViewById(R.id.toolbar);
        // The title only appears once the garden has loaded, so the test waits for it before
        // asserting.
        FromStart.waitFor(() -> visibleTexts(toolbar).contains(path.home.getString(R.string.myGarden)));

        assertEquals(List.of(path.home.getString(R.string.myGarden)), visibleTexts(toolbar));
        // The collapsing layout's own title stays empty, so the header shows once, in the toolbar,
        // and not twice.
        assertTrue(TextUtils.isEmpty(((CollapsingToolbarLayout) toolbar.getParent()).getTitle()));
    }
}
