package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;
import android.os.Parcelable;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class BluetoothRequester extends Requester {

    /**
     * Applies a status answer to the product. The alarm and input updates apply to every product,
     * then exactly one product-family branch runs: lighting, agricultural, watering, pool
     * programming, or the general battery/radio/cellular fallback.
     */
    private void manageStatusAnswer(Bundle bundle) {
        final Bundle informations = bundle.getBundle("informations");
        if (informations != null) {
            // The flag is cleared first so that an answer without "heure" in its alarm codes turns
            // a previous alarm off.
            product.generalData.setAlarmeHeure(false);
            String codes = informations.getString("alarme");
            if (codes != null && codes.contains("heure")) {
                product.generalData.setAlarmeHeure(true);
            }
        }
        // Pool programming, pool sensor and pressure analyzer products never take their inputs
        // from this array.
        if (product.inputsData != null && !product.isPoolProgrammingProduct() && !product.isPoolSensorProduct() && !product.isPressureAnalyzer()) {
            ArrayList<Parcelable> inputArray = bundle.getParcelableArrayList("inputs");
            if (inputArray != null) {
                // Entries are matched by position, so mInputs must hold at least as many inputs as
                // the broadcast array.
                for (int i=0; i<inputArray.size(); i++) { // Mise à jour des entrées avec les données diffusées (données brutes + statut)
                    Input entree = product.inputsData.mInputs[i];
                    Input entreeStatus = (Input)inputArray.get(i);
                    entreeStatus.copyStatusTo(entree);
                    entree.setCurrentRawValue(entreeStatus.getCurrentRawValue());
                }
            }
        }
        if (product.isLightingProduct()) {
            ArrayList<Bundle> arrayStatut = bundle.getParcelableArrayList("lightingStatus");
            Bundle statut = bundle.getBundle("statut");
            if (arrayStatut != null) {
                // Copier le statut dans l'instance du produit et dans l'instance en cache
                Utilitaires.setLightingStatus(product, arrayStatut);
                Utilitaires.setLightingStatus(product, statut);
                // The cached instance gets the same status so both copies stay in step; it is only
                // touched when the cache has an entry.
                if (DataManager.getInstance().getDeviceCache(product) != null) {
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(product), arrayStatut);
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(product), statut);
                }
            }
        } else if (product.isAgriculturalProduct()) {
            AgriculturalStatusData etatGenerique = bundle.getParcelable("agriculturalStatus");
            Bundle statut = bundle.getBundle("statut");
            if (etatGenerique != null) {
                etatGenerique.copyFieldsTo(product.agriculturalStatusData);
                if (DataManager.getInstance().getDeviceCache(product) != null) {
                    etatGenerique.copyFieldsTo(DataManager.getInstance().getDeviceCache(product).agriculturalStatusData);
                }
                // Transformer l'état générique en données particulières
                Utilitaires.setAgriculturalStatus(product, statut);
                if (DataManager.getInstance().getDeviceCache(product) != null) {
                    Utilitaires.setAgriculturalStatus(DataManager.getInstance().getDeviceCache(product), statut);
                }
            }
        } else if (product.isWateringProduct()) {
            Bundle statut = bundle.getBundle("statut");
            if (statut != null) {
                if (product.mistingData != null && product.mistingData.isMisting()) {
                    // Copier le statut dans l'instance du produit et dans l'instance en cache
                    Utilitaires.setMistingStatus(product, statut);
                    if (DataManager.getInstance().getDeviceCache(product) != null)
                        Utilitaires.setMistingStatus(DataManager.getInstance().getDeviceCache(product), statut);
                    // Read again after applying the status. Event 5 is posted only when this
                    // status ended the misting.
                    if (product.mistingData != null && !product.mistingData.isMisting()) {
                        // Le statut dit qu'il ne brumise plus
                        EventBus.getDefault().post(new ProductEvent(product, 5));
                    }
                } else {
                    // Copier le statut dans l'instance du produit et dans l'instance en cache
                    Utilitaires.setStatusIrrigation(product, statut);
                    if (DataManager.getInstance().getDeviceCache(product) != null)
                        Utilitaires.setStatusIrrigation(DataManager.getInstance().getDeviceCache(product), statut);
                    // This only ever switches misting on; turning it off is left to the misting
                    // branch.
                    if (product.mistingData != null && statut.getBoolean("modebrumisation", false)) {
                        product.mistingData.setMisting(true);
                    }
                    // Event 5 is posted whenever the product is misting after this status,
                    // including when it already was.
                    if (product.mistingData != null && product.mistingData.isMisting()) {
                        // Le statut dit qu'il est en train de brumiser
                        EventBus.getDefault().post(new ProductEvent(product, 5));
                    }
                }
            }
        } else if (product.isPoolProgrammingProduct()) {
            Bundle statut = bundle.getBundle("statut");
            ArrayList<Bundle> portsOut = statut.getParcelableArrayList("poolOutputsStatus");
            if (portsOut != null) {
                for (Bundle bundleOutput: portsOut) {
                    int index = bundleOutput.getInt("outputIndex", -1);
                    // A missing index (-1) skips the whole entry.
                    if (index != -1) {
                        PoolProgramming.PoolProgram program = product.poolProgramming.mPrograms[index];
                        int state = bundleOutput.getInt("outputState", -1);
                        int active = bundleOutput.getInt("outputActive", -1);
                        int pauseDays = bundleOutput.getInt("outputPause", -1);
                        int mode = bundleOutput.getInt("outputMode", -1);
                        // The state is taken only when the mode is also present. Later steps run
                        // in order and may overwrite it: "outputActive", then the remaining
                        // durations, then a pause, which always wins.
                        if (state != -1 && mode != -1) {
                            switch (state) {
                                case 0: program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive; break;
                                case 1: program.state = PoolProgramming.PoolProgram.PoolProgramState.active; break;
                            }
                        }
                        if (active != -1) {
                            switch (active) {
                                case 0: program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive; break;
                                default: program.state = PoolProgramming.PoolProgram.PoolProgramState.active; break;
                            }
                        }
                        int durationTimeRemaining = bundleOutput.getInt("programDuration", -1);
                        int durationManualRemaining = bundleOutput.getInt("manualDuration", -1);
                        int manualType = bundleOutput.getInt("manualType", -1);
                        if (durationTimeRemaining != -1 && durationManualRemaining != -1 && manualType != -1) {
                            // A manual run counts only if time is left on it and its type is not
                            // 0. Otherwise the programmed duration decides, and a positive one
                            // marks the program active.
                            if (durationManualRemaining <= 0 || manualType == 0) {
                                if (durationTimeRemaining > 0) {
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                    // Seconds are rounded up to whole minutes. For example, 61 s
                                    // gives 1 + 1 = 2, 120 s gives 2, and 59 s gives 0 + 1 = 1.
                                    program.remainingDuration = (durationTimeRemaining / 60) + (((durationTimeRemaining % 60) > 0) ? 1 : 0);
                                } else {
                                    program.remainingDuration = 0;
                                }
                            } else {
                                switch (manualType) {
                                    case 3: program.state = PoolProgramming.PoolProgram.PoolProgramState.boost; break;
                                    default: program.state = PoolProgramming.PoolProgram.PoolProgramState.manual; break;
                                }
                                // Same round-up as the programmed duration: 90 s of manual run
                                // shows as 2 minutes.
                                program.remainingDuration = (durationManualRemaining / 60) + (((durationManualRemaining % 60) > 0) ? 1 : 0);
                            }
                        }
                        if (pauseDays != -1) {
                            program.pauseDays = pauseDays;
                            // Coming last, a positive pause forces inactive whatever the earlier
                            // steps decided.
                            if (pauseDays > 0) {
                                program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                            }
                        }
                    }
                }
            }
            Bundle poolStatus = statut.getBundle("poolStatus");
            if (poolStatus != null) {
                int maxDailyTemperature = poolStatus.getInt("maxDailyTemperature", Integer.MAX_VALUE);
                // MAX_VALUE means the key was absent. Both it and 127 leave the previous
                // temperature untouched.
                if (maxDailyTemperature != Integer.MAX_VALUE && maxDailyTemperature != 127) {
                    product.poolProgramming.maxDailyTemperature = maxDailyTemperature;
                }
                // The length check guards against an empty program list. Frost protection is read
                // only when the first program is the pool pump.
                if (product.poolProgramming.mPrograms.length > 0) {
                    if (product.poolProgramming.mPrograms[0].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                        product.poolProgramming.mPrograms[0].frostFree = poolStatus.getBoolean("frostFree", false);
                    }
                }
            }
        } else{
            Bundle statut = bundle.getBundle("statut");
            int voltageBatteryRead = statut.getInt("batteryVoltage", -1);
            String rssi = statut.getString("rssi");
            if (voltageBatteryRead != -1) {
                product.generalData.setBatteryVoltage(voltageBatteryRead);
            }
            if (rssi != null) {
                // The RSSI arrives as text and is parsed to an int here.
                product.generalData.setRssi(Integer.parseInt(rssi));
            }
            // For each cellular field, -1 means absent and keeps the stored value.
            if (product.isCellular()) {
                int powerState = statut.getInt("powerState", -1);
                int mccmnc = statut.getInt("MCCMNC", -1);
                int cellularSignalQuality = statut.getInt("CSQ", -1);
                int networkType = statut.getInt("networkType", -1);
                if (powerState != -1) {
                    product.generalData.setPowerState(powerState);
                }
                if (mccmnc != -1) {
                    product.communicationData.setMCCMNC(mccmnc);
                }
                if (cellularSignalQuality != -1) {
                    product.communicationData.setCellularSignalQuality(cellularSignalQuality);
                }
                if (networkType != -1) {
                    product.communicationData.setNetworkType(CommunicationData.NetworkType.fromIntValue(networkType));
                }
            }
        }
    }

    private void handleProtocolChange(Bundle bundle) {
        Bundle bundleInfos = bundle.getBundle("informations");
        if (bundleInfos != null) {
            String version = bundleInfos.getString("software");
            if (version != null) {
                product.manufacturerData.setVSoft(version);
            }
        }
        // Interroger le produit sur son état après avoir mis à jour le produit avec sa version logicielle
        sendCommand();
    }

    /**
     * When the answer carries a key, event 15 hands it on and the status query waits until
     * bluetoothKeyHasBeenHandled. Without a key the product is queried at once.
     */
    private void handleBluetoothKeyChange(Bundle bundle) {
        Bundle bundleInfos = bundle.getBundle("informations");
        if (bundleInfos != null) {
            int bluetoothKey = bundleInfos.getInt("bluetoothkey", -1);
            if (bluetoothKey != -1) {
                Bundle bundleKey = new Bundle();
                bundleKey.putInt("key", bundleInfos.getInt("bluetoothkey", -1));
                EventBus.getDefault().post(new ProductEvent(product, 15, bundleKey));
            } else {
                sendCommand();
            }
        } else {
            sendCommand();
        }
    }

    /**
     * Busy answers are answered by querying the product again.
     */
    private void handleLoraBusy(Bundle bundle) {
        // Interroger le produit sur son état
        sendCommand();
    }

    /**
     * Resumes the status query that was deferred while the Bluetooth key was being handled.
     */
    @Override
    public void bluetoothKeyHasBeenHandled() {
        sendCommand();
    }

    @Override
    public void cellularMaintenance(int action) {
        // Non géré ici
    }

    /* Pas utile dans le bluetooth */
    @Override
    public void changeMode(Boolean mode) {
        // Non géré ici
    }

    /* Pas utile dans le bluetooth */
    @Override
    public void writeLoRaWANConfiguration(Product product) {
        // Non géré ici
    }

    /* Pas utile dans le bluetooth */
    @Override
    public void writePowerSourceType(Product product) {
        // Non géré ici
    }

}
