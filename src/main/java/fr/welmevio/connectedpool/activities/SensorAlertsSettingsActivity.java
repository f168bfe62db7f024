/*
 * Edits the push alert flag and the high and low alert thresholds of one input or bus sensor, and
 * holds every edit in the activity's own fields until Done is pressed. onCreate resolves the input
 * from the two indices, then fills the fields from saved state or from the input. The two sections
 * read those fields each time they bind. The switch writes its field directly, while the threshold
 * dialog writes a field and then calls updateUI to rebind. onValidate checks the pair and posts it
 * to the platform; only after success does it copy the fields into the live input and the cached
 * one, then save and close.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert settings of the sensor shown by SensorHistoryActivity: its push notification and its high
 * and low alert thresholds. Pressure thresholds are shown and typed relative to the nominal
 * pressure above the atmosphere, and stored as calculated values. Done sends them to the platform.
 */
public class SensorAlertsSettingsActivity extends WFBLActivity {

    private CurvesView curvesView;
    private TextView mOptionTextView;
    private RecyclerView recyclerView;
    private SensorAlertsRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Both indices are written to saved state, so a recreated screen resolves the same input or
     * sensor.
     */
    private int inputIndex;
    private int sensorIndex;
    private Input input;

    /**
     * Calculated values, Input.THRESHOLD_DEFAULT when unset.
     */
    private double highThreshold;
    private double lowThreshold;
    /**
     * Stored value of the notification switch; it is sent as pushAlert and copied to the input
     * only after a successful Done.
     */
    private boolean pushAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_alerts_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state is read before the intent, so a rotation keeps the screen on the same
        // sensor; a missing key falls back to 0.
        if (savedInstanceState != null) {
            inputIndex = savedInstanceState.getInt("inputIndex", 0);
            sensorIndex = savedInstanceState.getInt("sensorIndex", 0);
        } else if (getIntent() != null) {
            inputIndex = getIntent().getIntExtra("inputIndex", 0);
            sensorIndex = getIntent().getIntExtra("sensorIndex", 0);
        }

        // device comes from the base activity. Finishing and returning here leaves every later
        // method free to use input without a null check.
        input = device != null ? findInput(device) : null;
        if (input == null) {
            finish();
            return;
        }

