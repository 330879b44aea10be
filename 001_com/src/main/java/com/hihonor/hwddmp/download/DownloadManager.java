/*
 * Keeps one process-wide registry of resource callbacks keyed by the caller's src string, and
 * starts resource downloads for a product on a caller's behalf. Registering links a death
 * recipient to the callback's binder, so a dead caller is removed through the same path as an
 * explicit unregister, and callbackMap and deathMap are updated together. startDownloadTask checks
 * the product against ConfigJsonManager and asks DexManager whether the dex needs fetching. It
 * then either hands the work to DownloadServer or reports the current state straight back to the
 * callback registered under src.
 */
package com.hihonor.hwddmp.download;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.dexmanage.DexManager;
import com.hihonor.hwddmp.resourcemanage.DownloadInfo;
import com.hihonor.hwddmp.resourcemanage.IResourceCallback;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static volatile DownloadManager instance;

    /**
     * Holds at most one callback per src, because a second registration under the same key is
     * refused.
     */
    private final Map<String, IResourceCallback> callbackMap = new ConcurrentHashMap<>();
    /**
     * Keeps the recipient linked for each callback so that unregister can unlink the same object
     * it linked.
     */
    private final Map<IResourceCallback, IResourceCallbackDeath> deathMap = new ConcurrentHashMap<>();

    private class IResourceCallbackDeath implements IBinder.DeathRecipient {
        private String packageName;

        public IResourceCallbackDeath(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void binderDied() {
            if (packageName == null) {
                return;
            }
            LogUtil.i(TAG, new String[] {CommonHelpers.appendTwo(new StringBuilder(),
                    packageName, " died")});
            // Runs when the caller's process dies and removes both map entries by src, so later
            // getCallback lookups for that src return null.
            unregisterResourceCallback(packageName);
        }
    };

    // 单例模式, 通过getInstance()获得1个实例
    private DownloadManager() {}

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the second check inside the lock stops two threads that both saw null from
     * each creating one.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public IResourceCallback getCallback(String src) {
        if (TextUtils.isEmpty(src)) {
            LogUtil.e(TAG, TextBuilders.concatString("registerResourceCallback: invalid param, src=", src));
            return null;
        }
        return callbackMap.get(src);
    }

    // 业务注册接口, 供业务侧调用将业务侧的回调的Callback传递进来
    public synchronized int registerResourceCallback(String src, IResourceCallback callback) {
        // Returns 0 on success and -1 for an empty src, a null callback, an src already taken or a
        // failed linkToDeath. It is synchronized so that two registrations for one src can't both
        // pass the duplicate check.
        if (TextUtils.isEmpty(src) || callback == null) {
            LogUtil.e(TAG, TextBuilders.concatString("registerResourceCallback: invalid param, src=", src));
            return -1;
        }

        if (callbackMap.get(src) != null) {
            LogUtil.e(TAG, CommonHelpers.concat(src, "already registered"));
            return -1;
        }

        IResourceCallbackDeath death = new IResourceCallbackDeath(src);
        try {
            // Linking happens before either map is written, so a RemoteException here leaves both
            // maps untouched.
            callback.asBinder().linkToDeath(death, 0);
        } catch (RemoteException e) {
            LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("linkToDeath failed: ")));
            return -1;
        }

        deathMap.put(callback, death);
        callbackMap.put(src, callback);
        LogUtil.i(TAG, new String[] {TextBuilders.concatString("register success, pkg=", src)});
        return 0;
    }

    // 将命令转交给下载服务处理
    public int sendCommand(int downloadId, int cmd) {
        Context context = SystemUtils.getMyContext();
        DownloadServer downloadServer = DownloadServer.getInstance(context);
        return downloadServer.sendCommand(downloadId, cmd);
    }

    public int unregisterResourceCallback(String src) {
        if (TextUtils.isEmpty(src)) {
            LogUtil.e(TAG, TextBuilders.concatString("registerResourceCallback: invalid param, src=", src));
            return -1;
        }

        // Unregistering an src with no entry counts as success and returns 0, so a binderDied
        // after an explicit unregister does no harm.
        IResourceCallback callback = callbackMap.get(src);
        if (callback == null) {
            LogUtil.i(TAG, new String[] {CommonHelpers.concat(src,
                    "already unregistered")});
            return 0;
        }

        IResourceCallbackDeath cb = deathMap.get(callback);
        callback.asBinder().unlinkToDeath(cb, 0);

        deathMap.remove(callback);
        callbackMap.remove(src);
        LogUtil.i(TAG, new String[] {TextBuilders.concatString("unregister success, pkg=", src)});

        return 0;
    }

    public int startDownloadTask(String src, String productId) {
        LogUtil.i(TAG, new String[] {"startDownloadTask"});

        if (TextUtils.isEmpty(src) ||
                TextUtils.isEmpty(productId)) {
            LogUtil.e(TAG, "startDownloadTask: invalid param");
            return -1;
        }

        Context context = SystemUtils.getMyContext();
        ConfigJsonManager configManager = ConfigJsonManager.getInstance(context);
        // Only products known to the configuration can be downloaded; any other product fails with
        // -1 before DexManager is consulted.
        if (!configManager.exists(productId)) {
            LogUtil.e(TAG, "startDownloadTask: not a shelf product");
            return -1;
        }

        DexManager dexManager = DexManager.getInstance(context);

        ResourceState resourceState = dexManager.needUpdateDexFile(productId);

        // A missing or outdated dex goes to DownloadServer, and the listener given here only logs
        // the final product and state.
        if (resourceState == ResourceState.NEED_DOWNLOAD ||
                resourceState == ResourceState.NEED_UPDATE) {
            DownloadServer downloadServer = DownloadServer.getInstance(context);
            downloadServer.download(src, productId, resourceState, new IDownloadListener() {
                @Override
                public void onResult(String productId, ResourceState resourceState) {
                    LogUtil.i(TAG, new String[] {"by user, prodId:" +
                            productId + ", state:" + resourceState});
                }
            });
        } else if (resourceState == ResourceState.ALREADY_UPDATED ||
                resourceState == ResourceState.NO_DEPEND) {
            // Nothing needs downloading, so the state is sent at once to the callback under src.
            // The method still returns 0 if no callback is registered or if onState throws.
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setProductId(productId);
            downloadInfo.setResourceState(resourceState);
            IResourceCallback iResourceCallback = getCallback(src);
            if (iResourceCallback != null) {
                try {
                    iResourceCallback.onState(downloadInfo);
                } catch (RemoteException e) {
                    LogUtil.e(TAG, TextBuilders.concatString("can't call onState, pkg: ", src));
                }
            }
        } else {
            // Any other state, null included, returns -1 without calling DownloadServer or the
            // callback.
            LogUtil.e(TAG, "startDownloadTask: UNKNOWN state");
            return -1;
        }


        return 0;
    }

}
