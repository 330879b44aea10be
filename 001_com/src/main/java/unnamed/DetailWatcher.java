package unnamed;

/**
 * Watcher of one device's details in the observer hub: told when the device is unregistered and
 * when its node id changes.
 */
public interface DetailWatcher {
    void onUnregistered();

    void updateNodeId(String nodeId);
}
