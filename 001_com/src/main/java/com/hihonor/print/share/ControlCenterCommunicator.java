/*
 * Registers a listener for the "printShare" business with DccAarApi and tracks which printer
 * device id is connecting or connected, which one was held before it, and whether the latest
 * change was a connect. DccAarApi connect and disconnect callbacks both pass through
 * updateWhenConnectStateChange under mLock before being forwarded to the optional
 * ControlCenterCallback. So does a one-off background recovery of already-running services started
 * by the constructor. When the privacy notice has not been agreed, connect and disconnect events
 * also open LocalPrinterManagerActivity. destroy releases the DccAarApi registration.
 */
package com.hihonor.print.share;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.hihonor.controlcenter_aar.ControlCenterCallBack;
import com.hihonor.controlcenter_aar.DccAarApi;
import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.bean.ServiceInfo;
import com.hihonor.print.ui.printer.LocalPrinterManagerActivity;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.CommonUtils;
import com.hihonor.print.util.HnLog;

import java.util.List;
import java.util.Map;

/**
 * ControlCenterCommunicator
 * 与控制中心通信类，负责注册消息监听，处理接收到的消息。（控制中心aar）
 *
 */
public class ControlCenterCommunicator {
    private static final String TAG = "ControlCenterComm";
    private final Context mContext;
    /**
     * May be null; every forwarding path checks it before calling.
     */
    private final ControlCenterCallback mCallback;
    // 下列3个参数均只能在持有锁时读写
    private final Object mLock = new Object();
    /**
     * Set to the device id on connect and cleared to null on disconnect.
     */
    private String mConnectingOrConnectedPrinterUdId;
    /**
     * Holds whatever the current id was just before the latest change: connect A then disconnect
     * leaves A here, and connect A then connect B also leaves A.
     */
    private String mLastConnectedPrinterUdId;
    /**
     * True after a connect event and false after a disconnect event.
     */
    private boolean mIsUserSelectConnect;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param callback 回调参数
     */
    public ControlCenterCommunicator(@NonNull Context context, ControlCenterCallback callback) {
        mContext = context;
        this.mCallback = callback;
        // The listener receives connect, disconnect and operate commands for "printShare"; destroy
        // undoes this with unInit.
        DccAarApi.init(mContext, "printShare",
                new ControlCenterMsgListener());

        // Runs asynchronously, so the getters may still return null or false right after
        // construction.
        recoverConnectedToCtrlCenterInfo();
    }

