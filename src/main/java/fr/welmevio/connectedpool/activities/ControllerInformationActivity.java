/*
 * Shows one product's details and a list of actions, and runs the device operations those actions
 * start. onCreate sets the header and the sectioned adapter, and each updateUI call makes the
 * adapter rebuild every section from the current device, pool and garden. Each option row's click
 * handler calls a private method of the activity, which either opens another screen or sends a
 * request to the device and then waits for a ProductEvent. Deletion works through a queue:
 * devicesToRemove holds the products still to go. Each one is unpaired when reachable, then
 * removed from the pool, the garden and the user account in that order, and the activity finishes
 * once the queue is empty. Replacement clones the device, unpairs a relay's children when needed
 * and opens a pairing screen limited to compatible product types.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the information of the current device and the actions available for it
 * (setup, calibration, software update, remote access, deletion...).
 */
public class ControllerInformationActivity extends WFBLActivity implements InstallationGuideURL {

    private RecyclerView recyclerView;
    private ControllerInformationRecyclerViewAdapter recyclerViewAdapter;
    private CurvesView curvesView;
    /**
     * Products waiting for deletion, handled from index 0. removeDeviceFromUser drops the head
     * after each successful server removal and handleDeviceRemoved starts the next one, so the
     * head must always be the product currently being removed.
     */
    private ArrayList<Product> devicesToRemove = new ArrayList<>();
    /**
     * Null until the background lookup started in onStart supplies a value. While it is null the
     * guide row is left out of the list, and every onStart tries the lookup again.
     */
    public String installationGuideURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_information_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Checked after the toolbar and curves are set up but before anything reads the device.
        // With no device the screen closes at once, and the return keeps the header and adapter
        // code from dereferencing null.
        if(device == null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        // The order of tests matters. Relay wins over everything, and a product that is both pool
        // sensor and pool programming must hit the combined branch before either single test would
        // claim it. The listed manufacturer types and any unmatched product fall back to the
        // device's own name.
        if(device.isRelayProduct())
            mEnteteTextView.setText(getString(R.string.myRelay));
        else if (device.isPoolSensorProduct() && device.isPoolProgrammingProduct()) {
            mEnteteTextView.setText(getString(R.string.myLRPB));

        } else if(device.isPoolProgrammingProduct()) {
            // Programming products insert a category display name into the myX string. The
            // distribution board category is used when the metadata says so, the lrpc category
            // otherwise.
            if(device.metadata.isDistributionBoard())
                mEnteteTextView.setText(getString(R.string.myX,Product.ProductCategory.distributionBoard.getDisplayName()));
            else
                mEnteteTextView.setText(getString(R.string.myX,Product.ProductCategory.lrpc.getDisplayName()));

        } else if(device.isPoolSensorProduct()) {
            String text = getString(R.string.myAnalyzer);
            mEnteteTextView.setText(text);

        } else if(device.isPressureAnalyzer())
            mEnteteTextView.setText(getString(R.string.myPressureAnalyzer));
        else if(device.isPoolTechIPXTreatmentDevice())
            mEnteteTextView.setText(getString(R.string.myIpxTreatmentDevice));
        else if(device.manufacturerData.getType() == 79 || device.manufacturerData.getType() == 71 || device.manufacturerData.getType() == 87 || device.manufacturerData.getType() == 89)
            mEnteteTextView.setText(device.generalData.getName());
        else if(device.isTwoWirePowerMonitoringController())
            mEnteteTextView.setText(getString(R.string.myX, Product.ProductCategory.twoWirePowerMonitoringController.getDisplayName()));
        else
            mEnteteTextView.setText(device.generalData.getName());

        // The toolbar's up arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter keeps this activity to reach the device fields and the click handlers. No
        // sections exist yet; they are only added when update runs through updateUI, first from
        // onResume.
        recyclerViewAdapter = new ControllerInformationRecyclerViewAdapter(((ControllerInformationActivity)mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        ensureBleIsAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume makes the rows and their enabled state follow whatever
        // changed while another screen was in front.
        updateUI();
    }

    private void onClickInstallationGuide() {
        // A tap does nothing while the URL is null or empty. The guide row is only added once the
        // URL is non-null, so in practice this guards the empty case.
        if(installationGuideURL != null && !installationGuideURL.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The lookup runs only while no URL is known, on a new thread for each start. Its failure
        // callback is empty, so a failed lookup leaves the field null and the next onStart tries
        // again.
        if (installationGuideURL == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Networking.getInstallationGuideURL(mThisActivity, device, new Runnable() {
                        @Override
                        public void run() {
                            // Rebuilds the list only if installationGuideURL was filled in by
                            // then, which is what makes the guide row appear.
                            if(installationGuideURL != null) {
                                updateUI();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }).start();
        }
    }


    private void onClickCheckForUpdate(View v) {
        // In DFU mode the version check is answered at once from the data already held, with no
        // request to the device. Both branches end in the same two popups that event type 3 uses.
        if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
            if (isUpdateAvailable(device)) {
                showControllerUpdateRequiredPopup(device);
            } else {
                showControllerAlreadyUpToDatePopup(device);
            }
        } else {
            // Read the device identification; the result is handled in onProductEvent.
            showBusy(true);
            device.identificationInstall();
        }
    }

    /**
     * Unpairs before the server removal; the route depends on the product kind and on which link
     * is up. For relays only a read is sent here (setupRead over Bluetooth, inventory when
     * online), and the dissociation of their children is decided in onProductEvent type 4. LoRa
     * children are dissociated directly over Bluetooth, else through the garden relay, else
     * through the pool gateway. Any other product skips unpairing and goes straight to
     * removeDevice.
     */
    private void onClickDelete(final Product device) {

            showBusy(true);

            if (device.isRelayProduct()) {
                if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                    device.setupRead();
                } else if (device.communicationData.isOnline()) {
                    device.inventory();
                }
            } else if (device.isPoolTechIPXTreatmentDevice()) {
                // IPX treatment devices are unpaired through the pool controller, with index 0,
                // not through the device itself.
                connectedPool.getPoolController().dissociateIpx(0);
            } else if (device.isLoRaChild()) {
                if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) { // By bluetooth
                    // Sent to the child itself over Bluetooth with mForced set and without adding
                    // any serial number to the list.
                    CommandeAssociation commandeAssociation = new CommandeAssociation();
                    commandeAssociation.mbAssociation = false;
                    commandeAssociation.mForced = true;
                    device.dissociation(commandeAssociation);
                } else if (connectedGarden != null && connectedGarden.getRelayProduct() != null && (connectedGarden.getRelayProduct().communicationData.isByBluetooth() || connectedGarden.getRelayProduct().communicationData.isOnline())) { // Or by the relay connected by bluetooth or online
                    // Through the garden relay, reachable by Bluetooth or online, the command
                    // carries this child's serial number in mTblAssocieDissocie.
                    CommandeAssociation commandeAssociation = new CommandeAssociation();
                    commandeAssociation.mbAssociation = false;
                    commandeAssociation.mTblAssocieDissocie.add(device.manufacturerData.getSN());
                    connectedGarden.getRelayProduct().dissociation(commandeAssociation);

                } else if (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()) { // Or by the gateway connected by IP
                    // Dissociate from LoRa Gateway
                    CommandeAssociation commandeAssociation = new CommandeAssociation();
                    // Same serial-carrying command, sent to the pool gateway. This is used only
                    // when the direct and garden relay routes do not apply and the gateway is
                    // online.
                    commandeAssociation.mbAssociation = false;
                    commandeAssociation.mTblAssocieDissocie.add(device.manufacturerData.getSN());
                    connectedPool.getGateway().dissociation(commandeAssociation);
                }
            } else
                removeDevice(device);
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        if (recyclerViewAdapter != null) {  // It is possible that the recyclerViewAdapter doesn't exist yet.
            recyclerViewAdapter.update();
        }
    }

    /**
     * The same row works both ways. A wintered device opens the back-into-operation steps and any
     * other device opens the wintering steps; the row title in OptionSection index 4 reads the
     * same flag.
     */
    private void onClickWintering(View v) {
        if(device.generalData.isWintered()) {
            Intent resetEcoModeActivity = new Intent(mThisActivity, StepByStepBackIntoOperationActivity.class);
            startActivity(resetEcoModeActivity);
        }
        else {
            Intent wintering = new Intent(mThisActivity, StepByStepWinteringActivity.class);
            startActivity(wintering);
        }
    }

    private void showDeletePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        String title = getString(R.string.deleteTheDevice);
        builder.setTitle(title);

        // Reset on each opening so nothing from an earlier run stays queued; the device shown on
        // this screen goes in first.
        devicesToRemove.clear();
        devicesToRemove.add(0, device);

        // For the listed pool programming types, each IPX module is inserted at index 0, ahead of
        // the controller, so modules are removed first. Device D with modules M1 and M2 gives [M2,
        // M1, D].
        if(device.manufacturerData.getType() == 21 ||
                device.manufacturerData.getType() == 48 ||
                device.manufacturerData.getType() == 73 ||
                device.manufacturerData.getType() == 23) {

            // Add IPX modules to devices to remove
            for(String sn : device.ipxData.getIpxModules()) {
                Product module = DataManager.getInstance().getDevice(sn);
                // Module serials with no product known to DataManager are skipped.
                if(module != null)
                    devicesToRemove.add(0, module);
            }
        }

        // The dialog acts on the queue head. That is the last IPX module added when there are any,
        // and the device on screen only when there are none.
        final Product deviceToRemove = devicesToRemove.get(0);

        // Unpairing is possible for a relay reachable by Bluetooth or online. For any other
        // product it is possible when it is an IPX treatment device, is reachable by Bluetooth, or
        // the garden relay or pool gateway is online. handleDeviceRemoved repeats this same rule
        // for each following queue entry, so both must change together.
        boolean unpairingAvailable = (deviceToRemove.isRelayProduct() ?
                (deviceToRemove.communicationData.isByBluetooth() && deviceToRemove.communicationData.getBluetoothDevice() != null) ||
                        deviceToRemove.communicationData.isOnline()
                : deviceToRemove.isPoolTechIPXTreatmentDevice() || (deviceToRemove.communicationData.isByBluetooth() && deviceToRemove.communicationData.getBluetoothDevice() != null) ||
                (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline()) ||
                (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()));

        String message = getString(R.string.deleteTheDeviceDescription);
        // When unpairing is impossible, the default description is swapped for a not-accessible
        // variant. A relay gets it only when other products depend on it: more than one garden
        // product, or a pool sensor, controller or pressure analyzer. Any other product gets it
        // only when a garden relay or pool gateway exists.
        if(!unpairingAvailable) {
            if(deviceToRemove.isRelayProduct()) {
                if((connectedGarden != null && connectedGarden.getProducts().size() > 1) || (connectedPool != null && (connectedPool.getPoolSensor() != null || connectedPool.getPoolController() != null  || connectedPool.getPressureAnalyzer() != null)))
                    message = getString(R.string.deleteNotAccessibleGatewayDeviceDescription);
            } else if((connectedGarden != null && connectedGarden.getRelayProduct() != null) || (connectedPool != null && connectedPool.getGateway() != null))
                message = getString(R.string.deleteNotAccessibleDeviceDescription);
        }

        builder.setMessage(message);

        final boolean finalUnpairingAvailable = unpairingAvailable;
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Confirming either starts unpairing, after which the removal continues from
                // device events, or goes straight to the server removal chain with no unpairing.
                if (finalUnpairingAvailable) {
                    onClickDelete(deviceToRemove);
                } else {
                    removeDevice(deviceToRemove);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled: nothing stays queued for removal.
                devicesToRemove.clear();
            }
        });

