/*
 * Static helpers for the print UI, gathered in one non-instantiable class. The printer-status
 * methods turn numeric status, ink and toner codes into localized strings. The file helpers
 * resolve display names from content, file and MMS URIs, hand a PDF to the file manager provider
 * and open files as descriptors. The window helpers pad a view for curved-screen side regions or
 * system bars by installing a listener on the decor view. Counters and consent flags live in three
 * private SharedPreferences files, so the getter and setter that share a key must use the same
 * file.
 */
package com.hihonor.print.ui.util;

import static android.content.Context.MODE_PRIVATE;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.documentfile.provider.DocumentFile;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.app.PackageManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.provider.SettingsEx;
import com.hihonor.android.view.DisplaySideRegionEx;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.PrivacyStatementActivity;
import com.hihonor.print.util.HnLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import unnamed.TextBuilders;

/**
 * Util tools
 *
 */
public class Util {
    public static final int ERROR_PAGE_COUNT = 0;

    public static final int SECURITY_ERROR_PAGE_COUNT = -1;

    public static final String VIRTUAL_PRINTER_NAME = "virtual printer";

    private static final String FIELD_NAME = "name";

    private static final String TAG = Util.class.getSimpleName();

    private static final float INCH_TO_MM_RATIO = 25.4f;

    private static final float INCH_TO_THOUSANDS_AN_INCH_RATIO = 1000.0f;

    private static final String SP_AOSP_PRINT_SERVICE = "aosp_print_service";

    private static final String EXTRA_USER_ID = "userId";

    private static final String EXTRA_PRINT_ASSISTANT_PRINT_SERVICE_ENABLE = "enable";

    private static final String MMS_AUTHORITY = "mms";

    public static final String HONOR_SHARE_PACKAGE_NAME = "com.hihonor.android.instantshare";

    private static final String FILE_SERVICE_NAME = "com.hihonor.fileservice";

    private static final String PRINT_ASSISTANT_PKG_NAME = "com.hihonor.printassistant";

    public static final String FILE_MANAGER_PACKAGE_NAME = "com.hihonor.filemanager";

    private static final String FILE_MANAGER_RESULT_ACTIVITY =
            "com.hihonor.honorcloud.filemanager.FileManager";

    private static final String EXTRA_FILE_MANAGER_URL_LIST = "URI_STRING_LIST";

    private static final String EXTRA_FILE_MANAGER_FILE_LIST = "FILE_NAME_LIST";

    private static final String EXTRA_FILE_MANAGER_CHILD_PATH = "CHILD_PATH";

    private static final String FILE_MANAGER_SAVE_METHOD = "SAVE_TO_MY_DOCUMENTS";

    private static final String KEY_FILE_MANAGER_DEST_PATH = "DEST_FILE_PATH_LIST";

    private static final String KEY_FILE_MANAGER_DEST_FIR = "DEST_FILE_DIR";

    /**
     * Provider root that saveFileToFileManager calls with FILE_MANAGER_SAVE_METHOD; the reply
     * Bundle is read with KEY_FILE_MANAGER_DEST_FIR and KEY_FILE_MANAGER_DEST_PATH.
     */
    private static final String FILE_SERVICE_SAVE_URI =
            "content://com.hihonor.fileservice.filemanager.GeneralFileManagerProvider/";

    private static final String FILE_MANAGER_KEY_FROM = "key_from";

    private static final String FILE_MANAGER_KEY_FROM_VALUE = "isFromPathUnify";

    private static final String FILE_MANAGER_OPERATE_TYPE = "operateType";

    private static final String FILE_MANAGER_DEST_FILE_PATH = "destPath";

    private static final String KEY_YOYO_BAR = "display_indicator";

    private static final String KEY_GESTURE_NAVI = "secure_gesture_navigation";

    private static final int FILE_MANAGER_OPERATE_TYPE_VIEW = 2;

    /**
     * getFileManagerAppPath matches scanned system app paths exactly against this list; any other
     * install location does not count as present.
     */
    private static final List<String> FILE_MANAGER_PATH = new ArrayList<>(
            Arrays.asList("/system/app/FileManagerClient"));

    private static final int MM_TO_INCH_RATIO = 393701;

    private static final String FILE_NAME_RECOMMEND = "recommend_printer";

    private static final String KEY_ENTER_APP = "enter_app_times";

    private static final String KEY_PREVIEW_TIMES = "preview_times";

    private static final String KEY_CHARACTERISTICS = "ro.build.characteristics";

    private static final String DEVICE_TABLET = "tablet";

    private static final int YOYO_BAR_OPEN = 1;

    private static final String FILE_NAME = "privacy_notice";

    private static final String KEY_FIRST_ENTER = "first_enter_app";

    private static final String KEY_AGREE_PRIVACY_NOTICE = "agree_privacy_notice";

    private static final String ENTER_TYPE = "enter_type";

    private static final String ENTER_TYPE_OF_FILE_CIRCULATION = "file_circulation";

    private static final String PRINT_FILE_EXTENSION = ".pdf";

    private static final String PRINT_JOB_FILE_PREFIX = "cached_print_job_";

