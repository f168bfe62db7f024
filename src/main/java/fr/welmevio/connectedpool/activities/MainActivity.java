/*
 * Hosts the app's main screen: a toolbar header, a fragment container and a bottom navigation bar
 * whose menu and tabs depend on whether the app runs in connected-garden or connected-pool mode.
 * onCreate builds the views and calls initFromUser, which shows the default dashboard and
 * registers the push token, and onResume refreshes the tabs through updateUI and reloads platform
 * data. EventBus handlers for user, pool and garden events then drive the flow: type 1 events
 * either send the user to setup screens or fetch the selected pool or garden status, and type 2
 * events refresh the UI and may check for module updates. The device, connectedPool and
 * connectedGarden fields are the state these steps read and write.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.fcm.MyFcmListenerService;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.BaseFragment;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;
import fr.welmevio.connectedpool.fragments.DashboardFragment;
import fr.welmevio.connectedpool.fragments.FlowdiansDashboardFragment;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;
import fr.welmevio.connectedpool.fragments.ProtocolFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

	/**
	 * Static handle to the live main activity, set in onCreate and cleared in onDestroy only while
	 * it still points at the instance being destroyed, so an older instance going away does not
	 * erase a newer instance's reference.
	 */
	public static MainActivity mainActivityInstance;
	
	/**
	 * Header title, rewritten by setFragment with the title of each fragment it shows.
	 */
	public TextView mEnteteTextView;

	/**
	 * The fragment currently in the container, as last passed to setFragment; updateUI checks its
	 * type to move the user off tabs that have just been hidden.
	 */
	public BaseFragment fragment;
	public BottomNavigationView bottomNavigationView;

	/**
	 * Request code given to the Play Services error dialog so its result can be told apart from
	 * other activity results.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Si l'activité est une GardenMainActivity, on s'arrête là.
		super.onCreate(savedInstanceState);

		// GardenMainActivity runs the base setup and stops here, so none of the views, menus or
		// listeners below are built for it.
		if (this instanceof GardenMainActivity) {
			return;
		}
		// On réinitialise les produits courants.
		device = null;
		deviceToReplace = null;
		connectedPool = null;
		connectedGarden = null;

		// Le status bar.
		Window w = getWindow();
		// From API 21 the status bar is made transparent and its background drawn by the app; on
		// API 19 and 20 only the translucent flag exists, and older versions keep the default bar.
		if (Build.VERSION.SDK_INT >= 21) {
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(ContextCompat.getColor(mThisActivity, android.R.color.transparent));
		} else if (Build.VERSION.SDK_INT >= 19) {
			w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		setContentView(R.layout.activity_main);

		// Le contenu s'affiche sous le status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The light navigation bar flag exists only from API 26, so versions from API 16 up to
			// that get just the two layout flags.
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}

		// Because the layout now extends under the status bar, the app bar is padded down by
		// exactly the status bar height so the toolbar stays below it.
		findViewById(R.id.appBarLayout).setPadding(0, Utilitaires.getStatusBarHeight(mThisActivity),0,0);

		mainActivityInstance = this;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The main screen is the root of navigation, so neither an up arrow nor a home icon is
		// shown.
		if (getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		mEnteteTextView = findViewById(R.id.enteteTextView);

		mEnteteTextView.setText(R.string.myPool);

		bottomNavigationView = findViewById(R.id.bottomNavigationView);

		if (App.getInstance().isConnectedGardenBased()) {
			bottomNavigationView.inflateMenu(R.menu.menu_connected_garden_bottom_navigation_view);
			bottomNavigationView.getMenu().findItem(R.id.item_home).setTitle(getString(R.string.home));
		}
		else {
			bottomNavigationView.inflateMenu(R.menu.menu_bottom_navigation_view);
			// connectedPool was cleared above, so on this path both checks find it null and hide
			// the indicators and filtering tabs; updateUI, run from onResume, recomputes them from
			// the loaded pool.
			if (connectedPool != null && connectedPool.getGateway() != null && (connectedPool.getPoolSensor() != null || connectedPool.getPressureAnalyzer() != null || connectedPool.getPoolController() != null || connectedPool.getTwoWirePowerMonitoringController() != null)) {
				bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(true);
			}
			else {
				bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(false);
			}

			if (connectedPool != null && connectedPool.getPoolController() != null) {
				bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(true);
			}
			else {
				bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(false);
			}

			// The pro tab starts hidden in pool mode; updateUI shows it once the selected pool has
			// a professional.
			bottomNavigationView.getMenu().findItem(R.id.item_myPro).setVisible(false);
		}
		bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
		bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				// The mode is read again on every tap, and ids shared by both menus (settings,
				// pool, lighting, pro) open the same fragments in either branch.
				if (App.getInstance().isConnectedGardenBased()) {
					switch (item.getItemId()) {
						case R.id.item_home:
							setFragment(FlowdiansDashboardFragment.getInstance());
							break;
						case R.id.item_lighting:
							setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
							break;
						case R.id.item_pool:
							setFragment(MergedPoolFragment.getInstance());
							break;
						case R.id.item_settings:
							setFragment(AccountFragment.getInstance());
							break;
						case R.id.item_watering:
							setFragment(ConnectedGardenWateringDevicesFragment.getInstance());
							break;
						case R.id.item_myPro:
							setFragment(MyProFragment.Companion.getInstance());
							break;
					}
				}
				else {
					switch (item.getItemId()) {
						case R.id.item_myPool:
							setFragment(DashboardFragment.getInstance());
							break;
						case R.id.item_settings:
							setFragment(AccountFragment.getInstance());
							break;
						case R.id.item_indicators:
							setFragment(IndicatorsFragment.getInstance());
							break;
						case R.id.item_filtering:
							setFragment(PoolProgrammingFragment.getInstance());
							break;
						case R.id.item_myPro:
							setFragment(MyProFragment.Companion.getInstance());
							break;
						case R.id.item_pool:
							setFragment(MergedPoolFragment.getInstance());
							break;
						case R.id.item_maintenance:
							setFragment(BluetoothNearbyDevicesFragment.getInstance());
							break;
						case R.id.item_lighting:
							// In pool mode the lighting tab opens only when the pool has at least
							// one lighting product; otherwise the tap still selects the tab but
							// the shown fragment stays the same.
							if (connectedPool != null && connectedPool.getLightingProducts().size()>0) {
								setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
							}
							break;
					}
				}
				// Returning true for every id, including ones no case handles, marks the tapped
				// item as selected.
				return true;
			}
		});

		initFromUser();

		// Le clavier reste masqué à l'ouverture.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The notification permission is a runtime permission only from API 33, so earlier
		// versions skip the request.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			// On demande la permission d'afficher les notifications.
			if (ContextCompat.checkSelfPermission(mThisActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 126);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A destroyed main view is no longer the app's main view.
		if (mainActivityInstance == this)
			mainActivityInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tabs are first matched to data already held, then platform data is reloaded with the
		// popup method passed as the second callback.
		updateUI();
		retrievePlatformData(null, this::showErrorNetworkNotAvailablePopup);


	}

	/**
	 * Dialog last built by showErrorNetworkNotAvailablePopup, kept so later calls can tell whether
	 * it is still on screen.
	 */
	private AlertDialog networkNotAvailablePopup;
	/**
	 * Shows at most one retry dialog at a time: a call made while the previous one is showing
	 * returns at once. Retrying reloads platform data with this same method as the second
	 * callback, so each retry that ends in that callback brings the dialog back.
	 */
	public void showErrorNetworkNotAvailablePopup() {
		if (networkNotAvailablePopup != null && networkNotAvailablePopup.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.errorInternetNotAvailable));

		builder.setMessage(getString(R.string.errorInternetNotAvailableMessage));

		builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The reload is posted to this thread's message queue so it runs after the click
				// handling and the dismissal have finished.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						retrievePlatformData(null, new Runnable() {
							@Override
							public void run() {
								showErrorNetworkNotAvailablePopup();
							}
						});
					}
				});
			}
		});
		// With cancelling disabled, back presses and outside taps do not close the dialog; only
		// the retry button does.
		builder.setCancelable(false);

		AlertDialog alert = builder.show();
		networkNotAvailablePopup = alert;
		// The dialog's buttons exist only after show(), so the positive button is colored after
		// the dialog is shown.
		Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	/**
	 * Shows the current mode's dashboard, selects the first bottom tab, and for a logged-in user
	 * on a device with Play Services fetches the Firebase instance token and hands it to
	 * checkNewToken.
	 */
	public void initFromUser() {
		if (App.getInstance().isConnectedGardenBased()) {
			setFragment(FlowdiansDashboardFragment.getInstance());
		}
		else {
			setFragment(DashboardFragment.getInstance());
		}
		// Keeps the highlighted tab in step with the dashboard just shown, taking whichever item
		// the inflated menu lists first.
		bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(0).getItemId());

		// An empty user JSON means no logged-in user, and in that case checkPlayServices is not
		// even evaluated, so its error dialog can appear only for a logged-in user.
		if (App.getInstance().getUserJSON().length() != 0 && checkPlayServices()) {
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							String newToken = instanceIdResult.getToken();
							MyFcmListenerService.checkNewToken(newToken, mThisActivity);
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		// Back on the main screen clears both just-asked flags and sends the whole task to the
		// background instead of finishing the activity, so returning brings back the same screen.
		App.getInstance().mJustAskedBTActivation = false;
		App.getInstance().mJustAskedGPSActivation = false;
		this.moveTaskToBack(true);
	}

	/**
	 * Returns true only for SUCCESS; any other code returns false, and the Google error dialog is
	 * shown first when the user can resolve the problem.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			}
			return false;
		}
		return true;
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserEvent(UserEvent event) {
		super.onUserEvent(event);
		// Only login and logout are acted on here. After either, an empty user JSON means logged
		// out, so the fragment singletons are dropped and the login screen opens in a fresh task;
		// a non-empty one reruns initFromUser for the current user.
		if (event.type.equals("login") || event.type.equals("logout")) {
			if (App.getInstance().getUserJSON().length() == 0) {
				Intent i = new Intent(mThisActivity, LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				clearFragments();
				startActivity(i);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				finish();
			}
			else {
				initFromUser();
			}
		}
	}

	/**
	 * Clears the cached fragment singletons of the current mode so a later session builds new ones
	 * instead of reusing these; AccountFragment is cleared in both modes since both menus use it.
	 */
	private void clearFragments() {
		if (App.getInstance().isConnectedGardenBased()) {
			FlowdiansDashboardFragment.clearInstance();
			ConnectedGardenWateringDevicesFragment.clearInstance();
			MergedPoolFragment.clearInstance();
			ConnectedGardenLightingDevicesFragment.clearInstance();
		}
		else {
			DashboardFragment.clearInstance();
			IndicatorsFragment.clearInstance();
			PoolProgrammingFragment.clearInstance();
		}
		AccountFragment.clearInstance();
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectedPoolEvent(ConnectedPoolEvent event) {
		super.onConnectedPoolEvent(event);

		// Events arriving while the screen is not resumed still get the base handling but trigger
		// no navigation or refresh here; onResume calls updateUI itself.
		if (!isResumed) {
			return;
		}

		switch (event.type) {
			case 1:
				// Branches in order: a pool-mode user without maintenance rights and with no pools
				// at all goes to pool setup, which replaces this screen; otherwise a selected pool
				// gets its status fetched; otherwise, in multi-device-group pool mode, the group
				// chooser opens on top of this screen without finishing it.
				if (DataManager.getInstance().getConnectedPoolsList().isEmpty() && App.getInstance().isConnectedPoolBased() && !new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
					// Aucune piscine : on lance la configuration d'une piscine.
					connectedPool = null;

					Intent i = new Intent(mThisActivity, PoolSettingsActivity.class);
					i.putExtra("fromInstallation", true);
					ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
					featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
					i.putExtra("featureSteps", featureSteps);
					startActivity(i);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					finish();
				} else if (connectedPool != null) {
					// Sinon, si on a une piscine, on récupère son statut.
					Networking.getConnectedPoolStatus(connectedPool, new Runnable() {
						@Override
						public void run() {
							// A pool with no products sends a user without maintenance rights to
							// device setup in a fresh task, except when multi-device groups are in
							// use.
							if (!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) && connectedPool.getProducts().isEmpty() && !new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
								device = null;
								Intent i = new Intent(mThisActivity, StartSetupActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.putExtra("fromInstallation", true);

								ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
								featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
								i.putExtra("featureSteps", featureSteps);
								startActivity(i);
								overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
								finish();
							}
						}
					},new Runnable() {
						@Override
						public void run() {
							// The second callback re-posts the same pool as a type 2 event, which
							// this handler turns into updateUI and the optional module update
							// check.
							EventBus.getDefault().post(new ConnectedPoolEvent(connectedPool, 2));
						}
					});
				} else if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) && App.getInstance().isConnectedPoolBased() && !new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
					Intent i = new Intent(mThisActivity, AvailableDeviceGroupsActivity.class);
					startActivity(i);
					mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			case 2:
				updateUI();

				// Module updates are checked only while the feature is on and the app version
				// stored for the last update popup differs from the running version string; if
				// both strings are equal the check is skipped.
				if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && !App.getInstance().getSoftwareUpdatePopupLastAppVersion().equals(App.getAppVersionString()) ) {
					checkModuleUpdates();
				}
				break;
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectedGardenEvent(ConnectedGardenEvent event) {
		super.onConnectedGardenEvent(event);

		if (!isResumed) {
			return;
		}

		switch (event.type) {
			case 1:
				// Mirrors the pool branch: a garden-mode user without maintenance rights and with
				// no gardens goes to garden onboarding, a selected garden gets its status fetched,
				// and otherwise multi-device-group mode opens the group chooser.
				if (DataManager.getInstance().getConnectedGardensList().isEmpty() && App.getInstance().isConnectedGardenBased() && !new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
					connectedGarden = null;

					Intent i = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
					i.putExtra("fromInstallation", true);
					startActivity(i);

					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					finish();
				} else if (connectedGarden != null) {
					// Sinon, si on a un jardin, on récupère son statut.
					Networking.getConnectedGardenStatus(connectedGarden, new Runnable() {
						@Override
						public void run() {
							// A garden counts as empty only when it has neither products nor
							// linked pools; onboarding then runs the pool, watering and lighting
							// steps in that order.
							if (!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) && connectedGarden.getProducts().isEmpty() && connectedGarden.getConnectedPools().isEmpty() && !new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
								Intent i = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.putExtra("fromInstallation", true);
								ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
								featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
								featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.watering);
								featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.lighting);
								i.putExtra("featureSteps", featureSteps);
								startActivity(i);

								overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
								finish();
							}
						}
					},new Runnable() {
						@Override
						public void run() {
							EventBus.getDefault().post(new ConnectedGardenEvent(connectedGarden, 2));
						}
					});
				} else if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) && App.getInstance().isConnectedGardenBased() && !new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
					Intent i = new Intent(mThisActivity, AvailableDeviceGroupsActivity.class);
					startActivity(i);
					mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			case 2:
				// With a selected pool, its status is fetched and its own type 2 event later runs
				// the update check; without one the check runs here directly. This empty-products
				// test does not look at multi-device-group mode.
				if (connectedPool!=null) {
					// Si on a une piscine, on récupère son statut.
					Networking.getConnectedPoolStatus(connectedPool, new Runnable() {
						@Override
						public void run() {
							if (connectedPool.getProducts().isEmpty() && !new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
								device = null;
								Intent i = new Intent(mThisActivity, StartSetupActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.putExtra("fromInstallation", true);
								ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
								featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
								i.putExtra("featureSteps", featureSteps);
								startActivity(i);
								overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
								finish();
							}
						}
					},new Runnable() {
						@Override
						public void run() {
							EventBus.getDefault().post(new ConnectedPoolEvent(connectedPool, 2));
						}
					});
				}
				else if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && ! App.getInstance().getSoftwareUpdatePopupLastAppVersion().equals(App.getAppVersionString()) ) {
					checkModuleUpdates();
				}
				// Runs at once, before the pool status callbacks, so the tabs reflect current data
				// now and are refreshed again when the posted pool type 2 event reaches
				// onConnectedPoolEvent.
				updateUI();

				break;
		}
	}

	/**
	 * A null fragment returns false and leaves the container and title unchanged. commit() only
	 * schedules the replacement, so the fragment appears shortly after while the title changes at
	 * once; the header alpha is reset to 1 on every switch.
	 */
	public boolean setFragment(BaseFragment fragment) {
		if (fragment != null) {
			this.fragment = fragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.fragment).commit();
			mEnteteTextView.setText(this.fragment.getTitle());
			mEnteteTextView.setAlpha(1);
			return true;
		}
		return false;
	}

	/**
	 * Recomputes tab visibility from the selected pool in pool mode, moving the user off tabs that
	 * were hidden, then updates the settings badge in either mode.
	 */
	public void updateUI() {
		if (!App.getInstance().isConnectedGardenBased()) {
			// Indicators show if any holds: a non-wintered pool sensor that is LoRaWAN or has a
			// gateway, a pressure analyzer with a gateway, a pool controller with getNbIn() above
			// 0 and a gateway, a water level regulator with a gateway, or any two-wire power
			// monitoring controller. Example: a pool holding only a controller with getNbIn() of 0
			// and a gateway hides the tab.
			if (connectedPool != null && ((connectedPool.getPoolSensor() != null && (connectedPool.getPoolSensor().isLoRaWANProduct() || connectedPool.getGateway() != null) && !connectedPool.getPoolSensor().generalData.isWintered()) || (connectedPool.getPressureAnalyzer() != null && connectedPool.getGateway() != null) || (connectedPool.getPoolController() != null && connectedPool.getPoolController().manufacturerData.getNbIn() > 0 && connectedPool.getGateway() != null) || (connectedPool.getWaterLevelRegulator() != null && connectedPool.getGateway() != null) || (connectedPool.getTwoWirePowerMonitoringController() != null))) {
				bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(true);
			} else {
				bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(false);

				// When the hidden tab was the one on screen, the dashboard is shown and the pool
				// tab selected, so the user is not left on a tab that no longer appears.
				if (fragment instanceof IndicatorsFragment) {
					setFragment(DashboardFragment.getInstance());
					bottomNavigationView.setSelectedItemId(R.id.item_myPool);
				}
			}
			// A protocol screen is always replaced by the dashboard on refresh, without changing
			// the selected tab.
			if (fragment instanceof ProtocolFragment) {
				setFragment(DashboardFragment.getInstance());
			}

			// Unlike indicators, filtering needs no gateway: any one of these five products is
			// enough.
			if (connectedPool != null && (connectedPool.getPoolController() != null || connectedPool.getWaterLevelRegulator() != null || connectedPool.getSweelerRobotController() != null || connectedPool.getPoolExtender() != null || connectedPool.getTwoWirePowerMonitoringController() != null)) {
				bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(true);
			} else {
				bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(false);
				if (fragment instanceof PoolProgrammingFragment) {
					setFragment(DashboardFragment.getInstance());
					bottomNavigationView.setSelectedItemId(R.id.item_myPool);
				}
			}

			// Le menu "Mon pro", visible si la piscine a un professionnel
			if (bottomNavigationView.getMenu().findItem(R.id.item_myPro) != null) {
				// The null check covers a menu without this item, where findItem returns null.
				bottomNavigationView.getMenu().findItem(R.id.item_myPro).setVisible((connectedPool != null && connectedPool.getProfessional() != null));
			}
		}

		if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)) {
			// On gère sur le menu "Réglages" s'il y a des mises à jour à appliquer au niveau Bluetooth

			ArrayList<Product> productList = new ArrayList<Product>();
			// Pool and garden products are merged so the badge count covers both.
			if (connectedPool != null) {
				productList.addAll(connectedPool.getProducts());
			}
			if (connectedGarden != null) {
				productList.addAll(connectedGarden.getProducts());
			}

			// Example: three products with Bluetooth updates give a red badge showing 3 on
			// settings; an empty list hides the badge but keeps it created.
			ArrayList<Product> updatableProductList = mThisActivity.bluetoothUpdatesAvailableList(productList);
			BadgeDrawable settingsBadge=bottomNavigationView.getOrCreateBadge(R.id.item_settings);
			if (! updatableProductList.isEmpty()) {
				//On affiche un point rouge sur le menu Settings et le nombre de firmwares à mettre à jour via BT
				settingsBadge.setBackgroundColor(ContextCompat.getColor(mThisActivity,R.color.redcolor));
				settingsBadge.setNumber(updatableProductList.size());
				settingsBadge.setVisible(true);
			}
			else{
				settingsBadge.setVisible(false);
			}
		}
	}
}
