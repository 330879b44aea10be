/*
 * Relays a ShelfRequestCallback response unchanged to the client's IRequestCallback, and logs and
 * drops it when no callback was given.
 */
package com.hihonor.clouddevicemanager.service;

import android.os.RemoteException;

import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.hwddmp.utils.LogUtil;

import unnamed.CommonHelpers;

final class ConfigInfoCallback implements ShelfRequestCallback {
    private static final String TAG = "CloudLoginService";
    final IRequestCallback callback;

    ConfigInfoCallback(IRequestCallback callback) {
        this.callback = callback;
    }

    @Override // com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback
    public void onRequestResult(String requestResponse) {
        IRequestCallback iRequestCallback = this.callback;
        if (iRequestCallback == null) {
            LogUtil.e(TAG, "getConfigInfo callback is null");
            return;
        }
        try {
            iRequestCallback.onRequestResult(requestResponse);
        } catch (RemoteException remoteException) {
            LogUtil.e(TAG, CommonHelpers.appendRemoteError(remoteException, new StringBuilder("getConfigInfo onRequestResult error:")));
        }
    }
}
