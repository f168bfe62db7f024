package fr.welmevio.connectedpool.data_model;

import android.content.Context;
import android.net.Uri;

import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Tells whether the firmware bundled with the app for a product type is newer than the version
 * the product reports.
 */
public final class VersionManager {

    private VersionManager() {
    }

    /**
     * True when the product can be flashed over Bluetooth with a bundled archive (BLDFU names a raw
     * resource for its type) and the bundled version is strictly newer than the product's. Demo
     * products and types without a bundled version never have an update.
     */
    public static boolean isBleUpdateAvailable(Context context, Product product, String packageName) {
        if (product == null || product.isDemo())
            return false;

        int type = product.manufacturerData.getType();

        Uri archive = BLDFU.donneInputUri(packageName, type);
        if (archive == null || archive.getPath() == null || !archive.getPath().startsWith("/raw/"))
            return false;

        String bundledVersion = BLDFU.donneVersions(context, type, packageName);
        if (bundledVersion == null || bundledVersion.contains("?"))
            return false;

        DeviceVersion productVersion = new DeviceVersion(product.manufacturerData.getVSoftString());
        return new DeviceVersion(bundledVersion).compareTo(productVersion) > 0;
    }
}
