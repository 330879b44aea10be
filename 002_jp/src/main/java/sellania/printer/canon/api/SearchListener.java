package sellania.printer.canon.api;

import sellania.printer.canon.capability.PrinterCapabilities;

/**
 * Receives the printers a Searcher finds. onFinished gets 0 when the search ran out, 1 when it was
 * stopped and 2 when it failed.
 */
public interface SearchListener {
    void onFound(PrinterCapabilities printer);

    void onFinished(int result);
}
