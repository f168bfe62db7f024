/*
 * onCreate finds the device by serial number and closes the screen unless the device has both
 * lighting data and lighting status data. updateUI rebuilds lines, the row-to-line map that
 * LinesSection reads. onResume redraws the list and asks the device for its state, as a pull to
 * refresh does. Switching a line sends a manual command after the stored state has changed.
 * Product events of type 1 or 4 end the busy and refreshing states.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lights of a pool lighting product: the state of each of its lines, a switch that turns a
 * line on or off, and the line's program settings.
 */
public class LightActivity extends WFBLActivity {

    /**
     * The key used to find the device, kept across recreation.
     */
    private String deviceSerialNumber;
    /** Indexes of the lines that drive an equipment, in line order. */
    private ArrayList<Integer> lines = new ArrayList<>();

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private LightRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);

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

        // Saved state wins over the intent.
        if (savedInstanceState != null)
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        else if (getIntent() != null)
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

        // With no serial number, device keeps the value it already had.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);

        // Later code reads lightingData and lightingStatusData without null checks, so the screen
        // closes here instead, and the adapter stays null.
        if (device == null || device.lightingData == null || device.lightingStatusData == null) {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.oPilot);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new LightRecyclerViewAdapter((LightActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen closed in onCreate has nothing to show.
        if (recyclerViewAdapter == null)
            return;
        updateUI();
        onClickRefresh();
    }

    /**
     * Asks the product for the state of its lines; the answer comes back as a product event.
     */
    private void onClickRefresh() {
        // The spinner stops when a product event of type 1 or 4 arrives.
        swipeLayout.setRefreshing(true);
        device.readState(null);
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // The adapter is null when onCreate closed the screen.
        if (recyclerViewAdapter == null)
            return;

        lines.clear();
        for (int i = 0; i < device.lightingData.mLines.length; i++) {
            if (device.lightingData.mLines[i].poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined)
                lines.add(i);
        }

        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * A lit line is stopped, any other is switched on. The shown state changes before the answer.
     */
    private void handleLineSwitch(int lineIndex, boolean on) {
        // The command carries its name and, as outputIndex, the line index.
        JSONObject command = new JSONObject();
        try {
            if (on) {
                command.put("command", "manualOn");
                // Stored state 1 makes the row read as forced on before the device answers.
                device.lightingStatusData.setState(lineIndex, 1, 0, 0);
            } else {
                command.put("command", "stopManualCommand");
                device.lightingStatusData.setState(lineIndex, 0, 0, 0);
            }
            command.put("outputIndex", lineIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Busy ends on a product event of type 1 or 4.
        showBusy(true);
        device.sendManualCommand(command);
        // The rebind resets the switch with its listener removed first, so no second command is
        // sent.
        updateUI();
    }

    private void handleLineClick(int lineIndex) {
        Intent intent = new Intent(mThisActivity, LightingProgramActivity.class);
        // The extra carries the line index, not the row position.
        intent.putExtra("programIndex", lineIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Only events for this device are handled, and only while the screen is resumed.
        if (!isResumed || event.product == null || !event.product.equals(device))
            return;

        switch (event.type) {
            // Type 1 also plays the sound with false; type 4 only clears the busy and refreshing
            // states and redraws.
            case 1:
                showBusy(false);
                swipeLayout.setRefreshing(false);
                SoundPlayer.getInstance().playSound(false);
                updateUI();
                break;
            case 4:
                showBusy(false);
                swipeLayout.setRefreshing(false);
                updateUI();
                break;
        }
    }

    @Override
    protected void handleDeviceUpdate(Product product) {
        // The module update popup shows when the cached copy's configuration or programming
        // differs from the received product, and hides when both match. The list redraws either
        // way.
        if (isResumed && device != null && device.equals(product)) {
            if (!DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product)
                    && !DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)) {
                App.getInstance().hideModuleUpdatePopup();
            } else {
                App.getInstance().showModuleUpdatePopup(mThisActivity);
            }
            updateUI();
        }
    }

    private class LightRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public LightRecyclerViewAdapter(LightActivity activity) {
            // A single section, stored under the key "0".
            addSection(String.valueOf(0), new LinesSection(activity, getString(R.string.commands)));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * One row per line: its state, a switch for a manual on or off, and a tap for its settings.
     */
    static class LinesSection extends Section {
        LightActivity activity;
        String title;

        public LinesSection(LightActivity activity, String title) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // The row count is the size of lines, so a line with an undefined type gets no row.
            return activity.lines.size();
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
            return new LineViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            LineViewHolder holder = (LineViewHolder) viewHolder;
            // The row position maps to the line index through lines.
            final int lineIndex = activity.lines.get(position);
            Product device = activity.device;
            RelayLine line = device.lightingData.mLines[lineIndex];

            // The name being edited, when there is one, is the one shown.
            String name = line.getName();
            if (DataManager.getInstance().getDeviceCache(device) != null)
                name = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[lineIndex].getName();
            // An empty name falls back to the default name of the line's equipment type.
            holder.tvTitle.setText(name.isEmpty() ? line.poolAuxiliaryType.getDefaultName() : name);

            // State 1 shows forced on, followed by the time left when some remains. Any other
            // state shows OFF or AUTO, depending on the line's mode.
            int state = device.lightingStatusData.getState(lineIndex);
            int timeLeft = device.lightingStatusData.getTimeLeft(lineIndex);
            String status;
            if (state == 1) {
                // 90 minutes left shows "01:30".
                status = activity.getString(R.string.forcedOn) + (timeLeft > 0 ? " " + String.format("%02d:%02d", timeLeft / 60, timeLeft % 60) : "");
            } else {
                status = line.getMode() == RelayLine.LightingMode.off ? activity.getString(R.string.off).toUpperCase() : activity.getString(R.string.auto).toUpperCase();
            }
            holder.tvStatus.setText(status);
            holder.ivProduct.setImageBitmap(LightingData.getStatusDrawable(device, lineIndex));

            // Removing the listener before setChecked keeps the rebind of a recycled row from
            // calling handleLineSwitch, which would send a command.
            holder.onOffSwitch.setOnCheckedChangeListener(null);
            holder.onOffSwitch.setChecked(state == 1);
            // The switch works only while the device's communication data reports it as
            // accessible.
            holder.onOffSwitch.setEnabled(device.communicationData.isAccessible());
            // Checking the switch sends a manual on; unchecking it sends a stop.
            holder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.handleLineSwitch(lineIndex, isChecked);
                }
            });

            // Tapping the row opens the line's program settings.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleLineClick(lineIndex);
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

        class LineViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public LineViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
                container = (LinearLayout) view.findViewById(R.id.container);

                // Rows show the status text and the switch, and the alert icon stays hidden.
                ivAlert.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                onOffSwitch.setVisibility(View.VISIBLE);
            }
        }
    }
}
