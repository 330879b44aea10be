package com.hihonor.hwddmp.discover;

import com.hihonor.hwddmp.discover.CommonDeviceInfo;
import com.hihonor.hwddmp.discover.IDiscoveryCallback;
import com.hihonor.hwddmp.discover.IPublishCallback;
import com.hihonor.hwddmp.discover.PublishInfo;
import com.hihonor.hwddmp.discover.SubscribeInfo;

/**
 * Binder interface of DiscoverService (action com.hihonor.hwddmp.DiscoverService): publish the
 * own device and discover others. Each call answers 0 or an error code.
 */
interface IDiscoverService {
    int publishService(String moduleName, in PublishInfo publishInfo, IPublishCallback callback);

    int unpublishService(String moduleName, int publishId);

    int startDiscovery(String moduleName, in SubscribeInfo subscribeInfo, IDiscoveryCallback callback);

    int stopDiscovery(String moduleName, int subscribeId);

    void setCommonDeviceInfo(in List<CommonDeviceInfo> infoCommon);
}
