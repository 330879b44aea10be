/*
 * Keeps per-product resource records on disk and removes resource folders that are no longer used.
 * Records are JSON strings in LocalResourceRecords, keyed by product id plus the environment flag,
 * so the checked and unchecked environments keep separate records. DelResList queues relative
 * folder paths for deletion. Adding and deleting devices changes a record's count, and a record
 * with no devices turns NEED_DELETED. init queues folders of records that have been in that state
 * for 15 days or more. Version ids for create and update come from an in-memory map filled by
 * setVersionId.
 */
package com.hihonor.hwddmp.dexmanage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.FileUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.LogEventLoopTask;
import unnamed.TextBuilders;

/**
 * 本地资源管理类
 *
 */
public class LocalResourceManager {
    private static final String TAG = "LocalResourceManager";

    private static final String LOCAL_RES_FILE = "LocalResourceRecords";

    private static final String DEL_RES_FILE = "DelResList";

    /**
     * 15 days in milliseconds: 15 × 24 × 60 × 60 × 1000 = 1,296,000,000.
     */
    private static final long DELETE_TIME_THRESHOLD = 15 * 24 * 60 * 60 * 1000L;

    private static volatile LocalResourceManager instance = null;

    /**
     * Maps a product id to the version id to adopt next. It is kept only in memory and is
     * unsynchronized, so it is empty after a restart until setVersionId is called again.
     */
    private final Map<String, String> prdIdVersionIdMap;

    private SharedPreferences sharedPref;

    private SharedPreferences delResPref;

    private Context context;

    private LocalResourceManager(Context context) {
        // Stores the context as given, not its application context.
        this.context = context;
        this.sharedPref = context.getSharedPreferences(LOCAL_RES_FILE, Context.MODE_PRIVATE);
        this.delResPref = context.getSharedPreferences(DEL_RES_FILE, Context.MODE_PRIVATE);
        this.prdIdVersionIdMap = new HashMap<>();
    }

    /**
     * 删除过期资源任务
     *
     * @param localResourceManager 本地资源管理类
     */
    public static void runDeleteTask(LocalResourceManager localResourceManager) {
        // Runs the private deletion pass on the given manager; a null manager throws
        // NullPointerException.
        localResourceManager.deleteStoredResources();
    }

    /**
     * 删除指定目录下的文件
     *
     * @param versionId 资源相对路径
     */
    private void deleteLocalResource(String versionId) {
        LogUtil.i(TAG, new String[]{TextBuilders.concatString("deleteLocalResource, path=", versionId)});

        if (TextUtils.isEmpty(versionId)) {
            LogUtil.e(TAG, "invalid versionId");
            return;
        }

        String resourcePath;
        try {
           // versionId is a relative path: productId, a separator and a version id, with a
           // separator and unchecked appended for an unchecked record. It is resolved under the
           // files dir and DEX_STORE_PATH.
           resourcePath = new StringBuilder(context.getFilesDir().getCanonicalPath())
                    .append(FileUtils.DEX_STORE_PATH).append(versionId)
                    .append(FileUtils.DIR_SEPARATOR).toString();
        } catch (IOException e) {
            LogUtil.e(TAG, "get canonical path failed");
            return;
        }

        // A checked version keeps its unchecked subfolder, which the other environment may still use.
        File[] files = new File(resourcePath).listFiles();
        // A null listing, for a missing or unreadable folder, also takes this branch, and the
        // whole path is handed to deleteFileOrDir.
        if (versionId.endsWith(FileUtils.DIR_SEPARATOR + "unchecked") || files == null) {
            FileUtils.deleteFileOrDir(new File(resourcePath));
            return;
        }
        for (File file : files) {
            if (!"unchecked".equals(file.getName())) {
                FileUtils.deleteFileOrDir(file);
            }
        }
        // Removed only once empty, that is when no unchecked subfolder is left in it.
        new File(resourcePath).delete();
    }

