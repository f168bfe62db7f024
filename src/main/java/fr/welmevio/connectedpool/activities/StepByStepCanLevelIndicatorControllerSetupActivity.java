package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData.EquipmentType;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Setup of a can level indicator: Bluetooth connection and reading, then for each of its
 * connectors the can it watches (pH, chlorine or none), then the radio test with the pool's
 * gateway before the installation goes on.
 */
public class StepByStepCanLevelIndicatorControllerSetupActivity extends StepByStepGenericSetupActivity {

    private static final EquipmentType[] CAN_TYPES = {EquipmentType.pHCan, EquipmentType.chlorineCan, EquipmentType.undefined};

    @Override
    protected void onDeviceRead() {
        DataManager.getInstance().getDeviceCache(device).setDefaultConfiguration();
        askCanType(0);
    }

    /**
     * Asks the can of each connector in turn, then goes on with the setup.
     */
    private void askCanType(final int inputIndex) {
        final Product deviceCache = DataManager.getInstance().getDeviceCache(device);
        if (inputIndex >= device.manufacturerData.getNbIn() || deviceCache.inputsData == null || inputIndex >= deviceCache.inputsData.mInputs.length) {
            goOnAfterConnection();
            return;
        }

        String[] names = new String[CAN_TYPES.length];
        for (int i = 0; i < CAN_TYPES.length; i++)
            names[i] = CAN_TYPES[i] == EquipmentType.undefined ? getString(R.string.none) : getString(CAN_TYPES[i].getLabel());

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, inputIndex + 1));
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setCanType(deviceCache.inputsData.mInputs[inputIndex], CAN_TYPES[which]);
                askCanType(inputIndex + 1);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * A can sensor is a normally-open contact read every 60 s, alerting at 1; no can leaves the
     * input unused.
     */
    private void setCanType(Input input, EquipmentType type) {
        if (type == EquipmentType.undefined) {
            input.resetAll();
            return;
        }
        input.setType(Input.SensorType.genericTor_NO);
        input.setUnitType(Input.SensorUnit.undefined);
        input.setInterval(60);
        input.setHighThreshold(1.0);
        input.setFunction("x");
        input.setReverseFunction("x");
        input.metadata.equipmentType = type;
    }
}
