/*
 * Wraps BarcodeCaptureActivity.startPairing in a Runnable, so running it starts pairing on that
 * activity.
 */
package fr.welmevio.connectedpool.activities;

class PairingStarter implements Runnable {
    final BarcodeCaptureActivity activity;

    PairingStarter(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startPairing();
    }
}
