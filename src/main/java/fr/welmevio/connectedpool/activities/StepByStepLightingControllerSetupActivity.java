/*
 * Runs a guided setup wizard for a lighting controller product. The wizard asks whether the
 * equipment is wired and connects over Bluetooth. It then asks what is plugged into each of the
 * four outputs and, when the device has inputs, what sensor is connected. It ends either by going
 * straight to StartSetupActivity or by pairing with a gateway and running a radio test first. The
 * single field currentStep drives everything: button taps, answer rows in the RecyclerView
 * (through AnswersSection), product events and activity results each replace it and call updateUI,
 * which redraws the title, image, answer rows and button. Answers are written into
 * localDeviceCacheCopy, and they reach the DataManager cache only through the two copyFieldsTo
 * calls made just before StartSetupActivity is launched.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StepByStepLightingControllerSetupActivity extends WFBLActivity implements InstallationGuideURL {
	private TextView titleTextView;
	private ImageView imageView;
	private Button button;
	private RecyclerView recyclerView;
	private StepByStepRecyclerViewAdapter recyclerViewAdapter;

	/**
	 * Only the serial is kept across recreation; the Product itself is looked up again from
	 * DataManager in onCreate each time.
	 */
	private String deviceSerialNumber;
	public Product device;
	/**
	 * Taken from the inherited connectedGarden relay product, else from the connectedPool gateway.
	 * When it stays null, the isCloseToModule step skips pairing and the radio test entirely.
	 */
	private Product gateway;

	/**
	 * Wizard state read by updateUI, the button listener, handleAnswerClick and AnswersSection.
	 * Every transition assigns a new SetupStep object, so comparing by identity tells whether a
	 * step has changed since a row was bound.
	 */
	private SetupStep currentStep;

	/**
	 * Not used here beyond being carried from the intent or saved state and forwarded to
	 * StartSetupActivity.
	 */
	private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

	private CurvesView curvesView;

	/**
	 * Index of the output being asked about, also used as the index into mLines. The label shows
	 * it plus one, so index 2 reads "AUX 3" or "R 3". Once the fourth answer raises it to 4, the
	 * wizard leaves the auxiliaryType step.
	 */
	private int currentAuxiliaryIndex = 0;

	/**
	 * "" means the test has not produced a result yet; product events set it to "success" or
	 * "timeout". The title, the button and the automatic start of pairing in updateUI all branch
	 * on it.
	 */
	private String testResult = "";

	/**
	 * One answer row per entry, and the tapped row position indexes this list directly in
	 * handleAnswerClick.
	 */
	private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();

	/**
	 * Only ever set to true, by setProgramType. After the last output it routes the wizard to the
	 * phaseDetection step.
	 */
	private boolean hasFilteringDependantAuxiliaries = false;

	/**
	 * Filled in onCreate for four device type codes only. For any other type it stays empty, so
	 * the sensorType step shows no rows.
	 */
	private ArrayList<Pair<Input.SensorType, InputMetaData.EquipmentType>> availableSensorTypes = new ArrayList<>();

	private Boolean fromInstallation = false;

	/**
	 * When null or empty, the powerOffAndConnectTheEquipment step hides and disables the
	 * documentation button.
	 */
	public String installationGuideURL;

	/**
	 * Working copy that receives every answer, so the cached device is not edited while the wizard
	 * is in progress.
	 */
	private Product localDeviceCacheCopy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_step_by_step_lighting_controller_setup);

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		imageView = (ImageView) findViewById(R.id.imageView);
		button = (Button) findViewById(R.id.button);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		// Saved state wins over the intent. currentStep, the answers and testResult are not saved,
		// so a recreated activity starts again at the first question.
		if (savedInstanceState != null) {
			this.deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
			this.fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
			this.featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
		} else {
			if(getIntent() != null) {
				this.deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
				this.fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
				this.featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
			}
		}

		if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
			device = DataManager.getInstance().getDevice(deviceSerialNumber);
		}

		// Without a device nothing else is set up; the activity closes before any listener or
		// adapter exists.
		if (device == null) {
			finish();
			return;
		}

		if (connectedGarden != null && connectedGarden.getRelayProduct() != null) {
			gateway = connectedGarden.getRelayProduct();
		} else if (connectedPool.getGateway() != null) {
			gateway = connectedPool.getGateway();
		}

		availableAuxiliaryTypes = device.getAvailablePoolAuxiliaryTypes();

		// For types 74 and 75 the sensor question offers a motion sensor on a normally open
		// switch; for 87 and 89 it offers an electrical switch. Both lists end with an undefined
		// pair, which is shown as None.
		if (device.manufacturerData.getType() == 74 || device.manufacturerData.getType() == 75) {
			availableSensorTypes.add(new Pair<>(Input.SensorType.switch_NO, InputMetaData.EquipmentType.motionSensor));
			availableSensorTypes.add(new Pair<>(Input.SensorType.undefined, InputMetaData.EquipmentType.undefined));
		}
		else if (device.manufacturerData.getType() == 87 || device.manufacturerData.getType() == 89) {
			availableSensorTypes.add(new Pair<>(Input.SensorType.genericTor_NO, InputMetaData.EquipmentType.electricalSwitch));
			availableSensorTypes.add(new Pair<>(Input.SensorType.undefined, InputMetaData.EquipmentType.undefined));
		}

		// A clone, so the answers below change only this copy until copyFieldsTo writes them back.
		localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

		// The callback redraws only on the power-off step, the one whose button depends on the
		// guide URL.
		Networking.getInstallationGuideURL(mThisActivity, device, new Runnable() {
			@Override
			public void run() {
				if (((StepByStepLightingControllerSetupActivity) mThisActivity).currentStep.type == SetupStep.Type.powerOffAndConnectTheEquipment) {
					updateUI();
				}
			}
		}, null);

		// Image 0 means no picture; updateUI then clears the ImageView instead of decoding a
		// resource.
		currentStep = new SetupStep(SetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheEquipmentToYourX, Product.getDisplayName(device.manufacturerData.getType())), 0);

		// The adapter holds one AnswersSection, which reads currentStep from this activity to
		// choose its rows.
		recyclerViewAdapter = new StepByStepRecyclerViewAdapter((StepByStepLightingControllerSetupActivity) mThisActivity);

		recyclerView.setAdapter(recyclerViewAdapter);

		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));


		// A single button whose meaning depends on the step. On the question steps it is hidden,
		// because answers are given through the list rows instead.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (currentStep.type) {
					case powerOffAndConnectTheEquipment:
						if(installationGuideURL != null && !installationGuideURL.isEmpty()) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
							startActivity(browserIntent);
						}
						break;
					// Starts a setup read. The wizard moves on only when a product event of type 4
					// arrives while this step is current.
					case keepDeviceCloseToTheLightingController:
						onClickConnect(button);
						break;
					case isCloseToModule:
						// Without a gateway there is nothing to pair with, so the answers are
						// committed at once and StartSetupActivity replaces this task. With a
						// gateway the test step is shown, and its updateUI call starts pairing.
						if (gateway == null) {
							localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
							Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
							// NEW_TASK together with CLEAR_TASK removes this activity and
							// everything beneath it, so Back from the next screen does not return
							// into the wizard.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
							intent.putExtra("fromInstallation", fromInstallation);
							intent.putExtra("featureSteps", featureSteps);
							startActivity(intent);
							finish();
						} else {
							if (device.isLRPoolExtender()) {
								currentStep = new SetupStep(SetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrext_lora_test);
							} else {
								currentStep = new SetupStep(SetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrol_lora_test);
							}
							updateUI();
						}
						break;
					// While testResult is still empty the button is hidden, so only the two
					// finished outcomes reach here; "timeout" retries the same association.
					case isTestLora:
						if (testResult.equals("success")) {
							localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
							Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
							intent.putExtra("fromInstallation", fromInstallation);
							intent.putExtra("featureSteps", featureSteps);
							startActivity(intent);
							finish();
						} else if (testResult.equals("timeout")) {
							showBusy(true);
							pairingAndLoraTest();
						}
						break;
					case phaseDetection:
						// The same routing as after the last output when no filtering dependant
						// type was chosen. It differs in that the non-sensor branch here shows no
						// image.
						if (device.manufacturerData.getNbIn() > 0) {
							if (device.isLRPoolExtender()) {
								currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Switch"), 0);
							} else {
								currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Phase"), 0);
							}
						}
						else {
							currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
						}
						updateUI();
						break;
				}
			}
		});

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		initGUID();

		if(currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
			showBusy(true);
			pairingAndLoraTest();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only these three values are saved; see the restore branch in onCreate.
		savedInstanceState.putBoolean("fromInstallation", fromInstallation);
		savedInstanceState.putString("deviceSerialNumber", deviceSerialNumber);
		savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
	}

	@Override
	protected void initGUID() {
		// updateUI replaces this header text with the setup label on every call, including the one
		// from onResume.
		mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.calibrate));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws for the current step first, then asks the inherited code to make sure Bluetooth
		// is available.
		updateUI();
		ensureBleIsAvailable();
	}

	@Override
	protected void updateUI() {
		super.updateUI();

		mEnteteTextView.setText(getString(R.string.setup));

		// Each animatedChange swaps its view's content between a fade-out and a fade-in. The title
		// on the test step reflects testResult: success, failure, or the step's own text while
		// waiting.
		animatedChange(mThisActivity, titleTextView, new Runnable() {
			@Override
			public void run() {
				if (currentStep.type == SetupStep.Type.isTestLora) {
					if (testResult.equals("success")) {
						titleTextView.setText(R.string.testSucceeded);
					} else if (testResult.equals("timeout")) {
						titleTextView.setText(R.string.testFailed);
					} else {
						titleTextView.setText(currentStep.title);
					}
				} else {
					titleTextView.setText(currentStep.title);
				}
			}
		});

		animatedChange(mThisActivity, imageView, new Runnable() {
			@Override
			public void run() {
				if (currentStep.image != 0) {
					// The bitmap is decoded sampled to the view's current width and height rather
					// than at full resolution.
					imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
				} else
					imageView.setImageBitmap(null);
			}
		});

		animatedChange(mThisActivity, recyclerView, new Runnable() {
			@Override
			public void run() {
				// Full refresh, so AnswersSection recounts its rows for the new step.
				recyclerViewAdapter.update();
			}
		});

		switch (currentStep.type) {
			case powerOffAndConnectTheEquipment:
				button.setText(getString(R.string.documentation));
				if(installationGuideURL != null && !installationGuideURL.isEmpty()) {
					enableView(button, true);
					button.setVisibility(View.VISIBLE);
				}
				else {
					enableView(button, false);
					button.setVisibility(View.GONE);
				}
				break;
			case keepDeviceCloseToTheLightingController:
				button.setText(getString(R.string.connect));
				// Enabled only when the device is reachable over Bluetooth and has a
				// BluetoothDevice. Bluetooth event type 1 re-checks this while the step is shown.
				enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
				button.setVisibility(View.VISIBLE);
				break;
			case phaseDetection:
			case isCloseToModule:
				button.setVisibility(View.VISIBLE);
				enableView(button, true);
				button.setText(R.string.next);
				break;
			case isTestLora:
				if (testResult.equals("success")) {
					enableView(button, true);
					button.setText(R.string.next);
					button.setVisibility(View.VISIBLE);
				}
				else if (testResult.equals("timeout")) {
					enableView(button, true);
					button.setText(R.string.retry);
					button.setVisibility(View.VISIBLE);
				}
				else {
					button.setVisibility(View.GONE);
				}
				break;
			// Covers isEquipmentConnected, auxiliaryType and sensorType, whose answers come from
			// the list rows.
			default:
				button.setVisibility(View.GONE);
				break;
		}

		// This is how the test starts after isCloseToModule switches to isTestLora. Each updateUI
		// call made on this step while the result is empty, such as the one from onResume, issues
		// the association again.
		if(currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
			showBusy(true);
			pairingAndLoraTest();
		}
	}

	public void onClickConnect(View view) {
		// The busy state stays on until a product event of type 4 or 1 clears it.
		showBusy(true);
		device.setupRead();
	}

	/**
	 * Sends an association command that lists the gateway's serial with mbAssociation set to true.
	 * Its outcome returns as product event type 4 carrying a "paired" boolean, or as type 1, which
	 * counts as a timeout. gateway is non-null here, because isTestLora is reached only from the
	 * gateway branch of isCloseToModule.
	 */
	private void pairingAndLoraTest() {
		CommandeAssociation commandeAssociation = new CommandeAssociation();
		commandeAssociation.mbAssociation = true;
		commandeAssociation.mTblAssocieDissocie.add(gateway.manufacturerData.getSN());
		device.association(commandeAssociation);
	}

	/**
	 * index is the row position bound in AnswersSection, so it indexes the same list that set the
	 * row count for this step.
	 */
	public void handleAnswerClick(final int index) {
		switch (currentStep.type) {
			case isEquipmentConnected:
				switch (index) {
					// Row 0 is Yes and row 1 is No, matching the two labels bound for this step.
					case 0:
						if(device.isLRPoolExtender()) {
							currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToTheLightingController, getString(R.string.keepYourDeviceCloseToTheX, Product.getDisplayName(device.manufacturerData.getType())), R.drawable.device_close_to_lrext);
						}
						else {
							currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToTheLightingController, getString(R.string.keepYourDeviceCloseToTheX, Product.getDisplayName(device.manufacturerData.getType())), 0);
						}
						updateUI();
						break;
					case 1:
						currentStep = new SetupStep(SetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), 0);
						updateUI();
						break;
				}
				break;
			case auxiliaryType:
				// A generic auxiliary needs a name, so the dialog performs the assignment and the
				// advance itself when OK is pressed. Any other type is applied and advanced here.
				if (availableAuxiliaryTypes.get(index) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
					askNameForOutput(currentAuxiliaryIndex);
				}
				else {
					setProgramType(currentAuxiliaryIndex, availableAuxiliaryTypes.get(index));
					currentAuxiliaryIndex++;
					if (currentAuxiliaryIndex < 4) {
						if (device.isLRPoolExtender()) {
							currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
						} else {
							currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
						}
					} else {
						// After the fourth output, the wizard goes to phaseDetection if any chosen
						// type depends on filtering. Otherwise it asks for the sensor when the
						// device reports inputs, or else goes to isCloseToModule.
						if (hasFilteringDependantAuxiliaries) {
							currentStep = new SetupStep(SetupStep.Type.phaseDetection, getString(R.string.rememberToConnectThePowerSupplyOfYourFiltrationToTheInputX, "DETECT"), 0);
						} else {
							if (device.manufacturerData.getNbIn() > 0) {
								if (device.isLRPoolExtender()) {
									currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Switch"), 0);
								} else {
									currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Phase"), 0);
								}
							}
							else {
								if (device.isLRPoolExtender()) {
									currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.lrext_lora_test);
								} else {
									currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
								}
							}
						}
					}
					updateUI();
				}
				break;
			case sensorType:
				// On an extender, input 0 takes the chosen sensor and input 1 is fixed to phase
				// detection, which setDefaultProgram relies on. Otherwise input 0 is cleared and
				// input 1 takes the choice.
				if(device.isLRPoolExtender()) {
					setInputType(0, availableSensorTypes.get(index));
					setInputType(1, new Pair<>(Input.SensorType.genericTor_NO, InputMetaData.EquipmentType.phaseDetection));
				}
				else {
					setInputType(0, new Pair<>(Input.SensorType.undefined, InputMetaData.EquipmentType.undefined));
					setInputType(1, availableSensorTypes.get(index));
				}

				if (device.isLRPoolExtender()) {
					currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrext);
				}
				else {
					currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
				}
				updateUI();
				break;
		}
	}

	/**
	 * Maps 0, 1 and 2 to the first three pictures; any other value, including 4, gets the fourth.
	 */
	private int getDrawableForCurrentAuxiliaryIndex() {
		if (currentAuxiliaryIndex == 0) {
			return R.drawable.r1_lrol;
		}
		else if (currentAuxiliaryIndex == 1) {
			return R.drawable.r2_lrol;
		}
		else if (currentAuxiliaryIndex == 2) {
			return R.drawable.r3_lrol;
		}

		return R.drawable.r4_lrol;
	}

	private void askNameForOutput(final int outputIndex) {
		LayoutInflater li = getLayoutInflater();
		// A throwaway parent lets inflate resolve the layout parameters without attaching the view
		// to anything.
		ViewGroup parent = new LinearLayout(mThisActivity);
		View v = li.inflate(R.layout.simple_edittext_layout, parent, false);

		final EditText nomEditText = (EditText) v.findViewById(R.id.editText);
		nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		nomEditText.setFocusable(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.name);
		builder.setMessage(R.string.enterThisAuxiliaryName);
		nomEditText.setText("");
		nomEditText.setSelection(nomEditText.length());
		builder.setView(v);
		mMaxLenghtInputFilter = 31;
		nomEditText.setFilters(new InputFilter[]{mNameInputFilter});
		// Cancel only hides the keyboard. currentStep and currentAuxiliaryIndex are unchanged, so
		// the same output question stays on screen.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The name is stored as typed, with no check; the field starts empty, so pressing
				// OK at once stores an empty name.
				String newName = nomEditText.getText().toString();

				setProgramType(outputIndex, PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
				localDeviceCacheCopy.lightingData.mLines[outputIndex].setName(newName);

				// Set program for current index and go to the next one
				currentAuxiliaryIndex++;
				// The same advance as in handleAnswerClick, except that the final isCloseToModule
				// step here carries no image on extenders.
				if (currentAuxiliaryIndex < 4) {
					if (device.isLRPoolExtender()) {
						currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
					} else {
						currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
					}
				} else {
					if (hasFilteringDependantAuxiliaries) {
						currentStep = new SetupStep(SetupStep.Type.phaseDetection, getString(R.string.rememberToConnectThePowerSupplyOfYourFiltrationToTheInputX, "DETECT"), 0);
					} else {
						if (device.manufacturerData.getNbIn() > 0) {
							if (device.isLRPoolExtender()) {
								currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Switch"), 0);
							} else {
								currentStep = new SetupStep(SetupStep.Type.sensorType, getString(R.string.whatTypeOfSensorDidYouConnectToTheInputX, "Phase"), 0);
							}
						}
						else {
							currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
						}
					}
				}
				updateUI();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
			}
		});

		// getButton is called only after show, because the dialog's buttons do not exist before
		// then.
		AlertDialog dialog = builder.show();

		if (dialog.getWindow() != null) {
			// Keeps the soft keyboard open so the name can be typed at once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		// On recupere les boutons
		Button btnClear = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		Button btnApply = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		btnClear.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
		btnApply.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
	}

	/**
	 * The filtering flag is sticky: later answers of other types do not clear it. The type is
	 * written before setDefaultProgram, which reads it back from the same line.
	 */
	private void setProgramType(int index, PoolProgramming.PoolProgram.PoolProgramType programType) {
		// Check for filtration dependant auxiliaries
		if (programType.isFilteringDependant()) {
			hasFilteringDependantAuxiliaries = true;
		}

		// Write the programType into settings
		localDeviceCacheCopy.lightingData.mLines[index].setPoolAuxiliaryType(programType);
		setDefaultProgram(index);
	}

	private void setInputType(int index, Pair<Input.SensorType, InputMetaData.EquipmentType> sensorType) {
		// Type, interval and equipment type are written first; undefined then also calls resetAll
		// on that input.
		localDeviceCacheCopy.inputsData.mInputs[index].setType(sensorType.first);
		localDeviceCacheCopy.inputsData.mInputs[index].setInterval(0);
		localDeviceCacheCopy.inputsData.mInputs[index].metadata.equipmentType = sensorType.second;

		if (sensorType.first == Input.SensorType.undefined) {
			localDeviceCacheCopy.inputsData.mInputs[index].resetAll();
		}
	}

	/**
	 * The switch has only a default branch, so every type takes the same path. Only on an
	 * extender, and only for filtering dependant types, is something written.
	 */
	private void setDefaultProgram(int index) {
		RelayLine relayLine = localDeviceCacheCopy.lightingData.mLines[index];

		switch (relayLine.poolAuxiliaryType) {
			default:
				if (localDeviceCacheCopy.isLRPoolExtender()) {
					if (relayLine.poolAuxiliaryType.isFilteringDependant()) {
						// Ties this output to input 1, which the sensor step fixes to phase
						// detection on extenders. A raw value of 0 inhibits the output and a value
						// of 1 releases it, with alerts off.
						localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(index).outputLowRawValueAction = InputOutputSettings.AlertActionType.inhibitTheOutputWithoutAlert;
						localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(index).outputHighRawValueAction = InputOutputSettings.AlertActionType.desinhibitTheOutputWithoutAlert;
						localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(index).outputLowRawValue = 0;
						localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(index).outputHighRawValue = 1;
						localDeviceCacheCopy.inputsData.mInputs[1].getInputOutputsSettings(index).alert = false;
					}
				}
				break;
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event) {
		// Events arriving while the activity is paused, or concerning another product, are
		// dropped, so anything that arrives in between is not replayed later.
		if (this.isResumed && event.product != null && event.product.equals(device)) {
			switch (event.type) {
				case 4:
					switch (currentStep.type) {
						case keepDeviceCloseToTheLightingController:
							showBusy(false);
							// When an update is available, the popup's runnable performs the same
							// move to the first output question. Here currentAuxiliaryIndex is
							// normally 0, so the label reads "AUX 1" or "R 1".
							if (isUpdateAvailable(device)) {
								showControllerUpdateRequiredPopup(device, new Runnable() {
									@Override
									public void run() {
										if (device.isLRPoolExtender()) {
											currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
										} else {
											currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
										}
										updateUI();
									}
								});
							} else {
								if (device.isLRPoolExtender()) {
									currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
								} else {
									currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
								}
								updateUI();
							}
							break;
						case isTestLora:
							// Plays a success or failure sound, stores the outcome and redraws;
							// updateUI then shows Next or Retry.
							if (event.body.getBoolean("paired")) {
								SoundPlayer.getInstance().playSound(true);
								testResult = "success";
								showBusy(false);
								updateUI();
							} else {
								SoundPlayer.getInstance().playSound(false);
								testResult = "timeout";
								showBusy(false);
								updateUI();
							}
							break;
						default:
							break;
					}
					break;
				// On the test step this counts as a timeout, so Retry appears. On other steps it
				// only clears the busy state and redraws.
				case 1:
					SoundPlayer.getInstance().playSound(false);
					showBusy(false);
					if (currentStep.type == SetupStep.Type.isTestLora) {
						testResult = "timeout";
					}
					updateUI();
					break;
				case 3:
					onProductIdentification(device);
					break;
			}
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event) {
		// The parent class handles the event first; this method adds only the connect button's
		// enabled state.
		super.onBluetoothEvent(event);

		if (this.isResumed && event.product != null && event.product.equals(device)) {
			switch (event.type) {
				case 1:
					if (currentStep.type == SetupStep.Type.keepDeviceCloseToTheLightingController) {
						enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
					}
					break;
			}
		}
	}

	/**
	 * Static, so it works with any context and view. Both animations are loaded from resources on
	 * every call.
	 */
	public static void animatedChange(Context context, final View v, final Runnable runnable) {

		final Animation anim_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		final Animation anim_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);

		anim_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The content changes at the end of the fade-out, while the view is invisible, and
				// only then does the fade-in start.
				runnable.run();
				anim_in.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				v.startAnimation(anim_in);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		v.startAnimation(anim_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results leave the wizard where it was.
		if (resultCode != RESULT_OK)
			return;

		// A successful result for request REQUEST_BLE_DFU on the connect step moves to the first auxiliary
		// question, the same transition as product event type 4.
		if (requestCode == REQUEST_BLE_DFU) {
			switch (currentStep.type) {
				case keepDeviceCloseToTheLightingController:
					if (device.isLRPoolExtender()) {
						currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "AUX " + (currentAuxiliaryIndex + 1)), 0);
					} else {
						currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "R " + (currentAuxiliaryIndex + 1)), 0);
					}
					updateUI();
					break;
			}
		}
	}

	@Override
	public String getInstallationGuideURL() {
		return installationGuideURL;
	}

	@Override
	public void setInstallationGuideURL(String url) {
		installationGuideURL = url;
	}

	/**
	 * Holds one section, keyed "1" with index 0, whose rows are rebuilt for each step.
	 */
	private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
		StepByStepLightingControllerSetupActivity activity;

		public StepByStepRecyclerViewAdapter(StepByStepLightingControllerSetupActivity activity) {
			super();
			this.activity = activity;
			addSection(String.valueOf(1), new AnswersSection(activity, 0));
		}

		public void update() {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Holds a step's kind, title and drawable id, where 0 means no image.
	 */
	static class SetupStep {
		public enum Type {
			isEquipmentConnected,
			powerOffAndConnectTheEquipment,
			keepDeviceCloseToTheLightingController,
			auxiliaryType,
			sensorType,
			isCloseToModule,
			isTestLora,
			phaseDetection
		}

		public String title;
		public int image;
		public Type type;

		SetupStep(Type type, String title, int image) {
			this.title = title;
			this.image = image;
			this.type = type;
		}
	}

	/**
	 * Its row count and labels come entirely from the activity's currentStep and the two lists of
	 * choices.
	 */
	static class AnswersSection extends Section {
		int index;
		StepByStepLightingControllerSetupActivity activity;

		public AnswersSection(StepByStepLightingControllerSetupActivity activity, int index) {
			super(R.layout.step_by_step_button_listitem);
			this.activity = activity;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {
			// Two rows for Yes/No, one per choice for the type questions, and none for any other
			// step, which leaves the list empty.
			switch (activity.currentStep.type) {
				case isEquipmentConnected:
					return 2;
				case auxiliaryType:
					return activity.availableAuxiliaryTypes.size();
				case sensorType:
					return activity.availableSensorTypes.size();
				default:
					return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new AnswersViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			AnswersViewHolder itemHolder = (AnswersViewHolder) holder;
			switch (activity.currentStep.type) {
				case isEquipmentConnected:
					switch (position) {
						case 0:
							itemHolder.tvTitle.setText(activity.getString(R.string.yes));
							break;
						case 1:
							itemHolder.tvTitle.setText(activity.getString(R.string.no));
							break;
					}
					break;
				case auxiliaryType:
					// The undefined type is shown as None; every other type uses its default name.
					if (activity.availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
						itemHolder.tvTitle.setText(activity.getString(R.string.none));
					} else {
						itemHolder.tvTitle.setText(activity.availableAuxiliaryTypes.get(position).getDefaultName());
					}
					break;
				case sensorType:
					// The undefined sensor is shown as None; every other entry uses the label of
					// its equipment type.
					if (activity.availableSensorTypes.get(position).first == Input.SensorType.undefined) {
						itemHolder.tvTitle.setText(activity.getString(R.string.none));
					} else {
						itemHolder.tvTitle.setText(activity.getString(activity.availableSensorTypes.get(position).second.getLabel()));
					}
					break;
			}

			// Captured at bind time; every transition builds a new SetupStep, so the identity
			// check below reliably detects that the step has changed.
			final SetupStep boundStep = activity.currentStep;
			itemHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// position indexes the same lists that getContentItemsTotal counts for the
					// step the row was bound for. Taps on rows of an earlier step are ignored.
					if (activity.currentStep != boundStep) {
						return;
					}
					activity.handleAnswerClick(position);
				}
			});
		}

		@Override
		public int getItemViewTypeForPosition(int i) {
			// The section uses a single row layout, so every position reports view type 0.
			return 0;
		}

		class AnswersViewHolder extends RecyclerView.ViewHolder {
			private Button tvTitle;

			public AnswersViewHolder(View itemView) {
				super(itemView);
				// Each row is a Button found by id R.id.button, and its text is the answer label.
				tvTitle = (Button) itemView.findViewById(R.id.button);
			}
		}
	}
}
