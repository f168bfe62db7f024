/*
 * Volley success callback for the add-backup request: the JSON reply counts as success only when
 * it has no err key.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class AddBackupResponseListener(
    val continuation: Continuation<Result<Unit>>
): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // opt returns null only for an absent key, so any err value, even an empty object or JSON
        // null, gives ResponseException.
        val err = response.opt("err")
        if (err == null) {
            continuation.resume(Result.success(Unit))
        } else {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
    }
}
