/*
 * Runs one of three deferred calls chosen by kind, passing target, arg and payload to a static
 * helper on the target's class. The casts happen in run, so a kind that does not match its objects
 * fails there with ClassCastException.
 */
package unnamed;

import android.bluetooth.le.ScanResult;

import com.android.bips.ipp.Backend;
import com.android.bips.jni.JobCallbackParams;
import com.hihonor.hwddmp.discover.commom.bluetooth.scan.ScanCaller;
import com.hihonor.print.service.wrapper.NearbyDiscoveryWrapper;

public final class DispatchRunnable2 implements Runnable {

    public final Object target;
    public final Object payload;
    public final int kind;
    public final int arg;

    /**
     * Kind 0 expects a Backend and JobCallbackParams, and kind 1 a ScanCaller and ScanResult; arg
     * is passed through as the int argument.
     */
    public DispatchRunnable2(int arg, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    /**
     * Fixes kind at 2, which, like any value other than 0 or 1, reaches the stop-discovery branch.
     */
    public DispatchRunnable2(NearbyDiscoveryWrapper target, String payload, int arg) {
        this.kind = 2;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Backend.b((Backend) target, arg, (JobCallbackParams) payload);
                break;
            case 1:
                ScanCaller.invokeOnScanResult((ScanCaller) target, arg, (ScanResult) payload);
                break;
            default:
                NearbyDiscoveryWrapper.invokeStopPrinterDiscovery((NearbyDiscoveryWrapper) target, (String) payload, arg);
                break;
        }
    }
}
