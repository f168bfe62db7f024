/*
 * Shows one program of the connected pool controller, picked by the programIndex extra, as a
 * sectioned list. The sections depend on the program type, and their visibility follows the mode
 * and rule being edited. Edits go into the DataManager device cache, while the device object's own
 * programming is read to tell which mode is actually running. Every refresh goes through updateUI.
 * It rechecks the mode radio group, has the adapter recompute which sections show, and calls
 * checkDifferences, which saves the cache and posts any changed module or program data through
 * Networking. The send button writes the cache to the device. ProductEvent callbacks on the main
 * thread then clear the busy state and, when a color change was requested while unsent edits
 * existed, follow the write with the colorChange command.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base activity for device, connectedPool, mThisActivity, mEnteteTextView,
 * isResumed, the status-detect handler and runnable, showBusy, enableView and
 * ensureBleIsAvailable; none of them are declared here.
 */
public class PoolProgramActivity extends WFBLActivity
{
    /**
     * Styled once in onCreate with the reversed blue toolbar curves; nothing else in this class
     * reads it afterwards.
     */
    private CurvesView          curvesView;
    /**
     * Index into poolProgramming.mPrograms, used the same way for the device cache and for the
     * device; every section and every sub-screen started from here receives it, so it must be in
     * range for that array before the adapter is built.
     */
    private int                 programIndex;
    private RecyclerView        recyclerView;
    private RadioGroup          onOffAutoRadioGroup;
    /**
     * Buttons of the mode card; PROG shares its stored meaning with AUTO, see the radio listener
     * in updateUI.
     */
    private RadioButton         onButton, offButton, autoButton, progButton;
    /**
     * Built once in onCreate; its update() is the one place that decides which sections are
     * visible, so any code that changes mode, rule or row counts in the cache has to end with
     * updateUI or update.
     */
    private PoolProgramRecyclerViewAdapter  recyclerViewAdapter;
    /**
     * Card around the mode buttons, hidden for backwash programs so their mode cannot be changed
     * on this screen.
     */
    private CardView offOnAutoRadioGroupWrapper;
    private FloatingActionButton mSendButton;
    /**
     * Set when a color change is asked for while the cache still differs from the device; the type
     * 6 product event then sends the colorChange command instead of ending the busy state, and the
     * type 4 event clears it again.
     */
    private Boolean colorChangeCommand = false;
    /**
     * Created lazily on the first limited-access refresh and kept, so the very same instance can
     * be removed before it is added again and repeated updateUI calls do not stack several touch
     * blockers on the list.
     */
    private RecyclerView.OnItemTouchListener limitedAccessTouchListener;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_program_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar so the up arrow can be shown; its navigation click is
        // wired further down to behave like the back key.
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar())
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        // Only a visual setting; the curves view takes no part in the program logic.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // A saved index wins over the intent extra so a recreated activity reopens the same
        // program; with neither source present the field keeps its default of 0, the first
        // program.
        if(null != savedInstanceState)
            programIndex = savedInstanceState.getInt("programIndex", 0);
        else if(null != getIntent())
            programIndex = getIntent().getIntExtra("programIndex", 0);	
        	
        // Without a pool controller there is nothing to edit, so the activity finishes and returns
        // before any view lookup; Android skips onStart and onResume for an activity finished
        // inside onCreate, so updateUI never meets the unset fields.
        device = connectedPool.getPoolController();
        if(null == device)
        {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // The header shows the user-given program name from the cache; an empty name falls back to
        // the default name of the program type, so the header is never left blank for a program
        // without a custom name.
        String infoTitle = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mName;
        if(infoTitle.isEmpty())
            infoTitle   = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].programType.getDefaultName();
        mEnteteTextView.setText(infoTitle);

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        // The floating send button is the transmit action; it goes through onClickTransmit like
        // any other caller of that method.
        mSendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onClickTransmit(v);
            }
        });

        // The toolbar's up arrow is routed to onBackPressed, so leaving by the arrow and by the
        // system back key behave the same.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        onOffAutoRadioGroup = (RadioGroup) findViewById(R.id.offOnAutoRadioGroup);
        onButton = (RadioButton)findViewById(R.id.onRadioButton);
        offButton = (RadioButton)findViewById(R.id.offRadioButton);
        progButton = (RadioButton)findViewById(R.id.progRadioButton);
        autoButton = (RadioButton)findViewById(R.id.autoRadioButton);

        // Labels are upper-cased in code from the plain string resources; PROG keeps the text
        // given by the layout.
        onButton.setText(getString(R.string.on).toUpperCase());
        offButton.setText(getString(R.string.off).toUpperCase());
        autoButton.setText(getString(R.string.auto).toUpperCase());

        // Pool treatment programs get no ON choice on this screen, leaving OFF, AUTO and PROG.
        if(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].programType           == PoolProgram.PoolProgramType.poolTreatment)
            onButton.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter constructor reads device.poolProgramming to choose its sections, so it must
        // run after the null check on device above.
        recyclerViewAdapter = new PoolProgramRecyclerViewAdapter((PoolProgramActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        ((PoolProgramRecyclerViewAdapter)recyclerViewAdapter).setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
        offOnAutoRadioGroupWrapper = (CardView) findViewById(R.id.offOnAutoRadioGroupWrapper);

        // Backwash programs hide the whole mode card, so their mode stays whatever the cache
        // already holds.
        if(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].programType           == PoolProgram.PoolProgramType.backwash)
            offOnAutoRadioGroupWrapper.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreate reads back first, which keeps the chosen program
        // across configuration changes and process recreation.
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // BLE availability is checked before refreshing; updateUI then re-reads the cache, which
        // the sub-screens and dialogs may have changed while this activity was paused.
        ensureBleIsAvailable();
        updateUI();
    }
	
    /**
     * Rebuilds the whole screen from the cache: mode buttons, section visibility, saved and posted
     * differences, send button state and the limited-access lock. It is called after every edit
     * made here, so it must stay cheap and must not trigger itself.
     */
    protected void updateUI()
    {
        super.updateUI();

        // The listener is removed before the button for the cached mode is checked; otherwise
        // setChecked would fire onCheckedChanged and write the mode back, rerunning
        // setupMicroFilteringValues, the adapter update and checkDifferences during a plain
        // refresh.
        onOffAutoRadioGroup.setOnCheckedChangeListener(null);
        final PoolProgram programCache = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
        // Only off, on and auto have a case; PROG is never checked from the cache, since picking
        // PROG stores auto and the next refresh then checks AUTO.
        switch (programCache.mode)
        {
            case off:     offButton.setChecked(true);   break;
            case on:      onButton.setChecked(true);    break;
            case auto:    autoButton.setChecked(true);  break;
        }
        // This listener holds programCache, the cache entry read at the time of this refresh; it
        // is replaced on every updateUI, so it always edits the entry current at the last refresh.
        onOffAutoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonSelectedId)
            {
                // PROG maps to auto exactly like AUTO, so the two choices store the same mode and
                // differ only in which button stays checked until the next updateUI.
                switch (radioButtonSelectedId)
                {
                    case  R.id.autoRadioButton: programCache.mode = PoolProgram.PoolProgramMode.auto;   break;
                    case  R.id.offRadioButton:  programCache.mode = PoolProgram.PoolProgramMode.off;    break;
                    case  R.id.onRadioButton:   programCache.mode = PoolProgram.PoolProgramMode.on;     break;
                    case  R.id.progRadioButton: programCache.mode = PoolProgram.PoolProgramMode.auto;   break;
                }

                // For pool pump and heat pump programs a mode change is followed by
                // setupMicroFilteringValues on the cache, so the comparison in checkDifferences
                // below already includes the recomputed values.
                if(programCache.programType      == PoolProgram.PoolProgramType.poolPump || programCache.programType      == PoolProgram.PoolProgramType.heatPump)
                    DataManager.getInstance().getDeviceCache(device).poolProgramming.setupMicroFilteringValues();

                // The guard covers a mode change arriving before the adapter is assigned; after
                // onCreate the adapter always exists.
                if(null != recyclerViewAdapter)
                    recyclerViewAdapter.update();

                // The cache is saved and posted before the send button is refreshed, the same
                // order as the body of updateUI below.
                checkDifferences();
                updateSendButton();

            }
        });

        // Visibility is recomputed on every refresh, not only on mode changes, because dialogs and
        // sub-screens also edit rule, windows, schedules and set points in the cache.
        if(null != recyclerViewAdapter)
        recyclerViewAdapter.update();

        checkDifferences();

        updateSendButton();

        // Boolean.TRUE.equals treats a null flag as full access. In limited access the four mode
        // buttons are disabled and every touch on the list is swallowed; no branch in this method
        // enables them again.
        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
        {
            onButton.setEnabled(false);
            offButton.setEnabled(false);
            progButton.setEnabled(false);
            autoButton.setEnabled(false);
            if (null == limitedAccessTouchListener)
                limitedAccessTouchListener = new RecyclerView.OnItemTouchListener()
            {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
                {
                    // Returning true claims every gesture for this listener, whose onTouchEvent
                    // does nothing with it, so no list row receives clicks, switch toggles or
                    // speed changes.
                    return true;
                }

                @Override
                public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
                {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean b){

                }
            };
            // Removing before adding keeps a single registration: RecyclerView keeps its item
            // touch listeners in a list, so adding the same instance on each refresh would
            // register it again and again.
            recyclerView.removeOnItemTouchListener(limitedAccessTouchListener);
            recyclerView.addOnItemTouchListener(limitedAccessTouchListener);
        }

    }

    // implements options methods
    private void    onClickAuxiliaryCyclicDuration()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(mThisActivity);
        // The throwaway LinearLayout only gives the inflater a parent to resolve layout
        // parameters; attachToRoot is false, so the inflated view is handed to the dialog instead
        // of being added to it.
        LinearLayout    container = new LinearLayout(mThisActivity);
        final View dialogView = layoutInflater.inflate(R.layout.minutes_duration_dialog, container, false);
        final CustomNumberPicker picker =  (CustomNumberPicker)dialogView.findViewById(R.id.picker);
        TextView textView = (TextView)dialogView.findViewById(R.id.unitTextView);
        textView.setText(getString(R.string.compactPercentage));
        // Positions 0 to 10 give eleven choices, from 0 % to 100 % in steps of 10.
        picker.setMaxValue(10);
        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);
        // Position i is labelled i*10, so 0 shows "0" and 10 shows "100"; Locale.FRANCE only fixes
        // how the digits are formatted.
        String[] displayedValues = new String[11];
        for(int i=0;i<11;i++)
            displayedValues[i]  =   String.format(Locale.FRANCE, "%d", i*10);
        picker.setDisplayedValues(displayedValues);
        // Converts the stored value into a position with integer division: 30 gives 30*100 = 3000,
        // then /60 = 50, then /10 = 5, the "50" entry; 35 gives 3500/60 = 58, then 5 as well.
        picker.setValue(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration * 100 / 60 / 10);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.hourlyActivationRate);
        alert.setView(dialogView);
        // Cancel leaves the cache untouched, so no refresh is needed.
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // canceled.
            }
        });
        alert.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, int whichButton)
            {
                // Turns the position back into the stored value: position 5 gives 5*60/10 = 30 and
                // position 10 gives 60; a value that was not a multiple of 6 comes back rounded
                // down, for example 35 returns as 30.
                DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration =   picker.getValue() * 60 / 10;
                // Refreshing rebinds the percent row and lets checkDifferences save and post the
                // new value.
                updateUI();
            }
        });
        AlertDialog dlg =   alert.show();
        // The buttons are recolored after show() because AlertDialog only creates its buttons when
        // the dialog is created or shown; before that getButton returns null.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }
    /**
     * Position 0 of the set point section opens the activation set point, any other position the
     * standby set point.
     */
    private void onClickTemperatureSetPointsSection(int index)
    {
        temperatureSetPointsPopup(index);
    }
    /**
     * Opens the pump mode screen for this program; the row index is not put into the intent, only
     * programIndex.
     */
    private void    onClickMode(int index)
    {
        Intent intent = new Intent(mThisActivity, PumpModeActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    /**
     * Picks the window editor from the cached rule: variable-speed programs use their own window
     * screen, every other rule uses the standard one.
     */
    private void    onClickWindow(int index)
    {
        Intent intent;
        if(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].rule      == PoolProgram.PoolProgramRule.variableSpeed)
            intent = new Intent(mThisActivity, VariableSpeedPoolWindowActivity.class);
        else
            intent = new Intent(mThisActivity, PoolWindowActivity.class);
        intent.putExtra("programIndex", programIndex);
        // When the tapped row is the trailing "add a time slot" row, windowIndex equals the number
        // of set windows, one past the last existing window.
        intent.putExtra("windowIndex", index);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    private void    onClickSchedule(int index)
    {
        Intent intent = null;
        // Positions below the number of set schedules open that schedule for editing; the trailing
        // add row, whose position equals the count, opens the preset list instead.
        if(index < DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedSchedules())
            intent = new Intent(mThisActivity, TemperatureScheduleActivity.class);
        else
            intent = new Intent(mThisActivity, TemperatureSchedulePresetsListActivity.class);
        intent.putExtra("programIndex", programIndex);
        intent.putExtra("scheduleIndex", index);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    /**
     * Reached from the daily adjustment row; only programIndex is passed.
     */
    private void    onClickFilteringType()
    {
        Intent intent = new Intent(mThisActivity, FilteringTypeActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    /**
     * Reached from both the boost row of the pool pump list and the shock chlorination row of the
     * pool treatment list.
     */
    private void    onClickBoost()
    {
        Intent intent = new Intent(mThisActivity, ManualBoostActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
	
    /**
     * Opens the forced-on screen used by the first manual command row of programs other than pool
     * treatment.
     */
    private void    onClickManualCommands()
    {
        Intent intent = new Intent(mThisActivity, ManualCommandsActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    /**
     * Reached only from the backwash section's single row.
     */
    private void onClickBackwash()
    {
        Intent intent = new Intent(mThisActivity, BackwashActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    /**
     * Pause screen, reached from the pause row of the manual commands section whatever the program
     * type.
     */
    private void onClickPause()
    {
        Intent intent = new Intent(mThisActivity, ManualPauseActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onClickFrostFree()
    {
    }

    /**
     * Starts a light color change. If the cache differs from the device, the configuration is
     * written first and the command follows once the write is reported; otherwise the command is
     * sent at once.
     */
    private void onClickChangeColor()
    {
        // The cyclic duration is set to 5*60 = 300 before the comparison, so this edit alone can
        // make the cache differ from the device and send the request down the configuration-write
        // path.
        DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = 5*60;
        // Saves the edited cache and posts its changed parts before anything is sent to the
        // device.
        checkDifferences();

        // if there are differences, send them along - if not, send color change
        enableView(mSendButton, false);
        // Drops any queued status-detect run before starting the request, the same step
        // onClickTransmit takes before its write.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        // This test compares against device itself, whereas checkDifferences prefers the newer
        // last device when DataManager has one.
        if(DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) || DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device))
        {
            // The flag makes the type 6 event, which follows the configuration write, send the
            // color command instead of ending the busy state.
            colorChangeCommand  = true;
            configRequest();
        }
        else
            changeColorRequest();
    }

    // implements helper methods
    void temperatureSetPointsPopup(final int index)
    {
        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout    container = new LinearLayout(mThisActivity);
        final View dialogView = layoutInflater.inflate(R.layout.waterbudget_dialog, container, false);
        final CustomNumberPicker picker =  (CustomNumberPicker)dialogView.findViewById(R.id.wbPicker);
        // Thirty positions: position 0 means unused and position p shows p+9 degrees, so 1 is 10
        // and 29 is 38.
        picker.setMaxValue(29);
        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);
        picker.setDisplayedValues(new String[] { getString(R.string.unused), "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38"});

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        if(0    ==  index)
        {
            alert.setTitle(R.string.swimmingTemperature);
            // Integer.MAX_VALUE marks an unused threshold and maps to position 0; a set value t
            // maps to t-9, for example 26 to position 17, whose label is "26". Values are expected
            // within 10 to 38 so t-9 lands in 1 to 29.
            picker.setValue(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdActive != Integer.MAX_VALUE ? DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdActive - 9 : 0);
        }
        else
        {
            alert.setTitle(R.string.nonSwimmingWatch);
            // Same mapping as for the activation threshold, applied to the standby threshold.
            picker.setValue(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdInactive != Integer.MAX_VALUE ? DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdInactive - 9 : 0);
        }

        alert.setView(dialogView);
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // canceled.
            }
        });
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, int whichButton)
            {
                // The cache entry is read again inside the click handler, so the write goes to
                // whatever entry the cache holds when OK is pressed.
                PoolProgram programCache = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
                if(0    ==  index)
                    programCache.temperatureThresholdActive =  picker.getValue() == 0 ? Integer.MAX_VALUE : picker.getValue() + 9;
                else
                    programCache.temperatureThresholdInactive =  picker.getValue() == 0 ? Integer.MAX_VALUE : picker.getValue() + 9;
                // Hysteresis becomes Integer.MAX_VALUE only when both thresholds are unused; as
                // soon as one is set it is stored as -1.
                programCache.temperatureHysteresis  =   programCache.temperatureThresholdActive == Integer.MAX_VALUE && programCache.temperatureThresholdInactive == Integer.MAX_VALUE ? Integer.MAX_VALUE : -1;
                // Micro-filtering values are recomputed from the new thresholds before updateUI
                // saves and posts the differences.
                DataManager.getInstance().getDeviceCache(device).poolProgramming.setupMicroFilteringValues();

                updateUI();

            }
        });
        AlertDialog dlg =   alert.show();
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Reacts only while resumed and only for this activity's device. The module update popup is
     * shown when DataManager holds a last device snapshot for the product and hidden otherwise,
     * then the screen is refreshed.
     */
    @Override
    protected void handleDeviceUpdate(Product product)
    {
        if (!isResumed || null == device || !device.equals(product))
            return;

        if (null != DataManager.getInstance().getLastDevice(product))
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        else
            App.getInstance().hideModuleUpdatePopup();

        updateUI();
    }

    /**
     * Writes the cached product to the device with null as second argument; the busy indicator set
     * here is cleared in onProductEvent when the device reports back.
     */
    protected void configRequest()
    {
        showBusy(true);
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
    }

    /**
     * Sends a manual command whose JSON names colorChange and uses programIndex as outputIndex, so
     * the program's position in mPrograms also selects the output.
     */
    private void    changeColorRequest()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("command", "colorChange");
            json.put("outputIndex", programIndex);
        }
        catch (JSONException e)
        {
            // On a JSONException only the stack trace is printed; the object, possibly missing
            // fields, is still sent below.
            e.printStackTrace();
        }
        // The busy state set here is cleared by the type 4 product event.
        showBusy(true);
        device.sendManualCommand(json);
    }

    /**
     * Disables the send button and drops any queued status-detect run before writing, so the
     * button cannot start a second write while this one is in flight; updateSendButton enables it
     * again on the next refresh.
     */
    @Override
    public void onClickTransmit(View view)
    {
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    /**
     * The button is visible only when a device exists, DataManager holds a last device for it and
     * its communication data reports online; INVISIBLE keeps the button's layout space.
     */
    protected void updateSendButton()
    {
        boolean shouldBeVisible = null != device
            && null != DataManager.getInstance().getLastDevice(device)
            && device.communicationData.isOnline();

        mSendButton.setVisibility(shouldBeVisible? View.VISIBLE : View.INVISIBLE);

        // Visibility already required a non-null, online device, so a visible button always ends
        // up enabled here; this is what re-enables it after onClickTransmit or onClickChangeColor
        // disabled it.
        if(mSendButton.getVisibility() ==   View.VISIBLE)
        {
            if(null    ==  device  ||  !device.communicationData.isOnline())
                enableView(mSendButton, false);
            else
                enableView(mSendButton, true);
        }

        // Limited access hides the button last, overriding the visibility worked out above.
        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
            mSendButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Compares the cache with the newest known device state and, when either part differs, saves
     * the cache and posts only the changed parts. Since updateUI calls it after every edit,
     * changes are saved as they happen, not only when sent.
     */
    @Override
    protected void checkDifferences()
    {
        super.checkDifferences();

        // Falls back to device when DataManager has no last device for it, so before any snapshot
        // exists the cache is compared with the live object.
        Product lastProduct = device;
        Product newerLastProduct = DataManager.getInstance().getLastDevice(device);
        if (null != newerLastProduct) lastProduct = newerLastProduct;

        boolean isConfigDifferent = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(lastProduct);
        boolean isProgrammingDifferent = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(lastProduct);

        // Saving happens once even when both configuration and programming differ; the two network
        // updates below are independent of each other.
        if (isProgrammingDifferent || isConfigDifferent)
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));

        // Configuration changes go out through updateIJCModule and programming changes through
        // updateIJCPrograms, each with the whole cached product.
        if (isConfigDifferent) Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));

        if (isProgrammingDifferent) Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
	}

    /**
     * Delivered on the main thread, so the view and dialog calls below run on the UI thread;
     * events for another product, or arriving while paused, are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent pe)
    {
        if (!isResumed || null == pe.product || !pe.product.equals(device))
            return;

        switch (pe.type)
        {
            // Type 1 ends the busy state and refreshes the screen from the cache.
            case 1:
                showBusy(false);
                updateUI();
                break;

            // Type 4 closes a color-change request: the flag is cleared, busy ends, a check popup
            // with an empty message is shown and the sound player is called with true before the
            // screen refreshes.
            case 4:
            {
                colorChangeCommand  = false;
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);
                updateUI();
            }
            break;
            // Type 6 saves the product, reports both module and program data as sent, then either
            // chains the color command or finishes with a refresh.
            case 6:
            {
                DataManager.getInstance().saveProduct(device);
                Networking.IJCReportModuleDatasSent(device);
                Networking.IJCReportProgramsDatasSent(device);

                // While the flag is set the busy state is left on, and changeColorRequest turns it
                // on again, until the type 4 event ends the chain.
                if(colorChangeCommand)
                    changeColorRequest();
                else
                {
                    updateUI();
                    showBusy(false);
                }
            }
            break;
        }
    }

    /**
     * Sections are keyed by the strings "0" to "6". The same key names different sections in
     * different program types, and key "6" is used for the speed selector in every type so that
     * code can address it without knowing its position.
     */
    private class PoolProgramRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        public PoolProgramRecyclerViewAdapter(PoolProgramActivity activity)
        {
            // Sections are chosen once from the device's programType, not the cache's, so the list
            // layout stays fixed for as long as the activity lives.
            PoolProgram program =   device.poolProgramming.mPrograms[programIndex];
            if(program.programType ==   PoolProgram.PoolProgramType.poolPump)
            {
                // Pool pump layout: 0 mode and filtering info, 1 windows, 2 temperature schedules,
                // 3 daily adjustment, 4 boost, 5 frost protection, and 6 speed when the pump is
                // variable speed.
                addSection(String.valueOf(0), new AutomaticFilteringSection(activity, "", 0));
                addSection(String.valueOf(1), new WindowsSection(activity, "", 0));
                addSection(String.valueOf(2), new TemperatureSchedulesSection(activity, "", 0));
                addSection(String.valueOf(3), new DailyAjustSection(activity, "", "", 0));
                addSection(String.valueOf(4), new BoostSection(activity, "", 0));
                addSection(String.valueOf(5), new FrostFreeSection(activity, "", getString(R.string.frostProtectionDescription), 0));

                // Without a variable-speed pump no section is stored under key "6", so update()
                // reads that key only after the same usesVariableSpeedPump test.
                if(device.usesVariableSpeedPump())
                    addSection(String.valueOf(6), new RadioGroupSection(activity , 0));
            }
            else    if(program.programType ==   PoolProgram.PoolProgramType.poolTreatment)
            {
                // Pool treatment layout: 0 shutter mode and activation rate, then shock
                // chlorination and manual commands.
                addSection(String.valueOf(0), new PoolTreatmentSection(activity, "", 0));
                // Key "1" is the shock chlorination, shown like the manual commands in auto mode.
                addSection(String.valueOf(1), new ShockChlorinationSection(activity, "", 0));
                addSection(String.valueOf(2), new ManualCommandsSection(activity, "", 0));
            }
            else   if(program.programType ==   PoolProgram.PoolProgramType.lighting)
            {
                // Lighting layout: 0 windows, 1 manual commands, 2 color change.
                addSection(String.valueOf(0), new WindowsSection(activity , "", 0));
                addSection(String.valueOf(1), new ManualCommandsSection(activity , "", 0));
                addSection(String.valueOf(2), new ColorChangeSection(activity, "", 0));
            }
            else   if(program.programType ==   PoolProgram.PoolProgramType.heatPump)
            {
                // Heat pump layout: 0 set points, 1 windows titled as activation time ranges, 2
                // manual commands, and 6 speed for variable-speed pumps.
                addSection(String.valueOf(0), new TemperatureSetPointsSection(activity , "", 0));
                addSection(String.valueOf(1), new WindowsSection(activity , getString(R.string.activationTimeRanges), 0));
                addSection(String.valueOf(2), new ManualCommandsSection(activity , "", 0));

                if(device.usesVariableSpeedPump())
                    addSection(String.valueOf(6), new RadioGroupSection(activity , 0));
            }
            else   if(program.programType ==   PoolProgram.PoolProgramType.backwash)
            {
                // Backwash layout: 0 start backwash, and 6 speed for variable-speed pumps.
                addSection(String.valueOf(0), new BackwashSection(activity , "", 0));

                if(device.usesVariableSpeedPump())
                    addSection(String.valueOf(6), new RadioGroupSection(activity , 0));
            }
            else
            {
                // Any other type gets windows and manual commands; the speed selector is added
                // only when the pump is variable speed and the type reports forcesFiltering.
                addSection(String.valueOf(0), new WindowsSection(activity, "", 0));
                addSection(String.valueOf(1), new ManualCommandsSection(activity , "", 0));

                if(device.usesVariableSpeedPump() && program.programType.forcesFiltering())
                    addSection(String.valueOf(6), new RadioGroupSection(activity , 0));
            }
        }

        /**
         * Sets section visibility from the device's programType and the cache's mode and rule,
         * then redraws the whole list. Row counts inside sections come from each section's
         * getContentItemsTotal, which reads the cache at bind time.
         */
        public void update()
        {
            PoolProgram program =   device.poolProgramming.mPrograms[programIndex];
            PoolProgram programCache =   DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
            // Pool pump visibility depends on mode first and, in auto, on the rule.
            if(program.programType ==   PoolProgram.PoolProgramType.poolPump)
            {
                if(programCache.mode ==   PoolProgram.PoolProgramMode.auto)
                {
                    // In auto with the temperature rule, the schedules, daily adjustment and frost
                    // protection sections show and the windows section is hidden.
                    if(programCache.rule ==   PoolProgram.PoolProgramRule.temperature)
                    {
                        recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                        recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                        recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                        recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(true);
                        recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                        recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(true);

                    }
                    else
                    {
                        recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                        recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                        recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                        recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                        recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                        recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(false);
                    }
                    // In auto the speed selector is hidden for the variableSpeed rule, where each
                    // window row shows its own speed instead.
                    if(device.usesVariableSpeedPump())
                    {
                        if(programCache.rule   !=   PoolProgram.PoolProgramRule.variableSpeed)
                            recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(true);
                        else
                            recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(false);
                    }

                    // The mode section gets a footer only when the device reports a max daily
                    // temperature, the same test its footer binding makes before building any
                    // text.
                    if(device.poolProgramming.maxDailyTemperature !=   Integer.MAX_VALUE)
                        recyclerViewAdapter.getSection(String.valueOf(0)).setHasFooter(true);
                    else
                        recyclerViewAdapter.getSection(String.valueOf(0)).setHasFooter(false);
                }
                else
                {
                    // Off and on hide every pool pump section from 0 to 5.
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(false);

                    if(device.usesVariableSpeedPump())
                    {
                        // Outside auto only on mode keeps the speed selector, where it edits
                        // onSpeed.
                        if(programCache.mode ==   PoolProgram.PoolProgramMode.on)
                            recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(true);
                        else
                            recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(false);
                    }
                }

                // A manufacturer type of 23 hides the mode section after the mode branches above,
                // so it overrides whatever they chose.
                if(device.manufacturerData.getType() == 23)
                {
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                }
            }
            else    if(program.programType ==   PoolProgram.PoolProgramType.poolTreatment)
            {
                if(programCache.mode ==   PoolProgram.PoolProgramMode.auto)
                {
                    // Looks for the first input configured as a normally-closed or normally-open
                    // shutter; a null inputsData counts as having none.
                    Input input =   null;
                    if (null != device.inputsData)
                        for(Input in:   device.inputsData.mInputs)
                        {
                            if(in.getType() == Input.SensorType.shutter_NC  ||  in.getType() == Input.SensorType.shutter_NO)
                            {
                                input   =   in;
                                break;
                            }
                        }

                    // The shutter section shows only when such an input exists; shock chlorination
                    // and manual commands show in auto whatever the inputs are.
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(null !=  input);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                }
                else
                {
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                }
            }
            else    if(program.programType ==   PoolProgram.PoolProgramType.heatPump)
            {
                // Heat pump: auto shows set points, windows and manual commands.
                if(programCache.mode ==   PoolProgram.PoolProgramMode.auto)
                {
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                }
                else     if(programCache.mode ==   PoolProgram.PoolProgramMode.on)
                {
                    // On mode keeps only the set points section; its row count is 0 outside auto,
                    // so only its footer note about the heat pump's own set point appears.
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                }
                else
                {
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                }
            }
            else    if(program.programType ==   PoolProgram.PoolProgramType.backwash)
            {
                // The backwash section shows in every mode; its speed section, if present, keeps
                // whatever visibility it has, since this branch sets none.
                recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
            }
            else if (program.programType == PoolProgram.PoolProgramType.lighting)
            {
                // Lighting: auto shows all three sections.
                if(programCache.mode ==   PoolProgram.PoolProgramMode.auto)
                {
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                }
                else if (programCache.mode ==   PoolProgram.PoolProgramMode.on)
                {
                    // On mode keeps only the color change section.
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                }
                else
                {
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                }
            }
            else
            {
                // Every other type shows windows and manual commands only in auto.
                if(programCache.mode ==   PoolProgram.PoolProgramMode.auto)
                {
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                }
                else
                {
                    recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                }
            }

            // A full data change is needed because visibility, headers, footers and row counts can
            // change anywhere in the list.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists the program's set windows from the cache plus a trailing add row; each row opens the
     * window editor through onClickWindow with its position, and the footer totals today's window
     * duration.
     */
    static class WindowsSection extends Section
    {
        PoolProgramActivity activity;
        /**
         * Header text; an empty title hides the header text view.
         */
        String title;
        int index;

        public WindowsSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Returns 0 without a device; otherwise the count depends on the cached rule.
            if(null != activity.device)
            {
                PoolProgram program   =   DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                // Variable-speed programs always get the add row after their windows.
                if(program.rule ==   PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed)
                    return  1 +   program.getNumberOfSettedWindows();
                else
                return  (program.getNumberOfSettedWindows() >= 8 ? 0 : 1) + program.getNumberOfSettedWindows();
            }
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.WindowsSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The title is set before the empty check so a recycled header never shows an old
            // title.
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.WindowsSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.WindowsSection.FooterViewHolder footerHolder = (PoolProgramActivity.WindowsSection.FooterViewHolder) holder;
            // Today's total is taken from the cache for Calendar's DAY_OF_WEEK, 1 for Sunday up to
            // 7 for Saturday, passed unchanged to getTotalWindowsDurationFor.
            int durationForToday = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].getTotalWindowsDurationFor(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            // A zero total hides the footer text so days without windows show no summary.
            if (durationForToday == 0)
            {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                // The total is split by 60 with integer division and remainder: 150 gives 2 and 30
                // for the two format arguments.
                footerHolder.tvTitle.setText(activity.getString(R.string.totalOperatingTimeForToday, (durationForToday / 60), (durationForToday % 60)));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.WindowsSection.WindowsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            PoolProgramActivity.WindowsSection.WindowsViewHolder itemHolder = (PoolProgramActivity.WindowsSection.WindowsViewHolder) holder;
            PoolProgram program       =   DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            // Positions below the set-window count show a window; the remaining position is the
            // add row.
            if(position <   program.getNumberOfSettedWindows())
            {
                PoolProgram.PoolWindow window   =   null;
                if(program.rule ==   PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed)
                {
                    // Variable-speed programs read the mVariableSpeedWindows list and add the
                    // window's speed to its time text; other rules read the fixed mWindows array.
                    window  =   program.mVariableSpeedWindows.get(position);
                    itemHolder.tvTitle.setText(window.getTimeStringRepresentation(activity) + " - " + activity.getString(R.string.speed, String.valueOf(window.mSpeed)));
                }
                else
                {
                    window  =   program.mWindows[position];
                    itemHolder.tvTitle.setText(window.getTimeStringRepresentation(activity));
                }
                // Text colors are set in both branches because a recycled holder keeps the
                // previous row's color, and the add row uses the primary color.
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.tvStatus.setText(window.getDaysStringRepresentation(activity));
                itemHolder.tvStatus.setVisibility(View.VISIBLE);
            } else
            {
                itemHolder.tvTitle.setText(activity.getString(R.string.addATimeSlot));
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                // The status line is hidden on the add row since there are no days to show.
                itemHolder.tvStatus.setVisibility(View.GONE);
            }

            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The captured position is passed as the window index, so the add row passes
                    // the current window count.
                    activity.onClickWindow(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the same list item layout, so a single view type is enough.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                // The footer view starts visible; binding hides it again when today has no window
                // time.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class WindowsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public WindowsViewHolder(View view)
            {
                super(view);

                // The shared list item layout carries an image, alert arrow, two texts and a
                // switch; each section's holder shows only the parts it needs.
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // mutate() gives this drawable its own state, so the grey color filter does not
                // change other users of the same arrow resource.
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                // Extra views start hidden; binding shows the status line only for real windows.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lists set temperature schedules plus an add row when fewer than 7 exist and DataManager has
     * a preset for this program; rows open the schedule editor or the preset list through
     * onClickSchedule.
     */
    static class TemperatureSchedulesSection extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public TemperatureSchedulesSection(PoolProgramActivity activity, String title, int index)
        {
            // Built with header and item layouts only, so this section has no footer.
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if(null != activity.device)
            {
                PoolProgram program   =   DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                // With 3 schedules and presets available there are 4 rows; with 7 schedules, or
                // with no preset left, only the set schedules are listed, 7 or 3 in those
                // examples.
                return  (program.getNumberOfSettedSchedules() >= 7 || DataManager.getInstance().getAvailableTemperatureSchedulePresetsFor(program).isEmpty()  ? 0 : 1) + program.getNumberOfSettedSchedules();
            }
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.TemperatureSchedulesSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            // The header text view is hidden when the title is empty, as it is for the pool pump
            // list.
            if (title.isEmpty())
            {
                PoolProgram program   =   DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                headerHolder.tvTitle.setVisibility(View.GONE);
            }
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.TemperatureSchedulesSection.TemperatureSchedulesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            PoolProgramActivity.TemperatureSchedulesSection.TemperatureSchedulesViewHolder itemHolder = (PoolProgramActivity.TemperatureSchedulesSection.TemperatureSchedulesViewHolder) holder;
            PoolProgram program       =   DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            // Rows below the set-schedule count show a schedule's name and days; the last row is
            // the add row.
            if(position <   program.getNumberOfSettedSchedules())
            {
                itemHolder.tvTitle.setText(program.temperatureSchedules[position].name);
                // Colors are reset per bind because recycled holders keep the previous row's
                // color.
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.tvStatus.setText(program.temperatureSchedules[position].getDaysStringRepresentation(activity));
                itemHolder.tvStatus.setVisibility(View.VISIBLE);
            } else
            {
                itemHolder.tvTitle.setText(activity.getString(R.string.addASchedule));
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                itemHolder.tvStatus.setVisibility(View.GONE);
            }

            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The captured position lets onClickSchedule tell an existing schedule from
                    // the add row.
                    activity.onClickSchedule(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class TemperatureSchedulesViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public TemperatureSchedulesViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // Same mutated grey arrow as the other sections, so the tint stays on this
                // holder's copy.
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Single row showing the cached daily adjustment offset; tapping it opens the filtering type
     * screen through onClickFilteringType.
     */
    static class DailyAjustSection extends Section
    {
        /**
         * Footer text fixed at construction; an empty string hides the footer.
         */
        String footer;
        PoolProgramActivity activity;
        String title;
        int index;

        public DailyAjustSection(PoolProgramActivity activity, String title, String footer, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
            this.footer = footer;
        }

        @Override
        public int getContentItemsTotal()
        {
            // One row whenever a device exists; visibility of the whole section is decided by the
            // adapter's update().
            if(null != activity.device)
                return  1;
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.DailyAjustSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.DailyAjustSection.DailyAjustViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            DailyAjustViewHolder itemHolder = (DailyAjustViewHolder) holder;
            PoolProgram program       =   DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            itemHolder.tvTitle.setText(activity.getString(R.string.dailyAjust));
            // An offset of 0 shows "none"; otherwise adaptOffset/60 hours are shown, so 120 gives
            // "2" followed by the compact hour unit and 90 gives "1", since integer division
            // truncates.
            if(program.adaptOffset ==   0)
                itemHolder.tvStatus.setText(activity.getString(R.string.none));
            else
                itemHolder.tvStatus.setText(String.valueOf(program.adaptOffset / 60) + activity.getString(R.string.compactHour));

            // Tapping the row opens the filtering type screen rather than a dialog.
            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activity.onClickFilteringType();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.DailyAjustSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.DailyAjustSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The pool pump list passes an empty footer, so in practice this footer is hidden.
            if (footer.isEmpty())
            {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                footerHolder.tvTitle.setText(footer);
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class DailyAjustViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public DailyAjustViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // Unlike most holders here the status line stays visible, because this row always
                // shows the offset.
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Single boost row that is active only when the device's running mode equals the mode in the
     * cache; after an unsent mode change it is greyed out and the footer explains why.
     */
    static class BoostSection extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public BoostSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if(null != activity.device)
                return  1;
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.BoostSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.BoostSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.BoostSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // modeChanged is true when the user picked a mode that has not yet been sent, since
            // the device object still holds the previous mode.
            boolean modeChanged   =   activity.device.poolProgramming.mPrograms[activity.programIndex].mode !=   program.mode;
            if(modeChanged)
            {
                footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
                // The early return ends the bind; the else branch hides the footer otherwise.
                return;
            }
            else
            {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.BoostSection.BoostViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            BoostViewHolder itemHolder = (BoostViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            boolean modeChanged   =   activity.device.poolProgramming.mPrograms[activity.programIndex].mode !=   program.mode;
            // The title is set on every bind and only its color and click handler depend on the
            // mode state.
            itemHolder.tvTitle.setText(activity.getString(R.string.boost));

            // While the mode is unsent the row is grey, has no click handler and no arrow, so
            // boost cannot be opened against a mode the device does not have yet.
            if(modeChanged)
            {
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                itemHolder.container.setOnClickListener(null);
                itemHolder.ivAlert.setVisibility(View.GONE);
            } else
            {
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.container.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Opens ManualBoostActivity for this program.
                        activity.onClickBoost();
                    }
                });
                itemHolder.ivAlert.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class BoostViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public BoostViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // Status color is preset grey, though this section never fills the status line.
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Informational frost protection row with a constant description footer; the row has no click
     * handler.
     */
    static class FrostFreeSection extends Section
    {
        PoolProgramActivity activity;
        String title, footer;
        int index;

        public FrostFreeSection(PoolProgramActivity activity, String title, String footer, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity  = activity;
            this.title = title;
            this.footer = footer;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if(null != activity.device)
                return  1;
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.FrostFreeSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.FrostFreeSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.FrostFreeSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // Only the text is set; the footer holder made the view visible when it was created.
            footerHolder.tvTitle.setText(footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.FrostFreeSection.FrostFreeViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            FrostFreeViewHolder itemHolder = (FrostFreeViewHolder) holder;
            // The row shows a fixed label and reads no program data.
            itemHolder.tvTitle.setText(activity.getString(R.string.frostProtection));
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class FrostFreeViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public FrostFreeViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // The arrow is hidden too, since this row opens nothing.
                ivAlert.setVisibility(View.GONE);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Single row that opens the backwash screen; after an unsent mode change it is greyed and
     * disabled, with an explanatory footer.
     */
    static class BackwashSection extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public BackwashSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if(null != activity.device)
                return  1;
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.BackwashSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.BackwashSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.BackwashSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Same unsent-mode test as the boost row: device mode against cache mode.
            boolean modeChanged   =   activity.device.poolProgramming.mPrograms[activity.programIndex].mode !=   program.mode;
            if(modeChanged)
            {
                footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.BackwashSection.BackwashViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            BackwashViewHolder itemHolder = (BackwashViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            boolean modeChanged   =   activity.device.poolProgramming.mPrograms[activity.programIndex].mode !=   program.mode;

            // Position 0 is the only row; it is set up first so the mode check below can override
            // it.
            if(position == 0)
            {
                itemHolder.tvTitle.setText(activity.getString(R.string.startABackwash));
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.container.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        activity.onClickBackwash();
                    }
                });
                itemHolder.ivAlert.setVisibility(View.VISIBLE);
            }

            // Applied after the setup above so an unsent mode change always greys the row and
            // removes its click handler.
            if(modeChanged)
            {
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                itemHolder.container.setOnClickListener(null);
                itemHolder.ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class BackwashViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public BackwashViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The status color is read through the application context; only the color value
                // is used.
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Manual commands available in auto mode: forced on and pause for most programs, pause alone
     * for pool treatment; every row is greyed while a mode change is unsent.
     */
    static class ManualCommandsSection extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public ManualCommandsSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if(null != activity.device)
            {
                PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                // Auto gives 2 rows, or 1 for pool treatment; any other mode gives 0 rows, so the
                // section shows at most its header and footer.
                if(program.mode ==   PoolProgram.PoolProgramMode.auto)
                    return  program.programType ==   PoolProgram.PoolProgramType.poolTreatment ? 1 : 2;
                else
                    return   0;
            }
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.ManualCommandsSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.ManualCommandsSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.ManualCommandsSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // The footer explains that the commands become available once the changed mode has
            // been sent.
            boolean modeChanged   =   activity.device.poolProgramming.mPrograms[activity.programIndex].mode !=   program.mode;
            if(modeChanged)
            {
                footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.ManualCommandsSection.ManualCommandsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            ManualCommandsViewHolder itemHolder = (ManualCommandsViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            boolean modeChanged   =   activity.device.poolProgramming.mPrograms[activity.programIndex].mode !=   program.mode;
            // Pool treatment swaps the first row's meaning, since its only row in auto is pause.
            boolean isNotPoolTreatment   =   program.programType !=   PoolProgram.PoolProgramType.poolTreatment;
            // Position 0 is forced on for most types and pause for pool treatment.
            if(position ==  0)
            {
                if(isNotPoolTreatment)
                {
                    itemHolder.tvTitle.setText(activity.getString(R.string.forcedOn));
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                    itemHolder.container.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            activity.onClickManualCommands();
                        }
                    });
                    itemHolder.ivAlert.setVisibility(View.VISIBLE);
                }
                else
                {
                    itemHolder.tvTitle.setText(activity.getString(R.string.pause));
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                    itemHolder.container.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            activity.onClickPause();
                        }
                    });
                    itemHolder.ivAlert.setVisibility(View.VISIBLE);
                }
            }
            else    if(position == 1)
            {
                itemHolder.tvTitle.setText(activity.getString(R.string.pause));
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.container.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        activity.onClickPause();
                    }
                });
                itemHolder.ivAlert.setVisibility(View.VISIBLE);
            }

            // Applied last so it overrides the color, click handler and arrow set for either
            // position.
            if(modeChanged)
            {
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                itemHolder.container.setOnClickListener(null);
                itemHolder.ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class ManualCommandsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ManualCommandsViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pool pump mode row with a footer that, in auto, recommends filtering hours or lists today's
     * filtering time ranges derived from the device's max daily temperature.
     */
    static class AutomaticFilteringSection extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public AutomaticFilteringSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if(null != activity.device)
                return  1;
            else
                return  0;
        }

        /**
         * A new title only shows once the header is bound again, for example after the next
         * update().
         */
        public void setTitle(String title)
        {
            this.title =   title;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.AutomaticFilteringSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            // Unlike the other headers this one is not forced to capitals.
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.AutomaticFilteringSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.AutomaticFilteringSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The schedule data comes from the cache, while the temperature is read from the
            // device's own programming.
            PoolProgramming poolProgramming = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming;
            double maxDailyTemperature = activity.device.poolProgramming.maxDailyTemperature;
            // The footer always reads program 0, whatever programIndex is, so it describes the
            // first program's filtering.
            PoolProgram program = poolProgramming.mPrograms[0];
            String footerText = "";
            // Text is built only in auto and when a max daily temperature is known;
            // Integer.MAX_VALUE marks an unknown temperature, as for the thresholds.
            if(program.mode == PoolProgram.PoolProgramMode.auto && maxDailyTemperature != Integer.MAX_VALUE)
            {
                try
                {
                    // Today's filtering schedule is picked with Calendar's DAY_OF_WEEK; null means
                    // today has no usable schedule.
                    PoolProgram.TemperatureSchedule filteringSchedule = program.getFilteringScheduleFor(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                    if(null == filteringSchedule || program.rule != PoolProgram.PoolProgramRule.temperature)
                    {
                        // no usable schedule: show the filtering time recommended by the first preset
                        ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();
                        // The first preset is decoded into a fresh schedule. The temperature is
                        // turned into a threshold index, indexes maps that to a threshold entry,
                        // and that entry's total time in minutes is divided by 60, so 510 gives 8
                        // hours.
                        if(null != presets && !presets.isEmpty())
                        {
                            PoolProgram.TemperatureSchedule schedule = new PoolProgram.TemperatureSchedule();
                            schedule.jsonIJCDecode(presets.get(0));
                            int hours = PoolProgram.TemperatureSchedule.getTotalTime(schedule.thresholds.get(schedule.indexes.get(poolProgramming.getTemperatureThresholdIndexFrom(maxDailyTemperature)).intValue())) / 60;
                            footerText = activity.getString(R.string.recommendedFilteringTime, hours);
                        }
                    }
                    else
                    {
                        ArrayList timeRanges = null;
                        try
                        {
                            // The temperature gives a threshold index, the schedule maps it to a
                            // position, and the daily offset in hours is added before the time
                            // ranges are read; with offset 120 the position moves two steps.
                            timeRanges = filteringSchedule.getThresholdAtIndex(filteringSchedule.getIndexAtPosition(poolProgramming.getTemperatureThresholdIndexFrom(maxDailyTemperature)) + poolProgramming.mPrograms[0].adaptOffset / 60);
                        }
                        catch (Exception e)
                        {
                        }

                        // timeRanges stays null when the lookup threw, and then no range text is
                        // added.
                        if(null != timeRanges)
                        {
                            footerText = activity.getString(R.string.filteringTimeRanges) + " : ";
                            // Ranges are joined with ", " and the text ends with a period; starts
                            // and ends are integer-divided by 60, so a range from 480 to 720
                            // passes 8 and 12 to the fromXToY string.
                            for(int i = 0; i < timeRanges.size(); i++)
                            {
                                if(i > 0)
                                    footerText = footerText + ", ";
                                PoolProgram.TimeRange range = (PoolProgram.TimeRange) timeRanges.get(i);
                                footerText = footerText + activity.getString(R.string.fromXToY, range.start / 60, range.end / 60);
                            }
                            footerText = footerText + ".";
                        }
                    }
                }
                catch (Exception e)
                {
                    // keep the text built so far
                }
            }
            // The text is always set, empty when the conditions above fail; whether the footer
            // exists at all is decided by setHasFooter in the adapter's update().
            footerHolder.tvTitle.setText(footerText);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.AutomaticFilteringSection.ModeFilteringViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            // The row reads the cache entry at programIndex, unlike the footer, which reads
            // program 0.
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            ModeFilteringViewHolder itemHolder = (ModeFilteringViewHolder) holder;
            itemHolder.tvTitle.setText(R.string.mode);
            // The rule's toString() is shown directly as the mode text.
            itemHolder.tvStatus.setText(program.rule.toString());
            itemHolder.tvStatus.setVisibility(View.VISIBLE);
            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the pump mode screen for this program.
                    activity.onClickMode(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                // The header text is drawn at 13sp here, smaller than the default used by other
                // headers.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Holder variant with the switch shown and the arrow hidden; getItemViewHolder in this
         * section returns ModeFilteringViewHolder instead.
         */
        class AutomaticFilteringViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public AutomaticFilteringViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Holder for the mode row: arrow shown, switch hidden, and the status line hidden until
         * binding shows the rule.
         */
        class ModeFilteringViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ModeFilteringViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.VISIBLE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pool treatment shutter settings: a switch that ties the treatment to the shutter and, when
     * on, a row for the hourly activation rate.
     */
    static class PoolTreatmentSection extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public PoolTreatmentSection(PoolProgramActivity activity, String title, int index)
        {
            // Built with header and item layouts only, so this section has no footer.
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if(null != activity.device)
            {
                // One row while the program is not shutter-dependent, two once it is, so toggling
                // the switch adds or removes the rate row on the next refresh.
                if(!DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].isShutterDependant)
                    return  1;
                else
                    return  2;
            }
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.PoolTreatmentSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.PoolTreatmentSection.PoolTreatmentViewHolder(view);
        }

        public void setTitle(String title)
        {
            this.title =   title;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            PoolTreatmentViewHolder itemHolder  =   (PoolTreatmentViewHolder)   holder;
            final   PoolProgram programCache        =   DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // The adapter always constructs this section with index 0, so the cases below always
            // run.
            switch (index)
            {
                case  0:
                {
                    switch (position)
                    {
                        case  0:
                        {
                            itemHolder.tvTitle.setText(activity.getString(R.string.shutterMode));
                            itemHolder.tvStatus.setVisibility(View.GONE);
                            // The old listener is dropped before setChecked so binding the cached
                            // value does not write it back and trigger another refresh.
                            itemHolder.onOffSwitch.setOnCheckedChangeListener(null);
                            itemHolder.onOffSwitch.setChecked(programCache.isShutterDependant);
                            itemHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                {
                                    // Turning the switch off also resets the rate to 60, which the
                                    // second row shows as 100 %.
                                    programCache.isShutterDependant =   isChecked;
                                    if(!isChecked)
                                        programCache.auxiliaryCyclicDuration    =   60;
                                    // The refresh rebinds the section, so the rate row appears or
                                    // disappears with the new row count.
                                    activity.updateUI();
                                }
                            });
                            // The switch is enabled only when the second input, mInputs[1], is a
                            // shutter type; this assumes at least two inputs, and the section is
                            // shown when any input is a shutter.
                            Input.SensorType input2Type = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[1].getType();
                            if (Input.SensorType.shutter_NO == input2Type || Input.SensorType.shutter_NC == input2Type)
                                itemHolder.onOffSwitch.setEnabled(true);
                            else
                                itemHolder.onOffSwitch.setEnabled(false);
                            itemHolder.onOffSwitch.setVisibility(View.VISIBLE);
                            // Clears the row click so a recycled holder that last showed the rate
                            // row does not open the rate dialog from the switch row.
                            itemHolder.container.setOnClickListener(null);
                        }
                        break;

                        case  1:
                        {
                            itemHolder.tvTitle.setText(activity.getString(R.string.hourlyActivationRate));
                            // Shows auxiliaryCyclicDuration*100/60 with integer division: 30 shows
                            // "50" and 60 shows "100", followed by the compact percent unit.
                            itemHolder.tvStatus.setText((programCache.auxiliaryCyclicDuration * 100 / 60) + " " + activity.getString(R.string.compactPercentage));
                            itemHolder.tvStatus.setVisibility(View.VISIBLE);
                            // Drops a switch listener left by a recycled holder before hiding the
                            // switch on this row.
                            itemHolder.onOffSwitch.setOnCheckedChangeListener(null);
                            itemHolder.onOffSwitch.setVisibility(View.GONE);

                            itemHolder.container.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // Opens the rate picker dialog, which writes back in steps of
                                    // 6, that is 10 %.
                                    activity.onClickAuxiliaryCyclicDuration();
                                }
                            });
                        }
                        break;
                    }
                }
                break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                // Same 13sp header size as the automatic filtering section.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }

        class PoolTreatmentViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public PoolTreatmentViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                // The arrow stays hidden even for the clickable rate row.
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Single shock chlorination row with a description; it opens the boost screen through
     * onClickBoost and is greyed while a mode change is unsent.
     */
    static class ShockChlorinationSection extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public ShockChlorinationSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            if(null != activity.device)
                return  1;
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.ShockChlorinationSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.ShockChlorinationSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.ShockChlorinationSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // The mode test is the same as in the boost and manual command sections, so all three
            // grey out together.
            boolean modeChanged   =   activity.device.poolProgramming.mPrograms[activity.programIndex].mode !=   program.mode;
            if(modeChanged)
            {
                footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.ShockChlorinationSection.ShockChlorinationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            ShockChlorinationViewHolder itemHolder = (ShockChlorinationViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            boolean modeChanged   =   activity.device.poolProgramming.mPrograms[activity.programIndex].mode !=   program.mode;

            // The status line is filled with the shock chlorination description on every bind.
            itemHolder.tvTitle.setText(activity.getString(R.string.shockChlorination));
            itemHolder.tvStatus.setText(activity.getString(R.string.shockChlorinationDescription));
            itemHolder.tvStatus.setVisibility(View.VISIBLE);

            // While the mode is unsent the row has no click handler and no arrow.
            if (modeChanged)
            {
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                itemHolder.container.setOnClickListener(null);
                itemHolder.ivAlert.setVisibility(View.GONE);
            }
            else
            {
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.container.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Shares the ManualBoostActivity screen with the pool pump boost row.
                        activity.onClickBoost();
                    }
                });
                itemHolder.ivAlert.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class ShockChlorinationViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ShockChlorinationViewHolder(View view)
            {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The description text under the title is drawn in grey.
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lighting color change button; taps go to onClickChangeColor, and the button is greyed while
     * the device is communicating or its program is inactive.
     */
    static class ColorChangeSection extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public ColorChangeSection(PoolProgramActivity activity, String title, int index)
        {
            // Uses the home list item layout instead of the pool programming item, drawn here as a
            // centered text button.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Only lighting programs get the row; for other types the section would have no rows.
            if(null != activity.device && DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].programType   ==  PoolProgram.PoolProgramType.lighting)
                return  1;
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.ColorChangeSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.ColorChangeSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final PoolProgramActivity.ColorChangeSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.tvTitle.setText("");
            // The footer is always hidden; this section has no note to show.
            footerHolder.tvTitle.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.ColorChangeSection.ColorChangeViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            ColorChangeViewHolder itemHolder = (ColorChangeViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgram programAtDevice = activity.device.poolProgramming.mPrograms[activity.programIndex];
            // isCommunicating and the device's program state are both read from the device object,
            // not from the cache.
            boolean isCommunicating = CommunicationData.isCommunicating(activity.device);

            if (position == 0)
            {
                itemHolder.tvTitle.setText(activity.getString(R.string.changeColor));
                // No color change is offered while communication is going on or while the program
                // on the device is inactive.
                if (isCommunicating || programAtDevice.state == PoolProgram.PoolProgramState.inactive)
                {
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                    // The click handler sits on the whole item view, not on a container, since
                    // this layout's holder has none.
                    itemHolder.itemView.setOnClickListener(null);
                }
                else
                {
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { activity.onClickChangeColor(); }
                    });
                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class ColorChangeViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public ColorChangeViewHolder(View view)
            {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                // The title is centered so the row reads as a button rather than a list entry.
                tvTitle.setGravity(Gravity.CENTER);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Three-button speed selector; which cached speed it edits depends on program type and mode,
     * and each change refreshes the screen.
     */
    static class RadioGroupSection extends Section
    {
        PoolProgramActivity activity;
        int index;

        public RadioGroupSection(PoolProgramActivity activity, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_radiogroup_listitem);
            this.activity = activity;
            this.index = index;
        }
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new PoolProgramActivity.RadioGroupSection.RadioGroupSectionHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            RadioGroupSectionHolder viewHolder  =   (RadioGroupSectionHolder)   holder;
            final PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            switch (position)
            {
                case    0:
                {
                    // Labels are built from one format string with "1" to "3" and upper-cased.
                    viewHolder.speed1Button.setText(activity.getString(R.string.speed, "1").toUpperCase());
                    viewHolder.speed2Button.setText(activity.getString(R.string.speed, "2").toUpperCase());
                    viewHolder.speed3Button.setText(activity.getString(R.string.speed, "3").toUpperCase());
                    
                    // The listener is detached before the stored speed is checked, so binding does
                    // not write the same speed back.
                    viewHolder.speedRadioGroup.setOnCheckedChangeListener(null);
                    // Pool pump in on mode edits onSpeed, a pool pump in any other mode edits
                    // defaultProgramSpeed, and every other type edits auxiliarySpeed.
                    if(programCache.programType   ==  PoolProgram.PoolProgramType.poolPump)
                    {
                        if(programCache.mode ==   PoolProgram.PoolProgramMode.on)
                        {
                            // A stored speed outside 1 to 3 checks no button during this bind.
                            switch (programCache.onSpeed)
                            {
                                case  1:
                                {
                                    viewHolder.speed1Button.setChecked(true);
                                }
                                break;
                                case  2:
                                {
                                    viewHolder.speed2Button.setChecked(true);
                                }
                                break;
                                case  3:
                                {
                                    viewHolder.speed3Button.setChecked(true);
                                }
                                break;
                            }
                        }
                        else
                        {
                            switch (programCache.defaultProgramSpeed)
                            {
                                case  1:
                                {
                                    viewHolder.speed1Button.setChecked(true);
                                }
                                break;
                                case  2:
                                {
                                    viewHolder.speed2Button.setChecked(true);
                                }
                                break;
                                case  3:
                                {
                                    viewHolder.speed3Button.setChecked(true);
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Non-pool-pump programs store one auxiliary speed whatever their mode.
                        switch (programCache.auxiliarySpeed)
                        {
                            case  1:
                            {
                                viewHolder.speed1Button.setChecked(true);
                            }
                            break;
                            case  2:
                            {
                                viewHolder.speed2Button.setChecked(true);
                            }
                            break;
                            case  3:
                            {
                                viewHolder.speed3Button.setChecked(true);
                            }
                            break;
                        }
                    }

                    // The write target is chosen again from the cached type and mode when the
                    // button is pressed, matching the selection rule used above.
                    viewHolder.speedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int radioButtonSelectedId)
                        {
                            if(programCache.programType   ==  PoolProgram.PoolProgramType.poolPump)
                            {
                                if(programCache.mode   == PoolProgram.PoolProgramMode.on)
                                {
                                    switch (radioButtonSelectedId)
                                    {
                                        case  R.id.speed1RadioButton:   programCache.onSpeed    =   1;  break;
                                        case  R.id.speed2RadioButton:   programCache.onSpeed    =   2;  break;
                                        case  R.id.speed3RadioButton:   programCache.onSpeed    =   3;  break;
                                    }
                                }
                                else
                                {
                                    switch (radioButtonSelectedId)
                                    {
                                        case  R.id.speed1RadioButton:   programCache.defaultProgramSpeed    =   1;  break;
                                        case  R.id.speed2RadioButton:   programCache.defaultProgramSpeed    =   2;  break;
                                        case  R.id.speed3RadioButton:   programCache.defaultProgramSpeed    =   3;  break;
                                    }
                                }
                            }
                            else
                            {
                                switch (radioButtonSelectedId)
                                {
                                    case  R.id.speed1RadioButton:   programCache.auxiliarySpeed    =   1;  break;
                                    case  R.id.speed2RadioButton:   programCache.auxiliarySpeed    =   2;  break;
                                    case  R.id.speed3RadioButton:   programCache.auxiliarySpeed    =   3;  break;
                                }
                            }

                            // The refresh saves and posts the new speed through checkDifferences
                            // and rebinds the footer text.
                            activity.updateUI();
                        }
                    });
                }
                break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new PoolProgramActivity.RadioGroupSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;
            PoolProgram program   =   DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // The footer explains the field being edited: on speed, default program speed or
            // auxiliary speed.
            if(program.programType  ==  PoolProgram.PoolProgramType.poolPump)
            {
                if(program.mode ==   PoolProgram.PoolProgramMode.on)
                {
                    footerHolder.tvTitle.setText(activity.getString(R.string.onSpeedDescription));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    footerHolder.tvTitle.setText(activity.getString(R.string.defaultSpeedDescription));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                footerHolder.tvTitle.setText(activity.getString(R.string.auxiliarySpeedDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getContentItemsTotal() {
            // Always one row, with no device check, unlike most sections here.
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class RadioGroupSectionHolder extends RecyclerView.ViewHolder
        {
            private RadioGroup speedRadioGroup;
            private RadioButton speed1Button, speed2Button, speed3Button;


            public RadioGroupSectionHolder(View view)
            {
                super(view);

                speedRadioGroup =   (RadioGroup)    view.findViewById(R.id.speedRadioGroup);
                speed1Button    =   (RadioButton)    view.findViewById(R.id.speed1RadioButton);
                speed2Button    =   (RadioButton)    view.findViewById(R.id.speed2RadioButton);
                speed3Button    =   (RadioButton)    view.findViewById(R.id.speed3RadioButton);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Heat pump activation and standby thresholds, listed only in auto; a footer notes in on mode
     * that the heat pump's own set point is used.
     */
    static class TemperatureSetPointsSection  extends Section
    {
        PoolProgramActivity activity;
        String title;
        int index;

        public TemperatureSetPointsSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Two rows in auto, none otherwise, so in on mode only the header and the footer note
            // remain.
            if(null != activity.device && DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].mode   ==  PoolProgram.PoolProgramMode.auto)
                return  2;
            else
                return  0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The header text is never set here; the heat pump list passes an empty title, so the
            // header view is hidden.
            if (title.isEmpty()) headerHolder.tvTitle.setVisibility(View.GONE);
            else headerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new TemperatureSetPointsSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            final TemperatureSetPointsSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // The note appears only in on mode, where the adapter keeps this section visible
            // without rows.
            if(DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].mode   ==  PoolProgram.PoolProgramMode.on)
            {
                footerHolder.tvTitle.setText(activity.getString(R.string.pleaseNoteThisModeUsesTheSetpointTemperatureOfYourHeatPump));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
            else
                footerHolder.tvTitle.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new TemperatureSetPointsSection.TemperatureSetPointsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            TemperatureSetPointsSection.TemperatureSetPointsViewHolder itemHolder = (TemperatureSetPointsSection.TemperatureSetPointsViewHolder) holder;
            PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            switch (position)
            {
                case 0:
                {
                    itemHolder.tvTitle.setText(activity.getString(R.string.activationSetpoint));
                    // A set threshold shows its value followed by the Celsius unit, for example 28
                    // followed by the degree string; Integer.MAX_VALUE shows "unused".
                    itemHolder.tvStatus.setText(program.temperatureThresholdActive != Integer.MAX_VALUE ? Integer.toString(program.temperatureThresholdActive) + Input.SensorUnit.degreeCelsius.toString() : activity.getString(R.string.unused));
                    itemHolder.tvStatus.setVisibility(View.VISIBLE);
                }
                break;
                case 1:
                {
                    itemHolder.tvTitle.setText(activity.getString(R.string.standbySetpoint));
                    // Same display rule for the standby threshold.
                    itemHolder.tvStatus.setText(program.temperatureThresholdInactive != Integer.MAX_VALUE ? Integer.toString(program.temperatureThresholdInactive) + Input.SensorUnit.degreeCelsius.toString() : activity.getString(R.string.unused));
                    itemHolder.tvStatus.setVisibility(View.VISIBLE);
                }
                break;
            }

            // The row position becomes the popup index: 0 edits the activation threshold and 1 the
            // standby threshold.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onClickTemperatureSetPointsSection(position);
                }
            });

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class TemperatureSetPointsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public TemperatureSetPointsViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The status line starts hidden and grey; binding makes it visible for both set
                // point rows.
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view)
            {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }
}
