package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Bluetooth event: scanner and BLE link notifications about a product (null for adapter state).
 * The body carries the parsed answer when there is one.
 */
public class BluetoothEvent {
    public final Product product;
    public final int type;
    public final Bundle body;

    public BluetoothEvent(Product product, int type, Bundle body) {
        this.product = product;
        this.type = type;
        this.body = body;
    }
}
