/*
 * Shows a garden's lighting programs and sensor inputs as a sectioned grid, and turns taps on
 * those tiles into manual lighting commands, program settings screens or sensor history screens.
 * updateUI rebuilds two shared lists, lightingPrograms and sensors, from the connected garden's
 * lighting products. The two static Section classes read those lists by position through
 * LightingDevicesAdapter. On resume and on pull-to-refresh the fragment asks the garden for a
 * batch status of its child products; the answers come back as ProductEvent posts, which redraw,
 * stop the busy indicators and re-arm the inherited status-detection timer. Before any device
 * screen or command, each click handler resolves the device from DataManager and copies the
 * routing flags of the parent relay product or gateway onto it, and a live Bluetooth link takes
 * precedence over those flags.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.LightingProgramActivity;
import fr.welmevio.connectedpool.activities.SensorInputDataCollectionActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as a lazily created singleton. The members mActivity, connectedGarden, connectedPool,
 * device, isResumed, hasBeenRead, statusHasBeenDone and the status-detection handler and runnable
 * are not declared here, so they come from WFBLFragment.
 */
public class ConnectedGardenLightingDevicesFragment extends WFBLFragment {

    /**
     * Pull-to-refresh container. onResume starts its spinner; requestStatus stops it when there is
     * nothing to ask, and otherwise onProductEvent stops it once a status answer arrives.
     */
    protected SwipeRefreshLayout swipeLayout;
    private LightingDevicesAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private View appBarBackground;
    /**
     * Empty-state panel with an add-product button, which updateUI shows when the active garden or
     * pool has no lighting products.
     */
    public LinearLayout holder;
    protected Button holderButton;
    protected ImageView holderPicto;
    protected TextView holderTextView;
    /**
     * The fragment's own send button. When the host is GardenMainActivity it stays hidden and the
     * activity's button is driven instead.
     */
    public FloatingActionButton fab;

    /**
     * Shared instance handed out by getInstance; it is null until first requested and again after
     * clearInstance.
     */
    private static ConnectedGardenLightingDevicesFragment instance = null;
    /**
     * Relay lines of type lighting from every lighting product, rebuilt by updateUI. The programs
     * section reads this list by position, so it may only change just before the adapter is
     * notified.
     */
    private ArrayList<RelayLine> lightingPrograms;
    /**
     * Non-reset inputs of lighting products that are also sensor products. It is rebuilt alongside
     * lightingPrograms and read by position in the sensors section.
     */
    private ArrayList<Input> sensors;

    /**
     * Runs updateUI and clears delayedRefresh, so Bluetooth events arriving within one second
     * collapse into a single redraw.
     */
    private Runnable UIRefreshRunnable;
    private Handler UIRefreshHandler;
    /**
     * True while a delayed redraw is pending. onBluetoothEvent schedules nothing new until
     * UIRefreshRunnable has run and reset it.
     */
    private boolean delayedRefresh = false;
    /**
     * Actions of the long-press popup currently shown, kept in the same order as the popup
     * entries, so a popup item id doubles as an index into this list.
     */
    private ArrayList<MenuItem> contextMenuItems = new ArrayList<>();


    /**
     * Creates the fragment on the first call and returns that same object until clearInstance
     * drops it.
     */
    public static ConnectedGardenLightingDevicesFragment getInstance() {
        if (instance == null) {
            instance = new ConnectedGardenLightingDevicesFragment();
        }
        return instance;
    }

