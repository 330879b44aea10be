/*
 * Stand-in for the data bus's native session library (socket fds, epoll listeners). It carries
 * bytes between two ends in the same JVM (loopback): a listener takes a port, openFdNative on that
 * port gives a connected pair of fds, and bytes sent on one fd are read from the other. Events are
 * delivered to the listener object as the native code would: onConnectEvent(events, fd, peerAddr)
 * for a new connection, onDataEvent(events, fd) for readable, writable or hung-up fds.
 */
package com.hihonor.hwddmp.servicebus;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class DataBusSessionNative {
    private static final int EPOLLIN = 1;
    private static final int EPOLLOUT = 4;
    private static final int EPOLLHUP = 16;
    private static final int ONESHOT_TRIGGERED = 2;
    private static final int ONESHOT_OUT_TRIGGERED = 3;
    private static final int FIRST_PORT = 40000;

    private static final AtomicInteger NEXT_FD = new AtomicInteger(1000);
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(FIRST_PORT);
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Listener> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<Integer, Listener> PORTS = new ConcurrentHashMap<>();
    private static final Map<Integer, Endpoint> FDS = new ConcurrentHashMap<>();
    private static final ExecutorService EVENTS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "databus-loopback");
        t.setDaemon(true);
        return t;
    });

    private DataBusSessionNative() {
    }

    /** One end of a connected pair. Several fds (dup) may point at it. */
    private static final class Endpoint {
        final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
        Endpoint peer;
        int refs = 1;
        boolean closed;
        boolean peerClosed;
        Listener listener;
        int watchedFd = -1;
        int mode = -1;
    }

    private static final class Listener {
        final Object target;
        final int port;

        Listener(Object target, int port) {
            this.target = target;
            this.port = port;
        }
    }

    public static long createListenerNative(Object listener, String address, int port) {
        if (listener == null || port < 0) {
            return 0;
        }
        int p = port == 0 ? NEXT_PORT.getAndIncrement() : port;
        Listener l = new Listener(listener, p);
        if (PORTS.putIfAbsent(p, l) != null) {
            return 0;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        LISTENERS.put(handle, l);
        return handle;
    }

    public static int getListenPortNative(long handle) {
        Listener l = LISTENERS.get(handle);
        return l == null ? -1 : l.port;
    }

    public static void freeListenerNative(long handle) {
        Listener l = LISTENERS.remove(handle);
        if (l != null) {
            PORTS.remove(l.port, l);
        }
    }

    /** Connects to the listener on port; the address part is not checked (everything is local). */
    public static int openFdNative(String address, int port) {
        Listener server = PORTS.get(port);
        if (server == null) {
            return -1;
        }
        Endpoint client = new Endpoint();
        Endpoint accepted = new Endpoint();
        client.peer = accepted;
        accepted.peer = client;
        int clientFd = NEXT_FD.getAndIncrement();
        int serverFd = NEXT_FD.getAndIncrement();
        FDS.put(clientFd, client);
        FDS.put(serverFd, accepted);
        String peerAddr = address == null ? "127.0.0.1" : address.split(" ")[0];
        EVENTS.execute(() -> invoke(server.target, "onConnectEvent",
            new Class<?>[] {int.class, int.class, String.class}, EPOLLIN, serverFd, peerAddr));
        return clientFd;
    }

    public static int dupFdNative(int fd) {
        Endpoint e = FDS.get(fd);
        if (e == null) {
            return -1;
        }
        synchronized (e) {
            e.refs++;
        }
        int dup = NEXT_FD.getAndIncrement();
        FDS.put(dup, e);
        return dup;
    }

    public static int closeFdNative(int fd) {
        Endpoint e = FDS.remove(fd);
        if (e == null) {
            return -1;
        }
        boolean last;
        synchronized (e) {
            last = --e.refs <= 0;
        }
        if (last) {
            shutdown(e);
        }
        return 0;
    }

    public static int shutdownFdNative(int fd) {
        Endpoint e = FDS.get(fd);
        if (e == null) {
            return -1;
        }
        shutdown(e);
        return 0;
    }

    private static void shutdown(Endpoint e) {
        synchronized (e) {
            if (e.closed) {
                return;
            }
            e.closed = true;
            e.notifyAll();
        }
        Endpoint peer = e.peer;
        if (peer != null) {
            synchronized (peer) {
                peer.peerClosed = true;
                peer.notifyAll();
            }
            fire(peer, EPOLLIN | EPOLLHUP);
        }
    }

    public static int setKeepAliveNative(int fd, int interval) {
        return FDS.containsKey(fd) ? 0 : -1;
    }

    public static int addTriggerNative(long handle, int fd, int mode) {
        return setTrigger(handle, fd, mode);
    }

    public static int modTriggerNative(long handle, int fd, int mode) {
        return setTrigger(handle, fd, mode);
    }

    public static int delTriggerNative(long handle, int fd) {
        Endpoint e = FDS.get(fd);
        if (e == null) {
            return -1;
        }
        synchronized (e) {
            e.listener = null;
            e.watchedFd = -1;
        }
        return 0;
    }

    private static int setTrigger(long handle, int fd, int mode) {
        Listener l = LISTENERS.get(handle);
        Endpoint e = FDS.get(fd);
        if (l == null || e == null) {
            return -1;
        }
        boolean ready;
        synchronized (e) {
            e.listener = l;
            e.watchedFd = fd;
            e.mode = mode;
            ready = e.inbox.size() > 0 || e.peerClosed;
        }
        if (mode == ONESHOT_OUT_TRIGGERED) {
            fire(e, EPOLLOUT);
        } else if (ready) {
            fire(e, EPOLLIN | (e.peerClosed ? EPOLLHUP : 0));
        }
        return 0;
    }

    private static void fire(Endpoint e, int events) {
        Listener l;
        int fd;
        synchronized (e) {
            l = e.listener;
            fd = e.watchedFd;
            if (l == null || fd < 0) {
                return;
            }
            if (e.mode == ONESHOT_TRIGGERED || e.mode == ONESHOT_OUT_TRIGGERED) {
                e.listener = null;
            }
        }
        Listener target = l;
        int watched = fd;
        EVENTS.execute(() -> invoke(target.target, "onDataEvent",
            new Class<?>[] {int.class, int.class}, events, watched));
    }

    public static long sendDataNative(int fd, byte[] buf, long offset, long len, int timeout) {
        Endpoint e = FDS.get(fd);
        if (e == null || buf == null || offset < 0 || len < 0 || offset + len > buf.length) {
            return -1;
        }
        Endpoint peer = e.peer;
        synchronized (e) {
            if (e.closed || e.peerClosed) {
                return -1;
            }
        }
        synchronized (peer) {
            if (peer.closed) {
                return -1;
            }
            peer.inbox.write(buf, (int) offset, (int) len);
            peer.notifyAll();
        }
        fire(peer, EPOLLIN);
        return len;
    }

    /** Returns the bytes read, 0 when nothing came within timeout (0: do not wait), -1 when closed. */
    public static long recvDataNative(int fd, byte[] buf, long offset, long len, int timeout) {
        Endpoint e = FDS.get(fd);
        if (e == null || buf == null || offset < 0 || len <= 0 || offset + len > buf.length) {
            return -1;
        }
        synchronized (e) {
            long deadline = System.currentTimeMillis() + Math.max(timeout, 0);
            while (e.inbox.size() == 0 && !e.closed && !e.peerClosed) {
                long left = deadline - System.currentTimeMillis();
                if (timeout == 0 || (timeout > 0 && left <= 0)) {
                    return 0;
                }
                try {
                    e.wait(timeout < 0 ? 0 : left);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            if (e.inbox.size() == 0) {
                return -1;
            }
            byte[] all = e.inbox.toByteArray();
            int n = (int) Math.min(len, all.length);
            System.arraycopy(all, 0, buf, (int) offset, n);
            e.inbox.reset();
            e.inbox.write(all, n, all.length - n);
            return n;
        }
    }

    private static void invoke(Object target, String name, Class<?>[] types, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                m.invoke(target, args);
                return;
            } catch (NoSuchMethodException ignored) {
                // look in the super class
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return;
            }
        }
    }
}
