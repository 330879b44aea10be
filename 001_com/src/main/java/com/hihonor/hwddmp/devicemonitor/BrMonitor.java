/*
 * Watches system Bluetooth broadcasts and reports devices that have gone offline to one registered
 * BrChangeListener. init stores the context and listener and registers a receiver for ACL
 * disconnects, adapter state changes and bond state changes. deinit unregisters that receiver, and
 * hasStartedMonitoring turns repeated init or deinit calls into no-ops. The receiver reports a
 * single MAC when a device becomes unbonded or its link reports not connected. It reports all
 * devices at once when the local adapter is turning off or is off. The fields live in the
 * singleton, so every caller shares one registration and one listener.
 */
package com.hihonor.hwddmp.devicemonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BrMonitor {
    private static final String TAG = "BrMonitor";
    private static volatile BrMonitor instance = null;
    private Context mContext = null;
    private BrChangeListener mBrChangeListener = null;
    /**
     * Set by init and cleared by deinit. It keeps init from registering the receiver twice and
     * keeps deinit from unregistering when init has not run.
     */
    private boolean hasStartedMonitoring = false;
    /**
     * Matches six pairs of hex digits joined by '-', ',' or ':'. String.matches needs the whole
     * address to match, so "AA:BB:CC:DD:EE:FF" passes and the same text with a trailing space
     * fails. Separators may be mixed, as in "AA-BB:CC,DD:EE:FF".
     */
    private final String macRule = "([A-Fa-f0-9]{2}[-,:]){5}[A-Fa-f0-9]{2}";

    private BrMonitor() {
    }

    /**
     * Get singleton instance of BrMonitor
     *
     * @return BrMonitor
     */
    public static BrMonitor getInstance() {
        // Same double-checked locking as elsewhere: the volatile field makes the lock-free first
        // read safe.
        if (instance == null) {
            synchronized (BrMonitor.class) {
                if (instance == null) {
                    instance = new BrMonitor();
                }
            }
        }
        return instance;
    }

    private void registerBluetoothReceiver() {
        Log.i(TAG, "registerBluetoothReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // When init was given a null context, nothing is registered, yet init still marks
        // monitoring as started.
        if (mContext == null) {
            Log.e(TAG, "context is null in registering bluetooth receiver");
            return;
        }
        mContext.registerReceiver(brBroadcastReceiver, filter);
    }

    private void unRegisterBluetoothReceiver() {
        if (mContext == null) {
            Log.e(TAG, "context is null in unregistering bluetooth receiver");
            return;
        }
        mContext.unregisterReceiver(brBroadcastReceiver);
    }

    /**
     * Only the first call after construction or after deinit takes effect, and later calls keep
     * the earlier context and listener. Null arguments are only logged and are still stored.
     */
    public void init(Context context, BrChangeListener brChangeListener) {
        if (hasStartedMonitoring) {
            return;
        }
        Log.i(TAG, "BrMonitor instance to init");
        if (context == null || brChangeListener == null) {
            Log.e(TAG, "init with null parameter");
        }
        mContext = context;
        mBrChangeListener = brChangeListener;
        registerBluetoothReceiver();
        hasStartedMonitoring = true;
    }

    /**
     * Releases the receiver registered by init. After this, init can register again with a new
     * context and listener.
     */
    public void deinit() {
        if (hasStartedMonitoring) {
            Log.i(TAG, "BrMonitor instance to deinitiate");
            unRegisterBluetoothReceiver();
            hasStartedMonitoring = false;
        }
    }

    /**
     * Created together with the instance, so init and deinit register and unregister this same
     * receiver object. Each of the three filtered actions goes to one handler; any other action is
     * only logged.
     */
    private BroadcastReceiver brBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.i(TAG, "onReceive: intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "receive an intent, but with null action");
                return;
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                processACLDisconnectedEvent(intent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                processStateChangedEvent(intent);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                processBondStateChangedEvent(intent);
            } else {
                Log.e(TAG, "--- default actions: " + action + "----");
            }
        }

        private void processBondStateChangedEvent(Intent intent) {
            Log.i(TAG, "---BluetoothDevice.ACTION_BOND_STATE_CHANGED----");
            if (intent == null) {
                Log.e(TAG, "intent is null");
                return;
            }

            // get current bond state
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                Log.e(TAG, "receive an intent with null device");
                return;
            }
            // filter state change to bond none.
            if (state == BluetoothDevice.BOND_NONE || device.getBondState() == BluetoothDevice.BOND_NONE) {
                Log.i(TAG, "Bluetooth device is unpaired, need to set the device offline");
                String macAddr = device.getAddress();
                // Addresses that fail macRule are dropped before they reach the listener.
                if (!macAddr.matches(macRule)) {
                    Log.e(TAG, "not valid macAdrr: " + macAddr);
                    return;
                }
                Log.i(TAG, "to offline device with macAddr: " + CommonUtils.toSecureStringMAC(macAddr));
                if (mBrChangeListener == null) {
                    Log.e(TAG, "listener is null");
                    return;
                }
                mBrChangeListener.deviceOffline(macAddr);
            } else {
                Log.i(TAG, "intent.extraState: " + state + ", device.getBondState: " + device.getBondState() +
                        ", BluetoothDevice.BOND_NONE: " + BluetoothDevice.BOND_NONE);
            }
        }

        // An ACL disconnect alone does not mark the device offline; the callback fires only when
        // isConnected returns false. A missing method, a non-Boolean result or a failed invocation
        // ends the handler without any callback.
        private void processACLDisconnectedEvent(Intent intent) {
            BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (remoteDevice == null) {
                Log.e(TAG, "receive an intent with null device");
                return;
            }
            String macAddr = remoteDevice.getAddress();
            if (!macAddr.matches(macRule)) {
                Log.e(TAG, "not valid macAddr: " + macAddr);
                return;
            }

            Log.i(TAG, "---BluetoothDevice.ACTION_ACL_DISCONNECTED----: " + CommonUtils.toSecureStringMAC(macAddr));

            //check connect state
            Method isConnected;
            try {
                // isConnected is looked up by reflection on every event instead of being called
                // directly.
                isConnected = BluetoothDevice.class.getMethod("isConnected");
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "cannot find BluetoothDevice.class.isConnected");
                return;
            }

            try {
                Object retValue = isConnected.invoke(remoteDevice);
                if (!(retValue instanceof Boolean)) {
                    Log.e(TAG, "the connection state of device returned by isConnected is illegal");
                    return;
                }
                boolean retVal = (Boolean) retValue;
                if (!retVal) {
                    Log.i(TAG, "BluetoothDevice.isConnected return: " + retVal +
                        ", to offline device: " + CommonUtils.toSecureStringMAC(macAddr));
                    if (mBrChangeListener != null) {
                        mBrChangeListener.deviceOffline(macAddr);
                    } else {
                        Log.e(TAG, "listener is null");
                    }
                } else {
                    Log.i(TAG, "BluetoothDevice.isConnected return true, not to offline device: " +
                        CommonUtils.toSecureStringMAC(macAddr));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.e(TAG, "cannot invoke isConnected");
                return;
            }
        }

        private void processStateChangedEvent(Intent intent) {
            Log.i(TAG, "---BluetoothAdapter.ACTION_STATE_CHANGED----");
            if (intent == null) {
                Log.e(TAG, "intent is null");
                return;
            }

            // get current state
            // BluetoothAdapter.STATE_OFF : 10
            // BluetoothAdapter.STATE_TURNING_OFF : 13
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            // filter state change to STATE_OFF and STATE_TURNING_OFF
            if ((state == BluetoothAdapter.STATE_OFF) || (state == BluetoothAdapter.STATE_TURNING_OFF)) {
                Log.i(TAG, "Bluetooth of local device is turned off, need to set all Br-connected devices offline");

                if (mBrChangeListener == null) {
                    Log.e(TAG, "listener is null");
                    return;
                }
                // The no-argument overload reports every device at once, because the local adapter
                // going off affects all of them.
                mBrChangeListener.deviceOffline();
            } else {
                Log.i(TAG, "intent.extraState: " + state + ", is not STATE_OFF: "
                        + BluetoothAdapter.STATE_OFF + ", or STATE_TURNING_OFF: " + BluetoothAdapter.STATE_TURNING_OFF);
            }
        }
    };

    /**
     * interface for Br state changing
     */
    public interface BrChangeListener {
        /**
         * callback for bluetooth state change to offline
         *
         * @param deviceMac Mac address of device
         */
        void deviceOffline(String deviceMac);

        /**
         * callback for bluetooth state change to offline
         */
        void deviceOffline();
    }
}
