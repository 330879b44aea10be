package unnamed;

/**
 * Observer of the device list in the observer hub: told when the list changed.
 */
public interface DeviceListObserver {
    void onDeviceListChanged();
}
