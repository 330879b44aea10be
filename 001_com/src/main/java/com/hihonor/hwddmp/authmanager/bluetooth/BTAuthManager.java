/*
 * A singleton that listens for incoming RFCOMM connections once init has run, and opens outgoing
 * ones on demand. Each connection runs its own thread, which reads frames and hands them to
 * onFrame. Outgoing connections enter connMap as soon as the socket connects. Incoming ones enter
 * only when setAuthState reports a pass, which also closes an older connection to the same peer.
 * init must run before openBTAuthConn, which reads the local device id through the context that
 * init stores.
 */
package com.hihonor.hwddmp.authmanager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.trustengine.AuthInterfaceBt;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Authenticated connections to peers over classic Bluetooth (RFCOMM). A connection is opened to
 * a peer's BR address, introduces this device by its device id, and is authenticated by the trust
 * engine (AuthInterfaceBt); once authentication passes, the bytes of a module go to the listener
 * registered for it. Frames are: module (int), seq (long), priority (int), length (int), bytes.
 */
public class BTAuthManager implements IBTAuthManager {
    private static final String TAG = "BTAuthManager";

    private static final String SERVICE_NAME = "hwddmp.btauth";

    /**
     * The listening side and the connecting side both use this UUID, so a peer reaches this
     * service only when it uses the same value.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("6b1f2a4e-58c1-4c3b-9d5e-6a2f0e7b41c8");

    /**
     * The first frame of a connection: its payload is the sender's device id.
     */
    private static final int MODULE_HELLO = 0;

    /**
     * The only auth state that lets frames reach module listeners and makes isAvailable true; any
     * other state keeps frames going to the trust engine.
     */
    private static final int AUTH_PASS = 100;

    /**
     * Upper bound in bytes on a payload, checked both on read and in postBytes: a 65536-byte
     * payload passes, a 65537-byte one is refused.
     */
    private static final int MAX_FRAME_LEN = 65536;

    private static volatile BTAuthManager instance;

    /**
     * Connections by peer device id, at most one per peer.
     */
    private final Map<String, BtAuthConn> connMap = new ConcurrentHashMap<>();

    /**
     * One listener per module; a later registration for the same module replaces the earlier one.
     */
    private final Map<Integer, DataListener> listenerMap = new ConcurrentHashMap<>();

    /**
     * Shared by every connection of this manager and starting at 1, so numbers from getGlobalSeq
     * never repeat across connections.
     */
    private final AtomicLong globalSeq = new AtomicLong(1);

    private Context context;

    private BluetoothServerSocket serverSocket;

    private BTAuthManager() {
    }

    public static BTAuthManager getInstance() {
        if (instance == null) {
            synchronized (BTAuthManager.class) {
                if (instance == null) {
                    instance = new BTAuthManager();
                }
            }
        }
        return instance;
    }

