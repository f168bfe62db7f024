package fr.welmevio.connectedpool.activities

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONException
import org.json.JSONObject

/**
 * Lets the user pick the running mode of one pool-tech output and pushes the choice to the device
 * through the ipx data endpoint.
 */
class PoolTechOutputActivity : WFBLActivity() {
    private lateinit var poolTechDevice: Product

    /**
     * Holds modes already sent but not yet confirmed; when set, they take priority over the values
     * in poolTechOutput.
     */
    private lateinit var pendingPoolTechOutput: PoolTech.Output
    private lateinit var poolTechOutput: PoolTech.Output
    private var input: Input? = null

    private lateinit var output: Output

    // Offers every mode except the current one and sends the chosen one to the device
    private fun modePopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.mode))

        if (poolTechOutput.type == IpxOutputType.CONTROLLER) {
            // Preferring the pending mode keeps a mode that was just sent out of the list, even
            // before the device reports it.
            val mode = pendingPoolTechOutput.controllerMode ?: poolTechOutput.controllerMode
            val array = arrayListOf(PoolTech.ControllerMode.OFF, PoolTech.ControllerMode.AUTO)
            // The dialog index i maps straight into filteredArray, so the labels must be built
            // from this same list in the same order.
            val filteredArray = array.filter { it != mode }
            val modeArray = filteredArray.map { it.displayName(input) }
            builder.setItems(modeArray.toTypedArray()) { _, i ->
                val pendingIpxData = JSONObject()
                try {
                    pendingIpxData.put("controllerMode", filteredArray[i].mode) }
                catch (e: JSONException) {}
                // The busy indicator is cleared in the success callback.
                showBusy(true)
                // Only the changed key is sent, so other settings on the output are left as they
                // are.
                Networking.sendIpxData(output.getmId(), pendingIpxData,
                    success = {

                        if (output.pendingIpxDataJson == null) output.pendingIpxDataJson =
                            pendingIpxData
                        else {
                            // An existing pending object is updated key by key, so pending changes
                            // to other modes stay in it.
                            try {
                                // The key and value must match what was sent in pendingIpxData.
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
            val mode = pendingPoolTechOutput.electrolyzerMode ?: poolTechOutput.electrolyzerMode
            val array = arrayListOf(PoolTech.ElectrolyzerMode.OFF, PoolTech.ElectrolyzerMode.PERCENTAGE)
            // AUTO is only offered when an input is linked; displayName also receives that input,
            // which may be null.
            if (input != null) {
                array.add(PoolTech.ElectrolyzerMode.AUTO)
            }
            val filteredArray = array.filter { it != mode }
            val modeArray = filteredArray.map { it.displayName(input) }
            builder.setItems(modeArray.toTypedArray()) { dialog, i ->
                val pendingIpxData = JSONObject()
                try {
                    pendingIpxData.put("electrolyzerMode", filteredArray[i].mode)
                }
                catch (e: JSONException) {}
                showBusy(true)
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
            val mode = pendingPoolTechOutput.dispenserMode ?: poolTechOutput.dispenserMode
            val array = arrayListOf(PoolTech.DispenserMode.OFF, PoolTech.DispenserMode.MANUAL)
            if (input != null) {
                array.add(PoolTech.DispenserMode.AUTO)
            }
            val filteredArray = PoolTech.DispenserMode.values().filter { it != mode }
            val modeArray = filteredArray.map { it.displayName(input) }
            builder.setItems(modeArray.toTypedArray()) { dialog, i ->
                val pendingIpxData = JSONObject()
                try {
                    pendingIpxData.put("dispenserMode", filteredArray[i].mode) }
                catch (e: JSONException) {}
                showBusy(true)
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
            // pH modes take no input for their names and offer every value except the current one.
            val mode = pendingPoolTechOutput.pHMode ?: poolTechOutput.pHMode
            val filteredArray = PoolTech.PHMode.values().filter { it != mode }
            val modeArray = filteredArray.map { it.displayName() }
            builder.setItems(modeArray.toTypedArray()) { _, i ->
                val pendingIpxData = JSONObject()
                try {
                    pendingIpxData.put("pHMode", filteredArray[i].mode)
                }
                catch (e: JSONException) {}
                showBusy(true)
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

        // If the output type matches none of the branches above, the dialog has a title but no
        // items.
        val dialog: AlertDialog = builder.create()
        dialog.show()
        val color = ContextCompat.getColor(this, R.color.primary)
        // -2 is DialogInterface.BUTTON_NEGATIVE. Buttons are only created once the dialog is
        // shown, so this must come after show().
        dialog.getButton(-2).setTextColor(color)
    }

}
