/*
 * Stand-in for the vendor power kit's system service (not rebuilt): a plain in-process record of
 * what callers apply for and register. Applying, registering and listening are kept and answered
 * true; there is no usage accounting, so usage queries answer empty; the device is never asleep and
 * runs in power mode 0 (normal).
 */
package com.hihonor.android.powerkit.adapter;

import android.content.Context;
import android.os.RemoteException;

import com.hihonor.android.powerkit.PowerKitConnection;
import com.hihonor.android.powerkit.Sink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PowerKitApi {
    private static final String VERSION = "stand-in";

    private final Map<Sink, Set<Integer>> listeners = new HashMap<>();

    private final Map<String, long[]> maintenance = new HashMap<>();

    private final Set<String> resources = new HashSet<>();

    private final Set<String> alarmExempt = new HashSet<>();

    private final Map<String, Long> alarmIntervals = new HashMap<>();

    private final Map<String, Integer> pushTypes = new HashMap<>();

    private final Set<String> usedApps = new HashSet<>();

    private int activeState;

    private int[] optimizeType = {0, 0, 0};

    public PowerKitApi(Context context, PowerKitConnection connection) {
    }

    public synchronized boolean setActiveState(Context context, int modeType, int actionType) throws RemoteException {
        activeState = modeType << 16 | actionType;
        return true;
    }

    public synchronized boolean registerMaintenanceTime(Context context, boolean register, String pkgName,
        long startTime, long endTime) throws RemoteException {
        if (register) {
            maintenance.put(pkgName, new long[] {startTime, endTime});
            return true;
        }
        return maintenance.remove(pkgName) != null;
    }

    public synchronized boolean enableStateEvent(Sink listener, int eventType) throws RemoteException {
        return listener != null && listeners.computeIfAbsent(listener, k -> new HashSet<>()).add(eventType);
    }

    public synchronized boolean disableStateEvent(Sink listener, int eventType) throws RemoteException {
        Set<Integer> events = listeners.get(listener);
        return events != null && events.remove(eventType);
    }

    public synchronized boolean applyForResourceUse(Context context, boolean apply, String resourceName,
        int eventType, long type, String message) throws RemoteException {
        String key = context.getPackageName() + "/" + resourceName + "/" + eventType;
        if (apply) {
            resources.add(key);
            return true;
        }
        return resources.remove(key);
    }

    public synchronized Map<String, Long> getAppsUnusedTime(Context context) throws RemoteException {
        return new HashMap<>();
    }

    public synchronized List<AppCycleUsedInfo> getAppsCycleUsedInfo(Context context, List<String> packages)
        throws RemoteException {
        List<AppCycleUsedInfo> infos = new ArrayList<>();
        if (packages != null) {
            for (String name : packages) {
                if (usedApps.contains(name)) {
                    infos.add(new AppCycleUsedInfo(name));
                }
            }
        }
        return infos;
    }

    public synchronized boolean notifyCallingModules(String self, String event, List<String> packages)
        throws RemoteException {
        if (packages != null) {
            usedApps.addAll(packages);
        }
        return true;
    }

    public synchronized void clearCycleUsedInfo(Context context) throws RemoteException {
        usedApps.clear();
    }

    public synchronized List<PowerUsageState> getAppPowerUsage(Context context, String packageName,
        long startTime, long endTime) throws RemoteException {
        return Collections.emptyList();
    }

    public synchronized boolean applyForAlarmExemption(Context context, String packageName, List<String> packages,
        boolean apply) throws RemoteException {
        return applyForAlarmExemption(context, packages, apply);
    }

    public synchronized boolean applyForAlarmExemption(Context context, List<String> packages, boolean apply)
        throws RemoteException {
        if (packages == null) {
            return false;
        }
        if (apply) {
            alarmExempt.addAll(packages);
        } else {
            alarmExempt.removeAll(packages);
        }
        return true;
    }

    public synchronized boolean applyForAlarmAdjustInterval(Context context, List<String> packages, boolean apply,
        long interval) throws RemoteException {
        if (packages == null) {
            return false;
        }
        for (String name : packages) {
            if (apply) {
                alarmIntervals.put(name, interval);
            } else {
                alarmIntervals.remove(name);
            }
        }
        return true;
    }

    public synchronized boolean isUserSleeping(Context context) throws RemoteException {
        return false;
    }

    public synchronized boolean setPowerOptimizeType(Context context, int electricity, int batteryDrop,
        int netWorkType) throws RemoteException {
        optimizeType = new int[] {electricity, batteryDrop, netWorkType};
        return true;
    }

    public String getPowerKitVersion(Context context) throws RemoteException {
        return VERSION;
    }

    public int getPowerMode(Context context) throws RemoteException {
        return 0;
    }

    public synchronized int getPowerOptimizeType(Context context) throws RemoteException {
        return optimizeType[0];
    }

    public synchronized boolean setPushMessageType(Context context, String pkgName, int type) throws RemoteException {
        pushTypes.put(pkgName, type);
        return true;
    }
}
