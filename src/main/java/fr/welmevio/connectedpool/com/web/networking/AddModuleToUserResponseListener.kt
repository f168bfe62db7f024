/*
 * Handles the server reply to linking a module to the user account and resumes the suspended
 * caller once with a Result<Unit>. An err reply fails, unless its code says the module is already
 * linked. A good reply becomes a Product, is synchronised with the cached device when one exists,
 * and records online modules. Modules with outputs then fetch their programs, and the program
 * runnables resume the continuation.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class AddModuleToUserResponseListener(
    val continuation: Continuation<Result<Unit>>,
    val product: Product
): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            val err: JSONObject? = response.optJSONObject("err")
            // Module déjà sur le compte utilisateur
            if (err?.optString("code", "") == "module_already_in_user_modules") {
                continuation.resume(Result.success(Unit))
                return
            }
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            val remoteProduct: Product = DataManager.getInstance().convertIJCModuleToProduct(response)
                ?: return continuation.resume(Result.failure(NetworkingException.ResponseException))
            val device: Product = DataManager.getInstance().getDevice(product)
            val deviceCache: Product? = DataManager.getInstance().getDeviceCache(product)
            if (deviceCache != null) {
                NetworkingModule.handleDevicePlatformSynchronisation(device, deviceCache, remoteProduct, response)
            }
            // optBoolean is false when isOnline is missing, so only modules marked online have
            // their serial number added.
            if (response.optBoolean("isOnline")) {
                HTTP_BaseLink.getInstance().listeIDsServeur.add(product.manufacturerData.sn)
            }

            // With nbOut of 0 there are no programs to load. Otherwise both ProgramsLoadedRunnable
            // and ProgramsFailedRunnable resume with success.
            if (product.manufacturerData.nbOut > 0) {
                NetworkingProgram.getModulePrograms(
                    product,
                    ProgramsLoadedRunnable(continuation),
                    ProgramsFailedRunnable(continuation)
                )
            } else {
                continuation.resume(Result.success(Unit))
            }
        }
    }
}
