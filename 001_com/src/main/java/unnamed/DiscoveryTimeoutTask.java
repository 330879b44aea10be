package unnamed;

import android.os.RemoteException;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * End of the discovery that AuthManager.verifyDeviceById starts: stops every discovery that
 * started, and, when the device was not found, fails the verification. It runs once when the
 * device is found and once at the timeout; the second run finds nothing left to stop.
 */
public final class DiscoveryTimeoutTask implements Runnable {
    private static final String TAG = "AuthManager";

    public final AuthManager authManager;

    public final List<Runnable> stopDiscoveries;

    public final AtomicBoolean foundDevice;

    public final String productId;

    public final String deviceId;

    public final VerifyCallback callback;

    private final AtomicBoolean isFailReported = new AtomicBoolean(false);

    public DiscoveryTimeoutTask(AuthManager authManager, List<Runnable> stopDiscoveries, AtomicBoolean foundDevice,
        String productId, String deviceId, VerifyCallback callback) {
        this.authManager = authManager;
        this.stopDiscoveries = stopDiscoveries;
        this.foundDevice = foundDevice;
        this.productId = productId;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<Runnable> stops;
        synchronized (stopDiscoveries) {
            stops = new ArrayList<>(stopDiscoveries);
            stopDiscoveries.clear();
        }
        for (Runnable stop : stops) {
            stop.run();
        }
        if (foundDevice.get() || !isFailReported.compareAndSet(false, true)) {
            return;
        }
        try {
            if (callback != null) {
                callback.onDeviceVerifyFail("device not found for product " + productId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "discovery timeout: " + e.getMessage());
        }
    }
}
