/*
 * Turns join and quit events for a remote address into networking actions, using AuthManager and
 * the DeviceRepository given to the constructor. Both entry points first check the address with
 * isConnectAddrValid and return early if it fails. On join, a device unpacked from the verify
 * message whose type is "PC" goes straight to AuthManager as verified. Any other join builds a
 * PublishInfo from the LAN or BR address and asks AuthManager to start verification. On quit, the
 * device is looked up by address, and a device that is online is reported to the repository and
 * then to AuthManager.
 */
package com.hihonor.hwddmp.service;

import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.authmanager.authconnection.MsgVerifyBt;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Networking trigger
 */
public class NetworkingTrigger {

    private static final int MAX_PORT_NUM = 65535;
    private static final String TAG = "NetworkingTrigger";
    /**
     * Only triggerDeviceQuitNetworking uses this, to look up devices and post the quit notice.
     */
    private DeviceRepository mDeviceRepo;

    public NetworkingTrigger(DeviceRepository repository) {
        this.mDeviceRepo = repository;
    }

    /**
     * Rejects a null address, a null connect type or an empty address string; only LAN addresses
     * get a port check, so a BR address passes with any port.
     */
    private boolean isConnectAddrValid(ConnectAddr addr) {
        if (addr == null) {
            LogUtil.e(TAG, "isConnectAddrValid: addr is null");
            return false;
        }

        if (addr.getConnectType() == null) {
            LogUtil.e(TAG, "isConnectAddrValid: connect type is null");
            return false;
        }

        if (TextUtils.isEmpty(addr.getAddress())) {
            LogUtil.e(TAG, "isConnectAddrValid: connect address is empty or null");
            return false;
        }

        // A LAN port must lie in 1..65535, so for example 0 and 65536 are both rejected.
        if ((addr.getConnectType() == ConnectType.LAN)
                && (addr.getPort() <= 0 || addr.getPort() > MAX_PORT_NUM)) {
            LogUtil.e(TAG, "isConnectAddrValid: lan type but port is invalid");
            return false;
        }

        return true;
    }

    /**
     * Trigger verify progress
     * @param addr remote connect ip or brMac
     * @param ddmpVerifyMsg ddmpVerifyMsg unpacked by MsgVerifyBt
     */
    void triggerDeviceJoinNetworking(ConnectAddr addr, String ddmpVerifyMsg) {
        if (!isConnectAddrValid(addr)) {
            LogUtil.e(TAG, "triggerDeviceJoinNetworking: addr is invalid");
            return;
        }

        LogUtil.i(TAG, new String[]{"triggerDeviceJoinNetworking: remote devAddr="
                + CommonUtils.toSecureStringMAC(addr.getAddress())
                + ", andConnectType=" + addr.getConnectType()});

        // judge if device is PC
        DeviceInfo pcDevice = MsgVerifyBt.unpack(ddmpVerifyMsg);
        // If unpack yields null, the message is handled like any non-PC device and verification
        // starts from the address alone.
        if (pcDevice != null
                && pcDevice.getDeviceType().equals("PC")) {
            // A PC device skips startVerifyDeviceProgress: it is marked online, gets discovery
            // type 3, and is reported to AuthManager as already verified with the same type 3.
            pcDevice.setDeviceOnline(true);
            pcDevice.setDiscoveryType(3, true);
            AuthManager.getInstance().onDeviceVerified(3, pcDevice);
        } else { // other device
            PublishInfo publishInfo = new PublishInfo();
            // LAN sets IP and port with publish type 1, and BR sets the MAC with type 3; these are
            // the same 1 and 3 used as discovery types on quit. Any other connect type returns
            // before AuthManager is called.
            switch (addr.getConnectType()) {
                case LAN:
                    publishInfo.setIp(addr.getAddress());
                    publishInfo.setPort(addr.getPort());
                    publishInfo.setType(1);
                    break;
                case BR:
                    publishInfo.setBrMac(addr.getAddress());
                    publishInfo.setType(3);
                    break;
                default:
                    LogUtil.e(TAG, "triggerDeviceJoinNetworking: unsupport connect type="
                            + addr.getConnectType());
                    return;
            }

            // The outcome is only logged; the caller gets no result or error either way.
            if (!AuthManager.getInstance().startVerifyDeviceProgress(publishInfo, false)) {
                LogUtil.i(TAG, new String[]{"fail to trigger verify"});
            } else {
                LogUtil.i(TAG, new String[]{"success to trigger verify"});
            }
        }
    }

    /**
     * Trigger disconnected
     * @param addr remote connect ip or brMac
     */
    void triggerDeviceQuitNetworking(ConnectAddr addr) {
        if (!isConnectAddrValid(addr)) {
            LogUtil.e(TAG, "triggerDeviceQuitNetworking: addr is invalid");
            return;
        }

        LogUtil.i(TAG, new String[]{"triggerDeviceQuitNetworking: " + "ConnectType="
                + addr.getConnectType()});

        // The address is tried with getDeviceInfo first and, if that is empty, with
        // getDeviceInfoByMac, so either lookup can match; each Optional falls back to null.
        DeviceInfo deviceInfo = mDeviceRepo.getDeviceInfo(addr.getAddress()).orElse(null);
        if (deviceInfo == null) {
            deviceInfo = mDeviceRepo.getDeviceInfoByMac(addr.getAddress()).orElse(null);
        }

        // device is online
        if (deviceInfo != null && deviceInfo.isDeviceOnline()) {
            String deviceId = deviceInfo.getDeviceId();
            int discoveryType;
            // Maps LAN to discovery type 1 and BR to 3; an unsupported type returns before the
            // repository or AuthManager is told anything.
            switch (addr.getConnectType()) {
                case LAN:
                    discoveryType = 1;
                    break;
                case BR:
                    discoveryType = 3;
                    break;
                default:
                    LogUtil.e(TAG, "triggerDeviceQuitNetworking: unsupport connect type="
                            + addr.getConnectType());
                    return;
            }

            // The repository is informed before AuthManager.onDisconnected, which gets the same id
            // and type and a zero third argument.
            mDeviceRepo.postQuitNetworkingInform(deviceInfo.getDeviceId(), discoveryType);
            LogUtil.i(TAG, new String[]{"begin to AuthManager.onDisconnected"});
            AuthManager.getInstance().onDisconnected(deviceId, discoveryType, 0L);
        } else {
            LogUtil.e(TAG, "triggerDeviceQuitNetworking: no such online device");
        }
    }
}
