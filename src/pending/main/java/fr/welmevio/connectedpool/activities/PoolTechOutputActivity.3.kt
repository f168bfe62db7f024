package fr.welmevio.connectedpool.activities

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONException
import org.json.JSONObject
import android.view.inputmethod.InputMethodManager

class PoolTechOutputActivity: WFBLActivity() {

    private lateinit var poolTechDevice : Product
    private lateinit var poolTechOutput : PoolTech.Output
    private lateinit var output : Output

    private fun modePopupSave(pendingIpxData: JSONObject, filteredArray: List<PoolTech.PHMode>, which : Int) {
        // When nothing is pending, the whole object built by the caller is stored. Otherwise only
        // the pH mode chosen at index which is merged into the existing pending data.
        if (output.pendingIpxDataJson == null) {
            output.pendingIpxDataJson = pendingIpxData
        } else {
            try {
                output.pendingIpxDataJson.put("pHMode", filteredArray[which].mode)
            } catch (e: JSONException) {
            }
        }
        // The busy indicator is cleared and the device saved before updateUI, so the refreshed
        // screen shows the stored pending values.
        showBusy(false)
        val dataManager = DataManager.getInstance()
        dataManager.saveCurrent(poolTechDevice)

        updateUI()
    }

    private fun modePopupError() {
        App.getInstance().infoManager.showPopupCross(
                mThisActivity as AppCompatActivity,
                mThisActivity.getString(R.string.errorInternetNotAvailable)
        )
    }

    fun setpointPopup(isIntSetpoint: Boolean, min: Double, max: Double, regularExpression: String, setpointKey: String) {
        val dialogLayout = layoutInflater.inflate(R.layout.simple_edittext_layout, LinearLayout(mThisActivity), false)
        val editText = dialogLayout.findViewById<EditText>(R.id.editText)

        editText.isFocusable = true

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.setpoint)

        if (isIntSetpoint) {
            editText.inputType = InputType.TYPE_CLASS_NUMBER
            editText.hint = String.format(getString(R.string.betweenXAndY), min.toInt().toString(), max.toInt().toString())
        } else {
            editText.inputType = (EditorInfo.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
            editText.hint = String.format(getString(R.string.betweenXAndY), min.toString(), max.toString())
        }

        // With an empty field this puts the cursor at position 0.
        editText.setSelection(editText.length())

        builder.setView(dialogLayout)
        builder.setNegativeButton(R.string.cancel,  { dialogInterface, i ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        })

        builder.setPositiveButton(R.string.ok, { dialogInterface, i ->
            val pendingIpxData = JSONObject()
            // A JSONException leaves the key absent, so an empty object is still sent.
            try {
                if (isIntSetpoint) {
                    pendingIpxData.put(setpointKey, editText.text.toString().toInt())
                } else {
                    pendingIpxData.put(setpointKey, editText.text.toString().toDouble())
                }
            } catch (e: JSONException) {
            }

            showBusy(true)
            // On success the sent values become pending on the output. If something is already
            // pending, only this key is merged in, so earlier pending keys survive until the
            // device reports back.
            Networking.sendIpxData(output.mId, pendingIpxData, {
                if (output.pendingIpxDataJson == null) {
                    output.pendingIpxDataJson = pendingIpxData
                } else {
                    try {
                        if (isIntSetpoint) {
                            // The text is parsed again rather than reused from pendingIpxData.
                            // This gives the same value, because the field cannot be edited once
                            // the dialog has been confirmed.
                            output.pendingIpxDataJson.put(setpointKey, editText.text.toString().toInt())
                        } else {
                            output.pendingIpxDataJson.put(setpointKey, editText.text.toString().toDouble())
                        }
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
        })

        // The buttons only exist after show(), so getButton and the listener that uses them must
        // come after this call.
        val dialog = builder.show()
        // The keyboard is forced visible for the dialog, which is why Cancel hides it explicitly.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // Enables the OK button only for values matching the expression and within range
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val value = editText.text.toString()
                val number = value.toDoubleOrNull()
                // Valid means the whole text matches the expression, parses as a number and lies
                // in the inclusive range. For example, with min 7.0 and max 7.8, "7.8" enables OK
                // and "7.9" does not.
                val isValid = Regex(regularExpression).matches(value) && number != null && number >= min && number <= max
                val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positiveButton.isEnabled = isValid
                positiveButton.setTextColor(ContextCompat.getColor(this@PoolTechOutputActivity,
                        if (isValid) R.color.primary_dark else R.color.item_grey))
            }
        })

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark))
        // OK starts disabled because the watcher only runs on edits, and an empty field would
        // never pass the check anyway.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply {
            isEnabled = false
            setTextColor(ContextCompat.getColor(this@PoolTechOutputActivity, R.color.item_grey))
        }
    }

    private fun boostPopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.boost))

        // UNDEFINED is dropped before the labels are built, so item index i maps directly to
        // boostCommands[i].
        val boostCommands = PoolTech.BoostCommand.values().filter { it != PoolTech.BoostCommand.UNDEFINED }

        val boostCommandsStr = boostCommands.map {
            it.displayName()
        }.toTypedArray()

        builder.setItems(boostCommandsStr) { dialogInterface, i ->
            val pendingIpxData = JSONObject()
            try {
                pendingIpxData.put("boostCommand", boostCommands[i].intValue)
            } catch (e: JSONException) {
            }

            showBusy(true)
            Networking.sendIpxData(output.mId, pendingIpxData, {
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

    fun inactiveFiltrationAlertPopup() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.filtrationInactive))
        builder.setMessage(getString(R.string.filtrationInactiveAlertText))
        builder.setPositiveButton(R.string.ok, { dialogInterface, i ->

        })

        val dialog = builder.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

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

        init {
            // This specific pair of configuration codes on an electrolyzer output adds the UV and
            // electrolysis ratio sections at the top and omits the salt section.
            if (poolTechOutputActivity.poolTechDevice.ipxData.parseConfigurationCodeBCValue() == "42" && poolTechOutputActivity.poolTechDevice.ipxData.parseConfigurationCodeGHValue() == "34" && poolTechOutputActivity.poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
                // Section keys are consecutive strings starting at "0" within each branch and set
                // the display order.
                addSection("0", UVRatioSection(poolTechOutputActivity, "", 0))
                addSection("1", ElectrolysisRatioSection(poolTechOutputActivity, "", 0))
                addSection("2", ModeSection(poolTechOutputActivity, "", 0))
                addSection("3", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("4", StateSection(poolTechOutputActivity, "", 0))
                addSection("5", BoostSection(poolTechOutputActivity, "", 0))
            } else {
                // Electrolyzer and controller outputs share one layout, which includes boost and
                // salt. Output types not listed below get no sections at all.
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
         * This redraws every section, since individual sections are not tracked for change.
         */
        fun update() {
           notifyDataSetChanged()
        }
    }
}
