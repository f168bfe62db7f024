/*
 * Talks to the server about connected gardens and keeps the local DataManager store and the App
 * selection in step with the answers. Each public method checks App's user token and builds a
 * request with WebConstants.createWebRequest. It adds the token as the Authorization header, adds
 * JSON parameters and queues the request through App, so the real work finishes later in a Volley
 * listener. An answer holding an "err" key and a Volley error both lead to the error callback;
 * otherwise the answer is decoded into garden or pool models, saved, and the success callback
 * runs. The two fetch methods also add, update and drop local gardens, pools and module measures,
 * moving the current selection when its item is dropped, and the status fetch posts a
 * ConnectedGardenEvent on the default EventBus.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.DeviceGroup

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own; everything it reads or changes lives in the App and DataManager
 * singletons, so any method can be called without setup beyond a non-empty user token.
 */
object NetworkingGarden {

    /**
     * The rule the lists below keep a garden or pool by: the feature is on, or the current user
     * owns it. A JSONException counts as not kept.
     */
    private fun isKeptForUser(group: DeviceGroup): Boolean {
        return try {
            // The feature check runs first, so with the feature on userJSON is never read and
            // getString cannot throw.
            App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || group.ownerIdentifier == App.getInstance().userJSON.getString("id")
        } catch (e: JSONException) {
            false
        }
    }

    /**
     * Sends the garden location to the server and stores the location it returns.
     */
    fun updateIJCLocation(connectedGarden: ConnectedGarden, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        val token = App.getInstance().userToken
        // With no token the method returns without calling either callback, so a caller waiting on
        // one of them gets no answer.
        if (token.isEmpty()) {
            return
        }
        // 67 is the same value the updateConnectedGarden overloads pass.
        val request = WebConstants.createWebRequest(67, Response.Listener { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
            } else {
                // Decoding into a throwaway garden and copying only the label, latitude and
                // longitude leaves every other field of the caller's garden as it was, even if the
                // answer carries more.
                val updatedGarden = ConnectedGarden()
                updatedGarden.jsonIJCDecode(response)
                connectedGarden.locationLabel = updatedGarden.locationLabel
                connectedGarden.latitude = updatedGarden.latitude
                connectedGarden.longitude = updatedGarden.longitude
                // Saved before successRunnable runs, so the callback sees the stored location.
                DataManager.getInstance().saveConnectedGarden(connectedGarden)
                successRunnable?.run()
            }
        }, Response.ErrorListener { errorRunnable?.run() })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        val params = JSONObject()
        // A failing put is ignored, leaving the keys put before it, and the request is still
        // queued.
        try {
            params.put("id", connectedGarden.remoteIdentifier)
            params.put("address", connectedGarden.locationLabel)
            params.put("latitude", connectedGarden.latitude)
            params.put("longitude", connectedGarden.longitude)
        } catch (ignored: JSONException) {
        }

        request.addParams(params)

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Sends the whole encoded garden to the server.
     */
    fun updateConnectedGarden(connectedGarden: ConnectedGarden) {
        updateConnectedGarden(connectedGarden, null, null)
    }

    /**
     * Sends the whole encoded garden to the server.
     */
    fun updateConnectedGarden(connectedGarden: ConnectedGarden, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val query = JSONObject()
        // Encodes the garden in full, so every field jsonIJCEncode writes is sent, not just the
        // location as in updateIJCLocation.
        connectedGarden.jsonIJCEncode(query)
        updateConnectedGarden(connectedGarden, query, successRunnable, errorRunnable)
    }

