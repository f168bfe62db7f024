/*
 * Completes a manual command request. An "err" key in the reply fails the coroutine with
 * ResponseException.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class SetManualCommandResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product,
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            // On success the device is flagged as waiting for synchronisation, and this happens
            // before the coroutine resumes, so the caller sees the flag already set.
            device.communicationData.setIsWaitingForSynchronisation(true)

            continuation.resume(Result.success(Unit))
        }
    }
}
