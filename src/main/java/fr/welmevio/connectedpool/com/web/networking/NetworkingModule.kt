package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester
import fr.welmevio.connectedpool.com.requesters.Requester
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.GeneralData
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Module (device) calls. The requests resume a Continuation through the listeners of this
 * package; the callback forms turn its result into the success or error runnable.
 */
object NetworkingModule : Networking() {

    /**
     * Runs successRunnable when the call resumes with a success, errorRunnable otherwise.
     */
    private fun callbacks(successRunnable: Runnable?, errorRunnable: Runnable?) = Continuation<Result<Unit>>(EmptyCoroutineContext) {
        if (it.getOrNull()?.isSuccess == true) successRunnable?.run() else errorRunnable?.run()
    }

    /**
     * A module is only known to the platform once it has an IJC id, and only a signed-in user
     * reaches it.
     */
    private fun isOnPlatform(product: Product): Boolean =
        product.isIJCCompatible && product.manufacturerData.idIJC.isNotEmpty() && App.getInstance().userToken.isNotEmpty()

    private fun send(requestNo: Int, params: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener, token: String = App.getInstance().userToken) {
        val request = WebConstants.createWebRequest(requestNo, listener, errorListener)
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = token
        request.addHeaders(headers)
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Sends no request without a user token; errorRunnable runs at once.
     */
    private fun sendWithUserToken(requestNo: Int, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        send(requestNo, params, Response.Listener { response ->
            if (response.opt("err") != null)
                errorRunnable?.run()
            else
                successRunnable?.run()
        }, Response.ErrorListener { errorRunnable?.run() })
    }

    //module

    fun getModule(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        if (App.getInstance().userToken.isEmpty()) {
            continuation.resume(Result.failure(NetworkingException.TokenInvalidException))
            return
        }
        send(2, JSONObject().put("id", device.manufacturerData.idIJC), GetModuleResponseListener(continuation, device, false), GetModuleErrorListener(continuation))
    }

    fun updateIJCModule(product: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        sendModuleUpdate(product, callbacks(successRunnable, errorRunnable))
    }

    /**
     * Sends the module configuration (general data, outputs, inputs) after stamping its update
     * time. Without IJC support, an IJC id or a user token, nothing is sent and the call counts
     * as a success.
     */
    internal fun sendModuleUpdate(product: Product, continuation: Continuation<Result<Unit>>) {
        if (!isOnPlatform(product)) {
            continuation.resume(Result.success(Unit))
            return
        }
        product.generalData.updatedAt = WFBLUtils.getTimeRepresentation()
        DataManager.getInstance().saveCurrent(product)

        val module = JSONObject()
        product.jsonIJCEncode(module)
        module.put("id", product.manufacturerData.idIJC)
        if (product.inputsData != null) {
            val inputs = JSONArray()
            var i = 0
            while (i < product.manufacturerData.nbIn && i < product.inputsData.mInputs.size) {
                inputs.put(product.inputsData.mInputs[i].jsonIJCEncode(product.manufacturerData.nbOut))
                i++
            }
            module.put("inputs", inputs)
        }
        send(22, JSONObject().put("module", module), UpdateIJCModuleResponseListener(continuation, product), UpdateIJCModuleErrorListener(continuation))
    }

    fun IJCReportModuleDatasSent(product: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        reportModuleDatasSent(product, callbacks(successRunnable, errorRunnable))
    }

    /**
     * The sent time is stamped locally on the product and its cache first, as for programs, and
     * stays when nothing is sent.
     */
    internal fun reportModuleDatasSent(product: Product, continuation: Continuation<Result<Unit>>) {
        val ts = WFBLUtils.getTimeRepresentation()
        product.generalData.sentAt = ts
        DataManager.getInstance().getDeviceCache(product)?.generalData?.sentAt = ts
        DataManager.getInstance().saveProduct(product)

        if (!isOnPlatform(product)) {
            continuation.resume(Result.success(Unit))
            return
        }
        send(4, JSONObject().put("module", product.manufacturerData.idIJC), IJCReportModuleDatasSentResponseListener(continuation, product), IJCReportModuleDatasSentErrorListener(continuation))
    }

    /**
     * Reports battery, power, signal and software version; a null battery voltage clears the
     * platform's value.
     */
    fun updateIJCModuleStatus(product: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        if (!isOnPlatform(product)) {
            continuation.resume(Result.success(Unit))
            return
        }
        val module = JSONObject()
        module.put("id", product.manufacturerData.idIJC)
        module.put("batteryVoltage", product.generalData.batteryVoltage ?: JSONObject.NULL)
        module.put("powerState", product.generalData.powerState)
        module.put("rssi", product.generalData.rssi)
        module.put("softwareVersion", product.manufacturerData.vSoftString)
        send(5, JSONObject().put("module", module), UpdateIJCModuleStatusResponseListener(continuation), UpdateIJCModuleStatusErrorListener(continuation))
    }

    fun setModuleWinteringState(device: Product, isWintered: Boolean, winteringType: GeneralData.WinteringType, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        if (App.getInstance().userToken.isEmpty()) {
            continuation.resume(Result.failure(NetworkingException.TokenInvalidException))
            return
        }
        val params = JSONObject()
        params.put("module", device.manufacturerData.idIJC)
        params.put("winteringState", isWintered)
        params.put("winteringType", winteringType.stringValue)
        send(7, params, SetModuleWinteringStateResponseListener(continuation, device, isWintered, winteringType), SetModuleWinteringStateErrorListener(continuation))
    }

    /**
     * Lets the platform adjust (or stop adjusting) the watering times of the module to the
     * weather; the flag the platform answers is kept on the device.
     */
    fun updateModuleAutomaticWaterBudget(device: Product, automaticWaterBudget: Boolean, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        if (App.getInstance().userToken.isEmpty()) {
            continuation.resume(Result.failure(NetworkingException.TokenInvalidException))
            return
        }
        val params = JSONObject()
        params.put("module", device.manufacturerData.idIJC)
        params.put("automaticWaterBudget", automaticWaterBudget)
        send(34, params, UpdateModuleAutomaticWaterBudgetResponseListener(continuation, device), UpdateModuleAutomaticWaterBudgetErrorListener(continuation))
    }

    /**
     * Tells the platform that a manual command reached the module by another way than the
     * platform itself; the module then waits for synchronisation.
     */
    fun reportManualCommandSent(product: Product, manualCommand: JSONObject?, requester: Requester?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        if (!isOnPlatform(product) || manualCommand == null) {
            continuation.resume(Result.success(Unit))
            return
        }
        val params = JSONObject()
        params.put("module", product.manufacturerData.idIJC)
        params.put("command", manualCommand)
        params.put("origin", if (requester is BluetoothRequester) "bluetooth" else "network")
        send(8, params, SetManualCommandResponseListener(continuation, product), SetManualCommandErrorListener(continuation))
    }

    /**
     * The platform puts newDevice in the place of oldDevice. newDevice then carries the platform
     * ids and is kept locally instead of oldDevice; a product with outputs then reads its programs,
     * which the platform moved to it, before success is reported.
     */
    fun replaceModule(oldDevice: Product, newDevice: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        val params = JSONObject()
        params.put("module", oldDevice.manufacturerData.idIJC)
        params.put("newModule", DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(newDevice))
        addUserToBody(params)
        send(11, params, Response.Listener { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }
            val remoteDevice = DataManager.getInstance().convertIJCModuleToProduct(response)
            remoteDevice?.copyRemoteIdentifiersTo(newDevice)
            val newDeviceCache = DataManager.getInstance().getDeviceCache(newDevice)
            if (newDeviceCache != null)
                remoteDevice?.copyRemoteIdentifiersTo(newDeviceCache)
            if (DataManager.getInstance().getDevice(newDevice.manufacturerData.sn) == null)
                DataManager.getInstance().addProductToDevicesList(newDevice)
            DataManager.getInstance().saveProduct(newDevice)
            DataManager.getInstance().dropProduct(oldDevice)
            DataManager.getInstance().dropCurrent(oldDevice)
            if (newDevice.manufacturerData.nbOut > 0) NetworkingProgram.getModulePrograms(
                    newDevice,
                    { successRunnable?.run() }
            ) { successRunnable?.run() } else successRunnable?.run()
        }, Response.ErrorListener { errorRunnable?.run() })
    }

