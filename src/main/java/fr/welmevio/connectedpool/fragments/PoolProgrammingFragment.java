/*
 * Builds and shows the pool's command list and opens the matching settings screen when a row is
 * tapped. The rows are each pump program that is not reset, each configured output of the ipx
 * modules listed on the pool controller, the water level regulator, each defined auxiliary line of
 * the pool extender, and the two-wire power monitoring controller. On resume the fragment copies
 * gateway and Bluetooth flags onto devices and rebuilds commandItems. It then either rereads
 * status, requests status for the first time, or, after coming back from a settings screen, pushes
 * cached edits through checkDifferences. Status reads and writes go to the connected pool as one
 * batch of serial numbers, and replies arrive as EventBus product events that redraw the list and
 * re-arm the periodic status poll. The nested adapter's single section reads commandItems
 * directly, so the list must be rebuilt before the adapter is notified.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.IpxOutputType;
import fr.welmevio.connectedpool.activities.LightingProgramActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.PoolTechOutputActivity;
import fr.welmevio.connectedpool.activities.SmartEnergyActivity;
import fr.welmevio.connectedpool.activities.WaterLevelRegulatorProgramActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.models.PoolTech;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through a static instance: getInstance hands out the same fragment until clearInstance
 * drops it. The fields hold the devices polled for status (controlDevices) and the rows shown in
 * the list (commandItems).
 */
public class PoolProgrammingFragment extends WFBLFragment {
    /**
     * mLaunched values. handleCommandItemClick sets LAUNCHED_PROGRAM before starting a settings
     * activity. On the next onResume that value picks the checkDifferences path, then mLaunched is
     * reset to LAUNCHED_NONE.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_PROGRAM = 3;
    /**
     * Created lazily by getInstance and set back to null by clearInstance, so the next getInstance
     * builds a new fragment with empty lists and flags.
     */
    private static PoolProgrammingFragment instance;
    protected SwipeRefreshLayout swipeLayout;
    private View appBarBackground;
    /**
     * Starts as an empty list and is replaced by the pool's control devices in onActivityCreated
     * when the activity has a pool. When it is empty, no status request, write or difference check
     * is sent, and the send button stays hidden.
     */
    private ArrayList<Product> controlDevices = new ArrayList<>();
    private FloatingActionButton mSendButton;
    private RecyclerView recyclerView;
    /**
     * Set to true by the first status event of type 18. onResume then calls onClickRefresh instead
     * of initialChoice, so the busy indicator only appears on the first read.
     */
    private boolean hasBeenRead = false;
    private PoolProgrammingRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Holds LAUNCHED_NONE or LAUNCHED_PROGRAM. It is read and reset in onResume.
     */
    private int mLaunched;
    /**
     * Rows shown by the list, rebuilt by setupCommandItem. A row's adapter position is its index
     * here, and both onBindItemViewHolder and handleCommandItemClick read items by that index.
     */
    private ArrayList<CommandItem> commandItems = new ArrayList<>();
    private CurvesView curvesView;

    /**
     * Returns the same fragment on every call until clearInstance is called.
     */
    public static PoolProgrammingFragment getInstance() {
        if (instance == null) {
            instance = new PoolProgrammingFragment();
        }

        return instance;
    }

