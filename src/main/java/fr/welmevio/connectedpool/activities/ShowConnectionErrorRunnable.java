/*
 * Failure callback that shows the no-internet error popup on the given activity, as passed to
 * Networking requests.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

class ShowConnectionErrorRunnable implements Runnable {
    final ControllerSetupActivity activity;

    ShowConnectionErrorRunnable(ControllerSetupActivity activity) {
        this.activity = activity;
    }

    public void run() {
        App.getInstance().getInfoManager().showPopupCross(this.activity.mThisActivity, this.activity.getString(R.string.errorInternetNotAvailable));
    }
}