    private static final String DEFAULT_GALLERY_PACKAGE_NAME = "com.android.gallery3d";

    /**
     * Read once when the class loads; any non-empty value of the property marks a curved screen,
     * and a later change of the property is not seen until the process restarts.
     */
    private static final boolean IS_CURVED_SCREEN = !TextUtils.isEmpty(
            SystemPropertiesEx.get("msc.config.curved_side_disp", ""));

    private static final String DEFAULT_GALLERY_PACKAGE_NAME_NEW = "com.hihonor.photos";

    /**
     * Returned by getAppTargetSdkVersion when the package cannot be resolved; real target SDK
     * levels are positive, so callers can test for it.
     */
    private static final int FAILED_TO_GET_TARGETSDKVERSION = -1;

    private Util() {
    }

    /**
     * Determines whether the application is in multiple window mode
     *
     * @param activity Activity
     * @return Multi screen mode
     */
    public static boolean isInMultiWindowMode(Activity activity) {
        // Null-safe: a null activity is never in multi-window mode. Only the single window mode
        // value 102 counts; any other value returns false.
        return activity != null
                && ActivityManagerEx.getActivityWindowMode(activity)
                == 102;
    }

    /**
     * Converting Inch to Millimeter
     *
     * @param point Inch
     * @return Millimeter
     */
    public static float inchToMm(float point) {
        // Example: 8.5 inches gives 8.5 × 25.4 = 215.9 mm.
        return point * INCH_TO_MM_RATIO;
    }

    /**
     * Judges whether a printer is in a connected state (online or busy)
     *
     * @param info HnPrinterStatus
     * @return true if the printer is online or busy
     */
    public static boolean isPrinterConnected(HnPrinterStatus info) {
        // Every status other than 0 and 4 counts as connected, including codes that
        // getPrinterStatus shows as unknown. For example, 1 and 3 pass while 0 fails.
        return info != null
                && !(info.getStatus() == 4)
                && !(info.getStatus() == 0);
    }

    /**
     * Get the printer state according to the status code
     *
     * @param context App Context
     * @param info HnPrinterStatus
     */
    public static String getPrinterStatus(Context context, HnPrinterStatus info) {
        // Only info may be null; context is used on every path and must be non-null.
        if (info == null) {
            return context.getString(R.string.printer_unknown);
        }
        // Code 1 maps to ready; codes 2, 3, 5 and 6 map to busy; 0, 4 and any unlisted code fall
        // through to unknown.
        switch (info.getStatus()) {
            case 1:
                return context.getString(R.string.printer_ready);
            case 2:
            case 3:
            case 5:
            case 6:
                return context.getString(R.string.printer_busy);
            case 0:
            case 4:
            default:
                return context.getString(R.string.printer_unknown);
        }
    }

    /**
     * Get the printer ink Status according to the status code
     *
     * @param context App Context
     * @param status HnPrinterStatus
     */
    public static String getPinterInkStatus(Context context, HnPrinterStatus status) {
        String printerStatus = "";
        if (status == null) {
            return printerStatus;
        }
        int inkStatus = status.getInkState();
        int tonerStatus = status.getTonerState();

        // A disconnected printer reports no supply warning even if its ink or toner state is set.
        if (!isPrinterConnected(status)) {
            return printerStatus;
        }
        // Ink takes precedence: any non-zero ink state suppresses the toner checks. Ink 1 or 2
        // gives low, 3 gives out, and any other non-zero ink value leaves the result empty.
        // Example: ink 0 and toner 2 give the out-of-toner string.
        if (inkStatus != 0) {
            if (inkStatus == 1 || inkStatus == 2) {
                printerStatus = context.getString(R.string.printer_low_on_ink);
            } else if (inkStatus == 3) {
                printerStatus = context.getString(R.string.printer_out_of_ink);
            }
        } else if (tonerStatus == 1) {
            printerStatus = context.getString(R.string.printer_low_on_toner);
        } else if (tonerStatus == 2) {
            printerStatus = context.getString(R.string.printer_out_of_toner);
        }

        return printerStatus;
    }

    /**
     * Get the label of a media size, preferring the known media size of the same code
     *
     * @param context App Context
     * @param mediaSize media size
     * @return label, empty if the media size is null
     */
    public static String getMediaSizeLabel(Context context, PrintAttributes.MediaSize mediaSize) {
        if (mediaSize == null) {
            return "";
        }
        MediaSizes mediaSizes = MediaSizes.getInstance(context);
        // A code above zero counts as a known size, and the label then comes from the MediaSizes
        // entry of that code. Otherwise the caller's size supplies its own label.
        int mediaCode = mediaSizes.toMediaCode(mediaSize);
        PrintAttributes.MediaSize labelSize = mediaCode > 0
                ? mediaSizes.toMediaSize(MediaSizes.toMediaName(mediaCode)) : mediaSize;
        return labelSize.getLabel(context.getPackageManager());
    }

