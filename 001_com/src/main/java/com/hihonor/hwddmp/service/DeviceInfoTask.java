/*
 * A Runnable that carries out one of two actions on a DeviceInfo on whatever thread runs it. Kind
 * 0 casts the target to MonitorStrategy.HeartbeatListener and calls notifyCompatDeviceOnline with
 * it.
 */
package com.hihonor.hwddmp.service;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

public final class DeviceInfoTask implements Runnable {
    public final DeviceInfo deviceInfo;

    public final Object target;

    public final int kind;

    public DeviceInfoTask (Object target, DeviceInfo deviceInfo, int opcode) {
        this.kind = opcode;
        this.target = target;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void run() {
        DeviceInfo deviceInfo = this.deviceInfo;
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                MonitorStrategy.HeartbeatListener.notifyCompatDeviceOnline(
                        (MonitorStrategy.HeartbeatListener)obj, deviceInfo);
                break;
            // Every nonzero kind comes here, so the target must then be a DeviceRepository, or the
            // cast throws ClassCastException.
            default:
                DeviceRepository.runInsertToProfile((DeviceRepository)obj, deviceInfo);
                break;
        }
    }
}
