package com.hihonor.hwddmp.cloud.api;

import com.hihonor.hwddmp.cloud.data.ConfigInfo;
import com.hihonor.hwddmp.cloud.data.ConfigRequestInfo;

/**
 * This CloudDeviceController class provides interfaces to control devices.
 *
 */
public abstract class CloudDeviceController {

    /**
     * Binds the device. The default implementation does nothing.
     *
     * @param userId the user ID
     * @param devId  the device ID
     */
    public void bindDevice(String userId, String devId) {
    }

    /**
     * Configures the device.
     *
     * @param info     {@link ConfigInfo} Configuration information.
     * @param callback {@link ConfigCallback} Configuration result callback.
     */
    public abstract void configDevice(ConfigInfo info, ConfigCallback callback);

    /**
     * Stops the configuration.
     */
    public abstract void stopConfig();

    /**
     * Obtains the configuration information. The default implementation does nothing.
     *
     * @param version           the version
     * @param configRequestInfo {@link ConfigRequestInfo} Configuration request information.
     * @param callback          {@link ConfigGuideCallback} Configuration guide callback.
     */
    public void getConfigInfo(int version, ConfigRequestInfo configRequestInfo,
                              ConfigGuideCallback callback) {
    }
}
