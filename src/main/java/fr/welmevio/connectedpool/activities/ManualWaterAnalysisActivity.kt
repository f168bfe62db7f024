/*
 * Runs a sensor's manual water analysis over Bluetooth, then uploads the readings. A button click
 * prefeeds each of the device's nbIn inputs in turn. A countdown of `delay` minutes follows, then
 * each input is read and each is prefed again with false. The readings are then sent through
 * `Networking` and the pool status is refreshed. `onProductEvent` advances `inputIndex` on each
 * event and issues the next device call, so the handler, the counter, `delay` and `ongoingReading`
 * drive the sequence together. Failures, type 1 or 9 events and `onPause` reset the views and
 * re-enable the buttons.
 */
package fr.welmevio.connectedpool.activities

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.ble.BleManager
import fr.welmevio.connectedpool.com.events.BluetoothEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.SoundPlayer

import java.util.Locale
import java.util.zip.ZipInputStream

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException

/**
 * Screen that starts an analysis on the pool's sensor and follows its steps through product
 * events.
 */
class ManualWaterAnalysisActivity : WFBLActivity() {
	lateinit var toolbar: Toolbar
	private lateinit var button_quick_analysis: Button
	private lateinit var button_complete_analysis: Button
	private lateinit var progressBar: ProgressBar
	internal lateinit var indicatorTextView: TextView
	internal lateinit var timerTextView: TextView
	// Index de l'analyse en cours
	var inputIndex: Int = 0
	/**
	 * Countdown length in minutes, read by `startIndicatorAnimation`: 1 for the quick analysis, 3
	 * for the expert one.
	 */
	var delay: Long = 0
	lateinit var lottieAnimationImageView: LottieAnimationView
	/**
	 * Holds the running timer so that `onPause` and the reset paths can cancel it.
	 */
	private var countdown: CountDownTimer? = null
	/**
	 * True from a button click until a reset; while true, `onBluetoothEvent` leaves the button
	 * states alone.
	 */
	private var ongoingReading: Boolean = false

