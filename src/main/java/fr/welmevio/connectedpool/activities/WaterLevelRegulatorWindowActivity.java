/*
 * Takes the program and window indexes from saved state or the intent, copies that window of the
 * regulator's cached configuration into a working object, and lets two pickers with 5-minute
 * steps, shown one at a time by the start and end radio buttons, rewrite it in minutes since
 * midnight. The duration label follows each change. Done checks the order, fills the misting
 * fields and copies the window back into the cache. Platform updates to the regulator show or hide
 * the module update popup rather than redrawing the pickers.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Edits the filling window of the water level regulator in the local device cache. The valve is
 * open for the whole window, so the misting time is the window length and there is no interval.
 * Nothing is sent to the device from here; WaterLevelRegulatorProgramActivity sends it.
 */
public class WaterLevelRegulatorWindowActivity extends WFBLActivity {

	/**
	 * Window given to a regulator that has none yet: from midnight, two hours long.
	 */
	private static final int DEFAULT_FROM_TIME = 0;
	/**
	 * 120 minutes, so a new window reads 00:00 to 02:00 with a duration of 02:00.
	 */
	private static final int DEFAULT_UPTO_TIME = 120;

	private CurvesView curvesView;
	/**
	 * Index into mPrograms, and windowIndex below into that program's mStartEnds; both default to
	 * 0 and are kept across recreation by onSaveInstanceState.
	 */
	private int programIndex;
	private int windowIndex;
	/**
	 * Working copy that the pickers change; the cache stays untouched until onValidate.
	 */
	private BLAGMistingStartEnd window;
	private CustomTimePicker mStartTimePicker;
	private CustomTimePicker mEndTimePicker;
	private TextView durationTextView;
	private TextView mOptionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_level_regulator_window);

		final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);

		// Saved state is preferred over the intent so a recreated screen reopens the same window.
		if (savedInstanceState != null) {
			programIndex = savedInstanceState.getInt("programIndex", 0);
			windowIndex = savedInstanceState.getInt("windowIndex", 0);
		} else if (getIntent() != null) {
			programIndex = getIntent().getIntExtra("programIndex", 0);
			windowIndex = getIntent().getIntExtra("windowIndex", 0);
		}

		// With no regulator in the pool, the screen closes before any view is touched.
		device = connectedPool.getWaterLevelRegulator();
		if (device == null) {
			finish();
			return;
		}

		// The edit is made on a copy and reaches the cache only when Done validates it.
		window = new BLAGMistingStartEnd();
		DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].mStartEnds[windowIndex].copyFieldsTo(window);
		// A reset window starts from the default window instead of 00:00 to 00:00.
		if (window.isReset()) {
			window.setFromTime(DEFAULT_FROM_TIME);
			window.setUptoTime(DEFAULT_UPTO_TIME);
		}

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.fillingTime));

		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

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
		// Both pickers step by 5 minutes.
		mStartTimePicker.setMinutesGranularity(5);
		mEndTimePicker.setMinutesGranularity(5);
		mStartTimePicker.setClickable(false);
		mEndTimePicker.setClickable(false);

		// The radio buttons only switch which picker is visible; both keep feeding the same
		// listener.
		RadioButton startButton = (RadioButton) findViewById(R.id.debutButton);
		startButton.setText(R.string.debut);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStartTimePicker.setVisibility(View.VISIBLE);
				mEndTimePicker.setVisibility(View.INVISIBLE);
			}
		});
		RadioButton endButton = (RadioButton) findViewById(R.id.finButton);
		endButton.setText(R.string.fin);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEndTimePicker.setVisibility(View.VISIBLE);
				mStartTimePicker.setVisibility(View.INVISIBLE);
			}
		});

		durationTextView = (TextView) findViewById(R.id.durationTextView);

		// Pickers are set from the window before their listeners are attached, so the initial
		// values are not read back as an edit.
		updateUI();

		TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Times are minutes since midnight, so 08:30 is stored as 510.
				window.setFromTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute());
				window.setUptoTime(mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
				updateDuration();
			}
		};
		mStartTimePicker.setOnTimeChangedListener(timeChangedListener);
		mEndTimePicker.setOnTimeChangedListener(timeChangedListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("programIndex", programIndex);
		outState.putInt("windowIndex", windowIndex);
	}

	@Override
	protected void updateUI() {
		super.updateUI();

		// 12 or 24-hour display follows the phone's setting.
		mStartTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		mEndTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

		// Stored minutes are split back into hours and minutes: 510 gives 8 h and 30 min.
		mStartTimePicker.setCurrentHour(window.getFromTime() / 60);
		mStartTimePicker.setCurrentMinute(window.getFromTime() % 60);
		mEndTimePicker.setCurrentHour(window.getUptoTime() / 60);
		mEndTimePicker.setCurrentMinute(window.getUptoTime() % 60);

		updateDuration();
	}

	private void updateDuration() {
		// A negative length is shown as 0, so 22:00 to 01:00 reads 00:00 until Done rejects it.
		int duration = Math.max(0, window.getUptoTime() - window.getFromTime());
		// E.g. 90 minutes reads "01:30".
		durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", duration / 60, duration % 60));
	}

	/**
	 * The window must end after it starts, within the same day. The valve then stays open for the
	 * whole window: misting time (seconds) is its length and the interval is 0.
	 */
	private void onValidate() {
		// Equal times are rejected too, as is any window that would cross midnight.
		if (window.getUptoTime() <= window.getFromTime()) {
			showWrongProgrammingPopup();
			return;
		}

		// E.g. 08:00 to 10:30 is 150 minutes, so the misting time is 9000 seconds.
		window.setMistingTime((window.getUptoTime() - window.getFromTime()) * 60);
		window.setIntervalTime(0);
		window.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].mStartEnds[windowIndex]);
		finish();
		// The reverse animation plays as the screen closes back to the program.
		overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
	}

	private void showWrongProgrammingPopup() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.wrongProgramming);
		alertBuilder.setMessage(R.string.theEndTimeMustBeLaterThanTheStartTime);
		// OK only closes the popup; the window is unchanged so the times can be corrected.
		alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertBuilder.setCancelable(false);
		AlertDialog alertDialog = alertBuilder.show();
		Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	@Override
	protected void handleDeviceUpdate(final Product product) {
		// Replaces the base redraw: the pickers are not reset, so an edit in progress is kept.
		if (!isResumed) {
			return;
		}
		if (device != null && device.equals(product)) {
			// For this regulator the module update popup is shown when DataManager has a last
			// device for it, and hidden otherwise.
			if (DataManager.getInstance().getLastDevice(product) != null) {
				App.getInstance().showModuleUpdatePopup(mThisActivity);
			} else {
				App.getInstance().hideModuleUpdatePopup();
			}
		}
	}
}
