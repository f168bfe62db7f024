package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;
import java.util.ArrayList;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Requester that turns parsed Bluetooth answers into data model updates and ProductEvent posts.
 * The handling depends on mPhase, the request in progress.
 */
public class BluetoothRequester extends Requester {

	/**
	 * This is the command sent in a manual request. It is kept until the phase 8 answer reports
	 * it, then set to null.
	 */
	JSONObject manualCommand = null;

    /**
     * Manage the answer received from bluetooth message <br/><br/>
     * <b>Action :</b> If the answer holds errors, the connection is ended (bluetooth products) and the error is notified.
     * Otherwise, parse the answer, identify the phase, depending on <i>mPhase</i> and copy the relevant information to the data model,
     * depending on the type, the properties and the commands done.
     * @param bundle the bundle generated from parsing of answer from bluetooth message
     */
    private void manageBleAnswer(Bundle bundle) {
        // Any "erreurs" list sends the answer to the error path, even an empty one. Only a missing
        // list counts as success.
        if (bundle.getStringArrayList("erreurs")==null) { //Pas d'erreur fournie dans la réponse
            Bundle informations = bundle.getBundle("informations");
            if (informations!=null) {
                String time = informations.getString("dialogTime", "");
                // An empty or missing dialogTime leaves the last radio communication time
                // unchanged.
                if (!time.isEmpty())
                    product.communicationData.setLastRadioCommunication(time);

                ArrayList<String> actions = informations.getStringArrayList("radioActions");
                if (actions!=null)
                    product.communicationData.setRadioActions(actions);
            }

            // Each phase below is the request that produced this answer. Most branches set mPhase
            // back to 0, and phase 0 has no case, so a repeated answer falls through to default
            // and changes nothing.
            switch (mPhase)
            {
                case 1:
                    mPhase = 0;
                    // Identity fields from the answer are copied only for non-Bluetooth products.
                    // Bluetooth products keep what they already hold.
                    if (informations!=null && !product.isBluetooth()) {
                        if (informations.getString("nom") != null)
                            product.generalData.setName(informations.getString("nom"));
                        if (informations.getString("adressemac")!=null) {
                            if (product.isBluetooth())
                                product.manufacturerData.setBleAddress(informations.getString("adressemac"));
                            else {
                                product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
                            }
                        }
                        if (informations.getString("software")!=null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware")!=null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("ssid")!=null)
                            product.generalData.setSsidInstall(informations.getString("ssid"));
                        if (informations.getString("uuid")!=null)
                            product.manufacturerData.setIDWeb(informations.getString("uuid"));
                    }

                    // For type 82, the answer carries either misting data or outputs and programs,
                    // depending on the product's current misting flag. Only index 0 of the program
                    // table is copied into mPrograms[0].
                    if (product.manufacturerData.getType()==82) {
                        if (product.mistingData.isMisting()) {
                            MistingData mistingData = bundle.getParcelable("brumisation");
                            if (mistingData != null)
                                mistingData.copyFieldsToMisting(product.mistingData);
                        } else {
                            ArrayList<Output> outputList = bundle.getParcelableArrayList("outputs");
                            IrrigationProgram[] programTable = ((ArrayList<IrrigationProgram>) bundle.getParcelableArrayList("programmes")).toArray(new IrrigationProgram[0]);
                            outputList.get(0).copyFieldsTo(outputList.get(0));
                            programTable[0].copyFieldsToProgram(product.irrigationData.mPrograms[0]);
                        }
                    } else if (product.isLightingProduct()) {
                        // Lines are copied pairwise up to the shorter of the answer and the local
                        // table. Extra entries on either side are left untouched.
                        ArrayList<RelayLine> newRelays = bundle.getParcelableArrayList("lignes");
                        if (newRelays!=null)
                            for (int i=0; i<newRelays.size() && i<product.lightingData.mLines.length; i++) {
                                RelayLine line = product.lightingData.mLines[i];
                                newRelays.get(i).copyProgramingFieldsTo(line);
                            }
                    } else if (product.isAgriculturalProduct()){
                        // This reads as "not a LoRa child, or just created". An established LoRa
                        // child keeps its local programs and ignores the ones in the answer.
                        if (!product.isLoRaChild() || (product.isLoRaChild() && product.agriculturalData.isJustCreated())) {
                            ArrayList<BLAGMistingProgram> programs = bundle.getParcelableArrayList("agriculturalPrograms");
                            if (programs != null)
                                for (int i = 0; i < product.agriculturalData.mPrograms.length && i < programs.size(); i++)
                                    programs.get(i).copyProgrammingFieldsToProgram(product.agriculturalData.mPrograms[i]);
                        }
                    }
                    else if (product.isWateringProduct()) {
                        ArrayList<Output> outputList = bundle.getParcelableArrayList("outputs");
                        if (outputList != null)
                            Utilitaires.setStatusIrrigationStation(product, outputList);
                        ArrayList<IrrigationProgram> programList = bundle.getParcelableArrayList("programmes");
                        if (programList != null)
                            Utilitaires.setStatusIrrigationPrograms(product, programList);

                        // Bundle.getInt returns 0 for a missing key, so only values above 1
                        // replace the master valve delay. A value of 0 or 1 keeps the current one.
                        int tmv = bundle.getInt("TMV");
                        if (tmv>1)
                            product.irrigationData.mTempoMasterValve = tmv;
                        int monthWB[] = bundle.getIntArray("monthWB");
                        if (monthWB != null)
                            product.irrigationData.mMonthWB = monthWB;
                        // These three keys are read without a test, so a missing key is stored as
                        // 0.
                        product.irrigationData.mProgrammationType = bundle.getInt("programmationType");
                        product.irrigationData.mCalendarDayOffDay = bundle.getInt("calendarDayOffDay");
                        product.irrigationData.mCalendarDayOffMonth = bundle.getInt("calendarDayOffMonth");
                    }
                    // Inputs are merged only for watering, agricultural and lighting products that
                    // have input data.
                    if (product.inputsData!=null && (product.isWateringProduct() || product.isAgriculturalProduct() || product.isLightingProduct())) {

                        ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                        if (inputList != null)
                            for (int i = 0; i < inputList.size() && i < product.inputsData.mInputs.length; i++) {
                                Input mInput = product.inputsData.mInputs[i];
                                Input newInput = inputList.get(i);

                                // Types 116 and 124 keep their local name, type and interval. Only
                                // the output settings below come from the answer.
                                if ((product.manufacturerData.getType() != 116) && (product.manufacturerData.getType() != 124)) {
                                    mInput.setName(newInput.getName());
                                    mInput.setType(newInput.getType());
                                    mInput.setInterval(newInput.getInterval());
                                }

                                // An input's output settings and actions are copied only when the
                                // product has outputs, pairwise up to the shorter array.
                                if (product.manufacturerData.getNbOut() > 0) {
                                    for (int j = 0; j < newInput.getInputsOutputsSettings().length && j < mInput.getInputsOutputsSettings().length; j++) {
                                        newInput.getInputsOutputsSettings()[j].copyFieldsTo(mInput.getInputsOutputsSettings()[j]);
                                    }
                                    for (int j = 0; j < newInput.inputOutputsActions.length && j < mInput.inputOutputsActions.length; j++) {
                                        newInput.inputOutputsActions[j].copyFieldsTo(mInput.inputOutputsActions[j]);
                                    }
                                }

                                // For lighting products, the live raw value goes to both the
                                // product and the device cache so the two agree.
                                if(product.isLightingProduct()){
                                    int currentRawValue = newInput.getCurrentRawValue();
                                    product.inputsData.mInputs[i].setCurrentRawValue(currentRawValue);
                                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setCurrentRawValue(currentRawValue);
                                }
                            }
                    }

                    // Pool sensors and pressure analyzers take only the configuration fields of
                    // each input, pairwise up to the shorter list.
                    if(product.isPoolSensorProduct() || product.isPressureAnalyzer()){
                        ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                        if (inputList != null)
                            for (int i = 0; i < inputList.size() && i < product.inputsData.mInputs.length; i++) {
                                Input mInput = product.inputsData.mInputs[i];
                                Input newInput = inputList.get(i);

                                    newInput.copyConfigurationFieldsTo(mInput);
                            }
                    }

                    // The parent serial is taken only for hybrid radio products reached over
                    // Bluetooth.
                    if (informations!=null && informations.getString("parentSN") != null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth()) {
                        product.generalData.setParentSN(informations.getString("parentSN"));
                    }

                    if (product.isPowerSourceTypeConfigurable()){
                        // -1 is the default for a missing key, so an absent powerSourceType leaves
                        // the current setting.
                        if (informations != null && informations.getInt("powerSourceType", -1) != -1)
                            product.generalData.setPowerSourceType(GeneralData.PowerSourceType.fromIntValue(informations.getInt("powerSourceType")));
                    }

                    // The product is saved before the next request is started or the connection is
                    // closed.
                    DataManager.getInstance().saveProduct(product);

                    // A non-Bluetooth product goes on to read its state. A Bluetooth product
                    // handles the status in this same answer (V1 excepted), and the connection is
                    // closed here.
                    if (!product.isBluetooth()) {
                        readState(null);
                    } else {
                        if (!product.isBluetoothAndV1()) {
                            manageStatusAnswer(bundle);
                        }
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(product, 4));
                    }
                    break;

                case 2:
                    mPhase = 0;
                    if (informations != null) {
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        // Here the serial only goes to checkClientIdInSN. Unlike phases 21, 31 and
                        // 45, it is not stored with setSN.
                        if (informations.getString("numeroserie") != null) {
                            DataManager.getInstance().checkClientIdInSN(product, informations.getString("numeroserie"));
                        }
                        if (informations.getString("nom") != null)
                            product.generalData.setName(informations.getString("nom"));
                        // A single "adressemac" key is filed as BLE or WiFi depending on the
                        // product kind. The separate BLE and WiFi keys are read only when it is
                        // absent.
                        if (informations.getString("adressemac") != null) {
                            if (product.isBluetooth())
                                product.manufacturerData.setBleAddress(informations.getString("adressemac"));
                            else {
                                product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
                            }
                        }
                        else {
                            if (informations.getString("adressemacBle") != null)
                                product.manufacturerData.setBleAddress(informations.getString("adressemacBle"));
                            if (informations.getString("adressemacWifi") != null)
                                product.manufacturerData.setWifiAddress(informations.getString("adressemacWifi"));
                        }
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("ssid") != null)
                            product.generalData.setSsidInstall(informations.getString("ssid"));
                        if (informations.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(informations.getString("uuid"));
                        // This is read after "ssid", so "wifiSSID" wins when both are present.
                        if (informations.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(informations.getString("wifiSSID"));

                        if (informations.getString("webSrv") != null) {
                            // webSrv arrives as text, and a non-numeric value makes parseInt throw
                            // NumberFormatException out of this method. A value of 1 sets a fixed
                            // site and GID. Any other value sets an empty site and the other GID.
                            product.generalData.setWebSrv(Integer.parseInt(informations.getString("webSrv")));
                            if (Integer.parseInt(informations.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }

                        if (informations.getString("webURL") != null)
                            product.generalData.setWebURL(informations.getString("webURL"));
                        // Missing boolean and int keys read as false and 0 (the Bundle defaults),
                        // so every cellular setting is overwritten on each answer. Strings default
                        // to empty.
                        if (product.isCellular()) {
                            product.generalData.setPowerMode(informations.getInt("powerMode"));
                            product.communicationData.setLoraPairingMode(informations.getBoolean("loraPairingMode"));
                            product.communicationData.setActiveModem(informations.getBoolean("activeModem"));
                            product.communicationData.setAutomaticAPN(informations.getBoolean("automaticApn"));
                            product.communicationData.setLoraWakeUpInterval(informations.getInt("loraWakeUpInterval"));
                            product.communicationData.setLoraWakeUpDuration(informations.getInt("loraWakeUpDuration"));
                            product.communicationData.setApn(informations.getString("apn", ""));
                            product.communicationData.setApnUsername(informations.getString("apnUsername", ""));
                            product.communicationData.setApnPassword(informations.getString("apnPassword", ""));
                            ArrayList<Integer> wakeUpTimes = (ArrayList<Integer>) informations.getSerializable("wakeUpTimes");
                            if (wakeUpTimes!=null) {
                                // The stored set is cleared and refilled in place. As a TreeSet it
                                // keeps the times sorted and drops repeats, e.g. [600, 60, 600]
                                // becomes {60, 600}. When the answer has no wakeUpTimes, the set
                                // is left as it was.
                                TreeSet<Integer> establishedWakeUpTimes = product.communicationData.getWakeUpTimes();
                                establishedWakeUpTimes.clear();
                                establishedWakeUpTimes.addAll(wakeUpTimes);
                            }
                            product.communicationData.setPhoneNumber(informations.getString("phoneNumber", ""));
                            product.communicationData.setLoraScanningMode(informations.getBoolean("loraScanningMode"));
                            product.communicationData.setLoraScanningModeRemainingTime(informations.getInt("loraScanningModeRemainingTime", 0));
                        }
                        if (product.isLoRaWANProduct()) {
                            if (informations.getString("loRaWAN-DevEUI") != null) {
                                // A DevEUI of all F or all 0, in any letter case, is treated as
                                // unset, and the HwEUI is stored as DevEUI instead. With no HwEUI,
                                // the DevEUI is left unchanged.
                                if (!informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-DevEUI"));
                                } else {
                                    if (informations.getString("loRaWAN-HwEUI") != null) {
                                        product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-HwEUI"));
                                    }
                                }
                            }
                            if (informations.getString("loRaWAN-HwEUI") != null) {
                                product.loRaWANData.setLoRaWAN_hwEUI(informations.getString("loRaWAN-HwEUI"));
                            }
                            if (informations.getString("loRaWAN-AppEUI") != null) {
                                product.loRaWANData.setLoRaWAN_appEUI(informations.getString("loRaWAN-AppEUI"));
                            }
                            if (informations.getString("loRaWAN-AppKey") != null) {
                                product.loRaWANData.setLoRaWAN_appKey(informations.getString("loRaWAN-AppKey"));
                            }
                            if (informations.getString("loRaWAN-AppSKey") != null) {
                                product.loRaWANData.setLoRaWAN_appSKey(informations.getString("loRaWAN-AppSKey"));
                            }
                            if (informations.getString("loRaWAN-NwkSKey") != null) {
                                product.loRaWANData.setLoRaWAN_nwkSKey(informations.getString("loRaWAN-NwkSKey"));
                            }
                            if (informations.getString("loRaWAN-DevAddress") != null) {
                                product.loRaWANData.setLoRaWAN_devAddress(informations.getString("loRaWAN-DevAddress"));
                            }
                        }
                    }

                    // Only V1 Bluetooth and cellular products take status from this answer. The
                    // connection is not closed in this phase.
                    if (product.isBluetoothAndV1() || product.isCellular())
                            manageStatusAnswer(bundle);

                    EventBus.getDefault().post(new ProductEvent(product, 3));
                    break;
                case 3:
                case 5:
                case 8:
                case 28:
                case 47:
                    // This test must run before mPhase is reset on the next line. Phase 8 is the
                    // only one of these five that reports manualCommand, which is then cleared so
                    // it is reported once.
                    if (mPhase == 8) {
                        Networking.reportManualCommandSent(product, manualCommand,this, null, null);
                        manualCommand = null;
                    }
                    mPhase = 0;

                    if ((informations != null) && informations.getString("parentSN") != null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth()) {
                        product.generalData.setParentSN(informations.getString("parentSN"));
                    }
                    manageStatusAnswer(bundle);
                    //after setting data and getting status, end Bluetooth connection and notify view
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                case 4:
                case 36:
                    mPhase = 0;
                    if (product.isLightingProduct()) {
                        manageStatusAnswer(bundle);
                        // The cache holds the configuration that was just written, so it is copied
                        // over the product once the device confirms.
                        DataManager.getInstance().getDeviceCache(product).copyFieldsTo(product);

                        // Reset the ON time of every line whose cached state is not 1, in the product and in the cache
                        for (int i=0 ; i< DataManager.getInstance().getDeviceCache(product).lightingData.mLines.length;i++) {
                            if (DataManager.getInstance().getDeviceCache(product).lightingStatusData.getState(i) != 1) {
                                product.lightingStatusData.setONTime(i,0);
                                DataManager.getInstance().getDeviceCache(product).lightingStatusData.setONTime(i,0);
                            }
                        }

                    } else {
                        if (product.isAgriculturalProduct()) {

                            // Outputs whose program changed and whose origin is neither 0 nor 1 are reset to origin 0
                           for (int i=0 ; i< product.manufacturerData.getNbOut();i++) {
                               if (product.agriculturalData.mPrograms[i].isDifferent(DataManager.getInstance().getDeviceCache(product).agriculturalData.mPrograms[i])) {
                                   if (product.agriculturalStatusData.getOrigin(i) != 1 &&
                                           product.agriculturalStatusData.getOrigin(i) != 0 ) {
                                       product.agriculturalStatusData.setOrigin(i, 0);
                                       product.agriculturalStatusData.setDureeRestante(i,0);
                                   }
                               }
                           }
                            // This must come after the loop above. Once the cache is copied over
                            // the programs, they no longer differ and no origin would be reset.
                            DataManager.getInstance().getDeviceCache(product).agriculturalData.copyFieldsTo(product.agriculturalData);
                        } else {
                            if (product.isWateringProduct()) {

                                // The cache configuration replaces the product's, and the
                                // in-progress state without alarm is reset.
                                DataManager.getInstance().getDeviceCache(product).irrigationData.copyFieldsTo(product.irrigationData);
                                product.irrigationStatusData.resetEnCoursSansAlarme();
                                // Keep the program ids of the cache
                                for (int i=0; i< product.irrigationData.mPrograms.length; i++)
                                    product.irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(product).irrigationData.mPrograms[i].getId());

                                // The misting data and state are copied only for type 82 when the
                                // cache is in misting mode.
                                if (DataManager.getInstance().getDeviceCache(product).manufacturerData.getType() == 82) {
                                    if (DataManager.getInstance().getDeviceCache(product).mistingData.isMisting()) {
                                        DataManager.getInstance().getDeviceCache(product).mistingData.copyFieldsToMisting(product.mistingData);
                                        product.mistingData.setMistingState(DataManager.getInstance().getDeviceCache(product).mistingData.getMistingState());
                                    }
                                }
                            }
                        }
                    }
                    // Outputs are copied using the product's own count, reading the cache at the
                    // same index.
                    if (product.outputs!=null)
                        for (int i=0; i< product.outputs.size(); i++)
                                DataManager.getInstance().getDeviceCache(product).outputs.get(i).copyFieldsTo(product.outputs.get(i));
                    if (product.inputsData!=null) {
                        DataManager.getInstance().getDeviceCache(product).inputsData.copyFieldsTo(product.inputsData);
                        // Keep the input ids of the cache
                        for (int i =0; i< product.inputsData.mInputs.length; i++)
                            product.inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].getId());
                    }
                    if (product.poolProgramming!=null)
                        DataManager.getInstance().getDeviceCache(product).poolProgramming.copyFieldsTo(product.poolProgramming);
                    // A product reached through a parent Bluetooth device records a "pgm" radio
                    // action.
                    if (product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice()!=null)
                        product.communicationData.addRadioAction("pgm");


                    // The product is saved, then the current product is dropped and the connection
                    // closed. The status in this answer is applied only after the save and the
                    // close.
                    DataManager.getInstance().saveProduct(product);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent((product));
                    BleManager.getInstance().endConnection();
                    manageStatusAnswer(bundle);
                    EventBus.getDefault().post(new ProductEvent(product, 6));

                    break;

                case 6:
                    mPhase = 0;
                    SoundPlayer.getInstance().playSound(true);
                    // The new key goes to both the product and the cache so both hold the same key
                    // before saving.
                    product.generalData.setBluetoothKey(mNewCode);
                    DataManager.getInstance().getDeviceCache(product).generalData.setBluetoothKey(mNewCode);
                    DataManager.getInstance().saveProduct(product);
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 7:
                    mPhase = 0;
                    product.generalData.setName(mNewName);
                    DataManager.getInstance().getDeviceCache(product).generalData.setName(mNewName);
                    // A product with no outputs has nothing more to write, so the rename ends
                    // here. Otherwise the cache configuration is written next in a new request.
                    if (product.manufacturerData.getNbOut()==0) {
                        DataManager.getInstance().dropCurrent(product);
                        if (product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice()!=null)
                            product.communicationData.addRadioAction("pgm");
                        SoundPlayer.getInstance().playSound(true);
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(product, 6));
                    } else
                        writeConfiguration(DataManager.getInstance().getDeviceCache(product), null);
                    break;

                case 29:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 11:
                    mPhase = 0;
                    // The misting flag is set after resetAll and taken from the cache, so the
                    // product ends with the cache's flag.
                    product.irrigationData.resetAll();
                    product.mistingData.resetAll();
                    product.mistingData.setMisting(DataManager.getInstance().getDeviceCache(product).mistingData.isMisting());
                    DataManager.getInstance().saveProduct(product);
                    DataManager.getInstance().dropCurrent((product));
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 5));
                    break;

