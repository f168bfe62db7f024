/*
 * Runs a step-by-step calibration wizard for a board whose first four inputs get temperature, pH,
 * redox and conductivity defaults. The wizard is a list of CalibrationStep entries plus the index
 * step into it. updateUI redraws the title, image, answer rows and the single button from the
 * current step. Answers arrive through handleAnwerClick, button taps through the listener set in
 * onCreate, and device replies as ProductEvent codes in onProductEvent; each of these may move
 * step and redraw. At the end step the device is either registered and configured through a chain
 * of network calls, or the main view is shown.
 */
package fr.welmevio.connectedpool.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep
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
import fr.welmevio.connectedpool.data_model.models.Input.SensorType
import fr.welmevio.connectedpool.data_model.models.Input.SensorUnit
import fr.welmevio.connectedpool.data_model.products.Product
import me.grantland.widget.AutofitTextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Keeps all wizard state in fields; every UI and event handler reads the action of
 * calibrationSteps[step] to decide what to do.
 */
class StepByStepPRCT2121SetupActivity : WFBLActivity() {
    /**
     * Index into device.inputsData.mInputs; it is written to every saved bundle but restored only
     * for devices that use a bus-connected sensor.
     */
    private var inputIndex = 0
    private var input: Input? = null
    private var recyclerViewAdapter: StepByStepPRCT2121RecyclerViewAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var multiPointCalibrationSteps: ArrayList<MultiPointCalibrationStep>? = null
    /**
     * Read only by updateUI, for the end-step button label: next when true, begin otherwise.
     */
    private var backIntoOperation = false
    /**
     * Starts with the six entries built in onCreate and grows when a calibration is chosen.
     * Indices 0 to 2 never shift, because insertions always land after the current step, which is
     * at least 2 by then. That keeps the fixed nextIndex values 1 and 2 valid.
     */
    private var calibrationSteps: ArrayList<CalibrationStep>? = null
    /**
     * Position in calibrationSteps; onCreate always resets it to 0 and it is not saved in the
     * bundle, so a recreated activity starts the wizard over.
     */
    var step = 0
    private var titleTextView: AutofitTextView? = null
    private var imageView: LottieAnimationView? = null
    /**
     * When true, the end button runs the addDevice chain instead of going straight to the main
     * view, and Back removes the pool sensor from connectedPool.
     */
    private var fromInstallation = false
    /**
     * Used only for the header text and carried through the saved bundle; a null or empty list
     * shows setupComplete.
     */
    private var featureSteps: ArrayList<FeatureStep>? = null
    private var button: Button? = null
    private var curvesView: CurvesView? = null
    private var readHandler: Handler? = null
    /**
     * Reset together with consecutiveValues each time a calibration is started.
     */
    private var numberOfReadings = 0
    private var consecutiveValues: ArrayList<Int>? = null
    /**
     * Row tapped on the sensor-connected question; the ProductEvent handlers read it later to pick
     * the matching responses entry and its nextIndex.
     */
    private var selectedRow = 0
    /**
     * Set to 1 when the user picks a calibration and to 0 when they ignore one, so it reflects
     * only the latest choice; it is saved and restored across recreation.
     */
    private var calibrationType = 0


