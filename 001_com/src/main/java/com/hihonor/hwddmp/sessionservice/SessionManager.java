package com.hihonor.hwddmp.sessionservice;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open sessions of this app, by channel id.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";
    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<Long, SessionImpl> sessions = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    void addSession(SessionImpl session) {
        sessions.put(session.getChannelId(), session);
    }

    public SessionImpl getSession(long channelId) {
        return sessions.get(channelId);
    }

    /**
     * Closes and forgets the session of the channel.
     *
     * @param silent true: the session's listener is not told
     * @param notifyPeer true: the data bus closes the channel to the peer too
     * @return 0, or -1 when no session has the channel
     */
    public int closeSession(long channelId, boolean silent, boolean notifyPeer) {
        SessionImpl session = sessions.remove(channelId);
        if (session == null) {
            LogUtil.e(TAG, "closeSession: no session for channel " + channelId);
            return -1;
        }
        session.close(silent, notifyPeer);
        return 0;
    }

    /**
     * An app went to the foreground or the background: its sessions ask for low latency Wi-Fi only
     * while it is in front.
     */
    public void onGroundSwitch(boolean foreground, String pkgName) {
        for (SessionImpl session : sessions.values()) {
            if (pkgName != null && pkgName.equals(session.getAppName())) {
                session.setWifiLowLatencyMode(foreground);
            }
        }
    }
}
