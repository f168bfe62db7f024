/*
 * Runs a wizard that sets up an emec board: it asks whether the equipment is plugged in, then
 * which auxiliary is on each of two outputs, then finishes or registers the module. The ordered
 * calibrationSteps list drives the whole flow. step indexes that list, and updateUI redraws the
 * title, image, answer rows and button from the current entry. Taps and product events move step
 * forward by one, or jump to a response's nextIndex. Configuration edits go to
 * localDeviceCacheCopy and reach the DataManager cache or the device only through copyFieldsTo and
 * writeConfiguration. When an installation ends, chained network callbacks register the module
 * with the user, garden and pool before its configuration is uploaded and written.
 */
package fr.welmevio.connectedpool.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.BluetoothEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.products.Product
import me.grantland.widget.AutofitTextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class StepByStepEmecBoardSetupActivity : WFBLActivity() {

    companion object {
        /**
         * Request code checked in onActivityResult; a result carrying it calls
         * handleFaultyProbeEnd.
         */
        private val RETURN_FROM_CMD = 1

        // Fades the view out, runs the change, then fades it back in
        fun animatedChange(c: Context?, v: View?, runnable: Runnable) {
            // Each call loads its own fade-out and fade-in instances, so calls on different views
            // never share a listener.
            val a1 = AnimationUtils.loadAnimation(c, R.anim.fade_out)
            val a2 = AnimationUtils.loadAnimation(c, R.anim.fade_in)
            a1.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                // The change runs while the view is fully faded out, so the old and new content
                // never show together before the fade-in starts.
                override fun onAnimationEnd(animation: Animation) {
                    runnable.run()
                    v?.startAnimation(a2)
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            // With a null view no animation starts, the listener never fires and the runnable is
            // never run.
            v?.startAnimation(a1)
        }
    }

    private var titleTextView: AutofitTextView? = null
    private var imageView: LottieAnimationView? = null
    /**
     * Restored from the saved state only when the device uses a bus-connected sensor.
     */
    private var input: Input? = null
    private var inputIndex: Int = 0
    private var recyclerViewAdapter: StepByStepEmecBoardRecyclerViewAdapter? = null
    private var button: Button? = null
    /**
     * Selects the end-step button label: begin when false, next when true.
     */
    private var backIntoOperation: Boolean = false
    /**
     * Index into calibrationSteps; public because AnswersSection reads it through its activity
     * reference to choose row counts and labels.
     */
    var step: Int = 0

    data class MultiPointCalibrationStep(var index: Int, var value: Int, var representation: String)

    /**
     * One wizard screen. An image of 0 hides the image view. actionParameters holds a "responses"
     * array whose entries give a nextIndex on the connection step or a channel on the choice
     * steps.
     */
    data class CalibrationStep(
        var title: String?,
        var lottieAnimationId: Int,
        var image: Int,
        var action: Action,
        var actionParameters: JSONObject?
    ) {
        /**
         * Next, documentation and end show the button; isEquipmentConnected and choice show answer
         * rows instead; Calibrate is only tested in the Bluetooth handler.
         */
        enum class Action { Next, isEquipmentConnected, documentation, Calibrate, end, choice }

        /**
         * Leaves lottieAnimationId at 0; every step built in onCreate uses this form.
         */
        constructor(title: String?, image: Int, action: Action, actionParameters: JSONObject?) : this(title, 0, image, action, actionParameters)
    }

    private var calibrationSteps: ArrayList<CalibrationStep>? = null
    private var multiPointCalibrationSteps: ArrayList<MultiPointCalibrationStep>? = null

    private var readHandler: Handler? = null
    private var numberOfReadings = 0
    private var consecutiveValues: ArrayList<Int>? = null

    private var curvesView: CurvesView? = null

    private var localDeviceCacheCopy: Product? = null

    private var recyclerView: RecyclerView? = null

    /**
     * Row tapped on the connection step. Product events and the choice handlers later use it to
     * pick an entry of the current step's responses.
     */
    private var selectedRow: Int = 0

    /**
     * Saved and restored across recreation; the ignore answer sets it to 0.
     */
    private var calibrationType: Int = 0

    /**
     * When true, the end button registers the module instead of returning to the main view, and
     * going back removes the pool sensor.
     */
    private var fromInstallation: Boolean = false

    /**
     * Null or empty makes the header read setupComplete instead of calibrate.
     */
    private var featureSteps: ArrayList<ConnectedGardenOnboardingActivity.FeatureStep>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_calibration)

        titleTextView = findViewById(R.id.titleTextView)
        imageView = findViewById(R.id.imageView)
        if (imageView != null) {
            imageView!!.repeatCount = LottieDrawable.INFINITE
        }
        button = findViewById(R.id.button)
        recyclerView = findViewById(R.id.recyclerView)

        // Without a device nothing can be configured, so the activity closes before any view or
        // step is set up.
        if (device == null) {
            finish()
            return
        }

        if (savedInstanceState != null) {
            if (device!!.usesBusConnectedSensor()) {
                val index = savedInstanceState.getInt("inputIndex", -1)
                // The default of -1 makes a missing key fail this check and finish the activity.
                if (index < 0 || index >= device!!.inputsData.mInputs.size) {
                    finish()
                } else {
                    inputIndex = index
                    input = device!!.inputsData.mInputs.get(inputIndex)
                }
            }

            // The saved state takes precedence over the intent extras. step is not saved and is
            // reset below, so a recreated activity restarts at the first question.
            fromInstallation = savedInstanceState.getBoolean("fromInstallation")
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps")
            backIntoOperation = savedInstanceState.getBoolean("backIntoOperation")
            calibrationType = savedInstanceState.getInt("calibrationType")
        } else if (intent != null && intent.extras != null) {
            fromInstallation = intent.getBooleanExtra("fromInstallation", false)
            featureSteps = intent.getParcelableArrayListExtra<ConnectedGardenOnboardingActivity.FeatureStep>("featureSteps")
            backIntoOperation = intent.getBooleanExtra("backIntoOperation", false)
        }

        multiPointCalibrationSteps = ArrayList()
        multiPointCalibrationSteps!!.add(MultiPointCalibrationStep(0, 700,"7.01"))
        multiPointCalibrationSteps!!.add(MultiPointCalibrationStep(1, 1000,"10.01"))

        calibrationSteps = ArrayList()

        // Index 0. Yes jumps to index 2, the first output choice; no jumps to index 1, the plug-in
        // reminder.
        calibrationSteps!!.add(CalibrationStep(
            getString(R.string.didYouConnectTheSensorToYourModule),
            R.drawable.did_you_plug_your_pressure_sensor_in,
            CalibrationStep.Action.isEquipmentConnected,
            JSONObject("{\"responses\":[" +
                    "{\"title\": yes, \"nextIndex\": 2}, " +
                    "{\"title\": no, \"nextIndex\": 1}" +
                    "]}")
        ))

        // Index 1. The button here sends the user back to index 0.
        calibrationSteps!!.add(CalibrationStep(
            getString(R.string.plugYourEquipmentBeforeResumingSetup),
            R.drawable.onoff,
            CalibrationStep.Action.documentation,
            null
        ))

        // Index 2, output 1. The channel is the string "0", which getInt parses to 0.
        calibrationSteps!!.add(CalibrationStep(
            getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "1"),
            0,
            CalibrationStep.Action.choice,
            JSONObject("{\"responses\":[" +
                    "{\"title\": \"ph\", \"channel\": \"0\"}," +
                    "{\"title\": \"chlorine\", \"channel\": \"0\"}," +
                    "{\"title\": \"none\", \"channel\": \"none\"}" +
                    "]}")
        ))

        // Index 3, output 2. The pH and chlorine entries both use channel 1.
        calibrationSteps!!.add(CalibrationStep(
            getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX, "2"),
            0,
            CalibrationStep.Action.choice,
            JSONObject("{\"responses\":[" +
                    "{\"title\": \"ph\", \"channel\": 1}," +
                    "{\"title\": \"chlorine\", \"channel\": 1}," +
                    "{\"title\": \"none\", \"channel\": \"none\"}" +
                    "]}")
        ))

        // Index 4, the last step. Its button finishes setup.
        calibrationSteps!!.add(CalibrationStep(
            getString(R.string.congratulationsCalibrationSucceeded),
            R.drawable.congratulations,
            CalibrationStep.Action.end,
            null
        ))

        step = 0

        // The button acts only on Next, documentation and end steps. Answer steps advance through the list rows
        // or through product events.
        button?.setOnClickListener {
            when (calibrationSteps?.get(step)?.action) {
                CalibrationStep.Action.Next -> {
                    step++
                    updateUI()
                }
                CalibrationStep.Action.documentation -> {
                    // Returns to the connection question so the user can answer it again after
                    // plugging in.
                    step = 0
                    updateUI()
                }
                CalibrationStep.Action.end -> {
                    // During installation the module is registered and configured; otherwise the
                    // wizard just leaves.
                    if (fromInstallation) {
                        addDevice()
                    } else {
                        presentMainView()
                    }
                }
                else -> {
                }
            }
        }

        // Adapter rows call back into this activity, so it is passed in with its concrete type.
        val activity = mThisActivity as StepByStepEmecBoardSetupActivity

        recyclerViewAdapter = StepByStepEmecBoardRecyclerViewAdapter(activity)
        recyclerView?.setAdapter(recyclerViewAdapter)
        recyclerView?.setLayoutManager(LinearLayoutManager( mThisActivity as Context))

        // Lets the connection-lost message of a type 1 product event show once per activity
        // instance.
        mWarningTold = false
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        curvesView = findViewById(R.id.blueCurves)
        curvesView?.setType( CurvesView.CurvesType.toolbar_blue_reversed)

        mEnteteTextView = findViewById(R.id.enteteTextView)

        toolbar.setNavigationOnClickListener{
            onBackPressed()
        }

        initGUID()
        numberOfReadings = 0
        consecutiveValues = ArrayList()

        // Every edit made by the wizard lands on this object rather than on the cache entry it
        // came from, until copyFieldsTo pushes it.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone()

        // Must run after the copy is taken, because it resets and rebuilds that copy's inputs.
        setDefaultConfig()
    }

    /**
     * inputIndex is saved even when it is never read back, since the restore only reads it for
     * bus-connected sensors.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("fromInstallation", fromInstallation)
        outState.putBoolean("backIntoOperation", backIntoOperation)
        outState.putInt("inputIndex", inputIndex)
        outState.putParcelableArrayList("featureSteps", featureSteps)
        outState.putInt("calibrationType", calibrationType)
    }

    override fun initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView!!.text = getString(R.string.calibrate)
    }

    override fun onResume() {
        super.onResume()
        // A new handler is created on each resume and removed on pause, so nothing posted to it
        // runs while paused.
        readHandler = Handler()
        // Redraws the current step before checking Bluetooth availability.
        updateUI()
        ensureBleIsAvailable()
    }

    override fun onPause() {
        if (readHandler != null) {
            // Passing null removes every pending callback and message.
            readHandler!!.removeCallbacksAndMessages(null)
        }
        readHandler = null
        super.onPause()
    }

    override fun updateUI() {
        super.updateUI()
        mEnteteTextView!!.text = getString(if (featureSteps == null || featureSteps!!.isEmpty()) R.string.setupComplete else R.string.calibrate)

        // The three swaps animate in parallel, and each changes its content at the end of its own
        // fade-out.
        animatedChange(mThisActivity as Context, titleTextView) {
            titleTextView?.text = calibrationSteps?.get(step)?.title
        }

        animatedChange(mThisActivity as Context, imageView) {
            // Stops and clears the previous picture so nothing from the prior step survives the
            // swap.
            imageView?.cancelAnimation()
            imageView?.setImageDrawable(null)
            if (calibrationSteps?.get(step)?.image == 0) {
                imageView?.setImageBitmap(null)
                imageView?.visibility = View.GONE
            } else {
                // Decodes the drawable at the view's current width and height.
                imageView?.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(resources, calibrationSteps!!.get(step).image, imageView!!.width, imageView!!.height))
                imageView?.visibility = View.VISIBLE
            }
        }

        animatedChange(mThisActivity as Context, recyclerView) {
            // Rebinds the answer rows so their count and labels follow the new step.
            recyclerViewAdapter?.update()
        }

        // The button is shown only for Next, documentation and end steps. The other steps are answered through
        // the list rows.
        when (calibrationSteps?.get(step)?.action) {
            CalibrationStep.Action.Next, CalibrationStep.Action.documentation -> {
                button?.setText(getString(R.string.next))
                enableView(button, true)
                button?.visibility = View.VISIBLE
            }
            CalibrationStep.Action.end -> {
                // During installation the label is begin; when backIntoOperation is true it is
                // next.
                button?.setText(getString(if (!backIntoOperation) R.string.begin else R.string.next))
                enableView(button, true)
                button?.visibility = View.VISIBLE
            }
            else -> {
                enableView(button, false)
                button?.visibility = View.GONE
            }
        }
    }


    /**
     * Adds a PT100 thermometer on channel 2 of the first input of the local copy, only if none
     * exists, so repeated calls never duplicate it. Raw readings are scaled by x/10, so 253 reads
     * 25.3 °C; x*10 converts back.
     */
    private fun setDefaultTemperatureConfig() {
        val inputsData = localDeviceCacheCopy?.inputsData
        val inputs: Array<out Input>? = inputsData?.mInputs
        val input = inputs?.get(0)
        if (input != null && input.sensors.none { it.type == Input.SensorType.thermometer_PT100 }) {
                val sensor = Input()

                sensor.type = Input.SensorType.thermometer_PT100
                sensor.channel = 2
                sensor.interval = 30
                sensor.function = "x/10"
                sensor.reverseFunction = "x*10"
                sensor.unitType = Input.SensorUnit.degreeCelsius
                sensor.name = getString( R.string.temperature )

                input.sensors.add(sensor)
        }
    }

    /**
     * Adds a chlorine sensor on the given channel of the first input, with no scaling, so a raw
     * value is read directly in mg/L. Unlike the temperature helper it adds a sensor on every
     * call.
     */
    private fun setDefaultChlorineConfig(channel: Int) {
        val inputsData = localDeviceCacheCopy?.inputsData
        val inputs: Array<out Input>? = inputsData?.mInputs
        val input = inputs?.get(0)
        if (input != null) {
                val sensor = Input()

                sensor.type = Input.SensorType.chlorine
                sensor.channel = channel
                sensor.interval = 30
                sensor.function = "x"
                sensor.reverseFunction = "x"
                sensor.unitType = Input.SensorUnit.milligramPerLiter
                sensor.name = getString(R.string.chlorine);

                input.sensors.add(sensor)
        }
    }

    /**
     * Adds a pH sensor on the given channel of the first input. x/100 turns a raw 701 into pH
     * 7.01, and x*100 converts back.
     */
    private fun setDefaultPHConfig(channel: Int) {
        val inputsData = localDeviceCacheCopy?.inputsData
        val inputs: Array<out Input>? = inputsData?.mInputs
        val input = inputs?.get(0)
        if (input != null) {
            val sensor = Input()

            sensor.type = Input.SensorType.pHSensor
            sensor.channel = channel
            sensor.interval = 30
            sensor.function = "x/100"
            sensor.reverseFunction = "x*100"
            sensor.unitType = Input.SensorUnit.pH
            sensor.name = getString(R.string.pH);

            input.sensors.add(sensor)
        }
    }

   /**
    * Resets every input of the local copy, then turns the first input into the emec board input
    * with a 30 interval and identity functions. It ensures a sensor list exists for the helpers
    * above to append to.
    */
   fun setDefaultConfig() {
       val inputsData = localDeviceCacheCopy?.inputsData
        val inputs: Array<out Input>? = inputsData?.mInputs
        if (inputs != null) {
            for (input in inputs) {
                input.resetAll()
            }
        }

        val inputsData2 = localDeviceCacheCopy?.inputsData
        val inputs2: Array<out Input>? = inputsData2?.mInputs
        val input: Input? = inputs2?.get(0)
        if (input != null) {
            input.type = Input.SensorType.emec
            input.name = getString( R.string.emecBoard)
            input.interval = 30
            input.function = "x"
            input.reverseFunction = "x"

            if (input.sensors == null)
                input.sensors = ArrayList()
        }
    }


    /**
     * Drives the wizard from device replies. Events are dropped while the activity is not resumed
     * or when they concern another product.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public override fun onProductEvent(event: ProductEvent) {
        if (!isResumed) {
            return
        }
        if (event.product != null && event.product == device) {
            when (event.type) {
                // Type 6 clears the busy state, then handles four cases in order: first status
                // after an update, a faulty probe offset, leaving from the end step, or advancing
                // one step.
                6 -> {
                    showBusy(false)
                    // After an update, the first status clears the flag, pushes the local copy
                    // into the device and jumps to the nextIndex of the chosen response; a yes
                    // answer jumps to index 2.
                    if (isFirstStatus) {
                        isFirstStatus = false
                        if (localDeviceCacheCopy != null) {
                            localDeviceCacheCopy!!.copyFieldsTo(device!!)
                        }
                        calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.let {
                            step = (it.get(selectedRow) as JSONObject).getInt("nextIndex")
                        }
                        updateUI()
                    } else if (Math.abs(event.body.getInt("calibrationResultOffset")) > 100) {
                        showFaultyProbePopup()
                    } else if (calibrationSteps?.get(step)?.action == CalibrationStep.Action.end) {
                        showBusy(false)
                        presentMainView()
                    } else {
                        this.step++
                        updateUI()
                    }
                }
                3 -> {
                    onProductIdentification(device!!)
                }
                4 -> {
                    // Type 4 only matters on the connection question, where it answers the
                    // setupRead started by a yes tap.
                    if (calibrationSteps?.get(step)?.action == CalibrationStep.Action.isEquipmentConnected) {
                        // isFirstStatus is set to true only in onActivityResult when request REQUEST_BLE_DFU
                        // returns RESULT_OK.
                        if (isFirstStatus) {
                            // If an update is required, the popup's callback advances exactly as
                            // the normal path below does.
                            if  (isUpdateAvailable(device!! )) {
                                showControllerUpdateRequiredPopup(device!!) {
                                    calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.let {
                                        this.step = (it.get(selectedRow) as JSONObject).getInt("nextIndex")
                                    }
                                    this.updateUI()
                                }
                            } else {
                                // Otherwise the local configuration is written, and the step
                                // changes later in the first-status branch of the type 6 event.
                                device!!.writeConfiguration(localDeviceCacheCopy, null)
                            }
                        } else {
                            showBusy(false)
                            // Normal path: a yes tap left selectedRow at 0, so step becomes entry
                            // 0's nextIndex, 2.
                            calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.let {
                                this.step = (it.get(selectedRow) as JSONObject).getInt("nextIndex")
                            }
                            updateUI()
                        }
                    }
                }
                // Type 1 plays a sound, clears the busy state and shows the connection-lost
                // message only once.
                1 -> {
                    SoundPlayer.getInstance().playSound(false)
                    showBusy(false)
                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity as AppCompatActivity, R.string.connectperdue)
                        mWarningTold = true
                    }
                    updateUI()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Starts the installation chain: user, then garden, then pool, then handleDeviceAdded. With no
     * idIJC the chain waits for registration, and a failure clears the busy state and shows an
     * error. Otherwise registration is sent without callbacks and the chain continues at once.
     */
    private fun addDevice() {
        showBusy(true)
        val idIJC = device!!.manufacturerData.getIdIJC()
        if (idIJC.length == 0) {
            // If the module hasn't yet been registered, register it.
            Networking.addModuleToUser(device, {
                addDeviceToGarden()
            },
                {
                    showBusy(false)
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                })
        } else {
            Networking.addModuleToUser(device)
            addDeviceToGarden()
        }
    }

    /**
     * With a garden and an eligible device, the serial is added to the local list before the
     * server call, and the chain continues on success. An eligible device in a garden-based app
     * with no garden stops with an error. Every other case skips to the pool.
     */
    private fun addDeviceToGarden() {
        if (connectedGarden != null) {
            if (device!!.canBeAddedToGarden()) {
                connectedGarden.productsSerialNumbers.add(device!!.manufacturerData.getSN())
                Networking.addModuleToGarden(
                    device,
                    connectedGarden,
                    { addDeviceToPool() },
                    {
                        showBusy(false)
                        App.getInstance().getInfoManager()
                            .showPopupCross(
                                mThisActivity as AppCompatActivity,
                                mThisActivity.getString(R.string.errorInternetNotAvailable)
                            )
                    }
                )
            } else {
                addDeviceToPool()
            }
        } else if (App.getInstance().isConnectedGardenBased() && device!!.canBeAddedToGarden()) {
            showBusy(false)
            App.getInstance().getInfoManager().showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        } else {
            addDeviceToPool()
        }
    }

    /**
     * Mirrors the garden step: eligible devices are added to the pool on the server before
     * handleDeviceAdded. A missing pool in a pool-based app stops with an error, and all other
     * cases go straight on.
     */
    private fun addDeviceToPool() {
        if (connectedPool != null) {
            if (device!!.canBeAddedToPool()) {
                Networking.addModuleToPool(device, connectedPool, {
                    handleDeviceAdded()
                },
                    {
                        showBusy(false)
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
            } else {
                handleDeviceAdded()
            }
        } else if (App.getInstance().isConnectedPoolBased() && device!!.canBeAddedToPool()) {
            showBusy(false)
            App.getInstance().getInfoManager().showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        } else {
            handleDeviceAdded()
        }
    }

    /**
     * Adds the thermometer to the local copy, copies it into the DataManager cache, uploads that
     * entry and, only after the upload succeeds, writes it to the device. The busy state stays on
     * until the device's type 6 reply arrives.
     */
    private fun handleDeviceAdded() {
        if (device != null) {
            setDefaultTemperatureConfig()
            if (localDeviceCacheCopy != null) {
                localDeviceCacheCopy!!.copyFieldsTo(DataManager.getInstance().getDeviceCache(device))
            }
            // Update the module on the server, then write the configuration to the device
            Networking.updateIJCModule(
                DataManager.getInstance().getDeviceCache(device),
                {
                    device!!.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null)
                },
                {
                    showBusy(false)
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                })
        }
    }

    private fun handleFaultyProbeEnd() {
    }

    /**
     * The popup cannot be dismissed without its button. Done advances one step unless already on
     * the last one: with 5 steps, step 3 becomes 4 and step 4 stays.
     */
    private fun showFaultyProbePopup() {
        val builder = AlertDialog.Builder(mThisActivity as Context)
        builder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle))
        builder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.done) { _, _ ->
            if (step < (calibrationSteps?.size ?: 0) - 1) step++
            updateUI()
        }
        builder.show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(mThisActivity as Context, R.color.primary))
    }

    private fun presentMainView() {
        var i = App.getMainViewIntent(mThisActivity as Context)
        // Clearing the task removes this wizard and every activity beneath it, so back cannot
        // return here.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        finish()
    }

    /**
     * The base handler runs first, even while paused; this class adds its own handling only when
     * resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onBluetoothEvent(event: BluetoothEvent) {
        super.onBluetoothEvent(event)
        if (!isResumed) return

        if (event.product == device) {
            when (event.type) {
                1 -> {
                    // On connection or calibration steps the button is enabled only while the
                    // device talks over Bluetooth and has a Bluetooth device.
                    if (calibrationSteps?.get(step)?.action == CalibrationStep.Action.isEquipmentConnected || calibrationSteps?.get(step)?.action == CalibrationStep.Action.Calibrate)  {
                        enableView(button, device!!.communicationData.isByBluetooth() && device!!.communicationData.getBluetoothDevice() != null)
                   }
                }
                else -> {
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful update sets isFirstStatus so the next type 4 and type 6 events take their
        // first-status branches, and advances one step.
        if (requestCode == BaseActivity.REQUEST_BLE_DFU && resultCode == Activity.RESULT_OK) {
            this.isFirstStatus = true
            step++
            updateUI()
        } else if (RETURN_FROM_CMD == requestCode) {
            handleFaultyProbeEnd()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Runs after the base back handling; during an installation it detaches the pool sensor
        // from the pool.
        if (connectedPool != null && fromInstallation) {
            connectedPool.removeDevice(connectedPool.getPoolSensor())
        }
    }

    /**
     * Holds a single section of answer rows. update rebinds every row, so row count, labels and
     * listeners always follow the current step.
     */
    private inner class StepByStepEmecBoardRecyclerViewAdapter(var activity: StepByStepEmecBoardSetupActivity) : SectionedRecyclerViewAdapter() {

        init {
            addSection("1", AnswersSection(activity, 0))
        }

        fun update() {
            notifyDataSetChanged()
        }
    }




    /**
     * Row count and labels come from the activity's current step each time the list is bound, with
     * one button layout per row.
     */
    data class AnswersSection( var activity: StepByStepEmecBoardSetupActivity, var index: Int): Section(
        R.layout.step_by_step_button_listitem) {


        inner class AnswersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: Button

            init {
                tvTitle = view.findViewById(R.id.button)
            }
        }

        /**
         * 2 rows for yes/no, 3 for the choice steps and none otherwise, so the list is empty on
         * exactly the steps that show the button.
         */
        override fun getContentItemsTotal(): Int {
            return when (activity.calibrationSteps?.get(activity.step)?.action) {
                CalibrationStep.Action.isEquipmentConnected -> {
                    2
                }
                CalibrationStep.Action.choice -> {
                    3
                }
                else -> {
                    0
                }
            }
        }

        override fun getItemViewHolder(view: View, type: Int): RecyclerView.ViewHolder {
            return AnswersViewHolder(view)
        }

        /**
         * Every row uses the same layout, so one view type is enough.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        /**
         * Labels are fixed by position and not read from the step's JSON titles.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as AnswersViewHolder

            when (activity.calibrationSteps?.get(activity.step)?.action) {
                CalibrationStep.Action.isEquipmentConnected -> {
                    when (position) {
                        0 -> { // yes
                            viewHolder.tvTitle.text = (activity.getString(R.string.yes))
                        }
                        1 -> { // No
                            viewHolder.tvTitle.text = (activity.getString(R.string.no))
                        }
                    }
                }
                CalibrationStep.Action.choice -> {
                    when (position) {
                        0 -> {
                            viewHolder.tvTitle.text = (activity.getString(R.string.pH))
                        }
                        1 -> {
                            viewHolder.tvTitle.text = (activity.getString(R.string.chlorine))
                        }
                        2 -> {
                            viewHolder.tvTitle.text = (activity.getString(R.string.ignore))
                        }
                    }
                }
                else -> {
                }
            }

            // The position is captured at bind time. Every step change calls notifyDataSetChanged,
            // so the rows are rebound with fresh listeners. Taps on rows of an earlier step are
            // ignored.
            val boundStep = activity.step
            holder.tvTitle.setOnClickListener {
                if (activity.step == boundStep) {
                    activity.handleAnwerClick(position)
                }
            }
        }
    }

    /**
     * On the connection step, yes stores the row, shows busy and asks the device to read; the step
     * changes only when the type 4 event arrives. No jumps to nextIndex 1 at once. On a choice
     * step, pH or chlorine adds a sensor whose channel comes from the responses entry at
     * selectedRow, then advances. On step 3 that gives channel 1, moving to the end step. Ignore
     * sets calibrationType to 0 and advances.
     */
    fun handleAnwerClick(position: Int) {

        when (calibrationSteps?.get(step)?.action) {
            CalibrationStep.Action.isEquipmentConnected -> {
                this.selectedRow = position

                when (position) {
                    0 -> { // Yes, ahead
                        showBusy(true)
                        device!!.setupRead()
                    }
                    1 -> {  // No, back
                        val response = calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")
                            ?.get(position) as? JSONObject
                        if (response != null) {
                            this.step = response.getInt("nextIndex")
                            updateUI()
                        }
                    }
                }
            }
            CalibrationStep.Action.choice -> {
                when (position) {
                    0 -> { // pH
                        calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.let {
                            setDefaultPHConfig((it.get(selectedRow) as JSONObject).getInt("channel"))
                        }
                        this.step++
                        updateUI()
                    }
                    1 -> { // Chlorine
                        calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.let {
                            setDefaultChlorineConfig((it.get(selectedRow) as JSONObject).getInt("channel"))
                        }
                        this.step++
                        updateUI()
                    }
                    2 -> { // ignore
                        calibrationType = 0
                        this.step++
                        updateUI()
                    }

                }
            }
            else -> {
            }
        }
    }

}
