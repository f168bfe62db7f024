/*
 * Edits one variable-speed filtration window of a pool controller program. A working copy of the
 * window is loaded from the device cache and changed through a sectioned list: speed, start and
 * end, continuous or on/off cycling, weekdays, and delete. The copy is written back to the cache
 * only when the toolbar option is pressed and validation passes. The program and window are chosen
 * by two indices taken from the saved state or from the launching intent. Time dialogs are given
 * mButtonHandler and report their results to it as messages. Every handled message and most row
 * edits end with updateUI, which rebinds the whole list from poolWindowCpy and windowContinue.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.dialogs.VariableSpeedWindowOffTimeDialog;
import fr.welmevio.connectedpool.dialogs.VariableSpeedWindowOnTimeDialog;
import fr.welmevio.connectedpool.dialogs.VariableSpeedWindowStartEndDialog;

import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the indices and both copies of the window; the nested sections read and write these
 * private fields directly through their activity reference, so the state must live in fields
 * rather than locals.
 */
public class VariableSpeedPoolWindowActivity extends WFBLActivity {

    private RecyclerView recyclerView;
    private PoolVariableSpeedWindowRecyclerViewAdapter recyclerViewAdapter;

    private CurvesView curvesView;
    private TextView mEnteteTextView;
    private TextView mOptionTextView;

    /**
     * Positions of the program in the cached mPrograms array and of the window in that program's
     * variable speed window list; both default to 0 when neither saved state nor intent supplies
     * them.
     */
    private int programIndex;
    private int windowIndex;
    /**
     * Snapshot of the cached window as it was on entry, or a fresh window when the index is past
     * the set windows; it is not edited afterwards and only decides between the add and validate
     * labels.
     */
    private PoolProgramming.PoolProgram.PoolWindow poolWindow;
    /**
     * Working copy that every section and dialog result edits; onValidate copies it into the
     * cached window, or for a new window adds this object itself to the list.
     */
    private PoolProgramming.PoolProgram.PoolWindow poolWindowCpy;

    /**
     * True when the window filters continuously, meaning an off time of 0; it switches the timing
     * section between 2 and 4 rows.
     */
    private boolean windowContinue;


