/*
 * Shows a pool's smart energy switch and its measured powers. onCreate resolves the pool from the
 * intent, or falls back to the current pool. It then takes the pool's two-wire power monitoring
 * controller and closes the screen when there is none. onResume redraws and requests the
 * controller from the platform. Each answer reruns updateUI, which rebuilds powerInputs and
 * refreshes both sections. The switch reads the pending IPX data of output 0 before the reported
 * data. A toggle sends a new pending value, merges it locally on success, saves the controller and
 * redraws. Tapping a power row hands the controller to SensorHistoryActivity.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Smart energy of a pool: the power measured by its two-wire power monitoring controller and the
 * smart energy mode of that controller, which is sent to the platform as the pending IPX data of
 * its first output.
 */
public class SmartEnergyActivity extends WFBLActivity {

    /**
     * Key read from both the reported and the pending IPX data of the first output.
     */
    private static final String USES_SMART_ENERGY = "usesSmartEnergy";

    /**
     * Also checked when binding the switch, to disable it on pools with limited access.
     */
    private ConnectedPool pool;
    private Product powerMonitoringController;
    /** Indexes of the controller's inputs that have a type, in input order. */
    private ArrayList<Integer> powerInputs = new ArrayList<>();

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private SmartEnergyRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_energy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.smartEnergy);

        // The pool comes by its remote identifier; without it the current pool is used.
        String poolIdentifier = getIntent() != null ? getIntent().getStringExtra("connectedPool") : null;
        // An empty identifier counts as missing. A lookup that returns null also falls back to the
        // current pool.
        if (poolIdentifier != null && !poolIdentifier.isEmpty())
            pool = DataManager.getInstance().getConnectedPool(poolIdentifier);
        if (pool == null)
            pool = connectedPool;
        if (pool != null)
            powerMonitoringController = pool.getTwoWirePowerMonitoringController();

        // Returns before any view is set up, so swipeLayout and the adapter stay null. onResume
        // and updateUI test the controller for that case.
        if (powerMonitoringController == null) {
            finish();
            return;
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new SmartEnergyRecyclerViewAdapter((SmartEnergyActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Sections are drawn as cards.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen closed in onCreate has nothing to show.
        if (powerMonitoringController == null)
            return;
        updateUI();
        // Setting refreshing from code does not fire the refresh listener, so the request is
        // started directly.
        swipeLayout.setRefreshing(true);
        onClickRefresh();
    }

    /**
     * Reads the controller from the platform: its measures and the IPX data of its outputs.
     */
    private void onClickRefresh() {
        // Both outcomes stop the spinner and redraw. After a failure, the data already held by the
        // controller is shown again.
        Networking.getModule(powerMonitoringController, new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                updateUI();
            }
        });
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (powerMonitoringController == null)
            return;

        // Rebuilt from scratch at each redraw. The loop stops at the smaller of getNbIn() and the
        // array length. Untyped inputs are skipped: types [power, undefined, power] give [0, 2].
        powerInputs.clear();
        if (powerMonitoringController.inputsData != null) {
            for (int i = 0; i < powerMonitoringController.manufacturerData.getNbIn() && i < powerMonitoringController.inputsData.mInputs.length; i++) {
                if (powerMonitoringController.inputsData.mInputs[i].getType() != Input.SensorType.undefined)
                    powerInputs.add(i);
            }
        }

        // The adapter is only created in onCreate, so a redraw before that skips the list.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * The output holding the smart energy setting, null when the controller has none.
     */
    private Output getSmartEnergyOutput() {
        // Only the first output carries the setting, and extra outputs are ignored.
        if (powerMonitoringController.outputs == null || powerMonitoringController.outputs.isEmpty())
            return null;
        return powerMonitoringController.outputs.get(0);
    }

    /**
     * The value waiting to be applied wins over the one the controller reports.
     */
    private boolean usesSmartEnergy() {
        Output output = getSmartEnergyOutput();
        if (output == null)
            return false;
        // Having the key decides which source is read. With pending true and reported false, the
        // switch shows true. Without either JSON, the answer is false.
        if (output.getPendingIpxDataJson() != null && output.getPendingIpxDataJson().has(USES_SMART_ENERGY))
            return output.getPendingIpxDataJson().optBoolean(USES_SMART_ENERGY, false);
        return output.getIpxDataJSON() != null && output.getIpxDataJSON().optBoolean(USES_SMART_ENERGY, false);
    }

    /**
     * True while a pending value differs from the reported one, or while nothing is reported. With
     * pending true and reported true, it is false, so the waiting label disappears once the
     * controller reports the new value.
     */
    private boolean isSmartEnergyPending() {
        Output output = getSmartEnergyOutput();
        return output != null && output.getPendingIpxDataJson() != null && output.getPendingIpxDataJson().has(USES_SMART_ENERGY)
                && (output.getIpxDataJSON() == null || output.getIpxDataJSON().optBoolean(USES_SMART_ENERGY, false) != output.getPendingIpxDataJson().optBoolean(USES_SMART_ENERGY, false));
    }

    private void setSmartEnergy(final boolean enabled) {
        final Output output = getSmartEnergyOutput();
        if (output == null)
            return;

        // The payload carries this single key only.
        final JSONObject pendingIpxData = new JSONObject();
        try {
            pendingIpxData.put(USES_SMART_ENERGY, enabled);
        } catch (JSONException e) {
        }

        showBusy(true);
        // Sent by output id. The local pending data changes only after the platform accepted it.
        Networking.sendIpxData(output.getmId(), pendingIpxData, new Runnable() {
            @Override
            public void run() {
                // The other pending keys of the output are kept.
                if (output.getPendingIpxDataJson() == null) {
                    output.setPendingIpxDataJson(pendingIpxData);
                } else {
                    try {
                        output.getPendingIpxDataJson().put(USES_SMART_ENERGY, enabled);
                    } catch (JSONException e) {
                    }
                }
                // The merged pending data is saved with the controller, so the waiting label can
                // still be shown on the next display of the screen.
                DataManager.getInstance().saveCurrent(powerMonitoringController);
                showBusy(false);
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                // Redraws the switch with the value that is still in force.
                updateUI();
            }
        });
    }

    private void handlePowerInputClick(int inputIndex) {
        // The history screen works on the shared device.
        device = powerMonitoringController;
        Intent intent = new Intent(mThisActivity, SensorHistoryActivity.class);
        intent.putExtra("inputIndex", inputIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Section keys are "0" for the switch and "1" for the powers.
     */
    private class SmartEnergyRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public SmartEnergyRecyclerViewAdapter(SmartEnergyActivity activity) {
            // The switch section has an empty header title.
            addSection(String.valueOf(0), new SmartEnergySection(activity, ""));
            addSection(String.valueOf(1), new PowerSection(activity, getString(R.string.indicators)));
        }

        public void update() {
            // The power section is hidden when no input has a type. notifyDataSetChanged then
            // rebinds every row, including the switch.
            getSection(String.valueOf(1)).setVisible(!powerInputs.isEmpty());
            notifyDataSetChanged();
        }
    }

    /**
     * One row with the smart energy switch.
     */
    static class SmartEnergySection extends Section {
        SmartEnergyActivity activity;
        String title;

        public SmartEnergySection(SmartEnergyActivity activity, String title) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // Read once, so the text, icon colour and switch agree within one bind.
            boolean usesSmartEnergy = activity.usesSmartEnergy();

            holder.tvTitle.setText(R.string.smartEnergy);
            String status = activity.getString(usesSmartEnergy ? R.string.active : R.string.inactive);
            // Only the text marks a pending change. The switch already shows the pending value.
            if (activity.isSmartEnergyPending())
                status += " (" + activity.getString(R.string.waitingForSynchronization) + ")";
            holder.tvStatus.setText(status);

            Drawable icon = ContextCompat.getDrawable(activity, R.drawable.conductivity_sensor);
            // A mutated icon keeps the green or grey tint on this row only.
            icon.mutate();
            icon.setColorFilter(ContextCompat.getColor(activity, usesSmartEnergy ? R.color.primary : android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
            holder.ivProduct.setImageDrawable(icon);

            // The listener is removed while the switch shows the stored value.
            holder.onOffSwitch.setOnCheckedChangeListener(null);
            holder.onOffSwitch.setChecked(usesSmartEnergy);
            // A pool with limited access shows the mode without letting it be changed.
            holder.onOffSwitch.setEnabled(activity.getSmartEnergyOutput() != null && !Boolean.TRUE.equals(activity.pool.getLimitedAccess()));
            // The listener is reattached after setChecked, so only a user toggle sends a request.
            // A failed send redraws, and the switch returns to the value in force without
            // triggering another send.
            holder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.setSmartEnergy(isChecked);
                }
            });
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;

            public ItemViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);

                ivAlert.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                onOffSwitch.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One row per measured power, each opening its history.
     */
    static class PowerSection extends Section {
        SmartEnergyActivity activity;
        String title;

        public PowerSection(SmartEnergyActivity activity, String title) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // One row per typed input, following powerInputs from the last redraw.
            return activity.powerInputs.size();
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // The row position maps to an input index through powerInputs. With [0, 2], row 1
            // shows input 2.
            final int inputIndex = activity.powerInputs.get(position);
            Input input = activity.powerMonitoringController.inputsData.mInputs[inputIndex];

            // An empty or missing name falls back to the label of the input's type.
            holder.tvTitle.setText(input.getName() != null && !input.getName().isEmpty() ? input.getName() : activity.getString(input.getType().getLabel()));

            double value = input.getCalculatedCurrentValue();
            // Integer.MAX_VALUE stands for no measure and shows "--". Other values are rounded to
            // whole watts, so 1234.6 becomes 1235 followed by the watt unit.
            String status = value == Integer.MAX_VALUE ? "--" : String.format("%.0f%s", value, activity.getString(R.string.compactWatt));
            long timestamp = WFBLUtils.getDateMillis(input.getLastMeasureDate());
            // A zero timestamp means no measure date, so the second line is left out.
            if (timestamp != 0)
                status += "\n" + activity.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(timestamp);
            holder.tvStatus.setText(status);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured input index, not the position, is passed on, so the right
                    // history opens.
                    activity.handlePowerInputClick(inputIndex);
                }
            });
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ItemViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
                container = (LinearLayout) view.findViewById(R.id.container);

                // Every power row shares the same picture, with no switch and no alert icon.
                ivProduct.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.conductivity_sensor_picto));
                ivAlert.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
            }
        }
    }
}
