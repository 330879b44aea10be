/*
 * Pins the whole process to a Wi-Fi network while that network lacks validated internet access,
 * and releases the pin once it is validated or lost, for as long as control is enabled.
 * enableControl sets isEnable, checks the first Wi-Fi network already present, and registers a
 * Wi-Fi callback whose capability changes feed doBindNetwork. disableControl unregisters that
 * callback and undoes any binding. isEnable and isBound are shared between callers and callback
 * threads, and every write to them happens under the class monitor, which the static synchronized
 * methods also hold.
 */
package com.hihonor.hwddmp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import java.util.Arrays;

/*
 * Network control for printer discovery.
 * While enabled, the process is bound to a Wi-Fi network that is not validated,
 * and unbound again once that network becomes validated or is lost.
 */
public class PrinterNetworkControlUtil {
    private static final String TAG = "PrinterNetworkControlUtil";

    /**
     * Set by enableControl before registration and passed to unregisterNetworkCallback by
     * disableControl.
     */
    private static ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Volatile so enableControl, disableControl and isEnable can read it outside the lock; while
     * it is false, doBindNetwork ignores callbacks.
     */
    private static volatile boolean isEnable;

    /**
     * True while bindProcessToNetwork has pinned the process; it records only that a binding
     * exists, not which network holds it.
     */
    private static volatile boolean isBound;

    private static ConnectivityManager.NetworkCallback getNetworkCallback(final Context context) {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                LogUtil.i(TAG, new String[]{"onAvailable: network=" + network});
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network,
                    @NonNull NetworkCapabilities networkCapabilities) {
                // doBindNetwork queries the manager again for this network's capabilities instead
                // of using the passed object, so a change to validated drives the bind or unbind.
                super.onCapabilitiesChanged(network, networkCapabilities);
                LogUtil.i(TAG, new String[]{"wifi: onCapabilitiesChanged: network=" + network});
                Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (service instanceof ConnectivityManager) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) service;
                    doBindNetwork(network, connectivityManager);
                }
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            }

            @Override
            public void onLost(Network network) {
                LogUtil.i(TAG, new String[]{"onLost: network=" + network});
                synchronized (PrinterNetworkControlUtil.class) {
                    if (!isBound) {
                        return;
                    }

                    LogUtil.i(TAG, new String[]{"onLost: unbind"});
                    Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (service instanceof ConnectivityManager) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) service;
                        connectivityManager.bindProcessToNetwork(null);
                        isBound = false;
                    }
                }
            }

            @Override
            public void onUnavailable() {
            }
        };
    }

    /**
     * Acts as a two-state toggle: bound and validated unbinds, unbound and not validated binds,
     * and the other two cases change nothing. For example, joining Wi-Fi without internet binds,
     * and a later change to validated unbinds. Null capabilities, returned for a network the
     * manager no longer knows, are ignored.
     */
    private static synchronized void doBindNetwork(Network network,
            ConnectivityManager connectivityManager) {
        if (!isEnable) {
            return;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities == null) {
            return;
        }

        boolean isValid = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LogUtil.i(TAG, new String[]{"doBindNetwork: " + network + " validated: " + isValid + " isBound: " + isBound});
        if (isBound && isValid) {
            LogUtil.i(TAG, new String[]{"unbind network"});
            connectivityManager.bindProcessToNetwork(null);
            isBound = false;
        } else if (!isBound && !isValid) {
            LogUtil.i(TAG, new String[]{"bind to wifi"});
            connectivityManager.bindProcessToNetwork(network);
            isBound = true;
        }
    }

    /**
     * Only the first network with Wi-Fi transport, in getAllNetworks order, is checked; the break
     * skips the rest.
     */
    private static void checkToBindWifiNetwork(ConnectivityManager connectivityManager) {
        Network[] allNetworks = connectivityManager.getAllNetworks();
        LogUtil.i(TAG, new String[]{"allNetworks: " + Arrays.toString(allNetworks)});
        for (Network network : allNetworks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    doBindNetwork(network, connectivityManager);
                    break;
                }
            }
        }
    }

    /**
     * enable network control strategy for printer discovery
     *
     * @param context application context
     */
    public static void enableControl(Context context) {
        // Unlocked fast path; the locked re-check below keeps two threads from both registering a
        // callback.
        if (isEnable) {
            LogUtil.i(TAG, new String[]{"network control already enable"});
            return;
        }

        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }

        synchronized (PrinterNetworkControlUtil.class) {
            if (isEnable) {
                LogUtil.i(TAG, new String[]{"network control already enable"});
                return;
            }

            // Set before the initial check because doBindNetwork returns early while isEnable is
            // false.
            isEnable = true;
            Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (service instanceof ConnectivityManager) {
                ConnectivityManager connectivityManager = (ConnectivityManager) service;
                checkToBindWifiNetwork(connectivityManager);
                mNetworkCallback = getNetworkCallback(context);
                registerWifiNetworkListener(connectivityManager, mNetworkCallback);
            } else {
                // Without a ConnectivityManager nothing was registered, so the enabled state is
                // rolled back.
                isEnable = false;
            }
        }
    }

    /**
     * disable network control strategy for printer discovery
     *
     * @param context application context
     */
    public static void disableControl(Context context) {
        if (!isEnable) {
            LogUtil.i(TAG, new String[]{"network control already disable"});
            return;
        }

        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }

        synchronized (PrinterNetworkControlUtil.class) {
            if (!isEnable) {
                LogUtil.i(TAG, new String[]{"network control already enable"});
                return;
            }

            Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (service instanceof ConnectivityManager) {
                ConnectivityManager connectivityManager = (ConnectivityManager) service;
                // A callback that is running meanwhile waits on the class lock, then finds
                // isEnable false or isBound already cleared, so it cannot bind again once this
                // block has finished.
                connectivityManager.unregisterNetworkCallback(mNetworkCallback);

                if (isBound) {
                    connectivityManager.bindProcessToNetwork(null);
                    isBound = false;
                }
            }

            // Cleared even when no ConnectivityManager is available, so a later enableControl
            // starts afresh.
            isEnable = false;
        }
    }

    public static synchronized boolean isEnable() {
        return isEnable;
    }

    /**
     * Called while enableControl holds the class lock; on a RuntimeException from registration it
     * rolls back by clearing isEnable and undoing any binding the initial check made.
     */
    private static void registerWifiNetworkListener(ConnectivityManager connectivityManager,
            ConnectivityManager.NetworkCallback networkCallback) {
        LogUtil.i(TAG, new String[]{"registerWifiNetworkListener"});
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        try {
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "registerWifiNetworkListener: catch exception: " + e.getMessage());
            isEnable = false;
            if (isBound) {
                connectivityManager.bindProcessToNetwork(null);
                isBound = false;
            }
        }
    }
}
