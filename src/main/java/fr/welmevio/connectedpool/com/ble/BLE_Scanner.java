/*
 * Runs a repeating Bluetooth LE scan on a background thread and turns each advertisement it hears
 * into a product entry in the shared lists held by DataManager. The constructor builds scan
 * callbacks for both the API 18 adapter interface and the API 21 scanner interface, a restart
 * runnable that stops the scan and starts it again after a pause, and a receiver for adapter
 * on/off changes. startBLEScanDevices arms the restart and starts the scan. Each result goes
 * through traiteScanResult or traiteAdvertisement, which classify the advertiser by service UUIDs
 * or DFU name and hand it to notifyScannedDevice. That method finds or creates the Product,
 * updates its mode, RSSI and device, and posts a BluetoothEvent when the home view must refresh;
 * the shared isScanning flag gates whether results are processed at all.
 */
package fr.welmevio.connectedpool.com.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import fr.welmevio.connectedpool.data_model.products.IPX;

public class BLE_Scanner {
    /**
     * Created on the first getInstance call and held in this static field from then on.
     */
    private static BLE_Scanner instance = null;

    /**
     * Bound to the "BluetoothScan" worker looper, so every start, stop and restart task runs there
     * one at a time, in posting order.
     */
    private Handler handler;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set true once a scan has started and false when it is stopped or fails with any error other
     * than already-started; both callbacks drop results while it is false.
     */
    private Boolean isScanning = false;

    /**
     * Length of one scan window in milliseconds; after it elapses, mRunnableRestart stops the scan
     * and starts it again.
     */
    private int SCAN_DURATION = 10000; //10s
    /**
     * Gap in milliseconds between stopping a scan window and starting the next one.
     */
    private int SCAN_PAUSE = 1000; //1s

    /**
     * Callback for the adapter-level scan used on API 18 to 20.
     */
    private BluetoothAdapter.LeScanCallback BLEScanCallback;
    /**
     * Callback for the BluetoothLeScanner used on API 21 and above.
     */
    private ScanCallback lollipopBLEScanCallback;

    /**
     * One cycle: stop, then start again after SCAN_PAUSE. Since startBLEScanDevices re-posts this
     * runnable, scanning repeats every SCAN_DURATION + SCAN_PAUSE, here 10000 + 1000 = 11000 ms,
     * until a stop from outside clears the queue.
     */
    private Runnable mRunnableRestart;

