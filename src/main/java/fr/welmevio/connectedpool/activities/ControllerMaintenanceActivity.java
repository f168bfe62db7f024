/*
 * Builds the maintenance screen for one connected controller as a sectioned list: an information
 * section, then output states or a relay's paired devices, then action rows (remote access,
 * calibration, network settings, sensor readings, software update, factory reset). onCreate reads
 * the serial number and three calibration values from saved state or the launch Intent and builds
 * the adapter. onResume then writes default input settings, refreshes the list and checks
 * Bluetooth, in that order. Product and Bluetooth events from the event bus drive later refreshes,
 * busy indicators and popups. The inner sections read the inherited device and the calibration
 * fields through the activity reference that each one holds.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Maintenance screen of a controller: information, outputs and maintenance actions.
 */
public class ControllerMaintenanceActivity extends WFBLActivity {

	/**
	 * Serial number passed on to the remote access and sensor reading screens; it is also saved
	 * and restored so it survives recreation.
	 */
	private String deviceSerialNumber;

	private ControllerMaintenanceRecyclerViewAdapter recyclerViewAdapter;
	private RecyclerView recyclerView;

	private CurvesView curvesView;

	/**
	 * Calibration values shown in the information section, where Integer.MAX_VALUE means the value
	 * was never supplied. They are public so the static section classes can read them through
	 * their activity reference.
	 */
	public int calibration1pt;
	public int calibration2ptsA;
	public int calibration2ptsB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_maintenance_activity);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		curvesView = findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
		// Saved state takes priority over the Intent, so values restored after recreation are
		// never replaced by the original extras; a missing key falls back to Integer.MAX_VALUE,
		// the "not supplied" marker.
		if (savedInstanceState != null) {
			deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
			calibration1pt = savedInstanceState.getInt("calibration1pt", Integer.MAX_VALUE);
			calibration2ptsA = savedInstanceState.getInt("calibration2ptsA", Integer.MAX_VALUE);
			calibration2ptsB = savedInstanceState.getInt("calibration2ptsB", Integer.MAX_VALUE);
		} else if (getIntent() != null) {
			deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
			calibration1pt = getIntent().getIntExtra("calibration1pt", Integer.MAX_VALUE);
			calibration2ptsA = getIntent().getIntExtra("calibration2ptsA", Integer.MAX_VALUE);
			calibration2ptsB = getIntent().getIntExtra("calibration2ptsB", Integer.MAX_VALUE);
		}
		// device comes from the base class; without it none of the sections can be built, so the
		// screen closes before any view or adapter is set up.
		if (device == null) {
			finish();
			return;
		}
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.maintenance));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// The adapter constructor reads device to choose its sections, so it can only be created
		// after the null check above.
		recyclerViewAdapter = new ControllerMaintenanceRecyclerViewAdapter((ControllerMaintenanceActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
		// Section mode is set after the adapter is attached; updateUI in onResume later triggers
		// the full rebind.
		recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
	}

	/**
	 * Writes fixed sensor settings into the device's inputs based on its product kind, overwriting
	 * whatever was there; the branches are tested in order, so a device that matches the type list
	 * in the first test never reaches the pool sensor or pressure branches. Each function string
	 * converts a raw reading and its reverse converts back: with "x/100.0", a raw 2550 gives 25.5
	 * and "x*100.0" turns 25.5 back into 2550.
	 */
	private void setInputsDefaultValues(){
		if(device.manufacturerData.getType() == 25 || device.manufacturerData.getType() == 47 || device.manufacturerData.getType() == 33 || device.manufacturerData.getType() == 42){
			// temperature, pH, redox and flow switch inputs
			device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
			device.inputsData.mInputs[0].setInterval(15);
			device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
			device.inputsData.mInputs[0].setFunction("x/100.0");
			device.inputsData.mInputs[0].setReverseFunction("x*100.0");

			device.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
			device.inputsData.mInputs[1].setInterval(15);
			device.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
			device.inputsData.mInputs[1].setFunction("x/100.0");
			device.inputsData.mInputs[1].setReverseFunction("x*100.0");

			device.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
			device.inputsData.mInputs[2].setInterval(15);
			device.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
			device.inputsData.mInputs[2].setFunction("x");
			device.inputsData.mInputs[2].setReverseFunction("x");

			device.inputsData.mInputs[3].setType(Input.SensorType.flowswitch_NO);
			// The flow switch input gets a one-unit interval and an identity function with no unit
			// type, unlike the three measured inputs above it.
			device.inputsData.mInputs[3].setInterval(1);
			device.inputsData.mInputs[3].setFunction("x");
			device.inputsData.mInputs[3].setReverseFunction("x");
		}else
			if(device.isPoolSensorProduct()){
				device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
				device.inputsData.mInputs[0].setInterval(15);
				device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
				device.inputsData.mInputs[0].setFunction("x/100.0");
				device.inputsData.mInputs[0].setReverseFunction("x*100.0");

				device.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
				device.inputsData.mInputs[1].setInterval(15);
				device.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
				device.inputsData.mInputs[1].setFunction("x/100.0");
				device.inputsData.mInputs[1].setReverseFunction("x*100.0");

				device.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
				device.inputsData.mInputs[2].setInterval(15);
				device.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
				device.inputsData.mInputs[2].setFunction("x");
				device.inputsData.mInputs[2].setReverseFunction("x");
			}else
				if(device.isPressureAnalyzer()){
					// Example for the pressure formulas: raw 1000 gives (1500 - 500) / 1000 = 1.0
					// bar, and the reverse gives (1.0 * 1000 + 500) / 1.5 = 1000 again.
					device.inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
					device.inputsData.mInputs[0].setInterval(1);
					device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
					device.inputsData.mInputs[0].setFunction("(1.5*x-500.0)/1000.0");
					device.inputsData.mInputs[0].setReverseFunction("(x*1000.0+500.0)/1.5");
				}else
					if(device.manufacturerData.getType() == 21 || device.manufacturerData.getType() == 48 || device.manufacturerData.getType() == 73 || device.manufacturerData.getType() == 23){
						// temperature and shutter inputs
						device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
						device.inputsData.mInputs[0].setInterval(15);
						device.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
						device.inputsData.mInputs[0].setFunction("x/100.0");
						device.inputsData.mInputs[0].setReverseFunction("x*100.0");

						device.inputsData.mInputs[1].setType(Input.SensorType.shutter_NO);
						device.inputsData.mInputs[1].setInterval(1);
						device.inputsData.mInputs[1].setFunction("x");
						device.inputsData.mInputs[1].setReverseFunction("x");
					}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match the ones read in onCreate, or restored values fall back to
		// Integer.MAX_VALUE.
		outState.putString("deviceSerialNumber", deviceSerialNumber);
		outState.putInt("calibration1pt", calibration1pt);
		outState.putInt("calibration2ptsA", calibration2ptsA);
		outState.putInt("calibration2ptsB", calibration2ptsB);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Defaults are written before updateUI so the refreshed rows reflect them; this runs on
		// every resume, so changes made to these inputs elsewhere are reset here.
		setInputsDefaultValues();
		updateUI();
		ensureBleIsAvailable();
	}

	/**
	 * In DFU mode the update decision is made at once from data already held. Otherwise the busy
	 * indicator is shown and identification starts; case 4 of onProductEvent later clears the busy
	 * state and shows the same two popups.
	 */
	private void onClickCheckForUpdate(View view) {
		if(device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
			if (isUpdateAvailable(device)) {
				showControllerUpdateRequiredPopup(device);
			} else {
				showControllerAlreadyUpToDatePopup(device);
			}
		} else {
			showBusy(true);
			device.identificationInstall();
		}
	}

	/**
	 * Asks for confirmation before resetting the product; Cancel does nothing, and Reset shows the
	 * busy indicator and sends the reset.
	 */
	private void onClickFactoryReset(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.factoryReset));
		builder.setMessage(getString(R.string.areYouSure));
		builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showBusy(true);
				device.factoryReset();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = builder.show();
		// Buttons only exist once the dialog is shown, so their colours are set after show(): red
		// for the destructive action, the primary colour for Cancel.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		if(recyclerViewAdapter != null){
			recyclerViewAdapter.update();
		}
	}

	/**
	 * A relay opens its network configuration screen, choosing the Wi-Fi setup screen when it can
	 * be configured over Wi-Fi; any other product goes to calibration.
	 */
	private void onActionClick(View view) {
		if (device.isRelayProduct()) {
			Intent intent;
			if (device.isWifiConfigurable()) {
				intent = new Intent(mThisActivity, WifiSetupActivity.class);
			} else {
				intent = new Intent(mThisActivity, NetworkSettingsActivity.class);
			}
			intent.putExtra("fromInstallation", false);
			startActivity(intent);
		} else {
			startSensorCalibrationActivity(device);
		}
	}

	/**
	 * Does nothing unless the product is a pool sensor; two product types get the generic
	 * calibration screen, the rest get the step-by-step setup. inputIndex 1 matches the pH input
	 * slot set in setInputsDefaultValues.
	 */
	private void startSensorCalibrationActivity(Product product){
		if(product.isPoolSensorProduct()){
			if(product.manufacturerData.getType() == 148 || product.manufacturerData.getType() == 55) {
				Intent intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
				intent.putExtra("inputIndex", 1);
				intent.putExtra("fromInstallation", false);
				startActivity(intent);
			}else{
				Intent intent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
				intent.putExtra("inputIndex", 1);
				intent.putExtra("fromInstallation", false);
				startActivity(intent);
			}
		}
	}

	/**
	 * Passes the serial number so the signal test screen can act on the same device, and marks the
	 * launch as not part of an installation.
	 */
	private void onClickRemoteAccess(View view){
		Intent intent = new Intent(this, LoraSignalStrengthTestActivity.class);
		intent.putExtra("fromInstallation", false);
		intent.putExtra("deviceSerialNumber", deviceSerialNumber);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void onClickInstantValues(View view) {
		Intent intent = new Intent(this, ControllerInputsValueReadingActivity.class);
		intent.putExtra("deviceSerialNumber", deviceSerialNumber);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * index is a row position in the relay inventory section and indexes associatedDevices
	 * directly; if DataManager has no product for that entry, no dialog is shown.
	 */
	private void onClickRelayInventory(int index){
		Product deviceToUse = DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(index));
		if (deviceToUse != null) {
			final Product child = deviceToUse;
			AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
			builder.setTitle(child.getDefaultName());
			String message = "";
			// The message stays empty when the last radio communication converts to 0
			// milliseconds; otherwise it shows that date.
			if(WFBLUtils.getDateMillis(child.communicationData.getLastRadioCommunication()) != 0L) message = getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(child.communicationData.getLastRadioCommunication())));
			builder.setMessage(message);
			builder.setPositiveButton(R.string.dissociate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showBusy(true);
					// The command carries one serial number with the association flag false, so it
					// asks the relay to drop just this child.
					CommandeAssociation commandeAssociation = new CommandeAssociation();
					commandeAssociation.mbAssociation = false;
					commandeAssociation.mTblAssocieDissocie.add(child.manufacturerData.getSN());
					device.maintenanceDissociation(commandeAssociation);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alertDialog = builder.show();
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onProductEvent(ProductEvent event) {
		// Events are ignored while paused or when they concern another product, so popups and busy
		// state only change for the device on screen.
		if (isResumed == false) return;
		if(event.product != null && event.product.equals(device)){
			switch (event.type) {
				case 15:
					// Bluetooth key requested by the product
					int key = event.body.getInt("key");
					if(key < 0 || key > 9999999) key = 0;
					if(key == 0){
						device.generalData.setBluetoothKey(key);
						if(device.isRelayProduct()){
							if(device.getRequester() != null) device.getRequester().bluetoothKeyHasBeenHandled();
						}else{
							if(device.getRequester() != null) device.getRequester().bluetoothKeyHasBeenHandled();
						}
					}else{
						askForKey(key, device);
					}
					break;
				case 3:
					onProductIdentification(device);
					break;
				case 1:
					// connection lost
					SoundPlayer.getInstance().playSound(false);
					BleManager.getInstance().endConnection();
					showBusy(false);
					if (!App.getInstance().isBluetoothLEStarted()) {
						askBTActivation();
					}
					break;
				case 13:
					// The screen closes only after the user confirms the popup, with one last
					// refresh just before.
					App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
						@Override
						public void run() {
							updateUI();
							finish();
						}
					});
					break;
				case 6:
					showBusy(false);
					updateUI();
					break;
				case 4:
					// Ends the BLE link first, marks the product as read, and refreshes before
					// choosing the update popup; the product is then saved locally and sent to the
					// network module.
					BleManager.getInstance().endConnection();
					hasBeenRead = true;
					showBusy(false);
					updateUI();
					if(isUpdateAvailable(device)){
						showControllerUpdateRequiredPopup(device);
					}else{
						showControllerAlreadyUpToDatePopup(device);
					}
					DataManager.getInstance().saveProduct(device);
					Networking.updateIJCModule(device);
					break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onBluetoothEvent(BluetoothEvent event){
		// The base class handles the event first; this screen only adds a refresh for type 1
		// events about its own device while resumed.
		super.onBluetoothEvent(event);
		switch (event.type) {
			case 1:
				if (isResumed == false) return;
				if(event.product != null && event.product.equals(device)){
					updateUI();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sections are keyed by the strings "0" to "4". A relay gets information, its paired device
	 * list under "1" and two option sections; other products get information, outputs under "1"
	 * only when the device has outputs, and three option sections. Only the last option section
	 * carries the footer text.
	 */
	private class ControllerMaintenanceRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

		public ControllerMaintenanceRecyclerViewAdapter(ControllerMaintenanceActivity activity) {
			addSection(String.valueOf(0), new ControllerInformationSection(activity, getString(R.string.information), 0));
			if(!device.isRelayProduct()){
				if(device.manufacturerData.getNbOut() > 0){
					addSection(String.valueOf(1), new OutputsSection(activity, "", 0));
				}
				addSection(String.valueOf(2), new OptionSection(activity, "", "",0));
				addSection(String.valueOf(3), new OptionSection(activity, "", "", 1));
				addSection(String.valueOf(4), new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
			}else{
				addSection(String.valueOf(1), new RelayInventorySection(activity, getString(R.string.pairedDevicesList), 0));
				addSection(String.valueOf(2), new OptionSection(activity, "", "",0));
				addSection(String.valueOf(3), new OptionSection(activity, "", getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
			}
		}

		/**
		 * Hides the paired device section while a relay has no associated devices and shows it
		 * again once it has some, then rebinds every row. Non-relay sections are never hidden
		 * here.
		 */
		public void update() {
			if(device.isRelayProduct()){
				if(device.relayInventory.associatedDevices.isEmpty()){
					getSection(String.valueOf(1)).setVisible(false);
				}else{
					getSection(String.valueOf(1)).setVisible(true);
				}
			}
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lists one row per device output; each row shows "Output n" and a status built from pool
	 * programming, irrigation or lighting data, depending on the product kind.
	 */
	static class OutputsSection extends Section {

		int index;
		String title;
		ControllerMaintenanceActivity activity;

		public OutputsSection(ControllerMaintenanceActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
			this.activity = activity;
			this.title = title;
			this.index = index;
			// Header only: this section never shows a footer.
			setHasFooter(false);
		}

		@Override
		public int getContentItemsTotal() {
			// The row count equals the output count from the manufacturer data, and each row
			// position is used directly as an index into the program or status arrays.
			return activity.device.manufacturerData.getNbOut();
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new OutputsSection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			final OutputsSection.HeaderViewHolder headerViewHolder = (OutputsSection.HeaderViewHolder) holder;
			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new OutputsSection.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			final OutputsSection.FooterViewHolder headerViewHolder = (OutputsSection.FooterViewHolder) holder;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
			return new OutputsSection.OutputViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final OutputsSection.OutputViewHolder itemViewHolder = (OutputsSection.OutputViewHolder) holder;
			String title = activity.getString(R.string.output);
			// Positions are 0-based, so row 0 is labelled "Output 1".
			title += (" " + (position + 1));
			itemViewHolder.tvTitle.setText(title);
			String info = "";
			if (activity.device.isPoolProgrammingProduct()) {
				PoolProgramming.PoolProgram poolProgram = activity.device.poolProgramming.mPrograms[position];
				// While the device is communicating, the status stays empty instead of showing a
				// possibly outdated program state.
				if (CommunicationData.isCommunicating(activity.device)){
				} else {
					switch (poolProgram.state) {
						case inactive:
							info = activity.getString(R.string.turnedOff);
							break;
						case active:
							info = activity.getString(R.string.turnedOn);
							break;
						case manual:
							// A manual program shows nothing once its remaining duration reaches
							// 0. The duration is split by 60 into two-digit fields, so 125 is
							// shown as 02:05.
							if (poolProgram.remainingDuration > 0) {
								info = activity.getString(R.string.turnedOn) + " - ";
								info += (activity.getString(R.string.timeRemaining).toLowerCase() + " ");
								info += String.format("%02d:%02d", poolProgram.remainingDuration / 60, poolProgram.remainingDuration % 60);
							}
							break;
						case boost:
							info = activity.getString(R.string.boost).toUpperCase() + " - ";
							info += (activity.getString(R.string.turnedOn) + " ");
							info += String.format("%02d:%02d", poolProgram.remainingDuration / 60, poolProgram.remainingDuration % 60);
							break;
						default:
							break;
					}
					// For the pool pump program, forced filtering replaces any state text built
					// above with the slave operation label.
					if (poolProgram.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
						if (activity.device.poolProgramming.isForceFiltering()) {
							info = activity.getString(R.string.slaveOperation);
						}
					}
				}
			} else if(activity.device.isWateringProduct()){
				IrrigationStatusData irrigationStatusData = activity.device.irrigationStatusData;
				StringBuilder stringBuilder = new StringBuilder();
				// An off state above 0 means watering is switched off; 255 adds no day count, 1
				// uses the singular day label and other values use the plural.
				if (irrigationStatusData.getOffState() > 0) {
					stringBuilder.append(App.getInstance().getResources().getString(R.string.off));
					if (irrigationStatusData.getOffState() != 255) {
						stringBuilder.append(String.format(Locale.FRANCE, " %d ", irrigationStatusData.getOffState()));
						if(irrigationStatusData.getOffState() == 1) stringBuilder.append(App.getInstance().getResources().getString(R.string.jour));
						else stringBuilder.append(App.getInstance().getResources().getString(R.string.jours));
					}
				} else {
					// The current station number is 1-based, so only the row at position station -
					// 1 shows the watering in progress.
					if (position == irrigationStatusData.getEncoursStation() - 1) {
						if (activity.device.isBluetoothAndV5() || activity.device.isBluetoothAndV6() || activity.device.isWifiAndHttpV2()) {
							int program = irrigationStatusData.getEncoursPgm();
							// Program numbers are 1-based and 0 means no program. An unnamed
							// program is named from a letter computed as program - 1 + 65, so
							// program 1 gives 'A' and program 2 gives 'B'.
							if (program > 0) {
								String nameProg = activity.device.irrigationData.mPrograms[program - 1].getName();
								if (nameProg == null || nameProg.equals("")) {
									nameProg = App.getInstance().getResources().getString(R.string.programme) + " " + (char) (program - 1 + 65);
								}
								// A leading "programme " prefix is removed so that only the letter
								// or custom part goes into the watering message.
								if (nameProg.startsWith(App.getInstance().getResources().getString(R.string.programme) + " ")) {
									nameProg = nameProg.replaceFirst(App.getInstance().getResources().getString(R.string.programme) + " ", "");
								}
								stringBuilder.append(String.format(App.getInstance().getResources().getString(R.string.programIsWatering), nameProg) + " ");
							}
						}
						stringBuilder.append(String.format(Locale.FRANCE, " %02d:%02d", irrigationStatusData.getDureeRestante() / 60, irrigationStatusData.getDureeRestante() % 60));
						if (irrigationStatusData.getOrgManuel()) {
							// The manual label is inserted at the front after the rest of the text
							// has been built.
							stringBuilder.insert(0, App.getInstance().getResources().getString(R.string.manuel) + " ");
						}
					}
				}
				// Rows with no off state and no current station fall back to the "no watering in
				// progress" text.
				if (stringBuilder.toString().isEmpty()) {
					stringBuilder.append(App.getInstance().getResources().getString(R.string.noWateringInProgress));
				}
				info = stringBuilder.toString();
			} else if(activity.device.isLightingProduct()){
				// Any non-zero time left for this output counts as turned on.
				if(activity.device.lightingStatusData.getTimeLeft(position) != 0){
					info = activity.getString(R.string.turnedOn);
				}else{
					info = activity.getString(R.string.turnedOff);
				}
			}
			itemViewHolder.tvStatus.setText(info);
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			}
		}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.GONE);
			}
		}

		class OutputViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final LinearLayout container;

			public OutputViewHolder(View view) {
				super(view);
				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvStatus = (TextView) view.findViewById(R.id.infoTextView);
				container = (LinearLayout) view.findViewById(R.id.container);
				ivProduct.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the action rows; index selects the set: 0 for remote access, calibration, network
	 * settings and sensor readings, 1 for software update, 2 for factory reset. A footer is shown
	 * only when footer text is given.
	 */
	static class OptionSection extends Section {
		int index;
		String footer;
		String title;
		ControllerMaintenanceActivity activity;

		public OptionSection(ControllerMaintenanceActivity activity, String title, String footer, int index) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
			this.activity = activity;
			this.title = title;
			this.footer = footer;
			this.index = index;
			if(footer.isEmpty()){
				setHasFooter(false);
			}else{
				setHasFooter(true);
			}
		}

		@Override
		public int getContentItemsTotal() {
			// For index 0 the count starts at 3 for a pool sensor, 2 for pool programming,
			// pressure analyzer or relay, and 1 otherwise, then drops by one unless the device is
			// a LoRa child. For example, a pool sensor that is a LoRa child shows 3 rows, while a
			// non-LoRa generic product shows none.
			if(index == 0){
				if(activity.device != null){
					int multiplicateur = 1;
					if(activity.device.isPoolSensorProduct()) multiplicateur = 3;
					else if(activity.device.isPoolProgrammingProduct() || activity.device.isPressureAnalyzer()){
						multiplicateur = 2;
					} else if (activity.device.isRelayProduct()) {
						multiplicateur = 2;
					}
					if(activity.device.isLoRaChild() == false) multiplicateur --;
					return multiplicateur;
				}else{
					return 1;
				}
			}
			return 1;
		}
		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new OptionSection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			final OptionSection.HeaderViewHolder headerViewHolder = (OptionSection.HeaderViewHolder) holder;
			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new OptionSection.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			final OptionSection.FooterViewHolder headerViewHolder = (OptionSection.FooterViewHolder) holder;
			headerViewHolder.tvTitle.setText(footer);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
			return new OptionSection.OptionViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final OptionSection.OptionViewHolder itemViewHolder = (OptionSection.OptionViewHolder) holder;
			// Each action row is clickable only while the device is reached over Bluetooth with a
			// Bluetooth device present. Otherwise the listener is removed and the title greyed,
			// which also clears state left by a recycled holder.
			if(index == 0){
				// Row 0 is the product-specific action for relays, pool sensors and LoRa children;
				// products that are none of these fall through to the sensor readings row.
				if(position == 0 && (activity.device.isRelayProduct() || activity.device.isPoolSensorProduct() || activity.device.isLoRaChild())){
					itemViewHolder.ivProduct.setVisibility(View.GONE);
					if (activity.device.isRelayProduct()) {
						itemViewHolder.tvTitle.setText(activity.getString(R.string.networkSettings));
						if (activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null) {
							itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.onActionClick(v);
								}
							});
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
						} else {
							itemViewHolder.itemView.setOnClickListener(null);
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
						}
					} else if (activity.device.isPoolSensorProduct()) {
						itemViewHolder.tvTitle.setText(activity.getString(R.string.calibrate));
						if(activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null){
							itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.onActionClick(v);
								}
							});
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
						} else {
							itemViewHolder.itemView.setOnClickListener(null);
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
						}
					} else if (activity.device.isLoRaChild()) {
						itemViewHolder.ivProduct.setVisibility(View.GONE);
						// A LoRa child with no parent serial number shows "no relay", and stays
						// disabled even when Bluetooth is available.
						if(activity.device.generalData.getParentSN().isEmpty()){
							itemViewHolder.tvTitle.setText(activity.getString(R.string.noRelay));
						}else{
							itemViewHolder.tvTitle.setText(activity.getString(R.string.remoteAccess));
						}
						if(activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null && activity.device.generalData.getParentSN().isEmpty() == false){
							itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.onClickRemoteAccess(v);
								}
							});
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
						} else {
							itemViewHolder.itemView.setOnClickListener(null);
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
						}
						itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
					}
					itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
				}else if(position <= 1){
					// Only a pool sensor that is a LoRa child has remote access at position 1.
					// Every other product with a second row shows sensor readings there, and a
					// product whose only row is sensor readings shows it at position 0.
					if (activity.device.isPoolSensorProduct() && activity.device.isLoRaChild()) {
						itemViewHolder.ivProduct.setVisibility(View.GONE);
						if(activity.device.generalData.getParentSN().isEmpty()){
							itemViewHolder.tvTitle.setText(activity.getString(R.string.noRelay));
						}else{
							itemViewHolder.tvTitle.setText(activity.getString(R.string.remoteAccess));
						}
						if(activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null && activity.device.generalData.getParentSN().isEmpty() == false){
							itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.onClickRemoteAccess(v);
								}
							});
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
						} else {
							itemViewHolder.itemView.setOnClickListener(null);
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
						}
						itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
					}else {
						itemViewHolder.ivProduct.setVisibility(View.GONE);
						itemViewHolder.tvTitle.setText(activity.getString(R.string.sensorsReading));
						if(activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null){
							itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.onClickInstantValues(v);
								}
							});
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
						} else {
							itemViewHolder.itemView.setOnClickListener(null);
							itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
						}
						itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
					}
				}else if(position == 2){
					itemViewHolder.ivProduct.setVisibility(View.GONE);
					itemViewHolder.tvTitle.setText(activity.getString(R.string.sensorsReading));
					if(activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null){
						itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onClickInstantValues(v);
							}
						});
						itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					} else {
						itemViewHolder.itemView.setOnClickListener(null);
						itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
				}
			}else if(index == 1){
				// The software update row triggers onClickCheckForUpdate, which either decides
				// from DFU mode or starts identification.
				if(position == 0){
					itemViewHolder.ivProduct.setVisibility(View.GONE);
					itemViewHolder.tvTitle.setText(activity.getString(R.string.softwareUpdate));
					if(activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null){
						itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onClickCheckForUpdate(v);
							}
						});
						itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
					} else {
						itemViewHolder.itemView.setOnClickListener(null);
						itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
				}
			}else if(index == 2){
				if(position == 0){
					itemViewHolder.ivProduct.setVisibility(View.GONE);
					itemViewHolder.tvTitle.setText(activity.getString(R.string.factoryReset));
					if(activity.device.communicationData.isByBluetooth() && activity.device.communicationData.getBluetoothDevice() != null){
						itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.onClickFactoryReset(v);
							}
						});
						// The enabled factory reset title is red, unlike the other actions, to
						// mark it as destructive.
						itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
					} else {
						itemViewHolder.itemView.setOnClickListener(null);
						itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					}
					itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
				}
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			}
		}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				// The footer title is made visible for this section, in contrast to
				// OutputsSection, which hides it.
				tvTitle.setVisibility(View.VISIBLE);
			}
		}

		class OptionViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public OptionViewHolder(View view) {
				super(view);
				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				ivAlert.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Lists the products associated with a relay, one row per entry in associatedDevices; it has a
	 * header but no footer layout.
	 */
	static class RelayInventorySection extends Section {
		int index;
		String title;
		ControllerMaintenanceActivity activity;

		public RelayInventorySection(ControllerMaintenanceActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.custom_listitem);
			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {
			if(activity.device != null){
				return activity.device.relayInventory.associatedDevices.size();
			}else{
				return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
			return new ControllerInformationViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final ControllerInformationViewHolder itemViewHolder = (ControllerInformationViewHolder) holder;
			if(index == 0){
				Product deviceToUse = DataManager.getInstance().getDevice(activity.device.relayInventory.associatedDevices.get(position));
				// A serial with no known product in DataManager gets an empty title, but the row
				// stays clickable; onClickRelayInventory then shows no dialog for it.
				itemViewHolder.tvTitle.setText(deviceToUse != null ? deviceToUse.getDefaultName() : "");
				itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The bound position is captured so the click resolves the same
						// associatedDevices entry.
						activity.onClickRelayInventory(position);
					}
				});
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			}
		}

		class ControllerInformationViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvInfo;
			private final View container;

			public ControllerInformationViewHolder(View view) {
				super(view);
				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvInfo = (TextView) view.findViewById(R.id.infoTextView);
				container = view.getRootView();
				ivProduct.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
				// Only the title is used in this section, so the info text and both images are
				// hidden.
				tvInfo.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the device's default name and, when available, its battery level and pH calibration.
	 */
	static class ControllerInformationSection extends Section {
		int index;
		String title;
		ControllerMaintenanceActivity activity;

		public ControllerInformationSection(ControllerMaintenanceActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.custom_listitem);
			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {
			// Rows are the name, plus one for a battery device reporting a voltage, plus one for a
			// pool sensor. For example, a battery-powered pool sensor has 3 rows: name, battery,
			// calibration.
			int multiplicateur = 1;
			if(activity.device != null && activity.device.isBattery() && activity.device.generalData.getBatteryVoltage() != null) {
				multiplicateur = 2;
			}
			if (activity.device.isPoolSensorProduct()) {
				multiplicateur ++;
			}
			return multiplicateur;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
			return new ControllerInformationViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final ControllerInformationViewHolder itemViewHolder = (ControllerInformationViewHolder) holder;
			if(index == 0){
				if(position == 0){
					itemViewHolder.tvTitle.setText(activity.getString(R.string.defaultName));
					itemViewHolder.tvInfo.setText(activity.device.getDefaultName());
					itemViewHolder.itemView.setOnClickListener(null);
					itemViewHolder.tvInfo.setVisibility(View.VISIBLE);
				}else if(position == 1){
					// Position 1 shows the battery row only when that row was counted. Otherwise
					// it is the calibration row, as for a pool sensor without battery voltage,
					// which has 2 rows.
					if(activity.device != null && activity.device.isBattery() && activity.device.generalData.getBatteryVoltage() != null) {
						itemViewHolder.tvTitle.setText(activity.getString(R.string.battery));
						// The battery level is scaled by 20 into a percentage, so level 3 is shown
						// as 60%.
						itemViewHolder.tvInfo.setText(String.format("%d%%", activity.device.getBatteryLevel() * 20));
					}else{
						itemViewHolder.tvTitle.setText("Calibration - pH");
						// A supplied one-point value takes priority, and 0 is shown with the
						// "none" label. Otherwise the two-point pair is shown only when both
						// values were supplied, A scaled by 10000, so A = 9850 reads as 0.985x. If
						// no value was supplied, the info text is left as is.
						if(activity.calibration1pt != Integer.MAX_VALUE){
							if(activity.calibration1pt == 0){
								itemViewHolder.tvInfo.setText(String.valueOf(activity.calibration1pt) + " (" + activity.getString(R.string.aucune) + ")");
							}else{
								itemViewHolder.tvInfo.setText(String.valueOf(activity.calibration1pt) + " " + "(pH 7.01)");
							}
						}else{
							if(activity.calibration2ptsA != Integer.MAX_VALUE && activity.calibration2ptsB != Integer.MAX_VALUE){
								itemViewHolder.tvInfo.setText((float) activity.calibration2ptsA / 10000.0f + "x + " + activity.calibration2ptsB + " " + "(pH 7.01 - pH 10.01)");
							}
						}
					}
					itemViewHolder.itemView.setOnClickListener(null);
					itemViewHolder.tvInfo.setVisibility(View.VISIBLE);
				}else if(position == 2){
					// Position 2 only exists when battery and pool sensor rows were both counted,
					// so here it is always the calibration row.
					itemViewHolder.tvTitle.setText("Calibration - pH");
					if(activity.calibration1pt != Integer.MAX_VALUE){
						if(activity.calibration1pt == 0){
							itemViewHolder.tvInfo.setText(String.valueOf(activity.calibration1pt) + " (" + activity.getString(R.string.aucune) + ")");
						}else{
							itemViewHolder.tvInfo.setText(String.valueOf(activity.calibration1pt) + " " + "(pH 7.01)");
						}
					}else{
						if(activity.calibration2ptsA != Integer.MAX_VALUE && activity.calibration2ptsB != Integer.MAX_VALUE){
							itemViewHolder.tvInfo.setText((float) activity.calibration2ptsA / 10000.0f + "x + " + activity.calibration2ptsB + " " + "(pH 7.01 - pH 10.01)");
						}
					}
					itemViewHolder.itemView.setOnClickListener(null);
					itemViewHolder.tvInfo.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			}
		}

		class ControllerInformationViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvInfo;
			private final View container;

			public ControllerInformationViewHolder(View view) {
				super(view);
				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvInfo = (TextView) view.findViewById(R.id.infoTextView);
				// The info view starts visible here, and onBindItemViewHolder sets it visible
				// again for every row it fills.
				container = view.getRootView();
				ivProduct.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
			}
		}
	}
}
