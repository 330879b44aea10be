/*
 * Routes connection requests to the link managers and passes their events on to the modules. init
 * starts every manager once with the private dispatcher listener. The dispatcher sends connection
 * up and down events to every registered module listener, and received data only to the listener
 * of the data's module id. openConnection, closeConnection and closeConnectionNow pick the manager
 * from the high byte of the type, and open failures go to the request's client listener. deInit
 * stops the managers and clears the BLE manager, and opens fail after that until init runs again.
 */
package com.hihonor.hwddmp.connection;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.bluetooth.ble.BleManager;
import com.hihonor.hwddmp.connection.bluetooth.br.BrManager;
import com.hihonor.hwddmp.connection.matter.MatterConnectionManager;
import com.hihonor.hwddmp.connection.mqtt.MqttManager;
import com.hihonor.hwddmp.connection.mqtt.thirddev.ThirdDevManager;
import com.hihonor.hwddmp.connection.vconnection.VManager;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.wifi.magiclinkap.MagiclinkApManager;
import com.hihonor.hwddmp.connection.wifi.magiclinkap.MagiclinkCoapManager;
import com.hihonor.hwddmp.connection.wifi.magiclinkap.MagiclinkManager;
import com.hihonor.hwddmp.connection.wifi.p2p.P2pManager;
import com.hihonor.hwddmp.connection.wifi.wlan.WlanManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one entry to every link type. init creates the link managers (also those of third-party
 * cloud devices, V devices and Matter, which their channels open themselves) with a single
 * listener of its own; that listener tells every registered module when a connection comes up or goes down, and
 * hands received data to the listener registered for the data's module id.
 * openConnection picks the manager by the type of the {@link ConnectionInfo}, the high byte:
 * BR, WLAN, P2P, BLE, soft AP, CoAP or MQTT.
 */
public class ConnectionManager {
    /**
     * Each type fills only the top byte: BR is 0x01000000, and WLAN, P2P, BLE, AP, CoAP and MQTT
     * put 0x02, 0x03, 0x04, 0x06, 0x07 and 0x08 in that byte; routing ignores the low 24 bits.
     */
    public static final int LINK_TYPE_BR = 16777216;

    public static final int LINK_TYPE_WLAN = 33554432;

    public static final int LINK_TYPE_P2P = 50331648;

    public static final int LINK_TYPE_BLE = 67108864;

    public static final int LINK_TYPE_AP = 100663296;

    public static final int LINK_TYPE_COAP = 117440512;

    public static final int LINK_TYPE_MQTT = 134217728;

    /**
     * As an int this is negative; type & mask keeps the top byte, so 0x02000005 routes as WLAN.
     */
    private static final int LINK_TYPE_MASK = 0xFF000000;

    /**
     * The only code passed to onOpenFailed, used alike for not initialized, no BLE manager and
     * unknown type.
     */
    private static final int ERROR_TYPE_NOT_SUPPORTED = -1;

    private static final String TAG = "ConnectionManager";

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile ConnectionManager instance;

    /**
     * Holds one listener per module id, and a later setListener replaces the earlier one; the
     * concurrent map lets modules register while the dispatcher iterates.
     */
    private final Map<Integer, IConnectionListener> listeners = new ConcurrentHashMap<>();

    /**
     * Written only inside the synchronized init and deInit; every other public method checks it
     * first.
     */
    private boolean isInit;

    /**
     * Null before init and after deInit; openConnection and getActiveConnection check it before
     * use.
     */
    private volatile BleManager bleManager;

