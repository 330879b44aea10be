/*
 * Singleton facade that forwards print-share and control-centre calls to a RemotePrintShareService
 * and turns app-supplied callbacks into IHn...Stub binder objects the remote side can call back.
 * Two concurrent maps, keyed by the app's callback, keep the stub built for it. This lets repeat
 * requests with the same callback be ignored and lets a listener be unregistered later. One-shot
 * query stubs remove their own entry when the result arrives, so the same callback can be used
 * again. Listener stubs stay in their map until unregisterPrinterSelfFoundListener removes them.
 */
package com.hihonor.print;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.service.IHnPrinterSelfFoundCallback;
import com.hihonor.print.service.IHnRequestSelfFoundPrintersCallback;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** 一碰打印管理类 **/
public class HnPrintShareManager implements RemotePrintShareService.PrintShareCallback {
    /**
     * Log tag, used when setPrinterConnectStatus rejects its arguments.
     */
    private static final String TAG = "HnPrintShareManager";

    /** 开放能力名称:一碰打印 **/
    public static final String PRINT_SERVICE_ID = "printShare";

    /**
     * Created lazily inside the synchronized getInstance, so all callers share one manager and one
     * remote service.
     */
    private static HnPrintShareManager sInstance;
    /**
     * Pending one-shot queries, keyed by app callback. Both query methods share this map, so a
     * callback still waiting on one query is silently ignored by the other until its result
     * arrives.
     */
    private final ConcurrentHashMap<RequestSelfFoundPrintersCallback, IHnRequestSelfFoundPrintersCallback>
        mOnlineSelfFoundPrintersCallbacks = new ConcurrentHashMap<>();
    /**
     * Registered listeners mapped to the stub handed to the remote service, so unregistering can
     * pass that same stub back.
     */
    private final ConcurrentHashMap<PrinterSelfFoundCallback, IHnPrinterSelfFoundCallback>
        mPrinterSelfFoundCallbackMap = new ConcurrentHashMap<>();
    private final Context mContext;
    private final RemotePrintShareService mRemoteService;

    /**
     * 获取HnPrintShareManager实例
     *
     * @param context 当前应用上下文
     * @return HnPrintShareManager 返回实例
     */
    public static synchronized HnPrintShareManager getInstance(Context context) {
        // Only the context from the first call is kept; contexts passed on later calls are
        // ignored.
        if (sInstance == null) {
            sInstance = new HnPrintShareManager(context);
        }
        return sInstance;
    }

    private HnPrintShareManager(@NonNull Context context) {
        mContext = context;
        // The manager passes itself as the remote service's PrintShareCallback, so the service is
        // built with a reference to this instance.
        mRemoteService = new RemotePrintShareService(mContext, this);
    }

    /**
     * 添加一碰打印到信任圈
     *
     * @param printerId 添加信任圈打印机Id
     */
    public void addPrinterToTrustCircle(PrinterId printerId) {
        mRemoteService.addPrinterToTrustCircle(printerId);
    }

    /**
     * 从信任圈移除一碰打印机
     *
     * @param printerId 从信任圈移除一碰打印机Id
     */
    public void deletePrinterFromTrustCircle(PrinterId printerId) {
        mRemoteService.deletePrinterFromTrustCircle(printerId);
    }

    /* * * *
     * 获取跟控制中心连接的自研打印机回调
     * @param callback 获取请求自研打印机回调
     * */
    public void getConnectedToCtrlCenterPrinter(RequestSelfFoundPrintersCallback callback) {
        if (callback == null)
            return;
        // A callback already waiting for a result gets no second request.
        if (mOnlineSelfFoundPrintersCallbacks.get(callback) != null)
            return;
        IHnRequestSelfFoundPrintersCallback.Stub printersCallback =
            new IHnRequestSelfFoundPrintersCallback.Stub() {
                // Left empty because this stub only serves the connected-printer query.
                @Override
                public void getOnlineSelfFoundPrintersResult(List<HnPrinterInfo> printers) {
                }

                @Override
                public void getConnectedSelfFoundPrintersResult(HnPrinterInfo printer) {
                    // The entry is removed before the app is called, so the app may issue a new
                    // request with the same callback from inside onGetConnectedPrinterResult.
                    mOnlineSelfFoundPrintersCallbacks.remove(callback);
                    callback.onGetConnectedPrinterResult(printer);
                }
            };
        // Stored before the remote call, so a result that arrives quickly still finds an entry to
        // remove.
        mOnlineSelfFoundPrintersCallbacks.put(callback, printersCallback);
        mRemoteService.getConnectedCtrlCenterPrinters(printersCallback);
    }

    /* * * *
     * 获取所有在线的自研打印机回调
     * @param callback 获取请求自研打印机回调
     * */
    public void getOnlineSelfFoundPrinters(RequestSelfFoundPrintersCallback callback) {
        if (callback == null)
            return;
        if (mOnlineSelfFoundPrintersCallbacks.get(callback) != null)
            return;
        IHnRequestSelfFoundPrintersCallback.Stub callbackService =
            new IHnRequestSelfFoundPrintersCallback.Stub() {
                @Override
                public void getOnlineSelfFoundPrintersResult(List<HnPrinterInfo> printers) {
                    // The same remove-then-notify order as the connected-printer query lets the
                    // callback re-request immediately.
                    mOnlineSelfFoundPrintersCallbacks.remove(callback);
                    callback.onGetAllOnlineSelfFoundPrintersResult(printers);
                }

                // Empty because this stub only answers the online-printers query.
                @Override
                public void getConnectedSelfFoundPrintersResult(HnPrinterInfo printer) {
                }
            };
        mOnlineSelfFoundPrintersCallbacks.put(callback, callbackService);
        mRemoteService.getOnlineSelfFoundPrinters(callbackService);
    }

