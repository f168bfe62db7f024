/*
 * Runs the step-by-step screen for adding a module to a pool or garden during setup or from the
 * app. onCreate picks a first StartSetupStep from the intent or saved state and the current
 * device, pool and garden. updateUI shows the step's title, image, answer list and button, and
 * answer clicks or the button move to a new step, open a helper activity, or start a chain of
 * Networking calls (account, garden, pool, module and program uploads, then device.setupWrite()).
 * onProductEvent then hides the busy indicator, reports sent data and shows the completion popup.
 * The shared fields currentStep, featureSteps and localDeviceCacheCopy carry state between these
 * stages, and every success path ends in nextFeatureStep or an isNextAction step.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import fr.welmevio.connectedpool.data_model.products.IPX;

/**
 * device, deviceToReplace, connectedPool, connectedGarden, mThisActivity, mEnteteTextView and
 * isResumed are not declared here, so they come from WFBLActivity or its superclasses; most
 * methods below read them directly and assume they are set before onCreate runs.
 */
public class StartSetupActivity extends WFBLActivity {

    private ArrayList<Integer> availableControllerTypes = new ArrayList<>();
    /**
     * Filled at most once, in onCreate, from the first feature step. In the isChooseModule step
     * the answer list has one row per entry, and handleAnswerClick uses the row position as an
     * index into this list, so both must see the same order. If no feature step is given, or its
     * container is null, the list stays empty and that step shows no rows.
     */
    private ArrayList<Product.ProductCategory> availableCategories = new ArrayList<>();
    /**
     * Value object for one screen state: its type decides the answer rows and the button, title is
     * the shown text, and image is a drawable resource id where 0 means no image. Transitions
     * always build a new instance, never change fields, so the adapter can compare references to
     * detect a step change.
     */
    static class StartSetupStep{
        /**
         * isAddRelay and isNextAction each give two answer rows, isChooseModule one row per
         * category, and the other two types show no rows but a Next button.
         */
        public enum Type {
            isAddRelay,
            isChooseModule,
            checkThatTheLEDTurnGreen,
            isCongratulations,
            isNextAction
        }
        public String title;
        public int image;
        public Type type;
        /**
         * Parameters are stored as given; a title is usually a resolved string resource and the
         * image a drawable id or 0.
         */
        StartSetupStep(Type aType, String aTitle, int aImage){
            title = aTitle;
            image = aImage;
            type = aType;

        }
    }
    /**
     * True when the screen is part of first installation. It decides whether the congratulations
     * button registers the device with the user, garden and pool, and whether success offers an
     * isNextAction step before moving on.
     */
    private Boolean fromInstallation = false;
    /**
     * Queue of the onboarding features still to do; its head is the feature being set up now.
     * nextFeatureStep removes the head, and the list is forwarded to each child activity and kept
     * across recreation through onSaveInstanceState.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * When true, a relay product skips the LED check and opens directly on the congratulations
     * step.
     */
    private Boolean batchPairingDone = false;
    /**
     * Taken from the head of featureSteps in onCreate, or none when the queue is null or empty;
     * nextFeatureStep does not update it, since it leaves this activity or stays on the same
     * feature.
     */
    private ConnectedGardenOnboardingActivity.FeatureStep currentFeatureStep;
    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    private RecyclerView recyclerView;
    private StartSetupRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Drives updateUI, the button handler, the answer list and handleAnswerClick; it must be
     * non-null once onCreate ends, which every branch there ensures.
     */
    private StartSetupStep currentStep;
    private TextView mOptionTextView;
    private CurvesView curvesView;


    /**
     * Handler on the main looper used to delay list refreshes after bluetooth events.
     */
    private Handler UIRefreshHandler;

    private Runnable UIRefreshRunnable;

    /**
     * True while a delayed refresh is queued; onBluetoothEvent ignores further events until the
     * runnable clears it.
     */
    private boolean delayedRefresh = false;

    /**
     * Clone of the cached device data taken in onCreate. setValuesAfterCreate refills it from the
     * device and writes pressure thresholds into it, and handleDeviceAdded copies it back into the
     * cache before uploading. It stays null when no device is present.
     */
    private Product localDeviceCacheCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // Saved state wins over the intent so a recreated activity keeps the queue progress and
        // pairing flag it had, not the values it was first started with.
        if(savedInstanceState != null)
        {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
            batchPairingDone = savedInstanceState.getBoolean("batchPairingDone", false);
        }
        else if(getIntent() != null )
        {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            batchPairingDone = getIntent().getBooleanExtra("batchPairingDone", false);
        }

