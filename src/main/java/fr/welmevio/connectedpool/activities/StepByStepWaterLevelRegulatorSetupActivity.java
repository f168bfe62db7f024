/*
 * Walks the user through setting up a water level regulator module, one screen step at a time,
 * over Bluetooth. The steps are kept in an ordered list of SetupStep entries, and the field step
 * points at the current one. updateUI redraws the title, image and button for that step, and the
 * single button's click handler acts according to the step's Action. Results of the Bluetooth read
 * and of the radio pairing test come back asynchronously through onProductEvent and
 * onActivityResult; these move step forward or set testResult and call updateUI again. The flow
 * ends by either returning to StartSetupActivity in a fresh task or simply finishing.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Configuration pas à pas du régulateur de niveau d'eau : connexion Bluetooth au module,
 * puis test radio LoRa avec le relais ou la passerelle s'il y en a un.
 */
public class StepByStepWaterLevelRegulatorSetupActivity extends WFBLActivity {
    /**
     * Only used as a plain image holder: updateUI cancels any running animation and sets a decoded
     * bitmap from the step's image resource.
     */
    LottieAnimationView imageView;
    private AutofitTextView titleTextView;
    private Button button;
    /**
     * Index into setupSteps; it is only incremented when the TestLora entry exists, so it stays
     * within the list (0 or 1).
     */
    int step;
    /**
     * Outcome of the radio pairing test: empty while no result is known, "success" or "timeout";
     * updateUI and the click handler branch on these exact strings.
     */
    private String testResult = "";
    /**
     * Recreated on every resume and emptied and dropped on pause, so no posted work outlives the
     * visible activity.
     */
    private Handler readHandler;