                case 13:
                    mPhase=0;
                    int bluetoothKey;
                    if(informations != null) {
                        // A missing key reads as -1. A key of 0 is stored and the session
                        // continues. A key that differs from the stored one is posted with event
                        // 2, and a matching key continues. Relay products continue with inventory,
                        // the others with readConfiguration. With no informations bundle, nothing
                        // is posted and nothing follows.
                        bluetoothKey = informations.getInt("bluetoothkey", -1);
                        if (bluetoothKey == 0)
                        {
                            product.generalData.setBluetoothKey(bluetoothKey);

                            if (product.isRelayProduct())
                                inventory();
                            else
                                readConfiguration();
                        }
                        else if (bluetoothKey != product.generalData.getBluetoothKey()) {
                            Bundle result = new Bundle();
                            result.putInt("key", bluetoothKey);
                            EventBus.getDefault().post(new ProductEvent(product, 2, result));

                        } else {
                            if (product.isRelayProduct())
                                inventory();
                            else
                                readConfiguration();
                        }
                    }
                    break;

                case 14:
                    // The parameters sent in the request are stored once the device acknowledges.
                    product.generalData.setWebSrv(mInternetParams.getWebSrv());
                    product.generalData.setWebURL(mInternetParams.getWebURL());
                    product.generalData.setWebSite(mInternetParams.getWebSite());
                    product.generalData.setWebGID(mInternetParams.getWebGID());
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 12));
                    break;

                case 15: {
                    mPhase = 0;
                    // The inventory is reset only when the answer has a device list. It is capped
                    // at getMaxRadioProducts, and surplus entries are dropped.
                    ArrayList<Bundle> donnees = bundle.getParcelableArrayList("devices");
                    if (donnees != null) {
                        product.relayInventory.doReset();
                        for (int i=0; (i<donnees.size()) && (i< product.relayInventory.getMaxRadioProducts()); i++) {
                            Bundle donnee = donnees.get(i);
                            String msn = donnee.getString("numeroserie");
                            String nom = donnee.getString("nom");
                            String time = donnee.getString("dialogTime");
                            int batteryVoltage = donnee.getInt("batteryVoltage");

                            if (msn!=null) {
                                // Known products are reused, so the name, time and voltage update
                                // the existing entry.
                                Product relatedProduct = DataManager.getInstance().getDevice(msn);
                                if (relatedProduct==null)
                                    try {
                                        // The manufacturer type is the first two serial characters
                                        // read as hex, e.g. a serial starting "7C" gives type 124.
                                        // A serial shorter than two characters or not in hex
                                        // throws, and the entry is skipped. A null from
                                        // createProductWithManufacturerType also throws on setSN
                                        // and is skipped.
                                        int type = Integer.parseInt(msn.substring(0,2),16);
                                        relatedProduct = DataManager.getInstance().createProductWithManufacturerType(type);
                                        relatedProduct.manufacturerData.setSN(msn);
                                    } catch (Exception e) {
                                        // unknown product: not added
                                    }
                                if (relatedProduct!=null) {
                                    // An empty name falls back to the product's default name.
                                    if (!nom.isEmpty())
                                        relatedProduct.generalData.setName(nom);
                                    else
                                        relatedProduct.generalData.setName(relatedProduct.getDefaultName());
                                    relatedProduct.communicationData.setLastRadioCommunication(time);
                                    relatedProduct.generalData.setBatteryVoltage(batteryVoltage);
                                    product.relayInventory.add(relatedProduct);
                                    DataManager.getInstance().addProductToDevicesList(relatedProduct);
                                }
                            }
                        }
                    }
                    // The product is saved only if it is already persisted, so a refresh does not
                    // store an unsaved relay.
                    if (DataManager.getInstance().isDevicePersisted(product))
                        DataManager.getInstance().saveProduct(product);
                    BleManager.getInstance().endConnection();
                    product.handleInventoryUpdate();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }

                case 30:
                case 46:
                    mPhase = 0;
                    Bundle result = new Bundle();
                    // containsKey keeps a real offset of 0 apart from a missing one. With no
                    // offset, the event carries an empty bundle.
                    if ((informations != null) && (informations.containsKey("calibrationResultOffset"))) {
                        int calibrationResultOffset = informations.getInt("calibrationResultOffset");
                        result.putInt("calibrationResultOffset", calibrationResultOffset);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 6, result));
                    break;

                case 21: {
                    mPhase = 0;
                    int key;
                    if (informations != null) {
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("numeroserie") != null) {
                            product.manufacturerData.setSN(informations.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, informations.getString("numeroserie"));
                        }
                        if (informations.getString("nom") != null)
                            product.generalData.setName(informations.getString("nom"));
                        if (informations.getString("adressemac") != null) {
                            if (product.isBluetooth())
                                product.manufacturerData.setBleAddress(informations.getString("adressemac"));
                            else {
                                product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
                            }
                        }
                        else {
                            if (informations.getString("adressemacBle") != null)
                                product.manufacturerData.setBleAddress(informations.getString("adressemacBle"));
                            if (informations.getString("adressemacWifi") != null)
                                product.manufacturerData.setWifiAddress(informations.getString("adressemacWifi"));
                        }
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("ssid") != null)
                            product.generalData.setSsidInstall(informations.getString("ssid"));
                        if (informations.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(informations.getString("uuid"));
                        if (informations.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(informations.getString("wifiSSID"));

                        if (informations.getString("webSrv") != null) {
                            product.generalData.setWebSrv(Integer.parseInt(informations.getString("webSrv")));
                            if (Integer.parseInt(informations.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }

                        if (informations.getString("webURL") != null)
                            product.generalData.setWebURL(informations.getString("webURL"));
                        if (product.isCellular()) {
                            product.generalData.setPowerMode(informations.getInt("powerMode"));
                            product.communicationData.setLoraPairingMode(informations.getBoolean("loraPairingMode"));
                            product.communicationData.setActiveModem(informations.getBoolean("activeModem"));
                            product.communicationData.setAutomaticAPN(informations.getBoolean("automaticApn"));
                            product.communicationData.setLoraWakeUpInterval(informations.getInt("loraWakeUpInterval"));
                            product.communicationData.setLoraWakeUpDuration(informations.getInt("loraWakeUpDuration"));
                            product.communicationData.setApn(informations.getString("apn", ""));
                            product.communicationData.setApnUsername(informations.getString("apnUsername", ""));
                            product.communicationData.setApnPassword(informations.getString("apnPassword", ""));
                            ArrayList<Integer> wakeUpTimes = (ArrayList<Integer>) informations.getSerializable("wakeUpTimes");
                            if (wakeUpTimes!=null) {
                                TreeSet<Integer> establishedWakeUpTimes = product.communicationData.getWakeUpTimes();
                                establishedWakeUpTimes.clear();
                                establishedWakeUpTimes.addAll(wakeUpTimes);
                            }
                            product.communicationData.setPhoneNumber(informations.getString("phoneNumber", ""));
                            product.communicationData.setLoraScanningMode(informations.getBoolean("loraScanningMode"));
                            product.communicationData.setLoraScanningModeRemainingTime(informations.getInt("loraScanningModeRemainingTime", 0));
                        }
                        if (product.isLoRaWANProduct()) {
                            if (informations.getString("loRaWAN-DevEUI") != null) {
                                if (!informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-DevEUI"));
                                } else {
                                    if (informations.getString("loRaWAN-HwEUI") != null) {
                                        product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-HwEUI"));
                                    }
                                }
                            }
                            if (informations.getString("loRaWAN-HwEUI") != null) {
                                product.loRaWANData.setLoRaWAN_hwEUI(informations.getString("loRaWAN-HwEUI"));
                            }
                            if (informations.getString("loRaWAN-AppEUI") != null) {
                                product.loRaWANData.setLoRaWAN_appEUI(informations.getString("loRaWAN-AppEUI"));
                            }
                            if (informations.getString("loRaWAN-AppKey") != null) {
                                product.loRaWANData.setLoRaWAN_appKey(informations.getString("loRaWAN-AppKey"));
                            }
                            if (informations.getString("loRaWAN-AppSKey") != null) {
                                product.loRaWANData.setLoRaWAN_appSKey(informations.getString("loRaWAN-AppSKey"));
                            }
                            if (informations.getString("loRaWAN-NwkSKey") != null) {
                                product.loRaWANData.setLoRaWAN_nwkSKey(informations.getString("loRaWAN-NwkSKey"));
                            }
                            if (informations.getString("loRaWAN-DevAddress") != null) {
                                product.loRaWANData.setLoRaWAN_devAddress(informations.getString("loRaWAN-DevAddress"));
                            }
                        }
                        // The key is -1 when it is absent or there is no informations bundle. It
                        // is posted with event 3.
                        key = informations.getInt("bluetoothkey", -1);
                        if (product.isBluetoothAndV1() || product.isCellular())
                            manageStatusAnswer(bundle);
                    } else {
                        key = -1;
                    }
                    Bundle keyResult = new Bundle();
                    keyResult.putInt("key", key);
                    EventBus.getDefault().post(new ProductEvent(product, 3, keyResult));
                    break;
                }

                case 31:
                case 45:
                    mPhase = 0;
                    if (informations != null) {
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("numeroserie") != null) {
                            product.manufacturerData.setSN(informations.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, informations.getString("numeroserie"));
                        }
                        if (informations.getString("nom") != null)
                            product.generalData.setName(informations.getString("nom"));
                        if (informations.getString("adressemac") != null) {
                            if (product.isBluetooth())
                                product.manufacturerData.setBleAddress(informations.getString("adressemac"));
                            else {
                                product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
                            }
                        }
                        else {
                            if (informations.getString("adressemacBle") != null)
                                product.manufacturerData.setBleAddress(informations.getString("adressemacBle"));
                            if (informations.getString("adressemacWifi") != null)
                                product.manufacturerData.setWifiAddress(informations.getString("adressemacWifi"));
                        }
                        if (informations.getString("software") != null)
                            product.manufacturerData.setVSoft(informations.getString("software"));
                        if (informations.getString("hardware") != null)
                            product.manufacturerData.setIHard(informations.getString("hardware"));
                        if (informations.getString("ssid") != null)
                            product.generalData.setSsidInstall(informations.getString("ssid"));
                        if (informations.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(informations.getString("uuid"));
                        if (informations.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(informations.getString("wifiSSID"));

                        if (informations.getString("webSrv") != null) {
                            product.generalData.setWebSrv(Integer.parseInt(informations.getString("webSrv")));
                            if (Integer.parseInt(informations.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }

                        if (informations.getString("webURL") != null)
                            product.generalData.setWebURL(informations.getString("webURL"));

                        // -1 means the key is absent, and the stored key is kept.
                        if (informations.getInt("bluetoothkey", -1) != -1) {
                            product.generalData.setBluetoothKey(informations.getInt("bluetoothkey"));
                        }
                    }

                    if (product.relayInventory!=null) {
                        ArrayList<Bundle> donnees = bundle.getParcelableArrayList("devices");
                        if (donnees != null) {
                            product.relayInventory.doReset();
                            for (int i=0; (i<donnees.size()) && (i< product.relayInventory.getMaxRadioProducts()); i++) {
                                Bundle donnee = donnees.get(i);
                                String msn = donnee.getString("numeroserie");
                                String nom = donnee.getString("nom");
                                String time = donnee.getString("dialogTime");
                                int batteryVoltage = donnee.getInt("batteryVoltage");

                                if (msn!=null) {
                                    Product relatedProduct = DataManager.getInstance().getDevice(msn);
                                    if (relatedProduct==null)
                                        try {
                                            int type = Integer.parseInt(msn.substring(0,2),16);
                                            relatedProduct = DataManager.getInstance().createProductWithManufacturerType(type);
                                            relatedProduct.manufacturerData.setSN(msn);
                                        } catch (Exception e) {
                                            // unknown product: not added
                                        }
                                    if (relatedProduct!=null) {
                                        // Names are set as received here, with no fallback to the
                                        // default name.
                                        relatedProduct.generalData.setName(nom);
                                        relatedProduct.communicationData.setLastRadioCommunication(time);
                                        relatedProduct.generalData.setBatteryVoltage(batteryVoltage);
                                        product.relayInventory.add(relatedProduct);
                                        DataManager.getInstance().addProductToDevicesList(relatedProduct);
                                    }
                                }
                            }
                            product.handleInventoryUpdate();
                        }
                    }
                    if(product.isPoolSensorProduct() || product.isPressureAnalyzer()){
                        ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                        if (inputList != null)
                            for (int i = 0; i < inputList.size() && i < product.inputsData.mInputs.length; i++) {
                                Input mInput = product.inputsData.mInputs[i];
                                Input newInput = inputList.get(i);

                                    newInput.copyConfigurationFieldsTo(mInput);
                            }
                    }

                    if ((informations != null) && informations.getString("parentSN") != null && product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth()) {
                        product.generalData.setParentSN(informations.getString("parentSN"));
                    }

                    if (product.isLoRaWANProduct() && informations != null) {
                        if (informations.getString("loRaWAN-DevEUI") != null) {
                            if (!informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !informations.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-DevEUI"));
                            } else {
                                if (informations.getString("loRaWAN-HwEUI") != null) {
                                    product.loRaWANData.setLoRaWAN_devEUI(informations.getString("loRaWAN-HwEUI"));
                                }
                            }
                        }
                        if (informations.getString("loRaWAN-HwEUI") != null) {
                            product.loRaWANData.setLoRaWAN_hwEUI(informations.getString("loRaWAN-HwEUI"));
                        }
                        if (informations.getString("loRaWAN-AppEUI") != null) {
                            product.loRaWANData.setLoRaWAN_appEUI(informations.getString("loRaWAN-AppEUI"));
                        }
                        if (informations.getString("loRaWAN-AppKey") != null) {
                            product.loRaWANData.setLoRaWAN_appKey(informations.getString("loRaWAN-AppKey"));
                        }
                        if (informations.getString("loRaWAN-AppSKey") != null) {
                            product.loRaWANData.setLoRaWAN_appSKey(informations.getString("loRaWAN-AppSKey"));
                        }
                        if (informations.getString("loRaWAN-NwkSKey") != null) {
                            product.loRaWANData.setLoRaWAN_nwkSKey(informations.getString("loRaWAN-NwkSKey"));
                        }
                        if (informations.getString("loRaWAN-DevAddress") != null) {
                            product.loRaWANData.setLoRaWAN_devAddress(informations.getString("loRaWAN-DevAddress"));
                        }
                    }


                    manageStatusAnswer(bundle);
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                case 22:
                    mPhase = 0;
                    // The name, key and misting flag kept from the request are applied locally.
                    // Nothing is saved and the connection stays open.
                    product.generalData.setName(mNewName);
                    product.generalData.setBluetoothKey(mNewCode);
                    if (product.mistingData!=null)
                        product.mistingData.setMisting(mIsMisting);

                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 23:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 16: {
                    mPhase = 0;
                    String acquit = bundle.getString("acquit");
                    // Detection is marked as running only if the device acknowledged with
                    // "detection". Event 10 is posted either way.
                    if (acquit != null && acquit.equals("detection")) {
                        product.relayScanStatusData.setCategorieDetectee(1);
                        product.relayScanStatusData.setDetectionEnCours(true);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 10));
                    break;
                }

                case 17: {
                    mPhase = 0;
                    String acquit = bundle.getString("acquit");
                    // Detection is marked as stopped only on an "annuldetection" acknowledgement.
                    // Event 11 is posted either way.
                    if (acquit != null && acquit.equals("annuldetection")) {
                        product.relayScanStatusData.setCategorieDetectee(1);
                        product.relayScanStatusData.setDetectionEnCours(false);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 11));
                    break;
                }

                case 18:
                    mPhase = 0;
                    ArrayList<Bundle> produits;
                    produits = bundle.getParcelableArrayList("produits");
                    if (produits != null) {
                        // Only the first detected product is used. It is marked unselected in its
                        // bundle before its fields are read.
                        if (produits.size() > 0) {
                            SoundPlayer.getInstance().playSound(true);
                            Bundle donnee = produits.get(0);
                            donnee.putBoolean("selected", false);
                            String msn = donnee.getString("numeroserie");
                            String nom = donnee.getString("nom");
                            String type = donnee.getString("type");
                            product.relayScanStatusData.setDetectedType(type);
                            product.relayScanStatusData.setDetectedMSN(msn);
                            product.relayScanStatusData.setDetectedNom(nom);
                            product.relayScanStatusData.setDetectionEnCours(false);

                            EventBus.getDefault().post(new ProductEvent(product, 11));
                        } else {
                            //NO DETECTED DEVICE
                            EventBus.getDefault().post(new ProductEvent(product, 10));
                        }
                    } else
                        EventBus.getDefault().post(new ProductEvent(product, 10));

                    break;
                case 19:
                    mPhase=0;
                    if (product.isRelayProduct()){
                        ArrayList<Bundle> associes = bundle.getParcelableArrayList("associes");
                        if (associes!=null) {
                            // Each associated serial already known locally is renamed to the
                            // detected name and added to the inventory. Unknown serials are
                            // skipped.
                            for (int i=0; i<associes.size(); i++) {
                                Bundle donnee = associes.get(i);
                                String msnAssocie = donnee.getString("numeroserie");
                                Product associatedProduct = DataManager.getInstance().getDevice(msnAssocie);
                                if (associatedProduct!=null) {
                                    associatedProduct.generalData.setName(product.relayScanStatusData.getDetectedNom());
                                    product.relayInventory.add(associatedProduct);
                                }
                            product.relayScanStatusData.doReset();
                            }
                        }
                        product.handleInventoryUpdate();
                    } else if (informations!=null && informations.getBoolean("paired")) {
                        // For a non-relay product, the parent becomes the first serial of the
                        // association command.
                        product.generalData.setParentSN(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0));
                    }
                    Bundle obj2 = new Bundle();
                    // The flag is false when the informations bundle is missing.
                    obj2.putBoolean("paired", informations != null && informations.getBoolean("paired"));
                    EventBus.getDefault().post(new ProductEvent(product, 4,obj2));
                    break;

                case 20:
                    mPhase = 0;
                    if (product.isRelayProduct()){
                        ArrayList<Bundle> donnees = bundle.getParcelableArrayList("devices");

                        if (donnees != null) {
                            product.relayInventory.doReset();
                            for (int i=0; (i<donnees.size()) && (i< product.relayInventory.getMaxRadioProducts()); i++) {
                                Bundle donnee = donnees.get(i);
                                String msn = donnee.getString("numeroserie");
                                String nom = donnee.getString("nom");
                                String time = donnee.getString("dialogTime");
                                int batteryVoltage = donnee.getInt("batteryVoltage");

                                if (msn!=null) {
                                    Product relatedProduct = DataManager.getInstance().getDevice(msn);
                                    if (relatedProduct==null)
                                        try {
                                            int type = Integer.parseInt(msn.substring(0,2),16);
                                            relatedProduct = DataManager.getInstance().createProductWithManufacturerType(type);
                                            relatedProduct.manufacturerData.setSN(msn);
                                        } catch (Exception e) {
                                            // unknown product: not added
                                        }
                                    if (relatedProduct!=null) {
                                        relatedProduct.generalData.setName(nom);
                                        relatedProduct.communicationData.setLastRadioCommunication(time);
                                        relatedProduct.generalData.setBatteryVoltage(batteryVoltage);
                                        product.relayInventory.add(relatedProduct);
                                        DataManager.getInstance().addProductToDevicesList(relatedProduct);
                                    }
                                }
                            }
                            product.handleInventoryUpdate();
                        }
                    } else {
                        if (informations!=null && informations.getBoolean("unpaired"))
                            product.generalData.setParentSN("");
                        // A forced dissociation clears the parent even when the device does not
                        // confirm it.
                        if (mCommandeAssociationDissociation.mForced)
                            product.generalData.setParentSN("");
                    }
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));

                    break;

                case 24: {
                    mPhase = 0;
                    ArrayList hotspots = bundle.getParcelableArrayList("hotspots");
                    if (hotspots != null) {
                        // The hotspot list is replaced only when the answer has one.
                        product.installationData.listeHotSpots.clear();
                        product.installationData.listeHotSpots.addAll(hotspots);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }

                case 25:
                    mPhase = 0;
                    if (informations != null) {
                        Bundle pingResult = new Bundle();
                        // No event is posted when the informations bundle is missing.
                        pingResult.putBoolean("ping", informations.getBoolean("ping"));
                        EventBus.getDefault().post(new ProductEvent(product, 4, pingResult));
                    }
                    break;

                case 26:
                    mPhase = 0;
                    if (product.inputsData!=null) {
                        if (product.usesBusConnectedSensor()) {
                            final ArrayList<Input.SensorData> listValue = bundle.getParcelableArrayList("externalSensor");
                            if (listValue!=null) {
                                for (Input.SensorData sensorData : listValue) {
                                    int inputIndex = sensorData.getInputIndex();
                                    int sensorIndex = sensorData.getSensorIndex();
                                    Input[] deviceInputs = DataManager.getInstance().getDevice(product).inputsData.mInputs;
                                    Input[] cacheInputs = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs;
                                    // Both the input index and the sensor index must be in range
                                    // for the device and for the cache. Entries out of range are
                                    // skipped.
                                    if (inputIndex >= 0 && inputIndex < deviceInputs.length && inputIndex < cacheInputs.length
                                            && sensorIndex >= 0
                                            && sensorIndex < deviceInputs[inputIndex].getSensors().size()
                                            && sensorIndex < cacheInputs[inputIndex].getSensors().size()) {
                                        ((Input) deviceInputs[inputIndex].getSensors().get(sensorIndex)).setCurrentRawValue(sensorData.getValue());
                                        ((Input) cacheInputs[inputIndex].getSensors().get(sensorIndex)).setCurrentRawValue(sensorData.getValue());
                                    }
                                }
                            }
                        } else {
                            // The value is stored even when the answer lacks the input, so device
                            // and cache both hold the no-answer value rather than an older
                            // reading.
                            int val = Integer.MAX_VALUE; //no answer
                            ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                            if (inputList != null)
                                if (inputList.size()>mCurrentInput) {
                                    Input mInput = inputList.get(mCurrentInput);
                                    if (mInput != null)
                                        val = mInput.getCurrentRawValue();
                                }
                            DataManager.getInstance().getDevice(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(val);
                            DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(val);
                        }
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 27:
                    mPhase = 0;
                    // Collected data is cleared in the product and the cache after the device
                    // confirms.
                    product.inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;
                case 40:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;
                case 39:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 14, null));
                    break;
                case 37:
                    // The power source is taken from the cache and saved, then the state is read
                    // in a new request.
                    product.generalData.setPowerSourceType(DataManager.getInstance().getDeviceCache(product).generalData.getPowerSourceType());
                    DataManager.getInstance().saveProduct(product);
                    readState(null);
                    break;

                case 38:
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 41:
                    mPhase=0;
                    ArrayList<Bundle> ipxInv = bundle.getParcelableArrayList("ipxInventory");
                    // The inventory is stored as received, even when it is null.
                    product.ipxData.setIpxInventory(ipxInv);
                    if (DataManager.getInstance().isDevicePersisted(product))
                        DataManager.getInstance().saveProduct(product);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 42:
                    mPhase=0;
                    product.ipxData.setIpxModules(new ArrayList<>());
                    DataManager.getInstance().saveProduct(product);//save cleared inventory
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 43:
                    mPhase=0;
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;

                case 44:
                    mPhase=0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;

                case 32:
                    mPhase = 0;
                    if (informations != null) {
                        product.communicationData.setIpAutomatic(informations.getBoolean("isIPAutomatic"));
                        product.communicationData.setIPAddress(informations.getString("ipAddress"));
                        product.communicationData.setSubnetMask(informations.getString("subnetMask"));
                        product.communicationData.setRouterIpAddress(informations.getString("routerAddress"));
                        product.communicationData.setDNSAutomatic(informations.getBoolean("isDNSAutomatic"));
                        product.communicationData.setDnsServer1(informations.getString("dnsServer1"));
                        product.communicationData.setDnsServer2(informations.getString("dnsServer2"));
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 33:
                    mPhase = 0;
                    // The network configuration written from the cache is copied into the product
                    // after the device confirms.
                    DataManager.getInstance().getDeviceCache(product).communicationData.copyNetworkConfigurationTo(product.communicationData);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 34:
                    mPhase = 0;
                    if (informations != null) {
                        Bundle result2 = new Bundle();
                        result2.putBoolean("sensorPreFeedStarted", informations.getBoolean("sensorPreFeedStarted"));
                        // A missing delay or index reads as 0.
                        result2.putInt("sensorPreFeedDelay", informations.getInt("sensorPreFeedDelay", 0));
                        result2.putInt("inputIndex", informations.getInt("inputIndex", 0));
                        EventBus.getDefault().post(new ProductEvent(product, 4, result2));
                    }
                    break;


                case 35:
                    mPhase = 0;
                    if (product.inputsData!=null) {
                            ArrayList<Input> inputList = bundle.getParcelableArrayList("inputs");
                            if (inputList != null)
                                for (int i = 0; i < inputList.size(); i++) {
                                    Input mInput = inputList.get(i);
                                    if (mInput != null
                                            && i < DataManager.getInstance().getDevice(product).inputsData.mInputs.length
                                            && i < DataManager.getInstance().getDeviceCache(product).inputsData.mInputs.length) {
                                        int val = mInput.getCurrentRawValue();
                                        DataManager.getInstance().getDevice(product).inputsData.mInputs[i].setCurrentRawValue(val);
                                        DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setCurrentRawValue(val);
                                    }
                                }
                        }
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                // Phase 0 and unknown phases are ignored.
                default:
                    break;
            }
        } else {
            // Only Bluetooth connections are closed here. Other products just report the error.
            if (product.isBluetooth()) {
                BleManager.getInstance().endConnection();
            }
            notifyError();
        }
    }

}
