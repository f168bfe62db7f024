/*
 * Guides the user through setting up a pool controller or distribution board one question at a
 * time, and stores every answer in a private clone of the device's cached configuration.
 * currentStep holds the active question. Answer buttons built by AnswersSection call
 * handleAnswerClick, and the main button's listener handles the connect, test and next actions.
 * ProductEvent callbacks move the flow on after the device has been read or has answered the
 * pairing command. Each transition replaces currentStep and calls updateUI, which fades the title,
 * image and answer list to the new step and may start the pairing test. The clone is copied back
 * into the DataManager cache just before StartSetupActivity is launched and this activity
 * finishes.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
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
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements InstallationGuideURL, so the guide address fetched in onCreate is read and stored
 * through the getter and setter near the end of the class; the documentation button's visibility
 * depends on that value.
 */
public class StepByStepControllerSetupActivity extends WFBLActivity implements InstallationGuideURL {

    /**
     * deviceSerialNumber comes from the saved state or the launching intent and is the key used to
     * look the device up. deviceStringRepresentation is the category display name formatted into
     * step titles.
     */
    private String deviceSerialNumber, deviceStringRepresentation;
    /**
     * The live device from DataManager. Product and Bluetooth events are matched against it with
     * equals, and its cache is written only when setup hands off to StartSetupActivity.
     */
    public Product device;
    /**
     * The question on screen. Every transition assigns a new SetupStep instance, and
     * AnswersSection compares it by identity to reject taps on buttons bound to an earlier step.
     */
    private SetupStep currentStep;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Options for the two auxiliary output questions, in display order. handleAnswerClick indexes
     * this list with the tapped position, so the list shown and the list read must stay the same.
     */
    private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
    /**
     * Fixed two-entry option lists for the shutter and temperature sensor questions; onCreate
     * rebuilds both.
     */
    private ArrayList<Input.SensorType> availableShutterTypes = new ArrayList<>(), availableThermometerTypes = new ArrayList<>();
    /**
     * Pump presets as JSON objects. Each answer button shows the object's "name" field, and a
     * choice passes the whole object to setPumpType. onResume refreshes the list.
     */
    private ArrayList<JSONObject> availableVariableSpeedPumpTypes = new ArrayList<>();
    private ImageView imageView;
    private TextView titleTextView;
    private RecyclerView recyclerView;
    private Button button;
    /**
     * Created in onResume, then cleared and nulled in onPause, so it exists only between those two
     * callbacks.
     */
    private Handler readHandler;
    /**
     * Working copy of the device configuration that every answer writes to. copyFieldsTo pushes it
     * into the DataManager cache only when the flow hands off to StartSetupActivity, so leaving
     * early leaves the cache as it was.
     */
    private Product localDeviceCacheCopy;
    /**
     * Forwarded to StartSetupActivity. In this class it selects the pool sensor branch at the end
     * of the flow and makes the back action remove the pool controller.
     */
    private Boolean fromInstallation = false;
    private CurvesView curvesView;
    /**
     * Result of the pairing test: empty before any result, then "success" or "timeout". updateUI
     * starts the test whenever the step is isTestLora and this value is still empty.
     */
    private String testResult = "";
    /**
     * Filled through setInstallationGuideURL. A null or empty value hides and disables the
     * documentation button.
     */
    public String installationGuideURL;

