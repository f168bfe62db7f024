/*
 * Drives one GATT link through a fixed chain of callbacks: connectGatt, then service discovery,
 * then characteristic lookup and enabling notifications through the descriptor, then an MTU
 * request, then an RSSI read, and finally the connected event. Each step starts the next from its
 * callback, and any refusal ends in fail(). During an exchange, one frame at a time is split into
 * MTU-sized writes, its notifications are gathered until the announced length is reached, and then
 * the next frame goes out. One timeout runnable guards first the whole setup and then each frame's
 * answer. All state is held by the singleton and reset by endConnection and clearExchange.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.com.requesters.Requester;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import fr.welmevio.connectedpool.data_model.products.IPX;

/**
 * The app's single BLE link to a controller. connect() opens a GATT connection to the product
 * (or to the parent it is reached through), finds its write and read (notify) characteristics
 * from BleUUID and posts event 4901. execRequests() writes the frames one after the other, each
 * waiting for its answer, decodes the answers with the product's FrameManager into one Bundle and
 * posts it once with event 4902. Other events: 4906 on a timeout or a lost link, 5002 when the
 * controller reports another software version, 5020 when its radio is busy, 5021 when its
 * Bluetooth key differs from the one sent.
 * Events go to the product's BluetoothRequester, which forwards them on the EventBus; without one
 * they are posted on the EventBus directly. Everything runs on the main thread.
 */
public class BleManager {

    /**
     * The standard Client Characteristic Configuration descriptor, written to make the peripheral
     * send notifications or indications on the read characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * In milliseconds. It covers the whole setup from connectGatt to the connected event,
     * including discovery, the descriptor write, the MTU and the RSSI read.
     */
    private static final long CONNECTION_TIMEOUT = 20000;
    /**
     * In milliseconds. It is re-armed for each frame, so a long exchange gets this much per frame,
     * not in total.
     */
    private static final long ANSWER_TIMEOUT = 15000;
    /**
     * Only requested; the value actually used comes from onMtuChanged.
     */
    private static final int REQUESTED_MTU = 247;
    /**
     * The ATT default. A write carries at most MTU minus 3 bytes, so 20 bytes until a larger MTU
     * is agreed.
     */
    private static final int DEFAULT_MTU = 23;

    /**
     * Created lazily on first call, without synchronization.
     */
    private static BleManager instance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The identity of this object tells callbacks of the current link from stale ones, since
     * post() runs a callback only while its gatt is still this one.
     */
    private BluetoothGatt mGatt;
    private Product mProduct;
    private BluetoothGattCharacteristic mReadCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * True from onLinkReady until endConnection. Setup callbacks are ignored once it is set, and
     * onConnectionStateChange uses it to tell a failed setup from a drop while idle.
     */
    private boolean mConnected = false;
    /**
     * Set only while the RSSI read that follows setup is pending, so no other RSSI result posts
     * the connected event.
     */
    private boolean mAwaitingRssi = false;
    /**
     * Back to 23 on each endConnection, so a new link never reuses an earlier negotiation.
     */
    private int mMtu = DEFAULT_MTU;

    // exchange in progress
    private boolean mExchangeRunning = false;
    private ArrayList<byte[]> mFrames = new ArrayList<byte[]>();
    /**
     * The index of the frame currently being written and answered.
     */
    private int mFrameIndex;
    /**
     * The count of bytes of the current frame already written.
     */
    private int mWriteOffset;
    /**
     * Notification bytes gathered for the current answer. It is emptied before each frame and
     * after each complete answer.
     */
    private byte[] mAnswerBuffer = new byte[0];
    /**
     * Collects the decoded values of every answer in the exchange. It is delivered once, at the
     * end or on an interruption.
     */
    private Bundle mAnswer;

