/*
 * Sends device network configuration and protocol-config update requests to the cloud device
 * manager through a CloudLoginConnector created in bindServiceInner and released in destroyInner.
 * Calls made before the service is bound request a bind and queue a runnable in mPendingCommands
 * that repeats the same call. Device configuration is posted to the main handler and then sent as
 * a JSON parameter string. The protocol update runs on its own worker thread. The connection
 * listener counts disconnects, and isStopRetry reports when more than three have happened with no
 * reconnect between them.
 */
package com.hihonor.print.service.wrapper;

import android.content.Context;
import android.os.Message;

import com.google.gson.JsonObject;
import com.hihonor.clouddevicemanager.service.IOperationCallback;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import unnamed.CloudLoginConnector;

/**
 * Wrapper around the cloud device manager service.
 */
public class NearbyCloudDeviceWrapper extends NearbyWrapper {
    private static final String TAG = "NearbyCloudDeviceWrapper";
    /**
     * Keys of the JSON sent by configDevice, nested as netCfg holding deviceIp, ssid, pswd and
     * connect_config_wlan.
     */
    private static final String NAME_NET_CFG = "netCfg";
    private static final String NAME_DEVICE_IP = "deviceIp";
    private static final String NAME_SSID = "ssid";
    private static final String NAME_PASSWORD = "pswd";
    private static final String NAME_CONNECT_CONFIG_WLAN = "connect_config_wlan";
    /**
     * Retrying stops once the disconnect count exceeds this value, so the fourth disconnect
     * without a reconnect stops it.
     */
    private static final int RETRY_MAX_TIMES = 3;

    /**
     * config CallBack
     */
    public interface ConfigCallback {
        /**
         * succeeded
         */
        void onSuccess();

        /**
         * process
         * @param progress processing
         */
        void onProcess(int progress);

        /**
         * failed
         * @param code code
         * @param msg msg
         */
        void onFailure(int code, String msg);
    }

    private static final int CLOUD_RELEASE = 1;
    private static final int CLOUD_BETA = 2;
    private static final int CLOUD_TEST = 3;

    private CloudLoginConnector mCloudDeviceManager;
    /**
     * Counts consecutive disconnects. It is reset by a connect and by destroyInner.
     */
    private int mRetryTimes = 0;

