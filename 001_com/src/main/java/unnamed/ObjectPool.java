/*
 * Keeps released objects in a fixed-size array and hands them back last-in, first-out through pop,
 * which returns null when the pool is empty.
 */
package unnamed;

import java.io.Serializable;

public final class ObjectPool {
    /**
     * Holds an Object[] when built with the size constructor and a String when built with the
     * two-argument one. pop and release need the array form and getString the String form; the
     * other pairing throws ClassCastException.
     */
    private Serializable items;
    private int size;

    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.items = new Object[maxPoolSize];
    }

    public final String getString() {
        return (String) this.items;
    }

    public final Object pop() {
        int count = this.size;
        if (count <= 0) {
            return null;
        }
        int last = count - 1;
        Object[] slots = (Object[]) this.items;
        Object item = slots[last];
        slots[last] = null;
        this.size = count - 1;
        return item;
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Rejects an object that is already pooled, compared by identity, with IllegalStateException.
     * When every slot is full, the object is dropped without error.
     */
    public final void release(Object item) {
        boolean alreadyInPool;
        int i = 0;
        while (true) {
            if (i < this.size) {
                if (((Object[]) this.items)[i] == item) {
                    alreadyInPool = true;
                    break;
                } else {
                    i++;
                }
            } else {
                alreadyInPool = false;
                break;
            }
        }
        if (alreadyInPool) {
            throw new IllegalStateException("Already in the pool!");
        }
        int count = this.size;
        Object[] slots = (Object[]) this.items;
        if (count < slots.length) {
            slots[count] = item;
            this.size = count + 1;
        }
    }

    public ObjectPool(int i, String str) {
        this.size = i;
        this.items = str;
    }
}