    /**
     * One runnable serves both the setup timeout and the per-frame answer timeout, so removing it
     * cancels whichever one is pending.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            fail();
        }
    };

    private BleManager() {
    }

    public static BleManager getInstance() {
        if (instance == null)
            instance = new BleManager();
        return instance;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect(final Product product) {
        if (product == null)
            return;

        // For a link already open to an equal product, no reconnection happens. The connected
        // event is posted through the handler so it arrives after connect returns, and the check
        // is repeated there in case the link ended meanwhile.
        if (mConnected && mGatt != null && product.equals(mProduct)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnected && product.equals(mProduct))
                        postConnected(product.generalData.getRssi());
                }
            });
            return;
        }

        // Any previous link and exchange is closed without an event. Its callbacks are then
        // dropped because mGatt changes.
        endConnection();
        mProduct = product;

        // a radio product reached through a parent is connected through that parent
        BluetoothDevice device = product.communicationData.getParentBluetoothDevice();
        if (device == null)
            device = product.communicationData.getBluetoothDevice();

        if (device == null) {
            // With no device to reach, the failure is posted instead of run now, so 4906 still
            // comes after connect returns.
            mHandler.post(mTimeoutRunnable);
            return;
        }

        // Armed before connectGatt, so a device that never answers still ends in fail() and 4906.
        mHandler.postDelayed(mTimeoutRunnable, CONNECTION_TIMEOUT);

        try {
            // From API 23 the LE transport is forced, which matters for dual-mode devices. Older
            // versions let the system choose.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mGatt = device.connectGatt(App.getInstance(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            else
                mGatt = device.connectGatt(App.getInstance(), false, mGattCallback);
        } catch (SecurityException e) {
            // A missing Bluetooth permission is handled like a null gatt.
            mGatt = null;
        }
        // The delayed timeout is swapped for an immediate post, so the failure comes at once but
        // still after connect returns.
        if (mGatt == null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.post(mTimeoutRunnable);
        }
    }

    /**
     * Sends the frames in order. The list is copied, so the caller may reuse it.
     */
    public void execRequests(ArrayList<byte[]> requests) {
        // Without a ready link this returns without posting any event.
        if (!mConnected || mGatt == null || mProduct == null)
            return;

        // Cancels a timeout left from setup. sendFrame arms a new one for each frame.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mFrames = new ArrayList<byte[]>(requests);
        mFrameIndex = 0;
        mAnswer = new Bundle();
        mExchangeRunning = true;

        if (mFrames.isEmpty()) {
            // nothing to ask: the empty answer comes like any other, after the call
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The check drops this post if another exchange or endConnection happened in
                    // between.
                    if (mExchangeRunning && mFrames.isEmpty())
                        finishExchange();
                }
            });
        } else {
            sendFrame();
        }
    }

    public void endConnection() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        // Any exchange in progress is dropped without posting 4902.
        clearExchange();
        mConnected = false;
        mAwaitingRssi = false;
        mProduct = null;
        mReadCharacteristic = null;
        mWriteCharacteristic = null;
        mMtu = DEFAULT_MTU;

        // cleared first, so that the callbacks of this connection are ignored from now on
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                // The permission error is only logged, since mGatt is already null at this point.
                e.printStackTrace();
            }
        }
    }

    /* ============================ connection ============================ */

    private void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A connection that succeeds moves on to service discovery, and a discovery that cannot
        // start counts as a failure.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!gatt.discoverServices())
                fail();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // a link lost while connecting or answering is a failure; an idle one just ends
            if (!mConnected || mExchangeRunning)
                fail();
            else
                endConnection();
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail();
            return;
        }

        // the UUIDs are those of the product connected to: the parent for a product reached
        // through one
        Product linked = mProduct;
        BluetoothDevice parent = mProduct.communicationData.getParentBluetoothDevice();
        if (parent != null) {
            // The parent is found by its address. If it is not stored, the product's own type
            // chooses the UUIDs.
            Product parentProduct = DataManager.getInstance().getDeviceWithAddress(parent.getAddress());
            if (parentProduct != null)
                linked = parentProduct;
        }
        int type = linked.manufacturerData.getType();
        // Only an IPX product with ipxData has a sub-type; every other product uses -1.
        int subType = (type == IPX.TYPE && linked.ipxData != null) ? linked.ipxData.getmIpxType() : -1;
        // The characteristic UUIDs depend on the client id as well as on the type.
        BleUUID bleUUID = new BleUUID(App.getInstance().getClientID());
        mReadCharacteristic = findCharacteristic(gatt, bleUUID.getReadCharacteristicUUID(type, subType));
        mWriteCharacteristic = findCharacteristic(gatt, bleUUID.getWriteCharacteristicUUID(type, subType));
        if (mReadCharacteristic == null || mWriteCharacteristic == null) {
            fail();
            return;
        }

        // This only enables local delivery of notifications. The descriptor write below asks the
        // peripheral to send them.
        if (!gatt.setCharacteristicNotification(mReadCharacteristic, true)) {
            fail();
            return;
        }
        BluetoothGattDescriptor descriptor = mReadCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor == null) {
            // Without a configuration descriptor, setup goes straight to the MTU request.
            requestMtu(gatt);
            return;
        }
        // Notifications are used when the characteristic offers them, and indications otherwise.
        byte[] value = (mReadCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        boolean written;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the call returns a status code instead of a boolean.
            written = gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        } else {
            descriptor.setValue(value);
            written = gatt.writeDescriptor(descriptor);
        }
        if (!written)
            fail();
    }

    private void onDescriptorWrite(BluetoothGatt gatt, int status) {
        // Once connected, descriptor callbacks are no longer part of setup and are ignored.
        if (mConnected)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS)
            fail();
        else
            requestMtu(gatt);
    }

    private void requestMtu(BluetoothGatt gatt) {
        // When the request cannot start, the link is ready with the default MTU.
        if (!gatt.requestMtu(REQUESTED_MTU))
            onLinkReady(gatt);
    }

    private void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (mConnected)
            return;
        // A failed or too small result keeps 23. For example, an accepted 247 gives chunks of 244
        // bytes.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > 3)
            mMtu = mtu;
        onLinkReady(gatt);
    }

    private void onLinkReady(BluetoothGatt gatt) {
        // Set before the RSSI read, so later MTU or descriptor callbacks are ignored from here on.
        mConnected = true;
        // the connected event waits for the signal strength when it can be read
        mAwaitingRssi = gatt.readRemoteRssi();
        // When the RSSI read cannot start, 4901 is posted now with the stored level. When it can,
        // the timeout keeps running, so a read that never returns still ends in 4906.
        if (!mAwaitingRssi) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            postConnected(mProduct.generalData.getRssi());
        }
    }

    private void onReadRemoteRssi(int rssi, int status) {
        if (!mAwaitingRssi)
            return;
        mAwaitingRssi = false;
        mHandler.removeCallbacks(mTimeoutRunnable);
        // The raw value is converted by GeneralData.RssiRawToLevel, and a failed read falls back
        // to the product's stored level.
        postConnected(status == BluetoothGatt.GATT_SUCCESS ? GeneralData.RssiRawToLevel(rssi) : mProduct.generalData.getRssi());
    }

    private void postConnected(int rssiLevel) {
        Bundle body = new Bundle();
        body.putInt("blemanager_rssi", rssiLevel);
        // The level is carried under the key blemanager_rssi.
        deliver(new BluetoothEvent(mProduct, 4901, body));
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
        // Returns the first characteristic with this UUID in any service, or null when there is
        // none.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null)
                return characteristic;
        }
        return null;
    }

    /* ============================ exchange ============================ */

    private void sendFrame() {
        // Each frame starts with nothing written, an empty answer buffer and its own answer
        // timeout.
        mWriteOffset = 0;
        mAnswerBuffer = new byte[0];
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, ANSWER_TIMEOUT);
        writeChunk();
    }

    /**
     * Writes the next piece of the current frame; a frame longer than the MTU allows goes out in
     * several writes.
     */
    private void writeChunk() {
        byte[] frame = mFrames.get(mFrameIndex);
        // For example, with MTU 23 a 50-byte frame goes out as 20, 20 and 10 bytes. Each later
        // chunk is written only after onCharacteristicWrite confirms the previous one.
        int size = Math.min(mMtu - 3, frame.length - mWriteOffset);
        byte[] chunk = Arrays.copyOfRange(frame, mWriteOffset, mWriteOffset + size);
        mWriteOffset += size;

        // An acknowledged write is used when the property allows it, and a write without response
        // otherwise.
        int writeType = (mWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        boolean written;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                written = mGatt.writeCharacteristic(mWriteCharacteristic, chunk, writeType) == BluetoothStatusCodes.SUCCESS;
            } else {
                mWriteCharacteristic.setWriteType(writeType);
                mWriteCharacteristic.setValue(chunk);
                written = mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        } catch (SecurityException e) {
            written = false;
        }
        if (!written)
            fail();
    }

    private void onCharacteristicWrite(int status) {
        if (!mExchangeRunning)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail();
            return;
        }
        // Once the whole frame is written, nothing more is sent until its answer arrives by
        // notification.
        if (mWriteOffset < mFrames.get(mFrameIndex).length)
            writeChunk();
    }

    /**
     * Notifications are gathered until the answer frame announced by its header is complete.
     */
    private void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications outside an exchange, or from another characteristic, are ignored.
        if (!mExchangeRunning || value == null || !characteristic.getUuid().equals(mReadCharacteristic.getUuid()))
            return;

        // The new bytes are appended to the end of those already gathered.
        byte[] buffer = Arrays.copyOf(mAnswerBuffer, mAnswerBuffer.length + value.length);
        System.arraycopy(value, 0, buffer, mAnswerBuffer.length, value.length);
        mAnswerBuffer = buffer;

        // The total length comes from the buffered bytes. A negative value, or a buffer still
        // shorter than it, means more notifications are awaited while the answer timeout keeps
        // running.
        int length = FrameManager.answerLength(mAnswerBuffer, mAnswerBuffer.length);
        if (length < 0 || mAnswerBuffer.length < length)
            return;

        mHandler.removeCallbacks(mTimeoutRunnable);
        // Any bytes past the announced length are discarded with the buffer.
        byte[] answer = Arrays.copyOf(mAnswerBuffer, length);
        mAnswerBuffer = new byte[0];

        // The request is passed along with its answer, and the decoded values are added into the
        // shared bundle.
        int result = mProduct.getFrameManager().decodeAnswer(mFrames.get(mFrameIndex), answer, mAnswer);
        switch (result) {
            case FrameManager.RESULT_OK:
                // The next frame goes out only after this answer, so at most one frame is in
                // flight.
                mFrameIndex++;
                if (mFrameIndex < mFrames.size())
                    sendFrame();
                else
                    finishExchange();
                break;
            case FrameManager.RESULT_PROTOCOL_CHANGED:
                interruptExchange(5002);
                break;
            case FrameManager.RESULT_RADIO_BUSY:
                interruptExchange(5020);
                break;
            case FrameManager.RESULT_KEY_CHANGED:
                interruptExchange(5021);
                break;
            default:
                // the answer carries "erreurs": the frames left are not sent
                finishExchange();
                break;
        }
    }

    private void finishExchange() {
        Bundle answer = mAnswer;
        // The exchange state is cleared before delivery, so a requester that starts a new exchange
        // from inside its handler finds a clean state.
        clearExchange();
        deliver(new BluetoothEvent(mProduct, 4902, answer));
    }

    /**
     * The controller refused the frame for a reason the requester can fix before sending again;
     * the link stays open.
     */
    private void interruptExchange(int eventType) {
        Bundle answer = mAnswer;
        clearExchange();
        deliver(new BluetoothEvent(mProduct, eventType, answer));
    }

    /**
     * Touches neither the link nor the timeout.
     */
    private void clearExchange() {
        mExchangeRunning = false;
        mFrames = new ArrayList<byte[]>();
        mFrameIndex = 0;
        mWriteOffset = 0;
        mAnswerBuffer = new byte[0];
        mAnswer = null;
    }

    /**
     * No answer in time, or the link failed: the connection is closed and 4906 posted.
     */
    private void fail() {
        // Taken before endConnection clears mProduct, so the event still names the product.
        Product product = mProduct;
        endConnection();
        if (product != null)
            deliver(new BluetoothEvent(product, 4906, null));
    }

    private void deliver(BluetoothEvent event) {
        // The requester is only used when it is a BluetoothRequester; any other kind gets the
        // event through the EventBus.
        Requester requester = event.product != null ? event.product.getRequester() : null;
        if (requester instanceof BluetoothRequester)
            ((BluetoothRequester) requester).onBluetoothEvent(event);
        else
            EventBus.getDefault().post(event);
    }

    /* ============================ GATT callbacks ============================ */

    /**
     * The callbacks come on a Binder thread: each is handed to the main thread, and dropped there
     * if its connection is no longer the current one.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onDescriptorWrite(gatt, status);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onMtuChanged(gatt, mtu, status);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onReadRemoteRssi(rssi, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onCharacteristicWrite(status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value) {
            // The bytes are copied on the Binder thread, before the stack can overwrite the value
            // for the next notification.
            final byte[] copy = value == null ? null : value.clone();
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onCharacteristicChanged(characteristic, copy);
                }
            });
        }

        // This path is taken on Android versions before 13.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // before Android 13 the value is read from the characteristic
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        private void post(final BluetoothGatt gatt, final Runnable runnable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt)
                        runnable.run();
                }
            });
        }
    };
}
