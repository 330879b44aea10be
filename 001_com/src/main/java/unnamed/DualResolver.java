/*
 * Adapts two different future-producing calls to a single CallbackToFutureAdapter.Resolver. The
 * kind chosen at construction decides which call runs and how the two stored objects are cast.
 */
package unnamed;

import android.content.Context;

import androidx.camera.core.CameraX;
import androidx.camera.core.SurfaceRequest;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicReference;

public final class DualResolver implements CallbackToFutureAdapter.Resolver {
    public final int kind;
    public final Object first;
    public final Object second;

    public DualResolver(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Kind 0 casts first to CameraX and second to Context. Any other kind, such as 1, casts
        // them to AtomicReference and String. A mismatched pair throws ClassCastException only
        // when the completer is attached.
        switch (this.kind) {
            case 0:
                return CameraX.a((CameraX) this.first, (Context) this.second, completer);
            default:
                return SurfaceRequest.h((AtomicReference) this.first, (String) this.second, completer);
        }
    }
}
