package sellania.printer.canon.core;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One page file of a print job. A null uri is a blank page added to even out duplex sheets. The
 * files are rendered before the job starts, so a page is ready from the start.
 */
public final class PageItem {
    public final Uri uri;
    public final AtomicBoolean ready = new AtomicBoolean(true);

    public PageItem(Uri uri) {
        this.uri = uri;
    }
}
