package unnamed;

import android.content.Context;

import com.hihonor.hianalytics.process.HiAnalyticsInstance;
import com.hihonor.hianalytics.process.a;

/**
 * Sets up the analytics SDK for the fault reports: collector URL, app id and device id, then
 * creates the process's analytics instance.
 */
public class AnalyticsInitializer {
    private static volatile HiAnalyticsInstance instance;

    private final Context context;

    private String collectUrl;

    private String appId;

    private String androidId;

    public AnalyticsInitializer(Context context) {
        this.context = context;
    }

    public void setCollectUrl(String collectUrl) {
        this.collectUrl = collectUrl;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    /**
     * Creates the analytics instance with the given settings.
     */
    public void initialize() {
        a.a_2 builder = new a.a_2();
        builder.e(collectUrl);
        builder.d(androidId);
        HiAnalyticsInstance created = new HiAnalyticsInstance.a(context).b(builder.c()).a();
        created.setAppid(appId);
        instance = created;
    }
}
