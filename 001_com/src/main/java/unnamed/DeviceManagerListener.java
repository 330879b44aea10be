/*
 * Logs when the DeviceManager service connects or disconnects, under the DeviceRegister tag. The
 * DeviceRegister constructor passes it when it creates its DeviceManager. It keeps no state.
 */
package unnamed;

import com.hihonor.hwddmp.client.DeviceManager;
import com.hihonor.hwddmp.utils.LogUtil;

final class DeviceManagerListener implements DeviceManager.ServiceConnectionListener {
    DeviceManagerListener() {
    }

    @Override
    public void onServiceConnected() {
        LogUtil.i("DeviceRegister", "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected() {
        LogUtil.i("DeviceRegister", "onServiceDisconnected");
    }
}
