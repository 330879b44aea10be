/*
 * Collects static helpers for the print app: quiet closing of closeables, file descriptors and
 * sockets; MIME checks on a Uri; a content-provider call that turns a file path into a Uri; and
 * reads of system properties and secure or global settings for region, navigation mode, capsule
 * support and device provisioning. The image and PDF checks share getFileTypeByUri, which picks
 * the lookup by Uri scheme. Most helpers answer false, null or an empty string on null input or
 * failure instead of throwing. All fields are static final, so the class keeps no mutable state.
 */
package com.hihonor.print.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.printassistant.BuildConfig;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;

/**
 *  工具类
 */
public class Util {
    /**
     * Bundle keys and provider method used by getUriByFileManager: the path list goes out under
     * KEY_FILE_PATH_LIST together with KEY_ACTION, and the answer is read from KEY_DEST_PATH_LIST.
     */
    public static final String KEY_DEST_PATH_LIST = "destPathList";

    public static final String KEY_FILE_PATH_LIST = "filePathList";

    public static final String KEY_ACTION = "action";

    public static final String FILE_INFO_PROVIDER = "content://com.hihonor.filemanagercenter.fileInfoProvider";

    public static final String METHOD_GET_SHARED_LIST = "getSharedList";

    public static final boolean DEV_MODE = BuildConfig.DEV_MODE;

    /**
     * Package names of other apps; only HN_OFFICE_PACKAGE_NAME is checked within this class.
     */
    public static final String WPS_PACKAGE_NAME = "cn.wps.moffice_eng";

    public static final String HN_OFFICE_PACKAGE_NAME = "com.hihonor.hnoffice";

    public static final String PHOTOS_PACKAGE_NAME = "com.hihonor.photos";

    private static final String TAG = Util.class.getSimpleName();

    /**
     * MIME prefix test: any type starting with image, such as image/png, counts as an image.
     */
    private static final String KEY_PREFIX_IMAGE = "image";

    private static final String PDF_TYPE = "application/pdf";

    /**
     * The CONFIG_OPTB system property must equal this value for isChinaArea to return true.
     */
    private static final String CHINA_PHONE = "156";

    private static final String CONFIG_OPTB = "msc.config.optb";

    private static final String SECURE_GESTURE_NAVIGATION = "secure_gesture_navigation";

    /**
     * Values of the secure gesture navigation setting; -1 is the default used when the setting is
     * absent.
     */
    private static final int NOT_SET_NAVIGATION_MODE = -1;

    private static final int THREE_KEY_NAVIGATION_MODE = 0;

    private static final int GESTURE_NAVIGATION_MODE = 1;

    /**
     * Value of Settings.Global.DEVICE_PROVISIONED once device setup has completed.
     */
    private static final int IN_OOBE_STATE = 1;

    /**
     * Divisor used by toFrontHalfString to keep the first half of the string.
     */
    private static final int DIVIDE_PART_TWO = 2;

    /**
     * 灵动岛三个广播action
     **/
    public static final String CAPSULE_ACTION_DELETE = "com.hihonor.printassistant.action.delete.print.job";

    public static final String CAPSULE_ACTION_ADD_BACKSTAGE_PRINT = "com.hihonor.printassistant.action.add.backstage.print";

    public static final String CAPSULE_ACTION_HNOFFICE_EXPORT = "com.hihonor.hnoffice.exportpdf";

    /**
     * 屏蔽webView点击事件
     **/
    public static final String JS_BLOCK_TOUCH = "javascript:(function () {"
            + "document.documentElement.style.webkitUserSelect='none';"
            + "document.documentElement.style.webkitTouchCallout='none';"
            + "})()";

    /**
     * Read once when the class is loaded. Any nonzero value counts as supported, not only 1, and a
     * missing property defaults to 0, meaning unsupported.
     */
    private static final boolean IS_SUPPORT_SMART_ISLAND = 0 != SystemPropertiesEx.getInt("msc.dynamic_display.capsule_support", 0);

