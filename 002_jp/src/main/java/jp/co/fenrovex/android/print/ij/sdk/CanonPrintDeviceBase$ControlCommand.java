/*
 * Control commands a device can run: power off or reset.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public enum CanonPrintDeviceBase$ControlCommand {
    PowerOff,
    Reset;
}
