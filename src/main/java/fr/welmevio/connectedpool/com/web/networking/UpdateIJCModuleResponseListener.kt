package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import org.json.JSONException
import org.json.JSONObject

internal class UpdateIJCModuleResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val product: Product
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            val result = Result.failure<Unit>(NetworkingException.ResponseException)
            continuation.resumeWith(Result.success(result))
            return
        }

        //update JSON returned by server in product
        try {
            // A JSONException here is only logged, so the synchronisation below still runs.
            val updatedResponse = JSONObject(response.toString())
            val realyUpdatedAt = updatedResponse.optString("realyUpdatedAt", "")
            // A missing realyUpdatedAt still overwrites updatedAt, using the empty default.
            product.generalData.setUpdatedAt(realyUpdatedAt)
            DataManager.getInstance().saveCurrent(product)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        //if all went well, we also use JSON to update our data model
        //first, we get a Product which represent device jsonfied in response
        val onlineProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
        // localProduct comes from DataManager while product is the caller's instance; both go to
        // synchronisation with the server copy.
        val localProduct = DataManager.getInstance().getDevice(product)
        //then we synchronise the local device with the remote product
        NetworkingModule.handleDevicePlatformSynchronisation(
            localProduct,
            product,
            onlineProduct,
            response
        )

        val result = Result.success<Unit>(Unit)
        continuation.resumeWith(Result.success(result))
    }
}
