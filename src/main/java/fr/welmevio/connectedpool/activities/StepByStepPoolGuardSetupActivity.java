/*
 * Guides a user, screen by screen, through setting up and servicing a pool analyzer: Bluetooth
 * connection, one- or two-solution pH calibration, pressure reference readings and the sensor type
 * on input 3, and a pairing test with the pool's gateway. The screen shown is currentStep. Button
 * taps and answer rows replace it and call updateUI, which redraws the title, image, answer rows
 * and button from its type. Device steps only send a request, and onProductEvent receives the
 * reply on the main thread and picks the next step. Setting changes go to localDeviceCacheCopy and
 * reach the device cache through copyFieldsTo right before setupWrite or the hand-over to
 * StartSetupActivity.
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
import android.widget.ImageView;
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
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class StepByStepPoolGuardSetupActivity extends WFBLActivity implements InstallationGuideURL {

    /**
     * Raw-unit tolerance around the target of the current two-point step. With the 7.01 point's
     * target of 700, a stable reading above 850 or below 550 opens the wrong-solution warning
     * instead of calibrating. With the 10.01 point's target of 1000, the accepted window is 850 to
     * 1150.
     */
    private static final int PH_MARGIN = 150;
    private static int WATERAIR_PH7_MARGIN = 50;
    private static int WATERAIR_PH10_MINIMAL_MARGIN = 253;
    private static int WATERAIR_PH10_MAXIMAL_MARGIN = 321;

    /**
     * Serial used to look the device up in DataManager. It is saved with the instance state so a
     * recreated activity resolves the same device. When it is null or empty, the device inherited
     * from the base activity is used instead.
     */
    private String deviceSerialNumber;
    /**
     * The live product that receives every command sent here. onProductEvent and onBluetoothEvent
     * ignore events whose product does not equal it, and AnswersSection reads its manufacturer
     * type to size the isAddSensor answers.
     */
    public Product device;
    /**
     * Input calibrated by the pH steps, taken from the device at inputIndex. Its current raw value
     * is what the stability check collects. Pressure steps ignore it and always use input 3.
     */
    private Input input;
    /**
     * Index of that input. onCreate checks it against the device's input array, and it is sent as
     * "inputIndex" in erase and calibrate parameters and passed to the pre-feed and read calls.
     */
    private int inputIndex;
    /**
     * Carried unchanged into StartSetupActivity when the wizard hands over, and saved with the
     * instance state.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Selects the first-installation route: the equipment question, the choice of sensor on input
     * 3, the pairing test and the writes of the local copy. When false, the wizard is a standalone
     * calibration that ends on a congratulations step.
     */
    private Boolean fromInstallation = false;
    /**
     * Selects the maintenance route that starts by opening the analyzer's front hood. Its
     * congratulations step shows the product's display name and ends through
     * handlePoolSensorBackIntoOperation.
     */
    private Boolean backIntoOperation = false;

    /**
     * Outcome of the pairing test: empty until a result arrives, then "success" or "timeout".
     * updateUI starts the test only while it is empty at the isTestLora step. The two other values
     * set the title and the Next or Retry button.
     */
    private String testResult = "";
    /**
     * Clone of the device's cache that holds every input edit the wizard makes. Edits stay local
     * until copyFieldsTo writes them into the cache, which each branch does right before
     * setupWrite or before starting StartSetupActivity.
     */
    private Product localDeviceCacheCopy;
    /**
     * Pressure readings of input 3 after getCalculatedValue: static from lowValueReading, maximal
     * from highValueReading and nominal from fluctuationValueReading. setPressureValues stores
     * them in the input's pressure alert JSON.
     */
    private double staticPressureValue;
    private double maximalPressureValue;
    private double nominalPressureValue;
    /**
     * Offset read in the type 6 handler of the dip step, and null until then. isProbeFaulty checks
     * it once the pre-feed has been stopped with a full window of values.
     */
    private Integer calibrationOffset;
    private int lastCalibrationValue = Integer.MAX_VALUE;
    /**
     * Created in onResume and cleared in onPause after its pending reads are removed, so reads are
     * only scheduled while the screen is resumed. Every place that posts to it checks it for null
     * first.
     */
    private Handler readHandler;
    /**
     * Number of raw values read in the current pH calibration attempt; at 120 the attempt gives
     * up. onClickCalibrate resets it, and so do each give-up and each unplugged probe.
     */
    private int numberOfReadings;
    /**
     * Sliding window of the last 20 raw values. Beyond the stability test, its size steers later
     * replies. A full window when the pre-feed stops means calibrate was sent, and a full window
     * at a type 13 event shows the faulty-probe popup.
     */
    private ArrayList<Integer> consecutiveValues;

    private TextView titleTextView;
    private ImageView imageView;
    private Button button;

    private RecyclerView recyclerView;
    private StepByStepPoolGuardSetupRecyclerViewAdapter recyclerViewAdapter;

    private CurvesView curvesView;

    /**
     * The screen shown now. The click, answer, event and redraw handlers all switch on its type. A
     * new instance is built on every transition, so AnswersSection can tell by identity whether a
     * tapped row still belongs to the current screen.
     */
    private PoolGuardSetupStep currentStep;

    private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
    private ArrayList<Input.SensorType> availableFlowswitchTypes = new ArrayList<>();
    /**
     * Ordered points of the two-point calibration. Each holds its index, sent as calibrationStep,
     * its target raw value and its label. multiPointCalibrationStep points into this list and only
     * moves forward after a point succeeds.
     */
    private ArrayList<MultiPointCalibrationStep> multiPointCalibrationSteps;
    private int multiPointCalibrationStep = 0;
    /**
     * Set to 2 when the user picks the two-point calibration, and 0 by default and after "ignore".
     * Any value other than 2 makes the calibrate request send the single value 700. Saved with the
     * instance state and used to choose the final congratulations text.
     */
    private int calibrationType = 0;
    /**
     * Installation guide address. The documentation step shows its button only when this is
     * non-empty, and the button opens it with ACTION_VIEW.
     */
    public String installationGuideURL;
    /**
     * Which sensors this calibration covers. It is set from the chooseCalibrationType row, or to
     * ph when input 3 holds no pressure sensor. It decides whether stopFiltering leads to the pH
     * or the pressure steps, and whether the end runs updateAfterCalibrate.
     */
    private SensorToCalibrate sensorToCalibrateSelected;

    /**
     * Resolves the device and input from the saved state or the intent extras, and finishes if the
     * device is missing or the index is out of range. It then clones the device cache, applies
     * input defaults, picks the first step and wires the button. Both sources use the keys that
     * onSaveInstanceState writes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_pool_guard_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // Saved state wins over the intent, so a recreated activity keeps its flags and
        // featureSteps. The current step itself is not saved and is chosen again below.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            } else {
                device = super.device;
            }
            if (device == null) {
                finish();
                return;
            }
            // The default of -1 when the key is missing falls into the finish branch, as does any
            // index past the device's inputs.
            int inputIndex = savedInstanceState.getInt("inputIndex", -1);
            if (inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {
                this.inputIndex = inputIndex;
                this.input = device.inputsData.mInputs[inputIndex];
            } else {
                finish();
            }
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
            calibrationType = savedInstanceState.getInt("calibrationType");
            backIntoOperation = savedInstanceState.getBoolean("backIntoOperation");
        } else {
            if (getIntent() != null && getIntent().getExtras() != null) {
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
                if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                    device = DataManager.getInstance().getDevice(deviceSerialNumber);
                } else {
                    device = super.device;
                }
                if (device == null) {
                    finish();
                    return;
                }
                int inputIndex = getIntent().getIntExtra("inputIndex", -1);
                if (inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {
                    this.inputIndex = inputIndex;
                    this.input = device.inputsData.mInputs[inputIndex];
                } else {
                    finish();
                }
                fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
                featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
                backIntoOperation = getIntent().getBooleanExtra("backIntoOperation", false);
            }
        }

        availableFlowswitchTypes = new ArrayList<>();
        availableFlowswitchTypes.add(Input.SensorType.flowswitch_NO);
        availableFlowswitchTypes.add(Input.SensorType.flowswitch_NC);

        // Point 0 targets raw 700 labelled "7.01", and point 1 targets raw 1000 labelled "10.01".
        // The label also picks the sachet images, since only "7.01" selects the pH 7 drawings.
        multiPointCalibrationSteps = new ArrayList<>();
        multiPointCalibrationSteps.add(new MultiPointCalibrationStep(0, 700, "7.01"));
        multiPointCalibrationSteps.add(new MultiPointCalibrationStep(1, 1000, "10.01"));

        // The clone keeps wizard edits out of the shared cache until a branch copies them back.
        // setInputDefault below writes only to this copy, so it must run after the clone.
        localDeviceCacheCopy = (DataManager.getInstance().getDeviceCache(device)).clone();

        setInputDefault();

        // Fetches the guide address. The callback redraws only if the user is already on the
        // documentation step, so that step's button appears once the address is known.
        Networking.getInstallationGuideURL(mThisActivity, device, new Runnable() {
            @Override
            public void run() {
                if (currentStep.type == PoolGuardSetupStep.Type.powerOffAndConnectTheEquipment) {
                    updateUI();
                }
            }
        }, null);

        // There are three entry routes. Installation starts with the equipment question, back into
        // operation starts with the front hood, and plain calibration either asks which sensor to
        // calibrate, when input 3 holds a pressure sensor, or goes straight to pH through the
        // Bluetooth connection.
        if (fromInstallation) {
            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheProbesAndSensorsToYourPoolGuard), R.drawable.lrpg_did_you_plug_all_sensors);
        } else if (backIntoOperation) {
            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openTheFrontHoodOfYourAnalyzer, getString(R.string.openTheFrontHoodOfYourAnalyzer), R.drawable.open_the_front_hood);
        } else {
            if (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.chooseCalibrationType, getString(R.string.whichSensorDoYouWantToCalibrate), 0);
            } else {
                sensorToCalibrateSelected = SensorToCalibrate.ph;
                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);
            }
        }

        // The adapter holds one answer section that reads currentStep on every bind, so updateUI
        // only needs to refresh it.
        recyclerViewAdapter = new StepByStepPoolGuardSetupRecyclerViewAdapter((StepByStepPoolGuardSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Button handling OnClickListener
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain steps build the next step and call updateUI. Reading, calibrating,
                // connecting and pairing steps only send a request, and onProductEvent chooses the
                // next step when the reply arrives. Steps with answer rows hide this button and
                // are handled in handleAnwerClick.
                switch (currentStep.type) {
                    case openTheFrontHoodOfYourAnalyzer: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.connectTheConnectorsOfThePHAndRedoxProbes, getString(R.string.connectTheConnectorsOfThePHAndORPProbes), R.drawable.connect_the_probes_connectors);
                        updateUI();
                    }
                    break;
                    case connectTheConnectorsOfThePHAndRedoxProbes:
                        // A full wintering adds a screen that asks to reconnect the analyzer's
                        // power before putBackIntoOperation. Otherwise the flow goes straight
                        // there, with the same close-the-hood title.
                        if (device.generalData.getWinteringType() == GeneralData.WinteringType.full) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.plugYourAnalyzerBeforeBackIntoOperation, getString(R.string.closeTheFrontHoodOfYourAnalyzer), R.drawable.close_the_front_hood);
                        } else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putBackIntoOperation, getString(R.string.closeTheFrontHoodOfYourAnalyzer), R.drawable.close_the_front_hood);
                        }
                        updateUI();

                        break;
                    case plugYourAnalyzerBeforeBackIntoOperation: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putBackIntoOperation, getString(R.string.connectThePowerSupplyFromYourAnalyzer), R.drawable.unplug);
                        updateUI();
                    }
                    break;
                    case putBackIntoOperation:
                        // Same branching as the plain calibration start in onCreate: ask which
                        // sensor when input 3 holds a pressure sensor, otherwise calibrate pH.
                        if (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.chooseCalibrationType, getString(R.string.whichSensorDoYouWantToCalibrate), 0);
                        } else {
                            sensorToCalibrateSelected = SensorToCalibrate.ph;
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);
                        }
                        updateUI();
                        break;
                    // Both the backwash screen and the stop-filtering screen lead to the suction
                    // valve check. The pressure sequence then runs suction valve, low reading,
                    // filtering back on, high reading and fluctuation reading.
                    case cleanYourFilter:
                    case stopFilteringForPressure: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openSuctionValve, getString(R.string.checkThatTheSuctionValveIsOpened), R.drawable.check_if_your_suction_valve_is_open);
                        updateUI();
                    }
                    break;
                    case openSuctionValve: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.lowValueReading, getString(R.string.openTheDischargeValve), R.drawable.open_discharge_valve);
                        updateUI();
                    }
                    break;
                    // Each reading step only asks for a value here. onProductEvent stores the
                    // value for this step and advances.
                    case lowValueReading:
                        readInputValue();
                        break;
                    case highValueReading:
                        readInputValue();
                        break;
                    case fluctuationValueReading:
                        readInputValue();
                        break;
                    case putYourFilteringSystemBackIntoOperationForPressure: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.highValueReading, getString(R.string.closeTheDischargeValve), R.drawable.close_the_discharge_valve);
                        updateUI();
                    }
                    break;
                    // Opens the guide in whatever app handles ACTION_VIEW. Without an address,
                    // updateUI hides this button.
                    case powerOffAndConnectTheEquipment: {
                        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
                            startActivity(intent);
                        }
                    }
                    break;
                    // Installation and pH-only or both calibrations go to the pH probe steps, and
                    // a pressure-only calibration goes to the pressure reference steps. With both,
                    // pressure follows the pH steps through
                    // putYourFilteringSystemBackIntoOperation.
                    case stopFiltering: {
                        if (fromInstallation || sensorToCalibrateSelected != SensorToCalibrate.pressure) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.extractPhProbe, getString(R.string.extractThePhProbeFromItsHolder), R.drawable.extract_ph_probe);
                        } else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue), R.drawable.determine_the_reference_pressure);
                        }
                        updateUI();
                    }
                    break;
                    case pressureReferenceValueStart:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isYourFilterClean, getString(R.string.isYourFilterClean), R.drawable.is_your_filter_clean);
                        updateUI();
                        break;
                    case extractPhProbe: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.calibrationChoice, getString(R.string.whatTypeOfCalibrationDoYouWantToPerform), 0);
                        updateUI();
                    }
                    break;
                    case openThePhSolutionSachet: {
                        // Uses the same point index as the open-sachet step, so the title and
                        // image name the same solution.
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.dipTheProbeInThePhSolutionSachet, getString(R.string.dipTheProbeInThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation), multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.put_probe_into_ph7_sachet : R.drawable.put_probe_into_ph10_sachet);
                        updateUI();
                    }
                    break;
                    case dipTheProbeInThePhSolutionSachet:
                        onClickCalibrate(button);
                        break;
                    // Installation continues with the choice of sensor on input 3, and the other
                    // routes ask to restart filtering.
                    case putThePhProbeBackIntoItsHolder:
                        if (fromInstallation) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isAddSensor, getString(R.string.whichSensorDoYouWantToConnectToInputX, "1 (IN1)"), R.drawable.lrpg_in1_flow_sensor);
                        } else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperation, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                        }
                        updateUI();
                        break;
                    // During installation the local copy is written and setupWrite is sent with
                    // the busy indicator left on, and the step is not changed here. Otherwise,
                    // both moves on to pressure, back into operation ends with the product name,
                    // and plain calibration ends with a message that depends on calibrationType.
                    case putYourFilteringSystemBackIntoOperation: {
                        if (fromInstallation) {
                            showBusy(true);
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.setupWrite();
                        } else {
                            if (sensorToCalibrateSelected == SensorToCalibrate.both) {
                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue), R.drawable.determine_the_reference_pressure);
                                updateUI();
                            } else if (backIntoOperation) {
                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsCalibrationSucceeded, getString(R.string.yourXIsBackIntoOperation, Product.getDisplayName(device.manufacturerData.getType())), R.drawable.congratulations);
                                updateUI();
                            } else {
                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsCalibrationSucceeded, getString(calibrationType == 0 ? R.string.congratulations : R.string.congratulationsCalibrationSucceeded), R.drawable.congratulations);
                                updateUI();
                            }
                        }
                    }
                    break;
                    // Without a gateway in the pool there is nothing to pair with. The wizard
                    // therefore saves the copy and restarts at StartSetupActivity in a new cleared
                    // task. With a gateway, it runs the pairing test.
                    case putYourFilteringSystemBackIntoOperationEnd: {
                        if (connectedPool.getGateway() == null) {
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);

                            finish();
                        } else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpg);
                            updateUI();
                        }
                    }
                    break;
                    case keepDeviceCloseToThePoolGuard:
                        onClickConnect(button);
                        break;
                    case isCloseToModule: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrpg_lora_test);
                        updateUI();
                    }
                    break;
                    // After a success, Next moves to the success screen. After a timeout, the same
                    // button reads Retry and restarts pairing with the busy indicator on. Any
                    // other value shows no button.
                    case isTestLora:
                        if (testResult.equals("success")) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsTestSucceeded, getString(R.string.testSucceeded), R.drawable.device_close_to_lrpg);
                            updateUI();
                        } else if (testResult.equals("timeout")) { // si le test a échoué, il reste le bouton Recommencer
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    // Installation continues with the choice of sensor on input 3, and back into
                    // operation hands over to handlePoolSensorBackIntoOperation. A calibration
                    // that included pressure saves the thresholds through updateAfterCalibrate,
                    // and a pH-only one simply closes.
                    case congratulationsCalibrationSucceeded:
                        if (fromInstallation) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isAddSensor, getString(R.string.whichSensorDoYouWantToConnectToInputX, "1 (IN1)"), R.drawable.lrpg_in1_flow_sensor);
                            updateUI();
                        } else {
                            if (backIntoOperation) {
                                handlePoolSensorBackIntoOperation();
                            } else if (sensorToCalibrateSelected == SensorToCalibrate.pressure || sensorToCalibrateSelected == SensorToCalibrate.both) {
                                updateAfterCalibrate();
                            } else {
                                finish();
                            }
                        }
                        break;
                    // Last installation screen. It saves the local copy into the cache and starts
                    // StartSetupActivity in a new task that replaces the current one, passing the
                    // serial, the installation flag and featureSteps.
                    case congratulationsTestSucceeded: {
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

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

        // Action bar handling
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = findViewById(R.id.enteteTextView);

        // Up navigation behaves like Back, so it also runs the installation cleanup in
        // onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        initGUID();

        // Counters start empty, so the first calibration attempt begins without stale readings.
        numberOfReadings = 0;
        consecutiveValues = new ArrayList<>();
    }

    /**
     * Starts a pressure read of input 3 behind a progress indicator. Without a Bluetooth
     * connection, and always at the low reading, the input is pre-fed, and the pre-feed reply then
     * schedules the read after its delay. Later readings on a live connection read at once, but
     * only while readHandler exists.
     */
    private void readInputValue() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        if (!BleManager.getInstance().isConnected() || currentStep.type == PoolGuardSetupStep.Type.lowValueReading) {
            device.sensorPreFeed(3, true);
        } else {
            if (readHandler != null) {
                readHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.readSensorValue(3);
                    }
                });
            }
        }
    }

    /**
     * Saves exactly the keys onCreate restores. The current step and the readings are not saved,
     * so a recreated activity starts again at the first step of its route.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putInt("inputIndex", inputIndex);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
        outState.putInt("calibrationType", calibrationType);
        outState.putBoolean("backIntoOperation", backIntoOperation);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibration));
    }

    @Override
    public void onResume() {
        super.onResume();

        readHandler = new Handler();

        showBusy(false);
        updateUI();

        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        if (fromInstallation) {
            mEnteteTextView.setText(getString(R.string.setup));
        }

        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // At isTestLora the title follows testResult rather than the step title, so a
                // failed test reads as failed while the step stays the same.
                if (currentStep.type == PoolGuardSetupStep.Type.isTestLora && testResult.equals("success")) {
                    titleTextView.setText(getString(R.string.testSucceeded));
                } else if (currentStep.type == PoolGuardSetupStep.Type.isTestLora && testResult.equals("timeout")) {
                    titleTextView.setText(getString(R.string.testFailed));
                } else {
                    titleTextView.setText(currentStep.title);
                }
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // An image of 0 marks a step without one and hides the view. A real image is
                // decoded sampled to the view's current width and height.
                if (currentStep.image != 0) {
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }
            }
        });

        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });

        // Answer steps hide the button because their rows drive them. Any step without a case here
        // shows an enabled Next.
        switch (currentStep.type) {
            case keepDeviceCloseToThePoolGuard:
                button.setVisibility(View.VISIBLE);
                // Connect is enabled only when the device communicates by Bluetooth and a
                // Bluetooth device is known. onBluetoothEvent re-checks this when a type 1 event
                // arrives at this step.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setText(R.string.connect);
                break;
            case isTestLora:
                if (testResult.equals("success")) {
                    enableView(button, true);
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                } else if (testResult.equals("timeout")) {
                    enableView(button, true);
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
                break;
            case dipTheProbeInThePhSolutionSachet:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.calibrate);
                break;
            case isAddSensor:
            case isProvidedSensor:
            case isSenseFlowswitch:
            case isEquipmentConnected:
            case isYourFilterClean:
            case pressureReferenceValueReading:
            case calibrationChoice:
            case chooseCalibrationType:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            // The label is set even when the button is hidden, so it is already right when the
            // address arrives and the fetch callback redraws.
            case powerOffAndConnectTheEquipment: {
                button.setText(getString(R.string.documentation));

                if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                    enableView(button, true);
                    button.setVisibility(View.VISIBLE);
                } else {
                    enableView(button, false);
                    button.setVisibility(View.GONE);
                }
            }
            break;
            default:
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(getString(R.string.next));
                break;
        }

        // These side effects run on every redraw of the step, including the one from onResume. The
        // pairing test therefore starts by itself on entering isTestLora, and is not restarted
        // once a result is set.
        if (currentStep.type == PoolGuardSetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        } else if (currentStep.type == PoolGuardSetupStep.Type.pressureReferenceValueReading) {
            onClickReadPressure(null);
        }
    }

    // Bouton de connexion à l'appareil
    public void onClickConnect(View view) {
        // Requests the device setup. The type 4 handler for keepDeviceCloseToThePoolGuard
        // continues from there, offering a controller update when one is available, then asking to
        // stop filtering.
        showBusy(true);
        device.setupRead();
    }

    // Bouton de calibration de la sonde
    public void onClickCalibrate(View view) {
        // Starts one calibration attempt with fresh counters. The first point, and every
        // single-point calibration, begins by erasing the input's calibration, while later
        // two-point points skip the erase and pre-feed at once. onProductEvent then drives the
        // loop: pre-feed, reads every 500 ms until stable, calibrate, stop the pre-feed, check the
        // offset.
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));
        numberOfReadings = 0;
        consecutiveValues.clear();
        if (calibrationType == 2 && multiPointCalibrationSteps.get(multiPointCalibrationStep).index != 0) {
            device.sensorPreFeed(inputIndex, true);
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("inputIndex", inputIndex);

                // For a two-point calibration, the erase tells the device how many points there
                // are and which one this is. For the first point that is numberOfSteps 2 and
                // calibrationStep 0.
                if (calibrationType == 2) {
                    params.put("numberOfSteps", multiPointCalibrationSteps.size());
                    params.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            device.eraseSensorCalibration(params);
        }
    }

    // Bouton de lecture de la pression
    public void onClickReadPressure(View view) {
        // Pre-feeds input 3. The pressure handling in onProductEvent reads after the announced
        // delay and stores the value for the current step.
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        device.sensorPreFeed(3, true);
    }

    /**
     * Asks the device to associate with the pool's gateway, identified by the gateway's serial,
     * and the isTestLora handler reads "paired" from the reply. isTestLora is reached only through
     * isCloseToModule, which is chosen only when getGateway() is not null.
     */
    private void pairingAndLoraTest() {
        CommandeAssociation mCommande = new CommandeAssociation();
        mCommande.mbAssociation = true;
        mCommande.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());

        device.association(mCommande);
    }

    /**
     * Handles a click on one of the answers to the current question
     *
     * @param position position in the recycler view
     */
    public void handleAnwerClick(int position) {
        // Positions are row indexes as bound in AnswersSection.onBindItemViewHolder, so both
        // switches must list the answers in the same order. Answers that change input 3 write the
        // local copy and call setupWrite, and the type 6 handler for that same step then picks the
        // next screen.
        switch (currentStep.type) {
            case isAddSensor:
                switch (position) {
                    case 0:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isProvidedSensor, getString(R.string.haveYouInstalledTheProvidedSensor), R.drawable.lrpg_in1_flow_sensor);
                        updateUI();
                        break;
                    case 1: {
                        showBusy(true);
                        // Type 25 devices show only two rows here, "flow switch" and "none", so
                        // row 1 resets input 3. Other devices get a pressure sensor.
                        if (device.manufacturerData.getType() == 25) {
                            setInputType(3, Input.SensorType.undefined);
                        } else {
                            setInputType(3, Input.SensorType.pressureSensor);
                        }
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.setupWrite();
                    }
                    break;
                    case 2: {
                        showBusy(true);
                        setInputType(3, Input.SensorType.undefined);
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.setupWrite();
                    }
                    break;
                }
                break;
            case isProvidedSensor:
                switch (position) {
                    case 0: {
                        // "Yes" to the provided sensor means a normally open flow switch.
                        setInputType(3, Input.SensorType.flowswitch_NO);
                        showBusy(true);
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.setupWrite();
                    }
                    break;
                    case 1: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isSenseFlowswitch, getString(R.string.whatIsTheTypeOfYourFlowSwitch), R.drawable.lrpg_in1_flow_sensor);
                        updateUI();
                    }
                    break;
                }
                break;
            // The chosen contact type is set, then both answers write in the same way.
            case isSenseFlowswitch:
                switch (position) {
                    case 0: {
                        setInputType(3, Input.SensorType.flowswitch_NO);
                    }
                    break;
                    case 1: {
                        setInputType(3, Input.SensorType.flowswitch_NC);
                    }
                    break;
                }
                showBusy(true);
                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                device.setupWrite();
                break;
            case isEquipmentConnected:
                switch (position) {
                    case 0: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);
                        updateUI();
                    }
                    break;
                    case 1: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), R.drawable.lrpg_did_you_plug_all_sensors);
                        updateUI();
                    }
                    break;
                }
                break;
            case isYourFilterClean:
                switch (position) {
                    case 0: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openSuctionValve, getString(R.string.checkThatTheSuctionValveIsOpened), R.drawable.check_if_your_suction_valve_is_open);
                        updateUI();
                    }
                    break;
                    case 1: {
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.cleanYourFilter, getString(R.string.performAFilterBackwashThenPressNext), R.drawable.perform_backwash);
                        updateUI();
                    }
                    break;
                }
                break;
            case calibrationChoice:
                switch (position) {
                    // Two-point calibration starts at the current point index, which is 0 on a
                    // fresh activity. "Ignore" skips straight to putting the probe back.
                    case 0: {
                        calibrationType = 2;
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openThePhSolutionSachet, getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation), multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                        updateUI();
                    }
                    break;
                    case 1: {
                        calibrationType = 0;
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putThePhProbeBackIntoItsHolder, getString(R.string.putThePhProbeBackIntoItsHolder), R.drawable.put_the_probe_back_in_place);
                        updateUI();
                    }
                    break;
                }
                break;
            case chooseCalibrationType:
                // Row 0 is pH, 1 pressure and 2 both, matching SensorToCalibrate's values. Every
                // choice then needs the Bluetooth connection first.
                sensorToCalibrateSelected = SensorToCalibrate.fromIntValue(position);
                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);
                updateUI();
                break;
        }
    }

    /**
     * set default values in input
     */
    private void setInputDefault() {
        // Fixes inputs 0 to 2 as temperature, pH and redox with interval 15. Temperature and pH
        // values are raw/100, so raw 2550 reads 25.5 °C and raw 700 reads pH 7.0, and the reverse
        // function maps back. Redox uses the raw value as it is.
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

    /***
     * Set all input values
     *
     * @param index index of the input
     * @param type  sensor type to apply
     */
    private void setInputType(int index, Input.SensorType type) {
        // Only flow switch, pressure sensor and undefined change the input, and any other type
        // leaves it untouched. Flow switches get interval 1 and identity functions but keep
        // whatever unit they had.
        if (type == Input.SensorType.flowswitch_NC || type == Input.SensorType.flowswitch_NO) {
            // Type
            localDeviceCacheCopy.inputsData.mInputs[index].setType(type);
            // Interval
            localDeviceCacheCopy.inputsData.mInputs[index].setInterval(1);
            // Function
            localDeviceCacheCopy.inputsData.mInputs[index].setFunction("x");
            localDeviceCacheCopy.inputsData.mInputs[index].setReverseFunction("x");

        } else if (type == Input.SensorType.pressureSensor) {
            // Type
            localDeviceCacheCopy.inputsData.mInputs[index].setType(Input.SensorType.pressureSensor);
            // Interval
            localDeviceCacheCopy.inputsData.mInputs[index].setInterval(1);
            // Unit
            localDeviceCacheCopy.inputsData.mInputs[index].setUnitType(Input.SensorUnit.bar);
            // Function
            localDeviceCacheCopy.inputsData.mInputs[index].setFunction("(1.5*x-500.0)/1000.0");
            // Pressure converts raw to bar as (1.5*x-500)/1000, so raw 1000 gives 1.0 bar and raw
            // 400 gives 0.1 bar. The reverse maps 1.0 bar back to (1000+500)/1.5 = 1000.
            localDeviceCacheCopy.inputsData.mInputs[index].setReverseFunction("(x*1000.0+500.0)/1.5");
        } else if (type == Input.SensorType.undefined) {
            // Undefined clears the input through resetAll, which is used when no sensor is on
            // input 3.
            localDeviceCacheCopy.inputsData.mInputs[index].resetAll();
        }
    }

    /**
     * Writes the three pressure readings into input 3's alert variables on the live device. It
     * starts from the replaced device's variables when deviceToReplace is set, so the object's
     * other keys stay as they were. It edits the device, not the local copy, and
     * setValuesAfterCreate later copies the device into the copy.
     */
    private void setPressureValues() {
        JSONObject pressureJsonObj = device.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
        if (deviceToReplace != null) {
            pressureJsonObj = deviceToReplace.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
        }

        if (staticPressureValue != Integer.MAX_VALUE && maximalPressureValue != Integer.MAX_VALUE && nominalPressureValue != Integer.MAX_VALUE) {
            // A JSONException on one put leaves the keys already written, and the object is still
            // stored below.
            try {
                pressureJsonObj.put("staticPressure", staticPressureValue);
                pressureJsonObj.put("maximalPressure", maximalPressureValue);
                pressureJsonObj.put("nominalPressure", nominalPressureValue);
            } catch (JSONException ignore) {
            }
            device.inputsData.mInputs[3].setPoolPressureAlertsVariablesJson(pressureJsonObj);
        }
    }

    /**
     * Saves the calibration results. It derives the alert thresholds, copies the local copy into
     * the cache and passes the cache to Networking.updateIJCModule, and only on success writes the
     * setup to the device. That reply is handled at congratulationsCalibrationSucceeded. On
     * network failure the user stays on the step and can press Next to try again.
     */
    private void updateAfterCalibrate() {
        showBusy(true);

        if (device != null) {
            setValuesAfterCreate();
            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
        }

        Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
            @Override
            public void run() {
                device.setupWrite();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, StepByStepPoolGuardSetupActivity.this.mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Runs only for product type 47 with a pressure sensor on input 3. It first copies the live
     * device into the local copy, bringing over the readings stored by setPressureValues, then
     * turns them into raw alert thresholds on the copy's input 3 settings.
     */
    private void setValuesAfterCreate() {
        if (device.manufacturerData.getType() == 47 && device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {

            device.copyFieldsTo(localDeviceCacheCopy);

            JSONObject pressureJsonObj;
            double maximalPercentageTolerance;
            double staticPercentageTolerance;
            double staticPressure;
            double maximalPressure;
            double nominalPressure;
            int numberOfReadingsBeforeStaticAlert;
            InputOutputSettings lowOtor;
            InputOutputSettings highOtor;
            InputOutputSettings staticAlert;
            double staticValue;
            double maximalValue;

            pressureJsonObj = localDeviceCacheCopy.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();

            // Defaults apply when a key is missing: 5 % static tolerance, 95 % maximal tolerance,
            // zero pressures, and 2 readings before the static alert.
            staticPercentageTolerance = pressureJsonObj.optDouble("staticPressurePercentageTolerance", 5.0);
            maximalPercentageTolerance = pressureJsonObj.optDouble("maximalPressurePercentageTolerance", 95.0);
            staticPressure = pressureJsonObj.optDouble("staticPressure", 0.0);
            maximalPressure = pressureJsonObj.optDouble("maximalPressure", 0.0);
            nominalPressure = pressureJsonObj.optDouble("nominalPressure", 0.0);
            numberOfReadingsBeforeStaticAlert = pressureJsonObj.optInt("numberOfValuesBeforeStaticPressureAlert", 2);

            lowOtor = localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(0);
            highOtor = localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(0);
            staticAlert = localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(3);

            // The static threshold lies a tolerance share of the way from static to nominal.
            // Static 0.2, nominal 1.2 and the default 5 % give 0.2 + 1.0 × 0.05 = 0.25 bar.
            staticValue = staticPressure + (nominalPressure - staticPressure) * (staticPercentageTolerance / 100.0);
            // The maximal threshold is a share of the maximal reading, so 1.6 bar at the default
            // 95 % gives 1.52 bar.
            maximalValue = maximalPressure * (maximalPercentageTolerance / 100.0);

            // Thresholds are stored in raw units, converted back through input 3's
            // calculateRawValue.
            lowOtor.setOutputLowRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue(staticValue));
            highOtor.setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue(maximalValue));
            staticAlert.setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue(staticValue));
            // The number of readings before a static alert goes into the input's settling time
            // off, 2 when the key is absent.
            localDeviceCacheCopy.inputsData.mInputs[3].setSettlingTimeOff(numberOfReadingsBeforeStaticAlert);
        }
    }

    /**
     * Handles device replies on the main thread, only while resumed and only for this screen's
     * device. It branches on event.type and then on the current step, because the same reply type
     * leads to different steps. Types 1, 3, 4, 6 and 13 are handled, and any other type is
     * ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event) {
        if (isResumed && event.product != null) {
            if (event.product.equals(device)) {
                // Switch sur le type d'ordre terminé ou reçu
                switch (event.type) {
                    // Type 1 plays the failure sound and hides the busy indicator at any step. The
                    // connection message is shown only while mWarningTold is false, and the
                    // pairing step records a timeout so its Retry button appears.
                    case 1:
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        if (!mWarningTold) {
                            App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                            mWarningTold = true;
                        }
                        if (currentStep.type == PoolGuardSetupStep.Type.isTestLora) {
                            testResult = "timeout";
                        }
                        updateUI();
                        break;
                    case 6:
                        switch (currentStep.type) {
                            case dipTheProbeInThePhSolutionSachet: {
                                // Keeps the returned offset and stops the pre-feed. The type 4
                                // event with sensorPreFeedStarted false then ends the attempt.
                                calibrationOffset = event.body.getInt("calibrationResultOffset");
                                device.sensorPreFeed(inputIndex, false);
                            }
                            break;
                            // After the setupWrite sent by updateAfterCalibrate, the module data
                            // are reported, then the main view replaces the task. On network
                            // failure a popup is shown and the step stays.
                            case congratulationsCalibrationSucceeded: {
                                Networking.IJCReportModuleDatasSent(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        Intent intent = App.getMainViewIntent(mThisActivity);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                    }
                                });
                            }
                            break;
                            // A pressure sensor now on input 3 leads into the pressure reference
                            // steps, and "none" goes to the end screen. The flow switch row never
                            // gets here, because it moves to isProvidedSensor without writing.
                            case isAddSensor: {
                                showBusy(false);
                                if (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
                                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue), R.drawable.determine_the_reference_pressure);
                                } else {
                                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperationEnd, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                                }
                                updateUI();
                            }
                            break;
                            // Both flow switch answers end the sensor choice and lead to the final
                            // filtering screen.
                            case isProvidedSensor:
                            case isSenseFlowswitch: {
                                showBusy(false);
                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperationEnd, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                                updateUI();
                            }
                            break;
                        }
                        break;
                    // The window is cleared when an attempt starts and fills to 20 only through
                    // readings. A full window here therefore shows the faulty-probe popup, and
                    // otherwise the input is pre-fed so reading can start.
                    case 13: {
                        switch (currentStep.type) {
                            case dipTheProbeInThePhSolutionSachet: {
                                if (consecutiveValues.size() == 20) { // sonde faulty
                                    showBusy(false);
                                    SoundPlayer.getInstance().playSound(false);
                                    showFaultyProbePopup();
                                } else {
                                    device.sensorPreFeed(inputIndex, true);
                                }
                            }
                            break;
                        }
                    }
                    break;
                    // Type 3 is passed to onProductIdentification at any step.
                    case 3: {
                        onProductIdentification(device);
                    }
                    break;
                    // Type 4 carries sensor reads and pre-feed changes. A body holding
                    // sensorPreFeedStarted reports a pre-feed start or stop, and any other body is
                    // a read.
                    case 4:
                        switch (currentStep.type) {
                            case dipTheProbeInThePhSolutionSachet: {
                                if (event.body == null || !event.body.containsKey("sensorPreFeedStarted")) {
                                    // Reads the calibrated input's current raw value.
                                    // Integer.MAX_VALUE means no value and is handled as an
                                    // unplugged probe.
                                    final int rawValue = input.getCurrentRawValue();
                                    Log.e("Value read", String.valueOf(rawValue));
                                    if (rawValue != Integer.MAX_VALUE) {
                                        int maxValueSeen, minValueSeen;

                                        consecutiveValues.add(rawValue);
                                        numberOfReadings++;
                                        // Keeps only the last 20 values, so the 21st reading drops
                                        // the oldest.
                                        if (consecutiveValues.size() > 20)
                                            consecutiveValues.remove(0);

                                        // Integer.MAX_VALUE marks min and max as unset, so the
                                        // first value sets both.
                                        maxValueSeen = minValueSeen = Integer.MAX_VALUE;
                                        for (int val : consecutiveValues) {
                                            if (minValueSeen == Integer.MAX_VALUE || val < minValueSeen)
                                                minValueSeen = val;
                                            if (maxValueSeen == Integer.MAX_VALUE || val > maxValueSeen)
                                                maxValueSeen = val;
                                        }

                                        // 20 consecutive readings within 5 raw units: the value is stable
                                        if (consecutiveValues.size() == 20 && (float) Math.abs(maxValueSeen - minValueSeen) <= 5.0) {
                                            JSONObject params = new JSONObject();
                                            try {
                                                params.put("inputIndex", inputIndex);
                                                // Single-point calibration always sends 700, and
                                                // two-point sends the current point's target and
                                                // index.
                                                if (calibrationType != 2) {
                                                    params.put("value", 700);
                                                } else {
                                                    params.put("numberOfSteps", multiPointCalibrationSteps.size());
                                                    params.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                                                    params.put("value", multiPointCalibrationSteps.get(multiPointCalibrationStep).value);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Two-point warns when the stable value is more than
                                            // PH_MARGIN from the point's target. For example, 1180
                                            // at the 10.01 point (target 1000) exceeds 1150.
                                            if (calibrationType == 2 && (rawValue > multiPointCalibrationSteps.get(multiPointCalibrationStep).value + PH_MARGIN || rawValue < multiPointCalibrationSteps.get(multiPointCalibrationStep).value - PH_MARGIN)) {
                                                showBusy(false);
                                                showWarningCalibrationValue(params);
                                            } else if (calibrationType != 2 && (rawValue > 850 || rawValue < 550)) { // solution à 7
                                                showBusy(false);
                                                showWarningCalibrationValue(params);
                                            } else {
                                                // The type 6 handler at this step then reads
                                                // calibrationResultOffset.
                                                device.calibrate(params);
                                            }
                                        } else {
                                            // While not yet stable, another read follows 500 ms
                                            // later, up to 120 readings or about a minute. Past
                                            // that, the window is cleared and the pre-feed
                                            // stopped, so the stop event finds fewer than 20
                                            // values and shows the unstable-value popup.
                                            if (numberOfReadings < 120) {
                                                if (readHandler != null) {
                                                    readHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            device.readSensorValue(inputIndex);
                                                        }
                                                    }, 500);
                                                }
                                            } else {
                                                numberOfReadings = 0;
                                                consecutiveValues.clear();
                                                device.sensorPreFeed(inputIndex, false);
                                            }
                                        }
                                    } else {
                                        // With no value the attempt is abandoned: counters are
                                        // reset, the Bluetooth connection is ended and the
                                        // unplugged popup is shown.
                                        numberOfReadings = 0;
                                        consecutiveValues.clear();
                                        BleManager.getInstance().endConnection();
                                        showBusy(false);
                                        showProbeUnpluggedPopup();
                                    }
                                } else {
                                    // A started pre-feed announces its delay in seconds, and the
                                    // read waits that long: a delay of 5 gives 5000 ms, and a
                                    // missing delay reads at once.
                                    if (event.body.getBoolean("sensorPreFeedStarted", false)) {
                                        if (readHandler != null) {
                                            readHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    device.readSensorValue(inputIndex);
                                                }
                                            }, event.body.getInt("sensorPreFeedDelay", 0) * 1000);
                                        }
                                    } else {
                                        // Pre-feed stopped. A full window means calibrate was sent
                                        // and its offset is in calibrationOffset, and a short
                                        // window means the attempt gave up. The connection is
                                        // ended in both cases.
                                        if (consecutiveValues.size() == 20) {
                                            BleManager.getInstance().endConnection();
                                            // A faulty offset erases the calibration again with
                                            // the same step parameters. With the window still
                                            // full, the type 13 handler at this step then shows
                                            // the faulty-probe popup.
                                            if (isProbeFaulty(calibrationOffset)) {
                                                JSONObject params = new JSONObject();
                                                try {
                                                    params.put("inputIndex", inputIndex);

                                                    if (calibrationType == 2) {
                                                        params.put("numberOfSteps", multiPointCalibrationSteps.size());
                                                        params.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                device.eraseSensorCalibration(params);
                                            } else {
                                                // If more two-point points remain, the step
                                                // advances, success is confirmed and the next sachet
                                                // is opened. With two points this happens once,
                                                // after the 7.01 point.
                                                if (calibrationType == 2 && multiPointCalibrationStep != multiPointCalibrationSteps.size() - 1) {
                                                    multiPointCalibrationStep++;
                                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openThePhSolutionSachet, getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation), multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                                                            updateUI();
                                                        }
                                                    });
                                                } else {
                                                    // For the last point, or a single-point calibration,
                                                    // the success sound plays. Outside installation the
                                                    // calibration is reported for the input, then the
                                                    // user is asked to put the probe back.
                                                    SoundPlayer.getInstance().playSound(true);
                                                    if (!fromInstallation) {
                                                        Networking.reportInputCalibration(input, null, null);
                                                    }
                                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putThePhProbeBackIntoItsHolder, getString(R.string.putThePhProbeBackIntoItsHolder), R.drawable.put_the_probe_back_in_place);
                                                            updateUI();
                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            BleManager.getInstance().endConnection();
                                            showBusy(false);
                                            showUnstableValuePopup();
                                        }
                                    }
                                }
                            }
                            break;
                            // If a controller update is available, a popup offers it first and its
                            // callback continues to stopFiltering. Otherwise the wizard goes there
                            // at once.
                            case keepDeviceCloseToThePoolGuard: {
                                showBusy(false);
                                if (isUpdateAvailable(device)) {
                                    showControllerUpdateRequiredPopup(device, new Runnable() {
                                        @Override
                                        public void run() {
                                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                                            updateUI();
                                        }
                                    });
                                } else {
                                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                                    updateUI();
                                }
                            }
                            break;
                            case isTestLora: {
                                // "paired" true is a success: outside installation the last radio
                                // contact time is set, and the success screen follows. False keeps
                                // the step and shows the Retry button.
                                if (event.body.getBoolean("paired")) { // test succeeded
                                    testResult = "success";
                                    showBusy(false);
                                    SoundPlayer.getInstance().playSound(true);
                                    if (!fromInstallation) {
                                        device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                                    }
                                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsTestSucceeded, getString(R.string.testSucceeded), R.drawable.lrpg_lora_test);
                                    updateUI();
                                } else { // test failed
                                    SoundPlayer.getInstance().playSound(false);
                                    testResult = "timeout";
                                    showBusy(false);
                                    updateUI();
                                }
                            }
                            break;
                            case lowValueReading:
                            case highValueReading:
                            case fluctuationValueReading: {
                                if (event.body == null || !event.body.containsKey("sensorPreFeedStarted")) {
                                    // Pressure steps always read input 3, whatever inputIndex is.
                                    final int rawValue = device.inputsData.mInputs[3].getCurrentRawValue();
                                    Log.e("Value read (raw)", String.valueOf(rawValue));
                                    if (rawValue != Integer.MAX_VALUE) {
                                        double calculatedValue = device.inputsData.mInputs[3].getCalculatedValue(rawValue);
                                        Log.e("Value read (calculated)", String.valueOf(calculatedValue));
                                        switch (currentStep.type) {
                                            // The low reading, taken with filtering stopped,
                                            // becomes the static pressure, and filtering is
                                            // restarted before the high reading.
                                            case lowValueReading:
                                                staticPressureValue = calculatedValue;
                                                showBusy(false);
                                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperationForPressure, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                                                updateUI();
                                                break;
                                            case highValueReading:
                                                maximalPressureValue = calculatedValue;
                                                showBusy(false);
                                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.fluctuationValueReading, getString(R.string.openTheDischargeValve), R.drawable.open_discharge_valve);
                                                updateUI();
                                                break;
                                            // The third reading becomes the nominal pressure.
                                            // Stopping the pre-feed leads to the branch below,
                                            // which stores all three values.
                                            case fluctuationValueReading:
                                                nominalPressureValue = calculatedValue;
                                                device.sensorPreFeed(3, false);
                                                break;
                                        }
                                    } else {
                                        BleManager.getInstance().endConnection();
                                        showBusy(false);
                                        showProbeUnpluggedPopup();
                                    }
                                } else {
                                    // Same delayed read as in the pH calibration, on input 3.
                                    if (event.body.getBoolean("sensorPreFeedStarted", false)) {
                                        if (readHandler != null) {
                                            readHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    device.readSensorValue(3);
                                                }
                                            }, event.body.getInt("sensorPreFeedDelay", 0) * 1000);
                                        }
                                    } else {
                                        // Pre-feed stopped after the nominal reading, so the
                                        // readings are stored. During installation the wizard then
                                        // ends or runs the pairing test depending on the gateway,
                                        // and other routes show a congratulations step.
                                        SoundPlayer.getInstance().playSound(true);
                                        showBusy(false);
                                        setPressureValues();
                                        if (fromInstallation && connectedPool.getGateway() == null) {
                                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperationEnd, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                                        } else if (fromInstallation) {
                                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpg);
                                        } else {
                                            if (backIntoOperation) {
                                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsCalibrationSucceeded, getString(R.string.yourXIsBackIntoOperation, Product.getDisplayName(device.manufacturerData.getType())), R.drawable.congratulations);
                                            } else {
                                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsCalibrationSucceeded, getString(R.string.congratulationsCalibrationSucceeded), R.drawable.congratulations);
                                            }
                                        }
                                        updateUI();
                                    }
                                }
                            }
                            break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Check if the calibration offset can represent a faulty probe
     * or if the calibration has succeeded
     *
     * @param offsetValue calibration offset returned by the device
     * @return true if the probe is considered to be faulty, false otherwise
     */
    private boolean isProbeFaulty(Integer offsetValue) {
        // Null is never faulty. Beyond ±100 is faulty, so -120 is faulty and 100 is not.
        return offsetValue != null && Math.abs(offsetValue) > 100;
    }

    /**
     * Shown when a stable value lies outside the expected window. Retry reopens the current
     * point's sachet step without calibrating. Continue sends calibrate with the parameters built
     * from that value, and the flow then goes on as for an accepted value.
     */
    private void showWarningCalibrationValue(final JSONObject calibrationParameters) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        builder.setTitle(getString(R.string.warning));

        builder.setMessage(getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution));

        builder.setCancelable(false);

        builder.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBusy(false);
                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openThePhSolutionSachet, getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation), multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                updateUI();
            }
        });

        builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                device.calibrate(calibrationParameters);
            }
        });

        AlertDialog alert = builder.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Only informs the user, who stays on the dip step and can press Calibrate again. That
     * restarts the attempt with empty counters.
     */
    private void showUnstableValuePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorUnstableValueTitle));
        builder.setMessage(getString(R.string.calibrationErrorUnstableValueDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Informs after the connection was ended and leaves the current step in place.
     */
    private void showProbeUnpluggedPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        builder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Shown for a faulty probe, with the wizard left on the dip screen.
     */
    private void showFaultyProbePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle));
        builder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Unlike the probe popup, Done here starts a new pressure read of input 3.
     */
    private void showPressureSensorUnpluggedPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        builder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onClickReadPressure(null);
            }
        });
        AlertDialog alert = builder.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    // ------------------------------------------------------------------------------------------------
    //
    // EVENEMENTS RECUS PAR LA VUE
    //
    // ------------------------------------------------------------------------------------------------

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(final BluetoothEvent event) {
        // Runs the base handling first. For this device, while resumed, a type 1 event at the
        // connect step re-evaluates whether Connect can be pressed.
        super.onBluetoothEvent(event);
        if (isResumed && event.product.equals(device)) {
            if (event.type == 1 && currentStep.type == PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard) {
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
            }
        }
    }

    /**
     * Fades the view out, runs r when the fade-out ends, then fades the view back in, so the
     * change happens while the view is hidden. New animations are loaded on each call, and the
     * method is static, so it needs only a context.
     */
    public static void animatedChange(Context ctx, final View view, final Runnable r) {
        final Animation animation1 = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
        final Animation animation2 = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                r.run();
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animation2);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_BLE_DFU: {
                switch (currentStep.type) {
                    default:
                        break;
                }
            }
            break;
        }
    }

    /**
     * One wizard screen. Its type drives all behavior, title is the already resolved text, and
     * image is a drawable resource or 0 for none. A new instance is made for every transition,
     * even back to the same type.
     */
    static class PoolGuardSetupStep {
        public PoolGuardSetupStep.Type type;
        public String title;
        public int image;

        PoolGuardSetupStep(PoolGuardSetupStep.Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }

        /**
         * Steps are matched only by constant. A new constant needs a case in the button handler or
         * handleAnwerClick to be left. updateUI shows an enabled Next for any constant it does not
         * list, and AnswersSection shows no rows for it.
         */
        public enum Type {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            stopFiltering,
            extractPhProbe,
            openThePhSolutionSachet,
            dipTheProbeInThePhSolutionSachet,
            putThePhProbeBackIntoItsHolder,
            keepDeviceCloseToThePoolGuard,
            congratulationsCalibrationSucceeded,
            isAddSensor,
            isProvidedSensor,
            isSenseFlowswitch,
            isCloseToModule,
            isTestLora,
            congratulationsTestSucceeded,
            pressureReferenceValueStart,
            isYourFilterClean,
            cleanYourFilter,
            putYourFilteringSystemBackIntoOperation,
            pressureReferenceValueReading,
            calibrationChoice,
            putYourFilteringSystemBackIntoOperationEnd,
            lowValueReading,
            highValueReading,
            openSuctionValve,
            stopFilteringForPressure,
            putYourFilteringSystemBackIntoOperationForPressure,
            fluctuationValueReading,
            chooseCalibrationType,
            putBackIntoOperation,
            openTheFrontHoodOfYourAnalyzer,
            connectTheConnectorsOfThePHAndRedoxProbes,
            plugYourAnalyzerBeforeBackIntoOperation
        }
    }

    /**
     * The answer rows of the current step, read live from the activity on every bind.
     */
    static class AnswersSection extends Section {
        StepByStepPoolGuardSetupActivity activity;
        int index;

        public AnswersSection(StepByStepPoolGuardSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            switch (activity.currentStep.type) {
                case isAddSensor:
                    if (activity.device.manufacturerData.getType() == 25) {
                        return 2;
                    } else {
                        return 3;
                    }
                case isProvidedSensor:
                case isEquipmentConnected:
                    return 2;
                case isSenseFlowswitch:
                    return 2;
                case isYourFilterClean:
                    return 2;
                case chooseCalibrationType:
                    return 3;
                case calibrationChoice:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder answersViewHolder = (AnswersViewHolder) holder;

            switch (activity.currentStep.type) {
                case isAddSensor:
                    switch (position) {
                        case 0:
                            answersViewHolder.tvTitle.setText(R.string.flowSwitch);
                            break;
                        case 1:
                            if (activity.device.manufacturerData.getType() == 25) {
                                answersViewHolder.tvTitle.setText(R.string.none);
                            } else {
                                answersViewHolder.tvTitle.setText(R.string.pressureSensor);
                            }
                            break;
                        case 2:
                            answersViewHolder.tvTitle.setText(R.string.none);
                            break;
                    }
                    break;
                case isProvidedSensor:
                case isEquipmentConnected:
                    switch (position) {
                        case 0:
                            answersViewHolder.tvTitle.setText(R.string.yes);
                            break;
                        case 1:
                            answersViewHolder.tvTitle.setText(R.string.no);
                            break;
                    }
                    break;
                case isSenseFlowswitch:
                    switch (position) {
                        case 0:
                            answersViewHolder.tvTitle.setText(R.string.normallyOpened);
                            break;
                        case 1:
                            answersViewHolder.tvTitle.setText(R.string.normallyClosed);
                            break;
                    }
                    break;
                case isYourFilterClean: {
                    switch (position) {
                        case 0:
                            answersViewHolder.tvTitle.setText(R.string.yes);
                            break;
                        case 1:
                            answersViewHolder.tvTitle.setText(R.string.no);
                            break;
                    }
                }
                break;
                case chooseCalibrationType: {
                    switch (position) {
                        case 0: {
                            answersViewHolder.tvTitle.setText(R.string.pHProbe);
                        }
                        break;
                        case 1: {
                            answersViewHolder.tvTitle.setText(R.string.pressureSensor);
                        }
                        break;
                        case 2: {
                            answersViewHolder.tvTitle.setText(R.string.both);
                        }
                        break;
                    }
                }
                break;
                case calibrationChoice: {
                    switch (position) {
                        case 0: {
                            // A single row that names both solutions, built from the localized pH
                            // word and the labels 7.01 and 10.01.
                            answersViewHolder.tvTitle.setText(String.format("%s %s - %s %s", activity.getString(R.string.pH), "7.01", activity.getString(R.string.pH), "10.01"));
                        }
                        break;
                        case 1: {
                            answersViewHolder.tvTitle.setText(activity.getString(R.string.ignore));
                        }
                        break;
                    }
                }
                break;
            }

            // The listener is set again on every bind, so a recycled holder reports the position
            // it was last bound to. Taps on rows of an earlier step are ignored.
            final PoolGuardSetupStep boundStep = activity.currentStep;
            answersViewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity.currentStep == boundStep) {
                        activity.handleAnwerClick(position);
                    }
                }
            });
        }

        /**
         * All rows share one layout.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Each row is a single button whose text is the answer.
         */
        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * One section whose size follows currentStep, so after a step change the whole list is
     * rebound.
     */
    private class StepByStepPoolGuardSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepPoolGuardSetupActivity activity;

        public StepByStepPoolGuardSetupRecyclerViewAdapter(StepByStepPoolGuardSetupActivity activity) {
            super();

            this.activity = activity;

            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        /**
         * Rebinds every row, so getContentItemsTotal is read again for the new step.
         */
        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * One point of a two-point calibration. index goes out as calibrationStep, value is both the
     * target raw reading and the value sent with calibrate, and representation labels titles and
     * picks the images.
     */
    static class MultiPointCalibrationStep {
        public int index;
        public int value;
        public String representation;

        MultiPointCalibrationStep(int index, int value, String representation) {
            this.index = index;
            this.value = value;
            this.representation = representation;
        }
    }

    /**
     * Leaving during the first installation removes the pool sensor from the pool after the normal
     * back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (connectedPool != null && fromInstallation) {
            connectedPool.removeDevice(connectedPool.getPoolSensor());
        }
    }

    @Override
    public String getInstallationGuideURL() {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String url) {
        installationGuideURL = url;
    }

    /**
     * Which sensors a calibration covers. intValue equals the row position in
     * chooseCalibrationType.
     */
    public enum SensorToCalibrate {
        undefined(-1), ph(0), pressure(1), both(2);

        int intValue;

        SensorToCalibrate(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Linear search by intValue, so any unmatched number, such as 3, gives undefined.
         */
        public static SensorToCalibrate fromIntValue(int value) {
            for (SensorToCalibrate calibrationType : SensorToCalibrate.values()) {
                if (calibrationType.intValue == value) {
                    return calibrationType;
                }
            }

            return undefined;
        }
    }
}
