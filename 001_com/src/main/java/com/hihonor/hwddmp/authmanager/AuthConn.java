/*
 * Represents one connection over a native socket fd. It frames outgoing payloads into
 * little-endian packets, encrypts them per module and matches replies to requests by sequence
 * number. sendBytes registers a FuturePacket in waitQueue, postBytes packs the frame, and send
 * writes it under sendLock; setFuturePacket, when handed the reply, wakes the waiter.
 * Authentication progress lives in authState with authCV, which opens on state 100 or 3, so
 * getSessionKey blocks until authentication settles and then reads the key list under a read-write
 * lock. close tears down once: it cancels key tasks, shuts the fd and releases every waiter.
 */
package com.hihonor.hwddmp.authmanager;

import android.os.ConditionVariable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.bluetooth.SessionKey;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.servicebus.DataBuffer;
import com.hihonor.hwddmp.servicebus.DataBusSessionNative;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class AuthConn extends BaseCipher {
    private static final String TAG = "AuthConn";

    public static final int ONLINE_UNKNOWN = 0;
    public static final int ONLINE_NO = -1;
    public static final int ONLINE_YES = 1;
    public static final int INVALID_AUTH_RESULT_TYPE = -1;

    public static final int CHANNEL_UNKNOWN = 0;
    public static final int CHANNEL_INTERNAL = 1;
    public static final int CHANNEL_AUTH = 2;
    public static final int CHANNEL_INTERNAL_APP = 3;
    private static final int VERY_LONG_RTT_MS = 1000;

    private int fd;
    private boolean serverSide;
    private int busVersion;
    private String ip;
    private int authPort;
    private int sessionPort;
    private String p2pMacAddr;
    private String p2pIp;
    private int p2pPort;
    private int channelType;
    private String featureName;
    private AppInfo appInfo;
    /**
     * Gate for threads in getAuthState: updateAuthState opens it on state 100 or 3 and closes it
     * on any other state.
     */
    private final ConditionVariable authCV;
    private AtomicInteger authState;
    private AtomicBoolean authStarted;
    private AtomicBoolean triggerState;
    private AtomicInteger onlineState;
    /**
     * Gate for getOnlineState: open whenever onlineState holds a known value, closed while it is
     * ONLINE_UNKNOWN.
     */
    private final ConditionVariable onlineCV;
    private AtomicBoolean connected;
    /**
     * Starts true and is flipped to false exactly once by close; after that, send, recv, getFd and
     * getFuturePacket refuse to work.
     */
    private AtomicBoolean aliveState;
    private AtomicBoolean shouldNotify;
    /**
     * Next sequence number to hand out: server side starts at 1 and client side at 0, and getSeq
     * adds 2. The server therefore always issues odd numbers and the client even ones, which
     * isInitiator relies on.
     */
    private AtomicLong seq;
    private DataBuffer db;
    private final ReentrantLock sendLock = new ReentrantLock();
    /**
     * Pending request/response pairs keyed by seq, guarded by synchronizing on the map itself.
     */
    private final Map<Long, FuturePacket> waitQueue = new HashMap<>();
    private ReentrantReadWriteLock keyLock = new ReentrantReadWriteLock();
    private final Lock readLock = keyLock.readLock();
    private final Lock writeLock = keyLock.writeLock();
    /**
     * Newest key is kept at index 0, because addSessionKey inserts at the front; removeOldKeys
     * trims from the tail.
     */
    private List<SessionKey> keyList = new LinkedList<>();
    /**
     * Largest round-trip time seen by sendBytes, in milliseconds; it only ever grows.
     */
    private long rtt;
    /**
     * Holds at most the one key task given last to updateKeyTask, so close can cancel it.
     */
    private final List<Future> futures = new LinkedList<>();
    private long connectTime;
    private int authResultType = INVALID_AUTH_RESULT_TYPE;

    public AuthConn(int fd, boolean serverSide) {
        this.fd = fd;
        this.serverSide = serverSide;
        this.triggerState = new AtomicBoolean(false);
        this.busVersion = 0;
        this.ip = null;
        this.authPort = -1;
        this.sessionPort = -1;
        this.p2pMacAddr = null;
        this.p2pIp = null;
        this.p2pPort = -1;
        this.connected = new AtomicBoolean(false);
        this.authStarted = new AtomicBoolean(false);
        this.authState = new AtomicInteger(0);
        this.authCV = new ConditionVariable(false);
        this.onlineState = new AtomicInteger(ONLINE_UNKNOWN);
        this.onlineCV = new ConditionVariable(false);
        this.seq = new AtomicLong(serverSide ? 1 : 0);
        this.db = null;
        this.aliveState = new AtomicBoolean(true);
        this.shouldNotify = new AtomicBoolean(true);
        this.rtt = 0;
        this.channelType = CHANNEL_UNKNOWN;
        this.appInfo = null;
        this.featureName = null;
        this.connectTime = SystemClock.elapsedRealtime();
        this.authResultType = INVALID_AUTH_RESULT_TYPE;
    }

    /**
     * Pushes the new key to the front of the list so getSessionKey(long) returns it, then trims
     * old keys. A null key is logged and ignored.
     */
    private void addSessionKey(long seq, byte[] sessionKey) {
        if (sessionKey == null) {
            LogUtil.e(TAG, "addSessionKey invalid param");
            return;
        }

        SessionKey key = new SessionKey(seq, sessionKey);
        writeLock.lock();
        try {
            keyList.add(0, key);
        } finally {
            writeLock.unlock();
        }
        removeOldKeys();
    }

    /**
     * Completes the pending request for seq, but only if it was registered for the same module,
     * and removes it from the queue. Passing null data releases the waiter with no reply, which is
     * how sendBytes abandons a failed request.
     */
    public void setFuturePacket(int module, long seq, byte[] data) {
        boolean res = false;
        synchronized (waitQueue) {
            FuturePacket packet = waitQueue.get(seq);
            if (packet != null && packet.getModule() == module) {
                packet.setData(data);
                waitQueue.remove(seq);
                res = true;
            }
        }
        final String msg = "setFuturePacket module=" + module + " seq=" +
            seq + " " + "ok=" + res;
        LogUtil.d(TAG, msg);
    }

    /**
     * Registers a new waiter for seq. It returns null when the connection is closed or when a
     * waiter for the same seq is still pending, so a seq is never shared by two requests.
     */
    private FuturePacket getFuturePacket(int module, long seq) {
        if (!isAlive()) {
            LogUtil.e(TAG, "getFuturePacket failed, conn not alive");
            return null;
        }
        FuturePacket packet = null;

        synchronized (waitQueue) {
            FuturePacket tmp = waitQueue.get(seq);
            if (tmp != null) {
                return packet;
            }
            packet = new FuturePacket(module, seq);
            waitQueue.put(seq, packet);
        }

        return packet;
    }

    private void clearSessionKey() {
        writeLock.lock();
        try {
            final ListIterator<SessionKey> it = keyList.listIterator();
            while (it.hasNext()) {
                SessionKey item = it.next();
                item.clear();
                it.remove();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Runs from close so that no thread in sendBytes stays blocked on a reply that can no longer
     * arrive.
     */
    private void clearWaitQueue() {
        synchronized (waitQueue) {
            Iterator<Map.Entry<Long, FuturePacket>> iterator = waitQueue.entrySet().iterator();
            while (iterator.hasNext()) {
                FuturePacket futurePacket = iterator.next().getValue();
                if (futurePacket != null) {
                    // clear the packet in case it is blocked waiting for some response
                    futurePacket.setData(null);
                }
            }
            waitQueue.clear();
        }
    }

    private boolean isAlive() {
        return aliveState.get();
    }

    /**
     * Applies a state change and reports it to WifiAuthManager unless noNotify is set. On the
     * internal-app channel, 2 is turned straight into 3. On other channels a second 2 in a row
     * becomes 3: with old=2 and new=2, the stored state ends at 3 and the keys are cleared.
     */
    private void updateAuthState(long seq, int state, byte[] sessionKey, boolean noNotify) {
        LogUtil.i(TAG, new String[]{"updateAuthState: seq=" + seq + " state=" + state + this.toString()});
        // state 100 carries a new session key, state 3 is final and drops all keys
        if (state == 100 && sessionKey != null) {
            addSessionKey(seq, sessionKey);
        }

        if (channelType == CHANNEL_INTERNAL_APP) {
            if (state == 2) {
                state = 3;
            }
        }

        // The old value reported to listeners is the one replaced here; in the repeated-2 case it
        // is replaced again below, so old reads 2.
        int old = authState.getAndSet(state);
        if (old == 2 && state == 2) {
            old = authState.getAndSet(3);
            state = 3;
        }

        if (state == 3) {
            clearSessionKey();
        }
        // release waiting threads
        if (state == 100 || state == 3) {
            authCV.open();
        } else {
            authCV.close();
        }

        if (!noNotify) {
            WifiAuthManager.getInstance().onAuthStateChanged(this, seq, old, state);
        }
    }

    /**
     * getAndSet makes the teardown run once even if close is called from several threads.
     */
    public void close() {
        if (aliveState.getAndSet(false)) {
            LogUtil.v(TAG, "close " + this.toString());
            synchronized (futures) {
                // cancel tasks that are not finished
                for (Future future : futures) {
                    if (future != null && !future.isDone()) {
                        future.cancel(false);
                    }
                }
                futures.clear();
            }

            // fd is set to -1 after shutdown so a later close or getFd cannot reuse the
            // descriptor.
            if (fd >= 0) {
                DataBusSessionNative.shutdownFdNative(fd);
                fd = -1;
            }
            setDataBuffer(null);
            // Only internal channels are forced to state 3. This clears their keys and opens
            // authCV so getSessionKey callers stop waiting; the change is not reported to
            // WifiAuthManager.
            if (channelType == CHANNEL_INTERNAL) {
                updateAuthState(0, 3, null, true);
            }
            clearWaitQueue();
        }
    }

    public void dump(PrintWriter pw) {
        pw.println(this.toString());
        readLock.lock();
        try {
            final ListIterator<SessionKey> it = keyList.listIterator();
            while (it.hasNext()) {
                SessionKey item = it.next();
                item.dump(pw);
            }
        } finally {
            readLock.unlock();
        }
    }

    public boolean getAndSetAuthStarted(boolean started) {
        return authStarted.getAndSet(started);
    }

    /**
     * Returns the previous state. Any known state (ONLINE_YES or ONLINE_NO) opens onlineCV, so
     * getOnlineState returns at once; resetting to ONLINE_UNKNOWN closes it so later readers wait
     * again.
     */
    public int getAndSetOnlineState(int state) {
        int old = onlineState.getAndSet(state);
        if (state != ONLINE_UNKNOWN) {
            onlineCV.open();
        } else {
            onlineCV.close();
        }
        return old;
    }

    public boolean getAndSetShouldNotify(boolean value) {
        return shouldNotify.getAndSet(value);
    }

    public boolean getAndSetTriggerState(boolean triggered) {
        return triggerState.getAndSet(triggered);
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public int getAuthPort() {
        return authPort;
    }

    public int getAuthResultType() {
        return authResultType;
    }

    /**
     * Waits up to ms for authCV and then returns whatever state is current. After a timeout this
     * can still be a non-final state.
     */
    public int getAuthState(long ms) {
        // blocking and wait for update
        authCV.block(ms);
        return authState.get();
    }

    public int getBusVersion() {
        return busVersion;
    }

    public int getChannelType() {
        return channelType;
    }

    @Override
    public int getCipherType() {
        return 1;
    }

    public long getConnectTime() {
        return connectTime;
    }

    /**
     * Creates the buffer lazily on first call. Later calls return the same buffer and ignore
     * maxSize; a non-positive maxSize always yields null.
     */
    public DataBuffer getDataBuffer(int maxSize) {
        if (maxSize <= 0) {
            return null;
        }
        if (db == null) {
            db = new DataBuffer(maxSize);
        }
        return db;
    }

    /**
     * Returns -1 once closed, even though fd itself is only reset when it was non-negative.
     */
    public int getFd() {
        return isAlive() ? fd : -1;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Reads the newest key through getSessionKey, so it also waits for authentication. It returns
     * 0 when no key is available and clamps negative times to 0.
     */
    public long getNextAuthTime() {
        SessionKey lastKey = this.getSessionKey(-1L);
        if (lastKey == null) {
            return 0;
        }
        long nextAuthTime = lastKey.getNextAuthTime();
        if (nextAuthTime < 0) {
            nextAuthTime = 0;
        }
        return nextAuthTime;
    }

    public int getOnlineState(long ms) {
        onlineCV.block(ms);
        return onlineState.get();
    }

    public String getP2pIp() {
        return p2pIp;
    }

    @Override
    public String getP2pMacAddr() {
        return p2pMacAddr;
    }

    public int getP2pPort() {
        return p2pPort;
    }

    /**
     * Each call reserves one number and advances by 2, keeping this side's parity. For example, a
     * client hands out 0, 2, 4 in turn.
     */
    @Override
    public long getSeq() {
        return seq.getAndAdd(2);
    }

    public int getSessionPort() {
        return sessionPort;
    }

    public boolean isAuthStarted() {
        return authStarted.get();
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * A seq whose parity matches this side's own numbering means this side started the exchange.
     * For example, a server gets seq 5 (odd) and returns true, and a client gets seq 4 (even) and
     * also returns true.
     */
    public boolean isInitiator(long seq) {
        return ((seq & 1) != 0) ? serverSide : !serverSide;
    }

    @Override
    public boolean isServerSide() {
        return serverSide;
    }

    /**
     * Modules 1 to 4 and 8 to 9 are sent in plain text; every other module number is encrypted by
     * packBytes and decrypted by sendBytes.
     */
    public static boolean moduleUseCipherText(int module) {
        if ((module >= 1 && module <= 4)
            || (module >= 8 && module <= 9)) {
            return false;
        }
        return true;
    }

    /**
     * True only when bit 0 of flags is set and the module is 5; every other combination returns
     * false.
     */
    public static boolean moduleUseFuturePacket(int module, int flags) {
        if ((flags & 1) == 0) {
            return false;
        }
        if (module == 5) {
            return true;
        }

        return false;
    }

    /**
     * Builds a header in the order magic, module, seq, flags, length, then the payload, all
     * little-endian. The length field holds the ciphertext length when the module is encrypted.
     * For example, 10 bytes for module 1 are not encrypted, so dataLen is 10.
     */
    private ByteBuffer packBytes(int module, int flags, long seq, byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            LogUtil.e(TAG, "packBytes: invalid param");
            return null;
        }
        byte[] cipherText = null;
        int dataLen = bytes.length;
        boolean useCipherText = moduleUseCipherText(module);
        if (useCipherText) {
            cipherText = encrypt(bytes, 0, bytes.length);
            if (cipherText == null) {
                LogUtil.e(TAG, "packBytes: encryt failed");
                return null;
            }
            dataLen = cipherText.length;
        }
        final int dataHdrSize = Packet.PACKET_HEAD_SIZE;
        // The backing array is copied into directly after the header, which works because the
        // buffer is heap-allocated and the header puts fill exactly dataHdrSize bytes.
        ByteBuffer buf = ByteBuffer.allocate(dataLen + dataHdrSize);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putInt(Packet.MAGIC_NUMBER);
        buf.putInt(module);
        buf.putLong(seq);
        buf.putInt(flags);
        buf.putInt(dataLen);
        if (useCipherText) {
            System.arraycopy(cipherText, 0, buf.array(), dataHdrSize, dataLen);
        } else {
            System.arraycopy(bytes, 0, buf.array(), dataHdrSize, dataLen);
        }

        return buf;
    }

    @Override
    public boolean postBytes(int module, int flags, long seq, byte[] bytes) {
        if (bytes == null) {
            LogUtil.e(TAG, "postBytes: invalid param");
            return false;
        }

        ByteBuffer buf = packBytes(module, flags, seq, bytes);
        if (buf == null) {
            LogUtil.e(TAG, "postBytes: packBytes failed");
            return false;
        }
        byte[] array = buf.array();
        LogUtil.d(TAG, "postBytes: send module=" + module + " flags=" + flags
            + " seq=" + seq + " len=" + array.length);
        // blocking send
        long ret = send(array, 0, array.length, 0);
        if (ret != array.length) {
            LogUtil.e(TAG, "postBytes: send " + array.length + " ret=" + ret);
            return false;
        }
        return true;
    }

    @Override
    public boolean postMessage(int module, int flags, long seq, JSONObject jsonObj) {
        if (jsonObj == null) {
            LogUtil.e(TAG, "postMessage: invalid param");
            return false;
        }

        byte[] bytes = jsonToBytes(jsonObj);
        if (bytes == null) {
            LogUtil.e(TAG, "postMessage: jsonToBytes failed");
            return false;
        }

        // blocking send
        return postBytes(module, flags, seq, bytes);
    }

    /**
     * Rejects a null array, a negative offset, a non-positive length, or a range past the end of
     * the array, and returns -1 on a closed connection. Unlike send, reads are not serialized by a
     * lock.
     */
    public long recv(byte[] bytes, long offset, long length, int timeout) {
        if (bytes == null || offset < 0 || length <= 0 || offset + length <= 0
            || offset + length > bytes.length) {
            return -1;
        }
        if (!isAlive()) {
            return -1;
        }
        final long ret;
        // blocking recv
        ret = DataBusSessionNative.recvDataNative(fd, bytes, offset, length, timeout);
        return ret;
    }

    public long send(byte[] bytes, long offset, long length, int timeout) {
        if (bytes == null || offset < 0 || length <= 0 || offset + length <= 0
            || offset + length > bytes.length) {
            return -1;
        }
        if (!isAlive()) {
            return -1;
        }
        long ret;
        // blocking send
        sendLock.lock();
        try {
            ret = DataBusSessionNative.sendDataNative(fd, bytes, offset, length, timeout);
        } finally {
            sendLock.unlock();
        }
        return ret;
    }

    @Override
    public byte[] sendBytes(int module, int flags, long seq, byte[] bytes, int timeout) {
        if (bytes == null) {
            LogUtil.e(TAG, "sendBytes: invalid param");
            return null;
        }
        byte[] decryptData = null;
        // blocking sendBytes
        FuturePacket packet = getFuturePacket(module, seq);
        if (packet == null) {
            LogUtil.e(TAG, "sendBytes: getFuturePacket failed");
            return decryptData;
        }
        if (!postBytes(module, flags, seq, bytes)) {
            setFuturePacket(module, seq, null);
            LogUtil.e(TAG, "sendBytes: postBytes failed");
            return decryptData;
        }
        long start = SystemClock.elapsedRealtime();
        byte[] responseData = packet.getData(timeout);
        if (responseData == null) {
            setFuturePacket(module, seq, null);
            LogUtil.e(TAG, "sendBytes: getData failed");
            return decryptData;
        }
        // Only successful replies update rtt, so timeouts never count toward the maximum.
        long duration = SystemClock.elapsedRealtime() - start;
        if (rtt < duration) {
            rtt = duration;
            if (rtt >= VERY_LONG_RTT_MS) {
                LogUtil.i(TAG, new String[]{"very long rtt=" + rtt});
            }
        }
        if (!moduleUseCipherText(module)) {
            return responseData;
        }
        decryptData = decrypt(responseData, 0, responseData.length);
        if (decryptData == null) {
            LogUtil.e(TAG, "sendBytes: decypt fail");
        }
        return decryptData;
    }

    @Override
    public JSONObject sendMessage(int module, int flags, long seq, JSONObject msg, int timeoutMs) {
        if (msg == null) {
            LogUtil.e(TAG, "sendMessage: invalid param");
            return null;
        }

        JSONObject result = null;
        byte[] bytes = jsonToBytes(msg);
        if (bytes == null) {
            LogUtil.e(TAG, "sendMessage: jsonToBytes failed");
            return result;
        }
        // blocking send
        byte[] responseData = sendBytes(module, flags, seq, bytes, timeoutMs);
        if (responseData == null) {
            return result;
        }

        result = bytesToJson(responseData);

        return result;
    }

    @Override
    public void setAuthFinished() {
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setAuthPort(int authPort) {
        this.authPort = authPort;
    }

    /**
     * Stores the value as given; until called, getAuthResultType returns INVALID_AUTH_RESULT_TYPE.
     */
    @Override
    public void setAuthResultType(int result) {
        authResultType = result;
    }

    @Override
    public void setAuthState(long seq, int state, byte[] sessionKey) {
        updateAuthState(seq, state, sessionKey, false);
    }

    public void setBusVersion(int busVersion) {
        this.busVersion = busVersion;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setConnected(boolean connected) {
        this.connected.set(connected);
    }

    public void setDataBuffer(DataBuffer dataBuffer) {
        db = dataBuffer;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Delegates so the online gate is opened or closed together with the state.
     */
    public void setOnlineState(int state) {
        this.getAndSetOnlineState(state);
    }

    public void setP2pIp(String p2pIp) {
        this.p2pIp = p2pIp;
    }

    public void setP2pMacAddr(String p2pMacAddr) {
        this.p2pMacAddr = p2pMacAddr;
    }

    public void setP2pPort(int p2pPort) {
        this.p2pPort = p2pPort;
    }

    public void setSessionPort(int sessionPort) {
        this.sessionPort = sessionPort;
    }

    public void setTriggerState(boolean triggered) {
        this.triggerState.set(triggered);
    }

    @Override
    public String toString() {
        // Only the first four characters of the device id are shown in the text.
        String deviceId = this.getDeviceId();
        String devIdPrefix = "";
        if (!TextUtils.isEmpty(deviceId)) {
            devIdPrefix = deviceId.substring(0, 4);
        }
        return "[" + "AuthConn V" + busVersion + ":" + fd + ',' + serverSide + ','
            + channelType + ',' + devIdPrefix + ',' + connectTime + ',' + this.getAuthState(-1)
            + ',' + this.getOnlineState(-1) + ',' + isAlive() + ',' + rtt + "]";
    }

    /**
     * Cancels every unfinished earlier task without interrupting it and keeps only the new one.
     * Passing null just cancels and empties the list.
     */
    public void updateKeyTask(Future future) {
        synchronized (futures) {
            for (Future i : futures) {
                if (i != null && !i.isDone()) {
                    LogUtil.d(TAG, "updateKeyTask cancel unfinished task");
                    i.cancel(false);
                }
            }
            futures.clear();
            if (future != null) {
                futures.add(future);
            }
        }
    }

    @Override
    public SessionKey getSessionKey(long ms) {
        int state = getAuthState(ms); // block until succeeded or failed
        if (state != 100) {
            LogUtil.e(TAG, "" + this.toString() + " getSessionKey failed");
            return null;
        }
        SessionKey target = null;
        readLock.lock();
        try {
            if (keyList.size() > 0) {
                target = keyList.get(0);
            }
        } finally {
            readLock.unlock();
        }
        if (target != null) {
            target.updateLastUseTime();
            removeOldKeys();
        }
        return target;
    }

    /**
     * To get the current copy of session key by index.
     */
    @Override
    public SessionKey getSessionKey(int index, long ms) {
        // The deadline is fixed before the auth wait, so the auth wait and the key polling share
        // one ms budget.
        final long endTime = SystemClock.elapsedRealtime() + ms;

        int state = getAuthState(ms); // block until succeeded or failed
        if (state != 100) {
            LogUtil.e(TAG, "" + this.toString() + " getSessionKey failed index=" + index);
            return null;
        }
        SessionKey target = null;
        // Polls every 100 ms, or for whatever time is left if less, until a key with this index
        // appears or the deadline passes. For example, with 250 ms left it sleeps 100, then 100,
        // then 50, and then gives up. An interrupt is logged and the loop continues.
        while (true) {
            readLock.lock();
            try {
                int sz = keyList.size();
                for (int i = 0; i < sz; ++i) {
                    SessionKey key = keyList.get(i);
                    if (key.getIndex() == index) {
                        target = key;
                        break;
                    }
                }
            } finally {
                readLock.unlock();
            }
            if (target != null) {
                break;
            }
            try {
                long remainingMs = endTime - SystemClock.elapsedRealtime();
                if (remainingMs > 100) {
                    Thread.sleep(100);
                } else if (remainingMs > 0) {
                    Thread.sleep(remainingMs);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                LogUtil.i(TAG, new String[]{e.getMessage()});
            }
        }
        if (target != null) {
            target.updateLastUseTime();
            removeOldKeys();
        }
        return target;
    }

    /**
     * Walks from the oldest key toward index 2 and removes keys until it meets one that cannot yet
     * be removed. For example, with five keys where indices 4 and 3 are removable and 2 is not,
     * two keys are removed.
     */
    private void removeOldKeys() {
        int size;
        int removed = 0;
        writeLock.lock();
        try {
            size = keyList.size();
            // do not remove key-0 and key-1
            for (int i = size - 1; i >= 2; --i) {
                SessionKey key = keyList.get(i);
                if (key != null && !key.canBeRemoved()) {
                    break;
                }
                keyList.remove(i);
                removed++;
            }
        } finally {
            writeLock.unlock();
        }
        if (removed != 0) {
            LogUtil.i(TAG, new String[]{"removeOldKeys: size=" + size
                + " removed=" + removed});
        }
    }
}
