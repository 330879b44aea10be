package unnamed;

import android.os.RemoteException;

import com.hihonor.deviceauthengine.ICallbackMethods;
import com.hihonor.deviceauthengine.utils.LogUtils;

/**
 * Tells a caller of the device auth service that a request from a peer could not be served
 * (no request, or one already cancelled): the operation finishes with a failure.
 */
public final class PrinterConnectStatusTask implements Runnable {
    private static final String TAG = "PrinterConnectStatusTask";

    /**
     * Result reported for the request (the service's general failure).
     */
    private static final int RESULT_FAILED = -2147483643;

    private final ICallbackMethods callback;

    private final String sessionId;

    private final int operationCode;

    public PrinterConnectStatusTask(ICallbackMethods callback, String sessionId, int operationCode) {
        this.callback = callback;
        this.sessionId = sessionId;
        this.operationCode = operationCode;
    }

    @Override
    public void run() {
        if (callback == null) {
            return;
        }
        try {
            callback.onOperationFinished(sessionId, operationCode, RESULT_FAILED);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "RemoteException : report request failure");
        }
    }
}