	/**
	 * Binds the views, hides the progress views until a countdown starts, and sets up the toolbar.
	 * Closes the screen when the pool has no sensor.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.manual_water_analysis_activity)
		this@ManualWaterAnalysisActivity.toolbar = this.findViewById(R.id.toolbar)
		this@ManualWaterAnalysisActivity.button_quick_analysis = this.findViewById(R.id.button_quick_reading)
		this@ManualWaterAnalysisActivity.button_complete_analysis = this.findViewById(R.id.button_expert_analysis)

		this@ManualWaterAnalysisActivity.progressBar = findViewById(R.id.activity_indicator)
		this@ManualWaterAnalysisActivity.indicatorTextView = this.findViewById(R.id.indicator_textView)
		this@ManualWaterAnalysisActivity.timerTextView = this.findViewById(R.id.timer_textView)
		progressBar.visibility = View.INVISIBLE
		indicatorTextView.visibility = View.INVISIBLE
		timerTextView.visibility = View.INVISIBLE

		this@ManualWaterAnalysisActivity.button_quick_analysis.text = App.getInstance().getString(R.string.quickAnalysis)
		this@ManualWaterAnalysisActivity.button_complete_analysis.text = App.getInstance().getString(R.string.completeAnalysis)

		this@ManualWaterAnalysisActivity.button_quick_analysis.setOnClickListener { view -> this@ManualWaterAnalysisActivity.buttonQuickReadingAction() }
		this@ManualWaterAnalysisActivity.button_complete_analysis.setOnClickListener { view -> this@ManualWaterAnalysisActivity.buttonExpertAnalysisAction() }

		this@ManualWaterAnalysisActivity.setSupportActionBar(this@ManualWaterAnalysisActivity.toolbar)
		val ab = this@ManualWaterAnalysisActivity.getSupportActionBar()
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true)
			ab.setDisplayShowHomeEnabled(true)
		}
		// Handle Navigation Bar Click
		this@ManualWaterAnalysisActivity.toolbar.setNavigationOnClickListener { view -> onBackPressed() }
		this.mEnteteTextView = this.findViewById(R.id.enteteTextView)
		this.mEnteteTextView.setText(this.getString(R.string.analysis))

		// `device` belongs to the base activity, and every later step relies on it, hence the
		// non-null assertions used from here on.
		this@ManualWaterAnalysisActivity.device = this.connectedPool!!.getPoolSensor()

		if (this@ManualWaterAnalysisActivity.device == null) {
			finish()
			return
		}
		// Done after the null check so the animation is only loaded for a screen that stays open.
		this@ManualWaterAnalysisActivity.initLottie()
		// Both buttons need the sensor to talk over Bluetooth and to have a Bluetooth device; the
		// same test recurs in `onBluetoothEvent` and `onPause`.
		this@ManualWaterAnalysisActivity.button_quick_analysis!!.isEnabled =
			this@ManualWaterAnalysisActivity.device!!.communicationData.isByBluetooth() && this@ManualWaterAnalysisActivity.device!!.communicationData.bluetoothDevice != null
		this@ManualWaterAnalysisActivity.button_complete_analysis!!.isEnabled =
			this@ManualWaterAnalysisActivity.device!!.communicationData.isByBluetooth() && this@ManualWaterAnalysisActivity.device!!.communicationData.bluetoothDevice != null
	}

	/**
	 * Reloads the Lottie composition behind a fade; used at start and after every reset, so the
	 * animation restarts from a fresh composition.
	 */
	private fun initLottie() {
		this@ManualWaterAnalysisActivity.lottieAnimationImageView = this@ManualWaterAnalysisActivity.findViewById(R.id.imageView)
		this@ManualWaterAnalysisActivity.lottieAnimationImageView.visibility = View.VISIBLE
		// Infinite repeat keeps the animation looping for the whole reading until
		// `cancelAnimation` is called.
		this@ManualWaterAnalysisActivity.lottieAnimationImageView.repeatCount = LottieDrawable.INFINITE
		this@ManualWaterAnalysisActivity.animatedChange(
			this@ManualWaterAnalysisActivity,
			this@ManualWaterAnalysisActivity.lottieAnimationImageView
		) {
			// Runs while the view is faded out: stops the old animation and clears its drawable
			// before the new composition is set.
			this@ManualWaterAnalysisActivity.lottieAnimationImageView.cancelAnimation()
			this@ManualWaterAnalysisActivity.lottieAnimationImageView.setImageDrawable(null)
			// Dark theme uses its own animation
			val stream = ZipInputStream(this@ManualWaterAnalysisActivity.resources.openRawResource(
				if ((this@ManualWaterAnalysisActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
					R.raw.lottie_water_analysis_dark
				else R.raw.lottie_water_analysis))
			// Loading is asynchronous; the composition is only assigned in the listener, so
			// `playAnimation` before that point has nothing to show.
			LottieCompositionFactory.fromZipStream(
				stream,
				null
			).addListener { result ->
				this@ManualWaterAnalysisActivity.lottieAnimationImageView.composition = result
			}
		}
	}
	/**
	 * Quick Analysis
	 */
	private fun buttonQuickReadingAction() {
		// Quick and expert analysis differ only in `delay`; both start the prefeed chain at input
		// 0 with true.
		this@ManualWaterAnalysisActivity.ongoingReading = true
		lottieAnimationImageView.playAnimation()

		// One minute of countdown once every input has been prefed.
		this@ManualWaterAnalysisActivity.delay = 1
		this@ManualWaterAnalysisActivity.inputIndex = 0
		// The true flag comes back in the event body under `sensorPreFeedStarted`, which selects
		// the branch in `onProductEvent`.
		this@ManualWaterAnalysisActivity.device!!.sensorPreFeed(0, true)
		// Both buttons stay disabled until a reset re-enables them, so a second analysis cannot
		// start over a running one.
		this@ManualWaterAnalysisActivity.button_quick_analysis!!.setEnabled(false)
		this@ManualWaterAnalysisActivity.button_complete_analysis!!.setEnabled(false)
	}

	/**
	 * Expert Analysis
	 */
	private fun buttonExpertAnalysisAction() {
		this@ManualWaterAnalysisActivity.ongoingReading = true
		lottieAnimationImageView.playAnimation()

		// Three minutes of countdown for the expert analysis, so the timer starts at 180000 ms.
		this@ManualWaterAnalysisActivity.delay = 3
		this@ManualWaterAnalysisActivity.inputIndex = 0
		this@ManualWaterAnalysisActivity.device!!.sensorPreFeed(0, true)
		this@ManualWaterAnalysisActivity.button_quick_analysis!!.setEnabled(false)
		this@ManualWaterAnalysisActivity.button_complete_analysis!!.setEnabled(false)
	}

	/**
	 * Shows the progress views and counts down `delayMinutes`, updating the labels every second;
	 * at the end it starts reading inputs from index 0.
	 */
	fun startIndicatorAnimation(delayMinutes: Long) {
		// Converts minutes to milliseconds, for example 3 becomes 180000.
		val delayMillis = delayMinutes * 60000
		this@ManualWaterAnalysisActivity.progressBar.visibility = View.VISIBLE
		this@ManualWaterAnalysisActivity.indicatorTextView.visibility = View.VISIBLE
		this@ManualWaterAnalysisActivity.timerTextView.visibility = View.VISIBLE
		this@ManualWaterAnalysisActivity.progressBar.animate()
		this@ManualWaterAnalysisActivity.countdown = object : CountDownTimer(delayMillis, 1000) {
			override fun onTick(millisUntilFinished: Long) {
				// Holds whole seconds despite the name, for example 125999 ms gives 125.
				val msLeft = (millisUntilFinished / 1000)
				val text = this@ManualWaterAnalysisActivity.getString(R.string.analysisInProgress) + "...\n"
				// Splits the seconds into minutes and seconds: 125 becomes "02 : 05".
				val timeText = String.format(Locale.FRANCE, "%02d : %02d", msLeft / 60, msLeft % 60)
				val timeSs = SpannableString(timeText)
				timeSs.setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, timeSs.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

				this@ManualWaterAnalysisActivity.indicatorTextView.text = text
				this@ManualWaterAnalysisActivity.timerTextView.text = timeSs
			}

			// Resets the counter because the reading phase walks the inputs from 0 again; each
			// answer arrives as a type 4 event without the prefeed key.
			override fun onFinish() {
				this@ManualWaterAnalysisActivity.inputIndex = 0
				this@ManualWaterAnalysisActivity.device!!.readSensorValue(this@ManualWaterAnalysisActivity.inputIndex)
			}
		}.start()
	}

	/**
	 * Fades `v` out, runs `runnable` while it is hidden, then fades it back in; the swap waits for
	 * the fade-out to end.
	 */
	fun animatedChange(c: Context?, v: View, runnable: () -> Unit) {
		val anim_out: Animation = AnimationUtils.loadAnimation(c, R.anim.fade_out)
		val anim_in: Animation = AnimationUtils.loadAnimation(c, R.anim.fade_in)
		// Swap the content once faded out, then fade back in
		anim_out.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationStart(animation: Animation) {}

			override fun onAnimationRepeat(animation: Animation) {}

			override fun onAnimationEnd(animation: Animation) {
				runnable()
				v.startAnimation(anim_in)
			}
		})
		// Only the fade-out is started here; the fade-in is started from its end callback.
		v.startAnimation(anim_out)
	}

