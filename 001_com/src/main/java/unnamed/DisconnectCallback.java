/*
 * Logs whether a CloudLink disconnect request succeeded or failed, under the DeviceRegister tag.
 * It implements ActionCallback directly rather than extending its Stub, so asBinder returns null
 * and it keeps no state.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

import com.hihonor.hwddmp.cloudlink.ActionCallback;
import com.hihonor.hwddmp.utils.LogUtil;

final class DisconnectCallback implements ActionCallback {
    DisconnectCallback() {
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onActionSuccess() throws RemoteException {
        LogUtil.i("DeviceRegister", "disconnect success");
    }

    @Override
    public void onActionFailure(String objectInfo, int errCode) throws RemoteException {
        LogUtil.e("DeviceRegister", "disconnect failed");
    }
}