    private ArrayList<SetupStep> setupSteps;
    /**
     * True when this screen is part of the installation flow; it decides whether the end of setup
     * opens StartSetupActivity or just finishes.
     */
    private boolean fromInstallation;
    /**
     * Carried unchanged through to StartSetupActivity so the installation flow can continue with
     * the same feature list.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_setup);

        titleTextView = (AutofitTextView) findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);

        imageView.setRepeatCount( LottieDrawable.INFINITE );
        button = (Button) findViewById(R.id.button);
        step = 0;

        // Saved state wins over the launching intent, so a recreated activity keeps the values it
        // had rather than rereading extras.
        if(savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        }
        else if(getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        // The Connect step is always first; the TestLora step is appended only when there is a
        // partner to pair with (a relay in garden mode or a gateway in pool mode), so the list has
        // one or two entries.
        setupSteps = new ArrayList<SetupStep>();
        setupSteps.add(new SetupStep(
                getString(R.string.keepPhoneCloseToModule),
                0,
                SetupStep.Action.Connect));
        if ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))
            setupSteps.add(new SetupStep(
                    getString(R.string.testInProgress),
                    0,
                    SetupStep.Action.TestLora));

        // Dispatches on the current step's action. A Connect click starts the Bluetooth read; the
        // actual advance happens later in onProductEvent when the read result arrives.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (setupSteps.get(step).action) {
                    case Next :
                        step++;
                        updateUI();
                        break;
                    case Connect :
                        onClickConnect(button);
                        break;
                    case TestLora :

                        // With no result yet the click does nothing, which matches updateUI hiding
                        // the button while the test runs.
                        if (testResult.equals("success")) {
                            if (fromInstallation) {
                                Intent goStartInstallation = new Intent(mThisActivity, StartSetupActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the back stack so
                                // StartSetupActivity becomes the root and the user cannot go back
                                // into this setup.
                                goStartInstallation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                goStartInstallation.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                goStartInstallation.putExtra("fromInstallation", fromInstallation);
                                goStartInstallation.putExtra("featureSteps", featureSteps);
                                startActivity(goStartInstallation);
                                finish();
                            } else
                                finish();
                        } else if (testResult.equals("timeout")) {
                            // Retry keeps testResult at "timeout" until a new event replaces it,
                            // so the retry button stays shown while the new attempt runs behind
                            // the busy indicator.
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    case End :
                        if (fromInstallation) {
                            Intent goStartInstallation = new Intent(mThisActivity, StartSetupActivity.class);
                            goStartInstallation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            goStartInstallation.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            goStartInstallation.putExtra("fromInstallation", fromInstallation);
                            goStartInstallation.putExtra("featureSteps", featureSteps);
                            startActivity(goStartInstallation);
                            finish();
                        } else
                            finish();
                        break;
                    default:
                        break;
                }
            }
        });

        mWarningTold = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        // Toolbar navigation behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // When the pool's characteristics are not valid, pool settings are opened on top of this
        // screen first, outside the installation flow and with only the pool feature step, so they
        // are completed before setup resumes here.
        if (connectedPool != null && !connectedPool.getPoolCharacteristics().isValid()) {
            Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
            intent.putExtra("fromInstallation", false);
            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
            featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

        initGUID();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only these two values survive recreation; step and testResult restart from 0 and empty
        // in onCreate.
        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // This header text is replaced by the setup title as soon as updateUI runs from onResume.
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();

        readHandler = new Handler();
        // Redraws the current step on every resume, which also restarts the radio test if the
        // TestLora step is current and still has no result.
        updateUI();
        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        // Drops every pending callback before releasing the handler so nothing runs against a
        // paused screen.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(getString(R.string.setup));

        // The title is swapped only after the fade-out finishes, so the text change happens while
        // the view is invisible.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // On the TestLora step the title reflects the test result; any other case uses the
                // step's own title.
                if (setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("success"))
                    titleTextView.setText(getString(R.string.testSucceeded));
                else if (setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("timeout"))
                    titleTextView.setText(getString(R.string.testFailed));
                else
                    titleTextView.setText(setupSteps.get(step).title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {

                // Stops any Lottie playback and clears the old drawable before decoding the new
                // bitmap, sampled to the view's current width and height.
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);
                int dstResId = setupSteps.get(step).image;
                imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), dstResId, imageView.getWidth(), imageView.getHeight()));
            }
        });

        switch (setupSteps.get(step).action) {
            case Next :
                button.setText(getString(R.string.next));
                enableView(button, true);
                break;
            case Connect :
                button.setText(getString(R.string.next));
                // Connect can only be pressed once the device communicates over Bluetooth and a
                // Bluetooth device object is present; onBluetoothEvent re-evaluates this when the
                // link changes.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                break;
            case TestLora :

                if (testResult.equals("success")) {
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                } else if (testResult.equals("timeout")) {
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                } else {
                    // Set directly, without animation, so the in-progress text appears at once
                    // while the button is hidden during the test.
                    titleTextView.setText(R.string.testInProgress);
                    button.setVisibility(View.GONE);
                }
                break;
            case End :
                button.setText(getString(R.string.begin));
                enableView(button, true);
                break;
            default:
                break;
        }

        // Entering the TestLora step with no result starts the pairing test automatically; once an
        // event sets testResult, later redraws do not start it again.
        if (setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    public void onClickConnect(View v) {
        // The answer to setupRead is handled in onProductEvent while the Connect step is current;
        // the busy indicator stays until then.
        showBusy(true);
        device.setupRead();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event) {
        // Ignores events while paused and events about any product other than the one being set
        // up.
        if (isResumed && (event.product != null) && (event.product.equals(device))) {
            switch (event.type) {
                // A type 1 event ends the wait with the failure sound; on the TestLora step it is
                // recorded as a timeout so the retry button appears.
                case 1:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if (setupSteps.get(step).action == SetupStep.Action.TestLora)
                        testResult = "timeout";
                    updateUI();
                    break;
                case 4:
                    // A type 4 event means different things depending on the current step:
                    // completion of the read on Connect, or the pairing answer on TestLora.
                    switch (setupSteps.get(step).action) {
                        case Connect :
                            showBusy(false);

                            // When a controller update is available the popup runs the same
                            // continuation afterwards, so the default configuration and the next
                            // step still follow.
                            if(isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        // passer à l'étape suivante, qui dépend s'il y a une passerelle ConnectedPool à configurer
                                        DataManager.getInstance().getDeviceCache(device).setDefaultConfiguration();
                                        if ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)) {
                                            step++;
                                            updateUI();
                                        }
                                        else if (fromInstallation) {
                                            Intent goStartInstallation = new Intent(mThisActivity, StartSetupActivity.class);
                                            goStartInstallation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            goStartInstallation.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                            goStartInstallation.putExtra("fromInstallation", fromInstallation);
                                            goStartInstallation.putExtra("featureSteps", featureSteps);
                                            startActivity(goStartInstallation);
                                            finish();
                                        }
                                        else
                                            finish();
                                    }
                                });
                            }
                            else {
                                // passer à l'étape suivante, qui dépend s'il y a une passerelle ConnectedPool à configurer
                                DataManager.getInstance().getDeviceCache(device).setDefaultConfiguration();
                                // Advancing is only possible when a TestLora step was added, which
                                // is the same relay or gateway condition used in onCreate;
                                // otherwise setup ends here.
                                if ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)) {
                                    step++;
                                    updateUI();
                                }
                                else if (fromInstallation) {
                                    Intent goStartInstallation = new Intent(mThisActivity, StartSetupActivity.class);
                                    goStartInstallation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    goStartInstallation.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                    goStartInstallation.putExtra("fromInstallation", fromInstallation);
                                    goStartInstallation.putExtra("featureSteps", featureSteps);
                                    startActivity(goStartInstallation);
                                    finish();
                                }
                                else
                                    finish();
                            }
                            break;
                        case TestLora :
                            // The event body's "paired" flag chooses success or timeout; both
                            // paths clear the busy indicator and redraw.
                            if (event.body.getBoolean("paired")) {
                                SoundPlayer.getInstance().playSound(true);
                                testResult = "success";
                                // The last radio communication time is only stamped when this
                                // screen is used outside the installation flow.
                                if (!fromInstallation)
                                    device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                            }
                            else {
                                SoundPlayer.getInstance().playSound(false);
                                testResult = "timeout";
                            }
                            showBusy(false);
                            updateUI();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds an association command that pairs the module with the relay serial number in garden
     * mode, or else the gateway serial number in pool mode, and sends it to the device; the answer
     * arrives in onProductEvent.
     */
    private void pairingAndLoraTest() {
        CommandeAssociation command = new CommandeAssociation();
        command.mbAssociation = true;
        // Garden mode is tested first, so when both conditions hold only the relay is paired.
        if ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null))
            command.mTblAssocieDissocie.add(connectedGarden.getRelayProduct().manufacturerData.getSN());
        else if ((App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))
            command.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        device.association(command);
    }

    /**
     * One screen of the setup: title text, image resource, an optional Lottie animation id and the
     * action the button performs.
     */
    static class SetupStep {
        public enum Action {
            Next, End, Connect, TestLora
        }

        public String title;
        public int image;
        public int lottieAnimationId;
        public Action action;

        /**
         * Shorter form that stores 0 as lottieAnimationId.
         */
        SetupStep(String title, int image, Action action){
            this(title, 0, image, action);
        }
        SetupStep(String title, int lottieAnimationId, int image, Action action){
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieAnimationId;
        }
    }

    /**
     * Fades a view out, runs the runnable to change its content, then fades it back in; the two
     * animations are loaded fresh on every call, so repeated calls do not share animation state.
     */
    public static void animatedChange(final Context context, final View v, final Runnable runnable) {

        Animation anim_out = AnimationUtils.loadAnimation(context,R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(context,R.anim.fade_in);

        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                // Running the change at the end of the fade-out means the new content is only
                // visible once the fade-in starts.
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, leaving the current step unchanged.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            // After a successful return from the firmware update request, setup continues exactly
            // as after a successful Connect: move to TestLora if it exists, otherwise leave.
            case REQUEST_BLE_DFU:
                if ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)) {
                    step++;
                    updateUI();
                }
                else if (fromInstallation) {
                    Intent goStartInstallation = new Intent(mThisActivity, StartSetupActivity.class);
                    goStartInstallation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    goStartInstallation.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    goStartInstallation.putExtra("fromInstallation", fromInstallation);
                    goStartInstallation.putExtra("featureSteps", featureSteps);
                    startActivity(goStartInstallation);
                    finish();
                }
                else
                    finish();
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(final BluetoothEvent event) {
        // The superclass handles the event first; this override only refreshes the Connect button.
        super.onBluetoothEvent(event);

        if (isResumed && event.product.equals(device)) {
            switch (event.type) {
                // Only a type 1 event on the Connect step changes anything here: the button is
                // enabled exactly when Bluetooth communication and a Bluetooth device are both
                // available.
                case 1:
                    if (setupSteps.get(step).action == SetupStep.Action.Connect)
                        enableView(button, (!device.communicationData.isByBluetooth() || device.communicationData.getBluetoothDevice() == null) ? false : true);
                    break;
            }
        }
    }
}
