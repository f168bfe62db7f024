package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * One advertisement recognised by BLE_Scanner, before it is matched to a Product.
 */
public class BLEDiscoveredDevices {
    public String mName = "";
    public String mAdresse = "";
    public int mRssi;
    public BluetoothDevice mBLEDevice;
    public boolean mbIsInDFU = false;
    public boolean mbIsInInstall = false;
    public int mType;
    public int mIpxType;
    // manufacturer specific data entries of the advertisement, never null
    public ArrayList<byte[]> dataBytes = new ArrayList<byte[]>();

    public BLEDiscoveredDevices() {
    }
}
