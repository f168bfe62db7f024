/*
 * Drives the water-level regulator wizard opened from the settings tab, for a pool each test
 * describes in the CloudStandIn. open signs in through Wizards.signInToSettings with a gateway
 * module, taps the add row and picks the advertised regulator through Wizards.chooseNearby. With
 * full dimensions, the wizard runs to its LoRa test and stores a filling program derived from the
 * surface; once registered, that program is checked on the platform and on the regulator. With no
 * dimensions, the app sends the user to PoolSettingsActivity first.
 */
package fr.welmevio.connectedpool.wizards;

import static fr.welmevio.connectedpool.wizards.Wizards.shows;
import static fr.welmevio.connectedpool.wizards.Wizards.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.activities.StepByStepWaterLevelRegulatorSetupActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ble.ControllerStandIn;
import standin.cloud.CloudStandIn;

/** Setting up a water-level regulator: connection, filling time from the pool, LoRa test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class WaterLevelRegulatorSetupTest {
    private CloudStandIn cloud;
    private String gatewaySerial;
    private ControllerStandIn regulator;
    private FromStart path;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn().start();
        cloud.pointAppHere();
        gatewaySerial = Wizards.serial(6, 1);
    }

    @After
    public void tearDown() {
        if (path != null) path.close();
        cloud.close();
    }

    /** The settings' water level regulator row looks for one nearby; the app's scan finds it and the app opens its setup. */
    private StepByStepWaterLevelRegulatorSetupActivity open(JSONObject pool) throws Exception {
        path = Wizards.signInToSettings(cloud, pool, Wizards.module(gatewaySerial));
        // Type 58 and number 9 give a serial starting "3A0000000009", then the client ID.
        regulator = new ControllerStandIn(58, Wizards.serial(58, 9), "LRNIV", 1, 1);
        FromStart.tap(path.home, path.home.getString(R.string.addAWaterLevelRegulator));
        Activity help = path.next();
        return Wizards.chooseNearby(path, help, regulator, "AA:BB:CC:DD:EE:09");
    }

    @Test
    public void theFillingTimeFollowsThePoolSurfaceAndTheRegulatorPairsWithTheGateway() throws Exception {
        StepByStepWaterLevelRegulatorSetupActivity screen = open(new JSONObject().put("name", "Pool")
                .put("shape", "rectangular").put("floorShape", "flat").put("length", 8).put("width", 4).put("depth", 1.5));
        // The LoRa test succeeds here, leaving StartSetupActivity started but not yet taken, for
        // registerAtTheInstallation to pick up.
        Wizards.loraTestHandsOverToTheInstallation(screen);
        assertEquals(gatewaySerial, regulator.parentSerialNumber);
        // 8 m x 4 m: 80 min of filling
        Product settings = DataManager.getInstance().getDeviceCache(screen.device);
        // The value sits at the end of the first window of the first program in the device cache,
        // the same number that reaches the platform and the regulator as "to".
        assertEquals(80, settings.agriculturalData.mPrograms[0].mStartEnds[0].getUptoTime());
        // registered, the filling program reaches the platform and the regulator
        Wizards.registerAtTheInstallation(path, cloud);
        // The platform's programs are looked up by the module id the CloudStandIn holds for the
        // regulator's serial.
        JSONObject onPlatform = cloud.programs(cloud.moduleBySerial(regulator.serialNumber).getString("id")).getJSONObject(0);
        for (JSONObject program : new JSONObject[]{onPlatform, regulator.agriculturalPrograms.getJSONObject(0)})
            assertEquals(80, program.getJSONArray("windows").getJSONObject(0).getInt("to"));
    }

    @Test
    public void aPoolWithoutItsDimensionsIsDescribedFirst() throws Exception {
        StepByStepWaterLevelRegulatorSetupActivity screen = open(new JSONObject().put("name", "Pool"));

        // Without any tap after the wizard opens, its next started activity must already be the
        // pool settings.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PoolSettingsActivity.class.getName(), next.getComponent().getClassName());
        // Defaulting to true makes the check fail if the extra is missing, so the app must pass
        // false explicitly.
        assertFalse(next.getBooleanExtra("fromInstallation", true));
        // Only the pool step is asked for.
        assertEquals(Collections.singletonList(FeatureStep.pool), next.getParcelableArrayListExtra("featureSteps"));
    }
}