        AlertDialog dialog = builder.show();
        // getButton only returns the buttons once the dialog exists, so the colors are set after
        // show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.redcolor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void showReplacePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        String title = getString(R.string.replaceTheDevice);
        builder.setTitle(title);

        // Replacement can go ahead for any relay, or for another product when the garden relay or
        // pool gateway is online; otherwise an internet error popup is shown.
        boolean unpairingAvailable = device.isRelayProduct() ||
                (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline()) ||
                (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline());

        String message = getString(R.string.replaceTheDeviceDescription);
        builder.setMessage(message);

        final boolean finalUnpairingAvailable = unpairingAvailable;
        builder.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The clone must be stored before replaceDevice runs, because replaceDevice clears
                // device and reads only deviceToReplace to choose the compatible types. It is
                // stored on the error path too, and a non-null deviceToReplace makes event types 4
                // and 6 continue with replacement instead of removal.
                deviceToReplace = device.clone();

                if (finalUnpairingAvailable) {
                    // The pairing screen opens right away; no unpairing request is sent on this
                    // path.
                    replaceDevice();
                } else {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.redcolor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void onClickSwitchLoRaWANToLoRa(View v) {
        Intent startActivity = new Intent(mThisActivity, StepByStepSwitchLoRaWANToLoRaActivity.class);
        // Started for a result so that onActivityResult can reload the device from the serial
        // number this screen returns.
        startActivityForResult(startActivity, StepByStepSwitchLoRaWANToLoRaActivity.SWITCH_LORAWAN_TO_LORA_ACTIVITY);
    }

    /**
     * Clears and rebuilds every section on each update. Sections are looked up by string key, and
     * the code tests optional keys against null before using them, so a key not added in this pass
     * must not be used unchecked.
     */
    private class ControllerInformationRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        ControllerInformationActivity activity;

        public ControllerInformationRecyclerViewAdapter(ControllerInformationActivity activity) {
            this.activity = activity;
        }

        public void update() {
            // Rebuild all sections
            removeAllSections();

            // The read-only information section is always first.
            addSection("information", new ControllerInformationSection(activity, getString(R.string.information), 0));

            // The pair-with-a-relay row is added for LoRaWAN products only when the current app
            // mode has a garden relay or a pool gateway to join.
            if(device.isLoRaWANProduct() && ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)))
                addSection("switchLoRaWANToLoRa", new OptionSection(activity, "", "", 6));

