/*
 * Defers one of two configuration calls until run, chosen by the constructor used. The first
 * constructor sets kind 0, and run then calls DeviceConfig.unregisterStDeviceFunc with the target,
 * the flag and a callback. The second sets kind 1, and run calls
 * CloudConfigManager.initHpWifiBlackList with the target, a context and the flag.
 */
package unnamed;

import android.content.Context;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.clouddevicemanager.service.IRequestCallback;
import com.hihonor.print.config.CloudConfigManager;

public final class ConfigTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean enabled;
    /**
     * Holds the callback for kind 0 or the context for kind 1; run casts it back to match the
     * kind.
     */
    public final Object argument;

    public ConfigTaskRunnable(DeviceConfig target, boolean enabled, IRequestCallback argument) {
        this.kind = 0;
        this.target = target;
        this.enabled = enabled;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DeviceConfig.unregisterStDeviceFunc((DeviceConfig) this.target, this.enabled, (IRequestCallback) this.argument);
                return;
            default:
                CloudConfigManager.initHpWifiBlackList((CloudConfigManager) this.target, (Context) this.argument, this.enabled);
                return;
        }
    }

    public ConfigTaskRunnable(CloudConfigManager target, Context argument, boolean enabled) {
        this.kind = 1;
        this.target = target;
        this.argument = argument;
        this.enabled = enabled;
    }
}
