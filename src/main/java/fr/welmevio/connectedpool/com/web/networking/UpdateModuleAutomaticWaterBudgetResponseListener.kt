/*
 * Completes a suspended automatic water budget change by checking the reply for "err", copying the
 * server's "automaticWaterBudget" flag into the product and saving it before resuming the caller.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import org.json.JSONObject

internal class UpdateModuleAutomaticWaterBudgetResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            val result = Result.failure<Unit>(NetworkingException.ResponseException)
            continuation.resumeWith(Result.success(result))
            return
        }
        // A reply lacking a boolean "automaticWaterBudget" yields false, which is then stored as
        // the product's setting.
        device.generalData.setAutomaticWaterBudget(
            response.optBoolean("automaticWaterBudget", false))
        // Saving before resuming means the stored product already holds the new flag when the
        // caller continues.
        DataManager.getInstance().saveProduct(device)
        val result = Result.success<Unit>(Unit)
        continuation.resumeWith(Result.success(result))
    }
}