    private BLE_Scanner() {
        // Starting the thread before calling getLooper gives the handler a live looper, so scan
        // calls and timing run off the main thread.
        HandlerThread thread = new HandlerThread("BluetoothScan");
        thread.start();
        Looper workerLooper = thread.getLooper();
        handler = new Handler(workerLooper);

        mBluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter and legacy callback are only set up on API 18 and above; below that
        // mBluetoothAdapter stays null, and startBLEScanDevices then does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBluetoothManager != null) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();

                BLEScanCallback = new BluetoothAdapter.LeScanCallback() {//Android <5.0
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        // Results that arrive after a stop are ignored.
                        if (isScanning) traiteAdvertisement(device, rssi, scanRecord);
                    }
                };
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lollipopBLEScanCallback = new android.bluetooth.le.ScanCallback() {//Android 5.0 +
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (isScanning) traiteScanResult(result);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // If a scan is already running it is still counted as running; any other error
                    // marks it stopped, so the stop step in the restart skips the scanner calls.
                    if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED) isScanning = false;
                    // Clearing all queued tasks first leaves only this one restart cycle pending,
                    // not a second one stacked on the armed restart.
                    handler.removeCallbacksAndMessages(null);
                    handler.post(mRunnableRestart);
                }
            };

        }
        mRunnableRestart = new Runnable() {
            @Override
            public void run() {
                stopBLEScan();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBLEScanDevices();
                    }
                }, SCAN_PAUSE);
            }
        };

        // Lets the scan follow the radio being switched off or on.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        App.getInstance().registerReceiver(mBtaReceiver, filter);
    }

    /**
     * The first call builds the scanner, which also starts the worker thread and registers the
     * state receiver.
     */
    public static BLE_Scanner getInstance() {
        if (instance == null) instance = new BLE_Scanner();
        return instance;
    }

    private final BroadcastReceiver mBtaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only STATE_OFF and STATE_ON are handled; intermediate states fall through the switch
            // with no effect.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // A Handler built with no looper uses the thread running onReceive, so
                        // this work runs just after the receiver returns, not on the scan thread.
                        new Handler().post(new Runnable() {
                            public void run() {
                                if (isScanning) stopBLEScan();

                                // The devices list is locked while every product is marked as not
                                // reachable by Bluetooth, so code holding the same lock never sees
                                // it half updated.
                                synchronized (DataManager.getInstance().getDevicesList()) {
                                    for (Product p : DataManager.getInstance().getDevicesList()) {
                                        p.communicationData.setByBluetooth(false);
                                    }
                                }
                                // The nearby list is emptied as well, since no device can be in
                                // range while the radio is off.
                                DataManager.getInstance().getNearbyBluetoothDevicesList().clear();

                                // Posted only after the flags and nearby list are reset, so
                                // subscribers see the cleared state.
                                EventBus.getDefault().post(new BluetoothEvent(null, 3, null));
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_ON:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Scanning resumes on its own only if the app is in the
                                // foreground; the event is posted either way.
                                if (App.getInstance().isInForeground)
                                    startBLEScanDevices();
                                EventBus.getDefault().post(new BluetoothEvent(null, 2, null));
                            }
                        });
                        break;
                }
            }
        }
    };

    /**
     * Returns isScanning as it is at call time, before the posted start has run, so the value
     * reflects the previous state, e.g. false on a first start.
     */
    public boolean startBLEScanDevices() {
        // When Bluetooth LE is off or there is no adapter, nothing is queued and the restart cycle
        // is not armed.
        if (BLEUtilitaires.isBluetoothLEStarted(App.getInstance()) && mBluetoothAdapter != null) {
            //relance la détection au bout de SCAN_DURATION ms
            handler.postDelayed(mRunnableRestart, SCAN_DURATION);

            // The actual start runs on the worker thread, after any tasks already queued there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // An empty filter list reports every advertiser; productTypeFromAdvertise
                        // does the filtering.
                        ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
                        ScanSettings.Builder builderScanSettings = new ScanSettings.Builder();
                        // Low-latency mode is used, as each window lasts only SCAN_DURATION.
                        builderScanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        ScanSettings scanSettings = builderScanSettings.build();

                        // The scanner comes from the default adapter, not from mBluetoothAdapter.
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                        // On API 31 and above the scan starts only if BLUETOOTH_SCAN is granted;
                        // otherwise isScanning is left as it was while the armed restart still
                        // fires.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                                bluetoothLeScanner.startScan(filters, scanSettings, lollipopBLEScanCallback);
                                isScanning = true;
                            }
                        } else {
                            bluetoothLeScanner.startScan(filters, scanSettings, lollipopBLEScanCallback);
                            isScanning = true;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { //18 à 21
                        // The legacy call reports whether the scan began, and that result becomes
                        // the flag directly.
                        isScanning = mBluetoothAdapter.startLeScan(BLEScanCallback);
                    } else { //Android <4.3 (API < 18)
                        isScanning = false;
                    }
                }
            });
        }
        return isScanning;
    }

    /**
     * Removes every pending task on the worker handler, including an armed restart or a queued
     * start, then posts the stop so it runs after the current task.
     */
    private void stopBLEScan() {
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If the scan is already stopped, no scanner call is made.
                if (isScanning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                        if (bluetoothLeScanner != null) {
                            // Flushing first delivers any batched results to the callback while
                            // isScanning is still true, so they are processed before the scan
                            // ends.
                            bluetoothLeScanner.flushPendingScanResults(lollipopBLEScanCallback);
                            bluetoothLeScanner.stopScan(lollipopBLEScanCallback);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { //18 à 21
                        mBluetoothAdapter.stopLeScan(BLEScanCallback);
                    }
                    isScanning = false;
                }
            }
        });
    }

    /**
     * Public way to stop; because stopBLEScan clears the queue, this also ends the restart cycle.
     */
    public void stopBLEScanDevices() {
        stopBLEScan();
    }

    /**
     * Maps the advertised name of a device in DFU mode to a product type code. The first matching
     * branch wins, so "DFU-MAS" gives 0x94. A name with no branch gives 0, which
     * productTypeFromAdvertise passes on and which makes the scan handlers drop the device.
     */
    private int typeFromDFUName(String wholeName, ArrayList<byte[]> manufacturerDataBytes) {
        int type = 0;
        if (wholeName.equals("DFU-MAS"))
            type = 0x94;
        else if (wholeName.equals("DFU-MPC"))
            type = 0x97;
        else if (wholeName.equals("DFU-LRPC"))
            type = 0x15;
        else if (wholeName.equals("DFU-LRPG"))
            type = 0x19;
        else if (wholeName.equals("DFU-LRPR"))
            type = 0x1D;
        else if (wholeName.equals("DFU-LRPR-US"))
            type = 0x1E;
        else if (wholeName.equals("DFU-LRPCVS"))
            type = 0x30;
        else if (wholeName.equals("DFU-LRPCVS2"))
            type = 0x49;
        else if (wholeName.equals("DFU-LRPBLT"))
            type = 0x21;
        else if (wholeName.equals("DFU-LRPG2"))
            type = 0x2F;
        else if (wholeName.equals("DFU-MASW"))
            type = 0x37;
        else if (wholeName.equals("DFU-BL"))
            type = 0x52;
        else if (wholeName.equals("DFU-BLIS"))
            type = 0x22;
        else if (wholeName.equals("DFU-BLIP"))
            type = 0xE2;
        else if (wholeName.equals("DFU-BLOL"))
            type = 0x42;
        else if (wholeName.equals("DFU-LRIP"))
            type = 0xE6;
        else if (wholeName.equals("DFU-LRIP-US"))
            type = 0xEE;
        else if (wholeName.equals("DFU-LRFL"))
            type = 0x75;
        else if (wholeName.equals("DFU-LRFL-US"))
            type = 0x7E;
        else if (wholeName.equals("DFU-LRMS"))
            type = 0x74;
        else if (wholeName.equals("DFU-LRMS-US"))
            type = 0x7C;
        else if (wholeName.equals("DFU-SMART-IS"))
            type = 0xA2;
        else if (wholeName.equals("DFU-SJ"))
            type = 0xB2;
        else if (wholeName.equals("DFU-LRIPFL"))
            type = 0xD6;
        else if (wholeName.equals("DFU-LRIPFL-US"))
            type = 0xDE;
        else if (wholeName.equals("DFU-LRIS"))
            type = 0x26;
        else if (wholeName.equals("DFU-LRIS-US"))
            type = 0x2E;
        else if (wholeName.equals("DFU-LRIPWAN"))
            type = 0x1A;
        else if (wholeName.equals("DFU-LRAG"))
            type = 0x66;
        else if (wholeName.equals("DFU-LRAG-US"))
            type = 0x6E;
        else if (wholeName.equals("DFU-LROL"))
            type = 0x47;
        else if (wholeName.equals("DFU-LROL-US"))
            type = 0x4F;
        else if (wholeName.equals("DFU-LR-EXT"))
            type = 0x57;
        else if (wholeName.equals("DFU-LR-EXT-US"))
            type = 0x59;
        else if (wholeName.equals("DFU-LR-LIGHT"))
            type = 0x4A;
        else if (wholeName.equals("DFU-LR-LIGHT-US"))
            type = 0x4B;
        else if (wholeName.equals("DFU-LRPR"))
            type = 0x1D;
        else if (wholeName.equals("DFU-LRPR-US"))
            type = 0x1E;
        else if (wholeName.equals("DFU-LRNIV"))
            type = 0x3A;
        else if (wholeName.equals("DFU-LRNIV-US"))
            type = 0x3B;
        else if (wholeName.equals("DFU-LRNIV-DIN"))
            type = 0x64;
        else if (wholeName.equals("DFU-LRNIV-DIN-US"))
            type = 0x68;
        else if (wholeName.equals("DFU-LRMS-RS485"))
            type = 0x4C;
        else if (wholeName.equals("DFU-LRMS-RS485-US"))
            type = 0x4D;
        else if (wholeName.equals("DFU-LRCAN"))
            type = 0x63;
        else if (wholeName.equals("DFU-LRCAN-US"))
            type = 0xFFF;
        else if (wholeName.equals("DFU-BLE")) {

            // the product type byte is at offset 10 of the manufacturer data; the last match wins
            for (byte[] data : manufacturerDataBytes) {
                // At least 11 bytes are needed to read offset 10.
                if (data.length >= 11) {
                    // Formatting the signed byte as two hex digits and parsing them back gives its
                    // unsigned value, e.g. byte -108 formats as "94" and parses to 148.
                    int typeProduit = Integer.parseInt(String.format("%02X", data[10]), 16);
                    // A product is created only to read its type; null means the byte is not a
                    // known type, and type keeps its earlier value.
                    Product p = DataManager.getInstance().createProductWithManufacturerType(typeProduit);
                    if (p != null) {
                        type = p.manufacturerData.getType();
                    }
                }
            }
        } else if (wholeName.equals("DFU-LRPBVS"))
            type = 0x2A;
        else if (wholeName.equals("DFU-BLPC"))
            type = 0x17;

        return (type);
    }

    /**
     * Returns the first type, over all available categories, whose service UUID set is fully
     * present in the advertisement. For the IPX type, the first of its variant-2 UUIDs alone is
     * enough. If nothing matches and a DFU service UUID is present, the name decides through
     * typeFromDFUName; otherwise the result is 0.
     */
    private int productTypeFromAdvertise(ArrayList<UUID> serviceUUIDs, String wholeName, ArrayList<byte[]> manufacturerDataBytes) {
        int result = 0;
        BleUUID bleUuid = new BleUUID(App.getInstance().getClientID());

        for (Product.ProductCategory category : WFBLUtils.getAvailableProductCategories()) {
            for (Integer type : category.getTypes()) {
                if (type == IPX.TYPE) {
                    ArrayList<UUID> ipxServiceUuids = bleUuid.getServiceUUIDs(type, 2);

                    //UUID service pour ipX.
                    if (!ipxServiceUuids.isEmpty() && serviceUUIDs.contains(ipxServiceUuids.get(0))) {
                        // Returns before the full-set check, so an IPX advertiser with only this
                        // one UUID still matches.
                        return type;
                    }
                }

                ArrayList<UUID> uuids = bleUuid.getServiceUUIDs(type, -1);
                // Types with no UUIDs are skipped, because containsAll of an empty list would
                // match every advertiser.
                if (!uuids.isEmpty()) {
                    if (serviceUUIDs.containsAll(uuids)) {
                        return type;
                    }
                }
            }
        }

        //uuid de dfu
        if (serviceUUIDs.contains(BleUUID.UUID_WELMEVIO_DFU) || serviceUUIDs.contains(BleUUID.UUID_SECURED_DFU))
            result = typeFromDFUName(wholeName, manufacturerDataBytes);
        return result;
    }

    /**
     * Gives 2 when the advertisement carries the first IPX variant-2 service UUID and 0 otherwise;
     * notifyScannedDevice uses this value to tell IPX devices apart.
     */
    private int ipxTypeFromAdvertise(ArrayList<UUID> serviceUUIDs) {
        BleUUID bleUuid = new BleUUID(App.getInstance().getClientID());
        ArrayList<UUID> ipxServiceUuids = bleUuid.getServiceUUIDs(IPX.TYPE, 2);

        if (!ipxServiceUuids.isEmpty() && serviceUUIDs.contains(ipxServiceUuids.get(0)))
            return 2;

        return 0;
    }

    /**
     * Path for the API 18 to 20 callback; it parses the raw scan record with the same rules as
     * traiteScanResult.
     */
    private void traiteAdvertisement(BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
        String wholeName = BLEUtilitaires.getWholeName(scanRecord);
        //parser data
        ArrayList<UUID> uuids = BLEUtilitaires.extractUuids(scanRecord);
        ArrayList<byte[]> manufacturerDataBytes = BLEUtilitaires.extractManufacturerDataBytes(scanRecord);

        // Nameless advertisers are dropped before any UUID matching is done.
        if (wholeName.isEmpty())
            return;

        int productType = productTypeFromAdvertise(uuids, wholeName, manufacturerDataBytes);
        int ipxType = ipxTypeFromAdvertise(uuids);//2 = ipX

        // Advertisers matching no known product or DFU name are ignored.
        if (productType == 0)   // ignore other uuids
            return;

        String name = wholeName.trim();

        BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
        newDevice.mAdresse = bleDevice.getAddress();
        newDevice.mRssi = rssi;
        newDevice.mBLEDevice = bleDevice;

        // A device in DFU mode keeps its full name and is never in install mode.
        if (uuids.contains(BleUUID.UUID_WELMEVIO_DFU) || uuids.contains(BleUUID.UUID_SECURED_DFU)) {
            newDevice.mbIsInDFU = true;
            newDevice.mbIsInInstall = false;
            newDevice.mName = name;
        } else {
            if (productType != IPX.TYPE) {
                newDevice.mbIsInDFU = false;

                // For other products the last character of the name is a mode flag: it is removed
                // from the stored name, and "I" or "i" means install mode, so "ABCI" is stored as
                // "ABC" with install true. An empty name after trimming is kept as is.
                if (name.length() < 1) {
                    newDevice.mName = name;
                } else {
                    newDevice.mName = name.substring(0, name.length() - 1);
                    if (name.substring(name.length() - 1).equalsIgnoreCase("I"))
                        newDevice.mbIsInInstall = true;
                    else
                        newDevice.mbIsInInstall = false;
                }
            } else {            //si smartbox, manufacturerbytes valid
                // An IPX device keeps its full name and is in neither DFU nor install mode.
                newDevice.mbIsInDFU = false;
                newDevice.mbIsInInstall = false;
                newDevice.mName = name;

                newDevice.dataBytes = manufacturerDataBytes;
            }
        }

        newDevice.mType = productType;
        newDevice.mIpxType = ipxType;
        // Set after the branches, so every device carries its manufacturer data whichever branch
        // ran.
        newDevice.dataBytes = manufacturerDataBytes;

        notifyScannedDevice(newDevice);
    }

    private void traiteScanResult(ScanResult scanResult) {
        // Path for the API 21 and above callback; the raw record bytes go through the same parsing
        // and classification as the legacy path.
        byte[] scanRecord = scanResult.getScanRecord().getBytes();

        BluetoothDevice device = scanResult.getDevice();
        int rssi = scanResult.getRssi();
        String wholeName = BLEUtilitaires.getWholeName(scanRecord);
        //parser data
        ArrayList<UUID> uuids = BLEUtilitaires.extractUuids(scanRecord);
        ArrayList<byte[]> manufacturerDataBytes = BLEUtilitaires.extractManufacturerDataBytes(scanRecord);

        if (wholeName.isEmpty())
            return;

        int productType = productTypeFromAdvertise(uuids, wholeName, manufacturerDataBytes);
        int ipxType = ipxTypeFromAdvertise(uuids);//2 = ipX

        if (productType == 0)
            return;

        String name = wholeName.trim();

        BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
        newDevice.mAdresse = device.getAddress();
        newDevice.mRssi = rssi;
        newDevice.mBLEDevice = device;

        if (uuids.contains(BleUUID.UUID_WELMEVIO_DFU) || uuids.contains(BleUUID.UUID_SECURED_DFU)) {
            newDevice.mbIsInDFU = true;
            newDevice.mbIsInInstall = false;
            newDevice.mName = name;
        } else {
            if (productType != IPX.TYPE) {
                newDevice.mbIsInDFU = false;

                if (name.length() < 1) {
                    newDevice.mName = name;
                } else {
                    newDevice.mName = name.substring(0, name.length() - 1);
                    if (name.substring(name.length() - 1).equalsIgnoreCase("I"))
                        newDevice.mbIsInInstall = true;
                    else
                        newDevice.mbIsInInstall = false;
                }
            } else {            //si smartbox, manufacturerbytes valid
                newDevice.mbIsInDFU = false;
                newDevice.mbIsInInstall = false;
                newDevice.mName = name;

                newDevice.dataBytes = manufacturerDataBytes;
            }
        }

        newDevice.mType = productType;
        newDevice.mIpxType = ipxType;
        newDevice.dataBytes = manufacturerDataBytes;

        notifyScannedDevice(newDevice);
    }

    /**
     * Merges one scanned device into DataManager: derives a serial number, finds the matching
     * product by serial and then by address or creates one, refreshes its address, version,
     * battery, mode, RSSI and Bluetooth device, keeps the nearby list current, and posts an event
     * only when something shown on the home view changed.
     */
    private void notifyScannedDevice(BLEDiscoveredDevices device) {
        String SN = "";
        String vSoft = "1.0.0";
        byte batteryVSWithIPX = 0;
        boolean majHomeUI = false;

        // Each manufacturer data block of at least 11 bytes yields a serial made of the product
        // type as two hex digits followed by the hex of bytes 2 to 8; the last such block wins.
        if (!device.dataBytes.isEmpty()) {
            for (byte[] data : device.dataBytes) {
                if (data.length >= 11) {
                    byte[] SNBytes = Arrays.copyOfRange(data, 2, 9);
                    //inclure le type du produit
                    SN = String.format("%02X", device.mType) + Utilitaires.toHexa(SNBytes).replace(" ", "");
                }

                // For an IPX device with at least 18 bytes, where byte 16 is 0x31 or byte 17 is
                // 0x82, byte 8 is kept as the battery value and the version becomes "2.0.0";
                // otherwise the version stays "1.0.0".
                if (device.mIpxType == 2 && data.length >= 18 && (data[16] == 0x31 || data[17] == (byte) 0x82)) {    //ver compilation
                    //ésimation du niveau de batterie pour les VS neuves
                    batteryVSWithIPX = data[8];

                    vSoft = "2.0.0";
                }
            }
        }

        // IPX devices get a serial built from the address instead: type 0x22 with address
        // aa:bb:cc:dd:ee:ff gives "22" "0002" "01" "00" "AABBCCDDEEFF" "0001", that is
        // "2200020100AABBCCDDEEFF0001".
        if (device.mIpxType == 2) SN = String.format("%02X%04X%02X%02X%s%04X", device.mType, device.mIpxType, 1, 0, device.mAdresse.replace(":", "").toUpperCase(), 1);

        Product product = null;
        if (!SN.isEmpty()) {
            // Lookup is by serial first and then by address, so a known device is reused even when
            // no serial could be derived.
            product = DataManager.getInstance().getDevice(SN);
        }

        //mAdresse should be unique
        if (product == null)
            product = DataManager.getInstance().getDeviceWithAddress(device.mAdresse);

        // An unknown device becomes a new product with the scanned address, name and serial, and
        // counts as a change for the home view.
        if (product == null) {
            product = DataManager.getInstance().createProductWithManufacturerType(device.mType, device.mIpxType);
            product.manufacturerData.setBleAddress(device.mAdresse);
            product.generalData.setName(device.mName);
            if (!SN.isEmpty())
                product.manufacturerData.setSN(SN);
            majHomeUI = true;
        }

        // The address is written on every scan, so an existing product picks up the latest one.
        product.manufacturerData.setBleAddress(device.mAdresse);

        if (product.ipxData != null) {
            if (product.ipxData.getmIpxType() == 2) {
                product.manufacturerData.setVSoft(vSoft);

                // Battery is only updated when the advertisement matched the "2.0.0" pattern
                // above.
                if (!vSoft.equals("1.0.0")) {
                    product.generalData.setBatteryVoltage((int) batteryVSWithIPX);
                }
            }
        }

        // The mode is set from the DFU, install or normal flag in that priority, and only an
        // actual change marks the home view for refresh.
        if (device.mbIsInDFU) {
            if (!product.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.DFU)) {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.DFU;
                majHomeUI = true;
            }

        } else if (device.mbIsInInstall) {
            if (!product.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.I)) {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.I;
                majHomeUI = true;
            }
        } else {

            if (!product.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.N)) {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.N;
                majHomeUI = true;
            }
        }

        // RSSI is stored as a level from RssiRawToLevel and written only when that level changes;
        // it never triggers the event by itself.
        if (product.generalData.getRssi() != GeneralData.RssiRawToLevel(device.mRssi)) {
            product.generalData.setRssi(GeneralData.RssiRawToLevel(device.mRssi));
        }

        //ajout du produit aux appairés bluetooth à proximité
        if (product.communicationData.getBluetoothDevice() != null && product.communicationData.isByBluetooth()) {
            // A product already tied to a device and reachable by Bluetooth keeps its device;
            // otherwise the scanned device is stored, and the by-Bluetooth flag is not set here.
            product.communicationData.setByBluetooth(true);
        } else {
            product.communicationData.setBluetoothDevice(device.mBLEDevice);
        }

        // A DFU product is added to the nearby list only when not already in it, and that addition
        // clears majHomeUI so no event is posted for it. Other products are added on every scan so
        // their entry stays current.
        if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
            if (DataManager.getInstance().getNearbyBluetoothDevice(product) == null) {
                DataManager.getInstance().addProductToBluetoothNearbyDevicesList(product);
                majHomeUI = false;
            }
        }
        else{
            //maj RSSI même si produit existant
            DataManager.getInstance().addProductToBluetoothNearbyDevicesList(product);
        }


        // The event carries the product with code 1 whenever the product is new or its mode
        // changed, unless the DFU branch above cleared the flag.
        if (majHomeUI) {
            EventBus.getDefault().post(new BluetoothEvent(product, 1, null));
        }
    }

    /**
     * Maps a type code back to a DFU name, e.g. 25 gives "DFU-LRPG"; a code with no branch gives
     * an empty string.
     */
    private String nomDFU(int value) {
        String nom = "";
        if (value == 148)
            nom = "DFU-LRMAS";
        else if (value == 151)
            nom = "DFU-LRMPC";
        else if (value == 25)
            nom = "DFU-LRPG";
        else if (value == 29)
            nom = "DFU-LRPR";
        else if (value == 30)
            nom = "DFU-LRPR-US";
        else if (value == 33)
            nom = "DFU-LRPBLT";
        else if (value == 47)
            nom = "DFU-LRPG2";
        else if (value == 55)
            nom = "DFU-LRPSWAN";
        else if (value == 87)
            nom = "DFU-LREXT";
        else if (value == 89)
            nom = "DFU-LREXT-US";
        else if (value == 74)
            nom = "DFU-LR-LIGHT";
        else if (value == 75)
            nom = "DFU-LR-LIGHT-US";
        return nom;
    }
}
