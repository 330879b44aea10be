/*
 * Keeps a process-wide list of host names, guarded by one lock, that a hostname verifier accepts
 * during TLS handshakes. Hosts are only ever added, and empty names and duplicates are skipped.
 */
package unnamed;

import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class SslConfig {
    private static final Object lock = new Object();
    private static ArrayList trustedHosts = new ArrayList();

    /**
     * TextUtils.isEmpty treats null and "" alike, so both log an error and are ignored.
     */
    public static void addTrustedHost(String host) {
        synchronized (lock) {
            if (TextUtils.isEmpty(host)) {
                LogUtil.e("SSLConfig", "addTrustedHost null");
            } else if (!trustedHosts.contains(host)) {
                trustedHosts.add(host);
            }
        }
    }

    // Accepts only hosts registered through addTrustedHost.
    static final class TrustedHostVerifier implements HostnameVerifier {
        @Override
        public final boolean verify(String host, SSLSession session) {
            boolean contains;
            // The list is read under the same lock as addTrustedHost, so a host appears once its
            // add has finished. The session is never consulted, only the host name.
            synchronized (SslConfig.lock) {
                contains = SslConfig.trustedHosts.contains(host);
            }
            return contains;
        }
    }
}
