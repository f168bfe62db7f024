/*
 * Runs a step-by-step wizard that prepares a pool sensor, reads its probe over Bluetooth until the
 * value settles, sends the calibration, and can test the radio link to the gateway. onCreate
 * builds the list of CalibrationStep entries from the device and from the intent or saved state,
 * and step indexes into that list. The main button and the answer buttons in the RecyclerView act
 * on the current step's action, and updateUI redraws the title, image, answers and button for that
 * step. The device replies through onProductEvent, which drives the calibration loop: erase or
 * pre-feed, delayed reads gathered into a 20-value window, the calibrate command, then the offset
 * check. Choosing a calibration type inserts the cap and solution steps right after the choice
 * step, one group of four per calibration point.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AnswersSection reads calibrationSteps and step directly. So the step list and the index must
 * agree before updateUI or the adapter's update runs.
 */
public class SensorCalibrationActivity extends WFBLActivity {

    // Activity request code
    private final static int RETURN_FROM_CMD = 1;

    private static int WATERAIR_PH7_MARGIN = 50;
    private static int WATERAIR_PH10_MINIMAL_MARGIN = 253;
    private static int WATERAIR_PH10_MAXIMAL_MARGIN = 321;
    /**
     * How far a stable raw reading may sit from the current two-point target before the
     * wrong-solution warning appears. For the 10.01 point (target 1000), readings from 850 to 1150
     * pass.
     */
    private static final int PH_MARGIN = 150;

    private AutofitTextView titleTextView;
    /**
     * updateUI cancels any running animation on this view and replaces its content with the
     * current step's bitmap, or hides it.
     */
    LottieAnimationView imageView;
    private Button button;
    private RecyclerView recyclerView;
    private CurvesView curvesView;
    /**
     * The input at inputIndex in device.inputsData.mInputs. It is set only for pool sensor
     * products, and its current raw value is what each read samples.
     */
    private Input input;
    /**
     * The calibration points for two-point mode, in order. multiPointCalibrationStep indexes the
     * point being calibrated.
     */
    private ArrayList<MultiPointCalibrationStep> multiPointCalibrationSteps;
    /**
     * The wizard steps in display order. The list grows when a calibration type is chosen, because
     * handleAnwerClick inserts steps right after the choice step.
     */
    private ArrayList<CalibrationStep> calibrationSteps;
    /**
     * The radio test outcome: empty before or during the test, then "success" or "timeout".
     * updateUI starts the test whenever the current step is TestLora and the result is still
     * empty.
     */
    private String testResult = "";
    /**
     * When true, the final step leads to StartSetupActivity instead of just finishing. Pressing
     * back also removes the pool sensor from connectedPool.
     */
    private boolean fromInstallation;
    /**
     * Passed on unchanged to StartSetupActivity and kept across recreation through the saved
     * state.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * When true, steps that depend on the wintering type are added at the start. End and a
     * successful radio test then go through handlePoolSensorBackIntoOperation instead of
     * finishing.
     */
    private boolean backIntoOperation;
    private SensorCalibrationRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Index of the current entry in calibrationSteps. It is package-visible because AnswersSection
     * reads it, and it is not saved in onSaveInstanceState, so every creation starts at 0.
     */
    int step;
    /**
     * Position of the calibrated input in device.inputsData.mInputs. It is sent with every
     * pre-feed, read, erase and calibrate request.
     */
    private int inputIndex;
    private int lastCalibrationValue = Integer.MAX_VALUE;
    /**
     * Index into multiPointCalibrationSteps. In two-point mode it advances after each successful
     * point except the last.
     */
    private int multiPointCalibrationStep = 0;
    /**
     * The offset reported by product event type 6. It stays null until that event arrives, and
     * isProbeFaulty treats null as a good probe.
     */
    private Integer calibrationOffset;
    /**
     * A sliding window of the latest valid raw readings, capped at 20. A full window also tells
     * the later events that a stable value was reached and sent.
     */
    private ArrayList<Integer>  consecutiveValues;
    /**
     * Readings taken since the last reset. After 120 readings without a stable window, the
     * pre-feed is stopped and the window restarts.
     */
    private int numberOfReadings;
    /**
     * Created in onResume and cleared and dropped in onPause, so delayed reads posted on it never
     * fire while the activity is paused.
     */
    private Handler readHandler;

