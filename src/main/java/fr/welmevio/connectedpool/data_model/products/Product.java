/*
 * Models one connected device and routes device operations to a transport. Most classification
 * methods test manufacturerData's integer type code. The optional feature blocks (irrigation,
 * lighting, inputs and so on) stay null unless the device has that feature. Comparison and copy
 * methods reconcile a local product with a remote copy. The jsonEncode/jsonDecode and jsonIJC*
 * pairs convert to and from the local store and web formats. Each CommunicationProtocol call asks
 * getPrefferedRequester for a transport, sometimes forces a BluetoothRequester instead, stores it
 * in the requester field and delegates; with no transport it marks the product offline and posts
 * an error event.
 */
package fr.welmevio.connectedpool.data_model.products;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.http.traitements.URLStatus;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.com.requesters.BluetoothSweelerRobotRequester;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import fr.welmevio.connectedpool.com.requesters.Requester;
import fr.welmevio.connectedpool.com.tcp.XML_BaseLink;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.IndicatorsData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.InstallationData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements CommunicationProtocol {
    /**
     * Key of the optional web status object. jsonIJCDecode hands this object to URLStatus before
     * it decodes any other field.
     */
    private final static String JSON_CTES_WEB_STATUS = "status";

    /**
     * Public data blocks that other code reads and writes directly. DansConstructeurs leaves
     * several of them null, and a null block marks an absent feature: isWateringProduct,
     * isLightingProduct, isMistingProduct, isSensorProduct and isAgriculturalProduct are plain
     * null checks on these fields.
     */
    public PoolProgramming poolProgramming;
    public LightingData lightingData;
    public IrrigationData irrigationData;
    public AgriculturalData agriculturalData;

    public MistingData mistingData;
    public InputsData inputsData;
    public GeneralData generalData;
    public InstallationData installationData;
    public IndicatorsData indicatorsData;
    public CommunicationData communicationData;
    public IpxData ipxData;
    public ManufacturerData manufacturerData;
    /**
     * Holds the twelve Output objects built in DansConstructeurs, indexed 0 to 11.
     * manufacturerData.getNbOut limits how many of them most comparisons, decodes and web encodes
     * touch.
     */
    public ArrayList<Output> outputs;
    public LightingStatusData lightingStatusData;
    public IrrigationStatusData irrigationStatusData;
    public RelayInventory relayInventory;
    public RelayScanStatusData relayScanStatusData;
    public AgriculturalStatusData agriculturalStatusData;
    public MetaData metadata;
    public LoRaWANData loRaWANData;

    /**
     * Demo flag. jsonEncode stores it as 1 or 0 under the key isDemo, and isIJCCompatible rejects
     * a demo product before any other test.
     */
    private boolean isDemo;
    /**
     * Transport chosen by the last dispatch that found one. A failed dispatch does not replace it,
     * so notifyError then reads the phase of the previous requester. The field is marked
     * transient.
     */
    private transient Requester requester;

    /**
     * Frame manager bound to this product when the object is built; getFrameManager exposes it.
     */
    protected transient FrameManager mFrameManager = new FrameManager(this);
    /**
     * At most one of mXMLLink and mHTTPLink is set through SetXMLLink or SetHTTPLink, because each
     * setter clears the other link.
     */
    protected XML_BaseLink mXMLLink = null;
    protected HTTP_BaseLink mHTTPLink = null;


    /**
     * Builds the default blocks through DansConstructeurs, then sets the demo flag. The flag is
     * set after that call, so DansConstructeurs never sees it.
     */
    public Product() {
        this.DansConstructeurs();
        this.isDemo = false;
    }

    /**
     * Same construction as the no-argument constructor, with the caller's demo flag instead of
     * false.
     */
    public Product(boolean aIsDemo) {
        this.DansConstructeurs();
        this.isDemo = aIsDemo;
    }

    /**
     * Returns true at the first configuration mismatch with the remote copy. It checks the name,
     * then each output up to the smallest of both output lists and getNbOut, then irrigation
     * characteristics, inputs and indicators. A block that is null on this product is not
     * compared, so its remote counterpart is ignored.
     */
    public boolean isConfigurationDifferent(final Product aRemoteProduct) {
        if (!generalData.getName().equals(aRemoteProduct.generalData.getName())) {
            return true;
        }

        // Every operand of the bound is a plain comparison, so the loop stops at the smallest of
        // the three limits. Example: 12 local outputs, 12 remote outputs and getNbOut 4 compares
        // indices 0 to 3 only.
        for (int i = 0; ((i < outputs.size()) & (i < aRemoteProduct.outputs.size()) & (i < manufacturerData.getNbOut())); i++) {
            if (outputs.get(i).isDifferent(aRemoteProduct.outputs.get(i))) {
                return true;
            }

            // For an IPX whose ipxData type is 2, each output's IPX JSON is decoded on both sides
            // into SweelerRobotData, and the two decoded objects are compared with isDifferent.
            if (manufacturerData.getType() == IPX.TYPE && ipxData.getmIpxType() == 2) {
                SweelerRobotData myData = new SweelerRobotData();
                myData.jsonDecode(this.outputs.get(i).getIpxDataJSON());

                SweelerRobotData remoteData = new SweelerRobotData();
                remoteData.jsonDecode(aRemoteProduct.outputs.get(i).getIpxDataJSON());

                if (myData.isDifferent(remoteData))
                    return true;
            }
        }

        // Irrigation characteristics are compared only when this product has irrigationData. The
        // remote block is passed as it stands.
        if (irrigationData != null && irrigationData.areCharacteristicsDifferent(aRemoteProduct.irrigationData))
                return true;

        // The inputs and indicators comparisons receive this product as an extra argument
        // alongside the remote block.
        if (inputsData != null && inputsData.isConfigurationDifferent(aRemoteProduct.inputsData, this))
            return true;

        if (indicatorsData != null && indicatorsData.isConfigurationDifferent(aRemoteProduct.indicatorsData, this))
            return true;

        return false;
    }

    /**
     * Compares only the master-valve and sensor flags of outputs paired by index, up to the
     * shorter list. Names and other output settings do not count, and getNbOut is not applied.
     */
    public boolean areOutputsCharacteristicsDifferent(final Product aRemoteProduct) {
        for (int i = 0; ((i < outputs.size()) & (i < aRemoteProduct.outputs.size())); i++) {
            if (aRemoteProduct.outputs.get(i).getUseMasterValve() != outputs.get(i).getUseMasterValve() ||
                aRemoteProduct.outputs.get(i).getUseSensor() != outputs.get(i).getUseSensor()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detects changes in input settings. For each input up to getNbIn and both arrays' lengths, it
     * compares unit type, both function expressions and the thresholds, then the attached sensor
     * list. It returns false without comparing anything when this product has no inputsData.
     */
    public boolean isRemoteConfigurationDifferent(final Product aRemoteProduct) {
        if (inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length && i < aRemoteProduct.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                if (aRemoteProduct.inputsData.mInputs[i].getUnitType() != inputsData.mInputs[i].getUnitType() ||
                        !aRemoteProduct.inputsData.mInputs[i].getFunction().equals(inputsData.mInputs[i].getFunction()) ||
                        !aRemoteProduct.inputsData.mInputs[i].getReverseFunction().equals(inputsData.mInputs[i].getReverseFunction()) ||
                        aRemoteProduct.inputsData.mInputs[i].getLowThreshold() != inputsData.mInputs[i].getLowThreshold() ||
                        aRemoteProduct.inputsData.mInputs[i].getHighThreshold() != inputsData.mInputs[i].getHighThreshold()) {
                    return true;
                }

                // A different sensor count alone counts as a change. Checking it first keeps index
                // j inside both lists in the loop that follows.
                if (inputsData.mInputs[i].getSensors().size() != aRemoteProduct.inputsData.mInputs[i].getSensors().size()) {
                    return true;
                }

                // Sensors are paired by position, so a reordered but otherwise equal list reports
                // a difference. Each sensor compares unit, expressions, name, type, channel and
                // thresholds.
                for (int j = 0; j < inputsData.mInputs[i].getSensors().size(); j++) {
                    if (aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getUnitType() != inputsData.mInputs[i].getSensors().get(j).getUnitType() ||
                            !aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getFunction().equals(inputsData.mInputs[i].getSensors().get(j).getFunction()) ||
                            !aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getReverseFunction().equals(inputsData.mInputs[i].getSensors().get(j).getReverseFunction()) ||
                            !aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getName().equals(inputsData.mInputs[i].getSensors().get(j).getName()) ||
                            aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getType() != inputsData.mInputs[i].getSensors().get(j).getType() ||
                            aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getChannel() != inputsData.mInputs[i].getSensors().get(j).getChannel() ||
                            aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getLowThreshold() != inputsData.mInputs[i].getSensors().get(j).getLowThreshold() ||
                            aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getHighThreshold() != inputsData.mInputs[i].getSensors().get(j).getHighThreshold()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Overwrites this product's remote-held state with the values of aRemoteProduct: owner, power
     * source and voltage, wintering and frost-free state, status-wait flag, group master valve,
     * backwash duration, input settings with their sensor lists, IPX data with per-output IPX
     * JSON, and finally metadata. The product name and output settings other than IPX JSON and ids
     * are not written here.
     */
    public void setRemoteConfiguration(final Product aRemoteProduct) {
        this.manufacturerData.setOwner(aRemoteProduct.manufacturerData.getOwner());

        this.generalData.setPowerSourceType(aRemoteProduct.generalData.getPowerSourceType());
        this.generalData.setBatteryVoltage(aRemoteProduct.generalData.getBatteryVoltage());
        this.generalData.setWintered(aRemoteProduct.generalData.isWintered());
        this.generalData.setWinteringType(aRemoteProduct.generalData.getWinteringType());
        this.generalData.setFrostFreeEnabled(aRemoteProduct.generalData.isFrostFreeEnabled());
        this.generalData.setWaitingForStatusUpdate(aRemoteProduct.generalData.isWaitingForStatusUpdate());
        this.generalData.setAgriculturalModuleGroupMasterValve(aRemoteProduct.generalData.isAgriculturalModuleGroupMasterValve());
        this.generalData.backwashDuration = aRemoteProduct.generalData.backwashDuration;

        // Input copying is skipped when this product has no inputsData. Otherwise it walks the
        // same index range as isRemoteConfigurationDifferent: up to getNbIn and both arrays'
        // lengths.
        if (inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length && i < aRemoteProduct.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                // Only IPX products take the input type from the remote copy; every other type
                // keeps its own input type.
                if (this.manufacturerData.getType() == IPX.TYPE)
                    inputsData.mInputs[i].setType(aRemoteProduct.inputsData.mInputs[i].getType());
                inputsData.mInputs[i].setUnitType(aRemoteProduct.inputsData.mInputs[i].getUnitType());
                inputsData.mInputs[i].setFunction(aRemoteProduct.inputsData.mInputs[i].getFunction());
                inputsData.mInputs[i].setReverseFunction(aRemoteProduct.inputsData.mInputs[i].getReverseFunction());
                inputsData.mInputs[i].setLowThreshold(aRemoteProduct.inputsData.mInputs[i].getLowThreshold());
                inputsData.mInputs[i].setHighThreshold(aRemoteProduct.inputsData.mInputs[i].getHighThreshold());
                inputsData.mInputs[i].setPushNotification(aRemoteProduct.inputsData.mInputs[i].getPushNotificationAlert());
                inputsData.mInputs[i].setPoolPressureAlertsVariablesJson(aRemoteProduct.inputsData.mInputs[i].getPoolPressureAlertsVariablesJson());
                // metadata is assigned by reference, not copied. The two inputs then share one
                // object, so an edit through either product is seen by both.
                inputsData.mInputs[i].metadata = aRemoteProduct.inputsData.mInputs[i].metadata;

                // Trims the local sensor list to the remote size by repeatedly removing the
                // element at remote size minus one, or index 0 when the remote list is empty.
                // Example: local [a,b,c,d] with remote size 2 removes index 1 twice, leaving
                // [a,d]. The loop below then overwrites both entries' fields.
                while (aRemoteProduct.inputsData.mInputs[i].getSensors().size() < inputsData.mInputs[i].getSensors().size())
                    inputsData.mInputs[i].getSensors().remove(aRemoteProduct.inputsData.mInputs[i].getSensors().size() > 0 ? aRemoteProduct.inputsData.mInputs[i].getSensors().size() - 1 : aRemoteProduct.inputsData.mInputs[i].getSensors().size());

                // Adds at most one new Input per pass while the local list is shorter than the
                // remote one. Example: local size 1, remote size 3: j=0 adds one (size 2), j=1
                // adds one (size 3), j=2 adds none. Index j therefore always exists before its
                // fields are set.
                for (int j = 0; j < aRemoteProduct.inputsData.mInputs[i].getSensors().size(); j++) {
                    if (inputsData.mInputs[i].getSensors().size() < aRemoteProduct.inputsData.mInputs[i].getSensors().size())
                        inputsData.mInputs[i].getSensors().add(new Input());

                    inputsData.mInputs[i].getSensors().get(j).setId(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getId());
                    inputsData.mInputs[i].getSensors().get(j).setType(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getType());
                    inputsData.mInputs[i].getSensors().get(j).setName(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getName());
                    inputsData.mInputs[i].getSensors().get(j).setChannel(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getChannel());
                    inputsData.mInputs[i].getSensors().get(j).setSubType(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getSubType());
                    inputsData.mInputs[i].getSensors().get(j).setUnitType(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getUnitType());
                    inputsData.mInputs[i].getSensors().get(j).setFunction(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getFunction());
                    inputsData.mInputs[i].getSensors().get(j).setReverseFunction(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getReverseFunction());
                    inputsData.mInputs[i].getSensors().get(j).setLowThreshold(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getLowThreshold());
                    inputsData.mInputs[i].getSensors().get(j).setHighThreshold(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getHighThreshold());
                    inputsData.mInputs[i].getSensors().get(j).setLastComputedMeasure(aRemoteProduct.inputsData.mInputs[i].getSensors().get(j).getLastComputedMeasure());
                }
            }
        }

        // IPX state is copied only when this product has ipxData. This covers the IPX type and
        // parent, last communication, IPX JSON, per-output IPX JSON and ids, and each input's raw
        // value and last measure date.
        if (ipxData != null) {
            ipxData.setmIpxType(aRemoteProduct.ipxData.getmIpxType());
            ipxData.setParentIpxIdentifier(aRemoteProduct.ipxData.getParentIpxIdentifier());
            ipxData.setLastIPXCommunication(aRemoteProduct.ipxData.getLastIPXCommunication());
            ipxData.setIpxDataJson(aRemoteProduct.ipxData.getIpxDataJson());
            for (int i = 0; i < outputs.size() && i < aRemoteProduct.outputs.size() && i < manufacturerData.getNbOut(); i++) {
                outputs.get(i).setIpxDataJSON(aRemoteProduct.outputs.get(i).getIpxDataJSON());
                outputs.get(i).setPendingIpxDataJson(aRemoteProduct.outputs.get(i).getPendingIpxDataJson());
                // Output ids are taken from the remote copy together with the current and pending
                // IPX JSON, for outputs up to getNbOut.
                outputs.get(i).setmId(aRemoteProduct.outputs.get(i).getmId());
            }

            for (int i = 0; i < inputsData.mInputs.length && i < aRemoteProduct.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                inputsData.mInputs[i].setCurrentRawValue(aRemoteProduct.inputsData.mInputs[i].getCurrentRawValue());
                inputsData.mInputs[i].setLastMeasureDate(aRemoteProduct.inputsData.mInputs[i].getLastMeasureDate());
            }
        }

        // The copy runs from remote to local: the remote metadata writes its fields into this
        // product's metadata object.
        aRemoteProduct.metadata.copyFieldsTo(metadata);
    }

    /**
     * Adds an inputs array to json with one entry per index 0 to getNbIn-1. It reads mInputs
     * directly by that index, so mInputs must hold at least getNbIn entries. Each entry carries
     * id, unit code, both expressions, thresholds and a 1-based index. On JSONException the trace
     * is printed and json keeps whatever was put before the failure.
     */
    public void jsonIJCRemoteConfigurationEncode(JSONObject json) {
        try {
            if (inputsData != null) {
                JSONArray inputs = new JSONArray();
                for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                    JSONObject input = new JSONObject();
                    input.put("id", inputsData.mInputs[i].getId());
                    input.put("unit", inputsData.mInputs[i].getUnitType().getIntValue());
                    input.put("expression", inputsData.mInputs[i].getFunction());
                    input.put("expressionInverse", inputsData.mInputs[i].getReverseFunction());
                    // A threshold equal to 2.147483647E9 (2147483647) is written as JSON null
                    // instead of its number; any other value is written as is. The sensor entries
                    // below follow the same rule.
                    input.put("lowThreshold", inputsData.mInputs[i].getLowThreshold() != 2.147483647E9 ? inputsData.mInputs[i].getLowThreshold() : JSONObject.NULL);
                    input.put("highThreshold", inputsData.mInputs[i].getHighThreshold() != 2.147483647E9 ? inputsData.mInputs[i].getHighThreshold() : JSONObject.NULL);
                    // Nested sensors are sent only when usesBusConnectedSensor holds, which is
                    // types 76 and 77. For other types the entry has no sensors key at all.
                    if (this.usesBusConnectedSensor()) {
                        JSONArray sensors = new JSONArray();
                        for (int j = 0; j < inputsData.mInputs[i].getSensors().size(); j++) {
                            JSONObject sensor = new JSONObject();
                            sensor.put("id", inputsData.mInputs[i].getSensors().get(j).getId());
                            sensor.put("unit", inputsData.mInputs[i].getSensors().get(j).getUnitType().getIntValue());
                            sensor.put("expression", inputsData.mInputs[i].getSensors().get(j).getFunction());
                            sensor.put("expressionInverse", inputsData.mInputs[i].getSensors().get(j).getReverseFunction());
                            sensor.put("lowThreshold", inputsData.mInputs[i].getSensors().get(j).getLowThreshold() != 2.147483647E9 ? inputsData.mInputs[i].getSensors().get(j).getLowThreshold() : JSONObject.NULL);
                            sensor.put("highThreshold", inputsData.mInputs[i].getSensors().get(j).getHighThreshold() != 2.147483647E9 ? inputsData.mInputs[i].getSensors().get(j).getHighThreshold() : JSONObject.NULL);
                            sensors.put(sensor);
                        }
                        input.put("sensors", sensors);
                    }
                    // The index is 1-based: the input at array position 0 is sent with index 1.
                    input.put("index", i + 1);
                    inputs.put(input);
                }
                json.put("inputs", inputs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the programming blocks in order: irrigation, lighting, pool, then agricultural. It
     * stops at the first difference. A block that is null on this product counts as unchanged,
     * whatever the remote holds.
     */
    public boolean isProgrammingDifferent(final Product aRemoteProduct) {
        if (irrigationData != null && irrigationData.isProgrammingDifferent(aRemoteProduct.irrigationData))
            return true;

        if (lightingData != null && lightingData.isProgrammingDifferent(aRemoteProduct.lightingData))
            return true;

        if (poolProgramming != null && poolProgramming.isProgrammingDifferent(aRemoteProduct.poolProgramming))
            return true;

        return agriculturalData != null && agriculturalData.isProgrammingDifferent(aRemoteProduct.agriculturalData);
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean isDemo) {
        this.isDemo = isDemo;
    }

    /**
     * Decides by product family whether the product is reached asynchronously. A LoRaWAN product
     * qualifies when online and not over Bluetooth. A relay qualifies only if it is itself
     * cellular, online and not over Bluetooth. Any other product qualifies when its parent serial
     * decodes to a cellular type and it is online through that parent with no parent Bluetooth
     * device.
     */
    public boolean isAsynchronouslyAccessed() {
        if (isLoRaWANProduct()) {
            return communicationData.isOnline() && !communicationData.isByBluetooth();

        } else if (isRelayProduct()) {
            return isCellular() && communicationData.isOnline() && !communicationData.isByBluetooth();

        } else {
            return !generalData.getParentSN().isEmpty() && isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN())) && communicationData.isOnline() && communicationData.isByParent() && communicationData.getParentBluetoothDevice() == null;
        }
    }

    /**
     * Online through a parent whose serial decodes to a cellular type. Unlike the last branch of
     * isAsynchronouslyAccessed, this check ignores whether a parent Bluetooth device is held.
     */
    public boolean isRemoteAccessedThroughACellularParent() {
        return communicationData.isOnline() && communicationData.isByParent() && hasCellularParent();
    }

    /**
     * An empty parent serial means no parent, so the type lookup is skipped and false is returned.
     */
    public boolean hasCellularParent() {
        return !generalData.getParentSN().isEmpty() && isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN()));
    }

    /**
     * Login is required only when no user token is stored and the type code is 26 or 254. Once a
     * token exists the result is false for every type.
     */
    public static boolean isLoginRequired(final int t) {
        return App.getInstance().getUserToken().isEmpty() && (t == 26 || t == 254);
    }

    /**
     * Returns true only for the listed type codes. Any code not listed, including a new one,
     * counts as not battery powered. Several relay codes (8, 12, 14, 15) also appear here.
     */
    public boolean isBattery() {
        return manufacturerData.getType() == 242 ||
               manufacturerData.getType() == 250 ||
               manufacturerData.getType() == 226 ||
               manufacturerData.getType() == 82 ||
               manufacturerData.getType() == 98 ||
               manufacturerData.getType() == 230 ||
               manufacturerData.getType() == 238 ||
               manufacturerData.getType() == 117 ||
               manufacturerData.getType() == 126 ||
               manufacturerData.getType() == 116 ||
               manufacturerData.getType() == 124 ||
               manufacturerData.getType() == 8 ||
               manufacturerData.getType() == 12 ||
               manufacturerData.getType() == 15 ||
               manufacturerData.getType() == 14 ||
               manufacturerData.getType() == 178 ||
               manufacturerData.getType() == 214 ||
               manufacturerData.getType() == 222 ||
               manufacturerData.getType() == 26 ||
               manufacturerData.getType() == 148 ||
               manufacturerData.getType() == 102 ||
               manufacturerData.getType() == 110 ||
               manufacturerData.getType() == 29 ||
               manufacturerData.getType() == 30 ||
               manufacturerData.getType() == 55 ||
               manufacturerData.getType() == 58 ||
               manufacturerData.getType() == 59 ||
               manufacturerData.getType() == 76 ||
               manufacturerData.getType() == 77 ||
               manufacturerData.getType() == 99 ||
               manufacturerData.getType() == 4095;
    }

    /**
     * Relay type codes; the static isRelayProduct(int) holds the same list.
     * getPrefferedRequester's general rules give relays an HttpRequester before they look at the
     * Bluetooth and network flags. dissociation and cellularMaintenance also branch on this check.
     */
    public boolean isRelayProduct() {
        return manufacturerData.getType() == 1 ||
               manufacturerData.getType() == 9 ||
               manufacturerData.getType() == 5 ||
               manufacturerData.getType() == 13 ||
               manufacturerData.getType() == 8 ||
               manufacturerData.getType() == 12 ||
               manufacturerData.getType() == 15 ||
               manufacturerData.getType() == 14 ||
               manufacturerData.getType() == 6 ||
               manufacturerData.getType() == 16 ||
               manufacturerData.getType() == 17 ||
               manufacturerData.getType() == 19 ||
               manufacturerData.getType() == 20;
    }

    /**
     * Watering capability is defined by the presence of irrigationData, not by a type code.
     */
    public boolean isWateringProduct() {
        return irrigationData != null;
    }

    public boolean isIpxProduct() {
        return manufacturerData.getType() == IPX.TYPE;
    }

    /**
     * True for an IPX whose ipxData reports type 1.
     */
    public boolean isPoolTechIPXTreatmentDevice() {
        return manufacturerData.getType() == IPX.TYPE && ipxData.getmIpxType() == 1;
    }

    /**
     * Each call builds a new list, so a caller may change the returned list without affecting
     * later calls.
     */
    public static ArrayList<Integer> getWateringTypes() {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(230);
        types.add(214);
        types.add(116);
        types.add(38);

        return types;
    }

    /**
     * Only codes 71 and 74 are listed here, while isLightingV2Product accepts six codes.
     */
    public static ArrayList<Integer> getLightingTypes() {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(71);
        types.add(74);

        return types;
    }

    /**
     * Category counterparts of the type lists. Each category's codes come from
     * ProductCategory.getTypes, and every call returns a new list.
     */
    public static ArrayList<Product.ProductCategory> getLightingCategories() {
        ArrayList<Product.ProductCategory> categories = new ArrayList<>();
        categories.add(Product.ProductCategory.lrol);
        categories.add(Product.ProductCategory.lrlight);
        return categories;
    }

    public static ArrayList<Product.ProductCategory> getWateringCategories() {
        ArrayList<Product.ProductCategory> categories = new ArrayList<>();
        categories.add(Product.ProductCategory.lrip);
        categories.add(Product.ProductCategory.lripfl);
        categories.add(Product.ProductCategory.lrms);
        categories.add(Product.ProductCategory.lris);
        return categories;
    }

    /**
     * Pool categories, including sweelerRobot, poolTechnoTreatementDevice and
     * twoWirePowerMonitoringController. All three map to IPX.TYPE in getTypes.
     */
    public static ArrayList<Product.ProductCategory> getPoolCategories() {
        ArrayList<Product.ProductCategory> categories = new ArrayList<>();
        categories.add(Product.ProductCategory.lrmas);
        categories.add(Product.ProductCategory.lrpg);
        categories.add(Product.ProductCategory.lrpc);
        categories.add(Product.ProductCategory.lrpr);
        categories.add(Product.ProductCategory.sweelerRobot);
        categories.add(Product.ProductCategory.poolTechnoTreatementDevice);
        categories.add(Product.ProductCategory.distributionBoard);
        categories.add(Product.ProductCategory.lrpoolextender);
        categories.add(Product.ProductCategory.lrpb);
        categories.add(Product.ProductCategory.lrpswan);
        categories.add(Product.ProductCategory.lrniv);
        categories.add(Product.ProductCategory.poolEdge);
        categories.add(Product.ProductCategory.emecBoard);
        categories.add(Product.ProductCategory.lrcan);
        categories.add(Product.ProductCategory.twoWirePowerMonitoringController);
        return categories;
    }

    public static ArrayList<Product.ProductCategory> getRelayCategories() {
        ArrayList<Product.ProductCategory> categories = new ArrayList<>();
        categories.add(Product.ProductCategory.lrmb10);
        categories.add(Product.ProductCategory.lrmb30);
        categories.add(Product.ProductCategory.bstCompact);
        return categories;
    }

    public boolean isLightingProduct() {
        return lightingData != null;
    }

    /**
     * A pure type check, independent of whether lightingData exists. isLightingProduct checks the
     * block instead.
     */
    public boolean isLightingV2Product() {
        return manufacturerData.getType() == 71 ||
                manufacturerData.getType() == 79 ||
                manufacturerData.getType() == 74 ||
                manufacturerData.getType() == 75 ||
                manufacturerData.getType() == 87 ||
                manufacturerData.getType() == 89;
    }

    public boolean isMistingProduct() {
        return mistingData != null;
    }

    public boolean isSensorProduct() {
        return inputsData != null;
    }

    public boolean isAgriculturalProduct() {
        return agriculturalData != null;
    }

    /**
     * Only type codes 226 and 34 let the programming type be changed.
     */
    public boolean isProgrammationTypeEditable() {
        return manufacturerData.getType() == 226 ||
                manufacturerData.getType() == 34;
    }

    /**
     * Holds exactly the isLoRaChild list plus 242 and 250. isWifiAndHttp, isWifiAndTcp and
     * isWifiAndHttpV2 use this check to read the parent's firmware major version instead of the
     * product's own. handleInventoryUpdate uses it to pick candidate children.
     */
    public boolean isRadioProduct() {
        return manufacturerData.getType() == 242 ||
               manufacturerData.getType() == 250 ||
               manufacturerData.getType() == 230 ||
               manufacturerData.getType() == 238 ||
               manufacturerData.getType() == 117 ||
               manufacturerData.getType() == 126 ||
               manufacturerData.getType() == 116 ||
               manufacturerData.getType() == 124 ||
               manufacturerData.getType() == 214 ||
               manufacturerData.getType() == 222 ||
               manufacturerData.getType() == 38 ||
               manufacturerData.getType() == 46 ||
               manufacturerData.getType() == 148 ||
               manufacturerData.getType() == 151 ||
               manufacturerData.getType() == 21 ||
               manufacturerData.getType() == 25 ||
               manufacturerData.getType() == 29 ||
               manufacturerData.getType() == 30 ||
               manufacturerData.getType() == 110 ||
               manufacturerData.getType() == 102 ||
               manufacturerData.getType() == 79 ||
               manufacturerData.getType() == 71 ||
               manufacturerData.getType() == 33 ||
               manufacturerData.getType() == 48 ||
               manufacturerData.getType() == 73 ||
               manufacturerData.getType() == 47 ||
               manufacturerData.getType() == 42 ||
               manufacturerData.getType() == 58 ||
               manufacturerData.getType() == 59 ||
               manufacturerData.getType() == 74 ||
               manufacturerData.getType() == 75 ||
               manufacturerData.getType() == 87 ||
               manufacturerData.getType() == 89 ||
               manufacturerData.getType() == 100 ||
               manufacturerData.getType() == 104 ||
               manufacturerData.getType() == 76 ||
               manufacturerData.getType() == 77 ||
               manufacturerData.getType() == 99 ||
               manufacturerData.getType() == 4095;
    }

    /**
     * getLoraStatus uses this list to apply the parent-aware link rules.
     */
    public boolean isLoRaChild() {
        return manufacturerData.getType() == 230 ||
                manufacturerData.getType() == 238 ||
                manufacturerData.getType() == 117 ||
                manufacturerData.getType() == 126 ||
                manufacturerData.getType() == 116 ||
                manufacturerData.getType() == 124 ||
                manufacturerData.getType() == 214 ||
                manufacturerData.getType() == 222 ||
                manufacturerData.getType() == 38 ||
                manufacturerData.getType() == 46 ||
                manufacturerData.getType() == 148 ||
                manufacturerData.getType() == 151 ||
                manufacturerData.getType() == 21 ||
                manufacturerData.getType() == 25 ||
                manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 102 ||
                manufacturerData.getType() == 110 ||
                manufacturerData.getType() == 79 ||
                manufacturerData.getType() == 71 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 48 ||
                manufacturerData.getType() == 73 ||
                manufacturerData.getType() == 47 ||
                manufacturerData.getType() == 42 ||
                manufacturerData.getType() == 58 ||
                manufacturerData.getType() == 59 ||
                manufacturerData.getType() == 74 ||
                manufacturerData.getType() == 75 ||
                manufacturerData.getType() == 87 ||
                manufacturerData.getType() == 89 ||
                manufacturerData.getType() == 100 ||
                manufacturerData.getType() == 104 ||
                manufacturerData.getType() == 76 ||
                manufacturerData.getType() == 77 ||
                manufacturerData.getType() == 99 ||
                manufacturerData.getType() == 4095;
    }

    /**
     * Types 26 and 55. getLoRaType reports 55 as 148, and getLoraStatus grades these products
     * without a radio communication date.
     */
    public boolean isLoRaWANProduct() {
        return manufacturerData.getType() == 26 ||
               manufacturerData.getType() == 55;
    }

    /**
     * Delegates to the static list so the instance check and the type-code check cannot disagree;
     * isUSProduct below does the same.
     */
    public boolean isHybridProduct() {
        return isHybridProduct(manufacturerData.getType());
    }

    public boolean isUSProduct() {
        return isUSProductType(manufacturerData.getType());
    }

    /**
     * Types 48, 42 and 73 count as variable-speed. pumpDefaultSpeedSequence relies on this check.
     */
    public boolean usesVariableSpeedPump() {
        return manufacturerData.getType() == 48 ||
                manufacturerData.getType() == 42 ||
                manufacturerData.getType() == 73;
    }

    /**
     * Type 73 gets its own default first. The other variable-speed types (48 and 42) get 29456,
     * and every other type gets 4368.
     */
    public int pumpDefaultSpeedSequence() {
        if (manufacturerData.getType() == 73)
            return 63280;

        return usesVariableSpeedPump() ? 29456 : 4368;
    }

    public void SetXMLLink(final XML_BaseLink link) {
        mXMLLink = link;
        mHTTPLink = null;
    }

    public void SetHTTPLink(final HTTP_BaseLink link) {
        mXMLLink = null;
        mHTTPLink = link;
    }

    /**
     * A product fits a pool if it belongs to any of these groups: pool programming, pool sensor,
     * pressure analyzer, relay, robot controller, IPX, water level regulator or CAN level
     * indicator. Lighting codes 71, 79, 87 and 89 also fit.
     */
    public boolean canBeAddedToPool() {
        return isPoolProgrammingProduct() ||
               isPoolSensorProduct() ||
               isPressureAnalyzer() ||
               isRelayProduct() ||
               isSweelerRobotController() ||
               isIpxProduct() ||
               isWaterLevelRegulator() ||
                isCanLevelIndicator() ||
               manufacturerData.getType() == 71 ||
               manufacturerData.getType() == 79 ||
               manufacturerData.getType() == 87 ||
               manufacturerData.getType() == 89;
    }

    /**
     * Products that do not fit a pool go to the garden. Relays and products with lightingData fit
     * both, so such a product passes both canBeAddedToPool and this check.
     */
    public boolean canBeAddedToGarden() {
        return !canBeAddedToPool() || isRelayProduct() || isLightingProduct();
    }

    public boolean isPoolProgrammingProduct() {
        return manufacturerData.getType() == 151 ||
                manufacturerData.getType() == 21 ||
                manufacturerData.getType() == 48 ||
                manufacturerData.getType() == 73 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 42 ||
                manufacturerData.getType() == 23;
    }

    /**
     * Firmware gate on major.minor.build. Types 48 and 73 always need all frames. Types 21 and 23
     * need a version above 6.2.30, and type 33 a version above 6.2.3. Example for type 21: 6.2.31
     * gives true, 6.2.30 false, 6.3.0 true, 6.1.99 false. Every other type gives false.
     */
    public boolean needsAllFiltrationFrames() {
        if (manufacturerData.getType() == 48 || manufacturerData.getType() == 73) return true;
        if (manufacturerData.getType() == 21 || manufacturerData.getType() == 23) {
            if (manufacturerData.getMajorVSoft() > 6) return true;
            else if (manufacturerData.getMajorVSoft() == 6) {
                if (manufacturerData.getMinorVSoft() > 2) return true;
                else if (manufacturerData.getMinorVSoft() == 2) {
                    return manufacturerData.getBuildVSoft() > 30;
                }
            }
        }
        else if (manufacturerData.getType() == 33) {
            if (manufacturerData.getMajorVSoft() > 6) return true;
            else if (manufacturerData.getMajorVSoft() == 6) {
                if (manufacturerData.getMinorVSoft() > 2) return true;
                else if (manufacturerData.getMinorVSoft() == 2) {
                    return manufacturerData.getBuildVSoft() > 3;
                }
            }
        }
        return false;
    }

    public boolean isPoolSensorProduct() {
        return manufacturerData.getType() == 148 ||
               manufacturerData.getType() == 25 ||
               manufacturerData.getType() == 33 ||
               manufacturerData.getType() == 47 ||
               manufacturerData.getType() == 55 ||
               manufacturerData.getType() == 42 ||
                manufacturerData.getType() == 76 ||
               manufacturerData.getType() == 77;
    }

    public boolean isLRPoolExtender() {
        return manufacturerData.getType() == 87 ||
                manufacturerData.getType() == 89;
    }

    /**
     * Any product with at least one output counts as a controller, whatever its type code.
     */
    public boolean isPoolControllerProduct() {
        return manufacturerData.getNbOut() != 0;
    }

    public boolean isPressureAnalyzer() {
        return manufacturerData.getType() == 29 || manufacturerData.getType() == 30;
    }

    public boolean isWaterLevelRegulator() {
        return manufacturerData.getType() == 58 ||
               manufacturerData.getType() == 59 ||
                manufacturerData.getType() == 100 ||
                manufacturerData.getType() == 104;
    }

    public boolean isCanLevelIndicator() {
        return manufacturerData.getType() == 99 ||
                 manufacturerData.getType() == 4095;
    }

    /**
     * This check and isTwoWirePowerMonitoringController both test ipxData for null before reading
     * it. They differ only in the ipxData type: 2 here, 6 there.
     */
    public boolean isSweelerRobotController() {
        return manufacturerData.getType() == IPX.TYPE && ipxData != null && ipxData.getmIpxType() == 2;
    }

    public boolean isTwoWirePowerMonitoringController() {
        return manufacturerData.getType() == IPX.TYPE && ipxData != null && ipxData.getmIpxType() == 6;
    }

    /**
     * Shared constructor body. It creates the manufacturer, installation, general, communication
     * and metadata blocks and twelve outputs, and sets the optional feature blocks to null.
     * poolProgramming, indicatorsData and ipxData are not assigned here, so they keep the field
     * default of null.
     */
    private void DansConstructeurs() {
        manufacturerData = new ManufacturerData();
        installationData = new InstallationData();
        generalData = new GeneralData();
        communicationData = new CommunicationData();
        metadata = new MetaData();

        outputs = new ArrayList<Output>();
        // Outputs are numbered by position, 0 to 11, whatever output count the device reports
        // later.
        for (int i = 0; i < 12; i++)
            outputs.add(new Output(i));

        irrigationStatusData = null;
        irrigationData = null;

        mistingData = null;

        lightingData = null;
        lightingStatusData = null;

        relayScanStatusData = null;
        relayInventory = null;

        agriculturalData = null;
        agriculturalStatusData = null;

        inputsData = null;

        loRaWANData = null;
    }

    /**
     * Names are compared pairwise up to the shorter list, including outputs beyond getNbOut.
     */
    public boolean areStationsNameDifferent(final Product aProduct) {
        for (int i = 0; i < outputs.size() && i < aProduct.outputs.size(); i++) {
            if (!aProduct.outputs.get(i).getName().equals(outputs.get(i).getName()))
                return true;
        }
        return false;
    }

    /**
     * Resets the name of every output in the list, including those beyond getNbOut.
     */
    public void resetStationsName() {
        for (int i = 0; i < outputs.size() ; i++)
            outputs.get(i).resetName();
    }

    /**
     * Copies the demo flag, name, frost-free flag, board metadata, outputs (up to the shorter
     * list), programming, inputs and indicators. Always returns true.
     */
    public boolean copyFieldsTo(final Product aProduct) {
        aProduct.isDemo = isDemo;
        aProduct.generalData.setName(generalData.getName());
        aProduct.generalData.setFrostFreeEnabled(generalData.isFrostFreeEnabled());

        aProduct.metadata.setDistributionBoard(metadata.isDistributionBoard());
        aProduct.metadata.setBoardKind(metadata.getBoardKind());

        for (int i = 0; i < outputs.size() & i < aProduct.outputs.size(); i++)
            outputs.get(i).copyFieldsTo(aProduct.outputs.get(i));
        // copyProgrammingTo checks only that this product has each block, not the target. The
        // inputs and indicators copies below require both sides to hold the block.
        copyProgrammingTo(aProduct);
        if (inputsData != null && aProduct.inputsData != null)
            inputsData.copyFieldsTo(aProduct.inputsData);
        if (indicatorsData != null && aProduct.indicatorsData != null)
            indicatorsData.copyFieldsTo(aProduct.indicatorsData);
        return true;
    }

    /**
     * Copies each programming block this product has into the target's matching block. It returns
     * true in every case, so the result carries no information.
     */
    public boolean copyProgrammingTo(final Product aProduct) {
        if (irrigationData != null)
            irrigationData.copyFieldsTo(aProduct.irrigationData);

        if (lightingData != null)
            lightingData.copyFieldsTo(aProduct.lightingData);

        if (poolProgramming != null)
            poolProgramming.copyFieldsTo(aProduct.poolProgramming);

        if (agriculturalData != null)
            agriculturalData.copyFieldsTo(aProduct.agriculturalData);
        return true;
    }

    /**
     * Copies status only: battery voltage, signal strength, connection flags and board metadata.
     * The target's Bluetooth flag follows whether this product holds a Bluetooth device, not this
     * product's own flag.
     */
    public void copyStatusTo(final Product aProduct) {
        aProduct.generalData.setBatteryVoltage(generalData.getBatteryVoltage());
        aProduct.generalData.setRssi(generalData.getRssi());

        // Online is only ever set here, never cleared, so an offline source leaves the target's
        // online state as it was.
        if (this.communicationData.isOnline())
            aProduct.communicationData.setOnline();
        aProduct.communicationData.setByNet(this.communicationData.isByNet());
        aProduct.communicationData.setByWebSrv(this.communicationData.isByWebSrv());
        aProduct.communicationData.setByBluetooth(communicationData.getBluetoothDevice() != null);

        aProduct.metadata.setDistributionBoard(metadata.isDistributionBoard());
        aProduct.metadata.setBoardKind(metadata.getBoardKind());
    }

    /**
     * Key of the outputs array in the local store format; the web format uses
     * JSON_CTES_WEB_OUTPUTS.
     */
    public static final String JSON_CTES_OUTPUTS = "Outputs";
    /**
     * Writes the local store format. Manufacturer and general data go at the top level, all
     * outputs under Outputs, then communication data, isDemo as 1 or 0, and a nested metadata
     * object. Each put has its own try block, so one JSONException does not stop the later
     * sections.
     */
    public void jsonEncode(JSONObject json) {
        this.manufacturerData.jsonEncode(json);
        this.generalData.jsonEncode(json);

        try {
            JSONArray outputs = new JSONArray();
            // Encodes every output in the list, not just the first getNbOut. jsonDecode stops at
            // getNbOut when reading them back.
            for (int i = 0; i < this.outputs.size() ; i++)
                outputs.put(this.outputs.get(i).jsonEncode());
            json.put(JSON_CTES_OUTPUTS, outputs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.communicationData.jsonEncode(json);

        try {
            json.put("isDemo", this.isDemo() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject metadataJson = new JSONObject();
            this.metadata.jsonEncode(metadataJson);
            json.put("metadata", metadataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final String JSON_CTES_WEB_OUTPUTS = "outputs";
    /**
     * Web-format counterpart of jsonEncode: general data, outputs limited to getNbOut,
     * communication data and metadata. Manufacturer data and the demo flag are not written in this
     * format.
     */
    public void jsonIJCEncode(JSONObject json) {
        this.generalData.jsonIJCEncode(json);

        try {
            JSONArray outputs = new JSONArray();
            // Each output receives this product so it can read product-level details while
            // encoding.
            for (int i = 0; i < this.outputs.size() && i < manufacturerData.getNbOut(); i++)
                outputs.put(this.outputs.get(i).jsonIJCEncode(this));
            json.put(JSON_CTES_WEB_OUTPUTS, outputs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.communicationData.jsonIJCEncode(json);

        try {
            JSONObject metadataJson = new JSONObject();
            this.metadata.jsonIJCEncode(metadataJson);
            json.put("metadata", metadataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses jsonEncode. Manufacturer data is decoded first because getNbOut, which bounds the
     * outputs loop, comes from it. Example: nbOut 4 with twelve stored outputs decodes only
     * outputs 0 to 3, and the rest keep their current values.
     */
    public void jsonDecode(JSONObject json) {
        this.manufacturerData.jsonDecode(json);
        this.generalData.jsonDecode(json);

        try {
            JSONArray myOutputs = json.getJSONArray(JSON_CTES_OUTPUTS);
            // A missing Outputs array throws, is printed, and leaves every output unchanged.
            // Decoding then continues with communication data.
            for (int i = 0; i < myOutputs.length() && i < outputs.size() && i < manufacturerData.getNbOut(); i++) {
                JSONObject myOutput = myOutputs.getJSONObject(i);
                outputs.get(i).jsonDecode(myOutput);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.communicationData.jsonDecode(json);

        // A missing isDemo key reads as 0, so the product becomes non-demo.
        this.setDemo(json.optInt("isDemo", 0) == 1);

        // If the metadata object is missing, the exception is printed and this.metadata keeps its
        // current fields.
        try {
            JSONObject metaDataJson = json.getJSONObject("metadata");
            this.metadata.jsonDecode(metaDataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses the web format. A status object, when present, is processed by URLStatus before any
     * other field is decoded.
     */
    public void jsonIJCDecode(JSONObject json) {
        // optJSONObject returns null when the key is absent or is not an object, so status
        // handling is simply skipped in that case.
        JSONObject status = json.optJSONObject(JSON_CTES_WEB_STATUS);
        if (status != null) {
            URLStatus urlStatus = new URLStatus(this);
            urlStatus.handleState(status.toString());
        }

        this.manufacturerData.jsonIJCDecode(json);
        this.generalData.jsonIJCDecode(json);

        try {
            JSONArray myOutputs = json.getJSONArray(JSON_CTES_WEB_OUTPUTS);
            // Outputs are placed by their own index field, not by array position. An entry without
            // an index (read as -1), or with an index at or above the list size, is skipped.
            // Example: entries with index 3 and index 20 update only output 3.
            for (int i = 0; i < myOutputs.length(); i++) {
                JSONObject myOutput = myOutputs.getJSONObject(i);
                int index = myOutput.optInt("index", -1);

                if (index != -1 && index < outputs.size()) {
                    // The output decoder is told whether this is a watering product, meaning
                    // whether irrigationData is present.
                    outputs.get(index).jsonIJCDecode(myOutput, this.isWateringProduct());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.communicationData.jsonIJCDecode(json);

        try {
            JSONObject metaDataJson = json.getJSONObject("metadata");
            this.metadata.jsonIJCDecode(metaDataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A distribution-board flag in metadata overrides the type mapping. Otherwise the static
     * getPlatformType gives the platform string, which is empty for an unknown code.
     */
    public String getPlatformType() {
        if (this.metadata != null && this.metadata.isDistributionBoard())
            return "distribution-board";

        return getPlatformType(manufacturerData.getType());
    }

    /**
     * Firmware gates by major version. V6 is any Bluetooth type at major 6 or above. V5 needs
     * major 5 or above and type 226, 34, 98 or 178. V3 needs exactly major 3 on type 34. V1 is any
     * Bluetooth type below major 3. The gates overlap: type 226 at major 6 passes both V6 and V5.
     */
    public boolean isBluetoothAndV6() {
        return this.isBluetooth() && manufacturerData.getMajorVSoft() >= 6;
    }

    public boolean isBluetoothAndV5() {
        return this.isBluetooth() && manufacturerData.getMajorVSoft() >= 5 && (manufacturerData.getType() == 226 ||
                                                                               manufacturerData.getType() == 34 ||
                                                                               manufacturerData.getType() == 98 ||
                                                                               manufacturerData.getType() == 178);
    }

    public boolean isBluetoothAndV3() {
        return this.isBluetooth() && manufacturerData.getMajorVSoft() == 3 && manufacturerData.getType() == 34;
    }

    public boolean isBluetoothAndV1() {
        return this.isBluetooth() && manufacturerData.getMajorVSoft() < 3;
    }

    /**
     * The order of checks matters. Demo products are rejected first and types 254 and IPX
     * accepted. Types 82 and 66 are then rejected even if a later version test would pass. After
     * that, Bluetooth V6 or V5, or Wi-Fi HTTP at any major from 4, is enough.
     */
    public boolean isIJCCompatible()
    {
        if (this.isDemo()) return false;
        if (manufacturerData.getType() == 254 ||
            manufacturerData.getType() == IPX.TYPE) return true;
        else if (manufacturerData.getType() == 82 ||
                 manufacturerData.getType() == 66) return false;
        else if (this.isBluetoothAndV6() || this.isWifiAndHttpV2()) return true;
        else if (this.isBluetoothAndV5()) return true;
        else if (this.isWifiAndHttp()) return true;
        return false;
    }

    /**
     * Only these five categories are set up by QR code; every other category returns false.
     */
    public static boolean isQRCodeSetup(final ProductCategory productType) {
        switch (productType) {
            case taggy:
            case distributionBoard:
            case poolTechnoTreatementDevice:
            case poolEdge:
            case twoWirePowerMonitoringController: return true;

            default: break;
        }
        return false;
    }

    public boolean isBluetooth() {
        return isBluetooth(manufacturerData.getType());
    }

    /**
     * Public Wi-Fi check by type code. The version checks below use the private static isWifi
     * instead.
     */
    public boolean isWifi() {
        switch (manufacturerData.getType()) {
            case 1:
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 29:
            case 30:
            case 33:
            case 38:
            case 42:
            case 46:
            case 47:
            case 48:
            case 58:
            case 59:
            case 67:
            case 71:
            case 73:
            case 74:
            case 75:
            case 79:
            case 87:
            case 89:
            case 100:
            case 102:
            case 104:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 148:
            case 151:
            case 162:
            case 214:
            case 222:
            case 230:
            case 238:
            case 242:
            case 250: return true;
        }
        return false;
    }

    /**
     * Wi-Fi setup is limited to types 16 and 19. Network settings also accept type 6.
     */
    public boolean isWifiConfigurable() {
        return (manufacturerData.getType() == 16 || manufacturerData.getType() == 19);
    }

    public boolean isNetworkSettingsConfigurable() {
        return manufacturerData.getType() == 6 ||
               manufacturerData.getType() == 16 ||
               manufacturerData.getType() == 19;
    }

    public boolean isCellular() {
        return isCellular(manufacturerData.getType());
    }

    public boolean isPowerSourceTypeConfigurable() {
        return manufacturerData.getType() == 178;
    }

    public boolean isAccessRequestEnabled() {
        return manufacturerData.getType() == 254;
    }

    /**
     * HTTP over Wi-Fi means firmware major 4 or above. Radio products are judged by the parent's
     * major version stored in generalData. Example: a radio child whose parent reports 5 is HTTP,
     * not TCP, and not HTTP V2.
     */
    public boolean isWifiAndHttp() {
        boolean isV4OrHigher;
        if (this.isRadioProduct()) {
            isV4OrHigher = generalData.getParentMajorVSoft() >= 4;
        } else {
            isV4OrHigher = manufacturerData.getMajorVSoft() >= 4;
        }
        return isWifi(manufacturerData.getType()) && isV4OrHigher;
    }

    /**
     * Complement of isWifiAndHttp among Wi-Fi types: the relevant major version is below 4. A
     * non-Wi-Fi type is neither HTTP nor TCP.
     */
    public boolean isWifiAndTcp() {
        boolean isV4OrHigher;
        if (this.isRadioProduct()) {
            isV4OrHigher = generalData.getParentMajorVSoft() >= 4;
        } else {
            isV4OrHigher = manufacturerData.getMajorVSoft() >= 4;
        }
        return isWifi(manufacturerData.getType()) && !isV4OrHigher;
    }

    /**
     * Same version source as isWifiAndHttp, with a threshold of 6 instead of 4.
     */
    public boolean isWifiAndHttpV2() {
        boolean isV6OrHigher;
        if (this.isRadioProduct()) {
            isV6OrHigher = generalData.getParentMajorVSoft() >= 6;
        } else {
            isV6OrHigher = manufacturerData.getMajorVSoft() >= 6;
        }
        return isWifi(manufacturerData.getType()) && isV6OrHigher;
    }

    /**
     * Returns the serial characters from length-12 (type 254) or length-10 (other types) up to
     * length-4. Example: a 16-character serial of a non-254 type yields characters 6 to 11, six in
     * all. An empty serial returns an empty string. A non-empty serial shorter than the offset
     * makes substring throw.
     */
    public String getMacAddressTail()
    {
        if (manufacturerData.getSN().isEmpty()) return "";
        return manufacturerData.getSN().substring(manufacturerData.getSN().length() - (manufacturerData.getType() == 254 ? 12 : 10), manufacturerData.getSN().length() - 4);
    }

    /**
     * Builds the default name from a type prefix plus getMacAddressTail. Some prefixes embed
     * getNbOut: type 230 with 4 outputs and tail ABCDEF gives LR4IP-ABCDEF. IPX products of
     * ipxData type 2 or 6 return a fixed name. Unknown codes return an empty string.
     */
    public String getDefaultName()
    {
        // These two IPX checks return before the serial tail is computed, so their fixed names
        // never carry a tail.
        if (this.isSweelerRobotController()) return "Sweeler Robot";
        if (this.isTwoWirePowerMonitoringController()) return "LoWi";
        String macTail = this.getMacAddressTail();

        switch (manufacturerData.getType())
        {
            case 6 :
                // String.format("00%02X", 7) yields 0007, so only a client code of exactly 0007
                // picks the alternate prefix. Types 21 and 151 use the same test.
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7))) {
                    return "WATBOX-" + macTail;
                }
                return  "LRMBETH-" + macTail;
            case 5 :
            case 13 : return "LRMB-" + macTail;
            case 1 :
            case 9 : return "WFMB-" + macTail;
            case 16 :
            case 17 : return "LRMB10-" + macTail;
            case 19 :
            case 20 : return "LRMB30-" + macTail;
            case 8 :
            case 12 : return "LRBST25-" + macTail;
            case 14 :
            case 15 : return "LRBST-A-" + macTail;
            // For some types the output count becomes part of the prefix. Example: type 18 with 6
            // outputs gives WF6IS- followed by the tail.
            case 18 : return "WF" + this.manufacturerData.getNbOut() + "IS-" + macTail;
            case 21 :
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7))) {
                    return "BPC-" + macTail;
                }
                return "LRPC-" + macTail;
            case 23 : return "BLPT" + this.manufacturerData.getNbOut() + "-" + macTail;
            case 25 : return "LRPG-" + macTail;
            case 26 : return "LR" + this.manufacturerData.getNbOut() + "IPWAN-" + macTail;
            case 29 :
            case 30 : return "LRPR-" + macTail;
            case 33 : return "LRPBLT-" + macTail;
            case 34 : return "BL" + this.manufacturerData.getNbOut() + "IS-" + macTail;
            case 38 :
            case 46 : return "LR" + this.manufacturerData.getNbOut() + "IS-" + macTail;
            case 42 : return "LRPB-VS-" + macTail;
            case 47 : return "LRPG2-" + macTail;
            case 48 : return "LRPCVS-" + macTail;
            case 55 : return "LRPSWAN-" + macTail;
            case 58 :
            case 59 : return "LRNIV-" + macTail;
            case 66 : return "BL" + this.manufacturerData.getNbOut() + "OL-" + macTail;
            case 67 : return "WF" + this.manufacturerData.getNbOut() + "OL-" + macTail;
            case 71 :
            case 79 : return "LR" + this.manufacturerData.getNbOut() + "OL-" + macTail;
            case 73 : return "LRPCVS2-" + macTail;
            case 74 :
            case 75 : return "LRLIGHT-" + macTail;
            case 76 :
            case 77 : return "LRMS-RS485-" + macTail;
            case 82 : return "BLNR-" + macTail;
            case 87 :
            case 89 : return "LREXT-" + macTail;
            case 98 : return "BL" + this.manufacturerData.getNbOut() + "AG-" + macTail;
            case 99 :
            case 4095 : return "LRCAN-" + macTail;
            case 100 :
            case 104 : return "LRNIV-DIN-" + macTail;
            case 102 :
            case 110 : return "LR" + this.manufacturerData.getNbOut() + "AG-" + macTail;
            case 116 :
            case 124 : return "LRMS-" + macTail;
            case 117 :
            case 126 : return "LRFL-" + macTail;
            case 148 : {
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7))) {
                    return "AC1-" + macTail;
                } else if (manufacturerData.getClientCode().equals(String.format("00%02X", 12))) {
                    return "OASSIST-" + macTail;
                }
                return "LRPS-" + macTail;
            }
            case 151 :
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7))) {
                    return "BPC-"  + macTail;
                }
                return "MPC-" + macTail;
            case 162 : return "SmartIS-" + macTail;
            case 178 : return "WB-" + macTail;
            case 214 :
            case 222 : return "LR" + this.manufacturerData.getNbOut() + "IPFL-" + macTail;
            case 226 : return "BL" + this.manufacturerData.getNbOut() + "IP-" + macTail;
            case 230 :
            case 238 : return "LR" + this.manufacturerData.getNbOut() + "IP-" + macTail;
            case 242 :
            case 250 : return "WF" + this.manufacturerData.getNbOut() + "IP-" + macTail;
            case IPX.TYPE : return "IPX-" + macTail;
            case 254 : return "Taggy-" + macTail;
        }
        return "";
    }

    /**
     * Static display name by type code. Some names come from string resources, others are fixed
     * strings. Code 3618 has a name here but no default name in getDefaultName. Unknown codes
     * return an empty string.
     */
    public static String getDisplayName(final int productType) {
        switch (productType) {
            case 1 :
            case 9 : return "WF-MB";
            case 5 :
            case 13 : return "LR-MB";
            case 6 : return "LR-MB-ETH";
            case 8 :
            case 12 : return "LR-BST";
            case 14 :
            case 15 : return "LR-BST-Autonome";
            case 16 :
            case 17 : return "LR-MB-10";
            case 18 : return "WF-IS";
            case 19 :
            case 20 : return "LR-MB-30";
            case 21 : return App.getInstance().getString(R.string.poolCommand);
            case 23 : return App.getInstance().getString(R.string.poolTimer);
            case 25 :
            case 47 : return App.getInstance().getString(R.string.indoorAnalyzer);
            case 26 : return "LR-IP-WAN";
            case 29 :
            case 30 : return App.getInstance().getString(R.string.pressureAnalyzer);
            case 33 : return App.getInstance().getString(R.string.poolBox) + " LT";
            case 34 : return "BL-IS";
            case 38 :
            case 46 : return "LR-IS";
            case 42 : return App.getInstance().getString(R.string.poolBox) + " VS";
            case 48 : return App.getInstance().getString(R.string.poolCommand) + " VS";
            case 55 : return App.getInstance().getString(R.string.poolSense) + " WAN";
            case 58 :
            case 59 :
            case 100 :
            case 104 : return App.getInstance().getString(R.string.waterLevelRegulator);
            case 66 : return "BL-OL";
            case 67 : return "WF-OL";
            case 71 :
            case 79 : return "LR-OL";
            case 73 : return App.getInstance().getString(R.string.poolCommand) + " VS2";
            case 74 :
            case 75 : return "LR-LIGHT";
            case 76 :
            case 77 : return "LR-MS-RS485";
            case 82 : return "BL-NR";
            case 87 :
            case 89 : return App.getInstance().getString(R.string.expansionModule);
            case 98 : return "BL-AG";
            case 99 :
            case 4095 : return "LR-CAN";
            case 102 :
            case 110 : return "LR-AG";
            case 116 :
            case 124 : return "LR-MS";
            case 117 :
            case 126 : return "LR-FL";
            case 148 : return App.getInstance().getString(R.string.floatingAnalyzer);
            case 162 : return "Smart-IS";
            case 178 : return "WooBee";
            case 214 :
            case 222 : return "LR-IP-FL";
            case 226 : return "BL-IP";
            case 230 :
            case 238 : return "LR-IP";
            case 242 :
            case 250 : return "WF-IP";
            case IPX.TYPE : return "IPX";
            case 254 : return "TAGGY";
            case 3618 : return "BL-KR V2.0";
        }
        return "";
    }

    /**
     * Programming counts as sent when generalData says it was sent and the last update is not
     * after the last send. Example: updated at 1000 ms and sent at 1000 ms counts as sent; updated
     * at 1200 and sent at 1000 does not.
     */
    public boolean dataHasBeenSent() {
        if (generalData.hasBeenSent()) {
            long setupDate = this.getProgrammingLastUpdatedAt();
            long sentDate = this.getProgrammingLastSentAt();
            return setupDate <= sentDate;
        }
        return false;
    }

    /**
     * Both programming dates go through WFBLUtils.getDateMillis, so dataHasBeenSent can compare
     * them as plain long values.
     */
    public long getProgrammingLastUpdatedAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingUpdatedAt());
    }

    public long getProgrammingLastSentAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingSentAt());
    }

    public FrameManager getFrameManager() {
        return mFrameManager;
    }

    /**
     * Copies through JSON: jsonEncode, then DataManager.initFromJSON. Only what jsonEncode writes
     * goes into that JSON, so programming, inputs and the other optional blocks are not part of
     * it.
     */
    @Override
    public Product clone() {
        JSONObject json = new JSONObject();
        this.jsonEncode(json);
        return DataManager.getInstance().initFromJSON(json);
    }

    /**
     * Marks the product offline, then posts a ProductEvent with code 1 on the default EventBus.
     * The bundle holds the phase of the current requester when one exists and is empty otherwise.
     */
    protected void notifyError() {
        Bundle parameter = new Bundle();

        communicationData.setOffLine();

        if (this.getRequester() != null)
            parameter.putInt("phase", this.getRequester().getPhase());

        EventBus.getDefault().post(new ProductEvent(this, 1, parameter));
    }

    public Requester getRequester() {
        return requester;
    }

    /**
     * Typical dispatch: ask for the preferred requester, store it, and delegate the call. If none
     * is available, report an error instead. Most calls below follow this pattern, and some
     * replace the transport for certain types.
     */
    @Override
    public void identification() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // The requester is stored before delegating, so getRequester and notifyError see this
            // transport while the call runs.
            this.requester = requester;
            this.requester.identification();
        } else notifyError();

    }

    /**
     * The preferred requester serves only as an availability check. Install identification always
     * runs over a new BluetoothRequester.
     */
    @Override
    public void identificationInstall() {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.identificationInstall();
        } else notifyError();
    }

    @Override
    public void exitBleInstall(final String aDeviceName, final int callingViewCode) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.exitBleInstall(aDeviceName, callingViewCode);
        } else notifyError();

    }

    @Override
    public void exitBleInstall(final String aDeviceName, final int callingViewCode, final boolean isCompatible) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.exitBleInstall(aDeviceName, callingViewCode, isCompatible);
        } else notifyError();
    }

    @Override
    public void exitWiFiInstall() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.exitWiFiInstall();
        } else notifyError();
    }

    @Override
    public void exitWiFiInstall(final InstalleWFEnAP aAccessPoint) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.exitWiFiInstall(aAccessPoint);
        } else notifyError();
    }

    @Override
    public void exitWiFiInstall(final InstalleWFEnClient aClientParam) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.exitWiFiInstall(aClientParam);
        } else notifyError();
    }

    /**
     * For types 5, 13, 6, 16 and 19 the hotspot scan is forced onto Bluetooth, whatever transport
     * was preferred. The same five types force Bluetooth in wifiConfig, readNetworkConfiguration
     * and writeNetworkConfiguration.
     */
    @Override
    public void getHotspots() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 5 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 6 ||
                manufacturerData.getType() == 16 ||
                manufacturerData.getType() == 19)
                requester = new BluetoothRequester(this);

            this.requester = requester;
            this.requester.getHotspots();
        } else notifyError();
    }

    @Override
    public void wifiConfig(final String aPassword,
                           final Hotspot aSelectedHotspot,
                           final String aLogin) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 5 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 6 ||
                manufacturerData.getType() == 16 ||
                manufacturerData.getType() == 19)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.wifiConfig(aPassword, aSelectedHotspot, aLogin);
        } else notifyError();

    }

    @Override
    public void writeName(final String aStation) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.writeName(aStation);
        } else notifyError();


    }

    @Override
    public void writeInternetParams(final GeneralData aGeneralData, boolean mUseCrypto) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.writeInternetParams(aGeneralData, mUseCrypto);
        } else notifyError();
    }

    @Override
    public void inventory() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.inventory();
        } else notifyError();
    }

    /**
     * Security code reads and writes always use a new BluetoothRequester once any transport is
     * available.
     */
    @Override
    public void readSecurityCode() {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.readSecurityCode();
        } else notifyError();

    }

    @Override
    public void writeSecurityCode(final int code) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.writeSecurityCode(code);
        } else notifyError();

    }

    @Override
    public void readConfiguration() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.readConfiguration();
        } else notifyError();

    }

    /**
     * requesterType only steers the choice of transport; the chosen requester then receives null
     * as its second argument.
     */
    @Override
    public void writeConfiguration(Product aProduct, Requester.RequesterType requesterType) {
        Requester requester = getPrefferedRequester(requesterType);
        if (requester != null) {
            this.requester = requester;
            this.requester.writeConfiguration(aProduct, null);
        } else notifyError();

    }

    /**
     * Unlike writeConfiguration, the requester type is also passed on to the chosen requester.
     */
    @Override
    public void readState(Requester.RequesterType requesterType) {
        Requester requester = getPrefferedRequester(requesterType);
        if (requester != null) {
            this.requester = requester;
            this.requester.readState(requesterType);
        } else notifyError();
    }

    /**
     * Asks for a local transport. If neither the Bluetooth nor the network flag is set,
     * getPrefferedRequester falls back to its general rules.
     */
    @Override
    public void readWifiStatus() {
        Requester requester = getPrefferedRequester(Requester.RequesterType.local);
        if (requester != null) {
            this.requester = requester;
            this.requester.readWifiStatus();
        } else notifyError();
    }

    /**
     * In this class both detection calls report an error at once, without choosing a transport.
     */
    public void detectionControl(Object outputIndex) {
        notifyError();
    }

    public void detectionState() { notifyError();}

    /**
     * Association always uses a new BluetoothRequester once any transport is available.
     */
    @Override
    public void association(final CommandeAssociation aCommand) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.association(aCommand);
        } else notifyError();
    }

    /**
     * Relays keep the preferred transport; every other product dissociates over a new
     * BluetoothRequester.
     */
    @Override
    public void dissociation(final CommandeAssociation aChildSN) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (!this.isRelayProduct())
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.dissociation(aChildSN);
        } else notifyError();


    }

    /**
     * Maintenance dissociation always uses Bluetooth and calls the requester's ordinary
     * dissociation method.
     */
    @Override
    public void maintenanceDissociation(CommandeAssociation aCommand) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.dissociation(aCommand);
        } else notifyError();
    }

    @Override
    public void testLora(String aTest) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.testLora(aTest);
        } else notifyError();
    }

    /**
     * Listed sensor types, and any product without outputs, read over Bluetooth; other products
     * keep the preferred transport. readSensorsValue uses the same list without 76 and 77.
     */
    @Override
    public void readSensorValue(int sensorIndex) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 148 ||
                manufacturerData.getType() == 151 ||
                manufacturerData.getType() == 21 ||
                manufacturerData.getType() == 25 ||
                manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 48 ||
                manufacturerData.getType() == 73 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 47 ||
                manufacturerData.getType() == 55 ||
                manufacturerData.getType() == 42 ||
                manufacturerData.getType() == 58 ||
                manufacturerData.getType() == 59 ||
                manufacturerData.getType() == 100 ||
                manufacturerData.getType() == 104 ||
                manufacturerData.getType() == 76 ||
                manufacturerData.getType() == 77 ||
                manufacturerData.getNbOut() == 0)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.readSensorValue(sensorIndex);
        } else notifyError();
    }

    @Override
    public void readSensorsValue() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 148 ||
                manufacturerData.getType() == 151 ||
                manufacturerData.getType() == 21 ||
                manufacturerData.getType() == 25 ||
                manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 48 ||
                manufacturerData.getType() == 73 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 47 ||
                manufacturerData.getType() == 55 ||
                manufacturerData.getType() == 42 ||
                manufacturerData.getType() == 58 ||
                manufacturerData.getType() == 59 ||
                manufacturerData.getType() == 100 ||
                manufacturerData.getType() == 104 ||
                manufacturerData.getNbOut() == 0)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.readSensorsValue();
        } else notifyError();
    }

    /**
     * Prefeed uses its own list. It adds 102 and 110 and leaves out 151, 21, 48, 73, 76, 77 and
     * the no-output rule.
     */
    @Override
    public void sensorPreFeed(int sensorIndex, boolean start) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 148 ||
                manufacturerData.getType() == 25 ||
                manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 47 ||
                manufacturerData.getType() == 55 ||
                manufacturerData.getType() == 42 ||
                manufacturerData.getType() == 58 ||
                manufacturerData.getType() == 59 ||
                manufacturerData.getType() == 100 ||
                manufacturerData.getType() == 104 ||
                manufacturerData.getType() == 102 ||
                manufacturerData.getType() == 110)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.sensorPreFeed(sensorIndex, start);
        } else notifyError();
    }

    /**
     * Resetting sensor data always uses a new BluetoothRequester once any transport is available.
     */
    @Override
    public void resetSensorData(int sensorIndex) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.resetSensorData(sensorIndex);
        } else notifyError();
    }
    
    @Override
    public void ackOutputsAlerts() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.ackOutputsAlerts();
        } else notifyError();
    }

    @Override
    public void ackInputsAlerts() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.ackInputsAlerts();
        } else notifyError();
    }

    /**
     * Cellular configuration is always written over Bluetooth.
     */
    @Override
    public void writeCellularConfiguration(Product aProduct) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.writeCellularConfiguration(aProduct);
        } else notifyError();
    }

    /**
     * Calibration of types 148, 25, 33, 47, 55 and 42 runs over Bluetooth. eraseSensorCalibration
     * uses the same set.
     */
    @Override
    public void calibrate(JSONObject parameter) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 148 ||
                manufacturerData.getType() == 25 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 47 ||
                manufacturerData.getType() == 55 ||
                manufacturerData.getType() == 42)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.calibrate(parameter);
        } else notifyError();
    }

    @Override
    public void eraseSensorCalibration(JSONObject parameter) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 148 ||
                manufacturerData.getType() == 25 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 47 ||
                manufacturerData.getType() == 55 ||
                manufacturerData.getType() == 42)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.eraseSensorCalibration(parameter);
        } else notifyError();
    }

    /**
     * External sensor calibration forces Bluetooth only for types 76 and 77.
     */
    @Override
    public void writeExternalSensorCalibration(JSONObject parameter) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 76 ||
                    manufacturerData.getType() == 77)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.writeExternalSensorCalibration(parameter);
        } else notifyError();
    }

    /**
     * Setup never runs over HTTP: an HttpRequester is replaced by a BluetoothRequester, and any
     * other preferred transport is kept. setupWrite applies the same rule.
     */
    @Override
    public void setupRead() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (requester instanceof HttpRequester)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.setupRead();
        } else notifyError();
    }

    @Override
    public void setupWrite() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (requester instanceof HttpRequester)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.setupWrite();
        } else notifyError();
    }

    @Override
    public void readNetworkConfiguration() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 5 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 6 ||
                manufacturerData.getType() == 16 ||
                manufacturerData.getType() == 19)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.readNetworkConfiguration();
        } else notifyError();
    }

    @Override
    public void writeNetworkConfiguration(Product aProduct) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 5 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 6 ||
                manufacturerData.getType() == 16 ||
                manufacturerData.getType() == 19)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.writeNetworkConfiguration(aProduct);
        } else notifyError();
    }

    @Override
    public void sendManualCommand(JSONObject parameter) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.sendManualCommand(parameter);
        } else notifyError();
    }

    /**
     * IPX inventory post, inventory read and IPX dissociation always use Bluetooth once any
     * transport is available.
     */
    @Override
    public void postIpxInventory(String inventory, int ipxType) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.postIpxInventory(inventory, ipxType);
        } else notifyError();
    }

    @Override
    public void getIpxInventory() {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.getIpxInventory();
        } else notifyError();
    }

    @Override
    public void dissociateIpx(int type) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.dissociateIpx(type);
        } else notifyError();
    }

    /**
     * Cellular relays run maintenance over Bluetooth; other products use the preferred transport.
     */
    @Override
    public void cellularMaintenance(final int maintenanceAction) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (this.isRelayProduct() && this.isCellular())
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.cellularMaintenance(maintenanceAction);
        } else notifyError();
    }

    /**
     * LoRaWAN configuration is always written over Bluetooth.
     */
    @Override
    public void writeLoRaWANConfiguration(Product aProduct) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.writeLoRaWANConfiguration(aProduct);
        } else notifyError();
    }

    @Override
    public void writePowerSourceType(Product aProduct) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.writePowerSourceType(aProduct);
        } else notifyError();
    }

    @Override
    public void changeMode(Boolean parameter) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.changeMode(parameter);
        } else notifyError();
    }

    /**
     * Factory reset and maintenanceRead always use a new BluetoothRequester.
     */
    @Override
    public void factoryReset() {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.factoryReset();
        } else notifyError();
    }

    @Override
    public void maintenanceRead() {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.maintenanceRead();
        } else notifyError();
    }

    /**
     * Picks a transport from a hint, then from general rules. With local, an IPX of ipxData type 2
     * gets a BluetoothSweelerRobotRequester; otherwise the Bluetooth flag, then the network flag,
     * decides. With remote, the web server flag gives HTTP. When the hint is null or yields
     * nothing, the general rules run, and their final step returns null.
     */
    private Requester getPrefferedRequester(Requester.RequesterType requesterType) {
        if (requesterType != null) {
            switch (requesterType)
            {
                case local:
                    // Checked before the communication flags, so an IPX of type 2 always gets the
                    // robot requester under the local hint.
                    if (manufacturerData.getType() == IPX.TYPE && ipxData.getmIpxType() == 2) return new BluetoothSweelerRobotRequester(this);
                    if (communicationData.isByBluetooth()) return new BluetoothRequester(this);
                    else if (communicationData.isByNet()) return new HttpRequester(this);
                    break;
                case remote:
                    // If the web server flag is not set, the remote hint falls through to the
                    // general rules. Those rules may still return a Bluetooth requester.
                    if (communicationData.isByWebSrv()) return new HttpRequester(this);
                    break;
                default:
                    break;
            }
        }

        if (manufacturerData.getType() == IPX.TYPE && ipxData.getmIpxType() == 2)
            return new BluetoothSweelerRobotRequester(this);

        // Relays get HTTP here without looking at the Bluetooth, network or web server flags.
        if (isRelayProduct()) return new HttpRequester(this);
        // Bluetooth wins only in a garden-based app with the Bluetooth flag set and RSSI of at
        // least 4. Example: RSSI 3 with the web server flag set gives HTTP, while RSSI 4 gives
        // Bluetooth. Outside the garden-based app, network or web server reach wins over
        // Bluetooth.
        if (App.getInstance().isConnectedGardenBased() && communicationData.isByBluetooth() && generalData.getRssi() >= 4) return new BluetoothRequester(this);
        else if (communicationData.isByNet() || communicationData.isByWebSrv()) return new HttpRequester(this);
        else if (communicationData.isByBluetooth()) return new BluetoothRequester(this);

        // Null here makes every caller post an error through notifyError.
        return null;
    }

    /**
     * Null hint, so only the general rules apply.
     */
    private Requester getPrefferedRequester() { return getPrefferedRequester(null); }

    /**
     * Ascending thresholds, five per power source, in the units returned by getBatteryVoltage. The
     * position of the first threshold above the voltage is the battery level, from 0 to 5.
     */
    private final static int[] BATTERY_LEVELS_9V = new int[]{60, 65, 70, 75, 80};
    private final static int[] BATTERY_LEVELS_CELLULAR = new int[]{400, 405, 415, 420, 425};
    private final static int[] BATTERY_LEVELS_AAA = new int[]{43, 47, 51, 53, 55};
    private final static int[] BATTERY_LEVELS_LITHIUM_SAFT_3V65 = new int[]{346, 359, 366, 379, 395};
    private final static int[] BATTERY_LEVELS_MAS = new int[]{42, 45, 48, 51, 54};

    /**
     * Returns 0 when no voltage is known. The table is chosen in this order: lithium source, types
     * 148 and 55, cellular types, AAA source, and the 9 V table for everything else. Example with
     * the 9 V table: 72 is first below 75 at index 3, so the level is 3; 80 or more gives 5.
     */
    public int getBatteryLevel() {
        Integer batteryVoltage = generalData.getBatteryVoltage();
        if (batteryVoltage == null)
            return 0;

        int batteryVoltageValue = generalData.getBatteryVoltage();

        // An undefined power source is replaced by the type's default and stored, so reading the
        // level can change generalData.
        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.undefined) {
            generalData.setPowerSourceType(defaultPowerSourceType());
        }

        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            for (int i = 0; i < BATTERY_LEVELS_LITHIUM_SAFT_3V65.length; i++)
                if (batteryVoltageValue < BATTERY_LEVELS_LITHIUM_SAFT_3V65[i])
                    return i;
            return BATTERY_LEVELS_LITHIUM_SAFT_3V65.length;
        } else if (manufacturerData.getType() == 148 || manufacturerData.getType() == 55) {
            // Types 148 and 55 use this table before the AAA branch is reached, even though their
            // default source is AAA.
            for (int i = 0; i < BATTERY_LEVELS_MAS.length; i++)
                if (batteryVoltageValue < BATTERY_LEVELS_MAS[i])
                    return i;
            return BATTERY_LEVELS_MAS.length;
        } else if (isCellular()) {
            for (int i = 0; i < BATTERY_LEVELS_CELLULAR.length; i++)
                if (batteryVoltageValue < BATTERY_LEVELS_CELLULAR[i])
                    return i;
            return BATTERY_LEVELS_CELLULAR.length;
        } else if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
                for (int i = 0; i < Product.BATTERY_LEVELS_AAA.length; i++)
                    if (batteryVoltageValue < BATTERY_LEVELS_AAA[i])
                        return i;
            return BATTERY_LEVELS_AAA.length;
        } else {
            for (int i = 0; i < BATTERY_LEVELS_9V.length; i++)
                if (batteryVoltageValue < BATTERY_LEVELS_9V[i])
                    return i;
            return BATTERY_LEVELS_9V.length;
        }
    }

    /**
     * Inverse of getBatteryLevel: returns one below the given level's threshold, or the top
     * threshold for level 5 and above. Example with 9 V: level 3 gives 74, and getBatteryLevel(74)
     * is 3 again. Unlike getBatteryLevel, an undefined source is not replaced here.
     */
    public int batteryLevelToBatteryVoltage(int batteryLevel, boolean isAlert) {
        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            if (batteryLevel >= BATTERY_LEVELS_LITHIUM_SAFT_3V65.length)
                return BATTERY_LEVELS_LITHIUM_SAFT_3V65[BATTERY_LEVELS_LITHIUM_SAFT_3V65.length - 1];
            return BATTERY_LEVELS_LITHIUM_SAFT_3V65[batteryLevel] - 1;
        } else if (manufacturerData.getType() == 148 || manufacturerData.getType() == 55) {
            // With isAlert, the 148/55, AAA and 9 V branches return the fixed 38, 39 and 49. The
            // lithium and cellular branches ignore isAlert.
            if (isAlert) return 38;
            if (batteryLevel >= BATTERY_LEVELS_MAS.length)
                return BATTERY_LEVELS_MAS[BATTERY_LEVELS_MAS.length - 1];
            return BATTERY_LEVELS_MAS[batteryLevel] - 1;
        } else if (isCellular()) {
            if (batteryLevel >= BATTERY_LEVELS_CELLULAR.length)
                return BATTERY_LEVELS_CELLULAR[BATTERY_LEVELS_CELLULAR.length - 1];
            return BATTERY_LEVELS_CELLULAR[batteryLevel] - 1;
        } else if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
                if (isAlert) return 39;
                if (batteryLevel >= Product.BATTERY_LEVELS_AAA.length)
                    return Product.BATTERY_LEVELS_AAA[Product.BATTERY_LEVELS_AAA.length - 1];
                return Product.BATTERY_LEVELS_AAA[batteryLevel] - 1;
        } else {
            if (isAlert) return 49;
            if (batteryLevel >= BATTERY_LEVELS_9V.length)
                return BATTERY_LEVELS_9V[BATTERY_LEVELS_9V.length - 1];
            return BATTERY_LEVELS_9V[batteryLevel] - 1;
        }
    }

    /**
     * Alert when the voltage is below 40 for an AAA source and below 50 for any other; no voltage
     * means no alert. The type code is not consulted, so types 148 and 55 are judged by their
     * power source alone.
     */
    public boolean isBatteryAlert() {
        Integer batteryVoltage = generalData.getBatteryVoltage();

        if (batteryVoltage != null) {
            int batteryVoltageValue = generalData.getBatteryVoltage();

            if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
                return batteryVoltageValue < 40;
            } else {
                return batteryVoltageValue < 50;
            }
        } else return false;
    }

    /**
     * Returns true only for the listed codes. The list differs from isRadioProduct: for example it
     * includes 178 and 26 and omits 117 and 126.
     */
    public boolean typeIsNewDFU() {
        return manufacturerData.getType() == 116 ||
                manufacturerData.getType() == 124 ||
                manufacturerData.getType() == 214 ||
                manufacturerData.getType() == 222 ||
                manufacturerData.getType() == 38 ||
                manufacturerData.getType() == 46 ||
                manufacturerData.getType() == 178 ||
                manufacturerData.getType() == 26 ||
                manufacturerData.getType() == 148 ||
                manufacturerData.getType() == 151 ||
                manufacturerData.getType() == 21 ||
                manufacturerData.getType() == 25 ||
                manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 102 ||
                manufacturerData.getType() == 110 ||
                manufacturerData.getType() == 71 ||
                manufacturerData.getType() == 79 ||
                manufacturerData.getType() == 48 ||
                manufacturerData.getType() == 73 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 47 ||
                manufacturerData.getType() == 55 ||
                manufacturerData.getType() == 42 ||
                manufacturerData.getType() == 58 ||
                manufacturerData.getType() == 59 ||
                manufacturerData.getType() == 74 ||
                manufacturerData.getType() == 75 ||
                manufacturerData.getType() == 87 ||
                manufacturerData.getType() == 89 ||
                manufacturerData.getType() == 100 ||
                manufacturerData.getType() == 104;
    }

    /**
     * Default power source by type code; getBatteryLevel stores it when the source is undefined.
     * Unlisted codes return undefined. getBatteryLevel then uses the 9 V table unless the type is
     * 148, 55 or cellular.
     */
    public GeneralData.PowerSourceType defaultPowerSourceType() {
        switch (this.manufacturerData.getType()) {
            case 1:
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 25:
            case 33:
            case 34:
            case 38:
            case 42:
            case 46:
            case 47:
            case 66:
            case 67:
            case 71:
            case 74:
            case 75:
            case 79:
            case 87:
            case 89:
            case 100:
            case 104:
            case 162: return GeneralData.PowerSourceType.alternativeCurrent24V;
            case 21:
            case 23:
            case 48:
            case 73:
            case IPX.TYPE: return GeneralData.PowerSourceType.alternativeCurrent220V;
            case 8: return GeneralData.PowerSourceType.lead4V2;
            case 12: return GeneralData.PowerSourceType.lithiumSaft3V65;
            case 14:
            case 15: return GeneralData.PowerSourceType.lithium7V2;
            case 55:
            case 148:
            case 178: return GeneralData.PowerSourceType.tripleA;
            case 26:
            case 29:
            case 30:
            case 58:
            case 59:
            case 76:
            case 77:
            case 82:
            case 98:
            case 99:
            case 102:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 214:
            case 222:
            case 226:
            case 230:
            case 238:
            case 242:
            case 250:
            case 4095: return GeneralData.PowerSourceType.nineVolts;
            case 254: return GeneralData.PowerSourceType.lithium3V6;
            default: return GeneralData.PowerSourceType.undefined;
        }
    }

    /**
     * Returns at once without an inventory. Otherwise it updates each listed device, then prunes
     * stale radio children for types 1 and 9.
     */
    public void handleInventoryUpdate() {
        if (relayInventory == null)
            return;

        // Propagate the relay's connection settings to its associated devices
        for (String serialNumber : relayInventory.associatedDevices) {

            // Each serial is looked up in DataManager. The device then receives the relay's web
            // id, web server, group, URL and site, install SSID, the relay's serial and firmware
            // major as its parent, the relay's IP address and its network and web server flags.
            Product aProduct = DataManager.getInstance().getDevice(serialNumber);
            aProduct.manufacturerData.setIDWeb(manufacturerData.getIDWeb());
            // Bluetooth devices also get a BLE address derived from their own serial, not from the
            // relay's.
            if (aProduct.isBluetooth())
                aProduct.manufacturerData.setBleAddress(aProduct.manufacturerData.getBleAddressFromSN());
            aProduct.generalData.setWebSrv(generalData.getWebSrv());
            aProduct.generalData.setWebGID(generalData.getWebGID());
            aProduct.generalData.setWebURL(generalData.getWebURL());
            aProduct.generalData.setWebSite(generalData.getWebSite());
            aProduct.generalData.setSsidInstall(generalData.getSsidInstall());
            aProduct.generalData.setParentSN(manufacturerData.getSN());
            aProduct.generalData.setParentMajorVSoft(manufacturerData.getMajorVSoft());
            aProduct.communicationData.setIPAddress(communicationData.getIPAddress());
            aProduct.communicationData.setByNet(communicationData.isByNet());
            aProduct.communicationData.setByWebSrv(communicationData.isByWebSrv());
        }

        // For types 1 and 9 only, radio devices whose parent is this relay but which the inventory
        // no longer lists are removed. Removal goes through Networking when the relay is IJC
        // compatible and a user token exists; otherwise the device is dropped from DataManager's
        // product and current lists.
        if (manufacturerData.getType() == 1 || manufacturerData.getType() == 9) {

            // Iterates a shallow copy, so any change the removal calls make to the manager's list
            // does not affect this loop.
            ArrayList<Product> currentDevices = ((ArrayList<Product>) DataManager.getInstance().getDevicesList().clone());
            for (Product currentDevice : currentDevices) {

                // A device is a candidate only if it is a radio product and its stored parent
                // serial equals this relay's serial.
                if (currentDevice.isRadioProduct() && currentDevice.generalData.getParentSN().equals(manufacturerData.getSN())) {
                    if (!relayInventory.containsSN(currentDevice.manufacturerData.getSN())) {

                        // For an IJC-compatible relay with no user token, a stale child is neither
                        // removed remotely nor dropped locally.
                        if (isIJCCompatible()) {
                            if (!App.getInstance().getUserToken().isEmpty())
                                Networking.removeProduct(currentDevice, true, null);
                        } else {
                            DataManager.getInstance().dropProduct(currentDevice);
                            DataManager.getInstance().dropCurrent(currentDevice);
                        }
                    }
                }
            }
        }
    }

    /**
     * Link quality grade returned by getLoraStatus. getImage maps each grade to a drawable.
     */
    public enum LoraStatus {
        never,
        good,
        average,
        bad;

        /**
         * Each grade has its own drawable, loaded through the application context. The switch
         * covers all four constants, so the result is never left at its initial null for a defined
         * grade.
         */
        public Drawable getImage() {
            Drawable drawable = null;
            switch (this) {
                case never: drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_none); break;
                case good: drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_good); break;
                case average: drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_average); break;
                case bad: drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_bad); break;
            }
            return drawable;
        }
    }

    /**
     * Grades the radio link from the dialog interval in minutes. LoRa children and other
     * non-LoRaWAN products need a recorded last radio communication; without one the result is
     * never. A cellular parent allows up to 1439 minutes for good, and longer is bad. Other cases
     * give good under 5, average under 10, and bad otherwise. Example: a non-cellular parent with
     * 7 minutes gives average.
     */
    public LoraStatus getLoraStatus() {

        int parentType = WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN());
        long dialogTimeIntervalInMin = communicationData.getDialogTimeIntervalInMin();

        // The parent type and interval are read before branching. Only the LoRa child branch uses
        // the parent type.
        if (isLoRaChild()) {
            long dateInMsSinceLastRadioCommunication = WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication());
            if (dateInMsSinceLastRadioCommunication > 0) {
                // 24 * 60 is 1440 minutes, so a child of a cellular parent is good up to 1439
                // minutes and otherwise bad. A child of a cellular parent is never graded average.
                if (isCellular(parentType)) {
                    if (dialogTimeIntervalInMin < 24 * 60)
                        return LoraStatus.good;
                    else
                        return LoraStatus.bad;
                } else {
                    if (dialogTimeIntervalInMin < 5)
                        return LoraStatus.good;
                    else if (dialogTimeIntervalInMin < 2 * 5)
                        return LoraStatus.average;
                    else
                        return LoraStatus.bad;
                }
            }
        } else if (isLoRaWANProduct()) {
            // LoRaWAN grading needs no recorded radio communication; only the interval is checked,
            // and never is not returned for this family.
            if (dialogTimeIntervalInMin < 24 * 60)
                return LoraStatus.good;
            else
                return LoraStatus.bad;
        } else {
            long dateInMsSinceLastRadioCommunication = WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication());
            if (dateInMsSinceLastRadioCommunication > 0) {
                if (dialogTimeIntervalInMin < 5)
                    return LoraStatus.good;
                else if (dialogTimeIntervalInMin < 2 * 5)
                    return LoraStatus.average;
                else
                    return LoraStatus.bad;
            }
        }

        // Reached when a LoRa child or other non-LoRaWAN product has no positive last radio
        // communication date.
        return LoraStatus.never;
    }

    /**
     * Returns the device photo by type code, small or full size. Types 87 and 89 use one pictogram
     * for both sizes. Codes with no case, such as IPX, 21 or 148, return null.
     */
    public Drawable getPhoto(final boolean isSmall) {
        switch (this.manufacturerData.getType()) {
            case 1:
            case 9: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo);

            case 5:
            case 13:
            case 16:
            case 17:
            case 19:
            case 20: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);

            case 8:
            case 12:
            case 14:
            case 15: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);

            case 18: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.wf_is_small : R.drawable.wf_is_photo);

            case 26: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo);

            case 34: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_is_small : R.drawable.bl_is_photo);

            case 38:
            case 46: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_is_small : R.drawable.lr_is_photo);

            case 66: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo);

            case 67: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo);

            case 71:
            case 79:
            case 74:
            case 75: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo);

            case 82: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo);

            case 87:
            case 89: return ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpcvs);

            case 98: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo);

            case 76:
            case 77:
            case 99:
            case 116:
            case 124:
            case 4095: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);

            case 102:
            case 110: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo);

            case 117:
            case 126: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo);

            case 162: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.smart_is_small : R.drawable.smart_is_photo);

            case 178: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.joro_small : R.drawable.joro_photo);

            case 214:
            case 222: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo);

            case 226: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo);

            case 230:
            case 238: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo);

            case 242:
            case 250: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo);

            case 254: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.taggy_small : R.drawable.taggy_photo);
        }
        return null;
    }

    /**
     * Lists the sensor types the device accepts, by type code; unlisted codes get an empty list.
     * Type 28 appears only here.
     */
    public ArrayList<Input.SensorType> getSupportedSensorTypes() {
        ArrayList<Input.SensorType> supportedSensors = new ArrayList<>();

        if (manufacturerData.getType() == 116 ||
                manufacturerData.getType() == 124 ||
                manufacturerData.getType() == 28) {
            supportedSensors.add(Input.SensorType.flowmeter);
            supportedSensors.add(Input.SensorType.rainSensor);
            supportedSensors.add(Input.SensorType.moistureSensor_passive);
            // The analog thermometer is offered only when the device reports exactly 4 inputs.
            if (manufacturerData.getNbIn() == 4) supportedSensors.add(Input.SensorType.thermometer_analog);
            supportedSensors.add(Input.SensorType.anemometer_pulse);
            supportedSensors.add(Input.SensorType.pluviometer);
            supportedSensors.add(Input.SensorType.airHumidity);

        } else if (manufacturerData.getType() == 178) {
            supportedSensors.add(Input.SensorType.flowmeter);
            supportedSensors.add(Input.SensorType.rainSensor);

        } else if (manufacturerData.getType() == 117 ||
                manufacturerData.getType() == 126) {
            supportedSensors.add(Input.SensorType.flowmeter);
            
        } else if (manufacturerData.getType() == 102 ||
               manufacturerData.getType() == 110 ||
               manufacturerData.getType() == 214 ||
               manufacturerData.getType() == 222) {
            supportedSensors.add(Input.SensorType.flowmeter);
            supportedSensors.add(Input.SensorType.rainSensor);
            supportedSensors.add(Input.SensorType.pressureSwitchNO);

        } else if (manufacturerData.getType() == 162 ||
                   manufacturerData.getType() == 38 ||
                   manufacturerData.getType() == 46 ||
                   manufacturerData.getType() == 26) {
            supportedSensors.add(Input.SensorType.flowmeter);
            supportedSensors.add(Input.SensorType.rainSensor);

        } else if (manufacturerData.getType() == 29 ||
                   manufacturerData.getType() == 30) {
            supportedSensors.add(Input.SensorType.pressureSensor);

        } else if (manufacturerData.getType() == 76 ||
                   manufacturerData.getType() == 77) {
            supportedSensors.add(Input.SensorType.modbusRTU1);
            supportedSensors.add(Input.SensorType.modbusRTU2);
            supportedSensors.add(Input.SensorType.modbusRTU3);
            supportedSensors.add(Input.SensorType.modbusRTU4);

        } else if (manufacturerData.getType() == 99 ||
                manufacturerData.getType() == 4095) {
            supportedSensors.add(Input.SensorType.genericTor_NC);
            supportedSensors.add(Input.SensorType.genericTor_NO);
        }

        return supportedSensors;
    }

    /**
     * LoRaWAN products force an interval of 30. Other products with outputs force 1 for
     * flowmeters. Null means no forced interval.
     */
    public Integer getForcedInputMeasureInterval(Input.SensorType sensorType) {
        if (isLoRaWANProduct()) {
            return 30;
        } else if ((manufacturerData.getNbOut() > 0) && (sensorType == Input.SensorType.flowmeter)) {
            return 1;
        }

        return null;
    }

    /**
     * Writes default programming and inputs for some type codes; other types are left unchanged.
     * It uses the poolProgramming, inputsData, agriculturalData or ipxData block the type needs,
     * so that block must already exist.
     */
    public void setDefaultConfiguration() {
        switch (manufacturerData.getType()) {
            case 21:
            case 23: {
                poolProgramming.resetAll();
                inputsData.resetAll();

                // The first program's first temperature schedule is taken from the preset with the
                // fixed id below, when the list holds it. Without a match the schedule keeps the
                // value left by resetAll.
                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject preset: presets) {
                        // Default temperature schedule preset
                        if (preset.opt("id").equals("5acdb2a9d52645645f3e470e")) {
                            temperatureSchedule.jsonIJCDecode(preset);
                            temperatureSchedule.copyFieldsTo(poolProgramming.mPrograms[0].temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                // Single-speed default, equal to what pumpDefaultSpeedSequence returns for types
                // 21 and 23.
                poolProgramming.mPrograms[0].speedSequence = 4368;
                break;
            }

            // Type 33 sets the pump program type but keeps the speed sequence from resetAll and
            // does not reset inputs.
            case 33: {
                poolProgramming.resetAll();
                poolProgramming.mPrograms[0].programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;

                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject preset: presets) {
                        // Default temperature schedule preset
                        if (preset.opt("id").equals("5acdb2a9d52645645f3e470e")) {
                            temperatureSchedule.jsonIJCDecode(preset);
                            temperatureSchedule.copyFieldsTo(poolProgramming.mPrograms[0].temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                break;
            }

            // Variable-speed models get one window: start 60, end 0, speed 1, on 82800 (23 *
            // 3600), off 0, days 127. They also get speed 1 as the default, on, micro-filtering
            // and frost-free speed.
            case 42:
            case 48:
            case 73: {
                poolProgramming.resetAll();
                poolProgramming.mPrograms[0].programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
                poolProgramming.mPrograms[0].rule = PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed;
                PoolProgramming.PoolProgram.PoolWindow poolWindow = new PoolProgramming.PoolProgram.PoolWindow();
                poolWindow.start = 60;
                poolWindow.end = 0;
                poolWindow.setSpeed(1);
                poolWindow.on = 23 * 3600;
                poolWindow.off = 0;
                poolWindow.setDays(127);
                poolProgramming.mPrograms[0].mVariableSpeedWindows.add(poolWindow);
                poolProgramming.mPrograms[0].defaultProgramSpeed = 1;
                poolProgramming.mPrograms[0].onSpeed = 1;
                poolProgramming.mPrograms[0].microFilteringSpeed = 1;
                poolProgramming.mPrograms[0].frostFreeSpeed = 1;

                // This case uses 29456 for types 42, 48 and 73 alike; pumpDefaultSpeedSequence
                // gives 73 a different value.
                poolProgramming.mPrograms[0].speedSequence = 29456;

                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject preset: presets) {
                        // Default temperature schedule preset
                        if (preset.opt("id").equals("5acdb2a9d52645645f3e470e")) {
                            temperatureSchedule.jsonIJCDecode(preset);
                            temperatureSchedule.copyFieldsTo(poolProgramming.mPrograms[0].temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                break;
            }

            // Types 55 and 148 set input 0 to temperature, input 1 to pH and input 2 to redox.
            // Redox keeps raw values unchanged through the identity expression x.
            case 55:
            case 148: {
                inputsData.resetAll();
                // The measure interval is 120 for the LoRaWAN type 55 and 30 for 148.
                int interval = isLoRaWANProduct() ? 120 : 30;
                inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                // The expression divides raw values by 100: a raw 2534 reads as 25.34, and the
                // reverse expression turns 25.34 back into 2534.
                inputsData.mInputs[0].setFunction("x/100.0");
                inputsData.mInputs[0].setReverseFunction("x*100.0");
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                inputsData.mInputs[0].setInterval(interval);

                inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
                inputsData.mInputs[1].setFunction("x/100.0");
                inputsData.mInputs[1].setReverseFunction("x*100.0");
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
                inputsData.mInputs[1].setInterval(interval);

                inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
                inputsData.mInputs[2].setFunction("x");
                inputsData.mInputs[2].setReverseFunction("x");
                inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
                inputsData.mInputs[2].setInterval(interval);
                break;
            }

            // Water level regulators get a single start/end window from 0 to a duration derived
            // from the pool. Input 0 becomes genericTor_NO with thresholds 0 and 1, and its high
            // value stops output 0 without an alert.
            case 58:
            case 59:
            case 100:
            case 104: {
                agriculturalData.resetAll();
                inputsData.resetAll();

                BLAGMistingStartEnd startEnd = agriculturalData.mPrograms[0].mStartEnds[0];
                // Uses the first entry of DataManager's connected pool list, so that list must not
                // be empty.
                ConnectedPool.PoolCharacteristics poolCharacteristics = ((ConnectedPool) DataManager.getInstance().getConnectedPoolsList().get(0)).getPoolCharacteristics();

                // Filling duration derived from the pool surface, capped at 180
                int duration = 120;
                // The duration is surface * 10 * 5 / 20, that is surface * 2.5, truncated to int.
                // The surface is a disc for circular pools and length * width otherwise. Example:
                // 8 by 4 gives 80; a diameter of 10 gives 25 * pi * 2.5 = 196.3, truncated to 196
                // before the limit. An invalid pool keeps 120.
                if (poolCharacteristics.isValid()) {
                    double computedDuration;
                    if (poolCharacteristics.getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) {
                        double radius = poolCharacteristics.getDiameter() / 2.0;
                        computedDuration = radius * radius * Math.PI * 10.0 * 5.0 / 20.0;
                    } else {
                        computedDuration = poolCharacteristics.getLength() * poolCharacteristics.getWidth() * 10.0 * 5.0 / 20.0;
                    }
                    duration = (int) computedDuration;
                }
                // The limit is applied even to the 120 default, which is already below it.
                if (duration > 180)
                    duration = 180;

                startEnd.setFromTime(0);
                startEnd.setUptoTime(duration);
                // Misting time is the duration times 60, so a duration of 80 gives 4800.
                startEnd.setMistingTime(duration * 60);
                startEnd.setIntervalTime(0);

                // Raw values pass through unchanged (x both ways) and are measured at interval 1.
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NO);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(1);
                inputsData.mInputs[0].setLowThreshold(0.0);
                inputsData.mInputs[0].setHighThreshold(1.0);
                inputsData.mInputs[0].getInputOutputsSettings(0).outputLowRawValueAction = InputOutputSettings.AlertActionType.none;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputHighRawValueAction = InputOutputSettings.AlertActionType.stop;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputLowRawValue = 0;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputHighRawValue = 1;
                inputsData.mInputs[0].getInputOutputsSettings(0).alert = false;
                break;
            }

            // IPX: only ipxData type 6 sets inputs 0 and 1, to export and import power in watts at
            // interval 1. Inputs are not reset first.
            case IPX.TYPE: {
                if (ipxData.getmIpxType() == 6) {
                    inputsData.mInputs[0].setType(Input.SensorType.powerExport);
                    inputsData.mInputs[0].setInterval(1);
                    inputsData.mInputs[0].setFunction("x");
                    inputsData.mInputs[0].setReverseFunction("x");
                    inputsData.mInputs[0].setUnitType(Input.SensorUnit.watt);

                    inputsData.mInputs[1].setType(Input.SensorType.powerImport);
                    inputsData.mInputs[1].setInterval(1);
                    inputsData.mInputs[1].setFunction("x");
                    inputsData.mInputs[1].setReverseFunction("x");
                    inputsData.mInputs[1].setUnitType(Input.SensorUnit.watt);
                }
                break;
            }

            default:
                break;
    	}
    }

    /**
     * In this class, pairing never writes the default configuration.
     */
    public boolean needsToWriteDefaultConfigurationWhenPairing() {
        return false;
    }

    /**
     * Copies this product's web-side identifiers into product. These are the IJC id, input ids,
     * and for bus-connected targets the sensor ids, plus the ids of pool, irrigation, lighting and
     * agricultural programs. Each loop stops at the shorter array, and a block missing on either
     * side is skipped.
     */
    public void copyRemoteIdentifiersTo(final Product product) {
        product.manufacturerData.setIdIJC(manufacturerData.getIdIJC());

        if (inputsData != null && product.inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length && i < product.inputsData.mInputs.length; i++) {
                product.inputsData.mInputs[i].setId(inputsData.mInputs[i].getId());
                // Sensor ids are copied by position, and only when the target uses bus-connected
                // sensors and both sensor lists exist.
                if (product.usesBusConnectedSensor() && inputsData.mInputs[i].getSensors() != null && product.inputsData.mInputs[i].getSensors() != null) {
                    for (int j = 0; j < inputsData.mInputs[i].getSensors().size(); j++) {
                        product.inputsData.mInputs[i].getSensors().get(j).setId(inputsData.mInputs[i].getSensors().get(j).getId());
                    }
                }
            }
        }

        if (poolProgramming != null && product.poolProgramming != null) {
            for (int i = 0; i < poolProgramming.mPrograms.length && i < product.poolProgramming.mPrograms.length; i++) {
                product.poolProgramming.mPrograms[i].mId = poolProgramming.mPrograms[i].mId;
            }
        }

        if (irrigationData != null && product.irrigationData != null) {
            for (int i = 0; i < irrigationData.mPrograms.length && i < product.irrigationData.mPrograms.length; i++) {
                product.irrigationData.mPrograms[i].setId(irrigationData.mPrograms[i].getId());
            }
        }

        if (lightingData != null && product.lightingData != null) {
            for (int i = 0; i < lightingData.mLines.length && i < product.lightingData.mLines.length; i++) {
                product.lightingData.mLines[i].setId(lightingData.mLines[i].getId());
            }
        }

        if (agriculturalData != null && product.agriculturalData != null) {
            for (int i = 0; i < agriculturalData.mPrograms.length && i < product.agriculturalData.mPrograms.length; i++) {
                product.agriculturalData.mPrograms[i].setId(agriculturalData.mPrograms[i].getId());
            }
        }
    }

    /**
     * Returns a new list of the outputs whose IPX data type is set, in list order; the Output
     * objects themselves are shared, not copied.
     */
    public ArrayList<Output> outputsWithIpxDataSetted() {
        ArrayList<Output> outputs = new ArrayList<>();
        for (Output output: this.outputs) {
            if (output.isIpxDataTypeSetted())
                outputs.add(output);
        }
        return outputs;
    }

    /**
     * Type 55 reports 148 as its LoRa type. Type 26 and every non-LoRaWAN type report their own
     * code.
     */
    public int getLoRaType() {
        if (isLoRaWANProduct()) {
            return manufacturerData.getType() == 55 ? 148 : manufacturerData.getType();
        } else
            return manufacturerData.getType();
    }

    /**
     * Types 76 and 77 attach sensors to inputs. The web encode and the identifier copy handle
     * nested sensors only for them.
     */
    public boolean usesBusConnectedSensor() {
        return manufacturerData.getType() == 76 ||
               manufacturerData.getType() == 77;
    }

    /**
     * Finds the input whose sensor list contains a sensor with aSensor's id, or returns null.
     * aSensor's id must be non-null because equals is called on it.
     */
    public Input getInputFromSensor(final Input aSensor) {
        Input foundInput = null;

        for (Input input: inputsData.mInputs) {
            // A match is detected at the start of the next outer pass. After a match in the last
            // input the loop ends instead, and the final return gives it.
            if (foundInput != null)
                return foundInput;
            for (Input sensor: input.getSensors())
                if (aSensor.getId().equals(sensor.getId())) {
                    foundInput = input;
                    break;
                }
        }

        return foundInput;
    }

    /**
     * Pool extenders offer five auxiliary types plus undefined, and other products with
     * lightingData offer lighting plus undefined. Everything else gets an empty list. The extender
     * check comes first, so an extender with lightingData still gets the full list.
     */
    public ArrayList<PoolProgramming.PoolProgram.PoolProgramType> getAvailablePoolAuxiliaryTypes() {
        ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaries = new ArrayList<>();
        if (isLRPoolExtender()) {
            availableAuxiliaries.add(PoolProgramming.PoolProgram.PoolProgramType.lighting);
            availableAuxiliaries.add(PoolProgramming.PoolProgram.PoolProgramType.poolTreatment);
            availableAuxiliaries.add(PoolProgramming.PoolProgram.PoolProgramType.poolRobot);
            availableAuxiliaries.add(PoolProgramming.PoolProgram.PoolProgramType.heatPump);
            availableAuxiliaries.add(PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
            availableAuxiliaries.add(PoolProgramming.PoolProgram.PoolProgramType.undefined);
        } else if (isLightingProduct()) {
            availableAuxiliaries.add(PoolProgramming.PoolProgram.PoolProgramType.lighting);
            availableAuxiliaries.add(PoolProgramming.PoolProgram.PoolProgramType.undefined);
        }
        return availableAuxiliaries;
    }

    /**
     * Platform string by type code; unknown codes give an empty string. Every code that
     * isUSProductType accepts maps to a string ending in -us.
     */
    public static String getPlatformType(final int productType) {
        switch (productType) {
            case 1                                       : return "wf-mb";
            case 5                                       : return "lr-mb";
            case 6                                       : return "lr-bst-compact";
            case 8                                       : return "lr-bst-outdoor";
            case 9                                       : return "wf-mb-us";
            case 12                                      : return "lr-bst-outdoor-us";
            case 13                                      : return "lr-mb-us";
            case 14                                      : return "lr-bst-autonomous-us";
            case 15                                      : return "lr-bst-autonomous";
            case 16                                      : return "lr-mb-10";
            case 17                                      : return "lr-mb-10-us";
            case 18                                      : return "wf-is";
            case 19                                      : return "lr-mb-30";
            case 20                                      : return "lr-mb-30-us";
            case 21                                      : return "lr-pc";
            case 23                                      : return "bl-pc";
            case 25                                      : return "lr-pg";
            case 26                                      : return "lr-ip-wan";
            case 29                                      : return "lr-pr";
            case 30                                      : return "lr-pr-us";
            case 33                                      : return "lr-pb-lt";
            case 34                                      : return "bl-is";
            case 38                                      : return "lr-is";
            case 42                                      : return "lr-pb-vs";
            case 46                                      : return "lr-is-us";
            case 47                                      : return "lr-pg2";
            case 48                                      : return "lr-pc-vs";
            case 55                                      : return "lr-ps-wan";
            case 58                                      : return "lr-niv";
            case 59                                      : return "lr-niv-us";
            case 66                                      : return "bl-ol";
            case 67                                      : return "wf-ol";
            case 71                                      : return "lr-ol";
            case 73                                      : return "lr-pc-vs2";
            case 74                                      : return "lr-light";
            case 75                                      : return "lr-light-us";
            case 76                                      : return "lr-ms-rs485";
            case 77                                      : return "lr-ms-rs485-us";
            case 79                                      : return "lr-ol-us";
            case 82                                      : return "bl-nr";
            case 87                                      : return "lr-pool-extender";
            case 89                                      : return "lr-pool-extender-us";
            case 98                                      : return "bl-ag";
            case 99                                      : return "lr-can";
            case 100                                     : return "lr-niv-din";
            case 102                                     : return "lr-ag";
            case 104                                     : return "lr-niv-din-us";
            case 110                                     : return "lr-ag-us";
            case 116                                     : return "lr-ms";
            case 117                                     : return "lr-fl";
            case 124                                     : return "lr-ms-us";
            case 126                                     : return "lr-fl-us";
            case 148                                     : return "lr-mas";
            case 151                                     : return "lr-mpc";
            case 162                                     : return "smart-is";
            case 178                                     : return "joro";
            case 214                                     : return "lr-ip-fl";
            case 222                                     : return "lr-ip-fl-us";
            case 226                                     : return "bl-ip";
            case 230                                     : return "lr-ip";
            case 238                                     : return "lr-ip-us";
            case 242                                     : return "wf-ip";
            case 250                                     : return "wf-ip-us";
            case IPX.TYPE                                : return "ipx";
            case 4095                                    : return "lr-can-us";
        }
        return "";
    }

    /**
     * Static Bluetooth list by type code. It includes 3618, which getDisplayName and
     * ProductCategory.blipV2 also use.
     */
    public static boolean isBluetooth(final int productType) {
        switch (productType) {
            case 5:
            case 6:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 23:
            case 25:
            case 26:
            case 29:
            case 30:
            case 33:
            case 34:
            case 38:
            case 42:
            case 46:
            case 47:
            case 48:
            case 55:
            case 58:
            case 59:
            case 66:
            case 71:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 79:
            case 82:
            case 87:
            case 89:
            case 98:
            case 99:
            case 100:
            case 102:
            case 104:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 148:
            case 151:
            case 162:
            case 178:
            case 214:
            case 222:
            case 226:
            case 230:
            case 238:
            case 3618:
            case 4095: return true;

        }
        return false;
    }

    public static boolean isCanLevelIndicator(final int aType) {
        return aType == 99 ||
               aType == 4095;
    }

	/**
	 * Cellular type codes. isCellular() and the parent checks in isAsynchronouslyAccessed,
	 * hasCellularParent and getLoraStatus all go through this method.
	 */
	public static boolean isCellular(final int pType) {
		return pType == 8 ||
               pType == 12 ||
               pType == 14 ||
               pType == 15;
	}

    /**
     * Hybrid type codes; the instance isHybridProduct() delegates here.
     */
    public static boolean isHybridProduct(final int pType) {
        return pType == 5 || pType == 13 || pType == 8 || pType == 12 || pType == 15 || pType == 14 ||
               pType == 230 || pType == 238 || pType == 117 || pType == 126 || pType == 116 || pType == 124 ||
               pType == 162 || pType == 214 || pType == 222 || pType == 38 || pType == 46 || pType == 16 ||
               pType == 17 || pType == 19 || pType == 20 || pType == 26 || pType == 6 || pType == 148 ||
               pType == 151 || pType == 21 || pType == 25 || pType == 29 || pType == 30 || pType == 102 ||
               pType == 110 || pType == 79 || pType == 71 || pType == 48 || pType == 73 || pType == 33 ||
               pType == 47 || pType == 55 || pType == 42 || pType == 58 || pType == 59 || pType == 74 ||
               pType == 75 || pType == 87 || pType == 89 || pType == 100 || pType == 104 || pType == 76 ||
               pType == 77 || pType == 99 || pType == 4095;
    }

    public static boolean isLoRaWANProduct(final int pType) {
        return pType == 26 ||
               pType == 55;
    }

    public static boolean isPoolProgrammingProduct(final int pType) {
        return pType == 151 || pType == 21 || pType == 48 || pType == 73 || pType == 33 || pType == 42 || pType == 23;
    }

    public static boolean isPoolSensorProduct(final int pType) {
        return pType == 148 || pType == 25 || pType == 33 || pType == 47 || pType == 55 || pType == 42 || pType == 76 || pType == 77;
    }

    public static boolean isPressureAnalyzer(final int pType) {
        return pType == 29 || pType == 30;
    }

    public static boolean isRelayProduct(final int pType) {
        return pType == 1 ||
                pType == 9 ||
                pType == 5 ||
                pType == 13 ||
                pType == 8 ||
                pType == 12 ||
                pType == 15 ||
                pType == 14 ||
                pType == 6 ||
                pType == 16 ||
                pType == 17 ||
                pType == 19 ||
                pType == 20;
    }

    /**
     * Codes of the -us variants; the instance isUSProduct() delegates here.
     */
    public static boolean isUSProductType(final int pType) {
        switch (pType) {
            case 9:
            case 12:
            case 13:
            case 14:
            case 17:
            case 20:
            case 30:
            case 46:
            case 59:
            case 77:
            case 79:
            case 89:
            case 104:
            case 110:
            case 124:
            case 126:
            case 222:
            case 238:
            case 250:
            case 4095: return true;
        }
        return false;
    }

    public static boolean isWaterLevelRegulator(final int aType) {
        return aType == 58 ||
               aType == 59 ||
               aType == 100 ||
               aType == 104;
    }

    /**
     * Private Wi-Fi list used by isWifiAndHttp, isWifiAndTcp and isWifiAndHttpV2. It includes 8,
     * 12, 14 and 15, which the public instance isWifi does not list.
     */
    private static boolean isWifi(final int aType) {
        switch (aType) {
            case 1:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 29:
            case 30:
            case 33:
            case 38:
            case 42:
            case 46:
            case 47:
            case 48:
            case 58:
            case 59:
            case 67:
            case 71:
            case 73:
            case 74:
            case 75:
            case 79:
            case 87:
            case 89:
            case 100:
            case 102:
            case 104:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 148:
            case 151:
            case 162:
            case 214:
            case 222:
            case 230:
            case 238:
            case 242:
            case 250: return true;
        }
        return false;
    }

    /**
     * Only types 8 and 12 pass this check.
     */
    public static boolean typeCanReceiveSMS(int type) {
        return (type == 8 || type == 12);
    }

    /**
     * Empty in this class; demoName is not used here.
     */
    public void initDataForDemo(String demoName) {}

    /**
     * Returns true for every product in this class.
     */
    public boolean isMultiPointCalibrationCapable() {
        return true;
    }


    /**
     * Catalogue category. getTypes, getDisplayName and getPicture each map a category to its data.
     * Several categories share type codes, so one code can belong to more than one category.
     */
    public enum ProductCategory {
        wfmb,
        lrmb,
        lrmb10,
        bst,
        bstAutonomous,
        wfis,
        lrmb30,
        lripwan,
        blis,
        lris,
        blol,
        lrol,
        blnr,
        blag,
        lrag,
        lrms,
        lrfl,
        smartis,
        joro,
        lripfl,
        blip,
        blipV2,
        lrip,
        wfip,
        wfol,
        taggy,
        lrmas,
        lrpc,
        lrpr,
        lrpg,
        lrpblt,
        lrpswan,
        sweelerRobot,
        lrpb,
        bstCompact,
        lrniv,
        distributionBoard,
        poolTechnoTreatementDevice,
        lrlight,
        lrpoolextender,
        poolEdge,
        emecBoard,
        lrcan,
        twoWirePowerMonitoringController;

        /**
         * Returns a new list of the category's type codes. lrpc and distributionBoard share four
         * codes, the three IPX categories share IPX.TYPE, and poolEdge and emecBoard share 76 and
         * 77. lrpblt has no case and gets an empty list.
         */
        public ArrayList<Integer> getTypes() {
            ArrayList<Integer> types = new ArrayList<>();

            switch (this) {
                case wfmb: types.add(1);
                                        types.add(9);
                                        break;
                case lrmb: types.add(5);
                                        types.add(13);
                                        break;
                case lrmb10: types.add(16);
                                           types.add(17);
                                           break;
                case bst: types.add(8);
                                        types.add(12);
                                        break;
                case bstAutonomous: types.add(15);
                                           types.add(14);
                                           break;
                case wfis: types.add(18);
                                        break;
                case lrmb30: types.add(19);
                                         types.add(20);
                                         break;
                case lripwan: types.add(26);
                                          break;
                case blis: types.add(34);
                                       break;
                case lris: types.add(38);
                                       types.add(46);
                                       break;
                case blol: types.add(66);
                                       break;
                case lrol: types.add(71);
                                       types.add(79);
                                       break;
                case blnr: types.add(82);
                                       break;
                case blag: types.add(98);
                                       break;
                case lrag: types.add(102);
                                       types.add(110);
                                       break;
                case lrms: types.add(116);
                                       types.add(124);
                                       break;
                case lrfl: types.add(117);
                                       types.add(126);
                                       break;
                case smartis: types.add(162);
                                           break;
                case joro: types.add(178);
                                    break;
                case lripfl: types.add(214);
                                          types.add(222);
                                          break;
                case blip: types.add(226);
                                         break;
                case blipV2: types.add(3618);
                                         break;
                case lrip: types.add(230);
                                       types.add(238);
                                       break;
                case wfip: types.add(242);
                                       types.add(250);
                                       break;
                case wfol: types.add(67);
                                       break;
                case taggy: types.add(254);
                                       break;
                case lrmas: types.add(148);
                                        break;
                // lrpc and distributionBoard fall into the same block, so both list 21, 48, 73 and
                // 23.
                case lrpc:
                case distributionBoard: {
                    types.add(21);
                    types.add(48);
                    types.add(73);
                    types.add(23);
                    break;
                }
                case lrpr: {
                    types.add(29);
                    types.add(30);
                    break;
                }
                case lrpg: {
                    types.add(25);
                    types.add(47);
                    break;
                }
                case lrpswan: {
                    types.add(55);
                    break;
                }
                case sweelerRobot:
                case poolTechnoTreatementDevice:
                case twoWirePowerMonitoringController: {
                    types.add(IPX.TYPE);
                    break;
                }
                case lrpb: {
                    types.add(42);
                    types.add(33);
                    break;
                }
                case bstCompact:
                    types.add(6);
                    break;
                case lrniv: {
                    types.add(58);
                    types.add(59);
                    types.add(100);
                    types.add(104);
                    break;
                }
                case lrlight: {
                    types.add(74);
                    types.add(75);
                    break;
                }
                case lrpoolextender: {
                    types.add(87);
                    types.add(89);
                    break;
                }
                case poolEdge:
                case emecBoard: {
                    types.add(76);
                    types.add(77);
                    break;
                }
                case lrcan: {
                    types.add(99);
                    types.add(4095);
                    break;
                }
                default:
                    break;
            }
            return types;
        }

        /**
         * Most categories have fixed names; pool-related ones read string resources. lrpblt falls
         * to the default branch and returns an empty string.
         */
        public String getDisplayName() {
            switch (this) {
                case wfmb: return "WF-MB";
                case lrmb: return "LR-MB";
                case lrmb10: return "LR-MB-10";
                case bst: return "LR-BST";
                case bstAutonomous: return "LR-BST-Autonome";
                case wfis: return "WF-IS";
                case lrmb30: return "LR-MB-30";
                case lripwan: return "LR-IP-WAN";
                case blis: return "BL-IS";
                case lris: return "LR-IS";
                case blol: return "BL-OL";
                case lrol: return "LR-OL";
                case blnr: return "BL-NR";
                case blag: return "BL-AG";
                case lrag: return "LR-AG";
                case lrms: return "LR-MS";
                case lrfl: return "LR-FL";
                case smartis: return "Smart-IS";
                case joro: return "WooBee";
                case lripfl: return "LR-IP-FL";
                case blip: return "BL-IP";
                case lrip: return "LR-IP";
                case wfip: return "WF-IP";
                case wfol: return "WF-OL";
                case taggy: return "TAGGY";
                case blipV2: return "BL-KR V2.0";
                case lrpc: return App.getInstance().getString(R.string.connectedPoolTimer);
                case lrmas: return App.getInstance().getString(R.string.floatingAnalyzer);
                case lrpr: return App.getInstance().getString(R.string.pressureAnalyzer);
                case lrpg: return App.getInstance().getString(R.string.indoorAnalyzer);
                case lrpb: return App.getInstance().getString(R.string.poolBox);
                case lrpswan: return App.getInstance().getString(R.string.poolSense) + " WAN";
                case sweelerRobot: return App.getInstance().getString((R.string.sweelerRobot));
                case bstCompact : return "LR-MB-ETH";
                case lrniv: return App.getInstance().getString(R.string.waterLevelRegulator);
                case distributionBoard: return App.getInstance().getString(R.string.connectedControlPanel);
                case poolTechnoTreatementDevice: return App.getInstance().getString(R.string.myIpxTreatmentDevice);
                case lrlight: return "LR-LIGHT";
                case lrpoolextender: return App.getInstance().getString(R.string.expansionModule);
                case poolEdge: return App.getInstance().getString(R.string.poolEdge);
                case emecBoard: return App.getInstance().getString(R.string.emecBoard);
                case lrcan: return "LR-CAN";
                case twoWirePowerMonitoringController: return "LoWi";
                default: break;
            }
            return "";
        }

        /**
         * Categories with no case, such as lrmas, lrpc, lrpr or the IPX categories, return null.
         * lrpoolextender, emecBoard and lrcan use one drawable for both sizes.
         */
        public Drawable getPicture(final boolean isSmall) {
            switch (this) {
                case wfmb: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo);
                case lrmb:
                case lrmb10:
                case lrmb30: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);
                case bst:
                case bstAutonomous: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);
                case wfis: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.wf_is_small : R.drawable.wf_is_photo);
                case lripwan: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo);
                case blis: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_is_small : R.drawable.bl_is_photo);
                case lris: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_is_small : R.drawable.lr_is_photo);
                case blol: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo);
                case lrol:
                case lrlight: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo);
                case blnr: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo);
                case blag: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo);
                case lrag: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo);
                case lrms:
                case poolEdge: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);
                case lrfl: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo);
                case smartis: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.smart_is_small : R.drawable.smart_is_photo);
                case joro: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.joro_small : R.drawable.joro_photo);
                case lripfl: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo);
                case blip: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo);
                case blipV2: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.bl_ip_2_small : R.drawable.bl_ip_2_photo);
                case lrip: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo);
                case wfip: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo);
                case wfol: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo);
                case taggy: return ContextCompat.getDrawable(App.getInstance(), isSmall ? R.drawable.taggy_small : R.drawable.taggy_photo);
                case lrpoolextender: return ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpcvs);
                case emecBoard: return ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpc);
                case lrcan: return ContextCompat.getDrawable(App.getInstance(), R.drawable.all_or_nothing);
                default: break;
            }
            return null;
        }
    }
}
