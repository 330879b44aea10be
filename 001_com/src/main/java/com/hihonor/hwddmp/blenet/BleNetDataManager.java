/*
 * Adds and strips a 4-byte little-endian type header on BLE payloads and dispatches unwrapped
 * payloads to the callbacks registered for that type. wrap builds outgoing bytes. unwrap parses
 * incoming bytes and calls notify, which invokes each non-null callback in the type's list in
 * registration order.
 */
package com.hihonor.hwddmp.blenet;

import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import unnamed.TextBuilders;

class BleNetDataManager {
    private static final String TAG = "blenet";

    /**
     * Wire form is type (4 bytes, little-endian) then the payload; for example, type 2 with
     * payload {0xAA} becomes 02 00 00 00 AA.
     */
    private class BleData {
        static final int DATA_HEADER_SIZE = 4;
        int type;
        byte[] data;

        BleData() {
        }

        BleData(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        /**
         * At least one payload byte must follow the header, and the whole remainder becomes the
         * payload.
         */
        boolean fromBytes(byte[] input) {
            if (input.length <= DATA_HEADER_SIZE) {
                Log.w(TAG, "wrong data header format");
                return false;
            }

            ByteBuffer buffer = ByteBuffer.wrap(input, 0, DATA_HEADER_SIZE);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            type = buffer.getInt();
            data = Arrays.copyOfRange(input, DATA_HEADER_SIZE, input.length);

            return true;
        }

        byte[] toBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(data.length + DATA_HEADER_SIZE);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(type);
            buffer.put(data);

            return buffer.array();
        }
    }

    private SparseArray<List<IBleDataCallback>> bleDataCallbacks = new SparseArray<>();

    BleNetDataManager() {
    }

    /**
     * The list for a type is created on first use. The same callback added twice is called twice,
     * and a null callback is stored but skipped in notify.
     */
    void addDataCallback(int type, IBleDataCallback callback) {
        Log.v(TAG, "addDataCallback " + callback);
        if (bleDataCallbacks.get(type) == null) {
            bleDataCallbacks.put(type, new LinkedList<>());
        }
        bleDataCallbacks.get(type).add(callback);
    }

    /**
     * device is only checked for null; it is not written into the frame.
     */
    byte[] wrap(BleNetDevice device, int type, byte[] data) {
        if (device == null) {
            Log.w(TAG, "input device is null, len=" + data.length);
            return new byte[0];
        }

        BleData bleData = new BleData(type, data);
        return bleData.toBytes();
    }

    void unwrap(BleNetDevice device, byte[] input) {
        if (device == null) {
            Log.w(TAG, "input device is null, len=" + input.length);
            return;
        }

        BleData data = new BleData();
        if (!data.fromBytes(input)) {
            return;
        }

        TextBuilders.logBuilderInt(new StringBuilder("-> [")
                .append(Utils.toSecureString(device))
                .append("] type=").append(data.type).append(",len="),
                data.data.length, TAG);
        notify(device, data.type, data.data);
    }

    /**
     * Payloads whose type has no registered list are dropped without a log entry.
     */
    private void notify(BleNetDevice device, int type, byte[] data) {
        if (bleDataCallbacks.get(type) != null) {
            for (IBleDataCallback bleDataCallback : bleDataCallbacks.get(type)) {
                if (bleDataCallback == null) {
                    Log.w(TAG, "bleDataCallback is null, skip");
                    continue;
                }
                Log.i(TAG, TextBuilders.newBuilder("bleDataCallback.onDataChanged, type=", type, ", len=")
                        .append(data.length).toString());
                bleDataCallback.onDataUpdate(device, data);
            }
        }
    }
}