        // Only the first feature step decides which product categories can be chosen.
        if(featureSteps == null || featureSteps.isEmpty()){

            currentFeatureStep = ConnectedGardenOnboardingActivity.FeatureStep.none;
        }
        else{

            currentFeatureStep = featureSteps.get(0);
            // Each branch needs its container: a pool step without a connected pool, or a watering
            // or lighting step without a garden, leaves availableCategories empty.
            if(connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool){
                availableCategories.addAll(Product.getPoolCategories());
            }
            else if(connectedGarden != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.watering){
                availableCategories.addAll(Product.getWateringCategories());
            }
            else if(connectedGarden != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.lighting){
                availableCategories.addAll(Product.getLightingCategories());
            }
        }


        // With a device present the screen starts on a confirmation step; without one it starts on
        // choosing what to add.
        if(device != null) {
            // The clone is taken before any setup changes so later writes to the cache can be
            // replaced by this snapshot; getDeviceCache must return a cache entry for the device
            // here.
            localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
            if (device.isRelayProduct() && !batchPairingDone ) {
                // Only the picture differs with the relay's type code: type 6 uses one LED image,
                // every other relay type the other.
                if (device.manufacturerData.getType() == 6) {
                    currentStep = new StartSetupStep(StartSetupStep.Type.checkThatTheLEDTurnGreen, getString(R.string.checkThatTheLEDTurnsGreen), R.drawable.lrmb_eth_green_led);
                }else {
                    currentStep = new StartSetupStep(StartSetupStep.Type.checkThatTheLEDTurnGreen, getString(R.string.checkThatTheLEDTurnsGreen), R.drawable.lrmb_green_led);
                }

            } else {
                if(fromInstallation) {
                    device.isPoolSensorProduct();
                }
                // Non-relay products, and relays whose batch pairing is already done, start
                // directly on congratulations.
                currentStep = new StartSetupStep(StartSetupStep.Type.isCongratulations, getString(R.string.congratulations), R.drawable.congratulations);
            }

        }
        else{

            // A garden-based app checks for a relay product in the garden, a pool-based one for a
            // gateway in the pool; if none is found the user is first asked to add a relay, with
            // "LR-MB" filled into the title.
            if(App.getInstance().isConnectedGardenBased()){
                if(connectedGarden != null && connectedGarden.getRelayProduct() != null) {
                    currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
                }
                else {
                    currentStep = new StartSetupStep(StartSetupStep.Type.isAddRelay, getString(R.string.addRelayX, "LR-MB"), 0);
                }
            }
            else{
                if(connectedPool != null && connectedPool.getGateway() != null) {
                    currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
                }
                else {
                    currentStep = new StartSetupStep(StartSetupStep.Type.isAddRelay, getString(R.string.addRelayX, "LR-MB"), 0);
                }

            }
        }

