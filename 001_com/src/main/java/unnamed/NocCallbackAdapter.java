package unnamed;

import com.hihonor.hwddmp.matter.callback.MatterNocCallback;

/**
 * Hands the cloud's device NOC response back to the Matter SDK's callback.
 */
public final class NocCallbackAdapter implements NocResultCallback {
    private final MatterNocCallback callback;

    public NocCallbackAdapter(MatterNocCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRequestCompleted(int errorCode, String result) {
        callback.onNocReady(errorCode, result);
    }
}
