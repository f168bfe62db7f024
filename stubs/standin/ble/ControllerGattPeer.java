/*
 * Each answer reaches the app inside the same onCharacteristicWrite call, on the caller's thread
 * and after the app's own callback has run, whereas a real controller notifies later and
 * asynchronously. The piece size follows the last successful onMtuChanged above 3 and starts from
 * the default ATT MTU of 23, so answers go out 20 bytes a piece until an MTU is negotiated. The
 * controller's session is reset both when the peer is built and on each disconnection.
 */
package standin.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the GATT server of a controller reached over Bluetooth LE: placed between a
 * BluetoothGatt and the app's BluetoothGattCallback, it hands every frame piece the app writes on
 * the write characteristic to a ControllerStandIn and notifies its answers on the read
 * characteristic, in pieces of the negotiated MTU. Every other callback is passed on unchanged.
 *
 * Under Robolectric: shadowOf(device).setGattConnectionInterceptor(gatt -> { ShadowBluetoothGatt
 * g = shadowOf(gatt); BluetoothGattService s = ControllerGattPeer.buildService(service, read,
 * write); g.addDiscoverableService(s); g.allowCharacteristicNotification(s.getCharacteristic(read));
 * g.setGattCallback(new ControllerGattPeer(g.getGattCallback(), controller, write, read));
 * g.notifyConnection(device.getAddress()); }).
 */
public class ControllerGattPeer extends BluetoothGattCallback {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final BluetoothGattCallback mAppCallback;
    private final ControllerStandIn mController;
    private final UUID mWriteUuid;
    private final UUID mNotifyUuid;
    private int mMtu = 23;

    public ControllerGattPeer(BluetoothGattCallback appCallback, ControllerStandIn controller, UUID writeUuid, UUID notifyUuid) {
        mAppCallback = appCallback;
        mController = controller;
        mWriteUuid = writeUuid;
        mNotifyUuid = notifyUuid;
        controller.endSession();
    }

    /**
     * The controller's service: a notify characteristic (with its client configuration
     * descriptor) and a write characteristic.
     */
    public static BluetoothGattService buildService(UUID serviceUuid, UUID readUuid, UUID writeUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(readUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(read);
        service.addCharacteristic(write);
        return service;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
        if (status != BluetoothGatt.GATT_SUCCESS || !characteristic.getUuid().equals(mWriteUuid) || characteristic.getValue() == null)
            return;

        BluetoothGattCharacteristic notify = characteristic.getService().getCharacteristic(mNotifyUuid);
        if (notify == null)
            return;
        List<byte[]> answers = mController.onWrite(characteristic.getValue());
        for (byte[] answer : answers) {
            for (int offset = 0; offset < answer.length; offset += mMtu - 3) {
                byte[] piece = Arrays.copyOfRange(answer, offset, Math.min(answer.length, offset + mMtu - 3));
                notify.setValue(piece);
                mAppCallback.onCharacteristicChanged(gatt, notify, piece);
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > 3)
            mMtu = mtu;
        mAppCallback.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED)
            mController.endSession();
        mAppCallback.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mAppCallback.onServicesDiscovered(gatt, status);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mAppCallback.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        mAppCallback.onCharacteristicRead(gatt, characteristic, value, status);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mAppCallback.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        mAppCallback.onCharacteristicChanged(gatt, characteristic, value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mAppCallback.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        mAppCallback.onDescriptorRead(gatt, descriptor, status, value);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mAppCallback.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        mAppCallback.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        mAppCallback.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        mAppCallback.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        mAppCallback.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onServiceChanged(BluetoothGatt gatt) {
        mAppCallback.onServiceChanged(gatt);
    }
}