    /**
     * After this, getInstance builds a new fragment on its next call.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.pool_programming_fragment, container, false);

        // Init views
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        curvesView = (CurvesView) view.findViewById(R.id.blueCurves);
        // Draws the curve decoration in its blue toolbar style.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = (FloatingActionButton) view.findViewById(R.id.sendButton);
        // A tap on the floating button starts the configuration write through onClickTransmit.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTransmit(view);
            }
        });

        appBarBackground = view.findViewById(R.id.appBarBackground);

        // Only looked up here. Its refresh listener and colours are set in onActivityCreated, once
        // mActivity is available.
        swipeLayout = view.findViewById(R.id.swipe_container);

        return view;
    }

    // Fragment was created
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the views above exist and mActivity can be used to size and
        // wire them.
        super.onActivityCreated(savedInstanceState);

        // Inside GardenMainActivity or DemoFragmentActivity the app bar background is hidden.
        // Elsewhere it is made taller by the status bar height so the header reaches up under the
        // status bar.
        if (mActivity instanceof GardenMainActivity || mActivity instanceof DemoFragmentActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            // Add the status bar height to the appBarBackground
            ViewGroup.LayoutParams appBarBackgroundParams = appBarBackground.getLayoutParams();
            // Worked example: a layout height of 168 px and a status bar of 72 px give 240 px. The
            // new params are written back on the next line so the view re-lays out.
            appBarBackgroundParams.height += Utilitaires.getStatusBarHeight(mActivity);

            appBarBackground.setLayoutParams(appBarBackgroundParams);
        }

        // Pool programming recycler view adapter
        recyclerViewAdapter = new PoolProgrammingRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Pool programming list view
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // Draws the single section as a card.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        // controlDevices is only assigned when the host activity has a pool. It stays empty
        // otherwise.
        if (mActivity.connectedPool != null) {
            controlDevices = mActivity.connectedPool.getControlDevices();
        }

        // A pull to refresh reruns the status request. The view argument is null because
        // onClickRefresh does not use it.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });

        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // In the demo activity pull to refresh is turned off, so no real status request can be
        // started from the gesture.
        if (mActivity instanceof DemoFragmentActivity) {
            swipeLayout.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // For LoRa children, copies the gateway's serial number as parent, plus its network and
        // web server flags, onto each product of the activity's pool. A product is marked online
        // when the gateway is online. The online flag is only set here, never cleared.
        if (connectedPool != null) {
            for (Product p : mActivity.connectedPool.getProducts()) {
                // LoRa
                if (mActivity.connectedPool.getGateway() != null && p.isLoRaChild()) {
                    p.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    p.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    p.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                    if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                        p.communicationData.setOnline();
                    }
                }

                // Bluetooth
                if (p.communicationData.isByBluetooth() && p.communicationData.getBluetoothDevice() != null) {
                    p.communicationData.setOnline();
                }
            }
        }

        ensureBleIsAvailable();

        // Draws the cached state first, so the list is not blank while the requests below are in
        // flight.
        updateUI();

        // With no control devices, no status request, difference check or poll is started on
        // resume.
        if (!controlDevices.isEmpty()) {
            // Coming back from a settings screen opened by handleCommandItemClick. The flag is
            // cleared, cached edits are pushed by checkDifferences, the next status poll is
            // scheduled, and the list is redrawn.
            if (mLaunched != LAUNCHED_NONE) {
                mLaunched = LAUNCHED_NONE;

                checkDifferences();

                // Poll delay: 10000 ms when a pool controller exists and
                // CommunicationData.isCommunicating reports it, otherwise 30000 ms. For example, a
                // controller still syncing is polled again after 10 s.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, connectedPool.getPoolController() != null && CommunicationData.isCommunicating(connectedPool.getPoolController()) ? 10000 : 30000);

                updateUI();
            } else {
                // Later resumes do a plain refresh without the busy overlay. The first one goes
                // through initialChoice, which shows the busy indicator until the status event
                // arrives.
                if (hasBeenRead) {
                    onClickRefresh(null);
                } else {
                    initialChoice();
                }
            }
        }

        // Rebuilt on every resume so the rows follow the devices currently attached to the pool.
        setupCommandItem();

        // Takes the device of the first POOLTECH row only. Even with several ipx modules, one
        // module fetch is made per resume.
        Product poolTech = null;
        for (CommandItem item : commandItems) {
            if (item.type == CommandItemType.POOLTECH) {
                poolTech = item.device;
                break;
            }
        }
        if (poolTech != null) {
            showBusy(true);
            // Fetches the module over the network. On success the busy indicator is cleared and
            // the rows are rebound with the new data. On failure the busy indicator is cleared and
            // an internet-not-available popup is shown instead.
            Networking.getModule(poolTech, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
        }
    }

    //region ***** General Refresh *****
    protected void initialChoice() {
        if (controlDevices.isEmpty()) {
            updateUI();
        } else {
            showBusy(true);
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");

            requestStatus();
        }
    }

    //region ***** Command items *****
    public void setupCommandItem() {
        commandItems.clear();

        Product p;

        // Both pump programs and ipx outputs depend on the pool controller. Without one, neither
        // kind of row is added.
        if (connectedPool.getPoolController() != null) {
            p = connectedPool.getPoolController();

            // One row per program that is not reset. The row keeps the array index, so gaps are
            // possible: with program 1 reset, the rows carry indices 0 and 2.
            for (int i = 0; i < p.poolProgramming.mPrograms.length; i++) {
                PoolProgramming.PoolProgram pumpProgram = p.poolProgramming.mPrograms[i];

                if (!pumpProgram.isReset()) {
                    CommandItem command = new CommandItem(CommandItemType.POOLCOMMAND, p, i);
                    commandItems.add(command);
                }
            }
            //endregion


            //region PoolTech
            if (p.ipxData != null) {
                // The controller lists ipx modules by serial number, and each is looked up in
                // DataManager. A module adds rows only when it is found, its getmIpxType returns 1
                // and its JSON already has a configurationCode.
                for (int j = 0; j < p.ipxData.getIpxModules().size(); j++) {
                    String ipxSn = p.ipxData.getIpxModules().get(j);
                    Product ipx = DataManager.getInstance().getDevice(ipxSn);
                    if (ipx != null && ipx.ipxData.getmIpxType() == 1) {
                        JSONObject ipxData = ipx.ipxData.getIpxDataJson();
                        if (ipxData != null && ipxData.has("configurationCode")) {
                            // One row per output returned by outputsWithIpxDataSetted. The index
                            // is a position in that filtered list, not in the module's full output
                            // list. Binding and launchPoolTechOutputManagement index the same
                            // filtered list.
                            int size = ipx.outputsWithIpxDataSetted().size();
                            for (int i = 0; i < size; i++) {

                                CommandItem command = new CommandItem(CommandItemType.POOLTECH, ipx, i);
                                commandItems.add(command);
                            }
                        }
                    }
                }
            }
        }
        //endregion

        //region WaterLevel Regulator
        if (connectedPool.getWaterLevelRegulator() != null) {
            // The regulator gets a single row with index 0.
            CommandItem regulatorItem = new CommandItem(CommandItemType.WATERLEVELREGULATOR, connectedPool.getWaterLevelRegulator(), 0);
            commandItems.add(regulatorItem);
        }
        //endregion

        //region PoolExtender
        if (connectedPool.getPoolExtender() != null) {
            // One row per extender line whose poolAuxiliaryType is not undefined. The row stores
            // the line index, which is later used for lightingData.mLines and lightingStatusData.
            for (int i = 0; i < connectedPool.getPoolExtender().lightingData.mLines.length; i++) {
                PoolProgram.PoolProgramType type = connectedPool.getPoolExtender().lightingData.mLines[i].poolAuxiliaryType;
                if (type != PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                    CommandItem poolExtenderItem = new CommandItem(CommandItemType.POOLEXTENDER, connectedPool.getPoolExtender(), i);
                    commandItems.add(poolExtenderItem);
                }
            }
        }
        //endregion

        //region LOWI
        if (connectedPool.getTwoWirePowerMonitoringController() != null) {
            // The power monitoring controller gets a single row with index 0. Its binding reads
            // only its first output.
            CommandItem LOWIItem = new CommandItem(CommandItemType.LOWI, connectedPool.getTwoWirePowerMonitoringController(), 0);
            commandItems.add(LOWIItem);
        }
        //endregion
    }

    /**
     * Ignored when the fragment is not resumed. Otherwise it cancels the pending poll, the BLE
     * connection and the tagged pending requests in the same order as initialChoice, but without
     * showing the busy indicator.
     */
    public void onClickRefresh(View view) {
        if (!isResumed) {
            return;
        }

        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");

        requestStatus();
    }

