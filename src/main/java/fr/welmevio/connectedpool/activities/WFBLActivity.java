/*
 * Gives device screens a shared base: a busy popup that, for a device reached over Bluetooth, arms
 * a two-step answer watchdog on the main looper, a status runnable that asks an online device for
 * its state each time it is posted, and event handlers that redraw on platform updates, prompt for
 * a Bluetooth key, and stop waiting when Bluetooth goes off. showBusy(true) arms the watchdog,
 * while showBusy(false), onPause and the Bluetooth-off event disarm it, and the watchdog checks
 * isResumed, so a late timeout shows no popup on a paused screen. The value entry popups share one
 * dialog builder that checks the text on each change. The end-of-flow helpers save or report the
 * device before closing the screen, and onPause ends the Bluetooth connection unless
 * doNotDisconnect is set.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.GCMEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Base of the screens that talk to a device: busy state with a Bluetooth answer watchdog, status
 * polling, device update and Bluetooth key popups, value entry popups, and the end of the pool
 * setup and back-into-operation flows.
 */
public abstract class WFBLActivity extends BaseActivity {

    /**
     * Each watchdog step waits this long, so a user who picks "continue" waits another 40 s for
     * the same answer.
     */
    private static final long BLE_TIMEOUT_DELAY = 40000;
    /**
     * How long, in milliseconds, the progress popup from showUpdatingPopupAndHideItAfter3s stays
     * before it is hidden.
     */
    private static final long UPDATING_POPUP_DURATION = 3000;

    public TextView mEnteteTextView;

    /**
     * Built by initRunnableStatusDetect from onCreate; onPause removes any pending post, so a
     * status read is never asked for while paused.
     */
    public Handler mStatusDetectHandler;
    public Runnable mStatusDetectRunnable;

    public boolean hasBeenRead = false;
    public boolean isFirstStatus = true;
    public boolean statusHasBeenDone = false;
    /** The lost-connection message is shown once per screen. */
    public boolean mWarningTold = false;
    /** Keeps the Bluetooth connection open when leaving this screen. */
    public boolean doNotDisconnect = false;

    /**
     * Holds the last timeout popup so onPause can dismiss it; the key and value popups are not
     * stored here.
     */
    public AlertDialog mContinueCancelAlertDialog;

