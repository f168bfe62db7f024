/*
 * Volley error callback for linking a module to the user account: any request error resumes the
 * waiting caller with a RequestException failure.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AddModuleToUserErrorListener(
    val continuation: Continuation<Result<Unit>>
): Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
