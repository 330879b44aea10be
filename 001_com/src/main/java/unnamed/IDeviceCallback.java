package unnamed;

import android.os.IBinder;

/**
 * The binder a device update request carries, through which the service answers the update.
 */
public interface IDeviceCallback extends IBinder {
}
