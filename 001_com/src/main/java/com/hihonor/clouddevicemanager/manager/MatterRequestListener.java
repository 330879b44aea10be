/*
 * Answers the Matter stack's certificate requests through DeviceConfig. A NOC request is wrapped
 * in a NocCallbackAdapter and passed straight to getDeviceNoc. A PAA request is first looked up by
 * skid in the local MatterCertDb. Only on a miss is it fetched from the cloud with a
 * PaaRequestCallback, which reports the result and then stores it under the same skid.
 */
package com.hihonor.clouddevicemanager.manager;


import com.hihonor.hwddmp.matter.callback.MatterCloudRequestListener;
import com.hihonor.hwddmp.matter.callback.MatterNocCallback;
import com.hihonor.hwddmp.matter.callback.MatterPAACallback;
import com.hihonor.hwddmp.matter.cert.MatterCertDb;
import com.hihonor.hwddmp.matter.cert.MatterPaaCertEntity;
import com.hihonor.hwddmp.matter.model.MatterNocRequest;
import com.hihonor.hwddmp.utils.LogUtil;

import unnamed.NocCallbackAdapter;

final class MatterRequestListener implements MatterCloudRequestListener {
    final DeviceConfig deviceConfig;

    MatterRequestListener(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    @Override
    public final void onNocRequestNeeded(MatterNocRequest matterNocRequest, MatterNocCallback matterNocCallback) {
        // If either argument is null, the request is logged and dropped and no callback is
        // invoked.
        if (matterNocCallback == null || matterNocRequest == null) {
            LogUtil.e("DeviceConfig", "onNocRequestNeeded param is null");
            return;
        }
        NocCallbackAdapter nocCallback = new NocCallbackAdapter(matterNocCallback);
        this.deviceConfig.getDeviceNoc(nocCallback, matterNocRequest);
    }

    @Override
    public final void onPAARequestNeeded(String skid, MatterPAACallback matterPAACallback) {
        LogUtil.i("DeviceConfig", new String[] {"onPAARequestNeeded"});

        if (matterPAACallback == null) {
            LogUtil.e("DeviceConfig", "MatterPAACallback is null");
            return;
        }

        MatterPaaCertEntity paaCertWithSkid;
        // The skid is passed through unchecked, both to this lookup and to the cloud request
        // below.
        paaCertWithSkid = MatterCertDb.getInstance(this.deviceConfig.context).getPaaCertWithSkid(skid);
        if (paaCertWithSkid != null) {
            // A cache hit answers at once with status 0 and makes no network call.
            matterPAACallback.onPAAReady(0, paaCertWithSkid.mPaa);
            return;
        }

        PaaRequestCallback paaRequestCallback = new PaaRequestCallback(this, matterPAACallback, skid);
        this.deviceConfig.getDevicePaa(paaRequestCallback, skid);
    }
}
