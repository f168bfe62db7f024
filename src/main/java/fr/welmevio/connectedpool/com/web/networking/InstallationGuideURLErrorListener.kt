/*
 * Volley error callback for the installation-guide URL request: any request error resumes the
 * caller with a RequestException failure.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class InstallationGuideURLErrorListener(
    val continuation: Continuation<Result<Unit>>
): Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