    /**
     * Forgets the shared instance, so the next getInstance call builds a fresh fragment.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedStance) {
        // Only inflates the layout and caches its views. Adapters, listeners and lists are set up
        // later in onActivityCreated, so nothing in this method may touch them.
        View rootView = layoutInflater.inflate(R.layout.connected_garden_lighting_devices_fragment, viewGroup, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        appBarBackground = rootView.findViewById(R.id.appBarBackground);
        holder = rootView.findViewById(R.id.holder);
        holderButton = rootView.findViewById(R.id.holder_button);
        holderPicto = rootView.findViewById(R.id.holder_imageView);
        holderTextView = rootView.findViewById(R.id.holder_textView);
        fab = rootView.findViewById(R.id.FAB);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lists are created before the adapter because the sections read their sizes as soon
        // as the adapter is asked for its item count.
        lightingPrograms = new ArrayList<>();
        sensors = new ArrayList<>();
        recyclerViewAdapter = new LightingDevicesAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        // The grid manager set further down replaces this linear manager, and the grid is the one
        // in use.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // Inside GardenMainActivity the activity supplies its own bar, so this background is
        // hidden. Elsewhere the background is stretched by the status bar height; for example, a
        // 100 px view with a 24 px status bar becomes 124 px tall.
        if (mActivity instanceof GardenMainActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
            params.height += Utilitaires.getStatusBarHeight(mActivity);
            appBarBackground.setLayoutParams(params);
        }
        // The column count comes from Utilitaires.calculateNoOfColumns. Horizontal scrolling is
        // disabled so the grid only scrolls vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity)) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, a row of view type 0 or 1 takes all 3 spans, while each tile
                // takes 1, which gives three tiles per row.
                int itemViewType = recyclerViewAdapter.getSectionItemViewType(position);
                if (itemViewType == 0 || itemViewType == 1) {
                    //Header occupy the whole row
                    return layoutManager.getSpanCount();
                } else {
                    //Normal items occupies one span so how many items per row depends on the span count
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // Pull-to-refresh goes through the same path as the refresh button, so it is ignored
        // unless the fragment is resumed.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary,
                R.color.primary_dark);

        // Bound to the main looper because updateUI touches views. Bluetooth events are only
        // coalesced here, and the redraw itself always runs on the UI thread.
        UIRefreshHandler = new Handler(Looper.getMainLooper());
        UIRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                delayedRefresh = false;
                updateUI();
            }
        };

        //fab
        Drawable sendPicto = ContextCompat.getDrawable(mActivity, R.drawable.ic_send_white_48dp);
        // mutate gives this drawable its own state, so the white filter does not tint other users
        // of the same resource.
        sendPicto.mutate();
        sendPicto.setColorFilter(ContextCompat.getColor(mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
        // The fragment's own button carries the send action only in garden mode outside
        // GardenMainActivity. In GardenMainActivity the activity's button gets the icon, and
        // updateSendButton later decides its visibility.
        if (App.getInstance().isConnectedGardenBased() && !(mActivity instanceof GardenMainActivity)) {
            fab.setImageDrawable(sendPicto);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickTransmit(null);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
            if (mActivity instanceof GardenMainActivity) {
                ((GardenMainActivity) mActivity).fab.setImageDrawable(sendPicto);
            }
        }
        // The empty-state button leads to adding a lighting product.
        holderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAddProduct();
            }
        });
    }

    /**
     * Opens HelpBlActivity limited to the lighting product types from Product.getLightingTypes and
     * waits for its result under the HELP_BL_ACTIVITY request code.
     */
    public void onClickAddProduct() {
        Intent helpIntent = new Intent(mActivity, HelpBlActivity.class);
        helpIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", Product.getLightingTypes());
        startActivityForResult(helpIntent, HelpBlActivity.HELP_BL_ACTIVITY);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Before asking again, it cancels any pending status detection, the BLE link and queued
     * devicesRequests, so an older answer or timer does not overlap the new request. The view
     * argument is not read and may be null.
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

    /**
     * Sends one batch status request naming each non-relay product for which isLoRaChild holds.
     * Each named product is first marked online, and marked as reached by web service only when
     * the garden's relay product is online. With no garden, or a null product list, there is
     * nothing to ask, so the indicators stop and the UI redraws at once. An empty but non-null
     * list still sends a request with an empty serial number array.
     */
    protected void requestStatus() {
        if (connectedGarden != null) {
            if (connectedGarden.getLightingProducts() != null) {
                JSONObject data = new JSONObject();
                try {
                    JSONArray arr = new JSONArray();
                    for (Product product : connectedGarden.getLightingProducts()) {
                        if (!product.isRelayProduct() && product.isLoRaChild()) {
                            // For example, when the relay product is offline every child gets
                            // setByWebSrv(false), and with no relay product at all the flag is
                            // also false.
                            product.communicationData.setByWebSrv(connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline());
                            product.communicationData.setOnline();
                            arr.put(product.manufacturerData.getSN());
                        }
                    }
                    data.put("serialNumbers", arr);
                } catch (JSONException e) {
                }
                // The swipe spinner is not stopped on this path; onProductEvent stops it when an
                // answer event arrives.
                connectedGarden.batchDevicesStatus(data);
            } else {
                //nodata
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

    @Override
    public void onResume() {
        // Cached data is drawn first; then the spinner is shown and a fresh status request starts.
        // The spinner is later stopped by requestStatus or onProductEvent.
        super.onResume();
        updateView();
        swipeLayout.setRefreshing(true);
        onClickRefresh(null);
    }


    /**
     * Checks Bluetooth availability and redraws, then clears the inherited device field, which
     * every click handler sets again before use.
     */
    public void updateView() {
        ensureBleIsAvailable();
        updateUI();
        device = null;
    }

    /**
     * Opens the controller screen for a lighting product. The DataManager device inherits its
     * parent's routing only when isLoRaChild holds: from the relay product in garden mode, or from
     * the gateway in pool mode. Otherwise the device is marked as not reached through a parent.
     */
    public void handleLightingDeviceClick(Product product) {
        device = DataManager.getInstance().getDevice(product);

        if (App.getInstance().isConnectedGardenBased() && mActivity.connectedGarden != null) {
            if (mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild()) {
                device.generalData.setParentSN(mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                device.communicationData.setByNet(mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
                device.communicationData.setByParent(true);
                // Online is only set here, never cleared, so a device that is already online stays
                // online when its parent is offline.
                if (mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }
            } else {
                device.communicationData.setByParent(false);
            }
        } else if (App.getInstance().isConnectedPoolBased() && mActivity.connectedPool != null) {
            if (mActivity.connectedPool.getGateway() != null && device.isLoRaChild()) {
                device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                device.communicationData.setByParent(true);
                if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }
            } else {
                device.communicationData.setByParent(false);
            }
        }

        // A known Bluetooth device wins over parent routing. The device is marked online and
        // direct, which overrides what the parent block just set.
        if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
            device.communicationData.setOnline();
            device.communicationData.setByParent(false);
        }

        // The online state of the clicked product itself, not of the resolved device, follows the
        // product's own accessibility check.
        if (product.communicationData.isAccessible()) {
            product.communicationData.setOnline();
        } else {
            product.communicationData.setOffLine();
        }

        // App.getControllerViewIntent picks the controller screen from the resolved device.
        startActivity(App.getControllerViewIntent(mActivity, device));
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * A tap on a program tile toggles its output. Routing is resolved exactly as in
     * handleLightingDeviceClick, then the command is chosen from the current status. Local status
     * changes before the command is sent, so the tile shows the new state as soon as it is
     * redrawn.
     */
    public void handleLightingProgramClick(Product product, int programIndex) {
        device = DataManager.getInstance().getDevice(product);

        if (App.getInstance().isConnectedGardenBased() && mActivity.connectedGarden != null) {
            if (mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild()) {
                device.generalData.setParentSN(mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                device.communicationData.setByNet(mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
                device.communicationData.setByParent(true);
                if (mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }
            } else {
                device.communicationData.setByParent(false);
            }
        } else if (App.getInstance().isConnectedPoolBased() && mActivity.connectedPool != null) {
            if (mActivity.connectedPool.getGateway() != null && device.isLoRaChild()) {
                device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                device.communicationData.setByParent(true);
                if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }
            } else {
                device.communicationData.setByParent(false);
            }
        }

        if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
            device.communicationData.setOnline();
            device.communicationData.setByParent(false);
        }

        if (product.communicationData.isAccessible()) {
            product.communicationData.setOnline();
        } else {
            product.communicationData.setOffLine();
        }
        // State 1 always stops the output, and a program in off mode is always turned on. An
        // automatic program with time left, such as timeLeft 90, is stopped, and one with timeLeft
        // 0 is turned on. This on command carries no duration, unlike the timed popup entries.
        int timeLeft = device.lightingStatusData.getTimeLeft(programIndex);
        JSONObject command = new JSONObject();
        try {
            if (device.lightingStatusData.getState(programIndex) == 1) {
                command.put("command", "stopManualCommand");
                device.lightingStatusData.setState(programIndex, 0, 0, 0);
            } else {
                // programIndex must be a valid index into this device's mLines; the programs
                // section supplies it from its own scan of those lines.
                if (device.lightingData.mLines[programIndex].getMode() == RelayLine.LightingMode.off) {
                    command.put("command", "manualOn");
                    device.lightingStatusData.setState(programIndex, 1, 0, 0);
                } else if (timeLeft > 0) {
                    command.put("command", "stopManualCommand");
                    device.lightingStatusData.setState(programIndex, 0, 0, 0);
                } else {
                    command.put("command", "manualOn");
                    device.lightingStatusData.setState(programIndex, 1, 0, 0);
                }
            }
            // outputIndex is added after the command name in every branch, so the device always
            // learns which output to act on.
            command.put("outputIndex", programIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        device.sendManualCommand(command);
    }

    /**
     * A long press offers either a turn-off entry or six timed turn-on entries, chosen by the same
     * rules as a tap, followed by a settings entry that is always last. Routing for the device is
     * resolved when an entry is picked, not when the menu opens.
     */
    public void handleLightingProgramLongClick(View v, Product product, int programIndex) {
        PopupMenu popup = new PopupMenu(mActivity, v, Gravity.BOTTOM);
        Menu popupMenu = popup.getMenu();

        // Cleared first because popup ids index this list from zero, and leftover entries would
        // shift every action.
        contextMenuItems.clear();
        device = DataManager.getInstance().getDevice(product);
        int timeLeft = device.lightingStatusData.getTimeLeft(programIndex);
        if (device.lightingStatusData.getState(programIndex) == 1) {
            // The popup does not use the STOP_COMMAND_ITEM ids stored in this MenuItem; it uses
            // the list position assigned below.
            contextMenuItems.add(new MenuItem(MenuItem.STOP_COMMAND_ITEM, MenuItem.STOP_COMMAND_ITEM, mActivity.getString(R.string.turnOff), new Runnable() {
                @Override
                public void run() {
                    JSONObject command = new JSONObject();
                    try {
                        command.put("command", "stopManualCommand");
                        command.put("outputIndex", programIndex);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    device.lightingStatusData.setState(programIndex, 0, 0, 0);
                    device.sendManualCommand(command);
                }
            }));
        } else {
            if (device.lightingData.mLines[programIndex].getMode() == RelayLine.LightingMode.off) {
                // Adds timed entries for 5, 10, 15, 30, 60 and 120. Each title splits the number
                // by 60 into two zero-padded fields, so 120 shows 02:00 and 5 shows 00:05.
                contextMenuItems.add(new MenuItem(5, device, programIndex));
                contextMenuItems.add(new MenuItem(10, device, programIndex));
                contextMenuItems.add(new MenuItem(15, device, programIndex));
                contextMenuItems.add(new MenuItem(30, device, programIndex));
                contextMenuItems.add(new MenuItem(60, device, programIndex));
                contextMenuItems.add(new MenuItem(120, device, programIndex));
            } else {
                // This is the same choice a tap makes: an automatic program that is running is
                // offered turn-off, and an idle one gets the timed turn-on entries.
                if (timeLeft > 0) {
                    contextMenuItems.add(new MenuItem(MenuItem.STOP_COMMAND_ITEM, MenuItem.STOP_COMMAND_ITEM, mActivity.getString(R.string.turnOff), new Runnable() {
                        @Override
                        public void run() {
                            JSONObject command = new JSONObject();
                            try {
                                command.put("command", "stopManualCommand");
                                command.put("outputIndex", programIndex);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            device.lightingStatusData.setState(programIndex, 0, 0, 0);
                            device.sendManualCommand(command);
                        }
                    }));

                } else {

                    contextMenuItems.add(new MenuItem(5, device, programIndex));
                    contextMenuItems.add(new MenuItem(10, device, programIndex));
                    contextMenuItems.add(new MenuItem(15, device, programIndex));
                    contextMenuItems.add(new MenuItem(30, device, programIndex));
                    contextMenuItems.add(new MenuItem(60, device, programIndex));
                    contextMenuItems.add(new MenuItem(120, device, programIndex));

                }
            }
        }
        // Settings opens LightingProgramActivity with only the program index as an extra; the
        // product is not put into the intent.
        contextMenuItems.add(new MenuItem(MenuItem.SETTINGS_ITEM, MenuItem.SETTINGS_ITEM, mActivity.getString(R.string.settings), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, LightingProgramActivity.class);
                intent.putExtra("programIndex", programIndex);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }));

        // Group, id and order all take the list position, so the id returned in the click listener
        // maps straight back to contextMenuItems. For example, the third entry gets id 2.
        int i = 0;
        for (MenuItem item : contextMenuItems) {
            popupMenu.add(i, i, i, item.title);
            i++;
        }
        // When an entry is picked, routing is recomputed from a fresh DataManager lookup with the
        // same steps as a tap. The chosen entry's runnable then sends its command with those flags
        // in place.
        popup.setOnMenuItemClickListener(menuItem -> {
            device = DataManager.getInstance().getDevice(product);

            if (App.getInstance().isConnectedGardenBased() && mActivity.connectedGarden != null) {
                if (mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild()) {
                    device.generalData.setParentSN(mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                    device.communicationData.setByNet(mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
                    device.communicationData.setByWebSrv(mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
                    device.communicationData.setByParent(true);
                    if (mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
                        device.communicationData.setOnline();
                    }
                } else {
                    device.communicationData.setByParent(false);
                }
            } else if (App.getInstance().isConnectedPoolBased() && mActivity.connectedPool != null) {
                if (mActivity.connectedPool.getGateway() != null && device.isLoRaChild()) {
                    device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                    device.communicationData.setByParent(true);
                    if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                        device.communicationData.setOnline();
                    }
                } else {
                    device.communicationData.setByParent(false);
                }
            }

            if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                device.communicationData.setOnline();
                device.communicationData.setByParent(false);
            }

            if (product.communicationData.isAccessible()) {
                product.communicationData.setOnline();
            } else {
                product.communicationData.setOffLine();
            }

            contextMenuItems.get(menuItem.getItemId()).clickListener.run();
            return false;
        });

        popup.show();
    }

    /**
     * Opens the program settings screen after the same routing steps as a tap.
     * LightingProgramActivity receives only programIndex in its intent.
     */
    public void handleLightingProgramSettingsClick(Product product, int programIndex) {

        device = DataManager.getInstance().getDevice(product);

        if (App.getInstance().isConnectedGardenBased() && mActivity.connectedGarden != null) {
            if (mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild()) {
                device.generalData.setParentSN(mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                device.communicationData.setByNet(mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
                device.communicationData.setByParent(true);
                if (mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }
            } else {
                device.communicationData.setByParent(false);
            }
        } else if (App.getInstance().isConnectedPoolBased() && mActivity.connectedPool != null) {
            if (mActivity.connectedPool.getGateway() != null && device.isLoRaChild()) {
                device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
                device.communicationData.setByParent(true);
                if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }
            } else {
                device.communicationData.setByParent(false);
            }
        }

        if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
            device.communicationData.setOnline();
            device.communicationData.setByParent(false);
        }

        if (product.communicationData.isAccessible()) {
            product.communicationData.setOnline();
        } else {
            product.communicationData.setOffLine();
        }

        Intent intent = new Intent(mActivity, LightingProgramActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Finds the sensor product that holds this exact Input object, resolves and routes its device,
     * then opens the data collection screen with the input's position. It stops at the first
     * match, and an input found in no product does nothing. Routing always uses the garden's relay
     * product, with no pool branch. connectedGarden must be non-null, because its product list is
     * iterated first.
     */
    public void handleSensorClick(Input input) {
        for (Product product : connectedGarden.getLightingProducts()) {
            if (product.isSensorProduct()) {
                for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                    // Reference comparison works because updateUI copies these same Input
                    // references into sensors. For example, the input stored at mInputs[2] opens
                    // with extra 2.
                    if (product.inputsData.mInputs[i] == input) {
                        device = DataManager.getInstance().getDevice(product);

                        if (mActivity.connectedGarden != null) {
                            if (mActivity.connectedGarden.getRelayProduct() != null && device.isLoRaChild()) {
                                device.generalData.setParentSN(mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                                device.communicationData.setByNet(mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
                                device.communicationData.setByWebSrv(mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
                                device.communicationData.setByParent(true);
                                if (mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
                                    device.communicationData.setOnline();
                                }
                            } else {
                                device.communicationData.setByParent(false);
                            }

                            if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                                device.communicationData.setOnline();
                                device.communicationData.setByParent(false);
                            }

                        }

                        // Here accessibility is read from the resolved device, not from the
                        // product as in the lighting handlers.
                        if (device.communicationData.isAccessible()) {
                            device.communicationData.setOnline();
                        } else {
                            device.communicationData.setOffLine();
                        }

                        Intent intent = new Intent(mActivity, SensorInputDataCollectionActivity.class);
                        intent.putExtra("fr.welmevio.connectedpool.input", i);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void updateUI() {
        // The base class update runs first. Nothing further happens while not resumed, so events
        // and timers that arrive during a pause leave the lists untouched.
        super.updateUI();

        if (!isResumed) {
            return;
        }

        // The empty-state panel appears only for the mode in use, and only when its garden or pool
        // exists with an empty product list. With no garden or pool loaded, the panel stays
        // hidden.
        if ((App.getInstance().isConnectedGardenBased()
                && connectedGarden != null && connectedGarden.getLightingProducts().isEmpty())
                || (App.getInstance().isConnectedPoolBased()
                && connectedPool != null && connectedPool.getLightingProducts().isEmpty())) {
            holder.setVisibility(View.VISIBLE);
        } else {
            holder.setVisibility(View.GONE);
        }

        // The lists are cleared and refilled in place rather than replaced, because the sections
        // hold the fragment and read these same list objects.
        lightingPrograms.clear();
        sensors.clear();
        if (connectedGarden != null) {
            for (Product product : connectedGarden.getLightingProducts()) {
                // Only products for which isLightingProduct holds contribute. Sensors are gathered
                // inside this check, so a sensor product that is not also a lighting product adds
                // no tile.
                if (product.isLightingProduct()) {
                    for (RelayLine line : product.lightingData.mLines) {
                        // A line counts as a program only when its auxiliary type is lighting. For
                        // example, a product with 4 lines, 2 of them lighting, adds 2 tiles.
                        if (line.poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
                            lightingPrograms.add(line);
                        }
                    }
                    if (product.isSensorProduct()) {
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                            Input input = product.inputsData.mInputs[i];
                            // Reset inputs are skipped, so only inputs that are not reset get a
                            // tile.
                            if (input.isReset()) {
                                continue;
                            }
                            sensors.add(input);
                        }
                    }
                }
            }
        }
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        // The send button is refreshed on every redraw because whether there is anything to
        // transmit can change with each status answer.
        updateSendButton();
    }

    /**
     * Shows the send button only when at least one lighting product has a last device in
     * DataManager, which is the same condition onClickTransmit uses to pick products; otherwise it
     * hides the button. Inside GardenMainActivity it drives the activity's button, and elsewhere
     * the fragment's own.
     */
    private void updateSendButton() {
        if (connectedGarden == null || connectedGarden.getLightingProducts().isEmpty()) {
            if (mActivity instanceof GardenMainActivity) {
                ((GardenMainActivity) mActivity).fab.setVisibility(View.GONE);
            } else {
                fab.setVisibility(View.GONE);
            }
        } else {
            boolean dialogAvailable = false;
            // The loop stops at the first product with a last device, since one such product is
            // enough to enable the button.
            for (Product product : connectedGarden.getLightingProducts()) {
                if (DataManager.getInstance().getLastDevice(product) != null) {
                    dialogAvailable = true;
                    break;
                }
            }
            if (dialogAvailable) {
                if (mActivity instanceof GardenMainActivity) {
                    ((GardenMainActivity) mActivity).fab.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_send_white_48dp));
                    ((GardenMainActivity) mActivity).fab.setVisibility(View.VISIBLE);
                    ((GardenMainActivity) mActivity).fab.setEnabled(true);
                } else {
                    fab.setVisibility(View.VISIBLE);
                    fab.setEnabled(true);
                }
            } else {
                if (mActivity instanceof GardenMainActivity) {
                    ((GardenMainActivity) mActivity).fab.setVisibility(View.GONE);
                } else {
                    fab.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts the sensor data collection screen for an input position, with the same slide
     * transition the other handlers use.
     */
    private void handleInputClick(Product product, int inputIndex) {
        Intent intent = new Intent(mActivity, SensorInputDataCollectionActivity.class);
        intent.putExtra("fr.welmevio.solemwf.input", inputIndex);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Like onClickRefresh, it first cancels status detection, the BLE link and queued
     * devicesRequests. It then sends one batch write naming each non-relay child product that has
     * a last device in DataManager. The busy indicator set here is cleared by onProductEvent, or
     * at once when there is no garden or no product.
     */
    @Override
    public void onClickTransmit(View view) {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");

        showBusy(true);

        if (connectedGarden != null) {
            if (!connectedGarden.getLightingProducts().isEmpty()) {
                JSONObject data = new JSONObject();
                try {
                    JSONArray arr = new JSONArray();
                    for (Product product : connectedGarden.getLightingProducts()) {
                        // Uses the same filter as requestStatus plus the DataManager last-device
                        // check. For example, of three child products, only the one with a last
                        // device is listed.
                        if (!product.isRelayProduct() && product.isLoRaChild() && DataManager.getInstance().getLastDevice(product) != null) {
                            product.communicationData.setByWebSrv(connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline());
                            product.communicationData.setOnline();
                            arr.put(product.manufacturerData.getSN());
                        }
                    }
                    data.put("serialNumbers", arr);
                } catch (JSONException e) {
                }
                connectedGarden.batchDevicesWrite(data);
            } else {
                showBusy(false);
                updateUI();
            }
        } else {
            showBusy(false);
            updateUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // Product events are handled only while resumed. Each handled type redraws. Types 1, 16,
        // 17 and 18 also mark data as read and status done, stop both indicators, and arm status
        // detection for 30000 ms. Type 19 stops the busy indicator and arms the timer, but leaves
        // the flags and the swipe spinner alone. Other types are ignored.
        if (isResumed) {
            switch (productEvent.type) {
                case 4:
                    updateUI();
                    break;
                case 1:
                case 16:
                    updateUI();
                    hasBeenRead = true;
                    statusHasBeenDone = true;
                    // The 30000 ms timer is armed after each answer; onClickRefresh and
                    // onClickTransmit remove it before sending a new request.
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    swipeLayout.setRefreshing(false);
                    showBusy(false);
                    break;
                case 17:
                case 18:
                    updateUI();
                    showBusy(false);
                    hasBeenRead = true;
                    statusHasBeenDone = true;
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    swipeLayout.setRefreshing(false);
                    break;
                case 19:
                    updateUI();
                    showBusy(false);
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    break;
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        // Base handling runs first. Type 1 events then schedule one redraw a second later, and the
        // flag blocks rescheduling. For example, events at 0, 200 and 700 ms give a single redraw
        // at 1000 ms.
        super.onBluetoothEvent(bluetoothEvent);
        if (isResumed && bluetoothEvent.type == 1) {
            if (!delayedRefresh) {
                delayedRefresh = true;
                // Earlier pending posts on this handler are dropped before scheduling, so one
                // burst of events never queues the runnable twice.
                UIRefreshHandler.removeCallbacksAndMessages(null);
                UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
            }
        }
    }

    @Override
    public String getTitle() {
        // The title depends on the app mode: the lighting string in garden mode, and the
        // Automatisme string otherwise.
        return App.getInstance().isConnectedGardenBased()
                ? App.getInstance().getString(R.string.lighting)
                : App.getInstance().getString(R.string.Automatisme);
    }

    @Override
    public Integer getBackground() {
        return R.drawable.rectangle_lighting_background;
    }

    @Override
    public int getPositionInActivity() {
        // Fixed slot 1 for this page in the host activity.
        return 1;
    }

    /**
     * Section of program tiles, one per entry of the fragment's lightingPrograms. Its header
     * layout depends on whether the host is GardenMainActivity, and its items use the shared
     * generic tile layout. The string argument becomes the header text.
     */
    static class ConnectedGardenLightingProgramsSection extends Section {

        ConnectedGardenLightingDevicesFragment fragment;
        String title;
        int index;

        public ConnectedGardenLightingProgramsSection(ConnectedGardenLightingDevicesFragment fragment, int index, String noDataString) {
            super(fragment.mActivity instanceof GardenMainActivity ? R.layout.connected_garden_fragments_section_header : R.layout.section_header, R.layout.connected_garden_fragments_generic_listitem);
            this.fragment = fragment;
            this.index = index;
            this.title = noDataString;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;
            headerHolder.tvTitle.setText(title);
        }

        @Override
        public int getContentItemsTotal() {
            // The size follows the shared list, so the adapter must be notified whenever updateUI
            // refills it.
            return fragment.lightingPrograms.size();
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            // All program tiles share one view type.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new DevicesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Binding finds the owning product and line index by scanning every lighting product's
            // lines for this exact RelayLine object. The loop keeps the last match, and when
            // nothing matches the holder is left as it was.
            DevicesViewHolder itemHolder = (DevicesViewHolder) viewHolder;
            RelayLine lightingProgram = fragment.lightingPrograms.get(i);
            Product device = null;

            int lightingProgramIndex = 0;
            // Scans connectedGarden, which matches updateUI building this list from the garden
            // only.
            for (Product product : fragment.connectedGarden.getLightingProducts()) {
                for (int j = 0; j < product.lightingData.mLines.length; j++) {
                    if (product.lightingData.mLines[j] == lightingProgram) {
                        device = product;
                        lightingProgramIndex = j;
                    }
                }

            }
            if (device == null) {
                return;
            }
            Drawable picto = ContextCompat.getDrawable(fragment.mActivity, R.drawable.lighting_icon);
            picto.mutate();
            itemHolder.smallImageView.setImageDrawable(picto);
            itemHolder.topTextView.setText(lightingProgram.getName());
            // When a cache exists, the cached device's name for the same line replaces the live
            // name.
            if (DataManager.getInstance().getDeviceCache(device) != null) {
                itemHolder.topTextView.setText(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[lightingProgramIndex].getName());
            }
            // State 1 shows ON with the remaining time, in yellow. A line in off mode shows OFF,
            // in grey. Otherwise the tile shows AUTO: yellow with the remaining time while time is
            // left, else grey with the turned-off text.
            int timeLeft = device.lightingStatusData.getTimeLeft(lightingProgramIndex);
            int state = device.lightingStatusData.getState(lightingProgramIndex);

            if (state == 1) {
                itemHolder.bigTextView.setText(fragment.getString(R.string.on).toUpperCase());
                // The remaining time is split by 60 into two zero-padded fields, so timeLeft 125
                // shows 02:05, and 0 leaves the line blank.
                itemHolder.bottomTextView.setText(timeLeft > 0 ? String.format("%02d:%02d", timeLeft / 60, timeLeft % 60) : "");
                picto.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
            } else if (device.lightingData.mLines[lightingProgramIndex].getMode() == RelayLine.LightingMode.off) {
                itemHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                itemHolder.bottomTextView.setText("");
                picto.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
            } else {
                itemHolder.bigTextView.setText(fragment.getString(R.string.auto).toUpperCase());
                itemHolder.bottomTextView.setText(timeLeft > 0 ? String.format("%02d:%02d", timeLeft / 60, timeLeft % 60) : fragment.getString(R.string.turnedOff));
                if (timeLeft > 0) {
                    picto.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
                } else {
                    picto.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Copies are needed because device and lightingProgramIndex are reassigned in the scan
            // above, and anonymous listeners may only capture effectively final locals.
            final Product finalDevice = device;
            final int finalLightingProgramIndex = lightingProgramIndex;

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleLightingProgramClick(finalDevice, finalLightingProgramIndex);
                }
            });
            // Returning true consumes the long press, so a plain click does not also fire.
            itemHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fragment.handleLightingProgramLongClick(itemHolder.container, finalDevice, finalLightingProgramIndex);
                    return true;
                }
            });
            // The settings icon goes straight to the program settings and skips the toggle.
            itemHolder.settingsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleLightingProgramSettingsClick(finalDevice, finalLightingProgramIndex);
                }
            });

        }

        /**
         * Caches the header title view for onBindHeaderViewHolder.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Caches the tile views. The settings icon is made visible and the card long-clickable
         * because this section's binding attaches handlers to both.
         */
        class DevicesViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;
            ImageView settingsImageView;

            public DevicesViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.cardView);
                topTextView = view.findViewById(R.id.topTextView);
                bigTextView = view.findViewById(R.id.bigTextView);
                bottomTextView = view.findViewById(R.id.bottomTextView);
                smallImageView = view.findViewById(R.id.smallImageView);
                settingsImageView = view.findViewById(R.id.settingsImageView);
                settingsImageView.setVisibility(View.VISIBLE);
                container.setLongClickable(true);
            }
        }

    }

    /**
     * Section of sensor tiles, one per entry of the fragment's sensors list, with the same header
     * choice as the programs section. Each tile shows the input's last computed measure or a dash
     * placeholder, and a tap opens the sensor history.
     */
    static class ConnectedGardenSensorsSection extends Section {

        ConnectedGardenLightingDevicesFragment fragment;
        String title;
        int index;

        public ConnectedGardenSensorsSection(ConnectedGardenLightingDevicesFragment fragment, int index, String noDataString) {
            super(fragment.mActivity instanceof GardenMainActivity ? R.layout.connected_garden_fragments_section_header : R.layout.section_header, R.layout.connected_garden_fragments_generic_listitem);
            this.fragment = fragment;
            this.index = index;
            this.title = noDataString;
        }

        @Override
        public int getContentItemsTotal() {
            // The size follows the sensors list filled by updateUI.
            return fragment.sensors.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;
            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new DevicesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // When the input has no name, the tile falls back to the equipment type label, then to
            // the input type's text.
            DevicesViewHolder itemHolder = (DevicesViewHolder) viewHolder;
            Input input = fragment.sensors.get(i);
            // The icon is chosen by input type and tinted green on its own mutated copy, leaving
            // the shared resource untinted.
            Drawable picto = ContextCompat.getDrawable(fragment.mActivity, input.getType().getTypePicto());
            picto.mutate();
            picto.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
            itemHolder.smallImageView.setImageDrawable(picto);
            if (!input.getName().isEmpty()) {
                itemHolder.topTextView.setText(input.getName());
            } else {
                itemHolder.topTextView.setText(input.metadata.equipmentType != InputMetaData.EquipmentType.undefined ? fragment.getString(input.metadata.equipmentType.getLabel()) : input.getType().toString());
            }
            // Integer.MAX_VALUE marks a missing measure
            double value = Integer.MAX_VALUE;
            if (input.getLastComputedMeasure() != null) {
                value = input.getLastComputedMeasure().getValue();
            }
            if (value != Integer.MAX_VALUE) {
                // Binary chart types show a word instead of a number. A value of 0.0 means no
                // rain, no pressure or inactive, and any other value the opposite. Motion sensors
                // always show the latest-detection label, whatever the value.
                if (input.getType().getChartType() == Input.ChartType.torChart) {
                    switch (input.getType()) {
                        case rainSensor:
                            if (value == 0.0) {
                                itemHolder.bigTextView.setText(fragment.getString(R.string.noRain));
                            } else {
                                itemHolder.bigTextView.setText(fragment.getString(R.string.rain));
                            }
                            break;
                        case pressureSwitchNO:
                        case pressureSwitchNC:
                            if (value == 0.0) {
                                itemHolder.bigTextView.setText(fragment.getString(R.string.noPressure));
                            } else {
                                itemHolder.bigTextView.setText(fragment.getString(R.string.underPressure));
                            }
                            break;
                        default:
                            if (input.metadata.equipmentType == InputMetaData.EquipmentType.motionSensor) {
                                itemHolder.bigTextView.setText(fragment.getString(R.string.latestDetection));
                            } else {
                                if (value == 0.0) {
                                    itemHolder.bigTextView.setText(fragment.getString(R.string.inactif));
                                } else {
                                    itemHolder.bigTextView.setText(fragment.getString(R.string.actif));
                                }
                            }
                            break;
                    }

                } else {
                    if (input.getUnitType() == Input.SensorUnit.liter) {
                        // Liters of 1000 or more switch to cubic metres with two decimals before
                        // unit-system conversion, so 2500 becomes 2.50 in cubicMeter's unit, while
                        // 800 stays in liters.
                        if (value >= 1000) {
                            itemHolder.bigTextView.setText(String.format("%.2f", Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded(value / 1000.0)) + " " + Input.SensorUnit.cubicMeter.toString());
                        } else {
                            // Decimals follow the unit. A trailing .0 or ,0 is cut, covering
                            // locales that write a comma, so with one decimal 12.0 shows 12, while
                            // with two decimals 12.00 is kept.
                            String valueString = String.format("%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded(value));
                            if (valueString.endsWith(".0") || valueString.endsWith(",0")) {
                                valueString = valueString.substring(0, valueString.length() - 2);
                            }
                            itemHolder.bigTextView.setText(valueString + (!input.getUnitType().toString().isEmpty() ? " " + input.getUnitType().toString() : ""));
                        }
                    } else {
                        String valueString = String.format("%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded(value));
                        if (valueString.endsWith(".0") || valueString.endsWith(",0")) {
                            valueString = valueString.substring(0, valueString.length() - 2);
                        }
                        itemHolder.bigTextView.setText(valueString + (!input.getUnitType().toString().isEmpty() ? " " + input.getUnitType().toString() : ""));

                    }

                }

                // Inputs whose threshold is evaluated daily show today; others show the measure's
                // timestamp converted by WFBLUtils. This branch runs only when a measure supplied
                // the value.
                if (Input.isThresholdEvaluatedDaily(input.getType())) {
                    itemHolder.bottomTextView.setText(fragment.getString(R.string.today));
                } else {
                    itemHolder.bottomTextView.setText(WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(input.getLastComputedMeasure().getTimestamp())));
                }
            } else {
                // With no measure, the tile shows a dash followed by the unit when the unit text
                // is not empty.
                itemHolder.bigTextView.setText("--" + (!input.getUnitType().toString().isEmpty() ? " " + input.getUnitType().toString() : ""));
                itemHolder.bottomTextView.setText("");
            }
            // A tap opens the sensor's history through handleSensorClick, which looks the input up
            // by reference.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleSensorClick(input);
                }
            });

        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            // All sensor tiles share one view type.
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
         * Same tile views as the programs section, without the settings icon.
         */
        class DevicesViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;

            public DevicesViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.cardView);
                topTextView = view.findViewById(R.id.topTextView);
                bigTextView = view.findViewById(R.id.bigTextView);
                bottomTextView = view.findViewById(R.id.bottomTextView);
                smallImageView = view.findViewById(R.id.smallImageView);
            }
        }

    }

    /**
     * Holds two sections: key "0" for sensors and key "1" for programs. Sensors are added first,
     * so they are listed above the programs.
     */
    private class LightingDevicesAdapter extends SectionedRecyclerViewAdapter {

        public LightingDevicesAdapter(ConnectedGardenLightingDevicesFragment fragment) {
            addSection(String.valueOf(0), new ConnectedGardenSensorsSection(fragment, 0, mActivity.getString(R.string.sensors)));
            addSection(String.valueOf(1), new ConnectedGardenLightingProgramsSection(fragment, 0, mActivity.getString(R.string.commands)));
        }

        /**
         * Hides each section whose list is empty, so an empty section shows no header, then
         * redraws everything. It must run after the lists are refilled.
         */
        public void update() {
            getSection(String.valueOf(0)).setVisible(!sensors.isEmpty());
            getSection(String.valueOf(1)).setVisible(!lightingPrograms.isEmpty());
            // recyclerViewAdapter is this adapter once onActivityCreated has assigned it.
            recyclerViewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * One popup entry: a title and the action to run. The group and item ids are stored, but the
     * popup itself numbers entries by list position.
     */
    static class MenuItem {

        public static final int MANUAL_COMMAND_ITEM = 1;
        public static final int STOP_COMMAND_ITEM = 2;
        public static final int SETTINGS_ITEM = 3;

        public int groupId;
        public int itemId;
        public String title;
        public Runnable clickListener;


        /**
         * Generic entry with an explicit action, used for the turn-off and settings entries.
         */
        public MenuItem(int groupId, int itemId, String title, Runnable clickListener) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.title = title;
            this.clickListener = clickListener;
        }

        /**
         * Timed turn-on entry. The title splits the number by 60 into two zero-padded fields, and
         * the command sends that number times 60 as the duration; 30 gives title 00:30 and
         * duration 1800, and 90 gives 01:30 and 5400. Local status is set with the number as the
         * fourth argument before the command is sent.
         */
        public MenuItem(int manualDuration, Product device, int lightingProgramIndex) {
            groupId = MANUAL_COMMAND_ITEM;
            itemId = MANUAL_COMMAND_ITEM;
            title = String.format("%02d:%02d", manualDuration / 60, manualDuration % 60);
            clickListener = new Runnable() {
                @Override
                public void run() {
                    JSONObject command = new JSONObject();
                    try {
                        command.put("command", "manualOn");
                        command.put("duration", manualDuration * 60);
                        command.put("outputIndex", lightingProgramIndex);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    device.lightingStatusData.setState(lightingProgramIndex, 1, 0, manualDuration);
                    device.sendManualCommand(command);
                }
            };
        }

    }
}
