/*
 * Resolves mDNS services on one shared background thread and passes each result to every listener
 * waiting on the same service. resolveService groups listeners in a static map keyed by service
 * name plus matched type, and submits a ServiceResolveTask only when that key is new. The task
 * starts an NsdManager resolution and blocks on a latch until a resolve callback releases it or
 * the timeout passes. handleResolveResult then removes the key and notifies its listeners. The
 * executor and map are static, so every resolver instance shares one task queue and one listener
 * registry.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.hihonor.hwddmp.MdnsResolveListener;
import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * NetworkServiceResolver
 *
 * @brief resolves mDNS services one at a time, sharing each resolution among all listeners of the same service.
 */
public class NetworkServiceResolver {
    /**
     * Time to wait for a single resolution before giving up.
     */
    public static final int RESOLVE_TIMEOUT_MS = 5 * 1000;
    private static final String TAG = "NetworkServiceResolver";
    /**
     * With a single thread, tasks run one after another, and each task's blocking wait of up to
     * RESOLVE_TIMEOUT_MS delays every task queued behind it.
     */
    private static final ExecutorService SERVICE_RESOLVE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A key is present from the moment resolveService queues a task until handleResolveResult
     * removes it, so its presence means a resolution is pending for that service.
     */
    private static final Map<String, Set<MdnsResolveListener>> SERVICE_RESOLVE_MAP = new ConcurrentHashMap<>();

    private final NsdManager mNsdManager;

    public NetworkServiceResolver(Context context) {
        mNsdManager = context.getSystemService(NsdManager.class);
    }

    /**
     * Static nested class holding only a weak reference, so the framework's hold on this listener
     * does not keep the task alive; callbacks that arrive after the task is collected are dropped.
     */
    private static class NetworkServiceResolveListener implements NsdManager.ResolveListener {

        /**
         * weak reference to the task so a finished task can be collected
         */
        private final WeakReference<ServiceResolveTask> mServiceResolveTaskWeakRef;

        NetworkServiceResolveListener(ServiceResolveTask serviceResolveTask) {
            mServiceResolveTaskWeakRef = new WeakReference<>(serviceResolveTask);
        }