    /**
     * Passed unchanged from the intent or saved state to the next StartSetupActivity.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Reads the launch parameters and resolves the device, finishing at once if no device matches
     * the serial. It then prepares the option lists and the working copy, sets the first step, and
     * wires the main button and toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_by_step_controller_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // Saved state is checked first, so a recreated activity uses what onSaveInstanceState
        // wrote rather than the original extras.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        }
        else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        // A null or empty serial skips the lookup, which leaves device null and finishes the
        // activity just below.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        if (device == null) {
            finish();
            return;
        }

        // The display name chosen here is formatted into the first question's title and into the
        // keep-close prompt for distribution boards.
        if (device.metadata.isDistributionBoard()) {
            deviceStringRepresentation = Product.ProductCategory.distributionBoard.getDisplayName();
        }
        else {
            deviceStringRepresentation = Product.ProductCategory.lrpc.getDisplayName();
        }

        availableVariableSpeedPumpTypes = DataManager.getInstance().getVariableSpeedPumpPresets();

        // Devices of manufacturer type 23 get a fixed three-option list. Other devices take the
        // program types offered by program 1 of the live device.
        if (device.manufacturerData.getType() == 23) {
            availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.lighting);
            availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
            // undefined is offered last, and AnswersSection labels it with the "none" string.
            availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.undefined);
        }
        else {
            // This replaces the list created by the field initializer with the list returned by
            // the program.
            availableAuxiliaryTypes = device.poolProgramming.mPrograms[1].getAvailableProgramTypes();
        }

        availableShutterTypes = new ArrayList<>();
        availableShutterTypes.add(Input.SensorType.shutter_NO);
        availableShutterTypes.add(Input.SensorType.shutter_NC);

        availableThermometerTypes = new ArrayList<>();
        availableThermometerTypes.add(Input.SensorType.thermometer_PT100);
        availableThermometerTypes.add(Input.SensorType.thermometer_PT100_external);
        // Cloned so the wizard can change fields freely without touching the cached device until
        // setup completes.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

        // Remplacement d'un appareil
        if (deviceToReplace != null) {
            // For a replacement, the old device's fields are copied over the clone and the old MAC
            // tail in the name is swapped for the new one. For example, "Pool A1B2" with old tail
            // "A1B2" and new tail "C3D4" becomes "Pool C3D4". A name that does not contain the old
            // tail is kept unchanged.
            deviceToReplace.copyFieldsTo(localDeviceCacheCopy);
            String ssn = deviceToReplace.getMacAddressTail();
            String name = localDeviceCacheCopy.generalData.getName().replace(ssn, localDeviceCacheCopy.getMacAddressTail());
            localDeviceCacheCopy.generalData.setName(name);
        }
        else {
            // Without a replacement, the clone starts from the default configuration and drops
            // whatever the cache held.
            localDeviceCacheCopy.setDefaultConfiguration();
        }

        // Every creation starts at the equipment question, including after recreation, because
        // currentStep is not saved.
        currentStep = new SetupStep(SetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheEquipmentToYourX, deviceStringRepresentation));

        // The guide address is fetched asynchronously. The success runnable redraws only while the
        // documentation step is showing, since only that step's button depends on the URL. No
        // failure runnable is passed.
        Networking.getInstallationGuideURL(mThisActivity, device,
            new Runnable() {

                @Override
                public void run() {
                    if (((StepByStepControllerSetupActivity) mThisActivity).currentStep.type == SetupStep.Type.powerOffAndConnectTheEquipment) {
                        updateUI();
                    }
                }
            }, null
        );

        // One adapter serves every step; its item count and labels are read from currentStep each
        // time it is rebound.
        recyclerViewAdapter = new StepByStepRecyclerViewAdapter((StepByStepControllerSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // What the main button does depends on the current step. Steps not listed here do
                // nothing, and updateUI hides the button on those steps.
                switch(currentStep.type) {
                    // Opens the installation guide with an ACTION_VIEW intent. Without a URL
                    // nothing is launched, and updateUI hides the button in that case.
                    case powerOffAndConnectTheEquipment:
                        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                            Uri uri = Uri.parse(installationGuideURL);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(browserIntent);
                        }
                        break;
                    // Starts the device read. The answer comes back as a ProductEvent of type 4,
                    // which onProductEvent handles.
                    case keepDeviceCloseToThePoolCommand:
                        onClickConnect(button);
                        break;
                    // Moving to isTestLora while testResult is empty makes updateUI start the
                    // pairing test by itself.
                    case isCloseToModule:
                        currentStep = new SetupStep(SetupStep.Type.isTestLora, getString(R.string.testInProgress));
                        updateUI();
                        break;
                    case isTestLora:
                        // After a success, a replacement finishes setup at once. In an
                        // installation, a pool sensor of manufacturer type 33 adds the closeToLRPB
                        // step first.
                        if (testResult.equals("success")) {

                            // S'il y a un remplacement en cours, c'est la configuration du nouvel appareil qui est envoyée
                            if (deviceToReplace != null) {
                                // The working copy is pushed to the cache first, so
                                // StartSetupActivity finds the new configuration through the
                                // serial number it receives.
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                                Intent intentResult = new Intent(mThisActivity, StartSetupActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the task before
                                // StartSetupActivity starts, so going back from it cannot return
                                // to this wizard.
                                intentResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intentResult.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intentResult.putExtra("fromInstallation", fromInstallation);
                                intentResult.putExtra("featureSteps", featureSteps);
                                startActivity(intentResult);
                                finish();
                            }
                            else if (fromInstallation) {

                                // Only a pool sensor whose manufacturer type is 33 takes the extra
                                // step. The current BLE connection is ended before the user is
                                // asked to move close to that other device.
                                if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                                    BleManager.getInstance().endConnection();

                                    currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT));
                                    updateUI();
                                }
                                else {
                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                                    Intent intentResult = new Intent(mThisActivity, StartSetupActivity.class);
                                    intentResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intentResult.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                    intentResult.putExtra("fromInstallation", fromInstallation);
                                    intentResult.putExtra("featureSteps", featureSteps);
                                    startActivity(intentResult);
                                    finish();
                                }
                            }
                        }
                        else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    // Switches program 0 of the pool sensor's cached configuration to on, uploads
                    // the programs, then writes that configuration to the sensor. Completion
                    // arrives as a pool sensor ProductEvent of type 6, which ends the flow.
                    case closeToLRPB:
                        showBusy(true);

                        // This edits the pool sensor's DataManager cache directly, not a copy.
                        Product pool = DataManager.getInstance().getDeviceCache(connectedPool.getPoolSensor());
                        pool.poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.on;

                        Networking.updateIJCPrograms(pool, new Runnable() {

                            @Override
                            public void run() {
                                // The cache is read again when the runnable runs, so the written
                                // configuration includes the mode set above.
                                connectedPool.getPoolSensor().writeConfiguration(DataManager.getInstance().getDeviceCache(connectedPool.getPoolSensor()), null);
                            }
                        }, new Runnable() {

                            @Override
                            public void run() {
                                // On upload failure, busy ends and an error popup is shown. The
                                // step stays on closeToLRPB, so the button can be pressed again.
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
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
        // Selects the reversed blue toolbar curve drawing for this screen.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // initGUID sets the header to the calibrate text; the first updateUI replaces it with the
        // setup text.
        initGUID();

        if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);

            pairingAndLoraTest();
        }
    }

    /**
     * Saves only the three launch values. The step, the test result and the working copy are
     * rebuilt in onCreate, so a recreated screen starts again at the first question with a fresh
     * copy.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    /**
     * The header text set here lasts only until the next updateUI, which overwrites it.
     */
    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    /**
     * On every return to the foreground, refreshes presets from the network, redraws the current
     * step and checks that BLE is available.
     */
    @Override
    public void onResume() {
        super.onResume();
        readHandler = new Handler();

        // Temperature schedule presets are requested with empty callbacks, so neither the result
        // nor a failure changes this screen.
        Networking.getTemperatureSchedulesPresets(new Runnable() {

            @Override
            public void run() {

            }
        }, new Runnable() {

            @Override
            public void run() {

            }
        });

        // When the pump presets arrive, the list is replaced and redrawn only if the pump question
        // is showing. On failure, the list loaded in onCreate stays in use.
        Networking.updateVariableSpeedPumpPresets(new Runnable() {

            @Override
            public void run() {
                availableVariableSpeedPumpTypes = DataManager.getInstance().getVariableSpeedPumpPresets();

                if (StepByStepControllerSetupActivity.this.currentStep.type == SetupStep.Type.pumpTypeChoice) {
                    updateUI();
                }
            }
        }, new Runnable() {

            @Override
            public void run() {

            }
        });

        // If the activity resumes on isTestLora before any result has arrived, this redraw sends
        // the association command again, because testResult is still empty.
        updateUI();

        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        // Pending messages are dropped before the handler reference is cleared; onResume creates a
        // new handler.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();
    }