    private final IConnectionListener dispatcher = new IConnectionListener() {
        @Override
        public void onConnectionEnabled(IConnection connection) {
            // Up and down events go to every module, not just the opener's, so each module sees
            // every connection's state changes.
            for (IConnectionListener listener : listeners.values()) {
                listener.onConnectionEnabled(connection);
            }
        }

        @Override
        public void onConnectionDisabled(IConnection connection) {
            for (IConnectionListener listener : listeners.values()) {
                listener.onConnectionDisabled(connection);
            }
        }

        @Override
        public void onDataReceived(IConnection connection, int module, long seq, byte[] data) {
            // Data for a module with no listener is logged and dropped.
            IConnectionListener listener = listeners.get(module);
            if (listener == null) {
                Utils.loge(TAG, "onDataReceived: no listener for module " + module);
                return;
            }
            listener.onDataReceived(connection, module, seq, data);
        }
    };

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts every link manager once; later calls do nothing until deInit.
     */
    public synchronized void init(Context context) {
        if (isInit) {
            Utils.logi(TAG, "init: already initialized.");
            return;
        }
        // Uses the application context when there is one, so the managers do not keep an activity
        // or service context alive.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        bleManager = BleManager.getInstance(appContext, dispatcher);
        BrManager.getInstance().init(appContext, dispatcher);
        WlanManager.getInstance().init(dispatcher);
        P2pManager.getInstance().init(dispatcher);
        MagiclinkManager.getInstance().init(dispatcher);
        // The AP and CoAP managers take no listener here.
        MagiclinkApManager.getInstance().init();
        MagiclinkCoapManager.getInstance().init();
        MqttManager.getInstance().init(dispatcher);
        ThirdDevManager.getInstance().init(dispatcher);
        VManager.getInstance().init(dispatcher);
        MatterConnectionManager.getInstance().init(dispatcher);
        // Set last, after every manager has started.
        isInit = true;
        Utils.logi(TAG, "init: done.");
    }

    public synchronized void deInit() {
        if (!isInit) {
            return;
        }
        // Clearing the field makes later BLE opens fail through the null check in openConnection.
        BleManager.clear();
        bleManager = null;
        BrManager.getInstance().deInit();
        WlanManager.getInstance().deInit();
        P2pManager.getInstance().deInit();
        MagiclinkManager.getInstance().deInit();
        MqttManager.getInstance().deInit();
        ThirdDevManager.getInstance().deInit();
        VManager.getInstance().deInit();
        MatterConnectionManager.getInstance().deInit();
        isInit = false;
        Utils.logi(TAG, "deInit: done.");
    }

    /**
     * Registers the listener for one module id; data with that id goes to it alone.
     */
    public void setListener(int moduleId, IConnectionListener listener) {
        // A null listener unregisters the module, so its data is dropped from then on.
        if (listener == null) {
            listeners.remove(moduleId);
            return;
        }
        listeners.put(moduleId, listener);
    }

    public void openConnection(ConnectionInfo info) {
        if (info == null) {
            Utils.loge(TAG, "openConnection: info = null!");
            return;
        }
        if (!isInit) {
            Utils.loge(TAG, "openConnection: not initialized!");
            // The caller still hears of the failure through its client listener.
            notifyOpenFailed(info);
            return;
        }
        Utils.logi(TAG, "openConnection: " + info);
        switch (info.getType() & LINK_TYPE_MASK) {
            case LINK_TYPE_BR:
                BrManager.getInstance().openConnection(info);
                break;
            case LINK_TYPE_WLAN:
                WlanManager.getInstance().openConnection(info);
                break;
            case LINK_TYPE_P2P:
                P2pManager.getInstance().openConnection(info);
                break;
            case LINK_TYPE_BLE:
                // Read once into a local, so a deInit running in between cannot null it after the
                // check.
                BleManager ble = bleManager;
                if (ble == null) {
                    Utils.loge(TAG, "openConnection: not initialized!");
                    notifyOpenFailed(info);
                    break;
                }
                ble.openConnection(info);
                break;
            case LINK_TYPE_AP:
                MagiclinkApManager.getInstance().openConnection(info);
                break;
            case LINK_TYPE_COAP:
                MagiclinkCoapManager.getInstance().openConnection(info);
                break;
            case LINK_TYPE_MQTT:
                MqttManager.getInstance().openConnection(info);
                break;
            // Any top byte other than the seven above ends here, including that of an unset type
            // of -1.
            default:
                Utils.loge(TAG, "openConnection: type not supported, " + info.getType());
                notifyOpenFailed(info);
                break;
        }
    }

