/*
 * Sends HA messages to a server as encrypted text. A single instance loads the server URL and an
 * RSA public key from assets and builds an OkHttp/Retrofit client. postMagicLinkSdkHAMessage turns
 * the allowed keys of a map into one "key:value|…" string. It encrypts that string in chunks,
 * joins the hex of each chunk with '|', and posts the result without waiting. serverUrl, rsaPublic
 * and haAPI are shared state guarded by the instance lock. The init methods or setServerUrl can be
 * called again later, and each post reads whatever values are current.
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.EncryptRSA;
import com.hihonor.hwddmp.utils.RandomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import unnamed.SslContextProvider;

/**
 * Posts encrypted HA messages to the HA server
 */
public class MagicLinkSdkHAReporter {
    /**
     * Property: TAG
     */
    public static final String TAG = "MagicLink";

    /**
     * Property: MODULE
     */
    public static final String MODULE = "[Common][DFx][MagicLinkSdkHAReporter]";
    /**
     * Result codes returned by the init and post methods. The constructor ignores them, so a
     * failed init is only seen as an error from a later post.
     */
    public static final int UNKNOWN_ERROR = 10305000;
    public static final int SUCCESS = 10305001;
    public static final int INVALID_MESSAGE = 10305002;
    public static final int HA_API_NULL = 10305011;
    public static final int GET_SERVER_URL_FAILED = 10305012;
    public static final int GET_TRUST_MANAGER_FAILED = 10305013;
    public static final int GET_SOCKET_FACTORY_FAILED = 10305014;
    public static final int GET_RSA_PUB_KEY_FAILED = 10305021;
    public static final int ENCRYPT_MESSAGE_FAILED = 10305023;
    /**
     * volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile MagicLinkSdkHAReporter instance = null;
    /**
     * Only these keys are sent, and in this order. Map entries with other keys, or with null
     * values, are dropped.
     */
    private final String[] keysList = {"prdID", "prdName", "manufactureID", "manufactureName", "prdTypeId",
        "prdTypeName", "protocolType", "supportNetCfg", "supportRegister", "pinMode", "authMode", "supportCloudCtrl",
        // device info
        "netCfgWlan", "udid", "sn", "mac", "devModel", "subDevType", "firmwareVersion", "sdkVersion", "hardwareVersion",
        //extra info
        "code", "ret", "failure_info"};
    private byte[] rsaPublic;
    private String serverUrl = null;
    private HAMagicLinkSdkApi haAPI = null;

    /**
     * Creates the instance even if either init fails. Callers can retry by calling initHttpsClient
     * or initRSAPublicKey again.
     */
    private MagicLinkSdkHAReporter(Context context) {
        initHttpsClient(context);
        initRSAPublicKey(context);
    }

