/*
 * Runs a step-by-step setup and calibration wizard for a pool module reached over Bluetooth,
 * driven entirely by the current SetupStep. The bottom button and the answer rows of a
 * RecyclerView move the wizard to a new step, and each step change goes through updateUI, which
 * refreshes the title, image, answers and button. Device work such as setup reads and writes,
 * sensor pre-feed, value reads, calibration and pairing is started by the activity, and its
 * results come back as ProductEvent and BluetoothEvent messages that choose the next step.
 * Configuration edits are staged in a cloned device cache and copied into the DataManager cache
 * before each device write or hand-off to the next screen. pH calibration waits for 20 raw
 * readings that stay within 5 units, while pressure reference setup records three pressure
 * readings and stores them as alert thresholds.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import fr.welmevio.connectedpool.data_model.models.Indicator;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole wizard state in fields. currentStep says where the user is, and the other fields
 * hold staged configuration, calibration progress and pressure readings that later steps read
 * back.
 */
public class StepByStepPoolBoxVSSetupActivity extends WFBLActivity implements InstallationGuideURL {

    /**
     * Allowed distance, in raw units, between a stable reading and the expected value of the
     * current two-solution calibration step. For example, the step with value 1000 accepts raw
     * readings from 850 to 1150 before the wrong-solution warning appears.
     */
    private static final int PH_MARGIN = 150;

    // original deviceSerialNumber (from caller)
    private String deviceSerialNumber;
    /**
     * Input chosen by the caller through inputIndex. The pH calibration steps read and calibrate
     * this input, while the pressure steps always address input 3 directly.
     */
    private Input input;
    private int inputIndex;
    public Product device;
    /**
     * Clone of the device's DataManager cache that every configuration choice edits. Nothing
     * reaches the shared cache until copyFieldsTo runs, which happens before setupWrite, before
     * leaving for StartSetupActivity and in updateAfterCalibrate.
     */
    private Product localDeviceCacheCopy;
    /**
     * Result of the pairing test. The empty string means the test has not run yet and makes
     * updateUI start it. "success" and "timeout" select the title and the Next or Retry button.
     */
    private String testResult = "";
    public String installationGuideURL;
    /**
     * Created in onResume and cleared in onPause. Every delayed sensor read is posted through it
     * after a null check, so no read is scheduled while the activity is paused.
     */
    private Handler readHandler;
    /**
     * Drives the title, image, answer rows, button label and click handling. It also decides how
     * each device event is interpreted, because onProductEvent switches on its type.
     */
    private SetupStep currentStep;
    /**
     * The answer lists below give the rows shown by AnswersSection. The position of a tapped row
     * is used as an index back into the same list in handleAnwerClick, so list order and row order
     * must stay aligned.
     */
    private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
    private ArrayList<Input.SensorType> availableShutterTypes = new ArrayList<>();
    private ArrayList<Input.SensorType> availableThermometerTypes = new ArrayList<>();
    private ArrayList<Indicator.IndicatorType> availableIndicatorTypes = new ArrayList<>();
    private ArrayList<String> availableCanNames = new ArrayList<>();
    private Boolean fromInstallation = false;
    /**
     * Solutions used by the two-solution pH calibration, in order. multiPointCalibrationStep is
     * the position in this list and only moves forward after a calibrated step.
     */
    private ArrayList<StepByStepPoolGuardSetupActivity.MultiPointCalibrationStep> multiPointCalibrationSteps;
    private int multiPointCalibrationStep = 0;
    /**
     * 2 means the two-solution calibration was chosen and 0 means it was skipped. Any value other
     * than 2 makes the stability check calibrate against the single value 700 with an accepted raw
     * range of 550 to 850.
     */
    private int calibrationType = 0;
    /**
     * Offset returned with the calibration result. It stays null until the first result, and a
     * value outside -100..100 ends the calibration with the faulty-probe popup.
     */
    private Integer calibrationOffset;
    /**
     * Calculated pressure values recorded by the low, high and fluctuation reading steps, in that
     * order. setPressureValues stores them as static, maximal and nominal pressure.
     */
    private double staticPressureValue, maximalPressureValue, nominalPressureValue;
    /**
     * Which sensor the user asked to calibrate outside installation. It chooses the branch taken
     * after connecting and after the filtering system is put back into operation.
     */
    private StepByStepPoolGuardSetupActivity.SensorToCalibrate sensorToCalibrateSelected;

    // last raw values read, used to detect a stable reading
    private ArrayList<Integer> consecutiveValues;
    /**
     * Number of reads taken since the last reset while waiting for a stable pH value. It reaching
     * 120 stops the attempt.
     */
    private int numberOfReadings;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Passed on unchanged to every activity this wizard starts, and saved with the instance state.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    private RecyclerView recyclerView;
    private CurvesView curvesView;

