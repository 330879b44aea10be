/*
 * Builds and holds the Retrofit client behind HttpsApi, in two variants. init(String) talks to a
 * caller-given URL prefix with no added headers and reports 0 or -1, while init() targets the base
 * URL from ResourceEnvConfig and adds account and app headers to every request. Both variants
 * register the target host with SSLConfig before building the client, because the hostname
 * verifier they install rejects any host not on that list. Each successful init replaces the
 * client, Retrofit and HttpsApi fields on the one shared instance, so getHttpsService returns null
 * until an init has succeeded and afterwards returns whichever ran last.
 */
package com.hihonor.hwddmp.resourcehttp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.hihonor.hwddmp.configmanage.RetryInterceptor;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

import unnamed.CommonHelpers;
import unnamed.ConverterFactories;
import unnamed.SslContextProvider;
import unnamed.TextBuilders;

public class HttpsConfig {
    private static final String TAG = "res_HttpsConfig";

    private static final String TAIL_APP_ID = "magiclinksvc";

    private static final String OS_TYPE = "android";

    private static volatile HttpsConfig instance;

    private static final Object LOCK = new Object();

    private OkHttpClient client;

    private HttpsApi httpsApi;

    private Retrofit retrofit;

    private final ResourceEnvConfig resourceEnvConfig = ResourceEnvConfig.getInstance();

    /**
     * One retry interceptor is created per instance and reused by every client that init() builds;
     * init(String) does not add it.
     */
    private final Interceptor retryInterceptor = new RetryInterceptor(3);

    private Context context;

    private HttpsConfig(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept and contexts passed on later calls are ignored. A
     * null first context leaves the version and package headers empty.
     */
    public static HttpsConfig getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new HttpsConfig(context);
            }
        }
        return instance;
    }

    public HttpsApi getHttpsService() {
        return httpsApi;
    }

    /**
     * Returns 0 once the client is built. Returns -1 when the prefix is empty, no host can be
     * taken from it, or an SSL-setup exception is caught.
     */
    public int init(String urlPrefix) {
        LogUtil.i(TAG, "init");
        if (TextUtils.isEmpty(urlPrefix)) {
            LogUtil.e(TAG, "init baseUrl null");
            return -1;
        }
        LogUtil.d(TAG, "baseUrl:");
        String host = resourceEnvConfig.getHost(urlPrefix);
        if (TextUtils.isEmpty(host)) {
            LogUtil.e(TAG, "init host null");
            return -1;
        }
        // The host is registered before the client exists because the installed verifier only
        // accepts listed hosts. It stays listed even if a later step fails.
        SSLConfig.addTrustedHost(host);
        try {
            SslContextProvider sslContext = SslContextProvider.getInstance(context);
            client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            return chain.proceed(chain.request());
                        }
                    })
                    .sslSocketFactory(sslContext, sslContext.getTrustManager())
                    .hostnameVerifier(SSLConfig.getHostNameVerifier())
                    .build();
            Retrofit.Builder factoryBuilder = new Retrofit.Builder();
            factoryBuilder.addConverterFactory(ConverterFactories.create());
            // Retrofit throws IllegalArgumentException for a base URL that does not end in '/',
            // and that unchecked exception is not among those caught below.
            factoryBuilder.baseUrl(urlPrefix);
            factoryBuilder.client(client);
            retrofit = factoryBuilder.build();
            // httpsApi is assigned last, so a caught exception leaves the previous implementation
            // in place.
            httpsApi = retrofit.create(HttpsApi.class);
            return 0;
        } catch (CertificateException e) {
            LogUtil.e(TAG, "CertificateException " + e.getMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("IOException ")));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "NoSuchAlgorithmException " + e.getMessage());
        } catch (KeyStoreException e) {
            LogUtil.e(TAG, "KeyStoreException " + e.getMessage());
        } catch (KeyManagementException e) {
            LogUtil.e(TAG, "KeyManagementException " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, "IllegalAccessException " + e.getMessage());
        }
        return -1;
    }

    /**
     * Unlike init(String), this reports nothing to the caller. Any failed check just logs and
     * returns, leaving the earlier client and HttpsApi in use.
     */
    public void init() {
        LogUtil.i(TAG, "init");
        String baseUrl = resourceEnvConfig.getDevCloudBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            LogUtil.e(TAG, "init baseUrl null");
            return;
        }
        // UID and AT are only checked for presence here. The interceptor reads them again on each
        // request, so values changed in ResourceEnvConfig later are sent without a new init.
        if (TextUtils.isEmpty(resourceEnvConfig.getUID()) || TextUtils.isEmpty(resourceEnvConfig.getAT())) {
            LogUtil.e(TAG, "init account info null");
            return;
        }
        String host = resourceEnvConfig.getHost(baseUrl);
        if (TextUtils.isEmpty(host)) {
            LogUtil.e(TAG, "init host null");
            return;
        }
        SSLConfig.addTrustedHost(host);
        try {
            SslContextProvider sslContext = SslContextProvider.getInstance(context);
            client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // A fresh trace id, "dm" followed by the current epoch milliseconds,
                            // is made for each request and logged below.
                            String header = "dm" + System.currentTimeMillis();
                            String pkg = context != null ? context.getPackageName() : "";
                            request = request.newBuilder()
                                    .header("uid", resourceEnvConfig.getUID())
                                    .header("authorization", "Bearer " + resourceEnvConfig.getAT())
                                    .header("traceid", header)
                                    .header("x-os-type", OS_TYPE)
                                    .header("x-app-version-code", getVersionCode(context))
                                    .header("x-tail-app-id", TAIL_APP_ID)
                                    .header("x-pkg-name", pkg)
                                    .header("Content-Type", "application/json;charset=UTF-8")
                                    .build();
                            LogUtil.i(TAG, TextBuilders.concatString("traceid:", header));
                            return chain.proceed(request);
                        }
                    })
                    .addInterceptor(retryInterceptor)
                    .sslSocketFactory(sslContext, sslContext.getTrustManager())
                    .hostnameVerifier(SSLConfig.getHostNameVerifier())
                    .build();
            Retrofit.Builder factoryBuilder = new Retrofit.Builder();
            factoryBuilder.addConverterFactory(ConverterFactories.create());
            factoryBuilder.baseUrl(baseUrl);
            factoryBuilder.client(client);
            retrofit = factoryBuilder.build();
            httpsApi = retrofit.create(HttpsApi.class);
        } catch (CertificateException e) {
            LogUtil.e(TAG, "CertificateException " + e.getMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("IOException ")));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "NoSuchAlgorithmException " + e.getMessage());
        } catch (KeyStoreException e) {
            LogUtil.e(TAG, "KeyStoreException " + e.getMessage());
        } catch (KeyManagementException e) {
            LogUtil.e(TAG, "KeyManagementException " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, "IllegalAccessException " + e.getMessage());
        }
    }

    /**
     * Reads the int versionCode of this app's own package as a string. Returns an empty string for
     * a null context or package manager, a missing package or null info.
     */
    private static String getVersionCode(Context context) {
        String versionCode = "";
        try {
            if (context != null && context.getPackageManager() != null) {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info != null) {
                    versionCode = String.valueOf(info.versionCode);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "NameNotFound");
        }
        return versionCode;
    }
}