    /**
     * Forgets the product locally, after the platform has removed it from the user when
     * removeFromPlatform is set. A product the platform does not know, or no signed-in user,
     * is only forgotten locally.
     */
    fun removeProduct(product: Product, removeFromPlatform: Boolean, successRunnable: Runnable?) {
        val dropProduct = Runnable {
            DataManager.getInstance().dropProduct(product)
            DataManager.getInstance().dropCurrent(product)
            successRunnable?.run()
        }
        if (!removeFromPlatform || product.manufacturerData.idIJC.isEmpty() || App.getInstance().userToken.isEmpty()) {
            dropProduct.run()
            return
        }
        val params = JSONObject().put("module", product.manufacturerData.idIJC)
        addUserToBody(params)
        send(12, params, Response.Listener { response ->
            if (response.opt("err") == null)
                dropProduct.run()
        }, Response.ErrorListener { })
    }

    /**
     * Sends a location known only locally to the platform.
     */
    internal fun sendLocation(device: Product, continuation: Continuation<Result<Unit>>) {
        if (!isOnPlatform(device)) {
            continuation.resume(Result.success(Unit))
            return
        }
        val params = JSONObject()
        params.put("id", device.manufacturerData.idIJC)
        params.put("address", device.generalData.locationLabel)
        params.put("latitude", device.generalData.latitude)
        params.put("longitude", device.generalData.longitude)
        send(13, params, UpdateIJCLocationResponseListener(continuation), UpdateIJCLocationErrorListener(continuation))
    }

