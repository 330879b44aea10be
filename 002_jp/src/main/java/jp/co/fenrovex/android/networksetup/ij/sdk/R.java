package jp.co.fenrovex.android.networksetup.ij.sdk;

/**
 * 资源文件类R
 *
 */
public final class R {
    private R() {
    }
}
