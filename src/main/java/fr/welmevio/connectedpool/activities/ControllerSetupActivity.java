/*
 * Shows a device's setup screen as a sectioned list: configured outputs (programs or relay lines),
 * configured inputs, and "add" rows that appear only while free slots remain. Picks made in
 * dialogs become configuration changes. Each change is made on a clone of the device cache from
 * DataManager and sent to the platform through Networking. The clone is copied back into the cache
 * only inside the success callback, followed by device.setupWrite(). The busy indicator goes on
 * before each change, and goes off on failure or when onProductEvent gets an event for this
 * device, which also refreshes the list. Rows open OutputSetupActivity or InputSetupActivity with
 * the serial number and the raw array index.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Input.SensorType;
import fr.welmevio.connectedpool.data_model.models.Input.SensorUnit;
import fr.welmevio.connectedpool.data_model.models.InputMetaData.EquipmentType;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings.AlertActionType;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramMode;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramType;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControllerSetupActivity extends WFBLActivity {

	/**
	 * Device being configured. It is package-visible so the helper runnables in this package can
	 * read it, and it is non-null once onCreate has returned normally.
	 */
	Product device;
	/**
	 * Key used to look the device up again in DataManager. It is saved in onSaveInstanceState and
	 * forwarded to the setup screens opened from here, and it is null when the device came from
	 * the superclass.
	 */
	private String deviceSerialNumber;
	private RecyclerView recyclerView;
	private ControllerSetupRecyclerViewAdapter recyclerViewAdapter;
	private CurvesView curvesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.controller_setup_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		// A restored instance state wins over the intent, so a recreated activity keeps the device
		// it was opened for.
		if (savedInstanceState != null) {
			deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
		} else {
			if (getIntent() != null) {
				deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
			}
		}

		// An absent or empty serial falls back to the device the superclass already holds.
		if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
			device = DataManager.getInstance().getDevice(deviceSerialNumber);
		} else {
			device = super.device;
		}

		// Nothing here works without a device, so the activity closes before any adapter is built;
		// recyclerViewAdapter then stays null.
		if (device == null) {
			finish();
			return;
		}
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.setup));
		
		// The toolbar's up arrow behaves exactly like the back button.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	onBackPressed();
		    }
		});

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// The adapter builds its sections from device in its constructor, so it must be created
		// after device is resolved above.
		recyclerViewAdapter = new ControllerSetupRecyclerViewAdapter((ControllerSetupActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
		recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the serial is saved; onCreate looks the device up again from it.
		savedInstanceState.putString("deviceSerialNumber", deviceSerialNumber);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on every return, so changes made in the output or input setup screens show up
		// here.
		updateUI();
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		// Null when onCreate returned early because no device was found.
		if (recyclerViewAdapter != null) {
			recyclerViewAdapter.update();
		}
	}

	/**
	 * Section keys: "0" outputs, "1" the add-equipment row, "2" inputs, "3" the add-sensor row.
	 * Keys 0 and 1 exist only for the product kinds tested in the constructor, and keys 2 and 3
	 * only when the device has inputs. update() only touches keys that were created under the same
	 * tests.
	 */
	private class ControllerSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

		private ControllerSetupActivity activity;

		public ControllerSetupRecyclerViewAdapter(ControllerSetupActivity activity) {
			super();

			this.activity = activity;
			
			if (device.isPoolProgrammingProduct()) {
				addSection(String.valueOf(0), new OutputsSetupSection((ControllerSetupActivity) activity,
						getString(R.string.plural_equipment), 0));
				// Hidden until update() finds a free output slot.
				addSection(String.valueOf(1), new CenteredSection((ControllerSetupActivity) activity, "", 0));
				getSection(String.valueOf(1)).setVisible(false);
			} else if (device.isLRPoolExtender()) {
				addSection(String.valueOf(0), new OutputsSetupSection((ControllerSetupActivity) activity,
						getString(R.string.plural_equipment), 0));
			}
			
			// The inputs section and its add-sensor row exist only when the device reports at
			// least one input.
			if (device.manufacturerData.getNbIn() > 0) {
				InputsSetupSection inputsSetupSection = new InputsSetupSection((ControllerSetupActivity) activity, getString(R.string.sensorsSetup), 0);
				addSection(String.valueOf(2), inputsSetupSection);
				addSection(String.valueOf(3), new CenteredSection((ControllerSetupActivity) activity, "", 1));
				getSection(String.valueOf(3)).setVisible(false);
			}
		}

		/**
		 * Re-evaluates the add rows from the cache and redraws the whole list. Example: 3 set
		 * programs on a device with 4 outputs shows the add-equipment row, while 4 of 4 hides it.
		 * The same rule applies to set sensors against getNbIn.
		 */
		public void update() {
			if (device.isPoolProgrammingProduct()) {
				if (activity.device != null
						&& (DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.numberOfSettedPrograms() < DataManager
								.getInstance().getDeviceCache(activity.device).manufacturerData.getNbOut())) {
					getSection(String.valueOf(1)).setVisible(true);
				} else {
					getSection(String.valueOf(1)).setVisible(false);
				}
			}
			if (device.manufacturerData.getNbIn() > 0) {
				if (activity.device != null
						&& (DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount() < DataManager
								.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn())) {
					getSection(String.valueOf(3)).setVisible(true);
				} else {
					getSection(String.valueOf(3)).setVisible(false);
				}
			}
			recyclerViewAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Single-row section that acts as an add button: index 0 adds an equipment and index 1 adds a
	 * sensor. The header shows title, which is passed as an empty string here.
	 */
	static class CenteredSection extends Section {

		class CenteredViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public CenteredViewHolder(View itemView) {
				super(itemView);

				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

				// The alert icon slot is never used by these rows.
				ivAlert.setVisibility(View.GONE);
			}

		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder(View itemView) {
				super(itemView);

				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}

		}

		ControllerSetupActivity activity;
		String title;
		int index;

		public CenteredSection(ControllerSetupActivity activity, String title, int index) {
			// Its single row uses the home list-item layout under a small header.
			super(R.layout.small_section_header, R.layout.custom_footer, R.layout.home_listitem);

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
			CenteredSection.HeaderViewHolder headerHolder = (CenteredSection.HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new CenteredViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
			CenteredSection.CenteredViewHolder centeredViewHolder = (CenteredSection.CenteredViewHolder) holder;

			// Only position 0 exists, since getContentItemsTotal returns 1. Any other index leaves
			// the row unbound.
			switch (index) {
			case 0:
				if (position == 0) {
					centeredViewHolder.ivProduct.setVisibility(View.GONE);
					centeredViewHolder.tvTitle.setText(activity.getString(R.string.addAnEquipment));
					centeredViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.onAddAnEquipmentClick(v);
						}
					});
					centeredViewHolder.tvTitle.setTextColor(ContextCompat
							.getColor(activity, R.color.primary_dark));
					centeredViewHolder.tvTitle.setGravity(Gravity.CENTER);
				}
				break;
			case 1:
				if (position == 0) {
					centeredViewHolder.ivProduct.setVisibility(View.GONE);
					centeredViewHolder.tvTitle.setText(activity.getString(R.string.addASensor));
					centeredViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.onAddASensorClick(v);
						}
					});
					centeredViewHolder.tvTitle.setTextColor(ContextCompat
							.getColor(activity, R.color.primary_dark));
					centeredViewHolder.tvTitle.setGravity(Gravity.CENTER);
				}
			}
		}

		@Override
		public int getContentItemsTotal() {
			return 1;
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

	}

	/**
	 * Pool-programming outputs always open OutputSetupActivity. An LR extender line opens it only
	 * once its auxiliary type is chosen; until then the type dialog comes first. index is the raw
	 * program or line index and is passed on as programIndex.
	 */
	final void handleOutputsListClick(int index) {

		if (device.isPoolProgrammingProduct()) {
			Intent intent = new Intent(mThisActivity, OutputSetupActivity.class);
			intent.putExtra("deviceSerialNumber", deviceSerialNumber);
			intent.putExtra("programIndex", index);
			startActivity(intent);
			mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else if (device.isLRPoolExtender()) {
			if (device.lightingData.mLines[index].poolAuxiliaryType != PoolProgramType.undefined) {
				Intent intent = new Intent(mThisActivity, OutputSetupActivity.class);
				intent.putExtra("deviceSerialNumber", deviceSerialNumber);
				intent.putExtra("programIndex", index);
				startActivity(intent);
				mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			} else {
				proposeAvailablePoolAuxiliaryTypes(index);
			}
		}
		
	}

	/**
	 * Lists configured outputs. For pool-programming products each row is a non-reset program;
	 * otherwise each row is a relay line and the row position is the line index.
	 */
	static class OutputsSetupSection extends Section {

		class OutputsSetupViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public OutputsSetupViewHolder(View itemView) {
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
				tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
				onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
				container = (LinearLayout) itemView.findViewById(R.id.container);
				onOffSwitch.setVisibility(View.GONE);
				tvStatus.setVisibility(View.GONE);

				// mutate() gives this view its own drawable state, so the grey tint does not
				// change the shared arrow drawable elsewhere. The activity read here is the
				// enclosing section's field, set in its constructor before any holder is made.
				Drawable image = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				image.mutate();
				image.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray),
						PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(image);
				ivProduct.setVisibility(View.GONE);
			}

		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder(View itemView) {
				super(itemView);

				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}

		}

		class FooterViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public FooterViewHolder(View itemView) {
				super(itemView);

				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}

		}

		ControllerSetupActivity activity;
		String title;
		int index;

		public OutputsSetupSection(ControllerSetupActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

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
			OutputsSetupSection.HeaderViewHolder headerHolder = (OutputsSetupSection.HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new OutputsSetupViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			OutputsSetupSection.OutputsSetupViewHolder outputViewHolder = (OutputsSetupSection.OutputsSetupViewHolder) holder;

			// Maps the list position to a program index by counting only non-reset programs,
			// bounded by both getNbOut and the array length. Example: if program 0 is reset and
			// programs 1 and 2 are set, position 0 binds program 1 and position 1 binds program 2.
			// The click passes the array index i, not the position.
			if (activity.device.isPoolProgrammingProduct()) {
				int totalCount = 0;
	
				for (int i = 0; (i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbOut()) && (i < DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms.length); i++) {
	
					PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[i];
					if (!(program.isReset())) {
						if (position == totalCount) {
							String title;
							title = program.mName;
							// An unnamed program shows its type's default name.
							if (title.isEmpty()) {
								title = program.programType.getDefaultName();
							}
							outputViewHolder.tvTitle.setText(title);
							outputViewHolder.ivProduct.setImageDrawable(null);
							final int index = i;
							outputViewHolder.container.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.handleOutputsListClick(index);
								}
							});
							return;
						}
						totalCount++;
					}
	
				}
			} else {
				// Relay lines are not filtered, so position must stay below mLines.length, which
				// getContentItemsTotal returns for lighting products. Only generic auxiliaries
				// show a user-given name; every other type shows its default name.
				RelayLine output = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[position];
				String title = output.poolAuxiliaryType.getDefaultName();
				if (output.poolAuxiliaryType == PoolProgramType.genericPoolAuxiliary && !output.getName().isEmpty()) {
					title = output.getName();
				}
				outputViewHolder.tvTitle.setText(title);
				outputViewHolder.ivProduct.setImageDrawable(null);
				outputViewHolder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.handleOutputsListClick(position);
					}
				});
			}
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			OutputsSetupSection.FooterViewHolder footerHolder = (OutputsSetupSection.FooterViewHolder) holder;
		}

		/**
		 * Must agree with the counting in onBindItemViewHolder: set programs for pool-programming
		 * products, every relay line for lighting products, and zero otherwise.
		 */
		@Override
		public int getContentItemsTotal() {
			// Checked first because a null device leaves nothing to count.
			if (activity.device == null) return 0;
			if (activity.device.isPoolProgrammingProduct()) {
				return DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.numberOfSettedPrograms();
			} else if (activity.device.isLightingProduct()) {
				return activity.device.lightingData.mLines.length;
			}
			return 0;
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

	}

	/**
	 * Handles the add-equipment row, which exists only for pool-programming products.
	 */
	private void onAddAnEquipmentClick(View v) {
		proposeAvailableProgramTypes();
	}
	
	private void updateConnectedPool() {
		
		Networking.updateConnectedPool(connectedPool, new Runnable() {
			
			@Override
			public void run() {
				SoundPlayer.getInstance().playSound(true);
				showBusy(false);
				updateUI();
			}
			
		}, new Runnable() {
			
			@Override
			public void run() {
				App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
			}
			
		});
		
	}
	
	private void onAddASensorClick(View v) {
		
		// Watering product types go to a separate type screen, which receives the count of set
		// sensors as the input index to fill. Can-level indicators and LR extenders choose an
		// equipment type, and every other device picks from a fixed sensor list.
		if (Product.getWateringTypes().contains(device.manufacturerData.getType())) {
			Intent intent;
			intent = new Intent(mThisActivity, GenericSensorTypesActivity.class);
			intent.putExtra("fr.welmevio.connectedpool.input", DataManager.getInstance().getDeviceCache(device).inputsData.getSettedSensorsCount());
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else if (device.isCanLevelIndicator() || device.isLRPoolExtender()) {
			proposeAvailableEquipementTypes();
		} else {
			proposeAvailableInputTypes();
		}
		
	}
	
	/**
	 * Offers the auxiliary types an LR extender line can take. The dialog cannot be dismissed by
	 * back or an outside touch, only by a choice or by Cancel, which does nothing.
	 */
	private void proposeAvailablePoolAuxiliaryTypes(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.selectAnEquipment));

		final ArrayList<PoolProgramType> availableTypes = new ArrayList<PoolProgramType>();

		availableTypes.addAll(Arrays.asList(PoolProgramType.lighting, PoolProgramType.poolTreatment, PoolProgramType.heatPump,
				PoolProgramType.poolRobot, PoolProgramType.genericPoolAuxiliary));

		String[] availableTypesNames = new String[availableTypes.size()];

		for (int i = 0; (i < availableTypes.size()) && (i < availableTypesNames.length); i++) {
			availableTypesNames[i] = availableTypes.get(i).getDefaultName();
		}

		builder.setItems(availableTypesNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The generic auxiliary first asks for a name; any other type is applied at once.
				if (availableTypes.get(which) == PoolProgramType.genericPoolAuxiliary) {
					askNameForOutput(position);
				} else {
					setPoolAuxiliaryType(availableTypes.get(which), position);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}

		});

		// setCancelable and the button colour are applied after show(), because the dialog's
		// buttons only exist once it is shown.
		AlertDialog alert = builder.show();
		alert.setCancelable(false);
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
				ContextCompat.getColor(this, R.color.primary));
	}

	/**
	 * Prompts for a generic auxiliary's name. OK applies the generic type with the typed text, and
	 * both buttons hide the soft keyboard, which the dialog forces open.
	 */
	private void askNameForOutput(final int position) {
		View v = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
		final EditText nomEditText = (EditText) v.findViewById(R.id.editText);
		nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		nomEditText.setFocusable(true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.name);
		builder.setMessage(R.string.enterThisAuxiliaryName);
		nomEditText.setText("");
		nomEditText.setSelection(nomEditText.length()); // On place le curseur à la fin du texte
		builder.setView(v);

		mMaxLenghtInputFilter = 31;
		nomEditText.setFilters(new InputFilter[] { mNameInputFilter });
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				return;
			}

		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is passed on as typed and may be empty.
				String nom = nomEditText.getText().toString();
				setPoolAuxiliaryType(PoolProgramType.genericPoolAuxiliary, position, nom);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
			}

		});

		AlertDialog alert = builder.show();
		
		if (alert.getWindow() != null) {
			// Forces the keyboard open so the name can be typed straight away; getWindow() is
			// checked because it can be null.
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
	}

	/**
	 * Offers program types for the next free output. Devices whose manufacturer type is 23 get
	 * only lighting and generic auxiliary; all others also get treatment, robot, heat pump and
	 * backwash.
	 */
	private void proposeAvailableProgramTypes() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.selectAnEquipment));

		final ArrayList<PoolProgramType> availableTypes = new ArrayList<PoolProgramType>();

		if (device.manufacturerData.getType() == 23) {
			availableTypes.addAll(Arrays.asList(PoolProgramType.lighting, PoolProgramType.genericPoolAuxiliary));
		} else {
			availableTypes.addAll(Arrays.asList(PoolProgramType.lighting, PoolProgramType.poolTreatment, PoolProgramType.poolRobot,
					PoolProgramType.heatPump, PoolProgramType.backwash, PoolProgramType.genericPoolAuxiliary));
		}

		String[] availableTypesNames = new String[availableTypes.size()];

		for (int i = 0; (i < availableTypes.size()) && (i < availableTypesNames.length); i++) {
			availableTypesNames[i] = availableTypes.get(i).getDefaultName();
		}

		builder.setItems(availableTypesNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setProgramType(availableTypes.get(which));
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}

		});

		AlertDialog alert = builder.show();
		alert.setCancelable(false);
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	private void proposeAvailableInputTypes() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.selectASensor));

		// The offer depends on which input is free: input 0 takes a PT100 thermometer, either
		// internal or external, and any later input takes a shutter contact, normally open or
		// normally closed.
		final SensorType[] availableTypes = (device.inputsData.getFirstUnusedSensor() == 0) ? new SensorType[] {
				SensorType.thermometer_PT100, SensorType.thermometer_PT100_external } : new SensorType[] { SensorType.shutter_NO, SensorType.shutter_NC };

		String[] availableTypesNames = new String[availableTypes.length];

		for (int i = 0; (i < availableTypes.length) && (i < availableTypesNames.length); i++) {
			// Labels come from the enum's toString rather than from string resources.
			availableTypesNames[i] = availableTypes[i].toString();
		}

		builder.setItems(availableTypesNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setInputType(availableTypes[which]);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}

		});

		AlertDialog alert = builder.show();
		alert.setCancelable(false);
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	/**
	 * Offers equipment kinds for the next free input: an electrical switch on an LR extender, or a
	 * pH or chlorine can on a can-level indicator. The title reuses the select-a-sensor string.
	 */
	private void proposeAvailableEquipementTypes() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.selectASensor));

		final ArrayList<EquipmentType> availableTypes = new ArrayList<>();
		
		if (device.isLRPoolExtender()) {
			availableTypes.add(EquipmentType.electricalSwitch);
		} else if (device.isCanLevelIndicator()) {
			availableTypes.addAll(Arrays.asList(EquipmentType.pHCan, EquipmentType.chlorineCan));
		}

		String[] availableTypesNames = new String[availableTypes.size()];

		for (int i = 0; (i < availableTypes.size()) && (i < availableTypesNames.length); i++) {
			// getLabel() yields a string resource id, which is resolved here.
			availableTypesNames[i] = getString(availableTypes.get(i).getLabel());
		}

		builder.setItems(availableTypesNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setEquipementType(availableTypes.get(which));
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}

		});

		AlertDialog alert = builder.show();
		alert.setCancelable(false);
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	/**
	 * Passing null skips setting a name on the line.
	 */
	private void setPoolAuxiliaryType(PoolProgramType type, final int position) {
		setPoolAuxiliaryType(type, position, null);
	}
	
	/**
	 * Configures relay line position on a clone of the device cache, then sends the module and,
	 * after that succeeds, the programs. Only when both succeed are the clone's fields copied into
	 * the cache and device.setupWrite() called. A failure at either step clears busy and shows the
	 * no-internet popup, leaving the cache as it was. On success busy stays on here until
	 * onProductEvent turns it off.
	 */
	private void setPoolAuxiliaryType(PoolProgramType type, final int position, String nom) {
		showBusy(true);
		
		final Product localDeviceCacheCopy;
		
		localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
		// Clears whatever the line held before it takes its new type.
		localDeviceCacheCopy.lightingData.mLines[position].doReset();
		localDeviceCacheCopy.lightingData.mLines[position].poolAuxiliaryType = type;
		if (nom != null) {
			localDeviceCacheCopy.lightingData.mLines[position].setName(nom);
		}
		// For filtering-dependent types, input 1's settings for this output inhibit it at the low
		// raw value 0 and lift the inhibition at the high raw value 1, both without alerts. The
		// input index 1 is fixed.
		if (type.isFilteringDependant()) {
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(position).outputLowRawValueAction = AlertActionType.inhibitTheOutputWithoutAlert;
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(position).outputHighRawValueAction = AlertActionType.desinhibitTheOutputWithoutAlert;
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(position).outputLowRawValue = 0;
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(position).outputHighRawValue = 1;
			localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(position).alert = false;
		}
		
		// The programs request starts only inside the module request's success callback, and both
		// requests send the same clone.
		Networking.updateIJCModule(localDeviceCacheCopy, new Runnable() {
			
			@Override
			public void run() {
				Networking.updateIJCPrograms(localDeviceCacheCopy, new Runnable() {
					
					@Override
					public void run() {
						// The cache is written only here, after both requests have succeeded.
						localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
						device.setupWrite();
					}
					
				}, new Runnable() {
					
					@Override
					public void run() {
						showBusy(false);
						App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
					}
					
				});
			}
			
		}, new Runnable() {
			
			@Override
			public void run() {
				showBusy(false);
				App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
			}
			
		});
	}
	
	/**
	 * Fills the first non-set program slot with type. The slot index is read from the live cache
	 * and the changes go to a clone. After updateIJCPrograms succeeds, only programmingUpdatedAt
	 * and that one program are copied back, then device.setupWrite() runs. No module update is
	 * sent on this path.
	 */
	private void setProgramType(PoolProgramType type) {
		
		showBusy(true);
		
		final Product localDeviceCacheCopy;
		
		localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
		
		// Index of the slot to fill, read from the live cache.
		final int outputIndex = DataManager.getInstance().getDeviceCache(device).poolProgramming.getFirstNonSettedProgram();
		
		localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].doReset();
		localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].programType = type;
		
		// Filtering-forcing types on a variable-speed pump get auxiliary speed 1.
		if (type.forcesFiltering() && device.usesVariableSpeedPump()) {
			localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].auxiliarySpeed = 1;
		}
		
		// Per-type defaults: treatment gets a cyclic duration of 60, lighting 300, and backwash
		// starts in auto mode; other types keep their reset values.
		if (type == PoolProgramType.poolTreatment) {
			localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].auxiliaryCyclicDuration = 60;
		} else if (type == PoolProgramType.lighting) {
			localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].auxiliaryCyclicDuration = 300;
		} else if (type == PoolProgramType.backwash) {
			localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].mode = PoolProgramMode.auto;
		}
		
		// Recomputed on the clone after the new program is set, so the request carries the result.
		localDeviceCacheCopy.poolProgramming.setupMicroFilteringValues();
		
		Runnable setupSuccess = new Runnable() {
			
			@Override
			public void run() {
				
				Networking.updateIJCPrograms(localDeviceCacheCopy, new Runnable() {
					
					@Override
					public void run() {
						// Only the programming timestamp and the one new program are copied, so
						// other cache data is left untouched.
						DataManager.getInstance().getDeviceCache(device).generalData.setProgrammingUpdatedAt(localDeviceCacheCopy.generalData.getProgrammingUpdatedAt());
						localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[outputIndex]);
						device.setupWrite();
					}
					
				}, new Runnable() {
					
					@Override
					public void run() {
						showBusy(false);
						App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
					}
					
				});
				
			}
			
		};
		
		// Runs at once on the calling thread; all it does is start the request.
		setupSuccess.run();
	}

	/**
	 * Configures the first unused input as the chosen sensor on a clone and sends it with
	 * updateIJCModule. On success it copies back updatedAt, that input's fields and its id into
	 * the cache before device.setupWrite(). On failure it clears busy and shows the popup.
	 */
	private void setInputType(SensorType type) {

		showBusy(true);
		
		Product localDeviceCacheCopy;
		
		localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

		// Slot to fill, read from the live cache; the clone is what gets changed.
		final int index = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();
		localDeviceCacheCopy.inputsData.mInputs[index].setType(type);
		// Default sampling interval of 1; thermometers override it with 15 below.
		localDeviceCacheCopy.inputsData.mInputs[index].setInterval(1);
		if ((type == SensorType.thermometer_PT100) || (type == SensorType.thermometer_PT100_external)) {
			// Raw readings are hundredths of a degree: a raw 2150 gives 2150/100.0 = 21.5 °C, and
			// the reverse function turns 21.5 back into 2150.
			localDeviceCacheCopy.inputsData.mInputs[index].setFunction("x/100.0");
			localDeviceCacheCopy.inputsData.mInputs[index].setReverseFunction("x*100.0");
			localDeviceCacheCopy.inputsData.mInputs[index].setUnitType(SensorUnit.degreeCelsius);
			localDeviceCacheCopy.inputsData.mInputs[index].setInterval(15);
		}
		
		// Effectively final copy so the success callback can capture it.
		final Product localDeviceCacheCopy_ = localDeviceCacheCopy;
		
		Networking.updateIJCModule(localDeviceCacheCopy, new Runnable() {
			
			@Override
			public void run() {
				
				// Only updatedAt and this one input, with the id the platform gave it, are copied back.
				DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localDeviceCacheCopy_.generalData.getUpdatedAt());
				localDeviceCacheCopy_.inputsData.mInputs[index].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[index]);
				DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[index].setId(localDeviceCacheCopy_.inputsData.mInputs[index].getId());
				device.setupWrite();
			}
			
		}, new Runnable() {
			
			@Override
			public void run() {
				showBusy(false);
				App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
			}
			
		});
	}

	/**
	 * Configures the first unused input as the chosen equipment on a clone and sends it with
	 * updateIJCModule. Success and failure are handled as in setInputType.
	 */
	private void setEquipementType(EquipmentType type) {

		showBusy(true);
		
		Product localDeviceCacheCopy;
		
		localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

		final int index = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();
		
		// An LR extender input becomes a normally-open generic contact with interval 0. A
		// can-level input becomes the same contact, plus no unit, interval 60, a high threshold of
		// 1.0 and identity functions, so the stored value equals the raw value. For other devices
		// the clone is sent unchanged.
		if (device.isLRPoolExtender()) {
			localDeviceCacheCopy.inputsData.mInputs[index].setType(SensorType.genericTor_NO);
			localDeviceCacheCopy.inputsData.mInputs[index].setInterval(0);
			localDeviceCacheCopy.inputsData.mInputs[index].metadata.equipmentType = type;
		} else if (device.isCanLevelIndicator()) {
			localDeviceCacheCopy.inputsData.mInputs[index].setType(SensorType.genericTor_NO);
			localDeviceCacheCopy.inputsData.mInputs[index].setUnitType(SensorUnit.undefined);
			localDeviceCacheCopy.inputsData.mInputs[index].setInterval(60);
			localDeviceCacheCopy.inputsData.mInputs[index].setHighThreshold(1.0);
			localDeviceCacheCopy.inputsData.mInputs[index].setFunction("x");
			localDeviceCacheCopy.inputsData.mInputs[index].setReverseFunction("x");
			localDeviceCacheCopy.inputsData.mInputs[index].metadata.equipmentType = type;
		}
		
		final Product localDeviceCacheCopy_ = localDeviceCacheCopy;
		
		Networking.updateIJCModule(localDeviceCacheCopy, new Runnable() {
			
			@Override
			public void run() {
				
				// Same write-back as in setInputType: updatedAt, then the input's fields, then its
				// id.
				DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localDeviceCacheCopy_.generalData.getUpdatedAt());
				localDeviceCacheCopy_.inputsData.mInputs[index].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[index]);
				DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[index].setId(localDeviceCacheCopy_.inputsData.mInputs[index].getId());
				device.setupWrite();
			}
			
		}, new Runnable() {
			
			@Override
			public void run() {
				showBusy(false);
				App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
			}
			
		});
		
	}

	/**
	 * Lists configured inputs. List positions map to input indexes by skipping reset inputs, the
	 * same way OutputsSetupSection handles programs.
	 */
	static class InputsSetupSection extends Section {

		class InputsSetupViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public InputsSetupViewHolder(View itemView) {
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
				tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
				onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
				container = (LinearLayout) itemView.findViewById(R.id.container);
				onOffSwitch.setVisibility(View.GONE);
				tvStatus.setVisibility(View.GONE);

				Drawable image = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				image.mutate();
				image.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray),
						PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(image);
				ivProduct.setVisibility(View.GONE);
			}

		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder(View itemView) {
				super(itemView);

				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}

		}

		class FooterViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public FooterViewHolder(View itemView) {
				super(itemView);

				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}

		}

		ControllerSetupActivity activity;
		String title;
		int index;

		public InputsSetupSection(ControllerSetupActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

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
			InputsSetupSection.HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new InputsSetupViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
			InputsSetupSection.InputsSetupViewHolder inputViewHolder = (InputsSetupViewHolder) holder;
			int totalCount = 0;

			// Bounded by both the reported input count and the array length.
			for (int i = 0; (i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn())
					&& (i < DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs.length); i++) {

				// Example: if inputs 0 and 2 are set and input 1 is reset, position 1 binds input
				// 2, and its click opens input index 2.
				if (!(DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].isReset())) {
					if (position == totalCount) {
						Input input = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i];
						// Title fallback: the user-given name, then the equipment label if an
						// equipment type is set, then the sensor type's text.
						String title = input.getName();
						if (title.isEmpty()) {
							title = (input.metadata.equipmentType != EquipmentType.undefined) ? activity.getString(input.metadata.equipmentType
									.getLabel()) : input.getType().toString();
						}
						inputViewHolder.tvTitle.setText(title);
						inputViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

						int typePicto = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().getTypePicto();
						// A picto id of 0 means the type has no icon, so the image is cleared;
						// otherwise a recycled holder would keep the previous row's icon.
						if (typePicto != 0) {
							Drawable image = ContextCompat.getDrawable(
									activity, typePicto);
							image.mutate();
							image.setColorFilter(ContextCompat.getColor(activity, R.color.primary_dark),
									PorterDuff.Mode.SRC_ATOP);
							inputViewHolder.ivProduct.setImageDrawable(image);
						} else {
							inputViewHolder.ivProduct.setImageDrawable(null);
						}
						
						final int index = i;

						inputViewHolder.container.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.handleInputsListClick(index);
							}
						});
						return;
					}
					totalCount++;
				}

			}
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			InputsSetupSection.FooterViewHolder footerHolder = (FooterViewHolder) holder;
		}

		@Override
		public int getContentItemsTotal() {
			// An LR extender shows at most one input row: 1 when more than one sensor is set,
			// otherwise none. Example: 2 set sensors give 1 row and 1 set sensor gives 0. Other
			// devices show one row per set sensor.
			if (activity.device != null) {
				if (activity.device.isLRPoolExtender()) {
					return (DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount() > 1) ? 1 : 0;
				} else {
					return DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount();
				}				
			} else {
				return 0;
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

	}

	/**
	 * index is the raw input array index, not the list position.
	 */
	private void handleInputsListClick(int index) {
		Intent intent = new Intent(mThisActivity, InputSetupActivity.class);
		intent.putExtra("deviceSerialNumber", deviceSerialNumber);
		intent.putExtra("inputIndex", index);
		startActivity(intent);
		mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event) {
		// Ignores events while the screen is not resumed, and events for other products.
		if (!isResumed || event.product == null || !event.product.equals(device))
			return;

		switch (event.type) {
		// Type 1 plays the sound with false, clears busy and refreshes the list.
		case 1:
			SoundPlayer.getInstance().playSound(false);
			showBusy(false);
			updateUI();
			break;
		// Type 6 saves the product and reports the module data as sent, plus the programs data for
		// pool-programming products and LR extenders. It then plays the sound with true, clears
		// busy and refreshes.
		case 6: {
			DataManager.getInstance().saveProduct(device);

			Networking.IJCReportModuleDatasSent(device);
			if (device.isPoolProgrammingProduct() || device.isLRPoolExtender()) {
				Networking.IJCReportProgramsDatasSent(device);
			}

			// looks for a pool treatment program; nothing is done with it
			if (device.isPoolProgrammingProduct()) {
				Product localDeviceCacheCopy = device;

				if (localDeviceCacheCopy != null) {
					PoolProgram[] programs = localDeviceCacheCopy.poolProgramming.mPrograms;
					for (PoolProgram program : programs) {
						if (program.programType == PoolProgramType.poolTreatment) {
							break;
						}
					}
				}
			}
			SoundPlayer.getInstance().playSound(true);
			showBusy(false);
			updateUI();
		}
		}
	}
	
}
