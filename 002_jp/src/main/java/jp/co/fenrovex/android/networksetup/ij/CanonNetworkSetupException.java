package jp.co.fenrovex.android.networksetup.ij;

/**
 * Failure of CanonNetworkSetupManager: 0 no set-up session, 1 the printer's set-up failed,
 * 2 a null argument.
 */
public class CanonNetworkSetupException extends Exception {

    private static final String[] MESSAGES = {"no setup session", "setup failed", "invalid argument"};

    private final int errorCode;

    public CanonNetworkSetupException(int errorCode) {
        super(0 <= errorCode && errorCode < MESSAGES.length ? MESSAGES[errorCode] : "error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
