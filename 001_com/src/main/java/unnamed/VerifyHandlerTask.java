package unnamed;

import com.hihonor.hwddmp.trustengine.AuthInterface;

/**
 * Posted to the auth manager's verify handler before a verification: makes sure the PIN auth
 * service is set up. The opcode names the step that posted it.
 */
public final class VerifyHandlerTask implements Runnable {
    public final int opcode;

    public VerifyHandlerTask(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public void run() {
        AuthInterface.initHiChainAuthService();
    }
}
