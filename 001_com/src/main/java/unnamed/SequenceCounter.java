/*
 * The private constructor stops instantiation, so only its static initializer ever runs.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * log 序列号 定义
 */
public final class SequenceCounter {
    static {
        new AtomicLong();
    }

    private SequenceCounter() {
    }
}
