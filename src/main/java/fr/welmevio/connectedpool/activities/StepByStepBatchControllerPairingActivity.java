/*
 * Walks the user through pairing the LoRa child products of the current garden and pool
 * configurations, one after another. onCreate collects their serial numbers into a queue and shows
 * a start step. The bottom button then drives a small state machine held in currentStep: prompt,
 * pairing attempt, success or retry, and finally an end step that restarts the setup screen.
 * Pairing results arrive asynchronously through the ProductEvent and BluetoothEvent subscribers,
 * which replace currentStep and call updateUI. updateUI reads currentStep and, for the prompt and
 * retry steps, currentDevicePairing, and every screen change fades views out and back in through
 * animatedChange.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StepByStepBatchControllerPairingActivity extends WFBLActivity
{


    /**
     * Read from saved state or intent extras and handed on unchanged to StartSetupActivity when
     * the end step's button is pressed.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Stays false when neither saved state nor intent extras exist; when true, updateUI sets the
     * header text again on each refresh.
     */
    private Boolean fromInstallation = false;
    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    private RecyclerView recyclerView;
    private StepByStepControllerPairingRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Shared state read by the button handler, updateUI, both event subscribers and the list
     * section; each of them switches on its type, so a new step is shown only by assigning it and
     * calling updateUI.
     */
    private ControllersPairingStep currentStep;
    private CurvesView curvesView;

    /**
     * Queue of serial numbers still to pair; index 0 is the device being handled, and it is
     * removed only after a successful pairing or when no product is found for it.
     */
    private ArrayList<String> devicesToPair;
    /**
     * Product looked up for devicesToPair.get(0); the event subscribers drop events for any other
     * product.
     */
    private Product currentDevicePairing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_by_step_batch_controller_pairing);


        /* Récupérations UI */

        titleTextView = (TextView) this.findViewById(R.id.titleTextView);
        imageView = (ImageView) this.findViewById(R.id.imageView);
        button = (Button) this.findViewById(R.id.button);
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);

        /* Gestion des extras */

        if (savedInstanceState != null) {
            if (device == null) {
                finish();
                return;
            }

            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            if (device == null) {
                finish();
                return;
            }

            fromInstallation = getIntent().getBooleanExtra("fromInstallation",false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        /* On charge la liste de tous les modules/accessoires LoRa associés à la configuration du robot */

        devicesToPair = new ArrayList<>();
        // Garden products are added only in garden mode. The contains check keeps a serial shared
        // by several products from being queued twice, and insertion order sets the pairing order.
        if(App.getInstance().isConnectedGardenBased() && connectedGarden != null) {
            for(Product pdt : connectedGarden.getProducts()) {
                if(pdt.isLoRaChild() && !devicesToPair.contains(pdt.manufacturerData.getSN())) {
                    devicesToPair.add(pdt.manufacturerData.getSN());
                }
            }
        }

        // Pool products are added in either mode, after any garden ones.
        if(connectedPool != null) {
            for(Product pdt : connectedPool.getProducts()) {
                if(pdt.isLoRaChild() && !devicesToPair.contains(pdt.manufacturerData.getSN())) {
                    devicesToPair.add(pdt.manufacturerData.getSN());
                }
            }
        }

        /* On initie la première étape de la liste */

        currentStep = new ControllersPairingStep(ControllersPairingStep.Type.start, getString(R.string.devicesPairingDescription), 0);

        /* Gestion du RecyclerView */

        recyclerViewAdapter = new StepByStepControllerPairingRecyclerViewAdapter((StepByStepBatchControllerPairingActivity) mThisActivity);
        // The adapter's section reads currentStep when the list is laid out, so currentStep has to
        // be assigned before this point.
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        /* Gestion du click for en bas */

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and a succeeded pairing advance the queue, a prompt or retry sends the
                // association command, and the end step leaves the flow.
                switch(currentStep.type) {
                    case start:
                    {
                        nextDevicePairing();
                    }
                    break;

                    case isCloseToModule:
                    case retryPairing: /* "Appairage" */
                    {
                        doDevicePairing();
                    }
                    break;

                    case congratulationsPairingSucceeded: /* "Appairage effectué" */
                    {
                        // Drops the device just paired before the next lookup; the empty check
                        // avoids an IndexOutOfBoundsException from remove(0) on an empty list.
                        if(!devicesToPair.isEmpty()) {
                            devicesToPair.remove(0);
                        }

                        nextDevicePairing();
                    }
                    break;

                    case congratulationsEnd: /* Install effectuée */
                    {
                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the existing task, so back
                        // navigation cannot return to this pairing screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        intent.putExtra("batchPairingDone",true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                    break;
                }
            }
        });

        /* Gestion Toolbar */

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
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sets the header text once; updateUI sets it again only when fromInstallation is true.
        initGUID();
    }

    /**
     * Turns the head of devicesToPair into the next prompt step, or into the end step once the
     * queue is empty. A serial with no known product is dropped and the method calls itself, so
     * the recursion goes one level deeper for each consecutive unknown serial. For example, with
     * queue [A, B] and A unknown, A is removed, the method recurses and prompts for B; with an
     * empty queue it shows congratulationsEnd.
     */
    private void nextDevicePairing() {
        if(!devicesToPair.isEmpty()) {
            currentDevicePairing = DataManager.getInstance().getDevice(devicesToPair.get(0));
            if (currentDevicePairing != null) {
                // In pool mode the prompt text is chosen from the product's manufacturer type
                // code. A code not listed below leaves currentStep as it was before the call, and
                // updateUI then shows that step again.
                if (App.getInstance().isConnectedPoolBased()) {
                    // Message adapté selon le type de produit à appairer
                    switch (currentDevicePairing.manufacturerData.getType()) {
                        case 21:
                        case 23:
                        case 48:
                        case 73:
                        case 151:
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToThePoolCommand), 0);
                            break;
                        case 25:
                        case 47:
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToThePoolGuard), 0);
                            break;
                        case 29:
                        case 30:
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToTheLRPR), 0);
                            break;
                        case 33:
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToTheLRPBLT), 0);
                            break;
                        case 58:
                        case 59:
                        case 100:
                        case 104:
                            // These groups share one format string, filled with the display name
                            // of the matching product category.
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToTheX, Product.ProductCategory.lrniv.getDisplayName()), 0);
                            break;
                        case 71:
                        case 79:
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToTheX, Product.ProductCategory.lrol.getDisplayName()), 0);
                            break;
                        case 74:
                        case 75:
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToTheX, Product.ProductCategory.lrlight.getDisplayName()), 0);
                            break;
                        case 87:
                        case 89:
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToTheX, Product.ProductCategory.lrpoolextender.getDisplayName()), 0);
                            break;
                        case 148:
                            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToTheFloatingAnalyzer), 0);
                            break;
                        default:
                            break;
                    }

                    updateUI();
                } else if (App.getInstance().isConnectedGardenBased()) { /* Connected Garden */
                    currentStep = new ControllersPairingStep(ControllersPairingStep.Type.isCloseToModule, getString(R.string.keepYourDeviceCloseToX, currentDevicePairing.generalData.getName()), 0);
                    updateUI();
                }

            }
            // Si je peux pas trouver le currentDevicepairing je passe au suivant ! Et il est enlevé de la liste
            else {
                if(!devicesToPair.isEmpty()) {
                    devicesToPair.remove(0);
                }

                nextDevicePairing();
            }
        } else {
            // Empty queue: the last step, whose button opens StartSetupActivity.
            currentStep = new ControllersPairingStep(ControllersPairingStep.Type.congratulationsEnd, getString(R.string.congratulationsSetupIsNowComplete), 0);
            updateUI();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the flag and featureSteps are saved. The queue and the current step are rebuilt in
        // onCreate from the configurations, so after recreation the flow starts again at the start
        // step.
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.pairing));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the screen for the current step each time the activity returns to the
        // foreground, then calls ensureBleIsAvailable.
        updateUI();

        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

            // The header is set again only for the installation flow; otherwise it keeps what
            // initGUID set.
            if(fromInstallation) {
                mEnteteTextView.setText(getString(R.string.pairing));
            }

            // On permet dans chaque cas d'afficher l'intégralité des modules/accessoires LoRa qu'il faut appairer de mettre à jour le récycler view

            animatedChange(mThisActivity, titleTextView, new Runnable() {
                @Override
                public void run() {
                    titleTextView.setText(currentStep.title);
                }
            });

            // The bitmap is decoded at the view's current size, and an image id of 0 clears it.
            // Every step built in this file passes 0, so the image is always cleared.
            animatedChange(mThisActivity, imageView, new Runnable() {
                @Override
                public void run() {
                    if(currentStep.image != 0) {
                        imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                    } else {
                        imageView.setImageBitmap(null);
                    }
                }
            });

            // The list is rebound inside the fade, so its content changes while the view is faded
            // out.
            animatedChange(mThisActivity, recyclerView, new Runnable() {
                @Override
                public void run() {
                    recyclerViewAdapter.update();
                }
            });

            // The button is visible in every step. For prompt and retry it is enabled only while
            // the product communicates by Bluetooth and has a Bluetooth device; onBluetoothEvent
            // checks this again when an event of type 1 arrives.
            switch(currentStep.type) {
                case isCloseToModule:
                    button.setVisibility(View.VISIBLE);
                    button.setText(getString(R.string.pair));
                    enableView(button, currentDevicePairing.communicationData.isByBluetooth() && currentDevicePairing.communicationData.getBluetoothDevice() != null);
                    break;
                case retryPairing:
                    button.setVisibility(View.VISIBLE);
                    button.setText(getString(R.string.retry));
                    enableView(button, currentDevicePairing.communicationData.isByBluetooth() && currentDevicePairing.communicationData.getBluetoothDevice() != null);
                    break;
                case congratulationsEnd:
                    button.setVisibility(View.VISIBLE);
                    button.setText(getString(R.string.endSetup));
                    enableView(button, true);
                    break;
                // Covers start and congratulationsPairingSucceeded, which both show Next and are
                // always enabled.
                default:
                    button.setVisibility(View.VISIBLE);
                    enableView(button, true);
                    button.setText(getString(R.string.next));
                    break;
            }
    }

    /**
     * Shows the busy state and sends, through the product being paired, a command with
     * mbAssociation set to true that carries device's serial number. The outcome arrives later as
     * ProductEvent type 1 or 4 in onProductEvent, and both paths clear the busy state.
     */
    private void doDevicePairing()
    {
        showBusy(true);
        CommandeAssociation cmd = new CommandeAssociation();
        cmd.mbAssociation = true;
        cmd.mTblAssocieDissocie.add(device.manufacturerData.getSN());
        currentDevicePairing.association(cmd);
    }

    /**
     * Called from list item clicks; no step type leads to any action.
     */
    public void handleAnwerClick(int position) {
        switch(currentStep.type) {
            case start:
                break;
            case isCloseToModule:
                break;
            case retryPairing:
                break;
            case congratulationsPairingSucceeded:
                break;
            case congratulationsEnd:
                break;
        }
    }



    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored while paused, when they carry no product, or when they concern any
        // product other than the one being paired.
        if(!isResumed || event.product==null || !event.product.equals(currentDevicePairing)) return;
        switch (event.type)
        {

            // A failure moves to retryPairing, whose button sends the same command again through
            // doDevicePairing.
            case 1: { /* Erreur */
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                currentStep = new ControllersPairingStep(ControllersPairingStep.Type.retryPairing, getString(R.string.pairingFailMessage), 0);
                updateUI();
            }
            break;
            case 4: /* Résultat de l'association */
                // The body's paired flag decides the outcome. The BLE connection is ended in both
                // cases before the screen changes; only a failure plays the sound.
                boolean associated = event.body.getBoolean("paired");
                BleManager.getInstance().endConnection();
                showBusy(false);
                if (associated) {
                    currentStep = new ControllersPairingStep(ControllersPairingStep.Type.congratulationsPairingSucceeded, getString(R.string.congratulationsPairingSucceeded), 0);
                    updateUI();
                }
                else {
                    SoundPlayer.getInstance().playSound(false);
                    currentStep = new ControllersPairingStep(ControllersPairingStep.Type.retryPairing, getString(R.string.pairingFailMessage), 0);
                    updateUI();
                }
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {

        // The base class handles every event first, even one this screen then ignores.
        super.onBluetoothEvent(event);

        if(!isResumed) return;

        if(!event.product.equals(currentDevicePairing)) return;
            switch (event.type) {
                // Re-checks the button only in the two steps whose button depends on a Bluetooth
                // link; other steps keep an always-enabled button.
                case 1: {
                    if (currentStep.type == ControllersPairingStep.Type.isCloseToModule || currentStep.type == ControllersPairingStep.Type.retryPairing) {
                        enableView(button, currentDevicePairing.communicationData.isByBluetooth() && currentDevicePairing.communicationData.getBluetoothDevice() != null);
                    }
                }
                break;
            }

    }


    /**
     * Holds one section, so the list content depends entirely on AnswersSection and currentStep.
     */
    private class StepByStepControllerPairingRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StepByStepBatchControllerPairingActivity activity;

        public StepByStepControllerPairingRecyclerViewAdapter(StepByStepBatchControllerPairingActivity activity) {
            this.activity = activity;

            // The section is registered under the name "1", built by string concatenation.
            addSection("" + 1, new AnswersSection(activity, 0));
        }

        /**
         * Forces a full rebind, so getContentItemsTotal is read again for the new step.
         */
        public void update() {
            notifyDataSetChanged();
        }
    }

    /* Classe pour une de la liste des étapes */

    static class ControllersPairingStep {

        public String title;
        public int image;
        public Type type;

        /**
         * start is the first step and congratulationsEnd the last; isCloseToModule and
         * retryPairing both lead to a pairing attempt when the button is pressed.
         */
        public enum Type {
            start,
            isCloseToModule,
            retryPairing,
            congratulationsPairingSucceeded,
            congratulationsEnd,

        }

        /**
         * An image of 0 means no image; updateUI clears the image view in that case.
         */
        ControllersPairingStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }

    /* Section du récycler view */
    static class AnswersSection extends Section {


        int index;

        StepByStepBatchControllerPairingActivity activity;

        public AnswersSection(StepByStepBatchControllerPairingActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {


            // Every step type yields zero content items, so the section lists no answer buttons.
            switch(activity.currentStep.type) {
                case start:
                    return 0;
                case isCloseToModule:
                    return 0;
                case retryPairing:
                    return 0;
                case congratulationsPairingSucceeded:
                    return 0;
                case congratulationsEnd:
                    return 0;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new AnswersViewHolder(view);
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            // Each click passes the position captured at bind time to handleAnwerClick.
            final AnswersViewHolder viewHolder = (AnswersViewHolder) holder;


            viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) { return 0; }

        class AnswersViewHolder extends RecyclerView.ViewHolder
        {

            private Button tvTitle;

            public AnswersViewHolder(View view)
            {
                super(view);
                // The lookup runs inside the item layout, so it finds the item's own button and
                // not the activity's bottom button with the same id.
                tvTitle = (Button) view.findViewById(R.id.button);
            }
        }

    }


    /* Animation pour la transiton entre les steps*/

    public static void animatedChange(Context context, final View v, final Runnable runnable) {

        // Fades the view out, runs the runnable when the fade-out ends so the change happens while
        // the view is hidden, then fades it back in.
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {

                runnable.run();

                // The fade-in listener has empty callbacks, so nothing runs after the view is
                // visible again.
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationRepeat(Animation a) {}
                    public void onAnimationStart(Animation a) {}
                    public void onAnimationEnd(Animation a) {}
                });


                v.startAnimation(anim_in);
            }

            public void onAnimationRepeat(Animation a) {}
            public void onAnimationStart(Animation a) {}
        });

        v.startAnimation(animation);
    }

}
