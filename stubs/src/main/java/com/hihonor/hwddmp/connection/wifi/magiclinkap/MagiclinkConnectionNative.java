/*
 * Stand-in for the native CoAP library of MagicLink connections (the JNI side of
 * MagiclinkConnection). Each handle is one UDP socket to the peer's CoAP port (5683 unless a port
 * is given); each send goes out as one CoAP POST whose payload is the data (confirmable when the
 * connection was opened so), and a keep-alive sends a CoAP ping at the given interval. Answers of
 * the peer are not read: the app's code has no way to take them in from this side.
 */
package com.hihonor.hwddmp.connection.wifi.magiclinkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class MagiclinkConnectionNative {
    private static final int COAP_PORT = 5683;

    private static final int TYPE_CON = 0;

    private static final int TYPE_NON = 1;

    private static final int CODE_EMPTY = 0;

    private static final int CODE_POST = 2;

    private static final int ERROR = -1;

    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);

    private static final AtomicInteger NEXT_MESSAGE_ID = new AtomicInteger(1);

    private static final Map<Integer, Link> LINKS = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService KEEP_ALIVE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "coap-keepalive");
        t.setDaemon(true);
        return t;
    });

    private static final class Link {
        DatagramSocket socket;

        InetAddress peer;

        int port = COAP_PORT;

        boolean confirmable;

        ScheduledFuture<?> keepAlive;
    }

    private MagiclinkConnectionNative() {
    }

    /**
     * @return a new handle, or -1 when no socket can be had
     */
    public static int InitCoap() {
        Link link = new Link();
        try {
            link.socket = new DatagramSocket();
        } catch (IOException e) {
            return ERROR;
        }
        int handle = NEXT_HANDLE.getAndIncrement();
        LINKS.put(handle, link);
        return handle;
    }

    public static int OpenConnection(int handle, int mode, boolean confirmable, String peerIp) {
        return OpenConnectionWithPort(handle, mode, confirmable, peerIp, COAP_PORT, false);
    }

    public static int OpenConnectionWithPort(int handle, int mode, boolean confirmable, String peerIp, int port,
        boolean keepAlive) {
        Link link = LINKS.get(handle);
        if (link == null || peerIp == null || peerIp.isEmpty()) {
            return ERROR;
        }
        try {
            link.peer = InetAddress.getByName(peerIp);
        } catch (IOException e) {
            return ERROR;
        }
        link.port = port > 0 ? port : COAP_PORT;
        link.confirmable = confirmable;
        return 0;
    }

    public static int CoapSend(int handle, byte[] data, int length) {
        Link link = LINKS.get(handle);
        if (link == null || link.peer == null) {
            return ERROR;
        }
        return send(link, link.peer, message(link.confirmable ? TYPE_CON : TYPE_NON, CODE_POST, data, length));
    }

    public static int CoapServerSendToClient(int handle, byte[] data, int length, String clientIp) {
        Link link = LINKS.get(handle);
        if (link == null || clientIp == null || clientIp.isEmpty()) {
            return ERROR;
        }
        try {
            return send(link, InetAddress.getByName(clientIp), message(TYPE_NON, CODE_POST, data, length));
        } catch (IOException e) {
            return ERROR;
        }
    }

    /**
     * Sends a CoAP ping every interval (ms) until the link closes or the timeout (ms) has passed.
     * Only the side that sends keeps the link alive.
     */
    public static void SetCoapKeepAlive(int handle, long interval, long timeout, String keepAliveText,
        boolean isLocalSend) {
        Link link = LINKS.get(handle);
        if (link == null || link.peer == null || !isLocalSend || interval <= 0) {
            return;
        }
        if (link.keepAlive != null) {
            link.keepAlive.cancel(false);
        }
        long end = System.currentTimeMillis() + timeout;
        byte[] ping = message(TYPE_CON, CODE_EMPTY, new byte[0], 0);
        link.keepAlive = KEEP_ALIVE.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("keep-alive over");
            }
            send(link, link.peer, ping);
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    public static int CloseConnection(int handle) {
        Link link = LINKS.remove(handle);
        if (link == null) {
            return ERROR;
        }
        if (link.keepAlive != null) {
            link.keepAlive.cancel(false);
        }
        link.socket.close();
        return 0;
    }

    private static byte[] message(int type, int code, byte[] data, int length) {
        int messageId = NEXT_MESSAGE_ID.getAndIncrement() & 0xFFFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // version 1, type, no token
        out.write(0x40 | (type << 4));
        out.write(code);
        out.write(messageId >>> 8);
        out.write(messageId);
        int len = Math.min(length, data == null ? 0 : data.length);
        if (len > 0) {
            out.write(0xFF);
            out.write(data, 0, len);
        }
        return out.toByteArray();
    }

    private static int send(Link link, InetAddress to, byte[] message) {
        try {
            link.socket.send(new DatagramPacket(message, message.length, to, link.port));
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }
}
