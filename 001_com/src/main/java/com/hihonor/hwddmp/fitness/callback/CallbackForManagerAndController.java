package com.hihonor.hwddmp.fitness.callback;

import android.os.Bundle;

/**
 * How a device controller tells its manager of connection states and fitness data.
 */
public interface CallbackForManagerAndController {
    void notifyStatusChanged(int status);

    void notifyDataChange(String deviceId, String dataType, Bundle data);
}
