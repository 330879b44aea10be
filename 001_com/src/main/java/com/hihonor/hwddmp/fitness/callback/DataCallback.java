package com.hihonor.hwddmp.fitness.callback;

import android.os.Bundle;

/**
 * Fitness data of a device for an app: the device, the data source (characteristic) and the data.
 */
public interface DataCallback {
    void onDataChanged(String deviceId, String type, Bundle data);
}
