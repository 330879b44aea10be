/*
 * Looks, within a time limit, for a printer whose MAC address is in hosts. resolve starts a
 * SearchLoop on a new HandlerThread, which keeps the searchers in state.targets running with
 * FilterListeners. resolve then polls a one-slot array that those listeners fill. The SearchState
 * is shared with that loop, which clears running once its searchers are stopped, so the next
 * resolve can start.
 */
package sellania.printer.canon.search;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;

import sellania.printer.canon.device.Printer;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.Timeout;

public final class IpResolver {
    /**
     * Time limit for resolve in milliseconds; zero or less is replaced by 10000.
     */
    private int timeout;
    /**
     * MAC addresses to accept, compared in lower case by FilterListener.
     */
    public final ArrayList hosts;
    public final SearchState state;
    public int nextTargetId;

    public IpResolver() {
        super();
        this.state = new SearchState();
        this.nextTargetId = 0;
        this.hosts = new ArrayList();
        this.timeout = 10000;
    }
    
    public final Printer resolve() {
        // Both hosts and state.targets must be non-empty; otherwise an exception is thrown before
        // any search starts.
        if (this.hosts.size() <= 0) {
            throw new IllegalArgumentException();
        }
        if (this.timeout <= 0) {
            this.timeout = 10000;
        }
        Logger.debug("Starts IP resolution.");
        final Printer[] found = new Printer[1];
        found[0] = null;
        final ResultHolder holder = new ResultHolder(this, found);
        final SearchState state = this.state;
        final ArrayList targets = new ArrayList();
        boolean start;
        synchronized (state.lock) {
            if (state.targets.size() == 0) {
                throw new IllegalStateException();
            }
            // A loop fills only the result of the call that started it, so an earlier loop, still
            // searching or stopping its searchers, is waited out before this call starts its own.
            while (state.running) {
                try {
                    state.lock.wait(100L);
                }
                catch (InterruptedException ex) {
                    // An interrupt while waiting restores the flag and returns null without
                    // starting anything.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            start = !state.running;
            if (start) {
                state.running = true;
                state.done = false;
                // Targets are copied under the lock, so the loop iterates its own list even if
                // state.targets changes later.
                for (final SearchTarget searchTarget : (ArrayList<SearchTarget>) state.targets) {
                    targets.add(searchTarget);
                }
            }
        }
        if (start) {
            final HandlerThread thread = new HandlerThread("SearchCoreThread", 10);
            thread.start();
            Looper looper = null;
            // Spins until the thread has created its Looper.
            while (looper == null) {
                looper = thread.getLooper();
            }
            new Handler(looper).post(new SearchLoop(state, targets, holder, thread));
        }
        final Timeout timeout = new Timeout(this.timeout);
        // Checks every 100 ms; with the default 10000 ms, that is about 100 checks before giving
        // up with null.
        while (true) {
            if (timeout.isExpired()) {
                Logger.warn("Could not find printer.");
                break;
            }
            if (found[0] != null) {
                Logger.debug("Found!: " + found[0].modelName);
                break;
            }
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {
                Logger.debug("IP resolution was canceled.");
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Tells this call's SearchLoop to stop its searchers and quit its thread.
        this.state.done = true;
        return found[0];
    }

}