    /**
     * Virtual printer determination
     *
     * @param printerInfo Printer Info
     * @return Virtual printer returns true
     */
    public static boolean isVirtualPrinter(HnPrinterInfo printerInfo) {
        // printerInfo must be non-null. The match relies on PrinterId.equals against an id built
        // from VIRTUAL_PRINTER_NAME.
        PrinterId virtualPrinterId = new PrinterId(VIRTUAL_PRINTER_NAME);
        return virtualPrinterId.equals(printerInfo.getId());
    }

    /**
     * RTL check
     *
     * @return true if rtl
     */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Force Stop Package And Remove All Files And Shared Prefs Of The Package
     *
     * @param context App Context
     * @param packageName Package Name
     */
    public static void forceStopPackageAndClearUserData(Context context,
            String packageName) {
        // clearApplicationUserData clears this application's own data, not that of packageName.
        // Only the reflective forceStopPackage call acts on the named package.
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        try {
            am.clearApplicationUserData();
            // forceStopPackage is looked up by reflection; a lookup or invocation failure is only
            // logged, after the data has already been cleared.
            Class<?> activityManagerClazz = Class.forName("android.app.ActivityManager");
            Method method = activityManagerClazz.getMethod("forceStopPackage", String.class);
            method.invoke(am, packageName);
        } catch (ClassNotFoundException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException e) {
            HnLog.e(TAG, "force stop package error " + e);
        }
    }