    /* * * *
     * 控制中心分享:接收到控制中心通知调用
     * @param operationCode 操作码
     * */
    public void onReceiveCtrlCenterOperate(int operationCode) {
        mRemoteService.onReceiveCtrlCenterOperate(operationCode);
    }

    /* * * *
     * 控制中心分享: 打印机连接上控制中心调用
     * @param deviceId  设备id
     * */
    public void onReceivePrinterConnectedToCtrlCenter(String deviceId, boolean foreground) {
        mRemoteService.onReceivePrinterConnectedToCtrlCenter(deviceId, foreground);
    }

    /* * * *
     * 控制中心分享: 打印机从控制中心断开调用
     * @param deviceId  设备id
     * */
    public void onReceivePrinterDisconnectedToCtrlCenter(String deviceId) {
        mRemoteService.onReceivePrinterDisconnectedToCtrlCenter(deviceId);
    }

    /* * * *
     * 注册打印机在线离线监听器
     * @param listener 方法回调(监听打印机在线离线、连接上断开)
     * */
    public void registerPrinterSelfFoundListener(PrinterSelfFoundCallback listener) {
        if (listener == null)
            return;
        // Registering the same listener twice is ignored, so the remote service holds at most one
        // stub per listener.
        if (mPrinterSelfFoundCallbackMap.get(listener) != null)
            return;
        // Each event is relayed unchanged to the app listener; methods the listener does not
        // override fall back to the interface's empty defaults.
        IHnPrinterSelfFoundCallback.Stub listenerService = new IHnPrinterSelfFoundCallback.Stub() {
            @Override
            public void onSelfFoundPrinterOnline(HnPrinterInfo printer) {
                listener.onSelfFoundPrinterOnline(printer);
            }

            @Override
            public void onSelfFoundPrinterOffline(HnPrinterInfo printer) {
                listener.onSelfFoundPrinterOffline(printer);
            }

            @Override
            public void onSelfFoundPrinterConnected(HnPrinterInfo printer, boolean foreground) {
                listener.onSelfFoundPrinterConnected(printer, foreground);
            }

            @Override
            public void onSelfFoundPrinterDisconnected(HnPrinterInfo printer) {
                listener.onSelfFoundPrinterDisconnected(printer);
            }
        };

        // The mapping is kept for unregisterPrinterSelfFoundListener, which needs the exact stub
        // object that was registered.
        mPrinterSelfFoundCallbackMap.put(listener, listenerService);
        mRemoteService.registerPrinterSelfFoundListener(listenerService);
    }

    /**
     * 设置打印机连接状态
     *
     * @param printerStatus 打印机状态
     * @param printerId     打印机Id
     */
    public void setPrinterConnectStatus(int printerStatus, String printerId) {
        // Status 0 may be sent with an empty or null id, but any other status needs an id: for
        // example, status 1 with an empty id is logged and dropped.
        if (printerStatus != 0 && TextUtils.isEmpty(printerId)) {
            HnPrintSdkLog.e(TAG, "setPrinterConnectStatus status=" + printerStatus + " but printerId null");
            return;
        }
        mRemoteService.setPrinterConnectStatus(printerStatus, printerId);
    }

    /* * * *
     * 取消注册控制中心分享的打印机上下线回调监听
     * @param listener 打印机上下线回调
     * */
    public void unregisterPrinterSelfFoundListener(PrinterSelfFoundCallback listener) {
        if (listener == null) {
            return;
        }
        // remove returns the stub registered for this listener, or null if none was registered,
        // and that value is passed on to the remote service as is.
        IHnPrinterSelfFoundCallback callback = mPrinterSelfFoundCallbackMap.remove(listener);
        mRemoteService.unregisterPrinterSelfFoundListener(callback);
    }

    /**
     * 请求自研打印机回调接口
     * 回调内容:获取所有自研在线打印机、活跃中自研打印机
     */
    public interface RequestSelfFoundPrintersCallback {
        /**
         * 获取所有自研在线打印机回调
         *
         * @param printers 所有在线自研打印机
         */
        default void onGetAllOnlineSelfFoundPrintersResult(List<HnPrinterInfo> printers) {
        }

        /**
         * 获取活跃中自研打印机回调
         *
         * @param printer 活跃中自研打印机
         */
        default void onGetConnectedPrinterResult(@Nullable HnPrinterInfo printer) {
        }
    }

    /**
     * 打印机状态回调类，回调上下线事件
     * 回调内容:自研打印机连接、断开，上下线事件
     */
    public interface PrinterSelfFoundCallback {
        /**
         * 回调接口: 跟控制中心连接成功的自研打印已上线
         *
         * @param printer 自研打印机信息
         * @param foreground 前后台是否可用
         */
        void onSelfFoundPrinterConnected(HnPrinterInfo printer, boolean foreground);

        /**
         * 自研打印机已上线
         *
         * @param printer 自研打印机信息
         */
        default void onSelfFoundPrinterOnline(HnPrinterInfo printer) {
        }

        /**
         * 控制中心监测到自研打印机已断开连接
         *
         * @param printer 自研打印机信息
         */
        default void onSelfFoundPrinterDisconnected(HnPrinterInfo printer) {
        }

        /**
         * 控制中心监测到自研打印机已下线
         *
         * @param printer 自研打印机信息
         */
        default void onSelfFoundPrinterOffline(HnPrinterInfo printer) {
        }
    }
}
