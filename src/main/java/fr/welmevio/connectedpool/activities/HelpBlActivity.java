/*
 * Runs the Bluetooth Low Energy setup screen. The user picks a nearby device of the requested
 * manufacturer types and is sent on to the setup screen that fits it. onCreate reads the type
 * list, the replacement flag and the product category from the saved state or the launching
 * intent. It then builds the installation-guide queries and fills the nearby-device list and the
 * demo list. A tap on a device goes to handleListClick, which starts a firmware update or a setup
 * read; the read's ProductEvent reaches onProductEvent, then continueSetup (old-device unpairing
 * or a LoRa ping test), and ends in startDeviceSetupActivity. The inherited fields device,
 * connectedPool, connectedGarden and deviceToReplace carry the state between these steps, and one
 * Handler spaces out list refreshes.
 */
package fr.welmevio.connectedpool.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.DemoListAdapter;
import fr.welmevio.connectedpool.adapters.HelpBlAdapter;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The interface getter and setter expose installationGuideURL. Networking.getInstallationGuideURL
 * receives this activity, and its success callbacks in onStart and openDocument read that field
 * afterwards.
 */
public class HelpBlActivity extends WFBLActivity implements InstallationGuideURL
{
    public static final int HELP_BL_ACTIVITY = 4846;

    /**
     * Manufacturer types this screen searches for. They are passed to the adapter and used to
     * build the document queries. The first entry picks the demo product and decides whether the
     * demo list shows. An empty list closes the screen at once.
     */
    private ArrayList<Integer> mBlTypes;
    /**
     * Only restored and saved here, and defaults to false when absent.
     */
    private boolean keepDevices;
    /**
     * Defaults to true when neither the saved state nor the intent carries it. Every setup
     * activity launched from here receives it as an extra.
     */
    private boolean fromInstallation = true;
    /**
     * When false, onCreate clears the inherited deviceToReplace. When true, it selects the
     * replacement title and lets continueSetup unpair the old device before any setup begins.
     */
    private boolean replacingDevice = false; //Component replacement in general, could be the relay or manager
    /**
     * Becomes true the first time a type 6 event is accepted. Unpairing and the setup that follows
     * it therefore happen at most once per activity instance.
     */
    private boolean oldDeviceUnpaired = false;
    /**
     * Set in onActivityResult when the firmware update screen returns RESULT_OK. The next onResume
     * reads it and clears it.
     */
    private boolean fromDeviceUpdate = false;
    /**
     * True while an advertising-triggered refresh is waiting on UIRefreshHandler;
     * UIRefreshRunnable clears it. bleTimeoutStop posts its refresh without setting it.
     */
    private boolean delayedRefresh = false;
    /**
     * Kept across recreation as a parcelable list and forwarded unchanged to every setup activity
     * as the "featureSteps" extra.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Stays false unless the API level is at least JELLY_BEAN_MR2 and the package manager reports
     * FEATURE_BLUETOOTH_LE. When false, the warning text shows and onResume skips the list
     * refresh.
     */
    private boolean mBleFeature;
    private HelpBlAdapter mHelpAdapter;
    private CurvesView curvesView;
    /**
     * May be null. It selects the single distribution-board document, the demo device type and the
     * category-specific branches of startDeviceSetupActivity.
     */
    private Product.ProductCategory productCategory;

