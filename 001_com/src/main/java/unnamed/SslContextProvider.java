/*
 * Builds one TLS SSLContext over the platform's default trust store and exposes its socket factory
 * by delegation: every createSocket overload hands the delegate's socket to secure, which narrows
 * the enabled protocols to those in PROTOCOLS that the socket supports. Instances come either
 * fresh from create or shared from getInstance, and the trust manager built into the context is
 * kept so callers can get it along with the factory.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS socket factory of the app's HTTPS clients: TLS 1.2 and newer, with the platform's
 * trusted certificate authorities.
 */
public final class SslContextProvider extends SSLSocketFactory {
    /**
     * Only these names can be enabled by secure; whenever at least one of them is supported, every
     * other protocol the socket offers ends up disabled.
     */
    private static final String[] PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile SslContextProvider instance;

    private final SSLSocketFactory delegate;

    private final X509TrustManager trustManager;

    private SslContextProvider() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException,
            CertificateException, IOException, IllegalAccessException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        // The first X509TrustManager found is used and any later ones are ignored.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        if (found == null) {
            throw new KeyStoreException("no X509 trust manager");
        }
        trustManager = found;
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered; a null SecureRandom selects the
        // default source.
        sslContext.init(null, new TrustManager[] {trustManager}, null);
        delegate = sslContext.getSocketFactory();
    }

    /**
     * A new factory.
     */
    public static SslContextProvider create(Context context) throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException, CertificateException, IOException, IllegalAccessException {
        // Each call builds a separate SSLContext and trust manager, unlike getInstance.
        return new SslContextProvider();
    }

    /**
     * The factory the process shares.
     */
    public static SslContextProvider getInstance(Context context) throws NoSuchAlgorithmException,
            KeyStoreException, KeyManagementException, CertificateException, IOException, IllegalAccessException {
        // The unlocked check skips the lock once an instance exists, and the second check inside
        // the lock keeps two racing threads from each building one. If the constructor throws,
        // instance stays null and a later call tries again.
        if (instance == null) {
            synchronized (SslContextProvider.class) {
                if (instance == null) {
                    instance = new SslContextProvider();
                }
            }
        }
        return instance;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return secure(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return secure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return secure(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return secure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return secure(delegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket secure(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            java.util.List<String> enabled = new java.util.ArrayList<>();
            // The outer loop runs over the supported protocols, so their order is kept: a socket
            // supporting TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 ends with TLSv1.2 and TLSv1.3
            // enabled.
            for (String supported : ssl.getSupportedProtocols()) {
                for (String wanted : PROTOCOLS) {
                    if (wanted.equals(supported)) {
                        enabled.add(wanted);
                    }
                }
            }
            // If none of PROTOCOLS is supported, the socket keeps its default protocols rather
            // than getting an empty list.
            if (!enabled.isEmpty()) {
                ssl.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }
}
