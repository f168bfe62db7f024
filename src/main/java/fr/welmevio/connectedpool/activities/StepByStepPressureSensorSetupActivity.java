/*
 * Drives a step-by-step wizard that calibrates one pressure-sensor input of a product and, during
 * installation or replacement, can pair it with the pool's gateway and run a radio test. One
 * current step object decides what the title, picture, answer list and main button show, and
 * updateUI redraws all of them from it. Button clicks (onCreate), answer clicks (handleAnwerClick)
 * and EventBus product events (onProductEvent) each replace the step and call updateUI. Readings
 * are stored as static, maximal and nominal pressures in the input's pool pressure alert JSON.
 * Edits to a cloned device cache are pushed into the shared cache just before setupWrite or before
 * handing off to StartSetupActivity.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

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
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The getter and setter near the end of the class satisfy InstallationGuideURL; the public
 * installationGuideURL field they wrap is read by the documentation step's button and by updateUI.
 */
public class StepByStepPressureSensorSetupActivity extends WFBLActivity
        implements InstallationGuideURL {
    /**
     * The step currently shown; transitions always build a new PressureSensorSetupStep rather than
     * editing this one, then call updateUI. AnswersSection reads it too, so the answer list
     * follows the step without its own state.
     */
    private PressureSensorSetupStep currentStep;

    private AutofitTextView titleTextView;
    /**
     * Package-private so ImageViewCompositionListener, in the same package, can set a Lottie
     * composition on it and play it.
     */
    LottieAnimationView imageView;

    private RecyclerView recyclerView;
    /**
     * Holds a single AnswersSection whose item count and labels are derived from currentStep each
     * time update() is called.
     */
    private PressureSensorSetupRecyclerViewAdapter recyclerViewAdapter;

    private Button button;

    /**
     * Resolves the device and input from saved state or intent extras, builds the first step and
     * wires the main button, whose handler holds most of the step-to-step transitions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_pool_guard_setup);

        titleTextView = (AutofitTextView) findViewById(R.id.titleTextView);
        imageView = (LottieAnimationView) findViewById(R.id.imageView);
        button = (Button) findViewById(R.id.button);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Integer.MAX_VALUE marks a pressure that has not been read yet; setPressureValues writes
        // nothing while a required value still holds this mark.
        maximalPressureValue = Integer.MAX_VALUE;
        staticPressureValue = Integer.MAX_VALUE;

        // A saved state takes precedence over the intent, so a recreated activity keeps the same
        // device, input and readings; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            // A null or empty serial skips the lookup, leaving device null so the check below ends
            // the activity.
            if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            }
            // The return is needed because every following line dereferences device.
            if (device == null) {
                finish();
                return;
            }

            // Accepts only an index inside the device's input array; with four inputs, 0 to 3
            // pass, while the default -1 used when the key is absent fails the check.
            int inputIndex = savedInstanceState.getInt("inputIndex", -1);
            if (inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {
                this.inputIndex = inputIndex;
                input = device.inputsData.mInputs[this.inputIndex];
            } else {
                finish();
            }

            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");

            // The keys are named low and high threshold but hold the static and maximal pressures;
            // the nominal pressure is not saved and restarts at 0.0 after recreation.
            staticPressureValue = savedInstanceState.getDouble("lowThresholdValue", Integer.MAX_VALUE);
            maximalPressureValue = savedInstanceState.getDouble("highThresholdValue", Integer.MAX_VALUE);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            }
            if (device == null) {
                finish();
                return;
            }

            // Same range check as the restore branch: -1 stands for a missing extra and is
            // rejected.
            int inputIndex = getIntent().getIntExtra("inputIndex", -1);
            if (inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {
                this.inputIndex = inputIndex;
                input = device.inputsData.mInputs[this.inputIndex];
            } else {
                finish();
            }

            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        // The wizard edits a clone of the shared device cache, so changes such as setInputDefault
        // stay local until one of the copyFieldsTo calls pushes them back.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

        // Must run after the clone above, since it writes into localDeviceCacheCopy.
        setInputDefault();

        // Fetches the installation guide URL asynchronously; on success the UI is redrawn only
        // when the documentation step is on screen, because only that step's button depends on the
        // URL. No failure callback is given.
        Networking.getInstallationGuideURL(mThisActivity, device, new Runnable() {
            @Override
            public void run() {
                if (currentStep.type == PressureSensorSetupStep.Type.powerOffAndConnectTheEquipment) {
                    updateUI();
                }
            }
        }, null);

        // During installation the wizard first asks whether the sensor is plugged in; otherwise it
        // starts directly at the reference-pressure explanation.
        if (fromInstallation) {
            currentStep = new PressureSensorSetupStep(
                    PressureSensorSetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectThePressureSensorToYourLRPR),
                    R.drawable.did_you_plug_your_pressure_sensor_in);
        } else {
            currentStep = new PressureSensorSetupStep(
                    PressureSensorSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue),
                    R.drawable.determine_the_reference_pressure);
        }

        // The adapter is created after currentStep is set, since its section reads the step to
        // count and label answers.
        recyclerViewAdapter = new PressureSensorSetupRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);

        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(mThisActivity);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Dispatches on the current step; steps answered through the list (isEquipmentConnected,
        // isYourFilterClean, filterTypeSelection) hide the button, and steps not listed here do
        // nothing when it is pressed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (currentStep.type) {
                    case powerOffAndConnectTheEquipment: {
                        // With no URL the press is ignored; updateUI also hides the button in that
                        // case.
                        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
                            startActivity(intent);
                        }
                        break;
                    }
                    case keepDeviceCloseToThePressureAnalyzer: {
                        // Starts the Bluetooth setup read; the next step is chosen later in
                        // onProductEvent when the device answers.
                        onClickConnect(button);
                        break;
                    }
                    case pressureReferenceValueStart: {
                        // The five named cartridge types skip the filter-cleanliness question and
                        // go straight to connecting to the device; every other type is asked
                        // whether its filter is clean.
                        switch (connectedPool.getFilteringType()) {
                            case CartridgeFcs:
                            case CartridgeFcsEcoR:
                            case CartridgeEscawat:
                            case CartridgeEscatop:
                            case CartridgeEscaform: {
                                currentStep = new PressureSensorSetupStep(
                                        PressureSensorSetupStep.Type.keepDeviceCloseToThePressureAnalyzer, getString(R.string.keepYourDeviceCloseToThePressureAnalyzer),
                                        R.drawable.device_close_to_lrpr);
                                updateUI();
                                break;
                            }
                            default: {
                                currentStep = new PressureSensorSetupStep(
                                        PressureSensorSetupStep.Type.isYourFilterClean, getString(R.string.isYourFilterClean),
                                        R.drawable.is_your_filter_clean);
                                updateUI();
                                break;
                            }
                        }
                        break;
                    }
                    // After the backwash the flow joins the connection step, just as a "yes" to
                    // the clean-filter question does.
                    case cleanYourFilter: {
                        currentStep = new PressureSensorSetupStep(
                                PressureSensorSetupStep.Type.keepDeviceCloseToThePressureAnalyzer, getString(R.string.keepYourDeviceCloseToThePressureAnalyzer),
                                R.drawable.device_close_to_lrpr);
                        updateUI();
                        break;
                    }
                    case stopFiltering: {
                        // Escawat, Escatop and Escaform cartridges go straight to the single
                        // static reading with filtering-only mode; other types first check the
                        // suction valve.
                        switch (connectedPool.getFilteringType()) {
                            case CartridgeEscawat:
                            case CartridgeEscatop:
                            case CartridgeEscaform: {
                                currentStep = new PressureSensorSetupStep(
                                        PressureSensorSetupStep.Type.lowValueReading, getString(R.string.activateTheFilteringOnlyMode),
                                        R.drawable.turn_filtering_on);
                                updateUI();
                                break;
                            }
                            default: {
                                currentStep = new PressureSensorSetupStep(
                                        PressureSensorSetupStep.Type.openSuctionValve, getString(R.string.checkThatTheSuctionValveIsOpened),
                                        R.drawable.check_if_your_suction_valve_is_open);
                                updateUI();
                                break;
                            }
                        }
                        break;
                    }
                    // Leads to the static (low) reading, with the instruction to open the
                    // discharge valve.
                    case openSuctionValve: {
                        currentStep = new PressureSensorSetupStep(
                                PressureSensorSetupStep.Type.lowValueReading, getString(R.string.openTheDischargeValve),
                                R.drawable.open_discharge_valve);
                        updateUI();
                        break;
                    }
                    // All three reading steps start the same read; which pressure the result fills
                    // is decided in onProductEvent from currentStep.type.
                    case lowValueReading:
                    case highValueReading:
                    case fluctuationValueReading: {
                        readInputValue();
                        break;
                    }
                    // After the static reading and restarting filtering, the next reading is the
                    // maximal one with the discharge valve closed.
                    case putYourFilteringSystemBackIntoOperation: {
                        currentStep = new PressureSensorSetupStep(
                                PressureSensorSetupStep.Type.highValueReading, getString(R.string.closeTheDischargeValve),
                                R.drawable.close_the_discharge_valve);
                        updateUI();
                        break;
                    }
                    // Moving to isTestLora lets updateUI start pairing by itself, because
                    // testResult is still "" on first entry.
                    case isCloseToModule: {
                        currentStep = new PressureSensorSetupStep(
                                PressureSensorSetupStep.Type.isTestLora, getString(R.string.testInProgress),
                                R.drawable.lrpr_lora_test);
                        updateUI();
                        break;
                    }
                    // On "success" the button leads to the congratulations step; on "timeout" it
                    // retries the pairing; while testResult is "" the button is hidden and a press
                    // cannot reach here.
                    case isTestLora: {
                        if (testResult.equals("success")) {
                            currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.congratulationsTestSucceeded,
                                    getString(R.string.testSucceeded), R.drawable.congratulations);
                            updateUI();
                        } else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    }
                    case openTheDischargeValve: {
                        // Installation or replacement with a gateway goes on to the radio test;
                        // every other case ends the wizard by opening StartSetupActivity.
                        if (fromInstallation || deviceToReplace != null) {
                            if (connectedPool.getGateway() != null) {
                                currentStep = new PressureSensorSetupStep(
                                        PressureSensorSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
                                updateUI();
                            } else {
                                // 1: ouvrir Setup procedure. (ie: activity StartSetupActivity)
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            // 1: ouvrir Setup procedure. (ie: activity StartSetupActivity)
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
                    }
                    // Final step after a successful radio test: same cache push and hand-off to
                    // StartSetupActivity.
                    case congratulationsTestSucceeded: {
                        // 1: ouvrir Setup procedure. (ie: activity StartSetupActivity)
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
                }
            }
        });

        // The toolbar's navigation arrow is routed to onBackPressed so it gets the same device
        // removal as the system Back key.
        Toolbar toolbar = findViewById(R.id.toolbar);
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
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sets the header to the calibration title; updateUI switches it to the setup title when
        // fromInstallation is true.
        initGUID();

        numberOfReadings = 0;
        consecutiveValues = new ArrayList<>();
    }

    /**
     * Shows the progress popup at once, while the read itself starts only after the five-second
     * delay in scheduleInputRead.
     */
    private void readInputValue() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        scheduleInputRead();
    }

    /**
     * True from scheduling until the delayed read runs; onPause drops the pending callback, so
     * onResume uses this flag to post it again.
     */
    private boolean inputReadPending;

    /**
     * After 5000 ms, reads the sensor directly when Bluetooth is connected and the step is not
     * lowValueReading; otherwise it asks the device to start pre-feeding, and the reply event
     * later triggers the read. The static reading therefore always goes through the pre-feed path.
     */
    private void scheduleInputRead() {
        inputReadPending = true;
        readHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared first so a read that has already fired is not posted again by a later
                // onResume.
                inputReadPending = false;
                if (BleManager.getInstance().isConnected()
                        && currentStep.type != PressureSensorSetupStep.Type.lowValueReading) {
                    // readHandler is null between onPause and onResume; in that window the direct
                    // read is skipped.
                    if (readHandler != null) {
                        readHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                device.readSensorValue(inputIndex);
                            }
                        });
                    }
                } else {
                    device.sensorPreFeed(inputIndex, true);
                }
            }
        }, 5000);
    }

    /**
     * Saves what onCreate needs to rebuild the same device, input and readings; the current step
     * is not saved, so a recreated activity restarts at its first step.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putInt("inputIndex", inputIndex);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
        outState.putDouble("lowThresholdValue", staticPressureValue);
        outState.putDouble("highThresholdValue", maximalPressureValue);
    }

    //*****************************************************************************
    //region >>>>> Overrides
    //*****************************************************************************

    //*****************************************************************************
    // WFBLActivity
    //*****************************************************************************

    @Override
    protected void initGUID() {
        // Looks the header view up again because initGUID can be called on its own, not only after
        // onCreate has found the view.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibration));
    }

    /**
     * Lives only between onResume and onPause; every use checks for null because events and
     * delayed runnables can arrive outside that window.
     */
    private Handler readHandler;

    /**
     * The handler must exist before scheduleInputRead posts to it, which is why it is created
     * first here.
     */
    @Override
    public void onResume() {
        super.onResume();

        readHandler = new Handler();
        // Restores a read that onPause dropped before it fired.
        if (inputReadPending) {
            scheduleInputRead();
        }

        // Redraws from currentStep, which also restarts pairing when the step is isTestLora with
        // no result yet.
        updateUI();

        ensureBleIsAvailable();
    }

    /**
     * Drops every pending runnable, including reads posted after a pre-feed delay; only reads
     * scheduled by scheduleInputRead are restored on resume, through inputReadPending.
     */
    @Override
    protected void onPause() {
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();
    }

    @Override
    protected void updateUI() {
        // Each visible part fades out, changes and fades back in through animatedChange, so the
        // text, picture and list change only once their fade-out ends.
        super.updateUI();

        // The header shows the setup title during installation and the calibration title
        // otherwise.
        if (fromInstallation) {
            mEnteteTextView.setText(getString((R.string.setup)));
        }

        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // On the test step the title reports the result instead of the step's own text
                // once testResult is "success" or "timeout".
                if (currentStep.type == PressureSensorSetupStep.Type.isTestLora && testResult.equals("success")) {
                    titleTextView.setText(getString(R.string.testSucceeded));
                } else if (currentStep.type == PressureSensorSetupStep.Type.isTestLora && testResult.equals("timeout")) {
                    titleTextView.setText(getString(R.string.testFailed));
                } else {
                    titleTextView.setText(currentStep.title);
                }
            }
        });

        // The filter type step has no picture (its step is built with image 0), so the view is
        // hidden and the answer list takes the space.
        if (currentStep.type == PressureSensorSetupStep.Type.filterTypeSelection) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // Stops any Lottie animation and clears the old drawable before the bitmap is set,
                // so a running composition does not keep drawing over it.
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);
                // Decodes the step's drawable at the view's current size to keep the bitmap no
                // larger than needed.
                imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(),
                        currentStep.image, imageView.getWidth(), imageView.getHeight()));
            }
        });

        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });

        // Chooses the button's visibility, enabled state and label for the step; the reasons
        // behind each choice sit with the matching click case in onCreate.
        switch (currentStep.type) {
            case powerOffAndConnectTheEquipment: {
                button.setText(getString(R.string.documentation));
                if (installationGuideURL == null || installationGuideURL.isEmpty()) {
                    enableView(button, false);
                    button.setVisibility(View.GONE);
                } else {
                    enableView(button, true);
                    button.setVisibility(View.VISIBLE);
                }
                break;
            }
            case keepDeviceCloseToThePressureAnalyzer: {
                button.setVisibility(View.VISIBLE);
                // Connecting is possible only when the device is reachable over Bluetooth;
                // onBluetoothEvent reevaluates this while the step is shown.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setText(R.string.connect);
                break;
            }
            case lowValueReading:
            case highValueReading: {
                button.setVisibility(View.VISIBLE);
                // The reading steps need the same Bluetooth availability, since the read goes
                // through the device.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setText(R.string.next);
                break;
            }
            // While testResult is still "", the button stays hidden until pairing reports success
            // or timeout.
            case isTestLora: {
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
            }
            // These steps are answered through the list, so the main button is hidden and
            // disabled.
            case isEquipmentConnected:
            case isYourFilterClean:
            case filterTypeSelection: {
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            }
            // Every other step just moves forward with a Next label.
            default: {
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(getString(R.string.next));
                break;
            }
        }

        // Starts pairing automatically whenever the test step is shown with no result yet; once a
        // result is set, a retry goes through the button instead.
        if (currentStep.type == PressureSensorSetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    /**
     * Shows the busy state and asks the device for its setup; the replies arrive in
     * onProductEvent, which pushes the local cache and calls setupWrite.
     */
    public void onClickConnect(View view) {
        showBusy(true);
        device.setupRead();
    }

    public void onClickCalibrate(View view) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));
        device.sensorPreFeed(inputIndex, true);
    }

    /**
     * Pre-feeds the fixed input index 3 rather than inputIndex.
     */
    public void onClickReadPressure(View view) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        device.sensorPreFeed(3, true);
    }

    /**
     * Asks the device to associate with the pool's gateway by serial number; the result arrives in
     * onProductEvent. This needs a gateway: isTestLora is entered only from isCloseToModule, which
     * is created only when getGateway() is not null.
     */
    private void pairingAndLoraTest() {
        CommandeAssociation commande = new CommandeAssociation();

        commande.mbAssociation = true;
        commande.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        device.association(commande);
    }

    /**
     * Receives the tapped position from AnswersSection; for the yes/no steps position 0 is "yes"
     * and 1 is "no", matching the labels bound in onBindItemViewHolder.
     */
    public void handleAnwerClick(int answerIndex) {
        switch (currentStep.type) {
            // "Yes" goes on to the reference-pressure explanation; "no" shows the instruction to
            // connect the sensor, with the documentation button.
            case isEquipmentConnected: {
                switch (answerIndex) {
                    case 0: {
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.pressureReferenceValueStart,
                                getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValue),
                                R.drawable.determine_the_reference_pressure);
                        updateUI();
                        break;
                    }
                    case 1: {
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.powerOffAndConnectTheEquipment,
                                getString(R.string.youCanNowTurnOnYourFiltration), R.drawable.lrpr_turn_off_your_setup);
                        updateUI();
                        break;
                    }
                }

                break;
            }
            // A clean filter goes straight to connecting; a dirty one first asks for a backwash.
            case isYourFilterClean: {
                switch (answerIndex) {
                    case 0: {
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.keepDeviceCloseToThePressureAnalyzer,
                                getString(R.string.keepYourDeviceCloseToThePressureAnalyzer), R.drawable.device_close_to_lrpr);
                        updateUI();
                        break;
                    }
                    case 1: {
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.cleanYourFilter,
                                getString(R.string.performAFilterBackwashThenPressNext), R.drawable.perform_backwash);
                        updateUI();
                        break;
                    }
                }
                break;
            }
            // The answer index selects from availableFilteringTypes, whose length is also the item
            // count, so it stays in range. The change is made on a clone and copied into
            // connectedPool only after the server accepts it.
            case filterTypeSelection: {
                showBusy(true);
                final ConnectedPool localPoolCache = connectedPool.clone();
                localPoolCache.setFilteringType(availableFilteringTypes[answerIndex]);
                Networking.updateConnectedPool(localPoolCache, new Runnable() {
                    @Override
                    public void run() {
                        // Only the successful update reaches connectedPool, so a failure leaves
                        // the pool's filtering type unchanged.
                        localPoolCache.copyFieldsTo(connectedPool);
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
                            public void run() {
                                // FCS and FCS EcoR skip the stop-filtering step, the same split
                                // the Bluetooth connection branch of onProductEvent makes.
                                switch (connectedPool.getFilteringType()) {
                                    case CartridgeFcs:
                                    case CartridgeFcsEcoR: {
                                        currentStep = new PressureSensorSetupStep(
                                                PressureSensorSetupStep.Type.lowValueReading, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                                                R.drawable.turn_filtering_off);
                                        updateUI();
                                        break;
                                    }
                                    default: {
                                        currentStep = new PressureSensorSetupStep(
                                                PressureSensorSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                                                R.drawable.turn_filtering_off);
                                        updateUI();
                                        break;
                                    }
                                }
                            }
                        });
                    }
                }, new Runnable() {
                    // On failure the step stays filterTypeSelection, so the user can pick again
                    // once the network is back.
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        showBusy(false);
                        updateUI();
                    }
                });
                break;
            }
        }
    }

    //endregion

    //*****************************************************************************
    // private
    //*****************************************************************************

    private String deviceSerialNumber;
    /**
     * The product being calibrated; onProductEvent and onBluetoothEvent ignore events for any
     * other product.
     */
    public Product device;
    private Input input;
    /**
     * Boxed Boolean, unboxed when saved with putBoolean, as an intent extra, and in every
     * condition that reads it.
     */
    private Boolean fromInstallation = false;
    private int inputIndex;

    /**
     * Clone of the shared device cache that holds the wizard's edits until they are pushed with
     * copyFieldsTo.
     */
    private Product localDeviceCacheCopy;
    /**
     * The order here is the order shown in the filter type list, and answer positions map back
     * into this array.
     */
    private ConnectedPool.FilteringType[] availableFilteringTypes = new ConnectedPool.FilteringType[]{
            ConnectedPool.FilteringType.CartridgeFcs, ConnectedPool.FilteringType.CartridgeFcsEcoR,
            ConnectedPool.FilteringType.CartridgeEscawat, ConnectedPool.FilteringType.CartridgeEscatop,
            ConnectedPool.FilteringType.CartridgeEscaform, ConnectedPool.FilteringType.CartridgeOther,
            ConnectedPool.FilteringType.Sand, ConnectedPool.FilteringType.Other};
    /**
     * "" until the radio test answers, then "success" or "timeout"; updateUI and the button
     * handler branch on these exact strings.
     */
    private String testResult = "";

    /**
     * Passed through unchanged to StartSetupActivity and kept across recreation.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    private CurvesView curvesView;

    private int numberOfReadings;
    private ArrayList<Integer> consecutiveValues;

    /**
     * Static, maximal and nominal filter pressures, filled by the low, high and fluctuation
     * readings in onProductEvent.
     */
    private double staticPressureValue;
    private double maximalPressureValue;
    private double nominalPressureValue;

    /**
     * Configures input 0 of the local copy, not inputIndex, as a pressure sensor in bar with
     * interval 1. The function maps a raw 1000 to (1.5 × 1000 − 500) / 1000 = 1.0 bar, and the
     * reverse function maps 1.0 back to (1.0 × 1000 + 500) / 1.5 = 1000.
     */
    private void setInputDefault() {
        localDeviceCacheCopy.inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
        localDeviceCacheCopy.inputsData.mInputs[0].setInterval(1);
        localDeviceCacheCopy.inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
        localDeviceCacheCopy.inputsData.mInputs[0].setFunction("(1.5*x-500.0)/1000.0");
        localDeviceCacheCopy.inputsData.mInputs[0].setReverseFunction("(x*1000.0+500.0)/1.5");
    }

    /**
     * Ignores events while paused and events for other products; event types are handled as
     * follows: type 1 marks a failed test, type 3 triggers identification, type 6 in the
     * connection step picks the next step, and type 4 carries the setup, reading and pairing
     * results depending on the current step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event) {
        if (!isResumed)
            return;

        if (event.product != null && event.product.equals(device)) {
            switch (event.type) {
                // Plays the failure sound and clears the busy state; on the test step this sets
                // testResult to "timeout", so the button offers a retry.
                case 1: {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if (currentStep.type == PressureSensorSetupStep.Type.isTestLora) {
                        testResult = "timeout";
                    }
                    updateUI();
                }
                break;
                case 6: {
                    switch (currentStep.type) {
                        case keepDeviceCloseToThePressureAnalyzer:
                            showBusy(false);
                            // The shared cache, which received the local copy before setupWrite,
                            // is copied into device so it reflects what was written.
                            DataManager.getInstance().getDeviceCache(device).copyFieldsTo(device);
                            switch (connectedPool.getFilteringType()) {
                                // A filter of no type yet, or a cartridge of unknown make, is
                                // asked for first: the readings depend on the cartridge's make.
                                case Undefined:
                                case Cartridge:
                                    currentStep = new PressureSensorSetupStep(
                                            PressureSensorSetupStep.Type.filterTypeSelection, getString(R.string.filtering), 0);
                                    updateUI();
                                    break;
                                // FCS cartridges skip stop-filtering and go straight to the single
                                // static reading.
                                case CartridgeFcs:
                                case CartridgeFcsEcoR:
                                    currentStep = new PressureSensorSetupStep(
                                            PressureSensorSetupStep.Type.lowValueReading, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                                            R.drawable.turn_filtering_off);
                                    updateUI();
                                    break;
                                // Every other known type, cartridge or not, first asks the user to
                                // stop filtering.
                                default:
                                    currentStep = new PressureSensorSetupStep(
                                            PressureSensorSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess),
                                            R.drawable.turn_filtering_off);
                                    updateUI();
                                    break;
                            }
                            break;
                    }
                }
                break;
                case 3: {
                    // Passed to the base activity's identification handling.
                    onProductIdentification(device);
                }
                break;
                case 4: {
                    switch (currentStep.type) {
                        case keepDeviceCloseToThePressureAnalyzer: {
                            // When an update is available the write waits for the update popup's
                            // callback; onActivityResult handles the same write after a successful
                            // BLE DFU return.
                            if (isUpdateAvailable(device)) {
                                showBusy(false);
                                showControllerUpdateRequiredPopup(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                        device.setupWrite();
                                    }
                                });
                            } else {
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                device.setupWrite();
                            }
                            break;
                        }
                        case lowValueReading:
                        case highValueReading:
                        case fluctuationValueReading: {
                            // A body with "sensorPreFeedStarted" answers a pre-feed request; a
                            // body without it carries a sensor reading. True means pre-feed has
                            // started, so the read is posted after sensorPreFeedDelay seconds (a
                            // delay of 3 gives 3000 ms), and only while readHandler exists.
                            if (event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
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
                                    // A false flag answers the sensorPreFeed(..., false) call made
                                    // after the last reading, so the values are saved and the
                                    // calibration ends.
                                    SoundPlayer.getInstance().playSound(true);

                                    showBusy(false);
                                    setPressureValues();
                                    switch (connectedPool.getFilteringType()) {
                                        case CartridgeFcs:
                                        case CartridgeFcsEcoR:
                                        case CartridgeEscawat:
                                        case CartridgeEscatop:
                                        case CartridgeEscaform:
                                            // The same ending as the Next button on
                                            // openTheDischargeValve: installation or replacement
                                            // with a gateway goes to the radio test, otherwise the
                                            // wizard hands off to StartSetupActivity.
                                            if (fromInstallation || deviceToReplace != null) {
                                                if (connectedPool.getGateway() != null) {
                                                    currentStep = new PressureSensorSetupStep(
                                                            PressureSensorSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
                                                    updateUI();
                                                } else {
                                                    // 1: ouvrir Setup procedure. (ie: activity StartSetupActivity)
                                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                    intent.putExtra("fromInstallation", fromInstallation);
                                                    intent.putExtra("featureSteps", featureSteps);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            } else {
                                                // 1: ouvrir Setup procedure. (ie: activity StartSetupActivity)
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
                                            // Same ending for the other filtering types.
                                            if (fromInstallation || deviceToReplace != null) {
                                                if (connectedPool.getGateway() != null) {
                                                    currentStep = new PressureSensorSetupStep(
                                                            PressureSensorSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
                                                    updateUI();
                                                } else {
                                                    // 1: ouvrir Setup procedure. (ie: activity StartSetupActivity)
                                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                    intent.putExtra("fromInstallation", fromInstallation);
                                                    intent.putExtra("featureSteps", featureSteps);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            } else {
                                                // 1: ouvrir Setup procedure. (ie: activity StartSetupActivity)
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
                                    }
                                }
                            } else {
                                // Integer.MAX_VALUE as the raw value means no reading came back;
                                // the connection is then closed and the unplugged-probe popup is
                                // shown.
                                int readValue = device.inputsData.mInputs[inputIndex].getCurrentRawValue();
                                Log.e("Value read (raw)", String.valueOf(readValue));
                                if (readValue != Integer.MAX_VALUE) {
                                    double convertedValue = device.inputsData.mInputs[inputIndex].getCalculatedValue(readValue);
                                    Log.e("Value read (calculated)", String.valueOf(convertedValue));
                                    switch (currentStep.type) {
                                        // The five named cartridge types need only the static
                                        // pressure, so pre-feed is switched off, and its reply
                                        // ends the calibration. Other types go on to restart
                                        // filtering and take the maximal reading.
                                        case lowValueReading: {
                                            staticPressureValue = convertedValue;
                                            switch (connectedPool.getFilteringType()) {
                                                case CartridgeFcs:
                                                case CartridgeFcsEcoR:
                                                case CartridgeEscawat:
                                                case CartridgeEscatop:
                                                case CartridgeEscaform:
                                                    device.sensorPreFeed(inputIndex, false);
                                                    break;
                                                default:
                                                    showBusy(false);
                                                    currentStep = new PressureSensorSetupStep(
                                                            PressureSensorSetupStep.Type.putYourFilteringSystemBackIntoOperation, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation),
                                                            R.drawable.turn_filtering_on);
                                                    updateUI();
                                                    break;
                                            }
                                            break;
                                        }
                                        // Second reading for non-cartridge types, then the
                                        // discharge valve is opened again for the nominal reading.
                                        case highValueReading: {
                                            maximalPressureValue = convertedValue;
                                            showBusy(false);
                                            currentStep = new PressureSensorSetupStep(
                                                    PressureSensorSetupStep.Type.fluctuationValueReading, getString(R.string.openTheDischargeValve),
                                                    R.drawable.open_discharge_valve);
                                            updateUI();
                                            break;
                                        }
                                        // Last reading: switching pre-feed off leads to the reply
                                        // that saves the values and ends the calibration.
                                        case fluctuationValueReading: {
                                            nominalPressureValue = convertedValue;
                                            device.sensorPreFeed(inputIndex, false);
                                            break;
                                        }
                                    }
                                } else {
                                    BleManager.getInstance().endConnection();
                                    showBusy(false);
                                    showProbeUnpluggedPopup();
                                }
                            }
                            break;
                        }
                        // A "paired" flag that is true means the association succeeded; anything
                        // else is treated as a timeout, which offers a retry.
                        case isTestLora: {
                            if (event.body.getBoolean("paired")) {
                                SoundPlayer.getInstance().playSound(true);

                                testResult = "success";
                                // The last radio communication time is set here only outside
                                // installation.
                                if (!fromInstallation) {
                                    device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                                }
                                showBusy(false);
                                currentStep = new PressureSensorSetupStep(
                                        PressureSensorSetupStep.Type.congratulationsTestSucceeded,
                                        getString(R.string.testSucceeded) + "\n\n" +getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.lrpr_lora_test);
                                updateUI();
                            } else {
                                SoundPlayer.getInstance().playSound(false);

                                testResult = "timeout";
                                showBusy(false);
                                updateUI();
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts from the alert JSON of the device's input, or of the replaced device's input when
     * replacing so its other keys carry over, and always writes the result into the device's
     * input. A value still at Integer.MAX_VALUE blocks the write.
     */
    private void setPressureValues() {
        JSONObject pressureValues = device.inputsData.mInputs[inputIndex].getPoolPressureAlertsVariablesJson();
        if (deviceToReplace != null)
            pressureValues = this.deviceToReplace.inputsData.mInputs[inputIndex].getPoolPressureAlertsVariablesJson();

        switch (connectedPool.getFilteringType()) {
            case CartridgeFcs:
            case CartridgeFcsEcoR:
            case CartridgeEscawat:
            case CartridgeEscatop:
            case CartridgeEscaform: {
                // Cartridges store only the static pressure and remove any maximal or nominal keys
                // copied from the starting JSON.
                if (staticPressureValue != Integer.MAX_VALUE) {
                    try {
                        pressureValues.put("staticPressure", staticPressureValue);
                        if (pressureValues.has("maximalPressure")) {
                            pressureValues.remove("maximalPressure");
                        }
                        if (pressureValues.has("nominalPressure")) {
                            pressureValues.remove("nominalPressure");
                        }
                    } catch (JSONException e) {
                    }

                    device.inputsData.mInputs[inputIndex].setPoolPressureAlertsVariablesJson(pressureValues);
                }
                break;
            }
            default: {
                // Other types need both static and maximal readings; nominal is written as read,
                // or as 0.0 if the fluctuation reading never ran.
                if (staticPressureValue != Integer.MAX_VALUE && maximalPressureValue != Integer.MAX_VALUE) {
                    try {
                        pressureValues.put("staticPressure", staticPressureValue);
                        pressureValues.put("maximalPressure", maximalPressureValue);
                        pressureValues.put("nominalPressure", nominalPressureValue);
                    } catch (JSONException e) {
                    }

                    device.inputsData.mInputs[inputIndex].setPoolPressureAlertsVariablesJson(pressureValues);
                }
                break;
            }
        }
    }

    /**
     * A modal notice that the user must acknowledge; the step is not changed, so pressing Next
     * again retries the reading.
     */
    private void showProbeUnpluggedPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);

        alert.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        alert.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));

        alert.setCancelable(false);

        alert.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alertDialog = alert.show();
        // Positive button color
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent event) {
        // The base handling runs even while paused; only the button refresh below is skipped.
        super.onBluetoothEvent(event);

        if (!isResumed)
            return;

        if (event.product.equals(device)) {
            // A type-1 Bluetooth event on the connection step reevaluates whether Connect can be
            // pressed.
            if (event.type == 1 && currentStep.type == PressureSensorSetupStep.Type.keepDeviceCloseToThePressureAnalyzer) {
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
            }
        }
    }

    /**
     * Fades the view out, runs the change only when the fade-out ends, so it happens while the
     * view is invisible, then fades it back in. Callers must expect the change to apply after the
     * animation rather than at once.
     */
    public static void animatedChange(Context context, final View view, final Runnable runnable) {
        Animation anim_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener() {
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
                view.startAnimation(anim_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful DFU return during the connection step resumes the setup write; every
        // other result is ignored.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_BLE_DFU:
                        switch (currentStep.type) {
                            case keepDeviceCloseToThePressureAnalyzer: {
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                device.setupWrite();
                                break;
                            }
                        }
                }
                break;
        }
    }

    /**
     * During installation, going back also removes the pool's pressure analyzer device, so an
     * unfinished sensor is not left attached.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (connectedPool != null && (fromInstallation )) {
            connectedPool.removeDevice(connectedPool.getPressureAnalyzer());
        }
    }

    public String getInstallationGuideURL() {
        return installationGuideURL;
    }

    public void setInstallationGuideURL(String installationGuideURL) {
        this.installationGuideURL = installationGuideURL;
    }

    public String installationGuideURL;

    /**
     * A single answers section; update() notifies the whole list so the section recounts its items
     * from the current step.
     */
    private class PressureSensorSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepPressureSensorSetupActivity activity;

        public PressureSensorSetupRecyclerViewAdapter(StepByStepPressureSensorSetupActivity activity) {
            this.activity = activity;

            // Answers section
            AnswersSection section = new AnswersSection(activity, 0);
            addSection(String.valueOf(1), section);
        }

        public void update() {
            this.notifyDataSetChanged();
        }
    }

    /**
     * One section listing the answer buttons for the current step; it keeps no answer data of its
     * own and reads everything from the activity.
     */
    static class AnswersSection extends Section {
        StepByStepPressureSensorSetupActivity activity;
        int index;

        public AnswersSection(StepByStepPressureSensorSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        /**
         * Two items (yes/no) for the question steps, one per entry of availableFilteringTypes
         * (eight) for filter selection, and none for every other step, which leaves the list
         * empty.
         */
        @Override
        public int getContentItemsTotal() {
            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case isYourFilterClean:
                    return 2;
                case filterTypeSelection:
                    return activity.availableFilteringTypes.length;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int relativePosition) {
            return 0;
        }

        /**
         * The click listener is replaced on every bind, so a recycled view always reports the
         * position it now shows.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder answersViewHolder = (AnswersViewHolder) holder;

            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case isYourFilterClean: {
                    switch (position) {
                        case 0: {
                            answersViewHolder.tvTitle.setText(R.string.yes);
                            break;
                        }
                        case 1: {
                            answersViewHolder.tvTitle.setText(R.string.no);
                            break;
                        }
                    }

                    break;
                }
                case filterTypeSelection: {
                    // Uses the filtering type constant's toString as the label.
                    answersViewHolder.tvTitle.setText(activity.availableFilteringTypes[position].toString());
                    break;
                }
            }

            answersViewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        /**
         * Holds the button of the answer list item layout; the button itself is the tap target.
         */
        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = (Button) itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * What one wizard screen shows: its type, title text, drawable resource (0 where there is no
     * picture) and a Lottie animation id that defaults to 0.
     */
    static class PressureSensorSetupStep {
        /**
         * Constant order does not drive the flow; every transition is written out in the button
         * handler, handleAnwerClick and onProductEvent.
         */
        public enum Type {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            keepDeviceCloseToThePressureAnalyzer,
            isCloseToModule,
            isTestLora,
            congratulationsTestSucceeded,
            pressureReferenceValueStart,
            isYourFilterClean,
            cleanYourFilter,
            stopFiltering,
            putYourFilteringSystemBackIntoOperation,
            lowValueReading,
            highValueReading,
            filterTypeSelection,
            openSuctionValve,
            openTheDischargeValve,
            fluctuationValueReading
        }

        public String title;
        public Type type;
        public int image;
        public int lottieAnimationId;

        /**
         * Sets lottieAnimationId to 0; the four-argument constructor below takes it explicitly.
         */
        PressureSensorSetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
            this.lottieAnimationId = 0;
        }

        PressureSensorSetupStep(Type type, String title, int image, int lottieAnimationId) {
            this.title = title;
            this.image = image;
            this.type = type;
            this.lottieAnimationId = lottieAnimationId;
        }
    }

    //*****************************************************************************
    //endregion
}
