/*
 * Volley error callback for fetching a module's backups: any request error resumes the suspended
 * caller with a RequestException failure instead of success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetModuleBackupsErrorListener(
    val continuation: Continuation<Result<Unit>>
): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
