package unnamed;

import com.hihonor.hwddmp.trustengine.AuthInterface;

/**
 * Posted to the auth manager's verify handler before a CoAP verification: makes sure the PIN auth
 * service is set up.
 */
public final class StartProgressTask implements Runnable {
    @Override
    public void run() {
        AuthInterface.initHiChainAuthService();
    }
}
