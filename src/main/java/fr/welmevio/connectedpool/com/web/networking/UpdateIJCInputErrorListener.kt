/*
 * Resumes the coroutine waiting on an input update with a RequestException failure whenever Volley
 * reports an error, whatever its cause.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation

internal class UpdateIJCInputErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val result = Result.failure<Unit>(NetworkingException.RequestException)
        // The outer success keeps the coroutine from throwing; the failure travels as a value for
        // the caller to inspect.
        continuation.resumeWith(Result.success(result))
    }
}
