/*
 * Shows one input of the current device: its present value, the measures it has collected, and a
 * reset row. updateUI takes the input again from the device and rebuilds the measures list from
 * it, then the three sections bind from that list and from the input. Reading and resetting are
 * requests to the device. Their answers arrive as product events on the main thread, which stop
 * the busy and refresh indicators and call updateUI again. A reset reports to the platform only
 * when the device signals that its data has been erased.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMeasure;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One sensor input of the current device: its value, read again on demand, and the measures it
 * has collected, which can be erased in the device and on the platform.
 */
public class SensorInputDataCollectionActivity extends WFBLActivity {

    /**
     * Only this index is saved, because the input and its measures are rebuilt from the device on
     * every update.
     */
    private int inputIndex;
    private Input input;
    /** The collected measures, newest first. */
    private ArrayList<InputMeasure> measures = new ArrayList<>();

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private DataCollectionRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_input_data_collection);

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

        // The input index comes under either key, depending on the screen that opens this one.
        if (savedInstanceState != null) {
            inputIndex = savedInstanceState.getInt("inputIndex", 0);
        } else if (getIntent() != null) {
            // The connectedpool key takes priority, then the solemwf key, then 0.
            inputIndex = getIntent().getIntExtra("fr.welmevio.connectedpool.input", getIntent().getIntExtra("fr.welmevio.solemwf.input", 0));
        }

        // An out-of-range index finishes the screen with input left null, which updateUI checks
        // before doing anything.
        if (device == null || device.inputsData == null || inputIndex < 0 || inputIndex >= device.inputsData.mInputs.length) {
            finish();
            return;
        }
        input = device.inputsData.mInputs[inputIndex];

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // The title follows getInputName: the input's own name, then the equipment type label,
        // then the sensor type label.
        mEnteteTextView.setText(getInputName(input));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new DataCollectionRecyclerViewAdapter((SensorInputDataCollectionActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
        // Pulling down triggers the same read as tapping the value row.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRead();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("inputIndex", inputIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume rebuilds from the device, so changes made while another screen was open are
        // shown.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // A screen closed in onCreate has nothing to show.
        if (input == null)
            return;

        // The device object may have been replaced by a status update.
        input = device.inputsData.mInputs[inputIndex];
        // Inserting each measure at index 0 reverses the input's order; for example, [m1, m2, m3]
        // becomes [m3, m2, m1].
        measures.clear();
        if (input.getDataCollection() != null) {
            for (InputMeasure measure : input.getDataCollection())
                measures.add(0, measure);
        }

        // update also shows or hides the reset section, so it must run after measures has been
        // rebuilt.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * The value is read from the sensor; the answer comes back as a product event.
     */
    private void onClickRead() {
        // The spinner stays on until a product event for this device stops it.
        swipeLayout.setRefreshing(true);
        device.readSensorValue(inputIndex);
    }

    private void onClickReset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(R.string.reset);
        builder.setMessage(R.string.areYouSure);
        // Cancel only closes the dialog and leaves the data untouched.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The platform is told once the device has erased its data (event 13).
                showBusy(true);
                device.resetSensorData(inputIndex);
            }
        });
        AlertDialog dialog = builder.show();
        // Colors are set after show(), once the buttons exist.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are handled only while this screen is resumed and only for the device it shows.
        if (!isResumed || event.product == null || !event.product.equals(device))
            return;

        // Any type other than 1, 4 and 13 is ignored.
        switch (event.type) {
            // Stops both indicators, plays sound(false), and rebuilds the rows.
            case 1:
                showBusy(false);
                swipeLayout.setRefreshing(false);
                SoundPlayer.getInstance().playSound(false);
                updateUI();
                break;
            // Same as type 1, but without a sound.
            case 4:
                showBusy(false);
                swipeLayout.setRefreshing(false);
                updateUI();
                break;
            case 13:
                // The input is taken fresh from the device. With null callbacks the platform's
                // answer is not awaited, and the device is saved whether or not that call
                // succeeds.
                Networking.resetSensorData(device.inputsData.mInputs[inputIndex], null, null);
                DataManager.getInstance().saveProduct(device);
                showBusy(false);
                SoundPlayer.getInstance().playSound(true);
                updateUI();
                break;
        }
    }

    /**
     * An empty name counts as no name. An undefined equipment type falls through to the sensor
     * type's label.
     */
    private String getInputName(Input input) {
        if (input.getName() != null && !input.getName().isEmpty())
            return input.getName();
        if (input.metadata != null && input.metadata.equipmentType != InputMetaData.EquipmentType.undefined)
            return getString(input.metadata.equipmentType.getLabel());
        return getString(input.getType().getLabel());
    }

    /**
     * On/off inputs read as active or inactive; others as the value in their unit, "--" without
     * a value.
     */
    private String getValueString(double value) {
        // Integer.MAX_VALUE stands for no value. The unit is appended only when its text is not
        // empty, so a unitless input shows just "--".
        if (value == Integer.MAX_VALUE)
            return "--" + (!input.getUnitType().toString().isEmpty() ? " " + input.getUnitType().toString() : "");
        // For this chart type, exactly 0.0 reads as inactive and any other value reads as active.
        if (input.getType().getChartType() == Input.ChartType.torChart)
            return getString(value == 0.0 ? R.string.inactif : R.string.actif);
        // The number of decimals comes from the unit type, and any unit-system conversion is
        // applied before formatting; for example, 1 decimal with an unchanged 7.26 gives "7.3".
        String valueString = String.format("%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded(value));
        return valueString + (!input.getUnitType().toString().isEmpty() ? " " + input.getUnitType().toString() : "");
    }

    /**
     * A fresh reading first, else the latest measure of the platform.
     */
    private double getCurrentValue() {
        // If neither source has a value, the Integer.MAX_VALUE sentinel is returned, and
        // getValueString shows it as "--".
        double value = input.getCalculatedCurrentValue();
        if (value == Integer.MAX_VALUE && input.getLastComputedMeasure() != null)
            value = input.getLastComputedMeasure().getValue();
        return value;
    }

    private class DataCollectionRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public DataCollectionRecyclerViewAdapter(SensorInputDataCollectionActivity activity) {
            // The section keys "0", "1" and "2" are fixed; update looks up the reset section by
            // "2".
            addSection(String.valueOf(0), new ValueSection(activity, getString(R.string.sensorsReading)));
            addSection(String.valueOf(1), new MeasuresSection(activity, getString(R.string.history)));
            addSection(String.valueOf(2), new ResetSection(activity));
        }

        public void update() {
            // The reset row is hidden while no measure has been collected.
            getSection(String.valueOf(2)).setVisible(!measures.isEmpty());
            notifyDataSetChanged();
        }
    }

    /**
     * All three sections use this holder for their header.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;

        HeaderViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivProduct;
        final ImageView ivAlert;
        final TextView tvTitle;
        final TextView tvStatus;
        final Switch onOffSwitch;
        final LinearLayout container;

        /**
         * Each row starts with only the title and status visible; ValueSection turns the product
         * image back on.
         */
        ItemViewHolder(View view) {
            super(view);
            ivProduct = (ImageView) view.findViewById(R.id.productImageView);
            ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
            tvTitle = (TextView) view.findViewById(R.id.titleTextView);
            tvStatus = (TextView) view.findViewById(R.id.infoTextView);
            onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
            container = (LinearLayout) view.findViewById(R.id.container);

            ivProduct.setVisibility(View.GONE);
            ivAlert.setVisibility(View.GONE);
            onOffSwitch.setVisibility(View.GONE);
            tvStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One row with the value; a tap reads it again.
     */
    static class ValueSection extends Section {
        SensorInputDataCollectionActivity activity;
        String title;

        public ValueSection(SensorInputDataCollectionActivity activity, String title) {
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
            ItemViewHolder holder = new ItemViewHolder(view);
            // Only the value row shows a picture, so it is made visible here after the holder's
            // default hides it.
            holder.ivProduct.setVisibility(View.VISIBLE);
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // A type without a picture shows none.
            int picto = activity.input.getType().getTypePicto();
            holder.ivProduct.setImageDrawable(picto != 0 ? ContextCompat.getDrawable(activity, picto) : null);
            holder.tvTitle.setText(activity.getValueString(activity.getCurrentValue()));

            // A result of 0 counts as no date. The last computed measure's timestamp is tried
            // next, and if that is also 0 the status is left blank.
            long timestamp = WFBLUtils.getDateMillis(activity.input.getLastMeasureDate());
            if (timestamp == 0 && activity.input.getLastComputedMeasure() != null)
                timestamp = WFBLUtils.getDateMillis(activity.input.getLastComputedMeasure().getTimestamp());
            holder.tvStatus.setText(timestamp != 0 ? activity.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(timestamp) : "");

            // Tapping the row starts the same read as the pull-to-refresh.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onClickRead();
                }
            });
        }
    }

    /**
     * One row per collected measure: its date and its value.
     */
    static class MeasuresSection extends Section {
        SensorInputDataCollectionActivity activity;
        String title;

        public MeasuresSection(SensorInputDataCollectionActivity activity, String title) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // With no measure, a single row says that data is awaited.
            return Math.max(1, activity.measures.size());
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
            // With no measures, position 0 is the waiting placeholder; otherwise a position
            // indexes measures directly.
            if (activity.measures.isEmpty()) {
                holder.tvTitle.setText(R.string.waitingForData);
                holder.tvStatus.setText("");
                return;
            }
            InputMeasure measure = activity.measures.get(position);
            long timestamp = WFBLUtils.getDateMillis(measure.getTimestamp());
            // When the timestamp cannot be converted (result 0), its raw string is shown instead.
            holder.tvTitle.setText(timestamp != 0 ? WFBLUtils.getRepresentation(timestamp) : measure.getTimestamp());
            // Values use the same formatting as the current value, including "--" and active or
            // inactive.
            holder.tvStatus.setText(activity.getValueString(measure.getValue()));
        }
    }

    /**
     * A single row that erases the collected measures.
     */
    static class ResetSection extends Section {
        SensorInputDataCollectionActivity activity;

        public ResetSection(SensorInputDataCollectionActivity activity) {
            // The row uses a different item layout from the other two sections.
            super(R.layout.custom_header, R.layout.home_listitem);
            this.activity = activity;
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

        /**
         * The reset section shows an empty header, which only separates it from the history.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            ((HeaderViewHolder) holder).tvTitle.setText("");
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ResetViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ResetViewHolder holder = (ResetViewHolder) viewHolder;
            holder.tvTitle.setText(R.string.reset);
            holder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
            holder.tvTitle.setGravity(Gravity.CENTER);
            // The whole row is the tap target and opens the confirmation dialog.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onClickReset();
                }
            });
        }

        class ResetViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            /**
             * Both images are hidden, so only the centered red title shows.
             */
            public ResetViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
