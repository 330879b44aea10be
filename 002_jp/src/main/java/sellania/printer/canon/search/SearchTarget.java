/*
 * One searcher and its started flag, read and written while synchronized on the target. SearchLoop
 * sets the flag and FilterListener.onFinished clears it.
 */
package sellania.printer.canon.search;

import sellania.printer.canon.api.Searcher;

public final class SearchTarget {
    public final int index;
    public final Searcher searcher;
    public boolean started;
    
    public SearchTarget(final int index, final Searcher searcher) {
        super();
        this.index = index;
        this.searcher = searcher;
    }
}
