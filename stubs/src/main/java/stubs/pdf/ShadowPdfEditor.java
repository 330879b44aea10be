// Stand-in for the platform's PDF editor (android.graphics.pdf.PdfEditor) in tests: PDFBox edits the document.
package stubs.pdf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfEditor;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no PDF editor (registered in robolectric.properties): the document behind the
 * descriptor is read by PDFBox and edited there. Boxes are in PDF points as the platform gives them
 * (left, bottom as top, right, top as bottom); a page's transform is given in page coordinates with
 * the origin at the top left and is applied, under the clip, to the page's content; the editor owns
 * the input descriptor, as on a device.
 */
@Implements(PdfEditor.class)
public class ShadowPdfEditor {
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = ShadowPdfRenderer.load(input);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected void removePage(int pageIndex) {
        document.removePage(pageIndex);
    }

    @Implementation
    protected boolean shouldScaleForPrinting() {
        PDViewerPreferences preferences = document.getDocumentCatalog().getViewerPreferences();
        return preferences == null || !"None".equals(preferences.getPrintScaling());
    }

    @Implementation
    protected boolean getPageMediaBox(int pageIndex, Rect outMediaBox) {
        return getBox(pageIndex, COSName.MEDIA_BOX, outMediaBox);
    }

    @Implementation
    protected void setPageMediaBox(int pageIndex, Rect mediaBox) {
        document.getPage(pageIndex).setMediaBox(rectangle(mediaBox));
    }

    @Implementation
    protected boolean getPageCropBox(int pageIndex, Rect outCropBox) {
        return getBox(pageIndex, COSName.CROP_BOX, outCropBox);
    }

    @Implementation
    protected void setPageCropBox(int pageIndex, Rect cropBox) {
        document.getPage(pageIndex).setCropBox(rectangle(cropBox));
    }

    @Implementation
    protected void setTransformAndClip(int pageIndex, Matrix transform, Rect clip) {
        PDPage page = document.getPage(pageIndex);
        float height = page.getCropBox().getHeight();
        float[] m = new float[9];
        (transform == null ? new Matrix() : transform).getValues(m);
        // the transform in PDF space: flipped to the top-left origin, transformed, flipped back
        float a = m[Matrix.MSCALE_X];
        float b = -m[Matrix.MSKEW_Y];
        float c = -m[Matrix.MSKEW_X];
        float d = m[Matrix.MSCALE_Y];
        float e = m[Matrix.MTRANS_X] + m[Matrix.MSKEW_X] * height;
        float f = height - m[Matrix.MTRANS_Y] - m[Matrix.MSCALE_Y] * height;
        try {
            try (PDPageContentStream before = new PDPageContentStream(document, page, AppendMode.PREPEND, true)) {
                before.saveGraphicsState();
                if (clip != null) {
                    PDRectangle box = rectangle(clip);
                    before.addRect(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
                    before.clipEvenOdd();
                }
                before.transform(new org.apache.pdfbox.util.Matrix(a, b, c, d, e, f));
            }
            try (PDPageContentStream after = new PDPageContentStream(document, page, AppendMode.APPEND, true)) {
                after.restoreGraphicsState();
            }
        } catch (IOException ioException) {
            throw new IllegalStateException(ioException);
        }
    }

    @Implementation
    protected void write(ParcelFileDescriptor output) throws IOException {
        // the caller owns the output descriptor: it is written, not closed
        ShadowPdfRenderer.save(document, new FileOutputStream(output.getFileDescriptor()));
    }

    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private boolean getBox(int pageIndex, COSName name, Rect out) {
        // only a box written on the page itself, as the platform reads it
        if (!(document.getPage(pageIndex).getCOSObject().getDictionaryObject(name)
                instanceof COSArray)) {
            return false;
        }
        PDRectangle box = name == COSName.MEDIA_BOX ? document.getPage(pageIndex).getMediaBox()
                : document.getPage(pageIndex).getCropBox();
        out.set((int) box.getLowerLeftX(), (int) box.getLowerLeftY(), (int) box.getUpperRightX(),
                (int) box.getUpperRightY());
        return true;
    }

    private static PDRectangle rectangle(Rect box) {
        float left = Math.min(box.left, box.right);
        float bottom = Math.min(box.top, box.bottom);
        return new PDRectangle(left, bottom, Math.abs(box.right - box.left), Math.abs(box.bottom - box.top));
    }
}