    @Override
    protected void fonctionRunnableStatusDetect() {
        requestStatus();
    }

    //endregion

    //region ***** REQUEST *****
    protected void configRequest() {
        showBusy(true);

        if (connectedPool != null) {
            if (!controlDevices.isEmpty()) {
                JSONObject jsonBody = new JSONObject();

                try {
                    JSONArray array = new JSONArray();

                    for (Product d : controlDevices) {
                        if (!d.isRelayProduct()) {
                            // Only devices for which DataManager returns a last device are synced
                            // and named in the write. Devices without one are left out of the
                            // array.
                            Product backup = DataManager.getInstance().getLastDevice(d);

                            // LoRa
                            if (backup != null) {
                                // LoRa children take the gateway's web server flag and, if the
                                // gateway is online, become online too. Every other device has its
                                // web server flag cleared.
                                if (connectedPool.getGateway() != null && d.isLoRaChild()) {
                                    d.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());
                                    if (connectedPool.getGateway().communicationData.isOnline()) {
                                        d.communicationData.setOnline();
                                    }
                                } else {
                                    d.communicationData.setByWebSrv(false);
                                }

                                // Bluetooth
                                if (d.communicationData.isByBluetooth() && d.communicationData.getBluetoothDevice() != null) {
                                    d.communicationData.setOnline();
                                }

                                array.put(d.manufacturerData.getSN());
                            }
                        }
                    }

                    jsonBody.put("serialNumbers", array);
                } catch (JSONException e) {
                }

                // The batch is sent even if the array ended up empty. The outcome comes back later
                // as a ProductEvent handled in onProductEvent.
                connectedPool.batchDevicesWrite(jsonBody);
            } else {
                // Nothing to write: the busy indicator is cleared here, since no event will arrive
                // to do it.
                showBusy(false);
                updateUI();
            }
        } else {
            showBusy(false);
            updateUI();
        }
    }

    /**
     * Syncs the LoRa and Bluetooth flags for every control device, with no relay or backup filter,
     * and asks the pool for their status in one batch. When there is nothing to ask, it ends the
     * pull-to-refresh spinner and the busy indicator itself.
     */
    protected void requestStatus() {
        if (connectedPool != null) {
            if (!controlDevices.isEmpty()) {
                JSONObject jsonBody = new JSONObject();

                try {
                    JSONArray array = new JSONArray();

                    for (Product d : controlDevices) {
                        // LoRa
                        if (connectedPool.getGateway() != null && d.isLoRaChild()) {
                            d.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());
                            if (connectedPool.getGateway().communicationData.isOnline()) {
                                d.communicationData.setOnline();
                            }
                        } else {
                            d.communicationData.setByWebSrv(false);
                        }

                        // Bluetooth
                        if (d.communicationData.isByBluetooth() && d.communicationData.getBluetoothDevice() != null) {
                            d.communicationData.setOnline();
                        }

                        array.put(d.manufacturerData.getSN());
                    }

                    jsonBody.put("serialNumbers", array);
                } catch (JSONException e) {
                }

                // Replies come back as ProductEvent types 18 or 19, which redraw and re-arm the 30
                // s poll.
                connectedPool.batchDevicesStatus(jsonBody);
            } else {
                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateUI();
            }
        } else {
            swipeLayout.setRefreshing(false);
            showBusy(false);
            updateUI();
        }
    }
    //endregion

    //region ***** RecyclerView Handler *****
    private void handleCommandItemClick(int position) {
        CommandItem item = commandItems.get(position);

        switch (item.type) {
            case POOLCOMMAND:
                // Programs settings activity
                mLaunched = LAUNCHED_PROGRAM;

                Intent poolProgramIntent = new Intent(mActivity, PoolProgramActivity.class);
                // programIndex is the index into the controller's mPrograms array stored in the
                // row, not the row position.
                poolProgramIntent.putExtra("programIndex", item.index);
                startActivity(poolProgramIntent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case POOLTECH:
                // POOL TECH
                if (item.device.isIpxProduct()) {
                    JSONObject ipxData = item.device.ipxData.getIpxDataJson();
                    if (ipxData != null && ipxData.has("configurationCode")) {
                        launchPoolTechOutputManagement(position, item.index);
                    }
                }
                break;

            case WATERLEVELREGULATOR:
                mLaunched = LAUNCHED_PROGRAM;

                Intent wlrProgramIntent = new Intent(mActivity, WaterLevelRegulatorProgramActivity.class);
                // The regulator has one program, so its index is fixed at 0.
                wlrProgramIntent.putExtra("programIndex", 0);
                startActivity(wlrProgramIntent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case POOLEXTENDER:
                // Line has been enabled for auxiliary
                mLaunched = LAUNCHED_PROGRAM;
                // The extender device is put in the inherited device field before the lighting
                // program screen starts.
                device = item.device;

                Intent lightingProgramIntent = new Intent(mActivity, LightingProgramActivity.class);
                lightingProgramIntent.putExtra("programIndex", item.index);
                startActivity(lightingProgramIntent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            case LOWI:
                mLaunched = LAUNCHED_PROGRAM;

                Intent smartEnergyIntent = new Intent(mActivity, SmartEnergyActivity.class);
                // The smart energy screen gets the pool's remote identifier rather than a program
                // index.
                smartEnergyIntent.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
                startActivity(smartEnergyIntent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
        }
    }

    /**
     * Builds the PoolTech output screen intent from the module and controller serial numbers, the
     * filtered output index and the index of the sensor input that fits the output's type. If
     * either device is missing, nothing is started.
     */
    public void launchPoolTechOutputManagement(int position, int index) {
        Intent intent = new Intent(mActivity, PoolTechOutputActivity.class);

        Product poolTech = commandItems.get(position).device;
        Product pumpController = connectedPool.getPoolController();

        if (poolTech == null || pumpController == null) {
            return;
        }

        intent.putExtra("poolTechDeviceSerialNumber", poolTech.manufacturerData.getSN());
        intent.putExtra("pumpControllerSerialNumber", pumpController.manufacturerData.getSN());

        // The index is a position in outputsWithIpxDataSetted, matching how setupCommandItem
        // created the row.
        PoolTech.Output output = PoolTech.Output.Companion.parseFromJson(poolTech.outputsWithIpxDataSetted().get(index).getIpxDataJSON());

        // Stays -1 when the output type has no matching sensor group or the module has no matching
        // input.
        int sensorIndex = -1;

        // Controller, electrolyzer and chlorine dispenser outputs take the first chlorine or redox
        // input. A pH regulator takes the first pH input. Example: with inputs [pHSensor,
        // redoxSensor], an ELECTROLYZER output gets 1 and a PHREGULATOR gets 0.
        if ((output.getType() == IpxOutputType.CONTROLLER || output.getType() == IpxOutputType.ELECTROLYZER || output.getType() == IpxOutputType.CHLORINEDISPENSER)) {
            for (int i = 0; i < poolTech.inputsData.mInputs.length; i++) {
                Input input = poolTech.inputsData.mInputs[i];
                if (input.getType() == Input.SensorType.chlorine || input.getType() == Input.SensorType.redoxSensor) {
                    sensorIndex = i;
                    break;
                }
            }
        } else if (output.getType() == IpxOutputType.PHREGULATOR) {
            for (int j = 0; j < poolTech.inputsData.mInputs.length; j++) {
                Input input = poolTech.inputsData.mInputs[j];
                if (input.getType() == Input.SensorType.pHSensor) {
                    sensorIndex = j;
                    break;
                }
            }
        }

        intent.putExtra("inputIndex", sensorIndex);
        intent.putExtra("outputIndex", index);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    //endregion


    //region ***** EventBus *****

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // The base handling runs first. Afterwards, only type 2 events received while resumed
        // re-sync the LoRa and Bluetooth flags, and only on controlDevices rather than on all pool
        // products as onResume does.
        super.onConnectedPoolEvent(event);

        if (isResumed) {
            if (event.type == 2) {
                if (mActivity.connectedPool != null) {
                    for (Product p : controlDevices) {
                        // LoRa
                        if (mActivity.connectedPool.getGateway() != null && p.isLoRaChild()) {
                            p.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                            p.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                            p.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                            if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                                p.communicationData.setOnline();
                            }
                        }

                        // Bluetooth
                        if (p.communicationData.isByBluetooth() && p.communicationData.getBluetoothDevice() != null) {
                            p.communicationData.setOnline();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // The adapter is created in onActivityCreated, so a redraw before that only updates the
        // send button.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        updateSendButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (!isResumed) {
            return;
        }

        switch (event.type) {
            // Type 17 only clears the busy indicator and redraws. It does not re-arm the poll.
            case 17:
                showBusy(false);
                updateUI();
                break;

            case 18:
                // For the first status only, each device cache is seeded with programming from the
                // last device, or from the live product when there is none, and with status from
                // the live product. Later, checkDifferences compares that cache against the last
                // device or live product to find edits.
                if (isFirstStatus) {
                    for (Product p : controlDevices) {
                        if (DataManager.getInstance().getLastDevice(p) != null) {
                            DataManager.getInstance().getLastDevice(p).copyProgrammingTo(DataManager.getInstance().getDeviceCache(p));
                        } else {
                            p.copyProgrammingTo(DataManager.getInstance().getDeviceCache(p));
                        }
                        p.copyStatusTo(DataManager.getInstance().getDeviceCache(p));
                    }
                }
                // After these flags are set, later type 18 events skip the seeding, and onResume
                // switches to plain refreshes.
                isFirstStatus = false;

                hasBeenRead = true;

                statusHasBeenDone = true;
                updateUI();
                showBusy(false);
                // Schedules the next status poll 30 s after each status reply, which keeps
                // fonctionRunnableStatusDetect looping.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                break;

            // Same redraw and re-arm as type 18, without touching the cache or the read flags.
            case 19:
                updateUI();
                showBusy(false);
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                break;
        }
    }

    //endregion

    @Override
    public void onClickTransmit(View view) {
        // The button stays disabled until a later updateSendButton enables it again. The pending
        // poll is cancelled so it does not run alongside the write.
        enableView(mSendButton, false);

        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        configRequest();
    }

    //region ***** UI Handler *****
    protected void updateSendButton() {
        mSendButton.setVisibility(View.INVISIBLE);

        for (Product d : controlDevices) {
            if (DataManager.getInstance().getLastDevice(d) != null) {
                mSendButton.setVisibility(View.VISIBLE);

                if (d.communicationData.isOnline() || (connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline() && d.isLoRaChild())) {
                    enableView(mSendButton, true);
                    break;
                } else {
                    enableView(mSendButton, false);
                }
            }
        }

        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
            mSendButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.commands);
    }


    //endregion

    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        for (Product p : mActivity.connectedPool.getControlDevices()) {
            // Sending offline programming modifications
            Product backup = DataManager.getInstance().getLastDevice(p);
            if (backup == null) {
                backup = p;
            }

            boolean configurationHasBeenModificated = DataManager.getInstance().getDeviceCache(p).isConfigurationDifferent(backup);
            boolean programmingHasBeenModificated = DataManager.getInstance().getDeviceCache(p).isProgrammingDifferent(backup);

            // Updating current backup with backup cache
            if (programmingHasBeenModificated || configurationHasBeenModificated) {
                // The cache is saved before the network calls, so the saved current device already
                // holds the edits being sent.
                DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(p));
            }

            // Config ipx checking
            if (configurationHasBeenModificated) {
                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(p));
            }

            // Update with base programming
            if (programmingHasBeenModificated) {
                Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(p));
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // Events for products outside controlDevices, or received while paused or without a pool,
        // are ignored after the base handling.
        super.onBluetoothEvent(event);

        if (!isResumed || connectedPool == null || !controlDevices.contains(event.product)) {
            return;
        }

        Product last;

        switch (event.type) {

            case 1:
                // The flags are applied to DataManager's copy of the product, not to the event's
                // product object.
                last = DataManager.getInstance().getDevice(event.product);

                // LoRa info sync
                if (mActivity.connectedPool.getGateway() != null && last.isLoRaChild()) {
                    last.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    last.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    last.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                    if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                        last.communicationData.setOnline();
                    }
                }

                if (last.communicationData.isByBluetooth() && last.communicationData.getBluetoothDevice() != null) {
                    last.communicationData.setOnline();
                }

                break;
        }
    }

    @Override
    protected void handleDeviceUpdate(Product product) {
        if (!isResumed || !product.isPoolControllerProduct()) {
            return;
        }
        Product lastDevice = DataManager.getInstance().getLastDevice(product);
        if (lastDevice != null) {
            App.getInstance().showModuleUpdatePopup(mActivity);
        } else {
            App.getInstance().hideModuleUpdatePopup();
        }
        updateUI();
    }

    @Override
    protected void showBusy(boolean b) {
        // Also ends the pull-to-refresh spinner whenever busy ends, so each path that calls
        // showBusy(false) stops the swipe animation too.
        super.showBusy(b);

        // Stop the refresh indicator
        if (!b && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    //region ***** SectionedRecyclerViewAdapter *****
    @Override
    public int getPositionInActivity() {
        return 3;
    }

    /**
     * Holds a single section keyed "0" that contains every row, so section positions equal
     * commandItems indices.
     */
    private class PoolProgrammingRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public PoolProgrammingRecyclerViewAdapter(PoolProgrammingFragment fragment) {
            addSection(String.valueOf(0), new PoolProgrammingSection(fragment, "", 0));
        }

        /**
         * The footer reading "waiting for synchronization" is shown while the pool controller
         * reports it is communicating and removed otherwise. All rows are then rebound.
         */
        public void update() {
            if (connectedPool.getPoolController() != null && CommunicationData.isCommunicating(connectedPool.getPoolController())) {
                getSection(String.valueOf(0)).setHasFooter(true);
            } else {
                getSection(String.valueOf(0)).setHasFooter(false);
            }

            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static nested section that reaches the fragment's commandItems and connectedPool through the
     * fragment it is given.
     */
    static class PoolProgrammingSection extends Section {
        int index;
        String title;
        PoolProgrammingFragment fragment;

        public PoolProgrammingSection(PoolProgrammingFragment fragment, String title, int section) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = section;
        }

        @Override
        public int getContentItemsTotal() {
            // The row count is read live from commandItems, so the list has to be rebuilt before
            // notifyDataSetChanged is called.
            return fragment.commandItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new PoolProgrammingSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            PoolProgrammingSection.HeaderViewHolder headerHolder = (PoolProgrammingSection.HeaderViewHolder) holder;
            // The adapter passes an empty title, so the header shows no text.
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new PoolProgrammingSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new PoolProgrammingSection.PoolProgrammingViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            PoolProgrammingViewHolder viewHolder = (PoolProgrammingViewHolder) holder;

            String itemTitle = "";
            String itemInfo = "";
            Bitmap itemIcon = null;

            CommandItem item = fragment.commandItems.get(position);
            PoolProgram pumpProgram = null;

            // Finds the first poolPump program on the controller. It is used only by POOLTECH
            // rows, to grey their icon when it is missing or inactive.
            if (fragment.connectedPool.getPoolController() != null) {
                Product pumpController = fragment.connectedPool.getPoolController();

                for (PoolProgram program : pumpController.poolProgramming.mPrograms) {
                    if (program.programType == PoolProgram.PoolProgramType.poolPump) {
                        pumpProgram = program;
                        break;
                    }
                }
            }

            switch (item.type) {
                case POOLCOMMAND:
                    Product p = item.device;

                    PoolProgram program = p.poolProgramming.mPrograms[item.index];

                    String programName = program.mName;
                    // A program with no custom name shows its type's default name.
                    if (programName.isEmpty()) {
                        programName = program.programType.getDefaultName();
                    }

                    itemTitle = programName;

                    String stringMode = "";

                    // Mode text: off and on in upper case, auto as the "automatic" string. A
                    // backwash program has its mode text cleared just below.
                    switch (program.mode) {
                        case off:
                            stringMode = fragment.getString(R.string.off).toUpperCase();
                            break;
                        case on:
                            stringMode = fragment.getString(R.string.on).toUpperCase();
                            break;
                        case auto:
                            stringMode = fragment.getString(R.string.automatic);
                            break;
                    }

                    if (program.programType == PoolProgram.PoolProgramType.backwash) {
                        stringMode = "";
                    }

                    itemInfo = stringMode;
                    boolean isCommunicating = CommunicationData.isCommunicating(p);

                    // State details are added only when the controller is not communicating. While
                    // it syncs, only the mode is shown and the footer explains the wait.
                    if (!isCommunicating) {
                        switch (program.programType) {
                            case poolPump:
                                // Pump state adds a suffix, or replaces the text for boost, frost
                                // protection and forced on. The timer format splits
                                // remainingDuration by 60: 95 gives "01:35".
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgram.PoolProgramMode.off) {
                                            stringMode += ", " + fragment.getString(R.string.inactive).toLowerCase();
                                        }
                                        break;
                                    case active:
                                        if (program.mode != PoolProgram.PoolProgramMode.on) {
                                            stringMode += ", " + fragment.getString(R.string.active).toLowerCase();
                                        }
                                        break;
                                    case boost:
                                        stringMode = fragment.getString(R.string.boost) + " "
                                                + String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        break;
                                    case frostFree:
                                        stringMode = fragment.getString(R.string.frostProtection);
                                        if (program.remainingDuration > 0) {
                                            stringMode += " " + String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        }
                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            stringMode = fragment.getString(R.string.forcedOn) + " "
                                                    + String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        }
                                        break;
                                }

                                // A pause overrides every state text. pauseDays 1 shows "today",
                                // pauseDays 3 shows "3 days".
                                if (program.pauseDays > 0) {
                                    stringMode = fragment.getString(R.string.paused) + " : " + (program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days));
                                }
                                itemInfo = stringMode;

                                // Under forced filtering the status line is replaced by the slave
                                // operation text and a status icon is set on the row.
                                if (p.poolProgramming.isForceFiltering()) {
                                    p.poolProgramming.getForceFilteringAuxiliaryProgram();
                                    itemInfo = fragment.getString(R.string.slaveOperation);

                                    viewHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(p, program));
                                }
                                break;

                            default:
                                // Other program types use the turned off and turned on wording,
                                // and have no boost or frost protection cases.
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgram.PoolProgramMode.off) {
                                            stringMode += ", " + fragment.getString(R.string.turnedOff).toLowerCase();
                                        }
                                        break;
                                    case active:
                                        if (program.mode != PoolProgram.PoolProgramMode.on) {
                                            stringMode += ", " + fragment.getString(R.string.turnedOn).toLowerCase();
                                        }
                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            stringMode = fragment.getString(R.string.forcedOn) + " "
                                                    + String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        }
                                        break;
                                }

                                if (program.pauseDays > 0) {
                                    stringMode = fragment.getString(R.string.paused) + " : " + (program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days));
                                }

                                // A backwash only shows its progress
                                if (program.programType == PoolProgram.PoolProgramType.backwash) {
                                    if (program.remainingDuration > 0) {
                                        itemInfo = fragment.getString(R.string.backwashInProgress);
                                    }
                                    break;
                                }

                                itemInfo = stringMode;

                                break;
                        }
                    }

                    // The icon is computed from the program and its device.
                    itemIcon = PoolProgram.getStatusDrawable(p, program);

                    viewHolder.tvTitle.setText(itemTitle);
                    viewHolder.tvStatus.setText(itemInfo);
                    viewHolder.tvStatus.setVisibility(View.VISIBLE);
                    viewHolder.ivProduct.setImageBitmap(itemIcon);
                    break;

                case POOLTECH:
                    Product poolTechModule = item.device;
                    JSONObject ipxData = poolTechModule.ipxData.getIpxDataJson();

                    // Without a configuration code the row shows "waiting for data" and hides the
                    // alert arrow.
                    if (ipxData != null && ipxData.has("configurationCode")) {
                        viewHolder.ivAlert.setVisibility(View.VISIBLE);
                        // item.index indexes the filtered output list, the same list
                        // setupCommandItem counted.
                        Output info = item.device.outputsWithIpxDataSetted().get(item.index);
                        PoolTech.Output output = PoolTech.Output.Companion.parseFromJson(info.getIpxDataJSON());
                        IpxOutputType type = output.getType();

                        if (type != null) {
                            itemTitle = type.displayName();
                            int iconRessourceID = 0;

                            // When no icon resource resolves, the title and image are not set
                            // below.
                            if (type.icon() != null) {
                                iconRessourceID = type.icon();
                            }

                            //UV
                            if (poolTechModule.ipxData.parseConfigurationCodeBCValue().equals("42")
                                    && poolTechModule.ipxData.parseConfigurationCodeGHValue().equals("34")
                                    && type == IpxOutputType.ELECTROLYZER) {
                                itemTitle = fragment.getString(R.string.uvTreatment);
                                iconRessourceID = R.drawable.picto_uv_treatment;
                            }

                            if (itemTitle != null && iconRessourceID != 0) {
                                viewHolder.tvTitle.setText(itemTitle);
                                LayerDrawable icon = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), iconRessourceID)});

                                // Order of checks: grey when the pump program is missing or
                                // inactive, then grey when any mode is OFF. If the wintered flag
                                // and alarms are both known, the icon is blue only with no alarms
                                // and not wintered, grey otherwise. If either is unknown, it is
                                // blue. Example: pump active, modes on, one alarm gives grey.
                                if (pumpProgram == null || pumpProgram.state == PoolProgram.PoolProgramState.inactive) {
                                    itemIcon = Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                                            ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray),
                                            ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                                } else if ((output.getPHMode() != null && output.getPHMode() == PoolTech.PHMode.OFF)
                                        || (output.getControllerMode() != null && output.getControllerMode() == PoolTech.ControllerMode.OFF)
                                        || (output.getElectrolyzerMode() != null && output.getElectrolyzerMode() == PoolTech.ElectrolyzerMode.OFF)
                                        || (output.getDispenserMode() != null && output.getDispenserMode() == PoolTech.DispenserMode.OFF)) {
                                    itemIcon = Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                                            ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray),
                                            ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));

                                } else if (output.isWintered() != null && output.getStateAlarms() != null) {
                                    if (output.getStateAlarms().size() == 0 && !output.isWintered()) {
                                        itemIcon = Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                                                ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                                ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark));
                                    } else {
                                        itemIcon = Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                                                ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray),
                                                ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                                    }

                                } else {
                                    itemIcon = Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                                            ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark));
                                }

                                viewHolder.ivProduct.setImageBitmap(itemIcon);
                            }
                        }

                    } else {
                        itemTitle = fragment.getString(R.string.waitingForData);
                        viewHolder.tvTitle.setText(itemTitle);
                        viewHolder.ivAlert.setVisibility(View.GONE);

                    }

                    viewHolder.tvStatus.setVisibility(View.GONE);
                    break;

                case WATERLEVELREGULATOR:
                    // A fixed title and a primary-tinted icon. mutate keeps the tint from
                    // spreading to other users of the same drawable.
                    viewHolder.tvTitle.setText(fragment.mActivity.getText(R.string.filling));
                    viewHolder.tvStatus.setVisibility(View.GONE);

                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_filling);
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    viewHolder.ivProduct.setImageDrawable(drawable);
                    break;

                case POOLEXTENDER:
                    RelayLine line = item.device.lightingData.mLines[item.index];

                    PoolProgram.PoolProgramType type = line.poolAuxiliaryType;
                    String title = type.getDefaultName();

                    if (line.poolAuxiliaryType == PoolProgram.PoolProgramType.genericPoolAuxiliary && !line.getName().isEmpty()) {
                        title = line.getName();
                    }

                    Integer remainingTime = item.device.lightingStatusData.getTimeLeft(item.index);

                    itemTitle = title;
                    viewHolder.tvTitle.setText(itemTitle);
                    // Types that depend on filtering show "filtration inactive" when the device's
                    // second input reads 0. Otherwise state 1 shows forced on with a timer, and
                    // any other state shows OFF or AUTO from the line mode.
                    if (type.isFilteringDependant() && item.device.inputsData.mInputs[1].getCurrentRawValue() == 0) {
                        itemInfo = fragment.getString(R.string.filtrationInactive);
                    } else if (item.device.lightingStatusData.getState(item.index) == 1) {
                        String state = fragment.getString(R.string.forcedOn);
                        // A remaining time of 130 gives "02:10". A time of 0 leaves only the
                        // forced-on text and a trailing space.
                        itemInfo = state + " " + (remainingTime > 0 ? String.format("%02d:%02d", remainingTime / 60, remainingTime % 60) : "");
                    } else {
                        itemInfo = item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.off ? fragment.getString(R.string.off).toUpperCase() : fragment.getString(R.string.auto).toUpperCase();
                    }

                    viewHolder.tvStatus.setText(itemInfo);
                    viewHolder.tvStatus.setVisibility(View.VISIBLE);

                    itemIcon = LightingData.getStatusDrawable(item.device, item.index);
                    viewHolder.ivProduct.setImageBitmap(itemIcon);
                    break;

                case LOWI:
                    // Stays false when the first output has no ipx JSON, or when getBoolean throws
                    // because the key is missing or is not a boolean.
                    Boolean usesSmartEnergy = false;

                    if (item.device.outputs.get(0).getIpxDataJSON() != null) {
                        try {
                            usesSmartEnergy = item.device.outputs.get(0).getIpxDataJSON().getBoolean("usesSmartEnergy");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    itemTitle = fragment.mActivity.getString(R.string.smartEnergy);
                    viewHolder.tvTitle.setText(itemTitle);
                    viewHolder.tvStatus.setVisibility(View.VISIBLE);
                    Drawable icon = ContextCompat.getDrawable(fragment.mActivity, R.drawable.conductivity_sensor);

                    icon.mutate();
                    // The status text and icon tint follow the flag: primary colour and "active",
                    // or grey and "inactive".
                    if (usesSmartEnergy) {
                        itemInfo = fragment.getString(R.string.active);
                        viewHolder.tvStatus.setText(itemInfo);
                        icon.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        itemInfo = fragment.getString(R.string.inactive);
                        viewHolder.tvStatus.setText(itemInfo);
                        icon.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }
                    viewHolder.ivProduct.setImageDrawable(icon);
                    break;
            }

            // The listener captures the position at bind time and forwards it to
            // handleCommandItemClick.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleCommandItemClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * The footer text is fixed when the holder is built. onBindFooterViewHolder does not
         * change it, and update only toggles whether the footer exists.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));

                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public PoolProgrammingViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // The alert arrow is tinted grey once here. Its visibility is set only by POOLTECH
                // rows during binding.
                Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
            }
        }
    }

    /**
     * One row of the list. The index means the program array index for POOLCOMMAND, the filtered
     * output index for POOLTECH and the line index for POOLEXTENDER. It is 0 for the regulator and
     * power monitoring rows.
     */
    static class CommandItem {
        CommandItemType type;
        Product device;
        int index;

        public CommandItem(CommandItemType type, Product device, int index) {
            this.type = type;
            this.device = device;
            this.index = index;
        }
    }
    //endregion

    //region class CommandItems

    public enum CommandItemType {
        POOLCOMMAND,
        POOLTECH,
        WATERLEVELREGULATOR,
        POOLEXTENDER,
        LOWI
    }
    //endregion
}
