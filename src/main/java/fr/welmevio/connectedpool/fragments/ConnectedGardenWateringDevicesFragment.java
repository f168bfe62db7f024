/*
 * Shows the garden's watering devices, their stations and their non-reset programs as three
 * sections of a grid, rebuilt from the garden's products by updateUI. Status requests go out as
 * one batch for the garden's LoRa child devices. The events that end a batch redraw the page and
 * schedule the next request 30 seconds later through the inherited status handler. Taps route the
 * chosen device through the garden's relay or Bluetooth, keep it as the page's device and send a
 * manual command: a valve, a program, an all-valves test or a stop. Events are ignored while the
 * page is not resumed.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watering tab of a connected garden: each watering device with its state, its stations and
 * its programs. A tap starts a station, a program or a test of all the valves for a chosen time,
 * or stops the watering in progress.
 */
public class ConnectedGardenWateringDevicesFragment extends WFBLFragment {

    /** Watering times offered, in minutes. */
    private static final int[] MANUAL_DURATIONS = {5, 10, 15, 30, 60, 120};

    protected SwipeRefreshLayout swipeLayout;
    private WateringDevicesAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private View appBarBackground;
    public LinearLayout holder;
    protected Button holderButton;
    protected ImageView holderPicto;
    protected TextView holderTextView;
    public FloatingActionButton fab;

    private static ConnectedGardenWateringDevicesFragment instance = null;

    /**
     * Rebuilt on each updateUI. The sections read these lists directly by position.
     */
    private ArrayList<Product> wateringDevices = new ArrayList<>();
    /** A station or a program of a watering device. */
    private ArrayList<WateringItem> stations = new ArrayList<>();
    /**
     * Each program is held by its index in the device's program array. The index also gives its
     * command number (index + 1) and its default letter.
     */
    private ArrayList<WateringItem> programs = new ArrayList<>();

    /**
     * A single shared fragment, created on first use. clearInstance drops it so the next call
     * builds a new one.
     */
    public static ConnectedGardenWateringDevicesFragment getInstance() {
        if (instance == null) {
            instance = new ConnectedGardenWateringDevicesFragment();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The layout is inflated without attaching to the parent. The views kept here are
        // configured in onActivityCreated, once the host activity is known.
        View rootView = layoutInflater.inflate(R.layout.connected_garden_watering_devices_fragment, viewGroup, false);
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

        // The adapter takes its section titles from mActivity, which is set when the page is
        // attached.
        recyclerViewAdapter = new WateringDevicesAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);

        if (mActivity instanceof GardenMainActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            // Outside GardenMainActivity the app bar background also covers the status bar.
            ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
            // The background grows by the status bar height in pixels.
            params.height += Utilitaires.getStatusBarHeight(mActivity);
            appBarBackground.setLayoutParams(params);
        }

        // Headers take a whole row, cards one column each.
        final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 0 and 1 from the sectioned adapter take the full span count; any
                // other type takes one column. With 3 columns, three cards share a row.
                int itemViewType = recyclerViewAdapter.getSectionItemViewType(position);
                if (itemViewType == 0 || itemViewType == 1) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh takes the same path as the refresh button, including its resumed
                // check.
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        Drawable sprinkler = ContextCompat.getDrawable(mActivity, R.drawable.sprinkler);
        // mutate gives this drawable its own state, so the blue filter does not tint other uses of
        // the sprinkler drawable.
        sprinkler.mutate();
        sprinkler.setColorFilter(ContextCompat.getColor(mActivity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
        holderPicto.setImageDrawable(sprinkler);
        holderTextView.setText(R.string.doYouHaveAnyWateringEquipmentToConfigure);
        holderButton.setText(R.string.add);
        holderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAddProduct();
            }
        });

