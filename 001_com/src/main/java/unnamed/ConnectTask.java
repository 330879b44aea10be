package unnamed;

import com.hihonor.hwddmp.authmanager.P2pSessionManager;

/**
 * Worker of P2pSessionManager.closeP2pChannel: opens the auth connection over which the P2P
 * channel is closed.
 */
public final class ConnectTask implements Runnable {
    public final int opcode;

    public final P2pSessionManager.P2pListener listener;

    public ConnectTask(int opcode, P2pSessionManager.P2pListener listener) {
        this.opcode = opcode;
        this.listener = listener;
    }

    @Override
    public void run() {
        P2pSessionManager.closeP2pChannelTask(listener);
    }
}
