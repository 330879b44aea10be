/*
 * Shares mDNS service discovery among many callers, keeping one NsdManager discovery per service
 * type however many listeners ask for it. startDiscovery records the caller's listener in
 * registeredCallbacks and starts a platform discovery only for the first listener of a type.
 * Services found by the platform go to NetworkServiceResolver, and only a successful resolve, via
 * the resolve listener, caches the service in foundServiceInfo and fans it out to every registered
 * listener. Lost services are removed from the cache and fanned out the same way. All three maps
 * are read and changed under callbackLock, and listeners are called on a single background thread
 * except for the synchronous replay done during startDiscovery.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.MdnsResolveListener;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MLinkMdnsDiscovery {
    private static final String TAG = "ProtocolShelf";
    private static final String MODULE = "[Discover][mDNS][MLinkMdnsDiscovery]";
    /**
     * Static, so the cache is shared by every instance; it maps service type to service name to
     * the last resolved info, is a plain HashMap, and is only touched under callbackLock.
     */
    private static final Map<String, Map<String, NsdServiceInfo>> foundServiceInfo = new HashMap<>();
    private static volatile MLinkMdnsDiscovery instance;
    private final NetworkServiceResolver mNetworkServiceResolver;
    private final MdnsResolveListener mResolveListener;
    private final NsdManager nsdManager;
    /**
     * Holds the one platform listener per service type; its presence is what tells startDiscovery
     * that a platform discovery is already running.
     */
    private final Map<String, DiscoveryListener> discoveryCallbackMap = new ConcurrentHashMap<>();
    /**
     * HashSet values mean registering the same listener twice stores it once, and a single
     * stopDiscovery then removes it.
     */
    private final Map<String, Set<NsdManager.DiscoveryListener>> registeredCallbacks = new ConcurrentHashMap<>();
    private final byte[] callbackLock = new byte[0];
    /**
     * A single thread delivers the queued events in the order they were submitted, outside the
     * caller's thread.
     */
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "NearbyMdnsCallbackThread"));

    /**
     * Constructor for creating instance of MLinkMdnsDiscovery
     * 1. Init the NsdManager
     * 2. Init the NetworkServiceResolver
     * 3. Create the MdnsResolveListener
     *
     * @param context: application context
     */
    private MLinkMdnsDiscovery(Context context) {
        this.nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        this.mNetworkServiceResolver = new NetworkServiceResolver(context);
        this.mResolveListener = createResolveListener();
    }

    /**
     * To get a instance of MLinkMdnsDiscovery
     *
     * @param context: application context
     * @return the MLinkMdnsDiscovery instance
     */
    public static MLinkMdnsDiscovery getInstance(Context context) {
        // Double-checked locking on the volatile field; the first context passed wins and later
        // contexts are ignored.
        if (instance == null) {
            synchronized (MLinkMdnsDiscovery.class) {
                if (instance == null) {
                    instance = new MLinkMdnsDiscovery(context);
                }
            }
        }
        return instance;
    }

    /**
     * Runs when NetworkServiceResolver finishes; the resolved type is normalised before caching so
     * found and lost events key the maps the same way.
     */
    private MdnsResolveListener createResolveListener() {
        return (serviceInfo, success) -> {
            LogUtil.i(TAG, "onResolveFinished: " + serviceInfo.getServiceType() + ", result: " + success);
            String matchedType = ServiceTypeUtil.matchServiceType(serviceInfo.getServiceType());
            if (TextUtils.isEmpty(matchedType)) {
                LogUtil.e(TAG, "onResolveFinished: mismatched service type: " + serviceInfo.getServiceType());
                return;
            }
            serviceInfo.setServiceType(matchedType);
            // A failed resolve is dropped, so that service is neither cached nor reported.
            if (success) {
                reportDeviceFound(serviceInfo);
            }
        };
    }

    /**
     * Expects a type already normalised by the resolve listener; the service is cached even when
     * no listener is registered for that type.
     */
    private void reportDeviceFound(NsdServiceInfo serviceInfo) {
        String serviceName = serviceInfo.getServiceName();
        String serviceType = serviceInfo.getServiceType();
        synchronized (callbackLock) {
            foundServiceInfo.computeIfAbsent(serviceType, type -> new HashMap<>()).put(serviceName, serviceInfo);
            Set<NsdManager.DiscoveryListener> callbacks = registeredCallbacks.get(serviceType);
            if (callbacks == null) {
                Log.e(TAG, MODULE + "onServiceResolved: callbacks is null");
                return;
            }
            for (NsdManager.DiscoveryListener callback : callbacks) {
                callbackExecutor.execute(new DiscoveryRunnable(callback, serviceInfo, 2));
            }
        }
    }

    private void reportDeviceLost(NsdServiceInfo serviceInfo) {
        String serviceName = serviceInfo.getServiceName();
        // Lost events come straight from the platform listener, so the raw type is normalised here
        // before the maps are looked up.
        String serviceType = ServiceTypeUtil.matchServiceType(serviceInfo.getServiceType());
        synchronized (callbackLock) {
            Map<String, NsdServiceInfo> serviceMap = foundServiceInfo.get(serviceType);
            if (serviceMap == null) {
                return;
            }
            NsdServiceInfo removedServiceInfo = serviceMap.remove(serviceName);
            // A service that was never cached, for example one whose resolve failed, produces no
            // lost event.
            if (removedServiceInfo == null) {
                return;
            }
            Set<NsdManager.DiscoveryListener> callbacks = registeredCallbacks.get(serviceType);
            if (callbacks == null) {
                Log.e(TAG, MODULE + "onServiceResolved: callbacks is null");
                return;
            }
            for (NsdManager.DiscoveryListener callback : callbacks) {
                callbackExecutor.execute(new ParcelableRunnable(callback, removedServiceInfo, 1));
            }
        }
    }

    /**
     * To start the discovery by discoveryCallbackMap
     *
     * @param protocol: service type of discovery
     * @param callback: the saved callback of nsd
     * @return ErrorCode: the result of the starting the discovery
     */
    public int startDiscovery(String protocol, NsdManager.DiscoveryListener callback) {
        Log.i(TAG, MODULE + "MDNS startDiscovery");
        if (protocol == null) {
            Log.e(TAG, MODULE + "MDNS startDiscovery with null protocol");
            return -1;
        }
        if (nsdManager == null) {
            Log.e(TAG, MODULE + "MDNS startDiscovery: nsdManager is null");
            return -1;
        }
        // The listener is added before discoverServices so that a platform onDiscoveryStarted,
        // which waits for this lock, finds it registered.
        synchronized (callbackLock) {
            registeredCallbacks.computeIfAbsent(protocol, key -> new HashSet<>());
            registeredCallbacks.get(protocol).add(callback);
            if (!discoveryCallbackMap.containsKey(protocol)) {
                discoveryCallbackMap.put(protocol, new DiscoveryListener());
                Log.i(TAG, MODULE + "MDNS startDiscovery" + protocol);
                nsdManager.discoverServices(protocol, NsdManager.PROTOCOL_DNS_SD, discoveryCallbackMap.get(protocol));
                foundServiceInfo.put(protocol, new HashMap<>());
            } else {
                Log.i(TAG, MODULE + "MDNS already discovered" + protocol);
                callback.onDiscoveryStarted(protocol);
            }
            // Replays every service cached so far to the new caller while the lock is held; for a
            // freshly started type the map is empty, so nothing is replayed.
            for (NsdServiceInfo serviceInfo : foundServiceInfo.get(protocol).values()) {
                callback.onServiceFound(serviceInfo);
            }
        }
        return 0;
    }

    /**
     * To stop the discovery
     *
     * @param protocol: service type of discovery
     * @param callback: the saved callback of nsd
     * @return ErrorCode: the result of the stop discovery
     */
    public int stopDiscovery(String protocol, NsdManager.DiscoveryListener callback) {
        // Stopping is reference-counted per type. For example, with listeners A and B on one type,
        // stopping A leaves discovery running, and stopping B clears the cache and stops the
        // platform listener. An unknown type or listener still returns 0.
        Log.i(TAG, MODULE + "MDNS stop discovery");
        if (nsdManager == null) {
            Log.e(TAG, MODULE + "MDNS stop discovery: nsdManager is null");
            return -1;
        }
        synchronized (callbackLock) {
            if (registeredCallbacks.get(protocol) != null) {
                registeredCallbacks.get(protocol).remove(callback);
                if (registeredCallbacks.get(protocol).isEmpty()) {
                    registeredCallbacks.remove(protocol);
                    foundServiceInfo.remove(protocol);
                    NsdManager.DiscoveryListener toStop = discoveryCallbackMap.remove(protocol);
                    if (toStop != null) {
                        nsdManager.stopServiceDiscovery(toStop);
                    }
                    Log.i(TAG, MODULE + "MDNS stop discovery: " + protocol);
                }
            }
        }
        return 0;
    }

    public static void notifyServiceFound(NsdManager.DiscoveryListener listener, NsdServiceInfo serviceInfo) {
        listener.onServiceFound(serviceInfo);
    }

    public static void notifyServiceLost(NsdManager.DiscoveryListener listener, NsdServiceInfo serviceInfo) {
        listener.onServiceLost(serviceInfo);
    }

    /**
     * One instance is created per started service type and passed to discoverServices; its
     * callbacks fan out to that type's registered listeners.
     */
    class DiscoveryListener implements NsdManager.DiscoveryListener {
        private DiscoveryListener() {}

        public static void notifyDiscoveryStarted(NsdManager.DiscoveryListener listener, String protocol) {
            listener.onDiscoveryStarted(protocol);
        }

        @Override
        public void onDiscoveryStarted(String protocol) {
            Log.i(TAG, MODULE + "discovery started " + protocol);
            synchronized (callbackLock) {
                Set<NsdManager.DiscoveryListener> set = registeredCallbacks.get(protocol);
                if (set == null) {
                    return;
                }
                for (NsdManager.DiscoveryListener callback : set) {
                    callbackExecutor.execute(new DiscoveryRunnable(callback, protocol, 0));
                }
            }
        }

        @Override
        public void onStartDiscoveryFailed(String protocol, int errorCode) {
            Log.i(TAG, MODULE + "discovery start failed " + protocol + " " + errorCode);
            synchronized (callbackLock) {
                // The type never started, so its entries are dropped and the next start retries.
                if (!discoveryCallbackMap.remove(protocol, this)) {
                    return;
                }
                foundServiceInfo.remove(protocol);
                Set<NsdManager.DiscoveryListener> set = registeredCallbacks.remove(protocol);
                if (set == null) {
                    return;
                }
                for (NsdManager.DiscoveryListener callback : set) {
                    callbackExecutor.execute(() -> callback.onStartDiscoveryFailed(protocol, errorCode));
                }
            }
        }

        @Override
        public void onDiscoveryStopped(String protocol) {
            Log.i(TAG, MODULE + "discovery stopped " + protocol);
        }

        @Override
        public void onStopDiscoveryFailed(String protocol, int errorCode) {
            Log.i(TAG, MODULE + "discovery stop failed " + protocol + " " + errorCode);
        }

        /**
         * Found services are not reported yet; they are first resolved, and reporting happens in
         * the resolve listener.
         */
        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Log.i(TAG, MODULE + "found: serviceName=" + serviceInfo.getServiceName() + " serviceType="
                    + serviceInfo.getServiceType());
            mNetworkServiceResolver.resolveService(serviceInfo, mResolveListener);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Log.i(TAG, MODULE + "lost: serviceName=" + serviceInfo.getServiceName() + " serviceType="
                    + serviceInfo.getServiceType());
            // Runs on the platform's callback thread and takes callbackLock inside
            // reportDeviceLost.
            reportDeviceLost(serviceInfo);
        }
    }
}
