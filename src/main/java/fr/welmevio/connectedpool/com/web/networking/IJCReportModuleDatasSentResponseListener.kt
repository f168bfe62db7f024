/*
 * Volley success callback for reporting that module data was sent. On an err-free reply it copies
 * the server's sentAt into the product, clears isJustCreated and saves the product. It then
 * mirrors sentAt into the device cache before resuming with success. Any err reply fails with
 * ResponseException and changes nothing.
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

internal class IJCReportModuleDatasSentResponseListener(
    val continuation: Continuation<Result<Unit>>,
    val product: Product
): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") == null) {
            product.generalData.sentAt = response.optString("sentAt")
            product.generalData.isJustCreated = false
            DataManager.getInstance().saveProduct(product)
            // The cache is updated only when it exists and has the same serial number, so a cache
            // for another device keeps its own sentAt. optString gives an empty string if sentAt
            // is absent.
            if (DataManager.getInstance().getDeviceCache(product) != null && DataManager.getInstance().getDeviceCache(product).manufacturerData.sn == product.manufacturerData.sn) {
                DataManager.getInstance().getDeviceCache(product).generalData.sentAt = response.optString("sentAt")
            }
            continuation.resume(Result.success(Unit))
        } else {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
    }
}