        // In GardenMainActivity the activity's button adds a device; elsewhere the page's own.
        if (!(mActivity instanceof GardenMainActivity)) {
            fab.setImageDrawable(ContextCompat.getDrawable(mActivity, android.R.drawable.ic_input_add));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickAddProduct();
                }
            });
        }
    }

    public void onClickAddProduct() {
        Intent helpIntent = new Intent(mActivity, HelpBlActivity.class);
        // The help screen receives the list of watering product types.
        helpIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", Product.getWateringTypes());
        // This call goes through BaseFragment's override, which hands the page's device to the
        // activity before starting.
        startActivityForResult(helpIntent, HelpBlActivity.HELP_BL_ACTIVITY);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickRefresh(View view) {
        // A refresh while paused does nothing and leaves the swipe spinner as it is.
        if (!isResumed) {
            return;
        }

        // Only the new status batch stays outstanding.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        // Ends the Bluetooth connection and cancels the pending web requests tagged
        // devicesRequests before asking again.
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");

        requestStatus();
    }

    /**
     * Asks the status of every watering device reached through the garden's relay.
     */
    protected void requestStatus() {
        // With no garden or no watering products, nothing is requested, so this branch clears the
        // spinner and busy state and redraws directly. Otherwise the batch's events do that.
        if (connectedGarden != null && !connectedGarden.getWateringProducts().isEmpty()) {
            JSONObject data = new JSONObject();
            try {
                JSONArray arr = new JSONArray();
                for (Product product : connectedGarden.getWateringProducts()) {
                    // Only LoRa children other than the relay are listed. Each is marked online
                    // and flagged as reached through the web service exactly when the garden has a
                    // relay and that relay is online.
                    if (!product.isRelayProduct() && product.isLoRaChild()) {
                        product.communicationData.setByWebSrv(connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline());
                        product.communicationData.setOnline();
                        arr.put(product.manufacturerData.getSN());
                    }
                }
                data.put("serialNumbers", arr);
            } catch (JSONException e) {
            }
            // The batch is sent even when no product qualified, with an empty serialNumbers array.
            connectedGarden.batchDevicesStatus(data);
        } else {
            swipeLayout.setRefreshing(false);
            showBusy(false);
            updateUI();
        }
    }

    /**
     * Repeats the status request while the page is shown.
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
        // The timer can fire after the page is paused. It then does nothing, and since no batch
        // ends, no further timer is posted, so the polling chain stops until the next refresh.
        if (isResumed) {
            requestStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws at once from the data already held, before fresh status arrives.
        updateView();
        // The spinner is set before the refresh. It stays until a batch-ending or failure event,
        // or the empty-garden path, clears it.
        swipeLayout.setRefreshing(true);
        onClickRefresh(null);
    }

    public void updateView() {
        ensureBleIsAvailable();
        updateUI();
        // Clears the page's device, so a screen opened from here gets no stale selection until a
        // tap picks a device again.
        device = null;
    }

    @Override
    public void updateUI() {
        // The base update runs before the resumed check, so it happens even while the page is
        // paused.
        super.updateUI();

        if (!isResumed) {
            return;
        }

        // All three lists are cleared and rebuilt from scratch, so removed devices and programs
        // that were reset disappear.
        wateringDevices.clear();
        stations.clear();
        programs.clear();
        if (connectedGarden != null) {
            for (Product product : connectedGarden.getWateringProducts()) {
                // Products that do not report as watering products are left out of all three
                // lists.
                if (!product.isWateringProduct()) {
                    continue;
                }
                wateringDevices.add(product);
                // Stations stop at the smaller of the declared output count and the outputs
                // present. A device declaring 6 outputs with 4 loaded shows 4 stations.
                for (int i = 0; i < product.manufacturerData.getNbOut() && i < product.outputs.size(); i++) {
                    stations.add(new WateringItem(product, i));
                }
                for (int i = 0; i < product.irrigationData.mPrograms.length; i++) {
                    // Reset programs are skipped but the others keep their index. If programs 0
                    // and 2 are shown, they still send numbers 1 and 3 and read as A and C.
                    if (!product.irrigationData.mPrograms[i].isReset()) {
                        programs.add(new WateringItem(product, i));
                    }
                }
            }
        }

        // The empty-state holder shows only when no watering device is listed.
        holder.setVisibility(wateringDevices.isEmpty() ? View.VISIBLE : View.GONE);

        if (mActivity instanceof GardenMainActivity) {
            // In GardenMainActivity the activity's own button is set to the add icon, shown and
            // enabled on every update.
            FloatingActionButton activityFab = ((GardenMainActivity) mActivity).fab;
            activityFab.setImageDrawable(ContextCompat.getDrawable(mActivity, android.R.drawable.ic_input_add));
            activityFab.setVisibility(View.VISIBLE);
            activityFab.setEnabled(true);
        } else {
            fab.setVisibility(View.VISIBLE);
        }

        // The adapter is null until onActivityCreated, so an earlier update only rebuilds the
        // lists.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * The device to command, routed through the garden's relay when it is one of its LoRa
     * devices; a device within Bluetooth range is reached directly.
     */
    private Product routeDevice(Product product) {
        // The DataManager's device for this product is used when there is one, otherwise the
        // product itself. The flags below are set on that object.
        Product routedDevice = DataManager.getInstance().getDevice(product);
        if (routedDevice == null) {
            routedDevice = product;
        }

        // A LoRa child of a garden with a relay takes the relay's serial as parent and copies its
        // network and web-service flags. It is marked online when the relay is, and left as it was
        // otherwise.
        if (connectedGarden != null && connectedGarden.getRelayProduct() != null && routedDevice.isLoRaChild()) {
            Product relay = connectedGarden.getRelayProduct();
            routedDevice.generalData.setParentSN(relay.manufacturerData.getSN());
            routedDevice.communicationData.setByNet(relay.communicationData.isByNet());
            routedDevice.communicationData.setByWebSrv(relay.communicationData.isByWebSrv());
            routedDevice.communicationData.setByParent(true);
            if (relay.communicationData.isOnline()) {
                routedDevice.communicationData.setOnline();
            }
        } else {
            routedDevice.communicationData.setByParent(false);
        }

        // A Bluetooth-connected device overrides the relay route: it is marked online and direct,
        // even when the branch above set it to go through the parent.
        if (routedDevice.communicationData.isByBluetooth() && routedDevice.communicationData.getBluetoothDevice() != null) {
            routedDevice.communicationData.setOnline();
            routedDevice.communicationData.setByParent(false);
        }

        // The final online state comes from isAccessible, so it replaces whatever online marks
        // were set above.
        if (routedDevice.communicationData.isAccessible()) {
            routedDevice.communicationData.setOnline();
        } else {
            routedDevice.communicationData.setOffLine();
        }
        return routedDevice;
    }

    private void sendWateringCommand(Product product, JSONObject command) {
        // The routed device becomes the page's device. onProductEvent compares failures against it
        // to decide whether to play the failure sound.
        device = routeDevice(product);
        showBusy(true);
        // The busy state stays on until a command or status event clears it.
        device.sendManualCommand(command);
    }

    private void sendStop(Product product) {
        JSONObject command = new JSONObject();
        try {
            command.put("command", "ManualStop");
        } catch (JSONException e) {
        }
        sendWateringCommand(product, command);
    }

    /**
     * Offers the watering times; the chosen one (in minutes) is given to the runnable.
     */
    private void askDuration(View anchor, final DurationListener listener) {
        // Each menu item's id is its index in MANUAL_DURATIONS. The click listener uses that index
        // to get back the minutes.
        PopupMenu popup = new PopupMenu(mActivity, anchor, Gravity.BOTTOM);
        Menu popupMenu = popup.getMenu();
        for (int i = 0; i < MANUAL_DURATIONS.length; i++) {
            // 90 minutes reads "01:30".
            popupMenu.add(0, i, i, String.format("%02d:%02d", MANUAL_DURATIONS[i] / 60, MANUAL_DURATIONS[i] % 60));
        }
        popup.setOnMenuItemClickListener(menuItem -> {
            listener.onDuration(MANUAL_DURATIONS[menuItem.getItemId()]);
            return true;
        });
        popup.show();
    }

    interface DurationListener {
        void onDuration(int minutes);
    }

    private static boolean isWatering(Product product) {
        // A device counts as watering only while it has status data and a positive remaining time;
        // missing status counts as not watering.
        return product.irrigationStatusData != null && product.irrigationStatusData.getDureeRestante() > 0;
    }

    /**
     * While the device waters, a tap stops it; otherwise it offers to test all its valves.
     */
    public void handleDeviceClick(View anchor, final Product product) {
        if (isWatering(product)) {
            sendStop(product);
            return;
        }
        askDuration(anchor, new DurationListener() {
            @Override
            public void onDuration(int minutes) {
                JSONObject command = new JSONObject();
                try {
                    command.put("command", "TestAllValves");
                    // The duration is the number of minutes picked from the menu; for example, the
                    // 00:30 item sends 30.
                    command.put("duration", minutes);
                } catch (JSONException e) {
                }
                sendWateringCommand(product, command);
            }
        });
    }

    /**
     * A long press offers the automatic water budget: the platform then adapts the watering times
     * to the weather. The choice is kept by the platform, which answers the flag the device keeps.
     */
    public void handleDeviceLongClick(View anchor, final Product product) {
        // The stored device is preferred, as in routeDevice, but no routing flags are changed for
        // this platform call.
        final Product target = DataManager.getInstance().getDevice(product) != null ? DataManager.getInstance().getDevice(product) : product;
        PopupMenu popup = new PopupMenu(mActivity, anchor, Gravity.BOTTOM);
        // The checkable item shows the device's current flag. Tapping it requests the opposite
        // value.
        popup.getMenu().add(0, 0, 0, R.string.automaticWaterBudget).setCheckable(true)
                .setChecked(target.generalData.isUsingAutomaticWaterBudget());
        popup.setOnMenuItemClickListener(menuItem -> {
            showBusy(true);
            // On success the page is redrawn; on failure an internet error popup is shown. The
            // busy state is cleared in both cases.
            Networking.updateModuleAutomaticWaterBudget(target, !target.generalData.isUsingAutomaticWaterBudget(), new Runnable() {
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
            return true;
        });
        popup.show();
    }

    public void handleDeviceSettingsClick(Product product) {
        // Settings open on the routed device, which BaseFragment's startActivity override hands to
        // the activity.
        device = routeDevice(product);
        startActivity(App.getControllerViewIntent(mActivity, device));
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * A watering station is stopped; another one is started for a chosen time.
     */
    public void handleStationClick(View anchor, final Product product, final int stationIndex) {
        // Tapping the station that is watering sends the device-wide stop command, which carries
        // no station.
        if (isStationWatering(product, stationIndex)) {
            sendStop(product);
            return;
        }
        askDuration(anchor, new DurationListener() {
            @Override
            public void onDuration(int minutes) {
                JSONObject command = new JSONObject();
                try {
                    command.put("command", "ManualValve");
                    command.put("duration", minutes);
                    // outputIndex is sent 0-based, while the status reports the running station
                    // from 1 (see isStationWatering).
                    command.put("outputIndex", stationIndex);
                } catch (JSONException e) {
                }
                sendWateringCommand(product, command);
            }
        });
    }

    /**
     * A running program is stopped; another one is started. Programs are numbered from 1.
     */
    public void handleProgramClick(Product product, int programIndex) {
        if (isProgramWatering(product, programIndex)) {
            sendStop(product);
            return;
        }
        JSONObject command = new JSONObject();
        try {
            command.put("command", "ManualProgram");
            // Item index 0 is sent as program 1.
            command.put("programIndex", programIndex + 1);
        } catch (JSONException e) {
        }
        sendWateringCommand(product, command);
    }

    private static boolean isStationWatering(Product product, int stationIndex) {
        // Station numbers in the status start at 1, so index 2 matches getEncoursStation() == 3.
        return isWatering(product) && product.irrigationStatusData.getEncoursStation() == stationIndex + 1;
    }

    private static boolean isProgramWatering(Product product, int programIndex) {
        // Program numbers in the status start at 1, so index 0 matches getEncoursPgm() == 1, the
        // same number handleProgramClick sends.
        return isWatering(product) && product.irrigationStatusData.getEncoursPgm() == programIndex + 1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // Events arriving while paused are dropped; onResume redraws and refreshes anyway.
        if (!isResumed) {
            return;
        }
        // Type 1 is a failed command or status; 16 to 18 end a status batch, 19 a write batch.
        switch (productEvent.type) {
            case 1:
                showBusy(false);
                swipeLayout.setRefreshing(false);
                // The failure sound plays only when the failing product is the one this page last
                // commanded.
                if (productEvent.product != null && productEvent.product.equals(device)) {
                    SoundPlayer.getInstance().playSound(false);
                }
                updateUI();
                break;
            // Type 4 clears the busy state and redraws without touching the swipe spinner or the
            // status timer.
            case 4:
                showBusy(false);
                updateUI();
                break;
            case 16:
            case 17:
            case 18:
                updateUI();
                hasBeenRead = true;
                statusHasBeenDone = true;
                // Removing before posting keeps a single pending status timer. The next request
                // follows 30 s after each batch ends.
                mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                swipeLayout.setRefreshing(false);
                showBusy(false);
                break;
            case 19:
                updateUI();
                showBusy(false);
                break;
        }
    }

    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.watering);
    }

    @Override
    public int getPositionInActivity() {
        return 1;
    }

    /**
     * A station (output) or a program of a watering device.
     */
    static class WateringItem {
        /**
         * index is the output index for a station or the array index for a program, depending on
         * which list holds the item.
         */
        final Product product;
        final int index;

        WateringItem(Product product, int index) {
            this.product = product;
            this.index = index;
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;

        HeaderViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView topTextView;
        TextView bigTextView;
        TextView bottomTextView;
        ImageView smallImageView;
        ImageView settingsImageView;

        CardViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.cardView);
            topTextView = view.findViewById(R.id.topTextView);
            bigTextView = view.findViewById(R.id.bigTextView);
            bottomTextView = view.findViewById(R.id.bottomTextView);
            smallImageView = view.findViewById(R.id.smallImageView);
            settingsImageView = view.findViewById(R.id.settingsImageView);
        }

        /**
         * Blue and ON with the time left while watering, grey and OFF otherwise.
         */
        void bindState(ConnectedGardenWateringDevicesFragment fragment, boolean watering, int minutesLeft) {
            // Each bind builds and mutates its own drawable, so one card's tint does not change
            // the others.
            Drawable picto = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sprinkler);
            picto.mutate();
            picto.setColorFilter(ContextCompat.getColor(fragment.mActivity, watering ? R.color.item_blue : R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
            smallImageView.setImageDrawable(picto);
            bigTextView.setText(fragment.getString(watering ? R.string.on : R.string.off).toUpperCase());
            // The remaining time is formatted as hours and minutes; with minutesLeft 75 this reads
            // 01:15.
            bottomTextView.setText(watering ? String.format("%02d:%02d", minutesLeft / 60, minutesLeft % 60) : "");
        }
    }

    /**
     * Base of the three sections: a header and cards.
     */
    abstract static class WateringSection extends Section {
        ConnectedGardenWateringDevicesFragment fragment;
        String title;

        WateringSection(ConnectedGardenWateringDevicesFragment fragment, String title) {
            // The header layout depends on the host, with GardenMainActivity using its own header;
            // cards always use the generic item layout.
            super(fragment.mActivity instanceof GardenMainActivity ? R.layout.connected_garden_fragments_section_header : R.layout.section_header, R.layout.connected_garden_fragments_generic_listitem);
            this.fragment = fragment;
            this.title = title;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            ((HeaderViewHolder) viewHolder).tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new CardViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            // All cards share one item view type.
            return 0;
        }
    }

    static class DevicesSection extends WateringSection {

        DevicesSection(ConnectedGardenWateringDevicesFragment fragment, String title) {
            super(fragment, title);
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.wateringDevices.size();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            final CardViewHolder holder = (CardViewHolder) viewHolder;
            final Product product = fragment.wateringDevices.get(i);
            IrrigationStatusData status = product.irrigationStatusData;

            holder.topTextView.setText(product.generalData.getName());
            // bindState writes the remaining time to the bottom text, and the next line replaces
            // it with the status string.
            holder.bindState(fragment, isWatering(product), status != null ? status.getDureeRestante() : 0);
            // The state in words: off with its rain delay, what is watering, or nothing.
            holder.bottomTextView.setText(Utilitaires.statusString(product));
            // Cards are recycled across sections, so each binder sets the settings icon's
            // visibility: shown here, hidden for stations and programs.
            holder.settingsImageView.setVisibility(View.VISIBLE);

            // Listeners are set on every bind because a recycled card may still hold another
            // item's listeners.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleDeviceClick(holder.container, product);
                }
            });
            // Returning true consumes the long press, so no click follows it.
            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fragment.handleDeviceLongClick(holder.container, product);
                    return true;
                }
            });
            holder.settingsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleDeviceSettingsClick(product);
                }
            });
        }
    }

    static class StationsSection extends WateringSection {

        StationsSection(ConnectedGardenWateringDevicesFragment fragment, String title) {
            super(fragment, title);
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.stations.size();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            final CardViewHolder holder = (CardViewHolder) viewHolder;
            final WateringItem station = fragment.stations.get(i);
            boolean watering = isStationWatering(station.product, station.index);

            // The station index was bounded by outputs.size() when the list was built.
            holder.topTextView.setText(station.product.outputs.get(station.index).getName());
            // Only the station that is watering shows a remaining time; the others show 0 and OFF.
            holder.bindState(fragment, watering, watering ? station.product.irrigationStatusData.getDureeRestante() : 0);
            holder.settingsImageView.setVisibility(View.GONE);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleStationClick(holder.container, station.product, station.index);
                }
            });
        }
    }

    static class ProgramsSection extends WateringSection {

        ProgramsSection(ConnectedGardenWateringDevicesFragment fragment, String title) {
            super(fragment, title);
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.programs.size();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            final CardViewHolder holder = (CardViewHolder) viewHolder;
            final WateringItem program = fragment.programs.get(i);
            boolean watering = isProgramWatering(program.product, program.index);

            String name = program.product.irrigationData.mPrograms[program.index].getName();
            // Unnamed programs read as their letter, A for the first.
            if (name == null || name.isEmpty()) {
                // Index 0 reads as the program word followed by A, and index 2 as C.
                name = fragment.getString(R.string.programme) + " " + (char) ('A' + program.index);
            }
            holder.topTextView.setText(name);
            holder.bindState(fragment, watering, watering ? program.product.irrigationStatusData.getDureeRestante() : 0);
            holder.settingsImageView.setVisibility(View.GONE);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleProgramClick(program.product, program.index);
                }
            });
        }
    }

    private class WateringDevicesAdapter extends SectionedRecyclerViewAdapter {

        public WateringDevicesAdapter(ConnectedGardenWateringDevicesFragment fragment) {
            // The sections are keyed 0, 1 and 2 in display order, and update looks them up by
            // these keys.
            addSection(String.valueOf(0), new DevicesSection(fragment, mActivity.getString(R.string.watering)));
            addSection(String.valueOf(1), new StationsSection(fragment, mActivity.getString(R.string.station)));
            addSection(String.valueOf(2), new ProgramsSection(fragment, mActivity.getString(R.string.programme)));
        }

        /**
         * A section without content is hidden; every card is rebound from the rebuilt lists.
         */
        public void update() {
            // An empty section is hidden together with its header.
            getSection(String.valueOf(0)).setVisible(!wateringDevices.isEmpty());
            getSection(String.valueOf(1)).setVisible(!stations.isEmpty());
            getSection(String.valueOf(2)).setVisible(!programs.isEmpty());
            // Every card is rebound, since the lists are rebuilt as a whole on each update.
            notifyDataSetChanged();
        }
    }
}
