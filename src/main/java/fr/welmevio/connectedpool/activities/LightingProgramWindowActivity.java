/*
 * Screen for editing one time slot (windowIndex) of one lighting program line (programIndex) in
 * the device's local cache. onCreate copies the cached slot into a working RelaySlot, or starts a
 * new slot with all seven days set. The start and end time pickers, the weekday list and the
 * delete row all edit that copy. Nothing is written to the cache until onValidate accepts the
 * copy; it then writes the copy into mSlots[windowIndex] and finishes. Validation rejects an end
 * time that is not after the start time, unless the end time is 0, and any overlap with the line's
 * other set slots. updateUI, called on resume, after each day toggle and on device updates, pushes
 * the copy back into the pickers, the duration label and the adapter.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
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
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Calendar;

public class LightingProgramWindowActivity extends WFBLActivity {
	private CurvesView curvesView;
	private FloatingActionButton mSendButton;
	private int programIndex;
	private int windowIndex;
	private RecyclerView recyclerView;
	private PoolWindowRecyclerViewAdapter recyclerViewAdapter;
	/**
	 * Working copy of the slot being edited. Every control writes here, and only onValidate copies
	 * it back into the cache.
	 */
	private RelaySlot slot;
	private CustomTimePicker mStartTimePicker;
	private CustomTimePicker mEndTimePicker;
	private TextView durationTextView;
	private TextView mOptionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lighting_program_window_activity);
		final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);
		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

		// Saved state wins over the intent, and both indices default to 0 when absent.
		if (savedInstanceState != null) {
			programIndex = savedInstanceState.getInt("programIndex", 0);
			windowIndex = savedInstanceState.getInt("windowIndex", 0);
		} else if (getIntent() != null) {
			programIndex = getIntent().getIntExtra("programIndex", 0);
			windowIndex = getIntent().getIntExtra("windowIndex", 0);
		}

		if (device == null) {
			// this activity shouldn't be called without device
			finish();
			return;
		}

		// build slot from actual/default data
		slot = new RelaySlot();
		// An index below the set-slot count edits an existing slot. Otherwise the slot is new, and
		// its days mask 127 (binary 1111111) selects all seven days.
		if (DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].getSetSlots()
				.size() > windowIndex) {
			DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].mSlots[windowIndex]
					.copyFieldsTo(slot);
		} else {
			// non-existing, newly added
			slot.setDays(127);
		}

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.timeSlot) + " " + (windowIndex + 1));

		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerViewAdapter = new PoolWindowRecyclerViewAdapter((LightingProgramWindowActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
		recyclerViewAdapter.setRecyclerViewSectionMode(
				SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

		mOptionTextView = (TextView) findViewById(R.id.optionTextView);
		mOptionTextView.setText(R.string.done);
		mOptionTextView.setVisibility(View.VISIBLE);
		mOptionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onValidate();
			}
		});

		mStartTimePicker = (CustomTimePicker) findViewById(R.id.startTimePicker);
		mEndTimePicker = (CustomTimePicker) findViewById(R.id.endTimePicker);

		// Both pickers move in 5-minute steps.
		mStartTimePicker.setMinutesGranularity(5);
		mEndTimePicker.setMinutesGranularity(5);

		mStartTimePicker.setClickable(false);
		mEndTimePicker.setClickable(false);
		// The two radio buttons choose which picker is shown. Each click makes one picker visible
		// and the other invisible, so only one is edited at a time.
		final RadioButton startButton = (RadioButton) findViewById(R.id.debutButton);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickStart();
			}
		});
		RadioButton endButton = (RadioButton) findViewById(R.id.finButton);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEnd();
			}
		});
		durationTextView = (TextView) findViewById(R.id.durationTextView);
		mStartTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Each change rewrites both times in minutes since midnight, e.g. 08:30 gives 8 ×
				// 60 + 30 = 510. The duration is then shown as HH:MM, where a duration of 150
				// gives "02:30".
				slot.setTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute(),
						mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
				durationTextView.setText(
						getString(R.string.duration) + " : " + String.format("%02d:%02d", slot.getDuration() / 60,
								slot.getDuration() % 60));
			}
		});
		mEndTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				slot.setTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute(),
						mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
				durationTextView.setText(
						getString(R.string.duration) + " : " + String.format("%02d:%02d", slot.getDuration() / 60,
								slot.getDuration() % 60));
			}
		});
	}

	/**
	 * Only the two indices are saved. On recreation onCreate rebuilds the slot from the cache, not
	 * from unsaved edits.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("programIndex", programIndex);
		outState.putInt("windowIndex", windowIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		// The adapter is created in onCreate, so the null check covers calls to updateUI before it
		// exists.
		if (recyclerViewAdapter != null) {
			recyclerViewAdapter.update();
		}

		mStartTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		mEndTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

		// Single-element arrays act as output parameters that getTime fills with the start and end
		// minutes.
		int startTime[] = new int[1];
		int endTime[] = new int[1];
		slot.getTime(startTime, endTime);

		int startTimeInMin = startTime[0];
		int endTimeInMin = endTime[0];
		// Only values from 0 to 1439 minutes (00:00–23:59) are shown as is; anything outside that
		// range puts the picker at 00:00.
		if ((startTimeInMin >= 0) && (startTimeInMin < 24 * 60)) {
			mStartTimePicker.setCurrentHour(startTimeInMin / 60);
			mStartTimePicker.setCurrentMinute(startTimeInMin % 60);
		} else {
			mStartTimePicker.setCurrentHour(0);
			mStartTimePicker.setCurrentMinute(0);
		}
		if ((endTimeInMin >= 0) && (endTimeInMin < 24 * 60)) {
			mEndTimePicker.setCurrentHour(endTimeInMin / 60);
			mEndTimePicker.setCurrentMinute(endTimeInMin % 60);
		} else {
			mEndTimePicker.setCurrentHour(0);
			mEndTimePicker.setCurrentMinute(0);
		}

		durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", slot.getDuration() / 60,
				slot.getDuration() % 60));
	}

	/**
	 * Validate the slot and store it in the local programming.
	 */
	private void onValidate() {
		// The slot is validated against the cached line. On success it overwrites
		// mSlots[windowIndex] and closes the screen. On failure the screen stays open and the
		// reason is shown.
		if (getValidationFailedMessageFor(slot) == null) {
			slot.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].mSlots[windowIndex]);
			finish();
		} else {
			showWrongProgrammingPopup();
		}
	}

	/**
	 * Show why the current slot can't be validated.
	 */
	private void showWrongProgrammingPopup() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.wrongProgramming);
		// The message is computed again from the current slot instead of being passed in, so
		// callers must leave the slot unchanged between the failed check and this call.
		alertBuilder.setMessage(getValidationFailedMessageFor(slot));
		alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertBuilder.setCancelable(false);
		// getButton returns the button only after the dialog has been shown, so the text colour is
		// set after show().
		AlertDialog alertDialog = alertBuilder.show();
		Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	/**
	 * Get a message explaining why the provided slot is invalid for programming.
	 *
	 * @param t Slot to check.
	 * @return The message, or null if the slot is valid.
	 */
	private String getValidationFailedMessageFor(RelaySlot t) {
		// use local programming data as base (it may be different from actual programming data)
		if (!t.isReset()) {
			// A reset slot skips every check, which is how the delete row passes validation. An
			// end time of 0 is exempt from the ordering rule, so from 1320 to 0 passes while from
			// 600 to 540 fails.
			if ((t.mFrom >= t.mTo) && (t.mTo != 0)) {
				return App.getInstance().getString(R.string.theEndTimeMustBeLaterThanTheStartTime);
			}

			RelayLine currentProgram = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex];

			// Entries 0 to n−1 of mSlots are compared, where n is the set-slot count, and the
			// edited slot's own index is skipped. For a new slot windowIndex equals n, so all n
			// set slots are checked.
			for (int i = 0; i < currentProgram.getSetSlots().size(); i++) {
				if (windowIndex != i) {
					// The first overlap found ends the check, and the message names that slot by
					// its 1-based number and its time range.
					if (t.overlaps(currentProgram.mSlots[i])) {
						String errorMessage = App.getInstance().getString(R.string.theTimeSlotOverlapsWithAnotherOne) + " : ";

						errorMessage += App.getInstance().getString(R.string.timeSlot);
						errorMessage += " " + (i + 1) + " ";
						errorMessage += "(" + currentProgram.mSlots[i].getTimeStringRepresentation(
								App.getInstance()) + ").";
						return errorMessage;
					}
				}
			}
		}
		// valid, return null
		return null;
	}

	/**
	 * On Click on the start button
	 */
	public void onClickStart() {
		mStartTimePicker.setVisibility(View.VISIBLE);
		mEndTimePicker.setVisibility(View.INVISIBLE);
	}

	/**
	 * On Click on the end button
	 */
	public void onClickEnd() {
		mEndTimePicker.setVisibility(View.VISIBLE);
		mStartTimePicker.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void handleDeviceUpdate(final Product product) {
		if (!isResumed) {
			return;
		}
		if (device != null && device.equals(product)) {
			if (!DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product)
					&& !DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)) {
				// hide popups
				App.getInstance().hideModuleUpdatePopup();
			} else {
				App.getInstance().showModuleUpdatePopup(mThisActivity);
			}
			updateUI();
		}
	}

	/**
	 * Section "0" lists the seven weekdays and section "1" holds the delete row; update looks them
	 * up by these keys.
	 */
	private class PoolWindowRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

		public PoolWindowRecyclerViewAdapter(LightingProgramWindowActivity activity) {
			addSection(String.valueOf(0), new PoolWindowDaysSection(activity,"", 0));
			addSection(String.valueOf(1), new DeleteSection(activity, "", 0));
		}

		public void update() {
			// The delete row is visible only when the slot already exists, that is when
			// windowIndex is below the set-slot count. notifyDataSetChanged then rebinds every row
			// from the working slot.
			LightingProgramWindowActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(
					DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex]
							.getSetSlots().size() > windowIndex);
			LightingProgramWindowActivity.this.recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Seven rows, one per weekday in the locale's week order. Each row shows a checkmark when its
	 * bit is set in the slot's days mask, and tapping the row toggles that bit.
	 */
	static class PoolWindowDaysSection extends Section {
		String title;
		int index;
		Calendar calendar;
		LightingProgramWindowActivity activity;

		public PoolWindowDaysSection(LightingProgramWindowActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.custom_half_listitem);
			this.activity = activity;
			this.title = title;
			this.index = index;
			// A single Calendar is reused and modified on every bind.
			calendar = Calendar.getInstance();
		}
		public class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			}
		}

		public class PoolWindowDaysViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final LinearLayout container;

			public PoolWindowDaysViewHolder(View view) {
				super(view);

				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvStatus = (TextView) view.findViewById(R.id.infoTextView);
				container = (LinearLayout) view.findViewById(R.id.container);

				// mutate() gives this view its own drawable state, so the colour filter does not
				// spread to other users of the same checkmark resource.
				Drawable checkmark = ContextCompat.getDrawable(activity, R.drawable.checkmark);
				checkmark.mutate();
				checkmark.setColorFilter(
						ContextCompat.getColor(activity, R.color.primary),
						PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(checkmark);
				ivProduct.setVisibility(View.GONE);
				tvStatus.setVisibility(View.GONE);
				ivAlert.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public int getContentItemsTotal() {
			return 7;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new PoolWindowDaysViewHolder(view);
		}

		@Override
		public int getItemViewTypeForPosition(int sectionPosition) {
			return 0;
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
		public void onBindItemViewHolder(
				RecyclerView.ViewHolder holder,
				final int position) {
			PoolWindowDaysViewHolder itemViewHolder = (PoolWindowDaysViewHolder) holder;

			// Calendar numbers days from Sunday = 1 to Saturday = 7. When the week starts on
			// Monday (2), position 0 gives 2 (Monday) and position 6 gives 8 % 7 = 1 (Sunday).
			calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() + position) % 7);
			String currentDay = new DateFormat().format("cccc", calendar.getTime()).toString();
			if (!currentDay.isEmpty()) {
				// "cccc" is the full stand-alone day name, and only its first letter is
				// upper-cased.
				currentDay = currentDay.substring(0, 1).toUpperCase() + currentDay.substring(1);
			}
			// With a Monday start, position 0 gives (0 + 0) % 7 = 0, Monday's bit. With a Sunday
			// start, position 0 gives −1 % 7 = −1, which wraps to 6 (Sunday) and lines up with the
			// row label.
			int dayOffset = (position + (calendar.getFirstDayOfWeek() - 2)) % 7; // bit 0 of the days mask is Monday
			if (dayOffset < 0) {
				// wrap around when the week starts on Sunday
				dayOffset += 7;
			}
			final int day = dayOffset;
			// isUsed is captured at bind time. It stays correct only because every toggle rebinds
			// the rows through updateUI.
			final boolean isUsed = ((1 << day) & activity.slot.getDays()) != 0;
			itemViewHolder.tvTitle.setText(currentDay);
			itemViewHolder.ivAlert.setVisibility(isUsed ? View.VISIBLE : View.INVISIBLE);
			itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bit is cleared or set from the state captured at bind time. For example,
					// days 127 with Monday tapped gives 126.
					int days = activity.slot.getDays();
					if (isUsed) {
						days &= ~(1 << day);
					} else {
						days |= (1 << day);
					}
					activity.slot.setDays(days);
					// updateUI calls adapter.update, whose notifyDataSetChanged rebinds the rows
					// with the new mask.
					activity.updateUI();
				}
			});
		}
	}

	/**
	 * A single "delete" row. The adapter shows it only for slots that already exist.
	 */
	static class DeleteSection extends Section {
		String title;
		int index;
		LightingProgramWindowActivity activity;

		public DeleteSection(LightingProgramWindowActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.home_listitem);
			this.activity = activity;
			this.title = title;
			this.index = index;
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
			return new DeleteViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int i) {
			DeleteViewHolder deleteViewHolder = (DeleteViewHolder) holder;
			// The adapter always builds this section with index 0, so this branch is the one that
			// binds the row.
			if (index == 0) {
				// we can actually delete directly
				if (i == 0) {
					deleteViewHolder.ivProduct.setVisibility(View.GONE);
					deleteViewHolder.tvTitle.setText(R.string.delete);
					deleteViewHolder.tvTitle.setTextColor(
							ContextCompat.getColor(activity, R.color.redcolor));
					deleteViewHolder.tvTitle.setGravity(Gravity.CENTER);
				}
				deleteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Resetting the slot makes it pass validation unchanged. onValidate then
						// writes the reset slot over mSlots[windowIndex] and closes the screen.
						activity.slot.doReset();
						activity.onValidate();
					}
				});
			}
		}

		@Override
		public int getContentItemsTotal() {
			return 1;
		}

		@Override
		public int getItemViewTypeForPosition(int sectionPosition) {
			return 0;
		}

		public class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			}
		}

		public class DeleteViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public DeleteViewHolder(View view) {
				super(view);

				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				// The delete row shows no alert icon.
				ivAlert.setVisibility(View.GONE);
			}
		}
	}

}
