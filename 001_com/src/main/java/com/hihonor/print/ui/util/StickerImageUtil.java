package com.hihonor.print.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts images into the slots of a sticker sheet.
 */
public final class StickerImageUtil {
    /**
     * Preview sheets are drawn at this part of the print size.
     */
    private static final float PREVIEW_SCALE = 0.25f;

    private StickerImageUtil() {
    }

    /**
     * Draws the images, in order, into the slots of as many sheets as they need. Each image fills
     * its slot, centred and cropped.
     *
     * @param layout the sheet layout
     * @param isPreview true for small preview sheets, false for print-size ones
     * @param bitmaps the images
     * @return one bitmap per sheet, empty when there is no layout or image
     */
    public static List<Bitmap> compose(PaperSetting layout, boolean isPreview, List<Bitmap> bitmaps) {
        List<Bitmap> sheets = new ArrayList<>();
        if (layout == null || bitmaps == null || bitmaps.isEmpty() || layout.getMaxCount() == 0) {
            return sheets;
        }
        float scale = isPreview ? PREVIEW_SCALE : 1f;
        int maxCount = layout.getMaxCount();
        Canvas canvas = null;
        Bitmap sheet = null;
        for (int i = 0; i < bitmaps.size(); i++) {
            if (i % maxCount == 0) {
                sheet = Bitmap.createBitmap(Math.max(1, Math.round(layout.getWidth() * scale)),
                        Math.max(1, Math.round(layout.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                sheet.eraseColor(Color.WHITE);
                canvas = new Canvas(sheet);
                sheets.add(sheet);
            }
            Bitmap image = bitmaps.get(i);
            if (image == null) {
                continue;
            }
            PaperSetting.ImageConfig slot = layout.getImageConfigs().get(i % maxCount);
            RectF target = new RectF(slot.getStartPoint().x * scale, slot.getStartPoint().y * scale,
                    (slot.getStartPoint().x + slot.getSize().getWidth()) * scale,
                    (slot.getStartPoint().y + slot.getSize().getHeight()) * scale);
            float fill = Math.max(target.width() / image.getWidth(), target.height() / image.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(fill, fill);
            matrix.postTranslate(target.centerX() - image.getWidth() * fill / 2,
                    target.centerY() - image.getHeight() * fill / 2);
            canvas.save();
            Rect clip = new Rect();
            target.roundOut(clip);
            canvas.clipRect(clip);
            canvas.drawBitmap(image, matrix, null);
            canvas.restore();
        }
        return sheets;
    }
}
