/*
 * Edits one time slot of a pool program: a start and end time picker, a seven-day selector and,
 * for a slot that already exists, a delete row. onCreate copies the cached slot, chosen by program
 * and slot index, into a private working window. The pickers and day rows change only that copy.
 * onValidate checks it against the program's other slots and then copies it back into the device
 * cache, so leaving any other way discards the edits. updateUI pushes the working window back into
 * the pickers, duration label and list; the day rows call it after each toggle so their marks are
 * redrawn.
 */
package fr.welmevio.connectedpool.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Calendar;

public class PoolWindowActivity extends WFBLActivity {

    /**
     * Pool controller whose cached programming is read and written; if it is null the activity
     * finishes during onCreate.
     */
    private Product device;

    private CurvesView curvesView;

    private CustomTimePicker mStartTimePicker;
    private CustomTimePicker mEndTimePicker;
    private TextView durationTextView;
    private FloatingActionButton mSendButton;

    private RecyclerView recyclerView;
    private PoolWindowRecyclerViewAdapter recyclerViewAdapter;

    private TextView mOptionTextView;

    /**
     * Working copy being edited; it is separate from the cache entry until onValidate copies it
     * back.
     */
    private PoolProgramming.PoolProgram.PoolWindow poolWindow;
    /**
     * Program and slot indices are kept in the saved state so a recreated activity edits the same
     * slot; a missing extra defaults to 0.
     */
    private int programIndex;
    private int windowIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_window_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = findViewById(R.id.sendButton);

