package com.hihonor.hwddmp.wakeup;

import com.hihonor.hwddmp.deviceinfo.IWakeUpCallback;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Objects;

/**
 * wake up task which has complete wakeup info
 */
public class WakeUpTask {
    private static String TAG = "WakeUpTask";

    /**
     * Both channel flags start true and are only ever cleared: by setWakeUpInfo when an address is
     * missing, or by judgeStatus when a channel reports back.
     */
    private boolean wifiResult;

    private boolean brResult;

    private String udid;

    private String pkgName;

    private int requestID;

    private String ip;

    private String brMac;

    private IWakeUpCallback callback;

    /**
     * WakeUpTask
     *
     * @param pkgName pkgName
     * @param reqId reqId
     * @param callback callback
     */
    public WakeUpTask(String pkgName, int reqId, IWakeUpCallback callback) {
        this.pkgName = pkgName;
        this.requestID = reqId;
        this.callback = callback;
        this.wifiResult = true;
        this.brResult = true;
    }

    /**
     * equals
     *
     * @param o o
     * @return equals
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof WakeUpTask)) {
            return false;
        }

        WakeUpTask wakeUpTask = (WakeUpTask) o;

        // Tasks match on package name, request id and udid; udid stays null until setWakeUpInfo
        // gets past its udid check.
        return this.pkgName.equals(wakeUpTask.getPkgName()) && this.requestID == wakeUpTask.getRequestID()
            && Objects.equals(this.udid, wakeUpTask.getUdid());
    }

    @Override
    public int hashCode() {
        return Objects.hash(pkgName, requestID);
    }

    /**
     * judge Status
     *
     * @param type type, 0 for wifi, otherwise br
     * @return boolean
     */
    public boolean judgeStatus(int type) {
        // Type 0 clears the wifi flag and any other type clears the br flag. The result is false
        // only once both flags are cleared, including flags cleared earlier by setWakeUpInfo.
        if (type == 0) {
            this.wifiResult = false;
        } else {
            this.brResult = false;
        }
        LogUtil.i(TAG, new String[] {"judgeStatus: " + type + "wifiResult:" + this.wifiResult + " brResult:" + this.brResult});
        return this.wifiResult || this.brResult;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public int getRequestID() {
        return requestID;
    }

    public String getUdid() {
        return udid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public boolean getWifiResult() {
        return this.wifiResult;
    }

    public boolean getBrResult() {
        return this.brResult;
    }

    public IWakeUpCallback getCallback() {
        return this.callback;
    }

    /**
     * set wake up info
     *
     * missing ip clears the wifi flag, missing br mac clears the br flag;
     * fails if udid is missing or both flags are cleared
     *
     * @param udid udid
     * @param ip ip
     * @param brMac brMac
     * @return success or not
     */
    public boolean setWakeUpInfo(String udid, String ip, String brMac) {
        // A missing udid rejects the task before any field is stored.
        if (udid == null || udid.isEmpty()) {
            LogUtil.e(TAG, "setWakeUpInfo: udid is invalid!");
            return false;
        }

        if (ip == null || ip.isEmpty()) {
            LogUtil.e(TAG, "setWakeUpInfo: ip is invalid!");
            this.wifiResult = false;
        }

        if (brMac == null || brMac.isEmpty()) {
            LogUtil.e(TAG, "setWakeUpInfo: br mac is invalid!");
            this.brResult = false;
        }

        // Addresses are stored even when empty; the cleared flag is what marks that channel as
        // unusable.
        this.ip = ip;
        this.brMac = brMac;
        this.udid = udid;

        // For example, a set ip with an empty brMac gives wifi true and br false, so the call
        // succeeds with wifi only.
        if (this.wifiResult || this.brResult) {
            LogUtil.i(TAG, new String[] {"setWakeUpInfo: success! wifi flag: " + this.wifiResult
                + " br flag: " + this.brResult});
            return true;
        } else {
            return false;
        }
    }

    public boolean equals(String pkgName, int requestID, int type, String input) {
        // This overload matches a reported result: type 0 compares the input with the stored ip,
        // and any other type compares it with the br mac.
        if (this.pkgName.equals(pkgName) && this.requestID == requestID) {
            if (type == 0) {
                return this.ip != null && this.ip.equals(input);
            } else {
                return this.brMac != null && this.brMac.equals(input);
            }
        }
        return false;
    }
}
