package sellania.printer.canon.support;

public final class Timeout {
    public long startTime = 0;
    public long timeoutMillis = 4000;

    public Timeout() {
        startTime = System.currentTimeMillis();
        timeoutMillis = 4000; // 4 seconds default
    }

    public Timeout(int timeoutMs) {
        startTime = System.currentTimeMillis();
        timeoutMillis = timeoutMs;
    }

    /**
     * Returns true if the timeout elapsed. After a true return the timer is
     * reset.
     */
    public final boolean isExpired() {
        final long cur = System.currentTimeMillis();
        // Strict comparison: a start of 1000 with 4000 ms expires only once the clock passes 5000.
        final boolean expired = (startTime + timeoutMillis < cur);
        if (expired)
            startTime = cur;
        return expired;
    }
}
