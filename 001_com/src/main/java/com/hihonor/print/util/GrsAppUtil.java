/*
 * Asks the GRS routing client, asynchronously, for the "ROOT" address of the print service under
 * the print app's name, with the service country set to the device's issue country.
 */
package com.hihonor.print.util;

import android.content.Context;

import com.hihonor.framework.network.grs.GrsBaseInfo;
import com.hihonor.framework.network.grs.GrsClient;
import com.hihonor.framework.network.grs.IQueryUrlCallBack;

/**
 * GRS util
 */
public class GrsAppUtil {
    private static final String TAG = "GRSAppUtil";
    private static final String APP_NAME_PRINT = "honorprint";
    private static final String SERVICE_NAME = "com.hihonor.printservice";
    private static final String KEY_ROOT = "ROOT";

    private GrsAppUtil() {
    }

    /**
     * get config url with IQueryUrlCallBack
     *
     * @param context target context
     * @param callBack route map result callback
     */
    public static void getConfigUrl(Context context, IQueryUrlCallBack callBack) {
        GrsBaseInfo baseInfo = new GrsBaseInfo(context);
        baseInfo.setAppName(APP_NAME_PRINT);
        baseInfo.setSerCountry(baseInfo.getIssueCountry());
        HnLog.d(TAG, "issue country is " + baseInfo.getIssueCountry());
        GrsClient grsClient = new GrsClient(context, baseInfo);
        // The result reaches the caller only through the callback, not through this method's
        // return.
        grsClient.ayncGetGrsUrl(SERVICE_NAME, KEY_ROOT, callBack);
    }
}
