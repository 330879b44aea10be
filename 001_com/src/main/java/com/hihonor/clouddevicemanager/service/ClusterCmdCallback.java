/*
 * Passes the result of a Matter cluster command, started by executeClusterCmd2, on to the client's
 * IRequestCallback.
 */
package com.hihonor.clouddevicemanager.service;

import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.hwddmp.utils.LogUtil;

import unnamed.ExceptionFormatter;

final class ClusterCmdCallback implements ShelfRequestCallback {
    /**
     * Shares the service's log tag, so these entries appear together with the service's own.
     */
    private static final String TAG = "CloudLoginService";
    final IRequestCallback callback;

    ClusterCmdCallback(IRequestCallback callback) {
        this.callback = callback;
    }

    @Override // com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback
    public void onRequestResult(String result) {
        IRequestCallback iRequestCallback = this.callback;
        if (iRequestCallback == null) {
            LogUtil.e(TAG, "onRequestResult callback null");
        } else if (TextUtils.isEmpty(result)) {
            LogUtil.e(TAG, "onRequestResult result null");
        } else {
            try {
                iRequestCallback.onRequestResult(result);
            } catch (RemoteException remoteException) {
                LogUtil.e(TAG, ExceptionFormatter.format(remoteException, new StringBuilder("onRequestResult exception:")));
            }
        }
    }
}