    /**
     * Query for the guide to fetch. onCreate sets it only when the map below holds exactly one
     * entry; the choice popup replaces it with the picked entry.
     */
    private JSONObject paramsForDocumentation;
    /**
     * Maps a display name to its installation-guide query. Because keys are labels, two types with
     * the same label collapse into one entry, the later put replacing the earlier.
     */
    private Map<String, JSONObject> paramsListForDocumentation;
    public String installationGuideURL;
    /**
     * Null until onCreateOptionsMenu runs, which is why the onStart callback checks it before
     * enabling the item.
     */
    private MenuItem installationGuideButton;

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread in onCreate. Both refresh paths post UIRefreshRunnable through it, so list refreshes
     * run on the UI thread.
     */
    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v){onBackPressed();
                }
            });
        }
        curvesView = findViewById(R.id.blueCurves);
        // The curves view is tinted with the reversed blue toolbar style used under the toolbar.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state takes priority over the intent, so a recreated activity keeps its values
        // even when the original intent carried different ones. Defaults are true for
        // fromInstallation and false for the other booleans.
        if (savedInstanceState != null)
        {
            mBlTypes = savedInstanceState.getIntegerArrayList("fr.welmevio.connectedpool.types");
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", true);
            keepDevices = savedInstanceState.getBoolean("keepDevices", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
            replacingDevice = savedInstanceState.getBoolean("replacingDevice", false);
            productCategory = (Product.ProductCategory) savedInstanceState.getSerializable("productCategory");
        }
        else if (getIntent() != null)
        {
            mBlTypes = getIntent().getIntegerArrayListExtra("fr.welmevio.connectedpool.types");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", true);
            keepDevices = getIntent().getBooleanExtra("keepDevices", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            replacingDevice = getIntent().getBooleanExtra("replacingDevice", false);
            productCategory = (Product.ProductCategory) getIntent().getSerializableExtra("productCategory");
        }

        // deviceToReplace is inherited. Clearing it here stops a leftover value from enabling
        // unpairing in the type 6 branch of onProductEvent.
        if (!replacingDevice)
        {
            deviceToReplace = null;
        }

        TextView title = findViewById(R.id.enteteTextView);
        if (!replacingDevice)
        {
            title.setText(R.string.startUp);
        }
        else
        {
            title.setText(R.string.deviceReplacement);
        }

        // With no type to search for there is nothing to show. The return skips the rest of the
        // setup, including adapter creation.
        if (mBlTypes.size() == 0)
        {
            finish();
            return;
        }

        // Documents available to the user
        paramsListForDocumentation = new HashMap<>();
        // A distribution board yields exactly one entry, keyed by the category display name,
        // whatever types were requested.
        if (productCategory != null && productCategory == Product.ProductCategory.distributionBoard)
        {
            JSONObject jsonDistributionBoard = new JSONObject();
            try
            {
                jsonDistributionBoard.put("documentType", "installation-guide");
                jsonDistributionBoard.put("product-type", "distribution-board");
            }
            catch (Exception ignored)
            {
            }
            paramsListForDocumentation.put(productCategory.getDisplayName(), jsonDistributionBoard);
        }
        else
        {
            // Each non-US type adds a query keyed by its manufacturer label. For example, two
            // non-US types with different labels give two entries, so paramsForDocumentation stays
            // null, onStart fetches nothing and the user picks a guide in the popup. If every type
            // is a US type, the map stays empty.
            for (int i : mBlTypes)
            {
                if (!Product.isUSProductType(i))
                {
                    JSONObject jsonProduct = new JSONObject();
                    try
                    {
                        jsonProduct.put("documentType", "installation-guide");
                        jsonProduct.put("product-type", Product.getPlatformType(i));
                    }
                    catch (Exception ignored)
                    {
                    }
                    paramsListForDocumentation.put(WFBLUtils.DonneLibelleManufacturerType(i), jsonProduct);
                }
            }
        }
        // Only one document to deliver
        if (paramsListForDocumentation.size() == 1) paramsForDocumentation = (JSONObject) paramsListForDocumentation.values().toArray()[0];

        // JELLY_BEAN_MR2 is API level 18. On older systems mBleFeature keeps its default of false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Use this check to determine whether BLE is supported on the device.  Then you can selectively disable BLE-related features.
            mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        NonScrollableListView helpListView = findViewById(R.id.helpListView);

        //the UI will be updated by the regular BLE discovery process inside HelpAdapter
        mHelpAdapter = new HelpBlAdapter(HelpBlActivity.this, R.layout.help_listitem, DataManager.getInstance().getNearbyBluetoothDevicesList(), mBlTypes, replacingDevice, productCategory);
        helpListView.setAdapter(mHelpAdapter);

        if (!mBleFeature)
        {
            // BLE is not available, tell the user to get a phone that supports it
            TextView warningTextView = findViewById(R.id.warningTextView);
            warningTextView.setVisibility(View.VISIBLE);
        }

        //Set up demo list
        NonScrollableListView demoListView = findViewById(R.id.demoListView);
        // The demo list shows only in the connected-garden build, and only when the first
        // requested type is neither 6 nor 99. Every other case hides it.
        if(App.getInstance().isConnectedGardenBased())
        {
            if(mBlTypes.get(0) == 6 || mBlTypes.get(0) == 99)
            {
                demoListView.setVisibility(View.GONE);
            }
        }
        else
        {
            demoListView.setVisibility(View.GONE);
        }

        UIRefreshHandler = new Handler();
        UIRefreshRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing the flag after the refresh lets the next advertising event schedule
                // another refresh.
                mHelpAdapter.notifyDataSetChanged();
                delayedRefresh = false;
            }
        };

        DemoListAdapter demoListAdapter;
        // Tapping any demo item turns this screen into a demo session for the first requested
        // type.
        demoListAdapter = new DemoListAdapter(mThisActivity, R.layout.half_centered_custom_listitem);
        demoListView.setAdapter(demoListAdapter);
        demoListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int currentIndex, long id)
            {
                // The sweelerRobot category gets device type 2 and every other category gets 0.
                // The value goes to createDemoProductWithManufacturerType.
                boolean mbPACommandes = (productCategory == Product.ProductCategory.sweelerRobot);

                int deviceType = mbPACommandes ? 2 : 0;

                //create one last demoproduct to match the currently selected type
                Product demoProduct = DataManager.getInstance().createDemoProductWithManufacturerType(mBlTypes.get(0), mThisActivity.getPackageName(), deviceType);

                //add it to the list so it can be performed as real universe
                DataManager.getInstance().addProductToDevicesList(demoProduct);

                // The demo becomes the inherited current device, just as a real device chosen in
                // handleListClick would.
                device = demoProduct;

                // Only products that can join a pool, and are not lighting products, get a demo
                // pool. That pool holds the demo and becomes the current connectedPool.
                if(demoProduct.canBeAddedToPool() && !demoProduct.isLightingProduct())
                {
                    ConnectedPool demoPool = new ConnectedPool();
                    demoPool.initDataForDemo();
                    demoPool.addDevice(device);
                    DataManager.getInstance().addConnectedPoolToList(demoPool);
                    connectedPool = demoPool;
                }

                Intent controllerViewActivityIntent = App.getControllerViewIntent(mThisActivity, demoProduct);
                startActivity(controllerViewActivityIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                // Finishing removes this screen, so going back from the demo controller view does
                // not return here.
                finish();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A fetch starts only when exactly one document exists and no URL is held yet. Each
        // onStart before the URL arrives starts a new thread and a new request.
        if (installationGuideURL == null && paramsForDocumentation != null)
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Networking.getInstallationGuideURL(((HelpBlActivity) mThisActivity), paramsForDocumentation, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Restoring full alpha and enabling the item undoes the dimming that
                            // onCreateOptionsMenu applies when there is a single document. The
                            // empty failure callback leaves the item dimmed and disabled.
                            if (installationGuideURL != null && installationGuideButton != null)
                            {
                                Drawable drawable = installationGuideButton.getIcon();
                                drawable.mutate();
                                drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
                                drawable.setAlpha(255);
                                installationGuideButton.setEnabled(true);
                            }
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {

                        }
                    });
                }
            });
            thread.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The keys match the ones onCreate reads. The document map and the URL are not saved:
        // onCreate rebuilds the map and onStart fetches the URL again.
        savedInstanceState.putIntegerArrayList("fr.welmevio.connectedpool.types", mBlTypes);
        savedInstanceState.putBoolean("keepDevices", keepDevices);
        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
        savedInstanceState.putBoolean("replacingDevice", replacingDevice);
        savedInstanceState.putSerializable("productCategory", productCategory);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // skipOnResume is inherited and acts once: the flag is cleared and this resume does
        // nothing else. onPause clears it too.
        if (skipOnResume)
        {
            skipOnResume = false;
            return;
        }

        if (mBleFeature)
        {
            mHelpAdapter.notifyDataSetChanged();
        }

        ensureBleIsAvailable();

        // doNotDisconnect is set only in startDeviceSetupActivity before the relay network screen
        // opens. Coming back here clears it.
        doNotDisconnect = false;
        // Set by a RESULT_OK return from request REQUEST_BLE_DFU. Replays a type 4 event with no ping body
        // for the current device, so setup continues as if its read had just finished.
        if (fromDeviceUpdate)
        {
            // The flag is cleared before the replay so that later resumes do not repeat it.
            fromDeviceUpdate = false;
            showBusy(true);
            // A type 4 event with an empty body takes the else branch of onProductEvent. That
            // branch re-adds the device to DataManager if needed and calls continueSetup.
            onProductEvent(new ProductEvent(device, 4));
        }
        //prune devices that have not been onboarded
        else if (connectedPool != null)
        {
            // Each of the four roles is checked on its own. A gateway, pool sensor, pool
            // controller or pressure analyzer whose IJC id is still empty is removed. This drops
            // devices that startDeviceSetupActivity added to the pool but that never received that
            // id.
            if (connectedPool.getGateway() != null && connectedPool.getGateway().manufacturerData.getIdIJC().isEmpty())
            {
                connectedPool.removeDevice(connectedPool.getGateway()); //remove from list if not onboarded
            }
            if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getIdIJC().isEmpty())
            {
                connectedPool.removeDevice(connectedPool.getPoolSensor());
            }
            if (connectedPool.getPoolController() != null && connectedPool.getPoolController().manufacturerData.getIdIJC().isEmpty())
            {
                connectedPool.removeDevice(connectedPool.getPoolController());
            }
            if (connectedPool.getPressureAnalyzer() != null && connectedPool.getPressureAnalyzer().manufacturerData.getIdIJC().isEmpty())
            {
                connectedPool.removeDevice(connectedPool.getPressureAnalyzer());
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Clearing the one-shot skip here means a flag set during this visit cannot suppress a
        // later resume.
        skipOnResume = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_installation_guide, menu);
        installationGuideButton = menu.findItem(R.id.installationGuide);
        Drawable drawable = installationGuideButton.getIcon();
        // mutate gives this item its own drawable state, so the tint and alpha changes do not
        // spread to other users of the same icon resource.
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
        // A single document starts dimmed (alpha 80 of 255) and disabled until the prefetch in
        // onStart succeeds. With zero or several documents the item is enabled at once and opens
        // the choice popup.
        if (paramsListForDocumentation.size() == 1)
        {
            drawable.setAlpha(80);
            installationGuideButton.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.installationGuide)
        {
            onClickInstallationGuide();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    //region fileManagement
    private void onClickInstallationGuide()
    {
        // The browser opens directly only when there is exactly one document and its URL is
        // non-empty. Every other case goes through the popup, which fetches the URL for the picked
        // entry.
        if (installationGuideURL != null && !installationGuideURL.isEmpty() && paramsListForDocumentation.size() == 1)
        {
            // Case: unique document to deliver
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
            startActivity(browserIntent);
        }
        else
        {
            // Case: several documents to deliver
            showDocumentChoicePopup();
        }
    }

    private void showDocumentChoicePopup()
    {
        // Display a popup to select the document
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.documentChoice));
        // keySet and values are taken from the same unchanged HashMap, so they iterate in the same
        // order. The index "which" in the click handler therefore selects the query that matches
        // the label the user tapped.
        Object[] devicesAsObjectArray = paramsListForDocumentation.keySet().toArray();
        String[] devices = new String[devicesAsObjectArray.length];
        for (int i = 0; i < devices.length; i++)
        {
            devices[i] = (String) devicesAsObjectArray[i];
        }
        builder.setItems(devices, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The picked query replaces paramsForDocumentation before openDocument reads it.
                paramsForDocumentation = (JSONObject) paramsListForDocumentation.values().toArray()[which];
                openDocument();
            }
        });
        AlertDialog dialogDeviceChoice = builder.create();
        dialogDeviceChoice.show();
        Button nbutton = dialogDeviceChoice.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    private void openDocument()
    {
        // Every pick starts its own thread and request. On success the browser opens the URL, or a
        // "no document" popup appears when the URL is null or empty. On failure an internet error
        // popup appears. showBusy is cleared in every outcome.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                showBusy(true);
                Networking.getInstallationGuideURL(((HelpBlActivity) mThisActivity), paramsForDocumentation, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (installationGuideURL != null && !installationGuideURL.isEmpty())
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
                            showBusy(false);
                            startActivity(browserIntent);
                        }
                        else
                        {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.noDocument));
                        }
                    }
                }, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        });
        thread.start();
    }
    //endregion

    @Override
    public String getInstallationGuideURL()
    {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String installationGuideURL)
    {
        this.installationGuideURL = installationGuideURL;
    }

    /**
     * Receives a product from the device list and starts working with the matching entry in
     * DataManager's nearby list.
     */
    public void handleListClick(Product deviceActivating)
    {
        //We receive a shallow-copy Product here which we don't want to use anymore
        //so we retrieve the one we want to connect in the nearbyDevices list
        device = DataManager.getInstance().getNearbyBluetoothDevice(deviceActivating);

        // If the product has left the nearby list, the lookup returns null and the tap does
        // nothing.
        if (device != null)
        {
            if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU)
            {
                //Here we want to push directly the DFU activity when the communication mode (depending on firmware type) is DFU
                launchBleDfuActivity(device);
            }
            else
            {
                showBusy(true);
                // The outcome arrives as a ProductEvent for this device: type 1 on failure, type 4
                // with an empty body on success.
                device.setupRead(); //will arrive in callback
            }
        }
    }

    @Override
    public void bleTimeoutStop()
    {
        // Ends the connection first, then schedules a list refresh so the device buttons reflect
        // the disconnection.
        BleManager.getInstance().endConnection();

        //update UI "live" with discovered devices when device is stopped due to timeout to ensure buttons are correctly updated after disconnection
        //added 1sec delay in case there is a BL disconnection event on exit
        UIRefreshHandler.removeCallbacksAndMessages(null);
        UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);

        //need to check again
        if (!App.getInstance().isBluetoothLEStarted())
        {
            askBTActivation();
        }
    }

    /**
     * Turns the local Bluetooth adapter on or off. When the system service or the adapter is null,
     * nothing happens.
     */
    private void changeBlState(Boolean blOn)
    {
        //Get the local Bluetooth adapter
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null)
        {
            BluetoothAdapter adapter = btManager.getAdapter();

            if (adapter != null)
            {
                if (blOn) adapter.enable();
                else adapter.disable();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        super.onProductEvent(event);
        // Only events for the device currently being set up, and the type 6 answer of the relay or
        // gateway that unpairOldDevice commanded, and only while resumed, are acted on; others
        // are dropped.
        if (isResumed && event.product != null && (event.product.equals(device) || event.type == 6 && device != null))
        {
            // Type 1 ends a failed association, type 4 carries a read result or a LoRa ping
            // result, and type 6 continues after the old device was unpaired.
            switch (event.type)
            {
                case 1:
                    // Failure path: plays the failure sound, closes the connection, clears the
                    // busy state and tells the user the association failed. It then checks again
                    // whether Bluetooth LE is started.
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.associationFailed));

                    //need to check again
                    if (!App.getInstance().isBluetoothLEStarted())
                    {
                        askBTActivation();
                    }
                    break;
                case 4:
                    // A non-empty body is the answer to testLora, which continueSetup sends. An
                    // empty body is a plain completed read, or the replay from onResume after a
                    // firmware update.
                    if(!event.body.isEmpty())
                    {
                        // LoRa ping result
                        if(event.body.getBoolean("ping"))
                        {
                            showBusy(false);

                            //Play Add or RF sound
                            SoundPlayer.getInstance().playSound(true);
                            startDeviceSetupActivity(device);
                        }
                        else //false or null
                        {
                            showBusy(false);
                            // OK only closes the dialog, and the user stays on this screen. Ignore
                            // goes on with setup even though the ping failed.
                            new AlertDialog.Builder(mThisActivity)
                                    .setTitle(R.string.testLora)
                                    .setMessage(R.string.deviceCannotCommunicateWithYourRelay)
                                    .setPositiveButton((R.string.ok), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    })
                                    .setNegativeButton((R.string.ignore), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            startDeviceSetupActivity(device);
                                        }
                                    }).show();
                        }
                    }
                    else
                    {
                        //Ensure the device exist before pushing Activities (General WFBL Callback could have removed it)
                        if(DataManager.getInstance().getDevice(device) == null)
                        {
                            DataManager.getInstance().addProductToDevicesList(device);
                        }
                        continueSetup(device);
                    }
                    break;
                case 6:
                    // Acts only on the first accepted type 6 event while unpairing is still
                    // possible. With oldDeviceUnpaired now true, continueSetup skips the unpairing
                    // branch and goes on to the ping test or to setup.
                    if (deviceToReplace != null && !oldDeviceUnpaired && oldDeviceUnpairingAvailable())
                    {
                        oldDeviceUnpaired = true;
                        continueSetup(device);
                    }
                    break;
            }
        }
    }

    /**
     * Decides whether the device goes straight to setup or first needs the old device unpaired or
     * a LoRa ping through the pool gateway. Only a LoRa child of a pool that has a gateway takes
     * the checks.
     */
    private void continueSetup(Product device)
    {
        // could be a child (device not paired with the connectedGarden or pool)
        // we check if relay or manager is online to send a test ping
        if (connectedPool != null && connectedPool.getGateway() != null && device.isLoRaChild())
        {
            // While a replacement is pending, only the dissociation command is sent and setup
            // stops here. It resumes when the type 6 event reaches onProductEvent.
            if (replacingDevice && !oldDeviceUnpaired && oldDeviceUnpairingAvailable())
            {
                unpairOldDevice();
            }
            else if (!device.generalData.getParentSN().equals(connectedPool.getGateway().manufacturerData.getSN()))
            {
                device.testLora(connectedPool.getGateway().manufacturerData.getSN());
            }
            else
            {
                startDeviceSetupActivity(device);
            }
        }
        else // could be a directly paired device or CG devices, don't need a ping check
        {
            startDeviceSetupActivity(device);
        }
    }

    /**
     * Builds a dissociation command (mbAssociation false) that holds only the serial of
     * deviceToReplace. It is sent through the garden relay if that is online, otherwise through
     * the pool gateway if that is online, otherwise not at all.
     */
    private void unpairOldDevice()
    {
        // unlink the replaced device through the online relay
        if (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline())
        {
            CommandeAssociation commandeAssociation = new CommandeAssociation();
            commandeAssociation.mbAssociation = false;
            commandeAssociation.mTblAssocieDissocie.add(deviceToReplace.manufacturerData.getSN());
            connectedGarden.getRelayProduct().dissociation(commandeAssociation);
        }
        // or through the online pool gateway
        else if (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline())
        {
            CommandeAssociation commandeAssociation = new CommandeAssociation();
            commandeAssociation.mbAssociation = false;
            commandeAssociation.mTblAssocieDissocie.add(deviceToReplace.manufacturerData.getSN());
            connectedPool.getGateway().dissociation(commandeAssociation); //doesn't need a response
        }
    }

    /**
     * Requires device and deviceToReplace to be non-null. It returns false when the new device has
     * the same serial as the replaced one, so the same unit is never unlinked. Otherwise it
     * returns true exactly when one of the two routes in unpairOldDevice is online, checked in the
     * same order.
     */
    private boolean oldDeviceUnpairingAvailable()
    {
        if (device.manufacturerData.getSN().equals(deviceToReplace.manufacturerData.getSN()))
        {
            return false;
        }
        else if (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline())
        {
            return true;
        }
        else if (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Routes the device to its setup screen through an ordered chain in which the first match
     * wins. A device that is both a pool sensor and a pool programming product must meet the
     * combined branch before either single branch. Each branch passes fromInstallation, the device
     * serial and featureSteps. Only some branches finish this screen; the others leave it on the
     * back stack.
     */
    private void startDeviceSetupActivity(Product device)
    {
        // Devices added here that never receive an IJC id are pruned again in onResume when the
        // user comes back.
        if(device.canBeAddedToPool() && connectedPool != null) //Add the device to connectedDevice list if appropriate
        {
            connectedPool.addDevice(device);
        }

        if (device.isRelayProduct())
        {
            // Set before leaving for the network screen; onResume clears it when this screen comes
            // back.
            doNotDisconnect = true;
            //Going to wifi Activity from Installation
            Intent intent = device.isWifiConfigurable() ? new Intent(mThisActivity, WifiSetupActivity.class) : new Intent(mThisActivity, NetworkSettingsActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
        }
        else if (device.isPoolSensorProduct() && device.isPoolProgrammingProduct())
        {
            Intent resultIntent;
            // Type 42 takes the VS variant of the pool box flow; every other combined product
            // takes the standard one.
            if (device.manufacturerData.getType() == 42)
            {
                resultIntent = new Intent(mThisActivity, StepByStepPoolBoxVSSetupActivity.class);
            }
            else
            {
                resultIntent = new Intent(mThisActivity, StepByStepPoolBoxSetupActivity.class);
            }
            // This branch and the sensor branches start at input index 1, while the pressure
            // analyzer starts at 0.
            resultIntent.putExtra("inputIndex", 1);
            resultIntent.putExtra("fromInstallation", fromInstallation);
            resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            resultIntent.putExtra("featureSteps", featureSteps);
            startActivity(resultIntent);
            finish();
        }
        else if (device.isPoolProgrammingProduct())
        {
            // The distribution-board flag is written to the device metadata before controller
            // setup opens.
            if (productCategory == Product.ProductCategory.distributionBoard)
                device.metadata.setDistributionBoard(true);

            Intent resultIntent = new Intent(mThisActivity, StepByStepControllerSetupActivity.class);
            resultIntent.putExtra("fromInstallation", fromInstallation);
            resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            resultIntent.putExtra("featureSteps", featureSteps);
            startActivity(resultIntent);
            finish();
        }
        else if (device.isPoolSensorProduct())
        {
            Intent resultIntent;
            // Bus-connected sensors are routed by productCategory, and the category flag is set on
            // the metadata before launching. Only poolEdge and emecBoard start a screen here.
            if (device.usesBusConnectedSensor())
            {
                if (productCategory == Product.ProductCategory.poolEdge)
                {
                    device.metadata.setPoolEdge(true);
                    resultIntent = new Intent(mThisActivity, StepByStepPRCT2121SetupActivity.class);
                    resultIntent.putExtra("fromInstallation", fromInstallation);
                    resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    resultIntent.putExtra("featureSteps", featureSteps);
                    startActivity(resultIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                else if (productCategory == Product.ProductCategory.emecBoard)
                {
                    device.metadata.setEmecBoard(true);
                    resultIntent = new Intent(mThisActivity, StepByStepEmecBoardSetupActivity.class);
                    resultIntent.putExtra("fromInstallation", fromInstallation);
                    resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    resultIntent.putExtra("featureSteps", featureSteps);
                    startActivity(resultIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
            else if (device.manufacturerData.getType() == 148 || device.manufacturerData.getType() == 55)
            {
                resultIntent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                resultIntent.putExtra("inputIndex", 1);
                resultIntent.putExtra("fromInstallation", fromInstallation);
                resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                resultIntent.putExtra("featureSteps", featureSteps);
                startActivity(resultIntent);
            }
            else
            {
                resultIntent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                resultIntent.putExtra("inputIndex", 1);
                resultIntent.putExtra("fromInstallation", fromInstallation);
                resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                resultIntent.putExtra("featureSteps", featureSteps);
                startActivity(resultIntent);
            }
            // Every pool sensor path finishes this screen, whichever screen was started.
            finish();
        }
        else if (device.isPressureAnalyzer())
        {

            Intent resultIntent = new Intent(mThisActivity, StepByStepPressureSensorSetupActivity.class);
            resultIntent.putExtra("inputIndex", 0);
            resultIntent.putExtra("fromInstallation", fromInstallation);
            resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            resultIntent.putExtra("featureSteps", featureSteps);
            startActivity(resultIntent);
            finish();
        }
        else if(device.isSweelerRobotController())
        {
            Intent SweelerRobotSetupIntent = new Intent(mThisActivity, SweelerRobotPoolShapeSettingsActivity.class);
            SweelerRobotSetupIntent.putExtra("fromInstallation", fromInstallation);
            SweelerRobotSetupIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            SweelerRobotSetupIntent.putExtra("featureSteps", featureSteps);
            startActivity(SweelerRobotSetupIntent);
            finish();
        }
        else if (device.manufacturerData.getType() == 71
                || device.manufacturerData.getType() == 79
                || device.manufacturerData.getType() == 74
                || device.manufacturerData.getType() == 75
                || device.manufacturerData.getType() == 87
                || device.manufacturerData.getType() == 89)
        {
            Intent resultIntent = new Intent(mThisActivity, StepByStepLightingControllerSetupActivity.class);
            resultIntent.putExtra("fromInstallation", fromInstallation);
            resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            resultIntent.putExtra("featureSteps", featureSteps);
            startActivity(resultIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else if (device.manufacturerData.getType() == 58
                || device.manufacturerData.getType() == 59
                || device.manufacturerData.getType() == 100
                || device.manufacturerData.getType() == 104)
        {
            Intent resultIntent = new Intent(mThisActivity, StepByStepWaterLevelRegulatorSetupActivity.class);
            resultIntent.putExtra("fromInstallation", fromInstallation);
            resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            resultIntent.putExtra("featureSteps", featureSteps);
            startActivity(resultIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else if (Product.isCanLevelIndicator(device.manufacturerData.getType()))
        {
            Intent resultIntent = new Intent(mThisActivity, StepByStepCanLevelIndicatorControllerSetupActivity.class);
            resultIntent.putExtra("fromInstallation", fromInstallation);
            resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            resultIntent.putExtra("featureSteps", featureSteps);
            startActivity(resultIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else
        {
            Intent resultIntent = new Intent(mThisActivity, StepByStepGenericSetupActivity.class);
            resultIntent.putExtra("fromInstallation", fromInstallation);
            resultIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            resultIntent.putExtra("featureSteps", featureSteps);
            startActivity(resultIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event)
    {
        super.onBluetoothEvent(event);
        // Only advertising events (type 1) received while resumed refresh the list. The first one
        // schedules a refresh 2 s later and sets the flag, and later ones are ignored until it
        // runs. For example, events at 0, 0.5 and 1.5 s produce a single refresh at about 2 s.
        if (isResumed)
        {
            if (event.type == 1)
            {
                if (!delayedRefresh)
                {
                    delayedRefresh = true;
                    UIRefreshHandler.removeCallbacksAndMessages(null);
                    //delay advertising detection update to prevent multiple concurrent list refresh
                    UIRefreshHandler.postDelayed(UIRefreshRunnable, 2000);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so a failed firmware update does not resume
        // setup.
        if (resultCode != RESULT_OK) return;
        switch (requestCode)
        {
            case REQUEST_BLE_DFU:
                // onActivityResult runs before the onResume that follows it, so the replay in
                // onResume sees this flag.
                fromDeviceUpdate = true;
                break;
            default:
                break;
        }
    }
}
