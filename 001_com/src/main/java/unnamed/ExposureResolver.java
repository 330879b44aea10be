/*
 * Adapts an ExposureControl and an index into a CallbackToFutureAdapter.Resolver. When the adapter
 * calls attachCompleter, the completer is forwarded with both stored values to ExposureControl.a,
 * and its result is returned to the adapter.
 */
package unnamed;

import androidx.camera.camera2.internal.ExposureControl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class ExposureResolver implements CallbackToFutureAdapter.Resolver {
    public final ExposureControl control;
    public final int index;

    public ExposureResolver(ExposureControl exposureControl, int index) {
        this.control = exposureControl;
        this.index = index;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return ExposureControl.a(this.index, this.control, completer);
    }
}
