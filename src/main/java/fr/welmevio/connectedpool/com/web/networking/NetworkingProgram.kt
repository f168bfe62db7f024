/*
 * Keeps a module's programs in step between the app and the server, in both directions, using
 * Volley requests. getModulePrograms fetches the server programs and decodes them into a clone of
 * the cached device. It then compares the clone's update and send times with those saved from the
 * cache. That comparison decides whether server data overwrites the cache and the product, or
 * whether local programming is pushed back with updateIJCPrograms and reported with
 * IJCReportProgramsDatasSent. Three copies of the device are involved: the Product passed in, its
 * DataManager cache entry and the clone, and server ids flow from the clone into both others.
 * Every request sends the user token as Authorization and reports completion through optional
 * success and error Runnables.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.GCMEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.RelayLine
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.Locale
import java.util.concurrent.CountDownLatch

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own; every call works on the Product it is given and on DataManager's
 * cache and store.
 */
object NetworkingProgram {

    /**
     * Fetch with a fromPush flag but no callbacks, so the caller does not observe completion.
     */
    fun getModulePrograms(device: Product, fromPush: Boolean) {
        getModulePrograms(device, null, null, fromPush)
    }

    /**
     * Either outcome counts the latch down once, so a thread waiting on it resumes whether the
     * fetch succeeded or failed; fromPush is false here.
     */
    fun getModulePrograms(device: Product, doneSignal: CountDownLatch) {
        getModulePrograms(device, Runnable { doneSignal.countDown() }, Runnable { doneSignal.countDown() })
    }

    /**
     * fromPush is false, so when local programming turns out newer the fetch may upload it back to
     * the server.
     */
    fun getModulePrograms(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        getModulePrograms(device, successRunnable, errorRunnable, false)
    }

