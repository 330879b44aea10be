package unnamed;

import com.hihonor.hwddmp.authmanager.UdpChannelNegotiation;

/**
 * Worker of a UDP channel negotiation: exchanges the UDP channel facts with the peer.
 */
public final class CallbackTask implements Runnable {
    public final int opcode;

    public final UdpChannelNegotiation.UdpConnListener listener;

    public CallbackTask(int opcode, UdpChannelNegotiation.UdpConnListener listener) {
        this.opcode = opcode;
        this.listener = listener;
    }

    @Override
    public void run() {
        UdpChannelNegotiation.UdpConnListener.runExchangeUdpInfo(listener);
    }
}
