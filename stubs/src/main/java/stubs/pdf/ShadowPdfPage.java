// Stand-in for a page of the platform's PDF renderer (android.graphics.pdf.PdfRenderer.Page) in tests: PDFBox draws it.
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A page of {@link ShadowPdfRenderer} (registered in robolectric.properties): its size in points,
 * and its drawing into a bitmap, scaled to the whole bitmap when no transform is given, as on a
 * device; the page is drawn over what the bitmap holds, within the clip when one is given.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer document;
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ShadowPdfRenderer.of(renderer);
        this.index = index;
        PDPage page = document.page(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int w = destination.getWidth();
        int h = destination.getHeight();
        AffineTransform toBitmap;
        if (transform == null) {
            toBitmap = AffineTransform.getScaleInstance((double) w / width, (double) h / height);
        } else {
            float[] m = new float[9];
            transform.getValues(m);
            toBitmap = new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                    m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]);
        }
        BufferedImage drawn = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pageGraphics = drawn.createGraphics();
        try {
            pageGraphics.setBackground(new java.awt.Color(0, 0, 0, 0));
            pageGraphics.transform(toBitmap);
            document.renderer().renderPageToGraphics(index, pageGraphics);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            pageGraphics.dispose();
        }
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        target.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D targetGraphics = target.createGraphics();
        targetGraphics.setComposite(AlphaComposite.SrcOver);
        if (destClip != null) {
            targetGraphics.setClip(destClip.left, destClip.top, destClip.width(), destClip.height());
        }
        targetGraphics.drawImage(drawn, 0, 0, null);
        targetGraphics.dispose();
        target.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
        // nothing is held per page
    }
}
