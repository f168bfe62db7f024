/*
 * Resumes the coroutine waiting on an automatic water budget change with a RequestException
 * failure when Volley reports any error.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation

internal class UpdateModuleAutomaticWaterBudgetErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val result = Result.failure<Unit>(NetworkingException.RequestException)
        // Nested in success so the suspended call returns the failure as a value rather than
        // throwing.
        continuation.resumeWith(Result.success(result))
    }
}
