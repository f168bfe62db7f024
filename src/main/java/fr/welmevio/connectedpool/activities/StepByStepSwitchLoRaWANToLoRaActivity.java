/*
 * Runs a fixed six-step wizard on one device: an introduction, an irreversible-operation
 * confirmation with Yes/No answers, a Bluetooth DFU launch, a proximity prompt, a pairing and
 * radio test, and a closing screen. The index `step` into `steps` selects the title, image, button
 * and answer rows, and updateUI re-renders all of them from it. Progress comes from the main
 * button, answer rows routed through handleAnswerClick, onActivityResult after the DFU activity,
 * and ProductEvent results on the main thread. testResult records the test outcome and decides
 * whether updateUI starts a pairing or offers a retry.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Object to show a list of steps on how to perform tasks
 */

public class StepByStepSwitchLoRaWANToLoRaActivity extends WFBLActivity {
	public static final int SWITCH_LORAWAN_TO_LORA_ACTIVITY = 111;

	/**
	 * Test outcome: "" means no test has run yet, so updateUI starts one; "timeout" enables the
	 * Retry button; "success" is set just before leaving the test step.
	 */
	private String testResult = "";

	private AutofitTextView titleTextView;
	private LottieAnimationView imageView;
	private Button button;
	private RecyclerView recyclerView;
	private WinteringRecyclerViewAdapter recyclerViewAdapter;
	private ArrayList<Step> steps;
	/**
	 * Index into steps, package-private so AnswersSection can read it. It stays within 0..5
	 * because only Next, CloseTo, Start/Yes, a successful DFU replacement and a successful test
	 * increment it, and the End step finishes instead.
	 */
	int step;

	/** Blue curves */
	private CurvesView curvesView;

