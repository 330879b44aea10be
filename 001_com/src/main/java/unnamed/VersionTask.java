package unnamed;

import com.hihonor.devicemanager.ota.DeviceVersion;

import java.util.function.Consumer;

/**
 * Tells one OTA listener of a new version found for its device.
 */
public final class VersionTask implements Consumer {
    private final Object version;

    public VersionTask(Object version) {
        this.version = version;
    }

    @Override
    public final void accept(Object callback) {
        ((OtaCallback) callback).onNewVersion((DeviceVersion) version);
    }
}
