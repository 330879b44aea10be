/*
 * When run on the DeviceConfig handler thread, hands the stored user id and access token to
 * DeviceConfig.setAccountInfoFunc, with owner as the DeviceConfig.
 */
package unnamed;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;

/**
 * Deferred DeviceConfig.setAccountInfo: stores the account on the DeviceConfig handler thread.
 * kind 0 is the only call.
 */
public final class AddPrinterToTrustCircleTask implements Runnable {
    private final Object owner;

    private final String accountInfo;

    private final String accessToken;

    private final int kind;

    public AddPrinterToTrustCircleTask(Object owner, String accountInfo, String accessToken, int kind) {
        this.owner = owner;
        this.accountInfo = accountInfo;
        this.accessToken = accessToken;
        this.kind = kind;
    }

    @Override
    public void run() {
        // With any kind other than 0, run does nothing.
        if (kind == 0) {
            DeviceConfig.setAccountInfoFunc((DeviceConfig) owner, accountInfo, accessToken);
        }
    }
}
