/*
 * Shows the settings and account screen as a sectioned card list, with one shared fragment kept in
 * a static field. onCreateView caches the views, and onActivityCreated builds the adapter once,
 * choosing its sections from the pool, the feature flags and the user's rights. Each section binds
 * its own rows and sends clicks back to the fragment's handle methods, which open activities with
 * the device serial or a list of accepted type codes. updateUI refreshes the rows, the avatar and
 * the Pro badge on resume, after a photo upload or deletion, and on pool or garden events of type
 * 2 while resumed. A custom photo is picked and cropped, decoded on a worker thread in
 * onActivityResult, then uploaded through Networking.
 */
package fr.welmevio.connectedpool.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.AvailableDeviceFirmwareUpdatesActivity;
import fr.welmevio.connectedpool.activities.AvailableDeviceGroupsActivity;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenEquipmentActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.MaintenanceActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.activities.PhotoPickerActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Reads mActivity, connectedPool, connectedGarden, device and isResumed, none of which are
 * declared in this class, so they come from WFBLFragment. Almost every binder and handler calls
 * through mActivity, so the list works only once the fragment is attached and onActivityCreated
 * has run.
 */
public class AccountFragment extends WFBLFragment
{
	/**
	 * Shared by every getInstance call until clearInstance drops it, so the views and the adapter
	 * below belong to whichever fragment object is current.
	 */
	private static AccountFragment instance;
	/**
	 * Null until onActivityCreated builds it. updateUI checks it, because onResume and the event
	 * handlers can call updateUI before or after the list exists.
	 */
	private AccountRecyclerViewAdapter recyclerViewAdapter;
	private RecyclerView recyclerView;
	private CurvesView curvesView;
	private CircularImageView profileImageView;
	/**
	 * Hidden under GardenMainActivity and otherwise made taller by the status bar height in
	 * onActivityCreated.
	 */
	private View appBarBackground;
	/**
	 * Shows the fixed text "Pro" only for professional users. updateUI sets it on every refresh.
	 */
	private TextView badgeTextView;
	private ImageView logoImageView;
	private TextView copyrightTextView;
	private ConstraintLayout avatarLayout;

	/**
	 * Builds a User from the stored user JSON on each call, so the answer always follows the
	 * latest saved profile. It returns false when there is no agency and when the agency country
	 * is exactly "FR". Any other country returns true.
	 */
	public Boolean isExport() {
		User user = new User(App.getInstance().getUserJSON());
		Agency agency = user.getAgency();
		if (agency == null) { return false; }
			// The comparison is exact and case-sensitive, so a country stored as "fr" counts as
			// export, just like "BE" does.
			if (!agency.getCountry().equals("FR")) {
				return true;
			}
		return false;
	}

	/**
	 * Creates the fragment on the first call and returns that same object on every later call
	 * until clearInstance runs. There is no locking around the check.
	 */
	public static AccountFragment getInstance()
	{
		if(instance == null)
			instance = new AccountFragment();

		return instance;
	}

