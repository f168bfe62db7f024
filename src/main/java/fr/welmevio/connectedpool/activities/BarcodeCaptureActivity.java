/*
 * Runs the camera preview through a barcode detector, checks each detected QR code against the
 * product category being installed, and turns the first valid code into a product to pair and set
 * up. Tracker callbacks call checkScannedValue and, once, handleDeviceScanned, which posts its
 * work to the main looper. Distribution boards are read over Bluetooth and then driven by
 * ProductEvent results through pinging, pairing or unpairing, and finally
 * startDeviceSetupActivity. Two-wire controllers are built locally from their address, and other
 * categories poll the parent device's IPX inventory until the named module appears. The shared
 * flags hasBeenFound, hasBeenScanned, pairing and willPing keep each step from running twice.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.card.MaterialCardView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.camera.CameraSource;
import fr.welmevio.connectedpool.data_model.camera.CameraSourcePreview;
import fr.welmevio.connectedpool.data_model.camera.GraphicOverlay;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.IPX;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that scans the QR code of a device with the rear facing camera. During detection
 * overlay graphics are drawn to indicate the position and size of each barcode.
 */
public class BarcodeCaptureActivity extends WFBLActivity {
    public static final int HELP_QR_ACTIVITY = 4835;
    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Set by a type 6 event in the non-board flow just before the IPX inventory is requested. Type
     * 4 events compare the clock against it plus 300000 ms, which is five minutes. While it is
     * still 0, that deadline is already past, so a type 4 event goes straight to the failure
     * branch.
     */
    private long startTime;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // constants used to pass extra data in the intent
    public static final String AutoFocus = "AutoFocus";
    /**
     * Both keys are read from the launching intent in onCreate: AutoFocus defaults to true and
     * UseFlash to false.
     */
    public static final String UseFlash = "UseFlash";

    /**
     * Built by createCameraSource only once camera permission is held. startCameraSource releases
     * it and sets it to null if the preview fails to start, and later starts then do nothing until
     * createCameraSource runs again.
     */
    private CameraSource mCameraSource;

    private CameraSourcePreview mPreview;
    /**
     * Given to every tracker and graphic made by BarcodeTrackerFactory, so each detected code
     * draws its own box on this shared overlay.
     */
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    /**
     * Status line under the preview. BarcodeGraphic.draw rewrites it on every frame to match the
     * result of the code in view, and failure paths reset it to the scanning prompt.
     */
    private TextView textViewInfo;
    /**
     * Assigned only in onCreateOptionsMenu. Until the menu is inflated it is null, and it is
     * enabled only once camera permission is held.
     */
    private MenuItem torchButton;
    private MenuItem manualEntryButton;
    private MaterialCardView manualButton;
    private MaterialCardView demoButton;
    /**
     * Set by the first tracker update that carries a valid code, so handleDeviceScanned runs once
     * per scan. It is cleared again by a pairing failure, by the IPX inventory timeout and by the
     * bad two-wire code dialog, which lets a new code be taken.
     */
    private boolean hasBeenFound;
    /**
     * Used only in the distribution board flow. It becomes true once the scanned serial matched a
     * nearby Bluetooth device, which stops both the scan path and the retry in onBluetoothEvent
     * from starting setupRead a second time.
     */
    private boolean hasBeenScanned = false;
    /**
     * Module name searched for in the IPX inventory. It is written as a side effect by
     * checkScannedValue whenever it returns found outside the board category, and by the manual
     * entry dialog, so it always reflects the last code checked.
     */
    private String nameIpx;
    /**
     * JSON parsed from the last distribution board code. For a composed board it is replaced by
     * the first controller object, and onBluetoothEvent reads its serialNumber when retrying the
     * nearby device lookup.
     */
    private JSONObject scannedQRCodeParams;
    /**
     * Built once in onCreate and reused. handleDeviceScanned and onBluetoothEvent hide it once a
     * matching device is near, and its OK button calls ensureBleIsAvailable.
     */
    private AlertDialog instructionsPopup;

    private boolean autoFocus;
    private boolean useFlash;
    /**
     * Toggle used by pairDevice. The first call sets it and sends the association; a call made
     * while it is still set is taken as a failed association and clears it.
     */
    private boolean pairing = false;
    /**
     * True when the scanned device is a LoRa child and the pool has a gateway. The next empty-body
     * type 4 event then runs testLora instead of setup, and the flag is cleared before that call.
     */
    private boolean willPing = false;

    private Product.ProductCategory productCategory;
    /**
     * Together with oldDeviceUnpaired, lets an old device be unpaired once before the new one is
     * paired. Type 6 events also pass the event filter only while unpairing is still pending.
     */
    private boolean replacingDevice = false;
    /**
     * Set by the first type 6 event that performs the unpairing step. After that, a further type 6
     * event with deviceToReplace set goes to Networking.replaceModule.
     */
    private boolean oldDeviceUnpaired = false;
    /**
     * Defaults to true when neither the saved state nor the intent holds a value, and is forwarded
     * to every setup activity started from here.
     */
    private boolean fromInstallation = true;
    private boolean fromDeviceUpdate = false;