    /**
     * Resolves the device and input from the saved state or from the intent, and finishes when no
     * device is found. It then builds the answer lists, stages default inputs on a clone of the
     * cache, picks the first step, and wires the button, toolbar and adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_controller_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // Restore path. An input index outside the device's inputs closes the activity instead of
        // leaving input unset.
        if (savedInstanceState != null) {
            this.deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            if ((deviceSerialNumber != null) && !deviceSerialNumber.isEmpty())
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");

            int inputIndex = savedInstanceState.getInt("inputIndex", -1);
            if ((inputIndex >= 0) && (inputIndex < device.inputsData.mInputs.length)) {
                this.inputIndex = inputIndex;
                input = device.inputsData.mInputs[this.inputIndex];
            } else
                finish();
        } else if (getIntent() != null) {
            this.deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            if ((deviceSerialNumber != null) && !deviceSerialNumber.isEmpty())
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            int inputIndex = getIntent().getIntExtra("inputIndex", -1);
            // Intent path. A missing device or an out-of-range index leaves input null, and a
            // missing device then closes the activity below.
            if ((device != null) && (inputIndex >= 0) && (inputIndex < device.inputsData.mInputs.length)) {
                this.inputIndex = inputIndex;
                input = device.inputsData.mInputs[this.inputIndex];
            }
        }

        // finish() only schedules the close and does not end this method, so the else branch is
        // what keeps the rest of the setup from touching a null device.
        if (device == null)
            finish();
        else {

            // Aux1 and Aux2 both offer the types available on program 1, and the answer row
            // position maps straight into this list.
            availableAuxiliaryTypes = device.poolProgramming.mPrograms[1].getAvailableProgramTypes();
            availableShutterTypes = new ArrayList<>();
            availableShutterTypes.add(Input.SensorType.shutter_NO);
            availableShutterTypes.add(Input.SensorType.shutter_NC);
            availableThermometerTypes = new ArrayList<>();
            availableThermometerTypes.add(Input.SensorType.thermometer_PT100);
            availableThermometerTypes.add(Input.SensorType.thermometer_PT100_external);

            // Order matters to handleAnwerClick for the indicator questions. Positions 0 to 2
            // create a normally open indicator named after the can, position 3 asks for the
            // indicator type, and position 4 skips the indicator.
            availableCanNames.add(getString(R.string.pH));
            availableCanNames.add(getString(R.string.chlorine));
            availableCanNames.add(getString(R.string.activeOxygen));
            availableCanNames.add(getString(R.string.other));
            availableCanNames.add(getString(R.string.none));
            // Order matches the answer rows for the indicator type question: normally opened
            // first, then normally closed.
            availableIndicatorTypes.add(Indicator.IndicatorType.canNO);
            availableIndicatorTypes.add(Indicator.IndicatorType.canNC);

            // Step 0 expects raw 700 with label "7.01" and step 1 expects raw 1000 with label
            // "10.01". The label also picks the sachet image by comparison with "7.01".
            multiPointCalibrationSteps = new ArrayList<>();
            multiPointCalibrationSteps.add(new StepByStepPoolGuardSetupActivity.MultiPointCalibrationStep(0, 700, "7.01"));
            multiPointCalibrationSteps.add(new StepByStepPoolGuardSetupActivity.MultiPointCalibrationStep(1, 1000, "10.01"));

            // Staging happens on a clone, so abandoning the wizard leaves the DataManager cache as
            // it was.
            localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
            // Sets inputs 0 to 2 on the staged copy before any question is asked, so later writes
            // carry these defaults.
            setInputDefault();

            // The success callback refreshes the screen only on powerOffAndConnectTheEquipment,
            // because that step's Documentation button is the only one that depends on
            // installationGuideURL.
            Networking.getInstallationGuideURL(mThisActivity, device,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (((StepByStepPoolBoxVSSetupActivity) mThisActivity).currentStep.type == SetupStep.Type.powerOffAndConnectTheEquipment) {
                                updateUI();
                            }
                        }
                    },
                    null
            );

            // First step. Installation starts by asking whether the equipment is connected.
            // Otherwise a pressure sensor on input 3 leads to the choice of sensor to calibrate,
            // and any other input 3 goes straight to connecting for a pH-only calibration.
            if (fromInstallation
            )
                currentStep = new SetupStep(SetupStep.Type.isEquipmentConnected,
                        getString(R.string.didYouConnectAllTheEquipmentToYourPoolBoxVs), 0);
            else if (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor)
            {
                currentStep = new SetupStep(SetupStep.Type.chooseCalibrationType,
                        getString(R.string.whichSensorDoYouWantToCalibrate), 0);
            } else {
                sensorToCalibrateSelected = StepByStepPoolGuardSetupActivity.SensorToCalibrate.ph;
                currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToThePoolBoxVS,
                        getString(R.string.keepYourDeviceCloseToThePoolBoxVs),
                        R.drawable.device_close_to_lrpbvs);

            }

            // The adapter reads currentStep from this activity each time updateUI asks it to
            // refresh.
            recyclerViewAdapter = new StepByStepRecyclerViewAdapter((StepByStepPoolBoxVSSetupActivity) mThisActivity);
            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

            // Dispatches the single bottom button on the current step type. Steps not listed do
            // nothing here because they advance through answer rows or device events.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (currentStep.type) {
                        case powerOffAndConnectTheEquipment:
                            // Opens the installation guide in a browser only when a URL has been
                            // received, and stays on the same step.
                            if ((installationGuideURL != null) && !installationGuideURL.isEmpty()) {
                                Uri uriUrl = Uri.parse(installationGuideURL);
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(launchBrowser);
                            }
                            break;
                        case keepDeviceCloseToThePoolBoxVS:
                            onClickConnect(button);
                            break;
                        case checkConnections:
                            // Reads the staged copy, so a pressure sensor chosen during this
                            // session leads to the pressure reference steps, while anything else
                            // leads to the flow switch type question.
                            if (localDeviceCacheCopy.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor
                            ) {
                                currentStep = new SetupStep(SetupStep.Type.pressureReferenceValueStart,
                                        getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue),
                                        R.drawable.determine_the_reference_pressure);
                                updateUI();
                            } else {
                                currentStep = new SetupStep(SetupStep.Type.isSenseFlowswitch,
                                        getString(R.string.whatIsTheTypeOfYourFlowSwitch),
                                        0);
                                updateUI();
                            }
                            break;
                        case congratulations:
                            // With a connected pool and an empty id from the manufacturer data,
                            // setup continues in SensorCalibrationActivity on input 1 and this
                            // screen closes. Otherwise the inherited completion handler runs.
                            if ((connectedPool != null) && device.manufacturerData.getIdIJC().isEmpty())
                            {
                                Intent sensorCalibrationIntent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                                sensorCalibrationIntent.putExtra("inputIndex",   1);
                                sensorCalibrationIntent.putExtra("fromInstallation",   fromInstallation);
                                sensorCalibrationIntent.putExtra("deviceSerialNumber",   device.manufacturerData.getSN());
                                sensorCalibrationIntent.putExtra("featureSteps", featureSteps);
                                startActivity(sensorCalibrationIntent);
                                finish();
                            }
                            else {
                                handlePoolSetupCompletion();
                            }
                            break;
                        case isCloseToModule:
                            currentStep = new SetupStep(SetupStep.Type.isTestLora,
                                    getString(R.string.testInProgress),
                                    R.drawable.lrpbvs_lora_test);
                            updateUI();
                            break;
                        // After a successful test the staged copy is committed and the wizard
                        // restarts setup on a fresh task. After a timeout the same test runs again
                        // with testResult still "timeout", so updateUI does not start a second
                        // one.
                        case isTestLora:
                            if (testResult.equals("success")) {
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                Intent mainViewIntent = new Intent(mThisActivity, StartSetupActivity.class);
                                // Clearing the task removes this wizard from the back stack, so
                                // Back cannot return to a completed test.
                                mainViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mainViewIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                mainViewIntent.putExtra("fromInstallation", fromInstallation);
                                mainViewIntent.putExtra("featureSteps", featureSteps);
                                startActivity(mainViewIntent);
                                finish();
                            } else if (testResult.equals("timeout")) {

                                // retry the test
                                showBusy(true);
                                pairingAndLoraTest();

                            }
                            break;

                        case stopFiltering:
                            currentStep = new SetupStep(SetupStep.Type.extractPhProbe,
                                    getString(R.string.extractThePhProbeFromItsHolder),
                                    R.drawable.extract_ph_probe);
                            updateUI();
                            break;

                        case extractPhProbe:
                            currentStep = new SetupStep(SetupStep.Type.calibrationChoice,
                                    getString(R.string.whatTypeOfCalibrationDoYouWantToPerform),
                                    0);
                            updateUI();
                            break;

                        // The sachet image follows the label of the current calibration step:
                        // "7.01" selects the pH 7 picture and any other label the pH 10 picture.
                        case openThePhSolutionSachet:
                            currentStep = new SetupStep(SetupStep.Type.dipTheProbeInThePhSolutionSachet,
                                    getString(R.string.dipTheProbeInThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
                                    multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.put_probe_into_ph7_sachet : R.drawable.put_probe_into_ph10_sachet);
                            updateUI();
                            break;
                        // The button on this step starts calibration, and the rest of the sequence
                        // is handled by event types 13, 4 and 6 in onProductEvent.
                        case dipTheProbeInThePhSolutionSachet:
                            onClickCalibrate(button);
                            break;
                        case putThePhProbeBackIntoItsHolder:
                            currentStep = new SetupStep(SetupStep.Type.putYourFilteringSystemBackIntoOperation,
                                    getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation),
                                    R.drawable.turn_filtering_on);
                            updateUI();
                            break;
                        case putYourFilteringSystemBackIntoOperationForPressure:
                            currentStep = new SetupStep(SetupStep.Type.highValueReading,
                                    getString(R.string.closeTheDischargeValve),
                                    R.drawable.close_the_discharge_valve);
                            updateUI();
                            break;

                        // Installation goes on to the module proximity and pairing test. A choice
                        // of both sensors goes on to the pressure reference steps. Otherwise the
                        // wizard ends on the success step.
                        case putYourFilteringSystemBackIntoOperation:
                            if (fromInstallation)
                            {
                                currentStep = new SetupStep(SetupStep.Type.isCloseToModule,
                                        getString(R.string.keepPhoneCloseToModule),
                                        R.drawable.device_close_to_lrpbvs);

                            } else if (sensorToCalibrateSelected == StepByStepPoolGuardSetupActivity.SensorToCalibrate.both) {
                                currentStep = new SetupStep(SetupStep.Type.pressureReferenceValueStart,
                                        getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue),
                                        R.drawable.determine_the_reference_pressure);
                            }
                            else {
                                currentStep = new SetupStep(SetupStep.Type.congratulationsCalibrationSucceeded,
                                        calibrationType == 0 ? getString(R.string.congratulations) :  getString(R.string.congratulationsCalibrationSucceeded),
                                        R.drawable.congratulations);
                            }
                            updateUI();
                            break;
                        case pressureReferenceValueStart:
                            currentStep = new SetupStep(SetupStep.Type.isYourFilterClean,
                                    getString(R.string.isYourFilterClean),
                                    0);
                            updateUI();
                            break;
                        // Both steps continue to the suction valve check, so a backwash and a
                        // stopped filter rejoin the same path.
                        case cleanYourFilter:
                        case stopFilteringForPressure:
                            currentStep = new SetupStep(SetupStep.Type.openSuctionValve,
                                    getString(R.string.checkThatTheSuctionValveIsOpened),
                                    R.drawable.check_if_your_suction_valve_is_open);
                            updateUI();
                            break;
                        case openSuctionValve:
                            currentStep = new SetupStep(SetupStep.Type.lowValueReading,
                                    getString(R.string.openTheDischargeValve),
                                    R.drawable.open_discharge_valve);
                            updateUI();
                            break;
                        // All three pressure reading steps start the same read. The value comes
                        // back in event type 4, and the step still current at that time decides
                        // which pressure it becomes.
                        case lowValueReading:
                        case highValueReading:
                        case fluctuationValueReading:
                            readInputValue();
                            break;

                        // Installation continues with the sensor question for input 1. A pressure
                        // or combined calibration writes the derived alert thresholds and waits
                        // for event type 6. A pH-only calibration simply closes.
                        case congratulationsCalibrationSucceeded:
                            if (fromInstallation)
                            {
                                currentStep = new SetupStep(SetupStep.Type.isAddSensor,
                                        getString(R.string.whichSensorDoYouWantToConnectToInputX, "1 (IN1)"), 0);
                                updateUI();

                            } else if (sensorToCalibrateSelected == StepByStepPoolGuardSetupActivity.SensorToCalibrate.pressure || sensorToCalibrateSelected == StepByStepPoolGuardSetupActivity.SensorToCalibrate.both)
                                updateAfterCalibrate();
                            else
                                finish();

                            break;

                        // Same hand-off as a successful test: commit the staged copy, then restart
                        // setup on a cleared task with the serial, origin flag and feature steps.
                        case congratulationsTestSucceeded:
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            Intent mainViewIntent = new Intent(mThisActivity, StartSetupActivity.class);
                            mainViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mainViewIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            mainViewIntent.putExtra("fromInstallation", fromInstallation);
                            mainViewIntent.putExtra("featureSteps", featureSteps);
                            startActivity(mainViewIntent);
                            finish();
                            break;
                        default:
                            break;
                    }
                }

            });

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            curvesView = findViewById(R.id.blueCurves);
            curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

            // Header text view from the base activity, needed before initGUID and updateUI set its
            // text.
            mEnteteTextView = findViewById(R.id.enteteTextView);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // Sets the header to the calibrate label. The first updateUI call in onResume then
            // replaces it with the setup label.
            initGUID();

            // Clears the stability state used by the pH reading loop before any calibration
            // starts.
            numberOfReadings = 0;
            consecutiveValues = new ArrayList<>();

            // Starts the pairing test at once when the wizard opens on the test step with no
            // result yet.
            if ((currentStep.type == SetupStep.Type.isTestLora) && testResult.equals("")) {

                showBusy(true);
                pairingAndLoraTest();

            }

        }

    }

    /**
     * Saves the serial, origin flag and feature steps that the restore path in onCreate reads back
     * to find the device again.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        bundle.putBoolean("fromInstallation", fromInstallation);
        bundle.putString("deviceSerialNumber", deviceSerialNumber);
        bundle.putParcelableArrayList("featureSteps", featureSteps);

    }

    /**
     * Called once from onCreate. The header gets the calibrate label.
     */
    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    /**
     * The handler is created here, not in onCreate, because onPause destroys it. The two empty
     * callbacks mean the presets request result is not used by this screen.
     */
    @Override
    public void onResume() {

        super.onResume();

        readHandler = new Handler();

        Networking.getTemperatureSchedulesPresets(new Runnable() {
                                                      public void run() {
                                                      }
                                                  }
                , new Runnable() {
                    public void run() {
                    }
                }
        );

        updateUI();

        ensureBleIsAvailable();

    }

