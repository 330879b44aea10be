// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer and its Page) in tests: PDFBox does the work.
package stubs.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric has no PDF renderer (registered in robolectric.properties): the document behind the
 * descriptor is read by PDFBox, which draws each page; the renderer owns the descriptor, as on a
 * device.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /** The open renderers' stand-ins, for their pages. */
    private static final Map<PdfRenderer, ShadowPdfRenderer> OPEN = new WeakHashMap<>();

    @RealObject
    private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = load(input);
        renderer = new PDFRenderer(document);
        synchronized (OPEN) {
            OPEN.put(realRenderer, this);
        }
    }

    /** The whole file behind the descriptor, from its start wherever its position stands; the descriptor stays open. */
    static PDDocument load(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) >= 0) {
            // until the whole file is read
        }
        return Loader.loadPDF(bytes.array());
    }

    /** Saves the document to the caller's stream, which stays open (PDFBox's writer would close it). */
    static void save(PDDocument document, OutputStream out) throws IOException {
        document.save(new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        });
    }

    static ShadowPdfRenderer of(PdfRenderer renderer) {
        synchronized (OPEN) {
            return OPEN.get(renderer);
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        try {
            Constructor<PdfRenderer.Page> page =
                    PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
            page.setAccessible(true);
            return page.newInstance(realRenderer, index);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page of the document, drawn by PDFBox (for {@link ShadowPdfPage}). */
    PDPage page(int index) {
        return document.getPage(index);
    }

    PDFRenderer renderer() {
        return renderer;
    }

    @Implementation
    protected void close() {
        synchronized (OPEN) {
            OPEN.remove(realRenderer);
        }
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
