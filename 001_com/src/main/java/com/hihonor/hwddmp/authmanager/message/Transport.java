/*
 * Routes link-module messages over auth connections and lets a caller block on the reply to its
 * own request. sendMessage registers a FuturePacket under a key of connection, module and seq
 * before posting. onDataReceived completes that packet when a message with the reply flag arrives
 * under the same key. Messages with no waiting sender, requests and unmatched replies alike, are
 * dispatched by module: P2P link and nstackx info go raw to their managers, while P2P listen and
 * UDP info are parsed as JSON first. One shared instance holds the waiters map, and all access to
 * it synchronizes on the map.
 */
package com.hihonor.hwddmp.authmanager.message;

import com.hihonor.hwddmp.authmanager.BaseCipher;
import com.hihonor.hwddmp.authmanager.FileSessionManager;
import com.hihonor.hwddmp.authmanager.FuturePacket;
import com.hihonor.hwddmp.authmanager.GlobalSeq;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.P2pSessionManager;
import com.hihonor.hwddmp.link.wifi.p2p.P2pLinkManager;
import com.hihonor.hwddmp.servicebus.nstackxchannel.NstackxChannelManager;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Request and reply messages of the link modules over an auth connection: P2P link (15), P2P listen (16), UDP
 * info (17) and nstackx info (18). A request goes out with flags 0, its reply comes back with flags 1
 * and the same seq. sendMessage waits for that reply; every other message received is handed to the
 * manager of its module.
 */
public class Transport {
    private static final String TAG = "Transport";

    /**
     * Bit in flags that marks a reply; only messages with it set are matched against waiters.
     */
    private static final int FLAG_REPLY = 1;

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object.
     */
    private static volatile Transport instance;

    /**
     * Pending requests by connection, module and seq. An entry lives from its registration in
     * sendMessage until a reply takes it or the finally block in sendMessage removes it.
     */
    private final Map<Key, FuturePacket> waiters = new HashMap<>();

    private Transport() {
    }

    public static Transport getInstance() {
        if (instance == null) {
            synchronized (Transport.class) {
                if (instance == null) {
                    instance = new Transport();
                }
            }
        }
        return instance;
    }

    /**
     * Delegates to GlobalSeq; a caller takes a seq here before sendMessage so the reply can be
     * matched.
     */
    public long getSeq(boolean isServerSide) {
        return GlobalSeq.getSeq(isServerSide);
    }

    /**
     * Fire-and-forget: no waiter is registered, so any reply goes to the module dispatch in
     * onDataReceived.
     */
    public boolean postMessage(IAuthConnection conn, int module, int flags, long seq, JSONObject msg) {
        if (conn == null || msg == null) {
            LogUtil.e(TAG, "postMessage: invalid param");
            return false;
        }
        return conn.postMessage(module, flags, seq, msg);
    }

    /**
     * Sends a request and waits up to timeoutMs for its reply; null when the send fails or no reply
     * comes in time.
     */
    public JSONObject sendMessage(IAuthConnection conn, int module, int flags, long seq, JSONObject msg,
        int timeoutMs) {
        if (conn == null || msg == null) {
            LogUtil.e(TAG, "sendMessage: invalid param");
            return null;
        }
        Key key = new Key(conn, module, seq);
        FuturePacket packet = new FuturePacket(module, seq);
        synchronized (waiters) {
            // A second request with the same connection, module and seq is refused while the first
            // one waits, since one reply could not complete both.
            if (waiters.containsKey(key)) {
                LogUtil.e(TAG, "sendMessage: seq already waiting " + seq);
                return null;
            }
            // Registered before posting, so a reply that arrives at once still finds its packet.
            waiters.put(key, packet);
        }
        byte[] reply = null;
        try {
            if (conn.postMessage(module, flags, seq, msg)) {
                reply = packet.getData(timeoutMs);
            } else {
                LogUtil.e(TAG, "sendMessage: postMessage failed");
            }
        } finally {
            // Removal in finally runs after a timeout, a failed post or an exception; a reply that
            // arrives later finds no waiter and goes to the module dispatch.
            synchronized (waiters) {
                waiters.remove(key);
            }
        }
        return reply == null ? null : BaseCipher.bytesToJson(reply);
    }

    /**
     * A reply goes to the sendMessage waiting for it; a request goes to the manager of its module.
     */
    public void onDataReceived(IAuthConnection conn, int module, int flags, long seq, byte[] data) {
        if (conn == null || data == null) {
            LogUtil.e(TAG, "onDataReceived: invalid param");
            return;
        }
        if ((flags & FLAG_REPLY) != 0) {
            FuturePacket packet;
            synchronized (waiters) {
                // remove rather than get, so a second reply under the same key does not reach the
                // same packet.
                packet = waiters.remove(new Key(conn, module, seq));
            }
            // A reply with no waiter falls through to the switch below, the same as a request.
            if (packet != null) {
                packet.setData(data);
                return;
            }
        }
        switch (module) {
            case IAuthConnection.MODULE_P2P_LINK:
                P2pLinkManager.getInstance().onDataReceived(conn, seq, data);
                break;
            case IAuthConnection.MODULE_P2P_LISTEN:
                onJsonReceived(conn, module, flags, seq, data);
                break;
            case IAuthConnection.MODULE_UDP_INFO:
                onJsonReceived(conn, module, flags, seq, data);
                break;
            case IAuthConnection.MODULE_NSTACKX_INFO:
                NstackxChannelManager.getInstance().onMessageReceived(conn, flags, seq, data);
                break;
            default:
                LogUtil.w(TAG, "onDataReceived: no receiver for module " + module);
                break;
        }
    }

    /**
     * Parses the bytes as JSON and hands them to the P2P session manager for P2P listen, or to the
     * file session manager for UDP info, the only other module routed here. Bytes that are not
     * JSON are logged and dropped.
     */
    private void onJsonReceived(IAuthConnection conn, int module, int flags, long seq, byte[] data) {
        JSONObject json = BaseCipher.bytesToJson(data);
        if (json == null) {
            LogUtil.e(TAG, "onDataReceived: not json, module " + module);
            return;
        }
        if (module == IAuthConnection.MODULE_P2P_LISTEN) {
            P2pSessionManager.getInstance().onMessageReceived(conn, module, flags, seq, json);
        } else {
            FileSessionManager.getInstance().onMessageReceived(conn, seq, json);
        }
    }

    /**
     * Matches connections by identity: equals uses == and hashCode uses identityHashCode, so two
     * distinct connection objects never share a waiter.
     */
    private static final class Key {
        private final IAuthConnection conn;

        private final int module;

        private final long seq;

        Key(IAuthConnection conn, int module, long seq) {
            this.conn = conn;
            this.module = module;
            this.seq = seq;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key)) {
                return false;
            }
            Key that = (Key) other;
            return conn == that.conn && module == that.module && seq == that.seq;
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(conn), module, seq);
        }
    }
}
