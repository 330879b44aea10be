/*
 * Captures the arguments of a deferred device call so it can be queued as a Runnable and later
 * handed, with its owner, to DeviceConfig.bindDevice.
 */
package unnamed;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.clouddevicemanager.service.IOperationCallback;

/**
 * Deferred device registration of DeviceConfig (kind 1: bind the device to the account with the
 * cached register info).
 */
public final class DeviceTaskRunnable implements Runnable {
    /**
     * Must be a DeviceConfig when kind is 1, or the cast in run throws.
     */
    private final Object owner;

    private final String nodeId;

    private final String productId;

    private final IOperationCallback callback;

    private final int kind;

    public DeviceTaskRunnable(Object owner, String nodeId, String productId, IOperationCallback callback, int kind) {
        this.owner = owner;
        this.nodeId = nodeId;
        this.productId = productId;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        // For any other kind, run does nothing and the callback is never called.
        if (kind == 1) {
            DeviceConfig.bindDevice((DeviceConfig) owner, nodeId, productId, callback);
        }
    }
}