    /** Length limit applied by mNameInputFilter. */
    public int mMaxLenghtInputFilter = 31;
    /** Device names: printable characters only, at most mMaxLenghtInputFilter of them. */
    public InputFilter mNameInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Control characters such as newline or tab are dropped from the inserted text before
            // the length is checked.
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!Character.isISOControl(c)) kept.append(c);
            }
            // Room is the limit minus what dest keeps after the replaced span is removed: with the
            // limit at 31, 30 characters in dest and nothing replaced, room is 1, so pasting "ab"
            // keeps only "a".
            int room = mMaxLenghtInputFilter - (dest.length() - (dend - dstart));
            // Returning an empty string rejects the whole insertion when the field is already
            // full.
            if (room <= 0) return "";
            if (kept.length() > room) kept.setLength(room);
            // Returning null lets the framework use the source as typed, spans included; this
            // happens only when nothing was stripped or cut.
            if (kept.length() == end - start) return null;
            return kept.toString();
        }
    };

    // Bluetooth answer watchdog: 0 idle, 1 first wait, 2 wait after "continue".
    private final Handler mBleTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Nonzero means a wait is armed; both the runnable and the Bluetooth-off handler read it.
     */
    private int mBleTimeoutStep = 0;
    private final Runnable mBleTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The step is copied and reset before the isResumed check, so the watchdog is idle
            // again even when no popup is shown.
            int step = mBleTimeoutStep;
            mBleTimeoutStep = 0;
            if (!isResumed) return;
            if (step == 1) showMsgBleTimeout1();
            else if (step == 2) showMsgBleTimeout2();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the status handler here is what lets onPause call removeCallbacks on it without
        // a null handler.
        initRunnableStatusDetect();
    }

    @Override
    protected void onPause() {
        // The status posts and the watchdog are cancelled first, so neither can fire once the
        // connection below is closed.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        stopBleTimeout();
        // A timeout popup is not left up over a screen that is no longer in front.
        if (mContinueCancelAlertDialog != null && mContinueCancelAlertDialog.isShowing()) {
            mContinueCancelAlertDialog.dismiss();
        }
        // Screens set doNotDisconnect to keep the link open while another screen takes over.
        if (!doNotDisconnect) {
            BleManager.getInstance().endConnection();
        }
        super.onPause();
    }

    /**
     * Redraws the screen from its data. Screens override it.
     */
    protected void updateUI() {
    }

    /**
     * Compares the edited copy of the device with the device. Screens that edit one override it.
     */
    protected void checkDifferences() {
    }

    /**
     * Sets the texts of a step-by-step screen. Screens with steps override it.
     */
    protected void initGUID() {
    }

    /**
     * First read of a screen that can resume unsent edits. Screens that offer it override it.
     */
    protected void initialChoice(boolean offerChoice) {
    }

    /**
     * Sends the edited copy of the device to the device.
     */
    public void onClickTransmit(View view) {
        // Nothing happens without a device and its edited copy; busy state is shown before the
        // write, so a Bluetooth write already has its watchdog armed.
        if (device != null && DataManager.getInstance().getDeviceCache(device) != null) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
        }
    }

    public void enableView(View view, boolean enabled) {
        // A null view is ignored; a disabled view is also drawn at half opacity.
        if (view == null) return;
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * The progress popup. While busy with a device reached over Bluetooth, an answer is awaited for
     * BLE_TIMEOUT_DELAY before the user is asked whether to keep waiting.
     */
    protected void showBusy(boolean busy) {
        if (busy) {
            App.getInstance().getInfoManager().showProgress(this, getString(R.string.ui_pleaseWait));
            // Only a device reached over Bluetooth gets the watchdog; other devices just show the
            // progress popup.
            if (device != null && device.communicationData.isByBluetooth()) {
                startBleTimeout(1);
            }
        } else {
            // Ending busy state before 40 s cancels the pending question, so an answer that
            // arrives in time shows no timeout popup.
            stopBleTimeout();
            App.getInstance().getInfoManager().hide();
        }
    }

    private void startBleTimeout(int step) {
        // Any earlier countdown is removed, so only one is pending and re-arming restarts the full
        // delay.
        mBleTimeoutHandler.removeCallbacks(mBleTimeoutRunnable);
        mBleTimeoutStep = step;
        mBleTimeoutHandler.postDelayed(mBleTimeoutRunnable, BLE_TIMEOUT_DELAY);
    }

    private void stopBleTimeout() {
        mBleTimeoutStep = 0;
        mBleTimeoutHandler.removeCallbacks(mBleTimeoutRunnable);
    }

    /**
     * First time the device did not answer: stop or keep waiting.
     */
    protected void showMsgBleTimeout1() {
        // The progress popup is hidden so the question is not drawn under it.
        App.getInstance().getInfoManager().hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(getString(R.string.noConnectionEstablished) + "\n" + getString(R.string.keepPhoneCloseToModule));
        // Cancel ends the connection and the busy state; continue shows progress again and arms
        // step 2.
        builder.setNegativeButton(R.string.annuler, (dialog, which) -> bleTimeoutStop());
        builder.setPositiveButton(R.string.word_continue, (dialog, which) -> bleTimeoutContinue());
        // Not cancelable: dismissing it by back would leave the watchdog idle with progress
        // already hidden.
        builder.setCancelable(false);

        mContinueCancelAlertDialog = builder.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * The device still did not answer after the user chose to wait.
     */
    protected void showMsgBleTimeout2() {
        App.getInstance().getInfoManager().hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(R.string.noConnectionEstablished);
        // After the second wait there is no further choice; OK ends the connection and the busy
        // state.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> bleTimeoutStop());
        builder.setCancelable(false);

        mContinueCancelAlertDialog = builder.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    public void bleTimeoutContinue() {
        // Nothing is sent again; the screen only waits once more for the answer it already asked
        // for.
        App.getInstance().getInfoManager().showProgress(this, getString(R.string.ui_pleaseWait));
        startBleTimeout(2);
    }

    public void bleTimeoutStop() {
        // showBusy(false) then disarms the watchdog and hides the progress popup.
        BleManager.getInstance().endConnection();
        showBusy(false);
    }

    /**
     * Polling of the device status: each run asks the device for its state once; screens post it
     * again when they want the next one.
     */
    public void initRunnableStatusDetect() {
        // The old runnable's pending run is removed before both are replaced; otherwise it would
        // still fire on the old handler.
        if (mStatusDetectHandler != null && mStatusDetectRunnable != null) {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        }
        mStatusDetectHandler = new Handler(Looper.getMainLooper());
        mStatusDetectRunnable = new Runnable() {
            @Override
            public void run() {
                // Conditions are checked when the post runs, since the screen or device may have
                // changed since it was posted.
                if (isResumed && device != null && device.communicationData.isOnline()) {
                    device.readState(null);
                }
            }
        };
    }

    /**
     * The device's data changed on the platform. Screens showing it override this to redraw.
     */
    protected void handleDeviceUpdate(Product product) {
        // The base redraws only for this screen's device and only while resumed.
        if (isResumed && device != null && device.equals(product)) {
            updateUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGCMEvent(GCMEvent event) {
        // Only "updateModule" messages with a platform id are handled; an id DataManager does not
        // know is ignored.
        if ("updateModule".equals(event.action) && event.idIJC != null) {
            Product product = DataManager.getInstance().getDeviceWithPlatformId(event.idIJC);
            if (product != null) {
                handleDeviceUpdate(product);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events about any other product, or arriving while paused, are ignored.
        if (!isResumed || event.product == null || !event.product.equals(device)) {
            return;
        }
        // 15: the device asks for its Bluetooth key. A key of 0 (or out of range) means no key.
        if (event.type == 15 && event.body != null) {
            int key = event.body.getInt("key");
            // A negative key or one above 9999999 is treated as 0, e.g. -5 clears the key and the
            // exchange goes on without a prompt.
            if (key < 0 || key > 9999999) key = 0;
            if (key == 0) {
                device.generalData.setBluetoothKey(0);
                // With no key, the requester is told at once that the key is handled, so the
                // exchange continues.
                if (device.getRequester() != null) device.getRequester().bluetoothKeyHasBeenHandled();
            } else {
                askForKey(key, device);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // 3: Bluetooth turned off, no answer can come any more.
        if (event.type == 3 && mBleTimeoutStep != 0) {
            // Busy state is ended only while resumed; when paused, onPause has already cleared the
            // popups.
            stopBleTimeout();
            if (isResumed) showBusy(false);
        }
    }

    /**
     * The device reported a Bluetooth key: the exchange goes on only once the user has typed it.
     */
    public void askForKey(final int key, final Product product) {
        // The wait now depends on the user rather than the device, so the watchdog is stopped
        // while the key is typed.
        stopBleTimeout();
        App.getInstance().getInfoManager().hide();

        View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(this), false);
        final EditText editText = dialogView.findViewById(R.id.editText);
        // Number input with the password variation hides the typed digits.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ui_bluetoothKeyTitle);
        builder.setMessage(getString(R.string.ui_bluetoothKeyMessage, product.generalData.getName()));
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            BleManager.getInstance().endConnection();
            showBusy(false);
        });
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Empty or non-numeric input stays -1, which never equals a key passed from
            // onProductEvent, since those run from 1 to 9999999.
            int typedKey = -1;
            try {
                typedKey = Integer.parseInt(editText.getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
            if (typedKey == key) {
                // The key goes on the product and on its edited copy alike, and the product is
                // saved only when DataManager already holds it.
                product.generalData.setBluetoothKey(key);
                Product cache = DataManager.getInstance().getDeviceCache(product);
                if (cache != null) cache.generalData.setBluetoothKey(key);
                if (DataManager.getInstance().getDevice(product) != null) DataManager.getInstance().saveProduct(product);
                if (product.getRequester() != null) product.getRequester().bluetoothKeyHasBeenHandled();
            } else {
                // A wrong key is not asked for again: the connection ends and an error popup is
                // shown.
                BleManager.getInstance().endConnection();
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.ui_wrongBluetoothKey));
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    //region Firmware update popups

    public void showControllerUpdateRequiredPopup(Product product) {
        // Without an onLater action, "Later" just closes the popup.
        showControllerUpdateRequiredPopup(product, null);
    }

    /**
     * Offers the firmware update of the product. "Later" goes on with onLater (if any).
     */
    public void showControllerUpdateRequiredPopup(final Product product, final Runnable onLater) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.softwareUpdate);
        // The installed and available versions from BLDFU.donneVersions are added below the
        // message.
        builder.setMessage(getString(R.string.ui_updateAvailableForX, Product.getDisplayName(product.manufacturerData.getType()))
                + "\n" + BLDFU.donneVersions(this, product.manufacturerData.getType(), getPackageName()));
        builder.setCancelable(false);
        // Update hands the product to launchBleDfuActivity.
        builder.setPositiveButton(R.string.ui_update, (dialog, which) -> launchBleDfuActivity(product));
        builder.setNegativeButton(R.string.ui_later, (dialog, which) -> {
            if (onLater != null) onLater.run();
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    public void showControllerAlreadyUpToDatePopup(Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.softwareUpdate);
        builder.setMessage(getString(R.string.ui_xIsUpToDate, Product.getDisplayName(product.manufacturerData.getType()), product.manufacturerData.getVSoftString()));
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Tells that the installation is being updated and cannot be changed for now.
     */
    public void showUpdatingPopupAndHideItAfter3s() {
        App.getInstance().getInfoManager().showProgress(this, getString(R.string.ui_updateInProgress));
        // The hide is posted on a fresh main-looper handler, so it is not removed by onPause.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getInstance().getInfoManager().hide();
            }
        }, UPDATING_POPUP_DURATION);
    }

    //endregion

    //region Value entry

    public void enterFloatValue(double minValue, double maxValue, SetFloatValueInterface listener, Double currentValue) {
        // The setpoint string is the default title.
        enterFloatValue(minValue, maxValue, listener, currentValue, getString(R.string.setpoint));
    }

    /**
     * Asks for a decimal value between minValue and maxValue (both allowed); OK stays disabled
     * until the value is valid.
     */
    public void enterFloatValue(final double minValue, final double maxValue, final SetFloatValueInterface listener, Double currentValue, String title) {
        // The hint shows the range with trailing zeros dropped, e.g. 7.20 to 7.60 reads "7.2" and
        // "7.6".
        final EditText editText = showValueDialog(title, String.format(getString(R.string.betweenXAndY), formatDecimal(minValue), formatDecimal(maxValue)),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                currentValue != null ? formatDecimal(currentValue) : "",
                new ValueChecker() {
                    @Override
                    public boolean accept(String text) {
                        Double value = parseDecimal(text);
                        // Both bounds are allowed, and a comma also works: with a maximum of 7.6,
                        // "7,6" is accepted.
                        return value != null && value >= minValue && value <= maxValue;
                    }

                    @Override
                    public void deliver(String text) {
                        // deliver runs only after accept returned true, so parseDecimal here is
                        // not null; the value is narrowed to float.
                        listener.setFloatValue(parseDecimal(text).floatValue());
                    }
                });
        // The cursor goes after the prefilled text so typing continues it.
        editText.setSelection(editText.length());
    }

    /**
     * Asks for a whole number between minValue and maxValue (both allowed).
     */
    public void enterIntegerValue(final int minValue, final int maxValue, final SetIntegerValueInterface listener, int currentValue, String title) {
        // The signed flag lets negative values be typed for ranges below zero.
        final EditText editText = showValueDialog(title, String.format(getString(R.string.betweenXAndY), String.valueOf(minValue), String.valueOf(maxValue)),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
                String.valueOf(currentValue),
                new ValueChecker() {
                    @Override
                    public boolean accept(String text) {
                        try {
                            // Surrounding spaces are trimmed, so " 12 " is accepted; anything else
                            // that does not parse disables OK.
                            int value = Integer.parseInt(text.trim());
                            return value >= minValue && value <= maxValue;
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }

                    @Override
                    public void deliver(String text) {
                        listener.setIntegerValue(Integer.parseInt(text.trim()));
                    }
                });
        editText.setSelection(editText.length());
    }

    /**
     * accept gates both the OK button's state and the click itself; deliver gets the same text and
     * may assume it was accepted.
     */
    private interface ValueChecker {
        boolean accept(String text);

        void deliver(String text);
    }

    private EditText showValueDialog(String title, String hint, int inputType, String initialText, final ValueChecker checker) {
        View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(this), false);
        final EditText editText = dialogView.findViewById(R.id.editText);
        editText.setInputType(inputType);
        editText.setHint(hint);
        editText.setText(initialText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String text = editText.getText().toString();
            // Text is checked again on click; invalid text closes the dialog without calling the
            // listener.
            if (checker.accept(text)) checker.deliver(text);
        });
        // Dialog buttons exist only once the dialog is shown, so their colours and enablement are
        // set after show.
        final AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));

        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The prefilled text sets the first state, e.g. an empty field when no current value is
        // given leaves OK disabled.
        refreshOkButton(okButton, checker.accept(initialText));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is re-evaluated after each edit.
                refreshOkButton(okButton, checker.accept(s.toString()));
            }
        });
        return editText;
    }

    private void refreshOkButton(Button okButton, boolean valid) {
        okButton.setEnabled(valid);
        // A disabled OK is also drawn grey.
        okButton.setTextColor(ContextCompat.getColor(this, valid ? R.color.primary_dark : R.color.item_grey));
    }

    private static String formatDecimal(double value) {
        // Locale.US keeps '.' as the decimal mark whatever the phone's language; values round to
        // two places, so 7.456 gives "7.46".
        String text = String.format(Locale.US, "%.2f", value);
        // 7.20 -> 7.2, 5.00 -> 5
        text = text.replaceAll("0+$", "");
        // Trailing zeros are only cut after the point, since %.2f always writes two decimals: 10
        // gives "10.00", then "10.", then "10".
        if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
        return text;
    }

    private static Double parseDecimal(String text) {
        try {
            // Empty or non-numeric text gives null, which the float checker treats as invalid.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    //endregion

    //region End of flows

    /**
     * End of a pool module setup that needs no further step. During an installation the setup
     * goes back to the installation hub with the device; otherwise the module's new configuration
     * is reported to the platform and the screen closes.
     */
    protected void handlePoolSetupCompletion() {
        // With no device there is nothing to save or report, so the screen just closes.
        if (device == null) {
            finish();
            return;
        }
        // Saved before branching so both the installation path and the platform path keep the new
        // configuration.
        DataManager.getInstance().saveProduct(device);

        if (getIntent().getBooleanExtra("fromInstallation", false)) {
            Intent intent = new Intent(this, StartSetupActivity.class);
            // New task with clear task removes the screens of this setup, so back does not return
            // into it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("fromInstallation", true);
            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            // The feature steps received are passed on unchanged to the installation hub.
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
            return;
        }

        // With an empty platform id nothing is reported and the screen closes.
        if (!device.manufacturerData.getIdIJC().isEmpty()) {
            final Product product = device;
            showBusy(true);
            // On success the module data are reported and the screen closes; on failure an error
            // is shown and the screen stays open.
            Networking.updateIJCModule(product, new Runnable() {
                @Override
                public void run() {
                    Networking.IJCReportModuleDatasSent(product);
                    showBusy(false);
                    finish();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            });
        } else {
            finish();
        }
    }

    /**
     * End of the back-into-operation flow of a pool sensor: the platform is told the sensor is no
     * longer wintered, the pool status is refreshed, and the screen closes once the user has seen
     * the confirmation.
     */
    protected void handlePoolSensorBackIntoOperation() {
        if (device == null) {
            finish();
            return;
        }
        final Product product = device;
        // One done action serves both the success and the failure of the status refresh, so a
        // failed refresh still confirms.
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity,
                        getString(R.string.yourXIsBackIntoOperation, Product.getDisplayName(product.manufacturerData.getType())),
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
            }
        };

        showBusy(true);
        // The wintering state is set to false on the platform before anything else.
        Networking.setModuleWinteringState(product, false, new Runnable() {
            @Override
            public void run() {
                if (connectedPool != null) {
                    // Status refresh errors are not shown; both outcomes run done.
                    Networking.getConnectedPoolStatus(connectedPool, done, done);
                } else {
                    // Without a connected pool, the confirmation is shown at once.
                    done.run();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // When the platform cannot be reached, the screen stays open with an error.
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    //endregion
}
