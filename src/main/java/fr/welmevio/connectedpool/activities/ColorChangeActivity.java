/*
 * Sets the pulse duration used for a colour change on one program output of a device, then asks
 * the device to change colour. The picker offers 100 to 900 ms in 100 ms steps and reads and
 * writes the value in the DataManager device cache, not in the device itself. On send,
 * checkDifferences compares the cache with the last known device state: if configuration or
 * programming differ it saves, pushes them to the web service and writes the configuration to the
 * device, and the colour command is sent only after product event type 6 arrives. If nothing
 * differs, the command is sent at once. Event type 4 shows a success popup, and type 1 clears the
 * busy state.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorChangeActivity extends WFBLActivity {
    private FloatingActionButton mSendButton;
    private CurvesView curvesView;
    private TextView titleTextView;
    private TextView infoTextView;
    private TextView unitTextView;
    private CustomNumberPicker picker;
    private int programIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_change_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        this.curvesView = findViewById(R.id.blueCurves);
        this.curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        this.mSendButton = findViewById(R.id.sendButton);
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent so a recreated activity keeps the same
            // program; both default to index 0.
            this.programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (this.getIntent() != null) {
            this.programIndex = this.getIntent().getIntExtra("programIndex", 0);
        }
        // Without a device there is nothing to configure; finishing inside onCreate makes Android
        // skip onResume, so updateUI never runs against a null device.
        if (this.device == null) {
            this.finish();
            return;
        }
        this.mEnteteTextView = findViewById(R.id.enteteTextView);
        this.mEnteteTextView.setText(getString(R.string.changeColor));
        this.picker = findViewById(R.id.picker);
        // Picker values 1 to 9 are shown as "100" to "900", so a value v means v × 100 ms.
        this.picker.setMinValue(1);
        this.picker.setMaxValue(9);
        this.picker.setLongClickable(false);
        this.picker.setClickable(false);
        String[] possibleValues = new String[9];
        for (int i = 0; i < 9; i++) {
            possibleValues[i] = String.format("%d", ((i + 1) * 100));
        }
        this.picker.setDisplayedValues(possibleValues);
        this.unitTextView = findViewById(R.id.unitTextView);
        this.unitTextView.setText(R.string.compactMilliSecond);
        this.titleTextView = findViewById(R.id.titleTextView);
        this.infoTextView = findViewById(R.id.infoTextView);
        this.titleTextView.setText(R.string.pulseDuration);
        this.infoTextView.setText(R.string.colorChangePulseDurationInfo);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorChangeActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("programIndex", this.programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Reads the edited copy held in the device cache; programIndex must be a valid index into
        // mPrograms.
        int val = DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration;
        // Zero is shown as the 300 ms default; for example 0 gives 300 and picker value 3, while
        // 450 gives 4 through integer division and shows 400.
        if (val == 0) {
            val = 300;
        }
        this.picker.setValue(val / 100);
        this.updateSendButton();
    }

    protected void updateSendButton() {
        // Sending is allowed only while the device is online; the button stays visible in both
        // cases.
        if (this.device.communicationData.isOnline()) {
            this.enableView(this.mSendButton, true);
        } else {
            this.enableView(this.mSendButton, false);
        }
        this.mSendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickTransmit(View view) {
        // Inverse of updateUI's conversion: picker value 5 stores 500 in the cached program before
        // the difference check.
        DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[this.programIndex].auxiliaryCyclicDuration = this.picker.getValue() * 100;
        this.checkDifferences();
    }

    @Override
    protected void checkDifferences() {
        super.checkDifferences();
        // Compares against the last device known to DataManager when there is one, otherwise
        // against the live device.
        Product old = this.device;
        Product oldLast = DataManager.getInstance().getLastDevice(this.device);
        if (oldLast != null) {
            old = oldLast;
        }
        boolean needConfig = DataManager.getInstance().getDeviceCache(this.device).isConfigurationDifferent(old);
        boolean needProg = DataManager.getInstance().getDeviceCache(this.device).isProgrammingDifferent(old);
        boolean needSave = needConfig || needProg;
        // The cache is saved before the web updates and the device write, so the pushed data
        // matches what is stored.
        if (needSave) {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(this.device));
        }
        if (needConfig) {
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(this.device));
        }
        if (needProg) {
            Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(this.device));
        }
        // With changes, the colour command waits until the configuration write is acknowledged by
        // event type 6; without changes it is sent immediately.
        if (needSave) {
            this.configRequest();
        } else {
            this.changeColorRequest();
        }
    }

    protected void configRequest() {
        this.showBusy(true);
        // Busy stays on until a product event for this device clears it.
        this.device.writeConfiguration(DataManager.getInstance().getDeviceCache(this.device), null);
    }

    private void changeColorRequest() {
        JSONObject jsonCommand = new JSONObject();
        try {
            jsonCommand.put("command", "colorChange");
            // The output index sent is the same programIndex used to pick the cached program.
            jsonCommand.put("outputIndex", this.programIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.showBusy(true);
        this.device.sendManualCommand(jsonCommand);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event) {
        // Events that arrive while the screen is not resumed are dropped, including the ones that
        // clear the busy state.
        if (!this.isResumed)
            return;
        if (event.product != null && event.product.equals(this.device)) {
            switch (event.type) {
                // Type 1 clears busy, plays the false sound and reloads the picker from the cache.
                case 1:
                    this.showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    this.updateUI();
                    break;
                // Type 6 continues the chain from configRequest: it persists the device, reports
                // the module and program data as sent, then sends the colour command.
                case 6:
                    DataManager.getInstance().saveProduct(this.device);
                    Networking.IJCReportModuleDatasSent(this.device);
                    Networking.IJCReportProgramsDatasSent(this.device);
                    this.changeColorRequest();
                    break;
                // Type 4 ends the colour command with a success popup, the true sound and a
                // refresh.
                case 4:
                    this.showBusy(false);
                    App.getInstance().getInfoManager().showPopupCheck(this.mThisActivity, "");
                    SoundPlayer.getInstance().playSound(true);
                    this.updateUI();
                    break;
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product product) {
        if (!this.isResumed)
            return;
        if (this.device != null && this.device.equals(product)) {
            // The update popup stays up while the cache differs from the incoming device state and
            // is hidden once they match.
            if (DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product) || DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)) {
                App.getInstance().showModuleUpdatePopup(this.mThisActivity);
            } else {
                App.getInstance().hideModuleUpdatePopup();
            }
            // Refreshes the picker and send button for the updated device.
            this.updateUI();
        }
    }
}
