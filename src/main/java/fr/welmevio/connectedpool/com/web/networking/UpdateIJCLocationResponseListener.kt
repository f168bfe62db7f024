/*
 * Completes a suspended location update from the server's JSON reply, reporting ResponseException
 * when the reply carries "err" and success otherwise, without changing local data.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import org.json.JSONObject

internal class UpdateIJCLocationResponseListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            val result = Result.failure<Unit>(NetworkingException.ResponseException)
            continuation.resumeWith(Result.success(result))
            // Early return ensures the continuation is resumed only once.
            return
        }
        val result = Result.success<Unit>(Unit)
        continuation.resumeWith(Result.success(result))
    }
}
