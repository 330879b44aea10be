/*
 * Turns Bluetooth adapter state broadcasts into ON/OFF switch events for a CallbackManager.
 * startObserve registers the receiver once and stopObserve removes it. mContext serves as the
 * registered flag, so repeated calls of either method do nothing extra. Any other state, such as
 * turning on or off, is logged and dropped, so the manager sees only the final states.
 */
package com.hihonor.hwddmp.discover.commom.bluetooth.status.observer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.hihonor.hwddmp.discover.commom.bluetooth.status.CallbackManager;
import com.hihonor.hwddmp.discover.commom.bluetooth.status.constants.SwitchStatusConstants;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

/**
 * Watches the Bluetooth adapter state broadcasts and reports STATE_ON and STATE_OFF to the
 * CallbackManager.
 */
public class SwitchObserver {
    private static final String TAG = "MagicLink";

    private final CallbackManager mCallbackManager;

    /**
     * Non-null exactly while the receiver is registered; it is read and written only inside the
     * synchronized start and stop methods.
     */
    private Context mContext;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            // With ERROR as the default, a broadcast that lacks the extra goes to the ignore
            // branch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                mCallbackManager.onBluetoothSwitchChanged(SwitchStatusConstants.ON);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                mCallbackManager.onBluetoothSwitchChanged(SwitchStatusConstants.OFF);
            } else {
                LogUtil.d(TAG, "SwitchObserver: ignore state " + state);
            }
        }
    };

    public SwitchObserver(CallbackManager callbackManager) {
        mCallbackManager = callbackManager;
    }

    /**
     * Registers for the adapter state broadcasts; a second call does nothing.
     */
    public synchronized void startObserve() {
        if (mContext != null) {
            return;
        }
        Context context = SystemUtils.getMyContext();
        if (context == null) {
            LogUtil.e(TAG, "SwitchObserver: no context");
            return;
        }
        // Registers on the application context when there is one, and falls back to the given
        // context otherwise.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Unregisters the receiver; does nothing when not observing.
     */
    public synchronized void stopObserve() {
        if (mContext == null) {
            return;
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // only logged, and mContext is still cleared so that startObserve can register again.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "SwitchObserver: receiver not registered");
        }
        mContext = null;
    }
}
