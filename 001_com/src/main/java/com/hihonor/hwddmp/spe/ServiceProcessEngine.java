/*
 * Plain stand-in for the service process engine (the engine that lets other devices lend their
 * peripherals to this one). The engine itself is not rebuilt: this keeps its life cycle and its
 * listeners so that the device monitor runs, and it reports no peripheral.
 */
package com.hihonor.hwddmp.spe;

import android.content.Context;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;
import com.hihonor.hwddmp.deviceinfo.Peripheral;
import com.hihonor.hwddmp.service.IDeviceChangeListener;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServiceProcessEngine {
    private static final String TAG = "ServiceProcessEngine";

    private static final ServiceProcessEngine INSTANCE = new ServiceProcessEngine();

    private final List<PeripheralListener> peripheralListeners = new CopyOnWriteArrayList<>();

    private final IDeviceChangeListener deviceChangeListener = new IDeviceChangeListener.Stub() {
        @Override
        public void onDeviceOnline(DeviceInfoExternal deviceInfo) {
        }

        @Override
        public void onDeviceOffline(DeviceInfoExternal deviceInfo) {
        }

        @Override
        public void onDeviceInfoChanged(String deviceId, int type) {
        }

        @Override
        public void onDeviceNameChanged(String deviceId, String deviceName) {
        }
    };

    private Context context;

    private DeviceInfo center;

    private ServiceProcessEngine() {
    }

    public static ServiceProcessEngine getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void initSpe() {
        LogUtil.i(TAG, "initSpe");
    }

    public synchronized void initCenter(DeviceInfo localDeviceInfo) {
        center = localDeviceInfo;
    }

    public synchronized void destroyCenter() {
        center = null;
    }

    public IDeviceChangeListener getDeviceChangeListener() {
        return deviceChangeListener;
    }

    public void addPeripheralListener(PeripheralListener listener) {
        if (listener != null && !peripheralListeners.contains(listener)) {
            peripheralListeners.add(listener);
        }
    }

    public void removePeripheralListener(PeripheralListener listener) {
        peripheralListeners.remove(listener);
    }

    /**
     * Told when a device lends or takes back a peripheral.
     */
    public interface PeripheralListener {
        void onPeripheralOnline(Peripheral peripheral);

        void onPeripheralOffline(Peripheral peripheral);
    }
}
