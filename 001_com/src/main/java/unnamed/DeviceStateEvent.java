/*
 * Carries one device state change and, when applied to an observer as a Consumer, turns its code
 * into the matching DeviceCallback call.
 */
package unnamed;

import java.util.function.Consumer;

/**
 * Tells one DeviceCallback of a device: code 0 unregistered, 2 online, any other code updated.
 */
public final class DeviceStateEvent implements Consumer {
    private final String nodeId;
    private final String networkId;
    private final int code;

    public DeviceStateEvent(String nodeId, String networkId, int code) {
        this.nodeId = nodeId;
        this.networkId = networkId;
        this.code = code;
    }

    @Override
    public final void accept(Object observer) {
        // Applying this to anything but a DeviceCallback throws ClassCastException.
        DeviceCallback callback = (DeviceCallback) observer;
        switch (code) {
            case 0:
                callback.onDeviceUnregistered(nodeId, networkId);
                break;
            case 2:
                callback.onDeviceOnline(nodeId, networkId);
                break;
            // Codes such as 1 or -1 also land here.
            default:
                callback.onDeviceUpdated(nodeId, networkId);
                break;
        }
    }
}
