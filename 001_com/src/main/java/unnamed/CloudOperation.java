/*
 * Sends device-management requests to a cloud HTTPS API and turns each reply into a JSON result
 * string. request() checks the operation path, the account, the API service and the network.
 * buildRequestBody() then builds a JSON body for that path, the API service posts it, and
 * parseResponseData() checks the reply and may store values from it. Registration steps pass state
 * through instance fields: a challenge stores sn1, sn2 and pubKey; an apply stores regId,
 * verifyCode, homeId and mqttUrl; a register creates devSecretKey, encrypts it with pubKey and,
 * when the device registers itself, saves the credentials. So challenge and apply must run in this
 * process before register, verifycode or secret refresh. Saved values are written by
 * saveEncryptedConfig() and read by getDeviceInfo() as IV and ciphertext pairs in the
 * "CloudDevice" preferences, decrypted with an AES-GCM key from the Android key store.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.clouddevicemanager.dfx.FaultType;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process, made by getInstance(). Its fields are plain mutable state that each
 * request may overwrite, so a later request reads whatever the most recent request of another kind
 * left behind.
 */
public final class CloudOperation {
    private static final String LOG_CLOUD_OPERATION_TAG = "CloudOperation";
    /**
     * Volatile so the unlocked first null check in getInstance() sees a fully built instance once
     * another thread has published it.
     */
    private static volatile CloudOperation instance;
    private final static Object instanceLock = new Object();
    private Context mContext;
    /**
     * Preferences file "CloudDevice". getDeviceInfo() looks for it on disk as CloudDevice.xml
     * before reading, and clearConfig() empties it.
     */
    private SharedPreferences prefs = null;
    /**
     * Set from the register/apply response and sent back unchanged by the verifycode request,
     * which reads no bundle values.
     */
    private String regId;
    /**
     * Filled together with regId from the apply response; both must be non-empty for apply to
     * succeed.
     */
    private String verifyCode;
    /**
     * Device id from the latest register response, saved only on self registration.
     */
    private String devId;
    /**
     * Device secret from the register response. Empty until a register succeeds, and saved under
     * "ivSecret"/"secret" on self registration.
     */
    private String secret;
    /**
     * Set by every apply request, even to "" when the bundle has no homeId, and saved at self
     * registration only when non-empty.
     */
    private String homeId = "";
    /**
     * Copied from the bundle by the challenge request; the secret refresh request later uses it in
     * both its hash and its signature.
     */
    private String sn1 = "";
    /**
     * Challenge value returned by the server. A challenge response without it is reported as
     * invalid, but the field has already been overwritten by then.
     */
    private String sn2;
    /**
     * Hex text of 8 fresh random bytes, made on each register request. It is sent RSA-encrypted,
     * appended to the sign source, and saved after a successful self registration.
     */
    private String devSecretKey;
    /**
     * Server public key from the challenge response. It is replaced only when a response carries a
     * non-empty one, so an older key stays in use otherwise.
     */
    private String pubKey;
    /**
     * Set only by oauth2_auth register requests; saved on self registration when non-empty.
     */
    private String oauthKey = "";
    private String oauthSecret = "";
    /**
     * Second entry of the urls list in a self-registration apply response; saved after a self
     * registration succeeds.
     */
    private String mqttUrl;
    /**
     * Recorded only for self-registering register requests, so the stored auth type matches the
     * credentials that get saved.
     */
    private String authType;
    /**
     * Supplies the ApiService used for every request and holds a devId that request() and
     * clearConfig() set or clear.
     */
    private CloudHttpsConfig httpsConfig;
    private ArrayList faultCodes = new ArrayList();
    private ArrayList productKeys = new ArrayList();
    private ArrayList secretIds = new ArrayList();
    /**
     * Keeps the given Context for preferences, the system connectivity service and the files
     * directory, so the Context must stay valid for the life of the process.
     */
    private CloudOperation(Context context) {
        mContext = context;
        httpsConfig = CloudHttpsConfig.getInstance(context);
        prefs = mContext.getSharedPreferences("CloudDevice", Context.MODE_PRIVATE);

        faultCodes.add("H003");
        faultCodes.add("H004");
        faultCodes.add("H005");
        faultCodes.add("H006");
        faultCodes.add("H007");
        faultCodes.add("H008");
        faultCodes.add("H009");
        faultCodes.add("H010");

        productKeys.add("PRODUCT_KEY_PLACEHOLDER_1");
        productKeys.add("PRODUCT_KEY_PLACEHOLDER_2");
        productKeys.add("PRODUCT_KEY_PLACEHOLDER_3");
        productKeys.add("PRODUCT_KEY_PLACEHOLDER_4");
        productKeys.add("PRODUCT_KEY_PLACEHOLDER_5");
        productKeys.add("PRODUCT_KEY_PLACEHOLDER_6");
        productKeys.add("PRODUCT_KEY_PLACEHOLDER_7");
        productKeys.add("PRODUCT_KEY_PLACEHOLDER_8");

        secretIds.add("SECRET_ID_PLACEHOLDER_1");
        secretIds.add("SECRET_ID_PLACEHOLDER_2");
        secretIds.add("SECRET_ID_PLACEHOLDER_3");
        secretIds.add("SECRET_ID_PLACEHOLDER_4");
        secretIds.add("SECRET_ID_PLACEHOLDER_5");
        secretIds.add("SECRET_ID_PLACEHOLDER_6");
        secretIds.add("SECRET_ID_PLACEHOLDER_7");
        secretIds.add("SECRET_ID_PLACEHOLDER_8");
    }

