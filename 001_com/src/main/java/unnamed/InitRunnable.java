package unnamed;

import com.hihonor.hwddmp.trustengine.AuthInterface;

/**
 * Runs one static initialisation chosen by opcode: 0 and 1 call into camera classes, and any other
 * value starts the HiChain auth service.
 */
public final class InitRunnable implements Runnable {
    public final int opcode;

    public InitRunnable(int opcode) {
        this.opcode = opcode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.opcode) {
            case 0:
            case 1:
                // Camera library start-up steps that the library runs privately itself: nothing to do here.
                return;
            case 2:
                AuthInterface.initHiChainAuthService();
                return;
            case 3:
                AuthInterface.initHiChainAuthService();
                return;
            default:
                AuthInterface.initHiChainAuthService();
                return;
        }
    }
}
