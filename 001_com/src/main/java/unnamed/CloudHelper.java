/*
 * Gathers static helpers for MediaStore URI checks, JSON result strings that also report faults,
 * asset reading, HTTPS connection setup with a User-Agent header, recursive file deletion, tagged
 * logging, AES-CBC encryption with the IV prepended, ID masking, Retrofit response unwrapping and
 * parsing of cache-entry strings into ConfigStore. The shared instance from getInstance also
 * serves Glide: it writes a GIF's raw bytes to a file and passes resources through unchanged when
 * transcoding. The class has no fields besides its single instance. Cache parsing writes into
 * ConfigStore, and checked exceptions are rethrown unchecked through sneakyThrow.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.util.ByteBufferUtil;
import com.hihonor.clouddevicemanager.dfx.FaultReporter;
import com.hihonor.clouddevicemanager.dfx.FaultType;
import com.hihonor.framework.common.ContextHolder;
import com.hihonor.framework.common.IoUtils;
import com.hihonor.framework.common.Logger;
import com.hihonor.framework.common.StrictHostnameVerifier;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateParsingException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.ResponseBody;

import okio.SegmentedByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both Glide interfaces are implemented with raw types, so encode must cast its data to a Resource
 * holding a GifDrawable.
 */
public class CloudHelper implements ResourceEncoder, ResourceTranscoder {
    public static final int ZERO = 0;
    /**
     * Created eagerly in the static block and returned by getInstance; it holds no state of its
     * own.
     */
    private static final CloudHelper INSTANCE;

    static {
        INSTANCE = new CloudHelper();
    }

    /**
     * True only for MediaStore content URIs with no path segment equal to "video"; a null URI or
     * any other URI gives false, not true.
     */
    public static boolean isNonVideoMediaUri(Uri imageUri) {
        if (isMediaStoreUri(imageUri)) {
            return !imageUri.getPathSegments().contains("video");
        }
        return false;
    }

