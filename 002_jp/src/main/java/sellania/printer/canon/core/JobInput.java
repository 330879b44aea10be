package sellania.printer.canon.core;

import java.util.List;

/**
 * The pages of a print job and how to lay them out, handed to a RequestFactory.
 */
public final class JobInput {
    public final List files;
    public boolean duplex;
    public boolean padLastPage;
    public boolean stopRequested;
    public boolean cleanupPending;

    public JobInput(List files) {
        this.files = files;
    }
}
