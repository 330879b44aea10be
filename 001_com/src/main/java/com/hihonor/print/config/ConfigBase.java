/*
 * Maps the three config ids to their JSON file names and loads a config by comparing the version
 * stored in the app's files directory with the version in the bundled asset. readFromLocalFile
 * picks the subclass for the id, and each subclass extends parseFromJsonString to read its own
 * fields after the base class reads "version". Which source was used is kept in a flag that
 * callers read through checkNeedUpdateByAssets.
 */
package com.hihonor.print.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hihonor.print.util.FileUtils;
import com.hihonor.print.util.HnLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ConfigBase {
    public static final int INVALID_VERSION = -1;
    public static final String CONFIG_FILE_PATH = "config";
    public static final String FILE_ID_NETWORK_SETUP_ENABLE_LIST = "baseConfig_network_config_enable_list";
    public static final String FILE_NAME_NETWORK_SETUP_ENABLE_LIST = "network_config_enable_list.json";
    public static final String FILE_ID_HP_NETWORK_SETUP_WIFI = "baseConfig_hp_network_config_wifi_black_list";
    public static final String FILE_NAME_HP_NETWORK_SETUP_WIFI = "hp_network_config_wifi_black_list.json";
    public static final String FILE_ID_PRINTER_IPP_LIST = "baseConfig_printer_ipp_list";
    public static final String FILE_NAME_PRINTER_IPP_LIST = "printer_ipp_list.json";
    private static final String TAG = "ConfigBase";
    /**
     * Id to file name. An id not in this map gives a null file name.
     */
    private static final Map<String, String> sConfigFileMap;

    static {
        sConfigFileMap = new HashMap<>();
        sConfigFileMap.put(FILE_ID_NETWORK_SETUP_ENABLE_LIST, FILE_NAME_NETWORK_SETUP_ENABLE_LIST);
        sConfigFileMap.put(FILE_ID_HP_NETWORK_SETUP_WIFI, FILE_NAME_HP_NETWORK_SETUP_WIFI);
        sConfigFileMap.put(FILE_ID_PRINTER_IPP_LIST, FILE_NAME_PRINTER_IPP_LIST);
    }

    private boolean mNeedUpdateByAssetsFile;
    private String mConfigFileId;
    private String mConfigFileName;
    private int mVersion = INVALID_VERSION;

    /**
     * For example, FILE_ID_PRINTER_IPP_LIST gives "config/printer_ipp_list.json" inside the
     * assets.
     */
    public static String getAssetFilePath(String fileId) {
        String configName = getConfigFileName(fileId);
        return ConfigBase.CONFIG_FILE_PATH + "/" + configName;
    }

    public static String getConfigFileName(String fileId) {
        return sConfigFileMap.get(fileId);
    }

    public static String getConfigPath(Context context) {
        return context.getFilesDir().getPath() + "/" + ConfigBase.CONFIG_FILE_PATH;
    }

    /**
     * Picks the subclass matching the id, then loads it. Unknown ids get a plain ConfigBase that
     * reads only the version.
     */
    public static ConfigBase readFromLocalFile(Context context, String fileId) {
        ConfigBase configBase;
        switch (fileId) {
            case FILE_ID_NETWORK_SETUP_ENABLE_LIST:
                configBase = new NetWorkSetupConfig(fileId);
                break;
            case FILE_ID_HP_NETWORK_SETUP_WIFI:
                configBase = new HpNetworkSetupWifiConfig(fileId);
                break;
            case FILE_ID_PRINTER_IPP_LIST:
                configBase = new PrinterIppConfig(fileId);
                break;
            default:
                configBase = new ConfigBase(fileId);
        }
        configBase.readFromFileOrAssets(context);
        return configBase;
    }

    /**
     * mConfigFileName is null for an id not in sConfigFileMap.
     */
    public ConfigBase(String configFileId) {
        mConfigFileId = configFileId;
        mConfigFileName = sConfigFileMap.get(configFileId);
    }

    public boolean checkNeedUpdateByAssets() {
        return mNeedUpdateByAssetsFile;
    }

    /**
     * Returns -1 for empty input, a missing or JSON-null "version", or any parse or conversion
     * error. RuntimeException covers JsonParseException, IllegalStateException for a non-object
     * root, and NumberFormatException.
     */
    private int readConfigVersion(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return INVALID_VERSION;
        }
        try {
            JsonObject fromJson = JsonParser.parseString(jsonString).getAsJsonObject();
            JsonElement element = fromJson.get("version");
            if (element == null || element.isJsonNull()) {
                return INVALID_VERSION;
            }
            return element.getAsInt();
        } catch (RuntimeException e) {
            HnLog.i(TAG, "readConfigVersion failed: " + e.getMessage());
            return INVALID_VERSION;
        }
    }

    // Uses the local file unless it is missing or older than the bundled asset
    private void readFromFileOrAssets(Context context) {
        HnLog.i(TAG, "readFromFileOrAssets");
        String path = ConfigBase.getConfigPath(context);
        File configFile = new File(path, mConfigFileName);
        HnLog.i(TAG, "file path = " + configFile.getPath());
        String configFileJson = FileUtils.readStringFromFile(configFile);
        int fileVersion = readConfigVersion(configFileJson);
        String configAssetsJson = FileUtils.readStringFromAssets(context, getAssetFilePath(mConfigFileId));
        int assetVersion = readConfigVersion(configAssetsJson);
        // A valid local file wins when its version is at least the asset's. For example, file 5
        // and asset 5 uses the file, file 4 and asset 5 uses the asset, and a missing file (-1)
        // always uses the asset.
        if (fileVersion != INVALID_VERSION && fileVersion >= assetVersion) {
            parseFromJsonString(configFileJson);
            mNeedUpdateByAssetsFile = false;
            return;
        }
        // The asset is parsed even if it too has no valid version. The flag records that the asset
        // was the source.
        parseFromJsonString(configAssetsJson);
        mNeedUpdateByAssetsFile = true;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Subclasses call this first so mVersion is set before they read their own fields.
     */
    protected void parseFromJsonString(String jsonString) {
        mVersion = readConfigVersion(jsonString);
    }

    public void setNeedUpdateByAssetsFile(boolean needUpdateByAssetsFile) {
        mNeedUpdateByAssetsFile = needUpdateByAssetsFile;
    }
}
