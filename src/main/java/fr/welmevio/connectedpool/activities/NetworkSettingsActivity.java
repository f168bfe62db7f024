/*
 * Reads a relay's wired network settings over Bluetooth, lets the user edit them in a cached copy
 * of the device, and writes that copy back. onResume starts the read once. A product event of type
 * 4 copies the device's settings into deviceCache and sets hasBeenRead, which shows the send
 * button and lets both list sections show rows. Address rows open a dialog that stores the trimmed
 * text in the cache, and the switches turn automatic IP or DNS on or off, which changes how many
 * rows a section shows. onClickTransmit checks the fixed addresses before writing, and a type 6
 * event shows a success popup and ends the step a second later.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Patterns;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Wired network settings of a relay that has no Wi-Fi setup: automatic or fixed IP address, subnet
 * mask, router and DNS servers. They are read from the relay over Bluetooth, edited in the device
 * cache and written back; the write also gives the relay the cloud address.
 */
public class NetworkSettingsActivity extends WFBLActivity {

    private CurvesView curvesView;
    private TextView mOptionTextView;
    private FloatingActionButton mSendButton;
    private RecyclerView recyclerView;
    private NetworkSettingsRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Set when the screen is opened from the installation flow: it shows the skip option and makes
     * endSetup return to StartSetupActivity instead of just closing.
     */
    private boolean fromInstallation = false;
    /**
     * Not read here; kept across recreation and handed on to StartSetupActivity so the
     * installation flow keeps its list of steps.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * The editable copy of the device. Every switch and dialog writes here, the read result is
     * copied in here, and this whole object is what gets written to the relay.
     */
    private Product deviceCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_settings);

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

        // Saved state wins over the intent, so a recreated screen keeps the flags it was first
        // opened with.
        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        // The device is the one named by deviceSerialNumber, else the one already selected.
        if (device == null) {
            finish();
            return;
        }

        deviceCache = DataManager.getInstance().getDeviceCache(device);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.networkSettings));

        // During installation the settings can be skipped, which ends this setup step.
        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(getString(R.string.ignore));
        mOptionTextView.setVisibility(fromInstallation ? View.VISIBLE : View.GONE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endSetup();
            }
        });

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTransmit(v);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter's sections read hasBeenRead and deviceCache from the activity, so they get
        // the activity itself.
        recyclerViewAdapter = new NetworkSettingsRecyclerViewAdapter((NetworkSettingsActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before the read finishes, so the send button stays hidden and both sections report
        // no rows until the settings arrive.
        updateUI();

        // The settings are read once; later resumes keep the edits in the cache.
        if (!hasBeenRead) {
            showBusy(true);
            device.readNetworkConfiguration();
        }

        ensureBleIsAvailable();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // The null checks cover calls made before onCreate has created the adapter and the button.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
        }
        if (mSendButton != null) {
            // Nothing can be written before the relay's own settings were read.
            mSendButton.setVisibility(hasBeenRead ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Outside installation this only closes the screen. During installation it starts
     * StartSetupActivity in a new task that replaces the current one, so Back cannot return here,
     * and passes the serial number and step list so that screen can carry on.
     */
    private void endSetup() {
        if (fromInstallation) {
            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Fixed addresses must be valid IPv4 addresses; the second DNS server may stay empty.
     */
    private boolean checkAddresses() {
        CommunicationData settings = deviceCache.communicationData;
        if (!settings.isIpAutomatic()) {
            if (!isIpAddress(settings.getIPAddress()) || !isIpAddress(settings.getSubnetMask()) || !isIpAddress(settings.getRouterIpAddress()))
                return false;
        }
        if (!settings.isDNSAutomatic()) {
            if (!isIpAddress(settings.getDnsServer1()))
                return false;
            if (settings.getDnsServer2() != null && !settings.getDnsServer2().isEmpty() && !isIpAddress(settings.getDnsServer2()))
                return false;
        }
        return true;
    }

    /**
     * A null address counts as invalid, so a fixed field that was never filled in stops the send.
     */
    private static boolean isIpAddress(String address) {
        return address != null && Patterns.IP_ADDRESS.matcher(address).matches();
    }

    @Override
    public void onClickTransmit(View view) {
        // On invalid input nothing is sent and the busy state is not shown; the popup is the only
        // effect.
        if (!checkAddresses()) {
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.invalidIpAddress));
            return;
        }
        // The busy state stays on until a product event for this device comes back.
        showBusy(true);
        device.writeNetworkConfiguration(deviceCache);
    }

    /**
     * Edits one address of the cached settings. field: 0 IP address, 1 subnet mask, 2 router,
     * 3 first DNS server, 4 second DNS server.
     */
    private void onClickAddress(final int field, String title) {
        // The dialog changes this cached object directly, and only when Validate is pressed;
        // Cancel leaves the cache as it was.
        final CommunicationData settings = deviceCache.communicationData;
        View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);
        // Dots and digits need plain text input; no suggestions means the keyboard does not offer
        // words inside an address.
        valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String value = getAddress(settings, field);
        // A field that was never set opens as an empty box, and the cursor goes to the end of the
        // text.
        valueEditText.setText(value != null ? value : "");
        valueEditText.setSelection(valueEditText.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The keyboard is forced visible below, so both buttons hide it again.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                // The text is stored without any check, even when empty; checkAddresses judges it
                // only when the user sends.
                setAddress(settings, field, valueEditText.getText().toString().trim());
                updateUI();
            }
        });

        // The dialog's buttons exist only once it is shown, so they are coloured after show().
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Any field number other than 0 to 3 falls through to the second DNS server; setAddress maps
     * the numbers the same way.
     */
    private static String getAddress(CommunicationData settings, int field) {
        switch (field) {
            case 0: return settings.getIPAddress();
            case 1: return settings.getSubnetMask();
            case 2: return settings.getRouterIpAddress();
            case 3: return settings.getDnsServer1();
            default: return settings.getDnsServer2();
        }
    }

    private static void setAddress(CommunicationData settings, int field, String value) {
        switch (field) {
            case 0: settings.setIPAddress(value); break;
            case 1: settings.setSubnetMask(value); break;
            case 2: settings.setRouterIpAddress(value); break;
            case 3: settings.setDnsServer1(value); break;
            default: settings.setDnsServer2(value); break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);

        // Events that arrive while the screen is not resumed are dropped here, after the base
        // class has handled them.
        if (!isResumed)
            return;

        // Events about other products are ignored.
        if (event.product == null || !event.product.equals(device))
            return;

        switch (event.type) {
            // Plays the failure sound, ends the Bluetooth connection and clears the busy state; if
            // Bluetooth LE is not started, the user is asked to turn it on.
            case 1: {
                SoundPlayer.getInstance().playSound(false);
                BleManager.getInstance().endConnection();
                showBusy(false);

                if (!App.getInstance().isBluetoothLEStarted()) {
                    askBTActivation();
                }
                break;
            }

            case 4: {
                // The settings just read become the ones edited here.
                hasBeenRead = true;
                // The device's values overwrite any edits already in the cache, so a read always
                // starts the edit from the relay's own state.
                device.communicationData.copyNetworkConfigurationTo(deviceCache.communicationData);
                showBusy(false);
                updateUI();
                break;
            }

            // Plays the success sound and shows the completion popup; the busy state is not
            // cleared here, because endSetup closes the screen.
            case 6: {
                SoundPlayer.getInstance().playSound(true);
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.networkSetupComplete));

                // endSetup runs 1000 ms later, after the popup has been shown.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        endSetup();
                    }
                }, 1000);
                break;
            }
        }
    }

    /**
     * Two sections: index 0 holds the IP address rows and index 1 the DNS rows.
     */
    private class NetworkSettingsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public NetworkSettingsRecyclerViewAdapter(NetworkSettingsActivity activity) {
            addSection(String.valueOf(0), new NetworkSettingsSection(activity, getString(R.string.ipAddress), 0));
            addSection(String.valueOf(1), new NetworkSettingsSection(activity, getString(R.string.dnsServers), 1));
        }
    }

    /**
     * index 0: automatic IP switch, then IP address, subnet mask and router when fixed. index 1:
     * automatic DNS switch, then both servers when fixed.
     */
    static class NetworkSettingsSection extends Section {

        /**
         * The section needs the activity to reach hasBeenRead, deviceCache and onClickAddress.
         */
        NetworkSettingsActivity activity;
        String title;
        int index;

        public NetworkSettingsSection(NetworkSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // No rows at all until the read has finished. After that, for example, a fixed IP
            // gives 4 rows (switch plus three addresses) and a fixed DNS gives 3 (switch plus two
            // servers); an automatic section gives just the switch.
            if (!activity.hasBeenRead)
                return 0;
            CommunicationData settings = activity.deviceCache.communicationData;
            if (index == 0)
                return settings.isIpAutomatic() ? 1 : 4;
            else
                return settings.isDNSAutomatic() ? 1 : 3;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new SettingViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the same item layout; the switch row and the address rows differ only
            // in which views are shown.
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SettingViewHolder itemHolder = (SettingViewHolder) holder;
            final CommunicationData settings = activity.deviceCache.communicationData;

            // The listener goes before the state is set, so recycled holders do not fire it.
            itemHolder.onOffSwitch.setOnCheckedChangeListener(null);
            // Clearing the row click too stops a recycled address row from keeping its old dialog
            // when it is reused as a switch row.
            itemHolder.container.setOnClickListener(null);

            if (position == 0) {
                itemHolder.tvTitle.setText(index == 0 ? R.string.automaticIpAddress : R.string.automaticDns);
                itemHolder.tvStatus.setVisibility(View.GONE);
                itemHolder.ivAlert.setVisibility(View.GONE);
                itemHolder.onOffSwitch.setVisibility(View.VISIBLE);
                // Set while no listener is attached, so binding the row does not write to the
                // cache.
                itemHolder.onOffSwitch.setChecked(index == 0 ? settings.isIpAutomatic() : settings.isDNSAutomatic());
                itemHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (index == 0)
                            settings.setIpAutomatic(isChecked);
                        else
                            settings.setDNSAutomatic(isChecked);
                        // Turning a switch changes the section's row count, so the whole list is
                        // refreshed through updateUI.
                        activity.updateUI();
                    }
                });
                return;
            }

            // Address rows: fields 0 to 2 in the IP section, 3 and 4 in the DNS section.
            final int field = (index == 0) ? position - 1 : position + 2;
            final String rowTitle;
            // For example, position 3 of section 0 gives field 2, the router, and position 2 of
            // section 1 gives field 4, the second DNS server.
            switch (field) {
                case 0: rowTitle = activity.getString(R.string.ipAddress); break;
                case 1: rowTitle = activity.getString(R.string.subnetMask); break;
                case 2: rowTitle = activity.getString(R.string.router); break;
                case 3: rowTitle = activity.getString(R.string.dnsServer1); break;
                default: rowTitle = activity.getString(R.string.dnsServer2); break;
            }
            itemHolder.tvTitle.setText(rowTitle);
            itemHolder.tvStatus.setText(getAddress(settings, field));
            itemHolder.tvStatus.setVisibility(View.VISIBLE);
            // The arrow marks the address rows as tappable; the switch row hides it.
            itemHolder.ivAlert.setVisibility(View.VISIBLE);
            itemHolder.onOffSwitch.setVisibility(View.GONE);
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row title also becomes the dialog title.
                    activity.onClickAddress(field, rowTitle);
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

        class SettingViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public SettingViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // mutate() gives this holder its own drawable, so the grey tint does not change
                // the arrow wherever else it is used.
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                // This layout's product image is not used on this screen.
                ivProduct.setVisibility(View.GONE);
            }
        }
    }
}
