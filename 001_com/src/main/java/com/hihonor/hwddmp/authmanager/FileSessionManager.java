/*
 * Specializes the UDP channel negotiation for file channels. Open and close requests are checked
 * for null arguments and then go to the inherited openUdpChannel and closeUdpChannel. The opened
 * and closed callbacks report to ChannelListenerManager's file-channel handlers. A single
 * process-wide instance comes from getInstance.
 */
package com.hihonor.hwddmp.authmanager;

import android.util.Log;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;

public class FileSessionManager extends UdpChannelNegotiation {
    private static final String TAG = "FileSessionManager";
    private static final Object lock = new Object();
    private static volatile FileSessionManager instance = null;

    /**
     * Double-checked locking: the volatile field makes other threads see a fully constructed
     * instance, and the second check prevents two threads from both creating one.
     */
    public static FileSessionManager getInstance() {
        if (FileSessionManager.instance == null) {
            synchronized (FileSessionManager.lock) {
                if (FileSessionManager.instance == null) {
                    FileSessionManager.instance = new FileSessionManager();
                }
            }
        }
        return FileSessionManager.instance;
    }

    /**
     * Returns -1 for a null argument; otherwise returns whatever closeUdpChannel returns.
     */
    public int closeFileChannel(final AppInfo appInfo, final ConnectionInfo connectionInfo) {
        if (appInfo == null || connectionInfo == null) {
            Log.e("FileSessionManager", "closeFileChannel: invalid param");
            return -1;
        }
        return this.closeUdpChannel(appInfo, connectionInfo);
    }

    @Override
    protected int onUdpChannelClosed(final AppInfo appInfo) {
        return ChannelListenerManager.getInstance().onFileChannelClosed(appInfo);
    }

    @Override
    protected int onUdpChannelOpened(final AppInfo appInfo, final boolean isServer) {
        return ChannelListenerManager.getInstance().onFileChannelOpened(appInfo, isServer);
    }

    /**
     * Returns -1 for a null argument; otherwise returns whatever openUdpChannel returns.
     */
    public long openFileChannel(final AppInfo appInfo, final ConnectionInfo connectionInfo) {
        if (appInfo == null || connectionInfo == null) {
            Log.e("FileSessionManager", "openFileChannel: invalid param");
            return -1L;
        }
        return this.openUdpChannel(appInfo, connectionInfo);
    }
}
