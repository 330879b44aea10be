/*
 * Static helpers that reach Bluetooth framework methods through reflection. They cover pairing,
 * cancelling or removing a bond, connecting the A2DP and HFP profiles, setting profile priority,
 * and reading adapter connection state, socket port and device connection status. Each helper
 * looks up a method, invokes it and unboxes the result. Any exception is swallowed and turned into
 * a fallback value: false, 0 or -2. A fallback therefore means either a real negative result or a
 * failed lookup or invocation. The helpers share no state.
 */
package com.hihonor.hwddmp.connection.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothSocket;

import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.reflect.Method;

import unnamed.CommonHelpers;

public class BluetoothUtils {
    private static final String TAG = "BluetoothUtils";

    /**
     * 【取消配对】需要反射隐藏接口才能调用...
     * 通过反射调用 BluetoothDevice 的隐藏接口 cancelBondProcess()
     *
     * @param blueDevice BlueDevice
     * @return boolean
     */
    public static boolean cancelBondProcess(BluetoothDevice blueDevice) {
        try {
            Class<?> aClass = BluetoothDevice.class;
            // getDeclaredMethod only finds methods declared on BluetoothDevice itself, not
            // inherited ones, and setAccessible is what allows a non-public method to be invoked.
            Method method = aClass.getDeclaredMethod("cancelBondProcess");
            method.setAccessible(true);
            // The cast unboxes the reflective result, so a null return raises
            // NullPointerException, which the catch turns into false.
            return (Boolean) method.invoke(blueDevice);
        } catch (Exception e) {
            // Only this helper logs its exception; every other helper returns its fallback
            // silently.
            LogUtil.e(TAG, CommonHelpers.appendException(e, new StringBuilder("cancelBondProcess exception ")));
        }
        return false;
    }

    /**
     * connectA2DP
     *
     * @param a2dp BluetoothA2dp
     * @param device BluetoothDevice
     * @return boolean
     */
    public static boolean connectA2DP(BluetoothA2dp a2dp, BluetoothDevice device) {
        try {
            // getMethod on the runtime class finds only public methods, inherited ones included,
            // so no setAccessible call is needed here.
            Method connect = a2dp.getClass().getMethod("connect", BluetoothDevice.class);
            return (Boolean) connect.invoke(a2dp, device);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * connectHFP
     *
     * @param headset BluetoothHeadset
     * @param device BluetoothDevice
     * @return boolean
     */
    public static boolean connectHFP(BluetoothHeadset headset, BluetoothDevice device) {
        try {
            Method connect = headset.getClass().getMethod("connect", BluetoothDevice.class);
            return (Boolean) connect.invoke(headset, device);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 【配对】需要反射隐藏接口才能调用...
     * 通过反射调用 blueDevice 的 createBond() 进行配对
     *
     * @param blueDevice BlueDevice
     * @return boolean
     */
    public static boolean createBond(BluetoothDevice blueDevice) {
        try {
            Method method = blueDevice.getClass().getMethod("createBond");
            return (Boolean) method.invoke(blueDevice);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getBluetoothAddress
     *
     * @return String
     */
    public static synchronized String getBluetoothAddress() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            // An empty string, not null, signals a device without a Bluetooth adapter, so callers
            // must check for "" to detect that case.
            return "";
        }
        return defaultAdapter.getAddress();
    }

    /**
     * 获取蓝牙连接状态
     *
     * @return int
     */
    public static int getConnectionState() {
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            // If getDefaultAdapter returned null, invoking the instance method on null throws, and
            // the catch returns 0.
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            method.setAccessible(true);
            return (int) method.invoke(defaultAdapter);
        } catch (Exception e) {
            // 0 is the single fallback for every failure, including a missing adapter or a missing
            // method.
            return 0;
        }
    }

    /**
     * getPort
     *
     * @param socket BluetoothSocket
     * @return int
     */
    public static int getPort(BluetoothSocket socket) {
        try {
            Method method = socket.getClass().getDeclaredMethod("getPort");
            method.setAccessible(true);
            // getDeclaredMethod searches only the socket's runtime class, so a subclass that
            // inherits getPort would not match and would yield -2.
            return (int) method.invoke(socket);
        } catch (Exception e) {
            // -2 is returned for every lookup, access or invocation failure.
            return -2;
        }
    }

    /**
     * isConnected
     *
     * @param blueDevice blueDevice
     * @return boolean
     */
    public static boolean isConnected(BluetoothDevice blueDevice) {
        try {
            Method method = BluetoothDevice.class.getDeclaredMethod("isConnected");
            method.setAccessible(true);
            // The lookup is on BluetoothDevice.class rather than the instance's class, so this
            // works the same for any device object.
            return (Boolean) method.invoke(blueDevice);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 【解除配对】需要反射隐藏接口才能调用...
     * 通过反射调用 blueDevice 的 removeBond() 解除配对
     *
     * @param blueDevice blueDevice
     * @return boolean
     */
    public static boolean removeBond(BluetoothDevice blueDevice) {
        try {
            Method method = blueDevice.getClass().getMethod("removeBond");
            // A null device makes getClass throw NullPointerException, and the catch turns that
            // into false, as in the other instance-based helpers.
            return (Boolean) method.invoke(blueDevice);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 对应A2DP profile
     *
     * @param a2dp BluetoothA2dp
     * @param device BluetoothDevice
     * @param priority int
     * @return boolean
     */
    public static boolean setA2DPPriority(BluetoothA2dp a2dp, BluetoothDevice device,
        int priority) {
        try {
            Method setPriority =
                a2dp.getClass().getMethod("setPriority", BluetoothDevice.class, int.class);
            // priority is autoboxed for invoke and unboxed again by reflection when the target
            // method runs.
            return (Boolean) setPriority.invoke(a2dp, device, priority);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * setHFPPriority
     *
     * @param headset BluetoothHeadset
     * @param device device
     * @param priority int
     * @return boolean
     */
    public static boolean setHFPPriority(BluetoothHeadset headset, BluetoothDevice device,
        int priority) {
        try {
            Method setPriority =
                headset.getClass().getMethod("setPriority", BluetoothDevice.class, int.class);
            return (Boolean) setPriority.invoke(headset, device, priority);
        } catch (Exception e) {
            return false;
        }
    }
}
