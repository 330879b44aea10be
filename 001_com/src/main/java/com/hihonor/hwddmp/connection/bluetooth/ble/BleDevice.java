/*
 * Holds the per-peer state of one BLE link and exposes it as an IConnection. Setters take the GATT
 * objects, MTU, connection flags and lifecycle state. postBytes validates a send and hands it to
 * BleManager.write. Peer identity and role are exchanged as a small JSON object built by
 * getBasicInfoBytes and checked by updateBasicInfo. Sequence numbers come from a per-device
 * counter and from a counter shared by all devices that is offset by the local Bluetooth MAC.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.ISendListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

class BleDevice implements IConnection {
    private static final String TAG = "bleconn";
    private static final int DATA_HEADER_SIZE = 24;
    static final int ROLE_SERVER = 2;
    static final int ROLE_CLIENT = 1;
    static final int STATE_INIT = 0;
    static final int STATE_GATT_CONNECTED = 3;
    static final int STATE_SERVICE_DISCOVERED = 4;
    static final int STATE_MTU_CHANGED = 5;
    static final int STATE_BASIC_INFO_EXCHANGED = 6;
    static final int STATE_GATT_DISCONNECTING = 7;
    static final int STATE_INVALID = -1;

    /**
     * Computed once, when the class is first initialised: the local MAC with colons removed,
     * parsed as hex. It stays 0 if BleManager.localBtMac is null or empty at that moment, and a
     * later value is not picked up.
     */
    private static long globalSeqBase = 0;
    static {
        if (BleManager.localBtMac != null && !BleManager.localBtMac.equals("")) {
            globalSeqBase = Long.valueOf(BleManager.localBtMac.replace(":", ""),16);
        }
        Log.v(TAG,"BleConnection: globalSeqBase=" + globalSeqBase);
    }
    /**
     * Shared by every BleDevice, so global numbers never repeat across devices in this process,
     * while seqCounterLocal restarts at 1 for each device.
     */
    private static AtomicLong seqCounterGlobal = new AtomicLong(1);
    private AtomicLong seqCounterLocal = new AtomicLong(1);

    /**
     * STATE_INVALID has no case here and is reported as "unknown state".
     */
    static String getStateString(int state) {
        switch (state) {
            case STATE_INIT:
                return "STATE_INIT";
            case STATE_GATT_CONNECTED:
                return "STATE_GATT_CONNECTED";
            case STATE_SERVICE_DISCOVERED:
                return "STATE_SERVICE_DISCOVERED";
            case STATE_MTU_CHANGED:
                return "STATE_MTU_CHANGED";
            case STATE_BASIC_INFO_EXCHANGED:
                return "STATE_BASIC_INFO_EXCHANGED";
            case STATE_GATT_DISCONNECTING:
                return "STATE_GATT_DISCONNECTING";
        }
        return "unknown state";
    }

    private BluetoothGatt gatt;
    private BluetoothGattService service;

    private ConnectionInfo info;
    /**
     * Adjusted only through incRef, decRef and addAndGetRef; nothing in this class acts when it
     * reaches zero.
     */
    private AtomicInteger refCount = new AtomicInteger(0);
    private long connTime = 0L;
    private int type = 67108864;
    private int connError = 15;
    private int role;
    private BleManager bleManager;
    private String deviceId;
    private AtomicInteger state = new AtomicInteger(STATE_INIT);
    /**
     * serverConnected and clientConnected are the two halves of link state combined by
     * isGattConnected and isGattDisconnected according to role.
     */
    private boolean serverConnected = false;
    private boolean clientConnected = false;
    private boolean isDuplicated = false;
    private boolean isDesktop = false;
    private BluetoothDevice bluetoothDevice;
    private int mtu;
    private boolean isWriteBleConnCharacter = false;

    BleDevice(BleManager bleManager, BluetoothDevice bluetoothDevice, String from, int role) {
        this.bleManager = bleManager;
        this.bluetoothDevice = bluetoothDevice;
        this.deviceId = from;
        this.role = role;
    }

    int addAndGetRef( int count) {
        return refCount.addAndGet(count);
    }
    int decRef() {
        return refCount.decrementAndGet();
    }

    @Override
    public boolean getAuth() {
        return false;
    }

    /**
     * Encodes this side's device id and role as a JSON object with keys devid and type, as UTF-8;
     * an encoding failure yields an empty array.
     */
    byte[] getBasicInfoBytes() {
        try {
            JSONObject basicInfo = new JSONObject();
            basicInfo.put("devid", deviceId);
            basicInfo.put("type", role);
            return basicInfo.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
        return new byte[0];
    }

    BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    long getConnTime() {
        return this.connTime;
    }

    ConnectionInfo getConnectionInfo() {
        return this.info;
    }

    int getError() {
        return this.connError;
    }

    @Override
    public int getFd() {
        return 0;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public long getGlobalSeqNum() {
        // Example: with a base of 0x10, the first call on any device returns 17 and the next
        // returns 18, whichever device it is made on.
        return globalSeqBase +  seqCounterGlobal.getAndIncrement();
    }
    boolean getIsDesktop() {
        return isDesktop;
    }

    boolean getIsDuplicated() {
        return isDuplicated;
    }

    boolean getIsWriteBleConnCharacter() {
        return isWriteBleConnCharacter;
    }

    int getMtu() {
        return mtu;
    }

    @Override
    public String getPeerDeviceID() {
        return deviceId;
    }

    @Override
    public String getPeerIP() {
        return "";
    }

    @Override
    public String getPeerMac() {
        if (bluetoothDevice == null) {
            return "";
        } else {
            return bluetoothDevice.getAddress();
        }
    }

    @Override
    public String getPeerSsid() {
        return "";
    }

    int getRef() {
        return refCount.get();
    }

    int getRole() {
        return role;
    }

    @Override
    public long getSeqNum() {
        return seqCounterLocal.getAndIncrement();
    }

    BluetoothGattService getService() {
        return service;
    }

    int getState() {
        return state.get();
    }

    @Override
    public int getType() {
        return this.type;
    }

    void incRef() {
        refCount.incrementAndGet();
    }

    @Override
    public boolean isAvailable() {
        // Usable only with a manager, a state other than STATE_INVALID and an MTU other than 23.
        // mtu starts at 0, so a device on which setMtu was never called still passes the MTU test.
        return bleManager != null && state.get() != STATE_INVALID && mtu != 23;
    }

    boolean isClientConnected() {
        return clientConnected;
    }

    boolean isGattConnected() {
        // A client-role link needs only the server flag, a server-role link needs both flags, and
        // any other role value is never connected.
        if (role == ROLE_CLIENT) {
            return serverConnected;
        } else if (role == ROLE_SERVER) {
            return clientConnected && serverConnected;
        }
        return false;
    }

    /**
     * This is not the negation of isGattConnected: a server-role device with only one flag set is
     * neither connected nor disconnected.
     */
    boolean isGattDisconnected() {
        return !clientConnected && !serverConnected;
    }

    @Override
    public boolean isServer() {
        return false;
    }

    boolean isServerConnected() {
        return serverConnected;
    }

    @Override
    public void postBytes(int dataType, long seqNum, int peerNum, byte[] data, ISendListener listener, Map<String, Object> map) {
        postBytes(dataType, seqNum, peerNum, data, listener);
    }

    @Override
    public void postBytes(int dataType, long seqNum, int peerNum, byte[] data, ISendListener listener) {
        Log.v(TAG, "postBytes module=" + dataType + ",seq=" + seqNum);
        // Checks run in this order, and the first to fail decides the result: invalid state -10,
        // null data -6, more than 65512 bytes -5, not available -7. Each failure is reported at
        // once through the listener when one is given.
        if (getState() == BleDevice.STATE_INVALID) {
            Log.e(TAG, "state == STATE_INVALID !!");
            if (listener != null) {
                listener.onResult(seqNum, -10);
            }
            return;
        }
        if (data == null) {
            Log.w(TAG, "postBytes: data = null!");
            if (listener != null) {
                listener.onResult(seqNum, -6);
            }
            return;
        }
        if (data.length > 65512) {
            Log.w(TAG, "postBytes: too large!");
            if (listener != null) {
                listener.onResult(seqNum, -5);
            }
            return;
        }
        if (!isAvailable()) {
            if (listener != null) {
                listener.onResult(seqNum, -7);
            }
            return;
        }
        // The caller's listener is wrapped so the later result arrives keyed by the same seqNum; a
        // null listener is allowed.
        bleManager.write(this, dataType, seqNum, peerNum, data, new BleSendListener(listener));
    }

    void setClientConnected( boolean clientConnected) {
        this.clientConnected = clientConnected;
    }

    void setConnTime( long connTime) {
        // Zero or negative times are ignored, keeping the previous value.
        if (connTime > 0) {
            this.connTime = connTime;
        }
    }

    void setConnectionInfo( ConnectionInfo info) {
        this.info = info;
    }

    void setError( int error) {
        this.connError = error;
    }

    void setGatt( BluetoothGatt bluetoothGatt) {
        this.gatt = bluetoothGatt;
    }

    void setIsDesktop( boolean isDesktop) {
        this.isDesktop = isDesktop;
    }

    void setIsDuplicated() {
        isDuplicated = true;
    }

    void setIsWriteBleConnCharacter( boolean isWriteBleConnCharacter) {
        this.isWriteBleConnCharacter = isWriteBleConnCharacter;
    }

    void setMtu( int mtu) {
        this.mtu = mtu;
    }

    void setServerConnected(boolean serverConnected) {
        this.serverConnected = serverConnected;
    }

    void setService( BluetoothGattService bluetoothGattService) {
        this.service = bluetoothGattService;
    }

    void setState( int state) {
        this.state.set(state);
        Log.v(TAG, "device " + Utils.toSecureString(this) + " set to state " + getStateString(state));
    }

    boolean updateBasicInfo( byte[] bytes) {
        try {
            // The peer id is stored before the role check, so a rejected peer still leaves its
            // devid in place. The method returns true only when the peer's type equals this
            // device's role; bad JSON or a missing key returns false.
            JSONObject info = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            deviceId = info.getString("devid");
            int type = info.getInt("type");
            if (role != type) {
                Log.w(TAG, "report peer type conflict, abort connect");
                return false;
            } else {
                return true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
        return false;
    }

    /**
     * Adapts the transport's callback, which also carries the device, to ISendListener by dropping
     * the device argument.
     */
    private static class BleSendListener implements BleTransportManager.IBleSendListener {
        ISendListener listener;
        BleSendListener(ISendListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult( BleDevice device, long seqNum, int result) {
            if (listener != null) {
                listener.onResult(seqNum, result);
            }
        }
    }
}
