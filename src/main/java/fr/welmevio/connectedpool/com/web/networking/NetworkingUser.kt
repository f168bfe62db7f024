/*
 * Sends the signed-in user's platform requests through Volley: module-access requests, the user
 * with its modules, adding a module, reading, updating and removing a user, and the agency list.
 * Each method builds its request with WebConstants.createWebRequest, attaches an Authorization
 * header, queues it on App and reports only through the optional success and error runnables. A
 * response body holding an "err" key is treated like a transport failure. Results are written into
 * shared state: App's userJSON, DataManager's stores and HTTP_BaseLink's listeIDsServeur, which
 * lists the serial numbers counted as reachable through the server. getUserWithHisModules also
 * reconciles the local device list with the platform's modules before passing both lists on to
 * NetworkingModule.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Request
import com.android.volley.Response
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONException
import org.json.JSONObject

object NetworkingUser : Networking() {
    /**
     * Stores the user's module-access requests in DataManager, and stores null on every failure
     * path so earlier data does not outlive a failed refresh.
     */
    fun getUsersModuleRequests(successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Without a user token no request is queued, and the error runnable runs at once on the
        // caller's thread.
        if (App.getInstance().userToken.isEmpty()) {
            DataManager.getInstance().setUsersModuleRequests(null)
            errorRunnable?.run()
            return
        }

        val kRequest = Request.Method.GET
        // For example, an id of "42" gives base + "/api/users/42/module-access-requests"; a
        // userJSON without "id" gives an empty segment, "/api/users//module-access-requests".
        val url: String =
                WebConstants.getBaseUrl(App.getInstance()) + "/api/users/" + App.getInstance().userJSON.optString("id") + "/module-access-requests"
        val request = WebConstants.createWebRequest(kRequest, url,
                Response.Listener { response: JSONObject ->
                    if (response.opt("err") != null) {
                        DataManager.getInstance().setUsersModuleRequests(null)
                        errorRunnable?.run()
                        return@Listener
                    }
                    DataManager.getInstance().setUsersModuleRequests(response)
                    successRunnable?.run()
                },
                Response.ErrorListener {
                    DataManager.getInstance().setUsersModuleRequests(null)
                    errorRunnable?.run()
                })?.apply {
            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            addHeaders(headers)

            // A JSONException from addUserToBody is swallowed, so the request still goes out with
            // whatever was put before the failure.
            val params = JSONObject().apply {
                try {
                    addUserToBody(this)
                } catch (ignored: JSONException) {
                }
            }
            addParams(params)
        }
        // The !! throws if createWebRequest returned null, so the null-safe apply above does not
        // make a null request harmless.
        App.getInstance().addToRequestQueue(request!!)
    }

    /**
     * Fetches the user with its modules and merges them into the local device list, the
     * server-reachable serial list and the user or customer JSON, then hands over to
     * NetworkingModule for the final callbacks.
     */
    fun getUserWithHisModules(successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        // The numeric type code is resolved inside createWebRequest; getUser passes the same code
        // 9.
        val kRequestType = 9
        val request = WebConstants.createWebRequest(kRequestType,
                Response.Listener { response: JSONObject ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                        return@Listener
                    }
                    val liveProductList: MutableList<Product> = ArrayList()
                    val platformProductList: MutableList<Product> = ArrayList()

                    liveProductList.clear()
                    // A snapshot copy, so the loop below walks a fixed list while liveProductList
                    // and DataManager's device list are changed.
                    val oldLiveProductList = ArrayList(DataManager.getInstance().devicesList)
                    liveProductList.addAll(oldLiveProductList)

                    platformProductList.clear()
                    // The reachable-serial list is rebuilt from scratch on each successful
                    // response; a JSONException later leaves it only partly refilled.
                    HTTP_BaseLink.getInstance().listeIDsServeur.clear()

                    try {
                        // A missing "modules" array throws JSONException here, which leads to the
                        // error runnable.
                        val m = response.getJSONArray("modules").length()
                        for (i1 in 0 until m) {
                            val moduleJSON =
                                    response.getJSONArray("modules")[i1] as JSONObject
                            val convertedProduct =
                                    DataManager.getInstance().convertIJCModuleToProduct(moduleJSON) ?: continue
                            platformProductList.add(convertedProduct)
                            // IJC-compatible modules count as reachable only when the platform
                            // reports them online; LoRaWAN, cellular and type 254 products are
                            // added whatever isOnline says; anything else is left out of the list.
                            if (moduleJSON.optBoolean("isOnline") && convertedProduct.isIJCCompatible) {
                                Log.e(moduleJSON.optString("name"), "is online")
                                HTTP_BaseLink.getInstance().listeIDsServeur.add(convertedProduct.manufacturerData.SN)
                            } else if (convertedProduct.isLoRaWANProduct || convertedProduct.isCellular || convertedProduct.manufacturerData.type == 254) {
                                HTTP_BaseLink.getInstance().listeIDsServeur.add(convertedProduct.manufacturerData.SN)
                                Log.e(moduleJSON.optString("name"), "is always online")
                            } else {
                                Log.e(moduleJSON.optString("name"), "is offline")
                            }
                            // Only the first local product with the same serial number is synchronised
                            val inSyncs = BooleanArray(1) { false }
                            for (productInList in oldLiveProductList) {
                                if (convertedProduct.manufacturerData.SN != productInList.manufacturerData.SN) {
                                    continue
                                }
                                inSyncs[0] = true

                                // The local device JSON and the cached server JSON of the matched
                                // local product are passed with the fresh module to the shared
                                // synchronisation step.
                                val localDeviceJSON = DataManager.getInstance().getDevice(productInList)
                                val serverDeviceJSON = DataManager.getInstance().getDeviceCache(productInList)

                                handleDevicePlatformSynchronisation(localDeviceJSON, serverDeviceJSON, convertedProduct, moduleJSON)

                                // When both programming timestamps match, the local product is
                                // dropped from liveProductList if its first irrigation program,
                                // lighting line, agricultural program or pool program, checked in
                                // that order, has a non-empty id. The flag stops after the first
                                // hit. Index 0 is read directly, so each data set present must
                                // hold at least one entry.
                                if (productInList.programmingLastSentAt == convertedProduct.programmingLastSentAt && productInList.programmingLastUpdatedAt == convertedProduct.programmingLastUpdatedAt) {
                                    var ignoreDevice = false
                                    if (productInList.irrigationData != null) {
                                        if (productInList.irrigationData.mPrograms[0].id.length != 0) {
                                            liveProductList.remove(productInList)
                                            ignoreDevice = true
                                        }
                                    }
                                    if (!ignoreDevice && productInList.lightingData != null) {
                                        if (productInList.lightingData.mLines[0].id.length != 0) {
                                            liveProductList.remove(productInList)
                                            ignoreDevice = true
                                        }
                                    }
                                    if (!ignoreDevice && productInList.agriculturalData != null) {
                                        if (productInList.agriculturalData.mPrograms[0].id.length !=
                                                0
                                        ) {
                                            liveProductList.remove(productInList)
                                            ignoreDevice = true
                                        }
                                    }
                                    if (!ignoreDevice && productInList.poolProgramming != null) {
                                        if (productInList.poolProgramming.mPrograms[0].mId.length != 0) {
                                            liveProductList.remove(productInList)
                                        }
                                    }
                                }

                                // Only the first local product with this serial number is handled.
                                break
                            }
                            // A platform module with no local counterpart is adopted: its
                            // programming timestamps are blanked, it is saved, saved as current
                            // when its data has not been sent, and added to both the live list and
                            // DataManager's device list.
                            if (!inSyncs[0]) {
                                convertedProduct.generalData.programmingUpdatedAt = ""
                                convertedProduct.generalData.programmingSentAt = ""
                                DataManager.getInstance().saveProduct(convertedProduct)
                                if (!convertedProduct.dataHasBeenSent()) DataManager.getInstance().saveCurrent(convertedProduct)
                                liveProductList.add(convertedProduct)
                                DataManager.getInstance().addProductToDevicesList(convertedProduct)
                            }
                        }
                        // The modules array is removed so it is not kept inside the stored user or
                        // customer JSON.
                        response.remove("modules")

                        // The response replaces the user JSON only when no current user id is set;
                        // otherwise it is the selected customer, kept among the known customers.
                        if (App.getInstance().currentUserId == null) App.getInstance().userJSON = response
                        else DataManager.getInstance().addOrUpdateCustomer(fr.welmevio.connectedpool.data_model.models.User(response))

                        // NetworkingModule decides which runnable finally runs, using the
                        // local-side list and the platform-side list built above.
                        NetworkingModule.handleProductsListPlatformSynchronisation(liveProductList, platformProductList, successRunnable, errorRunnable)
                    } catch (e: JSONException) {
                        errorRunnable?.run()
                    }
                },
                Response.ErrorListener {
                    errorRunnable?.run()
                })?.apply {
            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            addHeaders(headers)

            val params = JSONObject().apply {
                try {
                    addUserToBody(this)
                } catch (ignored: JSONException) {
                }
            }
            addParams(params)
        }
        App.getInstance().addToRequestQueue(request!!)
    }

    /**
     * Registers a local product on the platform and synchronises it with the module the server
     * returns.
     */
    fun addModuleToUser(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        val kRequestType = 10
        val request = WebConstants.createWebRequest(kRequestType,
                Response.Listener { `object`: JSONObject ->
                    if (`object`.opt("err") != null) {
                        // The code "module_already_in_user_modules" counts as success; any other
                        // error, including an "err" that is not an object and so yields "", runs
                        // the error runnable.
                        if ((`object`.optJSONObject("err")?.optString("code", "")
                                    ?: "") == "module_already_in_user_modules") successRunnable?.run() else errorRunnable?.run()
                        return@Listener
                    }

                    // The response body is the module itself, converted as in
                    // getUserWithHisModules; a failed conversion is reported as an error.
                    val productModule = DataManager.getInstance().convertIJCModuleToProduct(`object`) ?: run {
                        errorRunnable?.run()
                        return@Listener
                    }
                    val localDeviceJSON = DataManager.getInstance().getDevice(product)
                    val serverDeviceJSON = DataManager.getInstance().getDeviceCache(product)

                    // Synchronisation runs only when both the local and the cached server JSON
                    // exist for the product.
                    if (localDeviceJSON != null && serverDeviceJSON != null)
                        handleDevicePlatformSynchronisation(localDeviceJSON, serverDeviceJSON, productModule, `object`)

                    // A serial number is only ever added here, never removed, and the same serial
                    // may be added more than once.
                    if (`object`.optBoolean("isOnline")) HTTP_BaseLink.getInstance().listeIDsServeur.add(product.manufacturerData.SN)

                    // Products with at least one output also fetch their programs, and success is
                    // reported whether that fetch succeeds or fails.
                    if (product.manufacturerData.nbOut > 0) NetworkingProgram.getModulePrograms(
                            product,
                            { successRunnable?.run() }
                    ) { successRunnable?.run() } else successRunnable?.run()
                },
                Response.ErrorListener {
                    errorRunnable?.run()
                })?.apply {
            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            addHeaders(headers)

            val params = JSONObject().apply {
                try {
                    // The module entry and the user fields share one try, so if building the
                    // module entry throws, addUserToBody is skipped as well.
                    put("module", DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(DataManager.getInstance().getDevice(product)))
                    addUserToBody(this)
                } catch (ignored: JSONException) {
                }
            }
            addParams(params)
        }
        App.getInstance().addToRequestQueue(request!!)
    }

    /**
     * Unlike the methods above, no token check is made, so the request may go out with an empty
     * Authorization header.
     */
    fun getUser(successRunnable: Runnable?, errorRunnable: Runnable?) {
        val kRequestType = 9
        val request = WebConstants.createWebRequest(kRequestType,
                Response.Listener { response: JSONObject ->
                    Log.d("Networking", "getUser() {response=$response}")
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                        return@Listener
                    }
                    // The whole user JSON is replaced by the response.
                    App.getInstance().userJSON = response
                    successRunnable?.run()
                },
                Response.ErrorListener {
                    errorRunnable?.run()
                })?.apply {
            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            addHeaders(headers)
        }
        App.getInstance().addToRequestQueue(request!!)
    }

    /**
     * The caller's params are sent as they are, null included, and the returned user replaces the
     * stored user JSON.
     */
    fun updateUser(params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val kRequestType = 20
        val request = WebConstants.createWebRequest(kRequestType,
                Response.Listener { response: JSONObject ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                        return@Listener
                    }
                    App.getInstance().userJSON = response
                    successRunnable?.run()
                },
                Response.ErrorListener {
                    errorRunnable?.run()
                })?.apply {
            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            addHeaders(headers)
            addParams(params)
        }
        App.getInstance().addToRequestQueue(request!!)
    }

    fun updateAgencies(successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Wrapped in a Runnable so it can run directly or after an app token has been obtained.
        val refreshAgencies = Runnable {
            val kRequestType = Request.Method.GET
            val url: String = WebConstants.getBaseUrl(App.getInstance()) + "/api/agencies"
            val request = WebConstants.createWebRequest(kRequestType, url,
                    Response.Listener { response: JSONObject ->
                        if (response.opt("err") != null) {
                            errorRunnable?.run()
                            return@Listener
                        }
                        DataManager.getInstance().saveAgencies(response)
                        successRunnable?.run()
                    },
                    Response.ErrorListener {
                        errorRunnable?.run()
                    })?.apply {
                val headers: MutableMap<String, String> = HashMap()
                // The user token is preferred; the app token is used only while no user is signed
                // in.
                headers["Authorization"] =
                        if (App.getInstance().userToken.isEmpty()) App.getInstance().appToken else App.getInstance().userToken
                addHeaders(headers)
            }
            App.getInstance().addToRequestQueue(request!!)
        }
        // With neither token present, an app token is requested first and the refresh runs only if
        // that succeeds; its failure goes to the error runnable.
        if (App.getInstance().userToken.isEmpty() && App.getInstance().appToken.isEmpty()) getAppToken(
                { refreshAgencies.run() }
        ) { errorRunnable?.run() } else {
            refreshAgencies.run()
        }
    }

    fun removeUser(userId: String?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val kRequestType = Request.Method.POST
        val url: String = WebConstants.getBaseUrl(App.getInstance()) + "/api/removeUser"
        val request = WebConstants.createWebRequest(kRequestType, url,
                Response.Listener { response: JSONObject ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                        return@Listener
                    }
                    // Success depends only on the absence of "err"; the rest of the body is
                    // ignored.
                    successRunnable?.run()
                },
                Response.ErrorListener {
                    errorRunnable?.run()
                })?.apply {
            val params = JSONObject()
            try {
                // With a null userId, org.json's put removes the key, so the body is sent as an
                // empty object.
                params.put("id", userId)
            } catch (ignored: JSONException) {
            }
            addParams(params)

            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            addHeaders(headers)
        }
        App.getInstance().addToRequestQueue(request!!)
    }
}