    /**
     * Sends the given parameters for the garden to the server and decodes the answer into the garden.
     */
    fun updateConnectedGarden(connectedGarden: ConnectedGarden, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val token = App.getInstance().userToken
        // As in updateIJCLocation, no token means neither callback runs.
        if (token.isEmpty()) {
            return
        }

        val request = WebConstants.createWebRequest(67, Response.Listener { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
            } else {
                // Unlike updateIJCLocation, the whole answer is decoded straight into the caller's
                // garden, so any field the answer carries replaces the local value.
                connectedGarden.jsonIJCDecode(response)
                DataManager.getInstance().saveConnectedGarden(connectedGarden)
                successRunnable?.run()
            }
        }, Response.ErrorListener { errorRunnable?.run() })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        try {
            // Writes "id" into the caller's params object itself, so a reused object keeps it. If
            // put throws, addParams is skipped and the request goes out with no parameters.
            params.put("id", connectedGarden.remoteIdentifier)
            request.addParams(params)
        } catch (ignored: Exception) {
        }

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Links the garden to the current user on the server.
     */
    fun addConnectedGardenToUser(connectedGarden: ConnectedGarden, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        val token = App.getInstance().userToken
        if (token.isEmpty()) {
            return
        }

        val request = WebConstants.createWebRequest(68, Response.Listener { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
            } else {
                connectedGarden.jsonIJCDecode(response)
                DataManager.getInstance().saveConnectedGarden(connectedGarden)
                successRunnable?.run()
            }
        }, Response.ErrorListener { errorRunnable?.run() })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        val params = JSONObject()
        try {
            val query = JSONObject()
            connectedGarden.jsonIJCEncode(query)
            // The encoded garden is nested under "garden" rather than sent at top level as in
            // updateConnectedGarden.
            params.put("garden", query)
            val currentUserId = App.getInstance().currentUserId
            // With no current user id the "user" key is left out and only the garden is sent.
            if (currentUserId != null) {
                params.put("user", currentUserId)
            }
        } catch (ignored: JSONException) {
        }

