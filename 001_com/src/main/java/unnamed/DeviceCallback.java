package unnamed;

/**
 * Tells a client of the device manager about devices that come online or go offline, are
 * registered, unregistered or changed.
 */
public interface DeviceCallback {
    void onDeviceOnline(String nodeId, String networkId);

    void onDeviceOffline(String nodeId, String networkId);

    void onDeviceRegistered(String nodeId, String networkId);

    void onDeviceUnregistered(String nodeId, String networkId);

    void onDeviceUpdated(String nodeId, String networkId);
}
