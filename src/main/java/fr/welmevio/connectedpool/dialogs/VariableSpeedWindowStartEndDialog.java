/*
 * Builds a two-tab dialog for a window's start and end times. The tabs switch which time picker is
 * visible and show both chosen times. Every time change runs refresh, which relabels the tabs,
 * validates the pair and toggles the error text and the OK button. OK sends both times, in minutes
 * from midnight, to the handler in a single message. The OK button exists only after show, so show
 * calls refresh to fill the tab labels and apply the initial validity.
 */
package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;

/**
 * Start and end times (minutes from midnight, by steps of 5) of a variable speed filtering window.
 * Two tabs show the start or the end picker. Unless the window may run overnight, the end must come
 * after the start, an end of 00:00 meaning midnight. The result goes to the handler: what
 * 1397051211, "variable_speed_window_start_result" and "variable_speed_window_end_result".
 */
public class VariableSpeedWindowStartEndDialog extends AlertDialog {

    private static final int RESULT_WHAT = 1397051211;
    private static final String RESULT_START_KEY = "variable_speed_window_start_result";
    private static final String RESULT_END_KEY = "variable_speed_window_end_result";
    /**
     * Minute step given to both pickers.
     */
    private static final int MINUTES_GRANULARITY = 5;

    private final CustomTimePicker startPicker;
    private final CustomTimePicker endPicker;
    private final TextView startTab;
    private final TextView endTab;
    private final TextView errorTextView;
    private final boolean allowOvernight;

    /**
     * @param selectedTab    0 opens on the start time, 1 on the end time.
     * @param allowOvernight whether the end may come before the start (window across midnight).
     */
    public VariableSpeedWindowStartEndDialog(Context context, final Handler handler, int selectedTab, int start, int end, boolean allowOvernight) {
        super(context);
        this.allowOvernight = allowOvernight;

        // Only the pickers are built with this themed context; the tabs and the error text use the
        // plain one.
        Context pickerContext = new ContextThemeWrapper(context, R.style.UiSpinnerTimePickerTheme);
        // The pickers follow the device's 12- or 24-hour setting.
        boolean is24Hours = DateFormat.is24HourFormat(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        startTab = tab(context);
        endTab = tab(context);
        // A width of 0 with weight 1 gives each tab half of the row.
        tabs.addView(startTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(endTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(tabs);

        // Negative times become midnight. picker then splits the minutes into hour and minute; for
        // example, 1445 gives 24 h 5 min, shown as 00:05 because hours wrap modulo 24.
        startPicker = picker(pickerContext, is24Hours, Math.max(0, start));
        endPicker = picker(pickerContext, is24Hours, Math.max(0, end));
        layout.addView(startPicker);
        layout.addView(endPicker);

        errorTextView = new TextView(context);
        errorTextView.setText(R.string.theEndTimeMustBeLaterThanTheStartTime);
        errorTextView.setTextColor(ContextCompat.getColor(context, R.color.redcolor));
        errorTextView.setGravity(Gravity.CENTER);
        layout.addView(errorTextView);

        setView(layout);

        startTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        endTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        // One listener serves both pickers: any change re-validates the pair and relabels the
        // tabs.
        TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                refresh();
            }
        };
        startPicker.setOnTimeChangedListener(timeChangedListener);
        endPicker.setOnTimeChangedListener(timeChangedListener);

        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both times are read from the pickers at click time and travel in one message
                // under their two keys.
                Message message = handler.obtainMessage(RESULT_WHAT);
                Bundle data = new Bundle();
                data.putInt(RESULT_START_KEY, minutesOf(startPicker));
                data.putInt(RESULT_END_KEY, minutesOf(endPicker));
                message.setData(data);
                handler.sendMessage(message);
            }
        });

        // Any value other than 1 opens on the start tab. This call runs after the pickers exist
        // because it sets their visibility.
        selectTab(selectedTab == 1 ? 1 : 0);
    }

    @Override
    public void show() {
        super.show();
        // The tab labels stay empty until the first refresh, and the OK button exists only now.
        // This call fills the labels and applies the initial validity.
        refresh();
    }

    private static TextView tab(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels with the screen density; for example, density 3 gives 36 px on
        // each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private static CustomTimePicker picker(Context context, boolean is24Hours, int minutes) {
        CustomTimePicker picker = new CustomTimePicker(context);
        picker.setIs24HourView(is24Hours);
        picker.setMinutesGranularity(MINUTES_GRANULARITY);
        // Hours wrap modulo 24, so 1440 (24:00) shows as 00:00.
        picker.setCurrentHour((minutes / 60) % 24);
        picker.setCurrentMinute(minutes % 60);
        return picker;
    }

    private static int minutesOf(CustomTimePicker picker) {
        // Minutes from midnight; for example, 13:25 gives 805.
        return picker.getCurrentHour() * 60 + picker.getCurrentMinute();
    }

    /**
     * The selected tab's picker is visible and its label is primary and bold. The other picker is
     * gone and its label is grey and normal.
     */
    private void selectTab(int tab) {
        startPicker.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        endPicker.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        int selectedColor = ContextCompat.getColor(getContext(), R.color.primary);
        int otherColor = ContextCompat.getColor(getContext(), R.color.item_grey);
        startTab.setTextColor(tab == 0 ? selectedColor : otherColor);
        endTab.setTextColor(tab == 1 ? selectedColor : otherColor);
        startTab.setTypeface(null, tab == 0 ? Typeface.BOLD : Typeface.NORMAL);
        endTab.setTypeface(null, tab == 1 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Updates the tab texts with the chosen times and allows OK only for a valid window.
     */
    private void refresh() {
        int start = minutesOf(startPicker);
        int end = minutesOf(endPicker);
        startTab.setText(getContext().getString(R.string.debut) + "\n" + String.format(Locale.US, "%02d:%02d", start / 60, start % 60));
        endTab.setText(getContext().getString(R.string.fin) + "\n" + String.format(Locale.US, "%02d:%02d", end / 60, end % 60));

        // Worked cases without overnight: 08:00 to 00:00 is valid as a window ending at midnight,
        // while 08:00 to 07:00 is not. With overnight, 22:00 to 06:00 is valid, and only equal
        // start and end times are refused.
        boolean valid = allowOvernight ? start != end : (end == 0 || end > start);
        errorTextView.setVisibility(valid ? View.GONE : View.VISIBLE);
        if (getButton(BUTTON_POSITIVE) != null) {
            getButton(BUTTON_POSITIVE).setEnabled(valid);
        }
    }
}
