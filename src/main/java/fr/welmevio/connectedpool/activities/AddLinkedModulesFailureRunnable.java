/*
 * Failure callback for the addLinkedModules request started by an AddLinkedModulesRunnable; it
 * shows the no-internet error popup on that runnable's activity.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

class AddLinkedModulesFailureRunnable implements Runnable {
    final AddLinkedModulesRunnable parent;

    AddLinkedModulesFailureRunnable(AddLinkedModulesRunnable parent) {
        this.parent = parent;
    }

    public void run() {
        App.getInstance().getInfoManager().showPopupCross(this.parent.activity.mThisActivity, this.parent.activity.getString(R.string.errorInternetNotAvailable));
    }
}
