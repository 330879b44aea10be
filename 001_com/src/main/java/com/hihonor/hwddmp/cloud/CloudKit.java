package com.hihonor.hwddmp.cloud;

import android.content.Context;

import com.hihonor.hwddmp.cloud.api.CloudDeviceController;
import com.hihonor.hwddmp.cloud.api.InitCallback;

/**
 * Entry class of a partner cloud plug-in: CloudHelper loads it from the product's dex (config
 * RESOURCE_ENTRY_CLASS), inits it and asks it for the device controller of a model.
 */
public abstract class CloudKit {
    /**
     * Hands over the partner client credentials fetched from the cloud before init; kits that need
     * none keep this default, which ignores them.
     */
    public void preInit(Context context, String clientId, String clientSecret) {
    }

    public abstract void init(Context context, InitCallback callback);

    public abstract boolean isInitialized();

    public abstract String getDevModel(String deviceName);

    public abstract CloudDeviceController getDeviceController(String devModel);
}
