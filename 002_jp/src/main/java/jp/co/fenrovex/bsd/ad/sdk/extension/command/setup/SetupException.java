package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

/**
 * Failure of a set-up step. errorCode is the executor's result: the native call's nonzero result on
 * the SNMP path, or -1 (unexpected reply), -2 (no version in time), -3 (handshake refused) and -4
 * (not supported by this version) on the NCC path.
 */
public class SetupException extends Exception {

    public final int errorCode;

    public SetupException() {
        this(0);
    }

    public SetupException(int errorCode) {
        super("setup failed: " + errorCode);
        this.errorCode = errorCode;
    }
}
