/*
 * Bundles an executor, a timeout and a future completer with a target, so one Runnable type can
 * start either of two timed completion routines. Each constructor fixes the kind itself: the
 * CameraX constructor sets 0 and the surface constructor sets 1. run() uses that kind to pick the
 * static helper and to cast the target, so the kind and the target type always stay matched.
 */
package unnamed;

import androidx.camera.core.CameraX;
import androidx.camera.core.impl.DeferrableSurfaces;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public final class CompleterTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Executor executor;
    public final long timeoutMs;
    public final CallbackToFutureAdapter.Completer completer;

    public CompleterTask(CameraX cameraX, Executor executor, long timeoutMs, CallbackToFutureAdapter.Completer completer) {
        this.kind = 0;
        this.target = cameraX;
        this.executor = executor;
        this.timeoutMs = timeoutMs;
        this.completer = completer;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Executor executor = this.executor;
        CallbackToFutureAdapter.Completer completer = this.completer;
        long timeoutMs = this.timeoutMs;
        Object target = this.target;
        switch (kind) {
            case 0:
                // The two helpers take their arguments in different orders; the surface helper
                // expects the executor first and the timeout last.
                CameraX.d((CameraX) target, executor, timeoutMs, completer);
                return;
            default:
                DeferrableSurfaces.d(executor, (DeferrableSurface) target, completer, timeoutMs);
                return;
        }
    }

    public CompleterTask(Executor executor, DeferrableSurface deferrableSurface, CallbackToFutureAdapter.Completer completer, long timeoutMs) {
        this.kind = 1;
        this.executor = executor;
        this.target = deferrableSurface;
        this.completer = completer;
        this.timeoutMs = timeoutMs;
    }
}
