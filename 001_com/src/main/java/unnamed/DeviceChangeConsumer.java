/*
 * Adapts a pairing of a key and cloud device change info into a BiConsumer. Each pair is forwarded
 * to AuthManager.forwardUpdateIgnoredLongSsidList together with the captured AuthManager and
 * device set.
 */
package unnamed;

import android.util.ArraySet;

import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;

import java.util.Set;
import java.util.function.BiConsumer;

public final class DeviceChangeConsumer implements BiConsumer {
    public final AuthManager authManager;
    public final Set devices;

    public DeviceChangeConsumer(AuthManager authManager, ArraySet devices) {
        this.authManager = authManager;
        this.devices = devices;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object key, Object info) {
        // The key must be a String and the value a CloudDevChangedInfo, or the casts throw
        // ClassCastException.
        AuthManager.forwardUpdateIgnoredLongSsidList(authManager, devices, (String) key, (MLinkMqttMonitor.CloudDevChangedInfo) info);
    }
}
