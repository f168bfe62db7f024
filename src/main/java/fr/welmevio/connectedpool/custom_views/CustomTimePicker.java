package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A TimePicker whose minutes go by steps (for example 0, 5, 10 ... 55). In spinner mode the minute
 * wheel only offers the steps; in clock mode the chosen minute is rounded to the nearest step.
 * Minutes read and written through this class are always real minutes (0 to 59).
 */
public class CustomTimePicker extends TimePicker {

    private int minutesGranularity = 1;
    /** True once the minute wheel shows steps: its value is then a step index. */
    private boolean minuteWheelUsesSteps = false;

    public CustomTimePicker(Context context) {
        super(context);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMinutesGranularity(int granularity) {
        int minute = getMinute();
        minutesGranularity = Math.max(1, Math.min(60, granularity));

        NumberPicker minuteWheel = findMinuteWheel();
        if (minuteWheel != null) {
            String[] values = new String[60 / minutesGranularity];
            for (int i = 0; i < values.length; i++) {
                values[i] = String.format(Locale.US, "%02d", i * minutesGranularity);
            }
            // The displayed values must be cleared before the range shrinks.
            minuteWheel.setDisplayedValues(null);
            minuteWheel.setMinValue(0);
            minuteWheel.setMaxValue(values.length - 1);
            minuteWheel.setDisplayedValues(values);
            minuteWheelUsesSteps = true;
        }
        setMinute(minute);
    }

    private NumberPicker findMinuteWheel() {
        int id = Resources.getSystem().getIdentifier("minute", "id", "android");
        if (id == 0) return null;
        View view = findViewById(id);
        return view instanceof NumberPicker ? (NumberPicker) view : null;
    }

    // The TimePicker constructor may already read or set the time, before the fields are set.
    private int granularity() {
        return minutesGranularity > 0 ? minutesGranularity : 1;
    }

    @Override
    public int getMinute() {
        int value = super.getMinute();
        if (minuteWheelUsesSteps) return value * granularity();
        int step = Math.min(Math.round(value / (float) granularity()), 60 / granularity() - 1);
        return step * granularity();
    }

    @Override
    public void setMinute(int minute) {
        int step = Math.round(minute / (float) granularity());
        int steps = 60 / granularity();
        if (step >= steps) step = steps - 1;
        if (step < 0) step = 0;
        super.setMinute(minuteWheelUsesSteps ? step : step * granularity());
    }

    @Override
    public Integer getCurrentMinute() {
        return getMinute();
    }

    @Override
    public void setCurrentMinute(Integer currentMinute) {
        setMinute(currentMinute);
    }

    @Override
    public Integer getCurrentHour() {
        return getHour();
    }

    @Override
    public void setCurrentHour(Integer currentHour) {
        setHour(currentHour);
    }

    /**
     * The listener receives real minutes.
     */
    @Override
    public void setOnTimeChangedListener(final OnTimeChangedListener onTimeChangedListener) {
        if (onTimeChangedListener == null) {
            super.setOnTimeChangedListener(null);
            return;
        }
        super.setOnTimeChangedListener(new OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                onTimeChangedListener.onTimeChanged(view, hourOfDay, getMinute());
            }
        });
    }
}
