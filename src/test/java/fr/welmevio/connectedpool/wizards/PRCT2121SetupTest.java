/*
 * Sets up a PRCT2121 probe board from the install hub's pool edge category. The camera step is
 * declined for manual entry, and the board is found by the scan. Its pH and redox probes are then
 * calibrated and conductivity is skipped, after which the app returns to the main screen. Each
 * test first gives the board's probes their raw readings, then calls openAndConnect to start the
 * wizard. Checks cover the calibration points the board received, the registration request, the
 * sensor types in the app's cache and the probe names written to the board.
 */
package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.TestSupport.latestDialogMessage;
import static fr.welmevio.connectedpool.wizards.Wizards.answerPopup;
import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static fr.welmevio.connectedpool.wizards.Wizards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.activities.StepByStepPRCT2121SetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Setting up a PRCT2121 probe board: probe calibrations over Bluetooth, then its registration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PRCT2121SetupTest {
    private CloudStandIn cloud;
    private ControllerStandIn board;
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        path = Wizards.signInToSettings(cloud, new JSONObject().put("name", "Pool"), Wizards.module(Wizards.serial(6, 1)));
        // Built in setUp but only connected in openAndConnect, so each test can set the probes'
        // raw readings before the wizard starts.
        board = new ControllerStandIn(76, Wizards.serial(76, 11), "LRMS", 0, 4);
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        cloud.close();
    }

    /**
     * The install hub offers the pool edge module by its QR code; without the code the user enters
     * it by hand, and the app's scan finds the board.
     */
    private StepByStepPRCT2121SetupActivity openAndConnect() throws Exception {
        StartSetupActivity hub = path.installHub();
        FromStart.tap(hub, Product.ProductCategory.poolEdge.getDisplayName());
        Activity scanner = path.next();
        // it asks for the camera first: the user declines, and enters the module by hand
        shadowOf(scanner).getNextStartedActivity();
        FromStart.tap(scanner, scanner.getString(R.string.manualEntry));
        Activity help = path.nextOver(scanner);
        StepByStepPRCT2121SetupActivity screen = Wizards.chooseNearby(path, help, board, "AA:BB:CC:DD:EE:0B");
        // Answering yes here is what leads to the calibration type choice the tests start from.
        shows(screen, screen.getString(R.string.didYouConnectTheSensorToYourModule));
        tap(screen, screen.getString(R.string.yes));
        shows(screen, screen.getString(R.string.whatTypeOfCalibrationDoYouWantToPerform));
        return screen;
    }

    /** The screen's title reads "Calibrate" too during an installation: the user taps the button. */
    private static void calibrate(StepByStepPRCT2121SetupActivity screen) throws InterruptedException {
        String calibrate = screen.getString(R.string.calibrate);
        // Waits until a shown, enabled Calibrate button exists; the found view is clicked directly
        // rather than through tap, which matches any text and could hit the title.
        waitFor(() -> button(screen.getWindow().getDecorView(), calibrate) != null);
        button(screen.getWindow().getDecorView(), calibrate).performClick();
    }

    /**
     * Returns the first shown, enabled Button whose text equals the given one, depth first; a
     * hidden view ends the search of its whole subtree, since isShown also requires visible
     * ancestors.
     */
    private static View button(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof Button && view.isEnabled() && text.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void probesAreCalibratedAndTheBoardIsRegisteredWithItsProbes() throws Exception {
        // Raw readings the board reports for the pH and redox probes while they are calibrated.
        board.inputs[1].rawValue = 255;
        board.inputs[2].rawValue = 235;
        StepByStepPRCT2121SetupActivity screen = openAndConnect();
        tap(screen, screen.getString(R.string.pH) + " 7.00");
        shows(screen, screen.getString(R.string.openThePhXSolutionSachet, "7.00"));
        tap(screen, screen.getString(R.string.next));
        shows(screen, screen.getString(R.string.dipTheProbeInThePhXSolutionSachet, "7.00"));
        calibrate(screen);
        shows(screen, screen.getString(R.string.wouldYouLikeToPerformTheRedOxCalibration));
        // The redox choice is tapped by its literal label, the one for the 240 mV solution.
        tap(screen, "redox 240");
        shows(screen, screen.getString(R.string.dipTheProbeInTheRedOxXSolutionSachet, "240"));
        calibrate(screen);
        shows(screen, screen.getString(R.string.wouldYouLikeToPerformTheConductivityCalibration));
        // Conductivity is skipped, yet the checks below still expect input 3 typed as a
        // conductivity sensor in milliSiemens.
        tap(screen, screen.getString(R.string.ignore));
        shows(screen, screen.getString(R.string.congratulationsCalibrationSucceeded));
        tap(screen, screen.getString(R.string.begin));

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // each probe was calibrated against its solution: 2.60 for pH 7.00 and 240 mV
        assertEquals(Arrays.asList(5), board.inputs[1].calibrationPoints);
        assertEquals(Arrays.asList(5), board.inputs[2].calibrationPoints);
        Product product = DataManager.getInstance().getDevice(board.serialNumber);
        // The module is looked up in the cloud by the board's serial, and request 61 must name its
        // id, which ties the registration to this board.
        JSONObject module = cloud.moduleBySerial(product.manufacturerData.getSN());
        assertNotNull(module);
        assertEquals(module.getString("id"), cloud.lastRequest(61).body.getString("module"));
        Input[] inputs = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs;
        assertEquals(Input.SensorType.thermometer_PT100, inputs[0].getSensors().get(0).getType());
        assertEquals(Input.SensorType.pHSensor, inputs[1].getSensors().get(0).getType());
        assertEquals(Input.SensorType.redoxSensor, inputs[2].getSensors().get(0).getType());
        assertEquals(Input.SensorType.conductivitySensor, inputs[3].getSensors().get(0).getType());
        assertEquals(Input.SensorUnit.milliSiemens, inputs[3].getSensors().get(0).getUnitType());
        // the board holds its probes' configuration
        String[] probes = {"PRCT2121D_TEMPERATURE", "PRCT2121D_PH", "PRCT2121D_REDOX", "PRCT2121D_CONDUCTIVITY"};
        // Compares against null when an input has no configuration, so a missing one fails as a
        // mismatch rather than as a JSON exception.
        for (int i = 0; i < probes.length; i++) assertEquals(probes[i], board.inputs[i].config == null ? null : board.inputs[i].config.getString("name"));
    }

    @Test
    public void aProbeTooFarFromItsSolutionIsReportedFaultyAndTheSetupGoesOn() throws Exception {
        // A redox raw value of 50, instead of the 235 the other test uses, makes the calibration
        // end in a faulty-probe report.
        board.inputs[2].rawValue = 50;
        StepByStepPRCT2121SetupActivity screen = openAndConnect();
        // Ignoring the pH calibration leads straight to the redox question.
        tap(screen, screen.getString(R.string.ignore));
        shows(screen, screen.getString(R.string.wouldYouLikeToPerformTheRedOxCalibration));
        tap(screen, "redox 240");
        calibrate(screen);

        String faulty = screen.getString(R.string.calibrationErrorFaultyProbeDescription);
        // The faulty-probe text arrives in a dialog, so the test polls the latest dialog's
        // message.
        waitFor(() -> faulty.equals(latestDialogMessage()));
        answerPopup(screen.getString(R.string.done));
        // After Done the wizard goes on to the conductivity question instead of stopping.
        shows(screen, screen.getString(R.string.wouldYouLikeToPerformTheConductivityCalibration));
    }
}
