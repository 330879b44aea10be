/*
 * Client-side wrapper around a discovery service bound inside the same app package.
 * bindDiscoverService starts the binding, and the ServiceConnection caches the proxy. Every
 * publish, discovery and stop call goes through that proxy under one lock, and returns -1 or an
 * error code while the proxy is null. The five-argument startDiscovery adds local filtering: it
 * records a product ID and an optional SN per module name and registers the shared
 * mDiscoveryCallback with the service, which forwards each found device only to modules whose
 * filters match. Each such record is dropped by a timer task REMOVE_TIME ms after its latest
 * start, or earlier by stopDiscovery.
 */
package com.hihonor.hwddmp.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.discover.CommonDeviceInfo;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.IDiscoverService;
import com.hihonor.hwddmp.discover.IDiscoveryCallback;
import com.hihonor.hwddmp.discover.IPublishCallback;
import com.hihonor.hwddmp.discover.PublishInfo;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoverManager {
    private static final String TAG = "DiscoverManager";

    private static final String ACTION_NAME = "com.hihonor.hwddmp.DiscoverService";

    /**
     * The SN length allowed for filtered discovery runs from FUZZY_SN_MIN_LEN to FUZZY_SN_MAX_LEN
     * inclusive; an SN shorter than the minimum also switches SN matching off in checkSnMatch.
     */
    private static final int FUZZY_SN_MIN_LEN = 2;

    private static final int FUZZY_SN_MAX_LEN = 32;

    /**
     * At most this many trailing characters of the SN and the device ID hash are compared.
     */
    private static final int MATCH_SN_MAX_LEN = 4;

    /**
     * Milliseconds a filtered-discovery record lives after its most recent startDiscovery call
     * before DiscoverTimerTask removes it.
     */
    private static final long REMOVE_TIME = 7000;

    // if publish failed, the return value will be -1
    private static final int ERROR = -1;

    /**
     * Static, so it is shared by every DiscoverManager instance; it guards mDiscoverService, the
     * two maps and mTimer.
     */
    private static final Object lock = new Object();

    private Context mContext;

    private ServiceConnectionCallBack mServiceConnectionCallBack;

    /**
     * Created lazily by the filtered startDiscovery, and cancelled and reset to null by a timer
     * task that finds mDiscoverInfoMap empty, so a later start makes a new one.
     */
    private Timer mTimer = null;

    /**
     * Binder proxy set in onServiceConnected; every remote call checks it for null first and
     * returns an error without calling the service.
     */
    private IDiscoverService mDiscoverService = null;

    /**
     * Filter per module name for the five-argument startDiscovery; mDiscoveryCallback reads it to
     * route results.
     */
    private ConcurrentHashMap<String, DiscoverInfo> mDiscoverInfoMap = new ConcurrentHashMap<>();

    /**
     * At most one pending removal task per module name, so restarting a module replaces its old
     * timer instead of leaving it to remove the fresh record.
     */
    private ConcurrentHashMap<String, DiscoverTimerTask> mTimerTaskMap = new ConcurrentHashMap<>();

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName componentName) {
            // The proxy is cleared and the listener told only when a listener was given to the
            // constructor; both happen under the lock, so a concurrent call sees either the old
            // proxy or null.
            synchronized (lock) {
                LogUtil.e(TAG, "DiscoverService onBindingDied");
                if (mServiceConnectionCallBack != null) {
                    mDiscoverService = null;
                    mServiceConnectionCallBack.onServiceDisconnected();
                }
            }
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
            // Same handling as onBindingDied, for a service whose onBind returned null.
            synchronized (lock) {
                LogUtil.e(TAG, "DiscoverService onNullBinding");
                if (mServiceConnectionCallBack != null) {
                    mDiscoverService = null;
                    mServiceConnectionCallBack.onServiceDisconnected();
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            synchronized (lock) {
                LogUtil.i(TAG, "onServiceConnected: " + componentName);
                // asInterface wraps the raw binder in the proxy that the rest of the class calls
                // through.
                mDiscoverService = IDiscoverService.Stub.asInterface(iBinder);
            }
            // The listener runs after the lock is released, so threads waiting on the lock are not
            // held up while it runs.
            if (mServiceConnectionCallBack != null) {
                mServiceConnectionCallBack.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (lock) {
                LogUtil.i(TAG, "onServiceDisconnected: ");
                if (mServiceConnectionCallBack != null) {
                    mDiscoverService = null;
                    mServiceConnectionCallBack.onServiceDisconnected();
                }
            }
        }
    };

    /**
     * One callback object handed to the service by the filtered startDiscovery for every module;
     * it fans each event out to the callbacks stored in mDiscoverInfoMap.
     */
    private IDiscoveryCallback mDiscoveryCallback = new IDiscoveryCallback.Stub() {
        @Override
        public void onDeviceFound(DeviceInfo deviceInfo) throws RemoteException {
            LogUtil.i(TAG, "onDeviceFound: Enter onDeviceFound. DeviceInfo: " + deviceInfo);
            if (deviceInfo == null) {
                LogUtil.e(TAG, "onDeviceFound: DeviceInfo is null");
                return;
            }
            // Checked before taking the lock, so a device found while no filtered module exists
            // returns at once; an entry added just after this check is not served for this device.
            if (mDiscoverInfoMap.isEmpty()) {
                LogUtil.e(TAG, "onDeviceFound: mDiscoverInfoMap is empty");
                return;
            }

            synchronized (lock) {
                LogUtil.i(TAG, "onDeviceFound: Get lock success,discoverInfo.size=" + mDiscoverInfoMap.size());
                // A device is delivered to each module whose product ID equals the device's and
                // whose SN passes checkSnMatch, so one device can reach several modules.
                for (ConcurrentHashMap.Entry<String, DiscoverInfo> discoverInfo : mDiscoverInfoMap.entrySet()) {
                    DiscoverInfo tempInfo = discoverInfo.getValue();
                    String proId = tempInfo.productId;
                    String sn = tempInfo.sn;
                    if ((proId == null) || !proId.equals(deviceInfo.getProductId())) {
                        LogUtil.e(TAG, "onDeviceFound: ProductID not match! moduleName: "
                                + discoverInfo.getKey() + " proId: " + proId + " deviceProId: " + deviceInfo.getProductId());
                        continue;
                    }

                    // check sn
                    if (!checkSnMatch(sn, deviceInfo, discoverInfo.getKey())) {
                        continue;
                    }

                    LogUtil.i(TAG, "onDeviceFound: Success, moduleName=" + discoverInfo.getKey() + " proId="
                            + deviceInfo.getProductId() + " discoverInfoMap.size: " + mDiscoverInfoMap.size());
                    // Called while holding the lock, so a module callback that blocks delays every
                    // other user of the lock.
                    tempInfo.discoveryCallback.onDeviceFound(deviceInfo);
                }
            }
        }

        // Returns true without checking when sn is null or shorter than FUZZY_SN_MIN_LEN.
        // Otherwise it compares the last min(SN length, hash length, MATCH_SN_MAX_LEN) characters.
        // For example, sn "7F" and hash "91A7F" give a match length of 2, and "7F" equals "7F", so
        // it matches; sn "A1B2C3" and hash "Z9C3" give a length of 4, and "B2C3" differs from
        // "Z9C3".
        private boolean checkSnMatch(String sn, DeviceInfo deviceInfo, String moduleName) {
            if ((sn != null) && (sn.length() >= FUZZY_SN_MIN_LEN)) {
                String deviceIdHash = deviceInfo.getDevIdHash();
                // A device without a hash never passes an active SN filter.
                if (deviceIdHash == null) {
                    LogUtil.e(TAG, "SN not match! because find sn is null, moduleName= " + moduleName);
                    return false;
                }
                int deviceIdHashLen = deviceIdHash.length();
                int snLen = sn.length();
                // An empty hash gives a match length of 0, and two empty suffixes compare equal,
                // so such a device passes.
                int matchLen = deviceIdHashLen < snLen ? deviceIdHashLen : snLen;
                matchLen = (matchLen > MATCH_SN_MAX_LEN) ? MATCH_SN_MAX_LEN : matchLen;
                if (!(sn.substring(snLen - matchLen).equals(deviceIdHash.substring(deviceIdHashLen - matchLen)))) {
                    LogUtil.e(TAG, "onDeviceFound: SN not match! moduleName="
                            + moduleName + " sn=" + sn + " deviceIdHash=" + deviceIdHash + " match len="+ matchLen);
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onDiscoverFailed(int subscribeId, String failReason) throws RemoteException {
            LogUtil.i(TAG, "onDiscoveryFailed: subscribeId: " + subscribeId
                    + "failReason: " + failReason + " discoverInfo.size: " + mDiscoverInfoMap.size());
            // Iterated without the lock; ConcurrentHashMap iteration tolerates concurrent changes,
            // so an entry added or removed meanwhile may or may not be seen. Routing is by
            // subscribe ID, so every module that shares the ID is told.
            for (ConcurrentHashMap.Entry<String, DiscoverInfo> discoverInfo : mDiscoverInfoMap.entrySet()) {
                DiscoverInfo tempInfo = discoverInfo.getValue();
                int subId = tempInfo.subscribeInfo.getSubscribeId();

                if (subId != subscribeId) {
                    LogUtil.e(TAG, "onDiscoverFailed: subscribeID not match! moduleName: "
                            + discoverInfo.getKey() + " subId: " + subId + " subscribeId: " + subscribeId);
                    continue;
                }
                LogUtil.i(TAG, "onDiscoverFailed: Failed, moduleName: "
                        + discoverInfo.getKey() + " subscribeId: " + subId + "failReason: "
                        + failReason + " discoverInfo.size: " + mDiscoverInfoMap.size());
                tempInfo.discoveryCallback.onDiscoverFailed(subscribeId, failReason);
            }
        }

        @Override
        public void onDiscoverySuccess(int subscribeId) throws RemoteException {
            LogUtil.i(TAG, "onDiscoverySuccess: subscribeId: " + subscribeId
                    + " discoverInfo.size: " + mDiscoverInfoMap.size());
            // Routed by subscribe ID exactly as in onDiscoverFailed, and also without the lock.
            for (ConcurrentHashMap.Entry<String, DiscoverInfo> discoverInfo : mDiscoverInfoMap.entrySet()) {
                DiscoverInfo tempInfo = discoverInfo.getValue();
                int subId = tempInfo.subscribeInfo.getSubscribeId();
                if (subId != subscribeId) {
                    LogUtil.e(TAG, "onDiscoverySuccess: subscribeID not match! moduleName: "
                            + discoverInfo.getKey() + " subId: " + subId + " subscribeId: " + subscribeId);
                    continue;
                }
                LogUtil.i(TAG, "onDiscoverySuccess: Success, moduleName: " + discoverInfo.getKey()
                        + " subscribeId: " + subId + " discoverInfoMap.size: " + mDiscoverInfoMap.size());
                tempInfo.discoveryCallback.onDiscoverySuccess(subscribeId);
            }
        }
    };

    public DiscoverManager(Context context, ServiceConnectionCallBack serviceConnectionCallBack) {
        mContext = context;
        mServiceConnectionCallBack = serviceConnectionCallBack;
    }

    /**
     * Returns without waiting for the connection; the proxy becomes usable only once
     * onServiceConnected runs. The intent is restricted to this app's own package.
     */
    public void bindDiscoverService() {
        if (mContext == null) {
            LogUtil.e(TAG, "bindDiscoverService: mContext is null");
            return;
        }
        Intent intent = new Intent(ACTION_NAME);
        intent.setPackage(SystemUtils.getSelfPackageName());
        boolean bindStatus = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (bindStatus) {
            LogUtil.d(TAG, "bindDiscoverService: OK");
        } else {
            LogUtil.e(TAG, "bindDiscoverService: FAIL");
        }
    }

    public void unbindDiscoverService() {
        synchronized (lock) {
            if (mContext == null) {
                LogUtil.e(TAG, "unbindDiscoverService: mContext is null");
                return;
            }
            LogUtil.i(TAG, "unbindDiscoverService: ");

            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // for example on a second unbind; that case is logged and mDiscoverService is left
                // as it was.
                mContext.unbindService(mServiceConnection);
                mDiscoverService = null;
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "unbindDiscoverService: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns the service's publish result, or ERROR when unbound, when an argument is null or
     * when the remote call throws.
     */
    public int publishService(String moduleName, PublishInfo publishInfo, IPublishCallback callback) {
        synchronized (lock) {
            if (mDiscoverService == null) {
                LogUtil.e(TAG, "publishService: mDiscoverService is null");
                return ERROR;
            }
            if ((moduleName == null) || (publishInfo == null) || (callback == null)) {
                LogUtil.e(TAG, "publishService: input error");
                return ERROR;
            }
            LogUtil.i(TAG, "publishService: moduleName: " + moduleName
                    + " publishId: " + publishInfo.getPublishId());
            int publishResult = ERROR;
            // Clearing the calling identity makes the outgoing call carry this process's own
            // identity rather than that of a binder client being served on this thread; the
            // identity is restored after the call.
            long identityToken = Binder.clearCallingIdentity();
            try {
                publishResult = mDiscoverService.publishService(moduleName, publishInfo, callback);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "publishService: " + e.getMessage());
            }

            Binder.restoreCallingIdentity(identityToken);
            return publishResult;
        }
    }

    /**
     * Same pattern as publishService: ERROR for no service, a null module name or a remote
     * exception.
     */
    public int unpublishService(String moduleName, int publishId) {
        synchronized (lock) {
            if (mDiscoverService == null) {
                LogUtil.e(TAG, "unpublishService: mDiscoverService is null");
                return ERROR;
            }
            if (moduleName == null) {
                LogUtil.e(TAG, "unpublishService: input error");
                return ERROR;
            }
            LogUtil.i(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId);

            int result = ERROR;
            long identityToken = Binder.clearCallingIdentity();
            try {
                result = mDiscoverService.unpublishService(moduleName, publishId);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "unpublishService: " + e.getMessage());
            }

            Binder.restoreCallingIdentity(identityToken);
            return result;
        }
    }

    /**
     * Unfiltered start: the caller's callback goes straight to the service and nothing is stored
     * locally, so neither the timer nor mDiscoverInfoMap is touched. Early failures return
     * ReportEvent error codes, while a remote exception returns ERROR.
     */
    public int startDiscovery(String moduleName, SubscribeInfo subscribeInfo, IDiscoveryCallback callback) {
        synchronized (lock) {
            if (mDiscoverService == null) {
                LogUtil.e(TAG, "startDiscovery: mDiscoverService is null");
                return ReportEvent.DiscoveryErrorCode.DISCOVER_SERVICE_NOT_INITIAL.getErrorCode();
            }
            if ((moduleName == null) || (subscribeInfo == null) || (callback == null)) {
                LogUtil.e(TAG, "startDiscovery: input error");
                return ReportEvent.DiscoveryErrorCode.ILLEGAL_PARAMETERS.getErrorCode();
            }
            LogUtil.i(TAG, "startDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeInfo.getSubscribeId());

            int result = ERROR;
            long identityToken = Binder.clearCallingIdentity();
            try {
                result = mDiscoverService.startDiscovery(moduleName, subscribeInfo, callback);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "startDiscovery: " + e.getMessage());
            }

            Binder.restoreCallingIdentity(identityToken);
            return result;
        }
    }

    /**
     * Filtered start: stores the product ID and optional SN for moduleName, arms its removal timer
     * and registers mDiscoveryCallback with the service, which then forwards only matching devices
     * to callback.
     */
    public int startDiscovery(String moduleName, SubscribeInfo subscribeInfo, String proId, String sn, IDiscoveryCallback callback) {
        synchronized (lock) {
            if (mDiscoverService == null) {
                LogUtil.e(TAG, "startDiscovery: mDiscoverService is null");
                return ReportEvent.DiscoveryErrorCode.DISCOVER_SERVICE_NOT_INITIAL.getErrorCode();
            }
            if ((moduleName == null) || (subscribeInfo == null) || (proId == null) || (callback == null)) {
                LogUtil.e(TAG, "startDiscovery: input error");
                return ReportEvent.DiscoveryErrorCode.ILLEGAL_PARAMETERS.getErrorCode();
            }

            // A null SN means no SN filter; otherwise its length must be between 2 and 32, so "A"
            // or a 33-character string is rejected before anything is stored.
            if ((sn != null) && ((sn.length() < FUZZY_SN_MIN_LEN) || (sn.length() > FUZZY_SN_MAX_LEN))) {
                LogUtil.e(TAG, "startDiscovery: sn error");
                return ReportEvent.DiscoveryErrorCode.START_DISCOVERY_SN_ILLEGAL.getErrorCode();
            }
            // A repeat call for the same module overwrites its filter and callback in place
            // instead of adding a second entry.
            if (mDiscoverInfoMap.containsKey(moduleName)) {
                LogUtil.i(TAG, "startDiscovery: update discoverInfo!");
                DiscoverInfo discoverInfo = mDiscoverInfoMap.get(moduleName);
                discoverInfo.updateInfo(moduleName, proId, sn, subscribeInfo, callback);
            } else {
                DiscoverInfo discoverInfo = new DiscoverInfo();
                LogUtil.i(TAG, "startDiscovery: new discoverInfo!");
                discoverInfo.updateInfo(moduleName, proId, sn, subscribeInfo, callback);
                mDiscoverInfoMap.put(moduleName, discoverInfo);
            }
            LogUtil.i(TAG, "startDiscovery:  discoverInfoMap.size: " + mDiscoverInfoMap.size());

            // the discover info of this module is dropped after REMOVE_TIME
            DiscoverTimerTask timerTask = new DiscoverTimerTask(moduleName);
            // The previous task is cancelled so it cannot remove the record just refreshed; the
            // new one fires REMOVE_TIME ms from now.
            if (mTimerTaskMap.containsKey(moduleName)) {
                mTimerTaskMap.remove(moduleName).cancel();
            }
            mTimerTaskMap.put(moduleName, timerTask);
            if (mTimer == null) {
                mTimer = new Timer(TAG);
            }

            mTimer.schedule(timerTask, REMOVE_TIME);

            LogUtil.i(TAG, "startDiscovery: moduleName: " + moduleName + " subscribeId: "
                    + subscribeInfo.getSubscribeId() + " productId: " + proId + " discoverInfo.size: " + mDiscoverInfoMap.size());
            // The record and timer are set up before this call, so they remain even when the
            // remote call throws, until the timer or stopDiscovery removes them.
            int result = ERROR;
            long identityToken = Binder.clearCallingIdentity();
            try {
                // The service sees this module under moduleName with ".qr" appended, a different
                // name from the plain one used by the four-argument startDiscovery.
                result = mDiscoverService.startDiscovery(moduleName + ".qr", subscribeInfo, mDiscoveryCallback);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "startDiscovery: " + e.getMessage());
            }
            Binder.restoreCallingIdentity(identityToken);
            return result;
        }
    }

    /**
     * Returns the service's stop result, or ERROR when unbound, for a null module name or on a
     * remote exception.
     */
    public int stopDiscovery(String moduleName, int subscribeId) {
        synchronized (lock) {
            if (mDiscoverService == null) {
                LogUtil.e(TAG, "stopDiscovery: mDiscoverService is null");
                return ERROR;
            }
            if (moduleName == null) {
                LogUtil.e(TAG, "stopDiscovery: input error");
                return ERROR;
            }
            LogUtil.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId);

            if (mDiscoverInfoMap.containsKey(moduleName)) {
                DiscoverInfo discoverInfo = mDiscoverInfoMap.get(moduleName);
                // The record is removed only when its stored subscribe ID equals subscribeId, so
                // stopping with a stale ID keeps a newer filter until its timer fires.
                if ((discoverInfo == null) || (discoverInfo.subscribeInfo.getSubscribeId() == subscribeId)) {
                    mDiscoverInfoMap.remove(moduleName);
                    LogUtil.i(TAG, "stopDiscovery: remove discoverInfo: moduleName: "
                            + moduleName + " discoverInfoMap.size: " + mDiscoverInfoMap.size());
                }
            }

            // The removal task is cancelled whether or not the record was removed above.
            if (mTimerTaskMap.containsKey(moduleName)) {
                DiscoverTimerTask timerTask = mTimerTaskMap.get(moduleName);
                timerTask.cancel();
                mTimerTaskMap.remove(moduleName);
            }

            int result = ERROR;
            long identityToken = Binder.clearCallingIdentity();
            try {
                // The remote stop is sent with moduleName exactly as given.
                result = mDiscoverService.stopDiscovery(moduleName, subscribeId);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "stopDiscovery: " + e.getMessage());
            }

            Binder.restoreCallingIdentity(identityToken);
            return result;
        }
    }

    /**
     * Passes the list straight to the service; does nothing when unbound or when the list is null,
     * and a remote exception is only logged.
     */
    public void setCommonDeviceInfo(List<CommonDeviceInfo> infoCommon) {
        synchronized (lock) {
            if (mDiscoverService == null) {
                LogUtil.e(TAG, "setCommonDeviceInfo: mDiscoverService is null");
                return;
            }

            if (infoCommon == null) {
                LogUtil.e(TAG, "setCommonDeviceInfo: infoCommon is null");
                return;
            }

            long identityToken = Binder.clearCallingIdentity();
            LogUtil.i(TAG, "setCommonDeviceInfo: ");
            try {
                mDiscoverService.setCommonDeviceInfo(infoCommon);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "publishService: " + e.getMessage());
            }

            Binder.restoreCallingIdentity(identityToken);
        }
    }

    /**
     * Listener for the binding state; onServiceDisconnected is also reported for a dead binding
     * and a null binding.
     */
    public interface ServiceConnectionCallBack {
        void onServiceConnected();
        void onServiceDisconnected();
    }

    /**
     * Filter and destination for one module in filtered discovery; updateInfo overwrites every
     * field on each start.
     */
    private static class DiscoverInfo {
        private String productId;
        private String sn;
        private String moduleName;
        private SubscribeInfo subscribeInfo;
        private IDiscoveryCallback discoveryCallback;

        private void updateInfo(String module, String proId, String newSn, SubscribeInfo subInfo, IDiscoveryCallback callback) {
            sn = newSn;
            productId = proId;
            subscribeInfo = subInfo;
            moduleName = module;
            discoveryCallback = callback;
        }
    }

    /**
     * Removes one module's filter REMOVE_TIME ms after it was scheduled; it runs on mTimer's
     * thread and takes the shared lock.
     */
    private class DiscoverTimerTask extends TimerTask {
        private String moduleName;

        @Override
        public void run() {
            synchronized (lock) {
                // When no filters remain, the whole timer is cancelled, which also discards any
                // other pending tasks; the next filtered start creates a fresh Timer.
                if (mDiscoverInfoMap.isEmpty()){
                    LogUtil.i(TAG, "DiscoverTimerTask: TimerTask, empty discoverInfoMap, Timer.cancel");
                    mTimer.cancel();
                    mTimer = null;
                }
                // Removes the record and its task entry; if stopDiscovery already removed the
                // record, nothing changes here.
                if (mDiscoverInfoMap.containsKey(moduleName)) {
                    mDiscoverInfoMap.remove(moduleName);
                    mTimerTaskMap.remove(moduleName);
                }
                LogUtil.i(TAG, "DiscoverTimerTask: remove discoverInfo, moduleName: "
                        + moduleName + " " + "discoverInfoMap.size: " + mDiscoverInfoMap.size());
            }
        }

        private DiscoverTimerTask(String name) {
            moduleName = name;
        }
    }
}