    fun addModuleToGarden(device: Product, connectedGarden: ConnectedGarden, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val params = JSONObject()
        params.put("module", device.manufacturerData.idIJC)
        params.put("garden", connectedGarden.remoteIdentifier)
        sendWithUserToken(17, params, successRunnable, errorRunnable)
    }

    fun removeModuleFromGarden(device: Product, connectedGarden: ConnectedGarden, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val params = JSONObject()
        params.put("module", device.manufacturerData.idIJC)
        params.put("garden", connectedGarden.remoteIdentifier)
        sendWithUserToken(18, params, successRunnable, errorRunnable)
    }

    /**
     * ipxData becomes the pending data of the output on the platform, until the module applies it.
     */
    fun sendIpxData(outputId: String?, ipxData: JSONObject, success: Runnable?, error: Runnable?) {
        val params = JSONObject()
        params.put("id", outputId)
        params.put("pendingIpxData", ipxData)
        sendWithUserToken(26, params, success, error)
    }

    /**
     * The guide of the device's product type.
     */
    fun getInstallationGuideURL(activity: BaseActivity, device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val params = JSONObject()
        params.put("documentType", "installation-guide")
        params.put("product-type", if (device.metadata.isDistributionBoard) "distribution-board" else Product.getPlatformType(device.manufacturerData.type))
        getInstallationGuideURL(activity, params, successRunnable, errorRunnable)
    }

    /**
     * Sent with the user token, else the app token, fetched first when there is none.
     */
    fun getInstallationGuideURL(activity: BaseActivity, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request = Runnable {
            val continuation = callbacks(successRunnable, errorRunnable)
            send(32, params, InstallationGuideURLResponseListener(continuation, activity), InstallationGuideURLErrorListener(continuation),
                App.getInstance().userToken.ifEmpty { App.getInstance().appToken })
        }
        if (App.getInstance().userToken.isEmpty() && App.getInstance().appToken.isEmpty())
            getAppToken(request, Runnable { errorRunnable?.run() })
        else
            request.run()
    }

    //module

    //inputs

    /**
     * data is {"input": {"id": ..., changed fields}}; the answer is not read.
     */
    fun updateIJCInput(data: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        if (App.getInstance().userToken.isEmpty()) {
            continuation.resume(Result.failure(NetworkingException.TokenInvalidException))
            return
        }
        send(19, data, UpdateIJCInputPlainResponseListener(continuation), UpdateIJCInputPlainErrorListener(continuation))
    }

    /**
     * Sends the value just read on each input, one input after the other; the platform's answer
     * updates the device's input. The first failure stops the sending.
     */
    fun setInputsData(device: Product, inputs: List<Input>, successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        sendInputData(device, inputs, 0, successRunnable, errorRunnable)
    }