    private CloudLoginConnector.LoginServiceListener mServiceConnectionListener = new  CloudLoginConnector.LoginServiceListener() {
        @Override
        public void onServiceConnected() {
            // A successful bind restarts the retry count.
            mRetryTimes = 0;
            NearbyCloudDeviceWrapper.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected() {
            // Incremented on each drop; four drops with no connect between them make isStopRetry
            // return true.
            mRetryTimes++;
            HnPrintSdkLog.e(TAG,
                "CloudDeviceWrapper onServiceDisconnected, bind mRetryTimes = " + mRetryTimes);
            NearbyCloudDeviceWrapper.this.onServiceDisconnected();
        }
    };


    /**
     * constructor
     * @param context the context
     */
    public NearbyCloudDeviceWrapper(Context context) {
        super(context);
    }

    // Entry points used by the runnables created in this class.
    public static void runEnsureUpdateConfigTask(NearbyCloudDeviceWrapper wrapper, Consumer<Boolean> callback) {
        wrapper.ensureUpdateConfigTask(callback);
    }

    public static void runConfigDeviceTask(NearbyCloudDeviceWrapper wrapper, String nodeId, String printerIp,
            String ssid, String passWord, ConfigCallback configCallback) {
        wrapper.configDeviceTask(nodeId, printerIp, ssid, passWord, configCallback);
    }

    @Override
    protected boolean isStopRetry() {
        // With a limit of 3, counts 1 to 3 give false and count 4 gives true.
        return (mRetryTimes > RETRY_MAX_TIMES);
    }

    @Override
    protected void bindServiceInner(Context context) {
        // A new connector is made on each bind, replacing any earlier one. It uses the shared
        // listener, so retry counting spans rebinds.
        mCloudDeviceManager = new CloudLoginConnector(context, mServiceConnectionListener);
        HnPrintSdkLog.i(TAG, "cloud device manager, bindServiceInner.");
        mCloudDeviceManager.bindService();
    }

    @Override
    protected boolean checkService() {
        // Only tells whether a connector exists, not whether its service is connected.
        return mCloudDeviceManager != null;
    }

    @Override
    protected void destroyInner(Context context) {
        if (mCloudDeviceManager != null) {
            mCloudDeviceManager.unbindService();
            mCloudDeviceManager = null;
        }
        mRetryTimes = 0;
    }

    private void handleConfigDevice(final String nodeId,
            final String printerIp,
            final String ssid,
            final String passWord,
            final ConfigCallback configCallback) {
        HnPrintSdkLog.i(TAG, "handleVerifyDevice");
        // Not bound yet: request a bind and queue a runnable that re-enters this method with the
        // same arguments, so the config is sent only after binding.
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    NearbyCloudDeviceWrapper.this.handleConfigDevice(nodeId, printerIp, ssid, passWord,
                        configCallback);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "configDevice()");
            // Bound but without a connector: nothing is sent and the callback is never called.
            if (mCloudDeviceManager != null) {
                // The device IP, SSID, password and a true connect_config_wlan flag go into
                // netCfg, which is then wrapped under the netCfg key and sent as a string.
                JsonObject netCfg = new JsonObject();
                netCfg.addProperty(NAME_DEVICE_IP, printerIp);
                netCfg.addProperty(NAME_SSID, ssid);
                netCfg.addProperty(NAME_PASSWORD, passWord);
                netCfg.addProperty(NAME_CONNECT_CONFIG_WLAN, true);

                JsonObject parameters = new JsonObject();
                parameters.add(NAME_NET_CFG, netCfg);

                mCloudDeviceManager.configDevice(nodeId, parameters.toString(), new IOperationCallback.Stub() {
                    @Override
                    public void onSuccess() {
                        HnPrintSdkLog.i(TAG, "onSuccess");
                        configCallback.onSuccess();
                    }

                    @Override
                    public void onSuccessResponse(String response) {
                        // the response body is not needed here
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        // Every service error code is reported as -3; only the message is passed
                        // through.
                        configCallback.onFailure(-3, errorMsg);
                    }

                    @Override
                    public void onProcess(int progress) {
                        configCallback.onProcess(progress);
                    }
                });
            }
        }
    }

    private void configDeviceTask(String nodeId, String printerIp, String ssid,
                                              String passWord, ConfigCallback configCallback) {
        handleConfigDevice(nodeId, printerIp, ssid, passWord, configCallback);
    }

    private void ensureUpdateConfigTask(Consumer<Boolean> callback) {
        // Copied once, because this runs on a worker thread. If the connector is gone, the
        // callback is not called.
        CloudLoginConnector cloudDeviceManager = mCloudDeviceManager;
        if (cloudDeviceManager != null) {
            boolean isUpdate = cloudDeviceManager.updateProtocolConfig();
            HnPrintSdkLog.i(TAG, "updateProtocolConfig isUpdate==" + isUpdate);
            if (callback != null) {
                // The callback runs on the worker thread, not on the main looper.
                callback.accept(isUpdate);
            }
        }
    }

    /**
     * config device
     * @param nodeId nodeId
     * @param printerIp printerIp
     * @param ssid ssid
     * @param passWord pwd
     * @param configCallback config CallBack
     */
    public void configDevice(String nodeId, String printerIp, String ssid,
            String passWord, ConfigCallback configCallback) {
        HnPrintSdkLog.i(TAG, "configDevice");
        // Posted to the main handler, so the bind check, queueing and sending happen on the main
        // looper.
        final Message message =
                Message.obtain(getMainHandler(),
                () -> runConfigDeviceTask(this, nodeId, printerIp, ssid, passWord, configCallback));
        getMainHandler().sendMessage(message);
    }

    /**
     * ensure update config
     * @param callback receives whether the protocol config was updated
     */
    public void ensureUpdateConfig(Consumer<Boolean> callback) {
        // Unlike configDevice, the bind check runs on the caller's thread.
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    NearbyCloudDeviceWrapper.this.ensureUpdateConfig(callback);
                }
            });
        } else {
            // A one-off executor keeps updateProtocolConfig off the caller's thread, and shutdown
            // lets the submitted task finish.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> runEnsureUpdateConfigTask(this, callback));
            executorService.shutdown();
        }
    }
}