	/**
	 * Delivered on the main thread, so the views can be touched directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	override fun onBluetoothEvent(event: BluetoothEvent) {
		super.onBluetoothEvent(event)
		// Events are handled only while `isResumed` is true and only for this screen's sensor.
		if (this@ManualWaterAnalysisActivity.isResumed && event.product != null) {
			if (event.product == this@ManualWaterAnalysisActivity.device) {
				when (event.type) {
					// On type 1, the button states are recomputed from the Bluetooth test unless a
					// reading is running.
					1 -> {
						if (!this@ManualWaterAnalysisActivity.ongoingReading) {
							this@ManualWaterAnalysisActivity.button_quick_analysis!!.isEnabled =
								this@ManualWaterAnalysisActivity.device!!.communicationData.isByBluetooth() && this@ManualWaterAnalysisActivity.device!!.communicationData.bluetoothDevice != null
							this@ManualWaterAnalysisActivity.button_complete_analysis!!.isEnabled =
								this@ManualWaterAnalysisActivity.device!!.communicationData.isByBluetooth() && this@ManualWaterAnalysisActivity.device!!.communicationData.bluetoothDevice != null
						}
					}
				}
			}
		}
	}

	/**
	 * Leaving the screen stops the reading's timer and animation, hides the progress views,
	 * restores the button states and reloads the animation.
	 */
	override fun onPause() {
		super.onPause()
		// Cleared first so that Bluetooth events arriving after the return can set the buttons
		// again.
		this@ManualWaterAnalysisActivity.ongoingReading = false
			this@ManualWaterAnalysisActivity.lottieAnimationImageView.cancelAnimation()
			this@ManualWaterAnalysisActivity.progressBar.clearAnimation()
			this@ManualWaterAnalysisActivity.countdown?.cancel()
			this@ManualWaterAnalysisActivity.indicatorTextView.visibility = View.INVISIBLE
			this@ManualWaterAnalysisActivity.timerTextView.visibility = View.INVISIBLE
			this@ManualWaterAnalysisActivity.progressBar.visibility = View.INVISIBLE
			this@ManualWaterAnalysisActivity.button_quick_analysis!!.isEnabled = this@ManualWaterAnalysisActivity.device!!.communicationData.isByBluetooth() && this@ManualWaterAnalysisActivity.device!!.communicationData.bluetoothDevice != null
			this@ManualWaterAnalysisActivity.button_complete_analysis!!.isEnabled = this@ManualWaterAnalysisActivity.device!!.communicationData.isByBluetooth() && this@ManualWaterAnalysisActivity.device!!.communicationData.bluetoothDevice != null
			// Reloads the animation so the screen starts again from its idle state.
			this@ManualWaterAnalysisActivity.initLottie()
	}

