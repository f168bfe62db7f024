package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Parsing of raw advertisement records (length, AD type, data structures as in the Bluetooth Core
 * Specification, Supplement part A).
 */
public class BLEUtilitaires {

    private static final int AD_UUID16_INCOMPLETE = 0x02;
    private static final int AD_UUID16_COMPLETE = 0x03;
    private static final int AD_UUID32_INCOMPLETE = 0x04;
    private static final int AD_UUID32_COMPLETE = 0x05;
    private static final int AD_UUID128_INCOMPLETE = 0x06;
    private static final int AD_UUID128_COMPLETE = 0x07;
    private static final int AD_SHORTENED_NAME = 0x08;
    private static final int AD_COMPLETE_NAME = 0x09;
    private static final int AD_MANUFACTURER_DATA = 0xFF;

    // Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB = 0x0000000000001000L;

    private BLEUtilitaires() {
    }

    /**
     * Bluetooth is usable for LE when the adapter exists and is switched on.
     */
    public static boolean isBluetoothLEStarted(Context context) {
        if (context == null)
            return false;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The complete local name, else the shortened one, else an empty string.
     */
    public static String getWholeName(byte[] scanRecord) {
        String shortened = "";
        for (byte[] structure : structures(scanRecord)) {
            int type = structure[0] & 0xFF;
            if (type == AD_COMPLETE_NAME)
                return new String(structure, 1, structure.length - 1, StandardCharsets.UTF_8);
            if (type == AD_SHORTENED_NAME && shortened.isEmpty())
                shortened = new String(structure, 1, structure.length - 1, StandardCharsets.UTF_8);
        }
        return shortened;
    }

    /**
     * Every 16, 32 and 128 bit service UUID of the record, in the order they appear.
     */
    public static ArrayList<UUID> extractUuids(byte[] scanRecord) {
        ArrayList<UUID> uuids = new ArrayList<UUID>();
        for (byte[] structure : structures(scanRecord)) {
            int type = structure[0] & 0xFF;
            int size;
            if (type == AD_UUID16_INCOMPLETE || type == AD_UUID16_COMPLETE)
                size = 2;
            else if (type == AD_UUID32_INCOMPLETE || type == AD_UUID32_COMPLETE)
                size = 4;
            else if (type == AD_UUID128_INCOMPLETE || type == AD_UUID128_COMPLETE)
                size = 16;
            else
                continue;

            for (int offset = 1; offset + size <= structure.length; offset += size) {
                ByteBuffer buffer = ByteBuffer.wrap(structure, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                if (size == 16) {
                    long lsb = buffer.getLong();
                    long msb = buffer.getLong();
                    uuids.add(new UUID(msb, lsb));
                } else {
                    long shortUuid = (size == 2) ? (buffer.getShort() & 0xFFFFL) : (buffer.getInt() & 0xFFFFFFFFL);
                    uuids.add(new UUID(BASE_UUID_MSB | (shortUuid << 32), BASE_UUID_LSB));
                }
            }
        }
        return uuids;
    }

    /**
     * The data of each manufacturer specific structure, company identifier included (bytes 0 and
     * 1).
     */
    public static ArrayList<byte[]> extractManufacturerDataBytes(byte[] scanRecord) {
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        for (byte[] structure : structures(scanRecord)) {
            if ((structure[0] & 0xFF) == AD_MANUFACTURER_DATA)
                result.add(Arrays.copyOfRange(structure, 1, structure.length));
        }
        return result;
    }

    /**
     * Splits the record into its structures, each given as the AD type followed by its data. The
     * walk stops at the first zero length or at a length running past the record.
     */
    private static ArrayList<byte[]> structures(byte[] scanRecord) {
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        if (scanRecord == null)
            return result;
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length)
                break;
            result.add(Arrays.copyOfRange(scanRecord, index + 1, index + 1 + length));
            index += 1 + length;
        }
        return result;
    }
}
