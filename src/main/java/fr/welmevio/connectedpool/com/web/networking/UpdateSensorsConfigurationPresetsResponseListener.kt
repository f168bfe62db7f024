/*
 * Stores the server's sensors configuration presets reply through DataManager and resumes the
 * waiting coroutine, unless the reply carries an "err" key, which resolves to ResponseException
 * with nothing saved.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import org.json.JSONObject

internal class UpdateSensorsConfigurationPresetsResponseListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            val result = Result.failure<Unit>(NetworkingException.ResponseException)
            continuation.resumeWith(Result.success(result))
            return
        }

        // The whole reply object is handed over as is; this listener does no parsing of its own.
        DataManager.getInstance().saveSensorsConfigurationPresets(response)
        val result = Result.success<Unit>(Unit)
        continuation.resumeWith(Result.success(result))
    }
}
