/*
 * Holds the app_name resource id; instances cannot be created.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public final class R$string {
    private R$string() {
    }

    /**
     * アプリケーション名
     */
    public static final int app_name = 0x7f070000;

}