    /**
     * Binds views, restores state or reads the launch extras, builds the initial steps, and wires
     * the button, adapter and toolbar; the first redraw happens in onResume, not here.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sensor_calibration)
        titleTextView = findViewById(R.id.titleTextView)
        imageView = findViewById(R.id.imageView)
        if(imageView != null) {
            imageView!!.repeatCount = LottieDrawable.INFINITE
        }
        button = findViewById(R.id.button)
        recyclerView = findViewById(R.id.recyclerView)

        // Later code dereferences device with !!, so without a device the activity closes before
        // building anything.
        if (device == null) {
            finish()
            return
        }

        // A saved bundle wins over the intent extras; calibrationType is only ever restored from
        // the bundle, never read from the intent.
        if (savedInstanceState != null) {
            if(device!!.usesBusConnectedSensor()) {
                val savedInputIndex = savedInstanceState.getInt("inputIndex", -1)
                // An out-of-range saved index, for example 4 with only four inputs, closes the
                // activity instead of reading past the list.
                if(savedInputIndex >= 0 && savedInputIndex < device!!.inputsData.mInputs.size) {
                    inputIndex = savedInputIndex
                    input = device!!.inputsData.mInputs[inputIndex]
                } else {
                    finish()
                }
            }
            fromInstallation = savedInstanceState.getBoolean("fromInstallation")
            featureSteps = savedInstanceState.getParcelableArrayList<FeatureStep>("featureSteps")
            backIntoOperation = savedInstanceState.getBoolean("backIntoOperation")
            calibrationType = savedInstanceState.getInt("calibrationType")
        } else if (intent != null && intent.extras != null) {
            fromInstallation = intent.getBooleanExtra("fromInstallation", false)
            featureSteps = intent.getParcelableArrayListExtra<FeatureStep>("featureSteps")
            backIntoOperation = intent.getBooleanExtra("backIntoOperation", false)
        }

        // Valeurs de référence des sachets : 700 pour le sachet 7.01, 1000 pour le sachet 10.01 (sachets 0 et 1)
        multiPointCalibrationSteps = ArrayList()
        multiPointCalibrationSteps!!.add(MultiPointCalibrationStep(0, 700,"7.01"))
        multiPointCalibrationSteps!!.add(MultiPointCalibrationStep(1, 1000,"10.01"))

        calibrationSteps = ArrayList()
        // The two responses map yes to nextIndex 2, the pH question, and no to nextIndex 1, the
        // plug-in instructions; AnswersSection shows yes at row 0 and no at row 1, matching this
        // order.
        calibrationSteps?.add(CalibrationStep(getString(R.string.didYouConnectTheSensorToYourModule), R.drawable.did_you_plug_your_pressure_sensor_in, CalibrationStep.Action.isEquipmentConnected, JSONObject("{\"responses\":[" + "{\"title\": yes, \"nextIndex\": 2}, " + "{\"title\": no, \"nextIndex\": 1}" + "]}")))
        // A documentation step gets a Next button from updateUI and no answer rows from
        // AnswersSection; the button returns to the sensor-connected question.
        calibrationSteps?.add(CalibrationStep(getString(R.string.plugYourEquipmentBeforeResumingSetup), R.drawable.onoff, CalibrationStep.Action.documentation, null))
        // handleAnwerClick decides the three rows (pH 7.00, pH 10.01 and ignore) by position
        // alone.
        calibrationSteps?.add(CalibrationStep(getString(R.string.whatTypeOfCalibrationDoYouWantToPerform), 0, CalibrationStep.Action.choosePhCalibrationType, JSONObject("{\"responses\":[" + "{\"title\": ph, \"chosenType\": \"USA_7_00\"}," +
                "{\"title\": ph, \"chosenType\": \"USA_10_01\"}]}" +
                "{\"title\": ignore, \"chosenType\": \"none\"}" + "]}")))
        // The redox and conductivity questions each offer two rows, calibrate or ignore; choosing
        // calibrate inserts one Calibrate step right after the question.
        calibrationSteps?.add(CalibrationStep(getString(R.string.wouldYouLikeToPerformTheRedOxCalibration), 0, CalibrationStep.Action.chooseRedOxCalibrationType, JSONObject("{\"responses\":[" + "{\"title\": yes, \"chosenType\": \"redox\"}," + "{\"title\": ignore, \"chosenType\": \"none\"}" + "]}")))
        calibrationSteps?.add(CalibrationStep(getString(R.string.wouldYouLikeToPerformTheConductivityCalibration), 0, CalibrationStep.Action.chooseConductivityCalibrationType, JSONObject("{\"responses\":[" + "{\"title\": yes, \"chosenType\": \"conductivity\"}," + "{\"title\": ignore, \"chosenType\": \"none\"}" + "]}")))

        // The end step keeps its place at the tail, since every insertion goes in before it.
        calibrationSteps?.add(CalibrationStep(getString(R.string.congratulationsCalibrationSucceeded), R.drawable.congratulations, CalibrationStep.Action.end, null))

        step = 0


        button?.setOnClickListener {

            // Only Next, documentation, Calibrate and end steps act on the button. The question steps hide it in
            // updateUI and move on through the answer rows in handleAnwerClick, so a new action
            // handled here also needs a case in updateUI that shows the button.
            when (calibrationSteps?.get(step)?.action) {

                // Next moves one step forward, for example from the open-sachet step to the
                // dip-the-probe step inserted right after it.
                CalibrationStep.Action.Next -> {
                    step++
                    updateUI()
                }
                // Going back to index 0 asks the user again whether the sensor is connected.
                CalibrationStep.Action.documentation -> {
                    step = 0
                    updateUI()
                }
                // Calibrate does not advance here; the step moves on only when the device answers
                // with a ProductEvent.
                CalibrationStep.Action.Calibrate -> {
                    onClickCalibrate(button)
                }
                // In the installation flow the device is registered first, and the main view
                // appears only after all network calls succeed.
                CalibrationStep.Action.end -> {
                    if (fromInstallation) {
                        addDevice()
                    } else {
                        presentMainView()
                    }
                }
                else -> {}
            }

        }


        // The adapter holds one AnswersSection that reads the activity's current step on every
        // bind, so a redraw only needs notifyDataSetChanged.
        recyclerViewAdapter = StepByStepPRCT2121RecyclerViewAdapter(mThisActivity as StepByStepPRCT2121SetupActivity)
        recyclerView?.adapter = recyclerViewAdapter
        recyclerView?.layoutManager = LinearLayoutManager(mThisActivity)
        // mWarningTold limits the connectperdue message in onProductEvent to once per activity
        // creation.
        mWarningTold = false

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        curvesView = findViewById(R.id.blueCurves)
        curvesView?.setType(CurvesView.CurvesType.toolbar_blue_reversed)
        mEnteteTextView = findViewById(R.id.enteteTextView)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // initGUID sets the header to the calibrate text; updateUI later replaces it depending on
        // featureSteps.
        initGUID()
        numberOfReadings = 0
        consecutiveValues = ArrayList()
    }

    /**
     * step and selectedRow are not stored here, so a recreated activity begins again at the first
     * step.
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
        mEnteteTextView.text = getString(R.string.calibrate)

    }


    public override fun onResume() {
        super.onResume()

        // A fresh Handler on each resume pairs with onPause clearing and dropping it, so nothing
        // posted to it runs while paused.
        readHandler = Handler()

        updateUI()
        // Redraws the current step before checking Bluetooth availability.
        ensureBleIsAvailable()
    }

    public override fun onPause() {
        readHandler?.removeCallbacksAndMessages(null)
        readHandler = null

        super.onPause()
    }


    override fun updateUI() {
        super.updateUI()
        // A null featureSteps counts as empty: null?.isEmpty() == false is false, so the header
        // shows setupComplete.
        mEnteteTextView.text = getString(if (featureSteps?.isEmpty() == false) R.string.calibrate else R.string.setupComplete)
        // Each of the three areas fades out, applies its change, then fades back in through
        // animatedChange.
        animatedChange(mThisActivity, titleTextView, Runnable{
            titleTextView?.text = calibrationSteps?.get(step)?.title
        })
        animatedChange(mThisActivity, imageView, Runnable{
            imageView?.cancelAnimation()
            imageView?.setImageDrawable(null)
            // An image id of 0 marks a step without a picture, and the view is hidden; otherwise
            // the bitmap is decoded at the view's current width and height.
            val hasNoImage = calibrationSteps?.get(step)?.image == 0
            if(!hasNoImage) {
                imageView?.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(resources, calibrationSteps!!.get(step).image, imageView!!.width, imageView!!.height))
                imageView?.visibility = View.VISIBLE
            } else {
                imageView?.setImageBitmap(null)
                imageView?.visibility = View.GONE
            }
        })

        animatedChange(mThisActivity, recyclerView, Runnable{
            recyclerViewAdapter?.update()
        })

        // Question steps fall to else: their button is hidden and disabled, and the answer rows
        // drive them instead.
        when (calibrationSteps?.get(step)?.action) {
            CalibrationStep.Action.Next, CalibrationStep.Action.documentation -> {
                button?.setText(getString(R.string.next))
                enableView(button, true)
                button?.visibility = View.VISIBLE
            }
            CalibrationStep.Action.Calibrate -> {
                button?.setText(getString(R.string.calibrate))
                // Calibrate can be tapped only while the device talks over Bluetooth and has a
                // Bluetooth device; onBluetoothEvent checks this again later.
                enableView(button, device!!.communicationData.isByBluetooth() && device!!.communicationData.bluetoothDevice != null)
                button?.visibility = View.VISIBLE
            }
            CalibrationStep.Action.end -> {
                button?.setText(getString(if (backIntoOperation) R.string.next else R.string.begin))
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
     * Starts a calibration for the current step. It shows a progress message, clears the reading
     * counters and sends the step's actionParameters, for example referenceValue 1413 with
     * inputIndex 3 for conductivity. A step without parameters sends nothing, because of the let.
     */
    fun onClickCalibrate(v: View?) {
        App.getInstance().infoManager.showProgress(mThisActivity, getString(R.string.calibrationInProgress))
        numberOfReadings = 0
        consecutiveValues?.clear()
        calibrationSteps?.get(step)?.actionParameters?.let { device!!.writeExternalSensorCalibration(it) }
    }