    private fun sendInputData(device: Product, inputs: List<Input>, index: Int, successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (index >= inputs.size) {
            successRunnable?.run()
            return
        }
        val input = inputs[index]
        val lastValue = JSONObject()
        lastValue.put("value", input.calculatedCurrentValue)
        lastValue.put("date", WFBLUtils.getTimeRepresentation())
        val inputJSON = JSONObject()
        inputJSON.put("id", input.id)
        inputJSON.put("lastValue", lastValue)
        val continuation = callbacks(Runnable { sendInputData(device, inputs, index + 1, successRunnable, errorRunnable) }, errorRunnable)
        send(19, JSONObject().put("input", inputJSON), UpdateIJCInputResponseListener(continuation, device, device.inputsData.mInputs.indexOf(input)), UpdateIJCInputErrorListener(continuation))
    }

    fun reportInputCalibration(input: Input, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        if (App.getInstance().userToken.isEmpty()) {
            continuation.resume(Result.failure(NetworkingException.TokenInvalidException))
            return
        }
        send(21, JSONObject().put("id", input.id), ReportInputCalibrationResponseListener(continuation, input), ReportInputCalibrationErrorListener(continuation))
    }

    fun resetSensorData(input: Input, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        if (App.getInstance().userToken.isEmpty()) {
            continuation.resume(Result.failure(NetworkingException.TokenInvalidException))
            return
        }
        send(24, JSONObject().put("id", input.id), ResetSensorDataResponseListener(continuation), ResetSensorDataErrorListener(continuation))
    }

    /**
     * modules is {"modules": [IJC ids]}, the modules whose outputs the input drives.
     */
    fun addLinkedModules(input: Input, modules: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val params = JSONObject(modules.toString())
        params.put("id", input.id)
        sendWithUserToken(25, params, successRunnable, errorRunnable)
    }

    //inputs

    //presets

    fun updateSensorsConfigurationPresets(successRunnable: Runnable?, errorRunnable: Runnable?) {
        val continuation = callbacks(successRunnable, errorRunnable)
        send(28, null, UpdateSensorsConfigurationPresetsResponseListener(continuation), UpdateSensorsPresetsErrorListener(continuation))
    }

    fun updateVariableSpeedPumpPresets(successRunnable: Runnable?, errorRunnable: Runnable?) {
        send(30, null, Response.Listener { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }
            DataManager.getInstance().saveVariableSpeedPumpPresets(response)
            successRunnable?.run()
        }, Response.ErrorListener { errorRunnable?.run() })
    }

    //presets

    //user's products

    /**
     * After the user's modules are read: live products that the platform no longer lists are
     * forgotten if they were on it (an IJC id), and the programs of the others are read. Once
     * all have answered, the online state of the products is set from the platform's list.
     */
    fun handleProductsListPlatformSynchronisation(liveProducts: List<Product>, platformProducts: List<Product>, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val removedProducts = ArrayList(liveProducts.filter { product ->
            platformProducts.none { it.manufacturerData.sn == product.manufacturerData.sn }
        })
        CoroutineScope(Dispatchers.Main).launch {
            val doneSignal = CountDownLatch(liveProducts.size)
            for (product in liveProducts)
                HandleProductsListSynchronisationRunnable(removedProducts, product, doneSignal).run()
            // A program request dropped without an answer must not hold the sign-in forever
            withContext(Dispatchers.IO) { doneSignal.await(60, TimeUnit.SECONDS) }
            val result = suspendCoroutine<Result<Unit>> { ProductsListSynchronisationTask(it).run() }
            if (result.isSuccess) successRunnable?.run() else errorRunnable?.run()
        }
    }

    //user's products
}

/**
 * The device location, known locally only, is sent to the platform.
 */
internal suspend fun refreshDeviceLocation(device: Product): Result<Unit> =
    suspendCoroutine<Result<Unit>> { NetworkingModule.sendLocation(device, it) }

/**
 * The local configuration is newer than the platform's: it is sent when it differs, then its
 * sending to the module is reported when that is newer than the platform knows.
 */
internal suspend fun synchroniseDeviceState(hasConfigurationChanged: Boolean, deviceCache: Product, hasBeenSent: Boolean, srcDeviceCacheUpdateDateTime: Long, retrievedDeviceCacheUpdateDateTime: Long, device: Product) {
    if (hasConfigurationChanged) {
        val result = suspendCoroutine<Result<Unit>> { NetworkingModule.sendModuleUpdate(deviceCache, it) }
        if (result.isFailure)
            return
    }
    if (hasBeenSent && srcDeviceCacheUpdateDateTime > retrievedDeviceCacheUpdateDateTime)
        suspendCoroutine<Result<Unit>> { NetworkingModule.reportModuleDatasSent(device, it) }
}
