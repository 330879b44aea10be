/*
 * Captures two strings and an id so that one Consumer can replay the same device event to each
 * DeviceCallback it is handed.
 */
package unnamed;

import java.util.function.Consumer;

public final class DeviceEventConsumer implements Consumer {
    public final int id;
    public final String firstArg;
    public final String secondArg;

    public DeviceEventConsumer(String firstArg, String secondArg, int id) {
        this.id = id;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void accept(Object callback) {
        // id 0 calls onDeviceRegistered; 1 and every other value call onDeviceUpdated. An argument
        // that is not a DeviceCallback throws ClassCastException.
        switch (this.id) {
            case 0:
                ((DeviceCallback) callback).onDeviceRegistered(this.firstArg, this.secondArg);
                break;
            case 1:
                ((DeviceCallback) callback).onDeviceUpdated(this.firstArg, this.secondArg);
                break;
            default:
                ((DeviceCallback) callback).onDeviceUpdated(this.firstArg, this.secondArg);
                break;
        }
    }
}
