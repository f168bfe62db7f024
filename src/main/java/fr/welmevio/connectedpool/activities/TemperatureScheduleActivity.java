/*
 * Edits one temperature schedule of one pool program on a working copy and writes it to the device
 * cache only when the user confirms or deletes. onCreate reads the program index, the schedule
 * index and an optional preset JSON from the saved state or the launching intent. It then fills
 * the copy from the cached schedule when that slot is already set, or from the preset otherwise.
 * The weekday rows toggle bits of the copy's days mask and call updateUI, which rebinds every row
 * through the adapter. onValidate copies the result back, re-sorts the program and returns to
 * PoolProgramActivity.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Calendar;

import org.json.JSONObject;

public class TemperatureScheduleActivity extends WFBLActivity {
    private int programIndex;
    private int scheduleIndex;
    private Product device;

    private CurvesView curvesView;
    private TextView mOptionTextView;

    private PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule;
    private RecyclerView recyclerView;
    private TemperatureScheduleRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Preset picked in the presets list, as JSON; it starts as an empty object so that a missing
     * or unreadable extra still leaves a non-null value.
     */
    private JSONObject selectedPreset = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.temperature_schedule_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        // A recreated activity takes its indexes and preset from the saved bundle, and a fresh one
        // takes them from the intent extras; in both cases a missing index falls back to 0.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
            scheduleIndex = savedInstanceState.getInt("scheduleIndex", 0);

            // Parse failures are swallowed, so selectedPreset keeps its initial empty object.
            try {
                selectedPreset = new JSONObject(savedInstanceState.getString("selectedPreset", ""));
            } catch (Exception e) {

            }
        } else {
            if (getIntent() != null) {
                programIndex = getIntent().getIntExtra("programIndex", 0);
                scheduleIndex = getIntent().getIntExtra("scheduleIndex", 0);
                try {
                    selectedPreset = new JSONObject(getIntent().getStringExtra("selectedPreset"));
                } catch (Exception e) {

                }
            }
        }

        // Without a pool controller there is no device cache to edit, so the screen closes before
        // reaching DataManager.
        device = connectedPool.getPoolController();
        if (device == null) {
            finish();
            return;
        }

        // The working copy is a slot of a newly built program, so edits stay off the cached
        // programming until onValidate copies them over.
        temperatureSchedule = new PoolProgramming.PoolProgram(programIndex).temperatureSchedules[scheduleIndex];
        // A scheduleIndex below the number of set schedules means an existing schedule is being
        // edited, so the cached values fill the copy; otherwise the slot is new and the copy is
        // decoded from the preset JSON.
        if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedSchedules() > scheduleIndex) {
            DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureSchedules[scheduleIndex].copyFieldsTo(temperatureSchedule);
        } else {
            PoolProgramming.PoolProgram.TemperatureSchedule t = new PoolProgramming.PoolProgram.TemperatureSchedule();
            if (selectedPreset == null || selectedPreset.length() == 0) {
                finish();
            }

            t.jsonIJCDecode(selectedPreset);
            t.copyFieldsTo(temperatureSchedule);
        }

        // The header shows the copy's name, which comes from the cache or from the preset
        // depending on the branch above.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(temperatureSchedule.name);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The adapter is built only after temperatureSchedule is ready, because the day rows read
        // the copy's days mask when they are bound.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new TemperatureScheduleRecyclerViewAdapter(((TemperatureScheduleActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValidate();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the indexes and the preset are saved, so on recreation the working copy is rebuilt
        // from the cache or the preset and unconfirmed day toggles are not kept.
        outState.putInt("programIndex", programIndex);
        outState.putInt("scheduleIndex", scheduleIndex);
        if (selectedPreset != null) {
            outState.putString("selectedPreset", selectedPreset.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume keeps the delete row's visibility and the day checkmarks in
        // step with the current cache.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // onCreate returns before creating the adapter when there is no device, so this guard
        // skips the refresh in that case.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * The working copy is written into the cached program first, so that sortTemperatureSchedules
     * and uncheckDaysIfNeeded act on the new values; the screen then navigates back.
     */
    private void onValidate() {
        temperatureSchedule.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureSchedules[scheduleIndex]);
        DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].sortTemperatureSchedules();
        DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].uncheckDaysIfNeeded(scheduleIndex);

        Intent intent = new Intent(mThisActivity, PoolProgramActivity.class);
        // CLEAR_TOP reuses a PoolProgramActivity already in the task and finishes every activity
        // above it, which closes this editor.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Holds two sections keyed "0" and "1": the seven weekday rows and a single delete row.
     */
    private class TemperatureScheduleRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public TemperatureScheduleRecyclerViewAdapter(TemperatureScheduleActivity activity) {
            this.addSection(String.valueOf(0), new TemperatureScheduleDaysSection(activity, "", 0));
            this.addSection(String.valueOf(1), new DeleteSection(activity, "", 0));
        }

        public void update() {
            // The delete row shows only when scheduleIndex points at a schedule that is already
            // set, so a new schedule built from a preset offers no delete.
            recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedSchedules() > scheduleIndex);

            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Seven weekday rows, each showing a checkmark when its bit is set in the working copy's days
     * mask; tapping a row flips that bit.
     */
    static class TemperatureScheduleDaysSection extends Section {
        TemperatureScheduleActivity activity;
        String title;
        int index;
        /**
         * A single Calendar is reused for every bind; only DAY_OF_WEEK is changed to get each
         * row's weekday name.
         */
        Calendar calendar;

        public TemperatureScheduleDaysSection(TemperatureScheduleActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
            this.calendar = Calendar.getInstance();

        }

        @Override
        public int getContentItemsTotal() {
            return 7;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new TemperatureScheduleDaysViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            TemperatureScheduleDaysViewHolder mHolder = (TemperatureScheduleDaysViewHolder) holder;

            // Rows start at the locale's first day of the week. Example with Monday first (2):
            // position 0 sets DAY_OF_WEEK 2, Monday, and position 6 gives 8 % 7 = 1, Sunday.
            calendar.set(Calendar.DAY_OF_WEEK, (position + calendar.getFirstDayOfWeek()) % 7);
            DateFormat df = new DateFormat();
            // The "cccc" pattern gives the full stand-alone weekday name, and its first letter is
            // then upper-cased; the isEmpty check protects the substring calls.
            String weekDay = df.format("cccc", calendar.getTime()).toString();
            if (!weekDay.isEmpty()) {
                weekDay = weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1);
            }

            // Bit index in the days mask, bit 0 being Monday
            int weekDayNumber = (position + calendar.getFirstDayOfWeek() - 2) % 7;
            // Java's % keeps the sign, so a Sunday-first locale (1) gives -1 at position 0, which
            // wraps to 6, Sunday's bit; Monday first gives bit 0 at position 0.
            if (weekDayNumber < 0) {
                weekDayNumber += 7;
            }

            // checked is captured when the row is bound. The click flips that bit, and updateUI
            // then rebinds all rows, so the captured value is fresh before the next click.
            final boolean checked = ((1 << weekDayNumber) & activity.temperatureSchedule.days) != 0;
            final int finalWeekDayNumber = weekDayNumber;

            mHolder.tvTitle.setText(weekDay);
            mHolder.ivAlert.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            mHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = activity.temperatureSchedule.days;

                    if (checked) {
                        i &= ~(1 << finalWeekDayNumber);
                    } else {
                        i |= 1 << finalWeekDayNumber;
                    }

                    // Only the working copy changes here; nothing reaches the cache until
                    // onValidate.
                    activity.temperatureSchedule.days = i;

                    activity.updateUI();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder mHolder = (HeaderViewHolder) holder;
            mHolder.tvTitle.setText(title);
            mHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View v) {
                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        class TemperatureScheduleDaysViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public TemperatureScheduleDaysViewHolder(View v) {
                super(v);
                ivProduct = (ImageView) v.findViewById(R.id.productImageView);
                ivAlert = (ImageView) v.findViewById(R.id.alertImageView);
                tvTitle = (TextView) v.findViewById(R.id.titleTextView);
                tvStatus = (TextView) v.findViewById(R.id.infoTextView);

                container = (LinearLayout) v.findViewById(R.id.container);

                // mutate() gives this drawable its own state, so the tint does not spread to other
                // users of the shared checkmark resource.
                Drawable mDrawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                mDrawable.mutate();
                mDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(mDrawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The checkmark starts hidden; onBindItemViewHolder shows it for the days set in
                // the mask.
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A single red, centered delete row; tapping it resets the working copy and commits it through
     * onValidate, so the reset values overwrite the cached slot.
     */
    static class DeleteSection extends Section {
        TemperatureScheduleActivity activity;
        String title;
        int index;

        public DeleteSection(TemperatureScheduleActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.home_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DisconnectViewHolder mHolder = (DisconnectViewHolder) holder;

            // Only a section created with index 0 binds content, and that is the one the adapter
            // adds.
            if (index == 0) {
                if (position == 0) {
                    mHolder.ivProduct.setVisibility(View.GONE);
                    mHolder.tvTitle.setText(R.string.delete);
                    mHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                    mHolder.tvTitle.setGravity(Gravity.CENTER);
                }

                mHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Because the reset runs before onValidate, the cleared values are what
                        // get copied into the cache and sorted.
                        activity.temperatureSchedule.doReset();

                        activity.onValidate();
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder mHolder = (HeaderViewHolder) holder;
            mHolder.tvTitle.setText(title);
            mHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View v) {
                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        class DisconnectViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DisconnectViewHolder(View v) {
                super(v);
                ivProduct = (ImageView) v.findViewById(R.id.productImageView);
                ivAlert = (ImageView) v.findViewById(R.id.alertImageView);
                tvTitle = (TextView) v.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product product) {
        // Device updates are handled only while the screen is resumed and only for the controller
        // being edited.
        if (isResumed) {
            if (device != null && device.equals(product)) {
                // The module update popup is hidden when the cache matches the product in both
                // configuration and programming, and it is shown as soon as either one differs.
                if (!DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product) && !DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)) {
                    App.getInstance().hideModuleUpdatePopup();
                } else {
                    App.getInstance().showModuleUpdatePopup(mThisActivity);
                }

                updateUI();
            }
        }
    }
}
