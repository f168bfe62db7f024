/*
 * Drives a linear wizard held in setupSteps, with step pointing at the current entry. onCreate
 * resolves the device from its serial and builds the steps. A button click, a ProductEvent or a
 * BluetoothEvent each branches on the current step's action. A Connect click calls setupRead; the
 * type 4 answer leads to onDeviceRead, then goOnAfterConnection, which either ends the setup or
 * moves to TestLora. On TestLora, updateUI starts the pairing, and testResult records its outcome.
 * Subclasses change the Connect step through getConnectStepTitle, canConnect, onClickConnect and
 * onDeviceRead, and call goOnAfterConnection when their own work is done.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static fr.welmevio.connectedpool.activities.StepByStepWaterLevelRegulatorSetupActivity.SetupStep;
import static fr.welmevio.connectedpool.activities.StepByStepWaterLevelRegulatorSetupActivity.animatedChange;

/**
 * Step-by-step setup of a device that needs no question: Bluetooth connection and reading of the
 * device, its default configuration, then, for a LoRa device of a garden with a relay or a pool
 * with a gateway, the radio test with that relay or gateway. The installation then goes on in
 * StartSetupActivity.
 */
public class StepByStepGenericSetupActivity extends WFBLActivity {

    /**
     * Bound in onCreate; updateUI sets the title and image through animatedChange, and sets the
     * button's text, visibility and enabled state from the current step and testResult.
     */
    protected LottieAnimationView imageView;
    protected AutofitTextView titleTextView;
    protected Button button;

    /**
     * setupSteps stays null when onCreate closes the screen for lack of a device, which is why
     * onResume and updateUI test it. step is only advanced by goOnAfterConnection.
     */
    protected ArrayList<SetupStep> setupSteps;
    protected int step;
    /** "" while no radio test has answered, then "success" or "timeout". */
    protected String testResult = "";