    /**
     * 单例模式
     *
     * @param context 上下文
     * @return localResourceManager
     */
    public static LocalResourceManager getInstance(Context context) {
        // Double-checked locking on the volatile instance; later calls get the first instance
        // whatever context they pass.
        if (instance == null) {
            synchronized (LocalResourceManager.class) {
                if (instance == null) {
                    instance = new LocalResourceManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * 删除当前存放的资源文件
     */
    private void deleteStoredResources() {
        // Every key is a queued relative path. Its long value, the time it was queued, is not read
        // here.
        Map<String, ?> map = delResPref.getAll();

        // 为空直接返回
        if (map == null || map.isEmpty()) {
            return;
        }

        Set<String> versionIdSet = map.keySet();
        // Each path leaves the queue right after its delete attempt, even when deleteLocalResource
        // returned early.
        for (String versionId : versionIdSet) {
            deleteLocalResource(versionId);
            removeDeleteResource(versionId);
        }
    }

    /**
     * 加载本地资源文件
     *
     * @return 本地资源列表
     */
    private List<LocalResource> load() {
        if (sharedPref == null) {
            LogUtil.e(TAG, "invalid sharedPref");
            return null;
        }

        List<LocalResource> loaded = new ArrayList<>();
        // Records of both environments are returned together.
        Map<String, ?> map = sharedPref.getAll();
        if (map != null && (!map.isEmpty())) {
            for (Object object : map.values()) {
                // A single non-string value makes the whole load return null rather than a partial
                // list.
                if (!(object instanceof String)) {
                    return null;
                }

                String value = (String) object;

                LocalResource resource = new LocalResource();
                // A record whose JSON cannot be parsed is still added, holding LocalResource's
                // default fields.
                resource.fromJson(value);
                loaded.add(resource);
            }
        }

        LogUtil.i(TAG, new String[]{new StringBuilder("load, size=").append(loaded.size()).toString()});

        return loaded;
    }

    /**
     * 判断是否需要更新设备数
     *
     * @param productId 产品号
     * @return 是否需要更新磁盘的设备数
     */
    private boolean needUpdateDevNum(String productId) {
        ConfigJsonManager localConfigManager = ConfigJsonManager.getInstance(context);
        // A null or missing shelf type counts as not cloud, so the count is updated.
        String shelfType = localConfigManager.getString(
                ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE,
                productId);

        // shelfType为cloud时不更新设备数
        return !"cloud".equals(shelfType);
    }

    /**
     * 存放本地资源
     *
     * @param resource 本地资源
     */
    private void put(LocalResource resource) {
        SharedPreferences.Editor editor = sharedPref.edit();
        // The record is stamped with the current environment flag and stored under the product id
        // plus that flag, for example key p1true in the unchecked environment.
        resource.setUnchecked(ResourceEnvConfig.getInstance().isUnchecked());

        editor.putString(resource.getProductId() + ResourceEnvConfig.getInstance().isUnchecked(),
                resource.toJson());
        // commit writes synchronously, so the record is on disk before the caller continues.
        editor.commit();
    }

    /**
     * 保存需要删除的本地资源记录
     *
     * @param versionId 资源相对路径
     */
    private void putDeleteResource(String versionId) {
        LogUtil.i(TAG, new String[]{TextBuilders.concatString("putDeleteResource, path=", versionId)});

        SharedPreferences.Editor editor = delResPref.edit();

        // 以路径为键记录需要删除的内容
        editor.putLong(versionId, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * 将未使用的的改写入到删除列表
     *
     * @param infoList 本地资源定义列表
     */
    private void putUnusedIntoDeleteList(List<LocalResource> infoList) {
        if (infoList == null || infoList.isEmpty()) {
            LogUtil.i(TAG, new String[]{"no local info"});

            return;
        }

        long now = System.currentTimeMillis();
        Iterator<LocalResource> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            LocalResource item = iterator.next();

            // 如果资源待删除状态已超过15天，那么加入删除列表
            if (item.getResourceState() == ResourceState.NEED_DELETED
                    && (now - item.getTimestamp() >= DELETE_TIME_THRESHOLD)) {
                // Example: product p1 and version v3 give p1, a separator and v3. An unchecked
                // record appends a separator and unchecked, so only that environment's subfolder
                // is queued.
                String versionId = item.getProductId() + FileUtils.DIR_SEPARATOR + item.getVersionId();

                if ((!TextUtils.isEmpty(item.getProductId()))
                        && (!TextUtils.isEmpty(item.getVersionId()))) {
                    putDeleteResource(item.isUnchecked() ?
                            ExceptionFormatter.appendSuffix(versionId,
                                    FileUtils.DIR_SEPARATOR,
                                    "unchecked") : versionId);
                }

                // The record is dropped from the list even when its ids are empty and nothing was
                // queued, so refresh no longer stores it.
                iterator.remove();
            }
        }
    }

    /**
     * 刷新保存的信息
     *
     * @param infoList 本地资源定义列表
     */
    private void refresh(List<LocalResource> infoList) {
        SharedPreferences.Editor editor = sharedPref.edit();
        // Clearing first makes the stored set exactly infoList, so records removed by
        // putUnusedIntoDeleteList disappear from disk here.
        editor.clear();
        for (LocalResource item : infoList) {
            editor.putString(item.getProductId() + item.isUnchecked(), item.toJson());
        }
        LogUtil.i(TAG, new String[]{new StringBuilder("refresh, size=").append(infoList.size()).toString()});

        editor.commit();
    }

    /**
     * 删除已经删除过的资源
     *
     * @param path 删除文件夹路径
     */
    private void removeDeleteResource(String path) {
        SharedPreferences.Editor editor = delResPref.edit();
        editor.remove(path);
        editor.commit();
    }

    /**
     * 开始删除任务
     */
    private void startDeleteTask() {
        // The task runs on a separate thread named delResThread, so init returns without waiting
        // for it.
        new Thread(new LogEventLoopTask(4,
                this), "delResThread").start();
    }

    /**
     * 新增设备，直接将存储于磁盘的内容更新
     *
     * @param productId 产品号
     * @return 添加结果
     */
    public int addDevice(String productId) {
        // get reads only the current environment's record, so a product known only in the other
        // environment returns -1.
        LocalResource resource = get(productId);
        if (resource == null) {
            LogUtil.e(TAG, TextBuilders.concatString("not existed, prodId: ", productId));
            return -1;
        }

        if (needUpdateDevNum(productId)) {
            resource.increaseDevNum();
        }

        // Marks the resource in use and renews its time, which takes it out of a pending
        // NEED_DELETED state.
        resource.setResourceState(ResourceState.ALREADY_UPDATED);
        resource.setTimestamp(System.currentTimeMillis());
        put(resource);

        return 0;
    }

    /**
     * 新增设备记录
     *
     * @param productId 产品号
     * @return 新增设备结果
     */
    public int create(String productId) {
        LocalResource info = get(productId);
        // Only a record in the current environment blocks creation; one in the other environment
        // does not.
        if (info != null) {
            LogUtil.w(TAG, "already added");
            return -1;
        }

        info = new LocalResource();
        info.setProductId(productId);

        ConfigJsonManager localConfigManager = ConfigJsonManager.getInstance(context);
        info.setResourceId(localConfigManager.getString(ConfigKeyType.RESOURCE_ID, productId));

        // versionId从本地映射中获取
        info.setVersionId(prdIdVersionIdMap.get(productId));
        // A new record starts with no devices and in NEED_DELETED, so if addDevice never follows,
        // a later init queues it after 15 days. If setVersionId was not called for the product,
        // the version is null, and toJson leaves it out.
        info.setDevNum(0);

        info.setResourceState(ResourceState.NEED_DELETED);

        info.setTimestamp(System.currentTimeMillis());

        put(info);

        return 0;
    }

    /**
     * 删除所有设备
     */
    public void deleteAll() {
        // Covers both environments, since load returns every stored record.
        List<LocalResource> infoList = load();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();

        // Every record is rewritten under its own environment flag and marked for deletion now,
        // so an init at least 15 days later queues its files.
        for (LocalResource item : infoList) {
            // 删除设备后，设备需要设置为需要删除
            item.setDevNum(0);
            item.setResourceState(ResourceState.NEED_DELETED);
            item.setTimestamp(System.currentTimeMillis());
            editor.putString(item.getProductId() + item.isUnchecked(), item.toJson());
        }

        editor.commit();
    }

    /**
     * 删除单个设备
     *
     * @param productId 产品号
     * @return 删除设备结果
     */
    public int deleteDevice(String productId) {
        LocalResource resource = get(productId);
        if (resource == null) {
            LogUtil.e(TAG, "delete:no the specified product id");
            return -1;
        }

        // A count already at zero or below is left alone, and nothing is written.
        if (resource.getDevNum() <= 0) {
            LogUtil.e(TAG, "no need delete again");
            return 0;
        }

        // Cloud products keep their count, so their count never reaches zero here.
        if (needUpdateDevNum(productId)) {
            resource.decreaseDevNum();
        }

        // Example: a count of 1 drops to 0, the record turns NEED_DELETED, and its time restarts
        // the 15-day wait.
        if (resource.getDevNum() == 0) {
            resource.setResourceState(ResourceState.NEED_DELETED);
            resource.setTimestamp(System.currentTimeMillis());
            LogUtil.i(TAG, new String[]{"delete:no device, and would be deleted after 15 days"});
        }

        put(resource);

        return 0;
    }

    /**
     * 获取单个设备记录
     *
     * @param productId 产品号
     * @return 获取到的设备
     */
    public LocalResource get(String productId) {
        if (TextUtils.isEmpty(productId)) {
            LogUtil.e(TAG, "invalid productId");
            return null;
        }

        // The key is the product id followed by the current environment flag, matching put.
        String content = sharedPref.getString(
                TextBuilders.newBuilder(productId).append(ResourceEnvConfig.getInstance().isUnchecked()).toString(),"");

        if (TextUtils.isEmpty(content)) {
            LogUtil.e(TAG, "get failed");
            return null;
        }

        LocalResource info = new LocalResource();
        info.fromJson(content);

        return info;
    }

    /**
     * 初始化本地资源文件路径
     */
    public void init() {
        LogUtil.i(TAG, new String[]{"enter init"});

        List<LocalResource> infoList = load();

        putUnusedIntoDeleteList(infoList);

        refresh(infoList);

        startDeleteTask();
    }

    /**
     * 是否是第一次使用资源
     *
     * @return boolean
     */
    public boolean isFirstUsed() {
        if (sharedPref == null) {
            LogUtil.e(TAG, "invalid sharedPref");
            return true;
        }

        // Counts the records of both environments; any stored record means this is not the first
        // use.
        return sharedPref.getAll().size() == 0;
    }

    /**
     * 设置版本号与产品id的对应关系
     *
     * @param productId 产品id
     * @param versionId 版本号
     */
    public void setVersionId(String productId, String versionId) {
        // Changes only the in-memory map; create or update must run afterwards to store the
        // version.
        prdIdVersionIdMap.put(productId, versionId);
    }

    /**
     * 更新本地资源文件
     *
     * @param productId 产品号
     * @param state     资源状态
     * @param updateVer 是否更新版本
     * @return 是否更新成功
     */
    public int update(String productId, ResourceState state, boolean updateVer) {
        LocalResource info = get(productId);
        if (info == null) {
            LogUtil.e(TAG, "not exist");
            return -1;
        }

        if (updateVer) {
            String oldVersionId = info.getVersionId();
            String newVersionId = prdIdVersionIdMap.get(productId);
            // An update to the version already stored queues nothing.
            if (!oldVersionId.equals(newVersionId)) {
                String oldPath = TextBuilders.newBuilder(productId)
                        .append(FileUtils.DIR_SEPARATOR).append(info.getVersionId()).toString();

                // The suffix keeps both the queued and the unqueued path inside the record's own
                // environment folder.
                String suffix = info.isUnchecked() ?
                        CommonHelpers.concat(FileUtils.DIR_SEPARATOR,
                                "unchecked") : "";

                if ((!TextUtils.isEmpty(productId))
                        && (!TextUtils.isEmpty(info.getVersionId()))) {
                    putDeleteResource(CommonHelpers.concat(oldPath, suffix));
                }

                // 从删除列表把不需删除的版本去除掉
                String versionId = new StringBuilder(productId).append(FileUtils.DIR_SEPARATOR)
                        .append(newVersionId).append(suffix).toString();

                // Takes the new version's path off the queue in case an earlier update queued it,
                // so a version that is returned to is not deleted. Example: p1 moving from v1 to
                // v2 in the unchecked environment queues p1/v1/unchecked and unqueues
                // p1/v2/unchecked, with the configured separator in place of the slashes.
                removeDeleteResource(versionId);

                // 升级更新到最新版本
                info.setVersionId(newVersionId);
            }
        }

        // State and time are always updated, even when updateVer is false or the version is
        // unchanged.
        info.setResourceState(state);
        info.setTimestamp(System.currentTimeMillis());
        put(info);

        return 0;
    }
}
