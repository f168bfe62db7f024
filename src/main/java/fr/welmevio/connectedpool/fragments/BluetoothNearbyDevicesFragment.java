package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerMaintenanceActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewDividerItemDecoration;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothNearbyDevicesFragment extends WFBLFragment {
	/** Les courbes du header */
	private CurvesView curvesView = null;
	/** Pour la gestion de la recyclerView */
	private RecyclerView recyclerView = null;
	/** Le refresh sur la recyclerView */
	protected SwipeRefreshLayout swipeLayout = null;
	/** l'adpter de la recycleView */
	private BluetoothNearbyDevicesAdapter recyclerViewAdapter = null;
	/** Le header de l'appBar */
	private View appBarBackground = null;
	/** référence sur le produit selectionné par l'utilisateur */
	private Product device = null;
	/** liste des appareils BLE à proximité, triée par rssi */
	private ArrayList<Product> nearbyDevices = null;
	/** référence sur le fragment */
	private static BluetoothNearbyDevicesFragment instance = null;

	private Handler UIRefreshHandler;
	private Runnable UIRefreshRunnable;
	private boolean delayedRefresh = false;

	/**
	 * Get singleton
	 *
	 * @return singleton
	 */
	public static BluetoothNearbyDevicesFragment getInstance() {
		// The same instance is reused every time, and onCreateView rebinds its view fields on each
		// new view.
		if (instance == null)
			instance = new BluetoothNearbyDevicesFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.bluetooth_nearby_devices_fragment, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

		// Le refresh de la recycleView
		swipeLayout = rootView.findViewById(R.id.swipe_container);
		// Pull-to-refresh is disabled. The list refreshes only from Bluetooth events and onResume.
		swipeLayout.setEnabled(false);

		// Le background des courbes
		curvesView = rootView.findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);

		// background du header
		appBarBackground = rootView.findViewById(R.id.appBarBackground);

		// reset de la liste des capteurs BLE à proximité de l'app
		nearbyDevices = new ArrayList<>();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The Adapter for the recycler view
		recyclerViewAdapter = new BluetoothNearbyDevicesAdapter(this);
		recyclerView.setAdapter(recyclerViewAdapter);

		recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		recyclerView.addItemDecoration(new SectionedRecyclerViewDividerItemDecoration(mActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()));

		// si on appelle cette activité depuis l'ecran principal, on n'utilise pas de appbarbackground (celui des courbes par défaut)
		if (mActivity instanceof GardenMainActivity)
			appBarBackground.setVisibility(View.GONE);
		else {
			// sinon on agrandit le header de la hauteur de la barre de statut
			ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
			// Outside the main activity, the header is grown by the status bar height so it also
			// covers the area under the status bar.
			layoutParams.height += Utilitaires.getStatusBarHeight(mActivity);
			appBarBackground.setLayoutParams(layoutParams);
		}

		// le refresh
		swipeLayout.setOnRefreshListener(null);
		swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

		// Bound to the main looper so the delayed updateUI runs on the UI thread.
		UIRefreshHandler = new Handler(Looper.getMainLooper());
		UIRefreshRunnable = new Runnable() {
			@Override
			public void run() {
				delayedRefresh = false;
				updateUI();
			}
		};

	} // onActivityCreated

	@Override
	public void onResume() {
		super.onResume();

		// Bluetooth availability is checked before the list is redrawn.
		ensureBleIsAvailable();
		updateUI();
	}

	/**
	 * gestion du clic de l'utilisateur sur un élément de la liste
	 *
	 * @param p Product sélectionnée dans la liste
	 */
	public void handleListClick(Product p) {
		// on recherche le device dans la liste des devices BLE à proximité maintenue par le DataManager
		device = DataManager.getInstance().getNearbyBluetoothDevice(p);

		// A product no longer in the DataManager's nearby list gives null, and the click does
		// nothing.
		if (device != null) {
			// Dans le cas particulier d'un device qui est en mode DFU, on lance directement l'activité DFU
			if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
				launchBleDfuActivity(device);
			} else {
				// On lance la lecture des data de maintenance
				showBusy(true);
				// The busy state stays on until a ProductEvent of type 1 or a ConnectedPoolEvent
				// of type 2 arrives while the fragment is resumed.
				device.maintenanceRead();
			}
		}

	} // handleListClick

	/**
	 * Rafraichir l'affichage
	 */
	@Override
	public void updateUI() {
		super.updateUI();

		// On push la liste filter à la recycler view
		if (recyclerViewAdapter != null)
			recyclerViewAdapter.update();

	} // updateUI

	//------------------------------------------------------------------------------------------------------------------
	// Réception d'un message du BUS interne de l'application
	//------------------------------------------------------------------------------------------------------------------

	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onConnectedPoolEvent(ConnectedPoolEvent event) {
		super.onConnectedPoolEvent(event);

		// Bus events are ignored while the fragment is not resumed; onResume refreshes the list
		// instead.
		if (isResumed) {
			switch (event.type) {
				case 2:
					showBusy(false);
					// on update l'affichage de la liste
					updateUI();
					break;
			}
		}
	}

	/**
	 * Réception d'un évéenement produit
	 *
	 * @param event ProductEvent indiquant le produit concernée par l'évenement
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event) {

		if (isResumed) {
			// on traite le signal uniquement si c'est notre device
			if (event.product != null && event.product.equals(device))
				// un signal pour le produit concerné
				switch (event.type) {
					// Ends the exchange: closes the BLE connection and clears the busy state set
					// in handleListClick.
					case 1:
						SoundPlayer.getInstance().playSound(false);

						// On arrete la connexion bluetooth
						BleManager.getInstance().endConnection();

						showBusy(false);

						// Le bluetooth a pu être désactivé entre-temps, on demande son activation
						if (!App.getInstance().isBluetoothLEStarted()) {
							askBTActivation();
						}
						break;

					// The maintenance read is done. The device is recorded in the devices list
					// once, then the maintenance screen opens keyed by serial number.
					case 4:
						// on ajoute le device à la liste des devices s'il n'y est pas encore
						if (DataManager.getInstance().getDevice(device) == null)
							DataManager.getInstance().addProductToDevicesList(device);

						// end of process, we can launch the controller maintenance activity
						Intent intent = new Intent(mActivity, ControllerMaintenanceActivity.class);
						intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());

						Bundle frameReceivedValues = device.getFrameManager().getInfoBundle();
						if (frameReceivedValues != null) {
							// Integer.MAX_VALUE marks a missing key. One-point calibration wins;
							// the two-point values are passed only when there is no one-point
							// value and both A and B are present.
							if (frameReceivedValues.getInt("calibration1pt", Integer.MAX_VALUE) != Integer.MAX_VALUE)
								intent.putExtra("calibration1pt", frameReceivedValues.getInt("calibration1pt"));
							else if ((frameReceivedValues.getInt("calibration2ptsA", Integer.MAX_VALUE) != Integer.MAX_VALUE) && (frameReceivedValues.getInt("calibration2ptsB", Integer.MAX_VALUE) != Integer.MAX_VALUE)) {
								intent.putExtra("calibration2ptsA", frameReceivedValues.getInt("calibration2ptsA"));
								intent.putExtra("calibration2ptsB", frameReceivedValues.getInt("calibration2ptsB"));
							}
						}
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						break;
				}
		} // isResumed
	}

	/**
	 * Réception d'un évéenement Bluetooth
	 *
	 * @param event BluetoothEvent indiquant le résultat de la fonction Bluetooth ( voir la classe event pour détail)
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event) {
		super.onBluetoothEvent(event);

		if (isResumed) {
			switch (event.type) {
				case 1:
					// on recharge la liste des périphériques à proximité, avec un rafraîchissement différé d'une seconde
					if (!delayedRefresh) {
						delayedRefresh = true;
						// Drops any refresh still pending on this handler, so there is never more
						// than one queued runnable.
						UIRefreshHandler.removeCallbacksAndMessages(null);
						UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000L);
					}
					break;
			}
		}
	}


	@Override
	public String getTitle() {
		return App.getInstance().getString(R.string.maintenance);
	}

	@Override
	public int getPositionInActivity() {
		return 0;
	}

	/**
	 * l'adapter de la recycleView
	 */
	private class BluetoothNearbyDevicesAdapter extends SectionedRecyclerViewAdapter {

		/**
		 * @param fragment The fragment where this adapter is created
		 */
		public BluetoothNearbyDevicesAdapter(BluetoothNearbyDevicesFragment fragment) {
			super();
			// A single section keyed "0" holds every nearby device.
			addSection(String.valueOf(0), new BluetoothNearbyDevicesSection(fragment, 0)); // add section 0
		}

		/**
		 * Update the content of this adapter
		 */
		public void update() {
			// on récupère la liste des appareils BLE à proximité et on la clone pour la trier par rssi décroissant
			BluetoothNearbyDevicesFragment.this.nearbyDevices = (ArrayList<Product>) DataManager.getInstance().getNearbyBluetoothDevicesList().clone();
			// Highest rssi comes first. Collections.sort is stable, so devices with equal rssi
			// keep the DataManager's order.
			Collections.sort(nearbyDevices, new Comparator<Product>() {
				@Override
				public int compare(Product deviceA, Product deviceB) {
					if (deviceA.generalData.getRssi() > deviceB.generalData.getRssi())
						return -1;
					else if (deviceA.generalData.getRssi() < deviceB.generalData.getRssi())
						return 1;
					else
						return 0;
				}
			});

			// et on push la liste filter à la recycler view
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * La Section de cet adapter
	 */
	static class BluetoothNearbyDevicesSection extends Section {
		/**
		 * La section est l'une des sections de l'adapter
		 */
		int index;
		/**
		 * Le fragment à qui appartient la section et l'adapter donc
		 */
		BluetoothNearbyDevicesFragment fragment;

		/**
		 * Construit.
		 *
		 * @param fragment The fragment where this section is created
		 * @param index    The index of this section in the adapter
		 */
		public BluetoothNearbyDevicesSection(BluetoothNearbyDevicesFragment fragment, int index) {
			super(R.layout.nearby_device_listitem);
			this.fragment = fragment;
			this.index = index;
		}

		/**
		 * @return le nombre d'appareils à proximité
		 */
		@Override
		public int getContentItemsTotal() {
			return fragment.nearbyDevices.size();
		}

		/**
		 * Retrieves the View to be used by the Adapter
		 *
		 * @param view     The view
		 * @param viewType The type of the view
		 * @return ViewHolder
		 */
		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new DevicesViewHolder(view);
		}

		/**
		 * Bind ViewHolders
		 *
		 * @param holder   The associated ViewHolder
		 * @param position The position of the item
		 */
		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			DevicesViewHolder devicesHolder = (DevicesViewHolder) holder;
			// Final so the click listener captures this Product rather than a position that may
			// change after the next re-sort.
			final Product device = fragment.nearbyDevices.get(position);

			int bluecolor = ContextCompat.getColor(fragment.mActivity, R.color.blackcolor);

			// le nom du device
			devicesHolder.nameTextView.setText(device.generalData.getName());
			devicesHolder.nameTextView.setTextColor(bluecolor);

			// si le device est en cache et qu'on en connait un nom personnalisé, on en tiens compte
			if (DataManager.getInstance().getDeviceCache(device) != null)
				devicesHolder.nameTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());

			// l'image rssi
			String strResourceWanted = String.format(Locale.FRANCE, "rssi%d", device.generalData.getRssi());
			int resource = fragment.getResources().getIdentifier(strResourceWanted, "drawable", App.getInstance().getPackageName());
			Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, resource);
			devicesHolder.rssiImageView.setImageDrawable(drawable);

			// gestionau clic sur un item de liste
			devicesHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored device is looked up again through the DataManager, so the click
					// acts on its current entry.
					fragment.handleListClick(device);
				}
			});
		}

		/**
		 * Get the type of the view for item view holder in the given position
		 *
		 * @param position The position of the item
		 * @return the type of the view holder
		 */
		@Override
		public int getItemViewTypeForPosition(int position) {
			// All rows use one layout, so there is a single view type.
			return 0;
		}


		/**
		 * Le view holder associé à la section
		 */
		class DevicesViewHolder extends RecyclerView.ViewHolder {
			View container;
			TextView nameTextView;
			ImageView rssiImageView;

			/**
			 * Construit.
			 *
			 * @param view the view
			 */
			public DevicesViewHolder(View view) {
				super(view);
				container = view.findViewById(R.id.container);
				nameTextView = view.findViewById(R.id.nameTextView);
				rssiImageView = view.findViewById(R.id.rssiImageView);
			}
		}
	}

}
