/*
 * Callback told which control command ran and whether it succeeded.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public abstract class CanonControlCallback {
    public abstract void onProcessedControlCommand(CanonPrintDeviceBase$ControlCommand control, CanonPrintDeviceBase$ControlResult result);
}
