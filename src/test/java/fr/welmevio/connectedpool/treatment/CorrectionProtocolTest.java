package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.fragments.DashboardFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/**
 * The water-chemistry correction protocol of the diagnosis tab. This build's flavor
 * (pom app.flavor ConnectedPool) does not read the protocol's steps from the pool status
 * (NetworkingPool reads them for the Waterair, EasyCare and Ocedis flavors only); the pause of the
 * analysis is read for every flavor, and is what is tested here, after sign-in. The dashboard's
 * "resolve" action is the only way to the diagnosis tab, and it offers none while the analysis is
 * paused (WaterairDashboardFragment's actions end early for a paused analysis), so the tab is
 * opened as that action opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CorrectionProtocolTest {
    private CloudStandIn cloud;
    private String poolId;
    private long pausedUntil;
    private FromStart path;

    @Before
    public void signIn() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String gateway = cloud.addModule(userId, TreatmentSupport.module("10000001", "Gateway"));
        pausedUntil = System.currentTimeMillis() + 2L * 24 * 3600 * 1000;
        poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("modules", TreatmentSupport.members(gateway))
                .put("preventWaterChemistryCorrectionProtocolTriggering", WFBLUtils.getTimeRepresentation(pausedUntil)));
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stop() {
        path.close();
        cloud.close();
    }

    @Test
    public void aPausedAnalysisShowsUntilWhenAndResumes() throws Exception {
        MainActivity home = path.home;
        waitFor(() -> home.connectedPool != null && !home.connectedPool.getProtocolDelayDate().isEmpty());
        DashboardFragment.getInstance().onClickProtocol();
        View root = home.getWindow().getDecorView();
        String resume = home.getString(R.string.resumeAnalysis);
        waitFor(() -> TreatmentSupport.findText(root, resume) != null);
        String paused = home.getString(R.string.analysisPausedUntil) + "\n" + WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(WFBLUtils.getTimeRepresentation(pausedUntil)));
        assertTrue(visibleTexts(root).toString(), visibleTexts(root).contains(paused));

        TreatmentSupport.clickRow(root, resume);
        waitFor(() -> cloud.lastRequest(59) != null);
        assertEquals(poolId, cloud.lastRequest(59).body.getString("id"));
        String nothingToDo = home.getString(R.string.enjoyYourPoolNoActionToTake);
        waitFor(() -> TreatmentSupport.findText(root, nothingToDo) != null);
        assertFalse(visibleTexts(root).contains(resume));
        assertFalse(cloud.pool(poolId).has("preventWaterChemistryCorrectionProtocolTriggering"));
    }
}
