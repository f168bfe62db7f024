/*
 * Resumes the coroutine waiting on a module update with a RequestException failure whenever Volley
 * reports an error.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation

internal class UpdateIJCModuleErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val result = Result.failure<Unit>(NetworkingException.RequestException)
        // The failure is passed as a value inside success, so the suspended call returns instead
        // of throwing.
        continuation.resumeWith(Result.success(result))
    }
}