    /**
     * Pairs a sachet index with its reference value and display label.
     */
    data class MultiPointCalibrationStep(var index: Int,
                                         var value: Int, var representation: String,
    ) {

    }

    /**
     * One wizard screen: title text, an image resource (0 for none), the action that decides the
     * button and answer rows, and optional JSON. That JSON is a responses array for question
     * steps, or a reference value and input index for Calibrate steps.
     */
    data class CalibrationStep(var title: String?, var lottieAnimationId: Int, var image: Int, var action: Action, var actionParameters: JSONObject?) {
        /**
         * The shorter constructor leaves lottieAnimationId at 0; every step built in this activity
         * uses it.
         */
        constructor(title: String?, image: Int, action: Action, actionParameters: JSONObject?) : this(title, 0, image, action, actionParameters) {
        }

        /**
         * Next, documentation, Calibrate and end use the button; the other four are questions
         * answered through AnswersSection rows.
         */
        enum class Action {
            Next, isEquipmentConnected, documentation, Calibrate, end, choosePhCalibrationType, chooseRedOxCalibrationType, chooseConductivityCalibrationType
        }
    }

    /**
     * Draws the answer buttons for the current step. It stores no answers of its own and reads
     * activity.step on every call, so the adapter only has to be refreshed after step changes.
     */
    data class AnswersSection (var activity: StepByStepPRCT2121SetupActivity, var index: Int) : Section(R.layout.step_by_step_button_listitem) {

