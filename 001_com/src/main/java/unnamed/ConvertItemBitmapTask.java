/*
 * Packages the arguments of one composition so it can be queued on an executor; run passes all six
 * fields unchanged to the adapter's static composeItemBitmaps, which does the actual work.
 */
package unnamed;

import android.content.Context;

import com.hihonor.print.ui.preview.StickerPreviewRecyclerAdapter;

import java.util.List;
import java.util.function.Consumer;

/**
 * Composes the sticker sheet of one preview item off the main thread.
 */
public final class ConvertItemBitmapTask implements Runnable {
    public final StickerPreviewRecyclerAdapter adapter;
    public final int maxCount;
    /**
     * Raw List and Consumer types: element types are not checked here, so the caller must supply
     * whatever composeItemBitmaps expects.
     */
    public final List bitmaps;
    public final Context context;
    public final Consumer itemConsumer;
    public final int startIndex;

    public ConvertItemBitmapTask(StickerPreviewRecyclerAdapter adapter, int maxCount, List bitmaps,
            Context context, Consumer itemConsumer, int startIndex) {
        this.adapter = adapter;
        this.maxCount = maxCount;
        this.bitmaps = bitmaps;
        this.context = context;
        this.itemConsumer = itemConsumer;
        this.startIndex = startIndex;
    }

    @Override
    public final void run() {
        StickerPreviewRecyclerAdapter.composeItemBitmaps(adapter, maxCount, bitmaps, context, itemConsumer,
                startIndex);
    }
}
