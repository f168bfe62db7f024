/*
 * Resumes the coroutine waiting on a location update with a RequestException failure when Volley
 * reports any request error.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation

internal class UpdateIJCLocationErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val result = Result.failure<Unit>(NetworkingException.RequestException)
        // Nested in success so the coroutine resumes without throwing and the caller reads the
        // failure value.
        continuation.resumeWith(Result.success(result))
    }
}