        @Override
        public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
            ServiceResolveTask serviceResolveTask = mServiceResolveTaskWeakRef.get();
            if (serviceResolveTask == null) {
                return;
            }
            serviceResolveTask.onResolveFailed(nsdServiceInfo, errorCode);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
            ServiceResolveTask serviceResolveTask = mServiceResolveTaskWeakRef.get();
            if (serviceResolveTask == null) {
                return;
            }
            serviceResolveTask.onServiceResolved(nsdServiceInfo);
        }
    }

    private class ServiceResolveTask implements Runnable {

        private final NsdManager.ResolveListener mServiceResolveListener;

        private final CountDownLatch mCountDownLatch;

        private NsdServiceInfo mNsdServiceInfo;

        private boolean mIsResolveSucceed;

        ServiceResolveTask(NsdServiceInfo serviceInfo) {
            // Only the name and type are copied into a fresh object, so the caller's
            // NsdServiceInfo is never handed to NsdManager.
            mNsdServiceInfo = new NsdServiceInfo();
            mNsdServiceInfo.setServiceName(serviceInfo.getServiceName());
            mNsdServiceInfo.setServiceType(serviceInfo.getServiceType());
            mCountDownLatch = new CountDownLatch(1);
            mServiceResolveListener = new NetworkServiceResolveListener(this);
        }

        // stopServiceResolution is looked up reflectively since it is not available on every platform version
        private void stopServiceResolution() {
            try {
                Method method = mNsdManager.getClass().getMethod(
                        "stopServiceResolution", NsdManager.ResolveListener.class);
                method.invoke(mNsdManager, mServiceResolveListener);
                LogUtil.d(TAG, "stop service resolution successful");
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                LogUtil.e(TAG, "stop service resolution failed: " + e.getLocalizedMessage());
            }
        }

        public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
            LogUtil.e(TAG, "onResolveFailed: " + nsdServiceInfo.getServiceType()
                    + ", errorCode: " + errorCode);
            // The framework's info replaces the copy, so handleResolveResult builds its key from
            // the name and type the callback reports.
            mNsdServiceInfo = nsdServiceInfo;
            mIsResolveSucceed = false;
            // The latch starts at one, so the first callback releases the wait in run.
            mCountDownLatch.countDown();
        }

        public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
            LogUtil.d(TAG, "onServiceResolved: " + nsdServiceInfo.getServiceType());
            mNsdServiceInfo = nsdServiceInfo;
            mIsResolveSucceed = true;
            mCountDownLatch.countDown();
        }

        @Override
        public void run() {
            // resolveService returns at once and the result arrives through a callback; fields
            // written before countDown are visible after await returns true.
            mNsdManager.resolveService(mNsdServiceInfo, mServiceResolveListener);
            try {
                // await returns false when 5000 ms pass with no callback, and that case is handled
                // as a failure.
                if (mCountDownLatch.await(RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    handleResolveResult(mNsdServiceInfo, mIsResolveSucceed);
                } else {
                    LogUtil.e(TAG, "resolve timeout");
                    handleResolveResult(mNsdServiceInfo, false);
                    // Listeners are told of the failure first, and only then is the outstanding
                    // resolution cancelled.
                    stopServiceResolution();
                }
            } catch (InterruptedException e) {
                // An interrupted wait is handled exactly like a timeout.
                LogUtil.e(TAG, "resolve service await failed: " + e.getLocalizedMessage());
                handleResolveResult(mNsdServiceInfo, false);
                stopServiceResolution();
            }
        }
    }

    private void handleResolveResult(NsdServiceInfo nsdServiceInfo, boolean isResolveSucceed) {
        String devName = nsdServiceInfo.getServiceName();
        String serviceType = ServiceTypeUtil.matchServiceType(nsdServiceInfo.getServiceType());
        // If the type matches no known format, no key can be formed, so the method returns without
        // notifying anyone.
        if (TextUtils.isEmpty(serviceType)) {
            LogUtil.e(TAG, "handleResolveResult: error service type format: "
                    + nsdServiceInfo.getServiceType());
            return;
        }
        synchronized (SERVICE_RESOLVE_MAP) {
            // The entry is removed and its listeners are notified inside the lock, so a later
            // resolveService call for the same key queues a new task instead of joining one that
            // has already finished.
            Set<MdnsResolveListener> listeners = SERVICE_RESOLVE_MAP.remove(devName + serviceType);
            if (listeners != null) {
                listeners.forEach(listener -> listener.onResolveFinished(nsdServiceInfo, isResolveSucceed));
            }
        }
    }

    /**
     * Registers the listener for the service and starts a resolution if none is pending for it.
     */
    public void resolveService(NsdServiceInfo serviceInfo, MdnsResolveListener listener) {
        String devName = serviceInfo.getServiceName();
        String serviceType = ServiceTypeUtil.matchServiceType(serviceInfo.getServiceType());
        if (TextUtils.isEmpty(serviceType)) {
            LogUtil.e(TAG, "resolveService: error service type format: "
                    + serviceInfo.getServiceType());
            return;
        }
        synchronized (SERVICE_RESOLVE_MAP) {
            // The lock makes the lookup, add and put one step, so two callers for the same key
            // cannot both queue a task.
            Set<MdnsResolveListener> listeners = SERVICE_RESOLVE_MAP.get(devName + serviceType);
            if (listeners == null) {
                listeners = new HashSet<>();
            }
            // The set is a HashSet, so a listener added twice for one key is notified only once.
            listeners.add(listener);
            // Only the first caller for a key stores the set and queues a task; later callers just
            // join the set that the pending task will notify.
            if (!SERVICE_RESOLVE_MAP.containsKey(devName + serviceType)) {
                SERVICE_RESOLVE_MAP.put(devName + serviceType, listeners);
                SERVICE_RESOLVE_EXECUTOR.execute(new ServiceResolveTask(serviceInfo));
            }
        }
    }
}
