/*
 * Acts as a callback with two untyped fields and two roles. As an image analyzer it hands each
 * frame to ImageAnalysis.b along with both fields. As a future resolver it hands the completer to
 * SurfaceRequest.f along with both fields.
 */
package unnamed;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.SurfaceRequest;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicReference;

public final class AnalyzerFutureAdapter implements ImageAnalysis.Analyzer, CallbackToFutureAdapter.Resolver {
    /**
     * Cast to ImageAnalysis in analyze and to AtomicReference in attachCompleter, so an instance
     * works only in the role it was built for; the other call throws ClassCastException.
     */
    public final Object owner;
    public final Object payload;

    public AnalyzerFutureAdapter(Object owner, Object payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void analyze(ImageProxy proxy) {
        ImageAnalysis.b((ImageAnalysis) owner, (ImageAnalysis.Analyzer) payload, proxy);
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return SurfaceRequest.f((AtomicReference) owner, (String) payload, completer);
    }
}
