/*
 * Guides the user through a pool box setup as a series of screens. Each screen is a
 * PoolBoxSetupStep held in currentStep, which sets the title, the image, the answer list and the
 * main button. The main button's onClick, the answer list through handleAnwerClick, and device
 * replies in onProductEvent each replace currentStep and then call updateUI, which redraws the
 * screen with fade animations. Probe calibration is a loop of device calls and ProductEvent
 * replies: erase or pre-feed, timed sensor reads until 20 raw values agree, calibrate, then stop
 * the pre-feed. With fromInstallation set, the flow adds an equipment question and a pairing test
 * with the gateway, and ends by writing default input settings into the device cache and opening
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
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the InstallationGuideURL getter and setter over the installationGuideURL field. The
 * powerOffAndConnectTheEquipment step shows its documentation button only once that field holds a
 * non-empty link.
 */
public class StepByStepPoolBoxSetupActivity extends WFBLActivity implements InstallationGuideURL {

  /** Class member variables **/
  public Product device;
  /** GUID **/
  private TextView titleTextView;
  private ImageView imageView;
  private Button button;
  private RecyclerView recyclerView;
  /**
   * The adapter reads currentStep to decide how many answer buttons to show and what they say, so
   * it must be refreshed after every step change.
   */
  private StepByStepPoolBoxSetupActivity.StepByStepPoolBoxSetupRecyclerViewAdapter recyclerViewAdapter;

