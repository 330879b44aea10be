/*
 * Counts retries for a tag; hasRetriesLeft stays true until incrementRetries has run five times.
 */
package unnamed;

public final class AttemptTracker {
    String tag;
    private int retries;

    AttemptTracker(String tag) {
        this.tag = tag;
        this.retries = 0;
    }

    final boolean hasRetriesLeft() {
        return this.retries < 5;
    }

    final void incrementRetries() {
        this.retries++;
    }
}
