/*
 * Captures the arguments of one app NOC request. When the request completes, it hands them, with
 * the error code and the result text, to DeviceConfig.handleAppNocResult.
 */
package unnamed;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.clouddevicemanager.service.IRequestCallback;
import com.hihonor.hwddmp.matter.cert.MatterCertDb;

/**
 * Receives the app NOC response of DeviceConfig.setHomeMatterCert and lets DeviceConfig store the
 * certificates.
 */
public final class AppNocCallback implements NocCallback {
    private final DeviceConfig config;

    private final String appDevId;

    private final String userId;

    private final MatterCertDb certDb;

    private final IRequestCallback callback;

    public AppNocCallback(DeviceConfig config, String appDevId, String userId, MatterCertDb certDb,
            IRequestCallback callback) {
        this.config = config;
        this.appDevId = appDevId;
        this.userId = userId;
        this.certDb = certDb;
        this.callback = callback;
    }

    @Override
    public void onRequestCompleted(int errorCode, String result) {
        // All captured values and both completion arguments are passed on unchanged. The callback
        // held here is the one the request's caller is finally answered through.
        DeviceConfig.handleAppNocResult(config, appDevId, userId, certDb, callback, errorCode, result);
    }
}
