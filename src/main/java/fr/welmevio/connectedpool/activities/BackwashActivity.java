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

/**
 * Starts a backwash on the backwash output for a number of minutes, or stops the one running. The
 * duration used is kept in the controller's backwashDuration (seconds) and offered next time.
 */
public class BackwashActivity extends WFBLActivity
{
    private static final int MAX_BACKWASH_MINUTES = 10;
    private static final int DEFAULT_BACKWASH_MINUTES = 3;

    private CurvesView curvesView;
    private FloatingActionButton mSendButton;

    private CustomNumberPicker picker;
    private TextView footerTextView;

    private int programIndex;
    private int sentMinutes;

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        setContentView(R.layout.activity_backwash);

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

        if (inState != null)
        {
            programIndex = inState.getInt("programIndex", 0);
        }
        else if (getIntent() != null)
        {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        device = connectedPool.getPoolController();
        if (device == null)
        {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.startABackwash));

        picker = (CustomNumberPicker) findViewById(R.id.picker);
        // Picker value v means a backwash of v minutes; 0 stops the running one.
        picker.setMinValue(0);
        picker.setMaxValue(MAX_BACKWASH_MINUTES);
        picker.setLongClickable(false);
        picker.setClickable(false);

        String[] displayedValues = new String[MAX_BACKWASH_MINUTES + 1];
        for (int i = 0; i <= MAX_BACKWASH_MINUTES; ++i)
        {
            if (i == 0)
                displayedValues[i] = getString(R.string.stop);
            else
                displayedValues[i] = i + " " + getString(R.string.compactMinute);
        }
        picker.setDisplayedValues(displayedValues);

        int minutes = device.generalData.backwashDuration / 60;
        if (minutes <= 0)
            minutes = DEFAULT_BACKWASH_MINUTES;
        picker.setValue(Math.min(MAX_BACKWASH_MINUTES, minutes));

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

        // The remaining time of a running backwash is in minutes.
        int remainingDuration = device.poolProgramming.mPrograms[programIndex].remainingDuration;
        if (remainingDuration > 0)
        {
            footerTextView.setText(getString(R.string.backwashInProgress) + " : " + String.format("%02d:%02d", remainingDuration / 60, remainingDuration % 60));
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
        enableView(mSendButton, device.communicationData.isOnline());
        mSendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickTransmit(View view)
    {
        JSONObject data = new JSONObject();
        sentMinutes = picker.getValue();

        try
        {
            if (sentMinutes == 0)
            {
                data.put("command", "stopManualCommand");
            }
            else
            {
                data.put("command", "manualOn");
                data.put("duration", sentMinutes * 60);
            }
            data.put("outputIndex", programIndex);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        showBusy(true);
        device.sendManualCommand(data);
    }

    /**
     * A started backwash keeps its duration on the controller and on the platform, so the next
     * backwash is offered the same length.
     */
    private void keepBackwashDuration()
    {
        int duration = sentMinutes * 60;
        if (sentMinutes == 0 || device.generalData.backwashDuration == duration)
            return;

        device.generalData.backwashDuration = duration;
        DataManager.getInstance().getDeviceCache(device).generalData.backwashDuration = duration;
        DataManager.getInstance().saveProduct(device);
        Networking.updateIJCModule(device);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        super.onProductEvent(event);

        if (isResumed && (event.product != null))
        {
            if (!event.product.equals(device))
            {
                return;
            }

            switch (event.type)
            {
                case 1:
                {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    updateUI();
                    break;
                }

                case 4:
                {
                    showBusy(false);
                    keepBackwashDuration();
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
                if ((!DataManager.getInstance().getDeviceCache(deviceWhichChanged).isConfigurationDifferent(deviceWhichChanged)) &&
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
