/*
 * Resumes a suspended coroutine with Result.failure(NetworkingException.RequestException) when the
 * Volley request fails, discarding the VolleyError details.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateSensorsPresetsErrorListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
