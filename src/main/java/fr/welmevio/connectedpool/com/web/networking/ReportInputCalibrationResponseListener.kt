/*
 * Handles the reply to an input calibration report. An "err" key fails the coroutine with
 * ResponseException. Otherwise the caller's input takes the server's calibration time.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.models.Input
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class ReportInputCalibrationResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val input: Input,
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            // The fresh Input serves only as a decoder: only lastCalibratedAt is copied, and its
            // other decoded fields are discarded.
            val calibratedInput = Input().apply { jsonIJCDecode(response) }

            input.lastCalibratedAt = calibratedInput.lastCalibratedAt

            continuation.resume(Result.success(Unit))
        }
    }
}
