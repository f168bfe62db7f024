package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Result of a command sent to a product (type 1 is an error), or a change of the product list
 * when the product is null.
 */
public class ProductEvent {
    public final Product product;
    public final int type;
    public final Bundle body;

    /** An event without a result: its body is empty. */
    public ProductEvent(Product product, int type) {
        this(product, type, new Bundle());
    }

    public ProductEvent(Product product, int type, Bundle body) {
        this.product = product;
        this.type = type;
        this.body = body;
    }
}
