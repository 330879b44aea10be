/*
 * A process-wide singleton runs classic Bluetooth discovery for any number of registered scan
 * callbacks. The constructor registers a receiver for device-found and discovery-finished
 * broadcasts, and each found device is passed to every callback. When a discovery round ends while
 * the scanning flag is set, discovery restarts, so the scan runs until stopped. startScan adds a
 * callback and restarts discovery. stopScan removes one and cancels discovery only once no
 * callbacks remain, and onDestroy tears everything down and clears the singleton.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

import unnamed.CommonHelpers;

public class UniBrApi {
    private static final String TAG = "UniBrApi";

    /**
     * Static context taken from the first getInstance call. Contexts passed by later calls are
     * ignored while the instance lives.
     */
    private static Context mContext;

    private static volatile UniBrApi sSingleton;

    /**
     * Registered callbacks, guarded by locking on the set itself. Being a HashSet, it keeps a
     * single entry when the same callback is added twice.
     */
    private final Set<IUniBrScanCallback> mIUniBrScanCallbacks;

    private BluetoothAdapter mAdapter = null;

    /**
     * True from startScan until a stop finds the callback set empty; while true, the receiver
     * restarts each finished discovery round.
     */
    private boolean mBrIsScanning = false;

    private BluetoothManager mBluetoothManager = null;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("UniBrApi", "onReceive action is " + action);
            if ("android.bluetooth.device.action.FOUND".equals(action)) {
                BluetoothDevice bluetoothDevice =
                        (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                UniBrApi.this.reportDeviceFound(bluetoothDevice);
                Log.d("UniBrApi", "onReceive mac is " + CommonUtils.toSecureStringMAC(bluetoothDevice.getAddress()) + " name is " +
                                CommonUtils.convertAnonymousStr(bluetoothDevice.getName()) + " type is " + bluetoothDevice.getType());
            } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action) && UniBrApi.this.mBrIsScanning) {
                // Restarting here keeps discovery continuous, since the adapter ends each round on
                // its own.
                Log.i("UniBrApi", "onReceive ACTION_DISCOVERY_FINISHED and continue");
                UniBrApi.this.mAdapter.startDiscovery();
            }
        }
    };

    private UniBrApi(Context context) {
        mContext = context;
        Log.i("UniBrApi", "new UniBrApi context package is " + mContext.getOpPackageName());
        mBluetoothManager = (BluetoothManager)mContext.getSystemService("bluetooth");
        mAdapter = mBluetoothManager.getAdapter();
        mIUniBrScanCallbacks = new HashSet<>();
        registerReceiver();
    }

    private void addCallback(IUniBrScanCallback callback) {
        synchronized (this.mIUniBrScanCallbacks) {
            this.mIUniBrScanCallbacks.add(callback);
            return;
        }
    }

    /**
     * Double-checked locking on the volatile field, so only one instance is built.
     */
    public static UniBrApi getInstance(Context context) {
        if (sSingleton == null)
            synchronized (UniBrApi.class) {
                if (sSingleton == null)
                    sSingleton = new UniBrApi(context);
            }
        return sSingleton;
    }

    /**
     * Stop only when no callback is left and a scan was requested.
     */
    private boolean isNeedStopDiscovery() {
        synchronized (this.mIUniBrScanCallbacks) {
            return (this.mIUniBrScanCallbacks.isEmpty() && this.mBrIsScanning);
        }
    }

    private void registerReceiver() {
        Log.i("UniBrApi", "registerReceiver in");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.FOUND");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        mContext.registerReceiver(this.mReceiver, intentFilter);
    }

    private void removeAllCallback() {
        synchronized (this.mIUniBrScanCallbacks) {
            this.mIUniBrScanCallbacks.clear();
            return;
        }
    }

    private void removeCallback(IUniBrScanCallback callback) {
        synchronized (this.mIUniBrScanCallbacks) {
            this.mIUniBrScanCallbacks.remove(callback);
            return;
        }
    }

    private void reportDeviceFound(BluetoothDevice device) {
        Set<IUniBrScanCallback> callbacks;
        synchronized (this.mIUniBrScanCallbacks) {
            callbacks = new HashSet<>(this.mIUniBrScanCallbacks);
        }
        // Notify a snapshot outside the lock so callbacks may add or remove themselves.
        callbacks.forEach(callback -> callback.onDeviceFound(device));
    }

    /**
     * Unregisters the receiver, tolerating one that is already unregistered. It then clears the
     * callbacks so the following stopScan finds the set empty and cancels discovery. Finally it
     * resets the singleton, so the next getInstance builds a fresh instance.
     */
    public void onDestroy() {
        try {
            mContext.unregisterReceiver(this.mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("UniBrApi", "context not have receiver");
        }
        removeAllCallback();
        stopScan();
        sSingleton = null;
    }

    /**
     * Returns 0 when discovery started and -2 otherwise. A running discovery is cancelled first so
     * a new round begins. The callback stays registered even when starting fails.
     */
    public synchronized int startScan(IUniBrScanCallback callback) {
        Log.d("UniBrApi", "startScan in ");
        addCallback(callback);
        if (mContext != null) {
            this.mBrIsScanning = true;
            if (this.mAdapter.isDiscovering())
                this.mAdapter.cancelDiscovery();
            boolean started = this.mAdapter.startDiscovery();
            LogUtil.i("UniBrApi", new String[] { CommonHelpers.concatBoolean("startScan in , startDiscovery result is ", started) });
            return started ? 0 : -2;
        }
        return -2;
    }

    public void stopScan(IUniBrScanCallback callback) {
        removeCallback(callback);
        stopScan();
    }

    /**
     * Cancels discovery and clears the scanning flag only when isNeedStopDiscovery holds. While
     * other callbacks remain registered, scanning continues.
     */
    private synchronized void stopScan() {
        Log.i("UniBrApi", "stopscan. current status is " + this.mBrIsScanning);
        if (mContext == null) {
            Log.e("UniBrApi", "stopscan. but context is null ");
            return;
        }
        if (this.mAdapter == null) {
            Log.e("UniBrApi", "stopscan. but Adapter is null ");
            return;
        }
        if (isNeedStopDiscovery()) {
            this.mBrIsScanning = false;
            if (this.mAdapter.isDiscovering()) {
                Log.d("UniBrApi", "stopscan. cancelDiscovery");
                this.mAdapter.cancelDiscovery();
            }
        }
    }
}
