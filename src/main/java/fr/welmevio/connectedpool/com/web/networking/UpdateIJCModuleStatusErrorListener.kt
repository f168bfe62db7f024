/*
 * Resumes the coroutine waiting on a module status update with a RequestException failure on any
 * Volley error.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation

internal class UpdateIJCModuleStatusErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val result = Result.failure<Unit>(NetworkingException.RequestException)
        // Wrapping in success lets the caller handle the failure as a returned Result.
        continuation.resumeWith(Result.success(result))
    }
}
