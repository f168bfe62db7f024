/*
 * Volley success callback for fetching one module, optionally triggered by a push (fromPush). An
 * err reply or an unconvertible body fails with ResponseException. Otherwise the remote module is
 * reconciled with the device's cached copy through
 * NetworkingModule.handleDevicePlatformSynchronisation, and fromPush is passed along. The
 * continuation is resumed exactly once on every path.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class GetModuleResponseListener(
    val continuation: Continuation<Result<Unit>>,
    val device: Product,
    val fromPush: Boolean
): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            // TODO : voir l'erreur
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            val remoteDevice: Product = DataManager.getInstance().convertIJCModuleToProduct(response)
                ?: return continuation.resume(Result.failure(NetworkingException.ResponseException))
            // With no cached copy there is nothing to reconcile, so the reply counts as handled
            // and resumes with success.
            val deviceCache = DataManager.getInstance().getDeviceCache(device)
                ?: return continuation.resume(Result.success(Unit))
            NetworkingModule.handleDevicePlatformSynchronisation(device,deviceCache,remoteDevice,response,fromPush)
            continuation.resume(Result.success(Unit))
        }
    }
}
