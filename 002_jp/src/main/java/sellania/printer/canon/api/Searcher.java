package sellania.printer.canon.api;

/**
 * A printer search. startSearch returns 0 when the search started and -1 while one is running.
 */
public interface Searcher {
    int startSearch(SearchListener listener);

    int stopSearch();
}
