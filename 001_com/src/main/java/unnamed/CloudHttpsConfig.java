/*
 * Builds a Retrofit ApiService on an OkHttp client that adds account credentials and app
 * identification headers to each request. getInstance lazily creates a single instance, using
 * double-checked locking on a static lock object. init reads the URLs and country code from
 * ConfigManager and copies them into ResourceEnvConfig. It builds the client only when the URL,
 * the host taken from it, and the account uid and access token are all non-empty. setDevId and
 * clearDevId change a volatile field that the interceptor reads on every request, so a device id
 * set after init still reaches later requests.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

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

public final class CloudHttpsConfig {
    /**
     * Must stay volatile so that a thread passing the unlocked null check sees a fully constructed
     * instance.
     */
    private static volatile CloudHttpsConfig instance;
    private static final Object object;
    private Context context;
    private AccountInfo accountInfo;
    private ApiService apiService;
    private volatile String devId;
    private OkHttpClient httpClient;

    static {
        object = new Object();
    }

    private CloudHttpsConfig(final Context context) {
        super();
        this.context = context;
    }

    /**
     * Only the context from the first call is stored; contexts passed on later calls are ignored
     * once the instance exists.
     */
    public static CloudHttpsConfig getInstance(final Context context) {
        if (CloudHttpsConfig.instance == null) {
            synchronized (CloudHttpsConfig.object) {
                if (CloudHttpsConfig.instance == null) {
                    CloudHttpsConfig.instance = new CloudHttpsConfig(context);
                }
            }
        }
        return CloudHttpsConfig.instance;
    }

    public final void clearDevId() {
        // The interceptor treats an empty devId as absent, so after this call requests carry no
        // devId header.
        this.devId = "";
    }

    /**
     * Returns null until a call to init reaches the end of its try block; a failed init leaves any
     * earlier service in place.
     */
    public final ApiService getApiService() {
        return this.apiService;
    }

    /**
     * Safe to call again: each successful run replaces httpClient and apiService, and each early
     * return leaves both unchanged.
     */
    public final void init() {
        LogUtil.i("HttpsConfig", new String[]{"init"});
        this.accountInfo = AccountInfo.getInstance(this.context);
        final ConfigManager configManager = ConfigManager.getInstance();
        final String httpsUrl = configManager.getHttpsUrl();
        final String pluginPlatformUrl = configManager.getPluginPlatformUrl();
        final ResourceEnvConfig resourceConfig = ResourceEnvConfig.getInstance();
        // These three values are pushed before any check below, so ResourceEnvConfig is updated
        // even when init gives up.
        resourceConfig.setDevCloudBaseUrl(httpsUrl);
        resourceConfig.setPluginPlatformUrl(pluginPlatformUrl);
        resourceConfig.setCountryCode(configManager.getCountryCode());
        if (TextUtils.isEmpty(httpsUrl)) {
            LogUtil.e("HttpsConfig", "init httpsUrl null");
            return;
        }
        final String host = ConfigManager.getInstance().getHost2(httpsUrl);
        if (TextUtils.isEmpty(host)) {
            LogUtil.e("HttpsConfig", "init host null");
            return;
        }
        // Uid and token are checked only here; the interceptor reads them from accountInfo on each
        // request, so their later values are what get sent.
        if (TextUtils.isEmpty(this.accountInfo.getUid()) || TextUtils.isEmpty(this.accountInfo.getAccessToken())) {
            LogUtil.e("HttpsConfig", "init account info null");
            return;
        }
        // Registers the host so the TrustedHostVerifier set on the client below accepts it.
        SslConfig.addTrustedHost(host);
        try {
            final SslContextProvider sslContextProvider = SslContextProvider.getInstance(this.context);
            this.httpClient = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).addInterceptor(new Interceptor() {
                @Override
                public final Response intercept(final Chain chain) throws IOException {
                    final Request request = chain.request();
                    // Built from the current millisecond, so two requests in the same millisecond
                    // share a trace id.
                    final String traceId = "dm" + System.currentTimeMillis();
                    final Context currentContext = CloudHttpsConfig.this.context;
                    String versionCode = "";
                    String packageName;
                    if (currentContext != null) {
                        packageName = CloudHttpsConfig.this.context.getApplicationContext().getPackageName();
                    } else {
                        packageName = "";
                    }
                    // header() replaces any existing header of the same name on the outgoing
                    // request.
                    final Request.Builder authBuilder = request.newBuilder().header("uid", CloudHttpsConfig.this.accountInfo.getUid()).header("authorization", "Bearer " + CloudHttpsConfig.this.accountInfo.getAccessToken()).header("traceid", traceId).header("x-os-type", "android");
                    if (CloudHttpsConfig.this.context == null) {
                        LogUtil.e("HttpsConfig", "context null");
                    } else {
                        try {
                            // If the lookup fails, versionCode stays empty and the authBuilder is still
                            // sent with an empty value.
                            final PackageInfo packageInfo = CloudHttpsConfig.this.context.getApplicationContext().getPackageManager().getPackageInfo(CloudHttpsConfig.this.context.getPackageName(), 0);
                            if (packageInfo != null) {
                                versionCode = String.valueOf(packageInfo.versionCode);
                            }
                        }
                        catch (PackageManager.NameNotFoundException ex) {
                            LogUtil.e("HttpsConfig", "NameNotFound");
                        }
                    }
                    final Request.Builder requestBuilder = authBuilder.header("x-app-version-code", versionCode).header("x-tail-app-id", "magiclinksvc").header("x-pkg-name", packageName).header("Content-Type", "application/json;charset=UTF-8");
                    if (!TextUtils.isEmpty(CloudHttpsConfig.this.devId)) {
                        LogUtil.i("HttpsConfig", new String[] { "add devId" });
                        // addHeader appends rather than replaces, so a request that already has a
                        // devId header ends up with two.
                        requestBuilder.addHeader("devId", CloudHttpsConfig.this.devId);
                    }
                    final String[] array = new String[1];
                    array[0] = TextBuilders.concatString("traceid:", traceId);
                    LogUtil.i("HttpsConfig", array);
                    return chain.proceed(requestBuilder.build());
                }
            }).sslSocketFactory(sslContextProvider, sslContextProvider.getTrustManager()).hostnameVerifier(new SslConfig.TrustedHostVerifier()).build();
            final Retrofit.Builder builder = new Retrofit.Builder();
            builder.addConverterFactory(ConverterFactories.create());
            builder.baseUrl(httpsUrl);
            builder.client(this.httpClient);
            // Reached only when building the SSL provider and client throws nothing; every catch
            // below logs the exception message and returns without setting apiService.
            this.apiService = builder.build().create(ApiService.class);
        }
        catch (CertificateException ex) {
            LogUtil.e("HttpsConfig", "CertificateException " + ex.getMessage());
            return;
        }
        catch (IOException ex) {
            LogUtil.e("HttpsConfig", CommonHelpers.appendIoError(ex, new StringBuilder("IOException ")));
            return;
        }
        catch (NoSuchAlgorithmException ex) {
            LogUtil.e("HttpsConfig", "NoSuchAlgorithmException " + ex.getMessage());
            return;
        }
        catch (KeyStoreException ex) {
            LogUtil.e("HttpsConfig", "KeyStoreException " + ex.getMessage());
            return;
        }
        catch (KeyManagementException ex) {
            LogUtil.e("HttpsConfig", "KeyManagementException " + ex.getMessage());
            return;
        }
        catch (IllegalAccessException ex) {
            LogUtil.e("HttpsConfig", "IllegalAccessException " + ex.getMessage());
            return;
        }
    }

    /**
     * Empty or null ids are ignored, so clearDevId is the only way to remove a stored id.
     */
    public final void setDevId(final String devId) {
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e("HttpsConfig", "setDevId null");
            return;
        }
        this.devId = devId;
    }
}
