package unnamed;

import android.content.Context;

/**
 * The signed-in account of the cloud device manager (user id and access token), as the client
 * set it through DeviceConfig.setAccountInfo. Held in memory for the life of the service.
 */
public final class AccountInfo {
    private static final Object LOCK = new Object();

    private static AccountInfo instance;

    private volatile String userId = "";

    private volatile String accessToken = "";

    private AccountInfo() {
    }

    public static AccountInfo getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AccountInfo();
            }
            return instance;
        }
    }

    public void saveAccount(String userId, String accessToken) {
        this.userId = userId == null ? "" : userId;
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public void clearAccount() {
        userId = "";
        accessToken = "";
    }

    /**
     * Clears the account and drops the instance; the next getInstance starts empty.
     */
    public void release() {
        clearAccount();
        synchronized (LOCK) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUid() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountToken() {
        return accessToken;
    }
}
