package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.os.Handler;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Pause time of a cycle in a variable speed filtering window, at most the window's length. The
 * result goes to the handler: what 4804427, seconds under "variable_speed_window_off_time_result".
 */
public class VariableSpeedWindowOffTimeDialog extends VariableSpeedWindowDurationDialog {

    private static final int RESULT_WHAT = 4804427;
    private static final String RESULT_KEY = "variable_speed_window_off_time_result";

    public VariableSpeedWindowOffTimeDialog(Context context, Product device, Handler handler, int offSeconds, int windowDurationSeconds) {
        super(context, R.string.off, handler, RESULT_WHAT, RESULT_KEY, offSeconds, windowDurationSeconds, 0);
        if (device != null) {
            setMessage(device.generalData.getName());
        }
    }
}
