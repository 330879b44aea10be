package unnamed;

import java.util.function.Consumer;

/**
 * Tells one OTA listener the download status of its device's update.
 */
public final class IntStateNotifier implements Consumer {
    private final int status;

    public IntStateNotifier(int status) {
        this.status = status;
    }

    @Override
    public final void accept(Object callback) {
        ((OtaCallback) callback).onDownloadStatus(status);
    }
}
