/*
 * Pauses or resumes one output program of the pool controller. onCreate takes programIndex from
 * saved state or the intent and starts the picker on the pause the controller last reported.
 * updateUI, run on each resume and after replies, refreshes the footer and the send button from
 * the device's state. onClickTransmit sends the picked pause as a manual command and shows the
 * busy state, which the product events for this device then clear. handleDeviceUpdate compares the
 * device with its cached copy to show or hide the module update popup.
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
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pause screen for one program's output. It pauses the program for a number of days (1 being the
 * rest of today), or sends a pause of 0 days to resume it.
 */
public class ManualPauseActivity extends WFBLActivity
{
    /**
     * Longest pause offered, in days.
     */
    private static final int MAX_PAUSE_DAYS = 7;

    private CurvesView curvesView;
    private FloatingActionButton mSendButton;

    private CustomNumberPicker picker;
    private TextView footerTextView;

    /**
     * Picks both the entry of mPrograms that is read and the outputIndex that is sent; it is 0
     * when neither the saved state nor the intent carries it, and onSaveInstanceState keeps it
     * across recreation.
     */
    private int programIndex;

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        setContentView(R.layout.activity_manual_pause);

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
        mSendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickTransmit(v);
            }
        });

        // Saved state comes first, so a recreated screen keeps its program even if the intent says
        // otherwise.
        if (inState != null)
        {
            programIndex = inState.getInt("programIndex", 0);
        }
        else if (getIntent() != null)
        {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        device = connectedPool.getPoolController();
        // With no pool controller there is nothing to pause; returning here skips the picker
        // setup, which reads device.
        if (device == null)
        {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.pause));

        picker = (CustomNumberPicker) findViewById(R.id.picker);
        // Picker value v means a pause of v days; 0 resumes the program.
        picker.setMinValue(0);
        picker.setMaxValue(MAX_PAUSE_DAYS);
        picker.setLongClickable(false);
        picker.setClickable(false);

        // One label for each picker value from 0 to MAX_PAUSE_DAYS: 0 shows the resume text, 1
        // shows today, and 3 shows "3 " followed by the days string.
        String[] displayedValues = new String[MAX_PAUSE_DAYS + 1];
        for (int i = 0; i <= MAX_PAUSE_DAYS; ++i)
        {
            if (i == 0)
                displayedValues[i] = getString(R.string.resumeTheProgram);
            else if (i == 1)
                displayedValues[i] = getString(R.string.today);
            else
                displayedValues[i] = i + " " + getString(R.string.days);
        }
        picker.setDisplayedValues(displayedValues);

        // The picker starts on the pause the controller last reported.
        int pauseDays = device.poolProgramming.mPrograms[programIndex].pauseDays;
        // Clamping keeps the start value inside the picker's range: a reported 10 starts at 7, and
        // a negative value starts at 0.
        picker.setValue(Math.max(0, Math.min(MAX_PAUSE_DAYS, pauseDays)));

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        footerTextView = (TextView) findViewById(R.id.footerTextView);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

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

        // The footer tells how long the program is still paused, as the controller reported it.
        int pauseDays = device.poolProgramming.mPrograms[programIndex].pauseDays;
        // A pause of 1 shows the paused text followed by today, and 3 shows it followed by "3
        // days". Zero or less hides the footer, so it takes no room.
        if (pauseDays > 0)
        {
            footerTextView.setText(getString(R.string.paused) + " : " + (pauseDays == 1 ? getString(R.string.today) : pauseDays + " " + getString(R.string.days)));
            footerTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            footerTextView.setText("");
            footerTextView.setVisibility(View.GONE);
        }

        updateSendButton();
    }

    protected void updateSendButton()
    {
        // The button stays visible but is enabled only while the device's communication data
        // reports it online.
        enableView(mSendButton, device.communicationData.isOnline());
        mSendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickTransmit(View view)
    {
        // Picker value 3 on program 2 gives
        // {"command":"pause","pauseDurationInDays":3,"outputIndex":2}, and value 0 resumes the
        // program. A JSONException is only printed, and the command is still sent with whatever
        // fields were put.
        JSONObject data = new JSONObject();

        try
        {
            data.put("command", "pause");
            data.put("pauseDurationInDays", picker.getValue());
            data.put("outputIndex", programIndex);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The busy state stays until an event of type 1 or 4 arrives for this device.
        showBusy(true);
        device.sendManualCommand(data);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        super.onProductEvent(event);

        // The superclass sees every event; this screen then acts only while resumed, and only on
        // events for its own device.
        if (isResumed && (event.product != null))
        {
            if (!event.product.equals(device))
            {
                return;
            }

            switch (event.type)
            {
                // The busy state is cleared, the sound is played with false and the screen is
                // refreshed.
                case 1:
                {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    updateUI();
                    break;
                }

                // The busy state is cleared, an empty check popup is shown and the sound is played
                // with true. Other event types leave the busy state shown.
                case 4:
                {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                    SoundPlayer.getInstance().playSound(true);
                    updateUI();
                    break;
                }
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product deviceWhichChanged)
    {
        if (isResumed)
        {
            if ((device != null) && (device.equals(deviceWhichChanged)))
            {
                // The popup is hidden only when the cached copy differs in neither configuration
                // nor programming; any difference shows it, and the UI is refreshed either way.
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
