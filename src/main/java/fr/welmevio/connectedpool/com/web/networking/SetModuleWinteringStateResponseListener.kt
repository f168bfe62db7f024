/*
 * Applies a wintering change after the server accepts it. An "err" key fails the coroutine with
 * ResponseException.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.GeneralData
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class SetModuleWinteringStateResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product,
    private val isWintered: Boolean,
    private val winteringType: GeneralData.WinteringType,
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            // The requested state and type are written to the device only after an error-free
            // reply, so a rejected request leaves the local product untouched.
            device.generalData.isWintered = isWintered
            device.generalData.winteringType = winteringType

            // The product is saved before resuming, so the caller sees the persisted state.
            DataManager.getInstance().saveProduct(device)

            continuation.resume(Result.success(Unit))
        }
    }
}
