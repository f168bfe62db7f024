package fr.welmevio.connectedpool.com.ble;

import android.app.Activity;

import fr.welmevio.connectedpool.activities.AvailableDeviceFirmwareUpdatesActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service started by BLDFU to flash a controller.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // the screen listing the firmware updates is opened from the service notification
        return AvailableDeviceFirmwareUpdatesActivity.class;
    }
}
