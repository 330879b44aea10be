package unnamed;

import com.hihonor.hwddmp.authmanager.P2pSessionManager;

/**
 * Worker of a P2P link that came up: opens the direct channel over it.
 */
public final class ConnectedTask implements Runnable {
    public final int opcode;

    public final P2pSessionManager.P2pListener listener;

    public ConnectedTask(int opcode, P2pSessionManager.P2pListener listener) {
        this.opcode = opcode;
        this.listener = listener;
    }

    @Override
    public void run() {
        P2pSessionManager.P2pListener.runOnConnected(listener);
    }
}