    /**
     * A null URI is allowed: it matches only when the scheme is content and the authority equals
     * the MediaStore authority exactly.
     */
    public static boolean isMediaStoreUri(Uri imageUri) {
        return imageUri != null && (ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())) && (MediaStore.AUTHORITY.equals(imageUri.getAuthority()));
    }

    /**
     * The test compares whole path segments, so a path like /external/video/media/12 matches while
     * /external/videos/12 does not.
     */
    public static boolean isVideoMediaUri(Uri imageUri) {
        if (isMediaStoreUri(imageUri)) {
            return imageUri.getPathSegments().contains("video");
        }
        return false;
    }

    /**
     * Builds {"errorCode","errorDesc"} from the fault type and then reports the fault. If a JSON
     * put fails, it logs, returns an empty string and skips the report.
     */
    public static String buildFaultJson(FaultType faultType, String queryFlag, String errorContent) {
        JSONObject faultJson = new JSONObject();
        try {
            faultJson.put("errorCode", faultType.getErrorCode());
            faultJson.put("errorDesc", faultType.getErrorDesc());
        } catch (JSONException e) {
            LogUtil.e("CloudOperationUtils", ExceptionFormatter.format(e, new StringBuilder("operationFail exception:")));
            return "";
        }
        FaultReporter.reportFault(faultType, queryFlag, errorContent);
        return faultJson.toString();
    }

    /**
     * Same shape as buildFaultJson, but the code and description come from the caller and are
     * reported through reportError.
     */
    public static String buildErrorJson(String errorCode, String errorDesc, String queryFlag, String errorContent) {
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("errorCode", errorCode);
            errorJson.put("errorDesc", errorDesc);
        } catch (JSONException e) {
            LogUtil.e("CloudOperationUtils", ExceptionFormatter.format(e, new StringBuilder("operationFail exception:")));
            return "";
        }
        FaultReporter.reportError(errorCode, errorDesc, queryFlag, errorContent);
        return errorJson.toString();
    }

    /**
     * The success code is the string "0", which matches the string codes that buildErrorJson
     * accepts.
     */
    public static String buildSuccessJson() {
        JSONObject successJson = new JSONObject();
        try {
            successJson.put("errorCode", "0");
            successJson.put("errorDesc", "Success");
        } catch (JSONException e) {
            LogUtil.e("CloudOperationUtils", ExceptionFormatter.format(e, new StringBuilder("operationFail exception:")));
            return "";
        }
        return successJson.toString();
    }

    /**
     * Maps a byte offset in an okio SegmentedByteString to the index of the segment holding it.
     * The first size directory entries are cumulative end offsets, and the search looks for pos+1.
     * Example: ends {4, 10} and pos 4 give needle 5; there is no exact hit, left ends at 1, index
     * becomes -2, and ~(-2) returns 1, the second segment.
     */
    public static final int findSegmentIndex(SegmentedByteString $this$segment, int pos) {
        Intrinsics.checkNotNullParameter($this$segment, "<this>");
        int[] directory = $this$segment.getDirectory$okio();
        int needle = pos + 1;
        int size = $this$segment.getSegments$okio().length;
        Intrinsics.checkNotNullParameter(directory, "<this>");
        int right = size - 1;
        int left = 0;
        // binary search for pos + 1 among the segment directory entries
        while (true) {
            int index;
            if (left <= right) {
                // The unsigned shift keeps the midpoint correct even if left+right overflows; +
                // binds tighter than >>>.
                index = left + right >>> 1;
                int midValue = directory[index];
                if (midValue < needle) {
                    left = index + 1;
                    continue;
                }
                if (midValue > needle) {
                    right = index - 1;
                    continue;
                }
            } else {
                // Stores the insertion point as -left-1 so that the return line can recover left
                // with a bitwise complement.
                index = -left - 1;
            }
            return index < 0 ? ~index : index;
        }
    }

    /**
     * A Kotlin Result holds a Result.Failure when it failed; its exception is rethrown as is,
     * checked or not, and any other value returns normally.
     */
    public static final void throwIfFailure(Object $this$getOrThrow) {
        try {
            if ($this$getOrThrow instanceof Result.Failure) {
                throw ((Result.Failure) $this$getOrThrow).exception;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the whole asset as UTF-8 in 8 KB chunks. A null or empty filename, a missing asset or
     * a read error gives an empty string, and the finally block closes both streams.
     */
    public static String readAssetText(Context context, String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = context.getAssets().open(filename);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while (true) {
                bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            Logger.w("c", "local config file is not exist.filename is {%s}", filename);
            return "";
        } finally {
            IoUtils.closeSecure(out);
            IoUtils.closeSecure(in);
        }
    }

    /**
     * Configures the app's SSL socket factory, strict hostname checks, 10-second connect and read
     * timeouts and a User-Agent header. An empty URL or a connection that is not HTTPS returns
     * null, and exceptions such as a malformed URL are rethrown unchecked.
     */
    public static HttpsURLConnection openHttpsConnection(Context context, String urlStr, String serviceName) {
        try {
            if (TextUtils.isEmpty(urlStr)) {
                return null;
            }
            URLConnection urlConnection = new URL(urlStr).openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
                try {
                    httpsUrlConnection.setSSLSocketFactory(SslContextProvider.getInstance(context));
                    httpsUrlConnection.setHostnameVerifier(new StrictHostnameVerifier());
                } catch (IllegalArgumentException e) {
                    Logger.w("URLConnectionHelper", "init https ssl socket failed.");
                }
                httpsUrlConnection.setConnectTimeout(10000);
                httpsUrlConnection.setReadTimeout(10000);
                String userAgent;
                // Without a context the header holds only the fixed kit name and version. With one
                // it reads "package/version (Linux; Android release; model) kit/version service",
                // and service is no_service_name when serviceName is empty.
                if (context == null) {
                    userAgent = String.format(Locale.ROOT, "NetworkKit-grs/%s", "5.0.2.302");
                } else {
                    // The package name is read from the caller's context before that context may
                    // be replaced by the application context below.
                    String packageName = context.getPackageName();
                    if (ContextHolder.getAppContext() != null) {
                        context = ContextHolder.getAppContext();
                    }
                    PackageManager packageManager = context.getPackageManager();
                    String versionName;
                    // A missing package leaves the version empty instead of failing the request.
                    try {
                        versionName = packageManager.getPackageInfo(context.getPackageName(), 16384).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.w("AgentUtil", "", e);
                        versionName = "";
                    }
                    String release = Build.VERSION.RELEASE;
                    String model = Build.MODEL;
                    userAgent = String.format(Locale.ROOT, "%s/%s (Linux; Android %s; %s) NetworkKit-grs/%s %s", packageName,
                            versionName, release, model, "5.0.2.302", TextUtils.isEmpty(serviceName) ? "no_service_name" : serviceName);
                }
                Logger.d("URLConnectionHelper", "request to grs server with a User-Agent header is:" + userAgent);
                httpsUrlConnection.setRequestProperty("User-Agent", userAgent);
                return httpsUrlConnection;
            }
            Logger.w("URLConnectionHelper", "urlConnection is not an instance of HttpsURLConnection");
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deletes a file, or a directory tree depth-first so that each directory is empty before it is
     * deleted. Failures are logged and the walk goes on, and a path that does not exist is a
     * no-op.
     */
    public static void deleteRecursively(File f) {
        if (!f.exists()) {
            return;
        }
        if (f.isFile()) {
            boolean isDeleted = f.delete();
            if (!isDeleted) {
                ErrorLogger.logError();
                return;
            }
            return;
        }
        File[] files = f.listFiles();
        // listFiles returns null when the directory cannot be listed; then nothing under it and
        // not the directory itself is deleted.
        if (files == null) {
            ErrorLogger.logError();
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteRecursively(file);
            } else {
                boolean isDelete = file.delete();
                if (!isDelete) {
                    ErrorLogger.logWarning();
                }
            }
        }
        if (!f.delete()) {
            ErrorLogger.logError();
        }
    }

    public static void logCertificateError(CertificateParsingException e) {
        Log.e(buildTag(""), "Error parsing certificate.", e);
    }

    /**
     * Parses one "key,time,ttl" entry and ignores it unless it has exactly three non-empty fields;
     * split drops trailing empties, so "k,t," yields two tokens. ttl is in seconds and is scaled
     * to milliseconds. Example: time parsed to T with ttl "60" gives duration 60000. Two records
     * are then saved for the type: key with T, and key with T+60000 and 60000.
     */
    private static void parseCacheEntry(String cacheEntries, String type) {
        String[] tokens = cacheEntries.split(",");
        if (tokens.length != 3) {
            return;
        }
        String key = tokens[0];
        String data = tokens[1];
        String ttl = tokens[2];
        if ((TextUtils.isEmpty(key) || TextUtils.isEmpty(data)) || TextUtils.isEmpty(ttl)) {
            return;
        }
        long expireTime = CloudOperation.parseTimestamp(data);
        long duration = -1;
        if (!TextUtils.isEmpty(ttl)) {
            try {
                duration = Long.parseLong(ttl) * 1000;
            } catch (NumberFormatException e) {
                ErrorLogger.logError();
            }
        }
        // A non-numeric ttl leaves duration at -1, and a parsed time of zero or less also skips
        // both saves.
        if (expireTime > 0 && duration >= 0) {
            CacheEntry keyValue = new CacheEntry(key, expireTime);
            ConfigStore.saveEntry(keyValue, type);
            CacheEntry expired = new CacheEntry(key, expireTime + duration, duration);
            ConfigStore.saveExpiringEntry(expired, type);
        }
    }

    public static void logInfo(String filename, String msg) {
        Log.i(buildTag(filename), msg);
    }

    /**
     * Throws IllegalArgumentException with the given message only when the condition is false.
     */
    public static void checkArgument(@NonNull String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    @NonNull
    public static void checkNotNull(@Nullable Object argument) {
        if (argument == null) {
            throw new NullPointerException("Argument must not be null");
        }
    }

    /**
     * Wraps the throwable in the Result.Failure box that throwIfFailure recognises.
     */
    public static final Result.Failure toFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    public static void logDirectoryExists() {
        Log.w(buildTag("a0"), "The directory  has already exists");
    }

    public static void logEncryptInfo(String msg) {
        Log.i("SecurityComp10105302: ".concat("EncryptUtil"), msg);
    }

    public static void logError(String filename, String msg) {
        Log.e(buildTag(filename), msg);
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding under a fresh 16-byte random IV and returns the IV
     * followed by the ciphertext. Null or empty plaintext, a key shorter than 16 bytes or a cipher
     * error is logged and gives an empty array. Example: 20 plaintext bytes pad to 32, so the
     * result is 48 bytes.
     */
    public static byte[] aesCbcEncrypt(byte[] pt, byte[] key) {
        byte[] iv = CryptoUtils.generateRandom(16);
        byte[] cipherText = new byte[0];
        if (pt == null || pt.length == 0 || key.length < 16 || iv.length < 16) {
            logErrorWithTag("c4", "cbc encrypt param is not right");
        } else {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                cipherText = cipher.doFinal(pt);
            } catch (NoSuchAlgorithmException e) {
                logErrorWithTag("c4", "NoSuchAlgorithmException: " + e.getMessage());
            } catch (NoSuchPaddingException e) {
                logErrorWithTag("c4", "NoSuchPaddingException: " + e.getMessage());
            } catch (InvalidKeyException e) {
                logErrorWithTag("c4", "InvalidKeyException: " + e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                logErrorWithTag("c4", "InvalidAlgorithmParameterException: " + e.getMessage());
            } catch (IllegalBlockSizeException e) {
                logErrorWithTag("c4", "IllegalBlockSizeException: " + e.getMessage());
            } catch (BadPaddingException e) {
                logErrorWithTag("c4", "BadPaddingException: " + e.getMessage());
            }
        }
        // An empty ciphertext marks failure, so the IV is never returned by itself.
        if (cipherText.length == 0) {
            return new byte[0];
        }
        byte[] all = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(cipherText, 0, all, iv.length, cipherText.length);
        return all;
    }

    private static String buildTag(String tag) {
        return TextBuilders.concatString("SecurityComp10105302: ", tag);
    }

    public static void logErrorWithTag(String filename, String msg) {
        Log.e("SecurityComp10105302: ".concat(filename), msg);
    }

    public static CloudHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the first and last four characters around one asterisk, so "12345678" becomes
     * "1234*5678". For 4 to 7 characters the two ends overlap, so "abcde" gives "abcd*bcde". Null,
     * empty or shorter input is returned unchanged.
     */
    public static String maskShortId(String id) {
        if (TextUtils.isEmpty(id) || id.length() < 4) {
            return id;
        }
        return id.substring(0, 4) + "*" + id.substring(id.length() - 4);
    }

    /**
     * Five characters kept on each side with seven asterisks between them; input that is null,
     * empty or under five characters is returned as is.
     */
    public static String maskLongId(String id) {
        if (TextUtils.isEmpty(id) || id.length() < 5) {
            return id;
        }
        return id.substring(0, 5) + "*******" + id.substring(id.length() - 5);
    }

    /**
     * Returns the body only for HTTP 200. A null response and every other code give null, and 400,
     * 401, 404 and 500 are logged with their own messages.
     */
    public static ResponseBody extractBody(retrofit2.Response<ResponseBody> result) {
        if (result == null) {
            LogUtil.e("HttpsCodeHandler", "handleResponse response null");
            return null;
        }
        int responseCode = result.code();
        LogUtil.i("HttpsCodeHandler", new String[]{TextBuilders.concatInt("response.code:", responseCode)});
        if (responseCode != 200) {
            if (responseCode != 404) {
                if (responseCode != 500) {
                    if (responseCode != 400) {
                        if (responseCode == 401) {
                            LogUtil.e("HttpsCodeHandler", "uid & accessToken doesn't match");
                            return null;
                        }
                        return null;
                    }
                    LogUtil.e("HttpsCodeHandler", "bad input");
                    return null;
                }
                LogUtil.e("HttpsCodeHandler", "server break down");
                return null;
            }
            LogUtil.e("HttpsCodeHandler", "url not found");
            return null;
        }
        return result.body();
    }

    public static boolean isNonEmptyString(Object value) {
        return (value instanceof String) && !TextUtils.isEmpty((String) value);
    }

    /**
     * Writes the GIF's undecoded byte buffer straight to the file; an I/O error returns false
     * instead of throwing.
     */
    @Override
    public boolean encode(@NonNull Object data, @NonNull File file, @NonNull Options options) {
        GifDrawable drawable = (GifDrawable) ((Resource) data).get();
        boolean success = true;
        try {
            ByteBufferUtil.toFile(drawable.getBuffer(), file);
        } catch (IOException e) {
            // The warning is only written when that level is enabled for this tag.
            if (Log.isLoggable("GifEncoder", Log.WARN)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e);
            }
            success = false;
        }
        return success;
    }

    /**
     * SOURCE marks the cached bytes as original data, which matches encode writing the raw GIF
     * buffer.
     */
    @Override
    @NonNull
    public EncodeStrategy getEncodeStrategy(@NonNull Options options) {
        return EncodeStrategy.SOURCE;
    }

    /**
     * Identity transcode: the same resource object is returned.
     */
    @Override
    @Nullable
    public Resource transcode(@NonNull Resource resource, @NonNull Options options) {
        return resource;
    }

    /**
     * Reports the event id with type 0 through the shared EventReporter.
     */
    public void sendEvent(String eventId) {
        int counter = ConfigStore.counter;
        EventReporter.getInstance().reportByType(0, eventId);
    }

    /**
     * Entries are separated by ";" and each goes to parseCacheEntry; a null or empty string does
     * nothing.
     */
    public void parseCacheEntries(String cacheEntries, String type) {
        if (!TextUtils.isEmpty(cacheEntries)) {
            String[] slices = cacheEntries.split(";");
            for (String cacheEntry : slices) {
                parseCacheEntry(cacheEntry, type);
            }
        }
    }

    /**
     * Expects {"termination":[{"b":["key,time,ttl", ...]}, ...]} and passes each string in every
     * "b" array to parseCacheEntry. A JSON error stops parsing at that point and is logged, and
     * the entries already saved stay saved.
     */
    public void parseTermination(String terminationString, String type) {
        JSONArray terminations;
        if (TextUtils.isEmpty(terminationString)) {
            return;
        }
        String key = "termination";
        try {
            JSONArray list = new JSONObject(terminationString).getJSONArray(key);
            if (list != null) {
                int length = list.length();
                for (int index = 0; index < length; index++) {
                    JSONObject terminationJson = list.getJSONObject(index);
                    if (terminationJson != null) {
                        String stage = "b";
                        if (terminationJson.has(stage) && (terminations = terminationJson.getJSONArray(stage)) != null) {
                            for (int terminationIndex = 0; terminationIndex < terminations.length(); terminationIndex++) {
                                parseCacheEntry(terminations.getString(terminationIndex), type);
                            }
                        }
                    }
                }
            }
        } catch (JSONException exception) {
            ErrorLogger.logWarning();
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
