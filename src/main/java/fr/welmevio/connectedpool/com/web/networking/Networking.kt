/*
 * Wraps Volley requests to the web service in callback and coroutine helpers, and merges a fetched
 * device record into the local device and its cached copy. Each request is built by
 * WebConstants.createWebRequest, given an Authorization header from App's userToken or appToken,
 * and put on App's request queue. A JSON reply with an "err" key fails just like a Volley error.
 * Calls that allow anonymous access first fetch an app token through getAppToken when neither
 * token is set, then run the deferred request. handleDevicePlatformSynchronisation copies live
 * fields onto both products, then compares updatedAt and sentAt to decide which side's
 * configuration wins, saving through DataManager and posting an EventBus event when widgets need a
 * redraw.
 */
package fr.welmevio.connectedpool.com.web.networking

import android.util.Base64
import com.android.volley.Response
import com.android.volley.VolleyError
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.GCMEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.com.web.WebRequest
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * An open base class whose protected helpers, addUserToBody and the WebRequest.addParams
 * extension, can be used by the companion because the companion itself extends Networking.
 */
open class Networking {

    /**
     * The companion is a Networking instance, so callers use Networking.getBlacklist(...) and the
     * other request methods with no instance of their own, and still get the inherited helpers.
     */
    companion object:Networking() {

        //blacklist
        fun getBlacklist(successRunnable: Runnable?, errorRunnable: Runnable?) {
            // Wrapped in a Runnable so it can run at once or after getAppToken succeeds. The
            // tokens are read only when it runs, so a token obtained in between is picked up.
            val runnable = Runnable {
                val request = WebConstants.createWebRequest(
                    29,
                    { response ->
                        if (response.opt("err") != null)
                            // A reply body holding an "err" key counts as a failure even though
                            // the HTTP call succeeded, and nothing is saved.
                            errorRunnable?.run()
                        else {
                            DataManager.getInstance().saveBlacklist(response)
                            successRunnable?.run()
                        }
                    },
                    { error ->
                        errorRunnable?.run()
                    })

                // The user token takes priority and the app token is the fallback. For example,
                // with userToken empty and appToken "Bearer abc", the header value is "Bearer
                // abc".
                var bearer = App.getInstance().userToken
                if (bearer.isEmpty()) bearer = App.getInstance().appToken

                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = bearer
                request.addHeaders(headers)
                App.getInstance().addToRequestQueue(request)
            }

            // Either token is enough. Only when both are empty is an app token requested first. If
            // that request fails, errorRunnable runs and the blacklist request is never sent.
            if (App.getInstance().userToken.isNotEmpty() || App.getInstance().appToken.isNotEmpty()) {
                runnable.run()
                return
            }

            getAppToken(
                successRunnable = { runnable.run() },
                errorRunnable = {
                    errorRunnable?.run()
                }
            )
        }

        //blacklist

        //authentication

        // Failures are returned as a failed Result instead of being thrown
        suspend fun getAppToken(): Result<Unit> = suspendCoroutine { cont ->
            val request = WebConstants.createWebRequest(
                1,
                object : Response.Listener<JSONObject>{
                    // Each path resumes the continuation exactly once. The early returns prevent a
                    // second resume, which suspendCoroutine would reject with
                    // IllegalStateException.
                    override fun onResponse(response: JSONObject) {
                        if (response.opt("err") != null) {
                            cont.resume(Result.failure(NetworkingException.ResponseException))
                            return
                        }

                        try {
                            // Stores a header-ready token: token_type "Bearer" with access_token
                            // "abc" gives "Bearer abc". If either key is missing, getString throws
                            // before the assignment, so appToken keeps its old value.
                            App.getInstance().appToken = response.getString("token_type") + " " + response.getString("access_token")
                        }
                        catch (e: JSONException) {
                            cont.resume(Result.failure(NetworkingException.ResponseException))
                            return
                        }
                        cont.resume(Result.success(Unit))
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        // Network and HTTP errors map to the same ResponseException as an "err"
                        // reply, so callers cannot tell the causes apart.
                        cont.resume(Result.failure(NetworkingException.ResponseException))
                    }
                }
            )

            // Built as "Basic " plus the Base64 of a credential string read from resources. The
            // literal comparisons always match the first branch, so the production resource is the
            // one read.
            var code: String? = null
            try {
                if ("Production" == "Production")
                    code = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_prod).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                else if ("Production" == "PP")
                    code = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_staging).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                else if ("Production" == "Q")
                    code = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_test).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                else if ("Production" == "D")
                    code = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_dev).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
            } catch (e: UnsupportedEncodingException) {
            }

            request.addHeaders(mapOf("Authorization" to code))

            // Goes through the protected Map-based extension below, which converts the map into a
            // JSONObject. grant_type client_credentials is the OAuth form for requesting a token
            // for the client itself rather than for a user.
            request.addParams(mapOf("grant_type" to "client_credentials", "scope" to "*"))

            // Nothing is returned here. The caller stays suspended until one of the listeners
            // above resumes it.
            App.getInstance().addToRequestQueue(request)
        }

        /**
         * Callback version of the suspend getAppToken. It uses the same request, credentials and
         * parsing, reports through Runnables, and leaves appToken untouched on any failure.
         */
        fun getAppToken(successRunnable: Runnable?, errorRunnable: Runnable?) {
            val request = WebConstants.createWebRequest(
                1,
                { response ->
                    if (response.opt("err") != null)
                        errorRunnable?.run()
                    else {
                        // The token is parsed into a local first, so a reply missing either key
                        // never overwrites the stored app token.
                        var appToken = ""
                        try {
                            appToken = response.getString("token_type") + " " + response.getString("access_token")
                        }
                        catch (e: JSONException) {
                            errorRunnable?.run()
                            // Leaves only this lambda, so successRunnable is skipped once
                            // errorRunnable has run.
                            return@createWebRequest
                        }
                        App.getInstance().appToken = appToken
                        successRunnable?.run()
                    }
                },
                { error ->
                    errorRunnable?.run()
                })
            // If encoding throws, the exception is swallowed and the request goes out with this
            // map still empty.
            val headers: MutableMap<String, String> = HashMap()
            try {
                if ("Production" == "Production")
                    headers["Authorization"] = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_prod).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                else if ("Production" == "PP")
                    headers["Authorization"] = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_staging).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                else if ("Production" == "Q")
                    headers["Authorization"] = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_test).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                else if ("Production" == "D")
                    headers["Authorization"] = "Basic " + Base64.encodeToString(App.getInstance().resources.getString(R.string.codeUtf8_dev).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
            } catch (e: UnsupportedEncodingException) {
            }
            request.addHeaders(headers)
            // The same two parameters as the suspend version, built straight into a JSONObject so
            // that WebRequest's own addParams(JSONObject) is called.
            val params = JSONObject()
            try {
                params.put("grant_type", "client_credentials")
                params.put("scope", "*")
            } catch (e: JSONException) {
            }
            request.addParams(params)
            App.getInstance().addToRequestQueue(request)
        }
        //authentication

        //waterChemistry execute next step

        fun executeNextWaterChemistryCorrectionProtocolStep(
            params: JSONObject,
            successRunnable: Runnable?,
            errorRunnable: Runnable?
        ) {

            // The protocol calls need a signed-in user. With no user token the error callback runs
            // synchronously, and no app token fallback is tried.
            if (App.getInstance().userToken.isEmpty()) {
                errorRunnable?.run()
                return
            }

            // The caller's params are forwarded unchanged, with no user field added. Success is
            // reported whenever the reply lacks an "err" key, and the reply body is otherwise
            // ignored.
            val request = WebConstants.createWebRequest(
                56,
                { response ->
                        if (response.opt("err") != null) {
                            errorRunnable?.run()
                        }
                        else
                            successRunnable?.run()},
                { error ->
                    errorRunnable?.run()
                })

            val headers: MutableMap<String, String> = HashMap()
            // The raw user token is the header value. Unlike getBlacklist, this method never falls
            // back to the app token.
            headers["Authorization"] = App.getInstance().userToken
            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }

        //waterChemistry execute next step

        //waterChemistry reset state

        fun resetWaterState(
            params: JSONObject, successRunnable: Runnable?,
            errorRunnable: Runnable?
        ) {

            // Same guard as the other protocol calls: a missing user token fails at once, before
            // any request is built.
            if (App.getInstance().userToken.isEmpty()) {
                errorRunnable?.run()
                return
            }

            // Same flow as executeNextWaterChemistryCorrectionProtocolStep. Only the request
            // identifier given to createWebRequest differs.
            val request = WebConstants.createWebRequest(
                58,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                    }
                    else
                        successRunnable?.run()},
                { error ->
                    errorRunnable?.run()
                })

            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }

        //waterChemistry reset state

        //waterChemistry prevent triggering protocol

        fun preventWaterChemistryCorrectionProtocolTriggering(
            params: JSONObject, successRunnable: Runnable?,
            errorRunnable: Runnable?
        ) {

            if (App.getInstance().userToken.isEmpty()) {
                errorRunnable?.run()
                return
            }

            // Same flow as the other protocol calls, with its own request identifier. The reply
            // content beyond the "err" check is discarded.
            val request = WebConstants.createWebRequest(
                57,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                    }
                    else
                        successRunnable?.run()},
                { error ->
                    errorRunnable?.run()
                })

            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }
        //waterChemistry prevent triggering protocol

        //watterChemistry cancel protocol

        fun cancelCurrentWaterChemistryCorrectionProtocol(
            params: JSONObject, successRunnable: Runnable?,
            errorRunnable: Runnable?
        ) {

            if (App.getInstance().userToken.isEmpty()) {
                errorRunnable?.run()
                return
            }

            // Same request shape again. Cancelling succeeds whenever the server reply carries no
            // "err" key.
            val request = WebConstants.createWebRequest(
                60,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                    }
                    else
                        successRunnable?.run()},
                { error ->
                    errorRunnable?.run()
                })

            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }
        //watterChemistry cancel protocol

        //restart watter protocol triggering

        fun restartWaterChemistryCorrectionProtocolTriggering(
            params: JSONObject, successRunnable: Runnable?,
            errorRunnable: Runnable?
        ) {

            if (App.getInstance().userToken.isEmpty()) {
                errorRunnable?.run()
                return
            }

            // Same request shape as the other protocol calls, differing only in its request
            // identifier.
            val request = WebConstants.createWebRequest(
                59,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                    }
                    else
                        successRunnable?.run()},
                { error ->
                    errorRunnable?.run()
                })

            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }
        //restart watter protocol triggering

        //data usage condition

        fun updateDataUsageCondition(successRunnable: Runnable?, errorRunnable: Runnable?){
            // Unlike the other calls, this passes an explicit URL made of the configured base URL
            // plus the endpoint path, alongside the identifier.
            val runnable = Runnable {
                val request = WebConstants.createWebRequest(
                    0, WebConstants.getBaseUrl(App.getInstance()) + "/api/getLastPersonalDataUsageCondition",
                    { response ->
                        if (response.opt("err") != null)
                            errorRunnable?.run()
                        else{
                            // saveDataUsageCondition is called before successRunnable, and only
                            // when the reply has no "err" key.
                            DataManager.getInstance().saveDataUsageCondition(response)
                            successRunnable?.run()
                        }
                    },
                    { error ->
                        errorRunnable?.run()
                    })

                var bearer = App.getInstance().userToken
                if (bearer.isEmpty()) bearer = App.getInstance().appToken

                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = bearer
                request.addHeaders(headers)
                App.getInstance().addToRequestQueue(request)
            }

            // Same token gate as getBlacklist: an app token is fetched only when neither the user
            // nor the app token is set.
            if (App.getInstance().userToken.isNotEmpty() || App.getInstance().appToken.isNotEmpty()) {
                runnable.run()
                return
            }

            getAppToken(
                successRunnable = { runnable.run() },
                errorRunnable = {
                    errorRunnable?.run()
                }
            )
        }
        //data usage condition

    }

    /**
     * Adds the current user id under "user" only when one exists. Otherwise the body is left
     * untouched.
     */
    protected fun addUserToBody(body: JSONObject){
        val currentUserId = App.getInstance().currentUserId

        if (currentUserId != null)
            body.put("user", currentUserId)
    }

    /**
     * Map-based overload used by the suspend getAppToken. If put throws a JSONException, the loop
     * stops and the error is logged. Pairs after the failing key are dropped, while the pairs
     * already added are still sent.
     */
    protected fun WebRequest.addParams(keysValues: Map<String, Any?>){
        val json = JSONObject()
        try {
            for ((key, value) in keysValues) {
                json.put(key, value)
            }
        }
        catch (e: JSONException) {
            Log.e("Networking", "Can't put a key value pair into JSONObject : $e")
        }
        // Resolves to WebRequest's member addParams(JSONObject) rather than recursing into this
        // extension, because the argument is a JSONObject and not a Map.
        addParams(json)
    }

    /**
     * Overload for callers that are not handling a push. With fromPush false, a locally newer
     * cache can launch synchroniseDeviceState.
     */
    fun handleDevicePlatformSynchronisation(device: Product, deviceCache: Product, remoteDevice: Product, response: JSONObject){
        handleDevicePlatformSynchronisation(device, deviceCache, remoteDevice, response, false)
    }

    /**
     * Live readings and server-assigned ids from remoteDevice are copied unconditionally to both
     * device and deviceCache. Comparing updatedAt then decides whether the remote configuration
     * overwrites deviceCache or a synchronisation is launched. Comparing sentAt decides whether
     * the deviceCache configuration is copied onto device.
     */
    fun handleDevicePlatformSynchronisation(device: Product, deviceCache: Product, remoteDevice: Product, response: JSONObject?, fromPush: Boolean){

        var requiresWidgetRefresh = false

        // All four times are read before any field changes, so the later writes to sentAt and
        // updatedAt do not affect the comparisons. The local times come from deviceCache, not
        // device.
        val srcDeviceCacheUpdateDateTime = WFBLUtils.getDateMillis(deviceCache.generalData.sentAt)
        val srcDeviceUpdateDateTime = WFBLUtils.getDateMillis(deviceCache.generalData.updatedAt)
        val retrievedDeviceCacheUpdateDateTime = WFBLUtils.getDateMillis(remoteDevice.generalData.sentAt)
        val retrievedDeviceUpdateDateTime = WFBLUtils.getDateMillis(remoteDevice.generalData.updatedAt)
        // True when the remote sent time is not older than its update time. For example, sentAt
        // 5000 and updatedAt 4000 give true, and both 0 also give true.
        val hasChangesOnRetrievedDevice = retrievedDeviceCacheUpdateDateTime >= retrievedDeviceUpdateDateTime

        /// SRC
        // technical data

        device.generalData.isJustCreated = (retrievedDeviceUpdateDateTime == 0L && retrievedDeviceCacheUpdateDateTime == 0L)
        // isJustCreated above is true only when the server reports neither timestamp as nonzero.
        // The server's idIJC then replaces the local one.
        device.manufacturerData.idIJC = remoteDevice.manufacturerData.idIJC

        if (device.inputsData != null && remoteDevice.inputsData != null) {
            // Ids are copied by index up to the shorter list. With 3 local inputs and 2 remote
            // ones, indices 0 and 1 are updated and index 2 keeps its id.
            var i = 0
            while (i < device.inputsData!!.mInputs.size && i < remoteDevice.inputsData!!.mInputs.size) {
                device.inputsData!!.mInputs[i].id = remoteDevice.inputsData!!.mInputs[i].id
                i++
            }
        }

        // Indicator ids follow the same index pairing and shorter-list limit as the inputs.
        if (device.indicatorsData != null && remoteDevice.indicatorsData != null) {
            var i = 0
            while (i < device.indicatorsData!!.mIndicators.size && i < remoteDevice.indicatorsData!!.mIndicators.size) {
                device.indicatorsData!!.mIndicators[i].id = remoteDevice.indicatorsData!!.mIndicators[i].id
                i++
            }
        }

        // Location
        if (remoteDevice.generalData.isLocationSet) {
            device.generalData.locationLabel = remoteDevice.generalData.locationLabel
            device.generalData.latitude = remoteDevice.generalData.latitude
            device.generalData.longitude = remoteDevice.generalData.longitude
        } else if (device.generalData.isLocationSet) {
            // When the server has no location but the device has one, refreshDeviceLocation runs
            // on a new IO scope that is not awaited, so it may finish after this method returns.
            CoroutineScope(Dispatchers.IO).launch {
                refreshDeviceLocation(device)
            }
        }

        device.generalData.setAutomaticWaterBudget(remoteDevice.generalData.isUsingAutomaticWaterBudget)

        // Voltage
        device.generalData.batteryVoltage = remoteDevice.generalData.batteryVoltage

        // Power
        device.generalData.powerState = remoteDevice.generalData.powerState

        // Communications
        if (WFBLUtils.getDateMillis(remoteDevice.communicationData.lastRadioCommunication) > WFBLUtils.getDateMillis(device.communicationData.lastRadioCommunication))
            // The radio timestamp only moves forward. An older or equal remote value leaves the
            // local one as it is.
            device.communicationData.lastRadioCommunication = remoteDevice.communicationData.lastRadioCommunication

        device.generalData.seenAt = remoteDevice.generalData.seenAt

        // cellular signal
        device.communicationData.cellularSignalQuality = remoteDevice.communicationData.cellularSignalQuality

        // Status
        if (response != null) {
            // status
            val status = response.optString("status", "")

            // The status in the raw reply is only a presence flag. The copied values come from
            // remoteDevice: into irrigation status when the device has it, otherwise into
            // agricultural status.
            if (!status.isNullOrEmpty()) {
                if (device.irrigationStatusData != null)
                    remoteDevice.irrigationStatusData.copyFieldsTo(device.irrigationStatusData!!)
                else if (device.agriculturalStatusData != null)
                    remoteDevice.agriculturalStatusData.copyFieldsTo(device.agriculturalStatusData!!)
            }
        }

        // sync status
        device.communicationData.setIsWaitingForSynchronisation(remoteDevice.communicationData.isWaitingForSynchronisation)

        // Software Version
        if (device.isCellular && response != null) {

            // software version
            val softwareVersion = response.optString("softwareVersion", "")

            // softwareVersion in the reply is only checked for being non-empty. The stored vSoft
            // comes from remoteDevice.manufacturerData.vSoftString.
            if (!softwareVersion.isNullOrEmpty())
                device.manufacturerData.vSoft = remoteDevice.manufacturerData.vSoftString
        }

        // power config
        if (device.isPowerSourceTypeConfigurable)
            // Copied only for products whose power source type is configurable. Other products
            // keep their local value.
            device.generalData.powerSourceType = remoteDevice.generalData.powerSourceType

        // remote configuration
        device.setRemoteConfiguration(remoteDevice)

        /// SRCCAche

        // technical data

        deviceCache.generalData.isJustCreated = (retrievedDeviceUpdateDateTime == 0L && retrievedDeviceCacheUpdateDateTime == 0L)
        // The same copy of live fields now goes to deviceCache, so both products stay aligned.
        // Unlike device, no location refresh is started here when the server lacks a location.
        deviceCache.manufacturerData.idIJC = remoteDevice.manufacturerData.idIJC

        if (deviceCache.inputsData != null && remoteDevice.inputsData != null) {
            var i = 0
            while (i < deviceCache.inputsData!!.mInputs.size && i < remoteDevice.inputsData!!.mInputs.size) {
                deviceCache.inputsData!!.mInputs[i].id = remoteDevice.inputsData!!.mInputs[i].id
                i++
            }
        }

        if (deviceCache.indicatorsData != null && remoteDevice.indicatorsData != null) {
            var i = 0
            while (i < deviceCache.indicatorsData!!.mIndicators.size && i < remoteDevice.indicatorsData!!.mIndicators.size) {
                deviceCache.indicatorsData!!.mIndicators[i].id = remoteDevice.indicatorsData!!.mIndicators[i].id
                i++
            }
        }

        // Location
        if (remoteDevice.generalData.isLocationSet) {
            deviceCache.generalData.locationLabel = remoteDevice.generalData.locationLabel
            deviceCache.generalData.latitude = remoteDevice.generalData.latitude
            deviceCache.generalData.longitude = remoteDevice.generalData.longitude
        }

        deviceCache.generalData.setAutomaticWaterBudget(remoteDevice.generalData.isUsingAutomaticWaterBudget)

        // Voltage
        deviceCache.generalData.batteryVoltage = remoteDevice.generalData.batteryVoltage

        // Power
        deviceCache.generalData.powerState = remoteDevice.generalData.powerState

        // Communications
        if (WFBLUtils.getDateMillis(remoteDevice.communicationData.lastRadioCommunication) > WFBLUtils.getDateMillis(deviceCache.communicationData.lastRadioCommunication))
            deviceCache.communicationData.lastRadioCommunication = remoteDevice.communicationData.lastRadioCommunication

        deviceCache.generalData.seenAt = remoteDevice.generalData.seenAt

        // cellular signal
        deviceCache.communicationData.cellularSignalQuality = remoteDevice.communicationData.cellularSignalQuality

        // Status
        if (response != null) {
            // status
            val status = response.optString("status", "")

            if (!status.isNullOrEmpty()) {
                if (deviceCache.irrigationStatusData != null)
                    remoteDevice.irrigationStatusData.copyFieldsTo(deviceCache.irrigationStatusData!!)
                else if (deviceCache.agriculturalStatusData != null)
                    remoteDevice.agriculturalStatusData.copyFieldsTo(deviceCache.agriculturalStatusData!!)
            }
        }

        // sync status
        deviceCache.communicationData.setIsWaitingForSynchronisation(remoteDevice.communicationData.isWaitingForSynchronisation)

        // Software Version
        if (deviceCache.isCellular && response != null) {
            // software version
            val softwareVersion = response.optString("softwareVersion", "")

            if (!softwareVersion.isNullOrEmpty())
                deviceCache.manufacturerData.vSoft = remoteDevice.manufacturerData.vSoftString
        }

        // power config
        if (deviceCache.isPowerSourceTypeConfigurable)
            deviceCache.generalData.powerSourceType = remoteDevice.generalData.powerSourceType

        // remote configuration
        deviceCache.setRemoteConfiguration(remoteDevice)

        // device is saved here with the live fields, before any configuration merge. It may be
        // saved again further down.
        DataManager.getInstance().saveProduct(device)

        // The remote configuration is newer than the cache. For example, remote updatedAt 2000
        // against cache updatedAt 1000 takes this branch and copies the name, outputs, programming
        // type, station names and input configuration into deviceCache.
        if (retrievedDeviceUpdateDateTime > srcDeviceUpdateDateTime) {
            // This is responsible for name
            if (deviceCache.generalData.name != remoteDevice.generalData.name) {
                deviceCache.generalData.name = remoteDevice.generalData.name
                requiresWidgetRefresh = true
            }

            // Outputs configuration
            for (i in 0 until deviceCache.outputs.size) {
                // Stops at the shorter of the two output lists.
                if (i >= remoteDevice.outputs.size)
                    break
                if (deviceCache.outputs[i].isDifferent(remoteDevice.outputs[i])) {
                    remoteDevice.outputs[i].copyFieldsTo(deviceCache.outputs[i])
                    requiresWidgetRefresh = true
                }
            }

            if (deviceCache.irrigationData != null) {
                // The !! throws if deviceCache has irrigation data while remoteDevice has none.
                deviceCache.irrigationData!!.mProgrammationType = remoteDevice.irrigationData!!.mProgrammationType
                if (deviceCache.areStationsNameDifferent(remoteDevice)) {
                    for (i in 0 until deviceCache.outputs.size) {
                        if (i >= remoteDevice.outputs.size)
                            break
                        deviceCache.outputs[i].name = remoteDevice.outputs[i].name
                    }

                    requiresWidgetRefresh = true
                }
            }

            if (deviceCache.inputsData != null && deviceCache.inputsData!!.isConfigurationDifferent(remoteDevice.inputsData, remoteDevice)) {
                remoteDevice.inputsData!!.copyConfigurationTo(deviceCache.inputsData!!)
                requiresWidgetRefresh = true
            }

            // Adopting the remote updatedAt makes the two timestamps equal, so a later call with
            // the same server data takes neither branch.
            deviceCache.generalData.updatedAt = remoteDevice.generalData.updatedAt
            DataManager.getInstance().saveCurrent(deviceCache)
        } else if (srcDeviceUpdateDateTime > retrievedDeviceUpdateDateTime) {
            // The local cache is newer than the server. This branch copies nothing and only
            // detects whether the configuration differs, leaving the merge to
            // synchroniseDeviceState.
            var hasConfigurationChanged = false

            if (deviceCache.generalData.name != remoteDevice.generalData.name)
                hasConfigurationChanged = true

            for (i in 0 until deviceCache.outputs.size) {
                if (i >= remoteDevice.outputs.size)
                    break
                if (deviceCache.outputs[i].isDifferent(remoteDevice.outputs[i]))
                    hasConfigurationChanged = true
            }


            if (deviceCache.irrigationData != null) {
                if (deviceCache.areStationsNameDifferent(remoteDevice)) {
                    // Sets the flag as soon as at least one index exists in both output lists.
                    for (i in 0 until deviceCache.outputs.size) {
                        if (i >= remoteDevice.outputs.size)
                            break
                        hasConfigurationChanged = true
                    }
                }

                if (deviceCache.irrigationData!!.mProgrammationType != remoteDevice.irrigationData!!.mProgrammationType)
                    hasConfigurationChanged = true
            }

            if (deviceCache.inputsData != null && deviceCache.inputsData!!.isConfigurationDifferent(remoteDevice.inputsData, remoteDevice))
                hasConfigurationChanged = true

            // Read before the coroutine starts, so synchroniseDeviceState gets the sent state as
            // it was at this moment.
            val hasBeenSent = deviceCache.generalData.hasBeenSent()

            // Skipped for push-triggered calls, so handling a push never launches a
            // synchronisation from here.
            if (!fromPush) {
                CoroutineScope(Dispatchers.IO).launch {
                    synchroniseDeviceState(hasConfigurationChanged, deviceCache, hasBeenSent, srcDeviceCacheUpdateDateTime, retrievedDeviceCacheUpdateDateTime, device)
                }
            }
        }

        // The remote sending date is newer than the cached one: copy the cached configuration to the device
        if (hasChangesOnRetrievedDevice) {

            // The remote sentAt must be strictly newer than the cache's original sentAt. For
            // example, 3000 against 2500 copies, while equal values do not.
            if (retrievedDeviceCacheUpdateDateTime > srcDeviceCacheUpdateDateTime) {
                // This is responsible for name
                if (device.generalData.name != deviceCache.generalData.name) {
                    device.generalData.name = deviceCache.generalData.name
                    requiresWidgetRefresh = true
                }

                // The copy direction here is cache to device, the reverse of the remote-to-cache
                // copy above.
                for (i in 0 until device.outputs.size) {
                    if (i >= deviceCache.outputs.size)
                        break
                    if (device.outputs[i].isDifferent(deviceCache.outputs[i])) {
                        deviceCache.outputs[i].copyFieldsTo(device.outputs[i])
                        requiresWidgetRefresh = true
                    }
                }

                if (device.irrigationData != null) {
                    if (device.areStationsNameDifferent(deviceCache)) {
                        for (i in 0 until device.outputs.size) {
                            if (i >= deviceCache.outputs.size)
                                break
                            device.outputs[i].name = deviceCache.outputs[i].name
                        }

                        requiresWidgetRefresh = true
                    }
                }

                if (device.inputsData != null && device.inputsData!!.isConfigurationDifferent(deviceCache.inputsData, deviceCache)) {
                    deviceCache.inputsData!!.copyConfigurationTo(device.inputsData!!)
                    requiresWidgetRefresh = true
                }

                // The remote sentAt goes to the cache first, then device takes the cache's sentAt
                // and updatedAt, so all three agree on sentAt afterwards.
                deviceCache.generalData.sentAt = remoteDevice.generalData.sentAt
                device.generalData.sentAt = deviceCache.generalData.sentAt
                device.generalData.updatedAt = deviceCache.generalData.updatedAt

                // The second save of device stores the configuration it received from the cache.
                DataManager.getInstance().saveProduct(device)
            }
        }

        // Once deviceCache reports its data as sent, DataManager drops the stored current copy for
        // device.
        if (deviceCache.dataHasBeenSent())
            DataManager.getInstance().dropCurrent(device)

        if (requiresWidgetRefresh)
            // A single event carrying the module's idIJC is posted at the end, however many name,
            // output, station name or input configuration changes set the flag.
            EventBus.getDefault().post(GCMEvent("updateModule", deviceCache.manufacturerData.idIJC))
    }

}
