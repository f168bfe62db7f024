package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth requester of the robot cleaner (type 253, ipX type 2). The robot only takes its
 * cleaning program: writeConfiguration and setupWrite send the program and duration kept in the
 * first output of the device cache (SweelerRobotData), in one request frame of the FrameManager
 * layout with command CMD_ROBOT_PROGRAM and the fields {"program", "duration"}: program 1 floor,
 * 2 walls, 3 floor and walls, 4 cycling floor and walls; duration in minutes. setupRead sends
 * the same command without fields, which the robot answers with its program. The link events
 * (connection, timeout) are handled as for the other Bluetooth products. Every other operation
 * reports an error.
 */
public class BluetoothSweelerRobotRequester extends BluetoothRequester {

    public static final int CMD_ROBOT_PROGRAM = 0x78;

    public BluetoothSweelerRobotRequester(Product product) {
        super(product);
    }

    @Override
    protected void sendCommand() {
        mRequests.clear();
        switch (mPhase) {
            case 4:
            case 36:
                mRequests.add(programFrame(robotData()));
                break;
            case 31:
                mRequests.add(FrameManager.buildRequest(CMD_ROBOT_PROGRAM, product.manufacturerData.getMajorVSoft(), product.generalData.getBluetoothKey(), null));
                break;
            default:
                notifyError();
                mPhase = 0;
                return;
        }
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect(product);
        }
    }

    /**
     * The program to send: the one the robot screen stored in the device cache.
     */
    private SweelerRobotData robotData() {
        SweelerRobotData data = new SweelerRobotData();
        Product cache = DataManager.getInstance().getDeviceCache(product);
        if (cache != null && cache.outputs != null && !cache.outputs.isEmpty()) {
            JSONObject json = cache.outputs.get(0).getIpxDataJSON();
            if (json != null)
                data.jsonDecode(json);
        }
        return data;
    }

    private byte[] programFrame(SweelerRobotData data) {
        int program = 0;
        if (data.program != null) {
            switch (data.program) {
                case floor: program = 1; break;
                case walls: program = 2; break;
                case floorAndWalls: program = 3; break;
                case cyclingFloorAndWalls: program = 4; break;
            }
        }
        JSONObject fields = new JSONObject();
        try {
            fields.put("program", program);
            fields.put("duration", data.duration);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
        }
        return FrameManager.buildRequest(CMD_ROBOT_PROGRAM, product.manufacturerData.getMajorVSoft(), product.generalData.getBluetoothKey(), fields);
    }

    @Override
    public void onBluetoothEvent(BluetoothEvent event) {
        // Answers are read here; connection, timeout and the other link events go through the
        // common Bluetooth handling.
        if (event.type == 4902 && event.product != null && event.product.equals(product)) {
            EventBus.getDefault().post(event);
            manageRobotAnswer(event.body);
        } else {
            super.onBluetoothEvent(event);
        }
    }

    /**
     * An answer without "erreurs" confirms the program: the cache is copied to the product, which
     * is saved, and event 6 is posted. To the setup read it tells that the robot is reached: event
     * 4 is posted.
     */
    private void manageRobotAnswer(Bundle bundle) {
        if (bundle == null || bundle.getStringArrayList("erreurs") != null) {
            BleManager.getInstance().endConnection();
            notifyError();
            return;
        }
        switch (mPhase) {
            case 4:
            case 36:
                mPhase = 0;
                Product cache = DataManager.getInstance().getDeviceCache(product);
                if (cache != null && product.outputs != null)
                    for (int i = 0; i < product.outputs.size() && i < cache.outputs.size(); i++)
                        cache.outputs.get(i).copyFieldsTo(product.outputs.get(i));
                DataManager.getInstance().saveProduct(product);
                DataManager.getInstance().dropCurrent(product);
                BleManager.getInstance().endConnection();
                EventBus.getDefault().post(new ProductEvent(product, 6));
                break;
            case 31:
                mPhase = 0;
                BleManager.getInstance().endConnection();
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;
            default:
                break;
        }
    }

    @Override
    public void setupRead() {
        mPhase = 31;
        sendCommand();
    }

    // The operations below build Bluetooth frames of the other products; the robot has none.

    @Override
    public void sendManualCommand(JSONObject manualCommand) {
        mPhase = 8;
        notifyError();
        mPhase = 0;
    }

    @Override
    public void sensorPreFeed(int input, boolean activate) {
        mPhase = 34;
        notifyError();
        mPhase = 0;
    }

    @Override
    public void calibrate(JSONObject calibrationData) {
        mPhase = 30;
        notifyError();
        mPhase = 0;
    }

    @Override
    public void eraseSensorCalibration(JSONObject calibrationData) {
        mPhase = 43;
        notifyError();
        mPhase = 0;
    }

    @Override
    public void writeExternalSensorCalibration(JSONObject calibrationData) {
        mPhase = 46;
        notifyError();
        mPhase = 0;
    }

    @Override
    public void writeNetworkConfiguration(Product productSettings) {
        mPhase = 33;
        notifyError();
        mPhase = 0;
    }
}