    private void recoverConnectedToCtrlCenterInfo() {
        // Because the query runs in doInBackground, onConnect on this path is invoked from the
        // background thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<ServiceInfo> serviceInfos = DccAarApi
                        .queryRunningServiceInfo(mContext, true, null);
                for (ServiceInfo info : serviceInfos) {
                    if (!"printShare".equals(info
                            .getBusinessId())) {
                        continue;
                    }
                    Map<String, String> map = info.getConnectedDevIdNameMap();
                    // An empty or null map for the "printShare" entry stops the whole scan instead
                    // of checking later entries.
                    if (map == null || map.isEmpty()) {
                        break;
                    }
                    synchronized (mLock) {
                        // Each connected id is applied in turn, so with several entries the last
                        // one iterated becomes current and the one before it becomes last. Java
                        // monitors are reentrant, so the nested lock inside
                        // updateWhenConnectStateChange does not block.
                        map.forEach((String printerUdId, String name) -> updateWhenConnectStateChange(
                                true, printerUdId));
                        HnLog.i(TAG, "recoverConnectedToCtrlCenterInfo status="
                                + info.getStatus() + ",printerUdId="
                                + mConnectingOrConnectedPrinterUdId);
                        if (mCallback == null) {
                            break;
                        }
                        // Passes false to mark a recovered connection, while the listener's
                        // connect passes true.
                        mCallback.onConnect(mConnectingOrConnectedPrinterUdId, false);
                    }
                }
                return null;
            }
        }.execute();
    }

    private void startActivityFromCtrlCenterToPrivacy() {
        Intent intent = new Intent(mContext, LocalPrinterManagerActivity.class);

        // 以新任务启动并清空已有任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        mContext.startActivity(intent);
    }

    private void updateWhenConnectStateChange(boolean isConnect, String deviceUdId) {
        synchronized (mLock) {
            mIsUserSelectConnect = isConnect;
            // The previous id must be captured before the current one is overwritten, or last
            // would equal current.
            mLastConnectedPrinterUdId = mConnectingOrConnectedPrinterUdId;
            if (isConnect) {
                mConnectingOrConnectedPrinterUdId = deviceUdId;
            } else {
                mConnectingOrConnectedPrinterUdId = null;
            }
        }
    }

    /**
     * 注销控制中心接口
     */
    public void destroy() {
        DccAarApi.unInit(mContext);
    }

    /**
     * 获得正在连接或已连接设备Id
     *
     * @return 设备id
     */
    public String getConnectingOrConnectedPrinterUdId() {
        synchronized (mLock) {
            return mConnectingOrConnectedPrinterUdId;
        }
    }

    /**
     * 获得上次正在连接或已连接设备Id
     *
     * @return 上次设备id
     */
    public String getLastConnectingOrConnectedPrinterUdId() {
        synchronized (mLock) {
            return mLastConnectedPrinterUdId;
        }
    }

    /**
     * 判断用户是否选择连接打印机
     *
     * @return boolean 是否用户 连接
     */
    public boolean isUserSelectConnectPrinter() {
        synchronized (mLock) {
            return mIsUserSelectConnect;
        }
    }

    /**
     * ControlCenterMsgListener
     */
    private final class ControlCenterMsgListener implements ControlCenterCallBack {

        /**
         * 本端呼叫连接时，控制中心回调
         *
         * @param callBusinessCmd 连接回调参数
         */
        @Override
        public boolean connect(CallBusinessCmd callBusinessCmd) {
            String remoteUdId = callBusinessCmd.getRemoteDeviceId();
            if (remoteUdId == null) {
                HnLog.e(TAG, "connect remoteUdId null");
                // Returning false reports the command as not handled, and no state changes.
                return false;
            }
            HnLog.i(TAG, "printer " + CommonUtils.getSecureDeviceID(remoteUdId) + " connected");
            updateWhenConnectStateChange(true, remoteUdId);

            // State is updated and the callback still runs even when the privacy screen is opened.
            if (!Util.isAgreePrivacyNotice(mContext)) {
                startActivityFromCtrlCenterToPrivacy();
            }
            if (mCallback == null) {
                return true;
            }
            mCallback.onConnect(remoteUdId, true);
            return true;
        }

        /**
         * 本端呼叫 断开连接 时，控制中心回调
         *
         * @param callBusinessCmd 断开连接回调参数
         */
        @Override
        public boolean disConnect(CallBusinessCmd callBusinessCmd) {
            String remoteUdId = callBusinessCmd.getRemoteDeviceId();
            if (remoteUdId == null) {
                HnLog.e(TAG, "disconnect remoteUdId null");
                return false;
            }
            HnLog.i(TAG, "printer " + CommonUtils.getSecureDeviceID(remoteUdId) + " disconnected");
            // Clears the current id but keeps it as the last id, so a later replay can still name
            // the printer that disconnected.
            updateWhenConnectStateChange(false, remoteUdId);

            if (!Util.isAgreePrivacyNotice(mContext)) {
                startActivityFromCtrlCenterToPrivacy();
            }

            if (mCallback == null) {
                return true;
            }
            mCallback.onDisconnect(remoteUdId);
            return true;
        }

        /**
         * 对端操作时，控制中心回调
         *
         * @param callBusinessCmd 操作回调参数
         */
        @Override
        public boolean operate(CallBusinessCmd callBusinessCmd) {
            if (mCallback == null) {
                return true;
            }
            // Only operation value 10000 is forwarded; any other value is acknowledged with true
            // and ignored.
            if (callBusinessCmd.getOperation()
                    == 10000) {
                HnLog.i(TAG, "OPERATION_SELF_CHECK_PROFILE");
                mCallback.onOperate(callBusinessCmd.getOperation());
            }
            return true;
        }
    }

    /**
     * ControlCenterCallback
     */
    public interface ControlCenterCallback {
        /**
         * 控制中心连接回调
         *
         * @param printerUdId 打印机id
         * @param isActiveBusiness 是否主动连接
         */
        void onConnect(String printerUdId, boolean isActiveBusiness);

        /**
         * 控制中心断开连接回调
         *
         * @param printerUdId 打印机id
         */
        void onDisconnect(String printerUdId);

        /**
         * 控制中心操作回调
         *
         * @param operation 操作值
         */
        void onOperate(int operation);
    }
}