        /**
         * These counts must match the position branches in onBindItemViewHolder and
         * handleAnwerClick; for example, the pH question's 3 rows map to 7.00, 10.01 and ignore.
         */
        override fun getContentItemsTotal(): Int {
                return when (activity.calibrationSteps?.get(activity.step)?.action) {
                CalibrationStep.Action.isEquipmentConnected -> 2
                CalibrationStep.Action.choosePhCalibrationType -> 3
                CalibrationStep.Action.chooseRedOxCalibrationType -> 2
                CalibrationStep.Action.chooseConductivityCalibrationType -> 2
                else -> 0
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return AnswersViewHolder(view)
        }

        /**
         * Labels come from resources and fixed values, not from the step's responses JSON.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val answersHolder = holder as AnswersViewHolder
            when (activity.calibrationSteps?.get(activity.step)?.action) {
                CalibrationStep.Action.isEquipmentConnected -> {
                        if (position == 0) {
                        answersHolder.tvTitle.text = activity.getString(R.string.yes)
                    } else if (position == 1) {
                        answersHolder.tvTitle.text = activity.getString(R.string.no)
                    }
                }
                CalibrationStep.Action.choosePhCalibrationType -> {
                    if (position == 0) {
                        answersHolder.tvTitle.text = String.format("%s %s", activity.getString(R.string.pH), "7.00")
                    } else if (position == 1) {
                        answersHolder.tvTitle.text = String.format("%s %s", activity.getString(R.string.pH), "10.01")
                    } else if (position == 2) {
                        answersHolder.tvTitle.text = activity.getString(R.string.ignore)
                    }
                }
                CalibrationStep.Action.chooseRedOxCalibrationType -> {
                    if (position == 0) {
                        answersHolder.tvTitle.text = java.lang.String.format("%s %s", "redox", "240")
                    } else if (position == 1) {
                        answersHolder.tvTitle.text = activity.getString(R.string.ignore)
                    }
                }
                CalibrationStep.Action.chooseConductivityCalibrationType -> {
                    if (position == 0) {
                        answersHolder.tvTitle.text = java.lang.String.format("%s %s", activity.getString(R.string.conductivity), "1413")
                    } else if (position == 1) {
                        answersHolder.tvTitle.text = activity.getString(R.string.ignore)
                    }
                }
                else -> {}
            }
            // Only the position and the step are captured. The action is read again from the
            // current step when the click is handled; taps on rows of an earlier step are ignored.
            val boundStep = activity.step
            answersHolder.tvTitle.setOnClickListener { view -> if (activity.step == boundStep) activity.handleAnwerClick(position) }
        }

        /**
         * A single view type, since every row uses the same button layout.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        inner class AnswersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: Button = view.findViewById(R.id.button)
        }
    }

    /**
     * Wraps SectionedRecyclerViewAdapter with one section keyed "1".
     */
    private inner class StepByStepPRCT2121RecyclerViewAdapter(var activity: StepByStepPRCT2121SetupActivity) : SectionedRecyclerViewAdapter() {
        init {
            addSection("1", AnswersSection(activity, 0))
        }

        /**
         * A full refresh is used because the row count changes with the step, for example from 2
         * rows on the sensor question to 3 on the pH question.
         */
        fun update() {
            notifyDataSetChanged()
        }

    }

    /**
     * Writes temperature defaults into input 0 of the given product and into that input's first
     * sensor entry, creating the entry when the list is empty. The product must be non-null with
     * inputs present, otherwise the !! or the index throws.
     */
    private fun setDefaultTemperatureConfig(device: Product?) {
        val input = device!!.inputsData!!.mInputs[0]
        if (input!!.getSensors().isEmpty()) {
            input!!.getSensors().add(Input())
        }
        input.getSensors().first()?.name = SensorType.thermometer_PT100.toString()
        input.getSensors().first()?.type = SensorType.thermometer_PT100
        input.getSensors().first()?.interval = 30
        input.getSensors().first()?.function = "x"
        input.getSensors().first()?.reverseFunction = "x"
        input.getSensors().first()?.unitType = SensorUnit.degreeCelsius
        input.getSensors().first()?.subType = 7

        // The input itself is typed as modbusRTU1, while its first sensor carries the physical
        // sensor type; input and sensor get the same subType.
        input.type = SensorType.modbusRTU1
        input.subType = 7
        input.name = "PRCT2121D_TEMPERATURE"
        input.interval = 30
        input.channel = 1
    }

    /**
     * Follows the temperature pattern for input 1, with the pH type and unit, subType 4 and
     * channel 1.
     */
    private fun setDefaultPhConfig(device: Product?) {
        val input = device!!.inputsData!!.mInputs[1]
        if (input!!.getSensors().isEmpty()) {
            input!!.getSensors().add(Input())
        }
        input.getSensors().first()?.name = SensorType.pHSensor.toString()
        input.getSensors().first()?.type = SensorType.pHSensor
        input.getSensors().first()?.interval = 30
        input.getSensors().first()?.function = "x"
        input.getSensors().first()?.reverseFunction = "x"
        input.getSensors().first()?.unitType = SensorUnit.pH
        input.getSensors().first()?.subType = 4 // pH

        input.type = SensorType.modbusRTU1
        input.subType = 4
        input.name = "PRCT2121D_PH"
        input.interval = 30
        input.channel = 1
    }

    /**
     * Input 2 receives the redox defaults, with subType 5 and channel 2.
     */
    private fun setDefaultRedOxConfig(device: Product?) {
        val input = device!!.inputsData!!.mInputs[2]
        if (input!!.getSensors().isEmpty()) {
            input!!.getSensors().add(Input())
        }
        input.getSensors().first()?.name = SensorType.redoxSensor.toString()
        input.getSensors().first()?.type = SensorType.redoxSensor
        input.getSensors().first()?.interval = 30
        input.getSensors().first()?.function = "x"
        input.getSensors().first()?.reverseFunction = "x"
        input.getSensors().first()?.unitType = SensorUnit.redox
        input.getSensors().first()?.subType = 5 // redox

        input.type = SensorType.modbusRTU1
        input.subType = 5
        input.name = "PRCT2121D_REDOX"
        input.interval = 30
        input.channel = 2
    }

    /**
     * Input 3 receives the conductivity defaults, with subType 6 and channel 4, so the product
     * needs at least four inputs for setDefaultConfig to finish.
     */
    private fun setDefaultConductivityConfig(device: Product?) {
        val input = device!!.inputsData!!.mInputs[3]
        if (input!!.getSensors().isEmpty()) {
            input!!.getSensors().add(Input())
        }
        input.getSensors().first()?.name = SensorType.conductivitySensor.toString()
        input.getSensors().first()?.type = SensorType.conductivitySensor
        input.getSensors().first()?.interval = 30
        input.getSensors().first()?.function = "x"
        input.getSensors().first()?.reverseFunction = "x"
        input.getSensors().first()?.unitType = SensorUnit.milliSiemens
        input.getSensors().first()?.subType = 6 // conductivity

        input.type = SensorType.modbusRTU1
        input.subType = 6
        input.name = "PRCT2121D_CONDUCTIVITY"
        input.interval = 30
        input.channel = 4
    }

    /**
     * Applies all four defaults to the cached copy of the device, not to device itself; callers
     * then send that cache to the board or to the server.
     */
    fun setDefaultConfig() {
        val c = DataManager.getInstance().getDeviceCache(device!!)

        setDefaultTemperatureConfig(c)
        setDefaultPhConfig(c)
        setDefaultRedOxConfig(c)
        setDefaultConductivityConfig(c)
    }



    /**
     * Acts only on events for this device and only while resumed. Code 3 runs
     * onProductIdentification. Code 1 plays a sound, hides the busy state, shows connectperdue at
     * most once and redraws. Codes 6 and 4 move step according to isFirstStatus and the current
     * action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public override fun onProductEvent(event: ProductEvent) {
        // Events that arrive while the activity is paused are dropped.
        if (this.isResumed && event.product != null ) {
            if (event.product == device) {
                when (event.type) {
                    3 -> onProductIdentification(device!!)
                    1 ->                     {
                        SoundPlayer.getInstance().playSound(false)
                        showBusy(false)
                        if (!mWarningTold) {
                            App.getInstance().infoManager.showMessage(mThisActivity, R.string.connectperdue)
                            mWarningTold = true
                        }
                        updateUI()
                    }
                    6 -> {
                        showBusy(false)

                        // While isFirstStatus is set, the cached fields are copied to device and
                        // step jumps to the nextIndex of the row chosen earlier; with selectedRow
                        // 0 that is index 2, the pH question. Clearing the flag sends the next
                        // code 6 through the offset check.
                        if (isFirstStatus) {
                            isFirstStatus = false
                            val c = DataManager.getInstance().getDeviceCache(device)
                            c!!.copyFieldsTo(device)


                            val actionParameters = calibrationSteps?.get(step)?.actionParameters
                            val objectArray = actionParameters?.getJSONArray("responses")
                            if (objectArray != null) {
                                step = (objectArray.get(selectedRow) as JSONObject).getInt("nextIndex")
                            }
                            updateUI()
                        } else {
                            // Offset too large: the probe is considered faulty
                            if((Math.abs(event.body.getInt("calibrationResultOffset")) > 100)) {
                                // The offset is compared by absolute value, so -150 and 150 both
                                // open the popup, while 100 still counts as a success.
                                showFaultyProbePopup()
                            } else {
                                // A good result moves one step ahead, to the next question or to
                                // the end step.
                                step++
                                updateUI()
                            }
                        }
                    }
                    // Code 4 is handled only on the sensor-connected question and on Calibrate
                    // steps; other actions ignore it.
                    4 -> {
                        when (calibrationSteps?.get(step)?.action) {

                            CalibrationStep.Action.isEquipmentConnected -> {

                                if (isFirstStatus) {
                                    // When an update is available, the jump to nextIndex only
                                    // happens from the popup callback. Otherwise the probes'
                                    // default configuration is put in the cache and written to
                                    // the board, and nothing advances here.
                                    if (isUpdateAvailable(device)) {
                                        showControllerUpdateRequiredPopup(device) {
                                            val actionParameters = calibrationSteps?.get(step)?.actionParameters
                                            val objectArray = actionParameters?.getJSONArray("responses")
                                            if (objectArray != null) {
                                                step = (objectArray.get(selectedRow) as JSONObject).getInt("nextIndex")
                                            }
                                            updateUI();
                                        }
                                    } else {
                                        setDefaultConfig()
                                        device!!.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null)
                                    }
                                } else {
                                    // Without isFirstStatus, the same nextIndex jump as for code 6
                                    // happens directly, for example to index 2 for row 0.
                                    showBusy(false)
                                    val actionParameters = calibrationSteps?.get(step)?.actionParameters
                                    val objectArray = actionParameters?.getJSONArray("responses")
                                    if (objectArray != null) {
                                        step = (objectArray.get(selectedRow) as JSONObject).getInt("nextIndex")
                                    }
                                    updateUI()
                                }
                            }

                            // A Calibrate step advances one position on code 4 without any offset
                            // check.
                            CalibrationStep.Action.Calibrate -> {
                                    showBusy(false)
                                    step++
                                    updateUI()
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the registration chain addDevice, addDeviceToGarden, addDeviceToPool,
     * handleDeviceAdded, presentMainView. Every network failure along it hides the busy state and
     * shows the errorInternetNotAvailable popup, leaving the user on the end step.
     */
    private fun addDevice() {
        showBusy(true)
        // With an empty idIJC, the chain waits for addModuleToUser to succeed; otherwise that call
        // is made without callbacks and the chain continues at once.
        if (device?.manufacturerData!!.idIJC.length == 0) {
            Networking.addModuleToUser(device, {
                addDeviceToGarden()
            }, {
                showBusy(false)
                App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
            })
        } else {
            Networking.addModuleToUser(device)
            addDeviceToGarden()
        }
    }

    private fun addDeviceToGarden() {
        if (connectedGarden != null) {
            // A device that cannot join a garden goes straight to the pool stage.
            if (!device!!.canBeAddedToGarden()) {
                addDeviceToPool()
            } else {
                // The serial number goes into the local garden list before the network request,
                // whatever the request's outcome.
                connectedGarden.productsSerialNumbers.add(device!!.manufacturerData!!.getSN())
                Networking.addModuleToGarden(device, connectedGarden, {
                    addDeviceToPool()
                }, {
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                })
            }
        } else if (App.getInstance().isConnectedGardenBased() && device!!.canBeAddedToGarden()) {
            // In a garden-based app, a device that could join a garden but has no garden loaded
            // stops here with the error popup.
            showBusy(false)
            App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        } else {
            addDeviceToPool()
        }
    }

    /**
     * Mirrors addDeviceToGarden for the pool: it joins connectedPool when allowed, shows the error
     * when a pool-based app has no pool for an eligible device, and otherwise moves on.
     */
    private fun addDeviceToPool() {
        if (connectedPool != null) {
            if (device!!.canBeAddedToPool()) {
                Networking.addModuleToPool(device, connectedPool, {
                    handleDeviceAdded()
                }, {
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                })
            } else {
                handleDeviceAdded()
            }
        } else if (App.getInstance().isConnectedPoolBased() && device!!.canBeAddedToPool()) {
            showBusy(false)
            App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        } else {
            handleDeviceAdded()
        }
    }

    /**
     * Writes the sensor defaults into the cache and uploads that cache with updateIJCModule; only
     * a success leads to the main view. Nothing happens when device is null.
     */
    private fun handleDeviceAdded() {
        if (device != null) {
            setDefaultConfig()
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), {
                presentMainView()
            }, {
                showBusy(false)
                App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
            })
        }
    }