	// --------------------------------------------------
	// Receivers
	// --------------------------------------------------
	// Pool Events (Bluetooth / Network)
	@Subscribe(threadMode = ThreadMode.MAIN)
	override fun onProductEvent(event: ProductEvent) {
		// Same filter as `onBluetoothEvent`: events are acted on only while `isResumed` is true
		// and only for this screen's device.
		if (this@ManualWaterAnalysisActivity.isResumed && event.product != null) {
			if (event.product == this@ManualWaterAnalysisActivity.device) {
				when (event.type) {
					// Types 1 and 9 abort the analysis: play a sound, end the Bluetooth
					// connection, stop the timer and animation, hide the progress views, enable
					// both buttons and reload the animation.
					1, 9 -> {

						this@ManualWaterAnalysisActivity.ongoingReading = false
						SoundPlayer.getInstance().playSound(false)
						BleManager.getInstance().endConnection()
						this@ManualWaterAnalysisActivity.lottieAnimationImageView.cancelAnimation()
						this@ManualWaterAnalysisActivity.progressBar.clearAnimation()
						this@ManualWaterAnalysisActivity.countdown?.cancel()
						this@ManualWaterAnalysisActivity.indicatorTextView.visibility = View.INVISIBLE
						this@ManualWaterAnalysisActivity.timerTextView.visibility = View.INVISIBLE
						this@ManualWaterAnalysisActivity.progressBar.visibility = View.INVISIBLE
						this@ManualWaterAnalysisActivity.button_quick_analysis!!.isEnabled = true
						this@ManualWaterAnalysisActivity.button_complete_analysis!!.isEnabled = true
						this@ManualWaterAnalysisActivity.initLottie()
					}

					// Type 4 drives the sequence. With the key true it is prefeed phase one, with
					// the key false it is prefeed phase two, and without the key it is a reading
					// answer.
					4 -> {
						if (event.body != null && event.body!!.containsKey("sensorPreFeedStarted")) {
							if (event.body?.getBoolean("sensorPreFeedStarted", false) == true) {
								// With nbIn = 3, calls go to inputs 0, 1 and 2; when the counter
								// reaches 3 the countdown starts instead.
								this@ManualWaterAnalysisActivity.inputIndex += 1
								if (this@ManualWaterAnalysisActivity.inputIndex < this@ManualWaterAnalysisActivity.device!!.manufacturerData.nbIn) {
									this@ManualWaterAnalysisActivity.device!!.sensorPreFeed(this@ManualWaterAnalysisActivity.inputIndex, true)
									return
								}
								// Starts the countdown only after every input has acknowledged its
								// prefeed; `ongoingReading` stays true meanwhile.
								this@ManualWaterAnalysisActivity.startIndicatorAnimation(this@ManualWaterAnalysisActivity.delay)
							}
							else if (event.body?.getBoolean("sensorPreFeedStarted", false) == false) {
								// Second prefeed pass with false, again one input per event until
								// `inputIndex` reaches nbIn.
								this@ManualWaterAnalysisActivity.inputIndex += 1
								if (this@ManualWaterAnalysisActivity.inputIndex < this@ManualWaterAnalysisActivity.device!!.manufacturerData.nbIn) {
									this@ManualWaterAnalysisActivity.device!!.sensorPreFeed(this@ManualWaterAnalysisActivity.inputIndex, false)
									return
								}
								// All inputs are done, so the Bluetooth link is ended before the
								// upload.
								BleManager.getInstance().endConnection()
								this@ManualWaterAnalysisActivity.showBusy(false)

								// Collects the first nbIn entries of `mInputs` in index order;
								// this is the data sent to the server.
								val inputs = (0 until this@ManualWaterAnalysisActivity.device!!.manufacturerData.nbIn).mapTo(ArrayList()) { index ->
									this@ManualWaterAnalysisActivity.device!!.inputsData.mInputs[index]
								}
								// A JSONException thrown while the request is built lands in the
								// catch below, which shows the same error popup as a network
								// failure.
								try {
									// Busy indicator shown during the upload; each failure path
									// hides it again.
									this@ManualWaterAnalysisActivity.showBusy(true)
									this@ManualWaterAnalysisActivity.lottieAnimationImageView.cancelAnimation()
									this@ManualWaterAnalysisActivity.progressBar.clearAnimation()
									this@ManualWaterAnalysisActivity.countdown?.cancel()
									this@ManualWaterAnalysisActivity.indicatorTextView.visibility = View.INVISIBLE
									this@ManualWaterAnalysisActivity.timerTextView.visibility = View.INVISIBLE
									this@ManualWaterAnalysisActivity.progressBar.visibility = View.INVISIBLE
									// Two chained requests: the inputs are uploaded, then on
									// success the pool status is fetched, and only then is the
									// success popup shown.
									Networking.setInputsData(this@ManualWaterAnalysisActivity.device!!, inputs, {
										// On success
										Networking.getConnectedPoolStatus(this@ManualWaterAnalysisActivity.connectedPool!!, {
											// On success
											App.getInstance().getInfoManager().showPopupCheck(this@ManualWaterAnalysisActivity.mThisActivity as AppCompatActivity?, "") {
												// The screen closes only after the user dismisses
												// the success popup.
												this@ManualWaterAnalysisActivity.finish()
											}
										}) {
											// On failure
											this@ManualWaterAnalysisActivity.showBusy(false)
											// The status request failed: dismissing the popup
											// resets the screen to its idle state so another
											// analysis can be started.
											App.getInstance().getInfoManager().showPopupCross(this@ManualWaterAnalysisActivity.mThisActivity as AppCompatActivity?, this@ManualWaterAnalysisActivity.getString(R.string.errorInternetNotAvailable)) {
												this@ManualWaterAnalysisActivity.ongoingReading = false
												BleManager.getInstance().endConnection()
												this@ManualWaterAnalysisActivity.lottieAnimationImageView.cancelAnimation()
												this@ManualWaterAnalysisActivity.progressBar.clearAnimation()
												this@ManualWaterAnalysisActivity.countdown?.cancel()
												this@ManualWaterAnalysisActivity.indicatorTextView.visibility = View.INVISIBLE
												this@ManualWaterAnalysisActivity.timerTextView.visibility = View.INVISIBLE
												this@ManualWaterAnalysisActivity.progressBar.visibility = View.INVISIBLE
												this@ManualWaterAnalysisActivity.button_quick_analysis!!.isEnabled = true
												this@ManualWaterAnalysisActivity.button_complete_analysis!!.isEnabled = true
												this@ManualWaterAnalysisActivity.initLottie()
											}
										}
									}) {
										// On failure
										this@ManualWaterAnalysisActivity.showBusy(false)
										// The upload failed: dismissing the popup does the same
										// reset as above.
										App.getInstance().getInfoManager().showPopupCross(this@ManualWaterAnalysisActivity.mThisActivity as AppCompatActivity?, this@ManualWaterAnalysisActivity.getString(R.string.errorInternetNotAvailable)) {
											this@ManualWaterAnalysisActivity.ongoingReading = false
											BleManager.getInstance().endConnection()
											this@ManualWaterAnalysisActivity.lottieAnimationImageView.cancelAnimation()
											this@ManualWaterAnalysisActivity.progressBar.clearAnimation()
											this@ManualWaterAnalysisActivity.countdown?.cancel()
											this@ManualWaterAnalysisActivity.indicatorTextView.visibility = View.INVISIBLE
											this@ManualWaterAnalysisActivity.timerTextView.visibility = View.INVISIBLE
											this@ManualWaterAnalysisActivity.progressBar.visibility = View.INVISIBLE
											this@ManualWaterAnalysisActivity.button_quick_analysis!!.isEnabled = true
											this@ManualWaterAnalysisActivity.button_complete_analysis!!.isEnabled = true
											this@ManualWaterAnalysisActivity.initLottie()
										}
									}
								} catch (e: JSONException) {
									// A JSONException gets the same popup and reset as a network
									// failure.
									this@ManualWaterAnalysisActivity.showBusy(false)
									App.getInstance().getInfoManager().showPopupCross(this@ManualWaterAnalysisActivity.mThisActivity as AppCompatActivity?, this@ManualWaterAnalysisActivity.getString(R.string.errorInternetNotAvailable)) {
										this@ManualWaterAnalysisActivity.ongoingReading = false
										BleManager.getInstance().endConnection()
										this@ManualWaterAnalysisActivity.lottieAnimationImageView.cancelAnimation()
										this@ManualWaterAnalysisActivity.progressBar.clearAnimation()
										this@ManualWaterAnalysisActivity.countdown?.cancel()
										this@ManualWaterAnalysisActivity.indicatorTextView.visibility = View.INVISIBLE
										this@ManualWaterAnalysisActivity.timerTextView.visibility = View.INVISIBLE
										this@ManualWaterAnalysisActivity.progressBar.visibility = View.INVISIBLE
										this@ManualWaterAnalysisActivity.button_quick_analysis!!.isEnabled = true
										this@ManualWaterAnalysisActivity.button_complete_analysis!!.isEnabled = true
										this@ManualWaterAnalysisActivity.initLottie()
									}
								}
							}
						}
						else {
							// Reading phase: each answer moves to the next input until all nbIn
							// have been read.
							this@ManualWaterAnalysisActivity.inputIndex += 1
							if (this@ManualWaterAnalysisActivity.inputIndex < this@ManualWaterAnalysisActivity.device!!.manufacturerData.nbIn) {
								this@ManualWaterAnalysisActivity.device!!.readSensorValue(this@ManualWaterAnalysisActivity.inputIndex)
								return
							}
							// After the last reading the counter restarts at 0 for the second
							// prefeed pass, whose flag is false.
							this@ManualWaterAnalysisActivity.inputIndex = 0
							this@ManualWaterAnalysisActivity.device!!.sensorPreFeed(this@ManualWaterAnalysisActivity.inputIndex, false)
						}
					}

					else -> {
					}
				}
			}
		}
	}
}
