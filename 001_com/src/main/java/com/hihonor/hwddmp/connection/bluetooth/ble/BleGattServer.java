/*
 * Builds and registers the single primary GATT service this side exposes, with two characteristics
 * that each carry a notification configuration descriptor. addService replaces any existing copy
 * of that service and stores it for getService; shutdown removes it and closes the server.
 * getCharType and getUsedCharUuid translate between these UUIDs and small integer codes used
 * elsewhere.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

class BleGattServer {

    /**
     * Codes returned by getCharType; any other UUID yields -1.
     */
    static final int SERVICE_TYPE = 0;

    // blenet through this

    static final int CHAR_TYPE_BLENET = 1;

    static final int CHAR_TYPE_BLECONN = 2;

    static final UUID UUID_BLENET_SERVICE =

            UUID.fromString("11c8b310-80e4-4276-afc0-f81590b2177f");

    /**
     * UUID_CHARACTERISTIC_CONFIGURE_DESCRIPTOR below uses 0x2902, the standard Client
     * Characteristic Configuration Descriptor that peers write to turn notifications on.
     */
    static final UUID UUID_CHARACTERISTIC_BLENET =

            UUID.fromString("00002B00-0000-1000-8000-00805F9B34FB");

    // 蓝牙连接信令通道

    static final UUID UUID_CHARACTERISTIC_BLECONN =

            UUID.fromString("00002B01-0000-1000-8000-00805F9B34FB");

    // notify

    static final UUID UUID_CHARACTERISTIC_CONFIGURE_DESCRIPTOR =

            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static final String TAG = "bleconn";

    private static final String STRING_UUID_BLENET_SERVICE =

            "11c8b310-80e4-4276-afc0-f81590b2177f";

    private static final String STRING_UUID_CHARACTERISTIC_BLENET =

            "00002B00-0000-1000-8000-00805F9B34FB";

    private static final String STRING_UUID_CHARACTERISTIC_BLECONN =

            "00002B01-0000-1000-8000-00805F9B34FB";

    private static final String STRING_UUID_CHAR_CONFIGURE_DESCRIPTOR =

            "00002902-0000-1000-8000-00805F9B34FB";

    private BluetoothGattServer bluetoothGattServer;

    /**
     * Set only when addService completes successfully; it stays null until then.
     */
    private BluetoothGattService gattService;

    BleGattServer(BluetoothGattServer gattServer) {

        Log.v(TAG, "BleGattServer init");

        bluetoothGattServer = gattServer;

    }

    /**
     * The uuid must not be null, because equals is called on it.
     */
    static int getCharType(UUID uuid) {

        if (uuid.equals(UUID_BLENET_SERVICE)) {

            return SERVICE_TYPE;

        } else if (uuid.equals(UUID_CHARACTERISTIC_BLENET)) {

            return CHAR_TYPE_BLENET;

        } else if (uuid.equals(UUID_CHARACTERISTIC_BLECONN)) {

            return CHAR_TYPE_BLECONN;

        } else {

            return -1;

        }

    }

    /**
     * Only proto 100 selects the blenet characteristic; 11, 101 and every other value fall to the
     * bleconn characteristic.
     */
    static UUID getUsedCharUuid(int proto) {

        UUID uuid;

        switch (proto) {

            case 100:

                uuid = UUID_CHARACTERISTIC_BLENET;

                break;

            case 11:

            case 101:

                uuid = UUID_CHARACTERISTIC_BLECONN;

                break;

            default:

                uuid = UUID_CHARACTERISTIC_BLECONN;

        }

        return uuid;

    }

    /**
     * Any failure returns false before the new service is registered, leaving gattService as it
     * was.
     */
    boolean addService() {

        UUID serviceUuid = UUID_BLENET_SERVICE;

        BluetoothGattService service = bluetoothGattServer.getService(serviceUuid);

        // An existing copy is removed first so the service is not registered twice; if removal
        // fails, the old service stays in place.
        if (service != null) {

            boolean succ = bluetoothGattServer.removeService(service);

            if (!succ) {

                Log.w(TAG, "remove service failed");

                return false;

            }

        }

        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Unlike the bleconn characteristic built below, this one also allows
        // write-without-response.
        BluetoothGattCharacteristic characteristicBlenet = new BluetoothGattCharacteristic(

                UUID_CHARACTERISTIC_BLENET,

                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE

                        | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,

                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // add notify descriptor

        BluetoothGattDescriptor characteristicBlenetNotify =

                new BluetoothGattDescriptor(

                        UUID_CHARACTERISTIC_CONFIGURE_DESCRIPTOR,

                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

        // The descriptor's stored value starts with notifications enabled.
        characteristicBlenetNotify.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        boolean ret = characteristicBlenet.addDescriptor(characteristicBlenetNotify);

        if (!ret) {

            Log.e(TAG, "characteristicBlenet.addDescriptor "

                    + "UUID_CHARACTERISTIC_SYNERGY_NOTIFY fail");

            return false;

        }

        ret = service.addCharacteristic(characteristicBlenet);

        if (!ret) {

            Log.e(TAG, "add characteristic fail " + (characteristicBlenet.getUuid()));

            return false;

        }

        Log.i(TAG, "add characteristic succ " + (characteristicBlenet.getUuid()));

        // characteristic for ble connection

        BluetoothGattCharacteristic characteristicBleConn =

                new BluetoothGattCharacteristic(

                        UUID_CHARACTERISTIC_BLECONN,

                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE

                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,

                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // add notify descriptor

        BluetoothGattDescriptor characteristicBleConnNotify = new BluetoothGattDescriptor(

                UUID_CHARACTERISTIC_CONFIGURE_DESCRIPTOR,

                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE

        );

        characteristicBleConnNotify.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        ret = characteristicBleConn.addDescriptor(characteristicBleConnNotify);

        if (!ret) {

            Log.e(TAG, "characteristicBleConn.addDescriptor "

                    + "UUID_CHARACTERISTIC_SYNERGY_NOTIFY fail");

            return false;

        }

        Log.i(TAG, "characteristicBleConn add descriptor succ");

        ret = service.addCharacteristic(characteristicBleConn);

        if (!ret) {

            Log.e(TAG, "add characteristic bleconn fail "

                    + (characteristicBleConn.getUuid()));

            return false;

        }

        Log.i(TAG, "add characteristic bleconn succ " + (characteristicBleConn.getUuid()));

        // Per the Android API, true only means the request was accepted; completion is reported
        // through the server callback's onServiceAdded.
        ret = bluetoothGattServer.addService(service);

        if (!ret) {

            Log.e(TAG, "add service failed");

            return false;

        }

        Log.i(TAG, "add service succ " + service.getUuid());

        gattService = service;

        return true;

    }

    BluetoothGattService getService() {

        return gattService;

    }

    /**
     * Sends a status-only reply with request id 0, offset 0 and no value.
     */
    public void sendResponse(BluetoothDevice device, int status) {

        bluetoothGattServer.sendResponse(device, status, 0, 0, null);

    }

    /**
     * A failed removal is only logged and does not stop the close; a NullPointerException thrown
     * by close is logged and swallowed.
     */
    void shutdown() {

        Log.i(TAG, "remove service " + gattService);

        boolean ret = bluetoothGattServer.removeService(gattService);

        if (!ret) {

            Log.w(TAG, "remove service failed");

        }

        Log.i(TAG, "closing server");

        try {

            bluetoothGattServer.close();

        } catch (NullPointerException e) {

            Log.w(TAG, "bluetoothGattServer.close " + e.getMessage());

        }

    }

}