    /**
     * fromPush only matters in the local-is-newer branch, where it suppresses both the upload and
     * the sent report.
     */
    fun getModulePrograms(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?, fromPush: Boolean) {
        // A device with no outputs has nothing to fetch: the error Runnable runs and no request is
        // queued.
        if (device.manufacturerData.nbOut == 0) {
            errorRunnable?.run()
            return
        }
        // The listener runs later, when the response arrives; the header, body and queueing steps
        // below the listener run first.
        val wr = WebConstants.createWebRequest(14, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                // Any value under the err key is treated as a failure, and nothing local is
                // changed.
                if (null != response.opt("err")) {
                    errorRunnable?.run()
                    return
                }

                // When the cache has no entry for this device, the response is dropped and the
                // error runnable runs.
                val rightDevice = DataManager.getInstance().getDeviceCache(device) ?: run {
                    errorRunnable?.run()
                    return
                }
                // Server programs are decoded into a clone, so the cached device keeps its old
                // programming until it is compared with the server's further down.
                val rightDeviceWithPrograms = rightDevice.clone()
                // Saved before the clone is touched; these are the local times that the later
                // comparisons are made against.
                val saveLocalProgrammingUpdatedAt = rightDevice.programmingLastUpdatedAt
                val saveLocalProgrammingSentAt = rightDevice.programmingLastSentAt

                // A missing programs array skips both decoding and slot resetting, but the
                // timestamps and comparisons below still run.
                val programs = response.optJSONArray("programs")
                if (programs != null) {
                    var nbOut: Int

                    // Number of slots the reset loop clears: fixed counts for pool, lighting and
                    // irrigation modules, and the manufacturer output count otherwise. For
                    // example, a lighting module answering with 1 program gets slots 1 to 3
                    // cleared.
                    if (rightDeviceWithPrograms.poolProgramming != null) {
                        nbOut = 3
                    } else if (rightDeviceWithPrograms.lightingData != null) {
                        nbOut = 4
                    } else if (rightDeviceWithPrograms.irrigationData != null) {
                        nbOut = 12
                    } else {
                        nbOut = rightDeviceWithPrograms.manufacturerData.nbOut
                    }
                    // Pool entries are placed by their own index field, falling back to the array
                    // position, and an out-of-range index is skipped; the other kinds are placed
                    // by array position alone.
                    for (i in 0 until programs.length()) {
                        val program = programs.optJSONObject(i)
                        if (null == program)
                            continue
                        if (rightDeviceWithPrograms.poolProgramming != null) {
                            val index = program.optInt("index", i)
                            if (index >= 0 && index < rightDeviceWithPrograms.poolProgramming!!.mPrograms.size) {
                                val poolProgram = rightDeviceWithPrograms.poolProgramming!!.mPrograms[index]
                                // Decoding into a fresh program and then copying fields keeps the
                                // existing PoolProgram object in the list and only overwrites its
                                // contents.
                                val decodedPoolProgram = PoolProgramming.PoolProgram(index)
                                decodedPoolProgram.jsonIJCDecode(program)
                                decodedPoolProgram.copyFieldsTo(poolProgram)
                                poolProgram.mId = decodedPoolProgram.mId
                            }
                        } else if (rightDeviceWithPrograms.irrigationData != null) {
                            val decodedP = IrrigationProgram()
                            decodedP.jsonIJCDecode(program)
                            // Decoded fields and id overwrite the clone's slot at position i; the
                            // cache entry itself is not touched by this loop.
                            decodedP.copyFieldsToProgram(rightDeviceWithPrograms.irrigationData.mPrograms[i])
                            rightDeviceWithPrograms.irrigationData.mPrograms[i].id = decodedP.id
                        } else if (rightDeviceWithPrograms.lightingData != null) {
                            val decodedP = RelayLine()
                            decodedP.jsonIJCDecode(program)
                            decodedP.copyFieldsTo(rightDeviceWithPrograms.lightingData.mLines[i])
                            rightDeviceWithPrograms.lightingData.mLines[i].id = decodedP.id
                        } else if (rightDeviceWithPrograms.agriculturalData != null) {
                            val decodedP = BLAGMistingProgram()
                            decodedP.jsonIJCDecode(program)
                            decodedP.copyFieldsToProgram(rightDeviceWithPrograms.agriculturalData.mPrograms[i])
                            rightDeviceWithPrograms.agriculturalData.mPrograms[i].id = decodedP.id
                        }
                    }
                    // Outputs missing from the server response are reset
                    for (i in programs.length() until nbOut) {
                        if (rightDeviceWithPrograms.lightingData != null) {
                            rightDeviceWithPrograms.lightingData.mLines[i].id = ""
                            if (!rightDeviceWithPrograms.lightingData.mLines[i].isReset)
                                rightDeviceWithPrograms.lightingData.mLines[i].doReset()
                        } else if (rightDeviceWithPrograms.irrigationData != null) {
                            rightDeviceWithPrograms.irrigationData.mPrograms[i].id = ""
                            if (!rightDeviceWithPrograms.irrigationData.mPrograms[i].isReset)
                                rightDeviceWithPrograms.irrigationData.mPrograms[i].resetAll()
                        } else if (rightDeviceWithPrograms.agriculturalData != null) {
                            rightDeviceWithPrograms.agriculturalData.mPrograms[i].id = ""
                            if (!rightDeviceWithPrograms.agriculturalData.mPrograms[i].isReset) {
                                rightDeviceWithPrograms.agriculturalData.mPrograms[i].resetAll()
                                // Locale.FRANCE fixes the number format; slot i = 0 is named with
                                // the station label followed by 1, slot i = 2 with the label
                                // followed by 3.
                                val def = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i + 1)
                                rightDeviceWithPrograms.agriculturalData.mPrograms[i].name = def
                            }
                        }
                    }
                }
                // For agricultural products the four flow and spacing fields are copied from the
                // decoded clone straight into the product, slot by slot, stopping at the shorter
                // list, whatever the timestamps decide below.
                if (device.isAgriculturalProduct()) {
                    for (i in device.agriculturalData.mPrograms.indices) {
                        if (i >= rightDeviceWithPrograms.agriculturalData.mPrograms.size)
                            break
                        device.agriculturalData.mPrograms[i].debit = rightDeviceWithPrograms.agriculturalData.mPrograms[i].debit
                        device.agriculturalData.mPrograms[i].ecartRang = rightDeviceWithPrograms.agriculturalData.mPrograms[i].ecartRang
                        device.agriculturalData.mPrograms[i].ecartPlante = rightDeviceWithPrograms.agriculturalData.mPrograms[i].ecartPlante
                        device.agriculturalData.mPrograms[i].surfaceParcelle = rightDeviceWithPrograms.agriculturalData.mPrograms[i].surfaceParcelle
                    }
                }
                // The server's programming times are stored on the clone as strings; a missing key
                // leaves an empty string.
                rightDeviceWithPrograms.generalData.programmingUpdatedAt = response.optString("programmingUpdatedAt", "")
                rightDeviceWithPrograms.generalData.programmingSentAt = response.optString("programmingSentAt", "")

                // Read after the server strings are stored on the clone, and compared below with
                // the local values saved before any change.
                val currentlyUpdatedAt = rightDeviceWithPrograms.programmingLastUpdatedAt
                val currentlySentAt = rightDeviceWithPrograms.programmingLastSentAt
                // True when the last send is not older than the last update; for example sent 200
                // and updated 150 gives true, while sent 100 and updated 150 gives false.
                val lastIsSentAt = currentlySentAt >= currentlyUpdatedAt
                // Set whenever server programming is copied into the cache or the product; when
                // true, an updateModule event is posted at the end.
                var programUpdaterLetModificationsTrickleThrough = false

                // Server ids are copied from the clone into the product whichever side is newer,
                // so later uploads and sent reports use the server's program ids. Each loop stops
                // at the shorter of the two lists.
                if (device.poolProgramming != null) {
                    for (i in device.poolProgramming!!.mPrograms.indices) {
                        if (i >= rightDeviceWithPrograms.poolProgramming!!.mPrograms.size)
                            break
                        device.poolProgramming!!.mPrograms[i].mId = rightDeviceWithPrograms.poolProgramming!!.mPrograms[i].mId
                    }
                } else if (device.irrigationData != null) {
                    for (i in device.irrigationData.mPrograms.indices) {
                        if (i >= rightDeviceWithPrograms.irrigationData.mPrograms.size)
                            break
                        device.irrigationData.mPrograms[i].id = rightDeviceWithPrograms.irrigationData.mPrograms[i].id
                    }
                    // justCreated is true only when both of these times read 0, and false as soon
                    // as either is set.
                    if (currentlyUpdatedAt == 0L && currentlySentAt == 0L)
                        device.irrigationData.justCreated = true
                    else
                        device.irrigationData.justCreated = false
                } else if (device.lightingData != null) {
                    for (i in device.lightingData.mLines.indices) {
                        if (i >= rightDeviceWithPrograms.lightingData.mLines.size)
                            break
                        device.lightingData.mLines[i].id = rightDeviceWithPrograms.lightingData.mLines[i].id
                    }
                    if (currentlyUpdatedAt == 0L && currentlySentAt == 0L)
                        device.lightingData.justCreated = true
                    else
                        device.lightingData.justCreated = false
                } else if (device.agriculturalData != null) {
                    for (i in device.agriculturalData.mPrograms.indices) {
                        if (i >= rightDeviceWithPrograms.agriculturalData.mPrograms.size)
                            break
                        device.agriculturalData.mPrograms[i].id = rightDeviceWithPrograms.agriculturalData.mPrograms[i].id
                    }
                    if (currentlyUpdatedAt == 0L && currentlySentAt == 0L)
                        device.agriculturalData.justCreated = true
                    else
                        device.agriculturalData.justCreated = false
                }

                // The same id and justCreated propagation is repeated on the cache entry, which
                // holds its own program objects separate from the clone's.
                if (rightDevice.poolProgramming != null) {
                    for (i in rightDevice.poolProgramming!!.mPrograms.indices) {
                        if (i >= rightDeviceWithPrograms.poolProgramming!!.mPrograms.size)
                            break
                        rightDevice.poolProgramming!!.mPrograms[i].mId = rightDeviceWithPrograms.poolProgramming!!.mPrograms[i].mId
                    }
                } else if (rightDevice.irrigationData != null) {
                    for (i in rightDevice.irrigationData.mPrograms.indices) {
                        if (i >= rightDeviceWithPrograms.irrigationData.mPrograms.size)
                            break
                        rightDevice.irrigationData.mPrograms[i].id = rightDeviceWithPrograms.irrigationData.mPrograms[i].id
                    }
                    if (currentlyUpdatedAt == 0L && currentlySentAt == 0L)
                        rightDevice.irrigationData.justCreated = true
                    else
                        rightDevice.irrigationData.justCreated = false
                } else if (rightDevice.lightingData != null) {
                    for (i in rightDevice.lightingData.mLines.indices) {
                        if (i >= rightDeviceWithPrograms.lightingData.mLines.size)
                            break
                        rightDevice.lightingData.mLines[i].id = rightDeviceWithPrograms.lightingData.mLines[i].id
                    }
                    if (currentlyUpdatedAt == 0L && currentlySentAt == 0L)
                        rightDevice.lightingData.justCreated = true
                    else
                        rightDevice.lightingData.justCreated = false
                } else if (rightDevice.agriculturalData != null) {
                    for (i in rightDevice.agriculturalData.mPrograms.indices) {
                        if (i >= rightDeviceWithPrograms.agriculturalData.mPrograms.size)
                            break
                        rightDevice.agriculturalData.mPrograms[i].id = rightDeviceWithPrograms.agriculturalData.mPrograms[i].id
                    }
                    if (currentlyUpdatedAt == 0L && currentlySentAt == 0L)
                        rightDevice.agriculturalData.justCreated = true
                    else
                        rightDevice.agriculturalData.justCreated = false
                }
                // The product is saved here with its new ids and justCreated flag, before any
                // programming is copied into it.
                DataManager.getInstance().saveProduct(device)

                // Server programming is newer than the local one
                if (currentlyUpdatedAt > saveLocalProgrammingUpdatedAt) {
                    // A local update time of 0 means no local programming was recorded, so the
                    // server programming is also copied into the product, which is saved again.
                    if (saveLocalProgrammingUpdatedAt == 0L) {
                        // No local programming yet: take the server one for the device
                        if (rightDevice.poolProgramming != null) {
                            programUpdaterLetModificationsTrickleThrough = true
                            rightDeviceWithPrograms.poolProgramming!!.copyFieldsTo(device.poolProgramming!!)
                        } else if (rightDevice.irrigationData != null) {
                            programUpdaterLetModificationsTrickleThrough = true
                            rightDeviceWithPrograms.irrigationData.copyProgrammingFieldsTo(device.irrigationData)
                        } else if (rightDevice.lightingData != null) {
                            programUpdaterLetModificationsTrickleThrough = true
                            rightDeviceWithPrograms.lightingData.copyFieldsTo(device.lightingData)
                        } else if (rightDevice.agriculturalData != null) {
                            programUpdaterLetModificationsTrickleThrough = true
                            rightDeviceWithPrograms.agriculturalData.copyFieldsTo(device.agriculturalData)
                        }
                        DataManager.getInstance().saveProduct(device)
                    }
                    // The cache only takes the server programming when it actually differs; only
                    // the first matching kind is checked.
                    if (rightDevice.poolProgramming != null && rightDevice.poolProgramming!!.isProgrammingDifferent(rightDeviceWithPrograms.poolProgramming)) {
                        programUpdaterLetModificationsTrickleThrough = true
                        rightDeviceWithPrograms.poolProgramming!!.copyFieldsTo(rightDevice.poolProgramming!!)
                    } else if (rightDevice.irrigationData != null && rightDevice.irrigationData.isProgrammingDifferent(rightDeviceWithPrograms.irrigationData)) {
                        programUpdaterLetModificationsTrickleThrough = true
                        rightDeviceWithPrograms.irrigationData.copyProgrammingFieldsTo(rightDevice.irrigationData)
                    } else if (rightDevice.lightingData != null && rightDevice.lightingData.isProgrammingDifferent(rightDeviceWithPrograms.lightingData)) {
                        programUpdaterLetModificationsTrickleThrough = true
                        rightDeviceWithPrograms.lightingData.copyFieldsTo(rightDevice.lightingData)
                    } else if (rightDevice.agriculturalData != null && rightDevice.agriculturalData.isProgrammingDifferent(rightDeviceWithPrograms.agriculturalData)) {
                        programUpdaterLetModificationsTrickleThrough = true
                        rightDeviceWithPrograms.agriculturalData.copyFieldsTo(rightDevice.agriculturalData)
                    }
                    // The server's update string is copied even when the programming matched, so
                    // the cache always ends this branch with the server's update time before
                    // saveCurrent.
                    rightDevice.generalData.programmingUpdatedAt = rightDeviceWithPrograms.generalData.programmingUpdatedAt

                    DataManager.getInstance().saveCurrent(rightDevice)
                } else if (currentlyUpdatedAt < saveLocalProgrammingUpdatedAt) {
                    // Local programming is newer than the server one

                    val isModified = rightDevice.poolProgramming != null && rightDevice.poolProgramming!!.isProgrammingDifferent(rightDeviceWithPrograms.poolProgramming)
                            || rightDevice.irrigationData != null && rightDevice.irrigationData.isProgrammingDifferent(rightDeviceWithPrograms.irrigationData)
                            || rightDevice.lightingData != null && rightDevice.lightingData.isProgrammingDifferent(rightDeviceWithPrograms.lightingData)
                            || rightDevice.agriculturalData != null && rightDevice.agriculturalData.isProgrammingDifferent(rightDeviceWithPrograms.agriculturalData)
                    // Computed from the cache, whose timestamps this branch has not changed, so it
                    // tells whether the local last send already covered the local last update.
                    val lastSendIsAlsoUpdate = rightDevice.programmingLastSentAt >= rightDevice.programmingLastUpdatedAt

                    // Fetches triggered by a push never upload or report here; that is left to a
                    // later fetch with fromPush false.
                    if (!fromPush) {
                        // Differing programming is uploaded from the cache entry; the sent time is
                        // reported again after a successful upload only when the local last send
                        // already covered the last update.
                        if (isModified) {
                            val lastSentAt = lastSendIsAlsoUpdate
                            updateIJCPrograms(rightDevice, Runnable {
                                if (lastSentAt)
                                    IJCReportProgramsDatasSent(device)
                            }, null)
                        } else if (lastSendIsAlsoUpdate && saveLocalProgrammingSentAt > currentlySentAt) {
                            IJCReportProgramsDatasSent(device)
                        }
                    }
                }

                // Server send newer than local and covering its update: the cache programming is
                // copied into the product if they differ, and the product adopts the cache's
                // update time and the server's send time before being saved.
                if (lastIsSentAt && currentlySentAt > saveLocalProgrammingSentAt) {
                    if (device.poolProgramming != null && device.poolProgramming!!.isProgrammingDifferent(rightDevice.poolProgramming)) {
                        programUpdaterLetModificationsTrickleThrough = true
                        rightDevice.poolProgramming!!.copyFieldsTo(device.poolProgramming!!)
                    } else if (device.irrigationData != null && device.irrigationData.isProgrammingDifferent(rightDevice.irrigationData)) {
                        programUpdaterLetModificationsTrickleThrough = true
                        rightDevice.irrigationData.copyProgrammingFieldsTo(device.irrigationData)
                    } else if (device.lightingData != null && device.lightingData.isProgrammingDifferent(rightDevice.lightingData)) {
                        programUpdaterLetModificationsTrickleThrough = true
                        rightDevice.lightingData.copyFieldsTo(device.lightingData)
                    } else if (device.agriculturalData != null && device.agriculturalData.isProgrammingDifferent(rightDevice.agriculturalData)) {
                        programUpdaterLetModificationsTrickleThrough = true
                        rightDevice.agriculturalData.copyFieldsTo(device.agriculturalData)
                    }
                    // The cache takes the server send time from the clone first, so the product's
                    // next two assignments pick up the server values.
                    rightDevice.generalData.programmingSentAt = rightDeviceWithPrograms.generalData.programmingSentAt
                    device.generalData.programmingUpdatedAt = rightDevice.generalData.programmingUpdatedAt
                    device.generalData.programmingSentAt = rightDevice.generalData.programmingSentAt
                    DataManager.getInstance().saveProduct(device)
                }

                // Once the cache reports its data as sent, the current entry for the device is
                // dropped; any copy of server programming above then posts an updateModule event
                // keyed by the module's IJC id.
                if (rightDevice.dataHasBeenSent())
                    DataManager.getInstance().dropCurrent(device)
                if (programUpdaterLetModificationsTrickleThrough)
                    EventBus.getDefault().post(GCMEvent("updateModule", rightDevice.manufacturerData.idIJC))

                // Runs whichever branch was taken, including when only ids and flags changed.
                successRunnable?.run()
            }
        }, Response.ErrorListener { errorRunnable?.run() })
        // Every request is authorised with the current user token.
        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        wr.addHeaders(headers)

        // The body names the module by its IJC id; a JSONException from put is ignored and the
        // request is still queued.
        val getModulePrograms = JSONObject()
        try {
            getModulePrograms.put("id", device.manufacturerData.idIJC)
        } catch (ignored: JSONException) {
        }

        wr.addParams(getModulePrograms)
        // Queued asynchronously; the callbacks fire later from the listeners above.
        App.getInstance().addToRequestQueue(wr)
    }

    /**
     * Upload with no callbacks.
     */
    fun updateIJCPrograms(product: Product) {
        updateIJCPrograms(product, null, null)
    }

    /**
     * Uploads the product's current programs according to its kind. The when branches are checked
     * in the order pool, lighting, watering, agricultural, and a product of none of these kinds
     * counts as success.
     */
    fun updateIJCPrograms(product: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Without IJC compatibility, an IJC id or a user token, nothing is sent and the success
        // Runnable runs at once.
        if (product.isIJCCompatible && product.manufacturerData.idIJC.isNotEmpty() && App.getInstance().userToken.isNotEmpty()) {
            // Shared payload filled by the lighting, watering and agricultural branches; the pool
            // branch builds its own array.
            val param = JSONArray()

            when {
                product.isPoolProgrammingProduct -> {
                    val jsonProgramms = JSONObject()
                    // Pool programs are encoded into a wrapper object, and only its programs array
                    // is sent.
                    product.poolProgramming!!.jsonIJCEncode(jsonProgramms)
                    val poolPrograms = jsonProgramms.optJSONArray("programs")
                    // The local update time is stamped and saved before the request, so it stays
                    // advanced even if the upload later fails.
                    product.generalData.programmingUpdatedAt = WFBLUtils.getTimeRepresentation()
                    DataManager.getInstance().saveCurrent(product)

                    // An empty programs array sends nothing and runs the error Runnable.
                    if (poolPrograms.length() > 0) {
                        val wr = WebConstants.createWebRequest(27, Response.Listener<JSONObject> {
                            if (null != it.opt("err")) {
                                errorRunnable?.run()
                                return@Listener
                            }
                            Log.e("updated programs", it.toString())

                            val responseJSON: JSONObject
                            try {
                                // The response is reparsed from its string form, and getJSONArray
                                // throws when updatedPrograms is missing; the catch only prints
                                // the trace.
                                responseJSON = JSONObject(it.toString())
                                val responseArray = responseJSON.getJSONArray("updatedPrograms")
                                if (responseArray != null) {
                                    for (i in 0 until responseArray.length()) {
                                        val program = responseArray.optJSONObject(i)
                                        if (null == program)
                                            continue
                                        if (product.poolProgramming != null) {
                                            // Unlike the fetch, a missing index defaults to -1, so
                                            // entries without an index are skipped rather than
                                            // placed by position.
                                            val index = program.optInt("index", -1)
                                            if (index >= 0 && index < product.poolProgramming!!.mPrograms.size) {
                                                val poolProgram = product.poolProgramming!!.mPrograms[index]
                                                val decodedPoolProgram = PoolProgramming.PoolProgram(index)
                                                decodedPoolProgram.jsonIJCDecode(program)
                                                decodedPoolProgram.copyFieldsTo(poolProgram)
                                                poolProgram.mId = decodedPoolProgram.mId
                                            }
                                        }
                                    }
                                }

                                // The server's update time replaces the local stamp only when it
                                // is non-empty, and the product is saved either way.
                                val programmingUpdatedAt = responseJSON.optString("programmingUpdatedAt", "")
                                if (programmingUpdatedAt.isNotEmpty()) {
                                    product.generalData.programmingUpdatedAt = responseJSON.optString("programmingUpdatedAt", "")
                                }
                                DataManager.getInstance().saveCurrent(product)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                            // Runs after a parse failure too, since the catch above does not
                            // return.
                            successRunnable?.run()
                        }, Response.ErrorListener { errorRunnable?.run() })
                        val headers = HashMap<String, String>()
                        headers["Authorization"] = App.getInstance().userToken
                        wr.addHeaders(headers)

                        val putProgram = JSONObject()
                        try {
                            putProgram.put("programs", poolPrograms)
                            putProgram.put("module", product.manufacturerData.idIJC)
                            // Pool uploads always declare programmationType 1.
                            putProgram.put("programmationType", 1)
                        } catch (ignored: JSONException) {
                        }

                        wr.addParams(putProgram)
                        App.getInstance().addToRequestQueue(wr)
                    } else {
                        errorRunnable?.run()
                    }
                }
                product.isLightingProduct -> {
                    // Only lines that already carry a server id are encoded; lines without one are
                    // left out of the upload.
                    for (i in product.lightingData.mLines.indices) {
                        val line = product.lightingData.mLines[i]
                        val id = line.id
                        if (id.isEmpty())
                            continue

                        val program = JSONObject()
                        line.jsonIJCEncode(program)

                        param.put(program)
                    }
                    // The update time is stamped and saved even when no line qualifies and the
                    // request is skipped.
                    product.generalData.programmingUpdatedAt = WFBLUtils.getTimeRepresentation()
                    DataManager.getInstance().saveCurrent(product)

                    // No line with an id means nothing to send, which is reported through the
                    // error Runnable.
                    if (param.length() > 0) {
                        val wr = WebConstants.createWebRequest(27, Response.Listener<JSONObject> {
                            if (null != it.opt("err")) {
                                errorRunnable?.run()
                                return@Listener
                            }
                            try {
                                val object_response = it.getJSONArray("updatedPrograms")
                                for (i in 0 until product.lightingData.mLines.size) {
                                    val line = product.lightingData.mLines[i]
                                    if (i >= object_response.length()) {
                                        line.doReset()
                                        continue
                                    }
                                    // A null entry leaves that line's local values unchanged.
                                    val program = object_response.optJSONObject(i)
                                    if (null == program)
                                        continue
                                    val decodedP = RelayLine()
                                    decodedP.jsonIJCDecode(program)
                                    decodedP.copyFieldsTo(line)
                                    line.id = decodedP.id
                                }

                                val programmingUpdatedAt = it.optString("programmingUpdatedAt", "")
                                if (programmingUpdatedAt.isNotEmpty()) {
                                    product.generalData.programmingUpdatedAt = it.optString("programmingUpdatedAt", "")
                                }
                                DataManager.getInstance().saveCurrent(product)

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                            successRunnable?.run()
                        }, Response.ErrorListener { errorRunnable?.run() })
                        val headers = HashMap<String, String>()
                        headers["Authorization"] = App.getInstance().userToken
                        wr.addHeaders(headers)

                        val putProgram = JSONObject()
                        try {
                            putProgram.put("programs", param)
                            putProgram.put("module", product.manufacturerData.idIJC)
                        } catch (ignored: JSONException) {
                        }

                        wr.addParams(putProgram)
                        App.getInstance().addToRequestQueue(wr)
                    } else errorRunnable?.run()
                }
                product.isWateringProduct -> {
                    // Only the first numberOfSettedWateringPrograms programs are considered for
                    // the upload.
                    val nbOfPrograms = product.irrigationData.numberOfSettedWateringPrograms()

                    for (i in 0 until nbOfPrograms) {
                        val program = product.irrigationData.mPrograms[i]

                        val id = program.id

                        if (id.isEmpty() && product.irrigationData.mProgrammationType != 1)
                            continue // Programs without an id are only sent in programmation type 1
                        param.put(program.jsonIJCEncode())
                    }
                    product.generalData.programmingUpdatedAt = WFBLUtils.getTimeRepresentation()
                    DataManager.getInstance().saveCurrent(product)

                    if (param.length() > 0) {
                        val wr = WebConstants.createWebRequest(27,
                                Response.Listener<JSONObject> {
                                    if (null != it.opt("err")) {
                                        errorRunnable?.run()
                                        return@Listener
                                    }
                                    try {
                                        val response = JSONObject(it.toString())
                                        val array = response.getJSONArray("updatedPrograms")
                                        // Every local irrigation program is matched by position,
                                        // and programs beyond the response's length get resetAll,
                                        // so the local list follows the count the server returns.
                                        for (i in 0 until product.irrigationData.mPrograms.size) {
                                            val program = product.irrigationData.mPrograms[i]
                                            if (i >= array.length()) {
                                                program.resetAll()
                                                continue
                                            }
                                            // A null entry is skipped and keeps its local values.
                                            val p = array.optJSONObject(i) ?: continue
                                            val decodedProgram = IrrigationProgram()
                                            decodedProgram.jsonIJCDecode(p)
                                            decodedProgram.copyFieldsToProgram(program)
                                            program.id = decodedProgram.id
                                        }
                                        val programmingUpdatedAt = response.optString("programmingUpdatedAt", "")
                                        if (programmingUpdatedAt.isNotEmpty()) {
                                            product.generalData.programmingUpdatedAt = response.optString("programmingUpdatedAt", "")
                                        }
                                        DataManager.getInstance().saveCurrent(product)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                    successRunnable?.run()
                                }, Response.ErrorListener { errorRunnable?.run() })
                        val headers = HashMap<String, String>()
                        headers["Authorization"] = App.getInstance().userToken
                        wr.addHeaders(headers)

                        val putProgram = JSONObject()
                        try {
                            putProgram.put("programs", param)
                            putProgram.put("module", product.manufacturerData.idIJC)
                            // The watering upload passes the module's own programmation type,
                            // which also decided above which programs were included.
                            putProgram.put("programmationType", product.irrigationData.mProgrammationType)
                        } catch (ignored: JSONException) {
                        }

                        wr.addParams(putProgram)
                        App.getInstance().addToRequestQueue(wr)
                    } else errorRunnable?.run()
                }
                product.isAgriculturalProduct -> {
                    // Agricultural products without agriculturalData fail at once, without
                    // stamping or sending.
                    if (product.agriculturalData == null) {
                        errorRunnable?.run()
                        return
                    }

                    // At most nbOut programs are considered, and of those only the ones with a
                    // server id are sent.
                    val nbOfPrograms = product.manufacturerData.nbOut
                    for (i in product.agriculturalData.mPrograms.indices) {
                        if (i >= nbOfPrograms)
                            break
                        val program = product.agriculturalData.mPrograms[i]
                        if (!program.id.isEmpty())
                            param.put(program.jsonIJCEncode())
                    }
                    // The stamp is taken and saved even when no program qualifies and the request
                    // is skipped.
                    product.generalData.programmingUpdatedAt = WFBLUtils.getTimeRepresentation()
                    DataManager.getInstance().saveCurrent(product)

                    // Repeats the compatibility and token checks already made on entry.
                    if (product.isIJCCompatible && App.getInstance().userToken.isNotEmpty()) {
                        if (param.length() > 0) {
                            val wr = WebConstants.createWebRequest(27, Response.Listener<JSONObject> {
                                if (null != it.opt("err")) {
                                    errorRunnable?.run()
                                    return@Listener
                                }
                                Log.e("updated programs", it.toString())

                                try {
                                    val response = JSONObject(it.toString())
                                    val updatedPrograms = response.getJSONArray("updatedPrograms")
                                    for (i in product.agriculturalData.mPrograms.indices) {
                                        // Slots are bounded by the output count, and a slot past
                                        // the server's list is reset and renamed; for example,
                                        // nbOut 4 with 3 returned renames slot 3 to the station
                                        // label followed by 4.
                                        if (i >= product.agriculturalData.mPrograms.size || i >= product.manufacturerData.nbOut)
                                            break
                                        val programSave = product.agriculturalData.mPrograms[i]
                                        if (i >= updatedPrograms.length()) {
                                            programSave.resetAll()
                                            val def = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i + 1)
                                            programSave.name = def
                                            continue
                                        }
                                        val p = updatedPrograms.optJSONObject(i)
                                        if (null == p) {
                                            continue
                                        }
                                        val decodedProgram = BLAGMistingProgram()
                                        decodedProgram.jsonIJCDecode(p)
                                        decodedProgram.copyFieldsToProgram(programSave)
                                        programSave.id = decodedProgram.id
                                    }

                                    val programmingUpdatedAt = response.optString("programmingUpdatedAt", "")
                                    if (programmingUpdatedAt.isNotEmpty()) {
                                        product.generalData.programmingUpdatedAt = response.optString("programmingUpdatedAt", "")
                                    }
                                    // After a send has been recorded, the current entry is dropped
                                    // instead of saved.
                                    if (product.dataHasBeenSent()) {
                                        DataManager.getInstance().dropCurrent(product)
                                    } else {
                                        DataManager.getInstance().saveCurrent(product)
                                    }

                                    // A true flag in the response is forwarded as its own event
                                    // keyed by the module id; an absent flag reads as false.
                                    if (response.optBoolean("agriculturalModuleGroupMasterValveControllerFull", false)) {
                                        EventBus.getDefault().post(GCMEvent("agriculturalModuleGroupMasterValveControllerFull", product.manufacturerData.idIJC))
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                successRunnable?.run()
                            }, Response.ErrorListener { errorRunnable?.run() })
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = App.getInstance().userToken
                            wr.addHeaders(headers)

                            val putProgram = JSONObject()
                            try {
                                putProgram.put("programs", param)
                                putProgram.put("module", product.manufacturerData.idIJC)
                            } catch (ignored: JSONException) {
                            }

                            wr.addParams(putProgram)
                            App.getInstance().addToRequestQueue(wr)
                        } else errorRunnable?.run()
                    }
                }
                else -> successRunnable?.run()
            }
        } else {
            successRunnable?.run()
        }
    }

    /**
     * Report with no callbacks.
     */
    fun IJCReportProgramsDatasSent(product: Product) {
        IJCReportProgramsDatasSent(product, null, null)
    }

    /**
     * Marks the programming as sent now, on both the product and its cache entry, and saves before
     * any request. The server is then told which program ids were sent, and any send time it
     * returns overwrites the local stamp.
     */
    fun IJCReportProgramsDatasSent(product: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val ts = WFBLUtils.getTimeRepresentation()
        product.generalData.programmingSentAt = ts
        // The cache entry is stamped with the same value, so product and cache agree on the send
        // time even if the request never goes out.
        DataManager.getInstance().getDeviceCache(product).generalData.programmingSentAt = ts
        DataManager.getInstance().saveProduct(product)

        // Without compatibility, an IJC id or a token, only the local stamp above is kept and
        // success runs.
        if (product.isIJCCompatible && product.manufacturerData.idIJC.isNotEmpty() && App.getInstance().userToken.isNotEmpty()) {
            val wr = WebConstants.createWebRequest(31, Response.Listener<JSONObject> {
                if (null != it.opt("err")) {
                    errorRunnable?.run()
                    return@Listener
                }
                // A non-empty server send time replaces the local stamp on product and cache, and
                // clears justCreated on whichever programming kind each of them holds.
                val programmingSentAt = it.optString("programmingSentAt", "")
                if (programmingSentAt.isNotEmpty()) {
                    product.generalData.programmingSentAt = it.optString("programmingSentAt", "")
                    if (product.irrigationData != null) {
                        product.irrigationData.justCreated = false
                    } else if (product.lightingData != null) {
                        product.lightingData.justCreated = false
                    } else if (product.agriculturalData != null) {
                        product.agriculturalData.justCreated = false
                    }
                    DataManager.getInstance().getDeviceCache(product).generalData.programmingSentAt = it.optString("programmingSentAt", "")
                    if (DataManager.getInstance().getDeviceCache(product).irrigationData != null) {
                        DataManager.getInstance().getDeviceCache(product).irrigationData.justCreated = false
                    } else if (DataManager.getInstance().getDeviceCache(product).lightingData != null) {
                        DataManager.getInstance().getDeviceCache(product).lightingData.justCreated = false
                    } else if (DataManager.getInstance().getDeviceCache(product).agriculturalData != null) {
                        DataManager.getInstance().getDeviceCache(product).agriculturalData.justCreated = false
                    }
                    DataManager.getInstance().saveProduct(product)
                }

                // Success runs even when the server returned no send time.
                successRunnable?.run()
            }, Response.ErrorListener { errorRunnable?.run() })
            val headers = HashMap<String, String>()
            headers["Authorization"] = App.getInstance().userToken
            wr.addHeaders(headers)

            val putProgram = JSONObject()
            val param = JSONArray()
            // The body lists the non-empty program ids of the first programming kind found,
            // checked in the order pool, irrigation, lighting, agricultural; a product with none
            // sends an empty list.
            if (product.poolProgramming != null) {
                for (i in product.poolProgramming!!.mPrograms.indices) {
                    if (!product.poolProgramming!!.mPrograms[i].mId.isEmpty())
                        param.put(product.poolProgramming!!.mPrograms[i].mId)
                }
            } else if (product.irrigationData != null) {
                for (i in product.irrigationData.mPrograms.indices) {
                    if (!product.irrigationData.mPrograms[i].id.isEmpty())
                        param.put(product.irrigationData.mPrograms[i].id)
                }
            } else if (product.lightingData != null) {
                for (i in product.lightingData.mLines.indices) {
                    if (!product.lightingData.mLines[i].id.isEmpty())
                        param.put(product.lightingData.mLines[i].id)
                }
            } else if (product.agriculturalData != null) {
                for (i in product.agriculturalData.mPrograms.indices) {
                    if (!product.agriculturalData.mPrograms[i].id.isEmpty())
                        param.put(product.agriculturalData.mPrograms[i].id)
                }
            }
            try {
                putProgram.put("programs", param)
                putProgram.put("module", product.manufacturerData.idIJC)
            } catch (ignored: JSONException) {
            }
            wr.addParams(putProgram)
            App.getInstance().addToRequestQueue(wr)
        } else {
            successRunnable?.run()
        }
    }
}
