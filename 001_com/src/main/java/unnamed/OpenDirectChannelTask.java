/*
 * Captures the trace, listener, app and connection info of one direct-channel request so the open
 * can run later on another thread; run passes the first four unchanged to
 * P2pSessionManager.openDirectChannelTask.
 */
package unnamed;

import com.hihonor.hwddmp.authmanager.P2pSessionManager;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;

/**
 * Worker of P2pSessionManager.openDirectChannel: opens the auth connection that starts the P2P
 * channel.
 */
public final class OpenDirectChannelTask implements Runnable {
    public final HiTraceWrapper traceId;

    public final P2pSessionManager.P2pListener listener;

    public final AppInfo appInfo;

    public final ConnectionInfo connInfo;

    public final int opcode;

    public OpenDirectChannelTask(HiTraceWrapper traceId, P2pSessionManager.P2pListener listener, AppInfo appInfo,
        ConnectionInfo connInfo, int opcode) {
        this.traceId = traceId;
        this.listener = listener;
        this.appInfo = appInfo;
        this.connInfo = connInfo;
        this.opcode = opcode;
    }

    @Override
    public void run() {
        // The fields are final and set in the constructor, so this uses the values captured when
        // the task was made, whenever it runs.
        P2pSessionManager.openDirectChannelTask(traceId, listener, appInfo, connInfo);
    }
}
