/*
 * Follows one discovery run that looks for a single device by its id hash before verifying it.
 * When the matching device is found, the shared foundDevice flag is set, the caller's stop
 * runnable goes to the auth manager's stop-discovery executor, and verification starts with the
 * stored pin and extra info. Discovery success adds this callback's own runnable to the shared
 * stopDiscoveries list, and failure removes it.
 */
package com.hihonor.hwddmp.authmanager;

import android.text.TextUtils;

import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.ProtocolShelfDiscovery;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class AuthManagerProtocolCallback implements InnerDiscoveryCallback {
    final AuthManager authManager;
    final String moduleName;
    final int sdkSubscribeId;
    final String deviceId;
    final AtomicBoolean foundDevice;
    final Runnable stopDiscoveryRunnable;
    final String pin;
    final String extInfo;
    final VerifyCallback callback;
    final List stopDiscoveries;
    private final Runnable stopDiscoverRunnable;

    AuthManagerProtocolCallback(final AuthManager authManager, final String moduleName, final int sdkSubscribeId, final String deviceId, final AtomicBoolean foundDevice, final Runnable stopDiscoveryRunnable, final String pin, final String extInfo, final VerifyCallback callback, final List stopDiscoveries) {
        this.authManager = authManager;
        this.moduleName = moduleName;
        this.sdkSubscribeId = sdkSubscribeId;
        this.deviceId = deviceId;
        this.foundDevice = foundDevice;
        this.stopDiscoveryRunnable = stopDiscoveryRunnable;
        this.pin = pin;
        this.extInfo = extInfo;
        this.callback = callback;
        this.stopDiscoveries = stopDiscoveries;
        // Built once here so that onDiscoverySuccess and onDiscoverFailed add and remove the very
        // same object.
        this.stopDiscoverRunnable = new AuthTask(this.moduleName, this.sdkSubscribeId);
    }

    public static void stopModuleDiscovery(final int subscribeId, final String moduleName) {
        // The discovery name is the module name with "AuthManager" appended; for example, module
        // "cast" stops "castAuthManager".
        ProtocolShelfDiscovery.getInstance().stopDiscovery(moduleName + "AuthManager", subscribeId);
    }

    @Override
    public void onDeviceFound(final DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        // Other devices are ignored. TextUtils.equals treats two nulls as equal, so a null target
        // matches a device with no id hash.
        if (!TextUtils.equals(this.deviceId, deviceInfo.getDevIdHash())) {
            return;
        }
        this.foundDevice.set(true);
        // The stop runnable is handed to the executor rather than run here, so the verification
        // below does not wait for it.
        this.authManager.stopDiscoveryExecutor.execute(this.stopDiscoveryRunnable);
        this.authManager.verifyDeviceCommon(this.moduleName, deviceInfo, this.pin, this.extInfo, this.callback);
    }

    @Override
    public void onDiscoverFailed(final int reason, final String message) {
        this.stopDiscoveries.remove(this.stopDiscoverRunnable);
    }

    @Override
    public void onDiscoverySuccess(final int subscribeId) {
        this.stopDiscoveries.add(this.stopDiscoverRunnable);
    }
}
