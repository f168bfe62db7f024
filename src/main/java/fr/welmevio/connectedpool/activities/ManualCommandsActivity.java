/*
 * Sends a forced-on command with a duration picked on a number picker for the program at
 * programIndex on the pool controller, or a stop command. onCreate resolves the program index and
 * the controller, fills the picker labels in 30-minute steps, and shows a footer note for heat
 * pump programs. onClickTransmit turns the picker value into seconds and starts the busy state,
 * and onProductEvent reacts to event types 1 and 4 for this controller. handleDeviceUpdate shows
 * or hides the module update popup.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualCommandsActivity extends WFBLActivity
{
    private CurvesView curvesView;
    private FloatingActionButton mSendButton;

    private CustomNumberPicker picker;
    private TextView footerTextView;

    private Product device;
    private int programIndex;

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        // Setup activity
        setContentView(R.layout.manual_commands_activity);

        // Toolbar initialisation
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

        // Retrieve parameters
        if (inState != null)
        {
            // Saved state is read before the intent, so a recreated activity keeps the same
            // program.
            programIndex = inState.getInt("programIndex", 0);
        }
        else if (getIntent() != null)
        {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // Retrieve product
        device = connectedPool.getPoolController();
        // With no controller the screen closes; code below reads device.
        if (device == null)
        {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.forcedOn));

        picker = (CustomNumberPicker) findViewById(R.id.picker);
        // Picker values run from 0 to 24, and value 0 means stop.
        picker.setMaxValue(24);
        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);

        // Each step is 30 minutes; index 0 stops the forced mode
        String[] displayedValues = new String[61];

        // Entry i shows i half-hours as hh:mm. For example, i = 3 gives 5400 s, shown as 01:30,
        // and i = 0 shows the stop label.
        for(int i = 0; i < 61; ++i){
            if(i == 0)
                displayedValues[i] = getString(R.string.stopForcedOn);
            else {
                int seconds = i * 60 * 30;
                displayedValues[i] = String.format("%02d:%02d", seconds / 3600, (seconds % 3600) / 60);
            }
        }

        picker.setDisplayedValues(displayedValues);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        footerTextView = (TextView) findViewById(R.id.footerTextView);

        // The heat pump note is shown only when the program is of type heatPump; otherwise the
        // footer is emptied and hidden.
        if(device.poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump){
            footerTextView.setText(getString(R.string.pleaseNoteThisModeUsesTheSetpointTemperatureOfYourHeatPump));
            footerTextView.setVisibility(View.VISIBLE);
        }else{
            footerTextView.setText("");
            footerTextView.setVisibility(View.GONE);
        }
    }

    // *********************************************************************************************
    // ** State change management
    // *********************************************************************************************

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Stores programIndex so that onCreate reads it back from inState.
        bundle.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();
        updateSendButton();
    }

    protected void updateSendButton()
    {
        // The button is enabled only while the controller is online, and it is always visible.
        if (device.communicationData.isOnline())
        {
            enableView(mSendButton, true);
        }
        else
        {
            enableView(mSendButton, false);
        }

        mSendButton.setVisibility(View.VISIBLE);
    }

    // *********************************************************************************************
    // ** Actions
    // *********************************************************************************************

    @Override
    public void onClickTransmit(View view)
    {
        JSONObject data = new JSONObject();

        try
        {
            // Value 3 sends manualOn with duration 3 * 60 * 30 = 5400 seconds, and value 0 sends
            // stopManualCommand.
            if(picker.getValue() == 0){
                data.put("command", "stopManualCommand");
            }else{
                data.put("command", "manualOn");
                data.put("duration", picker.getValue()* 60 * 30);
            }

            // The output index is the program index itself.
            data.put("outputIndex", programIndex);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        showBusy(true);
        device.sendManualCommand(data);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        // Events that arrive while paused, or that concern another product, are ignored.
        if (isResumed && (event.product != null))
        {
            if (!event.product.equals(device))
            {
                return;
            }

            switch (event.type)
            {
                // Type 1 clears the busy state, plays playSound(false) and refreshes.
                case 1:
                {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    updateUI();
                    break;
                }

                // Type 4 shows the check popup with an empty message, plays playSound(true) and
                // refreshes.
                case 4:
                {
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                    SoundPlayer.getInstance().playSound(true);
                    updateUI();
                    break;
                }
            }
        }
    }

    // *********************************************************************************************
    // ** Handle device updates
    // *********************************************************************************************

    @Override
    protected void handleDeviceUpdate(Product deviceWhichChanged)
    {
        if (isResumed)
        {
            if ((device != null) && (device.equals(deviceWhichChanged)))
            {
                // When the cached copy matches the device in both configuration and programming,
                // the update popup is hidden; otherwise it is shown. In either case the screen
                // refreshes.
                if (!DataManager.getInstance().getDeviceCache(deviceWhichChanged).isConfigurationDifferent(deviceWhichChanged) &&
                        (!DataManager.getInstance().getDeviceCache(deviceWhichChanged).isProgrammingDifferent(deviceWhichChanged)))
                {
                    App.getInstance().hideModuleUpdatePopup();
                }
                else
                {
                    App.getInstance().showModuleUpdatePopup(mThisActivity);
                }
                updateUI();
            }
        }
    }
}
