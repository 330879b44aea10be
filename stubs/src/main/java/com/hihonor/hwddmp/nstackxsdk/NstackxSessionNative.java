/*
 * Stand-in for the nstackx session SDK (a native library). Sessions live in this JVM (loopback):
 * a server session takes a TCP/UDP port, a client session connects to the server session on the
 * port named in its parameters, and a message sent on one session is received on the other.
 * Results reach the callback given to nstackxInit, as the native SDK reports them.
 */
package com.hihonor.hwddmp.nstackxsdk;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class NstackxSessionNative {
    /** Bandwidth the loopback reports for every connection type, in Mbit/s. */
    private static final int LOOPBACK_BANDWIDTH = 1000;
    private static final int CONN_TYPES = 8;
    private static final int FIRST_PORT = 45000;
    private static final int ERR_NOT_CONNECTED = -2;

    private static final AtomicInteger NEXT_SESSION = new AtomicInteger(1);
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(FIRST_PORT);
    private static final AtomicInteger NEXT_TRANS = new AtomicInteger(1);
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Integer, Session> SERVERS_BY_PORT = new ConcurrentHashMap<>();
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nstackx-loopback");
        t.setDaemon(true);
        return t;
    });
    private static volatile NstackxStateCallback callback;

    private NstackxSessionNative() {
    }

    private static final class Session {
        final int id;
        final boolean server;
        int port;
        volatile Session peer;

        Session(int id, boolean server) {
            this.id = id;
            this.server = server;
        }
    }

    public static boolean loadJni() {
        return true;
    }

    public static int nstackxInit(NstackxStateCallback stateCallback) {
        callback = stateCallback;
        return 0;
    }

    public static int serverSessionOpen(NstackxParamInfo param) {
        if (param == null) {
            return -1;
        }
        Session s = new Session(NEXT_SESSION.getAndIncrement(), true);
        if (param.serverTcpPort <= 0) {
            param.serverTcpPort = NEXT_PORT.getAndIncrement();
        }
        if (param.serverUdpPort <= 0) {
            param.serverUdpPort = param.serverTcpPort;
        }
        s.port = param.serverTcpPort;
        if (SERVERS_BY_PORT.putIfAbsent(s.port, s) != null) {
            return -1;
        }
        SESSIONS.put(s.id, s);
        return s.id;
    }

    public static int clientSessionOpen(NstackxParamInfo param) {
        if (param == null) {
            return -1;
        }
        Session s = new Session(NEXT_SESSION.getAndIncrement(), false);
        if (param.clientTcpPort <= 0) {
            param.clientTcpPort = NEXT_PORT.getAndIncrement();
        }
        if (param.clientUdpPort <= 0) {
            param.clientUdpPort = param.clientTcpPort;
        }
        s.port = param.clientTcpPort;
        SESSIONS.put(s.id, s);
        return s.id;
    }

    /** Connects the client session to the server session on param.serverTcpPort; both ends are told. */
    public static int clientConnectServer(int sessionId, NstackxParamInfo param) {
        Session client = SESSIONS.get(sessionId);
        Session server = param == null ? null : SERVERS_BY_PORT.get(param.serverTcpPort);
        if (client == null || server == null || client.server) {
            return -1;
        }
        client.peer = server;
        server.peer = client;
        post(() -> {
            NstackxStateCallback cb = callback;
            if (cb != null) {
                cb.onConnectResult(server.id, 0);
                cb.onConnectResult(client.id, 0);
            }
        });
        return 0;
    }

    /** Returns the transaction id; the send result and the peer's receive come through the callback. */
    public static int sendMesg(int sessionId, byte[] data) {
        Session s = SESSIONS.get(sessionId);
        if (s == null || data == null) {
            return -1;
        }
        Session peer = s.peer;
        int transId = NEXT_TRANS.getAndIncrement();
        byte[] copy = data.clone();
        post(() -> {
            NstackxStateCallback cb = callback;
            if (cb == null) {
                return;
            }
            if (peer == null || !SESSIONS.containsKey(peer.id)) {
                cb.onSendResult(sessionId, transId, ERR_NOT_CONNECTED);
                return;
            }
            cb.onReciveResult(peer.id, transId, copy, 0);
            cb.onSendResult(sessionId, transId, 0);
        });
        return transId;
    }

    public static int closeSession(int sessionId) {
        Session s = SESSIONS.remove(sessionId);
        if (s == null) {
            return -1;
        }
        if (s.server) {
            SERVERS_BY_PORT.remove(s.port, s);
        }
        Session peer = s.peer;
        s.peer = null;
        if (peer != null && SESSIONS.containsKey(peer.id)) {
            peer.peer = null;
            post(() -> {
                NstackxStateCallback cb = callback;
                if (cb != null) {
                    cb.onError(peer.id, ERR_NOT_CONNECTED);
                }
            });
        }
        return 0;
    }

    public static int getAvailableBandwidth(NstackxAvlBandwidth bandwidth) {
        if (bandwidth == null) {
            return -1;
        }
        for (int type = 0; type < CONN_TYPES; type++) {
            bandwidth.setAvlBandwidth(type, LOOPBACK_BANDWIDTH);
        }
        return 0;
    }

    public static byte[] getQoeInfo(int sessionId) {
        Session s = SESSIONS.get(sessionId);
        if (s == null) {
            return null;
        }
        String info = "{\"sessionId\":" + s.id + ",\"connected\":" + (s.peer != null)
            + ",\"bandwidth\":" + LOOPBACK_BANDWIDTH + "}";
        return info.getBytes(StandardCharsets.UTF_8);
    }

    private static void post(Runnable r) {
        EVENTS.execute(r);
    }
}
