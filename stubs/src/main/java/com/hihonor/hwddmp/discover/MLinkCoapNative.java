/*
 * Stand-in for the native CoAP library of the MagicLink discoveries, written in Java over UDP
 * (RFC 7252 framing): discovery requests go out as non-confirmable messages, every answer is
 * handed to the static onDeviceFound(String payload, String ip) of the discovery that sent the
 * request, and keep-alives are confirmable empty pings whose missing answers end in
 * MLinkCoapDeviceKeepalive.onDeviceOffline(ip, id). Like native code, it reaches the app's classes
 * by name. Ids above 0 name a running session; 0 or below is a failure.
 */
package com.hihonor.hwddmp.discover;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MLinkCoapNative {
    private static final String TAG = "MLinkCoapNative";

    private static final String PACKAGE = "com.hihonor.hwddmp.discover.";

    /** Default CoAP port. */
    private static final int COAP_PORT = 5683;

    /** Path of the MagicLink discovery request. */
    private static final String DISCOVERY_PATH = "device/discover";

    /**
     * Destination of discovery requests: the CoAP multicast group of MLinkCoapDiscovery
     * (COAP_DISCOVERY_MULTICAST_ADDRESS); tests point it at loopback.
     */
    static volatile String sDiscoveryAddress = "238.238.238.238";

    static volatile int sDiscoveryPort = COAP_PORT;

    private static final int TYPE_CON = 0;

    private static final int TYPE_NON = 1;

    private static final int CODE_EMPTY = 0;

    private static final int CODE_POST = 2;

    private static final int OPTION_URI_PATH = 11;

    private static final int RECEIVE_TIMEOUT_MS = 500;

    private static final int KEEPALIVE_INTERVAL_MS = 5000;

    private static final int KEEPALIVE_MAX_MISSES = 3;

    private static final int ERROR = -1;

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private static final AtomicInteger NEXT_MESSAGE_ID = new AtomicInteger(1);

    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();

    private MLinkCoapNative() {
    }

    /**
     * Starts a MagicLink discovery session and sends its request.
     *
     * @return the session id, or a value of 0 or below on failure
     */
    public static int nativeStartDiscovery(int clientType, String request, int length) {
        if (request == null || length <= 0) {
            return ERROR;
        }
        List<Message> messages = new ArrayList<>();
        messages.add(new Message(sDiscoveryAddress, sDiscoveryPort, CODE_POST, DISCOVERY_PATH,
            request.substring(0, Math.min(length, request.length()))));
        return startSession(messages, "MLinkCoapDiscovery");
    }

    /**
     * Starts a protocol-shelf discovery session and sends each message of the list (of
     * ShelfCoapDiscoveryInfo, read through its getters).
     */
    public static int nativeStartShelfCoapDiscovery(List<?> infoList) {
        if (infoList == null) {
            return ERROR;
        }
        List<Message> messages = new ArrayList<>();
        try {
            for (Object info : infoList) {
                messages.add(new Message((String) get(info, "getDstIpAddr"), COAP_PORT,
                    (Integer) get(info, "getCoapCode"), (String) get(info, "getCoapOption"),
                    (String) get(info, "getCoapPayload")));
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "bad discovery info: " + e);
            return ERROR;
        }
        return startSession(messages, "MLinkCoapShelfDiscovery");
    }

    private static Object get(Object target, String getter) throws ReflectiveOperationException {
        return target.getClass().getMethod(getter).invoke(target);
    }

    /** Calls a static method of the app's class, as the native library does through JNI. */
    private static void callApp(String className, String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName(PACKAGE + className).getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, name + " failed: " + e);
        }
    }

    /**
     * Sends the requests of a session again.
     *
     * @return 0, or -1 for an unknown session
     */
    public static int nativeResetCoapDiscovery(int connectionId) {
        Session session = SESSIONS.get(connectionId);
        if (session == null) {
            return ERROR;
        }
        return session.sendAll() ? 0 : ERROR;
    }

    /**
     * Ends a discovery session.
     *
     * @return 0, or -1 for an unknown session
     */
    public static int nativeStopDiscovery(Integer connectionId) {
        Session session = connectionId == null ? null : SESSIONS.remove(connectionId);
        if (session == null) {
            return ERROR;
        }
        session.close();
        return 0;
    }

    /**
     * Starts pinging a device; after three unanswered pings it is reported offline.
     *
     * @return the keep-alive id, or 0 on failure
     */
    public static int nativeMLinkCoapDeviceKeepalive(String ip, int port) {
        try {
            Session session = new Session(new ArrayList<>(), null);
            session.startKeepalive(InetAddress.getByName(ip), port);
            SESSIONS.put(session.mId, session);
            return session.mId;
        } catch (IOException e) {
            Log.e(TAG, "keepalive failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Stops pinging.
     */
    public static void nativeDestroyMLinkCoapDeviceKeepalive(Integer keepaliveId) {
        Session session = keepaliveId == null ? null : SESSIONS.remove(keepaliveId);
        if (session != null) {
            session.close();
        }
    }

    private static int startSession(List<Message> messages, String receiver) {
        try {
            Session session = new Session(messages, receiver);
            SESSIONS.put(session.mId, session);
            if (!session.sendAll()) {
                SESSIONS.remove(session.mId);
                session.close();
                return ERROR;
            }
            session.startReceiving();
            return session.mId;
        } catch (SocketException e) {
            Log.e(TAG, "start session failed: " + e.getMessage());
            return ERROR;
        }
    }

    /**
     * Builds one CoAP message: header, no token, Uri-Path options, payload marker and payload.
     */
    private static byte[] encode(int type, int code, int messageId, String path, String payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((1 << 6) | (type << 4));
        out.write(code);
        out.write((messageId >> 8) & 0xFF);
        out.write(messageId & 0xFF);
        int lastOption = 0;
        if (path != null) {
            for (String segment : path.split("/")) {
                if (segment.isEmpty()) {
                    continue;
                }
                byte[] value = segment.getBytes(StandardCharsets.UTF_8);
                writeOption(out, OPTION_URI_PATH - lastOption, value);
                lastOption = OPTION_URI_PATH;
            }
        }
        if (payload != null && !payload.isEmpty()) {
            out.write(0xFF);
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private static void writeOption(ByteArrayOutputStream out, int delta, byte[] value) {
        int length = value.length;
        int deltaNibble = delta < 13 ? delta : delta < 269 ? 13 : 14;
        int lengthNibble = length < 13 ? length : length < 269 ? 13 : 14;
        out.write((deltaNibble << 4) | lengthNibble);
        writeExtended(out, delta, deltaNibble);
        writeExtended(out, length, lengthNibble);
        out.write(value, 0, value.length);
    }

    private static void writeExtended(ByteArrayOutputStream out, int value, int nibble) {
        if (nibble == 13) {
            out.write(value - 13);
        } else if (nibble == 14) {
            out.write(((value - 269) >> 8) & 0xFF);
            out.write((value - 269) & 0xFF);
        }
    }

    /**
     * @return the payload of a CoAP message as text ("" when it has none), or null when the bytes
     *     are not a CoAP message
     */
    private static String decodePayload(byte[] data, int length) {
        if (length < 4 || ((data[0] & 0xFF) >> 6) != 1) {
            return null;
        }
        int pos = 4 + (data[0] & 0x0F);
        while (pos < length) {
            int header = data[pos] & 0xFF;
            if (header == 0xFF) {
                return new String(data, pos + 1, length - pos - 1, StandardCharsets.UTF_8);
            }
            pos++;
            int delta = header >> 4;
            int optionLength = header & 0x0F;
            pos += delta == 13 ? 1 : delta == 14 ? 2 : 0;
            if (optionLength == 13) {
                optionLength = (data[pos++] & 0xFF) + 13;
            } else if (optionLength == 14) {
                optionLength = ((data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF)) + 269;
                pos += 2;
            }
            pos += optionLength;
        }
        return "";
    }

    private static final class Message {
        final String mAddress;

        final int mPort;

        final int mCode;

        final String mPath;

        final String mPayload;

        Message(String address, int port, int code, String path, String payload) {
            mAddress = address;
            mPort = port;
            mCode = code;
            mPath = path;
            mPayload = payload;
        }
    }

    private static final class Session {
        final int mId = NEXT_ID.getAndIncrement();

        final DatagramSocket mSocket;

        final List<Message> mMessages;

        final String mReceiver;

        volatile boolean mIsRunning = true;

        Session(List<Message> messages, String receiver) throws SocketException {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
            mSocket.setSoTimeout(RECEIVE_TIMEOUT_MS);
            mMessages = messages;
            mReceiver = receiver;
        }

        boolean sendAll() {
            try {
                for (Message message : mMessages) {
                    byte[] data = encode(TYPE_NON, message.mCode, NEXT_MESSAGE_ID.getAndIncrement() & 0xFFFF,
                        message.mPath, message.mPayload);
                    mSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(message.mAddress),
                        message.mPort));
                }
                return true;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "send failed: " + e.getMessage());
                return false;
            }
        }

        void startReceiving() {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[2048];
                while (mIsRunning) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        mSocket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (IOException e) {
                        break;
                    }
                    String payload = decodePayload(packet.getData(), packet.getLength());
                    if (payload != null && !payload.isEmpty()) {
                        callApp(mReceiver, "onDeviceFound", new Class<?>[] {String.class, String.class}, payload,
                            packet.getAddress().getHostAddress());
                    }
                }
            }, "MLinkCoapReceive" + mId);
            thread.setDaemon(true);
            thread.start();
        }

        void startKeepalive(InetAddress address, int port) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[256];
                int misses = 0;
                while (mIsRunning && misses < KEEPALIVE_MAX_MISSES) {
                    try {
                        int messageId = NEXT_MESSAGE_ID.getAndIncrement() & 0xFFFF;
                        byte[] ping = encode(TYPE_CON, CODE_EMPTY, messageId, null, null);
                        mSocket.send(new DatagramPacket(ping, ping.length, address, port));
                        mSocket.receive(new DatagramPacket(buffer, buffer.length));
                        misses = 0;
                        Thread.sleep(KEEPALIVE_INTERVAL_MS);
                    } catch (SocketTimeoutException e) {
                        misses++;
                    } catch (IOException e) {
                        misses = KEEPALIVE_MAX_MISSES;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (mIsRunning && SESSIONS.remove(mId) != null) {
                    close();
                    callApp("MLinkCoapDeviceKeepalive", "onDeviceOffline", new Class<?>[] {String.class, int.class},
                        address.getHostAddress(), mId);
                }
            }, "MLinkCoapKeepalive" + mId);
            thread.setDaemon(true);
            thread.start();
        }

        void close() {
            mIsRunning = false;
            mSocket.close();
        }
    }
}
