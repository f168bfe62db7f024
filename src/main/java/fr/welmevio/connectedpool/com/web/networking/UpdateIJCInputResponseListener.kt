/*
 * Completes a suspended input update by checking the server reply for "err" and, when an "input"
 * object is present, decoding it and writing it into the product's input list, the DataManager
 * cache copy of the device, and storage. The waiting coroutine is resumed once, with a failure or
 * success Result nested inside a success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import org.json.JSONObject

internal class UpdateIJCInputResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product,
    private val inputIndex: Int
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            val result = Result.failure<Unit>(NetworkingException.ResponseException)
            continuation.resumeWith(Result.success(result))
            return
        }


        // A reply without an "input" object still counts as success but leaves the local input
        // data unchanged.
        val responseInput = response.optJSONObject("input")
        if (responseInput != null) {
            val input = Input()
            input.jsonIJCDecode(responseInput)
            // The decoded input goes to the same inputIndex in both the passed product and the
            // cached device, so both must hold an input at that position.
            input.copyFieldsTo(device.inputsData.mInputs[inputIndex])
            input.copyFieldsTo(
                DataManager.getInstance()
                    .getDeviceCache(device).inputsData.mInputs[inputIndex]
            )
            // Saving happens only after both copies are updated, so the stored product carries the
            // server's input values.
            DataManager.getInstance().saveProduct(device)
        }


        val result = Result.success<Unit>(Unit)
        continuation.resumeWith(Result.success(result))
    }
}