	/**
	 * Drops the shared fragment so the next getInstance call builds a new one. The new one builds
	 * a new adapter, which is the only way its section set is chosen again.
	 */
	public static void clearInstance()
	{
		if(instance != null)
			instance = null;
	}

/**
 * Only inflates the layout and looks up views here. The adapter, the app bar sizing and the logo
 * tint all wait for onActivityCreated, which needs mActivity.
 */
@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.account_fragment, container, false);

		profileImageView = (CircularImageView) ret.findViewById(R.id.profileImageView);

		recyclerView = ret.findViewById(R.id.recyclerView);

		curvesView = (CurvesView) ret.findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);
		appBarBackground = ret.findViewById(R.id.appBarBackground);
		badgeTextView = ret.findViewById(R.id.badgeTextView);
		logoImageView = ret.findViewById(R.id.logo_imageView);
		copyrightTextView = ret.findViewById(R.id.copyrightTextView);
		avatarLayout = ret.findViewById(R.id.avatarLayout);

		// Reads the installed package's versionName and keeps only the text before the first
		// hyphen, so a name of the form "A-B" shows as "V. A". A name with no hyphen is shown
		// whole.
		try
		{
			PackageInfo _packageInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
			((TextView) ret.findViewById(R.id.versionTextView1)).setText("V. " + _packageInfo.versionName.split("-")[0]);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// If the package cannot be found, the version label is removed from the layout rather
			// than left empty.
			ret.findViewById(R.id.versionTextView1).setVisibility(View.GONE);
		}

		return ret;
	}

	/**
	 * Runs once per created view. It sizes the app bar, builds the adapter and tints the logo, and
	 * the adapter built here fixes the section list for this view.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The garden host shows no app bar background. Otherwise the background grows by the
		// status bar height so it reaches under it, for example a 56 px bar with a 24 px status
		// bar becomes 80 px.
		if(mActivity instanceof GardenMainActivity)
			appBarBackground.setVisibility(View.GONE);
		else
		{
			ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
			layoutParams.height += Utilitaires.getStatusBarHeight(mActivity);
			appBarBackground.setLayoutParams(layoutParams);
		}

		// The adapter gets this fragment, and each section keeps it to reach mActivity and the row
		// click handlers.
		recyclerViewAdapter = new AccountRecyclerViewAdapter(this);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		// Switches the sections to card presentation after the adapter is attached to the
		// RecyclerView.
		recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

		//Logo teinté avec la couleur principale
		Drawable logoDrawable = ContextCompat.getDrawable(mActivity, R.drawable.welmevio_logo_app);
		// Mutating first gives this drawable its own state, so the primary color filter does not
		// tint other views that load the same logo resource.
		logoDrawable.mutate();
		logoDrawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
		logoImageView.setImageDrawable(logoDrawable);
		logoImageView.setVisibility(View.VISIBLE);
		copyrightTextView.setVisibility(View.GONE);
	}

	/**
	 * Acts only on request 203, the same code startPhotoPickerIntent uses. Results for
	 * HELP_BL_ACTIVITY and HELP_QR_ACTIVITY started from the equipment rows go no further than
	 * super here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 203)
		{
			// handle result of CropImageActivity
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			// The upload needs a pool to attach the photo to. Without one, a successful crop is
			// ignored. A cancelled crop matches neither branch and shows nothing.
			if(resultCode == Activity.RESULT_OK && connectedPool != null)
			{
				// Shows the busy indicator before the worker starts. This method does not clear it
				// itself.
				showBusy(true);
				final Uri resultUri = result.getUri();

				// MediaStore's getBitmap reads and decodes the whole image from the content
				// resolver, so it runs on a new thread rather than the main thread.
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							final Bitmap bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), resultUri);
							// Sends the decoded bitmap for the current pool with two callbacks.
							// The first reports success and refreshes, and the second reports a
							// connectivity error.
							Networking.sendConnectedPoolCustomPhoto(connectedPool, bitmap, new Runnable()
							{
								@Override
								public void run()
								{
									App.getInstance().getInfoManager().showPopupCheck(mActivity, getString(R.string.photoSent));
									// Refreshing rebinds the photo row, so its title can switch
									// from uploading a photo to editing one.
									updateUI();
								}
							}, new Runnable()
							{
								@Override
								public void run()
								{
									App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
								}
							});
						}
						catch(IOException e)
						{
							// A failure to read the cropped file is reported with the same
							// connectivity message as a failed upload.
							App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
						}
					}
				});

				thread.start();
			}
			else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
			{
				App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
			}
		}
	}

	/**
	 * Refreshing on every resume picks up changes made in the activities this screen opens, such
	 * as an added device or an edited profile.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		updateUI();
	}

	/**
	 * Loads the avatar for the stored user id through the app's shared Volley ImageLoader. The id
	 * defaults to an empty string, and any exception while reading it leaves it that way.
	 */
	public void refreshAvatar()
	{
		String userId = "";

		try
		{
			final JSONObject userJSON = App.getInstance().getUserJSON();
			// getString throws when the key is absent, and the catch below keeps the empty
			// default.
			userId = userJSON.getString("id");
		}
		catch(Exception e)
		{
		}

		// With no user id, no request is made and the image view keeps whatever it already shows.
		if(!userId.isEmpty())
		{
			// The avatar drawable is used both while the image loads and when the request fails.
			ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(profileImageView, R.drawable.avatar, R.drawable.avatar);
			App.getInstance().getImageLoader().get(WebConstants.getAvatarUrl(mActivity, userId), imageListener);
		}
	}

	/**
	 * Positions match the rows bound for AccountSection index 0: 0 is the account, 1 is the pool
	 * and 2 is the equipment. When a current user id is set that section has only one row, so only
	 * position 0 can be clicked.
	 */
	private void handleAccountRowClick(final int position)
	{
		switch(position)
		{
			case 0:
			{
				Intent intentPersonal = new Intent(mActivity, PersonalActivity.class);
				// Sends the signed-in user's JSON as a string with requestType 20. The customer
				// section sends the same two extras for the current user and adds readOnly.
				intentPersonal.putExtra("personal", App.getInstance().getUserJSON().toString());
				intentPersonal.putExtra("requestType", 20);
				startActivity(intentPersonal);
				mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				break;
			}
			case 1:
			{
				Intent intentPoolSettings = new Intent(mActivity, PoolSettingsActivity.class);
				// Without a pool the settings screen opens in installation mode, with a one-step
				// list that holds only the pool feature step.
				if(connectedPool==null) {
					intentPoolSettings.putExtra("fromInstallation", true);
					ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
					featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
					intentPoolSettings.putExtra("featureSteps", featureSteps);
				}
				startActivity(intentPoolSettings);
				mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				break;
			}
			case 2:
			{
				Intent intentEquipment = new Intent(mActivity, ConnectedGardenEquipmentActivity.class);
				startActivity(intentEquipment);
				mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				break;
			}
		}
	}

	/**
	 * Positions 0 to 6 match the seven rows bound for AccountSection index 1. Each opens
	 * ControllerInformationActivity with the serial of the installed device, or else an add flow
	 * with the type codes it accepts. The section that calls this exists only if connectedPool was
	 * set when the adapter was built.
	 */
	private void handleEquipmentRowClick(final int position)
	{
		Intent intent;
		ArrayList<Integer> types = new ArrayList<>();
		// Clears the inherited device field before any launch, whichever row was clicked.
		device = null;

		switch(position)
		{
			case 0:
			{
				if(connectedPool.getGateway() != null)
				{
					intent = new Intent(mActivity, ControllerInformationActivity.class);
					intent.putExtra("deviceSerialNumber", connectedPool.getGateway().manufacturerData.getSN());
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else
				{
					intent = new Intent(mActivity, HelpBlActivity.class);
					// The list is passed as an Integer ArrayList extra under the package-qualified
					// key, and HelpBlActivity reads the accepted types from it.
					types.addAll(Arrays.asList(6, 16, 19));
					intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
					// Every add flow here uses request code HELP_BL_ACTIVITY, and the IPX barcode scan uses
					// HELP_QR_ACTIVITY. A caller that handles these results must use the same values.
					startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			}
			case 1:
			{
				// Any pool sensor counts as installed here, whatever its type.
				if(connectedPool.getPoolSensor() != null)
				{
					intent = new Intent(mActivity, ControllerInformationActivity.class);
					intent.putExtra("deviceSerialNumber", connectedPool.getPoolSensor().manufacturerData.getSN());
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else
				{
					intent = new Intent(mActivity, HelpBlActivity.class);
					// Keeps only the analyser types the pool will still accept. For example, if
					// only 25 passes canAddDeviceOfType, the add flow gets [25]. If none pass, it
					// gets an empty list.
					ArrayList<Integer> types1 = new ArrayList<>();
					types1.add(148);
					types1.add(25);
					types1.add(47);
					for(Integer type : types1)
					{
						if(connectedPool.canAddDeviceOfType(type))
							types.add(type);
					}
					intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
					startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			}
			case 2:
			{
				// The controller opens its information screen for types 21, 151, 48, 73, 87, 89
				// and 23. Any other controller, or none at all, leads to the add flow below.
				if(connectedPool.getPoolController() != null && (connectedPool.getPoolController().manufacturerData.getType() == 21 || connectedPool.getPoolController().manufacturerData.getType() == 151 || connectedPool.getPoolController().manufacturerData.getType() == 48
						|| connectedPool.getPoolController().manufacturerData.getType() == 73 ||  connectedPool.getPoolController().manufacturerData.getType() == 87 || connectedPool.getPoolController().manufacturerData.getType() == 89 || connectedPool.getPoolController().manufacturerData.getType() == 23))
				{
					intent = new Intent(mActivity, ControllerInformationActivity.class);
					intent.putExtra("deviceSerialNumber", connectedPool.getPoolController().manufacturerData.getSN());
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else
				{
					intent = new Intent(mActivity, HelpBlActivity.class);
					// The add flow offers the controller types 21, 48, 73, 87 and 89.
					types.addAll(Arrays.asList(21, 48, 73, 87, 89));
					intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
					startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			}
			case 3:
			{
				// The IPX device counts as installed only when the controller lists at least one
				// IPX module and DataManager resolves the first entry. That first entry is then
				// passed as the serial.
				if(connectedPool.getPoolController() != null && connectedPool.getPoolController().ipxData.getIpxModules().size()>0 && DataManager.getInstance().getDevice(connectedPool.getPoolController().ipxData.getIpxModules().get(0)) != null)
				{
					intent = new Intent(mActivity, ControllerInformationActivity.class);
					intent.putExtra("deviceSerialNumber", connectedPool.getPoolController().ipxData.getIpxModules().get(0));
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else
				{
					// Opens the barcode scanner with the controller's serial. This path reads
					// getPoolController, and the binder enables this row only when a gateway and a
					// compatible Bluetooth-reachable controller are present.
					intent = new Intent(mActivity, BarcodeCaptureActivity.class);
					intent.putExtra("deviceSerialNumber", connectedPool.getPoolController().manufacturerData.getSN());
					startActivityForResult(intent, BarcodeCaptureActivity.HELP_QR_ACTIVITY);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			}
			case 4:
			{
				// Any pressure analyzer counts as installed. Otherwise types 29 and 30 are
				// offered.
				if(connectedPool.getPressureAnalyzer() != null)
				{
					intent = new Intent(mActivity, ControllerInformationActivity.class);
					intent.putExtra("deviceSerialNumber", connectedPool.getPressureAnalyzer().manufacturerData.getSN());
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else
				{
					intent = new Intent(mActivity, HelpBlActivity.class);
					types.addAll(Arrays.asList(29, 30));
					intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
					startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			}
			case 5:
			{
				// Only a pool sensor of type 33 or 42 counts as installed for this row. Otherwise
				// the add flow offers exactly those two types.
				if(connectedPool.getPoolSensor() != null && (connectedPool.getPoolSensor().manufacturerData.getType() == 33 || connectedPool.getPoolSensor().manufacturerData.getType() == 42))
				{
					intent = new Intent(mActivity, ControllerInformationActivity.class);
					intent.putExtra("deviceSerialNumber", connectedPool.getPoolSensor().manufacturerData.getSN());
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else
				{
					intent = new Intent(mActivity, HelpBlActivity.class);
					types.addAll(Arrays.asList(33, 42));
					intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
					startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			}
			case 6:
			{
				// Any water level regulator counts as installed. Otherwise the add flow offers
				// types 58, 59, 100 and 104.
				if(connectedPool.getWaterLevelRegulator() != null)
				{
					intent = new Intent(mActivity, ControllerInformationActivity.class);
					intent.putExtra("deviceSerialNumber", connectedPool.getWaterLevelRegulator().manufacturerData.getSN());
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else
				{
					intent = new Intent(mActivity, HelpBlActivity.class);
					types.addAll(Arrays.asList(58, 59, 100, 104));
					intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
					startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
					mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
			}
		}
	}

	/**
	 * Rows before getLightingProducts().size() are existing lights, and the last row adds one.
	 * With 2 lights, positions 0 and 1 open a light and position 2 opens the add flow. Both
	 * launches go through mActivity, so a result for request HELP_BL_ACTIVITY goes to the activity, not to
	 * this fragment's onActivityResult.
	 */
	private void handleLightingRowClick(final int position)
	{
		Intent intent;
		ArrayList<Integer> types = new ArrayList<>();

		if(position < connectedPool.getLightingProducts().size())
		{
			// The lighting list holds keys that are resolved through DataManager's device cache,
			// and the cached product supplies the serial.
			final Product device = DataManager.getInstance().getDeviceCache(connectedPool.getLightingProducts().get(position));
			intent = new Intent(mActivity, ControllerInformationActivity.class);
			intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
			mActivity.startActivity(intent);
			mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		else
		{
			intent = new Intent(mActivity, HelpBlActivity.class);
			// The add flow accepts every type that Product.getLightingTypes returns.
			types.addAll(Product.getLightingTypes());
			intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
			mActivity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
			mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	/**
	 * UpdateAvailableSection has a single row, so position 0 is the only value that arrives and
	 * opens the firmware updates list.
	 */
	private void handleAvailableUpdatesSectionListClick(final int position)
	{
		switch(position)
		{
			case 0:
			{
				Intent intentFirmware = new Intent(getActivity(), AvailableDeviceFirmwareUpdatesActivity.class);
				startActivity(intentFirmware);
				mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				break;
			}
		}
	}

	/**
	 * Reached only from DeviceGroupChangeSection, which exists only when there is more than one
	 * pool or garden to choose from.
	 */
	private void handleSwitchDeviceGroup()
	{
		Intent intent = new Intent(getActivity(), AvailableDeviceGroupsActivity.class);
		startActivity(intent);
		mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}


	/**
	 * Reached only from MaintenanceSection, which the adapter adds only for users with maintenance
	 * rights.
	 */
	private void onClickMaintenance()
	{
		Intent intentMaintenance = new Intent(mActivity, MaintenanceActivity.class);
		startActivity(intentMaintenance);
		mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * With a pool and no custom photo, the picker opens at once. Otherwise a dialog offers
	 * uploading, plus deleting when a photo URL exists. Without a pool the dialog shows only the
	 * upload item, and onActivityResult then drops the cropped photo.
	 */
	private void handlePhotoSectionListClick()
	{
		if(connectedPool != null && connectedPool.getCustomPhotoUrl() == null)
		{
			//Lancer l'activité de prise de photo
			startPhotoPickerIntent();
		}
		else
		{
			//Créer un popup qui propose la suppression ou l'édition de photo
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(R.string.editPhoto);

			// Read once when the dialog is built, so the items reflect the photo state at the
			// moment of the click.
			final String photoUrlString = (connectedPool != null) ? connectedPool.getCustomPhotoUrl() : null;

			ArrayList<String> list = new ArrayList<>();
			list.add(getString(R.string.uploadAPhoto));
			// The delete item exists only when a photo URL is set, which keeps its index at 1 in
			// the switch below.
			if(photoUrlString != null)
				list.add(getString(R.string.supprimer));
			String[] items = list.toArray(new String[list.size()]);

			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Indexes follow the list order above: 0 opens the picker and 1 asks to
					// confirm deletion. Index 1 can only arrive when the delete item was added.
					switch(which)
					{
						case 0:
							startPhotoPickerIntent();
							break;
						case 1:
							showDeletePhotoPopup();
							break;
					}
				}
			});
			// The positive slot holds the cancel action, and it is tinted with the primary color
			// after the dialog is shown.
			builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.show();
			// getButton returns the button only after show() has created the dialog, so the tint
			// has to come after the show call.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
		}
	}

	/**
	 * Uses the cropper's intent builder for guidelines and a fixed 1125 by 842 frame ratio, then
	 * retargets the intent to PhotoPickerActivity while keeping those extras. The result comes
	 * back to onActivityResult under 203.
	 */
	private void startPhotoPickerIntent()
	{
		Intent intent = CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.setAspectRatio(1125, 842)
				.getIntent(mActivity);
		// setClass swaps only the target component, so the crop options already written into the
		// intent still travel with it.
		intent.setClass(mActivity, PhotoPickerActivity.class);
		startActivityForResult(intent, 203);
	}

	/**
	 * Asks for confirmation, then deletes the pool's custom photo through Networking. On success
	 * it shows a check popup and refreshes, and on failure a connectivity error. The delete button
	 * is red and cancel uses the primary color.
	 */
	private void showDeletePhotoPopup()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.supprimer);

		String photoUrlString = connectedPool.getCustomPhotoUrl();
		photoUrlString = getString(R.string.areYouSure);

		// The dialog message is the areYouSure text.
		builder.setMessage(photoUrlString);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The dialog is dismissed and the busy indicator shown before the request is sent.
				dialog.dismiss();
				showBusy(true);

				Networking.deleteConnectedPoolCustomPhoto(connectedPool, new Runnable()
				{
					@Override
					public void run()
					{
						App.getInstance().getInfoManager().showPopupCheck(mActivity, mActivity.getString(R.string.photoDeleted));
						// Refreshing rebinds the photo row, so its title goes back to uploading a
						// photo once the URL is gone.
						updateUI();
					}
				}, new Runnable()
				{
					@Override
					public void run()
					{
						App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
					}
				});
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.show();
		// Both buttons can be tinted only after show(), when they exist.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.redcolor));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
	}

	/**
	 * The body is empty and super is not called, so Bluetooth events trigger no refresh on this
	 * screen.
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event)
	{
	}

	/**
	 * Calls super first, then refreshes only for event type 2 while the fragment is resumed.
	 * Events that arrive while it is paused are caught up by the updateUI call in onResume.
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectedPoolEvent(ConnectedPoolEvent event)
	{
		super.onConnectedPoolEvent(event);

		if(isResumed)
		{
			switch(event.type)
			{
				case 2:
					updateUI();
					break;
			}
		}
	}

	/**
	 * Uses the same rule for garden events: super first, then updateUI only for type 2 while
	 * resumed.
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectedGardenEvent(ConnectedGardenEvent event)
	{
		super.onConnectedGardenEvent(event);

		if(isResumed)
		{
			switch(event.type)
			{
				case 2:
					updateUI();
					break;
			}
		}
	}

	/**
	 * Calls the base updateUI first, then the adapter update, the avatar and the badge.
	 */
	@Override
	public void updateUI()
	{
		super.updateUI();

		// Skipped before onActivityCreated has built the adapter, for example when onResume or an
		// event arrives first.
		if(recyclerViewAdapter != null)
			recyclerViewAdapter.update();

		refreshAvatar();

		User u = new User(App.getInstance().getUserJSON());

		// The Pro badge follows the stored user JSON, which is rebuilt into a User on every
		// refresh.
		if(u.isProfessional())
		{
			badgeTextView.setText("Pro");
			badgeTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			badgeTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public String getTitle()
	{
		// Reads the title through the application context rather than the fragment.
		return App.getInstance().getString(R.string.settings);
	}

	/**
	 * Fixed index 4 that this fragment reports to its host activity.
	 */
	@Override
	public int getPositionInActivity()
	{
		return 4;
	}

	/**
	 * Sections are chosen once, here, and keyed by the strings "1", "2", "lighting", "photo", "3",
	 * "4", "5", "6", "7" and "8". A change to a feature flag, to the maintenance right or to the
	 * pool or garden count does not add or remove a section until a new adapter is built in
	 * onActivityCreated. update() finds the customer section only by the key "3".
	 */
	private class AccountRecyclerViewAdapter extends SectionedRecyclerViewAdapter
	{
		/**
		 * Sections are added in display order, and rows appear top to bottom in the same order as
		 * the addSection calls.
		 */
		public AccountRecyclerViewAdapter(AccountFragment fragment)
		{
			// ma section d'infos générales
			addSection(String.valueOf(1), new AccountSection(fragment, "", 0)); //Mon compte/Mon Pool
			// The pool's own rows read and open connectedPool, so they need a pool.
			if(connectedPool != null)
			{
				// The equipment, lighting and photo sections all read connectedPool without checks
				// in their counts or clicks, so they are added only when a pool exists at build
				// time.
				addSection(String.valueOf(2), new AccountSection(fragment, getString(R.string.equipment), 1)); //Mes équipements
				addSection("lighting", new AccountSection(fragment, getString(R.string.lighting), 2)); //Éclairages
				addSection("photo", new PhotoSection(fragment, "", 0));
			}
			// The customer section is added only with the multi-device-group feature. update()
			// later shows or hides it based on whether a current user id is set.
			if(App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup))
			{
				CustomerAccountSection customerAccountSection = new CustomerAccountSection(fragment, getString(R.string.customer), 0);
				addSection(String.valueOf(3), customerAccountSection);

				// The switch row needs something to switch to. For example, a pool-based app with
				// two pools gets it, while one with a single pool does not. The garden count
				// counts only in a garden-based app.
				if((App.getInstance().isConnectedPoolBased() && DataManager.getInstance().getConnectedPoolsList().size()>1) || (App.getInstance().isConnectedGardenBased() && DataManager.getInstance().getConnectedGardensList().size()>1))
					addSection(String.valueOf(4), new DeviceGroupChangeSection(fragment, "", 0));
			}
			// The update row appears only when Bluetooth update alerts are enabled, the same flag
			// that gates the per-row alert icons.
			if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts))
				addSection(String.valueOf(5), new UpdateAvailableSection(fragment, "", 0)); //Mise à jour disponible
			// The maintenance right is read from the stored user JSON once, here.
			if(new User(App.getInstance().getUserJSON()).getHasMaintenanceRights())
				addSection(String.valueOf(6), new MaintenanceSection(fragment, "", 0));
			// Help and disconnect are always added, and they always come last.
			addSection(String.valueOf(7), new HelpSection(fragment, "", 0));
			addSection(String.valueOf(8), new DisconnectSection(fragment, "", 0)); //Se déconnecter
		}

		/**
		 * Shows the customer section only while a current user id is set. The account section
		 * counts 3 rows without a current user and 1 with one, so the two change together.
		 */
		public void update()
		{
			if(getSection(String.valueOf(3))!=null) {
				// Read once and used for the visibility of the section keyed "3".
				boolean userLoggedIn = App.getInstance().getCurrentUserId()!=null;
				getSection(String.valueOf(3)).setVisible(userLoggedIn);
			}
			// Uses the fragment's adapter field, which points at this adapter once
			// onActivityCreated has stored it. The whole list is rebound, so counts and row states
			// are read again.
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * One class serves three sections, chosen by index: 0 is the account rows, 1 the seven
	 * equipment rows and 2 the lighting rows. The other section classes handle only index 0.
	 */
	class AccountSection extends Section
	{
		AccountFragment fragment;
		String title;
		int index;

		public AccountSection(AccountFragment fragment, String title, int index)
		{
			super(R.layout.custom_header, R.layout.account_custom_listitem);
			this.fragment = fragment;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new AccountSection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			AccountSection.HeaderViewHolder headerViewHolder = (AccountSection.HeaderViewHolder) holder;

			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public int getContentItemsTotal()
		{
			int count = 0;

			// For example, with no current user index 0 has 3 rows, and with one it has only the
			// account row. With 2 lights index 2 has 3 rows. Any other index has no rows.
			switch(index)
			{
				case 0:
					//3 items sans utilisateur courant, sinon 1
					count = (App.getInstance().getCurrentUserId()==null)?3:1;
					break;
				case 1:
					//7 items
					count = 7;
					break;
				// Reads connectedPool without a null check. The lighting section is added only
				// when a pool exists.
				case 2:
					//Éclairages + ajout d'un équipement
					count = connectedPool.getLightingProducts().size() + 1;
					break;
				default:
					break;
			}

			return count;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position)
		{
			return new AccountSection.AccountViewHolder(view);
		}

		/**
		 * Holders are recycled across sections and positions, so each branch sets the icon, text,
		 * color, gravity and visibility it needs. The alert icon is reset first for the same
		 * reason.
		 */
		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			AccountSection.AccountViewHolder accountViewHolder = (AccountSection.AccountViewHolder) holder;

			accountViewHolder.ivAlert.setVisibility(View.GONE);

			switch(index)
			{
				//Mon compte/Mon pool
				case 0:
				{
					switch(position)
					{
						case 0: //Mon compte
						{
							accountViewHolder.ivProduct.setImageResource(R.drawable.account);
							accountViewHolder.ivProduct.getDrawable().mutate();
							accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
							accountViewHolder.tvTitle.setText(getString(R.string.myXAccount, "MyPoolCloud"));
							break;
						}
						case 1: //Mon pool/Configurer un pool connecté
						{
							accountViewHolder.ivProduct.setImageResource(R.drawable.pool_picto);
							accountViewHolder.ivProduct.getDrawable().mutate();
							accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
							if(connectedPool == null)
								accountViewHolder.tvTitle.setText(R.string.configureAConnectedPool);
							else
								accountViewHolder.tvTitle.setText(R.string.myPool);
							break;
						}
						case 2: //Mon équipement
						{
							accountViewHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
							accountViewHolder.ivProduct.getDrawable().mutate();
							accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
							accountViewHolder.tvTitle.setText(R.string.myEquipment);
							ArrayList<Product> devices=new ArrayList<>();
							if(connectedPool!=null)devices.addAll(connectedPool.getProducts());
							if(connectedGarden!=null)devices.addAll(connectedGarden.getProducts());
							// The equipment alert combines the products of the pool and the
							// garden, when each exists, and asks the host activity whether any of
							// them has a Bluetooth update.
							if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && mActivity.bluetoothUpdatesAreAvailable(devices))
							{
								accountViewHolder.ivAlert.setVisibility(View.VISIBLE);
							}
							else
							{
								accountViewHolder.ivAlert.setVisibility(View.GONE);
							}
							break;
						}
					}

					// A new listener is set on every bind and captures this bind's position, which
					// handleAccountRowClick maps to a screen.
					accountViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleAccountRowClick(position);
						}
					});
					break;
				}
				//Mes équipements
				case 1:
				{
					// Rows of this section reset layout params, enabled state and alpha, because a
					// recycled lighting add row can arrive disabled at 0.6 alpha.
					accountViewHolder.tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					accountViewHolder.itemView.setEnabled(true);
					accountViewHolder.tvTitle.setAlpha(1f);

					switch(position)
					{
						case 0: //Mon relai/Ajouter un relai
						{
							if(connectedPool != null)
							{
								// Installed rows use a tinted icon with black, left-aligned text.
								// Add rows hide the icon and use centered text, which is primary
								// when enabled and grey when not.
								if(connectedPool.getGateway() != null)
								{
									accountViewHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
									accountViewHolder.ivProduct.getDrawable().mutate();
									accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
									accountViewHolder.tvTitle.setText(R.string.myRelay);

									accountViewHolder.ivProduct.setVisibility(View.VISIBLE);
									accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
									accountViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
								}
								else
								{
									// Clearing the drawable keeps a recycled row from showing an
									// earlier icon.
									accountViewHolder.ivProduct.setImageDrawable(null);
									accountViewHolder.tvTitle.setText(R.string.addARelay);

									accountViewHolder.ivProduct.setVisibility(View.GONE);

									accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.primary));
									accountViewHolder.tvTitle.setGravity(Gravity.CENTER);
								}
							}
							break;
						}
						case 1: //Mon analyseur/Ajouter un analyseur
						{
							// Types 148, 25 and 47 are the analyser types for both the installed
							// check and the add check.
							ArrayList<Integer> analyserTypes=new ArrayList<>();
							analyserTypes.add(148);
							analyserTypes.add(25);
							analyserTypes.add(47);
							if(connectedPool != null)
							{
								// The sensor counts as an analyser only if its type is in the list
								// above. A sensor of type 33 therefore shows the add row here and
								// the installed row in case 5.
								if(connectedPool.getPoolSensor() != null && analyserTypes.contains(connectedPool.getPoolSensor().manufacturerData.getType()))
								{
									accountViewHolder.ivProduct.setImageResource(R.drawable.float_picto);
									accountViewHolder.ivProduct.getDrawable().mutate();
									accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
									accountViewHolder.tvTitle.setText(R.string.myAnalyzer);
									accountViewHolder.ivProduct.setVisibility(View.VISIBLE);
									accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
									accountViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

									// The alert shows only with the alert feature on and when
									// VersionManager reports a Bluetooth update for this device in
									// this package.
									if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(mActivity, connectedPool.getPoolSensor(), App.getInstance().getPackageName()))
									{
										accountViewHolder.ivAlert.setVisibility(View.VISIBLE);
									}
									else
									{
										accountViewHolder.ivAlert.setVisibility(View.GONE);
									}
								}
								else
								{
									// canAddDeviceOfTypes decides both the enabled state and the
									// color, so a grey row is also disabled and does not deliver
									// clicks.
									accountViewHolder.itemView.setEnabled(connectedPool.canAddDeviceOfTypes(analyserTypes));
									accountViewHolder.ivProduct.setImageDrawable(null);
									accountViewHolder.tvTitle.setText(R.string.addAnAnalyzer);
									accountViewHolder.ivProduct.setVisibility(View.GONE);
									accountViewHolder.tvTitle.setTextColor((connectedPool.canAddDeviceOfTypes(analyserTypes))?ContextCompat.getColor(this.fragment.mActivity, R.color.primary):ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
									accountViewHolder.tvTitle.setGravity(Gravity.CENTER);
								}
							}
							break;
						}
						case 2: //ma commande de piscine/Ajouter une commande de piscine
						{
							if(connectedPool!=null)
							{
								// The add check uses types 21, 151, 48 and 73, while the installed
								// check below also accepts 23, 87 and 89.
								ArrayList<Integer> poolControllersTypes=new ArrayList<>();
								poolControllersTypes.add(21);
								poolControllersTypes.add(151);
								poolControllersTypes.add(48);
								poolControllersTypes.add(73);
								if(connectedPool.getPoolController() != null && (connectedPool.getPoolController().manufacturerData.getType() == 21 || connectedPool.getPoolController().manufacturerData.getType() == 151 || connectedPool.getPoolController().manufacturerData.getType() == 48 || connectedPool.getPoolController().manufacturerData.getType() == 73 ||
								connectedPool.getPoolController().manufacturerData.getType() == 23 || connectedPool.getPoolController().manufacturerData.getType() == 87 || connectedPool.getPoolController().manufacturerData.getType() == 89))
								{
									// A controller whose metadata marks it as a distribution board
									// gets that name and icon. Other accepted controllers show the
									// lrpc name, with the lrpcvs icon for types 48 and 73.
									if(connectedPool.getPoolController().metadata.isDistributionBoard())
									{
										accountViewHolder.tvTitle.setText(getString(R.string.myX, Product.ProductCategory.distributionBoard.getDisplayName()));
										accountViewHolder.ivProduct.setImageResource(R.drawable.picto_distribution_board);
									}
									else
									{
										accountViewHolder.tvTitle.setText(getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
										if(connectedPool.getPoolController().manufacturerData.getType() == 48 || connectedPool.getPoolController().manufacturerData.getType() == 73)
										{
											accountViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpcvs);
										}
										else
											accountViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpc);
									}
									accountViewHolder.ivProduct.getDrawable().mutate();
									accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
									accountViewHolder.ivProduct.setVisibility(View.VISIBLE);
									accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
									accountViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

									if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(mActivity, connectedPool.getPoolController(), App.getInstance().getPackageName()))
									{
										accountViewHolder.ivAlert.setVisibility(View.VISIBLE);
									}
									else
									{
										accountViewHolder.ivAlert.setVisibility(View.GONE);
									}
								}
								else
								{
									accountViewHolder.ivProduct.setImageDrawable(null);

									// The add row is enabled and colored from canAddDeviceOfTypes
									// over the four types listed above.
									accountViewHolder.itemView.setEnabled(connectedPool.canAddDeviceOfTypes(poolControllersTypes));

									accountViewHolder.tvTitle.setText(R.string.addAPoolCommand);
									accountViewHolder.ivProduct.setVisibility(View.GONE);

									accountViewHolder.tvTitle.setTextColor(connectedPool.canAddDeviceOfTypes(poolControllersTypes)?ContextCompat.getColor(this.fragment.mActivity, R.color.primary):ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
									accountViewHolder.tvTitle.setGravity(Gravity.CENTER);
								}
							}
							break;
						}
						case 3: //Mon traitement IPX/Ajouter un traitement IPX
						{
							if(connectedPool != null)
							{
								// Uses the same rule as case 3 of handleEquipmentRowClick: a
								// controller of type 21, 151, 48 or 73 whose first IPX module
								// resolves in DataManager. If the rules drift apart, the title and
								// the action go out of step.
								if(
										(connectedPool.getPoolController() != null
												&& (connectedPool.getPoolController().manufacturerData.getType() == 21
												|| connectedPool.getPoolController().manufacturerData.getType() == 151
												|| connectedPool.getPoolController().manufacturerData.getType() == 48
												|| connectedPool.getPoolController().manufacturerData.getType() == 73)
												&& connectedPool.getPoolController().ipxData.getIpxModules().size()>0
												&& DataManager.getInstance().getDevice(connectedPool.getPoolController().ipxData.getIpxModules().get(0))!=null))
								{
									accountViewHolder.tvTitle.setText(R.string.myIpxTreatmentDevice);
									accountViewHolder.ivProduct.setImageResource(R.drawable.picto_electrolyseur);
									accountViewHolder.ivProduct.getDrawable().mutate();
									accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
									accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
									accountViewHolder.ivProduct.setVisibility(View.VISIBLE);
									accountViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
								}
								else
								{
									accountViewHolder.ivProduct.setImageDrawable(null);

									//Ajout possible seulement avec un relais et une commande compatible joignable en Bluetooth
									accountViewHolder.itemView.setEnabled(connectedPool.getGateway() != null && connectedPool.getPoolController() != null
											&& (connectedPool.getPoolController().manufacturerData.getType() == 21
											|| connectedPool.getPoolController().manufacturerData.getType() == 151
											|| connectedPool.getPoolController().manufacturerData.getType() == 48
											|| connectedPool.getPoolController().manufacturerData.getType() == 73)
											&& connectedPool.getPoolController().communicationData.getBluetoothDevice() != null
											&& connectedPool.getPoolController().communicationData.isByBluetooth());

									accountViewHolder.tvTitle.setText(R.string.addAnIpxTreatmentDevice);
									accountViewHolder.ivProduct.setVisibility(View.GONE);

									// Repeats the enable condition for the color, so an enabled
									// add row is primary and a disabled one is grey. A change to
									// one copy of the condition has to be made to the other.
									accountViewHolder.tvTitle.setTextColor((connectedPool.getGateway() != null && connectedPool.getPoolController() != null
											&& (connectedPool.getPoolController().manufacturerData.getType() == 21
											|| connectedPool.getPoolController().manufacturerData.getType() == 151
											|| connectedPool.getPoolController().manufacturerData.getType() == 48
											|| connectedPool.getPoolController().manufacturerData.getType() == 73)
											&& connectedPool.getPoolController().communicationData.getBluetoothDevice() != null
											&& connectedPool.getPoolController().communicationData.isByBluetooth())?ContextCompat.getColor(this.fragment.mActivity, R.color.primary):ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
									accountViewHolder.tvTitle.setGravity(Gravity.CENTER);
								}
							}
							break;
						}
						case 4: //Mon analyseur de pression/Ajouter un analyseur de pression
						{
							ArrayList<Integer> pressureTypes=new ArrayList<>();
							pressureTypes.add(29);
							pressureTypes.add(30);
							if(connectedPool != null)
							{
								// Any pressure analyzer counts as installed. The add row checks
								// types 29 and 30.
								if(connectedPool.getPressureAnalyzer() != null)
								{
									accountViewHolder.ivProduct.setImageResource(R.drawable.pressure_sensor_picto);
									accountViewHolder.ivProduct.getDrawable().mutate();
									accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
									accountViewHolder.tvTitle.setText(R.string.myPressureAnalyzer);

									accountViewHolder.ivProduct.setVisibility(View.VISIBLE);
									accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
									accountViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

									if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(mActivity, connectedPool.getPressureAnalyzer(), App.getInstance().getPackageName()))
									{
										accountViewHolder.ivAlert.setVisibility(View.VISIBLE);
									}
									else
									{
										accountViewHolder.ivAlert.setVisibility(View.GONE);
									}
								}
								else
								{
									// The add row is enabled only while canAddDeviceOfTypes
									// accepts 29 or 30, and the same test picks the color.
									accountViewHolder.itemView.setEnabled(connectedPool.canAddDeviceOfTypes(pressureTypes));

									accountViewHolder.ivProduct.setImageDrawable(null);
									accountViewHolder.tvTitle.setText(R.string.addPressureAnalyzer);
									accountViewHolder.ivProduct.setVisibility(View.GONE);

									accountViewHolder.tvTitle.setTextColor(connectedPool.canAddDeviceOfTypes(pressureTypes)?ContextCompat.getColor(this.fragment.mActivity, R.color.primary):ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
									accountViewHolder.tvTitle.setGravity(Gravity.CENTER);
								}
							}
							break;
						}
						case 5: //Mon LRPB/Ajouter un LRPB
						{
							if(connectedPool != null)
							{
								ArrayList<Integer> poolControllersTypes=new ArrayList<>();
								poolControllersTypes.add(33);
								poolControllersTypes.add(42);

								// Only a sensor of type 33 or 42 is shown as installed here, with
								// the pool box icon.
								if(connectedPool.getPoolSensor() != null && (connectedPool.getPoolSensor().manufacturerData.getType() == 33 || connectedPool.getPoolSensor().manufacturerData.getType() == 42))
								{
									accountViewHolder.ivProduct.setImageResource(R.drawable.picto_pool_box);
									accountViewHolder.ivProduct.getDrawable().mutate();
									accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
									accountViewHolder.tvTitle.setText(R.string.myLRPB);
									accountViewHolder.ivProduct.setVisibility(View.VISIBLE);
									accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
									accountViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

									if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(mActivity, connectedPool.getPoolSensor(), App.getInstance().getPackageName()))
									{
										accountViewHolder.ivAlert.setVisibility(View.VISIBLE);
									}
									else
									{
										accountViewHolder.ivAlert.setVisibility(View.GONE);
									}
								}
								else
								{
									accountViewHolder.itemView.setEnabled(connectedPool.canAddDeviceOfTypes(poolControllersTypes));

									accountViewHolder.ivProduct.setImageDrawable(null);
									accountViewHolder.tvTitle.setText(R.string.addALRPB);
									accountViewHolder.ivProduct.setVisibility(View.GONE);

									accountViewHolder.tvTitle.setTextColor(connectedPool.canAddDeviceOfTypes(poolControllersTypes)?ContextCompat.getColor(this.fragment.mActivity, R.color.primary):ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
									accountViewHolder.tvTitle.setGravity(Gravity.CENTER);
								}
							}
							break;
						}
						case 6: //Mon régulateur de niveau d'eau/ajouter un régulateur de niveau d'eau
						{
							if(connectedPool != null)
							{
								ArrayList<Integer> waterLevelRegulatorTypes=new ArrayList<>();
								waterLevelRegulatorTypes.add(58);
								waterLevelRegulatorTypes.add(59);
								waterLevelRegulatorTypes.add(100);
								waterLevelRegulatorTypes.add(104);
								// Any water level regulator counts as installed. The add check
								// uses types 58, 59, 100 and 104.
								if(connectedPool.getWaterLevelRegulator() != null)
								{
									accountViewHolder.ivProduct.setImageResource(R.drawable.pool_picto);
									accountViewHolder.ivProduct.getDrawable().mutate();
									accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
									accountViewHolder.tvTitle.setText(R.string.myWaterLevelRegulator);

									accountViewHolder.ivProduct.setVisibility(View.VISIBLE);
									accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
									accountViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

									if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && VersionManager.isBleUpdateAvailable(mActivity, connectedPool.getWaterLevelRegulator(), App.getInstance().getPackageName()))
									{
										accountViewHolder.ivAlert.setVisibility(View.VISIBLE);
									}
									else
									{
										accountViewHolder.ivAlert.setVisibility(View.GONE);
									}
								}
								else
								{
									// Enabled state and color both come from canAddDeviceOfTypes
									// over the four regulator types.
									accountViewHolder.itemView.setEnabled(connectedPool.canAddDeviceOfTypes(waterLevelRegulatorTypes));
									accountViewHolder.ivProduct.setImageDrawable(null);
									accountViewHolder.tvTitle.setText(R.string.addAWaterLevelRegulator);
									accountViewHolder.ivProduct.setVisibility(View.GONE);


									accountViewHolder.tvTitle.setTextColor(connectedPool.canAddDeviceOfTypes(waterLevelRegulatorTypes)?ContextCompat.getColor(this.fragment.mActivity, R.color.primary):ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
									accountViewHolder.tvTitle.setGravity(Gravity.CENTER);
								}
							}
							break;
						}
					}

					// handleEquipmentRowClick receives the same position, so rows and actions line
					// up by index 0 to 6.
					accountViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleEquipmentRowClick(position);
						}
					});
					break;
				}
				//Éclairages
				case 2:
				{
					// Resets the same state as the equipment rows, since add rows here change
					// alpha and enabled state.
					accountViewHolder.tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					accountViewHolder.itemView.setEnabled(true);
					accountViewHolder.tvTitle.setAlpha(1f);

					if(connectedPool != null)
					{
						// Rows are ordered to match handleLightingRowClick: lights first, then
						// the add row.
						if(position < connectedPool.getLightingProducts().size())
						{
							// Uses the cached product's name as the row title.
							final Product device = DataManager.getInstance().getDeviceCache(connectedPool.getLightingProducts().get(position));

							accountViewHolder.ivProduct.setImageResource(R.drawable.lighting_icon);
							accountViewHolder.ivProduct.getDrawable().mutate();
							accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
							accountViewHolder.tvTitle.setText(device.generalData.getName());

							accountViewHolder.ivProduct.setVisibility(View.VISIBLE);
							accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.blackcolor));
							accountViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						}
						else
						{
							// Adding a light needs a gateway. Without one the row is disabled and
							// drawn at 0.6 alpha, and its text stays in the primary color.
							accountViewHolder.itemView.setEnabled(connectedPool.getGateway() != null);
							accountViewHolder.tvTitle.setAlpha((connectedPool.getGateway() != null) ? 1f : 0.6f);
							accountViewHolder.ivProduct.setImageDrawable(null);
							accountViewHolder.tvTitle.setText(R.string.addAnEquipment);

							accountViewHolder.ivProduct.setVisibility(View.GONE);

							accountViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
							accountViewHolder.tvTitle.setGravity(Gravity.CENTER);
						}
					}

					// The listener is set even when connectedPool is null at bind time.
					// handleLightingRowClick reads connectedPool directly.
					accountViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleLightingRowClick(position);
						}
					});
					break;
				}
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position)
		{
			// All rows of this section share one item view type.
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);

				// The header text visibility is decided once, when the holder is created, from
				// this section's fixed title. An empty title hides it, and any other title gets 8
				// dp of top padding.
				if(title.isEmpty())
					tvTitle.setVisibility(View.GONE);
				else
				{
					tvTitle.setVisibility(View.VISIBLE);
					tvTitle.setPadding(0, (int) Utilitaires.convertDpToPixel(8, mActivity), 0, 0);
				}
			}
		}

		class AccountViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public AccountViewHolder(View itemView)
			{
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
				// The alert is a down arrow tinted white on a background tinted item_blue, and it
				// stays hidden until a binder turns it on.
				ivAlert.setImageResource(R.drawable.update_arrow_down);
				ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
				ivAlert.getBackground().setColorFilter(ContextCompat.getColor(mActivity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);

				ivAlert.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A one-row section whose centered red row signs the user out. A static nested class, it
	 * reaches the activity through the fragment it is given.
	 */
	static class DisconnectSection extends Section
	{
		AccountFragment fragment;
		String title;
		int index;

		public DisconnectSection(AccountFragment fragment, String title, int index)
		{
			// Uses the small header and the home list item layout, like the other one-row
			// sections.
			super(R.layout.small_section_header, R.layout.home_listitem);
			this.fragment = fragment;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public int getContentItemsTotal()
		{
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position)
		{
			return new DisconnectViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			DisconnectViewHolder disconnectViewHolder = (DisconnectViewHolder) holder;

			// Only index 0 binds anything. The adapter always passes 0.
			switch(index)
			{
				case 0:
					switch(position)
					{
						case 0: //Se déconnecter
							disconnectViewHolder.ivProduct.setVisibility(View.GONE);
							disconnectViewHolder.tvTitle.setText(R.string.disconnect);
							disconnectViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.redcolor));
							disconnectViewHolder.tvTitle.setGravity(Gravity.CENTER);
							break;
					}

					disconnectViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Pending requests tagged "default" are cancelled before logout, so
							// their callbacks do not run against the session that is being closed.
							App.getInstance().cancelPendingRequests("default");
							Networking.logout();
						}
					});
					break;
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position)
		{
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}

		class DisconnectViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public DisconnectViewHolder(View itemView)
			{
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

				ivAlert.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A one-row help section. Its click opens a customer care page in an external viewer, signed
	 * in directly when the stored profile allows it.
	 */
	static class HelpSection extends Section
	{
		AccountFragment fragment;
		String title;
		int index;

		public HelpSection(AccountFragment fragment, String title, int index)
		{
			super(R.layout.small_section_header, R.layout.home_listitem);
			this.fragment = fragment;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public int getContentItemsTotal()
		{
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position)
		{
			return new HelpViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			HelpViewHolder helpViewHolder = (HelpViewHolder) holder;

			switch(index)
			{
				case 0:
					switch(position)
					{
						case 0: //Obtenir de l'aide
							helpViewHolder.ivProduct.setVisibility(View.GONE);
							helpViewHolder.tvTitle.setText(R.string.getHelp);
							helpViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.redcolor));
							helpViewHolder.tvTitle.setGravity(Gravity.CENTER);
							break;
					}

					helpViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The stored user JSON decides whether a signed login address can be
							// built. An empty object skips straight to the fixed care address.
							JSONObject userJSON = App.getInstance().getUserJSON();
							String followUrl = "https://customer-area.example/care";
							String redirectUrl = null;

							//Connexion directe si l'e-mail et le jeton sont connus
							if (userJSON.length() > 0) {
								// optString with an empty default means a missing email and a
								// missing token both end up as empty strings.
								String email = userJSON.optString("email", "");
								JSONObject waterair = userJSON.optJSONObject("waterair");
								if (waterair != null) {
									String token = waterair.optString("token", "");
									// Both the email and the nested token must be non-empty.
									// Otherwise the plain care address is kept.
									if (!email.isEmpty() && !token.isEmpty()) {
										redirectUrl = "https://login.example/sigLogin?email=" + Uri.encode(email) + "&sig=" + Uri.encode(token) + "&followUrl=https://customer-area.example/care";
									}
								}

								if (redirectUrl != null) {
									followUrl = redirectUrl;
								}
							}

							if (followUrl != null && !followUrl.isEmpty()) {
								// ACTION_VIEW hands the address to whatever app handles it,
								// started from the fragment.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(followUrl));
								fragment.startActivity(intent);
							}

						}
					});
					break;
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position)
		{
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}

		class HelpViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public HelpViewHolder(View itemView)
			{
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

				ivAlert.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A one-row section whose title depends on the pool's custom photo URL. Its click goes to
	 * handlePhotoSectionListClick, which chooses between the picker and the edit dialog.
	 */
	static class PhotoSection extends Section
	{
		AccountFragment fragment;
		String title;
		int index;

		public PhotoSection(AccountFragment fragment, String title, int index)
		{
			// It is added only when a pool exists, but the binder below still checks
			// connectedPool.
			super(R.layout.small_section_header, R.layout.home_listitem);
			this.fragment = fragment;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public int getContentItemsTotal()
		{
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position)
		{
			return new PhotoViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

			switch(index)
			{
				case 0:
					switch(position)
					{
						case 0: //Envoyer ou modifier la photo
							// A missing pool or a missing photo URL both show the upload title.
							// Otherwise the row offers editing.
							if(fragment.connectedPool==null || fragment.connectedPool.getCustomPhotoUrl()==null) {
								photoViewHolder.tvTitle.setText(R.string.uploadAPhoto);
								photoViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.primary));
								photoViewHolder.tvTitle.setGravity(Gravity.CENTER);
							}
							else {
								photoViewHolder.tvTitle.setText(R.string.editPhoto);
								photoViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.primary));
								photoViewHolder.tvTitle.setGravity(Gravity.CENTER);
							}
							break;
					}

					photoViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							fragment.handlePhotoSectionListClick();
						}
					});
					break;
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position)
		{
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}

		class PhotoViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public PhotoViewHolder(View itemView)
			{
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

				ivAlert.setVisibility(View.GONE);
				// This holder never shows an icon, so it hides the product image once at creation.
				ivProduct.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A one-row section, added only with Bluetooth update alerts enabled, that opens the firmware
	 * updates list.
	 */
	static class UpdateAvailableSection extends Section
	{
		AccountFragment fragment;
		String title;
		int index;

		public UpdateAvailableSection(AccountFragment fragment, String title, int index)
		{
			super(R.layout.small_section_header, R.layout.home_listitem);
			this.fragment = fragment;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public int getContentItemsTotal()
		{
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position)
		{
			// Reuses a holder named DisconnectViewHolder declared in this class. It has the same
			// three views as the disconnect row.
			return new DisconnectViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			DisconnectViewHolder disconnectViewHolder = (DisconnectViewHolder) holder;

			switch(index)
			{
				case 0:
					switch(position)
					{
						case 0:
							disconnectViewHolder.tvTitle.setText(R.string.updatesAvailable);
							disconnectViewHolder.tvTitle.setGravity(Gravity.CENTER);
							disconnectViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.primary));
							disconnectViewHolder.ivProduct.setVisibility(View.GONE);
							break;
					}

					disconnectViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Passes its bound position, which is always 0 because this section
							// has one row.
							fragment.handleAvailableUpdatesSectionListClick(position);
						}
					});
					break;
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position)
		{
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}

		class DisconnectViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public DisconnectViewHolder(View itemView)
			{
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

				ivAlert.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A one-row section, added only for users with maintenance rights, that opens
	 * MaintenanceActivity through the fragment.
	 */
	static class MaintenanceSection extends Section
	{
		AccountFragment fragment;
		String title;
		int index;

		public MaintenanceSection(AccountFragment fragment, String title, int index)
		{
			super(R.layout.small_section_header, R.layout.home_listitem);
			this.fragment = fragment;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public int getContentItemsTotal()
		{
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position)
		{
			return new MaintenanceViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			MaintenanceViewHolder maintenanceViewHolder = (MaintenanceViewHolder) holder;

			switch(index)
			{
				case 0:
					switch(position)
					{
						case 0:
							maintenanceViewHolder.ivProduct.setVisibility(View.GONE);
							maintenanceViewHolder.tvTitle.setText(R.string.maintenance);
							maintenanceViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.primary));
							maintenanceViewHolder.tvTitle.setGravity(Gravity.CENTER);
							break;
					}

					maintenanceViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The fragment handler is package-visible from this static class
							// because both are nested in AccountFragment.
							fragment.onClickMaintenance();
						}
					});
					break;
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position)
		{
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}

		class MaintenanceViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public MaintenanceViewHolder(View itemView)
			{
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

				ivAlert.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A one-row section that opens the device group list. Its wording depends on whether the app
	 * is garden-based.
	 */
	static class DeviceGroupChangeSection extends Section
	{
		AccountFragment fragment;
		String title;
		int index;

		public DeviceGroupChangeSection(AccountFragment fragment, String title, int index)
		{
			super(R.layout.small_section_header, R.layout.home_listitem);
			this.fragment = fragment;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public int getContentItemsTotal()
		{
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position)
		{
			return new DisconnectViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			DisconnectViewHolder disconnectViewHolder = (DisconnectViewHolder) holder;

			switch(index)
			{
				case 0:
					switch(position)
					{
						case 0:
							// Garden-based apps say "switch garden", and any other app says
							// "switch pool".
							if(App.getInstance().isConnectedGardenBased())
								disconnectViewHolder.tvTitle.setText(R.string.switchGarden);
							else
								disconnectViewHolder.tvTitle.setText(R.string.switchPool);
							disconnectViewHolder.tvTitle.setGravity(Gravity.CENTER);
							disconnectViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.primary));
							disconnectViewHolder.ivProduct.setVisibility(View.GONE);
							break;
					}

					disconnectViewHolder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							fragment.handleSwitchDeviceGroup();
						}
					});
					break;
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position)
		{
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}

		class DisconnectViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public DisconnectViewHolder(View itemView)
			{
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

				ivAlert.setVisibility(View.GONE);
			}
		}
	}

	// Section customer records
	class CustomerAccountSection extends Section
	{
		/**
		 * The current user's version of the account rows. It needs an enclosing fragment instance
		 * to call startActivity and read mActivity, connectedPool and connectedGarden.
		 */
		AccountFragment fragment;
		String title;
		int index;

		public CustomerAccountSection(AccountFragment fragment, String title, int index)
		{
			super(R.layout.custom_header, R.layout.account_custom_listitem);
			this.fragment = fragment;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

			headerViewHolder.tvTitle.setText(title);
			headerViewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public int getContentItemsTotal()
		{
			// Always three rows. The adapter's update() shows or hides the whole section instead
			// of changing this count.
			return 3;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int position)
		{
			return new AccountViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			AccountViewHolder accountViewHolder = (AccountViewHolder) holder;
			// The alert icon is reset on each bind for the same recycling reason as in
			// AccountSection.
			accountViewHolder.ivAlert.setVisibility(View.GONE);
			switch(position)
			{
				//Son compte
				case 0:
				{
					accountViewHolder.ivProduct.setImageResource(R.drawable.account);
					accountViewHolder.ivProduct.getDrawable().mutate();
					accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

					accountViewHolder.tvTitle.setText(R.string.hisAccount);
					accountViewHolder.itemView.setOnClickListener(v ->
					{
						Intent intent = new Intent(AccountFragment.this.mActivity, PersonalActivity.class);
						// Sends getCurrentUserJSON, not the signed-in user's JSON that the account
						// section sends, with the same requestType 20.
						intent.putExtra("personal", App.getInstance().getCurrentUserJSON().toString());
						intent.putExtra("requestType", 20);
						// readOnly is added here, so the current user's profile opens for viewing.
						intent.putExtra("readOnly", true);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					});
					break;
				}
				//Sa Piscine
				case 1:
				{
					accountViewHolder.ivProduct.setImageResource(R.drawable.pool_picto);
					accountViewHolder.ivProduct.getDrawable().mutate();
					accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

					// Mirrors the pool row of the account section: without a pool it offers setup,
					// otherwise it names the pool.
					if(fragment.connectedPool == null)
						accountViewHolder.tvTitle.setText(R.string.configureAConnectedPool);
					else
						accountViewHolder.tvTitle.setText(R.string.hisPool);
					accountViewHolder.itemView.setOnClickListener(v ->
					{
						Intent intent = new Intent(AccountFragment.this.mActivity, PoolSettingsActivity.class);
						// The click repeats the installation-mode extras of handleAccountRowClick
						// when no pool exists.
						if(fragment.connectedPool == null)
						{
							intent.putExtra("fromInstallation", true);
							ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
							featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
							intent.putExtra("featureSteps", featureSteps);
						}
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					});
					break;
				}
				//Son équipement
				case 2:
				{
					accountViewHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
					accountViewHolder.ivProduct.getDrawable().mutate();
					accountViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
					accountViewHolder.tvTitle.setText(R.string.hisEquipments);
					ArrayList<Product> devices = new ArrayList<>();
					if(connectedPool != null)
						devices.addAll(connectedPool.getProducts());
					if(connectedGarden != null)
						devices.addAll(connectedGarden.getProducts());
					// The alert rule matches the account section's equipment row: pool and garden
					// products combined, with the alert feature on.
					if(App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts) && mActivity.bluetoothUpdatesAreAvailable(devices))
					{
						accountViewHolder.ivAlert.setVisibility(View.VISIBLE);
					}
					else
					{
						accountViewHolder.ivAlert.setVisibility(View.GONE);
					}
					accountViewHolder.itemView.setOnClickListener(v ->
					{
						Intent intent = new Intent(AccountFragment.this.mActivity, ConnectedGardenEquipmentActivity.class);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					});
					break;
				}
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position)
		{
			return 0;
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);

				// Same rule as the AccountSection header: an empty title hides the text, and any
				// other title gets 8 dp of top padding.
				if(title.isEmpty())
					tvTitle.setVisibility(View.GONE);
				else
				{
					tvTitle.setVisibility(View.VISIBLE);
					tvTitle.setPadding(0, (int) Utilitaires.convertDpToPixel(8, mActivity), 0, 0);
				}
			}
		}

		class AccountViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;

			public AccountViewHolder(View itemView)
			{
				super(itemView);
				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
				// Same arrow and tints as the AccountSection holder, hidden until a row asks for
				// it.
				ivAlert.setImageResource(R.drawable.update_arrow_down);
				ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
				ivAlert.getBackground().setColorFilter(ContextCompat.getColor(mActivity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);

				ivAlert.setVisibility(View.GONE);
			}
		}
	}
}
