/*
 * Shows and edits one output of a pool device: its mode, setpoint, state, boost and salt level,
 * plus UV and electrolysis ratios for one device configuration. onCreate reads the two device
 * serial numbers and the input and output indexes, looks the devices up in DataManager, and parses
 * the output's confirmed and pending ipx JSON into poolTechOutput and pendingPoolTechOutput. The
 * adapter picks its sections once, from the output type and configuration codes, and each section
 * reads the activity's fields every time it binds. A change goes out through a popup that sends a
 * small JSON object with Networking.sendIpxData. On success that object is merged into
 * output.pendingIpxDataJson, the device is saved and updateUI reparses and redraws the list.
 * parsePoolTechOutput must run before the adapter is built, because the adapter's init reads
 * poolTechOutput.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONArray
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.json.JSONException
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import java.util.Locale
import androidx.recyclerview.widget.RecyclerView.ViewHolder

/**
 * Manages a PoolTech output ([Output])
 */
class PoolTechOutputActivity : WFBLActivity() {

    private lateinit var toolbar: Toolbar
    /**
     * Key for DataManager.getDevice. It is read from the saved state, or otherwise from the intent
     * extras.
     */
    private var poolTechDeviceSerialNumber: String? = null
    /**
     * Key of the device whose pool programming supplies pumpProgram. It is resolved in the same
     * way as the serial number above.
     */
    private var pumpControllerSerialNumber: String? = null
    /**
     * Assigned in onCreate only when both serial numbers are non-null.
     */
    private lateinit var poolTechDevice: Product
    private lateinit var pumpController: Product
    /**
     * Index into the pool device's inputs. Only -1 leaves input null. A null index falls back to
     * 0, so 2 selects mInputs[2] and null selects mInputs[0].
     */
    private var inputIndex: Int? = null
    /**
     * Index into the list returned by outputsWithIpxDataSetted(), not into every output of the
     * device. A null index falls back to 0.
     */
    private var outputIndex: Int? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerViewAdapter: PoolTechOutputRecyclerViewAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Stays null until the limited-access listener is installed. The null check in updateUI then
     * keeps a second listener from being added on later refreshes.
     */
    private var limitedAccessTouchListener: RecyclerView.OnItemTouchListener? = null
    private var curvesView : CurvesView? = null

    /**
     * Model of the output being edited. It holds both the confirmed ipxDataJSON and the
     * pendingIpxDataJson built up by this screen.
     */
    private lateinit var output: Output
    /**
     * Parsed from the confirmed ipxDataJSON. It is the fallback for every value that has no
     * pending counterpart.
     */
    private lateinit var poolTechOutput: PoolTech.Output
    /**
     * Parsed from the pending JSON. A non-null field here means a change was sent but not yet
     * confirmed, and the sections show it in place of the confirmed value.
     */
    private lateinit var pendingPoolTechOutput: PoolTech.Output
    /** The input the output we are configuring reflects. */
    private var input: Input? = null
    /**
     * The pump controller's program whose type is poolPump. Every section blocks editing while its
     * state is inactive.
     */
    private lateinit var pumpProgram: PoolProgramming.PoolProgram