    /**
     * Reports a faulty probe. The dialog can only be closed with its Done button, which advances
     * one step just as a successful calibration does.
     */
    private fun showFaultyProbePopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle))
        builder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.done) { dialog: DialogInterface?, which: Int ->
            step++
            updateUI()
        }
        val dialog = builder.show()
        // getButton is called after show because AlertDialog creates its buttons only when it is
        // shown.
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary))
    }

    private fun handleFaultyProbeEnd() {
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from the main
     * view cannot return to the wizard.
     */
    private fun presentMainView() {
        val intent = App.getMainViewIntent(mThisActivity)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        finish()
    }

    /**
     * After the base handling, code 1 for this device refreshes the button's enabled state on the
     * sensor question and on Calibrate steps, using the same Bluetooth test as updateUI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public override fun onBluetoothEvent(event: BluetoothEvent) {
        super.onBluetoothEvent(event)
        if (this.isResumed) {
            if (event.product == device) {
                when (event.type) {
                    1 -> {
                        if (calibrationSteps?.get(step)?.action == CalibrationStep.Action.isEquipmentConnected || calibrationSteps?.get(step)?.action == CalibrationStep.Action.Calibrate) {
                            enableView(button, device!!.communicationData.isByBluetooth() && device!!.communicationData.bluetoothDevice != null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning with OK from REQUEST_BLE_DFU sets isFirstStatus, so the next status event takes
     * the first-status path, and advances one step; any other result code changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BaseActivity.REQUEST_BLE_DFU) {
            if (resultCode != Activity.RESULT_OK) return

            isFirstStatus = true
            step++
            updateUI()
        } else if (requestCode == RETURN_FROM_CMD) {
            handleFaultyProbeEnd()
        }
    }

    /**
     * super runs first; afterwards, in the installation flow with a pool loaded, the pool sensor
     * is removed from connectedPool.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        if(connectedPool != null && fromInstallation) {
            connectedPool.removeDevice(connectedPool.getPoolSensor())
        }
    }


    /**
     * Handles a tap on answer row position for the current step. On the sensor question, yes
     * starts a read and no jumps to the documentation step. On each calibration question, choosing
     * a calibration inserts its steps and moves onto the first of them, while ignore just moves
     * one step ahead.
     */
    fun handleAnwerClick(position: Int) {

        when (calibrationSteps?.get(step)?.action) {
            CalibrationStep.Action.isEquipmentConnected -> {
                    // selectedRow is kept for the ProductEvent handlers, which resolve the yes
                    // answer only after the device replies.
                    selectedRow = position
                    when (position) {
                    0 -> {
                        // The busy indicator stays until a ProductEvent hides it.
                        showBusy(true)
                        device!!.setupRead()
                    }
                    1 -> {
                        // For no, responses[1].nextIndex is 1, the plug-in instructions.
                        val actionParameters = calibrationSteps?.get(step)?.actionParameters
                        val objectArray = actionParameters?.getJSONArray("responses")
                        val answer = objectArray?.get(position) as? JSONObject
                        if (answer != null) {
                            step = answer.getInt("nextIndex")
                            updateUI()
                        }
                    }
                }
            }
            CalibrationStep.Action.choosePhCalibrationType -> {
                when (position) {
                    0 -> {
                        calibrationType = 1
                        // Worked example: at step 2, choosing pH 7.00 inserts an open-sachet Next
                        // step at 3 and a Calibrate step at 4. Redox shifts to 5, conductivity to
                        // 6 and end to 7, and step becomes 3.
                        calibrationSteps?.addAll(step + 1, listOf(CalibrationStep(String.format(getString(R.string.openThePhXSolutionSachet), "7.00"), R.drawable.open_ph7_sachet, CalibrationStep.Action.Next, null),
                            CalibrationStep(String.format(getString(R.string.dipTheProbeInThePhXSolutionSachet), "7.00"), R.drawable.put_probe_into_ph7_sachet, CalibrationStep.Action.Calibrate, JSONObject("{\"referenceValue\": 260, \"inputIndex\": 1},"))))

                        step++
                        updateUI()
                    }
                    1 -> {
                        calibrationType = 1
                        calibrationSteps?.addAll(step + 1, listOf(CalibrationStep(String.format(getString(R.string.openThePhXSolutionSachet), "10.01"), R.drawable.open_ph10_sachet, CalibrationStep.Action.Next, null),
                            CalibrationStep(String.format(getString(R.string.dipTheProbeInThePhXSolutionSachet), "10.01"), R.drawable.put_probe_into_ph10_sachet, CalibrationStep.Action.Calibrate, JSONObject("{\"referenceValue\": 264, \"inputIndex\": 1}," ))))

                        step++
                        updateUI()
                    }

                    // Ignore inserts nothing, so step 3 is then the redox question.
                    2 -> {
                        calibrationType = 0
                        step++
                        updateUI()
                    }
                }
            }
            CalibrationStep.Action.chooseRedOxCalibrationType -> {
                when (position) {
                    0 -> {
                        calibrationType = 1
                        // Redox gets only a Calibrate step, with no separate open-sachet step
                        // before it.
                        calibrationSteps?.addAll(step + 1, listOf(
                            CalibrationStep(String.format(getString(R.string.dipTheProbeInTheRedOxXSolutionSachet), "240"), R.drawable.put_probe_into_ph7_sachet, CalibrationStep.Action.Calibrate, JSONObject("{\"referenceValue\": 240, \"inputIndex\": 2}," ))))
                        step++
                        updateUI()
                    }
                    1 -> {
                        calibrationType = 0
                        step++
                        updateUI()
                    }
                }
            }
            // Conductivity follows the redox pattern with one Calibrate step for input 3; after
            // ignoring it, or after its calibration, the wizard reaches the end step.
            CalibrationStep.Action.chooseConductivityCalibrationType -> {
                when (position) {
                    0 -> {
                        calibrationType = 1
                        calibrationSteps?.addAll(step + 1, listOf(
                            CalibrationStep(String.format(getString(R.string.dipTheProbeInTheConductiveXSolutionSachet), "1413"), R.drawable.put_probe_into_ph7_sachet, CalibrationStep.Action.Calibrate, JSONObject("{\"referenceValue\": 1413, \"inputIndex\": 3}," ))))
                        step++
                        updateUI()
                    }
                    1 -> {
                        calibrationType = 0
                        step++
                        updateUI()
                    }
                }
            }
            else -> {}
        }
    }


    companion object {
        /**
         * Request code compared in onActivityResult, where it leads to handleFaultyProbeEnd.
         */
        private const val RETURN_FROM_CMD = 1
        /**
         * Fades view out, runs runnable once the fade-out ends, then fades the view back in. The
         * change runs from the animation listener, so with a null view no animation starts and
         * runnable never runs.
         */
        fun animatedChange(context: Context?, view: View?, runnable: Runnable) {
            val fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
            val fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            // Apply the change once faded out, then fade back in
            fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    runnable.run()
                    view?.startAnimation(fadeInAnimation)
                }
            })
            view?.startAnimation(fadeOutAnimation)
        }

    }
}
