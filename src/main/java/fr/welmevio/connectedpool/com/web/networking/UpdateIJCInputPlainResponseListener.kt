/*
 * Resolves the suspended plain input update from the server's JSON reply: an "err" key means
 * failure, anything else means success, and no local data is touched.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import org.json.JSONObject

internal class UpdateIJCInputPlainResponseListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // opt returns null only when the key is absent, so even an "err" holding JSON null counts
        // as an error.
        if (response.opt("err") != null) {
            val result = Result.failure<Unit>(NetworkingException.ResponseException)
            continuation.resumeWith(Result.success(result))
            // Returning here keeps the continuation from being resumed a second time, which a
            // coroutine continuation rejects.
            return
        }

        val result = Result.success<Unit>(Unit)
        continuation.resumeWith(Result.success(result))
    }
}
