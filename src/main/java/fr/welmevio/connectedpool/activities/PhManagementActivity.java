/*
 * Shows and edits the pH regulation of a pool device on a four-row card list: the current pH
 * reading, the regulation mode, the pH setpoint and an alarm state. Two products are looked up in
 * DataManager from serial numbers taken from saved state or the launching intent: the first
 * supplies output 1 and input 1, and the second supplies its pool pump program. The mode and
 * setpoint rows open dialogs that send a one-key JSON change with Networking.sendIpxData. On
 * success the change is merged into the output's pending JSON, the product is saved and the list
 * is rebound. While a key is pending, its value is shown instead of the confirmed one and the
 * section footer says it is waiting for synchronization.
 */
package fr.welmevio.connectedpool.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sections read the device, output, input and pump program fields of this activity directly,
 * so those fields must be set before the list is first bound and again after each refresh.
 */
public class PhManagementActivity extends WFBLActivity {

    /**
     * Kept as a field so the success and failure callbacks of onClickRefresh can stop the refresh
     * spinner.
     */
    protected SwipeRefreshLayout swipeLayout;

    private CurvesView curvesView;
    private String deviceSerialNumber;
    private String pumpDeviceSerialNumber;

    /**
     * Source of the pH output and input; it is also the product saved after each successful send.
     */
    private Product poolTechdevice;
    private Product pumpDevice;
    /**
     * Pool pump program of the second device; its state decides whether the mode and setpoint rows
     * react to clicks and whether the state row shows turned off.
     */
    private PoolProgramming.PoolProgram pumpProgram;
    /**
     * Output at index 1 of the device; its confirmed JSON carries phRegulation, phDeposit and
     * stateAlarms, and its pending JSON holds values sent but not yet confirmed.
     */
    private Output phOutput;
    /**
     * Input at index 1 of the device, used by section 0 for the pH reading.
     */
    private Input input;

