package unnamed;

import java.util.function.Consumer;

/**
 * Calls a DeviceCallback with the stored deviceId and deviceType. obj must be a DeviceCallback.
 */
public final class CallbackConsumer implements Consumer {
    public final String deviceId;
    public final String deviceType;
    public final int kind;

    public CallbackConsumer(String str, String str2, int i) {
        this.kind = i;
        this.deviceId = str;
        this.deviceType = str2;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                ((DeviceCallback) obj).onDeviceRegistered(deviceId, deviceType);
                return;
            case 1:
                ((DeviceCallback) obj).onDeviceUpdated(deviceId, deviceType);
                return;
            // Kind 1 and every other non-zero kind both report an update.
            default:
                ((DeviceCallback) obj).onDeviceUpdated(deviceId, deviceType);
        }
    }
}
