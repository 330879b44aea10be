/*
 * Finds and loads the dex resources that LocalResourceManager has recorded for each product. A
 * product's version id comes from its LocalResource record. getResourcePath turns product and
 * version into a folder under the app's files dir, and loadDex builds a DexClassLoader from that
 * folder and the file name held in ConfigJsonManager. Loaders are cached per product id in a
 * concurrent map until reloadDex drops them. needUpdateDexFile compares the configured version
 * with the local record and tells the caller whether to download, update or keep the resource.
 */
package com.hihonor.hwddmp.dexmanage;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.FileUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * 资源管理类
 *
 */
public class DexManager {
    private static final String TAG = "DexManager";

    private static final String ASSETS_DIR = "assets";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile DexManager instance = null;

    /**
     * One loader per product id, shared by every caller and filled with putIfAbsent, so concurrent
     * loads settle on a single loader.
     */
    private final Map<String, DexClassLoader> dexLoaderMap = new ConcurrentHashMap<>();

    private Context context;

    private DexManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to whichever component
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    private Context getContext() {
        return context;
    }

    /**
     * 获取实例
     *
     * @param context 上下文环境
     * @return DexManager instance
     */
    public static DexManager getInstance(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "bad context");
            return null;
        }

        // Only the first non-null context builds the instance; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            synchronized (DexManager.class) {
                if (instance == null) {
                    instance = new DexManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * 获取配置文件的全路径
     *
     * @param productId  配置的产品id
     * @param configFile 配置文件
     * @return 配置文件目录
     */
    public String getDexConfigFilePath(String productId, String configFile) {
        // An empty result means there is no local record for the product, so no path can be built.
        String versionId = getLocalVersionId(productId);
        if (TextUtils.isEmpty(versionId)) {
            return null;
        }

        String resourcePath = getResourcePath(productId, versionId);
        // getResourcePath already ends in a separator, so the assets folder is appended straight
        // after it, followed by a separator and configFile.
        return CommonHelpers.appendAndBuild(new StringBuilder().append(resourcePath)
                .append(ASSETS_DIR), FileUtils.DIR_SEPARATOR, configFile);
    }

    /**
     * 获取本地版本id
     *
     * @param productId 产品id
     * @return 本地版本号
     */
    public String getLocalVersionId(String productId) {
        LocalResourceManager localResourceManager = LocalResourceManager.getInstance(getContext());
        if (localResourceManager == null) {
            LogUtil.e(TAG, "getLocalVersionId: failed get instance");
            return null;
        }

        LocalResource localResource = localResourceManager.get(productId);
        if (localResource == null) {
            LogUtil.i(TAG, new String[]{TextBuilders.concatString(
                    "getLocalVersionId: no avaliable dex res, prodId=", productId)});
            return null;
        }

        return localResource.getVersionId();
    }

    /**
     * 获取文件路径
     *
     * @param productId 产品ID
     * @param versionId 版本号ID
     * @return String dex资源文件路径
     */
    public String getResourcePath(String productId, String versionId) {
        try {
            // Example: productId P1 and versionId V2 give the canonical files dir, then
            // DEX_STORE_PATH, P1, a separator, V2 and a separator.
            String resourcePath = new StringBuilder(getContext().getFilesDir().getCanonicalPath())
                    .append(FileUtils.DEX_STORE_PATH)
                    .append(productId).append(FileUtils.DIR_SEPARATOR)
                    .append(versionId).append(FileUtils.DIR_SEPARATOR).toString();

            // In the unchecked environment the copy sits in an unchecked subfolder of the same
            // version folder, so both environments can hold files for one version side by side.
            return ResourceEnvConfig.getInstance().isUnchecked()
                    ? resourcePath + "unchecked" + FileUtils.DIR_SEPARATOR : resourcePath;
        } catch (IOException exception) {
            LogUtil.e(TAG, "get canonical path failed");
            return null;
        }
    }

    /**
     * Checks only the loader cache. It is true once loadDex has succeeded for the product, and
     * false after reloadDex removes the entry until a new load succeeds.
     */
    public boolean isDexLoaded(String productId) {
        return dexLoaderMap.containsKey(productId);
    }

    /**
     * 加载dex 文件
     *
     * @param productId 添加设备时配置dex节点的产品id
     * @return DexClassLoader 动态加载器
     */
    public DexClassLoader loadDex(String productId) {
        if (TextUtils.isEmpty(productId)) {
            LogUtil.e(TAG, "loadDex: invalid param");
            return null;
        }

        // A cached loader is returned even if the record or files have changed since; reloadDex is
        // how a new version gets picked up.
        DexClassLoader loader = dexLoaderMap.get(productId);
        if (loader != null) {
            return loader;
        }

        String versionId = getLocalVersionId(productId);
        if (TextUtils.isEmpty(versionId)) {
            LogUtil.e(TAG, "loadDex: no local resource");
            return null;
        }

        String resourcePath = getResourcePath(productId, versionId);

        // The folder must pass FileUtils.checkDirectory against FILE_EXT_LIST before any loader is
        // built.
        if (TextUtils.isEmpty(resourcePath)
                || !FileUtils.checkDirectory(resourcePath, FileUtils.FILE_EXT_LIST)) {
            return null;
        }

        ConfigJsonManager localConfigManager = ConfigJsonManager.getInstance(this.getContext());
        if (localConfigManager == null) {
            LogUtil.e(TAG, "failed get instance");
            return null;
        }

        String fileName = localConfigManager.getString(ConfigKeyType.RESOURCE_NAME, productId);
        if (TextUtils.isEmpty(fileName)) {
            LogUtil.e(TAG, TextBuilders.concatString("config error. prodId=", productId));
            return null;
        }
        try {
            File loadDexFile = new File(new StringBuilder(resourcePath).append(fileName).toString());
            // Only a SecurityException stops the load here; a false return from setReadOnly is not
            // checked.
            loadDexFile.setReadOnly();
        } catch (SecurityException e) {
            LogUtil.e(TAG, new StringBuilder().append("file set read only error. ")
                    .append("error message:").append(e.getMessage()).toString());
            return null;
        }

        // No optimized-code directory is given, native libraries are looked up through
        // FileUtils.searchLibsPath, and the app's class loader is the parent, so parent delegation
        // resolves app classes first.
        loader = new DexClassLoader(CommonHelpers.concat(resourcePath, fileName), null,
                FileUtils.searchLibsPath(resourcePath),
                getContext().getClassLoader());

        // If another thread cached a loader first, that loader wins and the new one is dropped, so
        // every caller gets the same loader for a product.
        DexClassLoader cached = dexLoaderMap.putIfAbsent(productId, loader);

        return cached != null ? cached : loader;
    }

    /**
     * 判断是否需要加载dex 文件
     *
     * @param productId 添加设备时配置dex节点的产品id
     * @return ResourceState
     */
    public ResourceState needUpdateDexFile(String productId) {
        if (TextUtils.isEmpty(productId)) {
            LogUtil.e(TAG, "needUpdateDexFile: invalid param");
            return ResourceState.UNKNOWN;
        }

        ConfigJsonManager localConfigManager = ConfigJsonManager.getInstance(getContext());
        if (localConfigManager == null) {
            LogUtil.e(TAG, "failed get ConfigJsonManager instance");
            return ResourceState.UNKNOWN;
        }
        // The config is refreshed first so that the version compared below is the latest the
        // config manager holds.
        localConfigManager.updateConfig();

        // Order of outcomes: no configured version gives NO_DEPEND, a missing local record or an
        // unusable folder gives NEED_DOWNLOAD, and only after that is the version compared.
        String versionId = localConfigManager.getString(ConfigKeyType.RESOURCE_VERSION_ID, productId);
        if (TextUtils.isEmpty(versionId)) {

            LogUtil.e(TAG, TextBuilders.concatString("config error. prodId=", productId));
            return ResourceState.NO_DEPEND;
        }

        String localVersionId = getLocalVersionId(productId);
        if (TextUtils.isEmpty(localVersionId)) {

            LogUtil.e(TAG, "needUpdateDexFile: no local resource");
            return ResourceState.NEED_DOWNLOAD;
        }

        String resourcePath = getResourcePath(productId, localVersionId);

        if (TextUtils.isEmpty(resourcePath)
                || !FileUtils.checkDirectory(resourcePath, FileUtils.FILE_EXT_LIST)) {
            LogUtil.e(TAG, "needUpdateDexFile: unavaliable resource");
            return ResourceState.NEED_DOWNLOAD;
        }

        // Example: configured version 3 and local version 2 give NEED_UPDATE; equal ids give
        // ALREADY_UPDATED.
        if (!localVersionId.equals(versionId)) {
            LogUtil.i(TAG, new String[]{TextBuilders.concatString("need update. prodId=", productId)});
            return ResourceState.NEED_UPDATE;
        } else {
            return ResourceState.ALREADY_UPDATED;

        }
    }

    /**
     * 重新加载dex 文件
     *
     * @param productId 添加设备时配置dex节点的产品id
     * @return DexClassLoader 动态加载器
     */
    public DexClassLoader reloadDex(String productId) {
        // The cached loader is dropped first so that loadDex rebuilds it from the version now
        // recorded. If that load fails, the product is left with no cached loader.
        dexLoaderMap.remove(productId);
        return loadDex(productId);
    }
}
