/*
 * Completes the sensor-data reset request. The coroutine fails with ResponseException when the
 * reply holds an "err" key and otherwise resumes with success. Nothing else in the body is used.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class ResetSensorDataResponseListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            continuation.resume(Result.success(Unit))
        }
    }
}
