package com.hihonor.hwddmp.control;

import android.content.Context;

import com.hihonor.hwddmp.control.api.ControlDeviceController;
import com.hihonor.hwddmp.control.api.InitCallback;

/**
 * Entry class of a product's control plug-in: ControlHelper loads the plug-in's subclass by name
 * from the downloaded dex, initialises it and asks it for the device controller of a model.
 */
public abstract class ControllerKit {
    public abstract void init(Context context, InitCallback callback);

    public abstract boolean isInitialized();

    /**
     * The device model of a device (node id or device name).
     */
    public abstract String getDevModel(String device);

    public abstract ControlDeviceController getControlDeviceController(String devModel, String certifiedData);
}