    private boolean delayedRefresh = false;
    /**
     * Set once an IPX inventory entry matches nameIpx, which stops the five-second re-polling in
     * the type 4 handler. Nothing here sets it back to false.
     */
    private boolean founded = false;
    private String deviceSerialNumber;
    /**
     * Passed through unchanged to each activity started from this screen and saved with the
     * instance state.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    private static final String TAG = "Barcode-reader";

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_capture);

        // Aspect du bouton fléché (retour en haut à gauche)
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar arrow takes the same path as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Saved state wins over the intent, so a recreated activity keeps its restored category
        // and steps rather than the launch values.
        if (icicle != null) {
            deviceSerialNumber = icicle.getString("deviceSerialNumber");
            fromInstallation = icicle.getBoolean("fromInstallation", true);
            featureSteps = icicle.getParcelableArrayList("featureSteps");
            productCategory = (Product.ProductCategory) icicle.getSerializable("productCategory");
        }
        else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", true);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            productCategory = (Product.ProductCategory) getIntent().getSerializableExtra("productCategory");
        }

        // Looks up an already known device when a serial number was passed. device is a field
        // inherited from WFBLActivity.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        // Scanning needs either a known device or a category to check codes against; with neither,
        // the screen closes before any view or camera is set up.
        if (device == null && productCategory == null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.QRCode);

        textViewInfo = findViewById(R.id.textViewInfo);
        // With a category the user is only asked to frame a code. Without one a known device is
        // being scanned, and the prompt also points to manual entry.
        if(productCategory != null) {
            textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
        }
        else {
            textViewInfo.setText(getString(R.string.scanTheQRCodeOfTheDeviceOrClickOnThePencilToEnterItsSerialNumber));
        }

        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);

        // read parameters from the intent used to launch the activity.
        autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
        useFlash = getIntent().getBooleanExtra(UseFlash, false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED){
            // The camera source is only built when permission is already held. Otherwise
            // onRequestPermissionsResult builds it after the user grants access.
            createCameraSource(autoFocus, useFlash);
        }
        else {
            requestCameraPermission();
        }

        initRunnableStatusDetect();


        // The popup is shown when a scanned board is not advertising nearby; confirming it asks
        // for Bluetooth to be made available.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.installation));
        builder.setMessage(getString(R.string.didacBL1)+ ". " +getString(R.string.didacBL2));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ensureBleIsAvailable();
            }
        });
        instructionsPopup = builder.create();


        manualButton = findViewById(R.id.manualButton);
        // Pool edge and distribution board categories open HelpBlActivity with the category's type
        // list and close this screen. Pool treatment devices open the serial number dialog, and
        // other categories do nothing.
        manualButton.setOnClickListener(v -> {
            if (productCategory == null) return;

            if (productCategory == Product.ProductCategory.distributionBoard || productCategory == Product.ProductCategory.poolEdge) {
                ArrayList<Integer> types = new ArrayList<Integer>(productCategory.getTypes());
                Intent createProductIntent = new Intent(mThisActivity, HelpBlActivity.class);
                createProductIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                createProductIntent.putExtra("fromInstallation", fromInstallation);
                createProductIntent.putExtra("featureSteps", featureSteps);
                createProductIntent.putExtra("productCategory", productCategory);

                startActivity(createProductIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
            else if (productCategory == Product.ProductCategory.poolTechnoTreatementDevice) {
                poolTechnoManualEntry();
            }
        });
        ArrayList<Product.ProductCategory> manualEntryCategories = new ArrayList<>(Arrays.asList(new Product.ProductCategory[]{
                Product.ProductCategory.distributionBoard,
                Product.ProductCategory.twoWirePowerMonitoringController
        }));
        // The manual button stays visible only when a category is set that is neither
        // distributionBoard nor twoWirePowerMonitoringController, for example poolEdge or
        // poolTechnoTreatementDevice.
        if (productCategory == null || manualEntryCategories.contains(productCategory)) manualButton.setVisibility(View.GONE);


        demoButton = findViewById(R.id.demoButton);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo mode builds local products with no scanning or pairing: a demo pool, the
                // demo devices and the controller view, then this screen closes.
                ConnectedPool connectedPool = new ConnectedPool();
                connectedPool.initDataForDemo();

                int metadataProductModel = 0;
                // Pool treatment demos use metadata model 1 and first add a relay of manufacturer
                // type 21 holding one IPX module entry, so the main demo product has a parent in
                // the pool.
                if (productCategory == Product.ProductCategory.poolTechnoTreatementDevice) {
                    metadataProductModel = 1;

                    Product relay = DataManager.getInstance().createDemoProductWithManufacturerType(21, mThisActivity.getPackageName(), 1);
                    DataManager.getInstance().addProductToDevicesList(relay);
                    ArrayList<String> ipxModules = new ArrayList<>();
                    ipxModules.add("FD00010202086BD72C7B010001");
                    relay.ipxData.setIpxModules(ipxModules);
                    connectedPool.addDevice(relay);
                }

                // The demo product takes the first manufacturer type of the category, so the
                // category must be non-null and have at least one type.
                Product device = DataManager.getInstance().createDemoProductWithManufacturerType(productCategory.getTypes().get(0), mThisActivity.getPackageName(), metadataProductModel);
                DataManager.getInstance().addProductToDevicesList(device);
                BarcodeCaptureActivity.this.device = device;

                // Add to list of virtual pools
                if (device.canBeAddedToPool() && !device.isLightingProduct()) {
                    connectedPool.addDevice(BarcodeCaptureActivity.this.device);
                    DataManager.getInstance().addConnectedPoolToList(connectedPool);
                    BarcodeCaptureActivity.this.connectedPool = connectedPool;
                }

                Intent moduleViewIntent = App.getControllerViewIntent(mThisActivity, device);

                startActivity(moduleViewIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        });
        // The demo button stays visible only in a connected-garden-based app when there is no
        // category or it is pool treatment or distribution board; every other case hides it.
        if (App.getInstance().isConnectedGardenBased() && productCategory != null && productCategory != Product.ProductCategory.poolTechnoTreatementDevice && productCategory != Product.ProductCategory.distributionBoard) {
            demoButton.setVisibility(View.GONE);
        }
        else if (!App.getInstance().isConnectedGardenBased()) {
            demoButton.setVisibility(View.GONE);
        }
    }

    /**
     * The three values written here are the ones onCreate reads back when it is given a non-null
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
        savedInstanceState.putSerializable("productCategory", productCategory);
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a dialog explaining why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        // The rationale is true when the user has already refused once. Both paths request with
        // code 124, the value onRequestPermissionsResult tests.
        final boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

        // Rational required, display a message to explain it
        if (shouldProvideRationale){
            new AlertDialog.Builder(mThisActivity)
                    .setMessage(R.string.cameraPermissionInfo)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request the camera permension
                            final String[] permissions = new String[]{Manifest.permission.CAMERA};
                            ActivityCompat.requestPermissions(mThisActivity, permissions, 124);
                        }
                    }).create().show();
        }
        else {
            ActivityCompat.requestPermissions(mThisActivity, new String[] {Manifest.permission.CAMERA}, 124);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults){
        // The permission state is read again rather than taken from grantResults. On grant the
        // camera source is built and the torch menu item is enabled.
        if (requestCode == 124){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                createCameraSource(autoFocus, useFlash);
                torchButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_barcode_scanner, menu);

        torchButton = menu.findItem(R.id.torch);
        Drawable torchButtonDrawable = torchButton.getIcon();
        // mutate() gives this icon its own drawable state, so the color filter does not tint other
        // users of the same resource.
        torchButtonDrawable.mutate();
        torchButtonDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        // The torch stays disabled without camera permission, because setUseFlash needs a built
        // camera source.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            torchButton.setEnabled(true);
        }

        return true;
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The preview is stopped in onPause and released in onDestroy, so it is started again on
        // every resume.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        if (mPreview != null) {
            mPreview.release();
        }
        super.onDestroy();
    }

    /**
     * Handle action bar item clicks here. The action bar will
     * automatically handle clicks on the Home/Up button, so long
     * as you specify a parent activity in AndroidManifest.xml.
     *
     * @param item The menu item that was selected.
     *
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        // Only the torch item is handled here; home/up and any other item go to the superclass.
        switch (item.getItemId()) {
            case R.id.torch:
                setUseFlash();
                b = true;
                break;
            default:
                b =  super.onOptionsItemSelected(item);
                break;
        }

        return b;
    }

    @SuppressLint("InlineApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
		Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // The multi-processor asks this factory for one tracker per detected barcode, so each code
        // gets its own graphic on the overlay.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            registerReceiver(null, lowstorageFilter);
        }

		// The torch string is used only when useFlash is true; otherwise the flash mode is left
		// null.
		String flashMode = Camera.Parameters.FLASH_MODE_TORCH;
		// Continuous-picture focus is chosen on API 14 and above, and plain auto focus below that.
		String focusMode = (Build.VERSION.SDK_INT >= 14) ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;

		// Requests 1600x1024 preview frames at 15 frames per second for the detector.
		CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
				.setRequestedPreviewSize(1600, 1024)
				.setRequestedFps(15.0f);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// When autoFocus is false the focus mode is passed as null.
			builder = builder.setFocusMode(autoFocus ? focusMode : null);
		}

	    mCameraSource = builder
            .setFlashMode(useFlash ? flashMode : null)
			.build();
    }


	/**
	 * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
	 * (e.g., because onResume was called before the camera source was created), this will be called
	 * again when the camera source is created.
	 */
	private void startCameraSource() throws SecurityException {
		// check that the device has play services available.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
				getApplicationContext());
		// The Play services error dialog is only shown; the camera start below is still attempted.
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg =
					GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
			dlg.show();
		}

		// A null source means permission is still missing or an earlier start failed. On a failed
		// start the source is released and set to null so a later start does not reuse it.
		if (mCameraSource != null) {
			try {
				mPreview.start(mCameraSource, mGraphicOverlay);
			} catch (Exception e) {
				Log.e(TAG, "Unable to start camera source.", e);
				mCameraSource.release();
				mCameraSource = null;
			}
		}
	}

	/**
	 * Flips useFlash and applies torch or off to the running source. Without camera permission
	 * nothing changes.
	 */
	void setUseFlash() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			useFlash =! useFlash;
			mCameraSource.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		}
	}

    /**
     * Opens a dialog for a serial number of the form 4 digits, 6 digits, 3 digits. Entering
     * "1234-567890-123" enables OK, which sets nameIpx to "GEN_1234-567890-123" and calls
     * handleDeviceScanned(null). For the pool treatment category that call takes the IPX inventory
     * branch, where the null code is not read.
     */
    void poolTechnoManualEntry() {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout container = new LinearLayout(mThisActivity);
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, container, false);

        final EditText serialNumberEditText = dialogLayout.findViewById(R.id.editText);
        serialNumberEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        serialNumberEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.manualEntry);
        builder.setMessage(R.string.enterTheSerialNumberOfYourDevice);
        serialNumberEditText.setText("");
        serialNumberEditText.setSelection(serialNumberEditText.length());
        builder.setView(dialogLayout);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is forced visible when the dialog opens, so cancelling hides it
                // explicitly.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(serialNumberEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String numero = serialNumberEditText.getText().toString();
                nameIpx = "GEN_" + numero;
                handleDeviceScanned(null);
            }
        });

        final AlertDialog aDlg = builder.show();
        if(aDlg.getWindow()!=null)
        {
            // Forces the soft keyboard open as soon as the dialog appears.
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // OK is enabled and colored only while the whole text matches the serial pattern; any
        // other text disables and greys it.
        serialNumberEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                Button btn = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (Pattern.matches("^[0-9]{4}-[0-9]{6}-[0-9]{3}$", serialNumberEditText.getText().toString())) {
                    btn.setEnabled(true);
                    btn.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
                }
                else {
                    btn.setEnabled(false);
                    btn.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_grey));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The dialog buttons exist only after show(), so they are styled here. OK starts disabled
        // until the first valid edit.
        Button btn = aDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        btn = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setEnabled(false);
        btn.setTextColor(ContextCompat.getColor(this, R.color.item_grey));
    }

    /**
     * Routes a validated code by category. Tracker callbacks arrive on the detector's thread, so
     * the work of every category is posted to the main looper, where views and dialogs may be used.
     * qRCodeString is null when this is called from manual entry.
     */
    private void handleDeviceScanned(final String qRCodeString) {
        // Distribution board codes are parsed on the main thread, matched to a nearby Bluetooth
        // device and read with setupRead.
        if (productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    BarcodeCaptureActivity.this.scannedQRCodeParams = Utilitaires.getParamsFromQRCode(qRCodeString, productCategory);
                    // The board kind is read from the top-level JSON before a composed board's
                    // params are swapped for its first controller.
                    MetaData.BoardKind boardKind = MetaData.BoardKind.fromStringValue(BarcodeCaptureActivity.this.scannedQRCodeParams.optString("boardKind"));
                    int type = BarcodeCaptureActivity.this.scannedQRCodeParams.optInt("type");

                    // For a composed board (type 5) the first controller object replaces the
                    // params. If that lookup throws, the top-level params are kept.
                    if (type == QRCodeType.composedDistributionBoard.intValue) {
                        JSONArray controllers = BarcodeCaptureActivity.this.scannedQRCodeParams.optJSONArray("controllers");
                        try {
                            JSONObject controller = controllers.getJSONObject(0);
                            if (controller != null) {
                                BarcodeCaptureActivity.this.scannedQRCodeParams = controller;
                            }
                        }
                        catch (Exception ignored) {}
                    }

                    String serialNumber = BarcodeCaptureActivity.this.scannedQRCodeParams.optString("serialNumber");

                    // The first two serial characters are read as hex to get the manufacturer
                    // type, so "2A..." gives 42. checkScannedValue has already required at least
                    // 14 characters whose first two parse as a type of this category.
                    int type2 = Integer.valueOf(serialNumber.substring(0,2), 16);

                    Product device = DataManager.getInstance().createProductWithManufacturerType(type2);
                    device.manufacturerData.setSN(serialNumber);

                    if (BarcodeCaptureActivity.this.productCategory == Product.ProductCategory.taggy) {
                        device.generalData.setName(device.getDefaultName());
                    }

                    // Only the first match proceeds. The preview is stopped and released here, so
                    // the camera does not keep detecting while the board is read.
                    if (!hasBeenScanned) {
                        if (mPreview != null) {
                            mPreview.stop();
                            mPreview.release();
                        }

                        if (DataManager.getInstance().getNearbyBluetoothDevice(device) != null) {
                            if(instructionsPopup.isShowing()) {
                                instructionsPopup.hide();
                            }

                            hasBeenScanned = true;
                            BarcodeCaptureActivity.this.device = DataManager.getInstance().getNearbyBluetoothDevice(device);

                            // Marks the found device as a distribution board of the kind read from
                            // the code, when the code carried a kind.
                            if (boardKind != null) {
                                BarcodeCaptureActivity.this.device.metadata.setDistributionBoard(true);
                                BarcodeCaptureActivity.this.device.metadata.setBoardKind(boardKind);
                            }

                            if (BarcodeCaptureActivity.this.device != null) {
                                // A device in DFU mode goes to the firmware update activity. Any
                                // other device starts setupRead, whose results arrive as
                                // ProductEvents in onProductEvent.
                                if (BarcodeCaptureActivity.this.device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                                    BarcodeCaptureActivity.this.launchBleDfuActivity(BarcodeCaptureActivity.this.device);
                                }
                                else {
                                    BarcodeCaptureActivity.this.willPing = (BarcodeCaptureActivity.this.device.isLoRaChild() && BarcodeCaptureActivity.this.connectedPool != null && BarcodeCaptureActivity.this.connectedPool.getGateway() != null);

                                    BarcodeCaptureActivity.this.showBusy(true);
                                    BarcodeCaptureActivity.this.device.setupRead();
                                }
                            }
                        }
                        else {
                            // With no nearby match the instructions popup is shown and the OK text
                            // is tinted after show(). A later type 1 Bluetooth event retries the
                            // lookup from scannedQRCodeParams.
                            BarcodeCaptureActivity.this.instructionsPopup.show();
                            BarcodeCaptureActivity.this.instructionsPopup.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                        }
                    }
                }
            };
            Handler mainHandler = new Handler(BarcodeCaptureActivity.this.getMainLooper());
            mainHandler.post(runnable);
        }
        else if (productCategory == Product.ProductCategory.twoWirePowerMonitoringController) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handleLoWiQrCodeParsing(qRCodeString);
                }
            };
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(runnable);
        }
        else {
            // All other categories stop the preview, without releasing it, and ask the known
            // device for its IPX inventory filtered by nameIpx. The answer starts the type 6 and
            // then type 4 polling in onProductEvent.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mPreview != null) {
                        mPreview.stop();
                    }
                    App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.pairingInProgress));
                    device.postIpxInventory(nameIpx, 1);
                }
            };
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(runnable);
        }
    }

    /**
     * Outcome of one code check. draw() shows found in green, wrongType and wrongBoardFormat in
     * orange, and notFound in red.
     */
    enum ScannedResult {
        notFound,
        found,
        wrongType,
        wrongBoardFormat
    }

    /**
     * Called for each tracker event and on each redraw, so it runs many times per code. Outside
     * the board category it also writes nameIpx whenever it returns found.
     */
    private ScannedResult checkScannedValue(Barcode barcode) {
        ScannedResult result = ScannedResult.notFound;
        // A null barcode or an empty raw value stays notFound.
        if (barcode != null && !barcode.rawValue.isEmpty()) {
            if (productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
                JSONObject json = Utilitaires.getParamsFromQRCode(barcode.rawValue, productCategory);
                // A composed board counts as found only if its controllers array is non-empty and
                // the first controller's serial passes checkSerialNumberFormat; any other failure
                // is wrongBoardFormat.
                if (json != null && json.optInt("type") == QRCodeType.composedDistributionBoard.intValue) {
                    JSONArray controllers = json.optJSONArray("controllers");
                    if (controllers != null && controllers.length() > 0) {
                        try {
                            JSONObject jsonObject = controllers.getJSONObject(0);
                            if (jsonObject != null) {
                                result = checkSerialNumberFormat(jsonObject.optString("serialNumber")) ? ScannedResult.found : ScannedResult.wrongBoardFormat;
                            }
                            else {
                                result = ScannedResult.wrongBoardFormat;
                            }
                        }
                        catch (JSONException e) {
                            result = ScannedResult.wrongBoardFormat;
                        }
                    }
                    else {
                        result = ScannedResult.wrongBoardFormat;
                    }
                }
                else if (json != null) {
                    // A plain board code is found or wrongType depending on its serial. A code
                    // that does not parse as JSON stays notFound.
                    result = checkSerialNumberFormat(json.optString("serialNumber")) ? ScannedResult.found : ScannedResult.wrongType;
                }
            }
            else {
                // Thirty-one is the length of this prefix, so for a code that begins with it the
                // rest of the code, after "GEN_", becomes the module name.
                if (barcode.rawValue.contains("https://qrcodes-device.example/")) {
                    nameIpx = "GEN_" + barcode.rawValue.substring(31);
                } else if (productCategory == Product.ProductCategory.twoWirePowerMonitoringController) {
                    String[] parts = barcode.rawValue.split(":");
                    // codes without the expected separator are not valid
                    if (parts.length < 2) return result;
                    nameIpx = parts[1];
                }
                else {
                    // Other codes split on two spaces: "X  1234" gives "GEN_1234", the same form
                    // the manual entry dialog builds. A code without that separator stays
                    // notFound.
                    String[] parts = barcode.rawValue.split("  ");
                    if (parts.length < 2) return result;
                    nameIpx = "GEN_" + parts[1];
                }

                // Any code that got this far, whichever of the three forms it took, counts as
                // found.
                result = ScannedResult.found;
            }
        }

        return result;
    }

    /**
     * Compiles the pattern on each call and uses matches(), so the whole string must match, not
     * just part of it.
     */
    private Boolean doesMatchExist(String regex, String alphaNumericStringToCheck) {
        Pattern pattern;
        Matcher matcher;

        final String ALPHA_NUMERIC_STRING = regex;
        pattern = Pattern.compile(ALPHA_NUMERIC_STRING);
        matcher = pattern.matcher(alphaNumericStringToCheck);
        return matcher.matches();
    }

    /**
     * Values of the numeric "type" field in board QR JSON. Only composedDistributionBoard (5) is
     * compared in this class.
     */
    enum QRCodeType {
        unknown(0),
        irrigationStation(1),
        connectedProbes(2),
        distributionBoard(3),
        waterLevelRegulator(4),
        composedDistributionBoard(5),
        twoWirePowerMonitoring(6);

        int intValue;

        QRCodeType(int i) {
            intValue = i;
        }

        /**
         * Scans the constants in order and returns null when no value equals i.
         */
        public static QRCodeType fromIntValue(int i) {
            for (QRCodeType type : QRCodeType.values()) {
                if (type.intValue == i) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Accepts exactly six colon-separated pairs of letters or digits. For example
     * "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" and is used as the Bluetooth address. Any other
     * code shows an error dialog, and scanning resumes only after its OK is tapped.
     */
    private void handleLoWiQrCodeParsing(String qRCodeString) {
        boolean doesRegexMatch = doesMatchExist("[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}\\:[a-zA-Z0-9]{2}", qRCodeString);

        if (doesRegexMatch) {
            qRCodeString = qRCodeString.replace(":", "");
            qRCodeString = qRCodeString.toUpperCase();

            createLoWiController(qRCodeString);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mThisActivity.getString(R.string.badQRCode));
            builder.setTitle(mThisActivity.getString(R.string.theQRCodeScannedIsWrong));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The user may scan the right code next.
                    hasBeenFound = false;
                }
            });

            AlertDialog dialog = builder.show();
            Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
    }

    /**
     * Builds the serial as the type in upper-case hex, then "0006", "01", "05", the address and
     * "0001". With address AABBCCDDEEFF the name is the type label plus "-DDEEFF", taken from
     * length-10 to length-4 of the serial. The product is saved, added to connectedPool, which
     * must be non-null, and becomes device; this screen stays open behind the setup activity.
     */
    void createLoWiController(String bluetoothAddress) {
        Product device = new IPX(false);
        device.ipxData.setmIpxType(6);

        String deviceSerialNumber = Integer.toHexString(device.manufacturerData.getType()).toUpperCase() + String.format("%04X", 6) + String.format("%02X", 1) + String.format("%02X", 5) + bluetoothAddress + "0001";
        device.manufacturerData.setSN(deviceSerialNumber);

        String deviceName = WFBLUtils.DonneLibelleManufacturerType(device.manufacturerData.getType()) + "-" + device.manufacturerData.getSN().substring(device.manufacturerData.getSN().length() - 10, device.manufacturerData.getSN().length() - 4);
        device.generalData.setName(deviceName);
        device.manufacturerData.setBleAddress(bluetoothAddress);

        DataManager.getInstance().saveProduct(device);
        DataManager.getInstance().addProductToDevicesList(device);

        this.device = device;
        connectedPool.addDevice(this.device);

        Intent intent = new Intent(mThisActivity, StepByStepTwoWirePowerMonitoringSetupActivity.class);
        intent.putExtra("fromInstallation", fromInstallation);
        intent.putExtra("deviceSerialNumber", this.device.manufacturerData.getSN());
        intent.putExtra("featureSteps", featureSteps);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Needs at least 14 characters whose first two hex digits name a type of the current category;
     * "2A..." passes only if the category's types include 42. A non-hex prefix throws
     * NumberFormatException to the caller. The category is non-null on every path that calls this.
     */
    private boolean checkSerialNumberFormat(String serialNumber) {
        if (serialNumber.length() >= 14) {
            int type = Integer.valueOf(serialNumber.substring(0,2), 16);

            if (productCategory.getTypes().contains(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * onProductEvent
     *
     * @param event ProductEvent
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Only events for the device being installed, and the type 6 answer of the relay or
        // gateway to a pending unpairOldDevice, are handled, and only while this screen is resumed;
        // all others are ignored.
        if(isResumed && event.product != null && (event.product.equals(device) || event.type == 6 && replacingDevice && !oldDeviceUnpaired && device != null)) {
            // Distribution boards follow the Bluetooth read and pairing path. Every other category
            // is in the IPX inventory polling path handled in the else branch.
            if (productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
                switch (event.type) {
                    case 4: {
                        // A non-empty body is read as a ping answer. A true ping plays the success
                        // sound and continues setup; a false one offers OK to stay or Ignore to
                        // continue anyway.
                        if (!event.body.isEmpty()) {
                            if (event.body.getBoolean("ping")) {
                                showBusy(false);
                                SoundPlayer.getInstance().playSound(true);
                                doDeviceSetup(device);
                            }
                            else {
                                showBusy(false);

                                new AlertDialog.Builder(mThisActivity)
                                        .setTitle(R.string.testLora)
                                        .setMessage(R.string.deviceCannotCommunicateWithYourRelay)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {}
                                        })
                                        .setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                doDeviceSetup(device);
                                            }
                                        })
                                        .show();
                            }
                        }
                        else {
                            // An empty body continues setup: the device is put into DataManager's
                            // list if it is missing, then routed by product kind.
                            Product dataManagerProduct = DataManager.getInstance().getDevice(device);
                            if (dataManagerProduct == null) {
                                DataManager.getInstance().addProductToDevicesList(device);
                            }

                            if (device.isRelayProduct()) {
                                ArrayList<String> childrenToAssociate = new ArrayList<>();

                                if (connectedPool != null) {
                                    connectedPool.addDevice(device);

                                    // Each device already associated with the relay is re-parented
                                    // to it, takes the relay's address, network and web flags and
                                    // online state, and is marked as reached through its parent.
                                    for (int i = 0; i < device.relayInventory.associatedDevices.size(); i++) {
                                        Product product = DataManager.getInstance().getDevice(device.relayInventory.associatedDevices.get(i));
                                        if (product != null) {
                                            product.generalData.setParentSN(device.manufacturerData.getSN());
                                            product.communicationData.setParentBluetoothDevice(null);

                                            product.communicationData.setAddress(device.communicationData.getAddress());
                                            product.communicationData.setByNet(device.communicationData.isByNet());
                                            product.communicationData.setByWebSrv(device.communicationData.isByWebSrv());
                                            if (device.communicationData.isOnline()) {
                                                product.communicationData.setOnline();
                                            }
                                            else {
                                                product.communicationData.setOffLine();
                                            }
                                            product.communicationData.setByParent(true);

                                            product.isPoolSensorProduct();
                                        }
                                    }
                                }
                                // if child associations is available in garden
                                if (App.getInstance().isConnectedGardenBased() && connectedGarden != null) {
                                    for (Product childProduct : connectedGarden.getProducts()) {
                                        if (childProduct.isLoRaChild() && !childProduct.generalData.getParentSN().equals(device.manufacturerData.getSN())) {
                                            if (device.relayInventory.getAvailablePairingNumber() > childrenToAssociate.size()) {
                                                childrenToAssociate.add(childProduct.manufacturerData.getSN());
                                            }
                                        }
                                    }
                                }

                                // if the child is not in pool
                                if (connectedPool != null) {
                                    for (Product childProduct : connectedPool.getProducts()) {
                                        if (childProduct.isLoRaChild() && !childProduct.generalData.getParentSN().equals(device.manufacturerData.getSN())) {
                                            if (device.relayInventory.getAvailablePairingNumber() > childrenToAssociate.size()) {
                                                childrenToAssociate.add(childProduct.manufacturerData.getSN());
                                            }
                                        }
                                    }
                                }

                                doDeviceSetup(device);
                            } else if (device.isPoolSensorProduct() || device.isPressureAnalyzer()) {
                                // Clearing willPing before testLora means a later empty-body type
                                // 4 event goes to doDeviceSetup instead of pinging again. The ping
                                // goes to the pool gateway's serial.
                                if (willPing) {
                                    willPing = false;
                                    device.testLora(connectedPool.getGateway().manufacturerData.getSN());
                                } else {
                                    doDeviceSetup(device);
                                }
                            } else if (device.isPoolProgrammingProduct()) {
                                if (willPing) {
                                    willPing = false;
                                    device.testLora(connectedPool.getGateway().manufacturerData.getSN());
                                } else {
                                    doDeviceSetup(device);
                                }
                            } else if (device.isLoRaChild()) {
                                if (willPing) {
                                    willPing = false;
                                    device.testLora(connectedPool.getGateway().manufacturerData.getSN());
                                } else {
                                    doDeviceSetup(device);
                                }
                            } else {
                                doDeviceSetup(device);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Refreshes the sensor configuration presets; both callbacks are empty, so
                        // nothing on screen changes either way.
                        Networking.updateSensorsConfigurationPresets(new Runnable() {
                            @Override
                            public void run() {}
                        }, new Runnable() {
                            @Override
                            public void run() {}
                        });
                        break;
                    }
                    case 15:
                        // The key is taken only in communication mode I. A value outside
                        // 0..9999999, such as -1 or 12345678, is stored as 0 on both the device
                        // and its DataManager cache copy before the requester is told.
                        if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                            int bluetoothPIN = event.body.getInt("key");
                            if (bluetoothPIN < 0 || bluetoothPIN > 9999999) bluetoothPIN = 0;
                            device.generalData.setBluetoothKey(bluetoothPIN);

                            Product d = DataManager.getInstance().getDeviceCache(device);
                            if (d != null) {
                                d.generalData.setBluetoothKey(bluetoothPIN);
                            }

                            if (device.getRequester() != null) {
                                device.getRequester().bluetoothKeyHasBeenHandled();
                            }
                        }
                        else {
                            // Other communication modes leave the key event to the base activity.
                            super.onProductEvent(event);
                        }
                        break;

                    case 6:
                        // The first type 6 event while unpairing is possible marks the old device
                        // unpaired and then pairs with the gateway or starts setup. A later type 6
                        // with deviceToReplace set falls to the replaceModule branch.
                        if (deviceToReplace != null && !oldDeviceUnpaired && oldDeviceUnpairingAvailable()) {
                            oldDeviceUnpaired = true;
                            if (!device.generalData.getParentSN().equals(connectedPool.getGateway().manufacturerData.getSN())) {
                                //pair gateway
                                pairDevice();
                            }
                            else {
                                // Sensor or pressure analyzer products open their setup activity;
                                // a programming-only product goes through doDeviceSetup.
                                if (device.isPoolSensorProduct() && device.isPoolProgrammingProduct() || device.isPoolSensorProduct() || device.isPressureAnalyzer()) {
                                    startDeviceSetupActivity(device);
                                }
                                else if (device.isPoolProgrammingProduct()) {
                                    doDeviceSetup(device);
                                }
                            }
                        }
                        else if (deviceToReplace == null) {
                            // Without a device to replace, module data and then programs are
                            // reported, each on the previous success. Either failure shows the
                            // internet error; full success shows the check popup and opens setup.
                            Networking.IJCReportModuleDatasSent(device, new Runnable() {
                                @Override
                                public void run() {
                                    Networking.IJCReportProgramsDatasSent(device, new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));
                                            startDeviceSetupActivity(device);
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
                        else {
                            // On success the replacement clears the task and restarts at
                            // MainActivity; on failure it shows the internet error.
                            Networking.replaceModule(deviceToReplace, device, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));
                                    Intent mainActivityIntent = new Intent(mThisActivity, MainActivity.class);
                                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainActivityIntent);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                        break;

                    // Failure: plays the error sound, ends the Bluetooth connection and closes
                    // this screen.
                    case 1:
                        SoundPlayer.getInstance().playSound(false);
                        BleManager.getInstance().endConnection();
                        showBusy(false);
                        finish();
                        break;
                }
            }
            else {
                switch (event.type) {
                    // Failure: shows the error, clears hasBeenFound so a new code is taken,
                    // restarts the camera and restores the prompt.
                    case 1:
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.pairingFailed));
                        hasBeenFound = false;
                        startCameraSource();
                        if(productCategory != null) {
                            textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                        }
                        else {
                            textViewInfo.setText(getString(R.string.scanTheQRCodeOfTheDeviceOrClickOnThePencilToEnterItsSerialNumber));
                        }
                        break;
                    case 4:
                        // The polling deadline is five minutes (300000 ms) after the inventory
                        // request made in case 6.
                        int timeOutIpx = 300000;
                        long endTime = startTime + timeOutIpx;
                        long currenttime = System.currentTimeMillis();
                        if (currenttime < endTime) {
                            for (Bundle moduleIpx : device.ipxData.getIpxInventory()) {
                                String mcomNameCurrent = moduleIpx.getString("name");
                                String macAddress = moduleIpx.getString("macAddress");
                                int type = moduleIpx.getInt("type");
                                // A module matches only if its name equals nameIpx, its MAC
                                // address is not twelve zeros and its type is 1.
                                if (mcomNameCurrent.equals(nameIpx) && !macAddress.equals("000000000000") && type == 1) {
                                    Product product = new IPX();
                                    product.ipxData.setmIpxType(1);
                                    product.ipxData.setParentIpxIdentifier(device.manufacturerData.getIdIJC());
                                    // The serial is the type in hex, then "0001", "02", "02", the
                                    // MAC and "0001". With MAC 112233445566 the name ends in
                                    // "-445566", the last six MAC characters.
                                    String deviceSerialNumber = Integer.toHexString(product.manufacturerData.getType()).toUpperCase() + String.format("%04X", type) + String.format("%02X", 2) + String.format("%02X", 2) + macAddress + "0001";
                                    product.manufacturerData.setSN(deviceSerialNumber);
                                    // The new serial is added to the parent's module list and the
                                    // parent is saved after the child.
                                    device.ipxData.addIpxModule(deviceSerialNumber);
                                    String deviceName = WFBLUtils.DonneLibelleManufacturerType(product.manufacturerData.getType()) + "-" + product.manufacturerData.getSN().substring(product.manufacturerData.getSN().length() - 10, product.manufacturerData.getSN().length() - 4);
                                    product.generalData.setName(deviceName);
                                    product.manufacturerData.setBleAddress(macAddress);
                                    founded = true;
                                    DataManager.getInstance().saveProduct(product);
                                    DataManager.getInstance().addProductToDevicesList(product);
                                    DataManager.getInstance().saveProduct(device);

                                    // From here on device refers to the new module, which the
                                    // setup activity works on.
                                    device = product;

                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                    intent.putExtra("fromInstallation", fromInstallation);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            }
                            // Without a match the handler waits 5 s and asks again; each answer
                            // re-enters this case until a match or the deadline. An interrupted
                            // wait closes the screen.
                            if (!founded) {
                                try {
                                    Thread.sleep(5000);
                                    device.getIpxInventory();
                                } catch (InterruptedException e) {
                                    finish();
                                }
                            }
                        }
                        else {
                            // Past the deadline the scan is reset the same way as after a type 1
                            // failure.
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.pairingFailed));
                            hasBeenFound = false;
                            startCameraSource();
                            if(productCategory != null) {
                                textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                            }
                            else {
                                textViewInfo.setText(getString(R.string.scanTheQRCodeOfTheDeviceOrClickOnThePencilToEnterItsSerialNumber));
                            }
                        }
                        break;
                    // Answers the postIpxInventory request: waits 5 s, starts the five-minute
                    // clock and asks for the inventory.
                    case 6:
                        try {
                            Thread.sleep(5000);
                            startTime = System.currentTimeMillis();
                            device.getIpxInventory();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // The base handler always runs first; this override adds only the board retry below.
        super.onBluetoothEvent(event);

        if (isResumed) {
            // A type 1 event retries the nearby lookup for a scanned board that was not
            // advertising at scan time. Unlike the scan path it always sets the default name and
            // does not set a board kind.
            if (event.type == 1) {
                if (productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
                    if (scannedQRCodeParams != null && !hasBeenScanned) {
                        String serialNumber = scannedQRCodeParams.optString("serialNumber");
                        int type = Integer.valueOf(serialNumber.substring(0,2), 16);
                        Product device = DataManager.getInstance().createProductWithManufacturerType(type);
                        device.manufacturerData.setSN(serialNumber);

                        device.generalData.setName(device.getDefaultName());

                        if (DataManager.getInstance().getNearbyBluetoothDevice(device) != null) {
                            if(instructionsPopup.isShowing()) {
                                instructionsPopup.hide();
                            }

                            hasBeenScanned = true;
                            this.device = DataManager.getInstance().getNearbyBluetoothDevice(device);

                            if (this.device != null) {
                                if (this.device.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                                    launchBleDfuActivity(this.device);
                                }
                                else {
                                    willPing = (this.device.isLoRaChild() && connectedPool != null && connectedPool.getGateway() != null);

                                    showBusy(true);
                                    this.device.setupRead();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With a pool gateway it first unpairs the replaced device if that is pending and possible,
     * then pairs when the device's parent serial differs from the gateway's, and otherwise goes to
     * setup. Without a gateway it goes straight to setup. PairingStarter calls it when run.
     */
    final void startPairing() {
        if (connectedPool != null && connectedPool.getGateway() != null) {
            if (replacingDevice && !oldDeviceUnpaired && oldDeviceUnpairingAvailable()) {
                unpairOldDevice();
            }
            else if (!device.generalData.getParentSN().equals(connectedPool.getGateway().manufacturerData.getSN())) {
                pairDevice();
            }
            else {
                doDeviceSetup(device);
            }
        }
        else {
            doDeviceSetup(device);
        }
    }

    /**
     * The first call sends an association request naming the gateway's serial. A call made while
     * pairing is still set is taken as failure: it clears the flag, ends Bluetooth, shows the
     * error and asks for Bluetooth when BLE is not started.
     */
    private void pairDevice() {
        if (!pairing) {
            pairing = true;

            CommandeAssociation commandeAssociation = new CommandeAssociation();
            commandeAssociation.mbAssociation = true;
            commandeAssociation.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());

            device.association(commandeAssociation);
        }
        else {
            pairing = false;
            SoundPlayer.getInstance().playSound(false);
            BleManager.getInstance().endConnection();
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.associationFailed));
            if (!App.getInstance().isBluetoothLEStarted()) {
                askBTActivation();
            }
        }
    }

    /**
     * An online garden relay is asked first, then an online pool gateway, to dissociate the
     * replaced device's serial; with neither online no request is sent.
     */
    private void unpairOldDevice() {
        if (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline()) {
            // ask relay to unpair
            CommandeAssociation commandeAssociation = new CommandeAssociation();
            commandeAssociation.mbAssociation = false;
            commandeAssociation.mTblAssocieDissocie.add(deviceToReplace.manufacturerData.getSN());

            connectedGarden.getRelayProduct().dissociation(commandeAssociation);
        }
        else if (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()) {
            // ask gateway to unpair
            CommandeAssociation commandeAssociation = new CommandeAssociation();
            commandeAssociation.mbAssociation = false;
            commandeAssociation.mTblAssocieDissocie.add(deviceToReplace.manufacturerData.getSN());

            connectedPool.getGateway().dissociation(commandeAssociation);
        }
    }

    /**
     * False when the new device has the same serial as the one it replaces. Otherwise true only if
     * the garden relay or the pool gateway is online, the same checks unpairOldDevice uses.
     */
    private boolean oldDeviceUnpairingAvailable() {
        if (device.manufacturerData.getSN().equals(deviceToReplace.manufacturerData.getSN())) {
            return false;
        }
        else {
            if (connectedGarden != null && connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline()) {
                return true;
            }
            else if (connectedPool != null && connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline()) {
                return true;
            }

            return false;
        }
    }

    /**
     * Every product, programming or not, goes to startDeviceSetupActivity.
     */
    private void doDeviceSetup(Product device) {
        if (device.isPoolProgrammingProduct()) {
            startDeviceSetupActivity(device);
        }
        else {
            startDeviceSetupActivity(device);
        }
    }

    /**
     * A device with no IJC id is first added to the user's account. Watering and lighting products
     * then skip the pool step; all others are added to connectedPool before handleDeviceAdded.
     */
    private void add(final Product device) {
        if (device.manufacturerData.getIdIJC().isEmpty()) {
            Networking.addModuleToUser(device, new Runnable() {
                @Override
                public void run() {
                    if (device.isWateringProduct() || device.isLightingProduct()) {
                        handleDeviceAdded(device);
                    }
                    else {
                        Networking.addModuleToPool(device, connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                handleDeviceAdded(device);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // The account failure is moved to the UI thread before touching the busy
                    // indicator and popup.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
            });
        }
        else {
            if (device.isWateringProduct() || device.isLightingProduct()) {
                handleDeviceAdded(device);
            }
            else {
                Networking.addModuleToPool(device, connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        handleDeviceAdded(device);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        }
    }

    private void handleDeviceAdded(final Product device) {
        // Products that need a default configuration get it on their DataManager cache copy, which
        // is uploaded as module then programs before setupWrite. Any upload failure ends Bluetooth
        // and shows the internet error.
        if (device.needsToWriteDefaultConfigurationWhenPairing()) {
            Product currentDevice = DataManager.getInstance().getDeviceCache(device);
            currentDevice.setDefaultConfiguration();

            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                @Override
                public void run() {
                    Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                        @Override
                        public void run() {
                            device.setupWrite();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            SoundPlayer.getInstance().playSound(false);
                            BleManager.getInstance().endConnection();

                            showBusy(false);

                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();

                    showBusy(false);

                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
        }
        else {
            // Other products are added to the pool, when there is one, and go straight to their
            // setup activity.
            showBusy(false);
            if (connectedPool != null) {
                connectedPool.addDevice(device);
            }

            startDeviceSetupActivity(device);
        }
    }

    /**
     * The branches are tested in order, so a product that is both sensor and programming takes the
     * pool box path before the programming-only one.
     */
    private void startDeviceSetupActivity(Product device) {
        if (device.isRelayProduct()) {
            // Relays keep the Bluetooth link (doNotDisconnect), open Wi-Fi or network settings,
            // and leave this screen open.
            doNotDisconnect = true;

            Intent intent;

            if (device.isWifiConfigurable()) {
                intent = new Intent(mThisActivity, WifiSetupActivity.class);
            }
            else {
                intent = new Intent(mThisActivity, NetworkSettingsActivity.class);
            }

            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
        }
        else if (device.isPoolSensorProduct() && device.isPoolProgrammingProduct()) {
            connectedPool.addDevice(device);

            Intent intent;
            // Type 42 takes the VS variant of the pool box setup; every other type takes the
            // standard one.
            if (device.manufacturerData.getType() == 42) {
                intent = new Intent(mThisActivity, StepByStepPoolBoxVSSetupActivity.class);
            }
            else {
                intent = new Intent(mThisActivity, StepByStepPoolBoxSetupActivity.class);
            }
            intent.putExtra("inputIndex", 1);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        }
        else if (device.isPoolProgrammingProduct()) {
            // The category is stored on the device's metadata as a board, pool edge or EMEC flag
            // before controller setup.
            if (productCategory == Product.ProductCategory.distributionBoard) {
                device.metadata.setDistributionBoard(true);
            }
            else if (productCategory == Product.ProductCategory.poolEdge) {
                device.metadata.setPoolEdge(true);
            }
            else if (productCategory == Product.ProductCategory.emecBoard) {
                device.metadata.setEmecBoard(true);
            }

            connectedPool.addDevice(device);
            Intent intent = new Intent(mThisActivity, StepByStepControllerSetupActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        }
        else if (device.isPoolSensorProduct() && !device.usesBusConnectedSensor()) {
            connectedPool.addDevice(device);

            if (device.manufacturerData.getType() == 148 || device.manufacturerData.getType() == 55) {
                Intent intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                intent.putExtra("inputIndex", 1);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                intent.putExtra("inputIndex", 1);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
            }
            finish();
        }
        else if (device.isPressureAnalyzer()) {
            connectedPool.addDevice(device);
            Intent intent = new Intent(mThisActivity, StepByStepPressureSensorSetupActivity.class);
            intent.putExtra("inputIndex", 0);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        }
        else if (device.isSweelerRobotController()) {
            connectedPool.addDevice(device);
            Intent intent = new Intent(mThisActivity, SweelerRobotPoolShapeSettingsActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            finish();
        }
        else {//Produit generique
            // Any remaining product opens StepByStepGenericSetupActivity whatever its type, and
            // this screen is not finished.
            if (device.manufacturerData.getType() == 71 || device.manufacturerData.getType() == 79) {
                Intent intent = new Intent(mThisActivity, StepByStepGenericSetupActivity.class);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
            else {
                Intent intent = new Intent(mThisActivity, StepByStepGenericSetupActivity.class);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }

    /**
     * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
     * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
     */
    public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
        private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

        public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
            mGraphicOverlay = barcodeGraphicOverlay;
        }

        @Override
        public Tracker<Barcode> create(Barcode barcode) {
            BarcodeGraphic graphic = new BarcodeGraphic(mThisActivity, mGraphicOverlay);
            return new BarcodeGraphicTracker(mGraphicOverlay, graphic);
        }
    }

    /**
     * Generic tracker which is used for tracking or reading a barcode (and can really be used for
     * any type of item).  This is used to receive newly detected items, add a graphical representation
     * to an overlay, update the graphics as the item changes, and remove the graphics when the item
     * goes away.
     */
    public class BarcodeGraphicTracker extends Tracker<Barcode> {
        private GraphicOverlay<BarcodeGraphic> mOverlay;
        private BarcodeGraphic mGraphic;
        /**
         * Holds -1 until a valid code's detector id is recorded in onNewItem.
         */
        private int idSet;
        BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
            mOverlay = overlay;
            mGraphic = graphic;
            idSet = -1;
        }

        /**
         * Start tracking the detected item instance within the item overlay.
         */
        @Override
        public void onNewItem(int id, Barcode item) {
            // A valid code records its id when none is held or it is the same one; an invalid code
            // only tags the graphic, so idSet stays -1.
            ScannedResult scannedResult = checkScannedValue(item);
            if (scannedResult == ScannedResult.found) {
                if(idSet == -1 || id == idSet) {
                    mGraphic.setId(id);
					idSet = id;
				}
            }
            else {
                mGraphic.setId(id);
            }
        }

        /**
         * Update the position/characteristics of the item within the overlay.
         */
        @Override
        public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
            // The early return needs a valid code, a recorded id and a graphic tagged with a
            // different id; otherwise the box is drawn and updated.
            boolean codeOk = checkScannedValue(item) == ScannedResult.found;
            if (codeOk && idSet != -1 && mGraphic.getId() != idSet) {
                // do nothing, we're already looking at another one.
                return;
            }
            mOverlay.add(mGraphic);
            mGraphic.updateItem(item);
            // hasBeenFound is set before the call, so only the first valid update in any tracker
            // hands its raw value to handleDeviceScanned.
            if (item != null && !hasBeenFound && codeOk) {
                hasBeenFound = true;
                handleDeviceScanned(item.rawValue);
            }
        }

        /**
         * Hide the graphic when the corresponding object was not detected.  This can happen for
         * intermediate frames temporarily, for example if the object was momentarily blocked from
         * view.
         */
        @Override
        public void onMissing(Detector.Detections<Barcode> detectionResults) {
            // A null barcode makes draw() skip the box and restore the scanning prompt.
            mGraphic.updateItem(null);
        }

        /**
         * Called when the item is assumed to be gone for good. Remove the graphic annotation from
         * the overlay.
         */
        @Override
        public void onDone() {
            mOverlay.remove(mGraphic);
        }
    }

    /**
     * Graphic instance for rendering QRCode position, size, and ID within an associated graphic
     * overlay view.
     */
    public class BarcodeGraphic extends GraphicOverlay.Graphic {

        private Context mContext;

        private int mId;

        private Paint mRectPaint;
        private Paint mTextPaint;
        /**
         * Volatile because updateItem writes it from detector callbacks while draw reads it.
         */
        private volatile Barcode mBarcode;

        BarcodeGraphic(Context mContext, GraphicOverlay overlay) {
            super(overlay);

            this.mContext = mContext;
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            this.mId = id;
        }

        public Barcode getBarcode() {
            return mBarcode;
        }

        /**
         * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
         * relevant portions of the overlay to trigger a redraw.
         */
        void updateItem(Barcode Barcode) {
            mBarcode = Barcode;
            postInvalidate();
        }

        /**
         * Draws the barcode annotations for position and size on the supplied canvas.
         */
        @Override
        public void draw(Canvas canvas) {
            // Called for every redraw. A missing barcode draws nothing and puts back the prompt
            // matching whether a category is set.
            Barcode Barcode = getBarcode();
            if (Barcode == null) {
                if(productCategory != null) {
                    textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
                }
                else {
                    textViewInfo.setText(getString(R.string.scanTheQRCodeOfTheDeviceOrClickOnThePencilToEnterItsSerialNumber));
                }

                return;
            }

            // The result picks both the box color and the status text. Re-running the check here
            // also refreshes nameIpx for non-board codes.
            ScannedResult scannedResult = checkScannedValue(Barcode);
            if (scannedResult == ScannedResult.found) {
                drawGraphicResult(ContextCompat.getColor(mContext, R.color.item_green),canvas, Barcode);
                textViewInfo.setText(getString(R.string.qRcodeReadOk));
            }
            else if (scannedResult == ScannedResult.wrongType) {
                drawGraphicResult(ContextCompat.getColor(mContext, R.color.item_orange),canvas, Barcode);
                textViewInfo.setText(getString(R.string.wrongDeviceType));
            }
            else if (scannedResult == ScannedResult.wrongBoardFormat) {
                drawGraphicResult(ContextCompat.getColor(mContext, R.color.item_orange),canvas, Barcode);
                textViewInfo.setText(getString(R.string.invalidQRCode));
            }
            else {
                drawGraphicResult(ContextCompat.getColor(mContext, R.color.redcolor),canvas, Barcode);
                textViewInfo.setText(getString(R.string.invalidQRCode));
            }
        }

        private void drawGraphicResult(int color ,Canvas canvas, Barcode Barcode) {

            // New paints are made on every draw; only the 4-pixel rectangle is drawn.
            mRectPaint = new Paint();
            mRectPaint.setColor(color);
            mRectPaint.setStyle(Paint.Style.STROKE);
            mRectPaint.setStrokeWidth(4.0f);

            mTextPaint = new Paint();
            mTextPaint.setColor(color);
            mTextPaint.setTextSize(36.0f);

            // Draw a bounding rect around the detected Barcode.
            RectF rect = new RectF(Barcode.getBoundingBox());
            // The bounding box from the barcode is passed through the graphic's translateX and
            // translateY before being drawn on the overlay.
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);
            canvas.drawRect(rect, mRectPaint);
        }
    }
}
