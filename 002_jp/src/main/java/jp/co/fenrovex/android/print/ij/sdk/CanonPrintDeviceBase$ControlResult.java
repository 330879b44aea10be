/*
 * Outcome of a control command: succeeded or failed.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public enum CanonPrintDeviceBase$ControlResult {
    Succeeded,
    Failed;
}
