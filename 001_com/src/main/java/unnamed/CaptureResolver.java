/*
 * Holds an ImageCapture, a CaptureConfig builder, a list of capture configs and a CaptureStage
 * until CallbackToFutureAdapter supplies a completer, then hands all of them to ImageCapture.k.
 */
package unnamed;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.CaptureStage;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.ArrayList;
import java.util.List;

public final class CaptureResolver implements CallbackToFutureAdapter.Resolver {

    public final ImageCapture imageCapture;
    public final CaptureConfig.Builder builder;
    public final List captureConfigs;
    public final CaptureStage captureStage;

    public CaptureResolver(ImageCapture imageCapture, CaptureConfig.Builder builder, ArrayList captureConfigs, CaptureStage captureStage) {
        this.imageCapture = imageCapture;
        this.builder = builder;
        this.captureConfigs = captureConfigs;
        this.captureStage = captureStage;
    }

    /**
     * The future stays pending until the completer passed on here is used; under the Resolver
     * contract, the returned object only labels the future for debugging.
     */
    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return ImageCapture.k(imageCapture, builder, captureConfigs, this.captureStage, completer);
    }
}
