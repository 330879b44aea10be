/*
 * Computes a one-time score for the local device from its charging state, screen interactivity,
 * Wi-Fi status and Bluetooth status. The constructor records the screen state first. getScore then
 * reads Wi-Fi and Bluetooth, reads the sticky battery broadcast and adds up the weights. All of
 * this goes into fields that the getters return unchanged afterwards; nothing refreshes them after
 * construction.
 */
package com.hihonor.hwddmp.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

class UpdateSelfScore {
    private static final String TAG = "UpdateSelfScore";

    /**
     * The battery weight counts only for strictly more than 50 percent, so 50 misses and 51
     * qualifies.
     */
    private static final int BATTERY_VALUE_MID_BOUNDARY = 50;

    /**
     * updateWifiStatus compares the connection frequency against this value.
     */
    private static final int INVALID_FREQUENCY = -1;
    /**
     * The nonzero weights 8, 4, 2 and 1 are distinct bits, so a score of 0..15 shows each factor.
     * For example, charging with the screen off, CoAP and BLE gives 8+2+1=11. This weight is 0, so
     * battery level never changes the sum.
     */
    private static final int BATTERY_VALUE_WEIGHT = 0;
    private static final int BLE_SUPPORT_WEIGHT = 1;
    private static final int COAP_SUPPORT_WEIGHT = 2;
    private static final int SCREEN_STATE_WEIGHT = 4;
    private static final int CHARGE_STATE_WEIGHT = 8;

    private Context mContext;

    private boolean isCharging = false;
    private boolean isSelfUnlock = false;
    private int batteryValPct = 0;
    private boolean supportBluetooth = false;
    private boolean supportBLE = false;
    private boolean supportCoap = false;
    private boolean supportP2P = false;
    private int nodeScore = 0;

    /**
     * Self score create
     *
     * @param context contex
     * @param selfUnlockState self screen state
     */
    public UpdateSelfScore(Context context, boolean selfUnlockState) {
        mContext = context;
        // The screen state must be set before getScore, because calculateNodeScore reads
        // isSelfUnlock.
        getSelfScreenState(selfUnlockState);
        getScore();
    }

    private void calculateNodeScore() {
        // Resetting first keeps repeated calls from adding onto an earlier score.
        nodeScore = 0;

        if (isCharging) {
            nodeScore += CHARGE_STATE_WEIGHT;
        }
        if (isSelfUnlock) {
            nodeScore += SCREEN_STATE_WEIGHT;
        }
        if (supportCoap) {
            nodeScore += COAP_SUPPORT_WEIGHT;
        }
        if (supportBLE) {
            nodeScore += BLE_SUPPORT_WEIGHT;
        }
        // Battery weight applies only above the mid boundary
        if (batteryValPct > BATTERY_VALUE_MID_BOUNDARY) {
            nodeScore += BATTERY_VALUE_WEIGHT;
        }

        Log.d(TAG, "Node score is : " + nodeScore);
    }

    private void getBatteryStatus() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky battery intent
        Intent batteryStatus = mContext.registerReceiver(null, intentFilter);
        int state = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery is also counted as charging.
        isCharging = (state == BatteryManager.BATTERY_STATUS_CHARGING)
                || (state == BatteryManager.BATTERY_STATUS_FULL);
        Log.d(TAG, "Is node charging? " + isCharging);
        int val = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int valEnd = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Multiplying by 100f before dividing keeps the fraction; for example, level 128 of scale
        // 255 gives 50.19, which truncates to 50.
        batteryValPct = (int) ((val * 100f) / valEnd);
        Log.d(TAG, "Battery value percent : " + batteryValPct);
    }

    private void getScore() {
        getSupportedProtocol();
        getBatteryStatus();
        calculateNodeScore();
    }

    /**
     * The caller's value is only logged for comparison; the system's interactive state wins. If
     * there is no PowerManager, isSelfUnlock keeps its default of false.
     */
    private void getSelfScreenState(boolean selfScreenState) {
        Object service = mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager powerManager;
        if (service instanceof PowerManager) {
            powerManager = (PowerManager) service;
        } else {
            Log.e(TAG, "getSelfScreenState: no powerManager content");
            return;
        }
        boolean isInteractive = powerManager.isScreenOn();
        Log.i(TAG, "Screen state from devicemonitorservice is:" + selfScreenState);
        Log.i(TAG, "Screen state from system interface is:" + isInteractive);
        if (isInteractive == selfScreenState) {
            Log.i(TAG, "The same screen state");
        } else {
            Log.w(TAG, "Different screen state");
        }
        isSelfUnlock = isInteractive;
    }

    private void getSupportedProtocol() {
        updateWifiStatus();
        updateBTAndBLEStatus();
    }

    private void updateBTAndBLEStatus() {
        supportBluetooth = false;
        supportBLE = false;
        // do/while(false) lets break skip the flag setting; BLE is assumed whenever an adapter
        // exists and is enabled, so both flags always match.
        do {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                break;
            }
            supportBluetooth = true;
            supportBLE = true;
        } while (false);
        Log.d(TAG, "Is BT&BLE supported? " + (supportBluetooth & supportBLE));
    }

    private void updateWifiStatus() {
        // Clearing both flags first means every early return below leaves whatever was not
        // confirmed as false.
        supportCoap = false;
        supportP2P = false;
        Object service = mContext.getSystemService(Context.WIFI_SERVICE);
        WifiManager wifiManager;
        if (service instanceof WifiManager) {
            wifiManager = (WifiManager) service;
        } else {
            Log.e(TAG, "updateWifiStatus: no wifiManager obj");
            return;
        }
        if (wifiManager.isWifiEnabled()) {
            Log.d(TAG, "Wifi is enable");
            supportP2P = wifiManager.isP2pSupported();
            Log.d(TAG, "Is P2P supported? " + supportP2P);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // A null WifiInfo leaves supportCoap false, while supportP2P keeps the value already
            // read.
            if (wifiInfo == null) {
                Log.e(TAG, "updateWifiStatus: wifiInfo is null");
                return;
            }
            // Any frequency other than -1 counts as CoAP support.
            if (wifiInfo.getFrequency() != INVALID_FREQUENCY) {
                supportCoap = true;
                Log.d(TAG, "Is CoAp supported? " + supportCoap);
            }
        } else {
            Log.w(TAG, "Wifi is not enable");
            supportCoap = false;
            supportP2P = false;
        }
    }

    /**
     * Get node score
     *
     * @return score
     */
    public int getNodeScore() {
        // Returns the score computed in the constructor; it does not re-read device state.
        return nodeScore;
    }

    /**
     * Is Charging
     *
     * @return charge state
     */
    public boolean isCharging() {
        return isCharging;
    }

    /**
     * Screen state
     *
     * @return interactive state
     */
    public boolean isSelfUnlock() {
        return isSelfUnlock;
    }

    /**
     * Check BLE
     *
     * @return support state
     */
    public boolean isSupportBLE() {
        return supportBLE;
    }

    /**
     * Whether support bluetooth
     *
     * @return support state
     */
    public boolean isSupportBluetooth() {
        return supportBluetooth;
    }

    /**
     * Whether support coap
     *
     * @return support state
     */
    public boolean isSupportCoap() {
        return supportCoap;
    }

    /**
     * Whether support, p2p
     *
     * @return support state
     */
    public boolean isSupportP2P() {
        return supportP2P;
    }
}
