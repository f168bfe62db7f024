/*
 * Sends the app's pool requests to the server and merges the answers into the local model. Most
 * methods follow one pattern: they build a request with a success and an error listener, set the
 * `Authorization` header to the user token, attach JSON params, and add the request to the queue
 * held by `App.instance`. A response that carries an "err" key counts as failure even though it
 * reaches the success listener. Successful responses are decoded into `ConnectedPool` objects and
 * persisted through `DataManager.instance`. The caller hears back only through the optional
 * success and error runnables.
 */
package fr.welmevio.connectedpool.com.web.networking

import android.graphics.Bitmap
import com.android.volley.Request
import com.android.volley.Response
import fr.welmevio.connectedpool.BuildConfig
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton with no fields of its own; all shared state is read from `App.instance` and
 * `DataManager.instance` at the time each call runs.
 */
object NetworkingPool: Networking() {

    /**
     * Fetches the user's pools and reconciles them with the stored list. Server pools are added or
     * updated, and stored pools the user may no longer keep are dropped. Example, with the
     * multi-device group feature off: stored A and B, server returns A and C, both owned by the
     * user. C is added, A is updated, and B is dropped.
     */
    fun getConnectedPools(successRunnable: Runnable?, errorRunnable: Runnable?) {

        // Without a token no request is made, and the error runnable runs at once.
        if (App.instance.userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }

        // The leading number selects the request for `createWebRequest`. Both listeners run later,
        // after the queue has processed the request.
        val webRequest = WebConstants.createWebRequest(6, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            // `jsonPoolsArray` keeps every pool decoded from the server, whether or not it was
            // stored. The second pass uses it to test membership.
            val jsonPoolsArray = ArrayList<ConnectedPool>()
            val connectedPoolsIdToRemoveArray = ArrayList<ConnectedPool>()

            val poolsArray = response.optJSONArray("pools")
            if (poolsArray != null) {
                for (i in 0 until poolsArray.length()) {
                    val serverPool = poolsArray.optJSONObject(i)
                    if (serverPool != null) {
                        val remoteIdentifier = serverPool.optString("id")
                        // An already stored pool is reused, so decoding updates that stored
                        // instance in place. Otherwise a fresh `ConnectedPool` is filled.
                        val pool = DataManager.instance.getConnectedPool(remoteIdentifier) ?: ConnectedPool()

                        pool.jsonIJCDecode(serverPool)
                        jsonPoolsArray.add(pool)

                        // The lookup uses the identifier after decoding. When the stored instance
                        // was reused above, `_pool` is that same object.
                        val _pool = DataManager.instance.getConnectedPool(pool.remoteIdentifier)
                        try {
                            // A pool not yet stored is added only when the multi-device group
                            // feature is on or the user owns it. `getString` throws
                            // `JSONException` if the user JSON has no "id". The catch then skips
                            // storing this pool, but it stays in `jsonPoolsArray`.
                            if (_pool == null && (App.instance.isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || pool.ownerIdentifier == App.instance.userJSON.getString("id"))) {

                                DataManager.instance.addConnectedPoolToList(pool)
                                DataManager.instance.saveConnectedPool(pool)

                            } else if (_pool != null ) {

                                // Known pools are updated whatever their owner. Ownership decides
                                // removal only in the second pass, so a stored pool owned by
                                // someone else is first updated here and then dropped below.
                                pool.copyFieldsTo(_pool)
                                DataManager.instance.saveConnectedPool(_pool)
                            }
                        } catch (error: JSONException) {
                            error.printStackTrace()
                        }
                    }
                }

                // A stored pool survives only if the server listed it and either the feature is on
                // or the user owns it. Candidates for removal are collected in a separate list, so
                // the list being iterated is not changed during the loop.
                for (connectedPool in DataManager.instance.connectedPoolsList) {
                    var shouldBeDeleted = true

                    for (pool in jsonPoolsArray) {
                        if (pool.remoteIdentifier == connectedPool.remoteIdentifier) {
                            try {
                                if (App.instance.isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                                    shouldBeDeleted = false
                                }
                                else if (pool.ownerIdentifier == App.instance.userJSON.getString("id")) {
                                    shouldBeDeleted = false
                                }
                            } catch (error: JSONException) {
                                error.printStackTrace()
                            }
                        }
                    }

                    if (shouldBeDeleted) {

                        connectedPoolsIdToRemoveArray.add(connectedPool)
                    }
                }

                val currentConnectedPool = App.instance.getCurrentConnectedPool()
                // If every stored pool is dropped, `firstOrNull` yields null and the current pool
                // becomes null.
                if (currentConnectedPool != null && connectedPoolsIdToRemoveArray.any { it.remoteIdentifier == currentConnectedPool.remoteIdentifier }) {
                    // When the current pool is among those being dropped, the first stored
                    // pool that is kept becomes current instead.
                    App.instance.setCurrentConnectedPool(DataManager.instance.connectedPoolsList.firstOrNull { it !in connectedPoolsIdToRemoveArray })
                }

                // Each dropped pool leaves both the in-memory list and persistent storage. This
                // happens after the current pool has already been switched.
                for (connectedPool in connectedPoolsIdToRemoveArray) {

                    DataManager.instance.connectedPoolsList.remove(connectedPool)
                    DataManager.instance.dropConnectedPool(connectedPool)
                }
            }

            // This also runs when the response has no "pools" array. In that case no pool is
            // added, updated or dropped.
            successRunnable?.run()
        }, Response.ErrorListener {
            // Volley network or HTTP failures land here, with no detail passed on to the caller.
            errorRunnable?.run()
        })