        // Pending edits win over the input's values after recreation, so thresholds typed but not
        // yet sent are not lost. A missing pushAlert key defaults to on.
        if (savedInstanceState != null) {
            highThreshold = savedInstanceState.getDouble("highThreshold", Input.THRESHOLD_DEFAULT);
            lowThreshold = savedInstanceState.getDouble("lowThreshold", Input.THRESHOLD_DEFAULT);
            pushAlert = savedInstanceState.getBoolean("pushAlert", true);
        } else {
            highThreshold = input.getHighThreshold();
            lowThreshold = input.getLowThreshold();
            pushAlert = input.getPushNotificationAlert();
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.settings));

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        // Done is the only path that sends the edits; going back discards them.
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter's sections keep this activity so they can read and write the threshold and
        // push fields when rows bind or are tapped.
        recyclerViewAdapter = new SensorAlertsRecyclerViewAdapter((SensorAlertsSettingsActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    /**
     * Same choice as SensorHistoryActivity: the sensor under the input when the device uses bus
     * connected sensors and sensorIndex is in range, the input itself otherwise.
     */
    private Input findInput(Product product) {
        // An out-of-range input index yields null, and onCreate answers that by finishing.
        if (inputIndex < 0 || inputIndex >= product.inputsData.mInputs.length)
            return null;
        // Example: with bus connected sensors, inputIndex 2 and sensorIndex 1 on an input holding
        // three sensors give that input's sensor 1; sensorIndex 5 is out of range and gives input
        // 2 itself.
        if (product.usesBusConnectedSensor() && sensorIndex >= 0 && sensorIndex < product.inputsData.mInputs[inputIndex].getSensors().size())
            return product.inputsData.mInputs[inputIndex].getSensors().get(sensorIndex);
        return product.inputsData.mInputs[inputIndex];
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("inputIndex", inputIndex);
        outState.putInt("sensorIndex", sensorIndex);
        outState.putDouble("highThreshold", highThreshold);
        outState.putDouble("lowThreshold", lowThreshold);
        outState.putBoolean("pushAlert", pushAlert);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Rebinding every row makes the switch and both threshold strings match the current fields
     * after a dialog edit or a resume.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The pressure check selects both the unit text and whether thresholds are converted between
     * stored and shown form.
     */
    private boolean isPressure() {
        return input.getType() == Input.SensorType.pressureSensor;
    }

    private String getUnitString() {
        return isPressure() ? getString(R.string.compactBar) : input.getUnitType().toString();
    }

    /**
     * The value shown for a stored threshold.
     */
    private double toDisplayed(double threshold) {
        // Used when a threshold is shown or prefilled; for anything other than pressure the stored
        // value is shown unchanged.
        return isPressure() ? input.nominalPressureRelativeToAtmospheric(threshold) : threshold;
    }

    /**
     * The threshold stored for a typed value.
     */
    private double fromDisplayed(double value) {
        // Used in the opposite direction to toDisplayed, on the typed number before it is stored;
        // for anything other than pressure the value is kept as typed.
        return isPressure() ? input.reverseComputedThreshold(value) : value;
    }

    private String getThresholdString(double threshold) {
        // Unset is detected by exact equality with the sentinel, so a row shows the none text
        // instead of a number.
        if (threshold == Input.THRESHOLD_DEFAULT)
            return getString(R.string.none);
        // Two decimals, in the default locale's number format; for example, a shown value of 1.456
        // becomes 1.46, followed by a space and the unit.
        return String.format("%.2f", toDisplayed(threshold)) + " " + getUnitString();
    }

    /**
     * high: true for the high threshold. An empty entry removes the threshold.
     */
    private void onClickThreshold(final boolean high) {
        // The throwaway LinearLayout only lets the layout resolve its parameters; attach is false,
        // so the dialog becomes the real parent.
        View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);
        // A signed decimal keyboard allows negative and fractional thresholds.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        double current = high ? highThreshold : lowThreshold;
        // The field is prefilled with the shown value at full precision, not rounded like the row
        // text, and stays empty when no threshold is set.
        if (current != Input.THRESHOLD_DEFAULT)
            valueEditText.setText(String.valueOf(toDisplayed(current)));
        // The cursor is placed after the prefilled text so the user can edit it at once.
        valueEditText.setSelection(valueEditText.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(high ? R.string.highThreshold : R.string.lowThreshold) + " (" + getUnitString() + ")");
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                // Starting from the sentinel means an empty field clears the threshold.
                double threshold = Input.THRESHOLD_DEFAULT;
                String text = valueEditText.getText().toString().trim();
                if (!text.isEmpty()) {
                    try {
                        // A comma is read as the decimal point, so "1,5" parses as 1.5 before
                        // being converted to the stored form.
                        threshold = fromDisplayed(Double.parseDouble(text.replace(',', '.')));
                    } catch (NumberFormatException e) {
                        // An unreadable entry changes nothing.
                        return;
                    }
                }
                // Only the field changes here; nothing reaches the device or the platform until
                // Done.
                if (high)
                    highThreshold = threshold;
                else
                    lowThreshold = threshold;
                updateUI();
            }
        });

        // The buttons exist only once the dialog is shown, so their colors are set after show().
        AlertDialog dialog = builder.show();
        // The keyboard is opened as soon as the dialog appears.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Both thresholds, when set, must leave room between them. The platform's answer is awaited
     * before the device and its cache take the new values.
     */
    private void onValidate() {
        // Rules use stored values and apply only when both thresholds are set; for example, low
        // 2.0 with high 2.0 is refused, while low 2.0 with high unset passes.
        if (highThreshold != Input.THRESHOLD_DEFAULT && lowThreshold != Input.THRESHOLD_DEFAULT && lowThreshold >= highThreshold) {
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.theLowThresholdMustBeLowerThanTheHighThreshold));
            return;
        }

        // The body has the shape {"input":{"id","highThreshold","lowThreshold","pushAlert"}}, and
        // an unset threshold is sent as JSON null.
        JSONObject data = new JSONObject();
        try {
            JSONObject inputData = new JSONObject();
            inputData.put("id", input.getId());
            inputData.put("highThreshold", highThreshold != Input.THRESHOLD_DEFAULT ? highThreshold : JSONObject.NULL);
            inputData.put("lowThreshold", lowThreshold != Input.THRESHOLD_DEFAULT ? lowThreshold : JSONObject.NULL);
            inputData.put("pushAlert", pushAlert);
            data.put("input", inputData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The busy state stays on until one of the two callbacks runs.
        showBusy(true);
        Networking.updateIJCInput(data, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                // The live input and the cached device's matching input, found with the same
                // indices, both receive the values before the device is saved.
                applyTo(input);
                Input cacheInput = findInput(DataManager.getInstance().getDeviceCache(device));
                if (cacheInput != null)
                    applyTo(cacheInput);
                DataManager.getInstance().saveProduct(device);
                finish();
                // The reverse animation plays the closing transition in the backward direction.
                overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure the fields and the screen stay as they are, so Done can be pressed
                // again.
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * All three values are written together, so the target always matches what was sent.
     */
    private void applyTo(Input target) {
        target.setHighThreshold(highThreshold);
        target.setLowThreshold(lowThreshold);
        target.setPushNotification(pushAlert);
    }

    private class SensorAlertsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public SensorAlertsRecyclerViewAdapter(SensorAlertsSettingsActivity activity) {
            // The section keys are "0" and "1"; the index passed to each section selects its rows.
            addSection(String.valueOf(0), new AlertsSection(activity, getString(R.string.notifications), 0));
            addSection(String.valueOf(1), new AlertsSection(activity, getString(R.string.alarms), 1));
        }
    }

    /**
     * index 0: the push notification switch. index 1: the high then the low threshold.
     */
    static class AlertsSection extends Section {

        /**
         * Rows read and write the activity's private fields directly through this reference.
         */
        SensorAlertsSettingsActivity activity;
        String title;
        int index;

        public AlertsSection(SensorAlertsSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Section 0 has one row for the switch; section 1 has two rows for the thresholds.
            return index == 0 ? 1 : 2;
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
            return new AlertViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            AlertViewHolder itemHolder = (AlertViewHolder) holder;

            // Listeners are removed before binding, so setChecked on a recycled holder cannot fire
            // an old listener and overwrite pushAlert.
            itemHolder.onOffSwitch.setOnCheckedChangeListener(null);
            itemHolder.container.setOnClickListener(null);

            if (index == 0) {
                itemHolder.tvTitle.setText(R.string.notifications);
                itemHolder.tvStatus.setVisibility(View.GONE);
                itemHolder.ivAlert.setVisibility(View.GONE);
                itemHolder.onOffSwitch.setVisibility(View.VISIBLE);
                itemHolder.onOffSwitch.setChecked(activity.pushAlert);
                itemHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the field changes; the value is sent on Done.
                        activity.pushAlert = isChecked;
                    }
                });
            } else {
                // Position 0 is the high threshold and position 1 is the low one.
                final boolean high = position == 0;
                itemHolder.tvTitle.setText(high ? R.string.highThreshold : R.string.lowThreshold);
                itemHolder.tvStatus.setText(activity.getThresholdString(high ? activity.highThreshold : activity.lowThreshold));
                itemHolder.tvStatus.setVisibility(View.VISIBLE);
                itemHolder.ivAlert.setVisibility(View.VISIBLE);
                itemHolder.onOffSwitch.setVisibility(View.GONE);
                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog's validate button updates the field and rebinds this row
                        // through updateUI.
                        activity.onClickThreshold(high);
                    }
                });
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class AlertViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public AlertViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // mutate gives this arrow its own state, so the gray filter does not tint other
                // uses of the same drawable.
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                // The product image is hidden on every row of this screen.
                ivProduct.setVisibility(View.GONE);
            }
        }
    }
}
