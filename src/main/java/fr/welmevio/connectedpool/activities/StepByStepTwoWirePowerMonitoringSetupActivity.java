package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Setup of a two-wire power monitoring controller added from its QR code: Bluetooth connection
 * and reading, then its default configuration (power export and import inputs) before the
 * installation goes on. It has no radio test.
 */
public class StepByStepTwoWirePowerMonitoringSetupActivity extends StepByStepGenericSetupActivity {

    @Override
    protected String getConnectStepTitle() {
        return getString(R.string.keepYourDeviceCloseToTheX, Product.ProductCategory.twoWirePowerMonitoringController.getDisplayName());
    }
}