    private void notifyOpenFailed(ConnectionInfo info) {
        IConnectionClientListener clientListener = info.getClientListener();
        // Without a client listener the failure is only logged.
        if (clientListener != null) {
            clientListener.onOpenFailed(info, ERROR_TYPE_NOT_SUPPORTED);
        }
    }

    /**
     * Releases the caller's use of the connection; the link goes down when nobody uses it.
     */
    public void closeConnection(IConnection connection) {
        // Unlike openConnection, nothing is reported back when the close is refused.
        if (connection == null || !isInit) {
            Utils.loge(TAG, "closeConnection: connection = null or not initialized!");
            return;
        }
        // Routes by the connection's own type, using the same top-byte mask as openConnection.
        switch (connection.getType() & LINK_TYPE_MASK) {
            case LINK_TYPE_BR:
                BrManager.getInstance().closeConnection(connection);
                break;
            case LINK_TYPE_WLAN:
                WlanManager.getInstance().closeConnection(connection);
                break;
            case LINK_TYPE_P2P:
                P2pManager.getInstance().closeConnection(connection);
                break;
            case LINK_TYPE_BLE:
                bleManager.closeConnection(connection);
                break;
            case LINK_TYPE_AP:
                MagiclinkApManager.getInstance().closeConnection(connection);
                break;
            case LINK_TYPE_COAP:
                MagiclinkCoapManager.getInstance().closeConnection(connection);
                break;
            case LINK_TYPE_MQTT:
                MqttManager.getInstance().closeConnection(connection);
                break;
            default:
                Utils.loge(TAG, "closeConnection: type not supported, " + connection.getType());
                break;
        }
    }

    /**
     * Takes the link down at once, whoever else uses it (BR and BLE); other links close as usual.
     */
    public void closeConnectionNow(IConnection connection) {
        if (connection == null || !isInit) {
            Utils.loge(TAG, "closeConnectionNow: connection = null or not initialized!");
            return;
        }
        // Only BR and BLE have an immediate close; every other type falls back to closeConnection.
        switch (connection.getType() & LINK_TYPE_MASK) {
            case LINK_TYPE_BR:
                BrManager.getInstance().closeConnectionNow(connection);
                break;
            case LINK_TYPE_BLE:
                bleManager.closeConnectionNow(connection);
                break;
            default:
                closeConnection(connection);
                break;
        }
    }

    /**
     * @return the link types (BR, BLE) that are up to the device with this id
     */
    public List<Integer> getActiveConnection(String deviceId) {
        // Never null: the list is empty when the manager is not initialized, the id is empty or no
        // link is up.
        List<Integer> types = new ArrayList<>();
        if (!isInit || TextUtils.isEmpty(deviceId)) {
            return types;
        }
        if (isBrConnected(deviceId)) {
            types.add(LINK_TYPE_BR);
        }
        if (bleManager != null) {
            // Adds whatever types the BLE manager reports for the device.
            types.addAll(bleManager.getActiveConnection(deviceId));
        }
        return types;
    }

    /**
     * @return whether a BR connection is up to the device with this id, found by its BR address
     */
    public boolean isBrConnected(String deviceId) {
        if (!isInit || TextUtils.isEmpty(deviceId)) {
            return false;
        }
        // The device must be known to BusManager with a BR address; the BR manager is asked by
        // that address, not by the id.
        DeviceInfo deviceInfo = BusManager.getDeviceInfo(deviceId);
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getBrMac())) {
            return false;
        }
        return BrManager.getInstance().isConnected(deviceInfo.getBrMac());
    }
}
