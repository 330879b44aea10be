/*
 * Keeps every Bluetooth RFCOMM link of the process in one shared instance. init starts a daemon
 * thread that accepts incoming peers on a fixed service record, and openConnection connects out on
 * a cached thread pool with a scheduled time-out. Each link becomes a BrConnection, which goes
 * into a set of all links and, when its peer MAC is known, into a map by MAC that openConnection
 * checks for reuse. Events pass through one inner listener, which drops a closed link from both
 * collections before telling the listener given to init. deInit closes the server socket and every
 * link, then shuts down the executors.
 */
package com.hihonor.hwddmp.connection.bluetooth.br;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bluetooth BR (RFCOMM) links: listens for peers and connects to them, one {@link BrConnection}
 * per peer address. A second open of a peer that is already connected takes a reference on the
 * same connection; closeConnection gives one back, and the link goes down when both sides have
 * none left.
 */
public class BrManager {
    private static final String TAG = "BrManager";

    private static final String SERVICE_NAME = "DDMP_BR";

    private static final UUID SERVICE_UUID = UUID.fromString("6e7a5bb0-37c4-4d4f-9e3c-0fd1a4b7c2a1");

    private static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;

    private static final int ERROR_CONNECT_FAILED = -1;

    private static final int ERROR_INVALID_PARAM = -2;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile BrManager instance;

    /**
     * Maps a peer MAC to its latest link; a newer link for the same MAC replaces the entry.
     */
    private final Map<String, BrConnection> connectionMap = new ConcurrentHashMap<>();

    /**
     * Holds every link, including accepted ones with no MAC, so that deInit can close them all.
     */
    private final Set<BrConnection> allConnections = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Sum and count of the successful outgoing connect times, read by getAvgConnectDelay.
     */
    private final AtomicLong connectDelayTotal = new AtomicLong(0);

    private final AtomicLong connectCount = new AtomicLong(0);

    private IConnectionListener listener;

    private ExecutorService connectExecutor;

    private ScheduledExecutorService timeoutExecutor;

    private Thread acceptThread;

    private volatile BluetoothServerSocket serverSocket;

    private volatile boolean isInit;

    /**
     * Sits between each BrConnection and the outer listener, so the manager sees every event
     * first.
     */
    private final IConnectionListener innerListener = new IConnectionListener() {
        @Override
        public void onConnectionEnabled(IConnection connection) {
            // Read once into a local, so the check and the call use the same value even if deInit
            // clears the field in between.
            IConnectionListener l = listener;
            if (l != null) {
                l.onConnectionEnabled(connection);
            }
        }

        @Override
        public void onConnectionDisabled(IConnection connection) {
            allConnections.remove(connection);
            String mac = connection.getPeerMac();
            if (mac != null) {
                // The two-argument remove drops the entry only if it still maps to this link, so a
                // newer link to the same MAC stays.
                connectionMap.remove(mac, connection);
            }
            IConnectionListener l = listener;
            if (l != null) {
                l.onConnectionDisabled(connection);
            }
        }

        @Override
        public void onDataReceived(IConnection connection, int module, long seq, byte[] data) {
            IConnectionListener l = listener;
            if (l != null) {
                l.onDataReceived(connection, module, seq, data);
            }
        }
    };

    private BrManager() {
    }

