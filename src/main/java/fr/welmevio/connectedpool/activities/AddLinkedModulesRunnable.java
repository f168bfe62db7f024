/*
 * Asks the platform to link the device's module to an input. run() builds a body of the form
 * {"modules": [idIJC]} from the activity's device and passes it, with the input, to
 * Networking.addLinkedModules. On success the caller's updateProgramsRunnable runs; on failure the
 * no-internet popup is shown. Both callbacks reach back through this object's fields.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.models.Input;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddLinkedModulesRunnable implements Runnable {
    final ControllerSetupActivity activity;
    final Runnable updateProgramsRunnable;
    final Input input;

    AddLinkedModulesRunnable(ControllerSetupActivity activity, Input input,
            Runnable updateProgramsRunnable) {
        this.activity = activity;
        this.input = input;
        this.updateProgramsRunnable = updateProgramsRunnable;
    }

    public void run() {
        JSONObject jModulesWrapper = new JSONObject();
        JSONArray jModules = new JSONArray();

        try {
            jModules.put(this.activity.device.manufacturerData.getIdIJC());
            jModulesWrapper.put("modules", jModules);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Networking.addLinkedModules(this.input, jModulesWrapper,
                new AddLinkedModulesSuccessRunnable(this), new AddLinkedModulesFailureRunnable(this));
    }
}
