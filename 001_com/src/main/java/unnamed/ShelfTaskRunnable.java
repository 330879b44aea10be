/*
 * Carries the arguments of one deferred shelf registration to a worker thread; run acts only when
 * kind is 0, then calls DeviceConfig.registerShelfDevice with owner cast to DeviceConfig and the
 * stored ids, network config and callback.
 */
package unnamed;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.clouddevicemanager.service.IOperationCallback;

/**
 * Deferred shelf registration of DeviceConfig (kind 0: register with fresh register info and the
 * device's network config).
 */
public final class ShelfTaskRunnable implements Runnable {
    private final Object owner;

    private final String nodeId;

    private final String productId;

    private final String netConfig;

    private final IOperationCallback callback;

    private final int kind;

    public ShelfTaskRunnable(Object owner, String nodeId, String productId, String netConfig,
            IOperationCallback callback, int kind) {
        this.owner = owner;
        this.nodeId = nodeId;
        this.productId = productId;
        this.netConfig = netConfig;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        // For any other kind, run does nothing, and the callback is never called from here.
        if (kind == 0) {
            // owner must be a DeviceConfig, or the cast throws ClassCastException on the thread
            // running the task.
            DeviceConfig.registerShelfDevice((DeviceConfig) owner, nodeId, productId, netConfig, callback);
        }
    }
}
