/*
 * Gives Java and Kotlin callers one static entry point to the cloud calls, grouped by users,
 * pools, gardens, programs, modules, inputs and presets. Every member except the three-argument
 * setModuleWinteringState passes its arguments unchanged to an object of the networking package.
 * That one member fills in the wintering type and calls its four-argument sibling here. Outcomes
 * reach the caller only through the success and error runnables, which the delegates run either at
 * once or after the answer. The object keeps no state of its own, and @JvmStatic turns each member
 * into a static method for Java.
 */
package fr.welmevio.connectedpool.com.web

import android.graphics.Bitmap
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.com.requesters.Requester
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification
import fr.welmevio.connectedpool.com.web.networking.NetworkingCustomer
import fr.welmevio.connectedpool.com.web.networking.NetworkingGarden
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram
import fr.welmevio.connectedpool.com.web.networking.NetworkingUser
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.GeneralData
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONObject
import fr.welmevio.connectedpool.com.web.networking.Networking as NetworkingCalls

/**
 * The cloud calls of the app, each handed to the object of com.web.networking that makes it.
 */
object Networking {

    //authentication and user

    @JvmStatic
    fun getUserToken(activity: BaseActivity?, params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingAuthentification.getUserToken(activity, params, successRunnable, errorRunnable)

    @JvmStatic
    fun logout() = NetworkingAuthentification.logout()

    @JvmStatic
    fun registerFCMToken(token: String?) = NetworkingAuthentification.registerFCMToken(token)

    @JvmStatic
    fun createCustomer(activity: BaseActivity?, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingCustomer.createCustomer(activity, params, successRunnable, errorRunnable)

    @JvmStatic
    fun getUserWithHisModules(successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingUser.getUserWithHisModules(successRunnable, errorRunnable)

    @JvmStatic
    @JvmOverloads
    fun addModuleToUser(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) =
        NetworkingUser.addModuleToUser(product, successRunnable, errorRunnable)

    @JvmStatic
    fun updateUser(params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingUser.updateUser(params, successRunnable, errorRunnable)

    @JvmStatic
    fun removeUser(userId: String?, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingUser.removeUser(userId, successRunnable, errorRunnable)

    @JvmStatic
    fun updateAgencies(successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingUser.updateAgencies(successRunnable, errorRunnable)

    /**
     * NetworkingCalls is the networking package's Networking class, imported under another name
     * because this object has the same simple name. The water chemistry calls below also go to it.
     */
    @JvmStatic
    fun updateDataUsageCondition(successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingCalls.updateDataUsageCondition(successRunnable, errorRunnable)

    //pools

    @JvmStatic
    fun getConnectedPools(onSuccess: Runnable?, onFailure: Runnable?) =
        NetworkingPool.getConnectedPools(onSuccess, onFailure)

    @JvmStatic
    fun getConnectedPoolStatus(connectedPool: ConnectedPool, onSuccess: Runnable?, onFailure: Runnable?) =
        NetworkingPool.getConnectedPoolStatus(connectedPool, onSuccess, onFailure)

    @JvmStatic
    fun updateConnectedPool(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.updateConnectedPool(connectedPool, successRunnable, errorRunnable)

    @JvmStatic
    fun updateConnectedPool(connectedPool: ConnectedPool, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.updateConnectedPool(connectedPool, params, successRunnable, errorRunnable)

    @JvmStatic
    fun addConnectedPoolToUser(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.addConnectedPoolToUser(connectedPool, successRunnable, errorRunnable)

    @JvmStatic
    fun addModuleToPool(device: Product, connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.addModuleToPool(device, connectedPool, successRunnable, errorRunnable)

    @JvmStatic
    fun removeModuleFromPool(device: Product, connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.removeModuleFromPool(device, connectedPool, successRunnable, errorRunnable)

    @JvmStatic
    fun updateIJCLocation(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.updateIJCLocation(connectedPool, successRunnable, errorRunnable)

    @JvmStatic
    fun addConnectedPoolToConnectedGarden(connectedPool: ConnectedPool, connectedGarden: ConnectedGarden, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.addConnectedPoolToConnectedGarden(connectedPool, connectedGarden, successRunnable, errorRunnable)

    @JvmStatic
    fun getTemperatureSchedulesPresets(successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.getTemperatureSchedulesPresets(successRunnable, errorRunnable)

    @JvmStatic
    fun sendConnectedPoolCustomPhoto(connectedPool: ConnectedPool, bitmap: Bitmap?, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.sendConnectedPoolCustomPhoto(connectedPool, bitmap, successRunnable, errorRunnable)

    @JvmStatic
    fun deleteConnectedPoolCustomPhoto(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.deleteConnectedPoolCustomPhoto(connectedPool, successRunnable, errorRunnable)

    @JvmStatic
    fun reinitChlorineRegularTreatment(params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingPool.reinitChlorineRegularTreatment(params, successRunnable, errorRunnable)

    @JvmStatic
    fun executeNextWaterChemistryCorrectionProtocolStep(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingCalls.executeNextWaterChemistryCorrectionProtocolStep(params, successRunnable, errorRunnable)

    @JvmStatic
    fun preventWaterChemistryCorrectionProtocolTriggering(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingCalls.preventWaterChemistryCorrectionProtocolTriggering(params, successRunnable, errorRunnable)

    @JvmStatic
    fun restartWaterChemistryCorrectionProtocolTriggering(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingCalls.restartWaterChemistryCorrectionProtocolTriggering(params, successRunnable, errorRunnable)

    @JvmStatic
    fun cancelCurrentWaterChemistryCorrectionProtocol(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingCalls.cancelCurrentWaterChemistryCorrectionProtocol(params, successRunnable, errorRunnable)

    //gardens

    @JvmStatic
    fun getConnectedGardens(onSuccess: Runnable?, onFailure: Runnable?) =
        NetworkingGarden.getConnectedGardens(onSuccess, onFailure)

    @JvmStatic
    fun getConnectedGardenStatus(connectedGarden: ConnectedGarden, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingGarden.getConnectedGardenStatus(connectedGarden, successRunnable, errorRunnable)

    /**
     * Goes through NetworkingModule's user-token path. With no token, errorRunnable runs at once
     * and nothing is sent. Otherwise request 17 carries the module's IJC id and the garden's
     * remoteIdentifier, and an answer holding an "err" key counts as a failure, like a network
     * error.
     */
    @JvmStatic
    fun addModuleToGarden(device: Product, connectedGarden: ConnectedGarden, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.addModuleToGarden(device, connectedGarden, successRunnable, errorRunnable)

    /**
     * Same token check and answer handling as addModuleToGarden, with request 18 and the same two
     * ids.
     */
    @JvmStatic
    fun removeModuleFromGarden(device: Product, connectedGarden: ConnectedGarden, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.removeModuleFromGarden(device, connectedGarden, successRunnable, errorRunnable)

    //programs

    @JvmStatic
    @JvmOverloads
    fun updateIJCPrograms(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) =
        NetworkingProgram.updateIJCPrograms(product, successRunnable, errorRunnable)

    @JvmStatic
    @JvmOverloads
    fun IJCReportProgramsDatasSent(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) =
        NetworkingProgram.IJCReportProgramsDatasSent(product, successRunnable, errorRunnable)

    //modules

    @JvmStatic
    fun getModule(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.getModule(device, successRunnable, errorRunnable)

    /**
     * A product off the platform (not IJC-compatible, an empty IJC id or no user token) reports
     * success without any request. Otherwise updatedAt is stamped and saved, then request 22 is
     * sent. Only the first min(nbIn, number of inputs) inputs are encoded: nbIn 4 with 2 inputs
     * sends 2.
     */
    @JvmStatic
    @JvmOverloads
    fun updateIJCModule(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) =
        NetworkingModule.updateIJCModule(product, successRunnable, errorRunnable)

    /**
     * The sentAt stamp is written to the product and its cache and saved before the platform
     * check, so it changes even when nothing is sent. Request 4 carries only the IJC id.
     */
    @JvmStatic
    @JvmOverloads
    fun IJCReportModuleDatasSent(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) =
        NetworkingModule.IJCReportModuleDatasSent(product, successRunnable, errorRunnable)

    /**
     * Off-platform products succeed without a request. Request 5 carries the id, battery voltage
     * (JSON null when absent), power state, RSSI and software version.
     */
    @JvmStatic
    @JvmOverloads
    fun updateIJCModuleStatus(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) =
        NetworkingModule.updateIJCModuleStatus(product, successRunnable, errorRunnable)

    /**
     * Keeps the device's wintering type, full when it has none.
     */
    @JvmStatic
    fun setModuleWinteringState(device: Product, isWintered: Boolean, successRunnable: Runnable?, errorRunnable: Runnable?) =
        setModuleWinteringState(device, isWintered, device.generalData.winteringType ?: GeneralData.WinteringType.full, successRunnable, errorRunnable)

    /**
     * Unlike the module updates above, a missing user token is a failure here: errorRunnable runs
     * and nothing is sent. Request 7 sends the IJC id, the flag and winteringType.stringValue.
     */
    @JvmStatic
    fun setModuleWinteringState(device: Product, isWintered: Boolean, winteringType: GeneralData.WinteringType, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.setModuleWinteringState(device, isWintered, winteringType, successRunnable, errorRunnable)

    /**
     * A missing user token runs errorRunnable without a request. Otherwise request 34 sends the
     * IJC id and the flag.
     */
    @JvmStatic
    fun updateModuleAutomaticWaterBudget(device: Product, automaticWaterBudget: Boolean, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.updateModuleAutomaticWaterBudget(device, automaticWaterBudget, successRunnable, errorRunnable)

    /**
     * No user token runs errorRunnable at once. On an answer without "err", the platform ids go to
     * newDevice and its cache, newDevice is added if its serial number is unknown, and oldDevice
     * is dropped. When newDevice has outputs, successRunnable runs after its programs are read,
     * whether that read succeeds or fails.
     */
    @JvmStatic
    fun replaceModule(oldDevice: Product, newDevice: Product, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.replaceModule(oldDevice, newDevice, successRunnable, errorRunnable)

    /**
     * No error runnable is taken. When platform removal is asked and request 12 fails or answers
     * with "err", the product stays stored and successRunnable never runs. Without
     * removeFromPlatform, an IJC id or a user token, the product is dropped locally at once.
     */
    @JvmStatic
    fun removeProduct(product: Product, removeFromPlatform: Boolean, successRunnable: Runnable?) =
        NetworkingModule.removeProduct(product, removeFromPlatform, successRunnable)

    /**
     * Off-platform products or a null command succeed with no request. origin is "bluetooth" only
     * for a BluetoothRequester; any other requester, null included, is sent as "network".
     */
    @JvmStatic
    fun reportManualCommandSent(product: Product, manualCommand: JSONObject?, requester: Requester?, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.reportManualCommandSent(product, manualCommand, requester, successRunnable, errorRunnable)

    /**
     * Sent as request 26 through the user-token path. With no token, error runs at once, and an
     * "err" key in the answer counts as a failure.
     */
    @JvmStatic
    fun sendIpxData(outputId: String?, ipxData: JSONObject, success: Runnable?, error: Runnable?) =
        NetworkingModule.sendIpxData(outputId, ipxData, success, error)

    /**
     * A distribution board is asked for as "distribution-board", whatever its manufacturer type.
     * Other devices use Product.getPlatformType of their type.
     */
    @JvmStatic
    fun getInstallationGuideURL(activity: BaseActivity, device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.getInstallationGuideURL(activity, device, successRunnable, errorRunnable)

    /**
     * The token is chosen when the request runs: the user token if set, else the app token. With
     * neither, getAppToken is called first, and if it fails, errorRunnable runs and request 32 is
     * never sent.
     */
    @JvmStatic
    fun getInstallationGuideURL(activity: BaseActivity, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.getInstallationGuideURL(activity, params, successRunnable, errorRunnable)

    //inputs

    @JvmStatic
    fun updateIJCInput(data: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.updateIJCInput(data, successRunnable, errorRunnable)

    /**
     * No user token runs errorRunnable before any input is sent. Inputs go one by one with request
     * 19, each with its calculated value and the current time, and the next one goes only after
     * the previous succeeds. An empty list succeeds at once. With three inputs where the second
     * fails, the third is never sent.
     */
    @JvmStatic
    fun setInputsData(device: Product, inputs: List<Input>, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.setInputsData(device, inputs, successRunnable, errorRunnable)

    /**
     * No user token resumes with a failure, so errorRunnable runs. Otherwise request 21 sends only
     * the input id.
     */
    @JvmStatic
    fun reportInputCalibration(input: Input, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.reportInputCalibration(input, successRunnable, errorRunnable)

    /**
     * Same token rule as reportInputCalibration, with request 24 and the input id.
     */
    @JvmStatic
    fun resetSensorData(input: Input, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.resetSensorData(input, successRunnable, errorRunnable)

    /**
     * modules is copied by re-parsing its text before id is added, so the caller's object is left
     * unchanged. It is sent as request 25 through the user-token path.
     */
    @JvmStatic
    fun addLinkedModules(input: Input, modules: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.addLinkedModules(input, modules, successRunnable, errorRunnable)

    //presets

    @JvmStatic
    fun updateSensorsConfigurationPresets(successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.updateSensorsConfigurationPresets(successRunnable, errorRunnable)

    /**
     * There is no token check here: request 30 is a GET whose Authorization header is the user
     * token, even when that is empty. An answer without "err" is saved as the variable speed pump
     * presets before successRunnable runs.
     */
    @JvmStatic
    fun updateVariableSpeedPumpPresets(successRunnable: Runnable?, errorRunnable: Runnable?) =
        NetworkingModule.updateVariableSpeedPumpPresets(successRunnable, errorRunnable)
}
