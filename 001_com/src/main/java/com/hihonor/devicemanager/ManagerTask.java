package com.hihonor.devicemanager;

/**
 * One instance serves two roles: get() fetches the local device, and run() releases the manager's
 * resources.
 */
public final class ManagerTask implements DeviceManager2.RemoteAction, DeviceManager2.RemoteCall<Object> {
    public final DeviceManager2 manager;

    public ManagerTask(DeviceManager2 manager) {
        this.manager = manager;
    }

    @Override
    public final Object get() {
        return DeviceManager2.getLocalDevice(this.manager);
    }

    @Override
    public final void run() {
        DeviceManager2.releaseResources(this.manager);
    }
}