	/** Activity lifecycle : called when activity is created */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lorawan_to_lora);

		titleTextView = findViewById(R.id.titleTextView);
		imageView = findViewById(R.id.imageView);
		imageView.setRepeatCount(LottieDrawable.INFINITE);
		button = findViewById(R.id.button);
		recyclerView = findViewById(R.id.recyclerView);

		// Returning before the step list exists is needed because updateUI reads steps; Android
		// skips onResume for an activity finished during onCreate.
		if (device == null) {
			finish();
			return;
		}

		// List order is the flow order. Every entry passes 0 for both the animation and the image,
		// so updateUI only clears the picture.
		steps = new ArrayList<>();
		steps.add(new StepByStepSwitchLoRaWANToLoRaActivity.Step(getString(R.string.switchLoRaWANToLoRaDescription), 0, 0,
				StepByStepSwitchLoRaWANToLoRaActivity.Step.Action.Next));
		steps.add(new StepByStepSwitchLoRaWANToLoRaActivity.Step(getString(R.string.thisOperationIsIrreversibleAreYouSureYouWantToStartTheOperation), 0, 0,
				StepByStepSwitchLoRaWANToLoRaActivity.Step.Action.Start));
		steps.add(new StepByStepSwitchLoRaWANToLoRaActivity.Step(getString(R.string.keepYourDeviceCloseToTheFloatingAnalyzer), 0, 0,
				StepByStepSwitchLoRaWANToLoRaActivity.Step.Action.Connect));
		steps.add(new StepByStepSwitchLoRaWANToLoRaActivity.Step(getString(R.string.keepPhoneCloseToModule), 0, 0,
				StepByStepSwitchLoRaWANToLoRaActivity.Step.Action.CloseTo));
		steps.add(new StepByStepSwitchLoRaWANToLoRaActivity.Step(getString(R.string.testInProgress), 0, 0,
				StepByStepSwitchLoRaWANToLoRaActivity.Step.Action.TestLora));
		steps.add(new StepByStepSwitchLoRaWANToLoRaActivity.Step(getString(R.string.congratulations), 0, 0,
				StepByStepSwitchLoRaWANToLoRaActivity.Step.Action.End));

		step = 0;

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start has no case here because its button is hidden and the Yes/No rows drive
				// it.
				switch (steps.get(step).action) {
					case Next:
					case CloseTo: {
						step++;
						updateUI();
						break;
					}
					case Connect: {
						// Connect does not advance by itself; the step moves on only when
						// onActivityResult sees a successful DFU result.
						launchBleDfuActivity(device, BLDFU.donneInputUri(App.getInstance().getPackageName(), device.getLoRaType()));
						break;
					}
					case TestLora: {
						// A retry resends the pairing; testResult stays "timeout" until the next
						// ProductEvent overwrites it.
						if (testResult.equals("success")) {
                            step++;
                            updateUI();
                        } else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                        }
						break;
					}
					case End: {
						// At this point device may already be the replacement module looked up in
						// onActivityResult, so the returned serial number carries the new type
						// prefix.
						Intent returnIntent = new Intent();
						returnIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
						setResult(Activity.RESULT_OK, returnIntent);
						finish();

						break;
					}
				}
			}
		});

		// Adapter and its section read steps and step directly from this activity, so the list
		// must exist before the adapter is created.
		recyclerViewAdapter = new StepByStepSwitchLoRaWANToLoRaActivity.WinteringRecyclerViewAdapter(((StepByStepSwitchLoRaWANToLoRaActivity) mThisActivity));
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

		mWarningTold = false;

		// Toolbar
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		/* blue curves */
		curvesView = findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		/* text in the zone before curves */
		mEnteteTextView = findViewById(R.id.enteteTextView);

		/* navigation click goes back one level */
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		/* Initializing view elements */
		initGUID();
	}

	/**
	 * Sets the header text above the curves to the pairing label; onCreate calls it last, after
	 * the view has been found once already.
	 */
	@Override
	protected void initGUID() {
		/* text in the zone before curves */
		mEnteteTextView = findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(this.getString(R.string.pairing));
	}

	/**
	 * Activity lifecycle
	 */
	@Override
	public void onResume() {
		// Re-rendering on every resume also refreshes the screen after returning from the DFU
		// activity.
		super.onResume();

		updateUI();
	}

	/**
	 * Updates the title, picture and answer list through fade-out/fade-in, so their content
	 * changes only when each fade-out ends. Button label, enabled state and visibility change at
	 * once, and entering the test step with an empty testResult sends the pairing.
	 */
	@Override
	protected void updateUI() {
		super.updateUI();

		animatedChange(mThisActivity, titleTextView, new Runnable() {
			@Override
			public void run() {
				titleTextView.setText(steps.get(step).title);
			}
		});

		animatedChange(mThisActivity, imageView, new Runnable() {
			@Override
			public void run() {
				// Clears the previous step's picture so a step with neither animation nor image
				// shows nothing.
				imageView.cancelAnimation();
				imageView.setImageDrawable(null);

				if (steps.get(step).lottieAnimationId != 0) {
					// Loading a Lottie zip from a raw resource is asynchronous; the composition is
					// set and played only when the listener receives it.
					LottieCompositionFactory.fromZipStream(new ZipInputStream(getResources().openRawResource(steps.get(step).lottieAnimationId)), null).addListener(new LottieListener<LottieComposition>() {
						@Override
						public void onResult(LottieComposition lottieComposition) {
							imageView.setComposition(lottieComposition);
							imageView.playAnimation();
						}
					});
				} else if (steps.get(step).image != 0) {
					imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), steps.get(step).image, imageView.getWidth(), imageView.getHeight()));
				}
			}
		});

		animatedChange(mThisActivity, recyclerView, new Runnable() {
			@Override
			public void run() {
				recyclerViewAdapter.update();
			}
		});

		// Start falls through to the default, which hides the button. TestLora shows it only
		// after a timeout.
		switch (this.steps.get(step).action) {
			case Next:
			case CloseTo: {
				button.setText(getString(R.string.next));
				enableView(button, true);
				button.setVisibility(View.VISIBLE);
				break;
			}
			case Connect: {
				button.setText(getString(R.string.connect));
				// Connect is clickable only when the device is reached over Bluetooth and a
				// BluetoothDevice object is available.
				enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
				button.setVisibility(View.VISIBLE);
				break;
			}
			case End: {
				button.setText(getString(R.string.done));
				enableView(button, true);
				button.setVisibility(View.VISIBLE);
				break;
			}
			case TestLora: {
				// A running test (testResult "") hides the button; a timeout shows Retry.
				boolean canRetry = testResult.equals("timeout");
				button.setText(getString(R.string.retry));
				enableView(button, canRetry);
				button.setVisibility(canRetry ? View.VISIBLE : View.GONE);
				break;
			}
			default: {
				enableView(button, false);
				button.setVisibility(View.GONE);
				break;
			}
		}

		/* should we start the test step ? */
		if (steps.get(step).action.equals(StepByStepSwitchLoRaWANToLoRaActivity.Step.Action.TestLora)
				&& testResult.equals("")) {
			showBusy(true);
            pairingAndLoraTest();
		}
	}

	/**
	 * Fades view out, runs runnable when the fade-out ends, then fades the same view back in.
	 * Callers therefore see their change applied after the fade-out duration, not immediately.
	 */
	public static void animatedChange(final Context context, final View view, final Runnable runnable) {
		Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		final Animation fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);

		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runnable.run();

				fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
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
				view.startAnimation(fadeInAnim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		view.startAnimation(fadeOutAnim);
	}

	/**
	 * Handles the Yes/No rows of the Start step: index 0 advances, index 1 closes without calling
	 * setResult, so the caller receives RESULT_CANCELED. Any other step ignores the click.
	 */
	public void handleAnswerClick(int index) {
		switch (this.steps.get(step).action) {
			case Start: {
				switch (index) {
					case 0: {
						step++;
						updateUI();
						break;
					}
					case 1: {
						finish();
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles events only while resumed and only for this device. Type 1 stops the busy indicator,
	 * plays the failure sound and, at the test step, records "timeout". Type 4 at the test step
	 * reads the body's "paired" flag to pass or fail the test.
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(final ProductEvent evt) {
		/* handle timeouts and test results for this device */
		if (isResumed && evt.product != null && evt.product.equals(device)) {
			switch (evt.type) {
				case 1: {
					SoundPlayer.getInstance().playSound(false);
                    showBusy(false);

					if (steps.get(step).action.equals(StepByStepSwitchLoRaWANToLoRaActivity.Step.Action.TestLora)) {
                        testResult = "timeout";
					}
					updateUI();
					break;
				}
                case 4: {
                    switch (this.steps.get(step).action) {
                        case TestLora: {
                            if (evt.body.getBoolean("paired")) {
                                SoundPlayer.getInstance().playSound(true);
                                testResult = "success";
                                // Stamps the device's last radio communication with the current
                                // time once pairing succeeds.
                                device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                                showBusy(false);
                                step++;
                                updateUI();
                            } else {
                                SoundPlayer.getInstance().playSound(false);
                                testResult = "timeout";
                                showBusy(false);
                                updateUI();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
			}
		}
	}

	/**
	 * Sends an association command naming the relay (garden-based app) or the gateway (pool-based
	 * app) by serial number. If neither is available the list stays empty and the command is still
	 * sent; the outcome arrives later through onProductEvent.
	 */
	private void pairingAndLoraTest() {
		/* pairing */
		final CommandeAssociation association = new CommandeAssociation();
		association.mbAssociation = true;
		if (App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) {
			association.mTblAssocieDissocie.add(connectedGarden.getRelayProduct().manufacturerData.getSN());
		}
		else if (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null) {
			association.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
		}

		device.association(association);
	}

	/**
	 * After a successful DFU, builds a copy of the device with the new LoRa type and a serial
	 * number whose first two characters become that type in hex. It then asks the server to
	 * replace the old module with this copy.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code REQUEST_BLE_DFU is handled here; every other result is left to the superclass.
		if (requestCode == REQUEST_BLE_DFU){
			if (resultCode == Activity.RESULT_OK){
                showBusy(true);
                final int loRaType = device.getLoRaType();
                final Product product = device.clone();
                product.manufacturerData.setType(loRaType);
                // Example: loRaType 10 formats as "0A", so serial "05ABCDEF" becomes "0AABCDEF".
                // The serial must have at least two characters for substring(2).
                product.manufacturerData.setSN(String.format("%02X", loRaType) + device.manufacturerData.getSN().substring(2));
                // Copied again so the default name is computed from the copy that already carries
                // the new type and serial number.
                final Product finalDeviceCopy = product.clone();
                finalDeviceCopy.generalData.setName(finalDeviceCopy.getDefaultName());

                Networking.replaceModule(device, finalDeviceCopy, new Runnable() {
                    @Override
                    public void run() {
                        // Swapping device to the stored replacement makes later ProductEvent
                        // matching and the End result refer to the new module.
                        device = DataManager.getInstance().getDevice(finalDeviceCopy);

                        if (device.canBeAddedToPool() && connectedPool != null)
                            connectedPool.addDevice(device);

                        if (device.canBeAddedToGarden() && connectedGarden != null)
                            connectedGarden.getProductsSerialNumbers().add(device.manufacturerData.getSN());

                        showBusy(false);
                        step++;
                        updateUI();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        showBusy(false);
                        updateUI();
                    }
                });

            } else {
                // A cancelled or failed DFU leaves the step unchanged and only re-renders it.
                updateUI();
            }
		}
	}

	/**
	 * One wizard screen: title text, an optional raw zip Lottie resource, an optional drawable and
	 * the action that decides the button's behaviour. A value of 0 means none, and updateUI
	 * prefers the animation over the image.
	 */
	static class Step {
		public enum Action {
			Next,
			Start,
			Connect,
			End,
			CloseTo,
			TestLora
		};

		public String title;
		public int image;
		public int lottieAnimationId;
		public StepByStepSwitchLoRaWANToLoRaActivity.Step.Action action;

		/**
		 * Convenience form without an animation; it passes 0 as lottieAnimationId.
		 */
		Step(String title, int image, StepByStepSwitchLoRaWANToLoRaActivity.Step.Action action) {
			this(title, 0, image, action);
		}

		Step(String title, int lottieAnimationId, int image, StepByStepSwitchLoRaWANToLoRaActivity.Step.Action action) {
			this.title = title;
			this.image = image;
			this.action = action;
			this.lottieAnimationId = lottieAnimationId;
		}
	}

	/**
	 * Supplies the answer rows under the title: two (Yes, No) at the Start step and none at any
	 * other step. It reads the activity's current step on every call, so the row count follows
	 * step after notifyDataSetChanged.
	 */
	static class AnswersSection extends Section {
		StepByStepSwitchLoRaWANToLoRaActivity activity;
		int index;

		public AnswersSection(StepByStepSwitchLoRaWANToLoRaActivity activity, int index) {
			super(R.layout.step_by_step_button_listitem);

			this.activity = activity;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {
			switch (activity.steps.get(activity.step).action) {
				case Start: {
					return 2;
				}
				default: {
					return 0;
				}
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
            return 0;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View v, int viewType) {
			return new AnswersViewHolder(v);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			// Row position doubles as the answer index given to handleAnswerClick, so row 0 is Yes
			// and row 1 is No.
			StepByStepSwitchLoRaWANToLoRaActivity.AnswersSection.AnswersViewHolder vHolder = (StepByStepSwitchLoRaWANToLoRaActivity.AnswersSection.AnswersViewHolder) holder;
			switch (activity.steps.get(activity.step).action) {
				case Start: {
					switch (position) {
						case 0: {
							vHolder.tvTitle.setText(activity.getString(R.string.yes));
							break;
						}
						case 1: {
							vHolder.tvTitle.setText(activity.getString(R.string.no));
							break;
						}
					}
					break;
				}
			}

			vHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    activity.handleAnswerClick(position);
				}
			});
		}

		class AnswersViewHolder extends RecyclerView.ViewHolder {
			private Button tvTitle;

			public AnswersViewHolder(View holderView) {
				super(holderView);

				tvTitle = holderView.findViewById(R.id.button);
			}
		}
	}

	/**
	 * Holds the single answers section; update rebinds every row so the section re-reads the
	 * current step.
	 */
	private class WinteringRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
		StepByStepSwitchLoRaWANToLoRaActivity activity;

		public WinteringRecyclerViewAdapter(StepByStepSwitchLoRaWANToLoRaActivity activity) {
			this.activity = activity;

			addSection(String.valueOf(1), new StepByStepSwitchLoRaWANToLoRaActivity.AnswersSection(activity, 0));
		}

		public void update() {
			this.notifyDataSetChanged();
		}
	}
}
