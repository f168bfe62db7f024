/*
 * Lets the user pick a repeat period of 1 to 31 days and a start date inside that period, then
 * returns both to the calling activity as a result. Starting values come from intent extras and,
 * when a program index is given, are refreshed in updateUI from the cached irrigation or
 * agricultural program. Two number pickers share this state: the period picker's value is the
 * period minus one, and it caps the start picker, whose labels are the next 31 dates. Leaving by
 * back or by the toolbar arrow always returns RESULT_OK with the picked pair.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PeriodActivity extends WFBLActivity {

    private CustomNumberPicker periodLengthPicker;
    private CustomNumberPicker startDayPicker;
    private String[] mDates;

    /**
     * Period and start day as received from the extras or the device cache; a period of 0 means
     * none is set yet.
     */
    private int mPeriodLength;
    private int mSynchroDay;

    /**
     * Working values: the period length in days and the start day as an offset counted from today.
     */
    private int mPeriodNew;
    private int mSynchroNew;

    /**
     * Stays -1 when the caller passes no program index, and updateUI then skips the cache lookup.
     */
    private int programIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_activity);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView enteteTextView = findViewById(R.id.enteteTextView);
        enteteTextView.setText(R.string.Periode);

        Bundle mBundle = getIntent().getExtras();
        mPeriodLength = mBundle.getInt("fr.welmevio.connectedpool.periode");
        mSynchroDay = mBundle.getInt("fr.welmevio.connectedpool.synchro");
        programIndex = mBundle.getInt("fr.welmevio.connectedpool.programIndex", -1);

        // No period set yet: default to every 2 days, starting today
        if (mPeriodLength == 0) {
            mPeriodNew = 2;
            mSynchroNew = 0;
        } else {
            mPeriodNew = mPeriodLength;
            mSynchroNew = mSynchroDay;
        }

        periodLengthPicker = findViewById(R.id.periodLengthPicker);
        startDayPicker = findViewById(R.id.startDayPicker);

        final String notTodayString = getString(R.string.touslesjours);

        periodLengthPicker.setMaxValue(30);
        periodLengthPicker.setMinValue(0);
        periodLengthPicker.setLongClickable(false);
        periodLengthPicker.setClickable(false);

        // Picker value i stands for a period of i+1 days: index 0 carries the touslesjours string,
        // and value 2, for example, shows the plural label for 3 days.
        String[] numberDaysString = new String[31];

        for (int i = 0; i < 31; ++i) {
            if (i == 0) {
                numberDaysString[i] = notTodayString;
            } else {
                numberDaysString[i] = getResources().getQuantityString(R.plurals.touslesNjours, i + 1, i + 1);
            }
        }
        periodLengthPicker.setDisplayedValues(numberDaysString);

        startDayPicker.setMaxValue(30);
        startDayPicker.setMinValue(0);
        startDayPicker.setLongClickable(false);
        startDayPicker.setClickable(false);

        // Start picker values are day offsets from today, labelled with the dates that spawnDates
        // builds.
        spawnDates();
        startDayPicker.setDisplayedValues(mDates);

        // When the period changes, the start offset is capped at newVal, which is the period minus
        // one; picking value 6 (7 days) allows offsets 0 to 6. The labels are cleared before the
        // max changes and restored afterwards, and wrapping is switched off again because
        // NumberPicker recomputes it whenever its range changes.
        NumberPicker.OnValueChangeListener valueListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                startDayPicker.setDisplayedValues(null);
                startDayPicker.setMaxValue(newVal);
                periodLengthPicker.setWrapSelectorWheel(false);
                startDayPicker.setWrapSelectorWheel(false);
                startDayPicker.setDisplayedValues(mDates);
            }
        };

        periodLengthPicker.setOnValueChangedListener(valueListener);
        periodLengthPicker.setWrapSelectorWheel(false);
        startDayPicker.setWrapSelectorWheel(false);
        // The offset is set while the max is still 30, and setMaxValue then pulls it down if it is
        // above the period minus one.
        periodLengthPicker.setValue(mPeriodNew - 1);
        startDayPicker.setValue(mSynchroNew);
        startDayPicker.setMaxValue(mPeriodNew - 1);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The push flag lives on the app-wide singleton; when it is set, the inherited handler
        // processes the device update.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate(device);
        }
    }

    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        // Converts the pickers back: period = value + 1 and offset = value, so values 2 and 1
        // return a 3-day period starting tomorrow.
        mPeriodNew = periodLengthPicker.getValue() + 1;
        mSynchroNew = startDayPicker.getValue();

        // The result reuses the incoming extra keys, so the caller reads the pair back the same
        // way it sent it.
        returnIntent.putExtra("fr.welmevio.connectedpool.periode", mPeriodNew);
        returnIntent.putExtra("fr.welmevio.connectedpool.synchro", mSynchroNew);

        setResult(RESULT_OK, returnIntent);

        super.onBackPressed();

    }

    // Builds the labels of the next 31 days, starting today
    private void spawnDates() {

        // Calendar.add carries DAY_OF_YEAR across month and year ends, so the 31 labels stay
        // consecutive dates in the default locale's long format.
        Calendar mCalendar = Calendar.getInstance();

        mDates = new String[31];

        for (int i = 0; i < 31; ++i) {
            Date mDate = mCalendar.getTime();
            mDates[i] = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG,
                    Locale.getDefault()).format(mDate);
            mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (programIndex != -1) {
            // The pickers are updated only for a program whose cycle value is 4; irrigation data
            // is checked first, and agricultural data only when the irrigation branch does not
            // apply.
            if (DataManager.getInstance().getDeviceCache(device).irrigationData != null && DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getCycle() == 4) {
                mPeriodLength = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getPeriodLength();
                mSynchroDay = DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[programIndex].getSynchroDay();

                // Same default as in onCreate: an unset period shows every 2 days starting today.
                if (mPeriodLength == 0) {
                    mPeriodNew = 2;
                    mSynchroNew = 0;
                } else {
                    mPeriodNew = mPeriodLength;
                    mSynchroNew = mSynchroDay;
                }

                periodLengthPicker.setValue(mPeriodNew - 1);
                // Here the max is lowered before the value is set, so the offset lands inside the
                // new range.
                startDayPicker.setMaxValue(mPeriodNew - 1);
                startDayPicker.setValue(mSynchroNew);

            } else if (DataManager.getInstance().getDeviceCache(device).agriculturalData != null && DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getCycle() == 4) {
                mPeriodLength = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getPeriodLength();
                mSynchroDay = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].getSynchroDay();

                if (mPeriodLength == 0) {
                    mPeriodNew = 2;
                    mSynchroNew = 0;
                } else {
                    mPeriodNew = mPeriodLength;
                    mSynchroNew = mSynchroDay;
                }

                periodLengthPicker.setValue(mPeriodNew - 1);
                startDayPicker.setMaxValue(mPeriodNew - 1);
                startDayPicker.setValue(mSynchroNew);

            }
        }
    }
}
