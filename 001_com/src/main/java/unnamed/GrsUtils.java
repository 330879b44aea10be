/*
 * Holds one application context in a singleton that is created when its holder class is first
 * used. Each query builds a fresh route client set to this app name and the requested service
 * country, and reads the service's URL map through it.
 */
package unnamed;

import android.content.Context;

import com.hihonor.framework.network.grs.GrsBaseInfo;
import com.hihonor.framework.network.grs.GrsClient;
import com.hihonor.framework.network.grs.IQueryUrlsCallBack;

import org.json.JSONObject;

import java.util.Map;

/**
 * Route look-ups (GRS) of the cloud device service: its URLs for a country, at once as JSON or
 * later through a callback. initGrsConfig must come first.
 */
public final class GrsUtils {
    private static final String APP_NAME = "clouddevicemanager";

    private static final String SERVICE_NAME = "com.hihonor.clouddevicemanager";

    private Context context;

    private GrsUtils() {
    }

    public void initGrsConfig(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held by the singleton.
        this.context = context.getApplicationContext();
    }

    public String getCountry() {
        return new GrsBaseInfo(context).getIssueCountry();
    }

    public String getBaseUrlJson(String countryCode) {
        Map<String, String> urls = newClient(countryCode).synGetGrsUrls(SERVICE_NAME);
        // An empty map gives "" rather than "{}", so callers test for the empty string; otherwise
        // each entry of the map becomes a field of the JSON object.
        return urls.isEmpty() ? "" : new JSONObject(urls).toString();
    }

    public void queryUrls(String countryCode, IQueryUrlsCallBack callBack) {
        newClient(countryCode).ayncGetGrsUrls(SERVICE_NAME, callBack);
    }

    private GrsClient newClient(String countryCode) {
        GrsBaseInfo baseInfo = new GrsBaseInfo(context);
        baseInfo.setAppName(APP_NAME);
        baseInfo.setSerCountry(countryCode);
        return new GrsClient(context, baseInfo);
    }

    public static final class InstanceHolder {
        public static final GrsUtils INSTANCE = new GrsUtils();

        private InstanceHolder() {
        }
    }
}
