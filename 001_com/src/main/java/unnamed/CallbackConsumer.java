/*
 * Consumer that passes a fixed device id and device type to a DeviceCallback, with kind choosing
 * which callback method runs.
 */
package unnamed;

import java.util.function.Consumer;

/**
 * Calls a DeviceCallback with the stored deviceId and deviceType. callback must be a DeviceCallback.
 */
public final class CallbackConsumer implements Consumer {
    public final String deviceId;
    public final String deviceType;
    public final int kind;

    public CallbackConsumer(String deviceId, String deviceType, int kind) {
        this.kind = kind;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    @Override
    public final void accept(Object callback) {
        // Kind 0 calls onDeviceRegistered. Kind 1 and every other value call onDeviceUpdated. An
        // argument that is not a DeviceCallback throws ClassCastException.
        switch (kind) {
            case 0:
                ((DeviceCallback) callback).onDeviceRegistered(deviceId, deviceType);
                return;
            case 1:
                ((DeviceCallback) callback).onDeviceUpdated(deviceId, deviceType);
                return;
            default:
                ((DeviceCallback) callback).onDeviceUpdated(deviceId, deviceType);
        }
    }
}
