/*
 * Volley error callback for the add-backup request: any transport error resumes the suspended
 * caller with a RequestException failure, never with success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AddBackupErrorListener(
    val continuation: Continuation<Result<Unit>>
): Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