    public static BrManager getInstance() {
        if (instance == null) {
            synchronized (BrManager.class) {
                if (instance == null) {
                    instance = new BrManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener is replaced on every call. The executors and the accept thread are made only on
     * the first call after construction or after deInit.
     */
    public synchronized void init(Context context, IConnectionListener connectionListener) {
        listener = connectionListener;
        if (isInit) {
            return;
        }
        connectExecutor = Executors.newCachedThreadPool();
        timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        isInit = true;
        startListening();
    }

    public synchronized void deInit() {
        if (!isInit) {
            return;
        }
        // Cleared first, so the accept loop stops and openConnection turns down new requests while
        // the links close.
        isInit = false;
        // Closing the server socket makes a blocked accept throw, and that ends the accept thread.
        closeServerSocket();
        for (BrConnection connection : allConnections) {
            connection.closeNow();
        }
        allConnections.clear();
        connectionMap.clear();
        // shutdownNow tries to interrupt connects that are still running, and the pending time-out
        // guards never run.
        connectExecutor.shutdownNow();
        timeoutExecutor.shutdownNow();
        listener = null;
    }

    private void startListening() {
        // With no adapter, or when listening fails, the manager still counts as initialized: it
        // can connect out but has no accept thread.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Utils.loge(TAG, "startListening: no bluetooth adapter.");
            return;
        }
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
        } catch (IOException | SecurityException e) {
            Utils.loge(TAG, "startListening: " + e.getMessage());
            return;
        }
        acceptThread = new Thread(this::acceptLoop, TAG + "-accept");
        // Daemon, so the thread blocked in accept doesn't keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void acceptLoop() {
        // Reads the socket once. The loop ends when the closed socket throws or when isInit turns
        // false.
        BluetoothServerSocket server = serverSocket;
        while (isInit && server != null) {
            BluetoothSocket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                Utils.loge(TAG, "accept: " + e.getMessage());
                return;
            }
            if (socket == null) {
                continue;
            }
            BrConnection connection = new BrConnection(socket, innerListener);
            allConnections.add(connection);
            String mac = connection.getPeerMac();
            if (mac != null) {
                connectionMap.put(mac, connection);
            }
            // An accepted link has no client listener to tell, so only the outer listener hears of
            // it.
            innerListener.onConnectionEnabled(connection);
        }
    }

    private void closeServerSocket() {
        BluetoothServerSocket server = serverSocket;
        // The field is cleared before the close, so a later call finds no socket to close again.
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                Utils.loge(TAG, "closeServerSocket: " + e.getMessage());
            }
        }
    }

    /**
     * Opens a connection to info's peer MAC (or BR MAC) and tells info's client listener. An
     * existing connection is shared when it still takes references.
     */
    public void openConnection(ConnectionInfo info) {
        IConnectionClientListener clientListener = info.getClientListener();
        // The peer MAC is used unless it is null or empty; only then does the BR MAC take its
        // place.
        String mac = TextUtils.isEmpty(info.getPeerMac()) ? info.getBrMac() : info.getPeerMac();
        // checkBluetoothAddress takes only the uppercase, colon-separated form, so a lowercase MAC
        // fails here with ERROR_INVALID_PARAM.
        if (!isInit || TextUtils.isEmpty(mac) || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            Utils.loge(TAG, "openConnection: not initialized or invalid mac.");
            if (clientListener != null) {
                clientListener.onOpenFailed(info, ERROR_INVALID_PARAM);
            }
            return;
        }
        BrConnection existing = connectionMap.get(mac);
        // open() is called only on an available link. If it returns false, a new connect starts,
        // and the new link replaces the old one in the map.
        if (existing != null && existing.isAvailable() && existing.open()) {
            Utils.logi(TAG, "openConnection: reuse the existing connection.");
            if (clientListener != null) {
                clientListener.onConnectionEnabled(existing);
            }
            return;
        }
        // A time-out of zero or less means the default; for example, 0 gives 10000 ms.
        int timeout = info.getBrConnectionTimeout() > 0 ? info.getBrConnectionTimeout() : DEFAULT_CONNECT_TIMEOUT;
        // Runs on the pool, so the blocking connect doesn't hold up the caller.
        connectExecutor.execute(() -> connect(info, mac, timeout));
    }

    private void connect(ConnectionInfo info, String mac, int timeout) {
        IConnectionClientListener clientListener = info.getClientListener();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothSocket socket = null;
        // Start time for the delay statistics; failed attempts are never added.
        long start = System.currentTimeMillis();
        try {
            if (adapter == null) {
                throw new IOException("no bluetooth adapter");
            }
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
            final BluetoothSocket pending = socket;
            // Closing the socket makes a connect that runs past the time-out fail.
            ScheduledFuture<?> guard = timeoutExecutor.schedule(() -> closeQuietly(pending), timeout,
                TimeUnit.MILLISECONDS);
            socket.connect();
            // cancel(false) stops a guard that has not run yet. If the guard already ran, the
            // socket was closed and connect threw, so the catch handles it.
            guard.cancel(false);
            // Catches a guard that closed the socket just after connect returned.
            if (!socket.isConnected()) {
                throw new IOException("connect timed out");
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Utils.loge(TAG, "connect: failed, " + e.getMessage());
            closeQuietly(socket);
            // The exception text is stored on the info, where the opener can read it.
            info.setBTErrorInfo(e.getMessage());
            if (clientListener != null) {
                clientListener.onOpenFailed(info, ERROR_CONNECT_FAILED);
            }
            return;
        }
        // For example, a connect that takes 850 ms adds 850 to the total and 1 to the count.
        connectDelayTotal.addAndGet(System.currentTimeMillis() - start);
        connectCount.incrementAndGet();
        BrConnection connection = new BrConnection(socket, innerListener);
        allConnections.add(connection);
        // Replaces any older link to this MAC in the map; the older one stays in allConnections
        // until it reports itself down.
        connectionMap.put(mac, connection);
        // The opener hears first, then the outer listener through the inner one.
        if (clientListener != null) {
            clientListener.onConnectionEnabled(connection);
        }
        innerListener.onConnectionEnabled(connection);
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Utils.loge(TAG, "close socket: " + e.getMessage());
        }
    }

    /**
     * Other IConnection types are ignored; closeConnectionNow is the same but calls closeNow
     * instead of close.
     */
    public void closeConnection(IConnection connection) {
        if (connection instanceof BrConnection) {
            ((BrConnection) connection).close();
        }
    }

    public void closeConnectionNow(IConnection connection) {
        if (connection instanceof BrConnection) {
            ((BrConnection) connection).closeNow();
        }
    }

    /**
     * @return whether an available connection to this BR address exists
     */
    public boolean isConnected(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        BrConnection connection = connectionMap.get(mac);
        // A link that is closing counts as not connected.
        return connection != null && connection.isAvailable() && !connection.isClosing();
    }

    /**
     * @return the average time, in milliseconds, of the successful connects so far, 0 if none
     */
    public long getAvgConnectDelay() {
        // Integer division; for example, 3 connects that took 1000 ms in total give 333.
        long count = connectCount.get();
        return count == 0 ? 0 : connectDelayTotal.get() / count;
    }
}