    /**
     * Fades the title, image and answer list to match currentStep, and sets the main button's
     * label, visibility and enabled state for that step. On isTestLora with no result yet, it also
     * starts the pairing test.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        // Replaces the calibrate header that initGUID set.
        mEnteteTextView.setText(getString(R.string.setup));
        // Each animatedChange applies its change only when the fade-out ends, so text and image
        // change while the view is invisible; the three fades run side by side.
        animatedChange(mThisActivity, titleTextView,  new Runnable() {

            @Override
            public void run() {

                // On the test step, the title shows the result: succeeded for "success", failed
                // for "timeout", and the step title while the test is still running.
                if (currentStep.type == SetupStep.Type.isTestLora) {
                    if (testResult.equals("success")) {
                        titleTextView.setText(R.string.testSucceeded);
                    }
                    else if (testResult.equals("timeout")) {
                        titleTextView.setText(R.string.testFailed);
                    }
                    else {
                        titleTextView.setText(currentStep.title);
                    }
                }
                else {
                    titleTextView.setText(currentStep.title);
                }
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {

            @Override
            public void run() {
                // A zero identifier means this step and device have no picture, so the image view
                // is hidden rather than left blank.
                int imageId = StepByStepControllerSetupActivity.this.getSetupStepImage();
                if (imageId != 0) {
                    // The bitmap is decoded at a sample size matched to the view's current width
                    // and height to limit memory use.
                    Bitmap bm = Utilitaires.decodeSampledBitmapFromResource(StepByStepControllerSetupActivity.this.getResources(), imageId, imageView.getWidth(), imageView.getHeight());
                    imageView.setImageBitmap(bm);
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
                // The list is rebound only after its fade-out. During the fade, the old answers
                // stay visible while currentStep already points to the new step.
                StepByStepControllerSetupActivity.this.recyclerViewAdapter.update();
            }
        });

        switch (currentStep.type) {
            case powerOffAndConnectTheEquipment:
                button.setText(getString(R.string.documentation));

                // The documentation button appears only when a guide URL is known; otherwise it is
                // disabled and removed from the layout.
                if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                    enableView(button, true);
                    button.setVisibility(View.VISIBLE);
                }
                else {
                    enableView(button, false);
                    button.setVisibility(View.GONE);
                }

                break;
            case keepDeviceCloseToThePoolCommand:
                button.setText(getString(R.string.connect));
                // Connect is enabled only when the device is reached over Bluetooth and a
                // Bluetooth device object exists. onBluetoothEvent checks this again when the
                // device reports a type 1 Bluetooth event.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setVisibility(View.VISIBLE);
                break;
            // Both proximity steps show a Next button that is always enabled.
            case isCloseToModule:
            case closeToLRPB:
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(R.string.next);
                break;
            // While the test runs the button is hidden; a result turns it into Next or Retry.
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
                else {
                    button.setVisibility(View.GONE);
                }
                break;
            // Question steps are answered through the list, so the main button is hidden for them.
            default:
                button.setVisibility(View.GONE);
                break;
        }

        // Any path that enters isTestLora starts the test here. Any redraw before a result comes
        // back also resends the association command.
        if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);

            pairingAndLoraTest();
        }
    }

    /**
     * Shows the busy indicator and asks the device to start its setup read. The outcome is handled
     * in onProductEvent, not here.
     */
    public void onClickConnect(View v) {
        showBusy(true);
        device.setupRead();
    }

    /**
     * Builds an association command that lists the gateway's serial number and sends it through
     * the device. The paired flag of the ProductEvent of type 4 that answers it sets testResult.
     * connectedPool.getGateway() is dereferenced here, so it must not be null.
     */
    private void pairingAndLoraTest() {
        CommandeAssociation commande = new CommandeAssociation();
        commande.mbAssociation = true;
        commande.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        device.association(commande);
    }

    /**
     * Applies the answer at index to the working copy for the current step, then moves to the next
     * step. index is the tapped position in the answer list and indexes the same list
     * AnswersSection displayed; for the yes/no questions, 0 means yes and 1 means no.
     */
    public void handleAnswerClick(int index) {

        switch(currentStep.type) {
            case isEquipmentConnected:
                switch (index) {
                    case 0:
                        // Yes leads to the connect step. Distribution boards get a prompt naming
                        // the category; other devices get the pool timer prompt.
                        currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToThePoolCommand, device.metadata.isDistributionBoard() ? getString(R.string.keepYourDeviceCloseToTheX, deviceStringRepresentation) : getString(R.string.keepYourDeviceCloseToTheConnectedPoolTimer));
                        updateUI();
                        break;
                    case 1:
                        // No shows the power-off step, whose button opens the installation guide
                        // when one is known.
                        currentStep = new SetupStep(SetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup));
                        updateUI();
                        break;
                }
                break;
            // Applies the pump preset, then starts the output questions. This step is reached only
            // for devices of manufacturer type 73, as chosen in onProductEvent.
            case pumpTypeChoice:
                setPumpType(availableVariableSpeedPumpTypes.get(index));
                configureFirstAuxiliary();
                break;
            // A generic auxiliary needs a name, so the dialog opens and the flow resumes from its
            // OK button; other types move straight on.
            case auxiliaryType1:
                setProgramType(1, availableAuxiliaryTypes.get(index));