    /**
     * Joins the trust engine and starts accepting connections from peers.
     */
    public synchronized void init(Context ctx) {
        // Only the first call with a non-null context does the setup, so the trust engine is not
        // joined twice and no second server socket is opened.
        if (context != null) {
            return;
        }
        context = ctx;
        // The trust engine is joined before the adapter check, so it is set up even when the
        // device has no Bluetooth.
        AuthInterfaceBt.initTrustEngine(ctx, this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            LogUtil.w(TAG, "init: no bluetooth");
            return;
        }
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
            // The accept thread starts only if listening succeeded; if it failed, peers cannot
            // connect in, but openBTAuthConn can still connect out.
            new Thread(this::acceptLoop, TAG).start();
        } catch (IOException | SecurityException e) {
            LogUtil.e(TAG, "init: listen failed " + e.getMessage());
        }
    }

    public void registerDataListener(DataListener listener, int module) {
        if (listener != null) {
            listenerMap.put(module, listener);
        }
    }

    /**
     * The connection to the device, opened (and authentication started) when there is none; null
     * when the device's BR address is unknown or the connection fails.
     */
    public IBTAuthConn openBTAuthConn(String deviceId) {
        BtAuthConn conn = connMap.get(deviceId);
        // isAlive reports the reading thread, so a connection is reused while it still reads, even
        // before it has passed authentication.
        if (conn != null && conn.isAlive()) {
            return conn;
        }
        DeviceInfo info = BusManager.getDeviceInfo(deviceId);
        String brMac = info == null ? null : info.getBrMac();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (TextUtils.isEmpty(brMac) || adapter == null) {
            LogUtil.e(TAG, "openBTAuthConn: no BR address");
            return null;
        }
        BluetoothSocket socket = null;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(brMac);
            socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
            socket.connect();
            conn = new BtAuthConn(deviceId, socket);
            connMap.put(deviceId, conn);
            // The reading thread starts before the hello goes out, so nothing the peer sends in
            // reply is missed.
            conn.start();
            DeviceInfo local = DeviceInfo.getLocalInstance(context);
            // An accepted connection learns its peer id only from this hello frame; seq and
            // priority are 0 for it.
            conn.writeFrame(MODULE_HELLO, 0, 0, local.getDeviceId().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            LogUtil.e(TAG, "openBTAuthConn: " + e.getMessage());
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ce) {
                    LogUtil.e(TAG, "openBTAuthConn close: " + ce.getMessage());
                }
            }
            // Removes the entry only if it still maps to conn; when the failure came before the
            // new conn was built, conn is the old dead one and its stale entry goes.
            connMap.remove(deviceId, conn);
            return null;
        }
        // Authentication starts only for a newly opened connection; a reused one returns above
        // without it.
        AuthInterfaceBt.verifyDevice(conn);
        return conn;
    }

    public void closeBTAuthConn(String deviceId) {
        BtAuthConn conn = deviceId == null ? null : connMap.remove(deviceId);
        if (conn != null) {
            conn.close();
        }
    }

    @Override
    public void setDeviceUntrusted(String deviceId) {
        closeBTAuthConn(deviceId);
    }

    private void acceptLoop() {
        while (true) {
            BluetoothSocket socket;
            try {
                // accept blocks until a peer connects; the loop ends for good on the first
                // IOException, such as when the server socket is closed.
                socket = serverSocket.accept();
            } catch (IOException e) {
                LogUtil.e(TAG, "accept stopped: " + e.getMessage());
                return;
            }
            // An accepted connection starts with no peer id and stays out of connMap until its
            // hello and a passed authentication arrive.
            new BtAuthConn(null, socket).start();
        }
    }

    private void onFrame(BtAuthConn conn, int module, long seq, byte[] data) {
        if (module == MODULE_HELLO) {
            // Only the first hello sets the peer id; later hellos are dropped, and hello frames
            // reach neither the trust engine nor a listener.
            if (conn.peerDevice == null) {
                conn.peerDevice = new String(data, StandardCharsets.UTF_8);
            }
            return;
        }
        DataListener listener = listenerMap.get(module);
        // Runs on the connection's reading thread, so a slow listener holds up the following
        // frames on that connection.
        if (listener != null && conn.authState.get() == AUTH_PASS) {
            listener.onDataReceived(seq, data, conn.peerDevice);
            return;
        }
        // Frames that come before the pass, and frames of modules with no listener, go to the
        // trust engine.
        AuthInterfaceBt.onDataReceived(conn, module, seq, data);
    }

    private final class BtAuthConn extends Thread implements IBTAuthConn {
        private final BluetoothSocket socket;

        private final AtomicLong seq = new AtomicLong(1);

        private final AtomicInteger authState = new AtomicInteger(0);

        /**
         * Volatile because the reading thread writes it when a hello arrives, while other threads
         * read it.
         */
        private volatile String peerDevice;

        private DataOutputStream out;

        BtAuthConn(String peerDevice, BluetoothSocket socket) {
            super(TAG);
            this.peerDevice = peerDevice;
            this.socket = socket;
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int module = in.readInt();
                    long frameSeq = in.readLong();
                    // The priority field is read only to keep the stream aligned; it is not passed
                    // on.
                    in.readInt();
                    int len = in.readInt();
                    // A negative or oversized length ends the connection before any buffer is
                    // allocated.
                    if (len < 0 || len > MAX_FRAME_LEN) {
                        throw new IOException("bad frame length " + len);
                    }
                    byte[] data = new byte[len];
                    in.readFully(data);
                    onFrame(this, module, frameSeq, data);
                }
            } catch (IOException e) {
                LogUtil.i(TAG, "connection ended: " + e.getMessage());
            } finally {
                close();
            }
        }

        /**
         * Synchronized so frames written from several threads never interleave on the stream; the
         * output stream is made on first use.
         */
        synchronized void writeFrame(int module, long frameSeq, int priority, byte[] bytes) throws IOException {
            if (out == null) {
                out = new DataOutputStream(socket.getOutputStream());
            }
            out.writeInt(module);
            out.writeLong(frameSeq);
            out.writeInt(priority);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close: " + e.getMessage());
            }
            if (peerDevice != null) {
                // The two-argument remove drops the entry only if it still maps to this
                // connection, so closing a replaced connection leaves its successor in place.
                connMap.remove(peerDevice, this);
            }
        }

        @Override
        public boolean isAvailable() {
            return socket.isConnected() && authState.get() == AUTH_PASS;
        }

        @Override
        public long getGlobalSeq() {
            return globalSeq.getAndIncrement();
        }

        @Override
        public long getSeq() {
            return seq.getAndIncrement();
        }

        @Override
        public void postBytes(int module, long frameSeq, int priority, byte[] bytes, boolean encrypt,
            SendListener listener) {
            // Null or oversized bytes report -1 and send nothing, a write error reports -2, and a
            // null listener is allowed.
            if (bytes == null || bytes.length > MAX_FRAME_LEN) {
                if (listener != null) {
                    listener.onFailure(-1);
                }
                return;
            }
            try {
                writeFrame(module, frameSeq, priority, bytes);
            } catch (IOException e) {
                LogUtil.e(TAG, "postBytes: " + e.getMessage());
                if (listener != null) {
                    listener.onFailure(-2);
                }
                return;
            }
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public String getPeerDevice() {
            return peerDevice;
        }

        @Override
        public int setAuthState(long authSeq, int state, byte[] key) {
            LogUtil.i(TAG, "setAuthState seq=" + authSeq + ", state=" + state);
            int prev = authState.getAndSet(state);
            // On a pass with a known peer, this connection becomes the one mapped for that peer
            // and closes a different older one; a pass before the hello leaves the map untouched.
            if (state == AUTH_PASS && peerDevice != null) {
                BtAuthConn old = connMap.put(peerDevice, this);
                if (old != null && old != this) {
                    old.close();
                }
            }
            return prev;
        }
    }
}
