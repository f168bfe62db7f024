package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;

/**
 * Setup of a two-wire power monitoring controller added from its QR code. The app does not reach
 * it over Bluetooth (it is registered and configured through the platform): the user checks its
 * wiring, then it gets its default configuration (power export and import inputs) and the
 * installation goes on. It has no radio test.
 */
public class StepByStepTwoWirePowerMonitoringSetupActivity extends StepByStepGenericSetupActivity {

    @Override
    protected String getConnectStepTitle() {
        return getString(R.string.checkThatYouHaveCorrectlyConnectedYourSensor);
    }

    @Override
    protected boolean canConnect() {
        return true;
    }

    @Override
    protected void onClickConnect() {
        onDeviceRead();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (setupSteps != null)
            button.setText(R.string.next);
    }
}
