/*
 * Shows a pool dashboard as a sectioned RecyclerView: a commands list built from pool programs,
 * treatment outputs, the robot, filling and extender lines, and sensor readings drawn with
 * rotating gauge arrows. updateUI rebuilds the two shared lists, poolProgrammingItems and
 * poolSensorItems, and then has the adapter refresh. The section classes read those lists by
 * position when binding rows and when passing taps back to the fragment's click handlers. Status
 * is read with requestStatus and pending edits are sent with configRequest; both post a
 * serialNumbers array built from controlDevices, and their results are handled by the
 * ProductEvent, ConnectedPoolEvent and BluetoothEvent subscribers on the main thread. Returning
 * from a program editor runs checkDifferences, which saves and uploads any cached device that
 * differs, and one fragment instance is kept in a static field handed out by getInstance.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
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
import fr.welmevio.connectedpool.activities.LightActivity;
import fr.welmevio.connectedpool.activities.LightingProgramActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.PoolTechOutputActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.activities.SweelerRobotActivity;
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
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergedPoolFragment extends WFBLFragment {
    /**
     * Values for mLaunched. LAUNCHED_PROGRAM is set just before a program, filling or extender
     * editor is opened, so the next onResume compares and uploads the edited cache instead of
     * starting a fresh read. LAUNCHED_NONE is restored as soon as that return has been handled.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_PROGRAM = 3;
    /**
     * Shared fragment returned by getInstance. It stays in this static field until clearInstance
     * sets it to null, so views and lists held by the old instance remain reachable through it
     * until then.
     */
    private static MergedPoolFragment instance;
    /**
     * Products whose status is read and whose settings are written in batches. onActivityCreated
     * replaces it with connectedPool.getControlDevices() when a pool is set; otherwise it stays
     * this empty list, and onResume, requestStatus and configRequest all take their empty-list
     * branches.
     */
    private ArrayList<Product> controlDevices = new ArrayList<>();
    /**
     * Rows of the commands sections. setupPoolProgrammingItems clears and refills it on each
     * updateUI, and it is read by position in both programming sections, in handlePoolProgramClick
     * and in launchPoolTechOutputManagement.
     */
    private final ArrayList<PoolProgrammingItem> poolProgrammingItems = new ArrayList<>();
    /**
     * Sensor rows, cleared and refilled by setupPoolSensorItems. A row's position in this list is
     * what handleIndicatorClick(Product, int) and the connected-garden sensor section use to pick
     * the input and sensor indexes sent to the history screen.
     */
    private final ArrayList<PoolSensorItem> poolSensorItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private View appBarBackground;

    public RelativeLayout holder;
    protected ImageView holderPicto;
    /**
     * Built in onActivityCreated as a MergedRecyclerViewAdapter. updateUI checks it for null,
     * because it can run before onActivityCreated, and checks its concrete type to call the
     * matching update().
     */
    SectionedRecyclerViewAdapter recyclerViewAdapter;
    protected SwipeRefreshLayout swipeLayout;
    private FloatingActionButton mSendButton;
    /**
     * Set when a status event of type 18 has been handled. From then on, onResume reads through
     * onClickRefresh instead of initialChoice, so later visits do not turn the busy state on.
     */
    private boolean hasBeenRead = false;
    /**
     * Holds LAUNCHED_NONE or LAUNCHED_PROGRAM. The field's default of 0 equals LAUNCHED_NONE, so a
     * new fragment starts as if nothing had been launched.
     */
    private int mLaunched;

    public MergedPoolFragment() {
    }

    /**
     * Creates the shared instance on first call and then returns the same object on every later
     * call, until clearInstance drops it.
     */
    public static MergedPoolFragment getInstance() {
        if (instance == null)
            instance = new MergedPoolFragment();

        return instance;
    }

    /**
     * Forgets the shared instance so the next getInstance builds a new fragment. The fragment
     * object itself is not detached, stopped or cleared here.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Inflates the layout and keeps references to the views used later. No data is bound here;
     * that starts in onActivityCreated, once the activity and its connected pool can be reached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.connected_garden_pool_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        holder = rootView.findViewById(R.id.holder);
        holderPicto = rootView.findViewById(R.id.holder_imageView);
        appBarBackground = rootView.findViewById(R.id.appBarBackground);
        mSendButton = rootView.findViewById(R.id.FAB);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here rather than in onCreateView because its constructor reads
        // connectedPool to decide which sections exist. Sections therefore reflect the pool as it
        // is at this moment, and this class never rebuilds the adapter; update() only shows or
        // hides them.
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerViewAdapter = new MergedRecyclerViewAdapter(this);
        ((MergedRecyclerViewAdapter) recyclerViewAdapter).setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // The app bar background is hidden when the fragment is hosted by GardenMainActivity or
        // DemoFragmentActivity, and shown under any other activity.
        if (mActivity instanceof GardenMainActivity || mActivity instanceof DemoFragmentActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            appBarBackground.setVisibility(View.VISIBLE);
        }
        // Adds the status bar height to whatever height the layout gave the background, so it
        // reaches under the status bar. For example, a 56 px bar plus a 24 px status bar gives 80
        // px.
        ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
        params.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(params);

        // Copies the gateway's link settings onto each LoRa child product: the parent serial
        // number, the network and web-server flags, and the online state when the gateway is
        // online. A product reached over Bluetooth with a known device is also marked online. The
        // same propagation is repeated in configRequest, requestStatus, onConnectedPoolEvent,
        // onBluetoothEvent and OPilotSection before devices are used.
        if (connectedPool != null) {
            controlDevices = mActivity.connectedPool.getControlDevices();

            for (Product product : mActivity.connectedPool.getProducts()) {
                if (mActivity.connectedPool.getGateway() != null && product.isLoRaChild()) {
                    product.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    product.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    product.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                    if (mActivity.connectedPool.getGateway().communicationData.isOnline())
                        product.communicationData.setOnline();
                }
                if (product.communicationData.isByBluetooth() && product.communicationData.getBluetoothDevice() != null) {
                    product.communicationData.setOnline();
                }
            }
        }

        // Demo screens turn pull-to-refresh off. The listener below is still installed, but a
        // disabled SwipeRefreshLayout does not start the gesture.
        if (mActivity instanceof DemoFragmentActivity) {
            swipeLayout.setEnabled(false);
        }

        // SwipeRefreshLayout
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh goes through onClickRefresh, which ignores the gesture while the
                // fragment is not resumed.
                onClickRefresh(null);
            }
        });

        swipeLayout.setColorSchemeResources(
                R.color.primary,
                R.color.primary_dark);

        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource. The clock picture is tinted with the fixed ARGB value used
        // again in IndicatorsPlaceHolderSection.
        Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.passing_time_clock);
        drawable.mutate();
        drawable.setColorFilter(0xfff5f6f6, PorterDuff.Mode.SRC_ATOP);
        holderPicto.setImageDrawable(drawable);

        // The send icon is tinted white once. It is then used either on this fragment's FAB or,
        // under GardenMainActivity, on the activity's own fab, whose visibility and enabled state
        // updateSendButton later drives.
        Drawable sendDrawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_send_white_48dp);
        sendDrawable.mutate();
        sendDrawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
        // Outside GardenMainActivity the fragment's own FAB sends pending changes through
        // onClickTransmit. Inside it, the fragment FAB is hidden and only the icon of the activity
        // fab is set; no click listener is attached to it here.
        if (!(mActivity instanceof GardenMainActivity)) {
            mSendButton.setImageDrawable(sendDrawable);
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickTransmit();
                }
            });
        } else {
            mSendButton.setVisibility(View.GONE);
            if (mActivity instanceof GardenMainActivity) {
                ((GardenMainActivity) mActivity).fab.setImageDrawable(sendDrawable);
            }
        }
    }

    /**
     * Resume order: check Bluetooth, draw from current data, then either finish a return from an
     * editor or start a read, then fetch the first pool-tech module and draw again. updateUI is
     * called at several points so the screen reflects each step.
     */
    @Override
    public void onResume() {
        super.onResume();
        ensureBleIsAvailable();

        updateUI();

        // Nothing is read or written when the pool has no control devices. Only the pool-tech
        // fetch and the redraws below still run.
        if (!controlDevices.isEmpty()) {
            // This is a return from an editor opened by handlePoolProgramClick. The flag is
            // cleared first so a later resume reads normally, and checkDifferences pushes the
            // edited cache before the 30-second status poll is scheduled again.
            if (mLaunched != LAUNCHED_NONE) {
                mLaunched = LAUNCHED_NONE;
                checkDifferences();
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                updateUI();
            } else {
                // The first visit reads through initialChoice, which also shows the busy state.
                // Later visits use onClickRefresh, which cancels pending work the same way but
                // does not show busy.
                if (hasBeenRead)
                    onClickRefresh(null);
                else
                    initialChoice();
            }
        }
        // Only the device of the first POOLTECH row is fetched. Rows come from the
        // poolProgrammingItems rebuilt by updateUI above, so without a POOLTECH row this stays
        // null and no request is made.
        Product poolTechDevice = null;
        for (PoolProgrammingItem item : poolProgrammingItems) {
            if (item.type == PoolProgrammingItemType.POOLTECH) {
                poolTechDevice = item.device;
                break;
            }
        }

        // Demo devices are not fetched. Success redraws and failure shows the internet-unavailable
        // popup; both end the busy state.
        if (poolTechDevice != null && !poolTechDevice.isDemo()) {
            showBusy(true);
            Networking.getModule(poolTechDevice, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
        }


        updateUI();
    }

    /**
     * Starts the first read. With control devices it removes the scheduled status poll, ends any
     * Bluetooth connection and cancels queued "devicesRequests" network calls before asking for
     * status, so earlier requests are not left running alongside this one. Without control devices
     * it only redraws.
     */
    protected void initialChoice() {
        if (controlDevices.isEmpty()) {
            updateUI();
        } else {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");
            showBusy(true);
            requestStatus();
        }
    }

    /**
     * Rebuilt from scratch on every updateUI. The order is fixed: controller programs, pool-tech
     * outputs, sweeler robot, water-level regulator, then extender lines. Section rows and
     * handlePoolProgramClick index this list by position.
     */
    public void setupPoolProgrammingItems() {
        poolProgrammingItems.clear();

        if (connectedPool != null) {
            // Each block below checks its own product, so any mix of controller programs,
            // pool-tech outputs, robot, filling and extender rows can appear, including none at
            // all.
            Product poolController = connectedPool.getPoolController();

            if (poolController != null) {
                // A POOLCOMMAND row is added for each program that is not reset, and it carries
                // the program's index in mPrograms. For example, with programs 0 and 2 set and
                // program 1 reset, the rows get indexes 0 and 2, and index 0 is also the
                // programIndex sent to PoolProgramActivity.
                for (int i = 0; i < poolController.poolProgramming.mPrograms.length; i++) {
                    if (!poolController.poolProgramming.mPrograms[i].isReset()) {
                        PoolProgrammingItem item = new PoolProgrammingItem(PoolProgrammingItemType.POOLCOMMAND, poolController, i);
                        poolProgrammingItems.add(item);
                    }
                }
            }

            // Each IPX module serial listed by the controller is resolved through DataManager.
            // Only modules of IPX type 1 whose JSON already holds configurationCode contribute
            // rows: one POOLTECH row per entry of outputsWithIpxDataSetted(), whose index is that
            // entry's position. A module missing from DataManager adds nothing.
            if (poolController != null && poolController.ipxData != null) {
                for (int moduleIndex = 0; moduleIndex < poolController.ipxData.getIpxModules().size(); moduleIndex++) {
                    String s = poolController.ipxData.getIpxModules().get(moduleIndex);
                    Product poolTechDevice = DataManager.getInstance().getDevice(s);
                    if (poolTechDevice != null && poolTechDevice.ipxData.getmIpxType() == 1) {
                        JSONObject ipxDataJson = poolTechDevice.ipxData.getIpxDataJson();

                        if (ipxDataJson != null && ipxDataJson.has("configurationCode")) {
                            for (int outputIndex = 0; outputIndex < poolTechDevice.outputsWithIpxDataSetted().size(); outputIndex++) {
                                PoolProgrammingItem item = new PoolProgrammingItem(PoolProgrammingItemType.POOLTECH, poolTechDevice, outputIndex);
                                poolProgrammingItems.add(item);
                            }
                        }
                    }
                }
            }

            // The robot and filling regulator each add one row with index 0. The robot screen
            // takes no index, and the filling editor is opened on a fixed program 0.
            if (connectedPool.getSweelerRobotController() != null) {
                PoolProgrammingItem item = new PoolProgrammingItem(PoolProgrammingItemType.SWEELERROBOT, connectedPool.getSweelerRobotController(), 0);
                poolProgrammingItems.add(item);
            }

            if (connectedPool.getWaterLevelRegulator() != null) {
                PoolProgrammingItem item = new PoolProgrammingItem(PoolProgrammingItemType.WATERLEVELREGULATOR, connectedPool.getWaterLevelRegulator(), 0);
                poolProgrammingItems.add(item);
            }

            // Extender lines become rows only when their poolAuxiliaryType is not undefined. The
            // row index is the line's position in lightingData.mLines; it is used both to bind the
            // row and as programIndex for LightingProgramActivity.
            if (connectedPool.getPoolExtender() != null) {
                for (int i = 0; i < connectedPool.getPoolExtender().lightingData.mLines.length; i++) {
                    if (connectedPool.getPoolExtender().lightingData.mLines[i].poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                        PoolProgrammingItem item = new PoolProgrammingItem(PoolProgrammingItemType.POOLEXTENDER, connectedPool.getPoolExtender(), i);
                        poolProgrammingItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * Builds the sensor rows in a fixed order. First come the pool sensor's inputs, or the
     * treatment controller's when there is no pool sensor. Then come the pool controller's inputs,
     * then the first input of the pressure analyzer, the water-level regulator and the two-wire
     * power monitoring controller, each when present. Each input loop covers the first
     * getSettedSensorsCount() entries of mInputs.
     */
    public void setupPoolSensorItems() {
        poolSensorItems.clear();

        if (connectedPool != null) {
            Product poolSensor = connectedPool.getPoolSensor();
            Product poolTechnologiesTreatmentController = connectedPool.getPoolTechnologiesTreatmentController();
            Product poolController = connectedPool.getPoolController();
            Product pressureAnalyzer = connectedPool.getPressureAnalyzer();
            Product waterLevelRegulator = connectedPool.getWaterLevelRegulator();
            Product twoWirePowerMonitoringController = connectedPool.getTwoWirePowerMonitoringController();

            if (poolSensor != null) {
                for (int i = 0; i < poolSensor.inputsData.getSettedSensorsCount(); i++) {
                    // With bus-connected sensors, one input carries a list of sensors. Each sensor
                    // that is not reset gets its own row, which keeps both the input index and the
                    // sensor's position in that list. Otherwise the row uses the input itself
                    // through the three-argument constructor, which sets sensorIndex to
                    // Integer.MAX_VALUE.
                    if (poolSensor.usesBusConnectedSensor()) {
                        Input input = poolSensor.inputsData.mInputs[i];
                        for (int sensorIndex = 0; sensorIndex < input.getSensors().size(); sensorIndex++) {
                            if (!input.getSensors().get(sensorIndex).isReset())
                                poolSensorItems.add(new PoolSensorItem(poolSensor, input.getSensors().get(sensorIndex), i, sensorIndex));
                        }
                    } else {
                        poolSensorItems.add(new PoolSensorItem(poolSensor, poolSensor.inputsData.mInputs[i], i));
                    }
                }
            } else if (poolTechnologiesTreatmentController != null) {
                for (int i = 0; i < poolTechnologiesTreatmentController.inputsData.getSettedSensorsCount(); i++) {
                    poolSensorItems.add(new PoolSensorItem(poolTechnologiesTreatmentController, poolTechnologiesTreatmentController.inputsData.mInputs[i], i));
                }
            }

            if (poolController != null) {
                // When a pool sensor exists, the controller's PT100, external PT100 and analog
                // thermometer inputs are left out, so water temperature is listed only from the
                // pool sensor. The controller's other inputs are still listed, keeping their own
                // input indexes.
                if (poolSensor == null) {
                    for (int i = 0; i < poolController.inputsData.getSettedSensorsCount(); i++) {
                        poolSensorItems.add(new PoolSensorItem(poolController, poolController.inputsData.mInputs[i], i));
                    }
                } else {
                    for (int i = 0; i < poolController.inputsData.getSettedSensorsCount(); i++) {
                        if (!Arrays.asList(Input.SensorType.thermometer_PT100_external, Input.SensorType.thermometer_analog, Input.SensorType.thermometer_PT100).contains(poolController.inputsData.mInputs[i].getType()))
                            poolSensorItems.add(new PoolSensorItem(poolController, poolController.inputsData.mInputs[i], i));
                    }
                }
            }

            // These three products contribute only mInputs[0], with input index 0.
            // handleInputClick relies on this when a pressure or filling row is tapped.
            if (pressureAnalyzer != null)
                poolSensorItems.add(new PoolSensorItem(pressureAnalyzer, pressureAnalyzer.inputsData.mInputs[0], 0));

            if (waterLevelRegulator != null)
                poolSensorItems.add(new PoolSensorItem(waterLevelRegulator, waterLevelRegulator.inputsData.mInputs[0], 0));

            if (twoWirePowerMonitoringController != null)
                poolSensorItems.add(new PoolSensorItem(twoWirePowerMonitoringController, twoWirePowerMonitoringController.inputsData.mInputs[0], 0));

        }
    }

    /**
     * Manual refresh. While not resumed it does nothing. Otherwise it removes the scheduled status
     * poll, closes the Bluetooth connection and cancels queued "devicesRequests" calls, then
     * issues a new status request. Unlike initialChoice, it does not switch on the busy state.
     */
    public void onClickRefresh(View view) {
        if (!isResumed) return;

        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");

        requestStatus();
    }

    /**
     * Overrides the base status-detect hook so it issues the same batch status request as a manual
     * refresh, but without cancelling pending work first.
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
        requestStatus();
    }

    /**
     * Sends pending edits. Only control devices that are not relay products and for which
     * DataManager holds a last-device copy go into the serialNumbers array, after their link flags
     * are refreshed. The busy state turned on here is switched off by the ProductEvent handler, or
     * directly by the branches below that send nothing.
     */
    protected void configRequest() {
        showBusy(true);
        if (connectedPool != null) {
            if (!controlDevices.isEmpty()) {
                JSONObject params = new JSONObject();
                try {
                    JSONArray paramArg = new JSONArray();
                    for (Product productElem : controlDevices) {
                        // Relay products are never part of a write batch built here.
                        if (productElem.isRelayProduct()) {
                            continue;
                        }

                        // Devices with no last-device copy are left out. This is the same test
                        // updateSendButton uses to decide whether a device has something to send.
                        if (DataManager.getInstance().getLastDevice(productElem) == null)
                            continue;

                        // A LoRa child takes the gateway's web-server flag and becomes online when
                        // the gateway is. Any other product has its web-server flag turned off
                        // before it is added.
                        if (connectedPool.getGateway() != null && productElem.isLoRaChild()) {
                            productElem.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());

                            if (connectedPool.getGateway().communicationData.isOnline())
                                productElem.communicationData.setOnline();
                        } else {
                            productElem.communicationData.setByWebSrv(false);
                        }
                        if (productElem.communicationData.isByBluetooth() && productElem.communicationData.getBluetoothDevice() != null) {
                            productElem.communicationData.setOnline();
                        }

                        paramArg.put(productElem.manufacturerData.getSN());
                    }
                    params.put("serialNumbers", paramArg);
                } catch (JSONException e) {
                }

                // Called even when every device was skipped, in which case serialNumbers is an
                // empty array.
                connectedPool.batchDevicesWrite(params);
            } else {
                showBusy(false);
                updateUI();
            }
        } else {
            showBusy(false);
            updateUI();
        }
    }

    /**
     * Asks for the status of every control device, relay products and devices without pending
     * edits included, after the same link-flag refresh as configRequest. With no pool or no
     * control devices, it stops the refresh spinner and the busy state and falls back to
     * updateData, which reads the pool's status directly.
     */
    protected void requestStatus() {
        if (connectedPool != null) {
            if (!controlDevices.isEmpty()) {
                JSONObject params = new JSONObject();
                try {
                    JSONArray paramArg = new JSONArray();
                    for (Product productElem : controlDevices) {
                        if (connectedPool.getGateway() != null && productElem.isLoRaChild()) {
                            productElem.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());

                            if (connectedPool.getGateway().communicationData.isOnline())
                                productElem.communicationData.setOnline();
                        } else {
                            productElem.communicationData.setByWebSrv(false);
                        }
                        if (productElem.communicationData.isByBluetooth() && productElem.communicationData.getBluetoothDevice() != null) {
                            productElem.communicationData.setOnline();
                        }

                        // Serial numbers join the batch in controlDevices order.
                        paramArg.put(productElem.manufacturerData.getSN());
                    }
                    params.put("serialNumbers", paramArg);
                } catch (JSONException e) {
                }

                connectedPool.batchDevicesStatus(params);
            } else {
                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateData();
            }
        } else {
            swipeLayout.setRefreshing(false);
            showBusy(false);
            updateData();
        }
    }

    /**
     * Fetches the connected pool's status and then redraws. The success and failure callbacks do
     * the same thing, so a failed fetch redraws the data already held. Without a pool it only ends
     * busy and redraws.
     */
    private void updateData() {
        if (connectedPool != null) {
            Networking.getConnectedPoolStatus(connectedPool, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    updateUI();
                }
            });
        } else {
            showBusy(false);
            updateUI();
        }
    }


    /**
     * Only toggles the view's enabled flag. Here it is used for the fragment's send FAB.
     */
    @Override
    public void enableView(View view, boolean enable) {
        view.setEnabled(enable);
    }

    /**
     * Maps an IndicatorsSection index to the product and input it shows, using the same rule as
     * IndicatorsSection.onBindItemViewHolder. With a pool sensor the index is its input number.
     * With only a pool controller, index 0 is the controller's own input and index n ≥ 1 is input
     * n - 1 of the first IPX module. connectedPool is dereferenced without a check, so it must be
     * set.
     */
    public void handleIndicatorClick(int indicatorIndex) {
        if (connectedPool.getPoolSensor() != null) {
            handleInputClick(connectedPool.getPoolSensor(), indicatorIndex);
        } else if (connectedPool.getPoolController() != null) {
            if (indicatorIndex == 0) {
                handleInputClick(connectedPool.getPoolController(), indicatorIndex);
            } else {
                Product poolTechDevice = DataManager.getInstance().getDevice(connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                if (poolTechDevice != null) {
                    handleInputClick(poolTechDevice, indicatorIndex - 1);
                }
            }
        }
    }

    /**
     * Opens the history of input inputIndex of product through the first poolSensorItems entry of
     * that product and input, so with bus-connected sensors the first sensor listed under it. An
     * input that setupPoolSensorItems did not list, such as an IPX module that is not the pool's
     * treatment controller, opens nothing.
     */
    public void handleInputClick(Product product, int inputIndex) {
        for (int position = 0; position < poolSensorItems.size(); position++) {
            if (poolSensorItems.get(position).device == product && poolSensorItems.get(position).inputIndex == inputIndex) {
                handleIndicatorClick(product, position);
                return;
            }
        }
    }

    /**
     * Opens SensorHistoryActivity for the row at position sensorIndex in poolSensorItems; this is
     * a list position, not a sensor number. The product is first stored in the inherited device
     * field. The history screen then receives the row's inputIndex, and its sensorIndex, which is
     * Integer.MAX_VALUE for rows without bus sensors.
     */
    public void handleIndicatorClick(Product poolSensor, int sensorIndex) {
        device = poolSensor;

        Intent graphIntent = new Intent(mActivity, SensorHistoryActivity.class);
        graphIntent.putExtra("inputIndex", poolSensorItems.get(sensorIndex).inputIndex);
        graphIntent.putExtra("sensorIndex", poolSensorItems.get(sensorIndex).sensorIndex);
        startActivity(graphIntent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Handles a tap on a commands row by row type, after storing the row's product in the
     * inherited device field. Program, filling and extender editors set mLaunched, so the return
     * runs checkDifferences in onResume; the robot and pool-tech screens do not.
     */
    private void handlePoolProgramClick(int position) {
        PoolProgrammingItem item = poolProgrammingItems.get(position);
        device = item.device;

        switch (item.type) {
            case POOLCOMMAND:
                mLaunched = LAUNCHED_PROGRAM;
                Intent programIntent = new Intent(mActivity, PoolProgramActivity.class);
                programIntent.putExtra("programIndex", item.index);
                startActivity(programIntent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            // A pool-tech row whose JSON has no configurationCode yet does nothing on tap,
            // matching the waiting state that row displays.
            case POOLTECH:
                JSONObject ipxDataJson = poolProgrammingItems.get(position).device.ipxData.getIpxDataJson();

                if (ipxDataJson != null && ipxDataJson.has("configurationCode")) {
                    // The row position is passed unchanged: it indexes poolProgrammingItems again
                    // in launchPoolTechOutputManagement, and item.index selects the output.
                    launchPoolTechOutputManagement(position, item.index);
                }
                break;
            case SWEELERROBOT:
                startActivity(new Intent(mActivity, SweelerRobotActivity.class));
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            case WATERLEVELREGULATOR:
                mLaunched = LAUNCHED_PROGRAM;
                Intent programIntent_ = new Intent(mActivity, WaterLevelRegulatorProgramActivity.class);
                // The filling editor is opened on program 0 whatever the row index is.
                programIntent_.putExtra("programIndex", 0);
                startActivity(programIntent_);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            case POOLEXTENDER:
                mLaunched = LAUNCHED_PROGRAM;
                Intent programIntent__ = new Intent(mActivity, LightingProgramActivity.class);
                programIntent__.putExtra("programIndex", item.index);
                startActivity(programIntent__);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
        }
    }

    /**
     * Opens the output screen for a pool-tech output. position picks the item in
     * poolProgrammingItems, and itemIndex picks the output in outputsWithIpxDataSetted().
     * inputIndex stays -1 when no matching sensor input exists.
     */
    public void launchPoolTechOutputManagement(int position, int itemIndex) {
        Intent intent = new Intent(mActivity, PoolTechOutputActivity.class);
        Product poolTechProduct = poolProgrammingItems.get(position).device;
        Product pumpControllerProduct = connectedPool.getPoolController();

        // Nothing starts when either the pool-tech product or the pool controller is missing.
        // Otherwise both serial numbers are passed on, and the chosen output's IPX JSON is parsed
        // to see which sensor type it regulates.
        if (poolTechProduct != null && pumpControllerProduct != null) {
            intent.putExtra("poolTechDeviceSerialNumber", poolTechProduct.manufacturerData.getSN());
            intent.putExtra("pumpControllerSerialNumber", pumpControllerProduct.manufacturerData.getSN());
            // itemIndex indexes outputsWithIpxDataSetted(), the same list
            // setupPoolProgrammingItems used to size the POOLTECH rows.
            PoolTech.Output output = PoolTech.Output.Companion.parseFromJson(poolTechProduct.outputsWithIpxDataSetted().get(itemIndex).getIpxDataJSON());
            int inputIndex = -1;

            // Chlorine-type outputs (controller, electrolyzer, chlorine dispenser) look for the
            // first chlorine or redox input, and the pH regulator looks for the first pH input.
            // For example, inputs [pH, redox] give inputIndex 1 for an electrolyzer and 0 for a pH
            // regulator. Other output types keep -1.
            if (output.getType() == IpxOutputType.CONTROLLER || output.getType() == IpxOutputType.ELECTROLYZER || output.getType() == IpxOutputType.CHLORINEDISPENSER) {
                for (int i = 0; i < poolTechProduct.inputsData.mInputs.length; i++) {
                    if (poolTechProduct.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || poolTechProduct.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                        inputIndex = i;
                        break;
                    }
                }
            } else if (output.getType() == IpxOutputType.PHREGULATOR) {
                for (int i = 0; i < poolTechProduct.inputsData.mInputs.length; i++) {
                    if (poolTechProduct.inputsData.mInputs[i].getType() == Input.SensorType.pHSensor) {
                        inputIndex = i;
                        break;
                    }
                }
            }

            intent.putExtra("inputIndex", inputIndex);
            intent.putExtra("outputIndex", itemIndex);
            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Both row lists are rebuilt before the adapter's update() calls notifyDataSetChanged, so the
     * bindings read the new lists. The send button is re-evaluated last, from the current
     * DataManager state.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        setupPoolProgrammingItems();
        setupPoolSensorItems();

        if (recyclerViewAdapter != null) {
            if (recyclerViewAdapter instanceof MergedRecyclerViewAdapter) {
                ((MergedRecyclerViewAdapter) recyclerViewAdapter).update();
            } else if (recyclerViewAdapter instanceof ConnectedGardenMergedRecyclerViewAdapter) {
                ((ConnectedGardenMergedRecyclerViewAdapter) recyclerViewAdapter).update();
            }
        }
        updateSendButton();
    }

    /**
     * Handles batch results while the fragment is resumed. Types 18 and 19 both redraw, end the
     * busy state and schedule the next status poll in 30 seconds. Type 17 only ends busy and
     * redraws, without scheduling. Other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (!isResumed) return;

        switch (event.type) {
            case 17:
                showBusy(false);
                updateUI();
                break;
            case 18:
                // On the first status after creation, each control device's cache is seeded.
                // Programming comes from DataManager's last-device copy when one exists, otherwise
                // from the product itself, and status comes from the product in both cases.
                // checkDifferences later compares this cache against the same two sources.
                if (isFirstStatus) {
                    for (Product productElem : controlDevices) {
                        if (DataManager.getInstance().getLastDevice(productElem) != null) {
                            DataManager.getInstance().getLastDevice(productElem).copyProgrammingTo(DataManager.getInstance().getDeviceCache(productElem));
                        } else {
                            productElem.copyProgrammingTo(DataManager.getInstance().getDeviceCache(productElem));
                        }

                        productElem.copyStatusTo(DataManager.getInstance().getDeviceCache(productElem));
                    }
                }
                // Cleared after the first type-18 event, so later status results leave the cache
                // alone unless something else sets the flag again.
                isFirstStatus = false;

                hasBeenRead = true;
                statusHasBeenDone = true;
                updateUI();
                showBusy(false);

                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                break;
            case 19:
                updateUI();
                showBusy(false);

                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                break;
        }
    }

    /**
     * Disables the local send FAB until updateSendButton finds a reachable device with pending
     * edits. It then removes the scheduled status poll, so a status read does not run during the
     * write, and sends through configRequest.
     */
    public void onClickTransmit() {
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    /**
     * Shows the send control when at least one control device has a last-device copy in
     * DataManager. It is enabled when one of those devices is online, or is a LoRa child of an
     * online gateway. The loop stops at the first such device, so [pending offline, pending
     * online] ends enabled and [pending offline] ends disabled. Under GardenMainActivity the
     * activity fab is used, and the fragment FAB stays invisible.
     */
    protected void updateSendButton() {
        mSendButton.setVisibility(View.INVISIBLE);

        for (Product deviceElem : controlDevices) {
            boolean isDirty = DataManager.getInstance().getLastDevice(deviceElem) != null;

            if (mActivity instanceof GardenMainActivity) {
                if (!isDirty) {
                    continue;
                }

                ((GardenMainActivity) mActivity).fab.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_send_white_48dp));
                ((GardenMainActivity) mActivity).fab.setVisibility(View.VISIBLE);
                ((GardenMainActivity) mActivity).fab.setEnabled(true);

                // The gateway clause lets a LoRa child count as reachable when it is itself
                // offline but its gateway is online.
                if (!deviceElem.communicationData.isOnline() && !(connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline() && deviceElem.isLoRaChild())) {
                    ((GardenMainActivity) mActivity).fab.setEnabled(false);
                    continue;
                } else {
                    ((GardenMainActivity) mActivity).fab.setEnabled(true);
                }
            } else {
                if (!isDirty) {
                    continue;
                }

                mSendButton.setVisibility(View.VISIBLE);

                if (!deviceElem.communicationData.isOnline() && !(connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline() && deviceElem.isLoRaChild())) {
                    enableView(mSendButton, false);
                    continue;
                } else {
                    enableView(mSendButton, true);
                }
            }

            break;
        }

        // Limited-access pools never show the fragment send FAB, whatever the loop decided. The
        // activity fab is not touched by this check.
        if (connectedPool != null && Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
            mSendButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Calls the base handler first, then ignores the event while not resumed. For event type 2 it
     * re-applies the gateway link settings to the control devices and redraws.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        if (!isResumed) return;

        switch (event.type) {
            case 2:
                if (connectedPool != null) {
                    for (Product product : controlDevices) {
                        if (mActivity.connectedPool.getGateway() != null && product.isLoRaChild()) {
                            product.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                            product.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                            product.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                            if (mActivity.connectedPool.getGateway().communicationData.isOnline())
                                product.communicationData.setOnline();
                        }
                        if (product.communicationData.isByBluetooth() && product.communicationData.getBluetoothDevice() != null) {
                            product.communicationData.setOnline();
                        }
                    }
                }

                updateUI();
                break;
        }
    }

    /**
     * Runs on return from an editor. Each control device's cache is compared with DataManager's
     * last-device copy, or with the product itself when there is none. Any difference saves the
     * cache; a configuration difference uploads the module and a programming difference uploads
     * the programs, so a device with both gets two uploads.
     */
    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        for (Product product : mActivity.connectedPool.getControlDevices()) {
            Product postStatusProduct = DataManager.getInstance().getLastDevice(product);
            if (postStatusProduct == null) {
                postStatusProduct = product;
            }

            boolean isConfigDifferent = DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(postStatusProduct);
            boolean isProgDifferent = DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(postStatusProduct);

            if (isProgDifferent || isConfigDifferent) {
                DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(product));
            }

            if (isConfigDifferent) {
                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(product));
            }

            if (isProgDifferent) {
                Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(product));
            }
        }
    }

    /**
     * For a control device, event type 1 refreshes the link flags on DataManager's copy of the
     * product without redrawing. For any other product of the pool, type 1 redraws. Products
     * outside the pool, and other event types, are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);

        if (!isResumed)
            return;

        if (connectedPool != null && !controlDevices.isEmpty() && controlDevices.contains(event.product)) {
            if (event.type == 1) {
                Product currentDevice = DataManager.getInstance().getDevice(event.product);
                if (mActivity.connectedPool.getGateway() != null && currentDevice.isLoRaChild()) {
                    currentDevice.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    currentDevice.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    currentDevice.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                    if (mActivity.connectedPool.getGateway().communicationData.isOnline())
                        currentDevice.communicationData.setOnline();
                }
                if (currentDevice.communicationData.isByBluetooth() && currentDevice.communicationData.getBluetoothDevice() != null) {
                    currentDevice.communicationData.setOnline();
                }
            }
        } else if (isResumed && connectedPool != null && connectedPool.getProducts().contains(event.product)) {
            switch (event.type) {
                case 1:
                    updateUI();
                    break;
            }
        }
    }

    /**
     * Only pool-controller updates matter here. The module-update popup is shown while DataManager
     * holds a last-device copy for the controller and hidden otherwise; the screen then redraws.
     */
    @Override
    protected void handleDeviceUpdate(Product originDevice) {
        if (!isResumed) return;

        if (originDevice.isPoolControllerProduct()) {
            if (DataManager.getInstance().getLastDevice(originDevice) != null) {
                App.getInstance().showModuleUpdatePopup(mActivity);
            } else {
                App.getInstance().hideModuleUpdatePopup();
            }

            updateUI();
        }
    }

    /**
     * Ending the busy state also stops the pull-to-refresh spinner, so every path that calls
     * showBusy(false) also ends a swipe refresh.
     */
    @Override
    protected void showBusy(boolean isBusy) {
        super.showBusy(isBusy);
        if (!isBusy && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.pool);
    }

    @Override
    public Integer getBackground() {
        return R.drawable.rectangle_dashboard_background;
    }

    @Override
    public int getPositionInActivity() {
        return 2;
    }

    /**
     * One commands row. type decides how it is bound and opened, and device is the product it
     * belongs to. index is the program index for POOLCOMMAND, the position in
     * outputsWithIpxDataSetted() for POOLTECH, the line index for POOLEXTENDER, and 0 for the
     * robot and filling rows.
     */
    static class PoolProgrammingItem {
        PoolProgrammingItemType type;
        Product device;
        int index;

        public PoolProgrammingItem(PoolProgrammingItemType type, Product device, int index) {
            this.type = type;
            this.device = device;
            this.index = index;
        }
    }

    /**
     * One sensor row: the product, the input or bus sensor shown, the owning input's index in
     * mInputs, and the sensor's position in that input's sensor list.
     */
    static class PoolSensorItem {
        Product device;
        Input input;
        int inputIndex;
        int sensorIndex;

        /**
         * Constructor for bus sensors. input is the sensor itself, inputIndex is the owning input
         * and sensorIndex is the sensor's position in getSensors().
         */
        public PoolSensorItem(Product device, Input input, int inputIndex, int sensorIndex) {
            this.device = device;
            this.input = input;
            this.inputIndex = inputIndex;
            this.sensorIndex = sensorIndex;
        }

        /**
         * Constructor for inputs without bus sensors. sensorIndex is set to Integer.MAX_VALUE,
         * which is the value the history screen receives for such rows.
         */
        public PoolSensorItem(Product poolSensor, Input input, int inputIndex) {
            this.device = poolSensor;
            this.input = input;
            this.inputIndex = inputIndex;
            this.sensorIndex = Integer.MAX_VALUE;
        }
    }

    public enum PoolProgrammingItemType {
        POOLCOMMAND, POOLTECH, WATERLEVELREGULATOR, SWEELERROBOT, POOLEXTENDER
    }

    // MergedRecyclerViewAdapter
    private class MergedRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        /**
         * Card-layout adapter. Its constructor chooses the sections once from the pool's products,
         * keyed by stringified numbers; update() then only toggles their visibility and the
         * commands footer.
         */
        MergedPoolFragment fragment;

        public MergedRecyclerViewAdapter(MergedPoolFragment fragment) {
            this.fragment = fragment;

            // Key "0" is the commands section. update() looks it up by this key to set its
            // visibility and footer.
            addSection(String.valueOf(0), new PoolProgrammingSection(fragment, getString(R.string.commands), 0));
            // lastIndex tracks the next free key for the pressure and filling sections. For
            // example, with a pool sensor of 3 inputs where input 1 is undefined, sections "2"
            // (input 0) and "4" (input 2) are added and lastIndex becomes 5, so pressure gets "5"
            // and filling "6".
            int lastIndex = 3;

            if (connectedPool != null) {
                if (connectedPool.getPoolSensor() != null) {
                    addSection(String.valueOf(1), new IndicatorsPlaceHolderSection(fragment, getString(R.string.indicators), 0));
                    lastIndex = 2;

                    // One IndicatorsSection per defined pool-sensor input, with key i + 2 and
                    // section index i. Keys of undefined inputs are left unused.
                    for (int i = 0; i < connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        if (connectedPool.getPoolSensor().inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                            addSection(String.valueOf(i + 2), new IndicatorsSection(fragment, "", i));
                            lastIndex = i + 3;
                        }
                    }
                } else if (connectedPool.getPoolController() != null) {
                    // Without a pool sensor, the controller's input 0 gets key "2" with section
                    // index 0. Each defined input i of the first IPX module gets key i + 3 with
                    // section index i + 1, which IndicatorsSection and handleIndicatorClick turn
                    // back into module input i. lastIndex stays 3 when no module input is defined.
                    if (connectedPool.getPoolController().manufacturerData.getNbIn() > 0) {
                        addSection(String.valueOf(1), new IndicatorsPlaceHolderSection(fragment, getString(R.string.indicators), 0));
                        addSection(String.valueOf(2), new IndicatorsSection(fragment, "", 0));
                    }

                    if (connectedPool.getPoolController() != null && fragment.connectedPool.getPoolController().ipxData.getIpxModules().size() > 0) {
                        Product device = DataManager.getInstance().getDevice(fragment.connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                        if (device != null) {
                            for (int i = 0; i < device.manufacturerData.getNbIn(); i++) {
                                if (device.inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                                    addSection(String.valueOf(i + 3), new IndicatorsSection(fragment, "", i + 1));
                                    lastIndex = i + 4;
                                }
                            }
                        }
                    }
                } else {
                    // With neither a pool sensor nor a controller, the pressure and filling
                    // sections start at key "2".
                    lastIndex = 2;
                }

                if (connectedPool.getPressureAnalyzer() != null) {
                    addSection(String.valueOf(lastIndex), new PressureSensorSection(fragment, "", 0));
                    lastIndex++;
                }

                if (connectedPool.getWaterLevelRegulator() != null) {
                    addSection(String.valueOf(lastIndex), new WaterLevelSensorSection(fragment, "", 0));
                }
            }

            // Among indicator, pressure and filling sections, the first one met in
            // getSectionsMap() iteration order gets a header titled with the sensors string. The
            // others get no header, and none of them get a footer, so they read as one block.
            boolean first = true;
            for (Section section : getSectionsMap().values()) {
                if (section instanceof IndicatorsSection) {
                    if (first) {
                        ((IndicatorsSection) section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                        first = false;
                    } else {
                        section.setHasHeader(false);
                    }

                    section.setHasFooter(false);
                } else if (section instanceof PressureSensorSection) {
                    if (first) {
                        ((PressureSensorSection) section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                        first = false;
                    } else {
                        section.setHasHeader(false);
                    }

                    section.setHasFooter(false);
                } else if (section instanceof WaterLevelSensorSection) {
                    if (first) {
                        ((WaterLevelSensorSection) section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                        first = false;
                    } else {
                        section.setHasHeader(false);
                    }

                    section.setHasFooter(false);
                }
            }
        }

        /**
         * Refreshes the rows, then sets visibility. Sensor sections are only considered when the
         * pool has a gateway or a LoRaWAN pool sensor; otherwise every section is hidden, after
         * which the commands section is shown again if it has rows.
         */
        public void update() {
            MergedPoolFragment.this.recyclerViewAdapter.notifyDataSetChanged();

            if (fragment.connectedPool != null) {
                if (fragment.connectedPool.getGateway() != null || fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().isLoRaWANProduct()) {
                    // containsData becomes true when a pool-sensor, pressure or filling input is
                    // defined and has a reading other than 2.147483647E9, when there is a
                    // controller but no pool sensor, or when there is a robot. For example, a pool
                    // sensor whose only defined input still reads 2.147483647E9, with no other
                    // product, leaves it false, so the placeholder shows instead of the
                    // indicators.
                    boolean containsData = false;

                    if (fragment.connectedPool.getPoolSensor() != null) {
                        for (int i = 0; i < fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                            Input input = fragment.connectedPool.getPoolSensor().inputsData.mInputs[i];
                            if (input.getCalculatedCurrentValue() != 2.147483647E9 && input.getType() != Input.SensorType.undefined) {
                                containsData = true;
                                break;
                            }
                        }
                    } else if (fragment.connectedPool.getPoolController() != null) {
                        containsData = true;
                    }

                    if (fragment.connectedPool.getPressureAnalyzer() != null) {
                        for (int i = 0; i < fragment.connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++) {
                            Input input = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[i];
                            if (input.getCalculatedCurrentValue() != 2.147483647E9 && input.getType() != Input.SensorType.undefined) {
                                containsData = true;
                                break;
                            }
                        }
                    }

                    if (fragment.connectedPool.getWaterLevelRegulator() != null) {
                        for (int i = 0; i < fragment.connectedPool.getWaterLevelRegulator().manufacturerData.getNbIn(); i++) {
                            Input input = fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[i];
                            if (input.getCalculatedCurrentValue() != 2.147483647E9 && input.getType() != Input.SensorType.undefined) {
                                containsData = true;
                                break;
                            }
                        }
                    }

                    // If the sweeler is connected show the data part.
                    if (fragment.connectedPool.getSweelerRobotController() != null) {
                        containsData = true;
                    }

                    // Indicator and pressure sections follow containsData and the placeholder
                    // shows the opposite. Filling sections match neither test here and keep their
                    // current visibility.
                    for (Section section : getSectionsMap().values()) {
                        if (section instanceof IndicatorsSection || section instanceof PressureSensorSection) {
                            section.setVisible(containsData);
                        } else if (section instanceof IndicatorsPlaceHolderSection) {
                            section.setVisible(!containsData);
                        }
                    }
                } else {
                    for (Section section : getSectionsMap().values()) {
                        section.setVisible(false);
                    }
                }

                // The pool command section is only shown when there are commands.
                Section poolCommandSection = getSection(String.valueOf(0));
                poolCommandSection.setVisible(!poolProgrammingItems.isEmpty());

                // Show the communication view if the product is communicating data.
                if (fragment.connectedPool.getPoolController() != null) {
                    if (CommunicationData.isCommunicating(fragment.connectedPool.getPoolController())) {
                        getSection(String.valueOf(0)).setHasFooter(true);
                    } else {
                        getSection(String.valueOf(0)).setHasFooter(false);
                    }
                } else {
                    getSection(String.valueOf(0)).setHasFooter(false);
                }

            } else { // Hide all sections when there is no connected pool.
                for (Section section : getSectionsMap().values()) {
                    section.setVisible(false);
                }
            }
        }
    }


    // WaterLevelSensorSection
    static class WaterLevelSensorSection extends Section {

        /**
         * Single-row section that shows the filling regulator's input as a text level with no
         * gauge arrow. index selects the input in mInputs and, through its parity, the footer
         * curve.
         */
        MergedPoolFragment fragment;
        String title;
        int index;

        public WaterLevelSensorSection(MergedPoolFragment fragment, String title, int index) {
            // Uses a header, footer and item layout, the same three the pressure section uses.
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        /**
         * One row while the pool has a water-level regulator, none otherwise. The row binder reads
         * the regulator without a null check, so this count is what keeps binding from running
         * without one.
         */
        @Override
        public int getContentItemsTotal() {
            if (fragment.connectedPool != null && fragment.connectedPool.getWaterLevelRegulator() != null) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputsViewHolder viewHolder = (InputsViewHolder) holder;

            Product poolSensor = fragment.connectedPool.getWaterLevelRegulator();
            // The adapter only ever builds this section with index 0, so mInputs[0] is read.
            Input input = poolSensor.inputsData.mInputs[index];
            // sensorIndex counts the rows above this one for the striping: all pool-sensor inputs,
            // plus one when a pressure analyzer exists. With 4 pool-sensor inputs and a pressure
            // analyzer, 0 + 5 is odd and the row is not painted white here; without the analyzer,
            // 0 + 4 is even and it is painted white.
            int sensorIndex = 0;

            if (fragment.connectedPool.getPoolSensor() != null) {
                sensorIndex += fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();
            }

            if (fragment.connectedPool.getPressureAnalyzer() != null) {
                sensorIndex += 1;
            }

            if ((index + sensorIndex) % 2 == 0) {
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            if (true) {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                // The date line is hidden when getDateMillis returns 0; otherwise it shows the
                // last-measure label and the formatted date.
                double value = input.getCalculatedCurrentValue();
                long lastDateMillis = WFBLUtils.getDateMillis(input.getLastMeasureDate());

                if (lastDateMillis == 0) {
                    viewHolder.statusDateTextView.setVisibility(View.GONE);
                } else {
                    viewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(lastDateMillis));
                    viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
                }

                viewHolder.descriptionTitleView.setText(fragment.getString(R.string.waterLevel));
                viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);
                viewHolder.manometerImageView.setVisibility(View.INVISIBLE);
                viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
                // Any non-zero value, 2.147483647E9 included, shows the OK string; only exactly 0
                // shows LOW.
                viewHolder.bigValueTextView.setText(value != 0 ? R.string.ok : R.string.low);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap finds the regulator's input 0 in poolSensorItems through
                        // handleInputClick and opens its history.
                        fragment.handleInputClick(fragment.connectedPool.getWaterLevelRegulator(), index);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            // The header title is grey and hidden when empty. MergedRecyclerViewAdapter gives the
            // sensors title to only one of the sensor sections, so this one is usually hidden.
            viewHolder.tvTitle.setText(title);
            viewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));

            if (title.isEmpty())
                viewHolder.tvTitle.setVisibility(View.GONE);
            else
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Only one view type is used for rows.
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            /**
             * The curve type depends only on index parity: even indexes draw white-to-grey and odd
             * ones grey-to-white.
             */
            public FooterViewHolder(View v) {
                super(v);

                curvesView = v.findViewById(R.id.curvesView);
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;
            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View v) {
                super(v);

                container = v.findViewById(R.id.container);
                manometerImageView = v.findViewById(R.id.manometerImageView);
                // This section looks up its arrow as actionArrowImageView, while the pressure and
                // indicator sections use rightIndicatorImageView. The arrow is kept invisible here
                // in any case.
                arrowImageView = v.findViewById(R.id.actionArrowImageView);
                bigValueTextView = v.findViewById(R.id.bigValueTextView);
                centeredTitleView = v.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);

                // The big value text is fixed at 30 sp.
                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    // PressureSensorSection
    static class PressureSensorSection extends Section {

        /**
         * Single-row section for the pressure analyzer: a bar value and a manometer arrow.
         * oldRotation is the arrow angle left by the last bind, kept on the section so the next
         * bind animates from it.
         */
        MergedPoolFragment fragment;
        String title;
        int index;
        float oldRotation = 0;

        public PressureSensorSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // One row while the pool has a pressure analyzer, which the binder reads without a
            // null check.
            if (fragment.connectedPool != null && fragment.connectedPool.getPressureAnalyzer() != null) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputsViewHolder viewHolder = (InputsViewHolder) holder;

            Product pressureSensorProduct = fragment.connectedPool.getPressureAnalyzer();
            Input input = pressureSensorProduct.inputsData.mInputs[index];
            // Striping counts the pool sensor's input count as the rows above this one. For
            // example, 3 inputs and index 0 give 3, which is odd, so the row is not painted white
            // here.
            int sensorIndex = 0;

            if (fragment.connectedPool.getPoolSensor() != null) {
                sensorIndex += fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();
            }

            if ((index + sensorIndex) % 2 == 0) {
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            if (true) {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                double value = input.getCalculatedCurrentValue();
                long lastDateMillis = WFBLUtils.getDateMillis(input.getLastMeasureDate());

                if (lastDateMillis == 0) {
                    viewHolder.statusDateTextView.setVisibility(View.GONE);
                } else {
                    viewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(lastDateMillis));
                    viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
                }

                if (index == 0) {
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    // The reading 2.147483647E9 is shown as dashes. Any other value is converted
                    // with calculatedPressureRelativeToAtmospheric and printed with one decimal, a
                    // space and the bar unit.
                    if (value == 2.147483647E9) {
                        viewHolder.bigValueTextView.setText("--");
                    } else {
                        double pressure = input.calculatedPressureRelativeToAtmospheric(value);

                        viewHolder.bigValueTextView.setText(String.format("%.1f", (pressure)) + " " + fragment.getString(R.string.compactBar));
                    }

                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                }

                float rotation = 0;

                // Gauge angle: the pressure is clamped to 0..3, centred by subtracting 1.5 and
                // scaled by 60 degrees, giving -90 to +90. For example, 2.0 becomes 0.5, so 30
                // degrees. This also runs for the dash reading, but the arrow is then hidden
                // below.
                if (index == 0) {
                    viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                    float pressureVal = (float) input.calculatedPressureRelativeToAtmospheric(value);

                    if (pressureVal < 0)
                        pressureVal = 0;
                    else if (pressureVal > 3) {
                        pressureVal = 3;
                    }

                    pressureVal -= 1.5f;
                    rotation = pressureVal * 60;
                }

                // The arrow is first set to oldRotation and then animated by the difference over
                // 1000 ms, so it ends at rotation; going from 30 to -15 turns it by -45.
                // oldRotation is updated only when a reading exists.
                if (value == 2.147483647E9) {
                    viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.arrowImageView.setVisibility(View.VISIBLE);
                    viewHolder.arrowImageView.setRotation(oldRotation);

                    viewHolder.arrowImageView.animate().rotationBy(rotation - oldRotation).setDuration(1000).start();

                    oldRotation = rotation;
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap finds the analyzer's input 0 in poolSensorItems, where
                        // setupPoolSensorItems lists it whenever the analyzer exists, and opens
                        // its history.
                        fragment.handleInputClick(fragment.connectedPool.getPressureAnalyzer(), index);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            viewHolder.tvTitle.setText(title);
            viewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));

            if (title.isEmpty())
                viewHolder.tvTitle.setVisibility(View.GONE);
            else
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View v) {
                super(v);

                curvesView = (CurvesView) v.findViewById(R.id.curvesView);
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;
            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View v) {
                super(v);

                container = v.findViewById(R.id.container);
                manometerImageView = v.findViewById(R.id.manometerImageView);
                arrowImageView = v.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = v.findViewById(R.id.bigValueTextView);
                centeredTitleView = v.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);

                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * One fixed row with a tinted clock picture. MergedRecyclerViewAdapter.update() shows it when
     * no sensor data is present and hides it otherwise.
     */
    static class IndicatorsPlaceHolderSection extends Section {
        MergedPoolFragment fragment;
        String title;
        int index;

        public IndicatorsPlaceHolderSection(MergedPoolFragment fragment, String title, int index) {
            // Uses the placeholder item layout instead of the reading layout.
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_placeholder_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Nothing changes per bind; the holder constructor sets the picture once.
            final InputsViewHolder viewHolder = (InputsViewHolder) holder;
        }

        @Override
        public int getContentItemsTotal() {
            // Exactly one row; only the section's visibility decides whether it appears.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            viewHolder.tvTitle.setText(title);
            viewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));

            if (title.isEmpty())
                viewHolder.tvTitle.setVisibility(View.GONE);
            else
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final RelativeLayout holder;
            private final ImageView holderPicto;

            public InputsViewHolder(View v) {
                super(v);

                holder = v.findViewById(R.id.holder);
                holderPicto = v.findViewById(R.id.holder_imageView);

                // The clock picture gets the same fixed tint as the fragment's own holder picture,
                // applied to a mutated copy.
                Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.passing_time_clock);
                drawable.mutate();
                drawable.setColorFilter(0xfff5f6f6, PorterDuff.Mode.SRC_ATOP);
                holderPicto.setImageDrawable(drawable);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    // IndicatorsSection
    static class IndicatorsSection extends Section {

        /**
         * Row for one indicator. index is the input number on the pool sensor; without a pool
         * sensor, 0 means the controller's first input and n means input n - 1 of the first IPX
         * module. It also drives the striping, the footer curve and a few layout choices below.
         */
        MergedPoolFragment fragment;
        String title;
        int index;
        float oldRotation = 0;

        public IndicatorsSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.section_header, R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // One row when the pool has a pool sensor or a controller. On the controller path,
            // binding returns early without drawing when the IPX module device cannot be found.
            if (fragment.connectedPool != null && (fragment.connectedPool.getPoolSensor() != null || fragment.connectedPool.getPoolController() != null)) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final InputsViewHolder viewHolder = (InputsViewHolder) holder;

            Input input;

            // Picks the input with the same index mapping that handleIndicatorClick(int) uses, so
            // a tap opens the history of the input this row shows.
            if (fragment.connectedPool.getPoolSensor() != null) {
                Product poolSensor = fragment.connectedPool.getPoolSensor();
                input = poolSensor.inputsData.mInputs[index];

            } else {
                if (fragment.connectedPool.getPoolController() == null)
                    return;

                if (index == 0) {
                    input = fragment.connectedPool.getPoolController().inputsData.mInputs[index];
                } else {
                    Product poolTechDevice = DataManager.getInstance().getDevice(fragment.connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                    if (poolTechDevice == null)
                        return;

                    input = poolTechDevice.inputsData.mInputs[index - 1];
                }
            }

            // Even indexes get a white background; odd ones are not painted here.
            if (index % 2 == 0) {
                viewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            // Index 2 starts with the centred title instead of the description title. Each
            // recognised sensor type below hides the centred title again, so the swap only lasts
            // for types the switch does not handle.
            if (index != 2) {
                viewHolder.centeredTitleView.setVisibility(View.GONE);
                viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.descriptionTitleView.setVisibility(View.GONE);
                viewHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            double value = input.getCalculatedCurrentValue();
            long lastDateMillis = WFBLUtils.getDateMillis(input.getLastMeasureDate());

            if (lastDateMillis == 0) {
                viewHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                viewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(lastDateMillis));
                viewHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Each recognised type sets the description label and the value text, and
            // 2.147483647E9 is treated as no reading and shown as dashes. Formats are: temperature
            // with one decimal and a degree sign, pH with one decimal, ORP as a whole number,
            // pressure with one decimal and the bar unit, chlorine as a whole number with ppm, and
            // flow switch as active or inactive.
            switch (input.getType()) {
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.compactWaterTemperature));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == 2.147483647E9) {
                        viewHolder.bigValueTextView.setText("--°");
                    } else {
                        viewHolder.bigValueTextView.setText(String.format("%.1f", value) + "°");
                    }

                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case pHSensor:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.pH));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == 2.147483647E9) {
                        viewHolder.bigValueTextView.setText("--");
                    } else {
                        viewHolder.bigValueTextView.setText(String.format("%.1f", value));
                    }

                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case redoxSensor:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.orp));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == 2.147483647E9) {
                        viewHolder.bigValueTextView.setText("--");
                    } else {
                        viewHolder.bigValueTextView.setText(String.format("%.0f", value));
                    }

                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case pressureSensor:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == 2.147483647E9) {
                        viewHolder.bigValueTextView.setText("--");
                    } else {
                        double pressure = input.calculatedPressureRelativeToAtmospheric(value);

                        viewHolder.bigValueTextView.setText(String.format("%.1f", (pressure)) + fragment.getString(R.string.compactBar));
                    }

                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case flowswitch_NC:
                case flowswitch_NO:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(R.string.filtering);
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == 2.147483647E9) {
                        viewHolder.bigValueTextView.setText("--");
                    } else {
                        // The flow-switch value is truncated to int first, so 0.6 reads inactive
                        // and 1.0 reads active.
                        viewHolder.bigValueTextView.setText((int) value != 0 ? fragment.getString(R.string.active) : fragment.getString(R.string.inactive));
                    }

                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case chlorine:
                    viewHolder.centeredTitleView.setVisibility(View.GONE);
                    viewHolder.descriptionTitleView.setText(fragment.getString(R.string.chlorine));
                    viewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == 2.147483647E9) {
                        viewHolder.bigValueTextView.setText("--");
                    } else {
                        viewHolder.bigValueTextView.setText(String.format("%.0f", value) + fragment.getString(R.string.ppm));
                    }

                    viewHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
            }

            // Gauge angles all centre on 0 degrees. Temperature is clamped to 0..35 and 17.5 maps
            // to 0 at 6.285714 degrees per unit, so 27.5 gives about 62.9 and the range is about
            // -110..110. pH is clamped to 6.1..8.3 around 7.2 at 100 per unit, so 7.6 gives 40.
            // ORP is clamped to 300..900 around 600 at 0.36666667 per unit, so 750 gives 55. Flow
            // switches clear the dial image and keep 0.
            float rotation = 0;

            if (input.getType() == Input.SensorType.thermometer_analog || input.getType() == Input.SensorType.thermometer_PT100 || input.getType() == Input.SensorType.thermometer_PT100_external) {
                viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                // Temperature is rounded to one decimal before clamping; pH is handled the same
                // way, and ORP is rounded to a whole number.
                float temperatureVal = (float) Utilitaires.roundToDecimal(value, 1);

                if (temperatureVal < 0)
                    temperatureVal = 0;
                else if (temperatureVal > 35) {
                    temperatureVal = 35;
                }

                rotation = (temperatureVal - 17.5f) * 6.285714f;
            } else if (input.getType() == Input.SensorType.pHSensor) {
                viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_02));
                float pHVal = (float) Utilitaires.roundToDecimal(value, 1);

                if (pHVal < 6.1f)
                    pHVal = 6.1f;
                else if (pHVal > 8.3f) {
                    pHVal = 8.3f;
                }

                pHVal -= 7.2f;
                rotation = pHVal * 100;
            } else if (input.getType() == Input.SensorType.redoxSensor) {
                viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                float orpVal = (float) Utilitaires.roundToDecimal(value, 0);

                if (orpVal < 300)
                    orpVal = 300;
                else if (orpVal > 900) {
                    orpVal = 900;
                }

                orpVal -= 600;
                rotation = orpVal * 0.36666667f;
            } else if (input.getType() == Input.SensorType.pressureSensor) {
                viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                float pressureVal = (float) input.calculatedPressureRelativeToAtmospheric(value);

                if (pressureVal < 0)
                    pressureVal = 0;
                else if (pressureVal > 3) {
                    pressureVal = 3;
                }

                // Same pressure mapping as PressureSensorSection: clamp to 0..3, subtract 1.5,
                // multiply by 60.
                pressureVal -= 1.5f;
                rotation = pressureVal * 60;
            } else if (input.getType() == Input.SensorType.flowswitch_NC || input.getType() == Input.SensorType.flowswitch_NO) {
                viewHolder.manometerImageView.setImageDrawable(null);
            } else if (input.getType() == Input.SensorType.chlorine) {
                // Chlorine is clamped to 0.1..5.5 and mapped linearly so that 0.5 gives -90
                // degrees and 5.9 would give +90. For example, 1.85 is 0.25 of the span and gives
                // -45 degrees, the 0.1 floor gives about -103.3, and the 5.5 ceiling gives about
                // 76.7.
                viewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                float chlorineVal = (float) value;

                if (chlorineVal < 0.1f)
                    chlorineVal = 0.1f;
                else if (chlorineVal > 5.5) {
                    chlorineVal = 5.5f;
                }

                rotation = (float) (((chlorineVal - 0.5) / 5.4) * 180.0 + -90.0);
            }

            // The arrow animates from oldRotation to the new angle only when a reading exists.
            // Index 3 hides the arrow unless that input is a pressure sensor.
            if (value != 2.147483647E9) {
                if (index != 3 || input.getType() == Input.SensorType.pressureSensor) {
                    viewHolder.arrowImageView.setVisibility(View.VISIBLE);
                    viewHolder.arrowImageView.setRotation(oldRotation);

                    viewHolder.arrowImageView.animate().rotationBy(rotation - oldRotation).setDuration(1000).start();

                    oldRotation = rotation;
                } else {
                    viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }

            // A tap goes through handleIndicatorClick(int), which maps this index back to a
            // product and an input.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleIndicatorClick(index);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            // This header keeps the layout's text colour, unlike the placeholder and single-row
            // sections, which set it to grey.
            viewHolder.tvTitle.setText(title);

            if (title.isEmpty())
                viewHolder.tvTitle.setVisibility(View.GONE);
            else
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View v) {
                super(v);

                curvesView = (CurvesView) v.findViewById(R.id.curvesView);
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;
            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View v) {
                super(v);

                container = v.findViewById(R.id.container);
                manometerImageView = v.findViewById(R.id.manometerImageView);
                arrowImageView = v.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = v.findViewById(R.id.bigValueTextView);
                centeredTitleView = v.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = v.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = v.findViewById(R.id.statusDateTextView);

                // The arrow image is set once per holder; binds only rotate it and show or hide
                // it.
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    // OPilotSection
    static class OPilotSection extends Section {
        /**
         * Single row that opens the lighting screen for one of the pool's lighting products.
         */
        MergedPoolFragment fragment;
        String title;
        int index;

        public OPilotSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            viewHolder.tvTitle.setText(title);
            // The title is shown in capitals.
            viewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            OPiloteViewHolder viewHolder = new OPiloteViewHolder(view);
            // The title is set when the holder is created, since the one row of this section never
            // changes.
            viewHolder.tvTitle.setText(R.string.oPilot);
            return viewHolder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final OPiloteViewHolder viewHolder = (OPiloteViewHolder) holder;

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only acts when the pool has lighting products. The product used is the pool
                    // extender when the fragment's current device is an LR pool extender,
                    // otherwise the first lighting product. Its gateway and Bluetooth flags are
                    // refreshed, and isAccessible then decides online or offline before its serial
                    // number is passed on.
                    if (fragment.connectedPool.getLightingProducts().size() > 0) {
                        Intent intent = new Intent(fragment.getContext(), LightActivity.class);
                        Product poolExtender;

                        if (fragment.device.isLRPoolExtender()) {
                            poolExtender = fragment.connectedPool.getPoolExtender();
                        } else {
                            poolExtender = fragment.connectedPool.getLightingProducts().get(0);
                        }

                        if (fragment.connectedPool.getGateway() != null && poolExtender.isLoRaChild()) {
                            poolExtender.generalData.setParentSN(fragment.connectedPool.getGateway().manufacturerData.getSN());
                            poolExtender.communicationData.setByNet(fragment.connectedPool.getGateway().communicationData.isByNet());
                            poolExtender.communicationData.setByWebSrv(fragment.connectedPool.getGateway().communicationData.isByWebSrv());
                            // setByParent is true only for a LoRa child under a gateway. It is
                            // turned off again when the product has a Bluetooth device, so the
                            // Bluetooth link takes precedence.
                            poolExtender.communicationData.setByParent(true);

                            if (fragment.connectedPool.getGateway().communicationData.isOnline())
                                poolExtender.communicationData.setOnline();
                        } else {
                            poolExtender.communicationData.setByParent(false);
                        }

                        if (poolExtender.communicationData.isByBluetooth() && poolExtender.communicationData.getBluetoothDevice() != null) {
                            poolExtender.communicationData.setOnline();
                            poolExtender.communicationData.setByParent(false);
                        }

                        if (poolExtender.communicationData.isAccessible()) {
                            poolExtender.communicationData.setOnline();
                        } else {
                            poolExtender.communicationData.setOffLine();
                        }

                        // The lighting screen receives the chosen product by serial number only.
                        intent.putExtra("deviceSerialNumber", poolExtender.manufacturerData.getSN());
                        fragment.startActivity(intent);
                        fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
            });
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

                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class OPiloteViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public OPiloteViewHolder(View v) {
                super(v);
                ivProduct = v.findViewById(R.id.productImageView);
                ivAlert = v.findViewById(R.id.alertImageView);
                tvTitle = v.findViewById(R.id.titleTextView);
                tvStatus = v.findViewById(R.id.infoTextView);
                container = v.findViewById(R.id.container);

                // The action arrow is tinted grey on a mutated copy, and the product image and
                // status text are hidden for this row.
                Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
            }
        }
    }

    // PoolProgrammingSection
    static class PoolProgrammingSection extends Section {
        /**
         * Commands section for the card layout: one row per poolProgrammingItems entry, bound
         * according to its type, with a tap passed to handlePoolProgramClick by row position.
         */
        MergedPoolFragment fragment;
        String title;
        int index;

        public PoolProgrammingSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.section_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The row count follows the shared list directly, so updateUI's rebuild-then-notify
            // order keeps rows and positions in step.
            return fragment.poolProgrammingItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            viewHolder.tvTitle.setText(title);

            if (title.isEmpty())
                viewHolder.tvTitle.setVisibility(View.GONE);
            else
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolProgrammingViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PoolProgrammingViewHolder viewHolder = (PoolProgrammingViewHolder) holder;

            PoolProgrammingItem item = fragment.poolProgrammingItems.get(position);

            String mode = "";
            String state = "";

            // Pool pump program.
            PoolProgramming.PoolProgram pumpProgram = null;

            // The controller's first poolPump program decides the pool-tech icon colour below.
            // With no pump program, or one whose state is inactive, output icons are drawn grey.
            if (fragment.connectedPool.getPoolController() != null) {
                for (PoolProgramming.PoolProgram program : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                        pumpProgram = program;
                        break;
                    }
                }
            }

            switch (item.type) {
                case POOLCOMMAND: {
                    // The row title is the program's own name, or the type's default name when
                    // that is empty. The mode then reads OFF, ON or the automatic string, and is
                    // blank for a backwash.
                    PoolProgramming.PoolProgram program = item.device.poolProgramming.mPrograms[item.index];

                    // Name
                    String name = program.mName;

                    if (name.isEmpty())
                        name = program.programType.getDefaultName();

                    viewHolder.tvTitle.setText(name);

                    // Mode
                    switch (program.mode) {
                        case off:
                            mode = fragment.getString(R.string.off).toUpperCase();
                            break;
                        case on:
                            mode = fragment.getString(R.string.on).toUpperCase();
                            break;
                        case auto:
                            mode = fragment.getString(R.string.automatic);
                            break;
                    }

                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash)
                        mode = "";

                    // State
                    if (!CommunicationData.isCommunicating(item.device)) {
                        // Reached only while the device is not communicating; while communicating,
                        // the else branch shows just the mode text.
                        switch (program.programType) {
                            case poolPump:
                                // Pump states: inactive and active append ", " and a lowercased
                                // state word unless the mode already says OFF or ON, so auto plus
                                // active gives the automatic string, a comma and the active word.
                                // Manual (only when positive) and boost replace the text with a
                                // label and the remaining duration as %02d:%02d, so 135 shows
                                // 02:15. Frost-free appends that duration only when it is
                                // positive.
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgram.PoolProgramMode.off)
                                            mode = mode + ", " + fragment.getString(R.string.inactive).toLowerCase();

                                        break;
                                    case active:
                                        if (program.mode != PoolProgram.PoolProgramMode.on)
                                            mode = mode + ", " + fragment.getString(R.string.active).toLowerCase();

                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            mode = fragment.getString(R.string.forcedOn) + " " + String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        }
                                        break;
                                    case boost:
                                        mode = fragment.getString(R.string.boost) + " " +
                                                String.format("%02d:%02d",
                                                        program.remainingDuration / 60,
                                                        program.remainingDuration % 60);
                                        break;
                                    case frostFree:
                                        mode = fragment.getString(R.string.frostProtection);
                                        if (program.remainingDuration > 0) {
                                            mode = mode + " " + String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        }
                                        break;
                                }

                                // Pause days take precedence over the mode text: 1 shows the today
                                // string, and for example 3 shows "3" followed by the days string.
                                if (program.pauseDays > 0)
                                    state = fragment.getString(R.string.paused) + " : " + (program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days));
                                else
                                    state = mode;

                                // Forced filtering on the device replaces the state with the
                                // slave-operation text.
                                if (item.device.poolProgramming.isForceFiltering()) {
                                    item.device.poolProgramming.getForceFilteringAuxiliaryProgram();

                                    state = fragment.getString(R.string.slaveOperation);
                                    viewHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(item.device, program));
                                }

                                break;
                            default:
                                // Other program types use the turned-off and turned-on words.
                                // Pause days replace the mode text, and a backwash shows its
                                // in-progress text only while its remaining duration is positive,
                                // otherwise keeping the empty state.
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgram.PoolProgramMode.off)
                                            mode = mode + ", " + fragment.getString(R.string.turnedOff).toLowerCase();

                                        break;
                                    case active:
                                        if (program.mode != PoolProgram.PoolProgramMode.on)
                                            mode = mode + ", " + fragment.getString(R.string.turnedOn).toLowerCase();

                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            mode = fragment.getString(R.string.forcedOn) + " " + String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        }
                                        break;
                                }

                                if (program.pauseDays > 0)
                                    mode = fragment.getString(R.string.paused) + " : " + (program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days));

                                if (program.programType == PoolProgram.PoolProgramType.backwash) {
                                    if (program.remainingDuration > 0) {
                                        state = fragment.getString(R.string.backwashInProgress);
                                    }
                                } else {
                                    state = mode;
                                }

                                break;
                        }
                    } else {
                        state = mode;
                    }

                    // Program name, state, icon.
                    viewHolder.tvStatus.setText(state);
                    viewHolder.tvStatus.setVisibility(View.VISIBLE);
                    // The status image is drawn from the device and program whether or not the
                    // device is communicating.
                    viewHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(item.device, program));
                }
                break;
                case POOLTECH:
                    Product poolTechDevice = item.device;
                    JSONObject ipxDataJson = poolTechDevice.ipxData.getIpxDataJson();

                    // Pool-tech rows take their title and icon from the output's IpxOutputType.
                    // When the module's configuration code parts BC and GH read "42" and "34", an
                    // electrolyzer output is shown with the UV-treatment title and picture
                    // instead.
                    if (ipxDataJson != null && ipxDataJson.has("configurationCode")) {
                        viewHolder.ivAlert.setVisibility(View.VISIBLE);

                        // item.index selects the output in outputsWithIpxDataSetted(), and its IPX
                        // JSON is parsed into a PoolTech.Output.
                        Output output = item.device.outputsWithIpxDataSetted().get(item.index);
                        PoolTech.Output outputData = PoolTech.Output.Companion.parseFromJson(output.getIpxDataJSON());

                        IpxOutputType ipxType = outputData.getType();

                        if (ipxType != null) {
                            String outputTypeDisplayName = ipxType.displayName();
                            // A missing icon becomes 0, which skips the title, state and icon
                            // steps below.
                            int outputTypeIcon = ipxType.icon() != null ? ipxType.icon() : 0;

                            if (poolTechDevice.ipxData.parseConfigurationCodeBCValue().equals("42") && poolTechDevice.ipxData.parseConfigurationCodeGHValue().equals("34") && ipxType == IpxOutputType.ELECTROLYZER) {
                                outputTypeDisplayName = fragment.getString(R.string.uvTreatment);
                                outputTypeIcon = R.drawable.picto_uv_treatment;
                            }

                            if (outputTypeDisplayName != null && outputTypeIcon != 0) {
                                viewHolder.tvTitle.setText(outputTypeDisplayName);

                                // The first chlorine or redox input found is passed to the mode's
                                // displayName for chlorine-related outputs; the pH mode's name
                                // takes no sensor.
                                Input sensor = null;

                                for (int i = 0; i < poolTechDevice.inputsData.mInputs.length; i++) {
                                    if (poolTechDevice.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || poolTechDevice.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                                        sensor = poolTechDevice.inputsData.mInputs[i];
                                        break;
                                    }
                                }

                                switch (outputData.getType()) {
                                    case CHLORINEDISPENSER:
                                        state = outputData.getDispenserMode().displayName(sensor);
                                        break;
                                    case ELECTROLYZER:
                                        state = outputData.getElectrolyzerMode().displayName(sensor);
                                        break;
                                    case PHREGULATOR:
                                        state = outputData.getPHMode().displayName();
                                        break;
                                    case CONTROLLER:
                                        state = outputData.getControllerMode().displayName(sensor);
                                        break;
                                }

                                viewHolder.tvStatus.setText(state);
                                viewHolder.tvStatus.setVisibility(View.VISIBLE);

                                // Icon tint is grey when the pump program is missing or inactive,
                                // when the output's own mode is OFF, or when it has alarms or is
                                // wintered. It is a blue gradient otherwise, including when the
                                // wintered or alarm data is absent.
                                Drawable[] layers = new Drawable[1];
                                layers[0] = ContextCompat.getDrawable(App.getInstance(), outputTypeIcon);
                                LayerDrawable outputTypeLayerDrawable = new LayerDrawable(layers);

                                if (pumpProgram != null && pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    if ((outputData.getPHMode() != null && outputData.getPHMode() == PoolTech.PHMode.OFF) || (outputData.getControllerMode() != null && outputData.getControllerMode() == PoolTech.ControllerMode.OFF) || (outputData.getElectrolyzerMode() != null && outputData.getElectrolyzerMode() == PoolTech.ElectrolyzerMode.OFF) || (outputData.getDispenserMode() != null && outputData.getDispenserMode() == PoolTech.DispenserMode.OFF)) {
                                        viewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                    } else if (outputData.isWintered() != null && outputData.getStateAlarms() != null) {
                                        if ((outputData.getStateAlarms().size() != 0 || outputData.isWintered())) {
                                            viewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                        } else {
                                            viewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                        }
                                    } else {
                                        viewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                    }
                                } else {
                                    viewHolder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    } else {
                        // Until configurationCode arrives the row shows a waiting title, no
                        // status and no arrow.
                        viewHolder.tvTitle.setText(R.string.waitingForData);
                        viewHolder.ivAlert.setVisibility(View.GONE);
                        viewHolder.tvStatus.setVisibility(View.GONE);
                    }
                    break;
                case SWEELERROBOT:
                    // The robot row has a fixed title and a primary-tinted picture, with no status
                    // line.
                    if (fragment.connectedPool.getSweelerRobotController() != null) {
                        viewHolder.tvTitle.setText(fragment.getString(R.string.sweelerRobot));
                        viewHolder.tvStatus.setVisibility(View.GONE);

                        Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sweeler_robot);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        viewHolder.ivProduct.setImageDrawable(drawable);
                    }
                    break;
                case WATERLEVELREGULATOR: {
                    viewHolder.tvTitle.setText(fragment.mActivity.getText(R.string.filling));
                    viewHolder.tvStatus.setVisibility(View.GONE);

                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_filling);
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    viewHolder.ivProduct.setImageDrawable(drawable);
                }
                break;
                case POOLEXTENDER:
                    // Extender rows use a custom line name only for generic auxiliary lines whose
                    // name is not empty; otherwise they use the type's default name.
                    RelayLine line = item.device.lightingData.mLines[item.index];
                    PoolProgramming.PoolProgram.PoolProgramType programType = line.poolAuxiliaryType;
                    String createdName = programType.getDefaultName();
                    String readableName = programType == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary && !line.getName().isEmpty() ? line.getName() : createdName;
                    Integer remainingTime = item.device.lightingStatusData.getTimeLeft(item.index);

                    viewHolder.tvTitle.setText(readableName);

                    // State
                    String lineState;
                    // A filtering-dependent line reads filtration inactive when the extender's
                    // input 1 raw value is 0. A line state of 1 shows forced-on followed by the
                    // time left as %02d:%02d (75 gives 01:15), or by the still-empty state text
                    // when no time is left. Otherwise the line mode gives OFF or AUTO.
                    if (programType.isFilteringDependant() && item.device.inputsData.mInputs[1].getCurrentRawValue() == 0) {
                        lineState = fragment.getString(R.string.filtrationInactive);
                    } else if (item.device.lightingStatusData.getState(item.index) == 1) { // Forced ON
                        lineState = fragment.getString(R.string.forcedOn) + " " + (remainingTime > 0 ? String.format("%02d:%02d", remainingTime / 60, remainingTime % 60) : state);
                    } else { // Standard case.
                        lineState = item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.off
                                ? fragment.getString(R.string.off).toUpperCase()
                                : fragment.getString(R.string.auto).toUpperCase();
                    }
                    viewHolder.tvStatus.setText(lineState);
                    viewHolder.tvStatus.setVisibility(View.VISIBLE);
                    viewHolder.ivProduct.setImageBitmap(LightingData.getStatusDrawable(item.device, item.index));

                    break;
            }

            // The tap passes this row position to handlePoolProgramClick, which reads
            // poolProgrammingItems at that position.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handlePoolProgramClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            /**
             * The footer text is fixed to the waiting-for-synchronization string. update() shows
             * this footer on the commands section only while the pool controller is communicating.
             */
            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);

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

            public PoolProgrammingViewHolder(View v) {
                super(v);
                ivProduct = v.findViewById(R.id.productImageView);
                ivAlert = v.findViewById(R.id.alertImageView);
                tvTitle = v.findViewById(R.id.titleTextView);
                tvStatus = v.findViewById(R.id.infoTextView);
                container = v.findViewById(R.id.container);

                // The arrow is tinted grey on a mutated drawable, so the shared resource is not
                // recoloured.
                Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Connected-garden placeholder: one row showing the text about waiting for the first data
     * upload.
     */
    static class ConnectedGardenIndicatorsPlaceHolderSection extends Section {
        MergedPoolFragment fragment;
        String title;
        int index;

        public ConnectedGardenIndicatorsPlaceHolderSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.connected_garden_fragments_generic_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputsViewHolder viewHolder = (InputsViewHolder) holder;

            // Only the big text is set; the other text views keep their layout defaults.
            viewHolder.bigTextView.setText(fragment.getString(R.string.wait1HourForTheFirstDataUpload));
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            viewHolder.tvTitle.setText(title);

            if (title.isEmpty())
                viewHolder.tvTitle.setVisibility(View.GONE);
            else
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View v) {
                super(v);

                curvesView = (CurvesView) v.findViewById(R.id.curvesView);
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;

            public InputsViewHolder(View v) {
                super(v);

                container = v.findViewById(R.id.cardView);
                topTextView = v.findViewById(R.id.topTextView);
                bigTextView = v.findViewById(R.id.bigTextView);
                bottomTextView = v.findViewById(R.id.bottomTextView);
                smallImageView = v.findViewById(R.id.smallImageView);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Connected-garden sensor block: one row per poolSensorItems entry, so a row position is also
     * the list position that handleIndicatorClick(Product, int) expects.
     */
    static class ConnectedGardenIndicatorsSection extends Section {

        MergedPoolFragment fragment;
        String title;
        int index;
        float oldRotation = 0;

        public ConnectedGardenIndicatorsSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_fragments_generic_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.poolSensorItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final InputsViewHolder viewHolder = (InputsViewHolder) holder;

            // Rows with no product are left unbound.
            Product poolSensor = fragment.poolSensorItems.get(position).device;
            if (poolSensor == null)
                return;

            Input input = fragment.poolSensorItems.get(position).input;

            double value = input.getCalculatedCurrentValue();
            long lastDateMillis = WFBLUtils.getDateMillis(input.getLastMeasureDate());

            if (lastDateMillis == 0) {
                viewHolder.bottomTextView.setVisibility(View.GONE);
            } else {
                viewHolder.bottomTextView.setText(WFBLUtils.getRepresentation(lastDateMillis));
                viewHolder.bottomTextView.setVisibility(View.VISIBLE);
            }

            // The small icon comes from the input type's dashboard picture, tinted with the
            // primary colour on a mutated copy.
            Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, input.getType().getTypeDashboardPicto());
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
            viewHolder.smallImageView.setImageDrawable(drawable);

            // Uses the same value formats as IndicatorsSection, plus shutter (0 opened, otherwise
            // closed), generic on/off inputs shown as water level (0 low, otherwise high), and
            // power export in watts. The shutter and level cases have no dash case for
            // 2.147483647E9.
            switch (input.getType()) {
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    viewHolder.topTextView.setText(fragment.getString(R.string.compactWaterTemperature));
                    if (value == 2.147483647E9) {
                        viewHolder.bigTextView.setText("--°");
                    } else {
                        viewHolder.bigTextView.setText(String.format("%.1f", value) + "°");
                    }
                    break;
                case pHSensor:
                    viewHolder.topTextView.setText(fragment.getString(R.string.pH));
                    if (value == 2.147483647E9) {
                        viewHolder.bigTextView.setText("--");
                    } else {
                        viewHolder.bigTextView.setText(String.format("%.1f", value));
                    }
                    break;
                case redoxSensor:
                    viewHolder.topTextView.setText(fragment.getString(R.string.orp));
                    if (value == 2.147483647E9) {
                        viewHolder.bigTextView.setText("--");
                    } else {
                        viewHolder.bigTextView.setText(String.format("%.0f", value));
                    }
                    break;
                case pressureSensor:
                    viewHolder.topTextView.setText(fragment.getString(R.string.pressure));
                    if (value == 2.147483647E9) {
                        viewHolder.bigTextView.setText("--");
                    } else {
                        double pressure = input.calculatedPressureRelativeToAtmospheric(value);

                        viewHolder.bigTextView.setText(String.format("%.1f", (pressure)) + fragment.getString(R.string.compactBar));
                    }
                    break;
                case flowswitch_NC:
                case flowswitch_NO:
                    viewHolder.topTextView.setText(R.string.filtering);
                    if (value == 2.147483647E9) {
                        viewHolder.bigTextView.setText("--");
                    } else {
                        viewHolder.bigTextView.setText((int) value != 0 ? fragment.getString(R.string.active) : fragment.getString(R.string.inactive));
                    }
                    break;
                case chlorine:
                    viewHolder.topTextView.setText(fragment.getString(R.string.chlorine));
                    if (value == 2.147483647E9) {
                        viewHolder.bigTextView.setText("--");
                    } else {
                        viewHolder.bigTextView.setText(String.format("%.0f", value) + fragment.getString(R.string.ppm));
                    }
                    break;
                case shutter_NO:
                case shutter_NC:
                    viewHolder.topTextView.setText(R.string.shutter);
                    viewHolder.topTextView.setVisibility(View.VISIBLE);
                    viewHolder.bigTextView.setText(value == 0 ? R.string.opened : R.string.closed);
                    viewHolder.bigTextView.setVisibility(View.VISIBLE);
                    break;
                case genericTor_NO:
                case genericTor_NC:
                    viewHolder.topTextView.setText(R.string.waterLevel);
                    viewHolder.topTextView.setVisibility(View.VISIBLE);
                    viewHolder.bigTextView.setText(value == 0 ? R.string.low : R.string.high);
                    viewHolder.bigTextView.setVisibility(View.VISIBLE);
                    break;
                case powerExport:
                    viewHolder.topTextView.setText(R.string.powerExport);
                    viewHolder.topTextView.setVisibility(View.VISIBLE);
                    if (value == 2.147483647E9) {
                        viewHolder.bigTextView.setText("--");
                    } else {
                        viewHolder.bigTextView.setText(String.format("%.0f", value) + fragment.getString(R.string.compactWatt));
                    }
                    break;
            }

            // The lambda captures the bound position, and handleIndicatorClick opens the history
            // for poolSensorItems at that position.
            viewHolder.container.setOnClickListener(v -> fragment.handleIndicatorClick(poolSensor, position));
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            viewHolder.tvTitle.setText(title);

            if (title.isEmpty())
                viewHolder.tvTitle.setVisibility(View.GONE);
            else
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View v) {
                super(v);

                curvesView = (CurvesView) v.findViewById(R.id.curvesView);
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;

            public InputsViewHolder(View v) {
                super(v);

                container = v.findViewById(R.id.cardView);
                topTextView = v.findViewById(R.id.topTextView);
                bigTextView = v.findViewById(R.id.bigTextView);
                bottomTextView = v.findViewById(R.id.bottomTextView);
                smallImageView = v.findViewById(R.id.smallImageView);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    // ConnectedGardenPoolProgrammingSection
    static class ConnectedGardenPoolProgrammingSection extends Section {
        /**
         * Connected-garden commands block. It shows the same rows as PoolProgrammingSection, but
         * splits them into a title, a big mode text and a bottom state line.
         */
        MergedPoolFragment fragment;
        String title;
        int index;

        public ConnectedGardenPoolProgrammingSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.custom_footer, R.layout.connected_garden_fragments_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
            // With the footer off, this section does not show the waiting-for-synchronization
            // footer, and the connected-garden update() never turns it back on.
            setHasFooter(false);
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.poolProgrammingItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            viewHolder.tvTitle.setText(title);

            if (title.isEmpty())
                viewHolder.tvTitle.setVisibility(View.GONE);
            else
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolProgrammingViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PoolProgrammingViewHolder viewHolder = (PoolProgrammingViewHolder) holder;

            PoolProgrammingItem item = fragment.poolProgrammingItems.get(position);

            String mode = "";
            String state = "";

            // Pool pump program.
            PoolProgramming.PoolProgram pumpProgram = null;

            // The first pump program decides whether pool-tech icons are grey or blue, as in
            // PoolProgrammingSection.
            if (fragment.connectedPool.getPoolController() != null) {
                for (PoolProgram program : fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                    if (program.programType == PoolProgram.PoolProgramType.poolPump) {
                        pumpProgram = program;
                        break;
                    }
                }

            }

            switch (item.type) {
                case POOLCOMMAND: {
                    Product product = item.device;
                    PoolProgramming.PoolProgram program = item.device.poolProgramming.mPrograms[item.index];
                    // The name is read from DataManager's cache copy of the device; the mode and
                    // state come from the live program.
                    PoolProgramming.PoolProgram programFromCache = DataManager.getInstance().getDeviceCache(item.device).poolProgramming.mPrograms[item.index];

                    // Name
                    String name = programFromCache.mName;

                    if (name.isEmpty())
                        name = programFromCache.programType.getDefaultName();

                    viewHolder.topTextView.setText(name);

                    // Mode
                    switch (program.mode) {
                        case off:
                            mode = fragment.getString(R.string.off).toUpperCase();
                            break;
                        case on:
                            mode = fragment.getString(R.string.on).toUpperCase();
                            break;
                        case auto:
                            // Auto is shown with the short auto string in capitals, unlike the
                            // automatic wording of the card layout.
                            mode = fragment.getString(R.string.auto).toUpperCase();
                            break;
                    }

                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash)
                        mode = "";

                    // The mode goes in the big text and the state in the bottom line.
                    viewHolder.bigTextView.setText(mode);

                    // State
                    if (!CommunicationData.isCommunicating(product)) {
                        // The state is built only while the device is not communicating; while
                        // communicating it stays empty and only the mode shows.
                        switch (program.programType) {
                            case poolPump:
                                // Pump states append words without separators, since the mode has
                                // its own line. Manual and boost add a label and %02d:%02d, so 61
                                // shows 01:01. Pause days replace the state, and forced filtering
                                // replaces it again with the slave-operation text.
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgram.PoolProgramMode.off)
                                            state += fragment.getString(R.string.inactive);

                                        break;
                                    case active:
                                        if (program.mode != PoolProgram.PoolProgramMode.on)
                                            state += fragment.getString(R.string.active);

                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            state += fragment.getString(R.string.forcedOn) + " ";
                                            state += String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        }
                                        break;
                                    case boost:
                                        state += fragment.getString(R.string.boost) + " " +
                                                String.format("%02d:%02d",
                                                        program.remainingDuration / 60,
                                                        program.remainingDuration % 60);
                                        break;
                                }

                                if (program.pauseDays > 0)
                                    state = fragment.getString(R.string.paused) + " : " + (program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days));

                                if (item.device.poolProgramming.isForceFiltering()) {
                                    item.device.poolProgramming.getForceFilteringAuxiliaryProgram();

                                    state = fragment.getString(R.string.slaveOperation);
                                    viewHolder.smallImageView.setImageBitmap(PoolProgram.getStatusDrawable(item.device, program));
                                }

                                break;
                            default:
                                switch (program.state) {
                                    case inactive:
                                        if (program.mode != PoolProgram.PoolProgramMode.off)
                                            state += fragment.getString(R.string.turnedOff);

                                        break;
                                    case active:
                                        if (program.mode != PoolProgram.PoolProgramMode.on)
                                            state += fragment.getString(R.string.turnedOn);

                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            state += fragment.getString(R.string.forcedOn) + " ";
                                            state += String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                        }
                                        break;
                                }

                                if (program.pauseDays > 0)
                                    state = fragment.getString(R.string.paused) + " : " + (program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days));

                                // For a backwash, the state is the in-progress text while time
                                // remains and empty otherwise.
                                if (program.programType == PoolProgram.PoolProgramType.backwash) {
                                    if (program.remainingDuration > 0) {
                                        state = fragment.getString(R.string.backwashInProgress);
                                    } else {
                                        state = "";
                                    }
                                }

                                break;
                        }
                    }

                    // Program name, state, icon.
                    viewHolder.bottomTextView.setText(state);
                    viewHolder.bottomTextView.setVisibility(View.VISIBLE);
                    viewHolder.smallImageView.setImageBitmap(PoolProgram.getStatusDrawable(item.device, program));
                }
                break;
                case POOLTECH:
                    Product poolTechDevice = item.device;
                    JSONObject ipxDataJson = poolTechDevice.ipxData.getIpxDataJson();

                    // Uses the same pool-tech title, relabel and icon-tint rules as
                    // PoolProgrammingSection; here the chlorine or redox search runs inside each
                    // chlorine-related case.
                    if (ipxDataJson != null && ipxDataJson.has("configurationCode")) {
                        Output output = item.device.outputsWithIpxDataSetted().get(item.index);
                        PoolTech.Output outputData = PoolTech.Output.Companion.parseFromJson(output.getIpxDataJSON());

                        IpxOutputType ipxType = outputData.getType();

                        if (ipxType != null) {
                            String outputTypeDisplayName = ipxType.displayName();
                            int outputTypeIcon = ipxType.icon() != null ? ipxType.icon() : 0;

                            if (poolTechDevice.ipxData.parseConfigurationCodeBCValue().equals("42") && poolTechDevice.ipxData.parseConfigurationCodeGHValue().equals("34") && ipxType == IpxOutputType.ELECTROLYZER) {
                                outputTypeDisplayName = (String) fragment.getString(R.string.uvTreatment);
                                outputTypeIcon = R.drawable.picto_uv_treatment;
                            }

                            if (outputTypeDisplayName != null && outputTypeIcon != 0) {
                                viewHolder.topTextView.setText(outputTypeDisplayName);

                                Input sensor = null;

                                switch (outputData.getType()) {
                                    case CONTROLLER:
                                        for (int i = 0; i < poolTechDevice.inputsData.mInputs.length; i++) {
                                            if (poolTechDevice.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || poolTechDevice.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                                                sensor = poolTechDevice.inputsData.mInputs[i];
                                                break;
                                            }
                                        }

                                        state = outputData.getControllerMode().displayName(sensor);
                                        break;
                                    case ELECTROLYZER:
                                        for (int i = 0; i < poolTechDevice.inputsData.mInputs.length; i++) {
                                            if (poolTechDevice.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || poolTechDevice.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                                                sensor = poolTechDevice.inputsData.mInputs[i];
                                                break;
                                            }
                                        }

                                        state = outputData.getElectrolyzerMode().displayName(sensor);
                                        break;
                                    case CHLORINEDISPENSER:
                                        for (int i = 0; i < poolTechDevice.inputsData.mInputs.length; i++) {
                                            if (poolTechDevice.inputsData.mInputs[i].getType() == Input.SensorType.chlorine || poolTechDevice.inputsData.mInputs[i].getType() == Input.SensorType.redoxSensor) {
                                                sensor = poolTechDevice.inputsData.mInputs[i];
                                                break;
                                            }
                                        }

                                        state = outputData.getDispenserMode().displayName(sensor);
                                        break;
                                    case PHREGULATOR:
                                        state = outputData.getPHMode().displayName();
                                        break;
                                }

                                viewHolder.bigTextView.setText(state);

                                Drawable[] layers = new Drawable[1];
                                layers[0] = ContextCompat.getDrawable(App.getInstance(), outputTypeIcon);
                                LayerDrawable outputTypeLayerDrawable = new LayerDrawable(layers);

                                if (pumpProgram != null && pumpProgram.state != PoolProgram.PoolProgramState.inactive) {
                                    if ((outputData.getPHMode() != null && outputData.getPHMode() == PoolTech.PHMode.OFF) || (outputData.getControllerMode() != null && outputData.getControllerMode() == PoolTech.ControllerMode.OFF) || (outputData.getElectrolyzerMode() != null && outputData.getElectrolyzerMode() == PoolTech.ElectrolyzerMode.OFF) || (outputData.getDispenserMode() != null && outputData.getDispenserMode() == PoolTech.DispenserMode.OFF)) {
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                    } else if (outputData.isWintered() != null && outputData.getStateAlarms() != null) {
                                        if ((outputData.getStateAlarms().size() != 0 || outputData.isWintered())) {
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                        } else {
                                            viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                        }
                                    } else {
                                        viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                    }
                                } else {
                                    viewHolder.smallImageView.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(outputTypeLayerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    } else {
                        // Without configurationCode only the title changes, to waiting for data;
                        // the bottom line is made visible below in both cases.
                        viewHolder.topTextView.setText(R.string.waitingForData);
                    }
                    viewHolder.bottomTextView.setVisibility(View.VISIBLE);
                    break;
                case SWEELERROBOT:
                    viewHolder.topTextView.setText(fragment.getString(R.string.sweelerRobot));
                    // The bottom line is made INVISIBLE rather than GONE, so it keeps its space in
                    // the card.
                    viewHolder.bottomTextView.setVisibility(View.INVISIBLE);

                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sweeler_robot);
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    viewHolder.smallImageView.setImageDrawable(drawable);

                    // The big text reports connected when the robot controller uses a Bluetooth
                    // link and has a Bluetooth device, and disconnected otherwise.
                    if (fragment.connectedPool.getSweelerRobotController().communicationData.isByBluetooth() && fragment.connectedPool.getSweelerRobotController().communicationData.getBluetoothDevice() != null) {
                        viewHolder.bigTextView.setText(fragment.getString(R.string.connected));
                    } else {
                        viewHolder.bigTextView.setText(fragment.getString(R.string.disconnected));
                    }

                    break;
                case WATERLEVELREGULATOR:
                    viewHolder.topTextView.setText(fragment.getString(R.string.filling));
                    viewHolder.bottomTextView.setVisibility(View.INVISIBLE);

                    // Reuses the drawable variable declared in the robot case, which is in scope
                    // because all cases of the switch share one block.
                    drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_filling);
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    viewHolder.smallImageView.setImageDrawable(drawable);
                    break;
                case POOLEXTENDER:
                    RelayLine line = item.device.lightingData.mLines[item.index];
                    PoolProgramming.PoolProgram.PoolProgramType programType = line.poolAuxiliaryType;
                    String createdName = programType.getDefaultName();
                    String readableName = line.poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary && !line.getName().isEmpty() ? line.getName() : createdName;
                    Integer remainingTime = item.device.lightingStatusData.getTimeLeft(item.index);

                    viewHolder.topTextView.setText(readableName);

                    // State
                    if (programType.isFilteringDependant() && item.device.inputsData.mInputs[1].getCurrentRawValue() == 0) {
                        viewHolder.bigTextView.setText(fragment.getString(R.string.filtrationInactive));
                    } else if (item.device.lightingStatusData.getState(item.index) == 1) { // Forced ON
                        viewHolder.bigTextView.setText(fragment.getString(R.string.forcedOn));
                        viewHolder.bottomTextView.setText(remainingTime > 0 ? String.format("%02d:%02d", remainingTime / 60, remainingTime % 60) : state);
                    } else { // Standard case.
                        if (item.device.lightingData.mLines[item.index].getMode() == RelayLine.LightingMode.off) {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                        } else {
                            viewHolder.bigTextView.setText(fragment.getString(R.string.auto).toUpperCase());
                        }
                    }
                    viewHolder.smallImageView.setImageBitmap(LightingData.getStatusDrawable(item.device, item.index));
                    break;
            }

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handlePoolProgramClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;

            public PoolProgrammingViewHolder(View v) {
                super(v);

                container = v.findViewById(R.id.cardView);
                topTextView = v.findViewById(R.id.topTextView);
                bigTextView = v.findViewById(R.id.bigTextView);
                bottomTextView = v.findViewById(R.id.bottomTextView);
                smallImageView = v.findViewById(R.id.smallImageView);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Connected-garden adapter with three fixed sections: placeholder "0", sensors "1" and
     * commands "2". update() decides which of them show.
     */
    private class ConnectedGardenMergedRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        MergedPoolFragment fragment;

        public ConnectedGardenMergedRecyclerViewAdapter(MergedPoolFragment fragment) {
            this.fragment = fragment;

            addSection(String.valueOf(0), new ConnectedGardenIndicatorsPlaceHolderSection(fragment, getString(R.string.sensors), 0));
            addSection(String.valueOf(1), new ConnectedGardenIndicatorsSection(fragment, getString(R.string.sensors), 0));
            addSection(String.valueOf(2), new ConnectedGardenPoolProgrammingSection(fragment, getString(R.string.commands), 0));
        }

        /**
         * Sensor sections need data products and a gateway or a LoRaWAN pool sensor. containsData
         * means the pool has a pool sensor, controller, pressure analyzer or water-level
         * regulator. indicatorsSectionVisible means one of them has a reading other than
         * 2.147483647E9, or there is a controller without a pool sensor. With data products and a
         * reading the sensor block shows; with data products but no reading the placeholder shows.
         */
        public void update() {
            MergedPoolFragment.this.recyclerViewAdapter.notifyDataSetChanged();

            if (fragment.connectedPool != null) {
                boolean containsData = false;

                boolean indicatorsSectionVisible = false;

                if (fragment.connectedPool.getPoolSensor() != null) {
                    for (int i = 0; i < fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        Input input = fragment.connectedPool.getPoolSensor().inputsData.mInputs[i];

                        if (input.getType() == Input.SensorType.undefined)
                            continue;

                        // For a bus-connected pool sensor, any sub-sensor with a reading counts.
                        // The break there leaves only the inner loop, so the remaining inputs are
                        // still scanned, which does not change the result.
                        if (fragment.connectedPool.getPoolSensor().usesBusConnectedSensor()) {
                            for (Input busInput : input.getSensors()) {
                                if (busInput.getCalculatedCurrentValue() != 2.147483647E9) {
                                    indicatorsSectionVisible = true;
                                    break;
                                }
                            }
                        } else {
                            if (input.getCalculatedCurrentValue() != 2.147483647E9) {
                                indicatorsSectionVisible = true;
                                break;
                            }
                        }
                    }

                    containsData = true;
                } else if (fragment.connectedPool.getPoolController() != null) {
                    indicatorsSectionVisible = true;
                    containsData = true;
                }

                if (fragment.connectedPool.getPressureAnalyzer() != null) {
                    containsData = true;

                    for (int i = 0; i < fragment.connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++) {
                        Input input = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != 2.147483647E9 && input.getType() != Input.SensorType.undefined) {
                            indicatorsSectionVisible = true;
                            break;
                        }
                    }
                }

                if (fragment.connectedPool.getWaterLevelRegulator() != null) {
                    containsData = true;

                    for (int i = 0; i < fragment.connectedPool.getWaterLevelRegulator().manufacturerData.getNbIn(); i++) {
                        Input input = fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[i];

                        if (input.getCalculatedCurrentValue() != 2.147483647E9 && input.getType() != Input.SensorType.undefined) {
                            indicatorsSectionVisible = true;
                            break;
                        }
                    }
                }

                boolean indicatorsSectionsVisible = containsData && indicatorsSectionVisible;

                for (Section section : getSectionsMap().values()) {
                    if (section instanceof ConnectedGardenIndicatorsSection) {
                        section.setVisible(containsData && indicatorsSectionsVisible &&
                                (fragment.connectedPool.getGateway() != null ||
                                        (fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().isLoRaWANProduct())));
                    } else if (section instanceof ConnectedGardenIndicatorsPlaceHolderSection) {
                        section.setVisible(containsData && !indicatorsSectionsVisible && (fragment.connectedPool.getGateway() != null ||
                                (fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().isLoRaWANProduct())));
                    }
                }

                // The commands section shows only when there are command rows, whatever the sensor
                // decision was.
                getSection(String.valueOf(2)).setVisible(!poolProgrammingItems.isEmpty());

            } else { // Hide all sections when there is no connected pool.
                for (Section section : getSectionsMap().values()) {
                    section.setVisible(false);
                }
            }
        }
    }
}
