/*
 * Holds a session manager, one session connection, its app info and its connection info, so that a
 * later run can hand them to P2pSessionManager.tryOpenDirectChannelTask.
 */
package unnamed;

import com.hihonor.hwddmp.authmanager.P2pSessionManager;
import com.hihonor.hwddmp.authmanager.SessionConn;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.connection.ConnectionInfo;

/**
 * Scheduled check of a direct channel: closes its connection if authentication has not started.
 */
public final class TryOpenDirectTask implements Runnable {
    public final P2pSessionManager manager;

    public final SessionConn conn;

    public final AppInfo appInfo;

    public final ConnectionInfo connInfo;

    public final int opcode;

    public TryOpenDirectTask(P2pSessionManager manager, SessionConn conn, AppInfo appInfo, ConnectionInfo connInfo,
        int opcode) {
        this.manager = manager;
        this.conn = conn;
        this.appInfo = appInfo;
        this.connInfo = connInfo;
        this.opcode = opcode;
    }

    @Override
    public void run() {
        // Only manager, conn, appInfo and connInfo reach the static method, in this order; opcode
        // stays on the task as a public field that callers can read.
        P2pSessionManager.tryOpenDirectChannelTask(manager, conn, appInfo, connInfo);
    }
}
