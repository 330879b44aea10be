package sellania.printer.canon.core;

/**
 * Follows a print session: the count of pages or copies done, and each status change.
 */
public interface JobListener {
    void onProgress(int progress);

    void onStatusChanged(int status);
}
