/*
 * Edits the settings of one input slot of a product, chosen by serial number and input index. The
 * activity clones the product's cached state into localDeviceCacheCopy in onCreate and again in
 * every onResume. The list rows read and edit only that copy. Confirming a change, by tapping the
 * done label or removing the sensor, sends the copy through Networking.updateIJCModule. On success
 * the edited input and the update timestamp are copied back into the shared cache and a setup
 * write is started on the product. Product events from the event bus then refresh the screen, save
 * and report, reset sensor data, or close the activity.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class InputSetupActivity extends WFBLActivity {

    private TextView                        mOptionTextView;
    private RecyclerView                    recyclerView;
    private CurvesView                      cv;

    /**
     * Presets whose sensor types are supported by this product type at inputIndex; rebuilt on
     * every updateUI.
     */
    private ArrayList<JSONObject>           filteredSensorsConfigurationPresets;
    private Product                         device;
    private String                          deviceSerialNumber;
    /**
     * Working clone of the cached product; edits stay here until onValidate succeeds, and each
     * onResume replaces it with a fresh clone.
     */
    private Product                         localDeviceCacheCopy;
    /**
     * Position in inputsData.mInputs of the input being edited; 0 when neither the saved state nor
     * the intent supplies one.
     */
    private int                             inputIndex;

    private InputSetupRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Sends the whole clone to the server, but on success copies back only the timestamp and the
     * input at inputIndex. Other fields changed in the clone do not reach the cache. The busy
     * indicator stays on after success and is cleared only by a type 1 product event; on failure
     * it is cleared here and an error popup is shown.
     */
    private void onValidate() {

        showBusy(true);

        Networking.updateIJCModule(localDeviceCacheCopy, new Runnable() {
            @Override
            public void run() {

                // Gives the cached product the same updated-at value as the copy that was just
                // sent.
                DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localDeviceCacheCopy.generalData.getUpdatedAt());

                // Copies the edited input field by field into the cache's existing Input object at
                // the same index, so the cached object itself is kept rather than replaced.
                localDeviceCacheCopy.inputsData.mInputs[inputIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex]);
                // Writes are started only after the cache holds the new values, so events arriving
                // afterwards see the updated input.
                device.setupWrite();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_setup_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        cv = findViewById(R.id.blueCurves);
        cv.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state wins over the intent, so a recreated activity reopens the same input even if
        // the intent extras differ.
        if(savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            inputIndex = savedInstanceState.getInt("inputIndex", 0);
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            inputIndex = getIntent().getIntExtra("inputIndex", 0);
        }

        // A null or empty serial number falls back to the device field inherited from the base
        // activity.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        else
            device = super.device;

        // Every step below dereferences device (the clone, the adapter constructor), so without
        // one the screen closes at once.
        if (device == null) {
            finish();
            return;
        }

        // Needed before the adapter is built, because row binding reads this copy.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter constructor reads device and inputIndex, so it must be created only after
        // both are set above.
        recyclerViewAdapter = new InputSetupRecyclerViewAdapter((InputSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValidate();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore branch in onCreate; the keys must match exactly.
        outState.putInt("inputIndex", inputIndex);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-cloning here discards any edit that was not validated, for example after returning
        // from the action screen.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Supported sensor types depend on both the product type (taken from the copy) and the
        // slot index.
        filteredSensorsConfigurationPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByTypes(Input.SensorType.getSupportedSensorTypes(localDeviceCacheCopy.manufacturerData.getType(), inputIndex));

        // updateUI can run while the adapter is still null, before onCreate has created it.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    private void onClickType(View view) {

    }

    private void onClickName(View view) {

        // Builds a one-field dialog prefilled with the copy's current name. The new name is stored
        // in the copy only, and only when the field is non-empty.
        View vv = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText) vv.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.changeName);
        builder.setMessage(R.string.pleaseEnterANewName);
        nomEditText.setText(localDeviceCacheCopy.inputsData.mInputs[inputIndex].getName());
        // Places the cursor after the existing name so the user can type straight on.
        nomEditText.setSelection(nomEditText.length());
        builder.setView(vv);
        // The 31-character limit value is set before the name filter is attached to the field.
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);

            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                String result = nomEditText.getText().toString();
                // An empty entry keeps the previous name instead of clearing it.
                if (result.length() > 0)
                    localDeviceCacheCopy.inputsData.mInputs[inputIndex].setName(result);

                // Rebinds the rows so the Name row shows the value now held in the copy.
                updateUI();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        // The dialog buttons exist only once the dialog is shown, so their colours are set after
        // this call.
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Confirmation wipes the input in the copy with resetAll and sends it at once through
     * onValidate. Cancel leaves everything unchanged.
     */
    public void onRemoveClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.removeThisSensor));
        builder.setMessage(getString(R.string.removeThisSensorDescription));
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {

            // On supprime
            public void onClick(DialogInterface arg0, int arg1) {
                localDeviceCacheCopy.inputsData.mInputs[inputIndex].resetAll();
                onValidate();
                }
            });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            // On ne fait rien
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Ignores events while the activity is not resumed, events with no product, and events for
        // other products.
        if (!isResumed || event.product == null || !event.product.equals(device))
            return;

        switch (event.type) {
            // Type 1 ends the busy state started by onValidate and refreshes the rows from the
            // updated cache.
            case 1:
                showBusy(false);
                updateUI();
                break;
            // Type 6 saves the product and reports module and program data as sent. A reset input
            // then triggers a sensor data reset and keeps the screen open; any other input closes
            // it.
            case 6:
                DataManager.getInstance().saveProduct(device);
                Networking.IJCReportModuleDatasSent(device);
                Networking.IJCReportProgramsDatasSent(device);
                if (device.inputsData.mInputs[inputIndex].isReset())
                    device.resetSensorData(inputIndex);
                else
                    finish();
                break;
            // Type 13 sends the sensor reset for this input with no callbacks, saves the product
            // and closes. Event types not listed here are ignored.
            case 13:
                Networking.resetSensorData(device.inputsData.mInputs[inputIndex], null, null);
                DataManager.getInstance().saveProduct(device);
                finish();
                break;
        }
    }

    /**
     * Opens the action editor for this input, always at action index 0.
     */
    private void onActionClicked() {
        Intent intent = new Intent(mThisActivity, InputOutputsActionActivity.class);
        intent.putExtra("inputIndex", inputIndex);
        intent.putExtra("actionIndex", 0);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
    }

    /**
     * Sections are looked up by the string keys Information, Actions and Delete, so the keys used
     * in update must match the ones added here.
     */
    private class InputSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        private InputSetupActivity activity;

        public InputSetupRecyclerViewAdapter(InputSetupActivity activity) {
            super();

            this.activity = activity;

            // The type-change warning appears only when more than one sensor type fits this slot.
            // With two supported types the footer is the warning; with one it is empty, and the
            // section then hides the footer text.
            String footer = Input.SensorType.getSupportedSensorTypes(device.manufacturerData.getType(), inputIndex).size() > 1 ? getString(R.string.inputTypeChangeWarning) : "";

            addSection("Information", new InputsSetupSection(activity, getString(R.string.information), footer, 0));

            // The Actions section exists only for LR pool extenders. update checks the same
            // condition before looking it up, because otherwise getSection would not find it.
            if (device.isLRPoolExtender()) {
                String emptyFooter = "";
                addSection("Actions", new CenteredSection(activity, emptyFooter, 1));
            }

            String emptyFooter = "";
            addSection("Delete", new CenteredSection(activity, emptyFooter, 0));
            // Delete starts hidden; update shows it once the cached input is configured.
            getSection("Delete").setVisible(false);
        }

        /**
         * Reads the shared cache, not the copy, so visibility changes only after a validated
         * write. A configured input hides the warning footer and shows Actions and Delete; a reset
         * input shows the warning and hides both.
         */
        public void update() {

            if (activity.device != null && !DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].isReset()) {
                getSection("Information").setHasFooter(false);

                if (device.isLRPoolExtender())
                    getSection("Actions").setVisible(true);

                getSection("Delete").setVisible(true);
            } else {
                getSection("Information").setHasFooter(true);

                if (device.isLRPoolExtender())
                    getSection("Actions").setVisible(false);

                getSection("Delete").setVisible(false);
            }
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the Type and Name rows, read from the activity's copy. Rows are bound only when index
     * is 0.
     */
    static class InputsSetupSection extends Section {
        InputSetupActivity activity;
        String title;
        String footer;
        int index;

        public InputsSetupSection(InputSetupActivity activity, String title, String footer, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.footer = footer;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Zero rows until the activity has a device, then exactly two: position 0 is Type and
            // position 1 is Name.
            int count = 0;
            if (activity.device != null)
                count = 2;
            return count;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View rootView) {
            return new HeaderViewHolder(rootView);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsSetupViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            InputsSetupViewHolder inputsSetupViewHolder = (InputsSetupViewHolder) holder;

            // Reads from the copy, so a name entered but not yet validated is shown here.
            Input input = activity.localDeviceCacheCopy.inputsData.mInputs[activity.inputIndex];

            if (index == 0) {
                switch (position) {
                    case 0:
                        inputsSetupViewHolder.tvTitle.setText(activity.getString(R.string.type));
                        // Shows the equipment type label when it is defined, and otherwise the
                        // sensor type's toString.
                        inputsSetupViewHolder.tvInfo.setText(input.metadata.equipmentType != InputMetaData.EquipmentType.undefined ? activity.getString(input.metadata.equipmentType.getLabel()) : input.getType().toString());
                        inputsSetupViewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onClickType(inputsSetupViewHolder.tvInfo);
                            }
                        });
                        break;
                    case 1:
                        inputsSetupViewHolder.tvTitle.setText(activity.getString(R.string.name));
                        inputsSetupViewHolder.tvInfo.setText(input.getName());
                        inputsSetupViewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onClickName(view);
                            }
                        });
                        break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // Set before the visibility check, so a reused holder never keeps an earlier footer
            // text.
            footerViewHolder.tvTitle.setText(footer);
            // An empty footer, which is the case for a single supported type, hides the text view
            // completely.
            if (footer.isEmpty())
                footerViewHolder.tvTitle.setVisibility(View.GONE);
            else
                footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
        }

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

        class InputsSetupViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public InputsSetupViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                // The click target is the row's root view, so a tap anywhere on the row opens its
                // editor.
                container = view.getRootView();
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A section with a single centered row and no footer layout. Index 0 binds the red remove row
     * and index 1 binds the Action row. The title passed in from the adapter is an empty string,
     * so the header text is blank.
     */
    static class CenteredSection extends Section {

        InputSetupActivity activity;
        String title;
        int index;

        public CenteredSection(InputSetupActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Exactly one row, whatever the index; positions other than 0 are never bound.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View rootView) {
            return new HeaderViewHolder(rootView);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            CenteredViewHolder header = (CenteredViewHolder) holder;

            switch (index) {
                case 0:
                    if (position == 0) {
                        header.ivProduct.setVisibility(View.GONE);
                        header.tvTitle.setText(activity.getString(R.string.removeThisSensor));
                        header.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onRemoveClick(view);
                            }
                        });
                        // Red text marks removal as destructive, matching the red confirm button
                        // in onRemoveClick.
                        header.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                        header.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                case 1:
                    if (position == 0) {
                        header.ivProduct.setVisibility(View.GONE);
                        header.tvTitle.setText(activity.getString(R.string.action));
                        header.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onActionClicked();
                            }
                        });
                        // The action row uses the primary colour to set it apart from the red
                        // remove row.
                        header.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        header.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
            }
        }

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

        class CenteredViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public CenteredViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                // The alert icon is hidden for every centered row; the product image is hidden
                // during binding.
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
