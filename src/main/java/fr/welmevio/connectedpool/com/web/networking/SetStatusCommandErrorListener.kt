/*
 * Reports any failed status-command request to the suspended caller as a failed Result holding
 * RequestException; the VolleyError's details are dropped.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation

internal class SetStatusCommandErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val result = Result.failure<Unit>(NetworkingException.RequestException)
        // Wrapping the failure in success resumes the coroutine normally, so the caller checks the
        // inner Result instead of catching an exception.
        continuation.resumeWith(Result.success(result))
    }
}
