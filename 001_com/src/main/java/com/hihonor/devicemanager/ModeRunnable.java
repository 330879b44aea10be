package com.hihonor.devicemanager;

public final class ModeRunnable implements Runnable {
    public final int mode;
    public final Object target;

    /**
     * Mode 0 needs a BinderConnectionHandler as target, other modes a DeviceManager2; a mismatched
     * target throws ClassCastException.
     */
    public ModeRunnable(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    // Mode 0 drops the remote service after a disconnect, any other mode resets the manager.
    @Override
    public final void run() {
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                DeviceManager2 deviceManager2 = ((BinderConnectionHandler) obj).manager;
                deviceManager2.service = null;
                DeviceManager2.clearService(deviceManager2);
                return;
            default:
                DeviceManager2.resetLocked((DeviceManager2) obj);
                return;
        }
    }
}
