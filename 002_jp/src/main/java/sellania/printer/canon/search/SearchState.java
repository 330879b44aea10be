/*
 * State shared by IpResolver.resolve and SearchLoop. lock is held while resolve checks and sets
 * running and copies targets, and done tells the loop to end.
 */
package sellania.printer.canon.search;

import java.util.ArrayList;

public final class SearchState {
    public final Object lock;
    public boolean running;
    public boolean done;
    public final ArrayList targets;
    
    public SearchState() {
        super();
        this.lock = new Object();
        this.targets = new ArrayList();
    }

}