  private String deviceSerialNumber;
  /**
   * Clone of the device cache. setInputDefault edits it, and it is copied into the real cache only
   * when the congratulationsTestSucceeded button is pressed.
   */
  private Product localDeviceCacheCopy;
  /**
   * Holds "" until the pairing test reports, then "success" or "timeout". It is set back to ""
   * nowhere, so updateUI starts the test automatically only once, and later attempts come from the
   * Retry button.
   */
  private String testResult = "";
  private StepByStepPoolBoxSetupActivity.PoolBoxSetupStep currentStep;
  private Input input;
  private int inputIndex;
  /**
   * numberOfReadings counts every read in the current attempt, and 120 is the limit before the
   * pre-feed is stopped. consecutiveValues keeps at most the last 20 raw readings and is tested
   * for stability.
   */
  private int numberOfReadings;
  private ArrayList<Integer> consecutiveValues;
  private CurvesView curvesView;
  /**
   * Offset from the last calibrate reply (event 6). It stays null until then, and a value outside
   * -100..100 is reported as a faulty probe.
   */
  private Integer calibrationOffset;
  private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
  private ArrayList<Input.SensorType> availableFlowswitchTypes = new ArrayList<>();
  private Boolean fromInstallation = false;
  private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
  /**
   * Largest allowed distance between a stable raw reading and the expected value of the current
   * point. For the 700 point, readings from 550 to 850 pass without a warning.
   */
  private static final int PH_MARGIN = 150;
  /**
   * multiPointCalibrationStep indexes this list and moves forward after each successful point that
   * is not the last. calibrationType is 2 when the user picked the multi-point choice and 0 when
   * they picked ignore.
   */
  private ArrayList<StepByStepPoolBoxSetupActivity.MultiPointCalibrationStep> multiPointCalibrationSteps;
  private int multiPointCalibrationStep = 0;
  private int calibrationType = 0;
  /**
   * Created in onResume and cleared in onPause. Every posted read checks for null, so no read is
   * scheduled while paused.
   */
  private Handler readHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_step_by_step_pool_box_setup);

    titleTextView = (TextView)findViewById(R.id.titleTextView);
    imageView = (ImageView)findViewById(R.id.imageView);
    button = (Button)findViewById(R.id.button);
    recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

    // A saved bundle takes priority over the intent. The serial number is looked up in
    // DataManager, the base-class device is the fallback, and with no device the activity
    // finishes. currentStep and multiPointCalibrationStep are not in the bundle, so a recreated
    // activity starts again at its first step.
    if (savedInstanceState != null) {
      deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");

      if(deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
      {
        device = DataManager.getInstance().getDevice(deviceSerialNumber);
      }
      else {
        device = super.device;
      }

      if(device == null) {
        finish();
        return;
      }

      // The index must fall inside device.inputsData.mInputs; otherwise finish() is requested.
      int inputIndex = savedInstanceState.getInt("inputIndex", -1);
      if(inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {
        this.inputIndex = inputIndex;
        this.input = device.inputsData.mInputs[this.inputIndex];
      }
      else {
        finish();
      }

      this.fromInstallation = savedInstanceState.getBoolean("fromInstallation");
      // featureSteps is only carried along and handed to StartSetupActivity at the end of the
      // installation flow.
      this.featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
      this.calibrationType = savedInstanceState.getInt("calibrationType");
    }
    else if (getIntent() != null && getIntent().getExtras() != null) {
      deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

      if(deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
      {
        device = DataManager.getInstance().getDevice(deviceSerialNumber);
      }
      else {
        device = super.device;
      }

      if(device == null) {
        finish();
        return;
      }

      int inputIndex = getIntent().getIntExtra("inputIndex", -1);
      if (inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {
        this.inputIndex = inputIndex;
        this.input = device.inputsData.mInputs[this.inputIndex];
      }
      else {
        finish();
      }

      this.fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
      this.featureSteps = getIntent().<ConnectedGardenOnboardingActivity.FeatureStep>getParcelableArrayListExtra("featureSteps");
    }

    // Fill the array of available flow switches
    availableFlowswitchTypes = new ArrayList<>();
    // Two entries: flowswitch_NO and flowswitch_NC.
    availableFlowswitchTypes.add(Input.SensorType.flowswitch_NO);
    availableFlowswitchTypes.add(Input.SensorType.flowswitch_NC);

    // Fill the array of pH calibration values
    multiPointCalibrationSteps = new ArrayList<>();
    // Each point has the index sent as calibrationStep, the raw target value checked against
    // readings, and the text used in string resources. The text "7.01" also selects the pH 7
    // sachet images; any other text selects the pH 10 ones.
    multiPointCalibrationSteps.add(new MultiPointCalibrationStep(0, 700, "7.01"));
    multiPointCalibrationSteps.add(new MultiPointCalibrationStep(1, 1000, "10.01"));

    // Cloned before setInputDefault runs, so the defaults are written to the copy.
    localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
    setInputDefault();

    // The callback redraws only when the user is on the step whose documentation button depends on
    // the fetched link.
    Networking.getInstallationGuideURL(mThisActivity, device, new Runnable() {
      @Override
      public void run() {
        if(currentStep.type == PoolBoxSetupStep.Type.powerOffAndConnectTheEquipment)
          updateUI();
      }
    }, null);

    // The installation flow first asks whether the equipment is connected; otherwise setup starts
    // directly at the connect step.
    if(fromInstallation) {
      currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.isEquipmentConnected,
              getString(R.string.didYouConnectAllTheProbesToYourLRPBLT),
              R.drawable.lrpb_did_you_plug_all_sensors);
    }
    else {
      currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.keepDeviceCloseToThePoolBox,
        getString(R.string.keepYourDeviceCloseToTheLRPBLT),
              R.drawable.device_close_to_lrpb);
    }

    recyclerViewAdapter = new StepByStepPoolBoxSetupActivity.StepByStepPoolBoxSetupRecyclerViewAdapter((StepByStepPoolBoxSetupActivity) mThisActivity);
    recyclerView.setAdapter(recyclerViewAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Moves to the step that follows the current one. Some steps do something else instead:
        // connect, calibrate, open the guide or finish.
        switch (currentStep.type) {
          case stopFiltering: {
            currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.extractPhProbe,
                    getString(R.string.extractThePhProbeFromItsHolder),
                    R.drawable.extract_ph_probe);
            updateUI();
            break;
          }
          case extractPhProbe: {
            currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.calibrationChoice,
                    getString(R.string.whatTypeOfCalibrationDoYouWantToPerform),
                    0);
            updateUI();
            break;
          }
          case openThePhSolutionSachet: {
            // Title and image both come from the current point, so the second pass through this
            // step shows the pH 10.01 sachet.
            currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.dipTheProbeInThePhSolutionSachet,
            getString(R.string.dipTheProbeInThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
                    (multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01")) ? R.drawable.put_probe_into_ph7_sachet :  R.drawable.put_probe_into_ph10_sachet);
            updateUI();
            break;
          }
          // The Calibrate button starts the read loop instead of changing step; event replies
          // decide the next step.
          case dipTheProbeInThePhSolutionSachet:
            onClickCalibrate(button);
            break;
          case putThePhProbeBackIntoItsHolder:
            currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.putYourFilteringSystemBackIntoOperationEnd,
                    getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation),
                    R.drawable.turn_filtering_on);
            updateUI();
            break;
          // No step change here; the button only opens the guide in a viewer, and the user leaves
          // this step with back.
          case powerOffAndConnectTheEquipment:
            if (installationGuideURL != null && !installationGuideURL.isEmpty())
            {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
              startActivity(intent);
            }
            break;
          case keepDeviceCloseToThePoolBox:
            onClickConnect(button);
            break;
          // Outside installation the flow ends here. During installation it goes on to the radio
          // pairing test.
          case congratulationsCalibrationSucceeded: {
            if(fromInstallation) {
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.isCloseToModule,
                      getString(R.string.keepPhoneCloseToModule),
                      R.drawable.device_close_to_lrpb);
              updateUI();
            }
            else {
              finish();
            }
            break;
          }
          case isCloseToModule: {
            currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.isTestLora,
                    getString(R.string.testInProgress),
                    R.drawable.lrpb_lora_test);
            updateUI();
            break;
          }
          case isTestLora: {
            if(testResult.equals("success")) {
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.congratulationsTestSucceeded,
                      getString(R.string.testSucceeded),
                      R.drawable.congratulations);
              updateUI();
            }
            else if(testResult.equals("timeout")) {
              // testResult stays "timeout" while the retry runs, so the title keeps showing the
              // failure until a new reply arrives.
              showBusy(true);
              pairingAndLoraTest();
            }
            break;
          }
          case putYourFilteringSystemBackIntoOperationEnd: {
            if(fromInstallation) {
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.isCloseToModule,
                      getString(R.string.keepPhoneCloseToModule),
                      R.drawable.device_close_to_lrpb);
            }
            else {
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.congratulationsCalibrationSucceeded,
                      getString(R.string.congratulationsCalibrationSucceeded),
                      R.drawable.congratulations);
            }
            updateUI();
            break;
          }
          case congratulationsTestSucceeded: {
            // Defaults are applied to the copy first, then its fields are copied into the real
            // device cache. After that StartSetupActivity starts in a cleared task with the serial
            // number, the flag and featureSteps.
            localDeviceCacheCopy.setDefaultConfiguration();
            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);

            finish();
            break;
          }
          default: break;
        }
      }
    });

    // **************** GUID *****************
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    curvesView = (CurvesView) findViewById(R.id.blueCurves);
    curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

    mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    initGUID();

    numberOfReadings = 0;
    consecutiveValues = new ArrayList<>();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The keys written here must match those read back in onCreate.
    super.onSaveInstanceState(outState);

    outState.putBoolean("fromInstallation", fromInstallation);
    outState.putInt("inputIndex", inputIndex);
    outState.putString("deviceSerialNumber", deviceSerialNumber);
    outState.putParcelableArrayList("featureSteps", featureSteps);
    outState.putInt("calibrationType", calibrationType);
  }

  @Override
  protected void initGUID() {
    mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
    mEnteteTextView.setText(getString(R.string.calibration));
  }

  @Override
  public void onResume() {
    super.onResume();
    // A fresh handler each time, because onPause discards the old one.
    readHandler = new Handler();
    showBusy(false);
    updateUI();
    ensureBleIsAvailable();
  }

  @Override
  protected void onPause() {
    // Removing pending reads stops the read loop while paused. onProductEvent also ignores replies
    // that arrive while not resumed.
    readHandler.removeCallbacksAndMessages(null);
    readHandler = null;
    super.onPause();
  }

  @Override
  protected void updateUI(){
    super.updateUI();

    // During installation the header reads "setup" instead of the "calibration" text set by
    // initGUID.
    if(fromInstallation)
      mEnteteTextView.setText(getString(R.string.setup));

    // Title, image and answer list each fade out, change at the end of the fade-out, then fade
    // back in. On the pairing step the title reflects testResult rather than the step's own title.
    animatedChange(mThisActivity, titleTextView, new Runnable() {
      @Override
      public void run() {
        if(currentStep.type == PoolBoxSetupStep.Type.isTestLora && testResult.equals("success")) titleTextView.setText(getString(R.string.testSucceeded));
        else if(currentStep.type == PoolBoxSetupStep.Type.isTestLora && testResult.equals("timeout")) titleTextView.setText(getString(R.string.testFailed));
        else titleTextView.setText(currentStep.title);
      }
    });

    animatedChange(mThisActivity, imageView, new Runnable() {
      @Override
      public void run() {
        // An image id of 0 means the step has no picture, as on calibrationChoice, so the view is
        // hidden.
        if(currentStep.image != 0) {
          imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
          imageView.setVisibility(View.VISIBLE);
        }
        else {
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

    // Question steps hide the main button because answers come from the list. Other steps set the
    // button's label and enabled state here.
    switch (currentStep.type) {
      case isEquipmentConnected:
      case calibrationChoice:
        enableView(button, false);
        button.setVisibility(View.GONE);
        break;
      case keepDeviceCloseToThePoolBox:
        button.setVisibility(View.VISIBLE);
        // Connect is enabled only when the device talks over Bluetooth and a Bluetooth device is
        // known; onBluetoothEvent checks this again when Bluetooth changes.
        enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
        button.setText(R.string.connect);
        break;
      case isTestLora:
        if(testResult.equals("success")) {
          enableView(button, true);
          button.setText(R.string.next);
          button.setVisibility(View.VISIBLE);
        }
        else if(testResult.equals("timeout")) {
          enableView(button, true);
          button.setText(R.string.retry);
          button.setVisibility(View.VISIBLE);
        }
        else {
          button.setVisibility(View.GONE);
        }
        break;
      case powerOffAndConnectTheEquipment: {
        button.setText(getString(R.string.documentation));
        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
          enableView(button, true);
          button.setVisibility(View.VISIBLE);
        } else {
          enableView(button, false);
          button.setVisibility(View.GONE);
        }
        break;
      }
      // No enableView call here, so the button keeps whatever enabled state the previous step
      // left.
      case dipTheProbeInThePhSolutionSachet:
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.calibrate);
        break;
      default:
        button.setVisibility(View.VISIBLE);
        enableView(button, true);
        button.setText(getString(R.string.next));
    }

    // Entering the pairing step with no result yet shows the busy state and sends the association
    // command.
    if(currentStep.type == PoolBoxSetupStep.Type.isTestLora && testResult.equals("")) {
      showBusy(true);
      pairingAndLoraTest();
    }
  }

  public void onClickConnect(View view) {
    // The reply is event 4 while on keepDeviceCloseToThePoolBox, which moves on to stopFiltering.
    showBusy(true);
    device.setupRead();
  }

  public void onClickCalibrate(View view) {
    // Resets the read counters so a retry after a failure starts with an empty window.
    App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));
    numberOfReadings = 0;
    consecutiveValues.clear();

    // The second multi-point pass (index 1) skips the erase and starts the pre-feed at once. The
    // first pass, or single mode, erases the calibration first, and the device's event 13 reply
    // then starts the pre-feed.
    if(calibrationType == 2 && multiPointCalibrationSteps.get(multiPointCalibrationStep).index != 0) {
      device.sensorPreFeed(inputIndex, true);
    }
    else {
      JSONObject params = new JSONObject();
      try {
        params.put("inputIndex", inputIndex);

        if(calibrationType == 2) {
          params.put("numberOfSteps", multiPointCalibrationSteps.size());
          params.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      device.eraseSensorCalibration(params);
    }
  }

  private void pairingAndLoraTest() {
    // Asks the device to associate with the pool's gateway, identified by its serial number. The
    // outcome returns as event 4 carrying "paired", or as event 1.
    CommandeAssociation association = new CommandeAssociation();
    association.mbAssociation = true;
    association.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
    device.association(association);
  }

    /**
     * Position 0 is "yes" or the multi-point option; position 1 is "no" or "ignore". It applies
     * only on the two question steps.
     */
    public void handleAnwerClick(int position) {
      switch (currentStep.type) {
        case isEquipmentConnected: {
          switch (position) {
              case 0: {
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.keepDeviceCloseToThePoolBox,
              getString(R.string.keepYourDeviceCloseToTheLRPBLT),
                        R.drawable.device_close_to_lrpb);
                updateUI();
                break;
              }
              case 1: {
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.powerOffAndConnectTheEquipment,
              getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup),
                        R.drawable.lrpb_did_you_plug_all_sensors);
                updateUI();
                break;
              }
            }
          break;
        }
        case calibrationChoice: {
          switch (position) {
            case 0: {
              calibrationType = 2;
              // Multi-point mode begins with the point selected by multiPointCalibrationStep,
              // which is 0 on a first run.
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.openThePhSolutionSachet,
                      getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
                      (multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01")) ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
              updateUI();
              break;
            }
            case 1: {
              // Skipping calibration goes straight to putting the probe back, and no device
              // command is sent.
              calibrationType = 0;
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.putThePhProbeBackIntoItsHolder,
                      getString(R.string.putThePhProbeBackIntoItsHolder),
                      R.drawable.put_the_probe_back_in_place);
              updateUI();
              break;
            }
          }
          break;
        }
        default: break;
      }
    }

    /**
     * Needs at least three inputs in the copy. Inputs 0 and 1 store raw values as hundredths: the
     * function divides by 100.0 and the reverse multiplies back, so raw 2550 reads as 25.5. Input
     * 2 passes values through unchanged.
     */
    private void setInputDefault() {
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

  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onProductEvent(ProductEvent event) {
    // Only events for this activity's device, and only while resumed, are handled.
    if (!isResumed)
      return;

    if ((event.product == null) || (!event.product.equals(device)))
      return;

    switch (event.type) {
      case 3:
        // Identification is handed to the base-class onProductIdentification.
        onProductIdentification(device);
        break;
      // Plays the failure sound and clears the busy state. The connectperdue message appears once
      // per mWarningTold, and on the pairing step the test is marked "timeout" so updateUI offers
      // Retry.
      case 1:
        SoundPlayer.getInstance().playSound(false);
        showBusy(false);
        if(mWarningTold == false) //warn a unique time
        {
          App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
          mWarningTold = true;
        }

        if (currentStep.type == PoolBoxSetupStep.Type.isTestLora)
          testResult = "timeout";
        updateUI();
        break;

      // Event 4 means different things per step: connection ready, pairing result, pre-feed state
      // or a fresh sensor reading. This case has no break of its own and falls through to the
      // default label, which ends the switch before case 6.
      case 4: {
        switch (currentStep.type) {
          case keepDeviceCloseToThePoolBox: {
            showBusy(false);
            // Check if controller needs an update
            if(isUpdateAvailable(device))
              showControllerUpdateRequiredPopup(device, new Runnable() {
                @Override
                public void run() {
                  currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.stopFiltering,
                          getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                          R.drawable.turn_filtering_off);
                  updateUI();
                }
              });
            else {
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.stopFiltering,
                      getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                      R.drawable.turn_filtering_off);
              updateUI();
            }
            break;
          }
          case isTestLora: {
            // getBoolean without a default, so a reply without "paired" fails here rather than
            // counting as unpaired.
            boolean bPaired = event.body.getBoolean("paired");
            if(bPaired) {
              SoundPlayer.getInstance().playSound(true);
              testResult = "success";
              // The last radio communication time is stamped only outside installation.
              if(!fromInstallation)
                device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());

              showBusy(false);
              currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.congratulationsTestSucceeded,
                      getString(R.string.testSucceeded),
                      R.drawable.lrpb_lora_test);
              updateUI();
            }
            else {
              SoundPlayer.getInstance().playSound(false);
              testResult = "timeout";
              showBusy(false);
              updateUI();
            }
            break;
          }
          case dipTheProbeInThePhSolutionSachet: {
            // Pre-feed replies carry "sensorPreFeedStarted"; replies without that key are sensor
            // readings.
            if(event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
              if(event.body.getBoolean("sensorPreFeedStarted", false)) {
                if(readHandler != null) {
                  // The first read waits sensorPreFeedDelay seconds, converted to milliseconds; a
                  // delay of 3 posts the read after 3000 ms. A missing delay reads at once.
                  readHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      device.readSensorValue(inputIndex);
                    }
                  }, event.body.getInt("sensorPreFeedDelay", 0) * 1000);
                }
              }
              else {
                // Pre-feed stopped. A full window of 20 means calibrate was sent and answered, and
                // the stop came from event 6. A smaller window means the 120-read limit cleared
                // it, so the value is reported as unstable.
                if(consecutiveValues.size() == 20) {
                  // Cut notifications.
                  BleManager.getInstance().endConnection();

                  // A null offset passes this check. For example, an offset of 150 shows the
                  // faulty-probe popup and leaves the user on the dip step.
                  if(calibrationOffset != null && (calibrationOffset < -100 || calibrationOffset > 100)) {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    showFaultyProbePopup();
                  }
                  else
                  {
                    // More points remain: move to the next one. After the popup, the user goes
                    // back to opening a sachet, now the pH 10.01 one.
                    if (calibrationType == 2 && (multiPointCalibrationStep != multiPointCalibrationSteps.size() - 1)) {
                      multiPointCalibrationStep += 1;
                      App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), new Runnable() {
                        @Override
                        public void run() {
                          currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.openThePhSolutionSachet,
                                  getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
                                  (multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01")) ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                          updateUI();
                        }
                      });
                    }
                    else {
                      // The value is stable!
                      SoundPlayer.getInstance().playSound(true);
                      // The calibration is reported through Networking only outside installation.
                      if (!fromInstallation)
                        Networking.reportInputCalibration(input, null, null);
                      App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), new Runnable() {
                        @Override
                        public void run() {
                          currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.putThePhProbeBackIntoItsHolder,
                                  getString(R.string.putThePhProbeBackIntoItsHolder),
                                  R.drawable.put_the_probe_back_in_place);
                          updateUI();
                        }
                      });
                    }
                  }
                }
                else {
                  // Cut notifications.
                  BleManager.getInstance().endConnection();
                  showBusy(false);
                  showUnstableValuePopup();
                }
              }
            }
            else {
              // Each reading reply takes the input's current raw value and either stops with an
              // error, calibrates, or schedules the next read.
              int current = input.getCurrentRawValue();
              Log.e("Value read", String.valueOf(current));

              // Integer.MAX_VALUE marks a missing reading. The counters are cleared and no further
              // read is posted, so the loop ends with the unplugged popup.
              if (current == Integer.MAX_VALUE) {
                // Erreur!!
                numberOfReadings = 0;
                consecutiveValues.clear();

                // Cut notifications.
                BleManager.getInstance().endConnection();
                showBusy(false);
                showProbeUnpluggedPopup();
              } else {
                consecutiveValues.add(current);
                numberOfReadings++;

                // Keeps a sliding window of the 20 newest readings.
                if (consecutiveValues.size() > 20) {
                  consecutiveValues.remove(0);
                }

                // Both bounds start at Integer.MAX_VALUE as an "unset" marker, so the first value
                // sets min and max. Later values widen them.
                int min = Integer.MAX_VALUE;
                int max = Integer.MAX_VALUE;
                for (int val :
                        consecutiveValues) {
                  if (min == Integer.MAX_VALUE || val < min)
                    min = val;

                  if (max == Integer.MAX_VALUE || val > max)
                    max = val;
                }

                // Calibrate once the last 20 readings are stable
                if (consecutiveValues.size() == 20 && ((float) Math.abs(max - min) <= 5f)) {
                  JSONObject params = new JSONObject();
                  try {
                    params.put("inputIndex", inputIndex);
                    // Single mode always calibrates one point at 700. Multi mode also sends the
                    // point count and index.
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
                  // Check if we are trying to calibrate with the wrong solution
                  if ((calibrationType == 2 && (current > multiPointCalibrationSteps.get(multiPointCalibrationStep).value + PH_MARGIN || current < multiPointCalibrationSteps.get(multiPointCalibrationStep).value - PH_MARGIN))) {
                    showBusy(false);
                    showWarningCalibrationValue(params);
                  } else if (calibrationType != 2 && (current > 700 + PH_MARGIN || current < 700 - PH_MARGIN)) {
                    showBusy(false);
                    showWarningCalibrationValue(params);
                  } else {
                    // The device replies with event 6 carrying the offset.
                    device.calibrate(params);
                  }
                } else {
                  // Wait a little bit and recheck.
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
              }
              break;
            }
          }
          default: break;
        }
      }
      // The default label sits before case 6; case 4 reaches it by fall-through and stops there.
      default: break;
      case 6: {
        switch (currentStep.type) {
          case dipTheProbeInThePhSolutionSachet: {
            // The offset is stored before stopping the pre-feed, because the stop reply (event 4,
            // sensorPreFeedStarted false) is what checks it.
            calibrationOffset = event.body.getInt("calibrationResultOffset");
            device.sensorPreFeed(inputIndex, false);
            break;
          }
          default: break;
        }
        break;
      }
      case 13: {
        switch (currentStep.type) {
          case dipTheProbeInThePhSolutionSachet: {
            // Event 13 answers the erase sent by onClickCalibrate; the pre-feed starts only after
            // the old calibration is gone.
            device.sensorPreFeed(inputIndex, true);
            break;
          }
          default: break;
        }
        break;
      }
    }
  }

  /**
   * Retry returns to opening the sachet for the same point without calibrating. Continue sends the
   * already-built params, whose event 6 reply goes through the usual offset check.
   */
  private void showWarningCalibrationValue(final JSONObject params) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

    builder.setTitle(getString(R.string.warning));

    builder.setMessage(getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution));
    builder.setCancelable(false);

    builder.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        showBusy(false);
        currentStep = new PoolBoxSetupStep(PoolBoxSetupStep.Type.openThePhSolutionSachet,
          getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation),
          (multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01")) ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
        updateUI();
      }
    });

    builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        device.calibrate(params);
      }
    });

    AlertDialog alert = builder.show();
    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
  }

  /**
   * Only dismisses. The step stays on dip, so pressing Calibrate starts a fresh attempt.
   */
  private void showUnstableValuePopup() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

    builder.setTitle(getString(R.string.calibrationErrorUnstableValueTitle));

    builder.setMessage(getString(R.string.calibrationErrorUnstableValueDescription));
    builder.setCancelable(false);

    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });

    AlertDialog alert = builder.show();
    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
  }

  /**
   * Shown after a missing reading. Dismissing leaves the user on the dip step to retry.
   */
  private void showProbeUnpluggedPopup() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

    builder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));

    builder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
    builder.setCancelable(false);

    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });

    AlertDialog alert = builder.show();
    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
  }

  /**
   * Shown when the calibration offset is out of range. Dismissing leaves the step unchanged.
   */
  private void showFaultyProbePopup() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

    builder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle));

    builder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription));
    builder.setCancelable(false);

    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });

    AlertDialog alert = builder.show();
    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  @Override
  public void onBluetoothEvent(BluetoothEvent event) {
    // The base class handles the event first, even when this activity is not resumed.
    super.onBluetoothEvent(event);

    if(!isResumed)
      return;

    if (event.product.equals(device)) {
      // Only type 1 for this device matters, and only on the connect step, where it re-checks
      // whether Connect can be enabled.
      if (event.type == 1) {
        if(currentStep.type == PoolBoxSetupStep.Type.keepDeviceCloseToThePoolBox)
          enableView(button, !device.communicationData.isByBluetooth() ? false : (device.communicationData.getBluetoothDevice() != null));
      }
    }
  }

  /**
   * Runs the content change at the end of the fade-out, so the view changes while invisible and
   * then fades back in. Fresh animations are loaded on each call, so calls on different views
   * don't share listeners.
   */
  public static void animatedChange(Context context, final View view, final Runnable runnable) {
    final Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        runnable.run();
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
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
        view.startAnimation(fadeIn);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    view.startAnimation(fadeOut);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode != RESULT_OK)
      return;

    // A successful DFU result has no step-specific action; every step falls to default.
    if(requestCode == REQUEST_BLE_DFU)
      switch (currentStep.type) {
        default: break;
      }
  }

  @Override
  public void onBackPressed() {
    // Leaving during installation also removes the pool sensor from connectedPool, when a pool is
    // present.
    super.onBackPressed();
    if(connectedPool != null && fromInstallation) {
      connectedPool.removeDevice(connectedPool.getPoolSensor());
    }
  }

  /**
   * A single answers section. update() refreshes it after every step change so the answer count
   * and labels follow currentStep.
   */
  private class StepByStepPoolBoxSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
    StepByStepPoolBoxSetupActivity activity;

    public StepByStepPoolBoxSetupRecyclerViewAdapter(StepByStepPoolBoxSetupActivity activity) {
      this.activity = activity;

      addSection(String.valueOf(1), new StepByStepPoolBoxSetupActivity.AnswersSection(activity, 0));
    }

    public void update() {
      notifyDataSetChanged();
    }
  }

  /**
   * Shows two answer buttons on isEquipmentConnected and calibrationChoice and none on other
   * steps. Each click goes back to the activity's handleAnwerClick.
   */
  static class AnswersSection extends Section {
    StepByStepPoolBoxSetupActivity activity;
    int index;

    public AnswersSection(StepByStepPoolBoxSetupActivity activity, int index) {
      super(R.layout.step_by_step_button_listitem);
      this.activity = activity;
      this.index = index;
    }

    @Override
    public int getContentItemsTotal() {
      switch (activity.currentStep.type) {
        case isEquipmentConnected: case calibrationChoice:
          return 2;
        default: return 0;
      }
    }

    @Override
    public int getItemViewTypeForPosition(int i) {
      return 0;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
      return new AnswersViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
      AnswersViewHolder viewHolder = (AnswersViewHolder) holder;

      switch (activity.currentStep.type) {
        case isEquipmentConnected:
          switch (position) {
            case 0: {
              viewHolder.tvTitle.setText(R.string.yes);
              break;
            }
            case 1: {
              viewHolder.tvTitle.setText(R.string.no);
              break;
            }
          }
          break;
        case calibrationChoice:
          switch (position) {
            case 0: {
              // Names both multi-point sachets, for example "pH 7.01 - pH 10.01", matching the two
              // entries of multiPointCalibrationSteps.
              viewHolder.tvTitle.setText(String.format("%s %s - %s %s",
                      activity.getString(R.string.pH),
                      "7.01",
                      activity.getString(R.string.pH),
                      "10.01"));
              break;
            }
            case 1: {
              viewHolder.tvTitle.setText(activity.getString(R.string.ignore));
              break;
            }
          }
          break;
        default: break;
      }

      viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          activity.handleAnwerClick(position);
        }
      });
    }

    class AnswersViewHolder extends RecyclerView.ViewHolder {
      private Button tvTitle;

      public AnswersViewHolder(View itemView) {
        super(itemView);

        tvTitle = (Button) itemView.findViewById(R.id.button);
      }
    }
  }

  /**
   * One screen of the flow: its type picks behaviour, title is the displayed text, and an image of
   * 0 means no picture.
   */
  static class PoolBoxSetupStep {
    public enum Type {
      isEquipmentConnected,
      powerOffAndConnectTheEquipment,
      stopFiltering,
      extractPhProbe,
      openThePhSolutionSachet,
      dipTheProbeInThePhSolutionSachet,
      putThePhProbeBackIntoItsHolder,
      keepDeviceCloseToThePoolBox,
      congratulationsCalibrationSucceeded,
      isCloseToModule,
      isTestLora,
      congratulationsTestSucceeded,
      calibrationChoice,
      putYourFilteringSystemBackIntoOperationEnd
    }

    public String title;
    public int image;
    public Type type;

    PoolBoxSetupStep(Type type, String title, int image) {
      this.title = title;
      this.image = image;
      this.type = type;
    }
  }

  /**
   * One calibration point: index is sent to the device, value is the raw target used for the
   * PH_MARGIN check, and representation is the text shown to the user.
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

  @Override
  public String getInstallationGuideURL() {
    return installationGuideURL;
  }

  @Override
  public void setInstallationGuideURL(String url) {
    installationGuideURL = url;
  }

  /**
   * Null until set through setInstallationGuideURL; while null or empty, the documentation button
   * stays hidden.
   */
  public String installationGuideURL;
}
