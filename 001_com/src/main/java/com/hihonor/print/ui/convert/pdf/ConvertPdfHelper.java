/*
 * Static helpers that let the print UI hand documents to an external converter app and read back
 * what it returns. createBundle packs a file URI and type into request arguments. The support
 * checks look for the converter package, and the stricter one also checks its version and a
 * manifest flag. getConvertResult and getResult unpack the overall result code and the per-file
 * results from the returned Intent. The user's authorization state and the never-show-dialog flag
 * live in one private SharedPreferences file, so every reader and writer here uses the same file
 * name and keys.
 */
package com.hihonor.print.ui.convert.pdf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.hihonor.print.util.HnLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConvertPdfHelper {
    /**
     * Both preference keys below are stored in this one file; renaming it would leave earlier
     * saved choices unread.
     */
    private static final String FILE_NAME = "wps_convert_authorize";

    private static final String KEY_NEVER_SHOW_AUTHORIZE = "never_show_wps_authorize";

    private static final String KEY_WPS_CONVERT_AUTHORIZE_STATE = "wps_convert_authorize_state";

    /**
     * Returned by getConvertResult only when there is no Intent or the Intent has no extras.
     */
    private static final int ERROR = -1;

    /**
     * Default state when nothing has been saved, so the feature reads as forbidden until the user
     * allows it.
     */
    public static final int WPS_CONVERT_AUTHORIZE_STATE_FORBID = 0;

    public static final int WPS_CONVERT_AUTHORIZE_STATE_ALLOW = 1;

    private static final String TAG = "ConvertPdfHelper";

    private ConvertPdfHelper() {
    }

    /**
     * Builds the request arguments for a conversion. A null URI or an empty type yields an empty
     * Bundle rather than a partial one, so the receiver sees neither key instead of only one.
     */
    public static Bundle createBundle(Uri uri, String mineType) {
        if (uri == null || TextUtils.isEmpty(mineType)) {
            return new Bundle();
        }
        Bundle args = new Bundle();
        args.putParcelable(ConvertPdfConstant.FILE_URI, uri);
        args.putString(ConvertPdfConstant.MINE_TYPE, mineType);
        return args;
    }

    /**
     * Get whether the PDF conversion function has been authorized
     *
     * @param context the context
     * @return the authorization state
     */
    public static int getAllowWpsConvertAuthorizeState(Context context) {
        // Reads FORBID when the key was never written, for example on a fresh install.
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME,
                        Context.MODE_PRIVATE);
        return preferences.getInt(KEY_WPS_CONVERT_AUTHORIZE_STATE, WPS_CONVERT_AUTHORIZE_STATE_FORBID);
    }

    /**
     * return convert result
     *
     * @param intent the intent
     * @return if -1,error.
     */
    public static int getConvertResult(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Extras that are present but lack the result key give 0 from getInt, not ERROR.
                return bundle.getInt(ConvertPdfConstant.CONVERT_RESULT_CODE);
            }
        }
        return ERROR;
    }

    /**
     * return convert result list
     *
     * @param data the data
     * @return List<ResultBean> ResultBean(int resultCode, Uri inputUri, Uri outputUri)
     */
    public static List<ResultBean> getResult(Intent data) {
        // Each element of the returned list is a Bundle holding one file's item code plus its
        // input and output URIs; they are copied into ResultBean objects in the same order.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                List<Bundle> list = bundle
                        .getParcelableArrayList(ConvertPdfConstant.RESULT_LIST);
                if (list != null) {
                    List<ResultBean> result = new ArrayList<>();
                    for (Bundle resultBundle : list) {
                        int resultCode = resultBundle.getInt(ConvertPdfConstant.CONVERT_ITEM_RESULT_CODE);
                        Uri inputUri = resultBundle.getParcelable(ConvertPdfConstant.RESULT_INPUT_FILE_URI);
                        Uri outputUri = resultBundle.getParcelable(ConvertPdfConstant.RESULT_OUTPUT_FILE_URI);
                        result.add(new ResultBean(resultCode, inputUri, outputUri));
                    }
                    return result;
                }
            }
        }
        // Covers a null Intent, missing extras or a missing list; the shared empty list cannot be
        // added to.
        return Collections.emptyList();
    }


    /**
     * Returns the converter package's versionName, or an empty string when that package is not
     * installed.
     */
    public static String getWpsOfficeVersion(Activity activity) {
        String version = "";
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(ConvertPdfConstant.PACKAGE_WPS, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            HnLog.d(TAG, e.getMessage());
        }
        return version;
    }

    /**
     * Stays false until setNeverShowAuthorize stores true.
     */
    public static boolean isNeverShowAuthorizeDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_NEVER_SHOW_AUTHORIZE, false);
    }


    /**
     * judge system support the pdf convert.
     *
     * @param activity the activity
     * @return boolean
     */
    public static boolean isSupport(Activity activity) {
        // Only the installed-package check is used here; the version and metadata checks are
        // reached through isSupportWithVersion instead.
        return isSupportWithPackageInfo(activity);
    }

    /**
     * Reads a boolean flag from the converter activity's manifest metadata; a missing package or a
     * missing key leaves the result false.
     */
    private static boolean isSupportWithMetaData(Activity activity) {
        boolean isSupport = false;
        try {
            ComponentName componentName = new ComponentName(ConvertPdfConstant.PACKAGE_WPS, ConvertPdfConstant.ACTIVITY_WPS);
            ActivityInfo wpsActivityInfo = activity.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            Object metaDataValue = wpsActivityInfo.metaData.get(ConvertPdfConstant.METADATA_NAME);
            if (metaDataValue != null) {
                isSupport = (boolean) metaDataValue;
            }

        } catch (PackageManager.NameNotFoundException e) {
            HnLog.d(TAG, e.getMessage());
        }
        return isSupport;
    }

    private static boolean isSupportWithPackageInfo(Activity activity) {
        boolean isSupport = false;
        // Lists every activity answering ACTION_MAIN and reports true once one belongs to
        // PACKAGE_WPS. isSupport is overwritten for each entry, so the break is what keeps a match
        // from being reset by a later entry.
        List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN), 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (resolveInfo != null) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo != null) {
                        isSupport = ConvertPdfConstant.PACKAGE_WPS.equals(activityInfo.packageName);
                        if (isSupport) {
                            break;
                        }
                    }
                }
            }
        }
        return isSupport;
    }

    //支持后需要再加一重判断：WPS版本判断（13.31及以上才支持）以及METADATA判断
    public static boolean isSupportWithVersion(Activity activity) {
        boolean isSupportWithVersion = false;
        boolean isSupportWithMeta = false;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(ConvertPdfConstant.PACKAGE_WPS, 0);
            String versionName = packageInfo.versionName;
            // String.compareTo orders character by character, so "14.0" passes against "13.31.0"
            // because '4' follows '3' at the second character.
            isSupportWithVersion = versionName.compareTo(ConvertPdfConstant.SUPPORT_VERSION_CODE) >= 0;
        } catch (PackageManager.NameNotFoundException e) {
            HnLog.d(TAG, e.getMessage());
        }
        // The metadata lookup runs only after the version check passes, and both must hold for
        // true.
        if (isSupportWithVersion) {
            isSupportWithMeta = isSupportWithMetaData(activity);
        }
        return isSupportWithVersion && isSupportWithMeta;
    }

    /**
     * Stores the raw int without checking it, so callers pass one of the two
     * WPS_CONVERT_AUTHORIZE_STATE constants. apply() writes to disk asynchronously, but later
     * reads in the same process see the new value at once.
     */
    public static void setAllowWpsConvertAuthorizeState(Context context, int state) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(FILE_NAME,
                        Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_WPS_CONVERT_AUTHORIZE_STATE, state);
        editor.apply();
    }

    public static void setNeverShowAuthorize(Context context, boolean isNeverShow) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_NEVER_SHOW_AUTHORIZE, isNeverShow);
        editor.apply();
    }

    /**
     * One converted file: its item result code, its source URI and its output URI. Either URI is
     * null if its key was missing from the result Bundle.
     */
    public static class ResultBean {
        public int resultCode;

        public Uri inputUri;

        public Uri outputUri;

        public ResultBean(int resultCode, Uri inputUri, Uri outputUri) {
            this.resultCode = resultCode;
            this.inputUri = inputUri;
            this.outputUri = outputUri;
        }
    }

    public static final class ConvertPdfCode {
        /**
         * start wps activity success
         */
        public static final int SUCCESS = 11000;

        /**
         * can't find exportPdf permission.
         */
        public static final int NOT_PERMISSION = 10020;

        public static final int FORCE_BACK = 10022;

        public static final int START_MORE_THAN_ONE = 10023;

        public static final int CANCEL = 10024;

    }

    /**
     * Keys and identifiers shared with the converter. The private Bundle keys must match what the
     * other side writes, or getResult and getConvertResult read default values.
     */
    public static final class ConvertPdfConstant {
        /**
         * convert request code
         */
        public static final int REQUEST_CODE = 40010;

        /**
         * convert result code
         */
        public static final int RESULT_CODE = 40011;

        public static final String FILTER_ACTION = "cn.wps.moffice.service.lite.work.exportpdf.action";

        public static final String PACKAGE_WPS = "cn.wps.moffice_eng";

        public static final String PACKAGE_HONOR_OFFICE = "com.hihonor.hnoffice";

        public static final String ACTIVITY_WPS = "cn.wps.moffice.service.lite.work.exportpdf.ConvertPdfMainActivity";

        public static final String CONVERT_PDF_WORKER = "convert_pdf_worker";

        public static final String WORKER_TYPE = "worker_type";

        public static final String INPUT_LIST = "input_list";

        /**
         * Manifest metadata key read by isSupportWithMetaData.
         */
        static final String METADATA_NAME = "cn.wps.moffice.service.lite.work.exportpdf";

        private static final String FILE_URI = "file_uri";

        private static final String MINE_TYPE = "mine_type";

        private static final String RESULT_LIST = "out_list";

        private static final String CONVERT_RESULT_CODE = "convert_result_code";

        private static final String CONVERT_ITEM_RESULT_CODE = "convert_item_result_code";

        private static final String RESULT_INPUT_FILE_URI = "input_file_uri";

        private static final String RESULT_OUTPUT_FILE_URI = "output_file_uri";

        public static final int RESULT_CODE_YOZO = 1;

        public static final int RESULT_PAGE_EXCEED_CODE_YOZO = -2;

        /**
         * Lowest versionName accepted by isSupportWithVersion, compared as a plain string.
         */
        static final String SUPPORT_VERSION_CODE = "13.31.0";

    }
}
