/*
 * Receives remote text-detection outcomes. Each callback first writes a code into the shared
 * one-element array: zero for success, or the error code. With a listener it forwards the outcome
 * and stops. Otherwise it passes the holder's lock and condition to TextDetector.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import remote.TextResultCallbackStub;

final class TextDetectCallback extends TextResultCallbackStub {
    final TextDetector detector;
    /**
     * A one-element array shared with the caller, so the code written here is still readable after
     * the callback returns.
     */
    final int[] resultCode;
    final OcrResult result;
    final boolean hasCallback;
    final TextDetectListener callback;
    final LockConditionHolder lockHolder;

    TextDetectCallback(TextDetector textDetector, int[] resultCodeHolder, OcrResult ocrResult, boolean hasListener, TextDetectListener textDetectListener, LockConditionHolder lockConditionHolder) {
        this.detector = textDetector;
        this.resultCode = resultCodeHolder;
        this.result = ocrResult;
        this.hasCallback = hasListener;
        this.callback = textDetectListener;
        this.lockHolder = lockConditionHolder;
    }

    @Override
    public final void onError(int errorCode) throws RemoteException {
        PluginLogger.debug("TextDetector", "onError");
        this.resultCode[0] = errorCode;
        if (hasCallback) {
            callback.onError(errorCode);
            return;
        }
        Lock lock = lockHolder.lock();
        Condition condition = lockHolder.condition();
        TextDetector.access$8700(detector, lock, condition);
    }

    @Override
    public final void onResult(Bundle bundle) throws RemoteException {
        PluginLogger.debug("TextDetector", "onResult");
        // Zero marks success, separating this path from onError.
        this.resultCode[0] = 0;
        OcrResult ocrResult = OcrResult.fromBundle(bundle);
        OcrResult storedResult = this.result;
        // Fills the caller-supplied object in place instead of replacing it, so holders of that
        // reference see the new data.
        storedResult.copyFrom(ocrResult);
        if (hasCallback) {
            callback.onResult(storedResult);
            // The listener path never touches the lock or condition.
            return;
        }
        Lock lock = lockHolder.lock();
        Condition condition = lockHolder.condition();
        TextDetector.access$7000(detector, lock, condition);
    }
}