    /**
     * Get Display Name From File Uri
     *
     * @param context App Context
     * @param fileUri File Uri
     * @return Display Name
     */
    public static String getFileRealNameFromUri(Context context, Uri fileUri) {
        if (context == null || fileUri == null) {
            return "";
        }

        String returnValue = "";
        String scheme = fileUri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, fileUri);
            if (documentFile == null) {
                return "";
            }
            returnValue = documentFile.getName();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            if (TextUtils.isEmpty(fileUri.getPath())) {
                return "";
            }
            returnValue = new File(fileUri.getPath()).getName();
        } else {
            HnLog.e(TAG, "getFileRealNameFromUri: not support current uri:" + fileUri);
        }
        return returnValue;
    }

    /**
     * Check whether the MSMS sender of the Uri is true
     *
     * @param uri uri
     * @return Uri whether the sender of the msg is from the sim message
     */
    public static boolean isUriFromSms(@NonNull Uri uri) {
        // Despite the @NonNull annotation, a null uri is tolerated and returns false. Only the
        // authority is compared, so any mms-authority URI matches whatever its path.
        if (uri == null) {
            return false;
        }
        return MMS_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * Get SmsMessage Image Displayed Name
     *
     * @param context App Content
     * @param uri Message Uri
     * @return messageImage Displayed Name
     */
    public static @Nullable String getSmsMessageImageName(@NonNull Context context, @NonNull Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Only the FIELD_NAME column is requested, so index 0 is that column. No row or an SQL
            // NULL value both give null.
            cursor = contentResolver.query(uri, new String[]{FIELD_NAME},
                    null, null, null);
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getString(0);
        } catch (IllegalStateException e) {
            HnLog.e(TAG, "getSimMessageImageName IllegalStateException");
            return null;
        } catch (Exception e) {
            HnLog.e(TAG, "getSimMessageImageName exception");
            return null;
        } finally {
            // The cursor is closed in finally so the early returns inside the try do not leak it.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    HnLog.e(TAG, "getSimMessageImageName close exception");
                }
            }
        }
    }

    /**
     * Get a copy of an image based on the URI uniquely
     *
     * @param uri image uri
     * @param context App Content
     * @return Get a copy of an image based on the URI uniquely
     */
    public static int getImageUriHashCode(Uri uri, Context context) {
        // Without a uri or context the result is random, so two calls for the same image give
        // different values.
        if (uri == null || context == null) {
            return UUID.randomUUID().toString().hashCode();
        }
        String displayName = null;
        long modifiedTime = 0L;
        long imageSize = 0L;
        Cursor cursor = null;

        try {
            String[] proj = {ImageColumns.DISPLAY_NAME, ImageColumns.DATE_MODIFIED,
                ImageColumns.SIZE};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int nameColumn = cursor.getColumnIndex(ImageColumns.DISPLAY_NAME);
                int modifiedTimeColumn = cursor.getColumnIndex(ImageColumns.DATE_MODIFIED);
                int imageSizeColumn = cursor.getColumnIndex(ImageColumns.SIZE);
                // Only the first row is read. If the query failed or returned no rows, the fields
                // keep their defaults and the fallbacks below apply.
                if (cursor.moveToFirst()) {
                    displayName = cursor.getString(nameColumn);
                    modifiedTime = cursor.getLong(modifiedTimeColumn);
                    imageSize = cursor.getLong(imageSizeColumn);
                }
            }
        } catch (IllegalArgumentException e) {
            HnLog.e(TAG, "getImageUriHashCode IllegalArgumentException");
        } catch (Exception e) {
            HnLog.e(TAG, "getImageUriHashCode Exception");
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    HnLog.e(TAG, "getImageUriHashCode close Exception");
                }
            }
        }
        // A missing name is replaced by a random UUID, which makes the hash differ on each call
        // for that URI.
        if (TextUtils.isEmpty(displayName)) {
            displayName = UUID.randomUUID().toString();
        }

        // A zero modified time is replaced by the current time, so such an image also hashes
        // differently over time.
        if (modifiedTime == 0L) {
            modifiedTime = System.currentTimeMillis();
        }

        // Name, modified time and size are joined as text through TextBuilders and hashed. For
        // example, name a.jpg, time 100 and size 2048 give the text a.jpg1002048.
        return TextBuilders.newBuilder(displayName)
                .append(String.valueOf(modifiedTime))
                .append(String.valueOf(imageSize))
                .toString().hashCode();
    }

    /**
     * Converting Inch to thousandths of an inch
     *
     * @param inch inch size
     * @return thousandths of an inch
     */
    public static float inchToThousandsAnInch(float inch) {
        // Example: 8.5 inches gives 8500 thousandths.
        return inch * INCH_TO_THOUSANDS_AN_INCH_RATIO;
    }

    /**
     * FileManager Application installation check
     *
     * @param context AppContext
     * @return isFileManagerPreset
     */
    public static boolean checkHnFileManagerPreset(Context context) {
        // True if the file manager package is installed and enabled, or if its system path appears
        // in the scan-install list.
        return checkApkExist(context, FILE_MANAGER_PACKAGE_NAME)
                || !TextUtils.isEmpty(getFileManagerAppPath());
    }

    /**
     * check if print assistant shortcut is exist
     *
     * @param context app Context
     */
    public static boolean checkShortcutExist(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Launcher favorites provider; a row whose title equals the shortcut display name counts
        // as the shortcut being present.
        final Uri uri = Uri
                .parse("content://com.hihonor.android.launcher.settings/favorites?notify=true");
        // try-with-resources closes the cursor on every path. Exceptions other than the two caught
        // types, such as a SecurityException, propagate to the caller.
        try (Cursor cursor = cr.query(uri, new String[] {"title", "iconResource"},
                "title=?",
                new String[]{context.getString(R.string.shortcut_app_display_name)},
                null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (IllegalStateException | CursorIndexOutOfBoundsException e) {
            HnLog.e(TAG, "checkShortcutExist error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Save To FileManager
     *
     * @param context AppContext
     * @param fileUri file Uri
     * @return Save Path
     */
    public static Pair<String, String> saveFileToFileManager(Context context, Uri fileUri) {
        if (context == null || fileUri == null) {
            HnLog.w(TAG, "Fail to save file for invalid para");
            // Both halves are null when the input is invalid; callers must null-check each element
            // of the Pair.
            return new Pair<>(null, null);
        }

        // Saved name is a fixed prefix, the current time and .pdf, so saves within the same time
        // value produce the same name.
        String fileName = "HonorPrint" + "_"
                + PrintPreviewUtils.getCurrentTime() + PRINT_FILE_EXTENSION;
        // Read permission on the URI is granted to the file service package before the call,
        // because the provider reads the file through this URI.
        context.grantUriPermission(FILE_SERVICE_NAME, fileUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<String> uriList = new ArrayList<>();
        ArrayList<String> fileNameList = new ArrayList<>();
        uriList.add(fileUri.toString());
        fileNameList.add(fileName);
        Bundle savedFileInfo = new Bundle();
        // The Bundle carries parallel single-element lists of URIs and file names, plus the child
        // folder under which the file is saved.
        savedFileInfo.putString(EXTRA_FILE_MANAGER_CHILD_PATH, "HonorPrint");
        savedFileInfo.putStringArrayList(EXTRA_FILE_MANAGER_URL_LIST, uriList);
        savedFileInfo.putStringArrayList(EXTRA_FILE_MANAGER_FILE_LIST, fileNameList);

        String destDir = null;
        String destPath = null;
        Uri filemanagerUri = Uri.parse(FILE_SERVICE_SAVE_URI);
        try {
            // A null reply Bundle throws on getString and lands in the generic catch, leaving both
            // results null.
            Bundle bundle = context.getContentResolver()
                    .call(filemanagerUri, FILE_MANAGER_SAVE_METHOD, null, savedFileInfo);
            destDir = bundle.getString(KEY_FILE_MANAGER_DEST_FIR);
            ArrayList<String> destPathUri = bundle.getStringArrayList(KEY_FILE_MANAGER_DEST_PATH);
            if (destPathUri != null) {
                // Only the first destination is taken because exactly one file is sent. An empty
                // list throws into the generic catch, but destDir was already assigned and is
                // kept.
                destPath = destPathUri.get(0);
            }
        } catch (IllegalArgumentException e) {
            HnLog.e(TAG, "IllegalArgumentException when call file manager provider");
        } catch (Exception e) {
            HnLog.e(TAG, "Error when call file manager provider");
        }
        return new Pair<>(destDir, destPath);
    }

    /**
     * Judging Tablet Landscape Screen State
     *
     * @param context Context
     * @return whether the tablet is landscape
     */
    public static boolean isTabletLandscape(Context context) {
        // Each null along context, resources and configuration yields false rather than an
        // exception.
        if (context == null) {
            return false;
        }

        Resources resources = context.getResources();
        if (resources == null) {
            return false;
        }

        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            return false;
        }

        int portrait = configuration.orientation;
        // Both conditions must hold; a tablet in portrait or a phone in landscape returns false.
        return isTablet() && portrait == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Open PDF Files Generated by HonorPrint by URI
     *
     * @param context Context
     * @param uri File Uri
     * @return Stream of opened files
     */
    public static @Nullable ParcelFileDescriptor openPdfFile(Context context, Uri uri) {
        ParcelFileDescriptor pfd = null;
        try {
            // Opened read-only; IOException and SecurityException are logged and give null, so
            // callers must close a non-null result themselves.
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (IOException | SecurityException e) {
            HnLog.e(TAG, "Pdf file open failed" + e);
        }
        return pfd;
    }

    /**
     * Open PDF File Generated By HonorPrint By Path
     *
     * @param context Context
     * @param path File Path
     * @return Stream of opened files
     */
    public static @Nullable ParcelFileDescriptor openFileFromPath(Context context, String path) {
        // path must be non-null because File rejects a null path. The context argument is not
        // used.
        File file = new File(path);
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor =
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            HnLog.e(TAG, "openFileFromPath: failed " + e);
            return null;
        }

        return parcelFileDescriptor;
    }

    /**
     * Judging Whether Yoyo Scene Guide Window is Open
     *
     * @param context App Context
     */
    public static boolean isYoyoBarOpen(Context context) {
        if (context == null) {
            return false;
        }

        try {
            // Both secure settings are read for the current user and default to 0 when absent.
            int isGestureNavigation = SettingsEx.Secure.getIntForUser(
                    context.getContentResolver(), KEY_GESTURE_NAVI, 0,
                    UserHandleEx.myUserId());
            int yoyoBarStatus = SettingsEx.Secure.getIntForUser(
                    context.getContentResolver(), KEY_YOYO_BAR, 0,
                    UserHandleEx.myUserId());
            HnLog.i(TAG, "isGestureNavigation:" + isGestureNavigation
                    + ", yoyoBarStatus:" + yoyoBarStatus);
            // True only when gesture navigation and the KEY_YOYO_BAR setting both equal
            // YOYO_BAR_OPEN.
            return (isGestureNavigation == YOYO_BAR_OPEN) && (yoyoBarStatus == YOYO_BAR_OPEN);
        } catch (RuntimeException e) {
            HnLog.e(TAG, "isYoyoBarOpen RuntimeException:" + e.getMessage());
        } catch (Exception e) {
            HnLog.e(TAG, "isYoyoBarOpen Exception:" + e.getMessage());
        } catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError e) {
            HnLog.e(TAG, "isYoyoBarOpen error:" + e.getMessage());
        }

        return false;
    }

    /**
     * Open FileManager Application
     *
     * @param context   AppContext
     * @param filePath  file Path
     */
    public static void jumpToFileManager(Context context, String filePath) {
        // Targets an explicit activity with the operate type set to view and the path to open. A
        // missing activity is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(FILE_MANAGER_PACKAGE_NAME,
                FILE_MANAGER_RESULT_ACTIVITY);
        intent.putExtra(FILE_MANAGER_KEY_FROM, FILE_MANAGER_KEY_FROM_VALUE);
        intent.putExtra(FILE_MANAGER_OPERATE_TYPE, FILE_MANAGER_OPERATE_TYPE_VIEW);
        intent.putExtra(FILE_MANAGER_DEST_FILE_PATH, filePath);
        // NEW_TASK lets this start from a non-activity context; CLEAR_TASK discards any existing
        // task of that activity first.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            HnLog.e(TAG, "Fail to find FileManager activity");
        }
    }

    @Nullable
    public static String getFileManagerAppPath() {
        // Returns the first non-empty scanned path that is listed in FILE_MANAGER_PATH, or null if
        // the list is null or nothing matches.
        List<String> sysAppPathList = PackageManagerEx.getScanInstallList();

        boolean isFileManagerPresent = false;
        String filePath = null;
        if (sysAppPathList != null) {
            for (String systemAppPath : sysAppPathList) {
                if (!TextUtils.isEmpty(systemAppPath)
                        && FILE_MANAGER_PATH.contains(systemAppPath)) {
                    filePath = systemAppPath;
                    isFileManagerPresent = true;
                    break;
                }
            }
        }
        HnLog.i(TAG, "file manager can restore:" + isFileManagerPresent);
        return filePath;
    }

    /**
     * Wraps the window's current attributes in the extension params and sets display side mode 1
     * on them.
     */
    private static void setDisplaySideMode(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            HnLog.i(TAG, "setDisplaySideMode window is null");
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        WindowManagerEx.LayoutParamsEx layoutParams = new WindowManagerEx.LayoutParamsEx(params);
        layoutParams.setDisplaySideMode(1);
    }

    private static void setLayoutOnApplyWindowInsetsListener(Activity activity, View view) {
        // The paddings are captured once, at install time, so each insets pass adds the safe
        // insets to the original values instead of stacking on previous results.
        int originLeftPadding = view.getPaddingLeft();
        int originRightPadding = view.getPaddingRight();
        View finalFindView = view;
        View.OnApplyWindowInsetsListener listener = new CustomOnApplyWindowInsetsListener(
                finalFindView, activity.getLocalClassName(), originLeftPadding, originRightPadding);

        // A view holds one insets listener, so this replaces any listener already on the decor
        // view, including one set by uiMarginAdapter.
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(listener);
    }

    /**
     * Calculate the safe zone
     *
     * @param activity activity
     * @param targetViewId id of the view to pad
     */
    public static void adjustCurvedScreenPadding(Activity activity, int targetViewId) {
        // Returns early on flat screens and for a null activity, so neither the side mode nor the
        // listener is installed there.
        if (!isCurvedScreen() || activity == null) {
            HnLog.i(TAG, "adjust margin not curved screen or activity null");
            return;
        }

        View view = activity.findViewById(targetViewId);
        if (view == null) {
            HnLog.i(TAG, "adjustMargin can not find view by id");
            return;
        }

        // The side mode is set before the listener is installed; the listener then pads the target
        // view each time insets are dispatched.
        setDisplaySideMode(activity);
        setLayoutOnApplyWindowInsetsListener(activity, view);
    }

    /**
     * Determine that the device is a tablet
     *
     * @return isTablet
     */
    public static boolean isTablet() {
        // Compares the build characteristics property with DEVICE_TABLET; a missing property reads
        // as empty and gives false.
        return DEVICE_TABLET.equals(SystemPropertiesEx.get(KEY_CHARACTERISTICS, ""));
    }

    /**
     * Obtain the enter time for which the application is recommended
     *
     * @param context App Context
     */
    public static int getEnterAppTimes(Context context) {
        // Defaults to 0 before setEnterAppTimes has ever stored a value.
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_RECOMMEND, MODE_PRIVATE);
        return sp.getInt(KEY_ENTER_APP, 0);
    }

    /**
     * Set the number of enter app
     *
     * @param context app Context
     */
    public static void setEnterAppTimes(Context context, int times) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_RECOMMEND, MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(KEY_ENTER_APP, times);
        // commit writes synchronously, so the value is on disk when the method returns.
        editor.commit();
    }

    /**
     * Set the preview times
     *
     * @param context app Context
     */
    public static void setPreviewTimes(Context context, int times) {
        // Shares the recommend-printer preferences file with the enter-times counter but uses a
        // separate key.
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_RECOMMEND, MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(KEY_PREVIEW_TIMES, times);
        editor.commit();
    }

    /*
     * Get the application preview times
     *
     * @param context App Context
     */
    public static int getPreviewTimes(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_RECOMMEND, MODE_PRIVATE);
        // Defaults to 0 when never set.
        return sp.getInt(KEY_PREVIEW_TIMES, 0);
    }

    /**
     * Get first enter state of applications
     *
     * @param context App Context
     */
    public static boolean isFirstEnter(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        // Defaults to true, so a fresh install reports its first entry until setFirstEnterState
        // stores false.
        return sp.getBoolean(KEY_FIRST_ENTER, true);
    }

    /**
     * Set first enter state of application
     *
     * @param context app Context
     */
    public static void setFirstEnterState(Context context, boolean isFirstEnter) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stored in the privacy-notice file, the same file as the privacy consent flag.
        editor.putBoolean(KEY_FIRST_ENTER, isFirstEnter);
        editor.commit();
    }

    /**
     * Get the agree privacy notice
     *
     * @param context App Context
     */
    public static boolean isAgreePrivacyNotice(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        // Defaults to false: consent is absent until setAgreePrivacyNotice stores true.
        return sp.getBoolean(KEY_AGREE_PRIVACY_NOTICE, false);
    }

    /**
     * Set the agree privacy notice
     *
     * @param context app Context
     */
    public static void setAgreePrivacyNotice(Context context, boolean agreePrivacy) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(KEY_AGREE_PRIVACY_NOTICE, agreePrivacy);
        // The flag is committed before the broadcast, so a receiver that reads it back sees the
        // new value.
        editor.commit();

        Intent intent = new Intent("hihonor.intent.action.PRIVACY_STATE");
        intent.putExtra("state", agreePrivacy);
        // Only receivers holding the print assistant's broadcast permission get the state change.
        context.sendBroadcast(intent,
                "com.hihonor.printassistant.permission.RECEIVE_BROADCAST");
    }

    /**
     * Set print assistant print service enable flag, and show enabled when printservice enabled
     *
     * @param context Context
     * @param enable enable or not
     */
    public static synchronized void setPrintAssistantPrintServiceEnable(Context context,
            boolean enable) {
        // synchronized makes the read, compare and write one step across threads in this process,
        // so one change is not broadcast twice.
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_AOSP_PRINT_SERVICE, MODE_PRIVATE);
        // Nothing is sent when the stored flag already equals enable. The stored default is false,
        // so a first call with false sends nothing.
        if (sp.getBoolean(EXTRA_PRINT_ASSISTANT_PRINT_SERVICE_ENABLE, false) == enable) {
            return;
        }

        Intent intent = new Intent("hihonor.intent.action.ENABLE_PRINT_SERVICE");
        // The receiver gets the current user id along with the new flag.
        intent.putExtra(EXTRA_USER_ID, UserHandleEx.myUserId());
        intent.putExtra(EXTRA_PRINT_ASSISTANT_PRINT_SERVICE_ENABLE, enable);
        context.sendBroadcast(intent,
                "com.hihonor.printassistant.permission.RECEIVE_BROADCAST");

        Editor editor = sp.edit();
        editor.putBoolean(EXTRA_PRINT_ASSISTANT_PRINT_SERVICE_ENABLE, enable);
        // apply persists asynchronously after the broadcast has already gone out.
        editor.apply();
    }

    /**
     * Judging Support Enter By FileCirculation
     *
     * @param intent App Intent
     */
    public static boolean isEnterByFileCirculation(Intent intent) {
        if (intent == null) {
            return false;
        }

        // Only an exact match of the enter_type extra counts; a missing extra gives false.
        String enterType = intent.getStringExtra(ENTER_TYPE);
        return ENTER_TYPE_OF_FILE_CIRCULATION.equals(enterType);
    }

    /**
     * This method is used to generate the cache file of print job.
     * The file is created if it does not exist yet and is recorded
     * in the list of cache files to delete.
     */
    @Nullable
    public static File generateCacheFileForPrintJob(Context context) {
        if (context == null) {
            HnLog.e(TAG, "generateFileForPrintJob,context or printJobId is null");
            return null;
        }
        // Created in the app's private files directory, named from the prefix, the current time
        // and .pdf.
        File cachePrintJobFile = new File(context.getFilesDir(), PRINT_JOB_FILE_PREFIX
                + PrintPreviewUtils.getCurrentTime() + PRINT_FILE_EXTENSION);
        // The file is registered for deletion before it is created, so it stays in the list even
        // when creation fails.
        HonorPrintApplication.CACHE_FILES_TO_DELETE.add(cachePrintJobFile);
        try {
            // An existing file of the same name is returned as it is, not recreated; if
            // createNewFile reports failure, null is returned.
            if (!cachePrintJobFile.exists() && !cachePrintJobFile.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            HnLog.e(TAG, e.getMessage());
            return null;
        }
        return cachePrintJobFile;
    }

    /**
     * getSafeInsets
     *
     * @param insets WindowInsets
     */
    @Nullable
    private static Rect getSafeInsets(WindowInsets insets) {
        // Null when the insets carry no side region, for example when no side region is reported,
        // so the caller skips padding.
        DisplaySideRegionEx sideRegion = WindowManagerEx.LayoutParamsEx.getDisplaySideRegion(insets);
        if (sideRegion == null) {
            HnLog.i(TAG, "onApplyWindowInsets sideRegion is null");
            return null;
        }
        return sideRegion.getSafeInsets();
    }

    /**
     * Find package in global APP list.
     *
     * @param packageName package name
     */
    public static boolean checkApkExist(Context context, String packageName) {
        boolean isExist = false;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(packageName,
                        PackageManager.GET_META_DATA);
                // A package that is installed but disabled counts as absent, because the result is
                // the application's enabled flag.
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    isExist = packageInfo.applicationInfo.enabled;
                }

            } catch (PackageManager.NameNotFoundException e) {
                isExist = false;
            }
        }
        return isExist;
    }

    /**
     * Check if is curved screen
     *
     * @return true if is curved screen
     */
    public static boolean isCurvedScreen() {
        return IS_CURVED_SCREEN;
    }

    /**
     * Check if the package is the print assistant
     */
    public static boolean isUiProgress(String packageName) {
        // True only for the exact print assistant package name; null or any other name gives
        // false.
        return PRINT_ASSISTANT_PKG_NAME.equals(packageName);
    }

    /**
     * Set an installed gallery package to the intent.
     *
     * @return true if a package was set
     */
    public static boolean setPhotoPackageToIntent(Context context, Intent intent) {
        // Checks the older gallery first and then the newer one, so when both are installed the
        // newer package wins.
        if (checkApkExist(context, DEFAULT_GALLERY_PACKAGE_NAME)) {
            intent.setPackage(DEFAULT_GALLERY_PACKAGE_NAME);
        }
        if (checkApkExist(context, DEFAULT_GALLERY_PACKAGE_NAME_NEW)) {
            intent.setPackage(DEFAULT_GALLERY_PACKAGE_NAME_NEW);
        }
        // An intent that already carried a package also returns true, even when neither gallery is
        // installed.
        return intent.getPackage() != null && !intent.getPackage().isEmpty();
    }

    /**
     * get mm to inch
     *
     * @param mm current
     * @return inch
     */
    public static float mmToInch(float mm) {
        // Example: 25.4 mm gives 1 inch.
        return mm / INCH_TO_MM_RATIO;
    }

    /**
     * get 1000inch to mm
     *
     * @param thousandsAnInch current
     * @return mm
     */
    public static float thousandsAnInchToMm(int thousandsAnInch) {
        // The int is widened to float and goes through inches. Example: 8500 gives 8.5 inches,
        // which is 215.9 mm.
        return inchToMm(thousandsAnInchToInch(thousandsAnInch));
    }

    /**
     * get mm to 1000inch
     *
     * @param mm current
     * @return 1000inch
     */
    public static float mmToThousandsAnInch(float mm) {
        // Example: 297 mm gives 297 / 25.4 ≈ 11.693 inches, which is about 11692.9 thousandths.
        return inchToThousandsAnInch(mmToInch(mm));
    }

    /**
     * Get a float resource value
     *
     * @param context Context
     * @param id Id
     * @param value fallback value
     * @return float
     */
    public static float getFloatDimenValue(Context context, @DimenRes int id, float value) {
        TypedValue typedValue = new TypedValue();
        try {
            // References are resolved to the final value. getFloat is meaningful only when the
            // resource is a float type; a missing id returns the fallback instead.
            context.getResources().getValue(id, typedValue, true);
        } catch (Resources.NotFoundException e) {
            HnLog.e(TAG, "Can not find alpha value.", e);
            return value;
        }
        return typedValue.getFloat();
    }

    /**
     * calculate activity from targetSdkVersion
     *
     * @param packageName activity name
     * @param context Context
     * @return targetSdkVersion
     */
    public static int getAppTargetSdkVersion(String packageName, Context context) {
        int targetSdkVersion = FAILED_TO_GET_TARGETSDKVERSION;
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 are enough because only targetSdkVersion is read.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName,
                    0);
            if (applicationInfo != null) {
                targetSdkVersion = applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            HnLog.e(TAG, e.getMessage());
        }
        return targetSdkVersion;
    }

    private static class CustomOnApplyWindowInsetsListener
            implements View.OnApplyWindowInsetsListener {
        /**
         * Holds the target view and its original horizontal paddings, passed in by
         * setLayoutOnApplyWindowInsetsListener.
         */
        private View mView;
        private int viewLeftPadding;
        private int viewRightPadding;
        private String mActivityName;

        CustomOnApplyWindowInsetsListener(View view, String activityName, int leftPadding,
                int rightPadding) {
            mView = view;
            mActivityName = activityName;
            viewLeftPadding = leftPadding;
            viewRightPadding = rightPadding;
        }

        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            Rect safeLayoutSafeInsets = Util.getSafeInsets(insets);
            // When no safe region is reported, the view keeps whatever padding it already has.
            if (null != safeLayoutSafeInsets && mView != null) {
                int safeLeftPadding = safeLayoutSafeInsets.left;
                int safeRightPadding = safeLayoutSafeInsets.right;
                HnLog.i(TAG,
                        " onApplyWindowInsets left: " + safeLeftPadding + " safeRightPadding :"
                                + safeRightPadding);
                // Example: an original left padding of 16 and a safe left inset of 40 give a left
                // padding of 56. Top and bottom keep their current values.
                mView.setPadding(viewLeftPadding + safeLeftPadding, mView.getPaddingTop(),
                        viewRightPadding + safeRightPadding, mView.getPaddingBottom());
            }
            // The insets are returned unconsumed so the rest of the hierarchy still receives them.
            return insets;
        }
    }

    /**
     * uiMarginAdapter
     *
     * @param activity Activity
     */
    public static void uiMarginAdapter(Activity activity) {
        if (activity == null) {
            HnLog.e(TAG, "uiMarginAdapter activity is null");
            return;
        }
        Window window = activity.getWindow();
        if (window == null || window.getDecorView() == null) {
            HnLog.e(TAG, "uiMarginAdapter window is null");
            return;
        }
        // Content now draws behind the system bars, so the listener below must apply the bar
        // insets as padding by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Replaces any decor-view listener set earlier, such as the curved-screen one from
        // adjustCurvedScreenPadding.
        window.getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            Insets sysBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
            if (sysBarInsets == null) {
                HnLog.e(TAG, "onApplyWindowInsets insets null.");
                return insets;
            }
            HnLog.d(TAG, "onApplyWindowInsets: top=" + sysBarInsets.top
                    + ", bottom=" + sysBarInsets.bottom);
            int adaptedBottom = sysBarInsets.bottom;
            // The bottom inset is dropped only for PrivacyStatementActivity while isYoyoBarOpen is
            // true; every other case keeps the system bar bottom.
            if (isYoyoBarOpen(activity)) {
                if (activity instanceof PrivacyStatementActivity) {
                    adaptedBottom = 0;
                }
            }
            // The content view is padded when found, and the decor padding is zeroed so the two
            // are not applied twice. Otherwise the decor view itself gets the padding.
            View contentView = v.findViewById(android.R.id.content);
            if (contentView != null) {
                v.setPadding(0, 0, 0, 0);
                contentView.setPadding(sysBarInsets.left, sysBarInsets.top, sysBarInsets.right,
                        adaptedBottom);
            } else {
                v.setPadding(sysBarInsets.left, sysBarInsets.top, sysBarInsets.right,
                        adaptedBottom);
            }
            return insets;
        });
    }

    /**
     * Converting thousandths of an inch to Inch
     *
     * @param thousandsAnInch thousandths of an inch
     * @return Inch
     */
    public static float thousandsAnInchToInch(float thousandsAnInch) {
        // Example: 8500 thousandths gives 8.5 inches.
        return thousandsAnInch / INCH_TO_THOUSANDS_AN_INCH_RATIO;
    }
}
