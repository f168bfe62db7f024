/*
 * Screen for sending a one-off manual command to a single lighting output of the current device.
 * onCreate reads the output index, fills a duration picker in 30-minute steps, and hides the
 * footer. onClickTransmit turns the picker value into a JSON command, marks the screen busy and
 * hands the command to the device. Product events for this device then clear the busy state or
 * show a confirmation. Device updates show or hide the module-update popup depending on whether
 * the cached configuration or programming differs.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LightingManualCommandsActivity extends WFBLActivity {
	private TextView footerTextView;
	private CurvesView curvesView;
	private FloatingActionButton mSendButton;
	private CustomNumberPicker picker;
	/**
	 * Output index sent as "outputIndex" in every command; defaults to 0 when neither the saved
	 * state nor the intent carries one.
	 */
	private int programIndex;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lighting_manual_commands_activity);
		final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);
		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		
		// Saved state takes priority over the launching intent, so a recreated screen keeps the
		// output it was opened for.
		if (savedInstanceState != null) {
			programIndex = savedInstanceState.getInt("programIndex", 0);
		} else if (getIntent() != null) {
			programIndex = getIntent().getIntExtra("programIndex", 0);
		}

		if (device == null) {
			// this activity shouldn't be called without device
			finish();
			return;
		}

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.forcedOn));

		picker = (CustomNumberPicker) findViewById(R.id.picker);
		// Picker values run from 0 to 48. Value 0 stops the manual command and each other value v
		// means v × 30 minutes, so 48 is 24 hours.
		picker.setMaxValue(48);
		picker.setMinValue(0);
		picker.setLongClickable(false);
		picker.setClickable(false);
		String[] pickerValues = new String[61];
		for (int i = 0; i < 61; i++) {
			if (i == 0) {
				pickerValues[i] = getString(R.string.stopForcedOn);
			} else {
				// Label for index i is i × 30 minutes shown as HH:MM. For example, i = 3 gives
				// 5400 s, so hours = 1 and minutes = (5400 % 3600) / 60 = 30, shown as "01:30"; i
				// = 48 gives "24:00".
				int totalSeconds = i * 60 * 30; // duration is stepped by 30
				// minutes
				int minutes = (totalSeconds % 3600) / 60;
				int hours = totalSeconds / 3600;
				pickerValues[i] = String.format("%02d:%02d", hours, minutes);
			}
		}
		picker.setDisplayedValues(pickerValues);

		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		footerTextView = (TextView) findViewById(R.id.footerTextView);
		footerTextView.setText("");
		footerTextView.setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("programIndex", programIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		updateSendButton();
	}

	protected void updateSendButton() {
		// The button stays visible but is enabled only while the device reports itself online.
		if (device.communicationData.isOnline()) {
			enableView(mSendButton, true);
		} else {
			enableView(mSendButton, false);
		}
		mSendButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickTransmit(View view) {
		JSONObject manualCommandScheme = new JSONObject();
		try {
			// Value 0 sends "stopManualCommand" with no duration. Any other value sends "manualOn"
			// with a duration in seconds, e.g. value 3 gives 3 × 60 × 30 = 5400.
			if (picker.getValue() == 0) {
				manualCommandScheme.put("command", "stopManualCommand");
			} else {
				manualCommandScheme.put("command", "manualOn");
				manualCommandScheme.put("duration", picker.getValue() * 60 * 30);
			}
			manualCommandScheme.put("outputIndex", programIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The busy state set here is cleared only by a type 1 product event for this device in
		// onProductEvent.
		showBusy(true);
		device.sendManualCommand(manualCommandScheme);
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(final ProductEvent productEvent) {
		// Events arriving while the screen is not resumed are dropped; onResume refreshes the UI
		// instead.
		if (!isResumed) {
			return;
		}
		if (productEvent.product != null && productEvent.product.equals(device)) {
			switch (productEvent.type) {
			// Type 1 ends the busy state set by onClickTransmit. Type 4 shows the check popup.
			// Both play a sound with opposite flags and refresh the UI.
			case 1:
				showBusy(false);
				SoundPlayer.getInstance().playSound(false);
				updateUI();
				break;
			case 4:
				App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
				SoundPlayer.getInstance().playSound(true);
				updateUI();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void handleDeviceUpdate(final Product product) {
		if (!isResumed) {
			return;
		}
		if (device != null && device.equals(product)) {
			// The popup is hidden only when the cache matches the received product in both
			// configuration and programming; any difference shows it.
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

}
