/*
 * Builds an hours-and-minutes picker bounded by a window length and sends the result to the
 * handler. The constructor clamps the bounds and the starting value. The hour picker's listener
 * narrows the minute range in the last hour, and both listeners re-check the minimum to enable OK.
 * OK posts the total in seconds. The OK button exists only once the dialog is shown, so show
 * repeats the check that the listeners skip before then.
 */
package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;

/**
 * Choice of a duration (hours and minutes) within a filtering window; the result, in seconds, is
 * sent to the handler as a message carrying it under resultKey.
 */
abstract class VariableSpeedWindowDurationDialog extends AlertDialog {

    private final CustomNumberPicker hoursPicker;
    private final CustomNumberPicker minutesPicker;
    private final int maxSeconds;
    private final int minSeconds;

    VariableSpeedWindowDurationDialog(Context context, int titleResId, final Handler handler, final int resultWhat, final String resultKey,
                                      int currentSeconds, int windowDurationSeconds, int minSeconds) {
        super(context);
        // A negative window length becomes 0, so the hour picker's maximum is never below its
        // minimum of 0.
        this.maxSeconds = Math.max(0, windowDurationSeconds);
        // The minimum never exceeds the window, so a window shorter than the minimum lowers the
        // requirement to the window's length.
        this.minSeconds = Math.min(minSeconds, maxSeconds);

        setTitle(titleResId);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        hoursPicker = new CustomNumberPicker(context);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(maxSeconds / 3600);
        minutesPicker = new CustomNumberPicker(context);
        minutesPicker.setMinValue(0);

        layout.addView(hoursPicker);
        layout.addView(label(context, R.string.compactHour));
        layout.addView(minutesPicker);
        layout.addView(label(context, R.string.compactMinute));
        setView(layout);

        // The starting value is clamped into minSeconds..maxSeconds. For example, 9000 s in a 7200
        // s window becomes 7200, shown as 2 h 0 min.
        int seconds = Math.max(this.minSeconds, Math.min(currentSeconds, maxSeconds));
        hoursPicker.setValue(seconds / 3600);
        // The minute range is set before the minute value because NumberPicker clamps a value to
        // its current range. With the default maximum, 45 minutes would not survive.
        updateMinutesRange();
        minutesPicker.setValue((seconds % 3600) / 60);

        hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A new hour can enter or leave the window's last hour, so the minute bound is
                // recomputed before OK is re-checked.
                updateMinutesRange();
                updateOkButton();
            }
        });
        minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateOkButton();
            }
        });

        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                Message message = handler.obtainMessage(resultWhat);
                Bundle data = new Bundle();
                data.putInt(resultKey, selectedSeconds());
                message.setData(data);
                handler.sendMessage(message);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        updateOkButton();
    }

    private static TextView label(Context context, int textResId) {
        TextView textView = new TextView(context);
        textView.setText(textResId);
        textView.setPadding(8, 0, 24, 0);
        return textView;
    }

    /**
     * In the last hour of the window, the minutes stop at the window's end.
     */
    private void updateMinutesRange() {
        // Worked example: a 5400 s window has a last hour of 1. At hour 1 the minutes stop at
        // (5400 % 3600) / 60 = 30; at hour 0 they run to 59.
        int maxMinutes = hoursPicker.getValue() == maxSeconds / 3600 ? (maxSeconds % 3600) / 60 : 59;
        minutesPicker.setMaxValue(maxMinutes);
    }

    private int selectedSeconds() {
        // Totals the pickers and caps the result at the window. For example, 1 h 15 min gives 4500
        // s.
        return Math.min(maxSeconds, hoursPicker.getValue() * 3600 + minutesPicker.getValue() * 60);
    }

    private void updateOkButton() {
        // Before show the button does not exist yet, so the check is skipped here; show runs it
        // again.
        if (getButton(BUTTON_POSITIVE) != null) {
            getButton(BUTTON_POSITIVE).setEnabled(selectedSeconds() >= minSeconds);
        }
    }
}
