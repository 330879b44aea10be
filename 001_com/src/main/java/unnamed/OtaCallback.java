package unnamed;

import com.hihonor.devicemanager.ota.DeviceVersion;

/**
 * Listener of a device's OTA notifications (check result, progress, version info, install status),
 * told through the observer hub's OTA listener sets.
 */
public interface OtaCallback {
    void onCheckComplete();

    void onFinished();

    void onPrimaryEvent();

    void onSecondaryEvent();

    void onNewVersion(DeviceVersion version);

    void onDownloadStatus(int status);
}