    /**
     * 0 when no choice was made or Ignore was picked, 1 for a single 7.01 point, 2 for 7.01 then
     * 10.01. Every value other than 2 follows the single-point path with the target 700.
     */
    private int calibrationType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_calibration);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        imageView.setRepeatCount(LottieDrawable.INFINITE);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // Restaure les valeurs depuis l'état sauvegardé (si le saveInstance n'est pas nul)
        if (savedInstanceState != null) {
            // Without a device there is nothing to calibrate, so the activity closes before it
            // builds any step.
            if (device == null) {
                finish();
                return;
            }
            if (device.isPoolSensorProduct()) {
                // The saved index is checked against the device's inputs. The default -1 marks a
                // missing value and is rejected the same way as an index past the end of mInputs.
                int savedInputIndex = savedInstanceState.getInt("inputIndex", -1);
                if (savedInputIndex < 0 || savedInputIndex >= device.inputsData.mInputs.length) {
                    finish();
                } else {
                    inputIndex = savedInputIndex;
                    input = device.inputsData.mInputs[inputIndex];
                }
            }
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            // Etapes de la configuration de fonctionnalités que les produits doivent exécutés le cas échéant.
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
            backIntoOperation = savedInstanceState.getBoolean("backIntoOperation");
            // Type de calibration.
            calibrationType = savedInstanceState.getInt("calibrationType");
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            if (device == null) {
                finish();
                return;
            }
            if (device.isPoolSensorProduct()) {
                // The same bounds check as the restore branch, applied to the intent extra.
                int extraInputIndex = getIntent().getIntExtra("inputIndex", -1);
                if (extraInputIndex < 0 || extraInputIndex >= device.inputsData.mInputs.length) {
                    finish();
                } else {
                    inputIndex = extraInputIndex;
                    input = device.inputsData.mInputs[inputIndex];
                }
            }
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            // Etapes de la configuration de fonctionnalités que les produits doivent exécutés le cas échéant.
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            backIntoOperation = getIntent().getBooleanExtra("backIntoOperation", false);
        }

        // Fill the multi point calibration steps arraylist
        multiPointCalibrationSteps = new ArrayList<>();
        // Two-point mode calibrates at 7.01 first, then at 10.01. value is the raw target that
        // readings are compared with, and representation is the label inserted into the solution
        // step's text.
        multiPointCalibrationSteps.add(new MultiPointCalibrationStep(0, 700, "7.01"));
        multiPointCalibrationSteps.add(new MultiPointCalibrationStep(1, 1000, "10.01"));

        // Fill the calibrations steps arraylist
        calibrationSteps = new ArrayList<>();
        if (device == null || !device.isPoolSensorProduct()) {
            // A device that is not a pool sensor gets only the congratulations End step, so the
            // button simply closes the screen.
            calibrationSteps.add(new CalibrationStep(getString(R.string.congratulations), R.drawable.congratulations, CalibrationStep.Action.End));
        } else {
            if (backIntoOperation) {
                // Returning after wintering adds two steps before the common ones. The pH_redox
                // type starts by removing the analyzer from the skimmer, the full type starts by
                // opening the cover, and any other type adds nothing here.
                switch (device.generalData.getWinteringType()) {
                    case pH_redox:
                        calibrationSteps.add(new CalibrationStep(getString(R.string.removeYourAnalyzerFromYourPoolsSkimmer), 0, R.drawable.remove_the_float_from_the_skimmer, CalibrationStep.Action.Next));
                        calibrationSteps.add(new CalibrationStep(getString(R.string.recommendToReplaceBatteriesBeforeProductBackIntoService), R.raw.lottie_install_batteries, R.drawable.install_batteries, CalibrationStep.Action.Next));
                        break;
                    case full:
                        calibrationSteps.add(new CalibrationStep(getString(R.string.unscrewTheCoverOfTheConnectedAnalyzer), R.raw.lottie_open_the_float, R.drawable.open_the_float, CalibrationStep.Action.Next));
                        calibrationSteps.add(new CalibrationStep(getString(R.string.installTheFourBatteriesRespectingThePlusAndMinusSigns), R.raw.lottie_install_batteries, R.drawable.install_batteries, CalibrationStep.Action.Next));
                        break;
                }
            }
            // Steps shared by every pool sensor: close the cover, connect (the Connect action
            // reads the device setup), then unclip the bottom.
            calibrationSteps.add(new CalibrationStep(getString(R.string.screwTheCoverOfTheFloatingAnalyzer), R.drawable.close_the_float, CalibrationStep.Action.Next));
            calibrationSteps.add(new CalibrationStep(getString(R.string.keepYourDeviceCloseToTheFloatingAnalyzer), R.drawable.device_close_to_float, CalibrationStep.Action.Connect));
            calibrationSteps.add(new CalibrationStep(getString(R.string.unclipTheBottomOfTheFloatingAnalyzer), R.drawable.unclip_the_bottom_of_the_float, CalibrationStep.Action.Next));
            // The cap removal step is left out only when the sensor returns from pH_redox
            // wintering.
            if (!backIntoOperation || (device.generalData.getWinteringType() != GeneralData.WinteringType.pH_redox)) {
                calibrationSteps.add(new CalibrationStep(getString(R.string.unscrewTheCapFromTheProbe), R.drawable.remove_storage_cap, CalibrationStep.Action.Next));
            }
            // Devices without multi-point support get the fixed 7.01 sequence with its Calibrate
            // step here. Other devices get a calibrationChoice step, whose answers insert the
            // matching sequence later.
            if (!device.isMultiPointCalibrationCapable()) {
                calibrationSteps.add(new CalibrationStep(getString(R.string.emptyTheCap), R.drawable.empty_and_drain_the_probe_and_the_cap, CalibrationStep.Action.Next));
                calibrationSteps.add(new CalibrationStep(getString(R.string.putSomePhXSolutionInTheCap, "7.01"), R.drawable.put_some_ph_in_the_cap, CalibrationStep.Action.Next));
                calibrationSteps.add(new CalibrationStep(getString(R.string.screwTheCapOnTheProbe) + "\n" + getString(R.string.makeSureThereAreNoAirBubbles), R.drawable.put_the_cap_on_the_probe, CalibrationStep.Action.Calibrate));
                calibrationSteps.add(new CalibrationStep(getString(R.string.unscrewTheCapFromTheProbe), R.drawable.remove_the_cap, CalibrationStep.Action.Next));
            } else {
                calibrationSteps.add(new CalibrationStep(getString(R.string.whatTypeOfCalibrationDoYouWantToPerform), 0, CalibrationStep.Action.calibrationChoice));
            }
            calibrationSteps.add(new CalibrationStep(getString(R.string.checkThatTheWhiteFixingNutIsFullyTightened), R.drawable.tighten_fixing_nut, CalibrationStep.Action.Next));
            calibrationSteps.add(new CalibrationStep(getString(R.string.clipTheBottomOfTheFloatingAnalyzer), R.drawable.clip_the_bottom_of_the_float, CalibrationStep.Action.Next));
            calibrationSteps.add(new CalibrationStep(getString(R.string.placeTheFloatingAnalyzerInThePool), R.drawable.put_the_float_in_the_pool, CalibrationStep.Action.InWater));
            // For installation or replacement, the radio test pair is added only for non-LoRaWAN
            // devices in a pool that has a gateway, because pairingAndLoraTest sends that
            // gateway's serial number. Without the pair, InWater becomes the last step.
            if (fromInstallation || deviceToReplace != null) {
                // La calibration a eu lieu dans le cadre de l'installation
                if (!device.isLoRaWANProduct() && connectedPool != null && connectedPool.getGateway() != null) {
                    calibrationSteps.add(new CalibrationStep(getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_float, CalibrationStep.Action.CloseTo));
                    calibrationSteps.add(new CalibrationStep(getString(R.string.testInProgress), R.drawable.float_lora_test, CalibrationStep.Action.TestLora));
                }
            } else {
                // Cet etape ne s'affiche que si le produit n'est ni dans le cas 'installation' ni dans le cas remplacement
                if (backIntoOperation) {
                    calibrationSteps.add(new CalibrationStep(getString(R.string.yourXIsBackIntoOperation, Product.getDisplayName(device.manufacturerData.getType())), R.drawable.congratulations, CalibrationStep.Action.End));
                } else {
                    calibrationSteps.add(new CalibrationStep(getString(R.string.congratulations), R.drawable.congratulations, CalibrationStep.Action.End));
                }
            }
        }

        // Initializes current step
        step = 0;

        // Listens to the button's clicks
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatches on the current step's action. Every branch that moves on either
                // changes step and calls updateUI, or leaves the activity.
                switch (calibrationSteps.get(step).action) {
                    // On success the wizard either finishes, calls the back-into-operation
                    // handler, or (for installation or replacement) restarts StartSetupActivity.
                    // On timeout the association is sent again. While the result is empty the
                    // button is hidden, so nothing happens here.
                    case TestLora:
                        if (testResult.equals("success")) {
                            if (!fromInstallation && deviceToReplace == null) {
                                if (backIntoOperation) {
                                    handlePoolSensorBackIntoOperation();
                                } else {
                                    finish();
                                    return;
                                }
                            } else {
                                // NEW_TASK with CLEAR_TASK drops the whole back stack, so pressing
                                // back on the setup screen cannot return into this wizard.
                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                                return;
                            }
                        } else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                            return;
                        }
                        break;
                    case CloseTo:
                    case Next:
                        // These actions only advance. CloseTo is followed by TestLora, whose test
                        // starts from updateUI.
                        step++;
                        updateUI();
                        break;
                    case Connect:
                        // Connect and Calibrate only send a request. The step advances later, from
                        // onProductEvent, once the device answers.
                        onClickConnect(button);
                        break;
                    case Calibrate:
                        onClickCalibrate(button);
                        break;
                    case End:
                        if (backIntoOperation) {
                            handlePoolSensorBackIntoOperation();
                        } else {
                            finish();
                        }
                        break;
                    case InWater:
                        // S'il reste des étapes, on passe à la suivante
                        if (calibrationSteps.size() > step + 1) {
                            step++;
                            updateUI();
                            break;
                        }
                        // When InWater is the last step, the wizard just closes outside
                        // installation. From installation it returns to the setup screen the same
                        // way a successful radio test does.
                        if (!fromInstallation) {
                            finish();
                            break;
                        } else {
                            // Si on vient de l'installation, on retourne à l'écran de mise en route
                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Initializes the recyclerview
        recyclerViewAdapter = new SensorCalibrationRecyclerViewAdapter((SensorCalibrationActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Reset so that the first connection-lost event on this screen shows its message. Later
        // ones stay silent.
        mWarningTold = false;

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Toolbar curve configuration
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // init entete
        mEnteteTextView = findViewById(R.id.enteteTextView);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initGUID();

        // Start with an empty reading window. onClickCalibrate resets both again for each
        // calibration point.
        numberOfReadings = 0;
        consecutiveValues =  new ArrayList<>();
    }

    @Override
    protected void onSaveInstanceState(Bundle savebleBundle) {
        super.onSaveInstanceState(savebleBundle);
        // Neither step nor the steps inserted by a calibration choice are saved. After recreation,
        // onCreate rebuilds the base list and starts at step 0.
        savebleBundle.putBoolean("fromInstallation", fromInstallation);
        savebleBundle.putBoolean("backIntoOperation", backIntoOperation);
        // On sauvegarde l'index de l'input sur le produit.
        savebleBundle.putInt("inputIndex", inputIndex);
        // On sauvegarde les étapes de configuration de fonctionnalités.
        savebleBundle.putParcelableArrayList("featureSteps", featureSteps);
        // On sauvegarde le type de calibration.
        savebleBundle.putInt("calibrationType", calibrationType);
    }

    @Override
    protected void initGUID() {
        // init entete
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh Handler for each resume, paired with onPause, which clears and drops it.
        // updateUI then redraws the current step and, on a TestLora step with no result yet, sends
        // the association again.
        readHandler = new Handler();
        updateUI();
        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        // Removes every pending delayed read, so no readSensorValue call fires while the activity
        // is paused.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;
        super.onPause();
    }

    /**
     * One point of a two-point calibration: its position (sent as calibrationStep), its raw target
     * value, and its solution label.
     */
    static class MultiPointCalibrationStep {

        public String representation;
        public int value;
        public int index;

        MultiPointCalibrationStep(int index, int value, String representation) {
            this.index = index;
            this.value = value;
            this.representation = representation;
        }
    }

    /**
     * One wizard screen: title text, a bitmap resource (0 hides the image), an optional Lottie raw
     * id, and the action that sets the button's label and behaviour.
     */
    static class CalibrationStep {

        public String title;
        public int image;
        public int lottieAnimationId;
        public Action action;

        public enum Action {
            /**
             * calibrationChoice hides the main button and shows three answer buttons in the
             * RecyclerView instead.
             */
            Next, Connect, Calibrate, End, CloseTo, TestLora, InWater, calibrationChoice
        }

        /**
         * Shorthand for a step with no Lottie animation, which stores 0 as the raw id.
         */
        CalibrationStep(String title, int image, Action action) {
            this(title, 0, image, action);
        }

        CalibrationStep(String title, int lottieRawId, int image, Action action) {
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieRawId;
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (device == null || !device.isPoolSensorProduct()) {
            mEnteteTextView.setText(getString(R.string.setupComplete));
        } else {
            mEnteteTextView.setText(getString(R.string.calibrate));
        }
        // The title and image change only when each view's fade-out ends. The button changes below
        // apply immediately, so they show up before the new title.
        SensorCalibrationActivity.animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // On the TestLora step, the title reports the test outcome instead of the step's
                // own title.
                if ((calibrationSteps.get(step).action == CalibrationStep.Action.TestLora) && (testResult.equals("success"))) {
                    titleTextView.setText(getString(R.string.testSucceeded));
                } else if ((calibrationSteps.get(step).action == CalibrationStep.Action.TestLora) && (testResult.equals("timeout"))) {
                    titleTextView.setText(getString(R.string.testFailed));
                } else {
                    titleTextView.setText(calibrationSteps.get(step).title);
                }
            }
        });
        SensorCalibrationActivity.animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);
                // The bitmap is decoded for the view's current width and height. An image id of 0
                // collapses the view with GONE.
                if (calibrationSteps.get(step).image != 0) {
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), calibrationSteps.get(step).image, imageView.getWidth(), imageView.getHeight()));
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }
            }
        });

        SensorCalibrationActivity.animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                // Rebinds the answer list, which has items only while the current step is
                // calibrationChoice.
                recyclerViewAdapter.update();

            }
        });

        // Sets the button's label and availability for each action. Connect and Calibrate are
        // enabled only when the device is reached over Bluetooth with a known Bluetooth device,
        // and onBluetoothEvent re-checks the same rule.
        switch (calibrationSteps.get(step).action) {
            case Next:
            case InWater:
                button.setText(getString(R.string.next));
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            case CloseTo:
                button.setText(R.string.testLora);
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            case Connect:
                button.setText(getString(R.string.connect));
                enableView(button, device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null));
                button.setVisibility(View.VISIBLE);
                break;
            case Calibrate:
                button.setText(getString(R.string.calibrate));
                enableView(button, device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null));
                button.setVisibility(View.VISIBLE);
                break;
            // Once a result exists, the button shows Next after success and Retry after timeout.
            // While the test is still running, the button stays hidden.
            case TestLora:
                if (testResult.equals("success")) {
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                } else if (testResult.equals("timeout")) {
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                } else {
                    titleTextView.setText(R.string.testInProgress);
                    button.setVisibility(View.GONE);
                }
                button.setVisibility(testResult.equals("") ? View.GONE : View.VISIBLE);
                break;
            case End:
                if (backIntoOperation) {
                    button.setText(getString(R.string.next));
                } else {
                    button.setText(getString(R.string.begin));
                }
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            // The choice is made through the answer buttons, so the main button is disabled and
            // hidden.
            case calibrationChoice:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;

        }
        // Reaching TestLora with no result yet starts the test and shows the busy state. The
        // result comes back through onProductEvent.
        if ((calibrationSteps.get(step).action == CalibrationStep.Action.TestLora) && (testResult.equals(""))) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    public void onClickCalibrate(View vew) {
        // Launches calibration
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));

        // Each calibration point starts with an empty window and a zero reading count.
        numberOfReadings = 0;
        consecutiveValues.clear();

        // The second point of a two-point calibration skips erasing and goes straight to the
        // pre-feed request with true. Every other case first erases the input's calibration; in
        // two-point mode the payload also carries the point count and index, for example
        // numberOfSteps 2 and calibrationStep 0.
        if (calibrationType == 2 && multiPointCalibrationSteps.get(multiPointCalibrationStep).index != 0) {
            device.sensorPreFeed(inputIndex,true);
        } else {
            JSONObject endCalibrationJSON = new JSONObject();
            try {
                endCalibrationJSON.put("inputIndex", inputIndex);
                if (calibrationType == 2) {
                    endCalibrationJSON.put("numberOfSteps", multiPointCalibrationSteps.size());
                    endCalibrationJSON.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            device.eraseSensorCalibration(endCalibrationJSON);
        }
    }
    public void onClickConnect(View view) {

        // Reads the device setup
        showBusy(true);
        // The setup answer is handled as event type 4 while the current step is Connect.
        device.setupRead();
    }

    // .............................................................................................
    // GESTIONNAIRES D'EVENTS EMIS PAR LE PRODUIT
    // .............................................................................................

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored while the activity is not resumed, and when they come from any
        // product other than device.
        if (!isResumed)
            return;
        if ((event.product == null) || !event.product.equals(device))
            return;

        // Events are told apart only by their numeric type. Types 1, 3, 4, 6 and 13 are handled,
        // and all others are ignored.
        switch (event.type) {
            // Type 1 stops the busy state and warns once per screen. It also turns a running radio
            // test into a timeout, so Retry appears.
            case 1:
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                if (!mWarningTold) {
                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                if (calibrationSteps.get(step).action == CalibrationStep.Action.TestLora) {
                    testResult = "timeout";
                }
                updateUI();
                break;
            case 3:
                onProductIdentification(device);
                break;
            case 6:
                // Type 6 carries the calibration offset. It is kept for isProbeFaulty, and the
                // pre-feed request with false is sent next.
                int calibrationResultOffset = event.body.getInt("calibrationResultOffset");
                calibrationOffset = calibrationResultOffset;
                device.sensorPreFeed(inputIndex, false);
                break;
            case 13:
                // Type 13 reports a faulty probe when the window is full (20 readings). Otherwise
                // it asks for the pre-feed with true again.
                if (consecutiveValues.size() == 20) {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    showFaultyProbePopup();
                } else {
                    device.sensorPreFeed(inputIndex, true);
                }
                break;
            case 4:
                // Type 4 is interpreted according to the current step's action.
                switch (calibrationSteps.get(step).action) {
                    case Connect:
                        // Met a jour le produit en cache avec le produit courant.
                        device.setDefaultConfiguration();
                        device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                        showBusy(false);

                        if (!isBatteryEnoughForCalibration()) {
                            showCalibrationBatteryWarningPopUp();
                            return;
                        }

                        // When an update is available, the step advances only from the update
                        // popup's runnable. Otherwise it advances right away.
                        if (isUpdateAvailable(device)) {
                            showControllerUpdateRequiredPopup(device, new Runnable() {
                                @Override
                                public void run() {
                                    step++;
                                    updateUI();
                                }
                            });
                        } else {
                            step++;
                            updateUI();
                        }
                        break;
                    case Calibrate:
                        // On the Calibrate step there are three kinds of type 4 reply: a pre-feed
                        // start (sensorPreFeedStarted true), a pre-feed stop (false), or, when the
                        // key is absent, a new sensor reading.
                        if (event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
                            if (event.body.getBoolean("sensorPreFeedStarted", false)) {
                                if (readHandler != null) {
                                    // Waits the delay the device reports, in seconds, before the
                                    // first read. For example, a delay of 3 posts the read 3000 ms
                                    // later, and a missing delay reads at once.
                                    int sensorPreFeedDelay = event.body.getInt("sensorPreFeedDelay", 0);
                                    readHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            device.readSensorValue(inputIndex);
                                        }
                                    }, sensorPreFeedDelay * 1000);
                                }
                            } else {
                                // A stop that comes with a full window follows a stable value that
                                // was sent to calibrate. An incomplete window means the readings
                                // never settled, so the unstable value popup is shown.
                                if (consecutiveValues.size() == 20) {
                                    BleManager.getInstance().endConnection();
                                    // A faulty offset erases the input's calibration again, using
                                    // the same payload as onClickCalibrate, and no success popup
                                    // follows.
                                    if (isProbeFaulty(calibrationOffset)) {
                                        JSONObject endCalibrationJSON = new JSONObject();
                                        try {
                                            endCalibrationJSON.put("inputIndex", inputIndex);
                                            if (calibrationType == 2) {
                                                endCalibrationJSON.put("numberOfSteps", multiPointCalibrationSteps.size());
                                                endCalibrationJSON.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        device.eraseSensorCalibration(endCalibrationJSON);
                                    } else {
                                        // In two-point mode, every point except the last only
                                        // advances multiPointCalibrationStep. The last point, or
                                        // single-point mode, plays the success sound and, outside
                                        // installation, reports the calibration of input.
                                        if ((calibrationType == 2) && (multiPointCalibrationStep != multiPointCalibrationSteps.size() - 1)) {
                                            multiPointCalibrationStep++;
                                        } else {

                                            SoundPlayer.getInstance().playSound(true);

                                            // Reports the calibration when not done during the installation
                                            if (!fromInstallation) {
                                                Networking.reportInputCalibration(input, null, null);
                                            }
                                        }
                                        // Each successful point waits for the popup before leaving
                                        // its Calibrate step. In two-point mode the next steps are
                                        // the cap and solution steps of the following point.
                                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        step++;
                                                        updateUI();
                                                    }
                                                }
                                        );
                                    }
                                } else {
                                    BleManager.getInstance().endConnection();
                                    showBusy(false);
                                    showUnstableValuePopup();
                                }
                            }
                        } else {
                            // A reading of Integer.MAX_VALUE from getCurrentRawValue means no
                            // value, and it is handled as an unplugged probe.
                            int value = input.getCurrentRawValue();
                            Log.e("Value read", String.valueOf(value));
                            if (value != Integer.MAX_VALUE) {
                                // The reading is appended, and the oldest value is dropped once
                                // there are more than 20, so the window always holds the latest
                                // readings.
                                consecutiveValues.add(value);
                                numberOfReadings ++;
                                if (consecutiveValues.size() > 20) {
                                    consecutiveValues.remove(0);
                                }
                                // MAX_VALUE marks min and max as unset, so the first value in the
                                // window sets both.
                                int minValue =  Integer.MAX_VALUE;
                                int maxValue =  Integer.MAX_VALUE;
                                for (int n : consecutiveValues) {
                                    if ((minValue == Integer.MAX_VALUE) || (n < minValue) ) {
                                        minValue = n;
                                    }
                                    if ((maxValue == Integer.MAX_VALUE) || (n > maxValue) ) {
                                        maxValue = n;
                                    }
                                }
                                // The spread of the window. For example, readings between 698 and
                                // 703 give 5, which still counts as stable.
                                int ratio = maxValue - minValue;

                                // A window is stable only when it holds exactly 20 readings whose
                                // spread is at most 5.
                                if ((consecutiveValues.size() == 20) && (Math.abs(ratio)  <= 5.0f)) {
                                    // Value is stable enough, it is time to send the calibration trigger
                                    JSONObject endCalibrationJSON = new JSONObject();
                                    try {
                                        endCalibrationJSON.put("inputIndex", inputIndex);
                                        // Single-point mode sends the target 700. Two-point mode
                                        // sends the point count, the point index and that point's
                                        // target.
                                        if (calibrationType != 2) {
                                            endCalibrationJSON.put("value", 700);
                                        } else {
                                            endCalibrationJSON.put("numberOfSteps", multiPointCalibrationSteps.size());
                                            endCalibrationJSON.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                                            endCalibrationJSON.put("value", multiPointCalibrationSteps.get(multiPointCalibrationStep).value);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The latest reading is checked against the target. Two-point
                                    // mode allows plus or minus PH_MARGIN (850 to 1150 for target
                                    // 1000), and single-point mode allows 550 to 850, so 900
                                    // warns. A reading outside the range lets the user retry or
                                    // continue.
                                    if ((calibrationType == 2) && ((value > (multiPointCalibrationSteps.get(multiPointCalibrationStep).value + PH_MARGIN)) || (value < (multiPointCalibrationSteps.get(multiPointCalibrationStep).value - PH_MARGIN)))) {
                                        showBusy(false);
                                        showWarningCalibrationValue(endCalibrationJSON);
                                    } else if ((calibrationType != 2) && ((value > 850) || (value < 550))) {
                                        showBusy(false);
                                        showWarningCalibrationValue(endCalibrationJSON);
                                    } else {
                                        device.calibrate(endCalibrationJSON);
                                    }
                                } else if (numberOfReadings < 120) {
                                    if (readHandler != null) {
                                        readHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                device.readSensorValue(inputIndex);
                                            }
                                        }, 500);
                                    }
                                } else {
                                    // After 120 readings, the window is emptied and the pre-feed
                                    // is stopped. If the device answers with sensorPreFeedStarted
                                    // false, the empty window leads to the unstable value popup.
                                    numberOfReadings = 0;
                                    consecutiveValues.clear();
                                    device.sensorPreFeed(inputIndex, false);
                                }
                            } else {
                                // With no value, the reading state is reset, the Bluetooth
                                // connection ends, and the unplugged probe popup appears. The step
                                // stays on Calibrate.
                                numberOfReadings = 0;
                                consecutiveValues.clear();
                                BleManager.getInstance().endConnection();
                                showBusy(false);
                                showProbeUnpluggedPopup();
                            }
                        }
                        break;
                    case TestLora:
                        // The paired flag decides the test result. The time of radio communication
                        // is recorded only outside installation.
                        if (!event.body.getBoolean("paired")) {
                            SoundPlayer.getInstance().playSound(false);
                            testResult = "timeout";
                            showBusy(false);
                            updateUI();
                        } else {
                            SoundPlayer.getInstance().playSound(true);
                            testResult = "success";
                            if (!fromInstallation) {
                                device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                            }
                            showBusy(false);
                            updateUI();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


    private boolean isBatteryEnoughForCalibration() {
        // Compares the integer part of the reported battery voltage with 45. For example, 44.9
        // truncates to 44 and fails, while 45.0 passes.
        return this.device.generalData.getBatteryVoltage().intValue() >= 45;
    }


    private void showCalibrationBatteryWarningPopUp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.lowBattery));
        builder.setMessage(getString(R.string.pleaseChangeTheBatteriesOfYourProductBeforeCalibration));
        // The dialog cannot be cancelled. Done closes the whole activity, so calibration cannot
        // continue with a low battery.
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.done,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alert = builder.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }


    private boolean isProbeFaulty(Integer calibrationOffset) {
        // An offset strictly beyond plus or minus 100 is faulty: -120 fails, 100 passes, and null
        // passes.
        return (calibrationOffset != null) && (Math.abs(calibrationOffset) > 100);
    }

    /**
     * Asks the device to associate with the pool's gateway by its serial number. The TestLora
     * branch of event type 4 reads the paired result, and event type 1 turns a pending test into a
     * timeout.
     */
    private void pairingAndLoraTest() {

        // Creates the lora command
        CommandeAssociation commande = new CommandeAssociation();

        // Requests an association
        commande.mbAssociation = true;

        // Adds the gateway to the lora command
        commande.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());

        device.association(commande);
    }

    /**
     * Done only dismisses the dialog. The wizard stays on the Calibrate step with the connection
     * ended.
     */
    private void showUnstableValuePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorUnstableValueTitle));
        builder.setMessage(getString(R.string.calibrationErrorUnstableValueDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.done,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Same as the unstable value popup: Done only dismisses, and the current step does not change.
     */
    private void showProbeUnpluggedPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        builder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.done,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Done skips the remaining calibration steps through handleFaultyProbeEnd.
     */
    private void showFaultyProbePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle));
        builder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.done,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleFaultyProbeEnd();
                    }
                });
        // A user with an agency can order a new probe from it; the e-mail app's return ends the
        // case as Done does.
        if ((new User(App.getInstance().getUserJSON())).getAgency() != null) {
            builder.setNegativeButton(
                    R.string.orderProduct,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendEmail(getString(R.string.pHProbe));
                        }
                    });
        }
        AlertDialog alert = builder.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Shown when a stable reading is far from its target. Continue sends the prepared payload
     * anyway, and Retry moves back so the cap and solution steps can be redone.
     */
    private void showWarningCalibrationValue(JSONObject endCalibrationJSON) {
        // Warns that the pH solution seems wrong.
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution));
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.retry,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Goes back three steps, staying after the calibration choice
                        step -= 3;
                        // For example, on a device without the choice step, Calibrate at index 6
                        // goes back to 3, the cap removal. After a single 7.01 choice at index 4,
                        // Calibrate at 7 lands on 4, the choice, and moves on to 5.
                        if (calibrationSteps.get(step).action == CalibrationStep.Action.calibrationChoice) {
                            step++;
                        }
                        showBusy(false);
                        updateUI();
                    }
                });
        builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Progress is shown again because the busy state was cleared before the warning
                // appeared.
                App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));
                device.calibrate(endCalibrationJSON);
            }
        });

        AlertDialog alert = builder.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Called only from the order button, which showFaultyProbePopup adds only when the user has an
     * agency, so agency is set here.
     */
    private void sendEmail(String productName) {

        // Gets the receipient information
        Agency agency = (new User(App.getInstance().getUserJSON())).getAgency();

        // Creates the body of the message
        JSONObject userJSON = App.getInstance().getUserJSON();
        // optString returns an empty string for missing keys, so a user with neither name nor
        // email yields a body without those lines.
        String clientName = userJSON.optString("firstName") + " " + userJSON.optString("lastName");
        String clientEmail = userJSON.optString("email");
        String clientPhone = "";
        // optString returns "null" for a JSON null, so otherPhone is tried only when mobilePhone
        // holds null. A missing mobilePhone gives an empty string, and then there is no phone
        // line.
        if (!userJSON.optString("mobilePhone").equals(JSONObject.NULL.toString())) {
            clientPhone = userJSON.optString("mobilePhone");
        } else if (!userJSON.optString("otherPhone").equals(JSONObject.NULL.toString())) {
            clientPhone = userJSON.optString("otherPhone");
        }
        // Each body line reads as label, colon, value and newline, and a line is skipped when its
        // value is empty.
        String text = "";
        if (!clientName.isEmpty()) {
            text = text + String.format("%s : %s", getString(R.string.name), clientName + "\n");
        }
        if (!clientEmail.isEmpty()) {
            text = text + String.format("%s : %s", getString(R.string.emailAddress), clientEmail + "\n");
        }
        if (!clientPhone.isEmpty()) {
            text = text + String.format("%s : %s", getString(R.string.phone), clientPhone + "\n");
        }

        // Launches the email intent
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI is answered by e-mail apps. The recipient comes
        // from the agency and the subject names the ordered product.
        sendIntent.setData(Uri.parse("mailto:"));
        // Adds recepient
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{agency.getEmail()});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.orderProduct) + " " + productName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Verify that the intent will resolve to an activity
        if (sendIntent.resolveActivity(App.getInstance().getPackageManager()) != null) {
            // The e-mail app starts only if something resolves the intent. Its return then arrives
            // in onActivityResult as RETURN_FROM_CMD.
            startActivityForResult(sendIntent, RETURN_FROM_CMD);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);
        if (!isResumed)
            return;
        // Check we care about the device sending the update
        if (!event.product.equals(device))
            return;
        // Type 1 re-checks whether Connect or Calibrate can be pressed, using the same Bluetooth
        // rule as updateUI.
        switch (event.type) {
            case 1:
                switch (calibrationSteps.get(step).action) {
                    case Connect:
                    case Calibrate:
                        enableView(button, !device.communicationData.isByBluetooth() || (device.communicationData.getBluetoothDevice() == null) ? false : true);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Animates the change of a view.
     */
    public static void animatedChange(Context pContext, View pView, Runnable pRunnable) {
        Animation anim_out = AnimationUtils.loadAnimation(pContext, R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(pContext, R.anim.fade_in);

        // anim_in starts from anim_out's end callback, so the runnable's change is applied while
        // the view is faded out.
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // Applies the change.
                pRunnable.run();

                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                    }
                });
                pView.startAnimation(anim_in);
            }
        });
        pView.startAnimation(anim_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RETURN_FROM_CMD ends the faulty probe case whatever the e-mail app returns.
        // REQUEST_BLE_DFU advances the step only on RESULT_OK.
        switch (requestCode) {
            // Retour de l'application email
            case RETURN_FROM_CMD:
                handleFaultyProbeEnd();
                break;
            case REQUEST_BLE_DFU:
                if (resultCode == RESULT_OK) {
                    step++;
                    updateUI();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The probe can't be calibrated: the wizard leaves the calibration steps for the step after
     * the last one, as when the calibration is skipped, and ends the way it was opened.
     */
    final void handleFaultyProbeEnd(){
        int lastCalibrationStep = step;
        // Searches from the current step for the last Calibrate step. For example, in two-point
        // mode with Calibrate steps at 7 and 11, step becomes 12, the cap removal after the 10.01
        // point; with no Calibrate left, step just moves on by one.
        for (int i = step; i < calibrationSteps.size(); i++) {
            if (calibrationSteps.get(i).action == CalibrationStep.Action.Calibrate) {
                lastCalibrationStep = i;
            }
        }
        step = lastCalibrationStep + 1;
        updateUI();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super runs first. From installation, the pool sensor is then removed from connectedPool.
        if (connectedPool != null && fromInstallation) {
            connectedPool.removeDevice(connectedPool.getPoolSensor());
        }
    }

    /**
     * A single section, keyed "1", whose items depend on the current step. update rebinds
     * everything after a step change.
     */
    private class SensorCalibrationRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        SensorCalibrationActivity activity;

        public SensorCalibrationRecyclerViewAdapter(SensorCalibrationActivity activity) {
            this.activity = activity;
            addSection(String.valueOf(1), new AnswersSection(activity,0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * The answers for the calibrationChoice step: three buttons for 7.01, for 7.01 then 10.01, and
     * for Ignore.
     */
    static class AnswersSection extends Section {
        SensorCalibrationActivity activity;
        int index;


        public AnswersSection(SensorCalibrationActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The item count follows the current step: 3 on calibrationChoice and none otherwise,
            // which empties the list on every other step.
            switch (activity.calibrationSteps.get(activity.step).action) {
                case calibrationChoice:
                    return 3;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder answersViewHolder = (AnswersViewHolder) holder;

            switch (activity.calibrationSteps.get(activity.step).action) {
                case calibrationChoice:
                    // Positions 0, 1 and 2 are labelled single 7.01, 7.01 then 10.01, and Ignore,
                    // matching the cases in handleAnwerClick.
                    switch (position) {
                        case 0:
                            answersViewHolder.tvTitle.setText(String.format ("%s %s", activity.getString(R.string.pH), "7.01"));
                            break;
                        case 1:
                            answersViewHolder.tvTitle.setText(String.format ("%s %s - %s %s", activity.getString(R.string.pH), "7.01", activity.getString(R.string.pH), "10.01"));
                            break;
                        case 2:
                            answersViewHolder.tvTitle.setText(activity.getString(R.string.ignore));
                            break;
                    }
                    break;
            }
            // Each click reports its position to handleAnwerClick, which maps 0, 1 and 2 to
            // calibrationType 1, 2 and 0.
            answersViewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int relativePosition) {
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(final View pItemView) {
                super(pItemView);
                // The item's button is looked up by R.id.button inside the item view, not in the
                // activity's layout.
                tvTitle = pItemView.findViewById(R.id.button);
            }
        }
    }


    /**
     * Inserts the chosen calibration's steps right after the choice step and moves to the first
     * one, so the choice is not shown again unless Retry lands back on it.
     */
    public void handleAnwerClick(int position) {
        switch (calibrationSteps.get(step).action) {
            case calibrationChoice:
                switch (position) {
                    case 0:
                        // 7.01 pH
                        calibrationType = 1;
                        ArrayList<CalibrationStep> additionalSteps = new ArrayList<>();
                        additionalSteps.addAll(Arrays.asList(
                                new CalibrationStep(getString(R.string.emptyTheCap), R.drawable.empty_and_drain_the_probe_and_the_cap, CalibrationStep.Action.Next),
                                new CalibrationStep(getString(R.string.putSomePhXSolutionInTheCap, "7.01"), R.drawable.put_some_ph_in_the_cap, CalibrationStep.Action.Next),
                                new CalibrationStep(getString(R.string.screwTheCapOnTheProbe) + "\n" + getString(R.string.makeSureThereAreNoAirBubbles), R.drawable.put_the_cap_on_the_probe, CalibrationStep.Action.Calibrate),
                                new CalibrationStep(getString(R.string.unscrewTheCapFromTheProbe), R.drawable.remove_the_cap, CalibrationStep.Action.Next)
                        ));
                        // For example, with the choice at index 4, the four steps take indices 5
                        // to 8 and every later step shifts by four.
                        calibrationSteps.addAll(step + 1, additionalSteps);
                        step++;
                        updateUI();
                        break;
                    case 1:
                        // 7.01 pH / 10.01
                        calibrationType = 2;
                        // This local list shadows the field, hence this.calibrationSteps below. It
                        // gets four steps per point, eight in all, which differ only in the
                        // solution label.
                        ArrayList<CalibrationStep> calibrationSteps = new ArrayList<>();
                        for (MultiPointCalibrationStep multiPointCalibrationStep : multiPointCalibrationSteps) {
                            calibrationSteps.addAll(Arrays.asList(
                                    new CalibrationStep(getString(R.string.emptyTheCap), R.drawable.empty_and_drain_the_probe_and_the_cap, CalibrationStep.Action.Next),
                                    new CalibrationStep(getString(R.string.putSomePhXSolutionInTheCap, multiPointCalibrationStep.representation), R.drawable.put_some_ph_in_the_cap, CalibrationStep.Action.Next),
                                    new CalibrationStep(getString(R.string.screwTheCapOnTheProbe) + "\n" + getString(R.string.makeSureThereAreNoAirBubbles), R.drawable.put_the_cap_on_the_probe, CalibrationStep.Action.Calibrate),
                                    new CalibrationStep(getString(R.string.unscrewTheCapFromTheProbe), R.drawable.remove_the_cap, CalibrationStep.Action.Next)
                            ));
                        }
                        this.calibrationSteps.addAll(step + 1, calibrationSteps);
                        step++;
                        updateUI();
                        break;
                    case 2:
                        // Ignore
                        calibrationType = 0;
                        // Ignore inserts nothing and moves on to the reassembly steps, so no
                        // Calibrate step remains in this pass.
                        step++;
                        updateUI();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