    /**
     * Views and listeners are set up first, then the indices are read, then the device is checked,
     * so the cache lookups below only run once a device exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.variable_speed_pool_window_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The toolbar arrow behaves like the back button, which closes the screen without writing
        // the working copy to the cache.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        this.mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        this.mOptionTextView = (TextView) findViewById(R.id.optionTextView);

        this.mOptionTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The option text is the save action; initValues labels it add or validate.
        this.mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });


        /**
         * Retrieve window from current seleted device
         */
        if (savedInstanceState != null) {
            // Saved state wins over the intent, so a recreated screen keeps the same window;
            // missing keys fall back to 0.
            programIndex = savedInstanceState.getInt("programIndex", 0);
            windowIndex = savedInstanceState.getInt("windowIndex", 0);
        }
        else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
            windowIndex = getIntent().getIntExtra("windowIndex", 0);
        }

        // Without a pool controller there is no device cache to read, so the screen closes and
        // returns before anything below runs.
        this.device = this.connectedPool.getPoolController();
        if (this.device == null) {
            finish();
            return ;
        }

        this.poolWindow = new PoolProgramming.PoolProgram.PoolWindow();
        // Only an index below the count of set windows refers to an existing entry; otherwise
        // poolWindow stays a new empty window and the screen works as an add.
        if (DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[programIndex].getNumberOfSettedWindows() > windowIndex)
            DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[programIndex].mVariableSpeedWindows.get(windowIndex).copyFieldsTo(this.poolWindow);


        // The working copy is taken from poolWindow, so leaving with back leaves both the cache
        // and poolWindow unchanged.
        this.poolWindowCpy = new PoolProgramming.PoolProgram.PoolWindow();
        this.poolWindow.copyFieldsTo(this.poolWindowCpy);

        // The slot number shown is 1-based: windowIndex 0 gives the timeSlot text followed by 1.
        this.mEnteteTextView.setText(getString(R.string.timeSlot) + " " + (windowIndex + 1));

        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // initValues runs before onResume calls updateUI, so the rows are refreshed with
        // windowContinue and the copy's defaults already set.
        this.recyclerViewAdapter = new PoolVariableSpeedWindowRecyclerViewAdapter((VariableSpeedPoolWindowActivity) mThisActivity);
        this.recyclerView.setAdapter(this.recyclerViewAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        this.initValues();
    }


    @Override
    protected void onResume() {
              // Refreshes the list each time the screen comes to the front, including right after
              // onCreate.
              super.onResume();

        this.updateUI();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the two indices are saved, not the working copy, so a recreated screen reloads the
        // window from the cache and unsaved edits are lost.
        super.onSaveInstanceState(outState);
        outState.putInt("programIndex", programIndex);
        outState.putInt("windowIndex", windowIndex);
    }


    /**
     * Fills gaps in the working copy and picks the option label. When poolWindow reports isReset,
     * the label is add and the copy gets speed 2 and days 0x7F, which sets bits 0 to 6 and so
     * selects all seven days.
     */
    private void initValues() {

        this.mOptionTextView.setVisibility(View.VISIBLE);

        if (this.poolWindow.isReset()) {
            this.mOptionTextView.setText(R.string.add);
            poolWindowCpy.setSpeed(2);
            poolWindowCpy.setDays(0x7F);
        }
        else {
            this.mOptionTextView.setText(R.string.valider);
        }

        // A negative start is treated as unset, and both start and end become 0.
        if (poolWindowCpy.start < 0)
        {
            poolWindowCpy.start = 0;
            poolWindowCpy.end = 0;
        }
        // An off time of -1 is turned into continuous filtration: on covers the whole window, the
        // duration times 60, and off is 0. The next check then sets windowContinue to true.
        if (poolWindowCpy.getOff() == -1)
        {
            poolWindowCpy.setOn(poolWindowCpy.getDuration() * 60);
            poolWindowCpy.setOff(0);
        }
        // windowContinue is set true only here and by the switch; a window with a positive off
        // time keeps the default false.
        if (poolWindowCpy.getOff() == 0)
            windowContinue = true;
    }


    /**
     * Rebinds every section from the activity's state; it is called from onResume, the handler,
     * the continuous switch and the day rows.
     */
    @Override
    protected void updateUI() {
        recyclerViewAdapter.update();
    }


    /**
     * Writes back only when getValidationFailedMessageFor returns null; otherwise the screen stays
     * open and shows the message.
     */
    private void onValidate()
    {
        if (getValidationFailedMessageFor(poolWindowCpy) == null)
        {
            // The same index test as in onCreate decides whether the cached window is overwritten
            // field by field or poolWindowCpy is appended as a new entry.
            if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedWindows() > windowIndex)
                poolWindowCpy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mVariableSpeedWindows.get(windowIndex));
            else
                DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mVariableSpeedWindows.add(poolWindowCpy);
            finish();
        }
        else
        {
            showWrongProgrammingPopup();
        }
    }


    /**
     * The message is computed again from poolWindowCpy, so it matches the failure onValidate
     * found. The dialog cannot be dismissed by touching outside, and its single button only closes
     * it.
     */
    private void showWrongProgrammingPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wrongProgramming);
        builder.setMessage(getValidationFailedMessageFor(poolWindowCpy));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.show();
        // The button colour is set after show because the AlertDialog only returns its buttons
        // once the dialog has been created.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
    }


    /**
     * Returns null when the window is acceptable, and a window that reports isReset always passes.
     * Otherwise start must be before end, except that an end of 0 always passes. For example,
     * start 600 with end 600 fails, and start 600 with end 0 passes.
     */
    private String getValidationFailedMessageFor(PoolProgramming.PoolProgram.PoolWindow poolWindow) {
        if (!poolWindow.isReset()) {
            if ((poolWindow.start >= poolWindow.end) && poolWindow.end != 0)
                return App.getInstance().getString(R.string.theEndTimeMustBeLaterThanTheStartTime);
        }
        return null;
    }


    /**
     * Formats a split duration with two-digit fields and drops the hour part when hours is zero.
     * For example, 1 and 5 give 01, the compact hour text, a space, 05 and the compact minute
     * text, while 0 and 45 give only 45 and the compact minute text. The fixed locale makes the
     * number formatting independent of the device locale.
     */
    private String showDuration(int hours, int minutes)
    {
        return hours > 0 ? String.format(Locale.FRANCE,"%02d%s %02d%s", hours, getString(R.string.compactHour), minutes, getString(R.string.compactMinute)) :
                String.format(Locale.FRANCE, "%02d%s", minutes, getString(R.string.compactMinute));
    }


    /**
     * Four sections in display order under keys 0 to 3: speed choice, timing, weekdays and delete.
     * Only the speed section has no header.
     */
    private class PoolVariableSpeedWindowRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public PoolVariableSpeedWindowRecyclerViewAdapter(VariableSpeedPoolWindowActivity activity ) {
            super();

            addSection("0", new RadioGroupSection(activity, 0));
            addSection("1", new VariableSpeedPoolWindowSection(activity, 0));
            addSection("2", new PoolWindowDaysSection(activity, getString(R.string.days), 0));
            addSection("3", new DeleteSection(activity, 0));

            getSection("0").setHasHeader(false);
            getSection("1").setHasHeader(true);
            getSection("2").setHasHeader(true);
            getSection("3").setHasHeader(true);
        }


        /**
         * Refreshes everything rather than single rows, because a change to windowContinue changes
         * how many rows the timing section has.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * A single row of three radio buttons bound to the working copy's speed, 1 to 3.
     */
    static class RadioGroupSection extends Section {

        VariableSpeedPoolWindowActivity activity;
        int index;


        public RadioGroupSection(VariableSpeedPoolWindowActivity activity, int index) {
            super(R.layout.custom_header, R.layout.custom_radiogroup_listitem);
            this.activity = activity;
            this.index = index;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new RadioGroupSectionHolder(view);
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            RadioGroupSectionHolder itemHolder = (RadioGroupSectionHolder) holder;

            switch (position) {
                case 0:

                   itemHolder.speed1Button.setText(activity.getString(R.string.speed, "1").toUpperCase());
                   itemHolder.speed2Button.setText(activity.getString(R.string.speed, "2").toUpperCase());
                   itemHolder.speed3Button.setText(activity.getString(R.string.speed, "3").toUpperCase());

                    // The listener is removed before a button is checked, so binding does not
                    // write the speed back. A speed outside 1 to 3 matches no case, so this code
                    // checks no button.
                    itemHolder.speedRadioGroup.setOnCheckedChangeListener(null);

                    switch (activity.poolWindowCpy.getSpeed())
                    {
                        case 1:
                            itemHolder.speed1Button.setChecked(true);
                            break;
                        case 2:
                            itemHolder.speed2Button.setChecked(true);
                            break;
                        case 3:
                            itemHolder.speed3Button.setChecked(true);
                            break;
                    }

                    // Each change is written straight into the working copy; no refresh follows,
                    // since no other row reads the speed.
                    itemHolder.speedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.speed1RadioButton:
                                    activity.poolWindowCpy.setSpeed(1);
                                    break;
                                case R.id.speed2RadioButton:
                                    activity.poolWindowCpy.setSpeed(2);
                                    break;
                                case R.id.speed3RadioButton:
                                    activity.poolWindowCpy.setSpeed(3);
                                    break;
                            }
                        }
                    });
                    break;
            }
        }


        @Override
        public int getContentItemsTotal() {
            return 1;
        }


        class RadioGroupSectionHolder extends RecyclerView.ViewHolder {

            private RadioGroup speedRadioGroup;
            private RadioButton speed1Button;
            private RadioButton speed2Button;
            private RadioButton speed3Button;

            public RadioGroupSectionHolder(View itemView) {
                super(itemView);

                speedRadioGroup = (RadioGroup)itemView.findViewById(R.id.speedRadioGroup);
                speed1Button = (RadioButton) itemView.findViewById(R.id.speed1RadioButton);
                speed2Button = (RadioButton) itemView.findViewById(R.id.speed2RadioButton);
                speed3Button = (RadioButton) itemView.findViewById(R.id.speed3RadioButton);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }
    }


    /**
     * Timing rows: 0 is start and end, 1 is the continuous filtration switch, 2 is the on time and
     * 3 is the off time. Rows 2 and 3 exist only when windowContinue is false, so a continuous
     * window shows two rows.
     */
    static class VariableSpeedPoolWindowSection extends Section {

        int index;
        VariableSpeedPoolWindowActivity activity;


        public VariableSpeedPoolWindowSection(VariableSpeedPoolWindowActivity activity, int index) {
            super(R.layout.custom_header, R.layout.custom_listitem);

            this.index = index;
            this.activity = activity;
        }


        @Override
        public int getContentItemsTotal() {

            return activity.windowContinue ? 2 : 4;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // View type 0 is the switch row, as assigned by getItemViewTypeForPosition.
            if (viewType == 0)
                return new SwitchViewHolder(view);
            else
                return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            Drawable baseDrawable;
            Drawable overlayDrawable;

            switch (position) {
                case 0:
                    CustomViewHolder customViewHolder = (CustomViewHolder) holder;

                    customViewHolder.ivProduct.setImageResource(R.drawable.play);
                    // mutate gives this view its own drawable state, so the colour filter does not
                    // tint other uses of the same resource.
                    customViewHolder.ivProduct.getDrawable().mutate();
                    customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                    customViewHolder.tvTitle.setText(String.format("%s / %s", activity.getString(R.string.debut), activity.getString(R.string.fin)));
                    customViewHolder.tvInfo.setText(activity.poolWindowCpy.getTimeStringRepresentation(activity));

                    customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog gets the current start and end and posts its result to
                            // mButtonHandler, which then recomputes on and off.
                            new VariableSpeedWindowStartEndDialog(activity, activity.mButtonHandler, 0, activity.poolWindowCpy.start, activity.poolWindowCpy.end, false).show();
                        }
                    });
                    break;
                case 1:
                    SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;

                    // The icon is two tinted layers combined in a LayerDrawable: a grey base with
                    // a primary-coloured mark on top.
                    baseDrawable = ContextCompat.getDrawable(activity, R.drawable.drop_alonecontinue);
                    baseDrawable.mutate();
                    baseDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                    overlayDrawable = ContextCompat.getDrawable(activity, R.drawable.continu);
                    overlayDrawable.mutate();
                    overlayDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{baseDrawable, overlayDrawable});

                    switchViewHolder.ivProduct.setImageDrawable(layerDrawable);

                    switchViewHolder.tvTitle.setText(R.string.continuousFiltration);

                    // As with the radio group, the listener is cleared before setChecked, so a
                    // rebind does not run the toggle logic.
                    switchViewHolder.continuousSwitch.setOnCheckedChangeListener(null);
                    switchViewHolder.continuousSwitch.setChecked(activity.windowContinue);
                    switchViewHolder.continuousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Turning continuous on gives on the full window length and off 0.
                            // Turning it off resets on to 600 and off to 3000, then trims off so
                            // that on plus off fits the window. For example, with a duration of 30
                            // the limit is 1800, so off becomes 1800 - 600 = 1200.
                            activity.windowContinue = isChecked;
                            if (activity.windowContinue == true)
                            {
                                activity.poolWindowCpy.setOff(0);
                                activity.poolWindowCpy.setOn(activity.poolWindowCpy.getDuration() * 60);
                            }
                            else {
                                activity.poolWindowCpy.setOn(600);
                                activity.poolWindowCpy.setOff(3000);
                                if (activity.poolWindowCpy.getOn() + activity.poolWindowCpy.getOff() > activity.poolWindowCpy.getDuration() * 60)
                                    activity.poolWindowCpy.setOff((activity.poolWindowCpy.getDuration() * 60) - activity.poolWindowCpy.getOn());
                            }
                            // The refresh adds or removes the on and off rows to match the new
                            // state.
                            activity.updateUI();
                        }
                    });
                    break;
                case 2:
                    CustomViewHolder customViewHolder2 = (CustomViewHolder) holder;

                    customViewHolder2.ivProduct.setImageResource(R.drawable.drop_new_reverse);
                    customViewHolder2.ivProduct.getDrawable().mutate();
                    customViewHolder2.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                    customViewHolder2.tvTitle.setText(activity.getString(R.string.on));

                    customViewHolder2.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The on dialog is passed the current on value and the window length
                            // times 60; its result comes back through mButtonHandler.
                            new VariableSpeedWindowOnTimeDialog(activity, activity.device, activity.mButtonHandler, activity.poolWindowCpy.getOn(), activity.poolWindowCpy.getDuration() * 60).show();
                        }
                    });

                    // on is split into whole hours and leftover minutes, with remaining seconds
                    // dropped; 3900 gives 1 and 5.
                    int on = activity.poolWindowCpy.getOn();
                    int hours = on / 3600;
                    int minutes = (on - hours * 3600) / 60;
                    customViewHolder2.tvInfo.setText(activity.showDuration(hours, minutes));
                    break;
                case 3:
                    CustomViewHolder customViewHolder3 = (CustomViewHolder) holder;

                    baseDrawable = ContextCompat.getDrawable(activity, R.drawable.drop_alonesoak);
                    baseDrawable.mutate();
                    baseDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                    overlayDrawable = ContextCompat.getDrawable(activity, R.drawable.soak);
                    overlayDrawable.mutate();
                    overlayDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    layerDrawable = new LayerDrawable(new Drawable[]{baseDrawable, overlayDrawable});

                    customViewHolder3.ivProduct.setImageDrawable(layerDrawable);
                    customViewHolder3.tvTitle.setText(activity.getString(R.string.off));

                    customViewHolder3.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new VariableSpeedWindowOffTimeDialog(activity, activity.device, activity.mButtonHandler, activity.poolWindowCpy.getOff(), activity.poolWindowCpy.getDuration() * 60).show();
                        }
                    });

                    // Same split as for on: 3000 gives 0 hours and 50 minutes, so only the minutes
                    // are shown.
                    int off = activity.poolWindowCpy.getOff();
                    hours = off / 3600;
                    minutes = (off - hours * 3600) / 60;
                    customViewHolder3.tvInfo.setText(activity.showDuration(hours, minutes));
                    break;
            }
        }


        /**
         * Holder for the icon, title and info rows; the alert icon is hidden for every row that
         * uses it.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {

            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;


            public CustomViewHolder(View itemView) {
                super(itemView);
                this.ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                this.ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                this.tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                this.tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);

                ivAlert.setVisibility(View.GONE);
            }
        }


        /**
         * Holder for the continuous filtration row; its switch is the internetSwitch view of the
         * internet_listitem layout.
         */
        class SwitchViewHolder extends RecyclerView.ViewHolder {

            ImageView ivProduct;
            TextView tvTitle;
            Switch continuousSwitch;


            public SwitchViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                continuousSwitch = (Switch) itemView.findViewById(R.id.internetSwitch);
            }
        }
        /**
         * Only position 1, the continuous switch, uses view type 0.
         */
        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return position == 1 ? 0 : 1;
        }


        /**
         * Maps each view type to its layout, so the switch row and the other rows inflate
         * different layouts.
         */
        @Override
        public int getItemResourceId(int viewType) {

            return viewType == 0 ? R.layout.internet_listitem : R.layout.custom_listitem;
        }
    }


    /**
     * Seven day rows starting at the locale's first day of the week; each row toggles one bit of
     * the working copy's days mask, where bit 0 is Monday.
     */
    static class PoolWindowDaysSection extends Section {

        VariableSpeedPoolWindowActivity activity;
        String title;
        int index;
        Calendar calendar;


        public PoolWindowDaysSection(VariableSpeedPoolWindowActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
            // One Calendar is kept and moved to each row's weekday during binding, and is used
            // only to name the day.
            this.calendar = Calendar.getInstance();
        }


        @Override
        public int getContentItemsTotal() {

            return 7;
        }


        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // The header shows the title given at construction, in capitals.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(this.title);
            headerHolder.tvTitle.setAllCaps(true);
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolWindowDaysViewHolder(view);
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The shared calendar is first set to the row's weekday, counted from the first day of
            // the week, and the full standalone day name is then read with the cccc pattern.
            PoolWindowDaysViewHolder itemViewHolder = (PoolWindowDaysViewHolder)holder;


            // Day
            this.calendar.set(Calendar.DAY_OF_WEEK, ((this.calendar.getFirstDayOfWeek() + position) % 7));

            DateFormat    df = new DateFormat();
            String dayString = df.format("cccc", this.calendar.getTime()).toString();

            // Only the first letter is capitalized; the isEmpty check keeps substring from failing
            // on an empty name.
            if (!dayString.isEmpty())
                dayString = dayString.substring(0, 1).toUpperCase() + dayString.substring(1);

            itemViewHolder.tvTitle.setText(dayString);

            // 2 is Calendar.MONDAY, so subtracting it maps Monday to bit 0. For example, with
            // Sunday (1) as the first day, row 0 gives (0 + 1 - 2) % 7 = -1, which becomes 6, the
            // Sunday bit, and row 1 gives 0, Monday.
            int firstDay = 2;

            // Bit position : Monday == 0 index
            int offset = (position + this.calendar.getFirstDayOfWeek() - firstDay) % 7;
            // Java's % keeps the sign of the left operand, so a negative result is wrapped back
            // into the range 0 to 6.
            if (offset < 0)
                offset += 7; // Week days count
            final int dayOffset = offset;

            // Check selected days
            final boolean isUsed = ((1 << dayOffset) & this.activity.poolWindowCpy.getDays()) != 0;

            // The checkmark is shown when the row's bit is set in the mask; INVISIBLE hides it
            // while keeping its layout space.
            itemViewHolder.ivAlert.setVisibility(isUsed ? View.VISIBLE : View.INVISIBLE);

            // isUsed is fixed when the row is bound; each click refreshes the list, so the row is
            // rebound with the new state before it can be clicked again.
            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only this day's bit is cleared or set, and the other days stay as they are.
                    // For example, with days 0x7F and Monday at bit 0, the new value is 0x7E.
                    int newDaysValue = 0;

                    // Get current day set
                    int days = activity.poolWindowCpy.getDays();

                    // Revert day
                    if (isUsed)
                        newDaysValue = days & ~(1 << dayOffset);
                    else {
                        newDaysValue = days | (1 << dayOffset);
                    }

                    activity.poolWindowCpy.setDays(newDaysValue);
                    activity.updateUI();
                }
            });
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;


            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }


        /**
         * The half list item is reduced to a title and a checkmark: the product icon and status
         * text are removed, and the checkmark starts out invisible.
         */
        class PoolWindowDaysViewHolder extends RecyclerView.ViewHolder {

            private final LinearLayout container;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;


            public PoolWindowDaysViewHolder(View itemView) {
                super(itemView);

                this.ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                this.ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                this.tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                this.tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                this.container = (LinearLayout) itemView.findViewById(R.id.container);

                // The checkmark is tinted on a mutated drawable, so other uses of the resource are
                // not tinted.
                final Drawable checkmarkDrawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                checkmarkDrawable.mutate();
                checkmarkDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                ivAlert.setImageDrawable(checkmarkDrawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * One red row that removes the window from the cache and closes the screen.
     */
    static class DeleteSection extends Section {

        VariableSpeedPoolWindowActivity activity;
        int index;


        public DeleteSection(VariableSpeedPoolWindowActivity activity, int index) {
            super(R.layout.custom_header, R.layout.half_centered_custom_listitem);

            this.activity = activity;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal() {

            return 1;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DeleteSectionHolder(view);
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DeleteSectionHolder itemHolder = (DeleteSectionHolder) holder;

            switch (position) {
                case 0:
                    itemHolder.tvTitle.setText(R.string.deleteWindow);
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An existing window is removed from the cache by index straight away,
                            // with no confirmation, and the screen closes.
                            if (DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].mVariableSpeedWindows.size() > activity.windowIndex)
                                DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].mVariableSpeedWindows.remove(activity.windowIndex);
                            // The screen also closes when nothing was removed, as for a new window
                            // whose index is past the end of the list.
                            activity.finish();
                        }
                    });
                    break;
            }
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        /**
         * Only the title is shown; the icon, alert and info views are hidden.
         */
        class DeleteSectionHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;


            public DeleteSectionHolder(View itemView) {
                super(itemView);

                this.ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                this.ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                this.tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                this.tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);

                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
                ivProduct.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Receives the results of the three time dialogs by message code, applies them to the working
     * copy, and refreshes the list after every message, whether its code matched or not.
     */
    protected Handler mButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b;
            switch (msg.what) {
                // Start / end dialog result
                case 1397051211:
                    b = msg.getData();

                    // The previous start and end are kept to tell whether the dialog changed
                    // anything; a missing result key sets the value to -1.
                    int start = poolWindowCpy.start;
                    int end = poolWindowCpy.end;

                    poolWindowCpy.start = b.getInt("variable_speed_window_start_result", -1);
                    poolWindowCpy.end = b.getInt("variable_speed_window_end_result", -1);

                    // Only a real change resets the on and off times, by the same rules as the
                    // continuous switch: the full length when continuous, otherwise on 600 and off
                    // 3000 trimmed to fit.
                    if (start != poolWindowCpy.start || end != poolWindowCpy.end)
                    {
                        if(windowContinue == true)
                        {
                            poolWindowCpy.setOff(0);
                            poolWindowCpy.setOn(poolWindowCpy.getDuration() * 60);
                        }
                        else {
                            poolWindowCpy.setOn(600);
                            poolWindowCpy.setOff(3000);
                            if(poolWindowCpy.getOn() + poolWindowCpy.getOff() > poolWindowCpy.getDuration() * 60)
                                poolWindowCpy.setOff((poolWindowCpy.getDuration() * 60) - poolWindowCpy.getOn());
                        }
                    }
                    break;
                // Off time dialog result
                case 4804427:
                    b = msg.getData();
                    // After a new off time, on is shortened if the pair no longer fits in the
                    // window. For example, with a length of 1800, on 600 and off 1500 make on 300.
                    poolWindowCpy.setOff(b.getInt("variable_speed_window_off_time_result"));
                    if(poolWindowCpy.getOn() + poolWindowCpy.getOff() > poolWindowCpy.getDuration() * 60)
                        poolWindowCpy.setOn((poolWindowCpy.getDuration() * 60) - poolWindowCpy.getOff());
                    break;
                // On time dialog result
                case 5066571:
                    b = msg.getData();
                    // After a new on time, off is shortened instead, so the value just chosen is
                    // kept. For example, with a length of 1800, on 1500 and off 3000 make off 300.
                    poolWindowCpy.setOn(b.getInt("variable_speed_window_on_time_result"));
                    if(poolWindowCpy.getOn() + poolWindowCpy.getOff() > poolWindowCpy.getDuration() * 60)
                        poolWindowCpy.setOff((poolWindowCpy.getDuration() * 60) - poolWindowCpy.getOn());
                    break;
            }
            updateUI();
        }
    };
}
