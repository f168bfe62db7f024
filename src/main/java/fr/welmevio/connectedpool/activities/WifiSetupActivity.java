/*
 * Shows the Wi-Fi networks a product reported and sends the chosen network, with an optional
 * password, to that product, or sends an empty hotspot when the "Bluetooth only" row is picked.
 * onResume asks the device for its hotspot list until an answer has been read. onProductEvent
 * receives the device's replies and drives the rest: it ends the setup at once, or polls the Wi-Fi
 * status each second until it reports success or an error. handlePassword and verifyPassword check
 * the typed key against WEP or WPA rules before it can be sent. endSetup either continues the
 * installation flow in StartSetupActivity or just closes the screen.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.SSIDAdapter;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.DeviceVersion;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Defiler BLE / Wifi list
 * <p/>
 */
public class WifiSetupActivity extends WFBLActivity {
    public static final int WIFISETUP = 0x00000123;
    SSIDAdapter adapter;

    // options
    protected TextView mOptionTextView;

    /**
     * Serial number of the target product; when null or empty, onCreate falls back to the device
     * inherited from the parent activity.
     */
    private String deviceSerialNumber;
    ListView mHotspotsListView;

    NoHotspotAdapter noHotspotAdapter;
    ListView noHotspotListView;
    /**
     * Set once a configuration write is acknowledged (event 6). Event 4 then counts as a Wi-Fi
     * status reply instead of a hotspot list. It is cleared again on any connection error.
     */
    private boolean configurationWritten;

    /**
     * Hotspot and password of the last configuration sent, kept by whichever of the three send
     * paths ran last.
     */
    private Hotspot hotspot;
    private String password;
    /**
     * Password as it will be sent, set by verifyPassword. For a WEP ASCII key this is the hex
     * form, not the typed text.
     */
    private String mValidPassword;

    /**
     * Chosen in handlePassword before the dialog opens, so that verifyPassword applies WEP rules
     * rather than WPA rules.
     */
    private boolean mPwdIsForWep;
    /**
     * True inside the installation flow. It shows the "ignore" option and makes endSetup go on to
     * StartSetupActivity instead of just closing.
     */
    private boolean fromInstallation = false;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private Product deviceCache;
    private Product device;


