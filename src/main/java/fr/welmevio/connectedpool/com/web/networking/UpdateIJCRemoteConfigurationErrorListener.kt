/*
 * Resumes the coroutine waiting on a remote configuration update with a RequestException failure
 * whenever Volley reports an error.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation

internal class UpdateIJCRemoteConfigurationErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val result = Result.failure<Unit>(NetworkingException.RequestException)
        // The failure is delivered inside success so the coroutine resumes normally with a value
        // to inspect.
        continuation.resumeWith(Result.success(result))
    }
}
