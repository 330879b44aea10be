/*
 * Runnable whose action is chosen by mode at run time. Mode 0 expects target to be a
 * BinderConnectionHandler, and any other mode expects a DeviceManager2; a mismatched target fails
 * the cast with ClassCastException.
 */
package com.hihonor.devicemanager;

public final class ModeRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public ModeRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    // Mode 0 drops the remote service after a disconnect, any other mode resets the manager.
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DeviceManager2 deviceManager = ((BinderConnectionHandler) this.target).manager;
                // The field is nulled before clearService runs, so that call already sees a
                // manager with no service.
                deviceManager.service = null;
                DeviceManager2.clearService(deviceManager);
                return;
            default:
                DeviceManager2.resetLocked((DeviceManager2) this.target);
                return;
        }
    }
}
