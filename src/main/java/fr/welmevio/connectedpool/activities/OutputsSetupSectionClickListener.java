/*
 * Click listener that passes every click to the section's activity as a click on output index 2,
 * through handleOutputsListClick.
 */
package fr.welmevio.connectedpool.activities;

import android.view.View;

class OutputsSetupSectionClickListener implements View.OnClickListener {
    final ControllerSetupActivity.OutputsSetupSection section;

    OutputsSetupSectionClickListener(ControllerSetupActivity.OutputsSetupSection section) {
        this.section = section;
    }

    public void onClick(View v) {
        this.section.activity.handleOutputsListClick(2);
    }
}
