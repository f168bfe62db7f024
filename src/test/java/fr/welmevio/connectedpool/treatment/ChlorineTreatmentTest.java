/*
 * Checks the chlorine treatment question opened from the dashboard's action, against
 * CloudStandIn's platform. startCloud creates a user, a gateway, and a chlorine-treated pool whose
 * single notification asks for the regular treatment, then signs in. open taps the dashboard row
 * and returns the screen started over the home screen. One test answers yes and waits for the
 * stored answer and the confirmation popup before the screen closes. The other answers no, then
 * closes the platform so that a second answer shows the no-internet error and keeps the screen
 * open.
 */
package fr.welmevio.connectedpool.treatment;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ChlorineTreatmentActivity;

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
 * Answering "did you do today's regular chlorine treatment?", from the action the pool's
 * dashboard shows after sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ChlorineTreatmentTest {
    private CloudStandIn cloud;
    private String poolId;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        // Done before signIn, so that signing in reaches this platform.
        cloud.pointAppHere();
        String userId = cloud.addUser("owner@example.com", "secret1");
        String gateway = cloud.addModule(userId, TreatmentSupport.module("10000001", "Gateway"));
        // the platform asks for the regular treatment through a notification of the pool
        JSONObject notification = new JSONObject().put("action", "shouldDoChlorineTreatment").put("moduleIdentifier", gateway)
                .put("date", "2024-06-01T10:00:00.000Z");
        // The "chlorine" treatment type and the notification keyed "c1" together give the
        // dashboard the chlorine treatment action that open taps.
        poolId = cloud.addPool(userId, new JSONObject().put("name", "Backyard pool").put("waterTreatmentType", "chlorine")
                .put("modules", TreatmentSupport.members(gateway)).put("notifications", new JSONObject().put("c1", notification)));
        path = FromStart.signIn("owner@example.com", "secret1");
    }

    @After
    public void stopCloud() {
        // The app side is closed before the platform it talks to.
        path.close();
        cloud.close();
    }

    /** The dashboard's action; the dashboard stays beneath. */
    private ChlorineTreatmentActivity open() throws Exception {
        // The row's text is the yourXTreatment string filled with the word for chlorine, the same
        // text the screen's title is later checked against.
        FromStart.tap(path.home, path.home.getString(R.string.yourXTreatment, path.home.getString(R.string.chlorine)));
        return path.nextOver(path.home);
    }

    @Test
    public void answeringYesTellsThePlatformThenClosesAfterTheConfirmation() throws Exception {
        ChlorineTreatmentActivity screen = open();
        // The answer rows appear only once the screen is built, so their text is waited for before
        // it is used.
        waitFor(() -> TreatmentSupport.findText(screen.getWindow().getDecorView(), screen.getString(R.string.yes)) != null);
        assertTrue(TreatmentSupport.findText(screen.getWindow().getDecorView(), screen.getString(R.string.yourXTreatment, screen.getString(R.string.chlorine))) != null);

        TreatmentSupport.clickRow(screen.getWindow().getDecorView(), screen.getString(R.string.yes));

        // The answer is read from the pool stored on the platform, which proves the request
        // arrived and not only that the row was tapped.
        waitFor(() -> "yes".equals(cloud.pool(poolId).optString("chlorineRegularTreatmentAnswer")));
        // the confirmation, not the busy popup shown while the answer travels
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        // The screen stays open until OK is pressed on the confirmation.
        assertFalse(screen.isFinishing());
        TreatmentSupport.pressOk();
        waitFor(screen::isFinishing);
    }

    @Test
    public void answeringNoSendsNoAndWithoutThePlatformTheScreenStaysWithAnError() throws Exception {
        ChlorineTreatmentActivity screen = open();
        waitFor(() -> TreatmentSupport.findText(screen.getWindow().getDecorView(), screen.getString(R.string.no)) != null);
        TreatmentSupport.clickRow(screen.getWindow().getDecorView(), screen.getString(R.string.no));
        waitFor(() -> "no".equals(cloud.pool(poolId).optString("chlorineRegularTreatmentAnswer")));

        // Without the platform the answer cannot be given.
        cloud.close();
        // With the platform closed, this second answer cannot be sent. The error dialog's message
        // is matched, and the screen is not finishing.
        TreatmentSupport.clickRow(screen.getWindow().getDecorView(), screen.getString(R.string.yes));
        String expected = screen.getString(R.string.errorInternetNotAvailable);
        waitFor(() -> expected.equals(latestDialogMessage()));
        assertFalse(screen.isFinishing());
    }
}