    /**
     * Double-checked locking: only the first caller's context is used, and later calls return the
     * same object whatever context they pass.
     */
    public static CloudOperation getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new CloudOperation(context);
                }
                return instance;
            }
        } else {
            return instance;
        }
    }

    /**
     * Returns a JSON string in every case: a fault or error JSON built by CloudHelper, a fault
     * from parseResponseData(), or the server's raw reply text when everything succeeds. The
     * checks run in a fixed order (operation type, account, API service, network, body build), and
     * the first one that fails decides the fault returned. The HTTP call blocks, so this must run
     * off the main thread.
     */
    public final String request(Bundle data) {
        final String operType = data.getString("operationType");
        LogUtil.i(LOG_CLOUD_OPERATION_TAG, "httpsOperation operationType:" + operType);
        if (TextUtils.isEmpty(operType)) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "httpsOperation type null");
            return CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT,
                LOG_CLOUD_OPERATION_TAG, "operationType");
        }
        // For a challenge with usage 1, the stored device id is handed to httpsConfig before the
        // account check, so it stays set even when the request stops at a later check.
        if ("/device/mgmt/v1/register/challenge".equals(operType)) {
            if (data.getInt("usage") == 1) {
                String devIdStr = getDeviceInfo("ivDevId", "devId");
                httpsConfig.setDevId(devIdStr);
            }
        }
        // The alias request takes its devId from the bundle instead of storage and sets it on
        // httpsConfig the same way.
        if ("/device/mgmt/v1/device/alias".equals(operType)) {
            String devId = data.getString("devId");
            httpsConfig.setDevId(devId);
        }
        // Both the user id and the account token must be non-empty; otherwise nothing is sent.
        if (TextUtils.isEmpty(AccountInfo.getInstance(mContext).getUserId())
            || TextUtils.isEmpty(AccountInfo.getInstance(mContext).getAccountToken())) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "httpsOperation no account info");
            return CloudHelper.buildFaultJson(FaultType.NO_ACCOUNT_INFO_FAULT,
                LOG_CLOUD_OPERATION_TAG, operType);
        }

        // A missing API service is reported with the same no-account fault code, tagged
        // "getHttpsService" instead of the operation type.
        ApiService apiService = httpsConfig.getApiService();
        if (apiService == null) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "httpsOperation api null");
            return CloudHelper.buildFaultJson(FaultType.NO_ACCOUNT_INFO_FAULT,
                LOG_CLOUD_OPERATION_TAG, "getHttpsService");
        }
        // the network counts as available only when connected and validated
        boolean isNetworkAvailable;
        // A connected network is not enough: the active network must also carry the VALIDATED
        // capability. For example, a Wi-Fi network behind a captive portal is connected but not
        // validated, so this yields false and NO_AVAILABLE_NETWORK_FAULT.
        ConnectivityManager connectivityManager =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            LogUtil.e("CommonUtils", "isNetworkAvailable connectivityManager null");
            isNetworkAvailable = false;
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            LogUtil.i("CommonUtils", "isConnected:" + isConnected);
            NetworkCapabilities networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities == null) {
                LogUtil.e("CommonUtils", "isNetworkValidate networkCapabilities null");
                isNetworkAvailable = false;
            } else {
                boolean isValidated =
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                LogUtil.i("CommonUtils", "isValidate:" + isValidated);
                isNetworkAvailable = isConnected && isValidated;
            }
        }
        if (!isNetworkAvailable) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "httpsOperation network not available");
            return CloudHelper.buildFaultJson(FaultType.NO_AVAILABLE_NETWORK_FAULT,
                LOG_CLOUD_OPERATION_TAG, operType);
        }
        try {
            // A null body means a required bundle value was missing, a signature or key step
            // failed, or the path is unknown.
            JSONObject body = buildRequestBody(data);
            if (body == null) {
                LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateRequestBody fail");
                return CloudHelper.buildFaultJson(
                    FaultType.BUILD_REQUEST_EXCEPTION_FAULT, LOG_CLOUD_OPERATION_TAG, operType);
            }
            String requestBody = body.toString();
            // The body is posted as UTF-8 JSON to the path named by the operation type, and
            // execute() waits for the reply on the calling thread.
            ResponseBody responseBody = CloudHelper.extractBody(apiService.getResponse(operType,
                RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), requestBody))
                .execute());
            if (responseBody == null) {
                LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                    "httpsOperation operationType:" + operType + " responseBody null");
                return CloudHelper.buildFaultJson(FaultType.RESPONSE_NULL_FAULT,
                    LOG_CLOUD_OPERATION_TAG, operType);
            }
            // string() reads the whole body at once, and the body can be read only once, so
            // responseStr is the sole copy kept.
            String responseStr = responseBody.string();
            Map responseMap = JsonMapUtils.parseMap(responseStr);
            if (responseMap == null) {
                LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                    "httpsOperation operationType:" + operType + " map null");
                return CloudHelper.buildFaultJson(FaultType.RESPONSE_NULL_FAULT,
                    LOG_CLOUD_OPERATION_TAG, operType);
            }
            // Success is errorCode "0". The device list path also accepts "201307", so a reply
            // {"errorCode":"201307"} for that path goes on to parsing, while any other path with
            // that code gets an error JSON carrying errorCode and errorDesc.
            String responseCode = (String) responseMap.get("errorCode");
            // the device list request also accepts error code 201307
            if (!"0".equals(responseCode)
                && !("/device/mgmt/v1/device/list".equals(operType)
                && "201307".equals(responseCode))) {
                String errDesc = (String) responseMap.get("errorDesc");
                LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                    "request " + operType + " errCode:" + responseCode + ", " + errDesc);
                return CloudHelper.buildErrorJson(responseCode, errDesc,
                    LOG_CLOUD_OPERATION_TAG, operType);
            }
            // Self registration controls whether parseResponseData() saves credentials and the
            // MQTT URL.
            boolean isSelfRegister = data.getBoolean("selfRegister", false);
            String httpsPayload = parseResponseData(operType, isSelfRegister, responseMap);
            if (httpsPayload == null) {
                LogUtil.e(LOG_CLOUD_OPERATION_TAG, "parseResponseData null");
                return CloudHelper.buildFaultJson(
                    FaultType.RESPONSE_NULL_FAULT, LOG_CLOUD_OPERATION_TAG, operType);
            }
            // A payload whose errorCode is not "0" is a fault from parseResponseData() and is
            // returned in place of the reply. Otherwise the caller gets the server's raw text, so
            // list data that is only logged here still reaches it.
            if (!"0".equals(new JSONObject(httpsPayload).optString("errorCode", ""))) {
                return httpsPayload;
            }
            return responseStr;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            String localizedMessage = e.getLocalizedMessage();
            LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                "httpsOperation " + operType + " exception:" +
                    (localizedMessage == null ? "string to replace is null"
                        : localizedMessage.replaceAll("\\d+", "*")));
        }
        return CloudHelper.buildFaultJson(FaultType.REQUEST_EXCEPTION_FAULT,
            LOG_CLOUD_OPERATION_TAG, operType);
    }


    /**
     * Builds the request JSON for one operation path from the bundle and from fields set by
     * earlier requests, and may overwrite those fields (authType, oauth values, devSecretKey, sn1,
     * homeId). Missing inputs return null. In several cases a JSONException is only logged and the
     * partly filled body is still returned.
     */
    private JSONObject buildRequestBody(Bundle data) {
        String operationType = data.getString("operationType");
        if (TextUtils.isEmpty(operationType)) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "httpsOperation type null");
            return null;
        }
        JSONObject body = new JSONObject();
        switch (operationType) {
            case "/device/mgmt/v1/register/":
                // Register needs a non-empty authType; it selects the signing branch below.
                String authType = data.getString("authType", "");
                if (TextUtils.isEmpty(authType)) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateRegisterRequest authType null");
                    return null;
                }
                if (data.getBoolean("selfRegister", false)) {
                    this.authType = authType;
                }
                try {
                    String prdId = data.getString("prdId", "");
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                        "register prdId:" + prdId + ", authType:" + authType);
                    // Missing bundle values are sent as "". The bundle key "authCode" is written
                    // to the JSON key "authcode".
                    body.put("regId", data.getString("regId", ""));
                    body.put("prdId", prdId);
                    body.put("udid", data.getString("udid", ""));
                    body.put("sn", data.getString("sn", ""));
                    body.put("verifyCode", data.getString("verifyCode", ""));
                    body.put("authCodeId", data.getString("authCodeId", ""));
                    body.put("authcode", data.getString("authCode", ""));
                    // customDevInfo is added only when non-empty, so an absent value leaves the
                    // key out instead of sending "".
                    String customDevInfo = data.getString("customDevInfo", "");
                    if (!TextUtils.isEmpty(customDevInfo)) {
                        body.put("customDevInfo", data.getString("customDevInfo", ""));
                    }
                    // getInt() gives 0 when "role" is absent, so role 0 is always sent in that
                    // case.
                    body.put("role", data.getInt("role"));
                    // A new devSecretKey is made on each register attempt. It must exist before
                    // buildSignSource(), which appends it to the sign source.
                    byte[] secretByte = CommonUtils.generateRandomBytes(8);
                    if (secretByte == null) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG, "byteDevSecretKey is null");
                        return null;
                    }
                    devSecretKey = CommonUtils.toHexString(secretByte);
                    // Encrypted with the pubKey from an earlier challenge response, and sent
                    // Base64-encoded without line breaks.
                    byte[] secretKey = CommonUtils.rsaEncrypt(pubKey, devSecretKey.getBytes());
                    if (secretKey == null) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateRegisterRequest rsaSecretKey null");
                        return null;
                    }
                    body.put("devSecretKey", Base64.encodeToString(secretKey, Base64.NO_WRAP));
                    String hmacKey;
                    MessageDigest messageDigest;
                    String signature = "";
                    // Built once before the auth switch. It ends with devSecretKey and pubKey, so
                    // the pki and oauth signatures cover the new key as well as the server's key.
                    String sourceString = buildSignSource(data, false);
                    switch (authType) {
                        // PKI registration sends the attestation certificate chain and signs the
                        // source with the device key; no certificates means no request.
                        case "pki_auth":
                            String[] certs = CommonUtils.getAttestationCerts();
                            if (certs == null) {
                                LogUtil.e(LOG_CLOUD_OPERATION_TAG, "get certs null");
                                return null;
                            }
                            body.put("attestations", new JSONArray(certs));
                            signature = CommonUtils.signWithDeviceKey(sourceString.getBytes());
                            break;
                        // OAuth registration sends the key and signs the source with HMAC keyed by
                        // the secret. Both values are kept in fields so a successful self
                        // registration can save them.
                        case "oauth2_auth":
                            oauthKey = data.getString("oauthKey", "");
                            oauthSecret = data.getString("oauthSecret", "");
                            body.put("authKey", oauthKey);
                            signature = CommonUtils.hmacSign(
                                oauthSecret.getBytes(), sourceString.getBytes());
                            break;
                        // Proxy registration signs on behalf of another device. It needs this
                        // device's stored devId and secret, prefers prdKey over licenseKey, and
                        // needs one of the two. The signature is an HMAC over the peer's "sign"
                        // value, not over the sign source, keyed with the hash string of
                        // SHA-256(stored secret).
                        case "proxy_auth":
                            String localDevId = getDeviceInfo("ivDevId", "devId");
                            String localSecret = getDeviceInfo("ivSecret", "secret");
                            if (TextUtils.isEmpty(localSecret) || TextUtils.isEmpty(localDevId)) {
                                LogUtil.e(LOG_CLOUD_OPERATION_TAG, "PROXY_AUTH localDevId or secret null");
                                return null;
                            }
                            body.put("proxyDevId", localDevId);
                            String productKey = data.getString("prdKey", "");
                            if (!TextUtils.isEmpty(productKey)) {
                                body.put("prdKey", productKey);
                                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "add product key");
                            } else {
                                String licenseKey = data.getString("licenseKey", "");
                                if (TextUtils.isEmpty(licenseKey)) {
                                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                                        "PROXY_AUTH no prdKey or licenseKey");
                                    return null;
                                }
                                body.put("licenseKey", licenseKey);
                                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "add license key");
                            }
                            String deviceSignStr = data.getString("sign", "");
                            if (TextUtils.isEmpty(deviceSignStr)) {
                                LogUtil.e(LOG_CLOUD_OPERATION_TAG, "PROXY_AUTH invalid peerSign");
                                return null;
                            }
                            try {
                                messageDigest = MessageDigest.getInstance("SHA-256");
                                messageDigest.update(localSecret.getBytes());
                                hmacKey = CommonUtils.encodeHashString(messageDigest.digest());
                            } catch (NoSuchAlgorithmException e) {
                                LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                                    "PROXY_AUTH NoSuchAlgorithmException");
                                return null;
                            }
                            signature =
                                CommonUtils.hmacSign(hmacKey.getBytes(), deviceSignStr.getBytes());
                            break;
                        // Full proxy registration first signs the source without devSecretKey and
                        // pubKey using the product secret, then signs that result again with the
                        // SHA-256-derived key from the stored secret. prdKey is mandatory here,
                        // and no license key fallback exists.
                        case "full_proxy_auth":
                            String proxyDevId = getDeviceInfo("ivDevId", "devId");
                            String proxySecret = getDeviceInfo("ivSecret", "secret");
                            if (TextUtils.isEmpty(proxySecret) || TextUtils.isEmpty(proxyDevId)) {
                                LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                                    "FULL_PROXY_AUTH localDevId or secret null");
                                return null;
                            }
                            body.put("proxyDevId", proxyDevId);
                            String prdKey = data.getString("prdKey", "");
                            if (TextUtils.isEmpty(prdKey)) {
                                LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                                    "FULL_PROXY_AUTH no prdKey");
                                return null;
                            }
                            body.put("prdKey", prdKey);
                            String productSecret =
                                ResourceEnvConfig.getInstance().getProductSecret();
                            String productSign = CommonUtils.hmacSign(productSecret.getBytes(),
                                buildSignSource(data, true).getBytes());
                            try {
                                messageDigest = MessageDigest.getInstance("SHA-256");
                                messageDigest.update(proxySecret.getBytes());
                                hmacKey = CommonUtils.encodeHashString(messageDigest.digest());
                            } catch (NoSuchAlgorithmException e) {
                                LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                                    "PROXY_AUTH NoSuchAlgorithmException");
                                return null;
                            }
                            signature = CommonUtils.hmacSign(hmacKey.getBytes(), productSign.getBytes());
                            break;
                        // An unknown auth type leaves the signature empty, so the check below
                        // returns null.
                        default:
                            break;
                    }
                    // Covers every branch whose signing helper returned an empty value, as well as
                    // the default branch.
                    if (TextUtils.isEmpty(signature)) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG, authType + " sign null");
                        return null;
                    }
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG, "get sign and put jsonobject");
                    body.put("sign", signature);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateRegisterRequest JSONException.");
                }
                break;
            // The bundle's sn1 is stored for the later secret refresh. Missing string values
            // become null, which JSONObject.put() treats as removing the key.
            case "/device/mgmt/v1/register/challenge":
                try {
                    body.put("usage", data.getInt("usage"));
                    body.put("regId", data.getString("regId"));
                    sn1 = data.getString("sn1");
                    body.put("sn1", sn1);
                    body.put("isGetPK", "Y");
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateChallengeRequest JSONException.");
                }
                break;
            // homeId is stored even when empty and is sent only when present. An empty homeId is
            // logged, but the request still goes out.
            case "/device/mgmt/v1/register/apply":
                String homeId = data.getString("homeId", "");
                this.homeId = homeId;
                try {
                    if (!TextUtils.isEmpty(homeId)) {
                        body.put("homeId", homeId);
                    } else {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateRegisterApplyRequest homeId null.");
                    }
                    // Brand and model come from system properties and are added only when
                    // non-empty.
                    String phoneBrand = SystemUtils.getSystemProperty("ro.product.brand", "");
                    if (!TextUtils.isEmpty(phoneBrand)) {
                        body.put("phoneBrand", phoneBrand);
                    }
                    String phoneModel = SystemUtils.getSystemProperty("ro.product.model", "");
                    if (!TextUtils.isEmpty(phoneModel)) {
                        body.put("phoneModel", phoneModel);
                    }
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                        "generateRegisterApplyRequest homeId:" + AppIdentityUtils.maskString(homeId) +
                            ", phoneBrand:" + phoneBrand + ", phoneModel:" + phoneModel);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateRegisterApplyRequest JSONException.");
                }
                break;
            // Bundle values are read without defaults; an absent one is null, and JSONObject.put()
            // then leaves that key out.
            case "/device/mgmt/v1/register/bind/apply":
                try {
                    body.put("udid", data.getString("udid"));
                    body.put("token", data.getString("token"));
                    body.put("homeId", data.getString("homeId"));
                    body.put("prdId", data.getString("prdId"));
                    String phoneBrand = SystemUtils.getSystemProperty("ro.product.brand", "");
                    if (!TextUtils.isEmpty(phoneBrand)) {
                        body.put("phoneBrand", phoneBrand);
                    }
                    String phoneModel = SystemUtils.getSystemProperty("ro.product.model", "");
                    if (!TextUtils.isEmpty(phoneModel)) {
                        body.put("phoneModel", phoneModel);
                    }
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateBindApplyRequest JSONException.");
                }
                break;
            // Sends regId and verifyCode from the last apply response held in this instance;
            // nothing is read from the bundle.
            case "/device/mgmt/v1/register/verifycode":
                try {
                    body.put("regId", regId);
                    body.put("verifyCode", verifyCode);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateVerifyCodeStateRequest JSONException.");
                }
                break;
            // Each filter is optional. The role defaults to the marker -1, which means "omit", and
            // it is sent under the key "roles".
            case "/device/mgmt/v1/device/list":
                try {
                    String deviceId = data.getString("devId", "");
                    if (!TextUtils.isEmpty(deviceId)) {
                        body.put("devId", deviceId);
                    }
                    boolean refresh = data.getBoolean("refresh", false);
                    if (refresh) {
                        body.put("refresh", "Y");
                    }
                    int deviceListRole = data.getInt("role", -1);
                    if (deviceListRole != -1) {
                        body.put("roles", deviceListRole);
                    }
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateDeviceListRequest JSONException.");
                    return null;
                }
                break;
            // An empty devId returns the empty body early, and request() still posts it. Otherwise
            // the id text is sent as given under devIdList.
            case "/device/mgmt/v1/deleteBatch":
                String mulDevId = data.getString("devId", "");
                if (TextUtils.isEmpty(mulDevId)) {
                    return body;
                }
                try {
                    body.put("devIdList", mulDevId);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateBatchDeleteDeviceRequest JSONException.");
                }
                break;
            // Only partnerId is required; homeId and version are added only when non-empty.
            case "/device/open/v1/partner/device/discovery":
                try {
                    String partnerId = data.getString("partnerId", "");
                    if (TextUtils.isEmpty(partnerId)) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                            "generateThirdDiscoveryRequest invalid param");
                        return null;
                    }
                    String paramHomeId = data.getString("homeId", "");
                    String version = data.getString("version", "");
                    body = new JSONObject();
                    body.put("partnerId", partnerId);
                    if (!TextUtils.isEmpty(paramHomeId)) {
                        body.put("homeId", paramHomeId);
                    }
                    if (!TextUtils.isEmpty(version)) {
                        body.put("version", version);
                    }
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                        "generateThirdDiscoveryRequest partnerId:" + partnerId + ", homeId:" +
                        AppIdentityUtils.maskString(paramHomeId) + ", version:" + version);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "generateThirdDiscoveryRequest JSONException.");
                    return null;
                }
                break;
            // The progress query needs a non-empty taskId, which comes from the discovery
            // response.
            case "/device/open/v1/partner/device/discovery/query/task":
                try {
                    String taskId = data.getString("taskId", "");
                    if (TextUtils.isEmpty(taskId)) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                            "generateThirdProgressRequest invalid param");
                        return null;
                    }
                    body = new JSONObject();
                    body.put("taskId", taskId);
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                        "generateThirdProgressRequest taskId:" + taskId);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "generateThirdProgressRequest JSONException.");
                    return null;
                }
                break;
            // Binding needs both partnerId and code; if either is empty, nothing is sent.
            case "/device/open/v1/partner/account/bind":
                try {
                    String partnerId = data.getString("partnerId", "");
                    String code = data.getString("code", "");
                    if (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(code)) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                            "generateThirdAuthRequest invalid param");
                        return null;
                    }
                    body = new JSONObject();
                    body.put("partnerId", partnerId);
                    body.put("code", code);
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                        "generateThirdAuthRequest partnerId:" + partnerId);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateThirdAuthRequest JSONException.");
                    return null;
                }
                break;
            // Cancelling partner authorization needs only a non-empty partnerId.
            case "/device/open/v1/partner/device/cancel/auth":
                try {
                    String partnerId = data.getString("partnerId", "");
                    if (TextUtils.isEmpty(partnerId)) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                            "generateCancelThirdAuthRequest invalid param");
                        return null;
                    }
                    body = new JSONObject();
                    body.put("partnerId", partnerId);
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                        "generateCancelThirdAuthRequest partnerId:" + partnerId);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "generateCancelThirdAuthRequest JSONException.");
                    return null;
                }
                break;
            // devId and deviceName have no defaults; a missing one is null, and put() then leaves
            // that key out.
            case "/device/mgmt/v1/device/alias":
                try {
                    String devId = data.getString("devId");
                    String deviceName = data.getString("deviceName");
                    body = new JSONObject();
                    body.put("devId", devId);
                    body.put("deviceName", deviceName);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "generateChangeAliasRequest JSONException.");
                    return null;
                }
                break;
            // role and operation default to 0 when absent; getInt() gives no sign that a value was
            // missing.
            case "/device/mgmt/v1/role/manage":
                String roleDevId = data.getString("devId");
                int role = data.getInt("role");
                int operation = data.getInt("operation");
                try {
                    body.put("devId", roleDevId);
                    body.put("role", role);
                    body.put("operation", operation);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateManageRoleRequest JSONException.");
                    return null;
                }
                break;
            // Absent ids are sent as ""; the log shows them only in masked form.
            case "/device/mgmt/v1/delete":
                String delDevId = data.getString("devId", "");
                String delHomeId = data.getString("homeId", "");
                try {
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                        "delete devId:" + AppIdentityUtils.maskString(delDevId) + ", homeId:" +
                        AppIdentityUtils.maskString(delHomeId));
                    body.put("homeId", delHomeId);
                    body.put("devId", delDevId);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateDeleteDeviceRequest JSONException.");
                }
                break;
            // The check value is Base64 of the hex SHA-256 of "storedDevSecretKey:sn1:sn2". With
            // key "k", sn1 "a" and sn2 "b", the input is "k:a:b". sn1 and sn2 are the fields from
            // the last challenge, and an unset field joins as the text "null".
            case "/device/mgmt/v1/secret/refresh":
                String signSource;
                String validateStr;
                try {
                    String oldDevSecretKey = getDeviceInfo("ivDevSecretKey", "devSecretKey");
                    String oldSn1 = sn1;
                    String oldSn2 = sn2;
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    messageDigest.update((oldDevSecretKey + ":" + oldSn1 + ":" +
                        oldSn2).getBytes());
                    validateStr = Base64.encodeToString(
                        CommonUtils.toHexString(messageDigest.digest()).getBytes(),
                        Base64.NO_WRAP);
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "RefreshSecret:NoSuchAlgorithmException: " +
                            e.getLocalizedMessage());
                    return null;
                }
                // Only sign, authCodeId and authcode go into the body. The check value reaches the
                // server only through the signed text.
                body = new JSONObject();
                try {
                    String refreshDevId = getDeviceInfo("ivDevId", "devId");
                    String newDevIdSecret = validateStr;
                    // Three colons leave two empty fields between the device id and the check
                    // value: "sn1:sn2:devId:::check".
                    signSource = sn1 + ":" + sn2 + ":" + refreshDevId + ":::" + newDevIdSecret;
                    String signature = "";
                    // The stored auth type is "" when nothing was saved or decryption failed; that
                    // falls to the default branch and no request is built.
                    String refreshSecretAuthType = getDeviceInfo("ivAuthType", "authType");
                    LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                        "generateRefreshSecretRequest authType:" + refreshSecretAuthType);
                    switch (refreshSecretAuthType) {
                        case "pki_auth":
                            signature = CommonUtils.signWithDeviceKey(signSource.getBytes());
                            break;
                        case "oauth2_auth":
                            // OAuth refresh signs with the stored OAuth secret, so only devices
                            // that saved one at self registration can refresh this way.
                            String oauthSecretStr = getDeviceInfo("ivOauthSecret", "oauthSecret");
                            if (TextUtils.isEmpty(oauthSecretStr)) {
                                LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                                    "generateRefreshSecretRequest get oauthSecret fail");
                                return null;
                            }
                            signature =
                                CommonUtils.hmacSign(oauthSecretStr.getBytes(), signSource.getBytes());
                            break;
                        default:
                            LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                                "generateRefreshSecretRequest unknow authType:" +
                                    refreshSecretAuthType);
                            return null;
                    }
                    body.put("sign", signature);
                    body.put("authCodeId", "");
                    body.put("authcode", "");
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateRefreshSecretRequest JSONException.");
                }
                break;
            // The "homeCsrList" bundle value is a JSON text holding deviceId, homeCsrList and
            // userCsr. Missing strings become "", and a missing array leaves its key out.
            // Malformed text returns null.
            case "/device/mgmt/v1/syncAppNoc":
                try {
                    String result = data.getString("homeCsrList");
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray homeCsrList = jsonObject.optJSONArray("homeCsrList");
                    body.put("deviceId", jsonObject.optString("deviceId"));
                    body.put("homeCsrList", homeCsrList);
                    body.put("userCsr", jsonObject.optString("userCsr"));
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "generateMatterAppNoc error:" + e.getMessage());
                    return null;
                }
                break;
            // proxyDevId is the stored device id, or "" when none is stored or it cannot be
            // decrypted.
            case "/device/mgmt/v1/matterRegister":
                try {
                    body.put("regId", data.getString("regId"));
                    body.put("verifyCode", data.getString("verifyCode"));
                    body.put("proxyDevId", getDeviceInfo("ivDevId", "devId"));
                    body.put("role", data.getInt("role"));
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateMatterReg JSONException.");
                }
                break;
            case "/device/mgmt/v1/matterPreRegister":
                try {
                    body.put("regId", data.getString("regId"));
                    body.put("verifyCode", data.getString("verifyCode"));
                    body.put("homeId", data.getString("homeId"));
                    body.put("vid", data.getString("vid"));
                    body.put("pid", data.getString("pid"));
                    body.put("dacId", data.getString("dacId"));
                    body.put("csr", data.getString("csr"));
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateMatterPreReg JSONException.");
                }
                break;
            // A missing id list sends an empty array, so the key is always present.
            case "/device/mgmt/v1/matter/dcl/root-certificates":
                try {
                    JSONArray certificateArray = new JSONArray();
                    ArrayList<String> idArray = data.getStringArrayList("subjectKeyIds");
                    int arraySize = 0;
                    if (idArray != null) {
                        arraySize = idArray.size();
                    }
                    for (int i = 0; i < arraySize; i++) {
                        certificateArray.put(idArray.get(i));
                    }
                    body.put("subjectKeyIds", certificateArray);
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generatePaaRequest error:" + e.getMessage());
                }
                break;
            // Paging values default to 0 when absent from the bundle.
            case "/device/mgmt/v1/matter/dcl/certificates/fingerPrints":
                try {
                    body.put("pageStart", data.getInt("pageStart"));
                    body.put("pageSize", data.getInt("pageSize"));
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateAllPaaReq error:" + e.getMessage());
                }
                break;
            case "/device/home/v1/ble/deviceInfo":
                try {
                    body.put("bleDevId", data.getString("bleDevId"));
                    body.put("prdId", data.getString("prdId"));
                    body.put("blePairInfo", data.getString("blePairInfo"));
                } catch (JSONException e) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "generateUploadBleInfoRequest JSONException.");
                }
                break;
            // The BLE query sends an empty JSON object.
            case "/device/home/v1/ble/query":
                break;
            // Unknown paths return null, which request() reports as BUILD_REQUEST_EXCEPTION_FAULT.
            default:
                LogUtil.e(LOG_CLOUD_OPERATION_TAG, "unknown type:" + operationType);
                return null;
        }
        return body;
    }

    /**
     * Checks the "data" part of a successful reply for each operation path and returns a success
     * or fault JSON. Register, challenge, apply and refresh also store or save values from it.
     * This switch covers the same paths as buildRequestBody(), so the null from the default branch
     * is not reached through request().
     */
    private String parseResponseData(String operationType, boolean isSelfRegister, Map map) {
        String result = null;
        switch (operationType) {
            case "/device/mgmt/v1/register/":
                Map devData = (Map) map.get("data");
                if (devData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in register response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseRegisterResponse");
                }
                // devId and secret are stored before being checked, so a failed register still
                // overwrites the previous values.
                this.devId = (String) devData.get("devId");
                this.secret = (String) devData.get("secret");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "result devId:" + AppIdentityUtils.maskString(this.devId));
                if (TextUtils.isEmpty(this.devId) || TextUtils.isEmpty(this.secret)) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "register fail devid or secret null");
                    return CloudHelper.buildFaultJson(FaultType.REGISTER_RESPONSE_INVALID_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseRegisterResponse");
                }
                // Saved only when the device registered itself. saveEncryptedConfig() skips empty
                // values, so a missing homeId or mqttUrl keeps whatever was stored before.
                if (isSelfRegister) {
                    saveEncryptedConfig(devSecretKey, "ivDevSecretKey", "devSecretKey");
                    saveEncryptedConfig(this.devId, "ivDevId", "devId");
                    saveEncryptedConfig(this.secret, "ivSecret", "secret");
                    saveEncryptedConfig(AccountInfo.getInstance(mContext).getUserId(),
                        "ivUserId", "userId");
                    saveEncryptedConfig(homeId, "ivHomeId", "homeId");
                    // The environment value is saved as its decimal text.
                    saveEncryptedConfig(String.valueOf(ConfigManager.getInstance().getEnvValue()),
                        "ivPropValue", "propValue");
                    saveEncryptedConfig(authType, "ivAuthType", "authType");
                    // OAuth key and secret are saved only for oauth2 registrations; secret refresh
                    // later reads the saved secret.
                    if ("oauth2_auth".equals(authType)) {
                        LogUtil.i(LOG_CLOUD_OPERATION_TAG, "thirdpart auth");
                        saveEncryptedConfig(oauthKey, "ivOauthKey", "oauthKey");
                        saveEncryptedConfig(oauthSecret, "ivOauthSecret", "oauthSecret");
                    }
                    saveEncryptedConfig(mqttUrl, "ivMqttUrl", "mqttUrl");
                }
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/register/challenge":
                Map challengeMap = (Map) map.get("data");
                if (challengeMap == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in challenge response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseChallengeResponse");
                }
                // sn2 is needed for the later secret refresh; an empty one fails the challenge.
                sn2 = (String) challengeMap.get("sn2");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "result sn2:" + AppIdentityUtils.maskString(sn2));
                String tempPubKey = (String) challengeMap.get("pubKey");
                if (!TextUtils.isEmpty(tempPubKey)) {
                    pubKey = tempPubKey;
                }
                if (TextUtils.isEmpty(sn2)) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "parseChallengeResponse response invalid");
                    return CloudHelper.buildFaultJson(
                        FaultType.CHALANGE_RESPONSE_INVALID_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseChallengeResponse");
                }
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/register/apply":
                Map applyMap = (Map) map.get("data");
                // A present but empty data map counts the same as a missing one.
                if (applyMap == null || applyMap.size() == 0) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in register apply response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseRegisterApplyResponse");
                }
                regId = (String) applyMap.get("regId");
                verifyCode = (String) applyMap.get("verifyCode");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "result regId:" + AppIdentityUtils.maskString(regId));
                if (TextUtils.isEmpty(regId)
                    || TextUtils.isEmpty(verifyCode)) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "parseRegisterApplyResponse response invalid");
                    return CloudHelper.buildFaultJson(FaultType.REGISTER_APPLY_RESPONSE_INVALID_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseRegisterApplyResponse");
                }
                // Only self registration needs an MQTT address. Taken from index 1 of urls, a list
                // with one entry gives REGISTER_URL_FAULT, and an empty second entry gives
                // REGISTER_MQTT_URL_FAULT.
                if (isSelfRegister) {
                    // the MQTT address is the second entry of the returned urls
                    List urls = (List) applyMap.get("urls");
                    if (urls == null || urls.size() < 2) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG, "parseRegisterApplyResponse url invalid");
                        return CloudHelper.buildFaultJson(FaultType.REGISTER_URL_FAULT,
                            LOG_CLOUD_OPERATION_TAG, "parseRegisterApplyResponse");
                    }
                    mqttUrl = (String) urls.get(1);
                    if (TextUtils.isEmpty(mqttUrl)) {
                        LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                            "parseRegisterApplyResponse mqttUrl invalid");
                        return CloudHelper.buildFaultJson(FaultType.REGISTER_MQTT_URL_FAULT,
                            LOG_CLOUD_OPERATION_TAG, "parseRegisterApplyResponse");
                    }
                }
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/register/bind/apply":
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "device bind apply success");
                return CloudHelper.buildSuccessJson();
            // A missing data map or devList still counts as success; the caller gets the raw reply
            // and reads the list from it.
            case "/device/mgmt/v1/device/list":
                Map dataMap = (Map) map.get("data");
                if (dataMap == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in get device list response");
                    return CloudHelper.buildSuccessJson();
                }
                List devList = (List) dataMap.get("devList");
                if (devList == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no dev field in parseDeviceListResponse");
                    return CloudHelper.buildSuccessJson();
                }
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "parseDeviceListResponse size:" + devList.size());
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/deleteBatch":
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "batch delete device success");
                return CloudHelper.buildSuccessJson();
            case "/device/open/v1/partner/device/discovery":
                Map thirdDiscoveryData = (Map) map.get("data");
                if (thirdDiscoveryData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in third discovery response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseThirdDiscoveryResponse");
                }
                // Discovery must return a taskId, which the progress query needs as its input.
                String taskId = (String) thirdDiscoveryData.get("taskId");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "result taskId:" + taskId);
                if (TextUtils.isEmpty(taskId)) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "third discovery fail taskId null");
                    return CloudHelper.buildFaultJson(FaultType.REGISTER_RESPONSE_INVALID_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseThirdDiscoveryResponse");
                }
                return CloudHelper.buildSuccessJson();
            case "/device/open/v1/partner/device/discovery/query/task":
                Map thirdProgressData = (Map) map.get("data");
                if (thirdProgressData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in third discovery response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseThirdProgressResponse");
                }
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "third progress query success, taskStatus:" + thirdProgressData.get("taskStatus"));
                return CloudHelper.buildSuccessJson();
            case "/device/open/v1/partner/account/bind":
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "third auth success");
                return CloudHelper.buildSuccessJson();
            case "/device/open/v1/partner/device/cancel/auth":
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "cancel third auth success");
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/device/alias":
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "change alias success");
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/role/manage":
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "manage role success");
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/delete":
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "delete device success");
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/register/verifycode":
                Map verifyCodeResMap = (Map) map.get("data");
                if (verifyCodeResMap == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in verify code state response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseVerifyCodeStateResponse");
                }
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "isActive:" + verifyCodeResMap.get("isActive"));
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "leftTime:" + verifyCodeResMap.get("leftTime"));
                return CloudHelper.buildSuccessJson();
            // New devId and secret replace the stored ones. The stored devSecretKey and auth type
            // stay unchanged.
            case "/device/mgmt/v1/secret/refresh":
                Map refreshSecretData = (Map) map.get("data");
                if (refreshSecretData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in refresh secret response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseRefreshSecretResponse");
                }
                String newDevId = (String) refreshSecretData.get("devId");
                String newSecret = (String) refreshSecretData.get("secret");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "result devId:" + AppIdentityUtils.maskString(newDevId));
                if (TextUtils.isEmpty(newDevId) || TextUtils.isEmpty(newSecret)) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG,
                        "refresh secret devid or secret null");
                    return CloudHelper.buildFaultJson(FaultType.REFRESH_RESPONSE_INVALID_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseRefreshSecretResponse");
                }
                // Both values are checked as non-empty above, so saveEncryptedConfig() does not
                // skip either one here.
                saveEncryptedConfig(newDevId, "ivDevId", "devId");
                saveEncryptedConfig(newSecret, "ivSecret", "secret");
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/syncAppNoc":
                Map matterAppNocData = (Map) map.get("data");
                if (matterAppNocData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in matter noc get response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseMatterAppNoc");
                }
                Object userNocInfo = matterAppNocData.get("userNocInfo");
                Object homeNocInfoList = matterAppNocData.get("homeNocInfoList");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "result userNocInfo:" + userNocInfo +
                        ", homeNocInfoList:" + homeNocInfoList);
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/matterRegister":
                Map matterRegData = (Map) map.get("data");
                if (matterRegData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in matter reg response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseMatterRegResponse");
                }
                String matterDevId = (String) matterRegData.get("devId");
                String matterSecret = (String) matterRegData.get("secret");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "result devId:" + AppIdentityUtils.maskString(matterDevId));
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/matterPreRegister":
                Map matterPreRegData = (Map) map.get("data");
                if (matterPreRegData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in matter pre reg response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseMatterPreRegResponse");
                }
                String compressedDeviceId = (String) matterPreRegData.get("nodeId");
                String compressedFabricId = (String) matterPreRegData.get("fabricId");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "parseMatterPreRegResponse");
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/matter/dcl/root-certificates":
                Map matterRootData = (Map) map.get("data");
                if (matterRootData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in matter paa response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseMatterPaaResponse");
                }
                // A root-certificate reply with no certificates counts as a fault, unlike the list
                // queries.
                List certificates = (List) matterRootData.get("certificates");
                if (certificates == null || certificates.isEmpty()) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "matter paa response is null");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseMatterPaaResponse");
                }
                return CloudHelper.buildSuccessJson();
            case "/device/mgmt/v1/matter/dcl/certificates/fingerPrints":
                Map fingerPrintData = (Map) map.get("data");
                if (fingerPrintData == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in matter all paa get response");
                    return CloudHelper.buildFaultJson(FaultType.RESPONSE_NO_DATA_FAULT,
                        LOG_CLOUD_OPERATION_TAG, "parseMatterAllPaaResponse");
                }
                Object total = fingerPrintData.get("total");
                Object paaFingerPrints = fingerPrintData.get("paaFingerPrints");
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "result total:" + total + ",paa :" +
                    paaFingerPrints);
                return CloudHelper.buildSuccessJson();
            case "/device/home/v1/ble/deviceInfo":
                LogUtil.i(LOG_CLOUD_OPERATION_TAG, "upload ble info success");
                return CloudHelper.buildSuccessJson();
            // As with the device list, missing BLE data still returns success, and the caller
            // reads the raw reply.
            case "/device/home/v1/ble/query":
                Map dataBleList = (Map) map.get("data");
                if (dataBleList == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no data in query ble info response");
                    return CloudHelper.buildSuccessJson();
                }
                List bleInfoList = (List) dataBleList.get("blePairInfo");
                if (bleInfoList == null) {
                    LogUtil.e(LOG_CLOUD_OPERATION_TAG, "no blePairInfo in parseQueryBleInfoResponse");
                    return CloudHelper.buildSuccessJson();
                }
                LogUtil.i(LOG_CLOUD_OPERATION_TAG,
                    "parseQueryBleInfoResponse size:" + bleInfoList.size());
                return CloudHelper.buildSuccessJson();
            default:
                LogUtil.e(LOG_CLOUD_OPERATION_TAG, "unknown type:" + operationType);
        }
        return result;
    }

    /**
     * Joins nine bundle values with ":" in a fixed order, using "" for any that is absent, so nine
     * empty values give eight colons. With isEncryptId false it appends ":devSecretKey:pubKey"
     * from the fields, and an unset field joins as "null". The order must match what the server
     * signs.
     */
    private String buildSignSource(Bundle data, boolean isEncryptId) {
        StringBuilder builder = new StringBuilder();
        builder.append(data.getString("sn1", ""));
        builder.append(":");
        builder.append(data.getString("sn2", ""));
        builder.append(":");
        builder.append(data.getString("regId", ""));
        builder.append(":");
        builder.append(data.getString("prdId", ""));
        builder.append(":");
        builder.append(data.getString("udid", ""));
        builder.append(":");
        builder.append(data.getString("sn", ""));
        builder.append(":");
        builder.append(data.getString("verifyCode", ""));
        builder.append(":");
        builder.append(data.getString("authCodeId", ""));
        builder.append(":");
        builder.append(data.getString("authCode", ""));
        if (!isEncryptId) {
            builder.append(":");
            builder.append(devSecretKey);
            builder.append(":");
            builder.append(pubKey);
        }
        return builder.toString();
    }

    /**
     * Stores one value as two Base64 entries: part 0 under ivKeyAlias and part 1 under keyAlias,
     * the layout getDeviceInfo() reads back as IV and ciphertext. Empty input or a failed
     * encryption leaves any earlier entries untouched.
     */
    private void saveEncryptedConfig(String srcData, String ivKeyAlias, String keyAlias) {
        if (TextUtils.isEmpty(srcData)) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "saveConfig srcData empty, key:" + keyAlias);
            return;
        }
        byte[][] encryptData = CommonUtils.encryptToParts(srcData.getBytes());
        if (encryptData == null) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "saveConfig faile, key:" + keyAlias);
            return;
        }
        String ivValue = Base64.encodeToString(encryptData[0], Base64.NO_WRAP);
        String keyValue = Base64.encodeToString(encryptData[1], Base64.NO_WRAP);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ivKeyAlias, ivValue);
        editor.putString(keyAlias, keyValue);
        // commit() writes before returning, so a getDeviceInfo() that follows finds both the file
        // and the new values.
        editor.commit();
    }

    /**
     * The role is saved as a plain int under "role" with apply(), which writes in the background.
     */
    public final void saveRole(RoleHolder holder) {
        LogUtil.i(LOG_CLOUD_OPERATION_TAG, "save role: " + holder.getRole());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("role", holder.getRole());
        editor.apply();
    }

    /**
     * Returns 0 when no role was saved or after clearConfig().
     */
    public final void restoreRole(RoleHolder holder) {
        int role = prefs.getInt("role", 0);
        holder.setRole(role);
        LogUtil.i(LOG_CLOUD_OPERATION_TAG, "restore role: " + holder.getRole());
    }

    /**
     * Removes every key in the file, including the role and all encrypted entries, then clears the
     * devId held by httpsConfig. The file itself stays, so later reads return "" for missing keys.
     */
    public final void clearConfig() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        httpsConfig.clearDevId();
    }

    /**
     * Returns the decrypted text for a pair of preference keys, or "" for a missing file, a
     * missing entry, an absent key-store key or any decryption failure. Callers cannot tell these
     * cases apart from a stored empty value.
     */
    public final String getDeviceInfo(String ivKeyAlias, String keyAlias) {
        boolean isPrefsFileExist;
        if (mContext == null) {
            LogUtil.e("CommonUtils", "isPrefsFileExist context null");
            isPrefsFileExist = false;
        } else {
            // getFilesDir().getParent() is the app data directory, where Android keeps
            // shared_prefs. Before the first commit no file exists, and "" is returned.
            isPrefsFileExist = Paths.get(mContext.getFilesDir().getParent(), "shared_prefs",
                "CloudDevice.xml").toFile().exists();
        }
        if (!isPrefsFileExist) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "getDeviceInfo share preference file not exist");
            return "";
        }
        String ivStr = prefs.getString(ivKeyAlias, "");
        String keyStr = prefs.getString(keyAlias, "");
        if (TextUtils.isEmpty(ivStr) || TextUtils.isEmpty(keyStr)) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "getDeviceInfo fail, key:" + keyAlias);
            return "";
        }
        byte[] ivByte = Base64.decode(ivStr, Base64.NO_WRAP);
        byte[] keyByte = Base64.decode(keyStr, Base64.NO_WRAP);
        byte[] infoByte = null;
        if (keyByte != null && ivByte != null) {
            // AES-GCM decryption with the key held in the Android key store
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // A 128-bit authentication tag is expected. Altered ciphertext or a wrong IV makes
                // doFinal throw a BadPaddingException subclass, which is caught below.
                GCMParameterSpec spec = new GCMParameterSpec(128, ivByte);
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // load(null) must be called before the Android key store can hand out keys.
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey("alias_magiclink_device_manager", null);
                if (key == null) {
                    LogUtil.e("CommonUtils", "decrypt get privateKey fail");
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, key, spec);
                    infoByte = cipher.doFinal(keyByte);
                }
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | UnrecoverableKeyException
                | KeyStoreException | InvalidKeyException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException | CertificateException | IOException
                | ProviderException e) {
                LogUtil.e("CommonUtils", "decrypt exception: " + e.getMessage());
            }
        } else {
            LogUtil.e("CommonUtils", "decrypt fail");
        }
        if (infoByte == null) {
            LogUtil.e(LOG_CLOUD_OPERATION_TAG, "getDeviceInfo decrypt fail, key:" + keyAlias);
            return "";
        }
        // The bytes are turned back into text with the platform default charset, which is the same
        // one getBytes() used when saving.
        String result = new String(infoByte);
        LogUtil.i(LOG_CLOUD_OPERATION_TAG, "getDeviceInfo " + keyAlias + " success");
        return result;
    }

    /**
     * Epoch milliseconds written as decimal text; -1 when the text is no number.
     */
    public static long parseTimestamp(String data) {
        // Leading and trailing whitespace is removed first, so " 1500 " gives 1500. Null, "12a" or
        // a value beyond the long range gives -1, and so does the text "-1" itself.
        try {
            return Long.parseLong(data.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1L;
        }
    }
}
