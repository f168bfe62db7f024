/*
 * Volley success callback for fetching a module's backups. An err-free reply is handed whole to
 * DataManager as the device's backups before the caller resumes with success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class GetModuleBackupsResponseListener(
    val continuation: Continuation<Result<Unit>>,
    val device: Product
): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") == null) {
            // Saving happens before resume, so the caller sees the stored backups once it
            // continues.
            DataManager.getInstance().saveProductBackups(device,response)
            continuation.resume(Result.success(Unit))
        } else {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
    }
}
