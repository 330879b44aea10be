/*
 * Keeps a process-wide list of allowed hosts. Supplies a hostname verifier that accepts a TLS
 * session only for a listed host whose certificate also passes the platform's default hostname
 * check.
 */
package com.hihonor.hwddmp.resourcehttp;

import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SSLConfig {
    private static final String TAG = "SSLConfig";

    private static final Object lock = new Object();

    /**
     * The list only grows: hosts are added but never removed, and every access happens under lock.
     */
    private static List<String> hostNameList = new ArrayList<String>();

    static class TrustHostnameVerifier implements HostnameVerifier {
        private TrustHostnameVerifier() {

        }

        @Override
        public boolean verify(String hostName, SSLSession sslSession) {
            synchronized (lock) {
                // the host must be registered and the certificate must match it
                return hostNameList.contains(hostName)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
            }
        }
    }

    /**
     * Each call returns a new verifier, but all of them read the same static list, so hosts added
     * later are accepted by clients built earlier.
     */
    public static TrustHostnameVerifier getHostNameVerifier() {
        return new TrustHostnameVerifier();
    }

    public static void addTrustedHost(String host) {
        synchronized (lock) {
            if (TextUtils.isEmpty(host)) {
                LogUtil.e(TAG, "addTrustedHost null");
                return;
            }
            if (!hostNameList.contains(host)) {
                hostNameList.add(host);
            }
        }
    }
}
