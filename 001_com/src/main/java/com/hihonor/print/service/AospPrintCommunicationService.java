/*
 * Bound service that links a system print-side client with command listeners inside this app.
 * Binder calls for setClient and document URI updates are posted to a main-thread handler; each
 * URI update creates or refreshes a per-job record keyed by PrintJobId and is sent to every
 * listener. notifyAospJobStateChange rebuilds a system PrintJobInfo by reflection from an
 * HnPrintJobInfo, then for a recorded job either refreshes the record while the state is active or
 * drops it and reports the final info to the client. mLock guards the listener map, the record map
 * and the client, and the death of a listener's or the client's binder removes it.
 */
package com.hihonor.print.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;

import androidx.annotation.NonNull;

import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.util.HnPrintSdkLog;
import com.hihonor.print.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Objects;


/**
 * aosp适配：我方打印服务和系统print服务通信的Service，维护了系统print服务的远端对象
 *
 */
public class AospPrintCommunicationService extends Service {
    private static final String TAG = "AospPrintCommunicationService";
    /**
     * Component class named in every PrinterId built here, so rebuilt ids belong to the built-in
     * print service in this package.
     */
    private static final String CLS_NAME_PRINT_ASSISTANT_PRINT_SERVICE =
            "com.hihonor.print.service.HnAssistantBuiltInPrintService";

    /**
     * Looked up once when the class loads and reused by each reflective lookup in
     * notifyAospJobStateChange.
     */
    private static final Class<?> CLASS_AOSP_PRINT_JOB_INFO =
            ReflectionUtil.getClass("android.print.PrintJobInfo");
    private static final Class<?> CLASS_AOSP_PRINT_JOB_ID =
            ReflectionUtil.getClass("android.print.PrintJobId");
    private static final Class<?> CLASS_AOSP_PRINTER_ID =
            ReflectionUtil.getClass("android.print.PrinterId");


    /**
     * Guards mAospCmdsListeners, mAospJobInfos and mClient; binder threads, the handler and death
     * callbacks all take it.
     */
    private final Object mLock = new Object();
    /**
     * The one binder returned to every bind; the provider casts it back to reach this service.
     */
    private final AospPrintCommunication mAospCommunication = new AospPrintCommunication();
    /**
     * One shared instance, so setClient and binderDied can unlink the same recipient they linked.
     */
    private final IBinder.DeathRecipient mDeadRecipient = new ClientDeadRecipient();
    /**
     * Keyed by the listener's binder, so registering the same remote listener twice keeps one
     * entry.
     */
    private final HashMap<IBinder, IHnAospCmdsListener> mAospCmdsListeners = new HashMap<>();
    /**
     * One record per job holding its latest info and document URI; saveAospJobDocumentUri adds
     * records and notifyAospJobStateChange removes them once a job leaves the active states.
     */
    private final HashMap<PrintJobId, AospIntegrateInfoRecord> mAospJobInfos = new HashMap<>();

