package jp.co.fenrovex.android.print.ij.sdk;

/**
 * SDKのアプリ名だけが入ったR。
 */
public final class R {
    private R() {
    }
}