    /**
     * deviceSerialNumber finds the device, and all three values are saved with the instance state
     * and handed to StartSetupActivity by endSetup.
     */
    protected String deviceSerialNumber;
    protected boolean fromInstallation;
    protected ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_setup);

        titleTextView = (AutofitTextView) findViewById(R.id.titleTextView);
        imageView = (LottieAnimationView) findViewById(R.id.imageView);
        button = (Button) findViewById(R.id.button);

        // Only these values survive recreation; the wizard then starts again at the connection.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        // A missing or empty serial leaves device untouched, so the null check below decides
        // whether the wizard can run.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);

        if (device == null) {
            finish();
            return;
        }

        // Connect is always first; TestLora is added only when getRadioParent finds a relay or
        // gateway now, so a device without one ends the setup right after its configuration.
        step = 0;
        setupSteps = new ArrayList<SetupStep>();
        setupSteps.add(new SetupStep(getConnectStepTitle(), 0, SetupStep.Action.Connect));
        if (getRadioParent() != null)
            setupSteps.add(new SetupStep(getString(R.string.testInProgress), 0, SetupStep.Action.TestLora));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On TestLora with an empty result the click does nothing, and updateUI hides the
                // button in that state anyway.
                switch (setupSteps.get(step).action) {
                    case Connect:
                        onClickConnect();
                        break;
                    case TestLora:
                        if (testResult.equals("success")) {
                            endSetup();
                        } else if (testResult.equals("timeout")) {
                            // The result stays "timeout" while the test runs again; the answer
                            // overwrites it.
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // The toolbar's navigation arrow goes through onBackPressed, the same path as the back
        // key.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initGUID();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("deviceSerialNumber", deviceSerialNumber);
        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));
    }

    /**
     * Skipped when onCreate has closed the screen; otherwise the refresh can start a pending radio
     * test, then ensureBleIsAvailable runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (setupSteps == null)
            return;
        updateUI();
        ensureBleIsAvailable();
    }

    /**
     * Title of the connection step.
     */
    protected String getConnectStepTitle() {
        // The two-wire power monitoring subclass replaces this title, since that device is not
        // reached over Bluetooth.
        return getString(R.string.keepYourDeviceCloseToTheX, Product.getDisplayName(device.manufacturerData.getType()));
    }

    /**
     * The relay of the garden or the gateway of the pool a LoRa device pairs with, null when there
     * is no radio test to run.
     */
    protected Product getRadioParent() {
        // Devices that are not LoRa children get no radio test. The garden relay is checked before
        // the pool gateway, so in an app that is both garden and pool based, a garden relay wins.
        // The same answer sets the steps in onCreate and addresses the pairing command.
        if (!device.isLoRaChild())
            return null;
        if (App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null)
            return connectedGarden.getRelayProduct();
        if (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)
            return connectedPool.getGateway();
        return null;
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // A screen closed in onCreate has nothing to show.
        if (setupSteps == null)
            return;

        // On TestLora the title shows the success or failure text once testResult is set; every
        // other case shows the step's own title.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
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
                imageView.cancelAnimation();
                // An id of 0 clears the view, and both steps built in onCreate use 0. Otherwise
                // the bitmap is decoded at the view's current size.
                int image = setupSteps.get(step).image;
                if (image != 0)
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), image, imageView.getWidth(), imageView.getHeight()));
                else
                    imageView.setImageDrawable(null);
            }
        });

        switch (setupSteps.get(step).action) {
            case Connect:
                button.setText(getString(R.string.connect));
                button.setVisibility(View.VISIBLE);
                // Connecting needs the device in Bluetooth range; Bluetooth events re-evaluate it.
                enableView(button, canConnect());
                break;
            case TestLora:
                // Next leads to endSetup and Retry reruns the pairing; the button is hidden while
                // the test is pending so the test cannot be started twice by hand.
                if (testResult.equals("success")) {
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                    enableView(button, true);
                } else if (testResult.equals("timeout")) {
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                    enableView(button, true);
                } else {
                    button.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // Reaching the radio test with no result starts it.
        if (setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    /**
     * Whether the connection step can be run now.
     */
    protected boolean canConnect() {
        // The Bluetooth flag and a known Bluetooth device are both needed; the two-wire subclass
        // always answers true.
        return device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null;
    }

    protected void onClickConnect() {
        showBusy(true);
        // The answer comes back as a product event.
        device.setupRead();
    }

    /**
     * Runs once the device has been read: its default configuration is prepared, then the wizard
     * goes on.
     */
    protected void onDeviceRead() {
        DataManager.getInstance().getDeviceCache(device).setDefaultConfiguration();
        goOnAfterConnection();
    }

    /**
     * The radio test when there is one, otherwise the end of the setup.
     */
    protected void goOnAfterConnection() {
        // With only Connect, step + 1 is 1, equal to the size, so the setup ends at once. With
        // TestLora, step becomes 1 and updateUI starts the test because testResult is still empty.
        if (step + 1 < setupSteps.size()) {
            step++;
            updateUI();
        } else {
            endSetup();
        }
    }

    /**
     * During an installation the hub screen takes over with a fresh task; otherwise the wizard
     * just closes.
     */
    protected void endSetup() {
        if (fromInstallation) {
            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            // Clearing the task removes this wizard and the screens under it, so back from
            // StartSetupActivity cannot reenter the setup; the serial, flag and feature steps
            // carry the installation on. Without an installation only finish runs.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Asks the device to pair with its relay or gateway; the "paired" answer decides the test.
     */
    private void pairingAndLoraTest() {
        // getRadioParent is asked again here; if it now returns null, the command is sent with no
        // serial added.
        CommandeAssociation command = new CommandeAssociation();
        command.mbAssociation = true;
        Product radioParent = getRadioParent();
        if (radioParent != null)
            command.mTblAssocieDissocie.add(radioParent.manufacturerData.getSN());
        device.association(command);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event) {
        // Only events about this device count, and only while the screen is resumed.
        if (!isResumed || event.product == null || !event.product.equals(device))
            return;

        switch (event.type) {
            // Type 1 clears the busy state with the failure sound. During the radio test it is
            // also recorded as a timeout, so Retry appears; on Connect the refresh just shows the
            // button again.
            case 1:
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                if (setupSteps.get(step).action == SetupStep.Action.TestLora)
                    testResult = "timeout";
                updateUI();
                break;
            case 3:
                // Type 3 is handed to the inherited onProductIdentification.
                onProductIdentification(device);
                break;
            case 4:
                // Type 4 means what the current step expects: on Connect the read is done, on
                // TestLora it carries the pairing result.
                switch (setupSteps.get(step).action) {
                    case Connect:
                        showBusy(false);
                        // An available update is offered first; the setup goes on from its popup.
                        if (isUpdateAvailable(device)) {
                            showControllerUpdateRequiredPopup(device, new Runnable() {
                                @Override
                                public void run() {
                                    onDeviceRead();
                                }
                            });
                        } else {
                            onDeviceRead();
                        }
                        break;
                    case TestLora:
                        // A null body or a paired value of false counts as a timeout. Only a
                        // successful test outside an installation stamps the last radio
                        // communication time.
                        if (event.body != null && event.body.getBoolean("paired")) {
                            SoundPlayer.getInstance().playSound(true);
                            testResult = "success";
                            if (!fromInstallation)
                                device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                        } else {
                            SoundPlayer.getInstance().playSound(false);
                            testResult = "timeout";
                        }
                        showBusy(false);
                        updateUI();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(final BluetoothEvent event) {
        super.onBluetoothEvent(event);

        // Only type 1 Bluetooth events for this device on the Connect step change anything: they
        // recompute whether Connect can be clicked.
        if (isResumed && event.product != null && event.product.equals(device) && event.type == 1) {
            if (setupSteps.get(step).action == SetupStep.Action.Connect)
                enableView(button, canConnect());
        }
    }
}