    private RecyclerView recyclerView;
    private PhManagementRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_management_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // A recreated activity takes the serial numbers from the saved bundle first; only a fresh
        // start reads the intent extras.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            pumpDeviceSerialNumber = savedInstanceState.getString("pumpDeviceSerialNumber");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            pumpDeviceSerialNumber = getIntent().getStringExtra("pumpDeviceSerialNumber");
        }
        // finish() is called when no serial number is given; the device lookups run only when one
        // is present.
        if (deviceSerialNumber == null || deviceSerialNumber.isEmpty()) {
            finish();
        } else {
            poolTechdevice = DataManager.getInstance().getDevice(deviceSerialNumber);
            pumpDevice = DataManager.getInstance().getDevice(pumpDeviceSerialNumber);
        }

        // Check pump program
        for (PoolProgramming.PoolProgram program : pumpDevice.poolProgramming.mPrograms) {
            // The loop has no break, so if several programs are of type poolPump the last one in
            // mPrograms is kept.
            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                pumpProgram = program;
            }
        }

        // Index 1 of outputs and inputs is taken as the pH pair; onClickRefresh repeats these two
        // reads after reloading the module.
        phOutput = poolTechdevice.outputs.get(1);
        input = poolTechdevice.inputsData.mInputs[1];

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // This replaces the setup text set just above, so the header ends up showing the pH
        // regulation title.
        mEnteteTextView.setText(R.string.phRegulation);

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter keeps this activity so its sections can reach the activity's fields and
        // popups.
        recyclerViewAdapter = new PhManagementRecyclerViewAdapter((PhManagementActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        // swipe to refresh
        swipeLayout = findViewById(R.id.swipe_container);
        // Pulling down runs the same refresh as the refresh button, passing a null view because
        // onClickRefresh does not use it.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        // Set color for refresh animation
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on every resume makes values changed while the screen was hidden appear.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * Reloads the device module over the network. On success it re-reads output 1 and input 1, so
     * the sections bind to the reloaded data, then rebinds the list. Both the success and failure
     * paths stop the spinner, and the failure path also shows a no-internet popup.
     */
    public void onClickRefresh(View view) {
        Networking.getModule(poolTechdevice, new Runnable() {
            @Override
            public void run() {
                phOutput = poolTechdevice.outputs.get(1);
                input = poolTechdevice.inputsData.mInputs[1];
                swipeLayout.setRefreshing(false);
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Builds four sections keyed "0" to "3", one per row: 0 is the pH reading, 1 the mode, 2 the
     * setpoint and 3 the state. Only section 0 keeps its header, which shows the last
     * communication time.
     */
    private class PhManagementRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private PhManagementActivity activity;

        public PhManagementRecyclerViewAdapter(PhManagementActivity activity) {
            this.activity = activity;
            addSection(String.valueOf(0), new PhManagementSection(activity, "", 0));
            addSection(String.valueOf(1), new PhManagementSection(activity, "", 1));
            addSection(String.valueOf(2), new PhManagementSection(activity, "", 2));
            addSection(String.valueOf(3), new PhManagementSection(activity, "", 3));
            getSection(String.valueOf(1)).setHasHeader(false);
            getSection(String.valueOf(2)).setHasHeader(false);
            getSection(String.valueOf(3)).setHasHeader(false);
        }

        /**
         * Notifies through the activity's recyclerViewAdapter field, which holds this same
         * instance, so every section header, row and footer is rebound.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * One card holding a single item row, a header and a footer. The index given at construction
     * selects what the card binds, and every value is read live from the activity at bind time.
     */
    static class PhManagementSection extends Section {

        String title;
        int index;
        PhManagementActivity activity;

        public PhManagementSection(PhManagementActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Only section 0 fills its header: with the last IPX communication date when there is one,
         * otherwise with a never-communicated message.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setAllCaps(true);
            if (index == 0) {
                if (activity.poolTechdevice.ipxData.getLastIPXCommunication() != null) {
                    headerHolder.tvTitle.setText(App.getInstance().getResources().getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(activity.poolTechdevice.ipxData.getLastIPXCommunication()))));
                } else {
                    headerHolder.tvTitle.setText(R.string.yourDeviceNeverCommunicatedWithItsRelay);
                }
            }
        }

        @Override
        public int getContentItemsTotal() {
            // Each section always holds exactly one content row.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PhManagementViewHolder(view);
        }

        /**
         * The footer view can be recycled, so it is hidden first and shown again only for section
         * 1 or 2. It appears while the output's pending JSON still contains that section's key,
         * meaning a value was sent but not yet confirmed.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.tvTitle.setVisibility(View.GONE);
            switch (index) {
                case 0 : break;
                case 1 :
                    if (activity.phOutput.getPendingIpxDataJson() != null && activity.phOutput.getPendingIpxDataJson().has("phRegulation")) {
                        footerHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2 :
                    if (activity.phOutput.getPendingIpxDataJson() != null && activity.phOutput.getPendingIpxDataJson().has("phDeposit")) {
                        footerHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                    break;
                default:

            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhManagementViewHolder itemHolder = (PhManagementViewHolder) holder;
            // The view holder constructor hides the status text, so each bind shows it again.
            itemHolder.tvStatus.setVisibility(View.VISIBLE);
            itemHolder.ivProduct.setVisibility(View.GONE);
            switch (index) {
                case 0 :
                    itemHolder.ivAlert.setVisibility(View.GONE);
                    itemHolder.tvTitle.setText(R.string.ph);
                    // Integer.MAX_VALUE in the raw value marks that no reading has arrived.
                    // Otherwise the calculated value is shown with one decimal in the default
                    // locale, so 7.24 gives "7.2", or "7,2" in a comma locale.
                    if (activity.input.getCurrentRawValue() != Integer.MAX_VALUE) {
                        itemHolder.tvStatus.setText(String.format(Locale.getDefault(), "%.1f", activity.input.getCalculatedCurrentValue()));
                    } else {
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    }
                    break;
                case 1 :
                    itemHolder.tvTitle.setText(R.string.mode);
                    if (activity.phOutput.getIpxDataJSON() != null && activity.phOutput.getIpxDataJSON().has("phRegulation")) {
                        // A pending phRegulation takes priority over the confirmed one, so a mode
                        // just sent shows at once. For example, confirmed 0 and pending 1 give
                        // "on". An integer other than -1, 0 or 1 maps to undefined and shows
                        // "unknown".
                        PHMode phRegulation = PHMode.fromIntValue(activity.phOutput.getPendingIpxDataJson() != null && activity.phOutput.getPendingIpxDataJson().has("phRegulation") ? activity.phOutput.getPendingIpxDataJson().optInt("phRegulation") : activity.phOutput.getIpxDataJSON().optInt("phRegulation"));
                        itemHolder.tvStatus.setText(phRegulation.toString());
                    } else {
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    }
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The mode dialog opens only when the confirmed JSON has phRegulation
                            // and the pump program is not inactive; otherwise the click does
                            // nothing.
                            if (activity.phOutput.getIpxDataJSON() != null && activity.phOutput.getIpxDataJSON().has("phRegulation")) {
                                if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    // pool pump on
                                    activity.modePopup();
                                }
                            }
                        }
                    });
                    break;
                case 2 :
                    itemHolder.tvTitle.setText(R.string.setpoint);
                    if (activity.phOutput.getIpxDataJSON() != null && activity.phOutput.getIpxDataJSON().has("phDeposit")) {
                        // Same choice as for the mode: a pending phDeposit is shown in place of
                        // the confirmed one, formatted to one decimal.
                        double phDepositValue = activity.phOutput.getPendingIpxDataJson() != null && activity.phOutput.getPendingIpxDataJson().has("phDeposit") ? activity.phOutput.getPendingIpxDataJson().optDouble("phDeposit") : activity.phOutput.getIpxDataJSON().optDouble("phDeposit");
                        itemHolder.tvStatus.setText(String.format(Locale.getDefault(), "%.1f", phDepositValue));
                    } else {
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    }
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The setpoint dialog needs confirmed mode data, an active pump
                            // program and an effective mode, pending or confirmed, that is neither
                            // undefined nor off, which leaves only on.
                            if (activity.phOutput.getIpxDataJSON() != null && activity.phOutput.getIpxDataJSON().has("phRegulation")) {
                                if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    // pool pump on
                                    PHMode phRegulation = PHMode.fromIntValue(activity.phOutput.getPendingIpxDataJson() != null && activity.phOutput.getPendingIpxDataJson().has("phRegulation") ? activity.phOutput.getPendingIpxDataJson().optInt("phRegulation") : activity.phOutput.getIpxDataJSON().optInt("phRegulation"));
                                    if (phRegulation != PHMode.undefined && phRegulation != PHMode.off) {
                                        // ph regulation != off
                                        activity.depositPopup();
                                    }
                                }
                            }
                        }
                    });
                    break;
                case 3 :
                    itemHolder.tvTitle.setText(R.string.state);
                    itemHolder.tvTitle.setText(R.string.state);
                    itemHolder.ivAlert.setVisibility(View.GONE);
                    // An inactive pump program shows turned off whatever the alarms are. Otherwise
                    // a non-empty stateAlarms array shows the alarm text and icon, and an empty
                    // one shows ok.
                    if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        itemHolder.tvStatus.setText(R.string.turnedOff);
                    } else if (activity.phOutput.getIpxDataJSON() != null){
                        // Get alerts
                        JSONArray alarms = activity.phOutput.getIpxDataJSON().optJSONArray("stateAlarms");
                        if (alarms.length() > 0) {
                            itemHolder.ivAlert.setVisibility(View.VISIBLE);
                            itemHolder.tvStatus.setText(R.string.alarm);
                        } else {
                            itemHolder.tvStatus.setText(R.string.ok);
                        }
                    } else {
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    }
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getJSONArray throws when stateAlarms is absent; the exception is
                            // swallowed, so the click then opens nothing. The alarms screen opens
                            // only for an active pump program with at least one alarm.
                            try {
                                if (activity.phOutput.getIpxDataJSON() != null) {
                                    if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                        // pp not active -> inactive
                                    } else {
                                        // Get alerts
                                        JSONArray alarms = activity.phOutput.getIpxDataJSON().getJSONArray("stateAlarms");
                                        if (alarms.length() > 0) {
                                            activity.showAlarms(alarms);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                    break;
                default:

            }

        }

        /**
         * All rows of a section use the same layout, so a single view type is enough.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }

        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Holds the views of one row. The on/off switch and product image are never used here, and
         * the alert image gets a grey-tinted arrow.
         */
        class PhManagementViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public PhManagementViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);

                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                // Arrow color
                Drawable mDrawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // mutate() gives this drawable its own state, so the colour filter does not tint
                // other users of the same arrow resource.
                mDrawable.mutate();
                mDrawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(mDrawable);

                ivProduct.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opens the electrolyzer alarms screen, passing the alarm array as a JSON string extra, with a
     * slide animation.
     */
    public void showAlarms(JSONArray alarms) {
        Intent viewintent = new Intent(this, ElectrolyzerAlarmsActivity.class);
        viewintent.putExtra("alarms", alarms.toString());
        startActivity(viewintent);
        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Reacts only while resumed and only to events whose product equals the inherited device
     * field. Type 1 plays the false sound, clears the busy state and rebinds. Type 6 also saves
     * the product and sends both Networking reports before playing the true sound, clearing busy
     * and rebinding. Other types are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (isResumed) {
            if (event.product != null && event.product.equals(device)) {
                switch (event.type) {
                    case 1:
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        updateUI();
                        break;
                    case 6:
                        DataManager.getInstance().saveProduct(device);
                        Networking.IJCReportModuleDatasSent(device);
                        Networking.IJCReportProgramsDatasSent(device);
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                        updateUI();
                        break;
                }
            }
        }
    }

    /**
     * Asks for a new pH setpoint in a dialog whose OK button stays disabled until the text is a
     * one-decimal value from 6.8 to 7.6. On OK the value is sent as phDeposit and, after success,
     * merged into the output's pending JSON.
     */
    @SuppressLint("InflateParams")
    void depositPopup() {
        /* BOX */
        View box = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = box.findViewById(R.id.editText);
        // Number input with a decimal separator allowed, so both "7.2" and "7,2" can be typed
        // depending on the keyboard.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueEditText.setFocusable(true);

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.setpoint);
        // The bounds are formatted in the default locale, so the hint shows "6,8" and "7,6" in
        // comma locales.
        String min = String.format(Locale.getDefault(), "%.1f", 6.8d);
        String max = String.format(Locale.getDefault(), "%.1f", 7.6d);
        valueEditText.setHint(getString(R.string.betweenXAndY, min, max));
        valueEditText.setSelection(valueEditText.length());
        ad.setView(box);
        ad.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            }
        });

        ad.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                final JSONObject pendingIpxData = new JSONObject();
                try {
                    // The comma is swapped for a dot so "7,2" parses as 7.2. The watcher enables
                    // OK only for text matching the pattern, so the text reaching this point
                    // parses.
                    pendingIpxData.put("phDeposit", Double.parseDouble(valueEditText.getText().toString().replace(",", ".")));
                } catch (JSONException e) {

                }

                showBusy(true);
                // Only phDeposit is sent. On success, if a pending JSON already exists the key is
                // added to it, so a pending phRegulation is kept. If not, the sent object becomes
                // the pending JSON.
                Networking.sendIpxData(phOutput.getmId(), pendingIpxData, new Runnable() {
                    @Override
                    public void run() {
                        if (phOutput.getPendingIpxDataJson() == null) {
                            phOutput.setPendingIpxDataJson(pendingIpxData);
                        } else {
                            try {
                                // The value is parsed again from the edit text rather than taken
                                // from pendingIpxData; both come from the same text.
                                phOutput.getPendingIpxDataJson().put("phDeposit", Double.parseDouble(valueEditText.getText().toString().replace(",", ".")));
                            } catch (JSONException e) {

                            }
                        }
                        showBusy(false);
                        DataManager.getInstance().saveProduct(poolTechdevice);
                        updateUI();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        });

        // The dialog is shown first because its buttons are only available after show(), and the
        // code below changes them.
        final AlertDialog alertDialog = ad.show();

        if (alertDialog.getWindow() != null) {
            // Keeps the soft keyboard open so the value can be typed straight away.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Enable OK only for a value between 6.8 and 7.6 with one decimal
        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                String s = valueEditText.getText().toString();

                // The pattern allows exactly one digit, a dot or comma, and one digit. "7.2" and
                // "7,6" pass, while "7", "7.25" and "07.2" fail. "6.7" passes the pattern but is
                // below the range. 7.6 is accepted because the upper check is inclusive.
                if (Pattern.matches("^[0-9][.,][0-9]$", s) && Double.parseDouble(s.replace(",", ".")) >= 6.8 && Double.parseDouble(s.replace(",", ".")) <= 7.6) {
                    okButton.setEnabled(true);
                    okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
                } else {
                    okButton.setEnabled(false);
                    okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_grey));
                }

            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The field starts empty and the watcher fires only on edits, so OK starts disabled to
        // match.
        okButton.setEnabled(false);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.item_grey));
    }

    /**
     * Lists the regulation modes the user can switch to: every mode except undefined and the
     * current effective one. The current mode is the pending value if present, otherwise the
     * confirmed value, or -1 when the confirmed JSON lacks the key. So with the current mode off
     * only "on" is offered, and with it undefined both off and on are offered.
     */
    private void modePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.mode));

        PHMode oldPhRegulation = PHMode.fromIntValue(phOutput.getIpxDataJSON() != null && phOutput.getIpxDataJSON().has("phRegulation") ? phOutput.getPendingIpxDataJson() != null && phOutput.getPendingIpxDataJson().has("phRegulation") ? phOutput.getPendingIpxDataJson().optInt("phRegulation") : phOutput.getIpxDataJSON().optInt("phRegulation") : -1);

        ArrayList<String> arrayList = new ArrayList<>();
        final ArrayList<PHMode> filterArray = new ArrayList<>();
        for (PHMode mode : PHMode.values()) {
            // filterArray keeps the modes in the same order as the labels, so the tapped position
            // indexes straight into it.
            if (mode != PHMode.undefined && mode != oldPhRegulation) {
                filterArray.add(mode);
                arrayList.add(mode.toString());
            }
        }

        builder.setItems(arrayList.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                final JSONObject pendingIpxData = new JSONObject();
                try {
                    // The enum's integer is sent, so choosing on sends phRegulation 1.
                    pendingIpxData.put("phRegulation", filterArray.get(which).intValue);
                } catch (JSONException e) {

                }

                showBusy(true);
                Networking.sendIpxData(phOutput.getmId(), pendingIpxData, new Runnable() {
                    @Override
                    public void run() {
                        if (phOutput.getPendingIpxDataJson() == null) {
                            phOutput.setPendingIpxDataJson(pendingIpxData);
                        } else {
                            try {
                                // Adds the mode to the existing pending JSON so a pending
                                // phDeposit is kept; the new value then overrides the confirmed
                                // mode in the list.
                                phOutput.getPendingIpxDataJson().put("phRegulation", filterArray.get(which).intValue);
                            } catch (JSONException e) {
                            }
                        }
                        showBusy(false);
                        DataManager.getInstance().saveProduct(poolTechdevice);
                        updateUI();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Regulation modes with the integers used for phRegulation in the output JSON. toString gives
     * a localized label for off and on, and "unknown" for undefined.
     */
    public enum PHMode {
        undefined(-1), off(0), on(1);

        int intValue;

        PHMode(int value) {
            this.intValue = value;
        }

        @Override
        public String toString() {
            switch (this) {
                case off:
                    return App.getInstance().getString(R.string.off);
                case on:
                    return App.getInstance().getString(R.string.on);
                case undefined:
                default:
                    return "unknown";
            }
        }

        /**
         * Linear search on intValue; an integer with no match, such as 5, returns undefined rather
         * than null.
         */
        public static PHMode fromIntValue(int i) {
            for (PHMode mode : PHMode.values()) {
                if (mode.intValue == i) {
                    return mode;
                }
            }
            return PHMode.undefined;
        }

    }

}