            if(device.isRelayProduct()) {
                // Relays get only one device action, OptionSection index 0, which shows network
                // settings for a relay. Its footer carries the keep-your-device-close hint.
                addSection("networkSettings", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 0));
            } else {
                // Combined sensor and programming products get setup only for type 42, then
                // calibration and software update.
                if (device.isPoolProgrammingProduct() && device.isPoolSensorProduct()) {
                    if (device.manufacturerData.getType() == 42)
                        addSection("configuration", new ConfigurationSection(activity, "", "", 0));

                    addSection("calibration", new OptionSection(activity, "", "", 0));
                    addSection("softwareUpdate", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (device.isLoRaChild() && connectedPool != null && connectedPool.getGateway() != null) { // The footer moves to the last section
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }

                } else if (device.isPoolProgrammingProduct()) {
                    // Setup appears only when there is something to assign. For example, nbOut 2
                    // with nbIn 0 shows it, while nbOut 1 with nbIn 0 does not.
                    if (device.manufacturerData.getNbOut() > 1 || device.manufacturerData.getNbIn() > 0)
                        addSection("configuration", new ConfigurationSection(activity, "", "", 0));

                    addSection("softwareUpdate", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (device.isLoRaChild() && connectedPool != null && connectedPool.getGateway() != null) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                } else if (device.isPoolSensorProduct()) {
                    // Sensors follow the same calibration, update and remote access pattern as the
                    // combined branch.
                    addSection("calibration", new OptionSection(activity, "", "", 0));
                    addSection("softwareUpdate", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (device.isLoRaChild() && connectedPool != null && connectedPool.getGateway() != null) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }

                    // Wintering is offered only for these sensor types.
                    // startSensorCalibrationActivity sends two of them, 148 and 55, to a different
                    // calibration screen than the rest.
                    if (device.manufacturerData.getType() == 148 || device.manufacturerData.getType() == 25 || device.manufacturerData.getType() == 47 || device.manufacturerData.getType() == 55)
                        addSection("wintering", new OptionSection(activity, "", "", 4));
                } else if (device.isPressureAnalyzer()) {
                    addSection("calibration", new OptionSection(activity, "", "", 0));
                    addSection("softwareUpdate", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (device.isLoRaChild() && connectedPool != null && connectedPool.getGateway() != null) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                } else if (device.isIpxProduct()) {
                    // No specific option for IPX products.
                } else if (device.isLRPoolExtender()) {
                    // Extenders always get setup. They get remote access whenever the app mode has
                    // a relay or gateway, without the LoRa child test the other branches use.
                    addSection("configuration", new ConfigurationSection(activity, "", "", 0));
                    addSection("softwareUpdate", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                } else {
                    // Fallback for every other product: setup when it has any input, except for
                    // water level regulators.
                    if (device.manufacturerData.getNbIn() != 0 && !device.isWaterLevelRegulator())
                        addSection("configuration", new ConfigurationSection(activity, "", "", 0));

                    addSection("softwareUpdate", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    if (device.isLoRaChild() && ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) || (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))) {
                        getSection("softwareUpdate").setHasFooter(false);
                        addSection("remoteAccess", new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }
                }
            }

            // The guide row appears only once the lookup from onStart has produced a URL.
            if(installationGuideURL != null)
                addSection("installationGuide", new OptionSection(activity, "", "", 7));

            // Replacement is offered to the categories whose types replaceDevice looks for.
            if(device.isRelayProduct() || device.isPoolProgrammingProduct() || device.isPoolSensorProduct() || device.isPressureAnalyzer() || device.isWaterLevelRegulator())
                addSection("replaceDevice", new OptionSection(activity, "", "", 5));

            // Delete is added for every product and always last, after the optional replace row.
            addSection("deleteDevice", new OptionSection(activity, "", "", 3));

            // Show / hide some depending sections

            // A wintered sensor can't be calibrated.
            if(device.isPoolSensorProduct() && !device.isPoolProgrammingProduct() && getSection("calibration") != null)
                getSection("calibration").setVisible(!device.generalData.isWintered());

            // Wintering, when added, is always shown; only calibration visibility depends on
            // device state.
            if(getSection("wintering") != null)
                getSection("wintering").setVisible(true);

            // One full refresh after the rebuild, since section counts and positions may all have
            // moved.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Read-only rows showing the default name, plus battery and, for some pressure analyzers, the
     * maximal pressure. Only index 0 is bound; any other index would leave its rows unfilled.
     */
    static class ControllerInformationSection extends Section {
        ControllerInformationActivity activity;
        String title;
        int index;

        public ControllerInformationSection(ControllerInformationActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {

            // The row count decides which bind cases run: 1 shows the default name, 2 adds
            // battery, 3 adds maximal pressure. A battery pressure analyzer gets 2 rows on one of
            // the listed cartridge filtering types and 3 on any other. Other battery products get
            // 2 and mains-powered products get 1.
            if(activity.device != null && activity.device.isBattery()) {
                if (activity.device.isPressureAnalyzer()) {
                    switch (activity.connectedPool.getFilteringType()) {

                        case CartridgeEscatop:
                        case CartridgeFcs:
                        case CartridgeEscaform:
                        case CartridgeFcsEcoR:
                        case CartridgeEscawat:
                            return 2;

                        default:
                            // Also shows the maximal pressure
                            return 3;
                    }
                }
                else
                    return 2;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ControllerInformationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ControllerInformationViewHolder controllerHolder = (ControllerInformationViewHolder) holder;

            if(index == 0)
            {
                switch(position)
                {
                    case 0:
                        controllerHolder.tvTitle.setText(activity.getString(R.string.defaultName));
                        controllerHolder.tvInfo.setText(activity.device.getDefaultName());

                        // Information rows are never clickable; the listener is cleared on every
                        // bind so a recycled holder cannot keep one.
                        controllerHolder.itemView.setOnClickListener(null);
                        controllerHolder.tvInfo.setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        controllerHolder.tvTitle.setText(activity.getString(R.string.battery));
                        // The level is scaled by 20 into a percentage, so level 3 shows 60% and
                        // level 5 shows 100%. Without a battery voltage the row shows dashes.
                        if (activity.device.generalData.getBatteryVoltage() != null) {
                            controllerHolder.tvInfo.setText(String.format("%d%%", activity.device.getBatteryLevel() * 20));
                        } else {
                            controllerHolder.tvInfo.setText("--");
                        }

                        controllerHolder.itemView.setOnClickListener(null);
                        controllerHolder.tvInfo.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        controllerHolder.tvTitle.setText(activity.getString(R.string.maximalPressure));

                        try {
                            // The value comes from input 0's pressure alert JSON and is converted
                            // relative to atmospheric before printing with three decimals and the
                            // compact bar unit. Any exception while reading or converting shows
                            // dashes instead.
                            Double maximalPressure = Double.valueOf(activity.device.inputsData.mInputs[0].getPoolPressureAlertsVariablesJson().getDouble("maximalPressure"));
                            controllerHolder.tvInfo.setText(String.format("%.3f %s", activity.device.inputsData.mInputs[0].calculatedPressureRelativeToAtmospheric(maximalPressure), activity.getString(R.string.compactBar)));

                        } catch (Exception e) {
                            controllerHolder.tvInfo.setText("--");
                        }

                        controllerHolder.itemView.setOnClickListener(null);
                        controllerHolder.tvInfo.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class ControllerInformationViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public ControllerInformationViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                container = view.getRootView();

                // This section never uses the product and alert images, so they are hidden once
                // when the holder is created.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each option section holds one tappable row whose label and action are chosen by index: 0
     * calibrate or network settings, 1 software update, 2 remote access, 3 delete, 4 wintering or
     * back into operation, 5 replace, 6 pair with a relay, 7 installation guide.
     */
    static class OptionSection extends Section {
        ControllerInformationActivity activity;
        String title;
        String footer;
        int index;

        public OptionSection(ControllerInformationActivity activity, String title, String footer, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.controller_information_listitem);
            this.activity = activity;
            this.title = title;
            this.footer = footer;
            this.index = index;

            // A footer exists only when footer text is given. The adapter's update can still
            // remove it afterwards to keep a single hint at the bottom of a group.
            if(footer.isEmpty())
                setHasFooter(false);
            else
                setHasFooter(true);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.tvTitle.setText(footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final OptionViewHolder optionHolder = (OptionViewHolder) holder;
            // Reset first, because holders are recycled across sections and only index 1 may turn
            // the badge on.
            optionHolder.ivAlert.setVisibility(View.INVISIBLE);

            switch(index) {
                case 0:
                    switch (position) {
                        case 0:
                            if (activity.device.isRelayProduct())
                                optionHolder.tvTitle.setText(activity.getString(R.string.networkSettings));
                            else
                                optionHolder.tvTitle.setText(activity.getString(R.string.calibrate));

                            // Device actions need a live Bluetooth link. With a connected
                            // BluetoothDevice the row is clickable and primary-colored; otherwise
                            // it is gray and its listener is removed, so a recycled holder cannot
                            // keep an old action.
                            if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onActionClick(v);
                                    }
                                });
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            } else {
                                optionHolder.itemView.setOnClickListener(null);
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }

                            optionHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                break;

                case 1:
                    switch (position) {
                        case 0:
                            optionHolder.tvTitle.setText(activity.getString(R.string.softwareUpdate));

                            // The update badge shows only when the alerts feature is enabled and
                            // VersionManager reports a Bluetooth update for this device.
                            if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(activity, activity.device, App.getInstance().getPackageName()))
                                optionHolder.ivAlert.setVisibility(View.VISIBLE);
                            else
                                optionHolder.ivAlert.setVisibility(View.INVISIBLE);

                            if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickCheckForUpdate(v);
                                    }
                                });
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            } else {
                                optionHolder.itemView.setOnClickListener(null);
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }

                            optionHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                break;

                case 2:
                    switch (position)
                    {
                        case 0:
                            optionHolder.tvTitle.setText(activity.getString(R.string.remoteAccess));
                            if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickRemoteAccess(v);
                                    }
                                });
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            } else {
                                optionHolder.itemView.setOnClickListener(null);
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }

                            optionHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                break;

                case 3:
                    switch(position)
                    {
                        case 0:
                            optionHolder.tvTitle.setText(activity.getString(R.string.deleteTheDevice));

                            // Deleting an IPX treatment device goes through the pool controller
                            // (see onClickDelete), so the row is grayed and inert unless that
                            // controller is connected by Bluetooth.
                            if (activity.device.isPoolTechIPXTreatmentDevice() && (!activity.connectedPool.getPoolController().communicationData.isByBluetooth() || activity.connectedPool.getPoolController().communicationData.getBluetoothDevice() == null)) {
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.dark_grey));
                                optionHolder.itemView.setOnClickListener(null);
                            } else {
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                                optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.showDeletePopup();
                                    }
                                });
                            }
                            optionHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                break;

                case 4:
                    switch(position)
                    {
                        case 0:
                            if(activity.device.generalData.isWintered())
                                optionHolder.tvTitle.setText(activity.getString(R.string.putBackIntoOperation));
                            else
                                optionHolder.tvTitle.setText(activity.getString(R.string.wintering));

                            // Wintering does not depend on the Bluetooth link; the row is always
                            // clickable.
                            optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.onClickWintering(v);
                                }
                            });
                            optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            optionHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                break;

                case 5:
                    switch(position)
                    {
                        case 0:
                            optionHolder.tvTitle.setText(activity.getString(R.string.replaceTheDevice));

                            // Replace is always clickable; reachability is checked only in
                            // showReplacePopup.
                            optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.showReplacePopup();
                                }
                            });
                            optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                            optionHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                    break;

                case 6:
                    switch (position)
                    {
                        case 0:
                            optionHolder.tvTitle.setText(activity.getString(R.string.pairWithARelay));

                            if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickSwitchLoRaWANToLoRa(v);
                                    }
                                });
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            } else {
                                optionHolder.itemView.setOnClickListener(null);
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }

                            optionHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                    break;

                case 7:
                    switch(position)
                    {
                        case 0:
                            optionHolder.tvTitle.setText(activity.getString(R.string.guide));

                            // Enabled only while the device has a Bluetooth connection, like the
                            // device action rows, even though the tap just opens
                            // installationGuideURL through an ACTION_VIEW intent.
                            if(activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickInstallationGuide();
                                    }
                                });
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            } else {
                                optionHolder.itemView.setOnClickListener(null);
                                optionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }

                            optionHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
            }
        }

        @Override
        public int getContentItemsTotal() {
            // Exactly one row per option section, so each bind case only handles position 0.
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final ImageView ivAlert;


            public OptionViewHolder(View view) {
                super(view);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);

                // The badge is styled once per holder as a white arrow on a blue background, and
                // stays invisible until a bind shows it. activity here is the enclosing section's
                // field, which the section constructor sets before any holder is built.
                ivAlert.setImageResource(R.drawable.update_arrow_down);
                ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                ivAlert.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A single setup row on the home list item layout. Only index 0 at position 0 is bound, and
     * the row opens ControllerSetupActivity while the device is connected by Bluetooth.
     */
    static class ConfigurationSection extends Section {
        ControllerInformationActivity activity;
        String title;
        String footer;
        int index;

        public ConfigurationSection(ControllerInformationActivity activity, String title, String footer, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.footer = footer;
            this.index = index;
            // Same footer rule as OptionSection: a footer only when text is given.
            setHasFooter((!footer.isEmpty()));
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.tvTitle.setText(footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ConfigurationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ConfigurationViewHolder configurationHolder = (ConfigurationViewHolder) holder;

            switch (index) {
                case 0:
                    switch (position) {
                        case 0:
                            // The product image in this layout is hidden on each bind; the alert
                            // image was already hidden when the holder was created.
                            configurationHolder.ivProduct.setVisibility(View.GONE);
                            configurationHolder.tvTitle.setText(activity.getString(R.string.setup));

                            if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
                                configurationHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onSetupClick(v);
                                    }
                                });
                                configurationHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            } else {
                                configurationHolder.itemView.setOnClickListener(null);
                                configurationHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            }

                            configurationHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }
                    break;
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class ConfigurationViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public ConfigurationViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    private void onClickRemoteAccess(View v) {
        if(device != null) {

            // Before the LoRa signal test opens, records the garden relay's serial (garden mode)
            // or the pool gateway's serial (pool mode) as the device's parent. If neither applies,
            // the parent serial is left as it was.
            if(App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null)
                    device.generalData.setParentSN(connectedGarden.getRelayProduct().manufacturerData.getSN());
                else if(App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)
                device.generalData.setParentSN(connectedPool.getGateway().manufacturerData.getSN());

            Intent startActivity = new Intent(mThisActivity, LoraSignalStrengthTestActivity.class);
            startActivity(startActivity);
            mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    private void onSetupClick(View v) {
        Intent setupActivity = new Intent(mThisActivity, ControllerSetupActivity.class);
        // Opens setup with the same slide transition used for remote access.
        startActivity(setupActivity);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onActionClick (View v) {
        
        // The index 0 action. Relays go to WiFi setup when WiFi-configurable and to generic
        // network settings otherwise, with fromInstallation set to false; every other product goes
        // to its calibration screen.
        if(device.isRelayProduct()) {
            Intent networkSettingsActivity;
            
            if(device.isWifiConfigurable())
                networkSettingsActivity = new Intent(mThisActivity, WifiSetupActivity.class);
            else
                networkSettingsActivity = new Intent(mThisActivity, NetworkSettingsActivity.class);

            networkSettingsActivity.putExtra("fromInstallation", false);
            startActivity(networkSettingsActivity);
        } else {
            startSensorCalibrationActivity(device);
        }
    }
    
    private void startSensorCalibrationActivity(Product device){
        // Chooses the calibration screen by product kind, combined products first. Combined
        // products and sensors use inputIndex 1, while the pressure analyzer uses inputIndex 0
        // plus its serial. Any other product opens nothing.
        if (device.isPoolSensorProduct() && device.isPoolProgrammingProduct()) {
            Intent calibrationActivity = new Intent(mThisActivity, StepByStepPoolBoxSetupActivity.class);
            calibrationActivity.putExtra("inputIndex", 1);
            calibrationActivity.putExtra("fromInstallation", false);
            startActivity(calibrationActivity);

        } else if (device.isPoolSensorProduct()) {
            // Pool sensors have two kinds of calibration:
            // types 148 and 55 use the sensor calibration, the others the pool guard setup
            Intent calibrationActivity;

            if(device.manufacturerData.getType() == 148 || device.manufacturerData.getType() == 55)
                calibrationActivity = new Intent(mThisActivity, SensorCalibrationActivity.class);
            else
                calibrationActivity = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);

            calibrationActivity.putExtra("inputIndex", 1);
            calibrationActivity.putExtra("fromInstallation", false);
            startActivity(calibrationActivity);

        } else if (device.isPressureAnalyzer()) {
            Intent calibrationActivity = new Intent(mThisActivity, StepByStepPressureSensorSetupActivity.class);
            // This screen finds its device by the serial number only.
            calibrationActivity.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            calibrationActivity.putExtra("inputIndex", 0);
            calibrationActivity.putExtra("fromInstallation", false);
            startActivity(calibrationActivity);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // Events count only while resumed and only for this device, the pool gateway or the pool
        // controller. Types 3, 4 and 15 check again that the product is this device, but types 1
        // and 6 act on any of the three.
        if(isResumed && productEvent.product != null && (productEvent.product.equals(device) || (connectedPool != null && (productEvent.product.equals(connectedPool.getGateway()) || productEvent.product.equals(connectedPool.getPoolController()))))) {
            switch (productEvent.type) {
                case 1: // Transmission failed
                    // Plays the failure sound, ends the BLE connection and shows the error; if
                    // Bluetooth LE is not started, the user is asked to turn it on.
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.echectransmit));
                    if (!App.getInstance().isBluetoothLEStarted())
                        askBTActivation();
                break;

                case 3: // Identification read
                    if (productEvent.product.equals(device)) {
                        showBusy(false);
                        // Same popup choice as the DFU branch of onClickCheckForUpdate, followed
                        // by the IJC module status update.
                        if (isUpdateAvailable(device))
                            showControllerUpdateRequiredPopup(device);
                        else
                            showControllerAlreadyUpToDatePopup(device);
                        Networking.updateIJCModuleStatus(device);
                    }
                break;

                case 4:
                    if(productEvent.product.equals(device)) {
                        // For a relay, this is where its children are unpaired. Each known product
                        // whose serial appears in relayInventory is collected: LoRa children of
                        // the garden, and the pool sensor, controller and pressure analyzer.
                        if(device.isRelayProduct()) {

                            // Dissociate the devices still known by the relay before removing it
                            ArrayList<String> sortedSerialNumberList = new ArrayList<>();

                            if (connectedGarden != null)
                                for (Product product : connectedGarden.getProducts()) {
                                    if (product.isLoRaChild())
                                        if (device.relayInventory.containsSN(product.manufacturerData.getSN()))
                                            sortedSerialNumberList.add(product.manufacturerData.getSN());
                                }

                            if (connectedPool != null) {
                                if (connectedPool.getPoolSensor() != null)
                                    if(device.relayInventory.containsSN(connectedPool.getPoolSensor().manufacturerData.getSN()))
                                        sortedSerialNumberList.add(connectedPool.getPoolSensor().manufacturerData.getSN());

                                if (connectedPool.getPoolController() != null)
                                    if (device.relayInventory.containsSN(connectedPool.getPoolController().manufacturerData.getSN()))
                                        sortedSerialNumberList.add(connectedPool.getPoolController().manufacturerData.getSN());

                                if (connectedPool.getPressureAnalyzer() != null)
                                    if (device.relayInventory.containsSN(connectedPool.getPressureAnalyzer().manufacturerData.getSN()))
                                        sortedSerialNumberList.add(connectedPool.getPressureAnalyzer().manufacturerData.getSN());
                            }

                            // With nothing to dissociate, removal or replacement goes on at once,
                            // chosen by whether deviceToReplace is set. Otherwise a single
                            // dissociation command carries every collected serial; for example, a
                            // sensor and a controller give a two-serial list.
                            if(sortedSerialNumberList.isEmpty())
                                if(deviceToReplace == null)
                                    removeDevice(device);
                                else
                                    replaceDevice();
                            else {
                                CommandeAssociation commandeDissociation = new CommandeAssociation();
                                commandeDissociation.mbAssociation = false;
                                commandeDissociation.mTblAssocieDissocie.addAll(sortedSerialNumberList);
                                device.dissociation(commandeDissociation);
                            }
                        } else {
                            // Any other product: the device is marked as read, busy is cleared,
                            // the list is rebuilt and the update popup is shown as after type 3.
                            hasBeenRead = true;
                            showBusy(false);
                            updateUI();
                            if (isUpdateAvailable(device))
                                showControllerUpdateRequiredPopup(device);
                            else
                                showControllerAlreadyUpToDatePopup(device);
                            Networking.updateIJCModuleStatus(device);
                        }
                    }
                    break;

                case 6:
                    // Continues the pending operation. With no replacement pending, the head of
                    // devicesToRemove goes through the server removal chain; otherwise the
                    // replacement screen opens.
                    if(deviceToReplace == null) {
                        Product innerDevice = devicesToRemove.get(0);
                        removeDevice(innerDevice);
                    } else
                        replaceDevice();
                break;

                case 15: // Bluetooth key
                    if(productEvent.product.equals(device)) {
                        int newKey = productEvent.body.getInt("key");
                        // Keys outside 0 to 9999999 are treated as 0. For example, -1 or 12345678
                        // clears the stored key, while 1234 prompts the user through askForKey.
                        if (newKey < 0 || newKey > 9999999) { // Invalid key
                            newKey = 0;
                        }

                        if (newKey == 0) { // We clear the key, we won't ask him again.
                            device.generalData.setBluetoothKey(newKey);

                            // Tells the pending requester, if there is one, that the key question
                            // is settled.
                            if(device.getRequester() != null)
                                device.getRequester().bluetoothKeyHasBeenHandled();
                        } else {
                            askForKey(newKey, device); // Else we ask for the new one.
                        }
                    }
                break;

                default:
                break;
            }
        }
    }

    private void removeDevice(Product device) {
        // Entry to the server removal chain: pool, then garden, then user account. Each step runs
        // only after the previous one succeeded or did not apply, and a network failure stops the
        // chain with an error popup and busy cleared.
        showBusy(true);
        removeDeviceFromPool(device);
    }

    private void replaceDevice() {
        // Hands over to the pairing screen: device is cleared, the compatible types for
        // deviceToReplace are passed as an integer list, and this activity finishes. The checks
        // run in order, so a product that is both pool programming and pool sensor gets only [33],
        // and a product matching none sends an empty list.
        device = null;

        Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
        intent.putExtra("replacingDevice", true);

        ArrayList<Integer> types = new ArrayList<>();
        if(deviceToReplace.isRelayProduct())
            types.addAll(Arrays.asList(6, 16, 19));
        else if(deviceToReplace.isPoolProgrammingProduct() && deviceToReplace.isPoolSensorProduct())
            types.addAll(Arrays.asList(33));
        else if(deviceToReplace.isPoolSensorProduct())
            types.addAll(Arrays.asList(148, 25, 47, 55));
        else if(deviceToReplace.isPoolProgrammingProduct())
            types.addAll(Arrays.asList(21, 48, 73, 23));
        else if(deviceToReplace.isPressureAnalyzer())
            types.addAll(Arrays.asList(29, 30));
        else if(deviceToReplace.isWaterLevelRegulator())
            types.addAll(Arrays.asList(58, 59, 100, 104));

        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
        startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        finish(); // Close the existing activity.
    }

    private void removeDeviceFromPool(final Product device) {
        if (connectedPool != null) {

            // Only devices that can be added to a pool are removed from it on the server
            if (device.canBeAddedToPool()) {
                // On success the pool drops the device and is saved locally before the garden
                // step. On failure busy is cleared and devicesToRemove is left untouched.
                Networking.removeModuleFromPool(device, connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        connectedPool.removeDevice(device);
                        DataManager.getInstance().saveConnectedPool(connectedPool);

                        removeDeviceFromGarden(device);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            } else { // Not a pool device
                removeDeviceFromGarden(device);
            }
        } else if (App.getInstance().isConnectedPoolBased() && device.canBeAddedToPool()) { // Pool device but no pool available
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else
            removeDeviceFromGarden(device);
    }

    private void removeDeviceFromGarden(final Product device) {
        if (connectedGarden != null) {
            if (!device.canBeAddedToGarden()) { // Only devices that can be added to a garden are removed from it on the server
                removeDeviceFromUser(device);
            } else {
                // On success the serial leaves the garden's list and the garden is saved before
                // the user account step.
                Networking.removeModuleFromGarden(device, connectedGarden, new Runnable() {
                    @Override
                    public void run() {
                        connectedGarden.getProductsSerialNumbers().remove(device.manufacturerData.getSN());
                        DataManager.getInstance().saveConnectedGarden(connectedGarden);
                        removeDeviceFromUser(device);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        } else if (App.getInstance().isConnectedGardenBased() && device.canBeAddedToGarden()) { // Garden device but no garden available
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else {// Not a garden device
            removeDeviceFromUser(device);
        }
    }

    private void removeDeviceFromUser(final Product device) {
        // The last server step. On success the queue head, which is the product just removed, is
        // dropped and the next entry is handled.
        Networking.removeProduct(device, true, new Runnable() {
            @Override
            public void run() {
                devicesToRemove.remove(0);
                handleDeviceRemoved();
            }
        });
    }

    private void handleDeviceRemoved() {
        // Continues with the next queued product using the same reachability rule as
        // showDeletePopup, unpairing it first when possible; once the queue is empty the screen
        // closes. With [M2, M1, D], after M2 is removed M1 is handled, then D, then the activity
        // finishes.
        if(devicesToRemove.size() > 0){
            Product innerDevice = devicesToRemove.get(0);

            boolean unpairingAvailable = (innerDevice.isRelayProduct() ?
                    (innerDevice.communicationData.isByBluetooth() && innerDevice.communicationData.getBluetoothDevice() != null) ||
                            innerDevice.communicationData.isOnline()
                    :  (innerDevice.isPoolTechIPXTreatmentDevice()) || (innerDevice.communicationData.isByBluetooth() && innerDevice.communicationData.getBluetoothDevice() != null) ||
                    (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline()) ||
                    (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()));

            if(unpairingAvailable)
                onClickDelete(innerDevice);
            else
                removeDevice(innerDevice);
        } else {
            showBusy(false);
            finish();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        // The base handler runs for every event first. A type 1 event for this device then
        // rebuilds the list, re-evaluating which rows are enabled by the Bluetooth state.
        super.onBluetoothEvent(bluetoothEvent);

        if(isResumed && bluetoothEvent.product != null && bluetoothEvent.product.equals(device)) {
            switch (bluetoothEvent.type) {
                case 1:
                    updateUI();
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case StepByStepSwitchLoRaWANToLoRaActivity.SWITCH_LORAWAN_TO_LORA_ACTIVITY:
                // On success the device is looked up again in DataManager by the returned serial.
                // The list is rebuilt even when the result was canceled.
                if((resultCode == Activity.RESULT_OK) && (data != null)) {
                    final String deviceSerialNumber = data.getStringExtra("deviceSerialNumber");
                    device = DataManager.getInstance().getDevice(deviceSerialNumber);
                }
                updateUI();
            break;
        }
    }

    @Override
    public String getInstallationGuideURL() {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String url) {
        this.installationGuideURL = url;
    }
}