        request.addParams(params)

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Fetches the user's gardens and syncs the local list with them.
     */
    fun getConnectedGardens(successRunnable: Runnable?, errorRunnable: Runnable?) {
        val token = App.getInstance().userToken
        if (token.isEmpty()) {
            // Unlike the update methods, a missing token here is reported through errorRunnable.
            errorRunnable?.run()
            return
        }

        val request = WebConstants.createWebRequest(66, Response.Listener { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
            } else {
                val remoteConnectedGardens = ArrayList<ConnectedGarden>()
                val connectedGardensToDelete = ArrayList<ConnectedGarden>()
                // When "gardens" is missing or not an array, the whole sync below is skipped and
                // success still runs, so no local garden is added or dropped.
                val gardensJSONArray = response.optJSONArray("gardens")
                if (gardensJSONArray != null) {
                    for (i in 0 until gardensJSONArray.length()) {
                        val item = gardensJSONArray.optJSONObject(i)
                        if (item != null) {
                            val remoteId = item.optString("id")
                            // Decodes into the garden DataManager returns for this "id" (optString
                            // gives "" when it is absent), or into a new garden when none is
                            // returned.
                            var connectedGarden = DataManager.getInstance().getConnectedGarden(remoteId)
                            if (connectedGarden == null) {
                                connectedGarden = ConnectedGarden()
                            }
                            connectedGarden.jsonIJCDecode(item)
                            // Every decoded garden joins the remote list, kept or not; the delete
                            // pass below compares against this list.
                            remoteConnectedGardens.add(connectedGarden)

                            // Looked up again by the decoded remoteIdentifier, and this lookup is
                            // what decides between adding and updating.
                            val connectedGardenAlreadySaved = DataManager.getInstance().getConnectedGarden(connectedGarden.remoteIdentifier)
                            try {
                                // A garden not yet stored is added only under the isKeptForUser
                                // rule; one already stored is updated whatever its owner, and the
                                // delete pass then drops it if not kept. Example: feature off,
                                // user "u1", garden owned by "u2": if new it is skipped, if stored
                                // it is updated and then dropped.
                                if (connectedGardenAlreadySaved == null && (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || connectedGarden.ownerIdentifier == App.getInstance().userJSON.getString("id"))) {
                                    // Add this new connected garden
                                    DataManager.getInstance().addConnectedGardenToList(connectedGarden)
                                    DataManager.getInstance().saveConnectedGarden(connectedGarden)
                                } else if (connectedGardenAlreadySaved != null) {
                                    // Update this connected garden
                                    connectedGarden.copyFieldsTo(connectedGardenAlreadySaved)
                                    DataManager.getInstance().saveConnectedGarden(connectedGardenAlreadySaved)
                                }
                            } catch (e: JSONException) {
                                // A userJSON without "id" skips the add or update for this garden
                                // only; it stays in the remote list.
                                e.printStackTrace()
                            }

                        }
                    }
                    // A stored garden survives only when some remote garden has the same
                    // remoteIdentifier and passes the ownership rule; with no match it is dropped.
                    val _connectedGardens = DataManager.getInstance().connectedGardensList
                    for (connectedGarden in _connectedGardens) {
                        var deleteThisOne = true
                        for (garden in remoteConnectedGardens) {
                            if (garden.remoteIdentifier == connectedGarden.remoteIdentifier) {
                                try {
                                    if (!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                                        if (garden.ownerIdentifier == App.getInstance().userJSON.getString("id")) {
                                            deleteThisOne = false
                                        }
                                    } else {
                                        deleteThisOne = false
                                    }
                                } catch (e: JSONException) {
                                    // deleteThisOne stays true, so with the feature off a userJSON
                                    // without "id" drops the garden.
                                    e.printStackTrace()
                                }

                            }
                        }

                        if (deleteThisOne) {
                            // If no garden in the response is both kept and stored locally,
                            // currentGarden becomes null.
                            if (App.getInstance().currentGarden?.remoteIdentifier == connectedGarden.remoteIdentifier) {
                                // When the selected garden is deleted, selection moves to the
                                // first garden in the response that is stored locally and kept.
                                App.getInstance().currentGarden = remoteConnectedGardens.filter { isKeptForUser(it) }.mapNotNull { DataManager.getInstance().getConnectedGarden(it.remoteIdentifier) }.firstOrNull()
                            }
                            connectedGardensToDelete.add(connectedGarden)
                        }
                    }
                    // Drops are applied after the scan so connectedGardensList is not changed
                    // while it is being iterated; each garden leaves both the list and storage.
                    for (localDevice in connectedGardensToDelete) {
                        DataManager.getInstance().connectedGardensList.remove(localDevice)
                        DataManager.getInstance().dropConnectedGarden(localDevice)
                    }
                }

                // Runs on any answer without "err", whether or not it held a gardens array.
                successRunnable?.run()
            }
        }, Response.ErrorListener { errorRunnable?.run() })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Fetches the garden status: its pools, module measures and weather forecasts.
     */
    fun getConnectedGardenStatus(connectedGarden: ConnectedGarden, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val token = App.getInstance().userToken
        if (token.isEmpty()) {
            // As in getConnectedGardens, a missing token is reported through errorRunnable.
            errorRunnable?.run()
            return
        }

        val request = WebConstants.createWebRequest(71, Response.Listener { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
            } else {
                val remoteConnectedPools = ArrayList<ConnectedPool>()
                val connectedPoolsToDelete = ArrayList<ConnectedPool>()
                val poolsJSONArray = response.optJSONArray("pools")
                if (poolsJSONArray != null) {
                    for (i in 0 until poolsJSONArray.length()) {
                        val itemJSONObject = poolsJSONArray.optJSONObject(i)
                        if (itemJSONObject != null) {
                            // Each pool is decoded into a fresh object, so copyFieldsTo below is
                            // what carries the answer into a pool that is already stored.
                            val pool = ConnectedPool()
                            pool.jsonIJCDecode(itemJSONObject)
                            remoteConnectedPools.add(pool)

                            val poolAlreadySaved = DataManager.getInstance().getConnectedPool(pool.remoteIdentifier)
                            try {
                                // Same rule as for gardens: a new pool is added only if kept,
                                // while a stored pool is updated regardless and left to the delete
                                // pass.
                                if (poolAlreadySaved == null && (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || pool.ownerIdentifier == App.getInstance().userJSON.getString("id"))) {
                                    DataManager.getInstance().addConnectedPoolToList(pool)
                                    DataManager.getInstance().saveConnectedPool(pool)
                                } else if (poolAlreadySaved != null) {
                                    pool.copyFieldsTo(poolAlreadySaved)
                                    DataManager.getInstance().saveConnectedPool(poolAlreadySaved)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                    }
                }

                // Unlike the garden sync, this pass runs even when "pools" is missing; the remote
                // list is then empty and every pool in connectedPoolsList is dropped. The pass
                // covers the whole list, not only pools of this garden.
                val _connectedPools = DataManager.getInstance().connectedPoolsList
                for (pool in _connectedPools) {
                    var deleteThisOne = true
                    for (remoteConnectedPool in remoteConnectedPools) {
                        if (remoteConnectedPool.remoteIdentifier == pool.remoteIdentifier) {
                            try {
                                if (!App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)) {
                                    if (remoteConnectedPool.ownerIdentifier == App.getInstance().userJSON.getString("id")) {
                                        deleteThisOne = false
                                    }
                                } else {
                                    deleteThisOne = false
                                }
                            } catch (e: JSONException) {
                                // deleteThisOne stays true, so with the feature off a userJSON
                                // without "id" drops the pool.
                                e.printStackTrace()
                            }

                        }
                    }
                    if (deleteThisOne) {
                        if (App.getInstance().currentConnectedPool?.remoteIdentifier == pool.remoteIdentifier) {
                            // When the selected pool is deleted, selection moves to the first pool
                            // in the response that is stored locally and kept.
                            App.getInstance().currentConnectedPool = remoteConnectedPools.filter { isKeptForUser(it) }.mapNotNull { DataManager.getInstance().getConnectedPool(it.remoteIdentifier) }.firstOrNull()
                        }
                        connectedPoolsToDelete.add(pool)
                    }
                }
                // Drops are applied after the scan so connectedPoolsList is not changed while it
                // is being iterated.
                for (localConnectedPool in connectedPoolsToDelete) {
                    DataManager.getInstance().connectedPoolsList.remove(localConnectedPool)
                    DataManager.getInstance().dropConnectedPool(localConnectedPool)
                }

                val jsonSourceModules = response.optJSONArray("modules")
                if (jsonSourceModules != null) {
                    for (i in 0 until jsonSourceModules.length()) {
                        val item = jsonSourceModules.optJSONObject(i)
                        if (item != null) {
                            // Modules that convertIJCModuleToProduct cannot turn into a product
                            // are skipped, as are those with no matching local device.
                            val uptodateDevice = DataManager.getInstance().convertIJCModuleToProduct(item)
                            if (uptodateDevice != null) {
                                // Update the local connected device
                                val localDevice = DataManager.getInstance().getDevice(uptodateDevice)
                                if (localDevice != null && localDevice.inputsData != null && uptodateDevice.inputsData != null) {
                                    var index = 0
                                    // Copies only lastComputedMeasure, index by index, up to the
                                    // shortest of the two input lists and nbIn. Example: 4 local
                                    // inputs, 3 remote, nbIn 2: inputs 0 and 1 are updated, and
                                    // the rest keep their old measures.
                                    while (index < localDevice.inputsData.mInputs.size && index < uptodateDevice.inputsData.mInputs.size && index < localDevice.manufacturerData.nbIn) {
                                        // Update data for this measured input
                                        localDevice.inputsData.mInputs[index].lastComputedMeasure = uptodateDevice.inputsData.mInputs[index].lastComputedMeasure
                                        index++
                                    }
                                    // Saved only when both devices have inputsData; a device
                                    // without it is neither changed nor saved.
                                    DataManager.getInstance().saveProduct(localDevice)
                                }
                            }
                        }
                    }
                }

                // Decoded after pools and modules and before the weather fields, so the weather
                // assignments below win over anything the decode sets on them.
                connectedGarden.jsonIJCDecode(response)

                // The weekly forecast comes either as an object, stored as is, or as an array,
                // wrapped under "DailyForecasts" so readers see one shape; an empty or missing
                // value clears it.
                val weeklyWeatherForecastJSON = response.optJSONObject("weeklyWeatherForecast")
                if (weeklyWeatherForecastJSON != null) {
                    connectedGarden.weeklyWeather = weeklyWeatherForecastJSON
                } else {
                    val weeklyWeatherForecastJSONArray = response.optJSONArray("weeklyWeatherForecast")
                    if (weeklyWeatherForecastJSONArray != null && weeklyWeatherForecastJSONArray.length() > 0) {
                        try {
                            val wrappedJSONObject = JSONObject()
                            wrappedJSONObject.put("DailyForecasts", weeklyWeatherForecastJSONArray)
                            connectedGarden.weeklyWeather = wrappedJSONObject
                        } catch (ignored: JSONException) {
                            connectedGarden.weeklyWeather = null
                        }

                    } else {
                        connectedGarden.weeklyWeather = null
                    }
                }

                // Only the first daily forecast is kept, taken from the object's "DailyForecasts"
                // array or from a bare array; optJSONObject(0) gives null when that first entry is
                // not an object.
                val dailyWeatherForecastJSON = response.optJSONObject("dailyWeatherForecast")
                if (dailyWeatherForecastJSON != null) {
                    val dailyWeatherForecastDailyForecastsJSONArray = dailyWeatherForecastJSON.optJSONArray("DailyForecasts")
                    if (dailyWeatherForecastDailyForecastsJSONArray != null && dailyWeatherForecastDailyForecastsJSONArray.length() > 0) {
                        connectedGarden.dailyWeather = dailyWeatherForecastDailyForecastsJSONArray.optJSONObject(0)
                    } else {
                        connectedGarden.dailyWeather = null
                    }
                } else {
                    val dailyWeatherForecastJSONArray = response.optJSONArray("dailyWeatherForecast")
                    if (dailyWeatherForecastJSONArray != null && dailyWeatherForecastJSONArray.length() > 0) {
                        connectedGarden.dailyWeather = dailyWeatherForecastJSONArray.optJSONObject(0)
                    } else {
                        connectedGarden.dailyWeather = null
                    }
                }

                // Hourly follows the daily pattern with "HourlyForecasts", again keeping just the
                // first entry or null.
                val hourlyWeatherForecastJSON = response.optJSONObject("hourlyWeatherForecast")
                if (hourlyWeatherForecastJSON != null) {
                    val hourlyWeatherForecastHourlyForecastsJSONArray = hourlyWeatherForecastJSON.optJSONArray("HourlyForecasts")
                    if (hourlyWeatherForecastHourlyForecastsJSONArray != null && hourlyWeatherForecastHourlyForecastsJSONArray.length() > 0) {
                        connectedGarden.hourlyWeather = hourlyWeatherForecastHourlyForecastsJSONArray.optJSONObject(0)
                    } else {
                        connectedGarden.hourlyWeather = null
                    }
                } else {
                    val hourlyWeatherForecastJSONArray = response.optJSONArray("hourlyWeatherForecast")
                    if (hourlyWeatherForecastJSONArray != null && hourlyWeatherForecastJSONArray.length() > 0) {
                        connectedGarden.hourlyWeather = hourlyWeatherForecastJSONArray.optJSONObject(0)
                    } else {
                        connectedGarden.hourlyWeather = null
                    }
                }

                // Saved before the event is posted and before successRunnable, so subscribers and
                // the callback read the stored garden.
                DataManager.getInstance().saveConnectedGarden(connectedGarden)
                EventBus.getDefault().post(ConnectedGardenEvent(connectedGarden, 2))

                successRunnable?.run()
            }
        }, Response.ErrorListener { errorRunnable?.run() })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        val params = JSONObject()
        try {
            params.put("id", connectedGarden.remoteIdentifier)
            // Lists "modules" under attributesToPopulate; the handler above reads a "modules"
            // array from the answer.
            val attributesToPopulate = JSONArray()
            attributesToPopulate.put("modules")
            params.put("attributesToPopulate", attributesToPopulate)
        } catch (e: JSONException) {
            // On a failing put the request is still sent with whatever keys were added before it.
            e.printStackTrace()
        }

        request.addParams(params)

        App.getInstance().addToRequestQueue(request)
    }
}
