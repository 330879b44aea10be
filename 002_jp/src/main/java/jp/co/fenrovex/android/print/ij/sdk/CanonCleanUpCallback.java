/*
 * Cleanup completion callback; the default ignores the success flag.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public class CanonCleanUpCallback {
    public void onCleanUp(boolean success) {
    }
}