                if (availableAuxiliaryTypes.get(index) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                    askNameForOutput(1);
                }
                else {
                    configureSecondAuxiliary();
                }
                break;
            // Output 2 is the last output question. The flow then goes to the temperature sensor
            // when the device has inputs, to the proximity step when a gateway exists and
            // isLoRaChild() holds, and otherwise to finishing.
            case auxiliaryType2:
                setProgramType(2, availableAuxiliaryTypes.get(index));

                if (availableAuxiliaryTypes.get(index) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                    askNameForOutput(2);
                }
                else {
                    // With getNbIn at 1 or more, the temperature question comes next.
                    if (device.manufacturerData.getNbIn() > 0) {
                        currentStep = new SetupStep(SetupStep.Type.whatIsTheTemperatureSensorType, getString(R.string.whatIsTheTemperatureSensorType));
                        updateUI();
                    }
                    else if (connectedPool.getGateway() != null && device.isLoRaChild()) {
                        currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule));
                        updateUI();
                    }
                    else {

                        // S'il y a un remplacement en cours, c'est la configuration du nouvel appareil qui est envoyée
                        if (deviceToReplace != null) {
                            // Replacement ends here as well: the copy is stored and
                            // StartSetupActivity takes over with a cleared task.
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        }
                        else if (fromInstallation) {

                            // In an installation without a type 33 pool sensor, setup hands off
                            // directly; with one, the closeToLRPB step is shown first.
                            if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                                BleManager.getInstance().endConnection();

                                currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT));
                                updateUI();
                            }
                            else {
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                }

                break;
            // Input 0 holds the temperature sensor. A second input (getNbIn above 1) adds the
            // shutter question; otherwise the flow ends the same way as after the outputs.
            case whatIsTheTemperatureSensorType:
                setInputType(0, availableThermometerTypes.get(index));

                if (device.manufacturerData.getNbIn() > 1) {
                    currentStep = new SetupStep(SetupStep.Type.doYouHaveAShutter, getString(R.string.doYouHaveAnAutomaticShutterWithLimitSwitch));
                    updateUI();
                }
                else if (connectedPool.getGateway() != null && device.isLoRaChild()) {
                    currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule));
                    updateUI();
                }
                else {

                    // S'il y a un remplacement en cours, c'est la configuration du nouvel appareil qui est envoyée
                    if (deviceToReplace != null) {
                        // The copy is stored before launching, so the next screen reads the
                        // configuration chosen here.
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        finish();
                    }
                    else if (fromInstallation) {

                        if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                            BleManager.getInstance().endConnection();

                            currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT));
                            updateUI();
                        }
                        else {
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
                break;
            // Yes (0) asks for the shutter type; No (1) clears input 1 and continues.
            case doYouHaveAShutter:
                switch (index) {
                    case 0:
                        currentStep = new SetupStep(SetupStep.Type.whatIsTheShutterType, getString(R.string.whatIsTheShutterType));
                        updateUI();
                        break;
                    case 1:
                        // Setting input 1 to undefined makes setInputType reset its settings.
                        setInputType(1, Input.SensorType.undefined);

                        if (connectedPool.getGateway() != null) {
                            currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule));
                            updateUI();
                        }
                        else {

                            // S'il y a un remplacement en cours, c'est la configuration du nouvel appareil qui est envoyée
                            if (deviceToReplace != null) {
                                // Same hand-off as the other finishing paths: store the copy, then
                                // restart the task on StartSetupActivity with the serial,
                                // fromInstallation and featureSteps.
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            }
                            else if (fromInstallation) {

                                if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                                    BleManager.getInstance().endConnection();

                                    currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT));
                                    updateUI();
                                }
                                else {
                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                    intent.putExtra("fromInstallation", fromInstallation);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                        break;
                }
                break;
            // Input 1 receives the chosen shutter type, either shutter_NO or shutter_NC.
            case whatIsTheShutterType:
                setInputType(1, availableShutterTypes.get(index));

                if (connectedPool.getGateway() != null) {
                    currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule));
                    updateUI();
                }
                else {

                    // S'il y a un remplacement en cours, c'est la configuration du nouvel appareil qui est envoyée
                    if (deviceToReplace != null) {
                        // Ends the replacement flow the same way as after the other questions.
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        finish();
                    }
                    else if (fromInstallation) {

                        if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                            BleManager.getInstance().endConnection();

                            currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT));
                            updateUI();
                        }
                        else {
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the step that follows the device read or the pump choice. With more than one output
     * (getNbOut of 2 or 3, for example), output 1 is asked about. With one output, the flow skips
     * to the sensor question when there are inputs, then to the proximity step, then to finishing.
     */
    private void configureFirstAuxiliary() {

        if (device.manufacturerData.getNbOut() > 1) {

            // Distribution boards other than thirtySixUVS2BM get output 1 preset to lighting
            // without a question, then continue with output 2.
            if (device.metadata.isDistributionBoard() && device.metadata.getBoardKind() != MetaData.BoardKind.thirtySixUVS2BM) {
                setProgramType(1, PoolProgramming.PoolProgram.PoolProgramType.lighting);
                configureSecondAuxiliary();
            }
            else {
                currentStep = new SetupStep(SetupStep.Type.auxiliaryType1, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX 1"));
            }

            // updateUI runs after either branch; in the preset branch, configureSecondAuxiliary
            // has already chosen the step.
            updateUI();
        }
        else if (device.manufacturerData.getNbIn() > 0) {
            currentStep = new SetupStep(SetupStep.Type.whatIsTheTemperatureSensorType, getString(R.string.whatIsTheTemperatureSensorType));
            updateUI();
        }
        else if (connectedPool.getGateway() != null && device.isLoRaChild()) {
            currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule));
            updateUI();
        }
        else {

            // S'il y a un remplacement en cours, c'est la configuration du nouvel appareil qui est envoyée
            if (deviceToReplace != null) {
                // No question remains for this device, so a replacement hands off right away.
                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                finish();
            }
            else if (fromInstallation) {

                if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                    BleManager.getInstance().endConnection();

                    currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT));
                    updateUI();
                }
                else {
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Same chain as configureFirstAuxiliary, one output later. A third output (getNbOut above 2)
     * gets the AUX 2 question; otherwise the inputs, the proximity step or finishing follow.
     * Reached after output 1 has been typed, named or preset.
     */
    private void configureSecondAuxiliary() {

        if (device.manufacturerData.getNbOut() > 2) {
            currentStep = new SetupStep(SetupStep.Type.auxiliaryType2, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX 2"));
            updateUI();
        }
        else if (device.manufacturerData.getNbIn() > 0) {
            currentStep = new SetupStep(SetupStep.Type.whatIsTheTemperatureSensorType, getString(R.string.whatIsTheTemperatureSensorType));
            updateUI();
        }
        else if (connectedPool.getGateway() != null && device.isLoRaChild()) {
            currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule));
            updateUI();
        }
        else {

            // S'il y a un remplacement en cours, c'est la configuration du nouvel appareil qui est envoyée
            if (deviceToReplace != null) {
                // Hands off a replacement once no output or input questions remain.
                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                finish();
            }
            else if (fromInstallation) {

                if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                    BleManager.getInstance().endConnection();

                    currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT));
                    updateUI();
                }
                else {
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Shows a dialog asking for a name for output i, which is 1 or 2, after it was set to
     * genericPoolAuxiliary. OK stores the text in the working copy and resumes the flow. Cancel
     * only hides the keyboard and leaves the step unchanged, so another type can be picked.
     */
    private void askNameForOutput(final int i) {

        // Inflated against a throwaway LinearLayout with attachToRoot false, so layout params are
        // resolved without attaching the view to anything.
        View view = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText nomEditText = (EditText)view.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);  // TODO Must be focus request

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.name);
        alertDialog.setMessage(R.string.enterThisAuxiliaryName);

        nomEditText.setText("");
        nomEditText.setSelection(nomEditText.length());

        alertDialog.setView(view);
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) { InputMethodManager imm = (InputMethodManager)StepByStepControllerSetupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The text is stored as typed, and an empty name is accepted.
                String name = nomEditText.getText().toString();
                localDeviceCacheCopy.poolProgramming.mPrograms[i].mName = name;

                // After output 1, the second output question follows. After output 2, the same
                // sensor, proximity and finishing chain as in handleAnswerClick runs.
                if (i == 1) {
                    configureSecondAuxiliary();
                }
                else {
                    if (device.manufacturerData.getNbIn() > 0) {
                        currentStep = new SetupStep(SetupStep.Type.whatIsTheTemperatureSensorType, getString(R.string.whatIsTheTemperatureSensorType));
                        updateUI();
                    }
                    else if (connectedPool.getGateway() != null && device.isLoRaChild()) {
                        currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule));
                        updateUI();
                    }
                    else {

                        // S'il y a un remplacement en cours, c'est la configuration du nouvel appareil qui est envoyée
                        if (deviceToReplace != null) {
                            // A replacement ends here when the named output was the last question.
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        }
                        else if (fromInstallation) {

                            if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                                BleManager.getInstance().endConnection();

                                currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT));
                                updateUI();
                            }
                            else {
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                }

                // The keyboard is hidden after the next step has been chosen, including when
                // StartSetupActivity has just been started.
                InputMethodManager imm = (InputMethodManager)StepByStepControllerSetupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        // show() returns the dialog, and its buttons exist only once it is shown, so the styling
        // below must come after this call.
        AlertDialog dialog = alertDialog.show();
        if (dialog.getWindow() != null) {
            // Asks for the soft keyboard to stay visible while the name dialog is open.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Copies the preset's speedSequence into program 0. A preset without a usable value falls back
     * to the device default: {"name":"X","speedSequence":3} gives 3, while {"name":"X"} gives
     * pumpDefaultSpeedSequence().
     */
    private void setPumpType(JSONObject obj) {
        localDeviceCacheCopy.poolProgramming.mPrograms[0].speedSequence = obj.optInt("speedSequence", localDeviceCacheCopy.pumpDefaultSpeedSequence());
    }

    /**
     * Sets output i's program type in the working copy and applies the defaults tied to that type,
     * then recomputes the micro filtering values for the whole programming.
     */
    private void setProgramType(int i, PoolProgramming.PoolProgram.PoolProgramType type) {
        localDeviceCacheCopy.poolProgramming.mPrograms[i].programType = type;

        // Types that force filtering get auxiliarySpeed 1 when the device uses a variable speed
        // pump. That check reads the live device, not the copy.
        if (type.forcesFiltering()) {

            if (device.usesVariableSpeedPump()) {
                localDeviceCacheCopy.poolProgramming.mPrograms[i].auxiliarySpeed = 1;
            }
        }

        // undefined calls doReset after the type was assigned, so doReset decides what remains of
        // the program.
        if (type == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
            localDeviceCacheCopy.poolProgramming.mPrograms[i].doReset();
        }
        else if (type == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
            // Cyclic durations are 60 for pool treatment and 5 × 60 = 300 for lighting. Other
            // types keep whatever value the copy already had.
            localDeviceCacheCopy.poolProgramming.mPrograms[i].auxiliaryCyclicDuration = 60;
        }
        else if (type == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
            localDeviceCacheCopy.poolProgramming.mPrograms[i].auxiliaryCyclicDuration = 5 * 60;
        }
        else if (type == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
            localDeviceCacheCopy.poolProgramming.mPrograms[i].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
        }

        // Runs for every type, including undefined, after the program has been changed.
        localDeviceCacheCopy.poolProgramming.setupMicroFilteringValues();
    }

    /**
     * Configures input i of the working copy for the chosen sensor. This class uses index 0 for
     * the temperature sensor and index 1 for the shutter.
     */
    private void setInputType(int i, Input.SensorType type) {
        localDeviceCacheCopy.inputsData.mInputs[i].setType(type);
        // An interval of 1 is the default for every type; thermometers raise it to 15 below.
        localDeviceCacheCopy.inputsData.mInputs[i].setInterval(1); // TODO verifier l'unité du paramétrage et adapter le cas échéant

        if (type == Input.SensorType.thermometer_PT100 || type == Input.SensorType.thermometer_PT100_external) {
            // The function pair converts a raw value and back: with x/100.0 a reading of 2550
            // becomes 25.5 °C, and x*100.0 turns 25.5 back into 2550.
            localDeviceCacheCopy.inputsData.mInputs[i].setFunction("x/100.0");
            localDeviceCacheCopy.inputsData.mInputs[i].setReverseFunction("x*100.0");
            localDeviceCacheCopy.inputsData.mInputs[i].setUnitType(Input.SensorUnit.degreeCelsius);
            localDeviceCacheCopy.inputsData.mInputs[i].setInterval(15);
        }
        else if (type == Input.SensorType.undefined) {
            // undefined calls resetAll last, after the type and interval were set.
            localDeviceCacheCopy.inputsData.mInputs[i].resetAll();

        }
    }

    /**
     * Runs on the main thread while the activity is resumed. Events for the configured device
     * drive the read and test steps, and events for the pool sensor drive the closeToLRPB upload.
     * Events for any other product are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (!isResumed || event.product == null) {
            return;
        }

        if (event.product.equals(device)) {
            switch (event.type) {
                // For the device, type 1 plays the failure sound and ends busy. During the test it
                // counts as a timeout, so Retry appears.
                case 1:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);

                    if (currentStep.type == SetupStep.Type.isTestLora) {
                        testResult = "timeout";
                    }
                    updateUI();
                    break;
                case 3:

                    // Type 3 is forwarded to onProductIdentification with the device.
                    onProductIdentification(device);
                    break;
                // Type 4 is handled by step. On the connect step it follows the read; on the test
                // step it carries the paired flag. Other steps ignore it.
                case 4:

                    switch (currentStep.type) {
                        case keepDeviceCloseToThePoolCommand:
                            showBusy(false);

                            // When an update is available, the update popup is shown, and the flow
                            // continues in the runnable passed to it. Otherwise the flow continues
                            // at once.
                            if (isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(device,
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            // Manufacturer type 73 asks for the pump type first;
                                            // every other type goes straight to the outputs.
                                            if (device.manufacturerData.getType() == 73) {
                                                currentStep = new SetupStep(SetupStep.Type.pumpTypeChoice, getString(R.string.whatIsTheTypeOfYourPump));
                                                updateUI();
                                            }
                                            else {
                                                configureFirstAuxiliary();
                                            }
                                        }
                                    }
                                );
                            }
                            else {
                                if (device.manufacturerData.getType() == 73) {
                                    currentStep = new SetupStep(SetupStep.Type.pumpTypeChoice, getString(R.string.whatIsTheTypeOfYourPump));
                                    updateUI();
                                }
                                else {
                                    configureFirstAuxiliary();
                                }
                            }
                            break;
                        case isTestLora:
                            // The paired flag in the event body selects success or timeout, each
                            // with its own sound, and ends busy before redrawing.
                            boolean paired = event.body.getBoolean("paired");
                            if (paired == true) {
                                SoundPlayer.getInstance().playSound(true);
                                testResult = "success";
                                showBusy(false);
                                updateUI();
                            }
                            else {
                                SoundPlayer.getInstance().playSound(false);
                                testResult = "timeout";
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
        else if (event.product.equals(connectedPool.getPoolSensor())) {

            // Pool sensor events follow the closeToLRPB upload: type 1 shows the network error,
            // and type 6 triggers the report below.
            switch (event.type) {
                case 1:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));

                    break;
                case 6:

                    // Reports to the server that the program data was sent. Success ends busy,
                    // pushes the working copy into the device cache and hands off to
                    // StartSetupActivity. Failure shows the network error and stays on
                    // closeToLRPB.
                    Networking.IJCReportProgramsDatasSent(connectedPool.getPoolSensor(),

                        // SendFinished
                        new Runnable() {

                            @Override
                            public void run() {
                                showBusy(false);
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                                Intent intentResult = new Intent(mThisActivity, StartSetupActivity.class);
                                intentResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intentResult.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intentResult.putExtra("fromInstallation", fromInstallation);
                                intentResult.putExtra("featureSteps", featureSteps);
                                startActivity(intentResult);
                                finish();
                            }
                        },

                        // SendFailure
                        new Runnable() {

                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        }
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lets the base class handle the event first, then applies this screen's own reaction while
     * resumed.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);

        if (!isResumed || event.product == null) {
            return;
        }

        if (event.product.equals(device)) {

            switch (event.type) {

                // A type 1 Bluetooth event for the device re-evaluates the Connect button, and
                // only while the connect step is showing.
                case 1:
                    if (currentStep.type == SetupStep.Type.keepDeviceCloseToThePoolCommand) {
                        enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                    }
                    break;
            }
        }
    }

    /**
     * Fades the view out, runs the runnable when the fade-out ends, then fades the view back in,
     * so the change happens while the view is hidden. The runnable runs from the animation
     * callback on the main thread.
     */
    public static void animatedChange(Context context, final View textView, final Runnable runnable) {

        final Animation out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation in = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
                in.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {}
                });
                textView.startAnimation(in);
            }
        });
        textView.startAnimation(out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result with request code REQUEST_BLE_DFU on keepDeviceCloseToThePoolCommand moves on,
        // straight to the auxiliary outputs and without the pump question.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_BLE_DFU) {
            switch (currentStep.type) {
                case keepDeviceCloseToThePoolCommand:
                    configureFirstAuxiliary();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * During an installation, leaving this screen also removes the pool controller from
     * connectedPool, after the base class has handled the back action. The toolbar's up button
     * takes the same path.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (connectedPool != null && fromInstallation) {
            connectedPool.removeDevice(connectedPool.getPoolController());
        }
    }

    /**
     * Getter and setter required by InstallationGuideURL; the setter does not redraw by itself.
     */
    @Override
    public String getInstallationGuideURL() {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String newString) {
        installationGuideURL = newString;
    }

    /**
     * Returns the drawable for the current step and device, or 0 when there is none, which makes
     * updateUI hide the image. Distribution boards use getDistributionBoardSetupStepImage when
     * their board kind is known; other devices pick by step and manufacturer type.
     */
    int getSetupStepImage() {
        SetupStep.Type type = currentStep.type;
        int identifier = 0;

        if (device.metadata.isDistributionBoard()) {
            // A distribution board without a known board kind keeps 0, so no image is shown.
            if (device.metadata.getBoardKind() != null) {
                identifier = getDistributionBoardSetupStepImage(device.metadata.getBoardKind());
            }
        }
        else {
            // Les types de produits sans image dédiée retombent sur l'image LRPB
            switch (type) {
                case keepDeviceCloseToThePoolCommand:
                case isCloseToModule:
                    switch (device.manufacturerData.getType()) {
                        case 21:
                            identifier = R.drawable.device_close_to_lrpc;
                            break;
                        case 73:
                        case 48:
                            identifier = R.drawable.device_close_to_lrpcvs;
                            break;
                        case 23:
                            // Type 23 devices with exactly two outputs get one picture; any other
                            // output count gets the other.
                            if (device.manufacturerData.getNbOut() == 2) {
                                identifier = R.drawable.device_close_to_blpt2;
                            }
                            else {
                                identifier = R.drawable.device_close_to_blpt1;
                            }
                            break;
                        default:
                            identifier = R.drawable.device_close_to_lrpb;
                            break;
                    }
                    break;
                // The pool sensor step uses the same picture for every device type.
                case closeToLRPB:
                    identifier = R.drawable.device_close_to_lrpb;
                    break;
                // Only types 21, 73 and 48 have their own test picture.
                case isTestLora:
                    switch (device.manufacturerData.getType()) {
                        case 21:
                            identifier = R.drawable.lrpc_lora_test;
                            break;
                        case 73:
                        case 48:
                            identifier = R.drawable.lrpcvs_lora_test;
                            break;
                        default:
                            identifier = R.drawable.device_close_to_lrpb;
                            break;
                    }
                    break;
                // Output 1 has dedicated pictures for types 21, 73, 48 and 23.
                case auxiliaryType1:
                    switch (device.manufacturerData.getType()) {
                        case 21:
                            identifier = R.drawable.lrpc_aux1;
                            break;
                        case 73:
                        case 48:
                            identifier = R.drawable.lrpcvs_aux1;
                            break;
                        case 23:
                            identifier = R.drawable.blpt2_aux;
                            break;
                        default:
                            identifier = R.drawable.device_close_to_lrpb;
                            break;
                    }
                    break;
                // Output 2 has dedicated pictures for types 21, 73 and 48; type 23 falls back.
                case auxiliaryType2:
                    switch (device.manufacturerData.getType()) {
                        case 21:
                            identifier = R.drawable.lrpc_aux2;
                            break;
                        case 73:
                        case 48:
                            identifier = R.drawable.lrpcvs_aux2;
                            break;
                        default:
                            identifier = R.drawable.device_close_to_lrpb;
                            break;
                    }
                    break;
                // The remaining steps, such as the sensor and shutter questions, have no picture
                // and leave 0.
                default:
                    break;
            }
        }

        return identifier;
    }

    /**
     * Maps board kind and step to a drawable. Some drawables are looked up by name with
     * getIdentifier, which returns 0 when no drawable of that name exists, so a missing resource
     * just hides the image. Steps and kinds not listed also give 0.
     */
    int getDistributionBoardSetupStepImage(MetaData.BoardKind kind) {
        SetupStep.Type type = currentStep.type;
        int identifier = 0;

        switch (type) {
            case keepDeviceCloseToThePoolCommand:
            case isCloseToModule:
                switch (kind) {
                    case eightUPC:
                        identifier = R.drawable.device_close_to_distribution_board_8u;
                        break;
                    case twelveUPC:
                        // Looked up by name rather than through R.drawable.
                        identifier = getResources().getIdentifier("device_close_to_distribution_board_12u", "drawable", getPackageName());
                        break;
                    case eighteenU:
                        identifier = R.drawable.device_close_to_distribution_board_18u;
                        break;
                    case eighteenUPC:
                        identifier = R.drawable.device_close_to_distribution_board_18upc;
                        break;
                    case eighteenUPCFL:
                        identifier = getResources().getIdentifier("device_close_to_distribution_board_18upcfl", "drawable", getPackageName());
                        break;
                    case thirtySixUVS2:
                        identifier = R.drawable.device_close_to_distribution_board_36u;
                        break;
                    case eightUPT2FL:
                        identifier = getResources().getIdentifier("device_close_to_distribution_board_8upt2fl", "drawable", getPackageName());
                        break;
                    case twentyFourUVS2FL:
                        identifier = getResources().getIdentifier("device_close_to_distribution_board_24uvs2fl", "drawable", getPackageName());
                        break;
                    default:
                        break;
                }
                break;
            // Among board kinds, only eightUPC and eightUPT2FL have an output 1 picture.
            case auxiliaryType1:
                switch (kind) {
                    case eightUPC:
                        identifier = R.drawable.distribution_board_8u_aux1;
                        break;
                    case eightUPT2FL:
                        identifier = getResources().getIdentifier("distribution_board_8pt2fl_aux1", "drawable", getPackageName());
                        break;
                    default:
                        break;
                }
                break;
            // Test pictures exist for every listed kind except eightUPT2FL.
            case isTestLora:
                switch (kind) {
                    case eightUPC:
                        identifier = R.drawable.distribution_board_8u_lora_test;
                        break;
                    case twelveUPC:
                        identifier = getResources().getIdentifier("distribution_board_12u_lora_test", "drawable", getPackageName());
                        break;
                    case eighteenU:
                        identifier = R.drawable.distribution_board_18u_lora_test;
                        break;
                    case eighteenUPC:
                        identifier = R.drawable.distribution_board_18upc_lora_test;
                        break;
                    case eighteenUPCFL:
                        identifier = getResources().getIdentifier("distribution_board_18upcfl_lora_test", "drawable", getPackageName());
                        break;
                    case thirtySixUVS2:
                        identifier = R.drawable.distribution_board_36u_lora_test;
                        break;
                    case twentyFourUVS2FL:
                        identifier = getResources().getIdentifier("distribution_board_24uvs2fl_lora_test", "drawable", getPackageName());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return identifier;
    }

    /**
     * Pairs a step type with a title that was formatted when the step was created, so the title
     * already contains the device name. A new instance is made for each transition, which is what
     * AnswersSection relies on.
     */
    static class SetupStep {

        /**
         * Question steps are answered through the list and action steps through the main button;
         * updateUI and AnswersSection decide which is which.
         */
        public enum Type {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            keepDeviceCloseToThePoolCommand,
            auxiliaryType1,
            auxiliaryType2,
            doYouHaveAShutter,
            whatIsTheTemperatureSensorType,
            whatIsTheShutterType,
            isCloseToModule,
            isTestLora,
            closeToLRPB,
            pumpTypeChoice
        }

        public Type type;
        public String title;

        SetupStep(Type type, String title) {
            this.title = title;
            this.type = type;
        }
    }

    /**
     * The single list section that shows the answer buttons for the current question. Its item
     * count and labels are recomputed from activity.currentStep on each rebind, and each button
     * reports its position to handleAnswerClick.
     */
    static class AnswersSection extends Section {

        // Sub-ViewHolder
        class AnswersViewHolder extends RecyclerView.ViewHolder {

            /**
             * The whole list item is a Button, so its text is the answer label and its click is
             * the answer.
             */
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }

        int index;
        StepByStepControllerSetupActivity activity;

        public AnswersSection(StepByStepControllerSetupActivity _activity, int _index) {
            super(R.layout.step_by_step_button_listitem);
            activity = _activity;
            index = _index;
        }

        /**
         * Steps that are not questions report 0 items, which empties the list; the yes/no
         * questions have 2.
         */
        @Override
        public int getContentItemsTotal() {
            int number = 0;

            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case doYouHaveAShutter:
                    number = 2;
                    break;
                case pumpTypeChoice:
                    number = activity.availableVariableSpeedPumpTypes.size();
                    break;
                case auxiliaryType1:
                case auxiliaryType2:
                    number = activity.availableAuxiliaryTypes.size();
                    break;
                case whatIsTheTemperatureSensorType:
                    number = activity.availableThermometerTypes.size();
                    break;
                case whatIsTheShutterType:
                    number = activity.availableShutterTypes.size();
                    break;
                default:
                    break;
            }

            return number;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new StepByStepControllerSetupActivity.AnswersSection.AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final StepByStepControllerSetupActivity.AnswersSection.AnswersViewHolder answersHolder = (StepByStepControllerSetupActivity.AnswersSection.AnswersViewHolder)holder;

            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case doYouHaveAShutter:
                    // Position 0 is yes and 1 is no, matching the indices handleAnswerClick
                    // expects.
                    switch (position) {
                        case 0:
                            answersHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            answersHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                    }
                    break;
                case pumpTypeChoice:
                    // Each preset is labelled with its "name" field, or an empty label if the
                    // field is missing.
                    answersHolder.tvTitle.setText(activity.availableVariableSpeedPumpTypes.get(position).optString("name"));
                    break;
                case auxiliaryType1:
                case auxiliaryType2:
                    // undefined is labelled with the "none" string instead of its default name.
                    if (activity.availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                        answersHolder.tvTitle.setText(activity.getString(R.string.none));
                    }
                    else {
                        answersHolder.tvTitle.setText(activity.availableAuxiliaryTypes.get(position).getDefaultName());
                    }
                    break;
                case whatIsTheTemperatureSensorType:
                    // Sensor types are labelled with the enum's toString().
                    answersHolder.tvTitle.setText(activity.availableThermometerTypes.get(position).toString());
                    break;
                case whatIsTheShutterType:
                    answersHolder.tvTitle.setText(activity.availableShutterTypes.get(position).toString());
                    break;
                default:
                    break;
            }

            // The step at bind time is captured, so a tap on a button still visible during a fade,
            // after currentStep has moved on, is ignored instead of being applied to the next
            // question at the same position.
            final SetupStep boundStep = activity.currentStep;
            answersHolder.tvTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (activity.currentStep == boundStep) {
                        activity.handleAnswerClick(position);
                    }
                }
            });
        }

        /**
         * Every item uses the same button layout.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * Holds one AnswersSection for the lifetime of the activity; update() rebinds everything, so
     * the section rereads the current step.
     */
    private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StepByStepControllerSetupActivity activity;

        public StepByStepRecyclerViewAdapter(StepByStepControllerSetupActivity _activity) {
            activity = _activity;

            addSection(String.valueOf(1), new StepByStepControllerSetupActivity.AnswersSection(activity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }
}