        // The adapter reads currentStep and availableCategories from this activity at each bind,
        // so calling its update() after changing them is enough to show the new answers.
        recyclerViewAdapter = new StartSetupRecyclerViewAdapter(((StartSetupActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // updateUI shows this button only for the congratulations and LED-check steps, so those
        // are the only types handled.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentStep.type){
                    case isCongratulations:
                        // Replacement path: the new module takes the old one's place; if the old
                        // one was wintered, wintering is turned off on the new one, and
                        // handleDeviceAdded runs whether that call succeeds or fails, so only the
                        // replacement itself can stop the flow.
                        if(deviceToReplace != null) {
                            showBusy(true);
                            Networking.replaceModule(deviceToReplace, device, new Runnable() {
                                @Override
                                public void run() {
                                    if (deviceToReplace.generalData.isWintered()) {
                                        Networking.setModuleWinteringState(device, false, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        handleDeviceAdded();
                                                    }
                                                }
                                                , new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        handleDeviceAdded();
                                                    }
                                                });
                                    } else {
                                        handleDeviceAdded();
                                    }
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                        else{
                            // Outside installation no user, garden or pool registration is made
                            // here; the flow goes straight to the cloud uploads in
                            // handleDeviceAdded.
                            if(!fromInstallation) {
                                showBusy(true);
                                handleDeviceAdded();
                            }
                            else{
                                // LoRaWAN products are written to first; the later product event
                                // of type 4 or 6 then calls addDevice (see onProductEvent). Other
                                // products are registered first, and setupWrite follows from
                                // handleDeviceAdded.
                                if(deviceShouldBeSetupBeforePlatformAddition()){
                                    showBusy(true);
                                    device.setupWrite();
                                }
                                else {
                                    addDevice();
                                }
                            }
                        }
                        break;
                    case checkThatTheLEDTurnGreen:
                        {
                            // Collects the serial numbers of LoRa children already in the garden
                            // (garden-based app only) and in the pool. With none there is nothing
                            // to batch pair, so the flow moves to congratulations; otherwise the
                            // batch pairing screen opens for this relay, identified by its serial
                            // number.
                            ArrayList<String> alreadyPaired = new ArrayList<>();
                            if(App.getInstance().isConnectedGardenBased()) {
                                if(connectedGarden != null) {
                                    for (Product product : connectedGarden.getProducts()) {
                                        if (product.isLoRaChild()) {
                                            alreadyPaired.add(product.manufacturerData.getSN());
                                        }
                                    }
                                }
                            }
                            if(connectedPool != null) {
                                for (Product product : connectedPool.getProducts()) {
                                    if (product.isLoRaChild()) {
                                        alreadyPaired.add(product.manufacturerData.getSN());
                                    }
                                }
                            }

                            // Example: a pool with only a gateway and no LoRa children gives an
                            // empty list, so the step becomes congratulations and the Next button
                            // then registers the relay.
                            if(alreadyPaired.isEmpty()){
                                currentStep = new StartSetupStep(StartSetupStep.Type.isCongratulations, getString(R.string.congratulations), R.drawable.congratulations);
                                updateUI();

                            }
                            else{
                                Intent myIntent = new Intent(mThisActivity, StepByStepBatchControllerPairingActivity.class);
                                myIntent.putExtra("fromInstallation", fromInstallation);
                                myIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                myIntent.putExtra("featureSteps", featureSteps);
                                startActivity(myIntent);
                                StartSetupActivity.this.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                            }

                        }
                        break;
                    default:
                        break;
                }
            }
        });


        // The toolbar becomes the action bar so the up arrow is shown; its tap is routed to
        // onBackPressed below.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mOptionTextView = findViewById(R.id.optionTextView);
        curvesView = findViewById(R.id.blueCurves);
        // Sets the curve style drawn behind the toolbar.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartSetupActivity.this.onBackPressed();
            }
        });
        // Sets the header text; updateUI replaces it on every call, including the one in onResume.
        initGUID();

        // Created at the end of onCreate but only used by onBluetoothEvent, which does nothing
        // unless the activity is resumed, so it is always set before use.
        UIRefreshHandler = new Handler(Looper.getMainLooper());
        UIRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before refreshing so a bluetooth event arriving during the
                // refresh can queue the next one.
                delayedRefresh = false;
                recyclerViewAdapter.update();
            }
        };
    }

    /**
     * Only LoRaWAN products are written to before being added to the platform; every other product
     * is added first.
     */
    private boolean deviceShouldBeSetupBeforePlatformAddition() {
        if(device.isLoRaWANProduct()){
            return true;
        }
        return false;
    }


    /**
     * Saves the three values onCreate reads back, so a recreated screen resumes the same queue and
     * pairing state; currentStep itself is not saved and is rebuilt from them.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
        savedInstanceState.putBoolean("batchPairingDone", batchPairingDone);
    }

    /**
     * Overrides the superclass hook that sets the header text.
     */
    @Override
    protected void initGUID() {

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));

    }

    /**
     * updateUI runs on every resume so that, after returning from a helper, pairing or QR
     * activity, the title, image, answers and button match currentStep.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
        ensureBleIsAvailable();

    }

    /**
     * Also decides the option text in the toolbar: "finished", "disconnect" or hidden.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(getString(R.string.setup));
        // "Finished" appears while choosing a module for watering or lighting, or for a pool that
        // already has products, and skips to the next feature.
        if(currentStep.type == StartSetupStep.Type.isChooseModule && (
                (currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.watering ||
                 currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.lighting) ||
                (currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool && connectedPool != null && !connectedPool.getProducts().isEmpty()))){
            mOptionTextView.setText(R.string.finished);
            mOptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextFeatureStep();
                }
            });
            mOptionTextView.setVisibility(View.VISIBLE);
        }
        else if(currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool && connectedPool != null && !connectedPool.getRemoteIdentifier().isEmpty() && connectedPool.getProducts().isEmpty()){

            mOptionTextView.setText(R.string.disconnect);
            mOptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    App.getInstance().setUserToken("");
                    App.getInstance().setUserJSON(new JSONObject());

                    Intent loginIntent = new Intent(mThisActivity, LoginActivity.class);
                    startActivity(loginIntent);
                    StartSetupActivity.this.overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                    finish();
                }
            });
            mOptionTextView.setVisibility(View.VISIBLE);

        }
        else {
            mOptionTextView.setVisibility(View.GONE);
        }

        // Each of the three views fades out, has its content swapped while invisible, and fades
        // back in; see animatedChange.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(currentStep.title);
            }
        });
        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // An image id of 0 clears the picture; otherwise the bitmap is decoded at the
                // view's current size to limit memory.
                if(currentStep.image != 0) {
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                }
                else{
                    imageView.setImageBitmap(null);
                }
            }
        });
        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });



        // Only the congratulations and LED-check steps use the Next button; the other steps are
        // answered through the list, so the button is disabled and removed from the layout.
        switch (currentStep.type){
            case isCongratulations:
            case checkThatTheLEDTurnGreen:
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.next);
                break;
            case isAddRelay:
            case isChooseModule:
            case isNextAction:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            default:
                break;

        }
    }

    /**
     * Index is the row position from AnswersSection. isAddRelay: 0 is yes, 1 is no;
     * isChooseModule: index into availableCategories; isNextAction: 0 adds another module, 1 ends
     * the feature. Other step types ignore clicks.
     */
    public void handleAnswerClick(int index){
        switch (currentStep.type){
            case isAddRelay:
                switch (index) {
                    case 0:
                    {
                        ArrayList<Integer> types = new ArrayList<>();
                        Intent myIntent = new Intent(mThisActivity, HelpBlActivity.class);
                        // The help screen receives the fixed type codes 6, 16 and 19 as the relays
                        // it may look for.
                        types.addAll(Arrays.asList(6, 16, 19));
                        myIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                        myIntent.putExtra("fromInstallation", fromInstallation);
                        myIntent.putExtra("featureSteps", featureSteps);

                        startActivityForResult(myIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                        StartSetupActivity.this.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        break;
                    }
                    case 1:
                    {

                        // "No" skips adding a relay and goes straight to choosing a module.
                        currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
                        updateUI();
                        break;
                    }
                }
                break;
            case isChooseModule:
                // The chosen category decides between scanning a QR code and the bluetooth help
                // screen; index must be below availableCategories.size(), which holds because the
                // list only has that many rows.
                boolean shoWQRCodeLaunchedActivity = Product.isQRCodeSetup(availableCategories.get(index));

                if(shoWQRCodeLaunchedActivity){
                    Intent myIntent = new Intent(this, BarcodeCaptureActivity.class);

                    myIntent.putExtra("fromInstallation", fromInstallation);
                    myIntent.putExtra("featureSteps", featureSteps);
                    myIntent.putExtra("productCategory", availableCategories.get(index));

                    // The pool controller's serial number is passed only when the pool has one.
                    if(connectedPool.getPoolController() != null) {
                        myIntent.putExtra("deviceSerialNumber", connectedPool.getPoolController().manufacturerData.getSN());
                    }

                    startActivityForResult(myIntent, BarcodeCaptureActivity.HELP_QR_ACTIVITY);
                    StartSetupActivity.this.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                }
                else {
                    ArrayList<Integer> types = new ArrayList<>();

                    Intent myIntent = new Intent(mThisActivity, HelpBlActivity.class);
                    // The help screen is limited to the type codes of the chosen category.
                    types.addAll(availableCategories.get(index).getTypes());
                    myIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                    myIntent.putExtra("fromInstallation", fromInstallation);
                    myIntent.putExtra("featureSteps", featureSteps);
                    myIntent.putExtra("productCategory", availableCategories.get(index));

                    startActivityForResult(myIntent, HelpBlActivity.HELP_BL_ACTIVITY);
                    StartSetupActivity.this.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                }

                break;
            case isNextAction:
                switch (index) {
                    case 0:
                    {
                        // "Add another module" returns to the category list for the same feature.
                        currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
                        updateUI();
                        break;
                    }
                    case 1:
                        nextFeatureStep();
                    break;
                }
                break;
        }
    }

    /**
     * Starts the registration chain user, then garden, then pool, then handleDeviceAdded. Each
     * network failure hides the busy indicator, shows the internet error popup and stops the chain
     * there.
     */
    private void addDevice(){
        showBusy(true);
        addDeviceToUser();
    }

    private void addDeviceToUser(){
        // A module without an IJC id waits for the server reply before going on; one that has an
        // id calls the overload without callbacks and continues at once.
        if(device.manufacturerData.getIdIJC().isEmpty()) {
            Networking.addModuleToUser(device, new Runnable() {
                @Override
                public void run() {
                    addDeviceToGarden();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
        }
        else{
            Networking.addModuleToUser(device);
            addDeviceToGarden();
        }
    }

    private void addDeviceToGarden(){


        // With a garden, devices that cannot join a garden go straight to the pool step. A
        // garden-based app without a garden reports an error for a device that could join one;
        // every other case continues with the pool.
        if(connectedGarden != null){

            if(!device.canBeAddedToGarden()){
                addDeviceToPool();
            }
            else {

                // The serial number is added to the local garden list before the request is sent.
                connectedGarden.getProductsSerialNumbers().add(device.manufacturerData.getSN());

                Networking.addModuleToGarden(device, connectedGarden, new Runnable() {
                    @Override
                    public void run() {
                        addDeviceToPool();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }

        }
        else if(App.getInstance().isConnectedGardenBased()  && device.canBeAddedToGarden()) {
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        }
        else{
            addDeviceToPool();
        }
    }

    /**
     * Mirrors addDeviceToGarden for the pool: with a pool, only devices that can join it are sent
     * to the server; a pool-based app without a pool reports an error for such a device; otherwise
     * the chain ends in handleDeviceAdded.
     */
    private void addDeviceToPool(){

        if(connectedPool != null) {

            if(device.canBeAddedToPool()) {

                Networking.addModuleToPool(device, connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        handleDeviceAdded();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
            else{
                handleDeviceAdded();
            }
        }
        else if(App.getInstance().isConnectedPoolBased()  && device.canBeAddedToPool()){
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        }
        else{
            handleDeviceAdded();
        }
    }

    /**
     * Last common step after registration or replacement. It restores the prepared settings into
     * the cache, then by product kind uploads the module, sometimes also its programs, and then
     * writes the setup to the device. On those success paths the busy indicator stays on;
     * onProductEvent hides it when the device answers. Products needing no upload go directly to
     * the next step.
     */
    private void handleDeviceAdded(){


        if(device != null){
            // setValuesAfterCreate fills localDeviceCacheCopy with the pressure thresholds, and
            // the copy into the cache means the uploads below send those values.
            setValuesAfterCreate();
            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
        }

        // Programming products upload module data, then programs, then write the setup to the
        // device, in that order, each step only after the previous request succeeds.
        if(device.isPoolProgrammingProduct()){
            // For type 33 combined with one of the listed pool controller type codes, the first
            // program is set to on before upload.
            if(device.manufacturerData.getType() == 33 &&
                    (connectedPool.getPoolController().manufacturerData.getType() == 21 ||
                            connectedPool.getPoolController().manufacturerData.getType() == 151 ||
                            connectedPool.getPoolController().manufacturerData.getType() == 48 ||
                            connectedPool.getPoolController().manufacturerData.getType() == 73 ||
                            connectedPool.getPoolController().manufacturerData.getType() == 23))
            {

                DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
            }
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                @Override
                public void run() {
                    Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device),  new Runnable() {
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
                    });

                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            });

        }
        else {

            // These types, and type 47 whose fourth input is a pressure sensor, upload only module
            // data before the setup write.
            if (device.manufacturerData.getType() == 29 || device.manufacturerData.getType() == 30
                    || (device.manufacturerData.getType() == 47
                    && device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor)
                    || device.manufacturerData.getType() == 99
                    || device.manufacturerData.getType() == 4095) {
                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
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
                });
            }
            else if(device.manufacturerData.getType() == IPX.TYPE && device.ipxData.getmIpxType() == 2) {
                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                    @Override
                    public void run() {
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        Networking.IJCReportModuleDatasSent(device, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));
                                nextFeatureStep();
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
            }  else if (device.manufacturerData.getType() == 71
                    || device.manufacturerData.getType() == 79
                    || device.manufacturerData.getType() == 74
                    || device.manufacturerData.getType() == 75
                    || device.manufacturerData.getType() == 87
                    || device.manufacturerData.getType() == 89) {
                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                    @Override
                    public void run() {
                        Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device),  new Runnable() {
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
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
            else if(device.isWaterLevelRegulator()) {
                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                    @Override
                    public void run() {
                        Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device),  new Runnable() {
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
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
            else {
                showBusy(false);
                if(fromInstallation) {

                    if(connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool){

                        ArrayList<Integer> types = new ArrayList<>();
                        for(Product.ProductCategory category : Product.getPoolCategories()){
                            types.addAll(category.getTypes());
                        }
                        if(connectedPool.canAddDeviceOfTypes(types)) {
                            currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                            updateUI();
                        }
                        else{
                            nextFeatureStep();
                        }
                    }
                    else if(connectedGarden != null && currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.none){
                        currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                        updateUI();
                    }
                    else{
                        nextFeatureStep();
                    }
                }
                else{
                    nextFeatureStep();
                }
            }

        }
    }

    /**
     * Drops the finished feature from the head of the queue. Example: [pool, watering] becomes
     * [watering] and a garden-based app opens the garden onboarding screen with it; [pool] becomes
     * empty and the main view opens as a new task, clearing the back stack. With steps left in a
     * pool-based app no activity is started.
     */
    private void nextFeatureStep(){
        if(featureSteps != null && !featureSteps.isEmpty()){
            featureSteps.remove(0);
        }

        if(featureSteps == null || featureSteps.isEmpty()){
            Intent myIntent = App.getMainViewIntent(mThisActivity);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            StartSetupActivity.this.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
            finish();
        }
        else{

            if(App.getInstance().isConnectedGardenBased()){
                Intent myIntent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                myIntent.putExtra("fromInstallation", fromInstallation);
                myIntent.putExtra("featureSteps", featureSteps);
                startActivity(myIntent);
                StartSetupActivity.this.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                finish();
            }

        }
    }

    /**
     * Throttles list refreshes to one per second. Example: type 1 events at 0, 300 and 900 ms
     * queue one refresh at about 1000 ms; the later two find delayedRefresh true and are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event){
        super.onBluetoothEvent(event);
        if(isResumed && event.type == 1 && !delayedRefresh) {
            delayedRefresh = true;
            // Removes any earlier queued refresh before posting the new one, so only one runnable
            // is ever pending.
            UIRefreshHandler.removeCallbacksAndMessages(null);
            UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000L);
        }
    }


    /**
     * Handles only events about this screen's device while resumed. Type 1 refreshes the screen,
     * type 3 passes identification to the superclass handler, and types 4 and 6 finish setup after
     * a write.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event){

        if(isResumed && event.product != null && event.product.equals(device)) {
            switch (event.type) {
                case 1:
                    // Signals with a sound that the device answered, then shows its new state.
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                    break;
                case 3:
                   onProductIdentification(device);
                    break;
                case 4:
                    // On the congratulations step, type 4 only shows the completion popup and
                    // picks the next step when it is closed; the return keeps the type 6 handling
                    // from running.
                    switch (currentStep.type){
                        case isCongratulations:
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                @Override
                                public void run() {
                                    if(fromInstallation) {

                                        if(connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool){

                                            ArrayList<Integer> types = new ArrayList<>();
                                            for(Product.ProductCategory category : Product.getPoolCategories()){
                                                types.addAll(category.getTypes());
                                            }
                                            if(connectedPool.canAddDeviceOfTypes(types)) {
                                                currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                                updateUI();
                                            }
                                            else{
                                                nextFeatureStep();
                                            }
                                        }
                                        else if(connectedGarden != null && currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.none){
                                            currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                            updateUI();
                                        }
                                        else{
                                            nextFeatureStep();
                                        }
                                    }
                                    else{
                                        nextFeatureStep();
                                    }
                                }
                            });
                            return;
                        default:
                            break;
                    }
                    // Falls through for other steps: this event also runs the provisioning completion below
                case 6:
                    // LoRaWAN devices are registered with user, garden and pool only now, after
                    // their setup write.
                    if(deviceShouldBeSetupBeforePlatformAddition()) {
                        addDevice();
                    }
                    else if(device.manufacturerData.getNbOut() > 0){
                         Networking.IJCReportModuleDatasSent(device, new Runnable() {
                            @Override
                            public void run() {
                                Networking.IJCReportProgramsDatasSent(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        App.getInstance().getInfoManager().showPopupCheck( mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                            @Override
                                            public void run() {
                                                if(fromInstallation) {
                                                    if(connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool){

                                                        ArrayList<Integer> types = new ArrayList<>();
                                                        for(Product.ProductCategory category : Product.getPoolCategories()){
                                                            types.addAll(category.getTypes());
                                                        }
                                                        if(connectedPool.canAddDeviceOfTypes(types)) {
                                                            currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                                            updateUI();
                                                        }
                                                        else{
                                                            nextFeatureStep();
                                                        }
                                                    }
                                                    else if(connectedGarden != null && currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.none){
                                                        currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                                        updateUI();
                                                    }
                                                    else{
                                                        nextFeatureStep();
                                                    }
                                                }
                                                else{
                                                    nextFeatureStep();
                                                }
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
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        }); 
                    } 
                    else if(device.manufacturerData.getType() == 25
                            || device.manufacturerData.getType() == 29
                            || device.manufacturerData.getType() == 30
                            || device.isCanLevelIndicator()
                            || device.manufacturerData.getType() == 47
                            && device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
                        Networking.IJCReportModuleDatasSent(device, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                    @Override
                                    public void run() {
                                        if(fromInstallation) {
                                            if(connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool){

                                                ArrayList<Integer> types = new ArrayList<>();
                                                for(Product.ProductCategory category : Product.getPoolCategories()){
                                                    types.addAll(category.getTypes());
                                                }
                                                if(connectedPool.canAddDeviceOfTypes(types)) {
                                                    currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                                    updateUI();
                                                }
                                                else{
                                                    nextFeatureStep();
                                                }
                                            }
                                            else if(connectedGarden != null && currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.none){
                                                currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                                updateUI();
                                            }
                                            else{
                                                nextFeatureStep();
                                            }
                                        }
                                        else{
                                            nextFeatureStep();
                                        }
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
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Rebuilds localDeviceCacheCopy from the device and stores pressure alert thresholds for the
     * first input that is a pressure sensor; without such an input, or without input data, the
     * copy taken in onCreate stays as it was.
     */
    private void setValuesAfterCreate() {
        int pressureIndex = -1;

        if(device.inputsData != null) {
            // The loop stops at the first pressure sensor, so only one input gets thresholds.
            for (int i = 0; i < device.inputsData.mInputs.length; ++i) {
                if (device.inputsData.mInputs[i].getType() == Input.SensorType.pressureSensor) {
                    pressureIndex = i;
                    break;
                }
            }
        }

        if(pressureIndex != -1) {

            // Refreshes the snapshot from the device so the thresholds are set on current data.
            device.copyFieldsTo(localDeviceCacheCopy);

            JSONObject pressureJSON = localDeviceCacheCopy.inputsData.mInputs[pressureIndex].getPoolPressureAlertsVariablesJson();

            // Missing keys default to 0 static, 0 nominal, 0 maximal, 20 percent and 90 percent
            // tolerances, and 2 values. Example: static 0.5, nominal 1.5, tolerance 20 gives 0.2 ×
            // (1.5 − 0.5) + 0.5 = 0.7 for the low threshold of setting 0 and the high threshold of
            // setting 3; maximal 2.5 at 90 percent gives 2.25 for the high threshold of setting 0.
            // calculateRawValue converts each value before it is stored.
            double pressureFixedPoint = pressureJSON.optDouble("staticPressure", 0);
            double errorPercentDown = pressureJSON.optDouble("staticPressurePercentageTolerance", 20);
            double errorPercentUp = pressureJSON.optDouble("maximalPressurePercentageTolerance", 90);
            double maximalPressure = pressureJSON.optDouble("maximalPressure", 0);
            double nominalPressure = pressureJSON.optDouble("nominalPressure", 0);
            int nbValues = pressureJSON.optInt("numberOfValuesBeforeStaticPressureAlert", 2);

            // Static pressure over staticPressurePercentageTolerance
            localDeviceCacheCopy.inputsData.mInputs[pressureIndex].getInputOutputsSettings(0).setOutputLowRawValue(localDeviceCacheCopy.inputsData.mInputs[pressureIndex].calculateRawValue(errorPercentDown / 100. * (nominalPressure - pressureFixedPoint) + pressureFixedPoint));

            // Maximum pressure over maximalPressurePercentageTolerance
            localDeviceCacheCopy.inputsData.mInputs[pressureIndex].getInputOutputsSettings(0).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[pressureIndex].calculateRawValue(errorPercentUp / 100. * maximalPressure));

            //Static pressure Lost of static pressure over staticPressurePercentageTolerance
            localDeviceCacheCopy.inputsData.mInputs[pressureIndex].getInputOutputsSettings(3).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[pressureIndex].calculateRawValue(errorPercentDown / 100. * (nominalPressure - pressureFixedPoint) + pressureFixedPoint));

            // Static pressure varies after number values
            localDeviceCacheCopy.inputsData.mInputs[pressureIndex].setSettlingTimeOff(nbValues);
        }

    }

    /**
     * Holds one answer section whose rows depend on the activity's current step; there is no
     * separate data list to keep in sync.
     */
    private class StartSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StartSetupActivity activity;

        public StartSetupRecyclerViewAdapter( StartSetupActivity activity) {
            this.activity = activity;

            // The section is registered under the key "1" with index 0.
            addSection(String.valueOf(1), new AnswersSection(activity, 0));

        }

        /**
         * Full refresh, since a step change can change every row's count, text and enabled state.
         */
        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * Answer rows for the current step: it counts them, sets each row's text and enabled state,
     * and sends clicks to handleAnswerClick with the row position.
     */
    static class AnswersSection extends Section {
        StartSetupActivity activity;

        int index;

        public AnswersSection(StartSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {

            // The LED-check and congratulations steps give zero rows, so the list is empty there
            // and the Next button is used instead.
            switch (activity.currentStep.type){
                case isAddRelay:
                    return 2;
                case isChooseModule:
                    return activity.availableCategories.size();
                case isNextAction:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new
                    AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final AnswersViewHolder itemHolder = (AnswersViewHolder) holder;
            switch (activity.currentStep.type){
                case isAddRelay:
                    switch (position){
                        case 0: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        }
                        case 1:{
                            itemHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                        }
                    }
                    break;
                case isChooseModule:
                    // For garden features every category is offered; for a pool each row's enabled
                    // state is set explicitly because holders are recycled and would otherwise
                    // keep an earlier row's state.
                    if(activity.connectedGarden != null &&
                        activity.currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.pool) {
                        itemHolder.tvTitle.setEnabled(true);
                        itemHolder.tvTitle.setAlpha(1f);
                        itemHolder.tvTitle.setText(activity.availableCategories.get(position).getDisplayName());
                    }
                    else{
                        Product.ProductCategory category = activity.availableCategories.get(position);
                        itemHolder.tvTitle.setText(category.getDisplayName());

                        // A pool category is enabled only when the pool can take one of its type
                        // codes. The techno treatment category also needs a pool controller and a
                        // gateway and no existing treatment controller, and the two-wire power
                        // monitoring category is disabled once the pool has one. Disabled rows are
                        // dimmed to 60 percent alpha and, as disabled views, do not pass clicks
                        // on.
                        if(activity.connectedPool.canAddDeviceOfTypes(category.getTypes())){

                            if(activity.availableCategories.get(position) == Product.ProductCategory.poolTechnoTreatementDevice &&
                                    (activity.connectedPool.getPoolController() == null ||
                                            activity.connectedPool.getPoolTechnologiesTreatmentController() != null ||
                                            activity.connectedPool.getGateway() == null)) {
                                itemHolder.tvTitle.setEnabled(false);
                                itemHolder.tvTitle.setAlpha(0.6f);
                            }
                            else if(activity.availableCategories.get(position) == Product.ProductCategory.twoWirePowerMonitoringController &&
                                    activity.connectedPool.getTwoWirePowerMonitoringController() != null) {
                                itemHolder.tvTitle.setEnabled(false);
                                itemHolder.tvTitle.setAlpha(0.6f);
                            }
                            else{
                                itemHolder.tvTitle.setEnabled(true);
                                itemHolder.tvTitle.setAlpha(1f);
                            }
                        }
                        else{
                            itemHolder.tvTitle.setEnabled(false);
                            itemHolder.tvTitle.setAlpha(0.6f);
                        }
                    }
                    break;
                case isNextAction:
                    switch (position){
                        case 0: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.addAnotherModule));
                            break;
                        }
                        case 1:{
                            itemHolder.tvTitle.setText(activity.getString(R.string.endSetup));
                            break;
                        }
                    }
                    break;
            }

            // Captures the step this row was bound for; a tap on a row still on screen after the
            // step changed, for example during the fade, is dropped instead of being read against
            // the new step.
            final StartSetupStep boundStep = activity.currentStep;
            itemHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.currentStep == boundStep) {
                        activity.handleAnswerClick(position);
                    }
                }
            });
        }
        class AnswersViewHolder extends RecyclerView.ViewHolder {
            /**
             * The row is a Button found by the id button in the item layout.
             */
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the same layout, so there is only one view type.
            return 0;
        }
    }

    /**
     * Fades the view out, runs the runnable when the fade-out ends so the content changes while
     * invisible, then fades it back in. New animation objects are loaded on each call because each
     * carries its own listener.
     */
    public static void animatedChange(final Context context, final View v, final Runnable runnable){

        final Animation animFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);


        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
                animFadeIn.setAnimationListener(new Animation.AnimationListener() {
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
                v.startAnimation(animFadeIn);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        v.startAnimation(animFadeOut);
    }

    /**
     * After the DFU request with RESULT_OK no step does anything further. Any other result, such
     * as a helper or QR screen closed without success, rebuilds the pool's serial number list from
     * its products that have an IJC id.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_BLE_DFU) {
                switch (currentStep.type){
                    case isAddRelay:
                        break;
                    case isChooseModule:
                        break;
                    case checkThatTheLEDTurnGreen:
                        break;
                    default:
                        break;

                }
            }
        } else {

            // Example: products A with IJC id "x" and B with an empty id leave only A's serial
            // number in the list passed to setProductsSerialNumbers.
            if(connectedPool != null) {
                ArrayList<Product> goodProducts = connectedPool.getProducts();
                ArrayList<String> productSerialNumbers = new ArrayList<>();
                for(Product product : connectedPool.getProducts()){
                    if(product.manufacturerData.getIdIJC().isEmpty()){
                        goodProducts.remove(product);
                    }
                }
                for(Product product : goodProducts){
                    productSerialNumbers.add(product.manufacturerData.getSN());
                }
                connectedPool.setProductsSerialNumbers(productSerialNumbers);
            }
        }
    }

}
