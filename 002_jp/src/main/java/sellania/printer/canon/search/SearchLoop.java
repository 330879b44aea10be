/*
 * Keeps each target's searcher running on the HandlerThread that IpResolver.resolve posts to,
 * until state.done is set. It then stops all searchers, quits the thread and clears state.running
 * so another resolve can begin.
 */
package sellania.printer.canon.search;

import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

import sellania.printer.canon.support.PrinterSession;

public final class SearchLoop implements Runnable {
    private SearchState state;
    private SearchHolder callback;
    private HandlerThread thread;
    private List targets;
    
    public SearchLoop(final SearchState state, final ArrayList targets, final ResultHolder callback, final HandlerThread thread) {
        super();
        this.state = state;
        this.targets = targets;
        this.callback = callback;
        this.thread = thread;
    }
    
    @Override
    public final void run() {
        // Each 200 ms pass starts any target whose started flag is false. The flag is false at
        // first and again after FilterListener.onFinished clears it.
        while (!this.state.done) {
            for (final SearchTarget searchTarget : (List<SearchTarget>) this.targets) {
                final boolean started;
                synchronized (searchTarget) {
                    started = searchTarget.started;
                }
                if (!started) {
                    final int result = searchTarget.searcher.startSearch(new FilterListener(searchTarget, this.callback));
                    synchronized (searchTarget) {
                        // A start that does not return 0 leaves the flag false, so it is retried
                        // on the next pass.
                        searchTarget.started = result == 0;
                    }
                }
            }
            PrinterSession.sleep(200);
        }
        for (final SearchTarget searchTarget : (List<SearchTarget>) this.targets) {
            searchTarget.searcher.stopSearch();
        }
        this.thread.quit();
        this.state.running = false;
    }
}
