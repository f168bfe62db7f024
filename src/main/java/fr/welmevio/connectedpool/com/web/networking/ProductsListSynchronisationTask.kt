/*
 * Reconciles each locally known product with the serial-number list held by HTTP_BaseLink, links
 * related products to each other, then resumes the waiting coroutine with success. The loops walk
 * a shallow copy of DataManager's devicesList, so the product objects themselves are changed in
 * place. The two passes must run in this order. The first pass marks which products the web server
 * reaches. The second lets radio products copy those marks from their parent, and it also
 * maintains the IPX module lists.
 */
package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.com.http.HTTP_BaseLink
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ProductsListSynchronisationTask(
    private val continuation: Continuation<Result<Unit>>,
) : Runnable {
    override fun run() {
        // The clone keeps the loops off the live list, and the cast assumes devicesList is an
        // ArrayList of Product.
        val productsList = DataManager.getInstance().devicesList.clone() as ArrayList<Product>

        for (product in productsList) {
            val serverIdsList = HTTP_BaseLink.getInstance().listeIDsServeur

            // A null server list marks every product as not reachable through the web server.
            if (serverIdsList != null && serverIdsList.contains(product.manufacturerData.sn)) {
                product.communicationData.isByWebSrv = true
                product.communicationData.setOnline()
            } else {
                product.communicationData.isByWebSrv = false
            }
        }

        for (product in productsList) {
            if (product.isRadioProduct) {
                val device = DataManager.getInstance().getDevice(product.generalData.parentSN)
                if (device != null) {
                    product.manufacturerData.idWeb = device.manufacturerData.idWeb
                    product.communicationData.isByNet = device.communicationData.isByNet
                    product.communicationData.isByWebSrv = device.communicationData.isByWebSrv
                    // Products are only ever forced online here, never set offline.
                    if (device.communicationData.isOnline) {
                        product.communicationData.setOnline()
                    }
                }
            } else if (product.isIpxProduct) {
                DataManager.getInstance()
                    .getDeviceWithPlatformId(product.ipxData.parentIpxIdentifier)
                    ?.let {
                        // The IPX product's serial number is added to its parent's module list,
                        // and the parent is saved at once.
                        it.ipxData.addIpxModule(product.manufacturerData.sn)
                        DataManager.getInstance().saveProduct(it)
                    }
            } else if (product.isPoolProgrammingProduct) {
                // The loop walks a copy because entries are removed from the original inside it.
                for (ipxModule in ArrayList(product.ipxData.ipxModules)) {
                    // The list holds the modules' serial numbers, as added above.
                    val device = DataManager.getInstance().getDevice(ipxModule)
                    // A module is dropped when no device has that serial number or when the device
                    // now names another parent idIJC.
                    if (device == null || device.ipxData.parentIpxIdentifier != product.manufacturerData.idIJC) {
                        product.ipxData.ipxModules.remove(ipxModule)
                    }
                }
                DataManager.getInstance().saveProduct(product)
            }
        }

        // The lists are cleared only after both passes, which need the server ID list.
        HTTP_BaseLink.getInstance().clearAllLists()

        continuation.resume(Result.success(Unit))
    }
}