    /**
     * Removing every callback and message stops pending delayed sensor reads. Setting the field to
     * null makes the event handlers skip scheduling new ones until onResume.
     */
    @Override
    protected void onPause() {

        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();

    }

    /**
     * Each of the title, image and answer list is swapped inside a fade so the change happens
     * while the view is invisible. The button is configured directly, without animation, from the
     * step type.
     */
    @Override
    protected void updateUI() {

        super.updateUI();

        mEnteteTextView.setText(getString(R.string.setup));

        // On the test step the title shows the outcome once testResult is "success" or "timeout".
        // While the test is running it shows the step's own title.
        animatedChange(mThisActivity, titleTextView, () -> {

            if (currentStep.type == SetupStep.Type.isTestLora) {
                if (testResult.equals("success") || testResult.equals("timeout")) {
                    if (testResult.equals("success"))
                        titleTextView.setText(R.string.testSucceeded);
                    else if (testResult.equals("timeout"))
                        titleTextView.setText(R.string.testFailed);

                } else
                    titleTextView.setText(currentStep.title);
            } else
                titleTextView.setText(currentStep.title);

        });

        animatedChange(mThisActivity, imageView, () -> {

            // An image id of 0 means the step has no picture. Other ids are decoded sampled to the
            // current view size to limit bitmap memory.
            if (currentStep.image != 0)
                imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
            else
                imageView.setImageBitmap(null);

        });

        animatedChange(mThisActivity, recyclerView, () -> {

            recyclerViewAdapter.update();

        });

        // These steps advance only through the button, so it is shown as an enabled Next button.
        switch (currentStep.type) {
            case isCloseToModule:
            case stopFiltering:
            case extractPhProbe:
            case openThePhSolutionSachet:
            case putThePhProbeBackIntoItsHolder:
            case congratulationsCalibrationSucceeded:
            case pressureReferenceValueStart:
            case putYourFilteringSystemBackIntoOperation:
            case putYourFilteringSystemBackIntoOperationForPressure:
            case cleanYourFilter:
            case stopFilteringForPressure:
            case openSuctionValve:
            case lowValueReading:
            case highValueReading:
            case fluctuationValueReading:
            case checkConnections:
            case pressureReferenceValueReading:
            {
                button.setText(R.string.next);
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            }
            // The button stays hidden while the test runs, turns into Next after success and into
            // Retry after a timeout.
            case isTestLora:
                if (testResult.equals("success")) {
                    enableView(button, true);
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                }
                else if (testResult.equals("timeout")) {
                    enableView(button, true);
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                }
                else
                    button.setVisibility(View.GONE);
                break;
            default:
                button.setVisibility(View.GONE);
                break;
            // The Documentation button is hidden and disabled until installationGuideURL has a
            // non-empty value, which the callback set up in onCreate makes visible later.
            case powerOffAndConnectTheEquipment:
                button.setText(getString(R.string.documentation));
                if ((installationGuideURL != null) && !installationGuideURL.isEmpty()) {
                    enableView(button, true);
                    button.setVisibility(View.VISIBLE);
                } else {
                    enableView(button, false);
                    button.setVisibility(View.GONE);

                }
                break;
            // Connect is enabled only when the device is reachable over Bluetooth with a known
            // Bluetooth device. Bluetooth event type 1 runs the same check again.
            case keepDeviceCloseToThePoolBoxVS:
                button.setText(getString(R.string.connect));
                enableView(button, device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null));
                button.setVisibility(View.VISIBLE);
                break;
            case congratulations:
                button.setText(getString(R.string.ok));
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;

            // Only the label and visibility are set here, so the enabled state is whatever the
            // previous step left.
            case dipTheProbeInThePhSolutionSachet:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.calibrate);
                break;

        }

        // Starting the test from updateUI means any path that reaches the test step runs it. Once
        // an event sets testResult to a non-empty value, later refreshes do not start it again.
        if ((currentStep.type == SetupStep.Type.isTestLora) && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }

    }

    /**
     * Reads pressure input 3. Without a Bluetooth connection, or on the first low reading, a
     * pre-feed is started and the actual read follows its start event. Otherwise the read is
     * posted directly on the handler.
     */
    private void readInputValue() {

        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));

        if (!BleManager.getInstance().isConnected() || (currentStep.type == SetupStep.Type.lowValueReading)) {
            device.sensorPreFeed(3, true);
        }
        else
        {
            if (readHandler!=null)
                readHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.readSensorValue(3);
                    }
                });

        }

    }

    /**
     * Requests the device setup read. The reply comes back as event type 4 while the step is still
     * keepDeviceCloseToThePoolBoxVS, and that reply chooses the next step.
     */
    public void onClickConnect(View view) {

        showBusy(true);
        device.setupRead();
    }

    /**
     * Starts one calibration attempt with a fresh stability window. A single-point calibration, or
     * the first solution of a two-solution calibration, first erases the stored calibration, whose
     * completion (event type 13) starts the pre-feed. Later solutions keep the stored calibration
     * and pre-feed directly.
     */
    public void onClickCalibrate(View view) {

        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));

        numberOfReadings = 0;
        consecutiveValues.clear();

        if ((calibrationType != 2) || (multiPointCalibrationSteps.get(multiPointCalibrationStep).index == 0))
        {
            JSONObject params = new JSONObject();
            try {
                params.put("inputIndex", inputIndex);
                if (calibrationType == 2)
                {
                    params.put("numberOfSteps", multiPointCalibrationSteps.size());
                    params.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            device.eraseSensorCalibration(params);

        }
        else
            device.sensorPreFeed(inputIndex, true);

    }
    /**
     * Shown when a stable reading is outside the accepted range. Retry returns to opening the
     * sachet for the same solution. Continue sends the prepared calibration parameters anyway.
     */
    private void showWarningCalibrationValue(final JSONObject params) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mThisActivity);
        alertBuilder.setTitle(getString(R.string.warning));
        alertBuilder.setMessage(getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution));

        // Not cancelable, so the dialog can only be closed by choosing Retry or Continue, and the
        // calibration never stays half decided.
        alertBuilder.setCancelable(false);

        alertBuilder.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showBusy(false);
                currentStep = new SetupStep(SetupStep.Type.openThePhSolutionSachet,
                        getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
                        multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                updateUI();

            }
        });

        alertBuilder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                device.calibrate(params);

            }
        });

        AlertDialog alert = alertBuilder.show();

        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));

    }
    /**
     * Closing only dismisses the popup. The wizard stays on the dip step so Calibrate can be
     * pressed again with a reset window.
     */
    private void showUnstableValuePopup() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mThisActivity);
        alertBuilder.setTitle(getString(R.string.calibrationErrorUnstableValueTitle));
        alertBuilder.setMessage(getString(R.string.calibrationErrorUnstableValueDescription));
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = alertBuilder.show();

        // customize button color
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));

    }
    /**
     * Shown when a read returns no value. Counters were already cleared by the caller and the
     * Bluetooth connection ended, so the user can retry from the same step.
     */
    private void showProbeUnpluggedPopup() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mThisActivity);
        alertBuilder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        alertBuilder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = alertBuilder.show();

        // customize button color
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));

    }
    /**
     * Shown when the calibration offset is outside -100..100. The step is unchanged and no
     * calibration report is sent.
     */
    private void showFaultyProbePopup() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mThisActivity);
        alertBuilder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle));
        alertBuilder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription));
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = alertBuilder.show();

        // customize button color
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));

    }

    /**
     * Derives the pressure thresholds, commits the staged copy to the shared cache, then asks the
     * server to update the module. Only on server success is setupWrite sent, and its completion
     * arrives as event type 6 on the success step. A server failure shows the no-internet popup.
     */
    private void updateAfterCalibrate() {

        showBusy(true);

        if (device != null) {

            // Must run before copyFieldsTo, because it refreshes the staged copy from the device
            // and writes the thresholds into it.
            setValuesAfterCreate();
            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
        }
        Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device),
                new Runnable() {
                    @Override
                    public void run() {
                        device.setupWrite();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                }
        );

    }

    // derives the pressure alert thresholds from the stored pressure reference values
    private void setValuesAfterCreate() {

        if ((device.manufacturerData.getType() == 42) && (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor))
        {
            device.copyFieldsTo(localDeviceCacheCopy);
            JSONObject poolPressureAlertsVariables = localDeviceCacheCopy.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
            // Defaults used when the JSON lacks a key: tolerances 5 and 95 percent, pressures 0,
            // and 2 values before the static pressure alert.
            double staticPressurePercentageTolerance = poolPressureAlertsVariables.optDouble("staticPressurePercentageTolerance", 5);
            double maximalPressurePercentageTolerance = poolPressureAlertsVariables.optDouble("maximalPressurePercentageTolerance", 95);
            double staticPressure = poolPressureAlertsVariables.optDouble("staticPressure", 0);
            double maximalPressure = poolPressureAlertsVariables.optDouble("maximalPressure", 0);
            double nominalPressure = poolPressureAlertsVariables.optDouble("nominalPressure", 0);
            int numberOfValuesBeforeStaticPressureAlert = poolPressureAlertsVariables.optInt("numberOfValuesBeforeStaticPressureAlert", 2);

            // Output setting 0 gets both a low and a high raw limit, while output setting 3 gets
            // the same static-based limit as its high raw value.
            localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(0).setOutputLowRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue((staticPressurePercentageTolerance / 100.0) * (nominalPressure - staticPressure) + staticPressure));
            localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(0).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue((maximalPressurePercentageTolerance / 100.0) * maximalPressure));
            localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(3).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue((staticPressurePercentageTolerance / 100.0) * (nominalPressure - staticPressure) + staticPressure));
            // The number of values before the static pressure alert is stored as the settling time
            // off of input 3.
            localDeviceCacheCopy.inputsData.mInputs[3].setSettlingTimeOff(numberOfValuesBeforeStaticPressureAlert);

        }

    }

    /**
     * Starts a pre-feed on pressure input 3 under a progress message. Its start event then
     * schedules the read through the pressure branch of onProductEvent.
     */
    public void onClickReadPressure(View view) {

        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        device.sensorPreFeed(3, true);

    }

    /**
     * Sends an association request that adds the gateway's serial number to this device. A reply
     * in event type 4 with "paired" sets the test result, and event type 1 on this step counts as
     * a timeout.
     */
    private void pairingAndLoraTest() {

        CommandeAssociation cmdAsso = new CommandeAssociation();
        cmdAsso.mbAssociation = true;
        cmdAsso.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        device.association(cmdAsso);
    }

    // ------------------
    //           ANSWERS
    // ------------------
    public void handleAnwerClick(int index) {
        switch (currentStep.type) {
            case isEquipmentConnected:
                switch (index) {
                    case 0: // Yes
                        currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToThePoolBoxVS,
                                getString(R.string.keepYourDeviceCloseToThePoolBoxVs),
                                R.drawable.device_close_to_lrpbvs);
                        updateUI();
                        // Confirming that the equipment is connected resets the staged copy to its
                        // default configuration before the auxiliary, indicator and sensor
                        // questions edit it.
                        localDeviceCacheCopy.setDefaultConfiguration();
                        break;
                    case 1: // No
                        currentStep = new SetupStep(SetupStep.Type.powerOffAndConnectTheEquipment,
                                getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), 0);
                        updateUI();
                        break;
                }
                break;

            // Position 0 sets input 3 to a normally open flow switch and position 1 to a normally
            // closed one. Both then continue to the stop-filtering step of the pH calibration.
            case isSenseFlowswitch:
                switch (index) {
                    case 0: // Normally opened
                        setInputType(3, Input.SensorType.flowswitch_NO);
                        break;
                    case 1: // Normally closed
                        setInputType(3, Input.SensorType.flowswitch_NC);
                        break;
                }
                currentStep = new SetupStep(SetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                updateUI();
                break;

            case isYourFilterClean:
                switch (index) {
                    case 0: // Yes
                        currentStep = new SetupStep(SetupStep.Type.openSuctionValve,
                                getString(R.string.checkThatTheSuctionValveIsOpened), R.drawable.check_if_your_suction_valve_is_open );
                        updateUI();
                        break;
                    case 1: // No
                        currentStep = new SetupStep(SetupStep.Type.cleanYourFilter,
                                getString(R.string.performAFilterBackwashThenPressNext), R.drawable.perform_backwash );
                        updateUI();
                        break;
                }
                break;

            // Position 0 starts the two-solution calibration at the current step, which is the
            // 7.01 solution on a first run. Position 1 skips calibration, sets calibrationType to
            // 0 and goes to putting the probe back.
            case calibrationChoice:
                switch (index) {
                    case 0: // pH 7.01 - pH 10.01

                        calibrationType = 2;

                        currentStep = new SetupStep(SetupStep.Type.openThePhSolutionSachet,
                                getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
                                multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                        updateUI();
                        break;

                    case 1: // Ignore
                        calibrationType = 0;
                        currentStep = new SetupStep(SetupStep.Type.putThePhProbeBackIntoItsHolder,
                                getString(R.string.putThePhProbeBackIntoItsHolder), R.drawable.put_the_probe_back_in_place);
                        updateUI();
                }
                break;
            // Row positions 0, 1 and 2 (pH probe, pressure sensor, both) are converted to the
            // selected sensor. The connect step that follows has no image on this path.
            case chooseCalibrationType:
                sensorToCalibrateSelected = StepByStepPoolGuardSetupActivity.SensorToCalibrate.fromIntValue(index);
                currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToThePoolBoxVS,
                        getString(R.string.keepYourDeviceCloseToThePoolBoxVs),
                        0);
                updateUI();
                break;

            // A generic auxiliary needs a name, so the dialog's OK button moves the wizard on. Any
            // other type goes straight to the Aux2 question.
            case auxiliaryType1:
                setProgramType(1, availableAuxiliaryTypes.get(index)); // auxiliary 1

                if (availableAuxiliaryTypes.get(index) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary)
                    askNameForOutput(1);
                else {
                    currentStep = new SetupStep(SetupStep.Type.auxiliaryType2,
                            getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "Aux2"), 0);
                    updateUI();
                }
                break;

            // Same as Aux1 for output 2. A generic auxiliary again waits for the name dialog.
            // Otherwise the next question is the first indicator.
            case auxiliaryType2:
                setProgramType(2, availableAuxiliaryTypes.get(index)); // auxiliary 2

                if (availableAuxiliaryTypes.get(index) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary)
                    askNameForOutput (2);
                else {
                    currentStep = new SetupStep(SetupStep.Type.chooseIndicator1,
                            getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, 1),
                            0);
                    updateUI();

                }
                break;

            // Positions 0 to 2 create a normally open indicator named after the chosen can,
            // position 3 asks for the indicator type, and position 4 leaves indicator 0 unchanged
            // and moves on.
            case chooseIndicator1:
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                        setIndicator(0, Indicator.IndicatorType.canNO, availableCanNames.get(index));
                        currentStep = new SetupStep(SetupStep.Type.chooseIndicator2,
                                getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, 2),
                                0);
                        updateUI();
                        break;
                    case 3:
                        currentStep = new SetupStep(SetupStep.Type.typeIndicator1,
                                getString(R.string.whatKindOfCanSensorAreYouUsing),
                                0);
                        updateUI();
                        break;
                    case 4:
                        currentStep = new SetupStep(SetupStep.Type.chooseIndicator2,
                                getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, 2),
                                0);
                        updateUI();
                        break;
                }
                break;

            // Same mapping for indicator 1. Each path leads to the sensor question for input 3
            // unless "other" was chosen.
            case chooseIndicator2:
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                        setIndicator(1, Indicator.IndicatorType.canNO, availableCanNames.get(index));
                        currentStep = new SetupStep(SetupStep.Type.isAddSensor,
                                getString(R.string.whichSensorDoYouWantToConnectToInputX, "3"),
                                0);
                        updateUI();
                        break;
                    case 3:
                        currentStep = new SetupStep(SetupStep.Type.typeIndicator2,
                                getString(R.string.whatKindOfCanSensorAreYouUsing),
                                0);
                        updateUI();
                        break;
                    case 4:
                        currentStep = new SetupStep(SetupStep.Type.isAddSensor,
                                getString(R.string.whichSensorDoYouWantToConnectToInputX, "3"),
                                0);
                        updateUI();
                        break;
                }
                break;
            // Position 0 asks the user to check a flow switch connection and position 2 skips to
            // pH calibration. Position 1 sets a pressure sensor and writes immediately, and the
            // wizard waits for event type 6 on this step before showing the connection check.
            case isAddSensor:
                switch (index) {
                    case 0: // Flow switch
                        currentStep = new SetupStep(SetupStep.Type.checkConnections,
                                getString(R.string.checkThatYouHaveCorrectlyConnectedYourSensor),
                                R.drawable.lrpbvs_flowswitch_ind3
                        );
                        updateUI();
                        break;
                    case 1: // Pressure sensor
                    {
                        showBusy(true);
                        setInputType(3, Input.SensorType.pressureSensor);
                        // The write uses the DataManager cache, so the staged copy is committed
                        // first.
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.setupWrite();
                        break;
                    }
                    case 2: // None
                        currentStep = new SetupStep(SetupStep.Type.stopFiltering,
                                getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                                R.drawable.turn_filtering_off);
                        updateUI();
                        break;
                }
                break;

            // Maps the position into availableIndicatorTypes. The empty name keeps whatever name
            // indicator 0 already has.
            case typeIndicator1:
                setIndicator(0, availableIndicatorTypes.get(index), "");
                currentStep = new SetupStep(SetupStep.Type.chooseIndicator2,
                        getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, 2),
                        0);
                updateUI();
                break;

            case typeIndicator2:
                setIndicator(1, availableIndicatorTypes.get(index), "");
                currentStep = new SetupStep(SetupStep.Type.isAddSensor,
                        getString(R.string.whichSensorDoYouWantToConnectToInputX, "3"), 0);
                updateUI();
                break;
            default:
                break;
        }

    }

    /**
     * Asks for the name of a generic auxiliary, limited to 31 characters by the shared name
     * filter. OK stores the text on the staged program and moves to the Aux2 question for output
     * 1, or to the temperature sensor question for output 2. Cancel only hides the keyboard, so
     * the same question can be answered again.
     */
    private void askNameForOutput(final int auxiliaryIndex) {

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = dialogView.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.name);
        builder.setMessage(R.string.enterThisAuxiliaryName);
        nomEditText.setText("");
        nomEditText.setSelection(nomEditText.length());
        builder.setView(dialogView);

        // The shared filter reads this length, so it must be set before the filter is applied to
        // the field.
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);

                    }
                });
        builder.setPositiveButton(R.string.ok,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String nom = nomEditText.getText().toString();
                        localDeviceCacheCopy.poolProgramming.mPrograms[auxiliaryIndex].mName = nom;

                        if (auxiliaryIndex == 1)
                        {
                            currentStep = new SetupStep(SetupStep.Type.auxiliaryType2,
                                    getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "Aux2"), 0);
                            updateUI();
                        } else {
                            currentStep = new SetupStep(SetupStep.Type.whatIsTheTemperatureSensorType,
                                    getString(R.string.whatIsTheTemperatureSensorType),
                                    0);
                            updateUI();
                    }

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);

                    }
                });

        // Ensure the keyboard pops up ...
        AlertDialog dialog = builder.show();
        // The window can be null, so the keyboard is forced visible only when a window exists.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));

    }

    // ----------------
    //      SETUP
    // ----------------
    private void setProgramType(int programIndex, PoolProgramming.PoolProgram.PoolProgramType  programType)
    {
        localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].programType = programType;

        if (programType == PoolProgramming.PoolProgram.PoolProgramType.undefined)
            localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].doReset();
        else if (programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)
            localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = 60;
        else if (programType == PoolProgramming.PoolProgram.PoolProgramType.lighting)
            localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = 300;

    }
    /**
     * Writes the three recorded pressures into the alert JSON of input 3 on the device. When
     * deviceToReplace is set, its JSON is used as the starting object. Nothing is stored while any
     * value still equals Integer.MAX_VALUE, and a JSON error only skips the remaining puts.
     */
    private void setPressureValues()
    {

        JSONObject poolPressureAlertsVariables = device.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
        if (deviceToReplace != null)
            poolPressureAlertsVariables = deviceToReplace.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
        if ((staticPressureValue != Integer.MAX_VALUE) && (maximalPressureValue != Integer.MAX_VALUE) && (nominalPressureValue != Integer.MAX_VALUE)) {

            try {
                poolPressureAlertsVariables.put("staticPressure", staticPressureValue);
                poolPressureAlertsVariables.put("maximalPressure", maximalPressureValue);
                poolPressureAlertsVariables.put("nominalPressure", nominalPressureValue);
            } catch (JSONException ignored) {
            }
            device.inputsData.mInputs[3].setPoolPressureAlertsVariablesJson(poolPressureAlertsVariables);

        }
    }

    /**
     * Defaults for inputs 0 to 2 on the staged copy: temperature, pH and redox, each read every
     * 15. Example with the "x/100.0" function: raw 2500 gives 25.00 degrees or pH 25.00 as scaled,
     * and the reverse "x*100.0" gives back 2500. Redox uses the raw value unchanged.
     */
    private void setInputDefault()
    {

        localDeviceCacheCopy.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
        localDeviceCacheCopy.inputsData.mInputs[0].setInterval(15);
        localDeviceCacheCopy.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
        localDeviceCacheCopy.inputsData.mInputs[0].setFunction("x/100.0");
        localDeviceCacheCopy.inputsData.mInputs[0].setReverseFunction("x*100.0");

        localDeviceCacheCopy.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
        localDeviceCacheCopy.inputsData.mInputs[1].setInterval(15);
        localDeviceCacheCopy.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
        localDeviceCacheCopy.inputsData.mInputs[1].setFunction("x/100.0");
        localDeviceCacheCopy.inputsData.mInputs[1].setReverseFunction("x*100.0");

        localDeviceCacheCopy.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
        localDeviceCacheCopy.inputsData.mInputs[2].setInterval(15);
        localDeviceCacheCopy.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
        localDeviceCacheCopy.inputsData.mInputs[2].setFunction("x");
        localDeviceCacheCopy.inputsData.mInputs[2].setReverseFunction("x");

    }

    /**
     * Sets an input on the staged copy with an interval of 1 by default. Thermometers return to an
     * interval of 15 with the divide-by-100 function. Pressure uses bar: raw 1000 gives (1.5 ×
     * 1000 − 500) / 1000 = 1.0, and the reverse gives (1.0 × 1000 + 500) / 1.5 = 1000. undefined
     * resets the whole input.
     */
    private void setInputType(int inputIndex, Input.SensorType type) {

        localDeviceCacheCopy.inputsData.mInputs[inputIndex].setType(type);
        localDeviceCacheCopy.inputsData.mInputs[inputIndex].setInterval(1);

        if ((type == Input.SensorType.thermometer_PT100) || (type == Input.SensorType.thermometer_PT100_external)) {
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setFunction("x/100.0");
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setReverseFunction("x*100.0");
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setUnitType(Input.SensorUnit.degreeCelsius);
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setInterval(15);
        } else if (type == Input.SensorType.pressureSensor) {
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setUnitType(Input.SensorUnit.bar);
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setFunction("(1.5*x-500.0)/1000.0");
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setReverseFunction("(x*1000.0+500.0)/1.5");

        } else if (type == Input.SensorType.undefined)
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].resetAll();

    }
    /**
     * An empty name leaves the indicator's name untouched. The interval is 15 × 60 = 900.
     */
    private void setIndicator(int indicatorIndex, Indicator.IndicatorType type, String name) {

        if (!name.isEmpty())
            localDeviceCacheCopy.indicatorsData.mIndicators[indicatorIndex].setName(name);
        localDeviceCacheCopy.indicatorsData.mIndicators[indicatorIndex].setType(type);
        localDeviceCacheCopy.indicatorsData.mIndicators[indicatorIndex].setInterval(15 * 60);

    }

    // ---------------------
    //        EVENTS
    // ---------------------
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        if (isResumed && (event.product != null) && event.product.equals(device)) {

            switch (event.type) {
                // Plays the failure sound and clears the busy state. On the test step this also
                // records a timeout, so updateUI shows Retry.
                case 1: {

                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if (currentStep.type == SetupStep.Type.isTestLora)
                        testResult = "timeout";
                    updateUI();
                    break;
                }

                case 3: {
                    // Identification is handled by the base activity.
                    onProductIdentification(device);
                    break;
                }

                // Reply to a read or pre-feed request, interpreted by the step that asked for it.
                case 4: {

                    switch (currentStep.type) {
                        case keepDeviceCloseToThePoolBoxVS:
                            showBusy(false);
                            // When a controller update is available the update popup is shown and
                            // the step does not change. A successful REQUEST_BLE_DFU result later
                            // moves on in onActivityResult.
                            if (isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(device);
                                break;
                            }
                            // Installation continues with the Aux1 question. A pH calibration goes
                            // to stopping the filter. A pressure or combined calibration starts
                            // with the pressure reference steps.
                            if (fromInstallation)
                                currentStep = new SetupStep(SetupStep.Type.auxiliaryType1,
                                        getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "Aux1"), 0);
                            else if (sensorToCalibrateSelected == StepByStepPoolGuardSetupActivity.SensorToCalibrate.ph)
                                currentStep = new SetupStep(SetupStep.Type.stopFiltering,
                                        getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                                        R.drawable.turn_filtering_off);
                            else
                                currentStep = new SetupStep(SetupStep.Type.pressureReferenceValueStart,
                                        getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue),
                                        R.drawable.determine_the_reference_pressure);
                            updateUI();
                            break;

                        case isTestLora:
                            // The "paired" flag in the reply decides between the success and
                            // timeout outcomes of the test.
                            if (event.body.getBoolean("paired")) {
                                SoundPlayer.getInstance().playSound(true);
                                testResult = "success";
                                showBusy(false);
                                updateUI();
                            } else {
                                SoundPlayer.getInstance().playSound(false);
                                testResult = "timeout";
                                showBusy(false);
                                updateUI();
                            }
                            break;

                        // A body carrying "sensorPreFeedStarted" is a pre-feed notice rather than
                        // a value. true schedules the first read after "sensorPreFeedDelay"
                        // seconds, for example a delay of 3 posts the read 3000 ms later. false
                        // marks the end of the pre-feed, and the size of the stability window
                        // tells how the attempt ended.
                        case dipTheProbeInThePhSolutionSachet:
                        {
                            if ((event.body != null) && event.body.containsKey("sensorPreFeedStarted")) {
                                if (event.body.getBoolean("sensorPreFeedStarted", false)) {
                                    if (readHandler != null)
                                        readHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                device.readSensorValue(inputIndex);
                                            }
                                        }, event.body.getInt("sensorPreFeedDelay", 0) * 1000);
                                }
                                else if (consecutiveValues.size() == 20) {
                                    BleManager.getInstance().endConnection();
                                    // An offset beyond ±100 raw units counts as a faulty probe
                                    // even though the device accepted the calibration.
                                    if ((calibrationOffset != null) && ((calibrationOffset < -100) || (calibrationOffset > 100))) {
                                        showBusy(false);
                                        SoundPlayer.getInstance().playSound(false);
                                        showFaultyProbePopup();
                                    }
                                    else if ((calibrationType == 2) && (multiPointCalibrationStep != multiPointCalibrationSteps.size() - 1)) {
                                        // go on with the next calibration solution
                                        multiPointCalibrationStep++;
                                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity,
                                                getString(R.string.inputCalibratedSuccessfully),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        currentStep = new SetupStep(SetupStep.Type.openThePhSolutionSachet,
                                                                getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
                                                                multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                                                        updateUI();
                                                    }
                                                });
                                    }
                                    else {
                                        // Last or only solution done. The calibration is reported
                                        // to the server only outside installation, then the user
                                        // is asked to put the probe back.
                                        SoundPlayer.getInstance().playSound(true);
                                        if (!fromInstallation)
                                            Networking.reportInputCalibration(input, null, null);
                                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity,
                                                getString(R.string.inputCalibratedSuccessfully),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        currentStep = new SetupStep(SetupStep.Type.putThePhProbeBackIntoItsHolder,
                                                                getString(R.string.putThePhProbeBackIntoItsHolder),
                                                                R.drawable.put_the_probe_back_in_place);
                                                        updateUI();
                                                    }
                                                });
                                    }
                                }
                                else {
                                    BleManager.getInstance().endConnection();
                                    showBusy(false);
                                    showUnstableValuePopup();
                                }
                                break;
                            }

                            // Integer.MAX_VALUE means the input returned no value, which ends the
                            // attempt with the probe-unplugged popup.
                            int rawValue = input.getCurrentRawValue();
                            Log.e("Value read", String.valueOf(rawValue));
                            if (rawValue != Integer.MAX_VALUE) {
                                consecutiveValues.add(rawValue);
                                numberOfReadings++;
                                // Keeps a sliding window of the last 20 raw values by dropping the
                                // oldest once a 21st arrives.
                                if (consecutiveValues.size() > 20)
                                    consecutiveValues.remove(0);

                                // the reading is stable once the last 20 values stay within 5 raw units
                                int minValue = Integer.MAX_VALUE;
                                // Integer.MAX_VALUE marks "not set yet" for both bounds, so the
                                // first value sets both. Example: a window from 698 to 702 has a
                                // spread of 4, which is within 5 and stable.
                                int maxValue = Integer.MAX_VALUE;
                                for (Integer consecutiveValue : consecutiveValues) {
                                    int value = consecutiveValue;
                                    if ((minValue == Integer.MAX_VALUE) || (value < minValue))
                                        minValue = value;
                                    if ((maxValue == Integer.MAX_VALUE) || (value > maxValue))
                                        maxValue = value;
                                }

                                // Calibration is sent only once the window is full and its spread
                                // is at most 5. Until then reads repeat every 500 ms, and after
                                // 120 readings the window is cleared and the pre-feed stopped,
                                // which leads to the unstable popup.
                                if ((consecutiveValues.size() == 20) && (Math.abs(maxValue - minValue) <= 5.0f)) {
                                    JSONObject params = new JSONObject();
                                    try {
                                        params.put("inputIndex", inputIndex);
                                        // Single-point calibration always targets the value 700.
                                        // Two-solution calibration sends the step count, the step
                                        // index and that step's expected value.
                                        if (calibrationType != 2)
                                            params.put("value", 700);
                                        else {
                                            params.put("numberOfSteps", multiPointCalibrationSteps.size());
                                            params.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                                            params.put("value", multiPointCalibrationSteps.get(multiPointCalibrationStep).value);

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The last raw value is checked against the expected value of
                                    // the current solution ± PH_MARGIN, or against 550..850 for a
                                    // single-point calibration. A reading outside the range shows
                                    // a warning instead of calibrating.
                                    if ((calibrationType == 2) &&
                                            ((rawValue > multiPointCalibrationSteps.get(multiPointCalibrationStep).value + PH_MARGIN ) ||
                                                    (rawValue < multiPointCalibrationSteps.get(multiPointCalibrationStep).value  - PH_MARGIN))) {
                                        showBusy(false);
                                        showWarningCalibrationValue(params);
                                    } else if ((calibrationType != 2) &&
                                            ((rawValue > 850 ) ||
                                                    (rawValue < 550))) {
                                        showBusy(false);
                                        showWarningCalibrationValue(params);

                                    }
                                    else
                                        device.calibrate(params);
                                }
                                else if (numberOfReadings < 120) {
                                    if (readHandler != null)
                                        readHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                device.readSensorValue(inputIndex);
                                            }
                                        }, 500);
                                }
                                else {
                                    // Resetting here makes the coming pre-feed-stopped notice find
                                    // an empty window and show the unstable popup.
                                    numberOfReadings = 0;
                                    consecutiveValues.clear();
                                    device.sensorPreFeed(inputIndex, false);
                                }
                            }
                            else
                            {
                                numberOfReadings = 0;
                                consecutiveValues.clear();
                                BleManager.getInstance().endConnection();
                                showBusy(false);
                                showProbeUnpluggedPopup();
                                return ;

                            }
                            break;
                        }

                        // Pressure readings use the same pre-feed notices on input 3. A stopped
                        // pre-feed follows the fluctuation reading, so it stores the three
                        // pressures and picks the next step.
                        case lowValueReading:
                        case highValueReading:
                        case fluctuationValueReading:
                        {
                            if ((event.body != null) && event.body.containsKey("sensorPreFeedStarted")) {
                                if (event.body.getBoolean("sensorPreFeedStarted", false)) {
                                    if (readHandler != null)
                                        readHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                device.readSensorValue(3);
                                            }
                                        }, event.body.getInt("sensorPreFeedDelay",0) * 1000);
                                }
                                else
                                {
                                    SoundPlayer.getInstance().playSound(true);
                                    showBusy(false);

                                    setPressureValues();

                                    // Installation and combined calibration continue with the pH
                                    // steps. A pressure-only calibration ends on the success step.
                                    if (fromInstallation)
                                        currentStep = new SetupStep(SetupStep.Type.stopFiltering,
                                                getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                                                R.drawable.turn_filtering_off);
                                    else if (sensorToCalibrateSelected == StepByStepPoolGuardSetupActivity.SensorToCalibrate.pressure) {
                                        currentStep = new SetupStep(SetupStep.Type.congratulationsCalibrationSucceeded,
                                                getString(R.string.congratulationsCalibrationSucceeded),
                                                R.drawable.congratulations);

                                    } else
                                        currentStep = new SetupStep(SetupStep.Type.stopFiltering,
                                                getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                                                R.drawable.turn_filtering_off);

                                    updateUI();
                                }
                                break;
                            }
                            // The raw value is converted through the input's function. With the
                            // pressure function, raw 1000 becomes 1.0.
                            int rawValue = device.inputsData.mInputs[3].getCurrentRawValue();
                            Log.e("Value read (raw)", String.valueOf(rawValue));
                            if (rawValue != Integer.MAX_VALUE) {
                                double value = device.inputsData.mInputs[3].getCalculatedValue(rawValue);
                                Log.e("Value read (calculated)", String.valueOf(value));

                                // The step that requested the read decides the meaning: the low
                                // reading is the static pressure, the high reading the maximal
                                // pressure, and the fluctuation reading the nominal pressure.
                                // After the fluctuation reading the pre-feed is stopped, and that
                                // notice completes the sequence.
                                switch (currentStep.type) {

                                    case lowValueReading:
                                        staticPressureValue = value;
                                        showBusy(false);
                                        currentStep = new SetupStep(SetupStep.Type.putYourFilteringSystemBackIntoOperationForPressure,
                                                getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation),
                                                R.drawable.turn_filtering_on);
                                        updateUI();
                                        break;

                                    case highValueReading:
                                        maximalPressureValue = value;
                                        showBusy(false);
                                        currentStep = new SetupStep(SetupStep.Type.fluctuationValueReading,
                                                getString(R.string.openTheDischargeValve),
                                                R.drawable.open_discharge_valve);
                                        updateUI();
                                        break;

                                    case fluctuationValueReading:
                                        nominalPressureValue = value;
                                        device.sensorPreFeed(inputIndex, false);
                                        break;

                                    default:
                                        break;

                                }
                            }
                            else
                            {
                                // No value from the pressure input ends the connection and shows
                                // the same unplugged popup. The step stays, so the reading can be
                                // retried.
                                BleManager.getInstance().endConnection();
                                showBusy(false);
                                showProbeUnpluggedPopup();
                                return ;

                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                // Reply to a write or calibration, interpreted by the current step.
                case 6: {

                    switch (currentStep.type) {
                        // After the write, module data and then program data are reported in
                        // sequence. Only when both succeed does the wizard show the completion
                        // popup and the final congratulations title, and either failure shows the
                        // no-internet popup.
                        case congratulations:
                            Networking.IJCReportModuleDatasSent(device, new Runnable() {
                                @Override
                                public void run() {
                                    Networking.IJCReportProgramsDatasSent(device, new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));
                                            currentStep = new SetupStep(SetupStep.Type.congratulations,
                                                    getString(R.string.congratulationsSetupIsNowComplete),
                                                    R.drawable.congratulations);
                                            updateUI();
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            showBusy(false);
                                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                            break;

                        // Keeps the calibration offset and stops the pre-feed. The resulting
                        // stopped notice in the type 4 branch decides whether the calibration
                        // succeeded.
                        case dipTheProbeInThePhSolutionSachet:
                            calibrationOffset = event.body.getInt("calibrationResultOffset");
                            device.sensorPreFeed(inputIndex, false);
                            break;

                        // After the threshold write from updateAfterCalibrate, module data is
                        // reported and the app returns to its main view on a cleared task.
                        case congratulationsCalibrationSucceeded:
                            Networking.IJCReportModuleDatasSent(device, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    Intent mainViewIntent = App.getMainViewIntent(mThisActivity);
                                    mainViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainViewIntent);
                                    finish();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                            break;

                        // Completion of the pressure sensor write started from the sensor
                        // question. The connection check is shown only if the device now reports a
                        // pressure sensor on input 3.
                        case isAddSensor:
                            showBusy(false);
                            if (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
                                currentStep = new SetupStep(SetupStep.Type.checkConnections,
                                        getString(R.string.checkThatYouHaveCorrectlyConnectedYourSensor),
                                        R.drawable.lrpbvs_pressure_ind3);
                                updateUI();
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                }

                // Follows the erase started by onClickCalibrate. On the dip step it starts the
                // pre-feed that leads to the stability reads.
                case 13:
                    switch (currentStep.type) {
                        case dipTheProbeInThePhSolutionSachet:
                            device.sensorPreFeed(inputIndex, true);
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

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {

        super.onBluetoothEvent(event);

        if (isResumed && (event.product != null) && (event.product.equals(device))) {

            switch (event.type) {

                case 1: {

                    switch (currentStep.type) {
                        case keepDeviceCloseToThePoolBoxVS:
                        case congratulations:
                            enableView(button, device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null));
                            break;
                    }
                    break;
                }

            }
        }

    }

    // ------------------
    //        UTILS
    // ------------------

    public static void animatedChange(final Context context, final View v, final Runnable runnable) {
        final Animation anim_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });                      v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    // ---------------
    //     REDEFINE
    // ---------------
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK)
            return;

        // A successful result for request REQUEST_BLE_DFU at the connect step jumps to the auxiliary
        // questions. Other steps ignore it.
        if (requestCode == REQUEST_BLE_DFU) {
            switch (currentStep.type) {
                case keepDeviceCloseToThePoolBoxVS:
                    currentStep = new SetupStep(SetupStep.Type.auxiliaryType1,
                            getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "Aux1"), 0);
                    updateUI();
                    break;
                default:
                    break;
            }
        }

    }
    /**
     * The base class handles the navigation first. A Back press during installation then removes
     * the pool controller from the connected pool.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if ((connectedPool != null) && fromInstallation)
            connectedPool.removeDevice(connectedPool.getPoolController());

    }

    @Override
    public String getInstallationGuideURL() {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String installationGuideURL) {
        this.installationGuideURL = installationGuideURL;
    }

    // ----------------
    //     OBJECTS
    // ----------------

    static class SetupStep {
        public String title;
        public int image;
        public Type type;

        SetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }

        /**
         * Each value names one screen. onClick, updateUI, onProductEvent and AnswersSection all
         * switch on it, so a new value needs handling in each place that should react to it.
         */
        public enum Type {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            keepDeviceCloseToThePoolBoxVS,
            auxiliaryType1,
            auxiliaryType2,
            doYouHaveAShutter,
            whatIsTheTemperatureSensorType,
            whatIsTheShutterType,
            isCloseToModule,
            isTestLora,
            congratulations,
            stopFiltering,
            extractPhProbe,
            openThePhSolutionSachet,
            dipTheProbeInThePhSolutionSachet,
            putThePhProbeBackIntoItsHolder,
            congratulationsCalibrationSucceeded,
            isAddSensor,
            isProvidedSensor,
            isSenseFlowswitch,
            congratulationsTestSucceeded,
            pressureReferenceValueStart,
            isYourFilterClean,
            cleanYourFilter,
            putYourFilteringSystemBackIntoOperation,
            pressureReferenceValueReading,
            calibrationChoice,
            lowValueReading,
            highValueReading,
            openSuctionValve,
            stopFilteringForPressure,
            putYourFilteringSystemBackIntoOperationForPressure,
            fluctuationValueReading,
            chooseCalibrationType,
            chooseIndicator1,
            chooseIndicator2,
            typeIndicator1,
            typeIndicator2,
            checkConnections
        }
    }

    /**
     * Holds a single answers section. update() rebinds every row, which makes each row read the
     * current step again.
     */
    private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StepByStepPoolBoxVSSetupActivity activity;

        public StepByStepRecyclerViewAdapter(StepByStepPoolBoxVSSetupActivity activity) {
            this.activity = activity;
            addSection(String.valueOf(1), new AnswersSection(activity, 0));

        }

        public void update() {
            notifyDataSetChanged();
        }

    }

    /**
     * Produces the answer rows for the current step. Row counts and labels here must line up with
     * the positions handleAnwerClick expects.
     */
    static class AnswersSection extends Section {

        StepByStepPoolBoxVSSetupActivity activity;
        int index;

        public AnswersSection(StepByStepPoolBoxVSSetupActivity activity, int index) {

            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        /**
         * Yes/no, flow switch and calibration choice questions have 2 rows, the sensor questions
         * 3, and list-backed questions the size of their list, for example 5 for the can names.
         * Steps without answers return 0 and show no rows.
         */
        @Override
        public int getContentItemsTotal() {

            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case isSenseFlowswitch:
                case isYourFilterClean:
                case calibrationChoice:
                case doYouHaveAShutter:
                case isProvidedSensor:
                    return 2;
                case auxiliaryType1:
                case auxiliaryType2:
                    return activity.availableAuxiliaryTypes.size();

                case chooseIndicator1:
                case chooseIndicator2:
                    return activity.availableCanNames.size();
                case typeIndicator1:
                case typeIndicator2:
                    return activity.availableIndicatorTypes.size();
                case isAddSensor:
                case chooseCalibrationType:
                    return 3;
                case whatIsTheTemperatureSensorType:
                    return activity.availableThermometerTypes.size();
                case whatIsTheShutterType:
                    return activity.availableShutterTypes.size();
                default:
                    return 0;
            }

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, final int viewType) {

            return new AnswersViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;

        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final AnswersViewHolder itemHolder = (AnswersViewHolder) holder;

            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case isYourFilterClean:
                case doYouHaveAShutter:
                case isProvidedSensor:
                    switch (position) {
                        case 0:
                            itemHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                    }
                    break;

                case auxiliaryType1:
                case auxiliaryType2:
                    // The undefined auxiliary type is labelled "none" and the others use their
                    // default name.
                    if (activity.availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.undefined)
                        itemHolder.tvTitle.setText(activity.getString(R.string.none));
                    else
                        itemHolder.tvTitle.setText(activity.availableAuxiliaryTypes.get(position).getDefaultName());
                    break;


                case chooseIndicator1:
                case chooseIndicator2:
                    itemHolder.tvTitle.setText(activity.availableCanNames.get(position));
                    break;

                case typeIndicator1:
                case typeIndicator2:
                // Indicator type and flow switch questions share the normally opened and normally
                // closed labels, matching the order of availableIndicatorTypes and the flow switch
                // mapping.
                case isSenseFlowswitch:
                    switch (position) {
                        case 0:
                            itemHolder.tvTitle.setText(R.string.normallyOpened);
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(R.string.normallyClosed);
                            break;
                    }
                    break;

                case isAddSensor:
                    switch (position) {
                        case 0:
                            itemHolder.tvTitle.setText(R.string.flowSwitch);
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(R.string.pressureSensor);
                            break;
                        case 2:
                            itemHolder.tvTitle.setText(R.string.none);
                            break;
                    }
                    break;

                case calibrationChoice:
                    switch (position) {
                        case 0:
                            // Single row describing the two-solution calibration, built from the
                            // localized pH label and the fixed solution values.
                            itemHolder.tvTitle.setText(String.format("%s %s - %s %s", activity.getString(R.string.pH), "7.01", activity.getString(R.string.pH), "10.01"));
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(activity.getString(R.string.ignore));
                            break;
                    }
                    break;
                case chooseCalibrationType:
                    switch (position) {
                        case 0:
                            itemHolder.tvTitle.setText(R.string.pHProbe);
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(R.string.pressureSensor);
                            break;
                        case 2:
                            itemHolder.tvTitle.setText(R.string.both);
                            break;
                    }
                    break;

                case whatIsTheTemperatureSensorType:
                    itemHolder.tvTitle.setText(activity.availableThermometerTypes.get(position).toString());
                    break;

                case whatIsTheShutterType:
                    itemHolder.tvTitle.setText(activity.availableShutterTypes.get(position).toString());
                    break;

                default:
                    break;

            }
            // Captures the step the row was bound for. A tap is ignored once currentStep has been
            // replaced, so a row still visible during the fade cannot answer the next question.
            final SetupStep boundStep = activity.currentStep;
            itemHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iconImageView) {
                    if (activity.currentStep == boundStep) {
                        activity.handleAnwerClick(position);
                    }
                }
            });

        }

        /**
         * The row's title is a button whose text and click listener are set on each bind.
         */
        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }

        }

    }
}
