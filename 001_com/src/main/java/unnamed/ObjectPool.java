package unnamed;

import java.io.Serializable;

/**
 * Fixed-capacity LIFO pool. pop returns the most recently released object, or null when the pool
 * is empty.
 */
public final class ObjectPool {
    private Serializable items;
    private int size;

    public ObjectPool(int i) {
        if (i <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.items = new Object[i];
    }

    /**
     * Valid only for pools built with the string constructor; otherwise the cast throws.
     */
    public final String getString() {
        return (String) this.items;
    }

    public final Object pop() {
        int i = this.size;
        if (i <= 0) {
            return null;
        }
        int i2 = i - 1;
        Object[] objArr = (Object[]) this.items;
        Object obj = objArr[i2];
        // The slot is cleared so the pool keeps no reference to an object it has handed out.
        objArr[i2] = null;
        this.size = i - 1;
        return obj;
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Duplicates are found by identity, so an equal but distinct object is accepted. Releasing
     * into a full pool drops the object without error.
     */
    public final void release(Object obj) {
        boolean z;
        int i = 0;
        while (true) {
            if (i < this.size) {
                if (((Object[]) this.items)[i] == obj) {
                    z = true;
                    break;
                } else {
                    i++;
                }
            } else {
                z = false;
                break;
            }
        }
        if (z) {
            throw new IllegalStateException("Already in the pool!");
        }
        int i2 = this.size;
        Object[] objArr = (Object[]) this.items;
        if (i2 < objArr.length) {
            objArr[i2] = obj;
            this.size = i2 + 1;
        }
    }

    public ObjectPool(int i, String str) {
        this.size = i;
        this.items = str;
    }
}
