/*
 * Wraps Android platform calls that are reached by reflection and turns their failures into
 * fallback values (-1, null, false or 1) instead of exceptions. Service registration and lookup go
 * through the ServiceManager class loaded by name. The GATT server is opened through a hidden
 * three-argument overload, with the public overload as backup. The fast BLE connection call goes
 * through an extension class loaded by name. The methods share no state beyond the log tag and can
 * be called in any order.
 */
package com.hihonor.hwddmp.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import unnamed.ExceptionFormatter;
import unnamed.CommonHelpers;

/**
 * Android utils
 *
 */
public final class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    /**
     * Private constructor: the class holds only static helpers.
     */
    private AndroidUtils() {
    }

    /**
     * add service to manager
     *
     * @param name service name
     * @param service binder
     * @return 0 on success, -1 on failure
     */
    public static int addServiceToManager(String name, IBinder service) {
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method method = serviceManager.getMethod("addService", String.class, IBinder.class);
            // Creating the receiver with newInstance is inside the try, so a failure there is
            // caught like any other reflective failure and yields -1.
            method.invoke(serviceManager.newInstance(), name, service);
            return 0;
        } catch (ReflectiveOperationException reflectiveOperationException) {
            // Every reflective failure ends here, including an exception thrown inside addService
            // itself, which arrives wrapped as InvocationTargetException.
            Log.d(TAG, "add service to manager failed for exception");
        }
        return -1;
    }

    /**
     * get service from manager by name
     *
     * @param name service name
     * @return binder
     */
    public static IBinder getServiceFromManager(String name) {
        Log.i(TAG, "getServiceFromManager: " + name);
        IBinder service = null;
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method method = serviceManager.getMethod("getService", String.class);
            Object object = method.invoke(serviceManager.newInstance(), name);
            // A result that is not an IBinder, including null when nothing is registered under the
            // name, leaves service null.
            if (object instanceof IBinder) {
                service = (IBinder) object;
            }
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException
                 | ClassNotFoundException classNotFoundException) {
            CommonHelpers.logException(classNotFoundException,
                    ExceptionFormatter.builderOf("failed to reflect ", name, " service from ServiceManager, reason: "),
                    TAG);
        }
        // Reached both when reflection failed and when the lookup found nothing, so callers get
        // null in either case and must check for it.
        if (service == null) {
            Log.e(TAG, "Can not find " + name + " from ServiceManager");
        }
        return service;
    }

    /**
     * get application version code
     *
     * @param context context
     * @return version code
     */
    public static long getVersionCode(Context context) {
        // Returns 1 as the default version code when there is no context, when getPackageInfo
        // returns null, or when the package name is not found.
        if (context == null) {
            LogUtil.e(TAG, "context null");
            return 1;
        }
        long versionCode = 1;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        PackageInfo packageInfo;
        try {
            // Flags 0 request no extra package details; only the version code is read from the
            // result.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                return versionCode;
            }
            versionCode = packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "NameNotFound");
        }
        return versionCode;
    }

    /**
     * reflect BluetoothManager openGattServer method
     * @param bluetoothManager bluetooth manager
     * @param context context
     * @param callback gatt server callback
     * @param attributes extra int argument passed to the hidden openGattServer
     * @return opened gatt server, or null
     */
    public static BluetoothGattServer openGattServer(BluetoothManager bluetoothManager, Context context,
        BluetoothGattServerCallback callback, int attributes) {
        // Tries the hidden three-argument overload first and uses the public two-argument overload
        // only when that yields no server, so the attributes value is not passed on the fallback
        // path.
        BluetoothGattServer bluetoothGattServer = null;
        try {
            Object bluetoothGattServerObj = BluetoothManager.class.getMethod("openGattServer",
                                    Context.class, BluetoothGattServerCallback.class, int.class)
                                    .invoke(bluetoothManager, context, callback, attributes);
            // A null or non-server return value leaves the server null and triggers the fallback,
            // the same as a caught reflective exception.
            if (bluetoothGattServerObj instanceof BluetoothGattServer) {
                bluetoothGattServer = (BluetoothGattServer)bluetoothGattServerObj;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "openGattServer hide interface exception " + e);
        }
        if (bluetoothGattServer == null) {
            Log.i(TAG, "openGattServer public interface");
            try {
                // Any exception from the public call is swallowed, so the method returns null when
                // both paths fail.
                bluetoothGattServer = bluetoothManager.openGattServer(context, callback);
            } catch (Exception e) {
                Log.w(TAG, "openGattServer exception");
            }
        }
        return bluetoothGattServer;
    }

    /**
     * reflect BluetoothDeviceAdapterEx setFastestBleConnection method
     *
     * @param device device
     * @return boolean
     */
    public static boolean setFastestBleConnection(BluetoothDevice device) {
        boolean isSuccess = false;
        try {
            Class<?> clazz = Class.forName("android.bluetooth.BluetoothDeviceAdapterEx");
            Object result = clazz.getMethod("setFastestBleConnection", BluetoothDevice.class)
                .invoke(null, device);
            // Any non-Boolean result, such as null, keeps the default false, as does any caught
            // reflective failure.
            if (result instanceof Boolean) {
                isSuccess = (Boolean) result;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
            | InvocationTargetException e) {
            Log.e(TAG, "exception occured, failed to reflect setFastestBleConnection method");
        }
        return isSuccess;
    }
}