        // Saved state wins over the intent, because the intent still holds the values the activity
        // was first started with.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
            windowIndex = savedInstanceState.getInt("windowIndex", 0);
        }
        else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
            windowIndex = getIntent().getIntExtra("windowIndex", 0);
        }

        device = connectedPool.getPoolController();
        if (device == null) {
            finish();
            return;
        }

        // A fresh window from a new program object is the target, so edits never touch the cached
        // object directly.
        poolWindow = (new PoolProgramming.PoolProgram(programIndex)).mWindows[windowIndex];
        // Only slots below the number of set windows hold real data; higher indices are treated as
        // a new slot.
        if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedWindows() > windowIndex) {
            DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mWindows[windowIndex].copyFieldsTo(poolWindow);
        }
        else {
            // A new slot gets bits 0 through 6 set, which the day rows read as all seven days
            // selected.
            poolWindow.setDays(127);
        }

        this.mEnteteTextView = findViewById(R.id.enteteTextView);
        this.mEnteteTextView.setText(getString(R.string.timeSlot) + " " + (windowIndex + 1));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoolWindowActivity.this.onBackPressed();
            }
        });

        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerViewAdapter = new PoolWindowRecyclerViewAdapter((PoolWindowActivity) mThisActivity);
        this.recyclerView.setAdapter(recyclerViewAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mThisActivity);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        this.mOptionTextView = findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);

        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onValidate();
            }
        });

        mStartTimePicker = (CustomTimePicker)findViewById(R.id.startTimePicker);
        mEndTimePicker = (CustomTimePicker)findViewById(R.id.endTimePicker);

        // Both pickers step in 5-minute increments, so start and end stay multiples of 5 minutes.
        mStartTimePicker.setMinutesGranularity(5);
        mEndTimePicker.setMinutesGranularity(5);

        // The two pickers share one area; the start and end radio buttons choose which one is
        // visible.
        mStartTimePicker.setClickable(false);
        mEndTimePicker.setClickable(false);

        ((RadioButton)findViewById(R.id.debutButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStart();
            }
        });

        ((RadioButton)findViewById(R.id.finButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEnd();
            }
        });

        durationTextView = findViewById(R.id.durationTextView);

        // Times are stored as minutes since midnight, so 08:30 becomes 8 * 60 + 30 = 510. Both
        // values are rebuilt from both pickers because setTime takes the pair together.
        mStartTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i1) {
                poolWindow.setTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute(), mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                // Duration is shown as hours:minutes; a duration of 90 prints as "01:30".
                durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", poolWindow.getDuration() / 60, poolWindow.getDuration() % 60));
            }
        });

        // Mirrors the start listener, so changing either picker recomputes the same pair and the
        // same duration text.
        mEndTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i1) {
                poolWindow.setTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute(), mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", poolWindow.getDuration() / 60, poolWindow.getDuration() % 60));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("programIndex", programIndex);
        outState.putInt("windowIndex", windowIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume so the pickers and list reflect the working window after any
        // interruption.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        if (this.recyclerViewAdapter != null) {
            this.recyclerViewAdapter.update();
        }

        // The clock style follows the system 12/24-hour setting each time, so a change made while
        // the screen was away shows on return.
        mStartTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
        mEndTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

        // Single-element arrays act as output parameters that getTime fills with the start and end
        // minutes.
        int time1[] = new int[1], time2[] = new int[1];
        poolWindow.getTime(time1, time2);
        int start = time1[0];
        int end = time2[0];

        // Only a value in 0..1439 maps to a valid clock time; anything else, such as an unset
        // slot, shows 00:00.
        if (start >= 0 && start < 24 * 60) {
            mStartTimePicker.setCurrentHour(start / 60);
            mStartTimePicker.setCurrentMinute(start % 60);
        }
        else {
            mStartTimePicker.setCurrentHour(0);
            mStartTimePicker.setCurrentMinute(0);
        }

        if (end >= 0 && end < 24 * 60) {
            mEndTimePicker.setCurrentHour(end / 60);
            mEndTimePicker.setCurrentMinute(end % 60);
        }
        else {
            mEndTimePicker.setCurrentHour(0);
            mEndTimePicker.setCurrentMinute(0);
        }

        durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", poolWindow.getDuration() / 60, poolWindow.getDuration() % 60));
    }

    /**
     * Runs from the Done button and from the delete row; only a window that passes validation is
     * stored.
     */
    private void onValidate() {
        String validationFailedMessage = getValidationFailedMessageFor(poolWindow);

        if (validationFailedMessage == null) {
            // Passes the duration multiplied by 60 to setOn before storing; a 90-minute slot
            // passes 5400.
            poolWindow.setOn(poolWindow.getDuration() * 60);
            // Storing happens by copying fields into the existing cache slot at the same program
            // and slot index, then the screen closes.
            poolWindow.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mWindows[windowIndex]);

            finish();

        }
        else {
            showWrongProgrammingPopup();
        }
    }

    /**
     * Blocks until the user acknowledges: the dialog cannot be cancelled, so only the OK button
     * closes it. The message is computed again from the same window.
     */
    private void showWrongProgrammingPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wrongProgramming);

        builder.setMessage(getValidationFailedMessageFor(poolWindow));
        // The listener does nothing; pressing the button only dismisses the dialog and leaves the
        // user editing.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        // The button is coloured after show because the dialog's buttons exist only once it is
        // shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Returns null when the window may be stored, otherwise the text to show. A reset window
     * always passes, which lets the delete row store it without checks.
     */
    private String getValidationFailedMessageFor(PoolProgramming.PoolProgram.PoolWindow window) {
        if (!window.isReset()) {
            // An end of 0 is accepted even when it is not after the start, so 22:00 to 00:00
            // passes, while 10:00 to 09:00 or 10:00 to 10:00 fails.
            if (window.start >= window.end && window.end != 0) {
                return App.getInstance().getString(R.string.theEndTimeMustBeLaterThanTheStartTime);
            }

            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];

            // Only the program's set windows are checked, and the slot being edited is skipped so
            // it cannot collide with its own stored version. The first overlap found is the one
            // reported.
            for (int i = 0; i < poolProgram.getNumberOfSettedWindows(); i++) {
                // Test overlapped time intervals
                if (windowIndex != i && window.overlaps(poolProgram.mWindows[i])) {
                    String message = App.getInstance().getString(R.string.theTimeSlotOverlapsWithAnotherOne) + " : ";
                    message += App.getInstance().getString(R.string.timeSlot);
                    message += " " + (i + 1) + " ";
                    // The message names the conflicting slot by its 1-based number and its time
                    // range.
                    message += "(" + poolProgram.mWindows[i].getTimeStringRepresentation(App.getInstance()) + ").";

                    return message;
                }
            }
        }

        return null;
    }

    /**
     * Shows the start picker and hides the end one; INVISIBLE keeps its space in the layout so the
     * area does not resize.
     */
    public void onClickStart() {
        mStartTimePicker.setVisibility(View.VISIBLE);
        mEndTimePicker.setVisibility(View.INVISIBLE);
    }

    public void onClickEnd() {
        mEndTimePicker.setVisibility(View.VISIBLE);
        mStartTimePicker.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void handleDeviceUpdate(Product device) {
        if (isResumed) {
            if (this.device != null && this.device.equals(device)) {
                // The popup is hidden only when neither the configuration nor the programming
                // differs. In every other case it is shown.
                if (!DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device)
                        && !DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device)) {
                    App.getInstance().hideModuleUpdatePopup();

                }
                else {
                    App.getInstance().showModuleUpdatePopup(mThisActivity);
                }

                this.updateUI();
            }
        }
    }

    /**
     * Holds two sections keyed "0" for the day rows and "1" for the delete row.
     */
    private class PoolWindowRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public PoolWindowRecyclerViewAdapter(PoolWindowActivity homeActivity) {
            this.addSection(String.valueOf(0), new PoolWindowDaysSection(homeActivity, "", 0));
            this.addSection(String.valueOf(1), new DeleteSection(homeActivity, "", 0));
        }

        /**
         * The delete row is visible only for a slot that already exists in the cache, since a new
         * slot has nothing to delete.
         */
        public void update() {
            PoolWindowActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(DataManager.getInstance().getDeviceCache(PoolWindowActivity.this.device).poolProgramming.mPrograms[PoolWindowActivity.this.programIndex].getNumberOfSettedWindows() > PoolWindowActivity.this.windowIndex);
            PoolWindowActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Seven rows, one per weekday, ordered from the locale's first day of the week; tapping a row
     * toggles that day's bit in the working window.
     */
    static class PoolWindowDaysSection extends Section {
        PoolWindowActivity activity;
        String title;
        int index;
        /**
         * One Calendar is reused for every bind, each bind setting its day before formatting.
         */
        Calendar c;

        public PoolWindowDaysSection(PoolWindowActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;

            c = Calendar.getInstance();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolWindowDaysViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            PoolWindowDaysViewHolder daysHolder = (PoolWindowDaysViewHolder) holder;


            // Calendar numbers Sunday 1 through Saturday 7. With Monday (2) first, position 0
            // gives 2, Monday, and position 6 gives 8 % 7 = 1, Sunday.
            c.set(Calendar.DAY_OF_WEEK, (c.getFirstDayOfWeek() + position) % 7);

            DateFormat df = new DateFormat();

            // "cccc" gives the full stand-alone weekday name, whose first letter is then
            // upper-cased.
            String day = (df.format("cccc", c.getTime()).toString());

            if (day.isEmpty() == false) {
                day = day.substring(0, 1).toUpperCase() + day.substring(1);
            }

            // Maps the row to a fixed bit where bit 0 is Monday and bit 6 is Sunday, whatever the
            // locale. With Monday first, pos equals position. With Sunday first, position 0 gives
            // -1, corrected to 6, Sunday.
            int pos = (position + (c.getFirstDayOfWeek() - 2)) % 7;
            if (pos < 0) {
                pos += 7;
            }

            // A check mark is shown only when that day's bit is set in the working window.
            boolean isUsed = (activity.poolWindow.getDays() & (1 << pos)) != 0;

            daysHolder.tvTitle.setText(day);
            daysHolder.ivAlert.setVisibility(isUsed ? View.VISIBLE : View.INVISIBLE);

            final int finalPos = pos;
            daysHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int days = activity.poolWindow.getDays();
                    // Clears the bit if the day was selected, else sets it. isUsed comes from the
                    // last bind; updateUI rebinds every row, so it stays in step.
                    days = isUsed ? (days & ~(1 << finalPos)) : days | (1 << finalPos);
                    activity.poolWindow.setDays(days);
                    // updateUI makes the adapter rebind the rows so the new mark is drawn.
                    activity.updateUI();
                }
            });
        }

        @Override
        public int getContentItemsTotal() {
            // Always seven rows, one per bit 0 to 6.
            return 7;
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class PoolWindowDaysViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public PoolWindowDaysViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                container = view.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                // mutate keeps the tint from reaching other users of the same check mark drawable.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                ivAlert.setImageDrawable(drawable);

                // The shared row layout's product image and status text are not used here; the
                // check mark starts hidden until bind decides.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }

    }


    /**
     * Single-row section that deletes the slot by resetting the working window and storing it.
     */
    static class DeleteSection extends Section {
        PoolWindowActivity activity;
        String title;
        int index;

        public DeleteSection(PoolWindowActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DeleteViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DeleteViewHolder daysHolder = (DeleteViewHolder) holder;

            // Only the section created with index 0 styles and wires its row, which is how the
            // adapter builds it.
            if (index == 0) {

                if (position == 0) {
                    daysHolder.ivProduct.setVisibility(View.GONE);
                    daysHolder.tvTitle.setText(R.string.delete);
                    daysHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                    daysHolder.tvTitle.setGravity(Gravity.CENTER);
                }

                daysHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resetting first makes validation skip its checks, so onValidate stores
                        // the reset window into the cache slot and closes the screen.
                        activity.poolWindow.doReset();
                        activity.onValidate();
                    }
                });
            }
        }

        @Override
        public int getContentItemsTotal() {
            // Always one row, the delete button.
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class DeleteViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DeleteViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);

                // The alert image is never shown in the delete row.
                ivAlert.setVisibility(View.GONE);
            }
        }

    }
}