        // The token is sent as the header value exactly as stored, with no prefix added.
        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        // attributesToPopulate
        val params = JSONObject()
        // Asks the server to fill in the "pools" attribute. If building the array throws, the
        // exception is ignored and `params` stays empty.
        try {

            val attributesToPopulate = JSONArray()
            attributesToPopulate.put("pools")

            params.put("attributesToPopulate", attributesToPopulate)
        } catch (error: JSONException) { }
        webRequest.addParams(params)

        // Returns right away; the outcome is reported only through the runnables.
        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Reads the status of one pool, including its modules, and spreads the readings over the
     * inputs of each attached module. It also refreshes weather, protocol delay, documents,
     * message and contacts. It then posts a `ConnectedPoolEvent` and runs the success runnable.
     * Event subscribers are told before the success runnable runs.
     */
    fun getConnectedPoolStatus(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {

        if (App.instance.userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }

        val webRequest = WebConstants.createWebRequest(55, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            // The pool is decoded and saved before the readings below are applied. The field
            // changes made later in this handler are not persisted by this method.
            connectedPool.jsonIJCDecode(response)
            DataManager.instance.saveConnectedPool(connectedPool)

            if (connectedPool.getPoolSensor() != null) {

                // temperature
                if (response.optJSONObject("temperature") != null) {
                    // Each reading arrives either as an object with "value" and "date" or as a
                    // bare number. Only the object form updates `lastMeasureDate`. A missing or
                    // non-numeric value hands the 0x7FFFFFFF default to `calculateRawValue`.
                    // Indexes 0, 1 and 2 take temperature, ph and redox. The `!!` operators
                    // require `inputsData` to be non-null and to hold those inputs; otherwise a
                    // `NullPointerException` is thrown.
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[0].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[0].calculateRawValue(response.optJSONObject("temperature").optDouble("value", 0x7FFFFFFF.toDouble()))
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[0].lastMeasureDate = response.optJSONObject("temperature").optString("date", "")
                }
                else {
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[0].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[0].calculateRawValue(response.optDouble("temperature", 0x7FFFFFFF.toDouble()))
                }

                // ph
                if (response.optJSONObject("ph") != null) {
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[1].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[1].calculateRawValue(response.optJSONObject("ph").optDouble("value", 0x7FFFFFFF.toDouble()))
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[1].lastMeasureDate = response.optJSONObject("ph").optString("date", "")
                }
                else {
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[1].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[1].calculateRawValue(response.optDouble("ph", 0x7FFFFFFF.toDouble()))
                }

                // redox
                if (response.optJSONObject("redox") != null) {
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[2].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[2].calculateRawValue(response.optJSONObject("redox").optDouble("value", 0x7FFFFFFF.toDouble()))
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[2].lastMeasureDate = response.optJSONObject("redox").optString("date", "")
                }
                else {
                    connectedPool.getPoolSensor()!!.inputsData!!.mInputs[2].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[2].calculateRawValue(response.optDouble("redox", 0x7FFFFFFF.toDouble()))
                }

                // pressure or flow, depending on the fourth input's sensor type
                if (connectedPool.getPoolSensor()!!.manufacturerData!!.nbIn > 3) {
                    when (connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].type) {
                        Input.SensorType.pressureSensor -> {
                            if (response.optJSONObject("pressure") != null) {
                                connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].calculateRawValue(response.optJSONObject("pressure").optDouble("value", 0x7FFFFFFF.toDouble()))
                                connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].lastMeasureDate = response.optJSONObject("pressure").optString("date", "")
                            }
                            else {
                                connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].calculateRawValue(response.optDouble("pressure", 0x7FFFFFFF.toDouble()))
                            }
                        }
                        // Both flowswitch_NO and flowswitch_NC read the same "flow" key.
                        Input.SensorType.flowswitch_NO, Input.SensorType.flowswitch_NC -> {
                            if (response.optJSONObject("flow") != null) {
                                connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].calculateRawValue(response.optJSONObject("flow").optDouble("value", 0x7FFFFFFF.toDouble()))
                                connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].lastMeasureDate = response.optJSONObject("flow").optString("date", "")
                            }
                            else {
                                connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].currentRawValue = connectedPool.getPoolSensor()!!.inputsData!!.mInputs[3].calculateRawValue(response.optDouble("flow", 0x7FFFFFFF.toDouble()))
                            }
                        }
                        else -> {}
                    }
                }
            }

            // The pressure analyzer, pool controller and water level regulator are updated only
            // when the pool has a gateway, and each only if it exists.
            if (connectedPool.getGateway() != null) {

                if (connectedPool.getPressureAnalyzer() != null) {
                    // This is the same "pressure" key used for the pool sensor's fourth input, so
                    // one response can set both.
                    if (response.optJSONObject("pressure") != null) {
                        connectedPool.getPressureAnalyzer()!!.inputsData!!.mInputs[0].currentRawValue = connectedPool.getPressureAnalyzer()!!.inputsData!!.mInputs[0].calculateRawValue(response.optJSONObject("pressure").optDouble("value", 0x7FFFFFFF.toDouble()))
                        connectedPool.getPressureAnalyzer()!!.inputsData!!.mInputs[0].lastMeasureDate = response.optJSONObject("pressure").optString("date", "")
                    }
                    else {
                        connectedPool.getPressureAnalyzer()!!.inputsData!!.mInputs[0].currentRawValue = connectedPool.getPressureAnalyzer()!!.inputsData!!.mInputs[0].calculateRawValue(response.optDouble("pressure", 0x7FFFFFFF.toDouble()))
                    }
                }

                if (connectedPool.getPoolController() != null) {
                    // Unlike the other modules, the controller is skipped when `inputsData` is
                    // null instead of failing on `!!`.
                    if (connectedPool.getPoolController()!!.inputsData != null) {

                        if (response.optJSONObject("temperature") != null) {
                            connectedPool.getPoolController()!!.inputsData!!.mInputs[0].currentRawValue = connectedPool.getPoolController()!!.inputsData!!.mInputs[0].calculateRawValue(response.optJSONObject("temperature").optDouble("value", 0x7FFFFFFF.toDouble()))
                            connectedPool.getPoolController()!!.inputsData!!.mInputs[0].lastMeasureDate = response.optJSONObject("temperature").optString("date", "")
                        }
                        else {
                            connectedPool.getPoolController()!!.inputsData!!.mInputs[0].currentRawValue = connectedPool.getPoolController()!!.inputsData!!.mInputs[0].calculateRawValue(response.optDouble("temperature", 0x7FFFFFFF.toDouble()))
                        }

                        // Input 1 gets "shutterState" only for the four listed manufacturer types.
                        // That key is read only as a bare number.
                        if (connectedPool.getPoolController()!!.manufacturerData.type == 21 || connectedPool.getPoolController()!!.manufacturerData.type == 151 || connectedPool.getPoolController()!!.manufacturerData.type == 48 || connectedPool.getPoolController()!!.manufacturerData.type == 73) {
                            connectedPool.getPoolController()!!.inputsData!!.mInputs[1].currentRawValue = connectedPool.getPoolController()!!.inputsData!!.mInputs[1].calculateRawValue(response.optDouble("shutterState", 0x7FFFFFFF.toDouble()))
                        }

                        // 0x7FFFFFFF marks "no value". "filtrationTemperature" wins over
                        // "maxTemperatureTheDayBefore". Example: a response with only
                        // `maxTemperatureTheDayBefore` 27.5 sets `maxDailyTemperature` to 27.5. A
                        // present key holding a non-number also yields the marker, so the previous
                        // maximum is kept.
                        var todayTemperature = 0x7FFFFFFF.toDouble()
                        if (response.has("filtrationTemperature")) {
                            todayTemperature = response.optDouble("filtrationTemperature", 0x7FFFFFFF.toDouble())
                        }
                        else if (response.has("maxTemperatureTheDayBefore")) {
                            todayTemperature = response.optDouble("maxTemperatureTheDayBefore", 0x7FFFFFFF.toDouble())
                        }

                        if (todayTemperature != 0x7FFFFFFF.toDouble()) {
                            connectedPool.getPoolController()!!.poolProgramming.maxDailyTemperature = todayTemperature
                        }
                    }
                }

                // The water level follows the same object-or-number pattern as the sensor
                // readings.
                if (connectedPool.getWaterLevelRegulator() != null) {
                    if (response.optJSONObject("waterLevel") != null) {
                        connectedPool.getWaterLevelRegulator()!!.inputsData!!.mInputs[0].currentRawValue = connectedPool.getWaterLevelRegulator()!!.inputsData!!.mInputs[0].calculateRawValue(response.optJSONObject("waterLevel").optDouble("value", 0x7FFFFFFF.toDouble()))
                        connectedPool.getWaterLevelRegulator()!!.inputsData!!.mInputs[0].lastMeasureDate = response.optJSONObject("waterLevel").optString("date", "")
                    }
                    else {
                        connectedPool.getWaterLevelRegulator()!!.inputsData!!.mInputs[0].currentRawValue = connectedPool.getWaterLevelRegulator()!!.inputsData!!.mInputs[0].calculateRawValue(response.optDouble("waterLevel", 0x7FFFFFFF.toDouble()))
                    }
                }

                // Only for the three build flavors listed. The correction protocol and water state
                // are replaced and become null when absent, since `optJSONObject` returns null for
                // a missing key.
                if (BuildConfig.FLAVOR == "Waterair" || BuildConfig.FLAVOR == "EasyCare" || BuildConfig.FLAVOR == "Ocedis") {
                    connectedPool.waterChemistryCorrectionProtocol = response.optJSONObject("waterChemistryCorrectionProtocol")
                    connectedPool.waterState = response.optJSONObject("waterState")

                    val protocolDelayDate = WFBLUtils.getDateMillis(response.optString("preventWaterChemistryCorrectionProtocolTriggering", ""))
                    val nowDate = Calendar.getInstance().timeInMillis

                    // The delay string is kept only while its time lies after now; otherwise it is
                    // cleared to an empty string.
                    if (nowDate < protocolDelayDate) {
                        connectedPool.protocolDelayDate = response.optString("preventWaterChemistryCorrectionProtocolTriggering", "")
                    }
                    else {
                        connectedPool.protocolDelayDate = ""
                    }
                }
            }

            // An absent daily or weekly forecast clears the value held before, so stale weather
            // does not survive a refresh.
            val dailyWeatherForecast = response.optJSONObject("dailyWeatherForecast")
            if (dailyWeatherForecast != null) {
                connectedPool.dailyWeather = dailyWeatherForecast
            }
            else {
                connectedPool.dailyWeather = null
            }

            val weeklyWeatherForecast = response.optJSONObject("weeklyWeatherForecast")
            if (weeklyWeatherForecast != null) {
                connectedPool.weeklyWeather = weeklyWeatherForecast
            }
            else {
                connectedPool.weeklyWeather = null
            }

            // The hourly forecast comes in two shapes: an object holding a "HourlyForecasts"
            // array, or a top-level array. Only the first entry is kept in either case. An empty
            // or missing array clears it.
            val hourlyWeatherForecast = response.optJSONObject("hourlyWeatherForecast")
            if (hourlyWeatherForecast != null) {
                val hourlies = hourlyWeatherForecast.optJSONArray("HourlyForecasts")
                if (hourlies != null && hourlies.length() > 0) {
                    connectedPool.hourlyWeather = hourlies.optJSONObject(0)
                }
                else {
                    connectedPool.hourlyWeather = null
                }
            }
            else {

                val hourlies12 = response.optJSONArray("hourlyWeatherForecast")
                if (hourlies12 != null && hourlies12.length() > 0) {
                    connectedPool.hourlyWeather = hourlies12.optJSONObject(0)
                }
                else {
                    connectedPool.hourlyWeather = null
                }
            }

            // This runs for every flavor after the flavor block, so its result is the value left
            // on the pool. Example: a date one hour ahead is stored as received; a past date
            // stores an empty string.
            val protocolDelayDate = WFBLUtils.getDateMillis(response.optString("preventWaterChemistryCorrectionProtocolTriggering", ""))
            val nowDate = Calendar.getInstance().timeInMillis

            if (nowDate < protocolDelayDate) {
                connectedPool.protocolDelayDate = response.optString("preventWaterChemistryCorrectionProtocolTriggering", "")
            }
            else {
                connectedPool.protocolDelayDate = ""
            }

            // Documents, professional and agency are overwritten only when present. An absent key
            // keeps the earlier value, unlike the weather fields.
            val documents = response.optJSONObject("documents")
            if (documents != null) {
                connectedPool.documents = documents
            }

            // `optString` returns an empty string for a missing key, so the `let` always runs. A
            // missing message or creation date therefore becomes an empty string.
            response.optString("message")?.let { message ->
                connectedPool.message = message
            }
            response.optString("messageCreatedAt")?.let { messageCreatedAt ->
                connectedPool.messageCreatedDate = messageCreatedAt
            }

            val professional = response.optJSONObject("professional")
            if (professional != null) {
                connectedPool.professionalJSON = professional
            }

            val agency = response.optJSONObject("agency")
            if (agency != null) {
                connectedPool.agencyJSON = agency
            }

            try {
                // Pretty-prints the protocol with an indent of 4, or logs the text "null" when it
                // is absent. `toString(4)` can throw `JSONException`, which is caught so the event
                // and the success runnable still run.
                Log.e("waterChemistryCorrectionProtocol", if (response.optJSONObject("waterChemistryCorrectionProtocol") != null) response.optJSONObject("waterChemistryCorrectionProtocol").toString(4) else ""+null)
            }
            catch (error: JSONException) { error.printStackTrace() }

            // Subscribers receive the updated pool with code 2.
            EventBus.getDefault().post(ConnectedPoolEvent(connectedPool, 2))
            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        // attributesToPopulate
        val params = JSONObject()
        try {
            // "id" names the pool to read, and "modules" asks the server to include the attached
            // modules.
            params.put("id", connectedPool.remoteIdentifier)

            val attributesToPopulate = JSONArray()
            attributesToPopulate.put("modules")

            params.put("attributesToPopulate", attributesToPopulate)
        } catch (e: JSONException) { e.printStackTrace() }
        webRequest.addParams(params)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Encodes the whole pool into a fresh object and sends it through the overload below.
     */
    fun updateConnectedPool(connectedPool: ConnectedPool, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {

        val params = JSONObject()
        connectedPool.jsonIJCEncode(params)

        updateConnectedPool(connectedPool, params, successRunnable, errorRunnable)
    }

    /**
     * Sends `params` with the pool's "id" added. `put` changes the caller's object, so a passed-in
     * `params` gains that key. The answer is decoded back into the same pool and saved. With no
     * token it returns without calling either runnable.
     */
    fun updateConnectedPool(connectedPool: ConnectedPool, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {

        if (App.instance.userToken.isEmpty()) {
            return
        }

        val webRequest = WebConstants.createWebRequest(52, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            connectedPool.jsonIJCDecode(response)
            DataManager.instance.saveConnectedPool(connectedPool)
            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        // If adding "id" throws, `addParams` is skipped and the request goes out without these
        // params.
        try {
            params.put("id", connectedPool.remoteIdentifier)
            webRequest.addParams(params)
        } catch (error: Exception) { }
        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Registers the pool on the user's account. The body holds the encoded pool under "pool", and
     * `addUserToBody` then adds to the same params. The server's answer is decoded into the given
     * pool and saved.
     */
    fun addConnectedPoolToUser(connectedPool: ConnectedPool, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {

        if (App.instance.userToken.isEmpty()) {
            return
        }

        val webRequest = WebConstants.createWebRequest(53, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            connectedPool.jsonIJCDecode(response)
            DataManager.instance.saveConnectedPool(connectedPool)
            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        val params = JSONObject()
        try {

            val poolJSON = JSONObject()
            connectedPool.jsonIJCEncode(poolJSON)
            params.put("pool", poolJSON)

            addUserToBody(params)
        }
        catch (error: JSONException) { }
        webRequest.addParams(params)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Attaches a module, named by its `idIJC`, to a pool on the server. Success changes nothing
     * locally; keeping local state in step is left to the success runnable.
     */
    fun addModuleToPool(device: Product, connectedPool: ConnectedPool, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {

        if (App.instance.userToken.isEmpty()) {
            return
        }

        val webRequest = WebConstants.createWebRequest(61, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        val params = JSONObject()
        try {
            params.put("module", device.manufacturerData.idIJC)
            params.put("pool", connectedPool.remoteIdentifier)
        }
        catch (error: JSONException) { }
        webRequest.addParams(params)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Mirrors `addModuleToPool` with the same body but a different request, and it also leaves
     * local state untouched.
     */
    fun removeModuleFromPool(device: Product, connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {

        if (App.instance.userToken.isEmpty()) {
            return
        }

        val webRequest = WebConstants.createWebRequest(65, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        val params = JSONObject()
        try {
            params.put("module", device.manufacturerData.idIJC)
            params.put("pool", connectedPool.remoteIdentifier)
        }
        catch (error: JSONException) { }
        webRequest.addParams(params)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Sends only the id, address and coordinates through the same request used by
     * `updateConnectedPool`.
     */
    fun updateIJCLocation(connectedPool: ConnectedPool, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {

        if (App.instance.userToken.isEmpty()) {
            return
        }

        val webRequest = WebConstants.createWebRequest(52, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            // The response is decoded into a throwaway pool, and only the label, latitude and
            // longitude are copied. Other fields of the stored pool are left as they were.
            val pool = ConnectedPool()
            pool.jsonIJCDecode(response)

            connectedPool.locationLabel = pool.locationLabel
            connectedPool.latitude = pool.latitude
            connectedPool.longitude = pool.longitude

            DataManager.instance.saveConnectedPool(connectedPool)
            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        val params = JSONObject()

        try {
            params.put("id", connectedPool.remoteIdentifier)

            params.put("address", connectedPool.locationLabel)
            params.put("latitude", connectedPool.latitude)
            params.put("longitude", connectedPool.longitude)

        } catch (e: JSONException) { }
        webRequest.addParams(params)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Links a pool to a garden on the server. On success the pool identifier is appended to the
     * garden's list and the garden is saved. No check for an existing entry is made here.
     */
    fun addConnectedPoolToConnectedGarden(connectedPool: ConnectedPool, connectedGarden: ConnectedGarden, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {

        if (App.instance.userToken.isEmpty()) {
            return
        }

        val webRequest = WebConstants.createWebRequest(69, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            connectedGarden.connectedPoolRemoteIdentifiers.add(connectedPool.remoteIdentifier)
            DataManager.instance.saveConnectedGarden(connectedGarden)
            successRunnable?.run()

        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        val params = JSONObject()

        try {
            params.put("pool", connectedPool.remoteIdentifier)
            params.put("garden", connectedGarden.remoteIdentifier)

        } catch (e: JSONException) { }
        webRequest.addParams(params)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Unlike most calls here there is no token check: the header is sent with whatever token is
     * stored. The whole response is handed to `DataManager` as received.
     */
    fun getTemperatureSchedulesPresets(successRunnable: Runnable?, errorRunnable: Runnable?) {

        val webRequest = WebConstants.createWebRequest(64, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            DataManager.instance.saveTemperatureSchedulePresets(response)

            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Uploads the pool photo as a multipart POST to the pool's "/image" path, with the bitmap as
     * the "image" part typed image/jpeg. There is no token check.
     */
    fun sendConnectedPoolCustomPhoto(connectedPool: ConnectedPool, bitmap: Bitmap?, successRunnable: Runnable?, errorRunnable: Runnable?) {

        val webRequest = WebConstants.createMultiPartRequest(Request.Method.POST, WebConstants.getBaseUrl(App.instance) + "/api/pools/" + connectedPool.remoteIdentifier + "/image", Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            // A response without "url" makes `getString` throw. The catch keeps the old photo URL,
            // and the success runnable still runs.
            try {
                connectedPool.customPhotoUrl = response.getString("url")
                DataManager.instance.saveConnectedPool(connectedPool)

            } catch (error: JSONException) { error.printStackTrace() }

            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)
        webRequest.setFile("image", bitmap, "image/jpeg")

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Sends DELETE to the same "/image" path. After a response without "err", the local photo URL
     * is cleared and the pool saved.
     */
    fun deleteConnectedPoolCustomPhoto(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {

        val webRequest = WebConstants.createWebRequest(Request.Method.DELETE, WebConstants.getBaseUrl(App.instance) + "/api/pools/" + connectedPool.remoteIdentifier + "/image", Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            connectedPool.customPhotoUrl = null
            DataManager.instance.saveConnectedPool(connectedPool)

            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Forwards `params` unchanged, possibly null, in a POST. Success changes no local state.
     */
    fun reinitChlorineRegularTreatment(params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {

        val webRequest = WebConstants.createWebRequest(Request.Method.POST, WebConstants.getBaseUrl(App.instance) + "/api/reinitChlorineRegularTreatment", Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            successRunnable?.run()
        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)
        webRequest.addParams(params)

        App.instance.addToRequestQueue(webRequest)
    }

    /**
     * Turns a module's frost-free mode on or off on the server. A null device, an empty `idIJC` or
     * a missing token calls the error runnable at once without sending anything.
     */
    fun setFrostFreeState(device: Product?, isFrostFreeEnabled: Boolean, successRunnable: Runnable?, errorRunnable: Runnable?) {

        if (device == null || device.manufacturerData.idIJC.isEmpty()) {
            errorRunnable?.run()
            return
        }

        if (App.instance.userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }

        val webRequest = WebConstants.createWebRequest(22, Response.Listener { response ->

            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@Listener
            }

            // The local flag changes only after the server accepts. It is set in memory and not
            // saved through `DataManager` here.
            device.generalData.isFrostFreeEnabled = isFrostFreeEnabled
            successRunnable?.run()

        }, Response.ErrorListener {
            errorRunnable?.run()
        })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.instance.userToken
        webRequest.addHeaders(headers)

        // The body nests the module fields: {"module": {"id": idIJC, "isFrostFreeEnabled": flag}}.
        val params = JSONObject()
        try {
            val moduleParams = JSONObject()
            moduleParams.put("id", device.manufacturerData.idIJC)
            moduleParams.put("isFrostFreeEnabled", isFrostFreeEnabled)

            params.put("module", moduleParams)
        } catch (e: JSONException) { }
        webRequest.addParams(params)

        App.instance.addToRequestQueue(webRequest)
    }
}
