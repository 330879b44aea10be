package com.hihonor.hwddmp.connection.util;

/**
 * Waits for an asynchronous callback for at most a given time. A signal given before the wait
 * is kept, so a callback that answers at once is not missed; each wait consumes the signal.
 */
public class Waiter {
    private boolean isSignaled;

    /**
     * @return true when signalled, false on time-out or interruption
     */
    public synchronized boolean await(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!isSignaled) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            isSignaled = false;
        }
    }

    public synchronized void signal() {
        isSignaled = true;
        notify();
    }

    public synchronized void signalAll() {
        isSignaled = true;
        notifyAll();
    }
}
