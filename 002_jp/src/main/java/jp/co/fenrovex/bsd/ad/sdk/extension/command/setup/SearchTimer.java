package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

/**
 * Expires the given number of milliseconds after it is created.
 */
public class SearchTimer {

    private final long mEnd;

    public SearchTimer(int timeoutMillis) {
        mEnd = System.nanoTime() + timeoutMillis * 1_000_000L;
    }

    public boolean isExpired() {
        return System.nanoTime() - mEnd >= 0;
    }
}
