package unnamed;

import android.os.SystemClock;

public final class TimeUtil {
    /**
     * Equals 1e-6, so multiplying nanoseconds gives milliseconds.
     */
    private static final double NANO_TO_MILLI = 1.0 / Math.pow(10, 6);
    public static final int NONE = 0;

    /**
     * startNanos must come from SystemClock.elapsedRealtimeNanos(); for example, 2,500,000 ns elapsed gives
     * 2.5.
     */
    public static double elapsedMillisSince(long startNanos) {
        return (SystemClock.elapsedRealtimeNanos() - startNanos) * NANO_TO_MILLI;
    }
}