    /**
     * 关闭类
     *
     * @param closeable 需要关闭的对象
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                // Unchecked exceptions from close are rethrown; only checked exceptions are logged
                // and swallowed.
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                HnLog.e(TAG, "closeQuietly: close closeable object Exception");
            }
        }
    }

    /**
     * 关闭一个FileDescriptor对象
     *
     * @param fd 文件描述
     */
    public static void closeQuietly(FileDescriptor fd) {
        try {
            Class[] kClassArgs = new Class[]{FileDescriptor.class};
            // Calls the platform's libcore.io.IoUtils.closeQuietly(FileDescriptor) through
            // reflection; if the class or method is absent or the call fails, the error message is
            // only logged.
            Class<?> kClass = Class.forName("libcore.io.IoUtils");
            Method kMethod = kClass.getMethod("closeQuietly", kClassArgs);
            Object[] kArgs = new Object[]{fd};
            // The target method is static, so null is passed as the receiver.
            kMethod.invoke(null, kArgs);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            HnLog.e(TAG, e.getMessage());
        }
    }

    /**
     * 关闭一个Socket对象
     *
     * @param socket Socket
     */
    public static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                // Any exception from close is logged and swallowed here, including runtime ones,
                // unlike the AutoCloseable overload.
                socket.close();
            } catch (Exception e) {
                HnLog.e(TAG, "closeQuietly: close socket Exception");
            }
        }
    }

    /**
     * 获取文件类型数据
     *
     * @param context 上下文
     * @param uri 传入进来uri数据
     * @return 获取文件类型字符串
     */
    private static String getFileTypeByUri(Context context, Uri uri) {
        String fileType;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            fileType = context.getContentResolver().getType(uri);
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        } else {
            fileType = "";
        }
        return fileType;
    }

    /**
     * 通过文件管理获取有效uri数据
     *
     * @param realPath 文件绝对路径
     * @param context 上下文
     * @return uri数据
     */
    @Nullable
    public static Uri getUriByFileManager(String realPath, Context context) {
        // Returns null on an empty path or null context, and also on a null reply, an empty list
        // or any exception from the provider call.
        if (TextUtils.isEmpty(realPath) || context == null) {
            HnLog.e(TAG, "context or filePath is null");
            return null;
        }
        // The request carries a one-element path list and Intent.ACTION_VIEW as the action.
        ArrayList<String> filePathList = new ArrayList<>();
        filePathList.add(realPath);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(KEY_FILE_PATH_LIST, filePathList);
        bundle.putString(KEY_ACTION, Intent.ACTION_VIEW);
        try {
            Bundle bundleRet = context.getContentResolver().call(Uri.parse(FILE_INFO_PROVIDER),
                    METHOD_GET_SHARED_LIST, null, bundle);
            if (bundleRet == null) {
                HnLog.i(TAG, "bundle is null,return");
                return null;
            }
            ArrayList<Uri> uriList = bundleRet.getParcelableArrayList(KEY_DEST_PATH_LIST);
            if (uriList == null || uriList.isEmpty()) {
                HnLog.e(TAG, "uri list empty");
                return null;
            }
            // Only the first returned Uri is used, matching the single path that was sent.
            return uriList.get(0);
        } catch (Exception e) {
            HnLog.e(TAG, "file info provider exception" + e);
            return null;
        }
    }

    /**
     * 通过上下文判断是否是图片类型
     *
     * @param context 上下文
     * @param uri 传入进来uri数据
     * @return 是否是图片
     */
    public static boolean isImageType(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        String fileType = getFileTypeByUri(context, uri);
        // The emptiness check covers both an empty string and a null type from the resolver.
        return !TextUtils.isEmpty(fileType) && fileType.startsWith(KEY_PREFIX_IMAGE);
    }

    /**
     * 通过上下文判断是否是Pdf类型
     *
     * @param context 上下文
     * @param uri 传入进来uri数据
     * @return 是否是Pdf
     */
    public static boolean isPdfType(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        String fileType = getFileTypeByUri(context, uri);
        // The comparison is null-safe and exact, so a null type gives false.
        return PDF_TYPE.equals(fileType);
    }

    /**
     * Whether the office app, which converts documents to PDF, is installed and enabled.
     *
     * @param context 上下文
     * @return true when it can be used
     */
    public static boolean isHnOfficeEnabled(Context context) {
        try {
            // Flag 0 requests no extra data. A package that is not installed throws
            // NameNotFoundException and gives false; an installed but disabled one gives
            // info.enabled false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(HN_OFFICE_PACKAGE_NAME, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 判断设备是否在中国
     *
     * @return true:是中国，false:不是中国
     */
    public static boolean isChinaArea() {
        // A missing property reads as "0", which never matches, so the answer is false.
        return CHINA_PHONE.equals(SystemPropertiesEx.get(CONFIG_OPTB, "0"));
    }

    /**
     * 是否是三键导航模式
     *
     * @param context 上下文
     * @return true：是三键导航，false：不是三键导航
     */
    public static boolean isThreeKeyNavigation(Context context) {
        if (context == null) {
            return false;
        }
        int result = Settings.Secure.getInt(context.getContentResolver(), SECURE_GESTURE_NAVIGATION,
                NOT_SET_NAVIGATION_MODE);
        // Every value other than gesture mode counts as three-key, including 0 and the -1 returned
        // when the setting is unset.
        return result != GESTURE_NAVIGATION_MODE;
    }

    /**
     * 是否被支持灵动岛
     *
     * @return 是否被支持灵动岛 true 支持 false 不支持
     */
    public static boolean isSupportSmartIsland() {
        return IS_SUPPORT_SMART_ISLAND;
    }

    /**
     * 通过反射获取来源包名
     */
    public static String reflectGetReferrer(Activity activity) {
        String referrer = "";
        try {
            // Reads Activity's private mReferrer field. If the field is missing or inaccessible
            // the result stays empty; if it holds null, null is returned.
            Field field = Activity.class.getDeclaredField("mReferrer");
            field.setAccessible(true);
            referrer = (String) field.get(activity);
        } catch (NoSuchFieldException e) {
            HnLog.i(TAG, "reflectGetReferrer NoSuchFieldException");
        } catch (IllegalAccessException e) {
            HnLog.i(TAG, "reflectGetReferrer IllegalAccessException");
        }
        return referrer;
    }
    
    /**
     * 处理文件数据
     *
     * @param str 需要处理的字符串
     * @return 返回处理后字符串
     */
    public static String toFrontHalfString(String str) {
        if (str == null) {
            return "";
        }
        // Colons are removed before halving, and integer division rounds down: "AB:CD:E" becomes
        // "ABCDE", length 5, so the result is "AB". Empty input gives "".
        str = str.replace(":", "");
        int len = str.length();
 
        str = str.substring(0, len / DIVIDE_PART_TWO);
        return str;
    }

    /**
     * 是否处于oobe阶段
     *
     * @param context 上下文
     * @return oobe阶段 true false 不在oobe阶段
     */
    public static boolean isOOBEState(Context context) {
        if (context == null) {
            return false;
        }
        // DEVICE_PROVISIONED defaults to 0 when absent; any value other than 1 means setup has not
        // finished, so the method returns true.
        int result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        return result != IN_OOBE_STATE;
    }

    /**
     * 启动activity
     *
     * @param context 上下文
     * @param intent 需要启动的intent
     */
    public static void startActivitySafely(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // Missing target activities and permission denials are logged and ignored; other runtime
        // exceptions still propagate to the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            HnLog.e(TAG, "ActivityNotFoundException");
        } catch (SecurityException e) {
            HnLog.e(TAG, "SecurityException");
        }
    }
}
