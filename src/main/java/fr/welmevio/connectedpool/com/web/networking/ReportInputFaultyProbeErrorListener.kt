/*
 * Error callback for the faulty-probe report; every Volley failure resumes the waiting coroutine
 * with RequestException, whatever the error says.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ReportInputFaultyProbeErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
