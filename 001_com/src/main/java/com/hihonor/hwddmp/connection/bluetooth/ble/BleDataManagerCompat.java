/*
 * Frames BLE payloads with a 4-byte little-endian type header and routes decoded payloads to
 * listeners registered per type. wrap builds outgoing frames. unwrap parses incoming ones and
 * hands the body to every callback that addDataCallback registered for that type.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class BleDataManagerCompat {
    private static final String TAG = "bleconn";
    /**
     * Maps a frame type to its listeners in registration order; a type with no entry has no
     * listeners.
     */
    private SparseArray<List<IBleDataCallback>> bleDataCallbacks = new SparseArray<>();


    /**
     * Frames whose type has no registered list are dropped without a log, and null entries in a
     * list are skipped.
     */
    private void notify(BleDevice bleDevice, int type,  byte[] bytes) {
        if (bleDataCallbacks.get(type) != null) {
            List<IBleDataCallback> callbackList = bleDataCallbacks.get(type);
            for (IBleDataCallback dataCallback : callbackList) {
                if (dataCallback == null) {
                    Log.w(TAG, "bleDataCallback is null, skip");
                } else {
                    Log.i(TAG, "bleDataCallback.onDataChanged, type=" + type + ", len=" + bytes.length);
                    dataCallback.onDataUpdate(bleDevice, bytes);
                }

            }
        }
    }

    void addDataCallback(int type, IBleDataCallback dataCallback) {
        Log.v(TAG,"addDataCallback " + dataCallback);
        // Lists are created lazily; a callback added twice for one type is notified twice per
        // frame.
        if (bleDataCallbacks.get(type) == null) {
            bleDataCallbacks.put(type, new LinkedList<>());
        }
        bleDataCallbacks.get(type).add(dataCallback);
    }

    int unwrap(BleDevice bleDevice, byte[] data) {
        if (bleDevice == null) {
            Log.w(TAG, "input device is null, len=" + data.length);
            return -1;
        }
        BleData bleData = new BleData();
        // Returns the decoded type even when no listener is registered for it, and -1 for a null
        // device or a malformed frame.
        if (bleData.fromBytes(data)) {
            Log.i( TAG,"-> ["+ Utils.toSecureString(bleDevice) + "] type="+bleData.type + ",len=" + bleData.data.length);
            notify(bleDevice, bleData.type, bleData.data);
            return bleData.type;
        } else {
            return -1;
        }
    }

    byte[] wrap(BleDevice device, int type, byte[] data) {
        if (device == null) {
            Log.w(TAG, "input device is null, len=" + data.length);
            return new byte[0];
        }
        // A null device yields an empty array rather than a frame.
        return new BleData(type, data).toBytes();
    }

    private static class BleData {
        static final int DATA_HEADER_SIZE = 4;

        int type;
        byte[] data;

        BleData(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        BleData() {

        }

        boolean fromBytes(byte[] input) {
            int dataHeaderSize = 4;
            // A frame must carry at least one payload byte after the header, so a bare 4-byte
            // header is rejected.
            if (input.length <= dataHeaderSize) {
                Log.w(TAG, "wrong data header format");
                return false;
            }
            ByteBuffer headerBuffer = ByteBuffer.wrap(input, 0, dataHeaderSize);
            headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Example: bytes 03 00 00 00 7F decode to type 3 with payload {0x7F}, and toBytes
            // turns that pair back into the same five bytes.
            type = headerBuffer.getInt();
            data = Arrays.copyOfRange(input, dataHeaderSize, input.length);
            return true;
        }

        byte[] toBytes() {
            ByteBuffer body = ByteBuffer.allocate(DATA_HEADER_SIZE + data.length);
            body.order(ByteOrder.LITTLE_ENDIAN);
            body.putInt(type);
            body.put(data);
            return body.array();
        }
    }

    public interface IBleDataCallback {
         void onDataUpdate(BleDevice bleDevice,byte[] bytes);
    }
}
