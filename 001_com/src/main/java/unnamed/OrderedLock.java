/*
 * A lock that, under contention, hands over to the waiter with the highest priority value; a free
 * lock is taken at once even if others are queued.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

public final class OrderedLock {
    private boolean locked = false;
    private ArrayList waiters = new ArrayList();

    public final synchronized void acquire(int priority) throws InterruptedException {
        if (this.locked) {
            this.waiters.add(Integer.valueOf(priority));
            Collections.sort(this.waiters);
            try {
                // Wait until the lock is free and this caller holds the highest queued value
                while (this.locked || priority < ((Integer) this.waiters.get(this.waiters.size() - 1)).intValue()) {
                    wait();
                }
            } finally {
                // Runs on success or interrupt: it removes one matching entry and wakes the rest,
                // so the next-highest value can go when the lock frees.
                this.waiters.remove(Integer.valueOf(priority));
                notifyAll();
            }
        }
        this.locked = true;
    }

    public final synchronized void release() {
        if (this.locked) {
            this.locked = false;
            notifyAll();
        } else {
            throw new IllegalArgumentException("not locked");
        }
    }
}
