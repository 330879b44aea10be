// Stand-in for the platform's PDF writer (android.graphics.pdf.PdfDocument, which PrintedPdfDocument extends) in tests: PDFBox writes the file.
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no PDF writer (registered in robolectric.properties): each page's canvas draws into
 * a bitmap of the page's size in points (Robolectric's native graphics), and the finished page
 * becomes one image on a PDFBox page of that size; writing saves the PDFBox document.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private PDDocument document;
    /** The started page and the bitmap behind its canvas. */
    private final Map<PdfDocument.Page, Bitmap> open = new IdentityHashMap<>();

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (!open.isEmpty()) {
            throw new IllegalStateException("Current page not finished!");
        }
        // The page info's content rect is not used, so the canvas spans the whole page; the
        // platform clips the canvas to that rect and moves its origin there.
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        try {
            Constructor<PdfDocument.Page> make =
                    PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            make.setAccessible(true);
            PdfDocument.Page page = make.newInstance(new Canvas(bitmap), pageInfo);
            open.put(page, bitmap);
            return page;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        Bitmap bitmap = open.remove(page);
        // A null page also ends here with IllegalStateException, whereas the platform throws
        // IllegalArgumentException for a null page.
        if (bitmap == null) {
            throw new IllegalStateException("invalid page");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        PDPage pdfPage = new PDPage(new PDRectangle(w, h));
        document.addPage(pdfPage);
        try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
            PDImageXObject drawn = LosslessFactory.createFromImage(document, image);
            content.drawImage(drawn, 0, 0, w, h);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bitmap.recycle();
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (!open.isEmpty()) {
            throw new IllegalStateException("Current page not finished!");
        }
        if (out == null) {
            throw new IllegalArgumentException("out cannot be null!");
        }
        // the caller owns the stream
        ShadowPdfRenderer.save(document, out);
    }

    @Implementation
    protected void close() {
        if (!open.isEmpty()) {
            throw new IllegalStateException("Current page not finished!");
        }
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            document = null;
        }
    }

    private void throwIfClosed() {
        if (document == null) {
            throw new IllegalStateException("document is closed!");
        }
    }
}
