/*
 * Shows and edits the filling program of the pool's water level regulator. It keeps a cached copy
 * of the device settings in step with the device over BLE and with the network service. On resume
 * the screen does one of three things: it re-reads status, requests identification, or, after
 * returning from the window editor, re-checks the cache and restarts the periodic status runnable.
 * Product events from the event bus seed the cache, mark the device as read and restart that
 * runnable, while updateUI refreshes the list, the difference check and the send button together.
 * The send button writes the cache back, and the list's single row opens the window editor.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on fields inherited from WFBLActivity (device, connectedPool, mStatusDetectHandler,
 * isResumed, isFirstStatus) and overrides its hooks for identification, status and device-update
 * handling.
 */
public class WaterLevelRegulatorProgramActivity extends WFBLActivity {

	private RadioGroup onOffAutoRadioGroup;
	private CardView offOnAutoRadioGroupWrapper;
	private RecyclerView recyclerView;
	private CurvesView curvesView;

	private WaterRecyclerViewAdapter recyclerViewAdapter;
	
	private int programIndex;

	private FloatingActionButton mSendButton;

	/**
	 * Values for mLaunched. LAUNCHED_PROGRAM is set just before the window editor starts, so the
	 * next onResume knows it is a return from it and resets to LAUNCHED_NONE.
	 */
	private static final int LAUNCHED_NONE = 0;
	private static final int LAUNCHED_PROGRAM = 3;
	private int mLaunched;
	/**
	 * Becomes true on the first type 4 event. It gates the send button and makes later resumes
	 * refresh status instead of repeating identification.
	 */
	private boolean hasBeenRead = false;
	/**
	 * Kept in a field so updateUI installs the blocking listener only once.
	 */
	private RecyclerView.OnItemTouchListener limitedAccessTouchListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pool_program_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		// With no regulator there is nothing to edit, so the screen closes before any view is
		// wired.
		device = connectedPool.getWaterLevelRegulator();
		if (device == null) {
			finish();
			return;
		}

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.filling));

		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickTransmit(view);
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		onOffAutoRadioGroup = (RadioGroup) findViewById(R.id.offOnAutoRadioGroup);

		recyclerView = findViewById(R.id.recyclerView);
		// The adapter builds a single section bound to this activity, so it needs a non-null
		// device from here on.
		recyclerViewAdapter = new WaterRecyclerViewAdapter((WaterLevelRegulatorProgramActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
		recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
		offOnAutoRadioGroupWrapper = findViewById(R.id.offOnAutoRadioGroupWrapper);
		// The on/off/auto choice is not offered on this screen.
		offOnAutoRadioGroupWrapper.setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the current instance state
		super.onSaveInstanceState(outState);

		// Always stores 0, matching the fixed program index 0 that every read of mPrograms uses on
		// this screen.
		outState.putInt("programIndex", 0);
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		ensureBleIsAvailable();

		updateUI();

		// Returning from the window editor means the cache may have been edited there. The branch
		// re-runs the difference check and restarts polling without re-reading the device.
		if (mLaunched != LAUNCHED_NONE) {

			mLaunched = LAUNCHED_NONE;

			checkDifferences();

			// The poll delay is 10000 ms when CommunicationData reports the device communicating,
			// otherwise 30000 ms. For example, an idle device is polled again after 30 s.
			mStatusDetectHandler.postDelayed(mStatusDetectRunnable, device != null && CommunicationData.isCommunicating(device) ? 10000L : 30000L);

			updateUI();
		}
		else {
			// Once a type 4 event has been handled, a resume only refreshes status. Before that,
			// it goes through initialChoice.
			if(hasBeenRead) {
				onClickRefresh(null);
			}
			else {
				if (DataManager.getInstance().getLastDevice(device) != null) {
					initialChoice(true);
				}
				else {
					// With no stored last snapshot, any current cached copy is dropped before
					// identification starts.
					DataManager.getInstance().dropCurrent(device);
					initialChoice(false);
				}
			}
		}
	}

	@Override
	protected void initialChoice(boolean offerChoice) {

		// The offerChoice argument is not read here. The device is contacted only when it is
		// online and not accessed asynchronously; otherwise the screen is redrawn from the cache.
		if (device != null && device.communicationData.isOnline() && !device.isAsynchronouslyAccessed()) {

			// Any pending status runnable, the open BLE connection and queued web requests tagged
			// "devicesRequests" are cleared first, so they cannot interleave with the new
			// identification.
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			BleManager.getInstance().endConnection();
			App.getInstance().cancelPendingRequests("devicesRequests");
			requestInfo();
		}
		else {
			updateUI();
		}
	}

	protected void requestInfo() {
		if (device != null) {
			showBusy(true);
			device.identification();
		}
	}

	@Override
	protected void updateUI() {

		super.updateUI();

		 // Guards against a call that arrives before onCreate has built the adapter.
		 if(recyclerViewAdapter != null) recyclerViewAdapter.update();

		checkDifferences();
		updateSendButton();

		// In limited-access mode, the listener returns true from onInterceptTouchEvent, so every
		// touch on the list is swallowed and no row can be tapped. Nothing here removes it once
		// added.
		if (Boolean.TRUE.equals(connectedPool.getLimitedAccess()) && limitedAccessTouchListener == null) {
			limitedAccessTouchListener = new RecyclerView.OnItemTouchListener() {
				@Override
				public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
					return true;
				}
				@Override
				public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}
				@Override
				public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
			};
			recyclerView.addOnItemTouchListener(limitedAccessTouchListener);
		}
	}

	/**
	 * The view is not used, which is why onResume can pass null.
	 */
	public void onClickRefresh(View view) {

		if (!isResumed) {
			return;
		}

		// Same teardown order as initialChoice, so the status read starts from a clean connection
		// and request queue.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		BleManager.getInstance().endConnection();
		App.getInstance().cancelPendingRequests("devicesRequests");
		requestStatus();
	}

	protected void requestStatus() {

		if (device != null && device.communicationData.isOnline()) {

			// The result comes back asynchronously as a ProductEvent handled in onProductEvent.
			device.readState(null);
		}
		else {
			updateUI();
		}
	}

	private void onClickWaterWindow( int index ) {
		BLAGMistingProgram program = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[ 0 ];
		Intent intent = new Intent(mThisActivity, WaterLevelRegulatorWindowActivity.class);
		intent.putExtra("programIndex", 0);
		intent.putExtra("windowIndex", 0);
		// Makes the next onResume take the return-from-editor branch.
		mLaunched = LAUNCHED_PROGRAM;
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	protected void handleDeviceUpdate( Product device ) {

		if (!isResumed) {
			return;
		}

		if (this.device != null && this.device.equals(device)) {

			// The module-update popup is shown while a stored last snapshot exists and hidden
			// otherwise.
			if (DataManager.getInstance().getLastDevice(device) != null) {
				App.getInstance().showModuleUpdatePopup(mThisActivity);
			}
			else {
				App.getInstance().hideModuleUpdatePopup();
			}
			updateUI();
		}
	}

	protected void configRequest() {

		showBusy(true);
		// Sends the whole cached product. Completion arrives as a type 6 event, which clears the
		// busy state and re-enables the button through updateUI.
		device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
	}

	@Override
	public void onClickTransmit(View view) {
		// Polling is stopped so a status read cannot run during the write. The button stays
		// disabled until updateSendButton sees the device online again.
		enableView(mSendButton, false);
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		configRequest();
	}

	protected void updateSendButton() {
		// The button is visible only after a read, with a device and a stored last snapshot. While
		// visible, it is enabled only when the device is online.
		int visibility = hasBeenRead && device != null && DataManager.getInstance().getLastDevice(device) != null ? View.VISIBLE : View.INVISIBLE;
		mSendButton.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			if (device != null && device.communicationData.isOnline()) {
				enableView(mSendButton, true);
			}
			else {
				enableView(mSendButton, false);
			}
		}
		// Limited access hides the button whatever the checks above decided.
		if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
			mSendButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void checkDifferences() {
		super.checkDifferences();

		boolean   chlorinatorDataDirty = false, changed = false;
		Product remoteProduct = null;

		// The cache is compared with the stored last snapshot when there is one, otherwise with
		// the live device.
		Product    currentProduct = device;
		Product storedLastProduct = DataManager.getInstance().getLastDevice(device);

		if( storedLastProduct != null ) {
			remoteProduct = storedLastProduct;
		}
		else {
			remoteProduct = currentProduct;
		}

		boolean remoteData = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(remoteProduct);
		boolean remotePrgm = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(remoteProduct);

		// Example: configuration equal and programming different gives remoteData false and
		// remotePrgm true. changed becomes true, so the cache is saved, and only updateIJCPrograms
		// is called.
		changed = changed ? changed : remoteData;
		chlorinatorDataDirty = remotePrgm;
		changed = changed ? changed : chlorinatorDataDirty;

		if( changed ) {
			DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
		}
		// Configuration and programming differences are pushed to the network separately, so one
		// can be sent without the other.
		if( remoteData ) {
			Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
		}
		if( remotePrgm ) {
			Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(final ProductEvent event) {

		// Events that arrive while paused, or that carry no product, are ignored. The next resume
		// re-reads the device instead.
		if (!isResumed || event.product == null) {
			return;
		}

		if (event.product.equals(device)) {

			switch (event.type) {

				default:
					break;

				case 3:
					// Delegates the type 3 event to the inherited identification handler.
					onProductIdentification(device);
					break;

				case 4:

					// Only the first type 4 event seeds the cache. It takes fields from the stored
					// snapshot when one exists, otherwise from the live device, then overlays the
					// live status.
					if (isFirstStatus) {
						if (DataManager.getInstance().getLastDevice(device) != null) {
							(DataManager.getInstance().getLastDevice(device)).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
						}
						else {
							device.copyFieldsTo((DataManager.getInstance().getDeviceCache(device)));
						}
						device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
					}
					// Later type 4 events leave the cache untouched, so edits made on this screen
					// are not overwritten by polling.
					isFirstStatus = false;

					hasBeenRead = true;

					statusHasBeenDone = true;

					updateUI();

					showBusy(false);

					// Schedules the next status runnable, with the same 10000/30000 ms rule as
					// onResume.
					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, device != null && CommunicationData.isCommunicating(device) ? 10000L : 30000L);
					break;

				case 1:
					showBusy(false);
					updateUI();
					break;

				case 6:
					// Saves the product and reports both module and program data as sent, so the
					// next difference check compares against what was written.
					DataManager.getInstance().saveProduct(device);
					Networking.IJCReportModuleDatasSent(device);
					Networking.IJCReportProgramsDatasSent(device);
					updateUI();
					showBusy(false);
					// Removing the runnable before posting keeps at most one pending poll.
					mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, device != null && CommunicationData.isCommunicating(device) ? 10000L : 30000L);
					break;
			}
		}
	}

/*-----------------------------------------------------------------------------   I N N E R   C L A S S E S  -----------------------------------------------------------------------------*/

	/*----------------------------------------   W A T E R   R E C Y C L E R   V I E W   A D A P T E R   ----------------------------------------*/

	private class WaterRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

		public WaterRecyclerViewAdapter( WaterLevelRegulatorProgramActivity waterLevelRegulatorProgramActivity ) {
			// A single section keyed "0", with an empty title so its header text is hidden.
			this.addSection(String.valueOf(0), new WindowsSection(waterLevelRegulatorProgramActivity, "", 0));
		}

		public void update() {
			// Notifies through the activity's field, which holds this same adapter instance.
			recyclerViewAdapter.notifyDataSetChanged();
		}

	}

	/*----------------------------------------   W I N D O W S   S E C T I O N   ----------------------------------------*/

	static class WindowsSection extends Section {

		String title;
		WaterLevelRegulatorProgramActivity activity;
		int index;

		public WindowsSection( WaterLevelRegulatorProgramActivity activity, String title, int index ) {

			super( R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem );

			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {
			// One row when a device exists, none otherwise.
			return activity.device != null ? 1 : 0;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder( View view ) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder( RecyclerView.ViewHolder holder ) {

			final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
			// An empty title, as passed by WaterRecyclerViewAdapter, hides the header text.
			if (title.isEmpty()) {
				headerHolder.tvTitle.setVisibility(View.GONE);
			}
			else {
				headerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder( View view ) { return new FooterViewHolder(view); }

		@Override
		public void onBindFooterViewHolder( RecyclerView.ViewHolder holder ) {
		}

		@Override
		public int getItemViewTypeForPosition( int position ) { return 0; }

		@Override
		public RecyclerView.ViewHolder getItemViewHolder( View view, int viewType ) {
			return new WindowsViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder( RecyclerView.ViewHolder holder, final int position ) {

			final WindowsViewHolder itemHolder = (WindowsViewHolder) holder;

			// Always reads program 0 and its first start/end pair, so the cache must already hold
			// at least one of each.
			BLAGMistingProgram program = DataManager.getInstance().getDeviceCache(activity.device).agriculturalData.mPrograms[0];
			BLAGMistingStartEnd range = program.mStartEnds[0];

			itemHolder.tvTitle.setText(range.getStringRepresentation(activity));
			itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

			itemHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The bound position is forwarded; onClickWaterWindow still opens program 0,
					// window 0.
					activity.onClickWaterWindow(position);
				}
			});
		}

		/*----------------------------------------   H E A D E R   V I E W   H O L D E R   ----------------------------------------*/

		class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder( View view ) {
				super( view );
				tvTitle = (TextView) view.findViewById( R.id.tvTitle );
			}
		}

		/*----------------------------------------   F O O T E R   V I E W   H O L D E R   ----------------------------------------*/

		class FooterViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public FooterViewHolder( View view ) {
				super( view );
				tvTitle = (TextView) view.findViewById( R.id.tvTitle );
				// The footer title is shown for every footer this section creates.
				tvTitle.setVisibility(View.VISIBLE);
			}
		}

		/*----------------------------------------   I T E M   V I E W   H O L D E R   ----------------------------------------*/

		class WindowsViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public WindowsViewHolder( View itemView ) {

				super( itemView );

				ivProduct = (ImageView) itemView.findViewById( R.id.productImageView );
				ivAlert = (ImageView) itemView.findViewById( R.id.alertImageView );
				tvTitle = (TextView) itemView.findViewById( R.id.titleTextView );
				tvStatus = (TextView) itemView.findViewById( R.id.infoTextView );
				onOffSwitch = (Switch) itemView.findViewById( R.id.infoSwitch );
				container = (LinearLayout) itemView.findViewById(R.id.container);

				Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				// mutate() gives this drawable its own state, so the gray tint does not spread to
				// other users of the same arrow resource.
				drawable.mutate();
				drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(drawable);

				// Only the title and the tinted arrow remain visible in a window row.
				ivProduct.setVisibility( View.GONE );
				tvStatus.setVisibility( View.GONE );
				onOffSwitch.setVisibility( View.GONE );
			}
		}
	}


	/*----------------------------------------   W A T E R   T R E A T M E N T   S E C T I O N   ----------------------------------------*/

	static class WaterTreatmentSection extends Section {

		String title;
		WaterLevelRegulatorProgramActivity activity;
		int index;

		public WaterTreatmentSection( WaterLevelRegulatorProgramActivity activity, String title, int index ) {

			// Built without a footer layout, unlike WindowsSection.
			super( R.layout.custom_header, R.layout.pool_programming_listitem );

			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {
			// Gives one row only when the device reports itself as a water level regulator.
			return activity.device != null && activity.device.isWaterLevelRegulator() ? 1 : 0;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder( View view ) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder( RecyclerView.ViewHolder holder ) {

			final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

			headerHolder.tvTitle.setText(title);
			if (title.isEmpty()) {
				headerHolder.tvTitle.setVisibility(View.GONE);
			}
			else {
				headerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getItemViewTypeForPosition( int position ) { return 0; }

		@Override
		public RecyclerView.ViewHolder getItemViewHolder( View view, int viewType ) {
			return new PoolTreatmentViewHolder(view);
		}

		public void setTitle( String title ) {
			this.title = title;
		}

		@Override
		public void onBindItemViewHolder( RecyclerView.ViewHolder holder, final int position ) {

			PoolTreatmentViewHolder itemHolder = (PoolTreatmentViewHolder) holder;

			BLAGMistingProgram program = DataManager.getInstance().getDeviceCache(activity.device).agriculturalData.mPrograms[0];

			// Only row 0 of section index 0 is bound. Any other row keeps whatever the inflated or
			// recycled view held.
			if ((index == 0) && (position == 0)) {

				itemHolder.tvTitle.setText(activity.getString(R.string.shutterMode));
				itemHolder.tvStatus.setVisibility( View.GONE );

				// Clears a listener left from an earlier binding of a recycled holder, so no old
				// callback stays attached.
				itemHolder.onOffSwitch.setOnCheckedChangeListener(null);

				Input.SensorType sensorType = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[1].getType();

				// The switch is only usable when input 1 is wired to a shutter sensor
				if (sensorType == Input.SensorType.shutter_NO || sensorType == Input.SensorType.shutter_NC) {

					itemHolder.onOffSwitch.setEnabled(true);
				}
				else {
					itemHolder.onOffSwitch.setEnabled(false);
				}

				itemHolder.onOffSwitch.setVisibility(View.VISIBLE);
				// Clears the click listener, so tapping the row does nothing; only the switch
				// reacts.
				itemHolder.container.setOnClickListener(null);
			}
		}

		/*----------------------------------------   H E A D E R   V I E W   H O L D E R   ----------------------------------------*/

		class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder( View view ) {

				super( view );

				tvTitle = view.findViewById( R.id.tvTitle );
				// The header title is set to 13 sp when the holder is created, so every bind keeps
				// that size.
				tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}
		}

		/*----------------------------------------   I T E M   V I E W   H O L D E R   ----------------------------------------*/

		class PoolTreatmentViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public PoolTreatmentViewHolder( View itemView ) {

				super( itemView );

				ivProduct = (ImageView) itemView.findViewById( R.id.productImageView );
				ivAlert = (ImageView) itemView.findViewById( R.id.alertImageView );
				tvTitle = (TextView) itemView.findViewById( R.id.titleTextView );
				tvStatus = (TextView) itemView.findViewById( R.id.infoTextView );
				onOffSwitch = itemView.findViewById( R.id.infoSwitch );
				container = itemView.findViewById(R.id.container);

				Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				drawable.mutate();
				drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(drawable);

				ivProduct.setVisibility( View.GONE );
				tvStatus.setVisibility( View.GONE );
				// Unlike the window row, the arrow is hidden and the switch is left visible for
				// onBindItemViewHolder to set up.
				ivAlert.setVisibility( View.GONE );
			}
		}
	}
}
