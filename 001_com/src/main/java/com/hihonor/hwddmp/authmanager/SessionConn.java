/*
 * Wraps one native socket descriptor as an authenticated session that frames, encrypts and
 * exchanges module-tagged packets. Outgoing data goes through packBytes, which encrypts it with
 * authConn unless the module is a handshake module (1 to 4) and prefixes a Packet header. send
 * then writes it under sendLock. Request/reply works through waitQueue: sendBytes registers one
 * FuturePacket per module, posts, then blocks until whoever reads incoming packets hands the reply
 * to setFuturePacket. Authentication progress is held in authState and published through authCV to
 * getAuthState callers and WifiSessionManager. close runs once and tears all of this down.
 */
package com.hihonor.hwddmp.authmanager;

import android.os.ConditionVariable;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.servicebus.DataBuffer;
import com.hihonor.hwddmp.servicebus.DataBusSessionNative;
import com.hihonor.hwddmp.servicebus.proxychannel.DeviceAddress;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class SessionConn extends BaseCipher {
    private static final String TAG = "SessionConn";

    /**
     * Once updateAuthState opens it, nothing here closes it again. After the first state change,
     * including the one close makes, getAuthState stops waiting.
     */
    private final ConditionVariable authCV;

    private final ReentrantLock sendLock = new ReentrantLock();

    /**
     * Allows at most one pending reply per module id. Every access synchronizes on the map itself.
     */
    private final Map<Integer, FuturePacket> waitQueue;

    private AppInfo appInfo;

    private AtomicInteger authState;

    private AtomicBoolean authStarted;

    private AtomicBoolean shouldNotify;

    private AtomicBoolean triggerState;

    private DataBuffer db;

    private HiTraceWrapper traceId;

    private IAuthConnection authConn;

    private String ip;

    private boolean replyToQueue;

    private AtomicBoolean aliveState;

    /**
     * Set to -1 by close, after the descriptor has been shut down or closed natively.
     */
    private int fd;

    private long channelId;

    private boolean serverSide;

    public SessionConn(int fd, boolean serverSide) {
        waitQueue = new HashMap<>();
        this.fd = fd;
        this.serverSide = serverSide;
        replyToQueue = false;
        aliveState = new AtomicBoolean(true);
        triggerState = new AtomicBoolean(false);
        ip = null;
        authConn = null;
        appInfo = null;
        shouldNotify = new AtomicBoolean(true);
        authStarted = new AtomicBoolean(false);
        authState = new AtomicInteger(IAuthConnection.AUTH_UNKNOWN);
        authCV = new ConditionVariable(false);
        db = null;
    }

    /**
     * Each pending FuturePacket is given a null result before the map is emptied, so no waiter is
     * left holding an entry.
     */
    private void clearWaitQueue() {
        synchronized (waitQueue) {
            Iterator<Map.Entry<Integer, FuturePacket>> iter = waitQueue.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, FuturePacket> entry = iter.next();
                FuturePacket fp = entry.getValue();
                if (fp != null) {
                    fp.setData(null);
                }
            }
            waitQueue.clear();
        }
    }

    /**
     * Returns null when the session is closed or a request for the same module is already pending.
     * A second concurrent sendBytes on one module fails at once instead of sharing the first one's
     * reply.
     */
    private FuturePacket getFuturePacket(int module) {
        if (!isAlive()) {
            LogUtil.e(TAG, "getFuturePacket failed, conn not alive");
            return null;
        }
        synchronized (waitQueue) {
            FuturePacket fp = waitQueue.get(module);
            if (fp != null) {
                return null;
            }
            fp = new FuturePacket(module, 0L);
            waitQueue.put(module, fp);
            return fp;
        }
    }

    private boolean isAlive() {
        return aliveState.get();
    }

    /**
     * For example, module 2 (HICHAIN) gives false and travels in clear, while module 8
     * (AUTH_CHANNEL) gives true and is encrypted.
     */
    private static boolean moduleUseCipherText(int module) {
        return !(module >= IAuthConnection.MODULE_TRUST_ENGINE && module <= IAuthConnection.MODULE_HICHAIN_SYNC);
    }

    /**
     * Builds a buffer exactly header plus payload long, so postBytes can send its whole backing
     * array. For example, 100 plaintext bytes for module 2 give 24 + 100 = 124 bytes. For an
     * encrypted module the length field holds the ciphertext length, not the plaintext length.
     */
    private ByteBuffer packBytes(int module, int flags, long seq, byte[] data) {
        if (data == null || data.length <= 0) {
            LogUtil.e(TAG, "packBytes: invalid param");
            return null;
        }

        if (appInfo == null) {
            LogUtil.e(TAG, "packBytes: appInfo is null");
            return null;
        }
        int payloadLen = data.length;
        // For this route type, the connection is looked up again from BusManager on every packet.
        // That replaces whatever setAuthConn stored and can leave authConn null.
        if (appInfo.getRouteType() == 14) {
            authConn = BusManager.getLatestIAuthConnection(DeviceAddress.createStaAddress(
                appInfo.getPeerIp(), 100, appInfo.getPeerDeviceId()));
        }
        if (authConn == null) {
            LogUtil.e(TAG, "packBytes: authConn is null");
            return null;
        }
        boolean useCipherText = moduleUseCipherText(module);
        byte[] cipher = null;
        if (useCipherText) {
            cipher = authConn.encrypt(data, 0, data.length);
            if (cipher == null) {
                LogUtil.e(TAG, "packBytes: encryt failed");
                return null;
            }
            payloadLen = cipher.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(payloadLen + Packet.PACKET_HEAD_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(Packet.MAGIC_NUMBER);
        buffer.putInt(module);
        buffer.putLong(seq);
        buffer.putInt(flags);
        buffer.putInt(payloadLen);
        if (useCipherText) {
            System.arraycopy(cipher, 0, buffer.array(), buffer.arrayOffset() + Packet.PACKET_HEAD_SIZE,
                payloadLen);
        } else {
            System.arraycopy(data, 0, buffer.array(), buffer.arrayOffset() + Packet.PACKET_HEAD_SIZE,
                payloadLen);
        }

        return buffer;
    }

    /**
     * Any state other than AUTH_PASS with a non-null key is stored as AUTH_FAIL, including
     * AUTH_PASS without a key. appInfo must already be set when a key arrives. With reset true the
     * waiters are still released, but WifiSessionManager is not told.
     */
    private void updateAuthState(long seq, int state, byte[] sessionKey, boolean reset) {
        LogUtil.i(TAG, "updateAuthState: " + "seq=" + Long.toHexString(seq) + " state=" + state + toString());
        if (state == IAuthConnection.AUTH_PASS && sessionKey != null) {
            appInfo.setSessionKey(sessionKey);
        } else {
            state = IAuthConnection.AUTH_FAIL;
        }
        int previous = authState.getAndSet(state);
        authCV.open();
        if (reset) {
            return;
        }
        WifiSessionManager.getInstance().onAuthStateChanged(this, seq, previous, state);
    }

    public void close(boolean reset) {
        // getAndSet lets only the first caller run the teardown, so later or concurrent calls do
        // nothing.
        if (aliveState.getAndSet(false)) {
            LogUtil.v(TAG, "close " + toString());
            if (fd >= 0) {
                if (reset) {
                    DataBusSessionNative.shutdownFdNative(fd);
                } else {
                    DataBusSessionNative.closeFdNative(fd);
                }
                this.fd = -1;
            }
            setDataBuffer(null);
            // Forcing AUTH_FAIL opens authCV, so threads blocked in getAuthState wake up and see
            // the failure.
            updateAuthState(0L, IAuthConnection.AUTH_FAIL, null, true);
            clearWaitQueue();
        }
    }

    public void dump(PrintWriter writer) {
        writer.println(toString());
    }

    /**
     * Returns the previous value, so exactly one caller sees false when several set it to true.
     */
    public boolean getAndSetAuthStarted(boolean value) {
        return authStarted.getAndSet(value);
    }

    public boolean getAndSetShouldNotify(boolean value) {
        return shouldNotify.getAndSet(value);
    }

    public boolean getAndSetTriggerState(boolean desiredValue) {
        return triggerState.getAndSet(desiredValue);
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public IAuthConnection getAuthConn() {
        return authConn;
    }
    /**
     * Waits up to timeout for the first state change, then returns the current state. If nothing
     * has happened by then, the result is still AUTH_UNKNOWN.
     */
    public int getAuthState(long timeout) {
        authCV.block(timeout);
        return authState.get();
    }

    public long getChannelId() {
        return channelId;
    }

    @Override
    public int getCipherType() {
        return IAuthConnection.CIPHER_WIFI;
    }

    /**
     * The first positive threshold fixes the buffer's size. Later calls return the same buffer
     * whatever threshold they pass, until setDataBuffer or close replaces it.
     */
    public DataBuffer getDataBuffer(int threshold) {
        if (threshold <= 0) {
            return null;
        }
        if (db == null) {
            db = new DataBuffer(threshold);
        }
        return db;
    }

    @Override
    public String getDeviceId() {
        if (authConn == null) {
            LogUtil.e(TAG, "getDeviceId authConn is null");
            return null;
        }
        return authConn.getDeviceId();
    }

    public int getFd() {
        return fd;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String getP2pMacAddr() {
        return null;
    }

    @Override
    public long getSeq() {
        LogUtil.e(TAG,"getSeq not implemented");
        return -1L;
    }

    @Override
    public ISessionKey getSessionKey(long seq) {
        LogUtil.e(TAG,"getSessionKey not implemented");
        return null;
    }

    @Override
    public ISessionKey getSessionKey(int index, long seq) {
        LogUtil.e(TAG,"getSessionKey not implemented");
        return null;
    }

    /**
     * The same wrapper is reused, but a trace is started on every call.
     */
    public HiTraceWrapper getTraceId() {
        if (traceId == null) {
            traceId = new HiTraceWrapper();
        }
        traceId.startTrace();
        return traceId;
    }

    public boolean isAuthStarted() {
        return authStarted.get();
    }

    public boolean isReplyToQueue() {
        return replyToQueue;
    }

    @Override
    public boolean isServerSide() {
        return serverSide;
    }

    @Override
    public boolean postBytes(int module, int flags, long seq, byte[] data) {
        if (data == null) {
            LogUtil.e(TAG, "postBytes: invalid param");
            return false;
        }
        ByteBuffer buffer = packBytes(module, flags, seq, data);
        if (buffer == null) {
            LogUtil.e(TAG, "postBytes: packBytes failed");
            return false;
        }
        byte[] packedData = buffer.array();
        final int defaultTimeouts = 0;
        // The write is attempted with timeout 0. Success requires that the native call report the
        // full packed length, so a partial write returns false.
        long ret = send(packedData, 0, packedData.length, defaultTimeouts);
        if (ret != packedData.length) {
            LogUtil.e(TAG, "postBytes: send " + packedData.length + " ret=" + ret);
            return false;
        }
        LogUtil.i(TAG, "postBytes: send module=" + module + " flags=" + flags + " seq=" + seq + " len=" +
            packedData.length + " succ");
        return true;
    }

    @Override
    public boolean postMessage(int module, int flags, long seq, JSONObject msg) {
        if (msg == null) {
            LogUtil.e(TAG, "postMessage: invalid param");
            return false;
        }
        byte[] data = jsonToBytes(msg);
        if (data == null) {
            LogUtil.e(TAG, "postMessage: jsonToBytes failed");
            return false;
        }
        return postBytes(module, flags, seq, data);
    }

    public long recv(byte[] buf, long offset, long len, int timeout) {
        // Rejects out-of-range slices, including an offset plus len that overflows past zero.
        // Returns -1, like a closed session.
        if (buf == null || offset < 0 || len <= 0 || (offset + len) <= 0 ||
            (offset + len) > buf.length) {
            return -1L;
        }
        if (!isAlive()) {
            return -1L;
        }
        return DataBusSessionNative.recvDataNative(fd, buf, offset, len, timeout);
    }

    public long send(byte[] buf, long offset, long len, int timeout) {
        if (buf == null || offset < 0 || len <= 0 || (offset + len) <= 0 ||
            (offset + len) > buf.length) {
            return -1L;
        }
        if (!isAlive()) {
            return -1L;
        }
        // Holding the lock means one thread's packet is passed to the native send in a single call
        // before another thread's starts.
        sendLock.lock();
        try {
            return DataBusSessionNative.sendDataNative(fd, buf, offset, len, timeout);
        } finally {
            sendLock.unlock();
        }
    }

    @Override
    public byte[] sendBytes(int module, int flags, long seq, byte[] data, int timeout) {
        if (data == null) {
            LogUtil.e(TAG, "sendBytes: invalid param");
            return null;
        }
        if (authConn == null) {
            LogUtil.e(TAG, "sendBytes: authConn is null");
            return null;
        }
        // The waiter is registered before posting because setFuturePacket discards replies that
        // have no waiter, so a fast reply would otherwise be lost.
        FuturePacket fp = getFuturePacket(module);
        if (fp == null) {
            LogUtil.e(TAG, "sendBytes: getFuturePacket failed");
            return null;
        }
        boolean ok = postBytes(module, flags, seq, data);
        if (!ok) {
            // Removes this call's own waiter so the module can accept a new request.
            setFuturePacket(module, null);
            LogUtil.e(TAG, "sendBytes: postBytes failed");
            return null;
        }
        byte[] cipher = fp.getData(timeout);
        if (cipher == null) {
            setFuturePacket(module, null);
            LogUtil.e(TAG, "sendBytes: getData failed");
            return null;
        }
        // Replies for handshake modules arrive unencrypted and are returned unchanged.
        if (!moduleUseCipherText(module)) {
            return cipher;
        }
        byte[] plainData = authConn.decrypt(cipher, 0, cipher.length);
        if (plainData == null) {
            LogUtil.e(TAG, "sendBytes: decypt fail");
            return null;
        }
        return plainData;
    }

    @Override
    public JSONObject sendMessage(int module, int flags, long seq, JSONObject msg, int timeout) {
        if (msg == null) {
            LogUtil.e(TAG, "sendMessage: invalid param");
            return null;
        }
        byte[] data = jsonToBytes(msg);
        if (data == null) {
            LogUtil.e(TAG, "sendMessage: jsonToBytes failed");
            return null;
        }
        data = sendBytes(module, flags, seq, data, timeout);
        if (data == null) {
            return null;
        }
        return bytesToJson(data);
    }

    public void setAppInfo(AppInfo info) {
        appInfo = info;
    }

    public void setAuthConn(IAuthConnection conn) {
        authConn = conn;
    }

    @Override
    public void setAuthFinished() {
    }

    @Override
    public void setAuthState(long seq, int state, byte[] sessionkey) {
        updateAuthState(seq, state, sessionkey, false);
    }

    public void setChannelId(long id) {
        channelId = id;
    }

    public void setDataBuffer(DataBuffer buf) {
        db = buf;
    }

    @Override
    public void setDeviceId(String devId) {
        LogUtil.e(TAG,"setDeivceId not implemented");
    }

    /**
     * Hands data to the waiter for this module and removes it. With no waiter, the data is dropped
     * and only the log shows ok=false.
     */
    public void setFuturePacket(int module, byte[] data) {
        boolean ok = false;
        synchronized (waitQueue) {
            FuturePacket fp = waitQueue.get(module);
            if (fp != null) {
                fp.setData(data);
                waitQueue.remove(module);
                ok = true;
            }
        }
        LogUtil.d(TAG, "setFuturePacket module=" + module + " ok=" + ok);
    }

    public void setIp(String address) {
        ip = address;
    }

    public void setReplyToQueue(boolean reply) {
        replyToQueue = reply;
    }

    public void setTraceId(HiTraceWrapper id) {
        traceId = id;
    }

    public void setTriggerState(boolean triggerState) {
        this.triggerState.set(triggerState);
    }

    @Override
    public String toString() {
        return "[SessionConn " + fd + "," + serverSide + "," + isAlive() + "]";
    }
}
