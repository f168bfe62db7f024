/*
 * Adds a lighting-duration card to the outputs screen of a sensor input. The parent's onCreate
 * loads the device and input first, and this class then reads the duration. readIndexes points the
 * parent at the input and fixes the action at 0. The duration is kept in seconds in
 * settlingTimeOff. The dialog edits it, onSaveInstanceState carries it across recreation, and
 * onValidate copies it into the cached input before the parent's validation. DurationSection shows
 * the value in whole minutes and opens the dialog on tap.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;

/**
 * Settings of a pulse sensor input (a motion sensor) of a lighting controller: the outputs it
 * switches on, as on InputOutputsActionActivity (action 0), and how long they stay on after the
 * last detection (the input's off settling time, in seconds).
 */
public class SensorInputSettingsActivity extends InputOutputsActionActivity {

    /**
     * Duration in seconds, shared by the row, the dialog, saved state and validation. It is only
     * set when the parent's onCreate did not finish the screen.
     */
    private int settlingTimeOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent closes the screen when the device or the input is missing.
        if (isFinishing()) {
            return;
        }
        // Saved state comes first, so an unvalidated edit survives recreation. For example, if the
        // user typed 5 minutes and rotated, 300 is restored instead of the cached input's value.
        if (savedInstanceState != null) {
            settlingTimeOff = savedInstanceState.getInt("settlingTimeOff", 0);
        } else {
            settlingTimeOff = getCacheInput().getSettlingTimeOff();
        }
    }

    /**
     * Replaces the parent's index reading. The input index comes from saved state or from the
     * intent extra, and defaults to 0 when the key is missing. The action index is always 0.
     */
    @Override
    protected void readIndexes(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            inputIndex = savedInstanceState.getInt("inputIndex", 0);
        } else if (getIntent() != null) {
            inputIndex = getIntent().getIntExtra("fr.welmevio.connectedpool.input", 0);
        }
        actionIndex = 0;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.settings);
    }

    @Override
    protected void addSections(SectionedRecyclerViewAdapter adapter) {
        // The parent's sections are added first, so the duration card, under key "Duration", comes
        // after them.
        super.addSections(adapter);
        adapter.addSection("Duration", new DurationSection(this, getString(R.string.duration), 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("settlingTimeOff", settlingTimeOff);
    }

    @Override
    protected void onValidate() {
        // The duration is written into the cached input before super.onValidate runs, so anything
        // the parent does with that input already carries the new value.
        getCacheInput().setSettlingTimeOff(settlingTimeOff);
        super.onValidate();
    }

    /**
     * The duration is typed in whole minutes and kept in seconds.
     */
    private void onClickDuration() {
        // The field is prefilled with whole minutes by integer division. A duration of 150 seconds
        // shows as 2, and confirming 2 stores 120. The cursor is placed after the last digit.
        View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);
        // With TYPE_CLASS_NUMBER and no signed flag, the keyboard offers digits only. A digit
        // string too long for an int fails parseInt and lands in the catch.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueEditText.setText(String.valueOf(settlingTimeOff / 60));
        valueEditText.setSelection(valueEditText.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.lightingDurationAfterDetection) + " (" + getString(R.string.compactMinute) + ")");
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both buttons hide the keyboard themselves because the dialog forces it visible
                // once shown.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                // An empty or unreadable entry keeps the current duration.
                try {
                    settlingTimeOff = Integer.parseInt(valueEditText.getText().toString()) * 60;
                } catch (NumberFormatException ignored) {
                }
                // Redraws the list even when parsing failed, so the row always matches the stored
                // duration.
                updateUI();
            }
        });

        AlertDialog dialog = builder.show();
        // The window and buttons only exist after show(), so the keyboard mode and button colours
        // are set afterwards.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * One header and one row showing the duration of the enclosing activity, whose private fields
     * and methods it reads directly.
     */
    static class DurationSection extends Section {

        SensorInputSettingsActivity activity;
        String title;
        int index;

        public DurationSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DurationViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DurationViewHolder itemHolder = (DurationViewHolder) holder;
            itemHolder.tvTitle.setText(R.string.lightingDurationAfterDetection);
            // Shown in whole minutes by integer division, so 90 seconds appears as 1 followed by
            // the minute unit.
            itemHolder.tvStatus.setText((activity.settlingTimeOff / 60) + " " + activity.getString(R.string.compactMinute));
            // The listener is set at every bind because recycled holders can be rebound.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onClickDuration();
                }
            });
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class DurationViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public DurationViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                container = view.findViewById(R.id.container);

                // mutate() gives this row its own drawable state, so the grey filter does not tint
                // other users of the same resource.
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);
                // The row has no product picture, and the status text is forced visible to show
                // the duration.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
            }
        }
    }
}
