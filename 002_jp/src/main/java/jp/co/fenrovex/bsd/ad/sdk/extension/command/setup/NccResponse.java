/*
 * Holds the command number and version decoded from one reply and checks them against the command
 * that was sent. NccSetupExecutor.sendRequest rejects any reply for which matches is false.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

public class NccResponse {

    public int command;
    public int version;

    public NccResponse(int command, int version) {
        set(command, version);
    }

    public void set(int command, int version) {
        this.command = command;
        this.version = version;
    }

    /**
     * Example: a reply with command 0 and version 0x110 matches 0, but command 6 with version 1
     * does not match 6.
     */
    public boolean matches(int expectedCommand) {
        if (this.command != expectedCommand) {
            return false;
        }

        // command 0 requires a value of at least 0x100, all others require 0
        if (0 == expectedCommand) {
            if (this.version < 0x100) {
                return false;
            }
        } else {
            if (this.version != 0) {
                return false;
            }
        }

        return true;
    }
}