    /**
     * get one instance of  MagicLinkSdkHAReporter
     *
     * @param context magicLinkSdk Context
     * @return one instance of  MagicLinkSdkHAReporter
     */
    public static MagicLinkSdkHAReporter getInstance(Context context) {
        // The context is only used on the first call. Later calls get the existing instance
        // whatever context they pass.
        if (instance == null) {
            synchronized (MagicLinkSdkHAReporter.class) {
                if (instance == null) {
                    instance = new MagicLinkSdkHAReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * get the base64-decoded rsa public key from asset ha_rsa_key.pub
     *
     * @param context magicLinkSdk Context
     * @return rsa public key byte array if success, or return null
     */
    private byte[] getRSAPublicKeyFromFile(Context context) {
        try (InputStream inputStream = context.getAssets().open("ha_rsa_key.pub")) {
            // The whole asset is read in one read call sized by available(). A short read is
            // treated as failure rather than looping.
            int size = inputStream.available();
            byte[] content = new byte[size];
            if (inputStream.read(content) != size) {
                Log.e(TAG, MODULE + "getRSAPublicKeyFromFile: get rsa public key from file failed");
                return null;
            }
            // The asset holds Base64 text, and the decoded bytes are the key handed to EncryptRSA.
            content = Base64.getDecoder().decode(new String(content, StandardCharsets.UTF_8));
            return content;
        } catch (IOException e) {
            Log.e(TAG, MODULE + "getRSAPublicKeyFromFile: IOException: " + e.getMessage());
            return null;
        }
    }

    /**
     * get ServerUrl if exists in asset common_uri_config.json
     *
     * @param context magicLinkSdk Context
     * @return extracted ServerUrl if success, or return null
     */
    private String getServerUrlFromFile(Context context) {
        try (InputStream inputStream = context.getAssets().open("common_uri_config.json")) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            if (inputStream.read(buffer) != size) {
                return null;
            }
            String jsonContent = new String(buffer, 0, size, StandardCharsets.UTF_8);
            JSONObject configObject = new JSONObject(jsonContent);
            // Reads the object stored under the key "1". optString returns "" when HAUri is
            // missing, and initHttpsClient treats "" the same as null.
            JSONObject commonUriConfig = configObject.optJSONObject(String.valueOf(1));
            return commonUriConfig == null ? null : commonUriConfig.optString("HAUri");
        } catch (IOException e) {
            Log.e(TAG, MODULE + "getServerUrlFromFile: IOException: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, MODULE + "getServerUrlFromFile: JSONException: " + e.getMessage());
        }
        return null;
    }

    /**
     * Interceptor added to every request. It logs the Request-Id header sent by the post together
     * with the HTTP status code.
     */
    private static Response logResponse(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Log.i(TAG, MODULE + "requestId=" + request.header("Request-Id") + ", return=" + response.code());
        return response;
    }

    /**
     * init https client for the HA server
     *
     * @param context magicLinkSdk Context
     * @return SUCCESS(10305001) if success
     * @see #GET_SERVER_URL_FAILED
     * @see #GET_SOCKET_FACTORY_FAILED
     */
    public int initHttpsClient(Context context) {
        synchronized (this) {
            // The URL is only read from the asset when none is set. A value set earlier through
            // setServerUrl is kept and used as the base URL.
            if (serverUrl == null || serverUrl.equals("")) {
                serverUrl = getServerUrlFromFile(context);
            }
            Log.i(TAG, MODULE + "initHttpsClient: server url is " + serverUrl);
            if (serverUrl == null || serverUrl.equals("")) {
                return GET_SERVER_URL_FAILED;
            }
            try {
                SslContextProvider sslContextProvider = SslContextProvider.create(context);
                OkHttpClient okHttpClient = new OkHttpClient.Builder().sslSocketFactory(
                        sslContextProvider, sslContextProvider.getTrustManager()).addInterceptor(
                        MagicLinkSdkHAReporter::logResponse).build();

                Retrofit.Builder factoryBuilder = new Retrofit.Builder();
                factoryBuilder.baseUrl(serverUrl);
                factoryBuilder.client(okHttpClient);

                // haAPI is only replaced on success. After an exception the previous client, if
                // any, stays in use.
                haAPI = factoryBuilder.build().create(HAMagicLinkSdkApi.class);

            } catch (CertificateException exception) {
                Log.e(TAG, MODULE + "CertificateException " + exception.getMessage());
                return GET_SOCKET_FACTORY_FAILED;
            } catch (IOException exception) {
                Log.e(TAG, MODULE + "IOException " + exception.getMessage());
                return GET_SOCKET_FACTORY_FAILED;
            } catch (NoSuchAlgorithmException exception) {
                Log.e(TAG, MODULE + "NoSuchAlgorithmException " + exception.getMessage());
                return GET_SOCKET_FACTORY_FAILED;
            } catch (KeyStoreException exception) {
                Log.e(TAG, MODULE + "KeyStoreException " + exception.getMessage());
                return GET_SOCKET_FACTORY_FAILED;
            } catch (KeyManagementException exception) {
                Log.e(TAG, MODULE + "KeyManagementException " + exception.getMessage());
                return GET_SOCKET_FACTORY_FAILED;
            } catch (IllegalAccessException exception) {
                Log.e(TAG, MODULE + "IllegalAccessException " + exception.getMessage());
                return GET_SOCKET_FACTORY_FAILED;
            }
            return SUCCESS;
        }
    }

    /**
     * get rsa public key from file
     *
     * @param context magicLinkSdk Context
     * @return SUCCESS(10305001) if success
     * @see #GET_RSA_PUB_KEY_FAILED
     */
    public int initRSAPublicKey(Context context) {
        synchronized (this) {
            // Assigns and tests in one step, so a failed load also clears any key loaded before.
            if ((rsaPublic = getRSAPublicKeyFromFile(context)) == null) {
                return GET_RSA_PUB_KEY_FAILED;
            }
            return SUCCESS;
        }
    }

    /**
     * post message of HA to server
     *
     * @param messageId messageId
     * @param messageMap messageMap
     * @return SUCCESS(10305001) if success
     * @see #GET_RSA_PUB_KEY_FAILED
     * @see #GET_SERVER_URL_FAILED
     * @see #HA_API_NULL
     * @see #INVALID_MESSAGE
     * @see #ENCRYPT_MESSAGE_FAILED
     */
    public int postMagicLinkSdkHAMessage(String messageId, HashMap<String, String> messageMap) {
        byte[] rsaKey;
        String url;
        HAMagicLinkSdkApi api;
        // Takes all three fields under the lock so one call sees a matching set. The encryption
        // and the post then run without holding the lock.
        synchronized (this) {
            rsaKey = rsaPublic;
            url = serverUrl;
            api = haAPI;
        }
        if (rsaKey == null) {
            return GET_RSA_PUB_KEY_FAILED;
        }
        if (url == null || url.equals("")) {
            return GET_SERVER_URL_FAILED;
        }
        if (api == null) {
            return HA_API_NULL;
        }
        // Example: {udid:"a", prdID:"p", other:"x"} becomes "prdID:p|udid:a". The order follows
        // keysList, and "other" is dropped.
        StringBuilder msgBuilder = new StringBuilder();
        for (String key : keysList) {
            if (messageMap.get(key) != null) {
                if (msgBuilder.length() != 0) {
                    msgBuilder.append('|');
                }
                msgBuilder.append(key).append(':').append(messageMap.get(key));
            }
        }
        String message = msgBuilder.toString();
        if (message.equals("")) {
            return INVALID_MESSAGE;
        }

        byte[] plainData = message.getBytes(StandardCharsets.UTF_8);
        // the message is encrypted in chunks of at most this many bytes
        int maxEncryptLen = 170;
        StringBuilder cipherData = new StringBuilder();

        try {
            byte[] encBuffer;
            // Each slice is [i, min(i+170, length)). A 400-byte message gives slices 0–170,
            // 170–340 and 340–400, so three ciphertexts are joined by '|'.
            for (int i = 0; i < plainData.length; i += maxEncryptLen) {
                encBuffer = EncryptRSA.encryptMessageWithECBSHA1(
                    Arrays.copyOfRange(plainData, i, Math.min(i + maxEncryptLen, plainData.length)), rsaKey);
                if (encBuffer == null) {
                    Log.e(TAG, "postMagicLinkSdkHAMessage: encrypt message end with null");
                    return ENCRYPT_MESSAGE_FAILED;
                }
                if (cipherData.length() != 0) {
                    cipherData.append('|');
                }
                cipherData.append(CommonUtils.bytesToHexString(encBuffer));
            }
        } catch (InvalidKeySpecException exception) {
            Log.e(TAG, MODULE + "postMagicLinkSdkHAMessage: InvalidKeySpecException: " + exception.getMessage());
        } catch (InvalidKeyException exception) {
            Log.e(TAG, MODULE + "postMagicLinkSdkHAMessage: InvalidKeyException: " + exception.getMessage());
        } catch (IllegalBlockSizeException exception) {
            Log.e(TAG, MODULE + "postMagicLinkSdkHAMessage: IllegalBlockSizeException: " + exception.getMessage());
        } catch (BadPaddingException exception) {
            Log.e(TAG, MODULE + "postMagicLinkSdkHAMessage: BadPaddingException: " + exception.getMessage());
        }
        // When none of the chunks were encrypted, for example after an exception on the first
        // chunk, nothing is posted and ENCRYPT_MESSAGE_FAILED is returned.
        if (cipherData.length() == 0) {
            Log.e(TAG, "postMagicLinkSdkHAMessage: encrypt message failed");
            return ENCRYPT_MESSAGE_FAILED;
        }
        String msgStr = cipherData.toString();
        RequestBody requestBody = RequestBody.create(msgStr, MediaType.parse("text/plain;charset=UTF-8"));

        // The id is logged here and sent with the request, so it can be matched with the
        // interceptor's log line and the callback logs.
        String requestId = RandomUtils.generateRandomIntString(6);
        Log.i(TAG, MODULE + "postMagicLinkSdkHAMessage: post, requestId=" + requestId);

        String reportUrl = url + "/common/common2";
        // The last header argument is the length of the hex text in characters, not the length of
        // the plain message.
        Call<ResponseBody> shareRequest = api.postMessage(reportUrl, requestId, messageId,
            String.valueOf(msgStr.length()), requestBody);

        // enqueue runs the request on OkHttp's threads and returns at once. SUCCESS below only
        // means the request was queued, and the outcome is only logged.
        shareRequest.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Called for any HTTP response, including error status codes. The code itself is
                // logged by logResponse.
                Log.i(TAG, "postMagicLinkSdkHAMessage: postSucc " + requestId);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.w(TAG, "postMagicLinkSdkHAMessage: postFailed " + requestId + " " + t.getMessage());
            }
        });
        return SUCCESS;
    }

    /**
     * set server url
     *
     * @param serverUrl ha server url
     */
    public void setServerUrl(String serverUrl) {
        // Only the field changes here. haAPI keeps the base URL it was built with until
        // initHttpsClient runs again.
        synchronized (this) {
            this.serverUrl = serverUrl;
        }
    }

}
