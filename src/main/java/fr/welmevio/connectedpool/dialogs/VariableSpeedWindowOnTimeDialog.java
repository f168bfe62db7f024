package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.os.Handler;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Running time of a cycle in a variable speed filtering window, at least one minute and at most
 * the window's length. The result goes to the handler: what 5066571, seconds under
 * "variable_speed_window_on_time_result".
 */
public class VariableSpeedWindowOnTimeDialog extends VariableSpeedWindowDurationDialog {

    private static final int RESULT_WHAT = 5066571;
    private static final String RESULT_KEY = "variable_speed_window_on_time_result";

    public VariableSpeedWindowOnTimeDialog(Context context, Product device, Handler handler, int onSeconds, int windowDurationSeconds) {
        super(context, R.string.on, handler, RESULT_WHAT, RESULT_KEY, onSeconds, windowDurationSeconds, 60);
        if (device != null) {
            setMessage(device.generalData.getName());
        }
    }
}
