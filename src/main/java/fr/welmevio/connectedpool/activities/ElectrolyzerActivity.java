/*
 * Shows and edits a salt chlorinator that belongs to a pool device. Six one-row card sections show
 * the ORP reading, the production mode, the setpoint, the overall state with its alarms, the boost
 * countdown and the salt level. Both serial numbers come from the saved state or from the
 * launching intent. Each row reads the output's reported JSON and, where present, its pending
 * JSON, which holds changes the app has sent but that are not yet confirmed; a pending value takes
 * precedence, and the section footer flags it. The mode, setpoint and boost dialogs each send a
 * partial JSON, merge it into the pending JSON on success, save the device and rebind every row.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElectrolyzerActivity extends WFBLActivity {
    /**
     * Device whose first output and first input feed every row; it is looked up by
     * deviceSerialNumber and passed to the refresh fetch and to saveCurrent.
     */
    private Product poolTechdevice;
    private String deviceSerialNumber;
    private String pumpDeviceSerialNumber;
    /**
     * First output of poolTechdevice; its reported and pending JSON drive the mode, setpoint,
     * state, boost and salt rows and receive every command sent from the dialogs.
     */
    private Output electrolyzerOutput;
    /**
     * First input of poolTechdevice, read only by section 0 as the ORP value.
     */
    private Input input;
    private Product pumpDevice;
    /**
     * Pool-pump program of pumpDevice; the mode, setpoint, boost and alarm rows ignore taps while
     * its state is inactive, and the state row shows turned off.
     */
    private PoolProgramming.PoolProgram pumpProgram;
    private RecyclerView recyclerView;
    private ElectrolyzerRecyclerViewAdapter recyclerViewAdapter;
    private CurvesView curvesView;
    protected SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electrolyzer_activity);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        //Restore instance state
        if (savedInstanceState != null) {
            // A recreated activity restores both serial numbers from the keys written in
            // onSaveInstanceState, so it does not depend on the intent still being present.
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            pumpDeviceSerialNumber = savedInstanceState.getString("pumpDeviceSerialNumber");
        } else {
            if (getIntent() != null) {
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
                pumpDeviceSerialNumber = getIntent().getStringExtra("pumpDeviceSerialNumber");
            }
        }

        // Both serial numbers must be non-null and non-empty; otherwise the activity closes before
        // any view or adapter is created.
        if (deviceSerialNumber == null || deviceSerialNumber.isEmpty() || pumpDeviceSerialNumber == null || pumpDeviceSerialNumber.isEmpty()) {
            finish(); //Impossible de trouver le device à charger
            return;
        }
        poolTechdevice = DataManager.getInstance().getDevice(deviceSerialNumber);
        pumpDevice = DataManager.getInstance().getDevice(pumpDeviceSerialNumber);
        // The loop does not break, so when several programs are of type poolPump the last one
        // wins; if none matches, pumpProgram keeps its null default.
        for (PoolProgramming.PoolProgram poolProgram : pumpDevice.poolProgramming.mPrograms) {
            if (poolProgram.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                pumpProgram = poolProgram;
            }
        }
        // Only index 0 of the outputs and inputs is used; onClickRefresh reads both again after
        // each fetch so the rows see the newly loaded objects.
        electrolyzerOutput = poolTechdevice.outputs.get(0);
        input = poolTechdevice.inputsData.mInputs[0];

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));
        myToolbar.setNavigationOnClickListener(view -> onBackPressed());
        mEnteteTextView.setText(R.string.saltChlorinator);

        recyclerView = findViewById(R.id.recyclerView);
        // Every section holds a reference to this activity and reads its fields each time it
        // binds, so those fields must be loaded before the first updateUI in onResume.
        recyclerViewAdapter = new ElectrolyzerRecyclerViewAdapter((ElectrolyzerActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Card view mode is set on the adapter once it is attached; each of the six sections is
        // drawn as a separate card.
        recyclerViewAdapter.setRecyclerViewSectionMode(fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        swipeLayout = findViewById(R.id.swipe_container);
        // Pull-to-refresh reuses the refresh handler with a null view, since that handler never
        // reads its argument.
        swipeLayout.setOnRefreshListener(() -> onClickRefresh(null));
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back from savedInstanceState.
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putString("pumpDeviceSerialNumber", pumpDeviceSerialNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on every resume makes the rows show data changed while another screen, such as
        // the alarm list, was in front.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // The adapter is still null when onCreate returned early for a missing serial number, so
        // the guard keeps updateUI from dereferencing it.
        if (recyclerViewAdapter != null) recyclerViewAdapter.update();
    }

    /**
     * Fetches poolTechdevice again through Networking; on success the output and input fields are
     * re-read and every row is rebound, on failure an error popup is shown, and both paths stop
     * the swipe spinner.
     */
    public void onClickRefresh(View view) {
        Networking.getModule(poolTechdevice, () -> {
            electrolyzerOutput = poolTechdevice.outputs.get(0); //On recharge le relais
            input = poolTechdevice.inputsData.mInputs[0]; //On recharge l'entrée
            swipeLayout.setRefreshing(false);
            updateUI();
        }, () -> {
            swipeLayout.setRefreshing(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        });
    }

    /**
     * Opens the alarm list screen, passing the alarm array as a JSON string extra under the key
     * alarms.
     */
    public void showAlarms(JSONArray alarms) {
        Intent newIntent = new Intent(this, ElectrolyzerAlarmsActivity.class);
        newIntent.putExtra("alarms", alarms.toString());
        startActivity(newIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Asks for a new setpoint whose meaning depends on the effective mode: a production percentage
     * in percentage mode or an ORP target in mV in auto mode. The OK button stays disabled until
     * the text watcher accepts the input.
     */
    void depositPopup() {

        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = alertLayout.findViewById(R.id.editText);
        // Number input allows digits only, with no sign or decimal point, which matches the
        // digit-only patterns checked in afterTextChanged.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueEditText.setFocusable(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.setpoint);

        if (electrolyzerOutput.getIpxDataJSON() != null && electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
            // The effective mode is the pending prodRegulation when one exists and the reported
            // one otherwise, so a mode change that has been sent but not yet confirmed already
            // decides the range; off or an unknown code leaves the hint empty.
            ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue(
                    (electrolyzerOutput.getPendingIpxDataJson() != null && electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) ? electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation") : electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));
            if (mode == ElectrolyzerMode.auto) {
                valueEditText.setHint(getString(R.string.betweenXAndY, Integer.toString(200), Integer.toString(900)));
            } else if (mode == ElectrolyzerMode.percentage) {
                valueEditText.setHint(getString(R.string.betweenXAndY, Integer.toString(0), Integer.toString(100)));
            }
        }
        // The field starts empty, so this places the cursor at position 0.
        valueEditText.setSelection(valueEditText.length());

        alert.setView(alertLayout);

        // Cancelling hides the keyboard explicitly, because the dialog window forces it to stay
        // visible.
        alert.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
        });

        alert.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            if (electrolyzerOutput.getIpxDataJSON() != null && electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
                // The mode is read again when OK is pressed rather than reused from when the
                // dialog opened, so the key written below follows the same effective mode the
                // watcher used.
                int prodRegulation = (electrolyzerOutput.getPendingIpxDataJson() != null && electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) ? electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation") : electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation");
                ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue(prodRegulation);
                JSONObject pendingIpxData = new JSONObject();
                try {
                    // Code 1 (percentage) writes prodValue and code 2 (auto) writes
                    // prodOrpDeposit, so the object sent carries exactly one setpoint key.
                    if (prodRegulation == 1) {
                        // OK is enabled only after afterTextChanged accepted the text, so this
                        // parses a string of at most nine digits inside the mode's range.
                        pendingIpxData.put("prodValue", Integer.parseInt(valueEditText.getText().toString()));
                    } else if (prodRegulation == 2) {
                        pendingIpxData.put("prodOrpDeposit", Integer.parseInt(valueEditText.getText().toString()));
                    }
                } catch (JSONException e) {
                    //Nothing
                }
                showBusy(true);
                // On success the sent object becomes the pending JSON if none exists; otherwise
                // only the setpoint key is added to the existing pending JSON, so pending mode or
                // boost changes are kept. Saving and rebinding then make the setpoint footer show
                // the waiting message.
                Networking.sendIpxData(electrolyzerOutput.getmId(), pendingIpxData, () -> {
                    if (electrolyzerOutput.getPendingIpxDataJson() == null) electrolyzerOutput.setPendingIpxDataJson(pendingIpxData);
                    else {
                        try {
                            if (mode == ElectrolyzerMode.percentage) {
                                electrolyzerOutput.getPendingIpxDataJson().put("prodValue", Integer.parseInt(valueEditText.getText().toString()));
                            } else if (mode == ElectrolyzerMode.auto) {
                                electrolyzerOutput.getPendingIpxDataJson().put("prodOrpDeposit", Integer.parseInt(valueEditText.getText().toString()));
                            }
                        } catch (JSONException e) {
                            //Nothing
                        }
                    }
                    showBusy(false);
                    DataManager.getInstance().saveCurrent(poolTechdevice);
                    updateUI();
                }, () -> {
                    showBusy(false);
                    //Erreur d'envoi des données sur le réseau
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                });
            }
        });
        // The buttons are fetched only after show, because AlertDialog creates its button views
        // when it is first shown.
        AlertDialog alertDialog = alert.show();

        // Forces the soft keyboard open so the user can type at once without tapping the field.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Every edit re-checks the text, enabling and coloring OK only for values the current mode
        // accepts.
        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                String textInput = valueEditText.getText().toString();
                if (electrolyzerOutput.getIpxDataJSON()!=null){
                    if(electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
                        ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue((electrolyzerOutput.getPendingIpxDataJson() != null && electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) ? electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation") : electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));
                        // In auto mode the pattern needs two to nine digits ending in 0, so only
                        // multiples of ten pass, and the range is 200 to 900: 450 is accepted, 455
                        // fails the pattern, 90 is below the range and 1000 is above it. Nine
                        // digits at most keeps parseInt within int range.
                        if(mode == ElectrolyzerMode.auto && Pattern.matches("^[0-9]{1,8}0$", textInput) && Integer.parseInt(textInput) >= 200 && Integer.parseInt(textInput) <= 900) {
                            okButton.setEnabled(true);
                            okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
                        } else if(mode == ElectrolyzerMode.percentage && Pattern.matches("^[0-9]{1,9}$", textInput) && Integer.parseInt(textInput) >= 0 && Integer.parseInt(textInput) <= 100){
                            okButton.setEnabled(true);
                            okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
                        } else {
                            okButton.setEnabled(false);
                            okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_grey));
                        }
                    }
                }
            }
        });

        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The field starts empty, so OK starts disabled and grey until the watcher accepts a
        // value.
        okButton.setEnabled(false);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.item_grey));
    }

    /**
     * Lets the user pick a new production mode from a list and sends it as prodRegulation.
     */
    private void modePopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);
        alert.setTitle(getString(R.string.mode));

        // The mode is -1 (undefined) when the reported JSON has no prodRegulation; otherwise a
        // pending value takes precedence over the reported one.
        ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue((electrolyzerOutput.getIpxDataJSON() != null && electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) ? (electrolyzerOutput.getPendingIpxDataJson() != null && electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) ? electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation") : electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation") : -1);
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<ElectrolyzerMode> filterArray = new ArrayList<>();

        // The current mode and undefined are left out, and filterArray is filled in the same order
        // as strings, so a tapped list index maps straight to its mode.
        for (ElectrolyzerMode operatingMode : ElectrolyzerMode.values()) {
            if (operatingMode != ElectrolyzerMode.undefined && operatingMode != mode) {
                strings.add(operatingMode.toString());
                filterArray.add(operatingMode);
            }
        }
        // For example, with the current mode percentage the list is off, auto, and tapping index 1
        // sends prodRegulation 2.
        alert.setItems(strings.toArray(new String[0]), (dialogInterface, i) -> {
            JSONObject pendingIpxData = new JSONObject();
            try {
                pendingIpxData.put("prodRegulation", filterArray.get(i).intValue);
            } catch (JSONException e) {
                //Nothing
            }

            showBusy(true);
            // On success the choice is stored in the pending JSON, creating it or only updating
            // its prodRegulation key, which makes the mode row and footer show the pending mode.
            Networking.sendIpxData(electrolyzerOutput.getmId(), pendingIpxData, () -> {
                if (electrolyzerOutput.getPendingIpxDataJson() == null)
                    electrolyzerOutput.setPendingIpxDataJson(pendingIpxData);
                else {
                    try {
                        electrolyzerOutput.getPendingIpxDataJson().put("prodRegulation", filterArray.get(i).intValue);
                    } catch (JSONException e) {
                        //Nothing
                    }
                }
                showBusy(false);
                DataManager.getInstance().saveCurrent(poolTechdevice);
                updateUI();
            }, () -> {
                showBusy(false);
                //Erreur d'envoi des données sur le réseau
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            });
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Lets the user start a 12 or 24 hour boost or cancel the current one, and sends the choice as
     * boostCommand.
     */
    private void boostPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);
        alert.setTitle(getString(R.string.boost));
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<BoostCommand> filterArray = new ArrayList<>();

        // Every command except undefined is listed, in declaration order, and filterArray keeps
        // the same order so a list index maps to its command.
        for (BoostCommand command : BoostCommand.values()) {
            if (command != BoostCommand.undefined) {
                strings.add(command.toString());
                filterArray.add(command);
            }
        }
        alert.setItems(strings.toArray(new String[0]), (dialogInterface, i) -> {
            JSONObject pendingIpxData = new JSONObject();
            try {
                pendingIpxData.put("boostCommand", filterArray.get(i).intValue);
            } catch (JSONException e) {
                //Nothing
            }

            showBusy(true);
            // On success boostCommand is added to the pending JSON, so the boost row shows the
            // command label and the waiting footer until the pending JSON is cleared elsewhere.
            Networking.sendIpxData(electrolyzerOutput.getmId(), pendingIpxData, () -> {
                if (electrolyzerOutput.getPendingIpxDataJson() == null)
                    electrolyzerOutput.setPendingIpxDataJson(pendingIpxData);
                else {
                    try {
                        electrolyzerOutput.getPendingIpxDataJson().put("boostCommand", filterArray.get(i).intValue);
                    } catch (JSONException e) {
                        //Nothing
                    }
                }
                showBusy(false);
                DataManager.getInstance().saveCurrent(poolTechdevice);
                updateUI();
            }, () -> {
                showBusy(false);
                //Erreur d'envoi des données sur le réseau
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            });
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * One single-item section of the list; index, from 0 to 5, selects which value the row shows,
     * which dialog a tap opens and whether the footer flags a pending change.
     */
    static class ElectrolyzerSection extends Section {
        ElectrolyzerActivity activity;
        String title;
        int index;

        public ElectrolyzerSection(ElectrolyzerActivity activity, String title, int index) {
            // Uses the shared header, footer and list item layouts; the header TextView and footer
            // TextView are looked up as tvTitle.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setAllCaps(true);

            // Only section 0 keeps its header enabled in the adapter, and it shows the time of the
            // device's last IPX communication, or a notice if there never was one.
            if (index == 0) {
                if (activity.poolTechdevice.ipxData.getLastIPXCommunication() != null) {
                    headerViewHolder.tvTitle.setText(App.getInstance().getResources().getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(activity.poolTechdevice.ipxData.getLastIPXCommunication()))));
                } else {
                    headerViewHolder.tvTitle.setText(R.string.yourDeviceNeverCommunicatedWithItsRelay);
                }
            } else {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new ElectrolyzerViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ElectrolyzerViewHolder viewHolder = (ElectrolyzerViewHolder) holder;
            // The holder constructor hides the status text, so each bind shows it again before
            // filling it.
            viewHolder.tvStatus.setVisibility(View.VISIBLE);

            switch (index) {
                case 0: {
                    viewHolder.tvTitle.setText(R.string.orp);
                    viewHolder.ivAlert.setVisibility(View.GONE);
                    // A raw value equal to Integer.MAX_VALUE is treated as no reading yet and
                    // shows the waiting text instead of a number.
                    if (activity.input.getCurrentRawValue() != Integer.MAX_VALUE) {
                        double orp = activity.input.getCalculatedCurrentValue();
                        // The value is rounded to a whole number in the default locale, for
                        // example 652.6 becomes 653 mV.
                        String text = String.format(Locale.getDefault(), "%.0f", orp) + " mV";
                        viewHolder.tvStatus.setText(text);
                    } else {
                        viewHolder.tvStatus.setText(R.string.waitingForData);
                    }
                }
                break;
                case 1: {
                    viewHolder.tvTitle.setText(R.string.mode);
                    // Without a reported prodRegulation the row shows the waiting text; otherwise
                    // it shows the effective mode's label, pending first.
                    if (activity.electrolyzerOutput.getIpxDataJSON() != null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
                        ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue((activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation") : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));
                        viewHolder.tvStatus.setText(mode.toString());
                    } else {
                        viewHolder.tvStatus.setText(R.string.waitingForData);
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The mode dialog opens only when the reported JSON has prodRegulation
                            // and boostEnabled, the pump program is not inactive and no boost is
                            // running; boostEnabled is read from the reported JSON only.
                            if (activity.electrolyzerOutput.getIpxDataJSON() != null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation") && activity.electrolyzerOutput.getIpxDataJSON().has("boostEnabled") && activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive && !activity.electrolyzerOutput.getIpxDataJSON().optBoolean("boostEnabled")) {
                                activity.modePopup();
                            }
                        }
                    });
                }
                break;
                case 2: {
                    viewHolder.tvTitle.setText(R.string.setpoint);
                    if (activity.electrolyzerOutput.getIpxDataJSON() != null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
                        ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue((activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation") : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));
                        if (mode == ElectrolyzerMode.percentage) {
                            // In percentage mode a pending prodValue takes precedence over the
                            // reported one, and 0 is shown as off rather than as 0 %.
                            int percentage = (activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodValue")) ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodValue") : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodValue");
                            if (percentage == 0) viewHolder.tvStatus.setText(R.string.off);
                            else {
                                String text = String.format(Locale.getDefault(), "%d", percentage) + " %";
                                viewHolder.tvStatus.setText(text);
                            }
                        } else if (mode == ElectrolyzerMode.auto) {
                            // In auto mode the ORP target is shown in mV, a pending prodOrpDeposit
                            // first; optInt yields 0 when the key is missing from both.
                            int orpDeposit = (activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodOrpDeposit")) ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodOrpDeposit") : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodOrpDeposit");
                            String text = String.format(Locale.getDefault(), "%d", orpDeposit) + " mV";
                            viewHolder.tvStatus.setText(text);
                        } else {
                            // Off and unknown mode codes both show off.
                            viewHolder.tvStatus.setText(R.string.off);
                        }

                    } else {
                        viewHolder.tvStatus.setText(R.string.waitingForData);
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the mode row, this check does not look at boostEnabled; boost
                            // is tested below together with the mode.
                            if (activity.electrolyzerOutput.getIpxDataJSON() != null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation") && activity.electrolyzerOutput.getIpxDataJSON().has("boostEnabled") && activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                boolean isBoost = activity.electrolyzerOutput.getIpxDataJSON().optBoolean("boostEnabled");
                                ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue((activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation") : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));
                                // A setpoint can be edited only in percentage or auto mode and
                                // only while no boost is running, since the off mode has no
                                // setpoint.
                                if (mode != ElectrolyzerMode.off && mode != ElectrolyzerMode.undefined && !isBoost) {
                                    activity.depositPopup();
                                }
                            }
                        }
                    });
                }
                    break;
                case 3: {
                    viewHolder.tvTitle.setText(R.string.state);
                    viewHolder.ivAlert.setVisibility(View.GONE);
                    // The checks run in order: an inactive pump program shows turned off, then
                    // winter mode, then alarms, and only then OK.
                    if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        viewHolder.tvStatus.setText(R.string.turnedOff);
                    } else {
                        if (activity.electrolyzerOutput.getIpxDataJSON() != null) {
                            if (activity.electrolyzerOutput.getIpxDataJSON().optBoolean("isWintered")) {
                                viewHolder.tvStatus.setText(R.string.wintered);
                            } else {
                                // optJSONArray returns null when stateAlarms is missing or is not
                                // an array, which falls through to OK.
                                JSONArray alarms = activity.electrolyzerOutput.getIpxDataJSON().optJSONArray("stateAlarms");
                                if (alarms != null && alarms.length() > 0) {
                                    // The alert image holds the grey arrow set in the holder, so
                                    // it appears only when there are alarms to open.
                                    viewHolder.ivAlert.setVisibility(View.VISIBLE);
                                    viewHolder.tvStatus.setText(R.string.alarm);
                                } else {
                                    viewHolder.tvStatus.setText(R.string.ok);
                                }
                            }
                        } else {
                            viewHolder.tvStatus.setText(R.string.waitingForData);
                        }
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (activity.electrolyzerOutput.getIpxDataJSON() != null && activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    // getJSONArray throws when stateAlarms is missing, and the
                                    // catch below turns that case into a tap that does nothing.
                                    JSONArray alarms = activity.electrolyzerOutput.getIpxDataJSON().getJSONArray("stateAlarms");
                                    // Winter mode is checked again, so a wintered row opens
                                    // nothing even when alarms are present, matching the wintered
                                    // text shown above.
                                    if (alarms.length() > 0 && activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive && !activity.electrolyzerOutput.getIpxDataJSON().optBoolean("isWintered")) {
                                        activity.showAlarms(alarms);
                                    }
                                }
                            } catch (JSONException e) {
                                //Nothing
                            }
                        }
                    });
                }
                break;
                case 4: {
                    viewHolder.tvTitle.setText(R.string.boost);
                    // A pending boost command takes precedence over the reported countdown and
                    // shows the command label until the pending JSON loses the key.
                    if (activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("boostCommand")) {
                        BoostCommand command = BoostCommand.fromIntValue(activity.electrolyzerOutput.getPendingIpxDataJson().optInt("boostCommand"));
                        viewHolder.tvStatus.setText(command.toString());
                    } else {
                        // The countdown is shown only when both boostTimeLeft and boostEnabled are
                        // reported; otherwise the waiting text appears.
                        if (activity.electrolyzerOutput.getIpxDataJSON() != null && activity.electrolyzerOutput.getIpxDataJSON().has("boostTimeLeft") && activity.electrolyzerOutput.getIpxDataJSON().has("boostEnabled")) {
                            int minutes = activity.electrolyzerOutput.getIpxDataJSON().optInt("boostTimeLeft");
                            boolean isBoost = activity.electrolyzerOutput.getIpxDataJSON().optBoolean("boostEnabled");
                            // Minutes left are shown as hours and minutes, for example 135 becomes
                            // 02:15; zero minutes or a disabled boost shows off.
                            if (minutes > 0 && isBoost) {
                                int hours = minutes / 60;
                                minutes %= 60;
                                viewHolder.tvStatus.setText(String.format("%02d:%02d", hours, minutes));
                            } else {
                                viewHolder.tvStatus.setText(R.string.off);
                            }
                        } else {
                            viewHolder.tvStatus.setText(R.string.waitingForData);
                        }
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This check does not require boost to be off, so a running boost can
                            // still be cancelled from this row.
                            if (activity.electrolyzerOutput.getIpxDataJSON() != null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation") && activity.electrolyzerOutput.getIpxDataJSON().has("boostEnabled") && activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue((activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation") : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));
                                // The boost dialog opens only in percentage or auto mode and
                                // outside winter mode.
                                if (mode != ElectrolyzerMode.off && mode != ElectrolyzerMode.undefined && !activity.electrolyzerOutput.getIpxDataJSON().optBoolean("isWintered")) {
                                    activity.boostPopup();
                                }
                            }
                        }
                    });
                }
                break;
                case 5: {
                    viewHolder.tvTitle.setText(R.string.salt);
                    viewHolder.ivAlert.setVisibility(View.GONE);
                    // The salt level is shown with one decimal in grams per liter, for example 4
                    // becomes 4.0 g/L in a locale that uses a dot.
                    if (activity.electrolyzerOutput.getIpxDataJSON() != null && activity.electrolyzerOutput.getIpxDataJSON().has("saltValue")) {
                        double saltValue = activity.electrolyzerOutput.getIpxDataJSON().optDouble("saltValue");
                        String text = String.format(Locale.getDefault(), "%.1f", saltValue) + " g/L";
                        viewHolder.tvStatus.setText(text);
                    } else {
                        viewHolder.tvStatus.setText(R.string.waitingForData);
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("click section 4");
                        }
                    });
                }
                break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The footer is hidden first on every bind so it disappears once the pending key is
            // gone; only sections 1, 2 and 4 can show it again.
            footerViewHolder.tvTitle.setVisibility(View.GONE);

            switch (index) {
                case 1: {
                    // The mode footer appears while a prodRegulation change is pending.
                    if (activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) {
                        footerViewHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case 2: {
                    // The setpoint footer appears while either setpoint key is pending, whichever
                    // mode wrote it.
                    if (activity.electrolyzerOutput.getPendingIpxDataJson() != null && (activity.electrolyzerOutput.getPendingIpxDataJson().has("prodValue") || activity.electrolyzerOutput.getPendingIpxDataJson().has("prodOrpDeposit"))) {
                        footerViewHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case 4: {
                    // The boost footer appears while a boostCommand is pending.
                    if (activity.electrolyzerOutput.getPendingIpxDataJson() != null && activity.electrolyzerOutput.getPendingIpxDataJson().has("boostCommand")) {
                        footerViewHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int index) {
            // Every item in a section uses the same view type.
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            // Each section holds exactly one item, so the adapter's six sections form six rows.
            return 1;
        }

        /**
         * Holds the header title view that onBindHeaderViewHolder fills or hides.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Holds the footer title view that carries the waiting for synchronization message.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Holds the shared list item views; the switch and product image stay hidden, and the
         * alert image is reused as an arrow for the state row.
         */
        class ElectrolyzerViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ElectrolyzerViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // The status text stays hidden until onBindItemViewHolder shows it.
                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                // mutate gives this holder its own drawable state, so the grey color filter does
                // not change other users of the same arrow drawable.
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);

                ivProduct.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the six sections keyed 0 to 5, in the order the rows appear.
     */
    private class ElectrolyzerRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        private ElectrolyzerActivity activity;

        public ElectrolyzerRecyclerViewAdapter(ElectrolyzerActivity activity) {
            this.activity = activity;
            addSection(String.valueOf(0), new ElectrolyzerSection(activity, "", 0));
            addSection(String.valueOf(1), new ElectrolyzerSection(activity, "", 1));
            addSection(String.valueOf(2), new ElectrolyzerSection(activity, "", 2));
            addSection(String.valueOf(3), new ElectrolyzerSection(activity, "", 3));
            addSection(String.valueOf(4), new ElectrolyzerSection(activity, "", 4));
            addSection(String.valueOf(5), new ElectrolyzerSection(activity, "", 5));
            // Only section 0 keeps a header; sections 1 to 5 have theirs turned off.
            getSection(String.valueOf(1)).setHasHeader(false);
            getSection(String.valueOf(2)).setHasHeader(false);
            getSection(String.valueOf(3)).setHasHeader(false);
            getSection(String.valueOf(4)).setHasHeader(false);
            getSection(String.valueOf(5)).setHasHeader(false);
        }

        public void update() {
            // notifyDataSetChanged rebinds every header, row and footer, which is how new reported
            // or pending values reach the screen.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps prodRegulation codes to modes: -1 undefined, 0 off, 1 percentage, 2 auto; the codes are
     * sent in the mode dialog and compared when reading the JSON.
     */
    public enum ElectrolyzerMode {
        undefined(-1),
        off(0),
        percentage(1),
        auto(2);

        /**
         * Code stored in and read from the prodRegulation key.
         */
        int intValue;

        ElectrolyzerMode(int intValue) {
            this.intValue = intValue;
        }

        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case off:
                    return App.getInstance().getString(R.string.off);
                case percentage:
                    return App.getInstance().getString(R.string.compactPercentage);
                case auto:
                    return App.getInstance().getString(R.string.autoOrp);
                default:
                    return "unknown";
            }
        }

        /**
         * A linear scan over all modes; any code without a match, such as 7, yields undefined,
         * which the dialogs and click handlers treat as not editable.
         */
        public static ElectrolyzerMode fromIntValue(int intValue) {
            for (ElectrolyzerMode mode : ElectrolyzerMode.values()) {
                if (mode.intValue == intValue) {
                    return mode;
                }
            }
            return undefined;
        }
    }

    /**
     * Maps boostCommand codes to commands: 0 cancels the current boost, 12 and 24 request a boost
     * of that many hours, and -1 marks an unknown code.
     */
    public enum BoostCommand {
        undefined(-1),
        cancelCurrentBoost(0),
        boost12H(12),
        boost24H(24);

        int intValue;

        BoostCommand(int intValue) {
            this.intValue = intValue;
        }

        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case cancelCurrentBoost:
                    return App.getInstance().getString(R.string.Arret);
                case boost12H:
                    return App.getInstance().getString(R.string.boost) + " 12" + App.getInstance().getString(R.string.compactHour);
                case boost24H:
                    return App.getInstance().getString(R.string.boost) + " 24" + App.getInstance().getString(R.string.compactHour);
                default:
                    return "unknown";
            }
        }

        /**
         * A code without a match, such as 6, yields undefined, whose label is unknown.
         */
        public static BoostCommand fromIntValue(int intValue) {
            for (BoostCommand command : BoostCommand.values()) {
                if (command.intValue == intValue) {
                    return command;
                }
            }
            return undefined;
        }
    }
}