    /*-------------------------------- LIFECYCLE ---------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup);

        // Add back button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        configurationWritten = false;

        // A saved state takes precedence over the launch intent. This keeps the values written by
        // onSaveInstanceState after a rotation.
        if (savedInstanceState /*Bundle*/ != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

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
        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.SelectWiFi);

        // The device is resolved before any view uses it. If none is found the activity finishes,
        // and the return keeps the code below from using a null device.
        if (deviceSerialNumber == null || deviceSerialNumber.isEmpty()) {
            device = super.device;
        } else {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        if (device == null) {
            finish();
            return;
        }

        deviceCache = DataManager.getInstance().getDeviceCache(device);
        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endSetup();
            }
        });
        mOptionTextView.setText(getString(R.string.ignore));
        // The "ignore" shortcut is offered only during installation. It skips the network choice
        // through endSetup.
        mOptionTextView.setVisibility(fromInstallation ? View.VISIBLE : View.GONE);

        // wifi list
        mHotspotsListView = (NonScrollableListView) findViewById(R.id.hotspotsList);
        // The adapter and the click handler read the same listeHotSpots list, so a row index is
        // also a list index. updateUI only needs notifyDataSetChanged when the list changes.
        adapter = new SSIDAdapter(this, R.layout.ssid_listitem, device.installationData.listeHotSpots);
        mHotspotsListView.setAdapter(adapter);
        mHotspotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, final int which, long id) {
                String securite = device.installationData.listeHotSpots.get(which).mSecurite;
                // An open network is recognised by a security string containing "SANS" or "NONE".
                // It is configured at once with an empty password, with no prompt.
                if ((securite != null && securite.contains("SANS")) || (securite != null && securite.contains("NONE"))) {
                    hotspot = device.installationData.listeHotSpots.get(which);
                    password = "";
                    showBusy(true);
                    device.wifiConfig(device.generalData.getName(), hotspot, password);
                } else {
                    // event password
                    handlePassword(which);
                }
            }
        });

        // Bluetooth
        noHotspotListView = (NonScrollableListView) findViewById(R.id.noHotspotList);
        // This single-row list starts hidden, and nothing in this class makes it visible.
        noHotspotListView.setVisibility(View.GONE);
        noHotspotAdapter = new NoHotspotAdapter(this, R.layout.centered_custom_listitem);
        noHotspotListView.setAdapter(noHotspotAdapter);
        noHotspotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int which, long id) {
                // Picking the row sends a freshly built Hotspot with an empty password, in place
                // of a scanned network.
                hotspot = new Hotspot();
                password = "";
                showBusy(true);
                device.wifiConfig(device.generalData.getName(), hotspot, password);
            }
        });
    }

    /**
     * SaveState before device rotation
     *
     * @param outState Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that onCreate reads back from the restored bundle.
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUI();

        // Requests the hotspot list only until a list event has set hasBeenRead. Returning to this
        // screen then does not rescan, but it still refreshes the view.
        if (!hasBeenRead) {
            showBusy(true);
            device.getHotspots();
        }

        ensureBleIsAvailable();
    }

    private void endSetup() {
        // Inside the installation flow, StartSetupActivity starts on a cleared task with the same
        // three extras, so the flow keeps its context. A back press then cannot return here.
        // Outside that flow the screen simply closes.
        if (fromInstallation) {
            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", deviceSerialNumber);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        } else {
            finish();
        }
    }

    /*-------------------------------- GESTION DES ÉVÉNEMENTS --------------------------------------*/

    private void handlePassword(final int position) {
        String securite = device.installationData.listeHotSpots.get(position).mSecurite;
        String SSID = device.installationData.listeHotSpots.get(position).mSSID;
        // Only a security string equal to "WEP", ignoring case, gets WEP rules. Null and every
        // other value fall back to the WPA rules in verifyPassword.
        mPwdIsForWep = securite != null && securite.equalsIgnoreCase("WEP");

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.pwd_dlg, new LinearLayout(mThisActivity), false);

        final TextView pwdTextView = (TextView) promptsView.findViewById(R.id.pwdTextView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.pwdEditText);
        pwdTextView.setText(SSID);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(R.string.password);
        alertDialogBuilder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                hotspot = device.installationData.listeHotSpots.get(position);
                // Sends mValidPassword, not the raw text. This works because the validate button
                // can only be enabled after verifyPassword has accepted the current input and
                // stored its converted form.
                password = mValidPassword;
                showBusy(true);
                device.wifiConfig(device.generalData.getName(), hotspot, password);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // nothing to do
            }
        });

        final AlertDialog dialog = alertDialogBuilder.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // disable ok button
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        userInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Re-runs the full check on every edit. A later invalid edit disables the button
                // again and resets mValidPassword.
                if (verifyPassword(userInput.getText().toString())) {
                    b.setEnabled(true);
                } else {
                    b.setEnabled(false);
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Returns whether the key is valid and stores its converted form in mValidPassword, which
     * stays "" on rejection. WEP accepts 5 or 13 printable characters, sent as hex, or 10 or 26
     * hex digits, sent upper-cased. Any other key needs 8 to 63 printable characters, sent
     * unchanged. Length is counted in chars, so a 12-char WEP key is refused.
     */
    private boolean verifyPassword(String userInput) { // userInput
        mValidPassword = "";
        if (mPwdIsForWep) {
            if ((userInput.length() == 5) || (userInput.length() == 13)) // ASCII
            {
                byte[] tmp = userInput.getBytes();
                for (int i = 0; i < tmp.length; i++) {
                    // Java bytes are signed, so a non-ASCII character encodes to negative bytes
                    // and fails the < 0x20 test. Only codes 0x20 to 0x7F pass.
                    if (tmp[i] < 0x20 || tmp[i] > 0x7F) {
                        return false;
                    }
                }
                // ASCII WEP keys are sent as hex. For example, "abcde" becomes "6162636465", the
                // same length as a 10-digit hex key.
                mValidPassword = toHexa(tmp);
                return true;
            } else if ((userInput.length() == 10) || (userInput.length() == 26)) // HEXA
            {
                byte[] tmp = userInput.toUpperCase().getBytes();
                for (int i = 0; i < tmp.length; i++) {
                    // After upper-casing, only '0' to '9' (0x30 to 0x39) and 'A' to 'F' (0x41 to
                    // 0x46) pass. For example, "1a2b3c4d5e" is accepted and sent as "1A2B3C4D5E".
                    if (tmp[i] < 0x30 || tmp[i] > 0x46 || (tmp[i] > 0x39 && tmp[i] < 0x41)) {
                        return false;
                    }
                }
                mValidPassword = userInput.toUpperCase();
                return true;
            } else
                return false;
        } else        // WPA or WPA2
        {
            if ((7 < userInput.length()) && (userInput.length() < 64)) {
                byte[] tmp = userInput.getBytes();
                for (int i = 0; i < tmp.length; i++) {
                    if (tmp[i] < 0x20 || tmp[i] > 0x7F) {
                        return false;
                    }
                }
                mValidPassword = userInput;
                return true;
            } else
                return false;
        }
    }

    private String toHexa(byte[] bytes) {
        final StringBuilder result = new StringBuilder(2 * bytes.length);

        for (byte aByte : bytes) {
            // Two upper-case hex digits per byte. For example, 'A' (0x41) gives "41", so the
            // result is twice the input length.
            result.append(String.format("%02X", aByte));
        }
        return result.toString();
    }

    /*-------------------------------- GESTION DES ÉVÉNEMENTS --------------------------------------*/

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Ignores events while the screen is not in front, and events from any other product.
        if (!isResumed)
            return;

        if (event.product == null || !event.product.equals(device))
            return;

        switch (event.type) {
            // Event 1 plays the sound with false, closes the BLE connection and clears the busy
            // state. It also asks for Bluetooth activation when Bluetooth LE is not started.
            case 1: {
                SoundPlayer.getInstance().playSound(false);
                BleManager.getInstance().endConnection();
                showBusy(false);

                // Pop BT activation
                if (!App.getInstance().isBluetoothLEStarted()) {
                    askBTActivation();
                }
                break;
            }

            case 6: {
                configurationWritten = true;

                // BLE ou BLE version >= 6.1.45
                if (device.isWifiConfigurable() && (device.manufacturerData.getType() == 162 || (new DeviceVersion(device.manufacturerData.getVSoftString())).compareTo(new DeviceVersion("6.1.45")) >= 0)) {
                    // Read remote status
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            device.readWifiStatus();
                        }
                    }, 1000);

                } else {// BT => Ecrire un message
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.networkSetupComplete));

                    // Finish setup after 1"
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            endSetup();
                        }
                    }, 1000);
                }
                break;
            }

            case 4: {
                if (configurationWritten && device.isWifiConfigurable()) {
                    // The result of a status read: success ends the setup one second later, a
                    // connection attempt in progress schedules another read one second later, and
                    // anything else is an error. Each read answers with event 4 again, so this
                    // loop lasts until the status leaves connectionAttempt.
                    if (device.communicationData.getWifiStatus() == CommunicationData.WifiState.connectionSuccessful) {
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.networkSetupComplete));

                        // Finish setup after 1"
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                endSetup();
                            }
                        }, 1000);

                    } else if (device.communicationData.getWifiStatus() == CommunicationData.WifiState.connectionAttempt) {
                        // attendre 1s de plus
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                device.readWifiStatus();
                            }
                        }, 1000);

                    } else {
                        // erreur
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        // Clearing the flag makes the next event 4 count as a hotspot list again,
                        // and lets the user pick another network.
                        configurationWritten = false;

                        if (device.communicationData.getWifiStatus() == CommunicationData.WifiState.invalidPassphrase) {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.invalidPassword));
                        } else {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    }
                } else {
                    // Without a pending configuration, event 4 is the answer to getHotspots.
                    // Marking it read stops onResume from asking again, and updateUI shows the
                    // refreshed list.
                    hasBeenRead = true;
                    showBusy(false);
                    updateUI();
                }
                break;
            }
        }
    }

    /**
     * Adapter for the one "Bluetooth only" row. getCount returns 1 no matter what the empty
     * backing list holds, so getView builds that row without reading any items.
     */
    protected class NoHotspotAdapter extends ArrayAdapter<String> {

        private Context mContext;

        protected NoHotspotAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        public View getView(final int position, View row, ViewGroup parent) {
            final Holder holder;

            // A new row hides the image and info views and keeps a Holder in its tag. A recycled
            // row reuses that Holder and skips the inflation.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.centered_custom_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.ivProduct.setVisibility(View.GONE);
                holder.ivAlert.setVisibility(View.GONE);
                row.findViewById(R.id.infoTextView).setVisibility(View.GONE);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            if (position == 0) {
                holder.tvTitle.setText(R.string.bluetoothOnly);
                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.redcolor));
            }

            return row;
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Redraws the hotspot list from device.installationData.listeHotSpots after the parent has
        // refreshed its own views.
        adapter.notifyDataSetChanged();
    }
}
