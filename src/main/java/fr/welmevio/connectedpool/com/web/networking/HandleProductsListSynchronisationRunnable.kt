/*
 * Handles one local product during a products-list sync. The caller waits for all such runnables
 * on a shared CountDownLatch.
 */
package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.data_model.products.Product
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

internal class HandleProductsListSynchronisationRunnable(
    val ijcProducts: ArrayList<Product>,
    val product: Product,
    val doneSignal: CountDownLatch
): Runnable {
    override fun run() {
        // A serial-number match in ijcProducts removes the product when it has a non-empty idIJC,
        // then counts the latch down here.
        if (ijcProducts.firstOrNull{ p -> p.manufacturerData.sn == product.manufacturerData.sn}!=null) {
            if (product.manufacturerData.idIJC.length > 0) {
                NetworkingModule.removeProduct(product,false,null);
            }
            doneSignal.countDown();
        } else {
            // With no match the latch goes to getModulePrograms instead of being counted down
            // here.
            NetworkingProgram.getModulePrograms(product,doneSignal);
        }
    }
}