    /**
     * Resolves devices, input and output before any view is built, because the header text and the
     * adapter's sections both depend on the parsed output.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pooltech_output_activity)

        // A saved instance state takes precedence over the intent. Bundle.getInt returns 0 for an
        // absent key, so a missing index selects the first element.
        if (savedInstanceState != null) {
            poolTechDeviceSerialNumber = savedInstanceState.getString("poolTechDeviceSerialNumber")
            pumpControllerSerialNumber = savedInstanceState.getString("pumpControllerSerialNumber")
            inputIndex = savedInstanceState.getInt("inputIndex")
            outputIndex = savedInstanceState.getInt("outputIndex")
        }
        else if (intent != null && intent.getExtras() != null) {
            poolTechDeviceSerialNumber = intent.getStringExtra("poolTechDeviceSerialNumber")
            pumpControllerSerialNumber = intent.getStringExtra("pumpControllerSerialNumber")
            // Without these extras both indexes default to 0.
            inputIndex = intent.getIntExtra("inputIndex", 0)
            outputIndex = intent.getIntExtra("outputIndex", 0)
        }

        // The copies are read-only locals, so the null check below can smart-cast them. Kotlin
        // does not smart-cast mutable class properties.
        val Uid_poolTech = poolTechDeviceSerialNumber
        val Uid_controller = pumpControllerSerialNumber

        if (Uid_poolTech != null && Uid_controller != null) {
            poolTechDevice = DataManager.getInstance().getDevice(Uid_poolTech)
            pumpController = DataManager.getInstance().getDevice(Uid_controller)

            // -1 means the output is tied to no input, and input then stays null. Some mode
            // choices and setpoint bounds depend on that.
            if(inputIndex == null || inputIndex!! != -1) {
                input = poolTechDevice!!.inputsData.mInputs.get(inputIndex?: 0)
            }
            // The index is taken from the list returned by outputsWithIpxDataSetted(). An index
            // that is out of range for that list throws.
            output = poolTechDevice!!.outputsWithIpxDataSetted().get(outputIndex?: 0)

            if (pumpController.poolProgramming != null) {
                // first throws NoSuchElementException when the controller has no program of type
                // poolPump.
                pumpProgram = pumpController!!.poolProgramming.mPrograms.first { it.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump }
            }
        } else {
            finish()
        }

        // Must come before the adapter is created below, since the adapter's init reads
        // poolTechOutput.type.
        parsePoolTechOutput()

        toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        if (getSupportActionBar() != null) {
            getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()?.setDisplayShowHomeEnabled(true)
        }
        // The toolbar's up arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(View.OnClickListener { onBackPressed() })

        mEnteteTextView = findViewById(R.id.enteteTextView)
        // The header shows the output type's display name. A null type leaves it empty.
        mEnteteTextView.text = poolTechOutput.type?.displayName()

        // The same three-part test appears in the adapter's init, so the title switches to the UV
        // text exactly when the list uses the UV and electrolysis ratio layout.
        if(poolTechDevice.ipxData.parseConfigurationCodeBCValue() == "42" && poolTechDevice.ipxData.parseConfigurationCodeGHValue() == "34" && poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
            mEnteteTextView.text = getString(R.string.uvTreatment)
        }

        mRecyclerView = findViewById(R.id.recyclerView)
        // The adapter fixes its sections at construction. Later refreshes only rebind them through
        // update().
        mRecyclerViewAdapter= PoolTechOutputRecyclerViewAdapter(this)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mRecyclerViewAdapter

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        // A pull-to-refresh gesture fetches the device again through onClickRefresh. Both of its
        // callbacks stop the spinner.
        swipeRefreshLayout.setOnRefreshListener({ onClickRefresh() })
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)
    }

    /**
     * Every return to the foreground, for example coming back from the alarms screen, reparses the
     * output and rebinds the list.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }
    
    /**
     * Reparses both JSON objects, then rebinds every section so they read the new values.
     * Networking success callbacks call it after each send.
     */
    override fun updateUI() {
        parsePoolTechOutput()

        // update() only calls notifyDataSetChanged. The set of sections stays the same even if the
        // output type in the new JSON differs.
        mRecyclerViewAdapter.update()

        // In limited access mode, touches on the list are intercepted
        if (connectedPool.limitedAccess == true && limitedAccessTouchListener == null) {
            // Returning true claims each gesture on the list, so the item click listeners never
            // fire. RecyclerView sends the rest of a claimed gesture to onTouchEvent, which does
            // nothing.
            limitedAccessTouchListener = object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent?): Boolean {
                    // Looks up the visible activity through App and calls
                    // showUpdatingPopupAndHideItAfter3s only when that activity is this screen's
                    // type.
                    val activity = App.getInstance().activityVisible as? PoolTechOutputActivity

                    activity?.showUpdatingPopupAndHideItAfter3s()

                    return true
                }
                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) { }
                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
            }
            // Added at most once, because the field is non-null after this point and the condition
            // above stays false.
            mRecyclerView.addOnItemTouchListener(limitedAccessTouchListener!!)
        }
    }

    /**
     * An absent pending JSON is parsed as an empty object, so pendingPoolTechOutput is always a
     * parsed instance. The sections only test its fields for null.
     */
    fun parsePoolTechOutput() {
        poolTechOutput = PoolTech.Output.parseFromJson(output.ipxDataJSON)
        // Nothing in this class ever resets pendingIpxDataJson. Pending values clear only when the
        // output model is replaced elsewhere, for example by the refresh below.
        pendingPoolTechOutput = PoolTech.Output.parseFromJson(output.pendingIpxDataJson ?: JSONObject())
    }

    /**
     * Asks Networking for the pool device's module. On success the list is reparsed and redrawn.
     * On failure a popup reports that the internet is unavailable.
     */
    fun onClickRefresh() {
        Networking.getModule(
            poolTechDevice,
            {
                swipeRefreshLayout.isRefreshing = false
                updateUI()
            },
            {
                swipeRefreshLayout.isRefreshing = false
                App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity?, mThisActivity.getString(R.string.errorInternetNotAvailable))
        }
        )
    }

    /**
     * The alarms go to ElectrolyzerAlarmsActivity as a JSON string under the "alarms" extra,
     * followed by the slide animation.
     */
    fun showAlarms(alarms: JSONArray) {
        val intent = Intent(this, ElectrolyzerAlarmsActivity::class.java)
        intent.putExtra("alarms", alarms.toString())
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }




    // Offers every mode except the current one and sends the chosen one to the device
    private fun modePopup() {
        // One builder serves all four output types. For any other type it gets no items and the
        // dialog shows only its title.
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.mode))

        if (poolTechOutput.type == IpxOutputType.CONTROLLER) {
            // The effective mode: a pending mode hides the confirmed one, so the current choice is
            // left out even before the device confirms it.
            val mode = pendingPoolTechOutput.controllerMode ?: poolTechOutput.controllerMode
            val array = arrayListOf(PoolTech.ControllerMode.OFF, PoolTech.ControllerMode.AUTO)
            // filteredArray and the labels built from it share indexes, so the i passed to the
            // click callback maps back to filteredArray[i]. For example, with mode OFF the only
            // item is AUTO at index 0.
            val filteredArray = array.filter { it != mode }
            val modeArray = filteredArray.map { it.displayName(input) }
            builder.setItems(modeArray.toTypedArray()) { _, i ->
                val pendingIpxData = JSONObject()
                try {
                    // A JSONException is silently ignored here. The request is then sent without
                    // the key.
                    pendingIpxData.put("controllerMode", filteredArray[i].mode) }
                catch (e: JSONException) {}
                showBusy(true)
                // On success the change merges into the output's pending JSON. The new object
                // becomes the whole pending JSON if there was none; otherwise only this key is
                // overwritten, so a pending setpoint survives a mode change. The device is then
                // saved and the list reparsed.
                Networking.sendIpxData(output.getmId(), pendingIpxData,
                    success = {

                        if (output.pendingIpxDataJson == null) output.pendingIpxDataJson =
                            pendingIpxData
                        else {
                            try {
                                // Overwrites only controllerMode and leaves other pending keys as
                                // they are.
                                output.pendingIpxDataJson!!.put("controllerMode", filteredArray[i].mode)
                            }
                            catch (e: JSONException) {}
                        }
                        showBusy(false)
                        val df = DataManager.getInstance()
                        df.saveCurrent(poolTechDevice as Product)

                        updateUI()
                    },
                    error = {
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity,
                            mThisActivity.getString(R.string.errorInternetNotAvailable))

                    }
                )
            }
        }
        else if (poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
            // The same effective-mode rule applies to the electrolyzer, pending first and
            // confirmed second.
            val mode = pendingPoolTechOutput.electrolyzerMode ?: poolTechOutput.electrolyzerMode
            val array = arrayListOf(PoolTech.ElectrolyzerMode.OFF, PoolTech.ElectrolyzerMode.PERCENTAGE)
            // AUTO is offered only when the output is tied to an input. Without one the choices
            // are OFF and PERCENTAGE, minus the current mode.
            if (input != null) {
                array.add(PoolTech.ElectrolyzerMode.AUTO)
            }
            // Example: with an input and the current mode PERCENTAGE, the list is [OFF, AUTO].
            val filteredArray = array.filter { it != mode }
            val modeArray = filteredArray.map { it.displayName(input) }
            builder.setItems(modeArray.toTypedArray()) { dialog, i ->
                val pendingIpxData = JSONObject()
                try {
                    pendingIpxData.put("electrolyzerMode", filteredArray[i].mode)
                }
                catch (e: JSONException) {}
                showBusy(true)
                // Same send, merge, save and refresh sequence as the controller branch, keyed by
                // electrolyzerMode.
                Networking.sendIpxData(output.getmId(), pendingIpxData,
                    success = {

                        if (output.pendingIpxDataJson == null) output.pendingIpxDataJson =
                            pendingIpxData
                        else {
                            try {
                                output.pendingIpxDataJson!!.put(
                                    "electrolyzerMode",
                                    filteredArray[i].mode
                                )
                            } catch (e: JSONException) {}
                        }
                        showBusy(false)
                        val df = DataManager.getInstance()
                        df.saveCurrent(poolTechDevice as Product)

                        updateUI()
                    },
                    error = {
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity,
                            mThisActivity.getString(R.string.errorInternetNotAvailable))

                    }
                )
            }
        }
        else if (poolTechOutput.type == IpxOutputType.CHLORINEDISPENSER) {
            // The dispenser follows the same rules with MANUAL in place of PERCENTAGE, and AUTO
            // again requires an input.
            val mode = pendingPoolTechOutput.dispenserMode ?: poolTechOutput.dispenserMode
            val array = arrayListOf(PoolTech.DispenserMode.OFF, PoolTech.DispenserMode.MANUAL)
            if (input != null) {
                array.add(PoolTech.DispenserMode.AUTO)
            }
            val filteredArray = array.filter { it != mode }
            val modeArray = filteredArray.map { it.displayName(input) }
            builder.setItems(modeArray.toTypedArray()) { dialog, i ->
                val pendingIpxData = JSONObject()
                try {
                    pendingIpxData.put("dispenserMode", filteredArray[i].mode) }
                catch (e: JSONException) {}
                showBusy(true)
                // Same send, merge, save and refresh sequence, keyed by dispenserMode.
                Networking.sendIpxData(output.getmId(), pendingIpxData,
                    success = {

                        if (output.pendingIpxDataJson == null) output.pendingIpxDataJson = pendingIpxData
                        else {
                            try {
                                output.pendingIpxDataJson!!.put("dispenserMode", filteredArray[i].mode)
                            }
                            catch (e: JSONException) {}
                        }
                        showBusy(false)
                        val df = DataManager.getInstance()
                        df.saveCurrent(poolTechDevice as Product)

                        updateUI()
                    },
                    error = {
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity,
                            mThisActivity.getString(R.string.errorInternetNotAvailable))

                    }
                )
            }
        }
        else if (poolTechOutput.type == IpxOutputType.PHREGULATOR) {
            // pH modes do not depend on the input, so every PHMode value except the effective one
            // is offered.
            val mode = pendingPoolTechOutput.pHMode ?: poolTechOutput.pHMode
            val filteredArray = PoolTech.PHMode.values().filter { it != mode }
            // PHMode.displayName takes no input argument, unlike the other mode types.
            val modeArray = filteredArray.map { it.displayName() }
            builder.setItems(modeArray.toTypedArray()) { _, i ->
                val pendingIpxData = JSONObject()
                try {
                    pendingIpxData.put("pHMode", filteredArray[i].mode)
                }
                catch (e: JSONException) {}
                showBusy(true)
                // Same send, merge, save and refresh sequence, keyed by pHMode.
                Networking.sendIpxData(output.getmId(), pendingIpxData,
                    success = {
                        if (output.pendingIpxDataJson == null) output.pendingIpxDataJson = pendingIpxData
                        else {
                            try {
                                output.pendingIpxDataJson!!.put("pHMode", filteredArray[i].mode)
                            }
                            catch (e: JSONException) {}
                        }
                        showBusy(false)
                        val df = DataManager.getInstance()
                        df.saveCurrent(poolTechDevice as Product)
                        updateUI()
                    },
                    error = {
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity,
                            mThisActivity.getString(R.string.errorInternetNotAvailable))

                    }
                )
            }
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
        val color = ContextCompat.getColor(this, R.color.primary)
        // -2 is the value of DialogInterface.BUTTON_NEGATIVE.
        dialog.getButton(-2).setTextColor(color)
    }




    /**
     * Does the pH-mode success steps as a standalone method: merge which's mode into the pending
     * JSON, clear the busy state, save the device and redraw.
     */
    private fun modePopupSave(pendingIpxData: JSONObject, filteredArray: List<PoolTech.PHMode>, which : Int) {
        // Adopts the given object when nothing is pending. Otherwise it overwrites only the pHMode
        // key in the existing pending JSON.
        if (output.pendingIpxDataJson == null) {
            output.pendingIpxDataJson = pendingIpxData
        } else {
            try {
                output.pendingIpxDataJson.put("pHMode", filteredArray[which].mode)
            } catch (e: JSONException) {
            }
        }
        showBusy(false)
        val dataManager = DataManager.getInstance()
        // Saving the device keeps the merged pending JSON with it in DataManager.
        dataManager.saveCurrent(poolTechDevice)

        updateUI()
    }

    /**
     * Shows the same internet-unavailable popup that the inline error callbacks use.
     */
    private fun modePopupError() {
        App.getInstance().infoManager.showPopupCross(
                mThisActivity as AppCompatActivity,
                mThisActivity.getString(R.string.errorInternetNotAvailable)
        )
    }

    /**
     * Prompts for a new value of setpointKey, checks it live against regularExpression and [min,
     * max], and on OK sends it as an Int or a Double depending on isIntSetpoint. Used by the
     * setpoint, UV ratio and electrolysis ratio rows.
     */
    fun setpointPopup(isIntSetpoint: Boolean, min: Double, max: Double, regularExpression: String, setpointKey: String) {
        val dialogLayout = layoutInflater.inflate(R.layout.simple_edittext_layout, LinearLayout(mThisActivity), false)
        val editText = dialogLayout.findViewById<EditText>(R.id.editText)

        // The edit text is made focusable so the keyboard forced open below can type into it at
        // once.
        editText.isFocusable = true

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.setpoint)

        // Integer setpoints get a digits-only keyboard and whole-number bounds in the hint. With
        // min 0.0 and max 100.0 the hint reads 0 and 100, while the decimal branch shows 0.0 and
        // 100.0.
        if (isIntSetpoint) {
            editText.inputType = InputType.TYPE_CLASS_NUMBER
            editText.hint = String.format(getString(R.string.betweenXAndY), min.toInt().toString(), max.toInt().toString())
        } else {
            // Adds the decimal flag to the numeric class so a separator can be typed.
            editText.inputType = (EditorInfo.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
            editText.hint = String.format(getString(R.string.betweenXAndY), min.toString(), max.toString())
        }

        // Puts the cursor at the end of the empty field.
        editText.setSelection(editText.length())

        builder.setView(dialogLayout)
        // Cancel hides the keyboard explicitly, because the dialog forces it to stay visible.
        builder.setNegativeButton(R.string.cancel,  { dialogInterface, i ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        })

        // OK is enabled only after the text watcher below has accepted the text, so the parse here
        // runs on validated input. The value goes out as a one-key object.
        builder.setPositiveButton(R.string.ok, { dialogInterface, i ->
            val pendingIpxData = JSONObject()
            try {
                if (isIntSetpoint) {
                    // Sent as a JSON number, integer or decimal, to match the type the setpoint
                    // uses.
                    pendingIpxData.put(setpointKey, editText.text.toString().toInt())
                } else {
                    pendingIpxData.put(setpointKey, editText.text.toString().toDouble())
                }
            } catch (e: JSONException) {
            }

            showBusy(true)
            // Positional callbacks: success first, error second. On success the text is parsed
            // again and merged into the pending JSON under the same key.
            Networking.sendIpxData(output.getmId(), pendingIpxData, {
                // Same merge rule as the mode popup. The object is adopted whole, or a single key
                // is overwritten, so other pending changes are kept.
                if (output.pendingIpxDataJson == null) {
                    output.pendingIpxDataJson = pendingIpxData
                } else {
                    try {
                        if (isIntSetpoint) {
                            output.pendingIpxDataJson.put(setpointKey, editText.text.toString().toInt())
                        } else {
                            output.pendingIpxDataJson.put(setpointKey, editText.text.toString().toDouble())
                        }
                    } catch (e: JSONException) {
                    }
                }
                showBusy(false)
                val dataManager = DataManager.getInstance()
                // Saved before the redraw so the pending value persists with the device.
                dataManager.saveCurrent(poolTechDevice)

                updateUI()
            }, {
                // The error callback only informs the user, so the pending JSON is left untouched.
                App.getInstance().infoManager.showPopupCross(
                        mThisActivity as AppCompatActivity,
                        mThisActivity.getString(R.string.errorInternetNotAvailable)
                )
            })
        })

        // show() both creates and displays the dialog, so the buttons exist when they are styled
        // below.
        val dialog = builder.show()
        // Keeps the keyboard open as soon as the dialog appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // Enables the OK button only for values matching the expression and within range
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val value = editText.text.toString()
                val number = value.toDoubleOrNull()
                val isValid = Regex(regularExpression).matches(value) && number != null && number >= min && number <= max
                // The button's colour follows its enabled state, primary_dark when valid and
                // item_grey when not.
                val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positiveButton.isEnabled = isValid
                positiveButton.setTextColor(ContextCompat.getColor(this@PoolTechOutputActivity,
                        if (isValid) R.color.primary_dark else R.color.item_grey))
            }
        })

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark))
        // OK starts disabled and grey, because the watcher runs only after the first edit.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply {
            isEnabled = false
            setTextColor(ContextCompat.getColor(this@PoolTechOutputActivity, R.color.item_grey))
        }
    }

    /**
     * Offers every boost command except UNDEFINED and sends the chosen command's intValue under
     * "boostCommand".
     */
    private fun boostPopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.boost))

        // Unlike the mode popup, the current or pending command is not filtered out.
        val boostCommands = PoolTech.BoostCommand.values().filter { it != PoolTech.BoostCommand.UNDEFINED }

        val boostCommandsStr = boostCommands.map {
            it.displayName()
        }.toTypedArray()

        builder.setItems(boostCommandsStr) { dialogInterface, i ->
            val pendingIpxData = JSONObject()
            try {
                // The command travels as its integer value, not its name.
                pendingIpxData.put("boostCommand", boostCommands[i].intValue)
            } catch (e: JSONException) {
            }

            showBusy(true)
            // Same send, merge, save and refresh sequence, keyed by boostCommand. A pending
            // command makes the boost footer show the waiting-for-synchronization text.
            Networking.sendIpxData(output.getmId(), pendingIpxData, {
                if (output.pendingIpxDataJson == null) {
                    output.pendingIpxDataJson = pendingIpxData
                } else {
                    try {
                        output.pendingIpxDataJson.put("boostCommand", boostCommands[i].intValue)
                    } catch (e: JSONException) {
                    }
                }

                showBusy(false)
                val dataManager = DataManager.getInstance()
                dataManager.saveCurrent(poolTechDevice)

                updateUI()
            }, {
                App.getInstance().infoManager.showPopupCross(
                        mThisActivity as AppCompatActivity,
                        mThisActivity.getString(R.string.errorInternetNotAvailable)
                )
            })
        }

        val alert = builder.create()
        alert.show()
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    /**
     * Shown when the state row is tapped while the pump program is inactive. Its OK button only
     * dismisses.
     */
    fun inactiveFiltrationAlertPopup() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.filtrationInactive))
        builder.setMessage(getString(R.string.filtrationInactiveAlertText))
        builder.setPositiveButton(R.string.ok, { dialogInterface, i ->

        })

        val dialog = builder.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    /**
     * Shown when a mode, setpoint, ratio or boost row is tapped while the output reports state
     * alarms. Its OK button only dismisses.
     */
    fun deviceAlertPopup() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.alertsTriggered))
        builder.setMessage(getString(R.string.alertsTriggeredText))
        builder.setPositiveButton(R.string.ok, { dialogInterface, i ->

        })

        val dialog = builder.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    // ---------- RecyclerView implementation ----------

    class PoolTechOutputRecyclerViewAdapter(poolTechOutputActivity: PoolTechOutputActivity) : SectionedRecyclerViewAdapter() {

        /**
         * Sections are added once, in display order, with string keys "0" upward. ModeSection
         * tests whether it is section "0" to decide if its header shows the last communication
         * time.
         */
        init {
            // The same configuration test as the title override in onCreate. Here UV and
            // electrolysis ratio rows come first, then mode, setpoint, state and boost, with no
            // salt row.
            if (poolTechOutputActivity.poolTechDevice.ipxData.parseConfigurationCodeBCValue() == "42" && poolTechOutputActivity.poolTechDevice.ipxData.parseConfigurationCodeGHValue() == "34" && poolTechOutputActivity.poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
                addSection("0", UVRatioSection(poolTechOutputActivity, "", 0))
                addSection("1", ElectrolysisRatioSection(poolTechOutputActivity, "", 0))
                addSection("2", ModeSection(poolTechOutputActivity, "", 0))
                addSection("3", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("4", StateSection(poolTechOutputActivity, "", 0))
                addSection("5", BoostSection(poolTechOutputActivity, "", 0))
            } else {
                // Electrolyzer and controller outputs share a layout that adds boost and salt
                // rows. Any type not listed here gets no sections and an empty list.
                if (poolTechOutputActivity.poolTechOutput.type == IpxOutputType.ELECTROLYZER || poolTechOutputActivity.poolTechOutput.type == IpxOutputType.CONTROLLER) {
                    addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                    addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                    addSection("2", StateSection(poolTechOutputActivity, "", 0))
                    addSection("3", BoostSection(poolTechOutputActivity, "", 0))
                    addSection("4", SaltSection(poolTechOutputActivity, "", 0))
                } else if (poolTechOutputActivity.poolTechOutput.type == IpxOutputType.CHLORINEDISPENSER) {
                    addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                    addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                    addSection("2", StateSection(poolTechOutputActivity, "", 0))
                } else if (poolTechOutputActivity.poolTechOutput.type == IpxOutputType.PHREGULATOR) {
                    addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                    addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                    addSection("2", StateSection(poolTechOutputActivity, "", 0))
                }
            }
        }

        /**
         * Rebinding all rows makes every section read the activity's freshly parsed outputs.
         */
        fun update() {
           notifyDataSetChanged()
        }
    }





  /**
   * Single row that shows the effective mode of the output. Tapping it opens modePopup, or the
   * alert popup when alarms are present.
   */
  class ModeSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) :
    Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
      return HeaderViewHolder(view)
    }

    /**
     * The header of section "0" carries the last communication time. In the UV layout section "0"
     * is UVRatioSection, so this header is hidden there.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
      val headerViewHolder = holder as HeaderViewHolder
      headerViewHolder.tvTitle.isAllCaps = true

      if (activity.mRecyclerViewAdapter.getSection("0") == this) {
        // A null timestamp means no communication is recorded, and the header shows the
        // never-communicated text instead.
        activity.poolTechDevice.ipxData.lastIPXCommunication?.let { lastIPXCommunication ->
          headerViewHolder.tvTitle.text =
            App.getInstance().resources.getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(lastIPXCommunication)))
        } ?: run {
          headerViewHolder.tvTitle.text = activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
        }
        headerViewHolder.tvTitle.visibility = View.VISIBLE
      } else {
        headerViewHolder.tvTitle.visibility = View.GONE
      }
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
      return FooterViewHolder(view)
    }

    /**
     * The footer shows the waiting text while any pending mode field is set, whichever output type
     * it belongs to.
     */
    override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
      val footerViewHolder = holder as FooterViewHolder
      val pendingPoolTechOutput = activity.pendingPoolTechOutput

      if (!((pendingPoolTechOutput.controllerMode == null) &&
                    (pendingPoolTechOutput.electrolyzerMode == null) &&
                    (pendingPoolTechOutput.pHMode == null) &&
                    (pendingPoolTechOutput.dispenserMode == null)
                  )
      ) {
        footerViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
        footerViewHolder.tvTitle.visibility = View.VISIBLE
      } else {
        footerViewHolder.tvTitle.visibility = View.GONE
      }
    }

    /**
     * Shares the list item layout with the other sections. The switch and product image are hidden
     * because the row shows text only.
     */
    class ModeViewHolder(listItem: View) : RecyclerView.ViewHolder(listItem) {
      val ivProduct: ImageView = itemView.findViewById(R.id.productImageView)
      val tvTitle: TextView = itemView.findViewById(R.id.titleTextView)
      val tvStatus: TextView = itemView.findViewById(R.id.infoTextView)
      val ivAlert: ImageView = itemView.findViewById(R.id.alertImageView)
      val onOffSwitch: Switch = itemView.findViewById(R.id.infoSwitch)
      val container: LinearLayout = itemView.findViewById(R.id.container)
      init {
        onOffSwitch.visibility = View.GONE
        ivProduct.visibility = View.GONE
      }
    }

    override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
      return ModeViewHolder(view)
    }

    override fun getItemViewTypeForPosition(position: Int): Int {
      return 0
    }

    /**
     * Each section shows exactly one content row with a single view type.
     */
    override fun getContentItemsTotal(): Int {
      return 1
    }

    /**
     * For each type the status shows the pending mode first, then the confirmed mode, then a
     * waiting-for-data text when neither exists.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val modeViewHolder = holder as ModeViewHolder

      modeViewHolder.tvTitle.text = activity.getString(R.string.mode)
      if (activity.poolTechOutput.type == IpxOutputType.CONTROLLER) {
        // The mode's label depends on the input passed in. The same mode can read differently with
        // and without a sensor.
        activity.pendingPoolTechOutput.controllerMode?.let { controllerMode ->
          modeViewHolder.tvStatus.text  = controllerMode.displayName(activity.input)
        } ?: run {
          activity.poolTechOutput.controllerMode?.let { controllerMode ->
            modeViewHolder.tvStatus.text = controllerMode.displayName(activity.input)
          } ?: run {
            modeViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
          }
        }
      }
      else if (activity.poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
        activity.pendingPoolTechOutput.electrolyzerMode?.let { electrolyzerMode ->
          modeViewHolder.tvStatus.text = electrolyzerMode.displayName(activity.input)
        } ?: run {
          activity.poolTechOutput.electrolyzerMode?.let { electrolyzerMode ->
            modeViewHolder.tvStatus.text = electrolyzerMode.displayName(activity.input)
          } ?: run {
            modeViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
          }
        }
      }
      else if (activity.poolTechOutput.type == IpxOutputType.CHLORINEDISPENSER) {
        activity.pendingPoolTechOutput.dispenserMode?.let { dispenserMode ->
          modeViewHolder.tvStatus.text = dispenserMode.displayName(activity.input)
        } ?: run {
          activity.poolTechOutput.dispenserMode?.let { dispenserMode ->
            modeViewHolder.tvStatus.text = dispenserMode.displayName(activity.input)
          } ?: run {
            modeViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
          }
        }
      }
      else if (activity.poolTechOutput.type == IpxOutputType.PHREGULATOR) {
        // pH labels take no input argument.
        activity.pendingPoolTechOutput.pHMode?.let { pHMode ->
          modeViewHolder.tvStatus.text = pHMode.displayName()
        } ?: run {
          activity.poolTechOutput.pHMode?.let { pHMode ->
            modeViewHolder.tvStatus.text = pHMode.displayName()
          } ?: run {
            modeViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
          }
        }
      }
      // Without alarms the mode can be changed (unless the pump program is inactive); otherwise show the alarms
      modeViewHolder.itemView.setOnClickListener { view ->
        val stateAlarms = activity.poolTechOutput.stateAlarms
        // A null or empty alarm list counts as no alarms.
        if ((stateAlarms == null) || stateAlarms.isEmpty()) {
         // With the pump program inactive the tap does nothing, and no popup explains why.
         if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
           activity.modePopup()
         }
        }
        else{
          // Alarms take priority over every mode change.
          activity.deviceAlertPopup()
        }
      }
    }
  }

  /**
   * Single row that shows the effective setpoint with its unit. Tapping it opens the setpoint
   * popup through handleSetpointClick.
   */
  class SetpointSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) :
    Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }
    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
      return HeaderViewHolder(view)
    }
    /**
     * The header stays hidden because this section never comes first in the shown layouts.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
      val headerViewHolder = holder as HeaderViewHolder
      headerViewHolder.tvTitle.visibility = View.GONE
    }
    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }
    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
      return FooterViewHolder(view)
    }

    override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
      val footerViewHolder = holder as FooterViewHolder
      val pendingPoolTechOutput = activity.pendingPoolTechOutput

      // The waiting text appears while any pending setpoint is set, from any of the five setpoint
      // fields.
      if (!((pendingPoolTechOutput.orpSetpoint == null) &&
                    (pendingPoolTechOutput.percentageSetpoint == null) &&
                    (pendingPoolTechOutput.pHSetpoint == null) &&
                    (pendingPoolTechOutput.chlorineSetpoint == null) &&
                    (pendingPoolTechOutput.dosageSetpoint == null)
                    )) {
        footerViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
        footerViewHolder.tvTitle.visibility = View.VISIBLE
      } else {
        footerViewHolder.tvTitle.visibility = View.GONE
      }
    }

    /**
     * The holder hides the switch and product image, as in the other rows.
     */
    override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
      return SetpointViewHolder(view)
    }


        override fun onBindItemViewHolder(holder : RecyclerView.ViewHolder, position : Int) {
            val newHolder = holder as SetpointViewHolder
            newHolder.tvTitle.text = activity.getString(R.string.setpoint)
            // Pending (not yet applied) values take precedence over the output's current ones.
            when (activity.poolTechOutput.type) {
                IpxOutputType.CONTROLLER -> {
                    // The effective mode decides which setpoint and unit are shown.
                    val cMode = activity.pendingPoolTechOutput.controllerMode ?: activity.poolTechOutput.controllerMode
                    when (cMode) {
                        PoolTech.ControllerMode.AUTO -> {
                            when (activity.input?.type) {
                                // In AUTO the unit follows the input's sensor. Redox shows a whole
                                // number of mV, so 700 becomes "700 mV".
                                Input.SensorType.redoxSensor -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) +" mV"
                                // Chlorine shows one decimal in the default locale, so 1.5 becomes
                                // "1.5 ppm", or "1,5 ppm" with a French locale.
                                Input.SensorType.chlorine -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) +" ppm"
                                else -> {}
                            }
                        }
                        // OFF shows the off text instead of any stored setpoint.
                        PoolTech.ControllerMode.OFF -> newHolder.tvStatus.text = activity.getString(R.string.off)
                        else -> newHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
                IpxOutputType.ELECTROLYZER -> {
                    val eMode = activity.pendingPoolTechOutput.electrolyzerMode ?: activity.poolTechOutput.electrolyzerMode
                    when (eMode) {
                        PoolTech.ElectrolyzerMode.AUTO -> {
                            when (activity.input?.type) {
                                Input.SensorType.redoxSensor -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) +" mV"
                                Input.SensorType.chlorine -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) +" ppm"
                                else -> {}
                            }
                        }
                        PoolTech.ElectrolyzerMode.OFF -> newHolder.tvStatus.text = activity.getString(R.string.off)
                        PoolTech.ElectrolyzerMode.PERCENTAGE -> {
                            // Pending percentage first, then the confirmed one.
                            val percentage = activity.pendingPoolTechOutput.percentageSetpoint ?: activity.poolTechOutput.percentageSetpoint
                            if (percentage != null) {
                                // A percentage of 0 or below reads as off. 40 becomes "40 %". A
                                // null percentage leaves the status text as it is.
                                if (percentage > 0) {
                                    newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", percentage) + " %"
                                }
                                else {
                                    newHolder.tvStatus.text = activity.getString(R.string.off)
                                }
                            }
                        }
                        else -> newHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
                IpxOutputType.CHLORINEDISPENSER -> {
                    val dMode = activity.pendingPoolTechOutput.dispenserMode ?: activity.poolTechOutput.dispenserMode
                    when (dMode) {
                        PoolTech.DispenserMode.AUTO -> {
                            when (activity.input?.type) {
                                Input.SensorType.redoxSensor -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) +" mV"
                                Input.SensorType.chlorine -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) +" ppm"
                                else -> {}
                            }
                        }
                        PoolTech.DispenserMode.OFF -> newHolder.tvStatus.text = activity.getString(R.string.off)
                        PoolTech.DispenserMode.MANUAL -> {
                            // Manual dispensing shows the dosage as a whole number of mL/h.
                            val dosage =activity.pendingPoolTechOutput.dosageSetpoint ?: activity.poolTechOutput.dosageSetpoint
                            newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", dosage) + " mL/h"
                        }
                        else -> newHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
                IpxOutputType.PHREGULATOR -> {
                    // pH setpoints do not depend on the mode and show one decimal, for example
                    // 7.2. With no value the waiting text is shown.
                    val pHSetpoint = activity.pendingPoolTechOutput.pHSetpoint ?: activity.poolTechOutput.pHSetpoint
                    if (pHSetpoint != null)
                        newHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", pHSetpoint)
                    else
                        newHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
                else -> {}
            }
            // The setpoint is edited in the popup that checks the output's state, mode and
            // bounds, and sends the value to the device through its ipx data.
            newHolder.itemView.setOnClickListener { handleSetpointClick(this, it) }
        }

        companion object {
            /**
             * Applies the gating rules, then calls setpointPopup. Alarms come first, then an
             * inactive pump program; then the effective mode must be non-null and not OFF, and the
             * mode must supply a minimum, maximum, expression and key. Any null among them ends
             * the method silently.
             */
            private fun handleSetpointClick(section: SetpointSection, view: View) {
                // Block if device in alert
                if (section.activity.poolTechOutput.stateAlarms.isNullOrEmpty().not()) {
                    // With alarms present, the alert popup replaces the editor.
                    section.activity.deviceAlertPopup()
                    return
                }
                // Block if the pump program is inactive
                if (section.activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) return
                // apply makes the activity's fields visible by bare name, for example
                // poolTechOutput and input, within this block.
                section.activity.apply {
                    val setpointKey: String
                    // Whether the popup takes integers: true for redox AUTO, PERCENTAGE and
                    // MANUAL, and false for chlorine and for pH.
                    val setpointValue: Boolean
                    // Declared var because the electrolyzer branch can replace the mode's
                    // expression.
                    var regularExpression: String
                    val min: Double
                    val max: Double
                    if (poolTechOutput.type == IpxOutputType.CONTROLLER) {
                        val controllerMode = pendingPoolTechOutput.controllerMode ?: poolTechOutput.controllerMode
                        controllerMode ?: return
                        if (controllerMode == PoolTech.ControllerMode.OFF) return
                        // Bounds, expression and key all come from the effective mode and the
                        // input. The values depend on the sensor type.
                        val minSetpoint = controllerMode.getMin(input)
                        val maxSetpoint = controllerMode.getMax(input)
                        val modeRegularExpression = controllerMode.getRegularExpression(input)
                        val modeSetpointKey = controllerMode.getSetpointKey(input)
                        // The elvis returns make min, max, expression and key definitely assigned
                        // on every path that reaches the popup.
                        min = minSetpoint ?: return
                        max = maxSetpoint ?: return
                        regularExpression = modeRegularExpression ?: return
                        setpointKey = modeSetpointKey ?: return
                        // A controller in AUTO with a redox input edits an integer. With a
                        // chlorine input or no input it edits a decimal.
                        setpointValue = when (controllerMode) {
                            PoolTech.ControllerMode.AUTO -> input?.type == Input.SensorType.redoxSensor
                            else -> false
                        }
                    } else if (poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
                        val electrolyzerMode = pendingPoolTechOutput.electrolyzerMode ?: poolTechOutput.electrolyzerMode
                        electrolyzerMode ?: return
                        if (electrolyzerMode == PoolTech.ElectrolyzerMode.OFF) return
                        val minSetpoint = electrolyzerMode.getMin(input)
                        val maxSetpoint = electrolyzerMode.getMax(input)
                        val modeRegularExpression = electrolyzerMode.getRegularExpression(input)
                        val modeSetpointKey = electrolyzerMode.getSetpointKey(input)
                        min = minSetpoint ?: return
                        max = maxSetpoint ?: return
                        regularExpression = modeRegularExpression ?: return
                        setpointKey = modeSetpointKey ?: return
                        // PERCENTAGE always edits an integer. AUTO edits an integer only with a
                        // redox input.
                        setpointValue = when (electrolyzerMode) {
                            PoolTech.ElectrolyzerMode.PERCENTAGE -> true
                            PoolTech.ElectrolyzerMode.AUTO -> input?.type == Input.SensorType.redoxSensor
                            else -> false
                        }
                        // AUTO without an input combined with configuration code B equal to "3"
                        // replaces the mode's expression. Only whole numbers ending in 0 or 5 can
                        // then be entered, for example 35 but not 37.
                        if (electrolyzerMode == PoolTech.ElectrolyzerMode.AUTO && input == null) {
                            if (poolTechDevice.ipxData.parseConfigurationCodeBValue() == "3") {
                                // Only values ending in 0 or 5
                                regularExpression = "^[0-9]*[05]$"
                            }
                        }
                    } else if (poolTechOutput.type == IpxOutputType.CHLORINEDISPENSER) {
                        val dispenserMode = pendingPoolTechOutput.dispenserMode ?: poolTechOutput.dispenserMode
                        dispenserMode ?: return
                        if (dispenserMode == PoolTech.DispenserMode.OFF) return
                        val minSetpoint = dispenserMode.getMin(input)
                        val maxSetpoint = dispenserMode.getMax(input)
                        val modeRegularExpression = dispenserMode.getRegularExpression(input)
                        val modeSetpointKey = dispenserMode.getSetpointKey(input)
                        min = minSetpoint ?: return
                        max = maxSetpoint ?: return
                        regularExpression = modeRegularExpression ?: return
                        setpointKey = modeSetpointKey ?: return
                        // MANUAL dosage is an integer. AUTO edits an integer only with a redox
                        // input.
                        setpointValue = when (dispenserMode) {
                            PoolTech.DispenserMode.MANUAL -> true
                            PoolTech.DispenserMode.AUTO -> input?.type == Input.SensorType.redoxSensor
                            else -> false
                        }
                    } else if (poolTechOutput.type == IpxOutputType.PHREGULATOR) {
                        // pH modes take no input, so only the mode itself decides the bounds and
                        // key.
                        val phMode = pendingPoolTechOutput.pHMode ?: poolTechOutput.pHMode
                        phMode ?: return
                        if (phMode == PoolTech.PHMode.OFF) return
                        val minSetpoint = phMode.getMin()
                        val maxSetpoint = phMode.getMax()
                        val modeRegularExpression = phMode.getRegularExpression()
                        val modeSetpointKey = phMode.getSetpointKey()
                        min = minSetpoint ?: return
                        max = maxSetpoint ?: return
                        regularExpression = modeRegularExpression ?: return
                        setpointKey = modeSetpointKey ?: return
                        // pH setpoints are always decimals.
                        val isINTSetpoint = false
                        setpointValue = isINTSetpoint
                    } else return
                    
                    // The gathered values go to the shared popup, which sends them under
                    // setpointKey.
                    section.activity.setpointPopup(
                        isIntSetpoint = setpointValue,
                        min,
                        max,
                        regularExpression,
                        setpointKey
                    )
                }
            }
        }
        
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        /**
         * The row holder hides the switch and product image at creation, so every bind starts from
         * that state.
         */
        class SetpointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.container)
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)

            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

  }




    /**
     * UV ratio section.
     */
    class UVRatioSection(val activity: PoolTechOutputActivity, val title: String, val index: Int)
        : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

        /**
         * In the UV layout this section comes first, so its header carries the last communication
         * time.
         */
        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        /**
         * Unlike ModeSection, this header never checks its position and is shown whenever the
         * section is bound.
         */
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            holder as HeaderViewHolder
            holder.tvTitle.isAllCaps = true
            val device = activity.poolTechDevice
            // A null timestamp shows the never-communicated text.
            device.ipxData.getLastIPXCommunication()?.let {
                holder.tvTitle.text = App.getInstance().resources.getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(it)))
            } ?: run {
                holder.tvTitle.text = activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
            }
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        /**
         * The waiting text appears while a UV ratio change is pending.
         */
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            holder as FooterViewHolder
            val pendingOutput = activity.pendingPoolTechOutput
            if (pendingOutput.uvRatioPercentageSetpoint != null) {
                holder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                holder.tvTitle.visibility = View.VISIBLE
            } else {
                holder.tvTitle.visibility = View.GONE
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return RatioViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as RatioViewHolder
            holder.tvTitle.text = activity.getString(R.string.uvRatio)
            // Pending ratio first, then the confirmed one. 30 becomes "30 %", 0 reads as off, and
            // null leaves the status text as it is.
            val uvPercentage = activity.pendingPoolTechOutput.uvRatioPercentageSetpoint ?: activity.poolTechOutput.uvRatioPercentageSetpoint
            uvPercentage?.let {
                if (it > 0) {
                    holder.tvStatus.text = String.format(Locale.getDefault(), "%d", it) + " %"
                } else {
                    holder.tvStatus.text = activity.getString(R.string.off)
                }
            }

            // Alarms block editing first. After that, editing is allowed only while the pump
            // program is not inactive.
            holder.itemView.setOnClickListener {
                // Alarms, always a priority:
                activity.poolTechOutput.stateAlarms?.let {
                    if (it.isNotEmpty()) {
                        activity.deviceAlertPopup()
                        return@setOnClickListener
                    }
                }

                //if the pump is stopped on demand or temporarily
                if(activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    // The UV ratio borrows the electrolyzer PERCENTAGE mode's bounds and
                    // expression, evaluated with the current input.
                    val mode = PoolTech.ElectrolyzerMode.PERCENTAGE
                    val min = mode.getMin(activity.input)
                    val max = mode.getMax(activity.input)
                    val regEx = mode.getRegularExpression(activity.input)
                    if (min != null && max != null && regEx != null) {
                        // Always an integer setpoint, sent under the uvRatioPercentageSetpoint
                        // key.
                        activity.setpointPopup(true, min, max, regEx ,"uvRatioPercentageSetpoint")
                    }
                }
            }

        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class RatioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch : Switch = view.findViewById(R.id.infoSwitch)
            val container : LinearLayout = view.findViewById(R.id.container)
            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

    }

    /**
     * Electrolysis ratio setpoint section.
     */
    class ElectrolysisRatioSection(val activity: PoolTechOutputActivity, val title: String, val index: Int)
        : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        /**
         * The header stays hidden because this section comes second in the UV layout.
         */
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            holder as PoolTechOutputActivity.ElectrolysisRatioSection.HeaderViewHolder
            holder.tvTitle.visibility = View.GONE
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        /**
         * The waiting text appears while an electrolysis ratio change is pending.
         */
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            holder as PoolTechOutputActivity.ElectrolysisRatioSection.FooterViewHolder
            val pendingOutput = activity.pendingPoolTechOutput
            if (pendingOutput.electrolysisRatioPercentageSetpoint != null) {
                holder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                holder.tvTitle.visibility = View.VISIBLE
            } else {
                holder.tvTitle.visibility = View.GONE
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return RatioViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as PoolTechOutputActivity.ElectrolysisRatioSection.RatioViewHolder
            holder.tvTitle.text = activity.getString(R.string.electrolysisRatio)

            // Pending ratio first, then the confirmed one. A value above 0 shows "N %" and 0 reads
            // as off.
            val hardwiredPercentage = activity.pendingPoolTechOutput.electrolysisRatioPercentageSetpoint ?: activity.poolTechOutput.electrolysisRatioPercentageSetpoint
            hardwiredPercentage?.let {
                if (it > 0) {
                    holder.tvStatus.text = String.format(Locale.getDefault(), "%d", it) + " %"
                } else {
                    holder.tvStatus.text = activity.getString(R.string.off)
                }
            }

            // The same gating as the UV ratio row: alarms first, then the pump program's state.
            holder.itemView.setOnClickListener {
                // Alarms, always a priority:
                activity.poolTechOutput.stateAlarms?.let {
                    if (it.isNotEmpty()) {
                        activity.deviceAlertPopup()
                        return@setOnClickListener
                    }
                }

                //if the pump is stopped on demand or temporarily
                if(activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    // Reuses the PERCENTAGE mode's bounds and expression, so both ratio rows
                    // accept the same range.
                    val mode = PoolTech.ElectrolyzerMode.PERCENTAGE
                    val min = mode.getMin(activity.input)
                    val max = mode.getMax(activity.input)
                    val regEx = mode.getRegularExpression(activity.input)
                    if (min != null && max != null && regEx != null) {
                        // Sent as an integer under the electrolysisRatioPercentageSetpoint key.
                        activity.setpointPopup(true, min, max, regEx  ,"electrolysisRatioPercentageSetpoint")
                    }
                }
            }
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class RatioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch : Switch = view.findViewById(R.id.infoSwitch)
            val container : LinearLayout = view.findViewById(R.id.container)
            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

    }




    /**
     * Single row that shows a pending boost command, the remaining boost time or off. Tapping it
     * opens boostPopup when the output allows it.
     */
    class BoostSection(
        val activity: PoolTechOutputActivity,
        val title: String,
        val index: Int
    ) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {


        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return BoostViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            holder as HeaderViewHolder
            holder.tvTitle.visibility = View.GONE
        }

        /**
         * The waiting text appears while a boost command is pending.
         */
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            holder as FooterViewHolder
            val poolTechOutput = activity.pendingPoolTechOutput
            if (poolTechOutput.boostCommand != null) {
                holder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                holder.tvTitle.visibility = View.VISIBLE
            } else {
                holder.tvTitle.visibility = View.GONE
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)  {

            holder as BoostViewHolder
            holder.tvTitle.text = activity.getText(R.string.boost)

            val pendingPoolTechOutput = activity.pendingPoolTechOutput
            // The status shows the pending command first. Otherwise the confirmed enabled flag and
            // remaining time decide it, and failing both the raw JSON does.
            val pendingBoostCommand = pendingPoolTechOutput.boostCommand
            val boostRemainingTime = activity.poolTechOutput.boostRemainingTime
            val boostEnabled = activity.poolTechOutput.boostEnabled

            if (pendingBoostCommand != null) {
                holder.tvStatus.text =
                    pendingBoostCommand.displayName()
            } else if (boostEnabled != null && boostRemainingTime != null) {
                // Time shows only while boost is enabled with time left. Enabled with 0 remaining
                // reads as off.
                if (boostEnabled && boostRemainingTime > 0) {
                    // Splits the remaining count by 60, so 125 becomes "02:05".
                    holder.tvStatus.text =
                        String.format("%02d:%02d", boostRemainingTime / 60, boostRemainingTime % 60)
                } else {
                    holder.tvStatus.text = activity.getString(R.string.off)
                }
            } else {
                // Boost data is missing from a JSON that is present, so boost reads as off. With
                // no JSON at all the waiting text is shown.
                if (activity.output.ipxDataJSON != null) {
                    holder.tvStatus.text = activity.getString(R.string.off)
                } else {
                    holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }


            // Alarms come first. Otherwise boost opens only when the pump program is not inactive
            // and isWintered is exactly false. A null flag, like true, blocks it silently.
            holder.itemView.setOnClickListener {
                val poolTechOutput = activity.poolTechOutput
                val stateAlarm = poolTechOutput.stateAlarms
                if (stateAlarm == null || stateAlarm.isEmpty()) {

                    val pumpProgram = activity.pumpProgram
                    if (pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        val winterlyPump = activity.poolTechOutput.isWintered
                        if (winterlyPump != null && winterlyPump == false) {
                            activity.boostPopup()
                        }
                    }

                } else {
                    activity.deviceAlertPopup()
                }

            }

        }



        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }


        /**
         * The fields are var but are only assigned at construction, from the shared list item
         * layout.
         */
        class BoostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            var container: LinearLayout = view.findViewById(R.id.container)

            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }


        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)  {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)  {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

    }



    // SECTIONS

    class StateSection(val activity:PoolTechOutputActivity, val title:String, val index: Int) : Section(
        headerResourceId = R.layout.custom_header,
        footerResourceId = R.layout.custom_footer,
        itemResourceId = R.layout.pool_programming_listitem
    )
    {
        /**
         * Single row that summarises the output's state. Tapping it opens the alarm list or
         * explains that filtration is inactive.
         */
        class HeaderViewHolder(view: View): ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getHeaderViewHolder(view: View): ViewHolder {
            return HeaderViewHolder(view)
        }

        /**
         * The header stays hidden because this section never comes first.
         */
        override fun onBindHeaderViewHolder(holder: ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        // Footer ViewHolder, will be contained in view on bind time
        class FooterViewHolder(view: View): ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): ViewHolder {
            return FooterViewHolder(view)
        }

        /**
         * Binding the footer sets no text and no visibility, so the footer keeps its inflated
         * appearance.
         */
        override fun onBindFooterViewHolder(holder: ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder
        }

        // Sample ViewHolder, will be contained in view on bind time
        class StateViewHolder(view: View): ViewHolder(view)
        {
            /**
             * The alert icon is the only part of this row that changes visibility per bind.
             */
            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            var container: LinearLayout = view.findViewById(R.id.container)

            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        /**
         * One content row with a single view type.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            return StateViewHolder(view)
        }

        /**
         * The status follows a fixed priority: inactive pump program, then wintered, then the
         * alarm list, then waiting for data.
         */
        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            val itemViewHolder = holder as StateViewHolder

            itemViewHolder.tvTitle.text = activity.getString(R.string.state)
            // Reset on every bind because holders are recycled. Only a non-empty alarm list shows
            // the icon again.
            itemViewHolder.ivAlert.visibility = View.GONE

            when {
                // An inactive program shows turned off, even when alarms or wintering are
                // reported.
                activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive -> {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.turnedOff)
                }
                // Only an explicit true marks the output as wintered. Null falls through to the
                // alarm check.
                activity.poolTechOutput.isWintered != null && activity.poolTechOutput.isWintered == true -> {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.wintered)
                }
                // A present alarm list decides between alarm and ok. A null list shows the
                // waiting-for-data text.
                activity.poolTechOutput.stateAlarms != null -> {
                    val alarms = activity.poolTechOutput.stateAlarms
                    if(alarms != null) {
                        // An empty list reads as ok, and any entry shows the alarm text with the
                        // icon.
                        if (alarms.size > 0) {
                            itemViewHolder.ivAlert.visibility = View.VISIBLE
                            itemViewHolder.tvStatus.text = activity.getString(R.string.alarm)
                        } else itemViewHolder.tvStatus.text = activity.getString(R.string.ok)
                    }
                }
                else -> {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }

            // The click rules differ from the display rules. The alarm list opens only when it is
            // non-empty and isWintered is exactly false.
            itemViewHolder.itemView.setOnClickListener {

                try {
                    // While the pump program is active the alarms may open. Otherwise the
                    // filtration popup explains why nothing else happens.
                    if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {

                        val alarms = activity.poolTechOutput.stateAlarms
                        val wintered: Boolean? = activity.poolTechOutput.isWintered

                        if(alarms != null) {
                            // A null isWintered blocks the alarm screen, as does a wintered
                            // output, even when alarms exist.
                            if (wintered != null && (alarms.size > 0 && !wintered)) {
                                // The alarms are wrapped in a JSONArray so showAlarms can pass
                                // them on as a string extra.
                                activity.showAlarms(JSONArray(alarms))
                            }
                        }
                    } else {
                        // An inactive pump program always leads to this explanation, whatever the
                        // alarms.
                        activity.inactiveFiltrationAlertPopup()
                    }

                } catch (e: JSONException) {
                }
            }
        }
    }

    /**
     * Single read-only row, used only for electrolyzer and controller outputs, that shows the
     * confirmed salt level.
     */
    class SaltSection(val activity: PoolTechOutputActivity, val title:String, val index: Int) : Section(
        headerResourceId = R.layout.custom_header,
        footerResourceId = R.layout.custom_footer,
        itemResourceId = R.layout.pool_programming_listitem
    )
    {
        class HeaderViewHolder(view: View): ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getHeaderViewHolder(view: View): ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        // Footer ViewHolder, will be contained in view on bind time
        class FooterViewHolder(view: View): ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): ViewHolder {
            return FooterViewHolder(view)
        }

        /**
         * The footer stays hidden because salt has no pending value to wait for.
         */
        override fun onBindFooterViewHolder(holder: ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder
            footerViewHolder.tvTitle.visibility = View.GONE
        }

        // Sample ViewHolder, will be contained in view on bind time
        class SaltViewHolder(view: View): ViewHolder(view)
        {
            val ivProduct: ImageView
            val tvTitle: TextView
            val tvStatus: TextView
            val ivAlert: ImageView
            val onOffSwitch: Switch
            val container: LinearLayout
            /**
             * The views are found in init rather than in field initialisers, with the same result
             * as in the other holders.
             */
            init {
                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                tvStatus = view.findViewById(R.id.infoTextView)
                ivAlert = view.findViewById(R.id.alertImageView)
                onOffSwitch = view.findViewById(R.id.infoSwitch)
                container = view.findViewById(R.id.container)

                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            return SaltViewHolder(view)
        }

        /**
         * Only the confirmed output is read, since salt cannot be edited from this screen.
         */
        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            val itemViewHolder = holder as SaltViewHolder

            itemViewHolder.tvTitle.text = activity.getString(R.string.salt)
            itemViewHolder.ivAlert.visibility = View.GONE

            // One decimal in the default locale, so 3.5 becomes "3.5 g/L".
            activity.poolTechOutput.saltValue?.let { value ->

                itemViewHolder.tvStatus.text = "${String.format(
                    Locale.getDefault(),
                    "%.1f",
                    value
                )} g/L"
            } ?: run {
                // A null salt value shows the waiting-for-data text.
                itemViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
            }

            // The click only prints a line to standard output and changes nothing on screen.
            itemViewHolder.itemView.setOnClickListener {
                println("click section 4")
            }
        }
    }
}
