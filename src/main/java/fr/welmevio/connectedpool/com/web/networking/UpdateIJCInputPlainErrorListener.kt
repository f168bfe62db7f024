/*
 * Turns any Volley error for the plain input update into a failed Result and resumes the waiting
 * coroutine with it.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation

internal class UpdateIJCInputPlainErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // This uses ResponseException, not RequestException, so the caller sees the same failure
        // type as when the server replies with "err".
        val result = Result.failure<Unit>(NetworkingException.ResponseException)
        continuation.resumeWith(Result.success(result))
    }
}
