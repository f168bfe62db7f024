/*
 * Shows, in one card section, the sensor types one input of the current device accepts, and
 * applies the tapped type to that input. onCreate reads the input index and closes the screen if
 * the index falls outside the cached inputs. It then fills availableTypes, which the section reads
 * for its row count and its rows. A tap runs onTypeSelected, which edits a clone of the cache and
 * sends it with Networking.updateIJCModule. On success the input goes back to the cache and
 * device.setupWrite starts; the product event of type 6 then saves, reports and closes the screen.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Adds a sensor to a watering controller: lists the sensor types its input accepts and sets the
 * chosen one on the input, with the platform's configuration preset for that type when there is
 * one. The module is updated on the platform, then written to the device.
 */
public class GenericSensorTypesActivity extends WFBLActivity {

    private CurvesView curvesView;
    private RecyclerView recyclerView;
    private SensorTypesRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Position of the edited input in the cache's mInputs. onCreate checks its range, so later
     * code indexes mInputs with it without further checks.
     */
    private int inputIndex;
    /**
     * Filled once in onCreate. SensorTypesSection reads it for its row count and for the type
     * bound to each row.
     */
    private ArrayList<Input.SensorType> availableTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_sensor_types);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Saved state wins over the intent, so a recreated screen keeps its input. A missing key
        // gives input 0, which the range check below then tests.
        if (savedInstanceState != null) {
            inputIndex = savedInstanceState.getInt("fr.welmevio.connectedpool.input", 0);
        } else if (getIntent() != null) {
            inputIndex = getIntent().getIntExtra("fr.welmevio.connectedpool.input", 0);
        }

        // Returning here skips the views and the adapter, so recyclerViewAdapter stays null and
        // updateUI then does nothing.
        if (device == null || inputIndex < 0 || inputIndex >= DataManager.getInstance().getDeviceCache(device).inputsData.mInputs.length) {
            finish();
            return;
        }

        // Watering products accept the same types on every input; other products by input index.
        availableTypes = Input.SensorType.getSupportedSensorTypes(device.manufacturerData.getType());
        if (availableTypes.isEmpty()) {
            availableTypes = Input.SensorType.getSupportedSensorTypes(device.manufacturerData.getType(), inputIndex);
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.selectASensor));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The section keeps this activity and reads its availableTypes each time the list is laid
        // out.
        recyclerViewAdapter = new SensorTypesRecyclerViewAdapter((GenericSensorTypesActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as the intent extra, and read back in onCreate.
        outState.putInt("fr.welmevio.connectedpool.input", inputIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            // Rebinds every row from availableTypes. The null check covers a screen closed early
            // in onCreate.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Works on a clone of the cache. Only this input goes back to the cache once the platform has
     * accepted it; the device write follows and its event closes the screen.
     */
    private void onTypeSelected(Input.SensorType type) {
        // The busy state ends in the failure callback below or in onProductEvent.
        showBusy(true);

        // The changes are made through the clone. Only the success callback below copies this
        // input's fields back into the cache.
        final Product localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        Input input = localDeviceCacheCopy.inputsData.mInputs[inputIndex];
        input.setType(type);
        // Interval 1 and the functions "x" are what remains when no preset exists, or when a
        // preset lacks one of these keys.
        input.setInterval(1);
        input.setFunction("x");
        input.setReverseFunction("x");

        // The preset filter takes a list, so the single type is wrapped. Only the first matching
        // preset is applied, and a null or empty result keeps the values set above.
        ArrayList<Input.SensorType> types = new ArrayList<>();
        types.add(type);
        ArrayList<JSONObject> presets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByTypes(types);
        if (presets != null && !presets.isEmpty()) {
            applyPreset(input, presets.get(0));
        }

        // The first runnable runs when the platform accepts the module, the second when the update
        // fails.
        Networking.updateIJCModule(localDeviceCacheCopy, new Runnable() {
            @Override
            public void run() {
                // The cache takes the clone's update time and this one input; the other inputs in
                // the cache are left as they were.
                DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localDeviceCacheCopy.generalData.getUpdatedAt());
                localDeviceCacheCopy.inputsData.mInputs[inputIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex]);
                // Busy stays on through the device write, and onProductEvent clears it.
                device.setupWrite();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure the cache has not received the input, and the screen stays open for
                // another choice.
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Takes the unit, interval and conversion functions of a preset, in the platform's input form.
     */
    private void applyPreset(Input input, JSONObject preset) {
        // Each field changes only when its key is present, so a partial preset keeps the values
        // onTypeSelected set for the rest. The optInt fallback of 1 applies only when a present
        // value cannot be read as a number.
        if (preset.has(Input.JSON_CTES_WEB_INPUT_UNIT_TYPE))
            input.setUnitType(Input.SensorUnit.fromIntValue(preset.optInt(Input.JSON_CTES_WEB_INPUT_UNIT_TYPE)));
        if (preset.has(Input.JSON_CTES_WEB_INPUT_INTERVAL))
            input.setInterval(preset.optInt(Input.JSON_CTES_WEB_INPUT_INTERVAL, 1));
        if (preset.has(Input.JSON_CTES_WEB_INPUT_FUNCTION))
            input.setFunction(preset.optString(Input.JSON_CTES_WEB_INPUT_FUNCTION, "x"));
        if (preset.has(Input.JSON_CTES_WEB_INPUT_FUNCTION_REVERSE))
            input.setReverseFunction(preset.optString(Input.JSON_CTES_WEB_INPUT_FUNCTION_REVERSE, "x"));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // The base class sees every event first. The checks below limit this screen to events for
        // its own device while it is resumed.
        super.onProductEvent(event);

        if (!isResumed || event.product == null || !event.product.equals(device))
            return;

        switch (event.type) {
            // Type 1 ends the busy state, plays the sound with false and redraws the list.
            case 1:
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                updateUI();
                break;
            // Type 6 saves the product, reports the sent data to the platform, plays the sound
            // with true and closes with the reverse animation.
            case 6:
                DataManager.getInstance().saveProduct(device);
                Networking.IJCReportModuleDatasSent(device);
                showBusy(false);
                SoundPlayer.getInstance().playSound(true);
                finish();
                overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                break;
        }
    }

    /**
     * A single section, stored under the key "0".
     */
    private class SensorTypesRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public SensorTypesRecyclerViewAdapter(GenericSensorTypesActivity activity) {
            addSection(String.valueOf(0), new SensorTypesSection(activity, "", 0));
        }
    }

    /**
     * The class is static, so it holds the activity explicitly and reads its fields directly.
     */
    static class SensorTypesSection extends Section {

        GenericSensorTypesActivity activity;
        String title;
        int index;

        public SensorTypesSection(GenericSensorTypesActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // One row per supported type. The card is empty when both lookups in onCreate returned
            // nothing.
            return activity.availableTypes.size();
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
            return new SensorTypeViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            SensorTypeViewHolder itemHolder = (SensorTypeViewHolder) holder;
            final Input.SensorType type = activity.availableTypes.get(position);
            itemHolder.tvTitle.setText(type.toString());
            itemHolder.ivProduct.setImageResource(type.getTypePicto());
            // The listener is set on every bind, so a recycled row calls onTypeSelected with the
            // type now at its position.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onTypeSelected(type);
                }
            });
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class SensorTypeViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public SensorTypeViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                container = view.findViewById(R.id.container);

                // mutate gives this drawable its own state, so the gray filter does not tint other
                // uses of the arrow resource.
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                // Rows show only the type's icon and label.
                tvStatus.setVisibility(View.GONE);
            }
        }
    }
}
