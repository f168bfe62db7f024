package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * End of an HTTP exchange with a product. The body is the notification bundle built by
 * WFBLUtils.BundleNotification.
 */
public class HTTPEvent {
    public final Product product;
    public final int type;
    public final Bundle body;

    public HTTPEvent(Product product, int type, Bundle body) {
        this.product = product;
        this.type = type;
        this.body = body;
    }
}