    private IPrintAssistantAospCommClient mClient;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // A no-argument Handler uses the current thread's looper; onCreate runs on the main
        // thread, so every binder call posted through it runs there in arrival order.
        mHandler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAospCommunication;
    }

    @Override
    public void onDestroy() {
        HnPrintSdkLog.w(TAG, "onDestroy");
        super.onDestroy();
    }

    //aosp事件通知
    private void onUpdatePrintDocumentUri(PrintJobInfo info, Uri uri) {
        synchronized (mLock) {
            saveAospJobDocumentUri(info, uri);
            // Each listener is called in turn; a RemoteException from one is logged and the rest
            // are still notified.
            mAospCmdsListeners.forEach((binder, listener) -> {
                try {
                    listener.onUpdatePrintDocumentUri(info, uri);
                } catch (RemoteException e) {
                    HnPrintSdkLog.e(TAG, "onUpdatePrintDocumentUri RemoteException");
                }
            });
        }
    }

    //命令监听
    public void registerAospCommandsListener(IHnAospCmdsListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mLock) {
            IBinder binder = listener.asBinder();
            // A non-null result means the binder was already registered and its death link exists,
            // so only the map entry is replaced and no second link is made.
            boolean linked = mAospCmdsListeners.remove(binder) != null;
            //这里需要死亡监听，listener消亡需移除
            mAospCmdsListeners.put(binder, listener);
            if (!linked) {
                try {
                    // On death the entry is removed by binder under the lock; it does nothing if
                    // the listener has since been unregistered.
                    binder.linkToDeath(() -> {
                        synchronized (mLock) {
                            mAospCmdsListeners.remove(binder);
                        }
                    }, 0);
                } catch (RemoteException e) {
                    HnPrintSdkLog.e(TAG, "registerAospCommandsListener linkToDeath RemoteException");
                    // Linking fails when the binder is already dead; the entry is dropped and
                    // nothing is replayed.
                    mAospCmdsListeners.remove(binder);
                    return;
                }
            }
            // Replays every recorded job with its current info and URI, so a new or re-registered
            // listener catches up on jobs announced before it joined.
            mAospJobInfos.forEach((id, info) -> {
                try {
                    listener.onUpdatePrintDocumentUri(info.getJobInfo(), info.getJobDocumentUri());
                } catch (RemoteException e) {
                    HnPrintSdkLog.e(TAG, "onUpdatePrintDocumentUri RemoteException " + e);
                }
            });
        }
    }

    public void unregisterAospCommandsListener(IHnAospCmdsListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mLock) {
            // The death link made at registration stays in place; if this binder dies later, its
            // callback finds no entry to remove.
            mAospCmdsListeners.remove(listener.asBinder());
        }
    }

    //Aosp我方程序内状态更新
    public void notifyAospJobStateChange(HnPrintJobInfo info) {
        if (info == null) {
            return;
        }
        Class aospPrintJobId = CLASS_AOSP_PRINT_JOB_ID;
        Class aospPrintJobInfo = CLASS_AOSP_PRINT_JOB_INFO;
        //反射创建aosp插件对象
        PrintJobInfo jobInfo = new PrintJobInfo.Builder(null).build();
        Constructor jobIdConstructor = ReflectionUtil.getConstructor(aospPrintJobId,
                String.class);
        if (jobIdConstructor == null) {
            HnPrintSdkLog.e(TAG, "printJobIdMethod null");
            return;
        }
        // A null engine id becomes an empty string here, so no stored record is found for it and
        // the call ends at the lookup below.
        String id = info.getId() == null ? "" : info.getId().flattenToString();
        PrintJobId jobId = (PrintJobId) ReflectionUtil.
                newInstance(jobIdConstructor, id);
        if (jobId == null) {
            HnPrintSdkLog.e(TAG, "aospJobId null");
            return;
        }

        // Each setter is found by name and parameter type, reusing one variable; if any lookup
        // fails the method returns before touching the records, so the job keeps its previous
        // state.
        Method setIdMethod = ReflectionUtil.getMethod(aospPrintJobInfo, "setId", aospPrintJobId);
        if (setIdMethod == null) {
            HnPrintSdkLog.e(TAG, "setIdMethod null");
            return;
        }
        ReflectionUtil.invoke(jobInfo, setIdMethod, jobId);

        setIdMethod = ReflectionUtil.getMethod(aospPrintJobInfo, "setState", int.class);
        if (setIdMethod == null) {
            HnPrintSdkLog.e(TAG, "setStateMethod null");
            return;
        }
        ReflectionUtil.invoke(jobInfo, setIdMethod, info.getState());

        setIdMethod = ReflectionUtil.getMethod(aospPrintJobInfo, "setAppId", int.class);
        if (setIdMethod == null) {
            HnPrintSdkLog.e(TAG, "setAppIdMethod null");
            return;
        }
        ReflectionUtil.invoke(jobInfo, setIdMethod, info.getAppId());

        if (info.getPrinterId() != null) {
            ComponentName cls = new ComponentName(getPackageName(), CLS_NAME_PRINT_ASSISTANT_PRINT_SERVICE);

            Class aospPrinterId = CLASS_AOSP_PRINTER_ID;
            // cls.getClass() is ComponentName.class, matching the PrinterId(ComponentName, String)
            // constructor.
            Constructor printerIdConstructor = ReflectionUtil.getConstructor(aospPrinterId,
                    cls.getClass(), String.class);
            if (printerIdConstructor == null) {
                HnPrintSdkLog.e(TAG, "printerIdMethod null");
                return;
            }
            PrinterId printerId = (PrinterId) ReflectionUtil.newInstance(printerIdConstructor,
                    cls, info.getPrinterId().getLocalId());
            Method setPrinterIdMethod = ReflectionUtil.getMethod(aospPrintJobInfo,
                    "setPrinterId", aospPrinterId);
            if (setPrinterIdMethod == null) {
                HnPrintSdkLog.e(TAG, "setPrinterIdMethod null");
                return;
            }
            ReflectionUtil.invoke(jobInfo, setPrinterIdMethod, printerId);
        }

        synchronized (mLock) {
            //是否是已存在记录应该在service进行判断，而不是发起方。
            AospIntegrateInfoRecord aospIntegrateInfoRecord = mAospJobInfos.get(jobId);
            if (aospIntegrateInfoRecord == null) {
                HnPrintSdkLog.w(TAG, "notifyAospJobStateChange no this job,id=" + id);
                return;
            }

            // For example, COMPLETED, FAILED or CANCELED is not active, so the record is removed
            // and the client is told once, while QUEUED only refreshes the record.
            if (!isPrintJobActiveState(info.getState())) {
                mAospJobInfos.remove(jobId);
                HnPrintSdkLog.i(TAG, "notifyAospJobStateChange,jobInfo=" + jobInfo);
                // The record is already removed, so with no client the final state is not
                // delivered later.
                if (mClient == null) {
                    HnPrintSdkLog.w(TAG, "notifyAospJobStateChange client null");
                    return;
                }
                try {
                    mClient.onPrintJobStateChanged(jobInfo);
                } catch (RemoteException e) {
                    HnPrintSdkLog.e(TAG, "onPrintJobStateChanged RemoteException");
                }
            } else {
                //维护jobId-info一一对应关系
                aospIntegrateInfoRecord.updateJobInfo(jobInfo);
            }
        }
    }

    private void saveAospJobDocumentUri(PrintJobInfo info, Uri uri) {
        synchronized (mLock) {
            //维护jobId-uri一一对应关系
            if (info == null) {
                return;
            }
            // Called with mLock already held from onUpdatePrintDocumentUri; Java monitors are
            // reentrant, so this nested lock does not block.
            AospIntegrateInfoRecord aospIntegrateInfoRecord = mAospJobInfos.get(info.getId());
            if (aospIntegrateInfoRecord == null) {
                // The first URI for a job creates its record; later URIs replace only the URI and
                // keep the stored info.
                mAospJobInfos.put(info.getId(), new AospIntegrateInfoRecord(info, uri));
            } else {
                aospIntegrateInfoRecord.updateUri(uri);
            }
        }
    }

    //aosp系统print服务client侧
    private void setClient(IPrintAssistantAospCommClient client) {
        synchronized (mLock) {
            if (mClient != null) {
                // The old client's death link is removed before replacing it, so its later death
                // cannot clear the new client.
                mClient.asBinder().unlinkToDeath(mDeadRecipient, 0);
            }
            mClient = client;
            if (mClient != null) {
                try {
                    client.asBinder().linkToDeath(mDeadRecipient, 0);
                } catch (RemoteException e) {
                    HnPrintSdkLog.e(TAG, "setClient RemoteException");
                    // Linking fails when the new client is already dead, so no client is kept.
                    mClient = null;
                }
            }
        }
    }

    private boolean isPrintJobActiveState(int state) {
        // Active means created, queued, started or blocked; any other state ends the job's record.
        return state == PrintJobInfo.STATE_CREATED || state == PrintJobInfo.STATE_QUEUED
                || state == PrintJobInfo.STATE_STARTED || state == PrintJobInfo.STATE_BLOCKED;
    }

    /**
     * Binder handed to bound callers; its binder methods post to the service handler, so client
     * and URI changes run on the main thread in the order they arrive.
     */
    public final class AospPrintCommunication extends IPrintAssistantAospCommService.Stub {

        @Override
        public void setClient(IPrintAssistantAospCommClient client) {
            mHandler.post(() -> runSetClient(client));
        }

        // Entry point of the shared dispatcher runnable (unnamed package)
        public static void callSetClient(AospPrintCommunication communication, IPrintAssistantAospCommClient client) {
            // Runs setClient directly on the caller's thread, with no post.
            communication.runSetClient(client);
        }

        private void runSetClient(IPrintAssistantAospCommClient client) {
            getService().setClient(client);
        }

        public AospPrintCommunicationService getService() {
            return AospPrintCommunicationService.this;
        }

        @Override
        public void onUpdatePrintDocumentUri(PrintJobInfo info, Uri uri) {
            mHandler.post(() -> runOnUpdatePrintDocumentUri(info, uri));
        }

        private void runOnUpdatePrintDocumentUri(PrintJobInfo info, Uri uri) {
            getService().onUpdatePrintDocumentUri(info, uri);
        }
    }

    private static class AospIntegrateInfoRecord {
        private PrintJobInfo mAospJobInfo;
        private Uri mDocumentUri;

        public AospIntegrateInfoRecord(@NonNull PrintJobInfo info, Uri uri) {
            mAospJobInfo = info;
            mDocumentUri = uri;
        }

        public void updateJobInfo(@NonNull PrintJobInfo info) {
            mAospJobInfo = info;
        }

        public void updateUri(Uri uri) {
            mDocumentUri = uri;
        }

        public Uri getJobDocumentUri() {
            return mDocumentUri;
        }

        public PrintJobInfo getJobInfo() {
            return mAospJobInfo;
        }

        public PrintJobId getJobId() {
            return mAospJobInfo.getId();
        }

        /**
         * Two records are equal when their job infos are equal and their URIs are both null or
         * equal; hashCode uses the same two fields.
         */
        @Override
        public boolean equals(Object object) {
            if (object instanceof AospIntegrateInfoRecord) {
                if (mAospJobInfo.equals(((AospIntegrateInfoRecord) object).mAospJobInfo)) {
                    if (mDocumentUri == null) {
                        return ((AospIntegrateInfoRecord) object).mDocumentUri == null;
                    } else {
                        return mDocumentUri.equals(((AospIntegrateInfoRecord) object).mDocumentUri);
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(mAospJobInfo, mDocumentUri);
        }
    }

    //客户端app死亡监听
    private class ClientDeadRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            HnPrintSdkLog.e(TAG, "ClientDeadRecipient binderDied");
            synchronized (mLock) {
                if (mClient != null) {
                    mClient.asBinder().unlinkToDeath(mDeadRecipient, 0);
                    mClient = null;
                }
            }
        }
    }
}
