/*
 * Narrows the protocols and cipher suites enabled on an SSLSocket. applySecureCipherSuites first
 * tries to keep only suites from the fixed recommended list. Only when none of the socket's
 * enabled suites is on that list does it drop each suite that contains a weak pattern. Both
 * filters leave the socket untouched and return false when their result would be empty, so a
 * socket never ends up with no enabled suites. Every method returns early on a null socket.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocket;

public abstract class CipherSuiteFilter {
    private static final String[] recommendedCipherSuites = {"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384"};
    private static final String[] weakCipherSuites = {"TLS_RSA", "CBC", "TEA", "SHA0", "MD2", "MD4", "RIPEMD", "NULL", "RC4", "DES", "DESX", "DES40", "RC2", "MD5", "ANON", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"};

    public static boolean removeCipherSuitesContaining(SSLSocket socket, String[] patterns) {
        if (socket == null) {
            return false;
        }
        String[] enabledCipherSuites = socket.getEnabledCipherSuites();
        ArrayList keptSuites = new ArrayList();
        // Matching is a case-insensitive substring test. The pattern "CBC" removes
        // TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, and "TLS_RSA" removes
        // TLS_RSA_WITH_AES_128_GCM_SHA256. TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept because
        // it contains none of the patterns.
        for (String suite : enabledCipherSuites) {
            String upperCase = suite.toUpperCase(Locale.ENGLISH);
            int length = patterns.length;
            boolean matched = false;
            int i = 0;
            while (true) {
                if (i < length) {
                    if (upperCase.contains(patterns[i].toUpperCase(Locale.ENGLISH))) {
                        matched = true;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
            if (!matched) {
                keptSuites.add(suite);
            }
        }
        if (!keptSuites.isEmpty()) {
            socket.setEnabledCipherSuites((String[]) keptSuites.toArray(new String[keptSuites.size()]));
            return true;
        }
        return false;
    }

    public static void applySecureCipherSuites(SSLSocket socket) {
        if (socket == null) {
            return;
        }
        // The weak-pattern filter runs only when no recommended suite was enabled. If it too would
        // empty the list, the socket keeps its original suites.
        if (!retainCipherSuites(socket, recommendedCipherSuites)) {
            removeCipherSuitesContaining(socket, weakCipherSuites);
        }
    }

    public static void enableModernTls(SSLSocket socket) {
        if (socket == null) {
            return;
        }
        // This replaces the whole protocol list, and setEnabledProtocols throws
        // IllegalArgumentException if the socket does not support one of these names.
        socket.setEnabledProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
    }

    public static boolean retainCipherSuites(SSLSocket socket, String[] suites) {
        if (socket == null) {
            return false;
        }
        String[] enabledCipherSuites = socket.getEnabledCipherSuites();
        ArrayList keptSuites = new ArrayList();
        List asList = Arrays.asList(suites);
        for (String suite : enabledCipherSuites) {
            // Only the socket's suite is uppercased, so the list entries must already be
            // uppercase, as the recommended list is. Example: enabled
            // [TLS_RSA_WITH_AES_128_GCM_SHA256, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256] keeps only
            // the second, and it is stored in the socket's original spelling.
            if (asList.contains(suite.toUpperCase(Locale.ENGLISH))) {
                keptSuites.add(suite);
            }
        }
        if (!keptSuites.isEmpty()) {
            socket.setEnabledCipherSuites((String[]) keptSuites.toArray(new String[keptSuites.size()]));
            return true;
        }
        return false;
    }
}
