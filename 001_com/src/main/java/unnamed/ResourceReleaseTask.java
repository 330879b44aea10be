package unnamed;

import com.hihonor.devicemanager.DeviceManager2;

/**
 * Resets a device manager (drops its service and observers) on a thread of its own, for when the
 * manager's executor is gone.
 */
public final class ResourceReleaseTask implements Runnable {
    private final DeviceManager2 manager;

    public ResourceReleaseTask(DeviceManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        DeviceManager2.resetLocked(manager);
    }
}
