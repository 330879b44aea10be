/*
 * Fans device change notifications from a remote device manager service out to locally registered
 * observers. start probes the service with a bundle, schedules the ready listener on the executor
 * when the probe reports the service usable, maps each online-status match type to its observer
 * set and registers the inner stub as a watcher; stop clears the collections and unregisters the
 * stub. Each static handler reads the nid, cid and payload of one notification, logs observer
 * counts and hands an event consumer to dispatchToObservers, which queues it per observer on the
 * executor while holding executorLock. setExecutor has to come before start, or callbacks are
 * dropped with an error log.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.DeviceManager2;
import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.device.DeviceUnwatchRequest;
import com.hihonor.devicemanager.device.DeviceWatchRequest;
import com.hihonor.devicemanager.notification.DeviceChangeNotification;
import com.hihonor.devicemanager.notification.DeviceChangedInfo;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo;
import com.hihonor.devicemanager.notification.ProfileChangeInfo;
import com.hihonor.devicemanager.notification.RegisterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public final class DeviceObserverHub {
    /**
     * clientName is sent in both the watch and the unwatch request, and callerUid only in the
     * watch request.
     */
    private final String clientName;
    private final int callerUid;
    /**
     * listenerLock guards readyListener and also wraps the unwatch call in stop. executorLock
     * guards executor, so setExecutor cannot swap it while a dispatch loop is queuing tasks on it.
     */
    final Object listenerLock = new Object();
    final Object executorLock = new Object();

    /**
     * Package-private and written under executorLock by setExecutor. Observer callbacks and the
     * ready callback are queued on this executor rather than run inside the handler that received
     * the notification.
     */
    ExecutorService executor;
    DeviceManager2.ServiceReadyListener readyListener;

    /**
     * These are the observer groups per match type. registerObserver and unregisterObserver touch
     * only allObservers, while start puts all three set objects into matchTypeObservers so that
     * online-status changes can pick a group.
     */
    private final Set<DeviceCallback> allObservers = Collections.synchronizedSet(new HashSet<>());
    private final Set<DeviceCallback> cloudObservers = Collections.synchronizedSet(new HashSet<>());
    private final Set<DeviceCallback> nearbyObservers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Notified through notifyDeviceListObservers with one shared ListenerNotice, and emptied by
     * stop.
     */
    private final Set<DeviceListObserver> deviceListObservers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Raw map from NotificationMatchType to an observer set, filled only in start. Until start has
     * run, handleOnlineStatusChanged finds no set and only logs.
     */
    private final HashMap matchTypeObservers = new HashMap();
    /**
     * detailWatchers is looked up by nid in most handlers but by cid in handleEarphoneCfgChanged;
     * cidDetailWatchers is looked up by cid in handleProfileChanged.
     */
    private final HashMap detailWatchers = new HashMap();
    private final HashMap cidDetailWatchers = new HashMap();
    /**
     * The same stub instance goes into both the watch request and the unwatch request, so both
     * refer to one object.
     */
    private final ObserverStub stub = new ObserverStub();

    /**
     * Maps a nid to the set of listeners that notifyOtaListeners walks; stop clears it.
     */
    private final HashMap otaListeners = new HashMap();
    /**
     * Assigned by start only after the readiness probe, and only when start did not return early
     * for a missing executor.
     */
    private IDeviceManager remoteService;

    /**
     * Inner DeviceWatcherStub that exposes its enclosing hub through the hub field; this is the
     * object registered with the remote service in start.
     */
    final class ObserverStub extends DeviceWatcherStub {
        final DeviceObserverHub hub = DeviceObserverHub.this;
    }
    /**
     * Queues one ConsumerRunnable for a single device-list observer. It reads executor without
     * executorLock and without a null or shutdown check, so the caller must already have confirmed
     * a live executor, as notifyDeviceListObservers does.
     */
    public static void postDeviceListTask(DeviceObserverHub deviceObserverHub, Consumer consumer, DeviceListObserver deviceListObserver) {
        deviceObserverHub.executor.execute(new ConsumerRunnable(consumer, deviceListObserver));
    }
    /**
     * Per-observer counterpart of postDeviceListTask: it queues consumer.accept(observer) as a
     * lambda. It has the same precondition that executor is set and running.
     */
    public static void postObserverTask(DeviceObserverHub deviceObserverHub, Consumer consumer, DeviceCallback deviceObserver) {
        deviceObserverHub.executor.execute(() -> consumer.accept(deviceObserver));
    }
    /**
     * deviceName is only logged. allObservers receive a DeviceStateEvent and cloudObservers a
     * ProfileEvent, both with code 1; nearbyObservers are not notified by this handler.
     */
    static void onDeviceChanged(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        Object payload = deviceChangeNotification.d();
        if (payload == null) {
            DeviceManagerSdkLog.error("Watcher", "bundle is null.");
            return;
        }
        // Only a null payload is screened, so a payload of another type fails here with an
        // uncaught ClassCastException.
        Bundle bundle = (Bundle) payload;
        String deviceName = bundle.getString("deviceName");
        String nid = deviceChangeNotification.c();
        String cid = deviceChangeNotification.b();
        String maskedNid = CloudHelper.maskLongId(nid);
        DeviceManagerSdkLog.info("Watcher", "nid: " + maskedNid + ", newDeviceName: " + deviceName + ", DevObs count: [MATCH_ALL: " + deviceObserverHub.allObservers.size() + ", MATCH_CLOUD: " + deviceObserverHub.cloudObservers.size() + ", MATCH_NEARBY: " + deviceObserverHub.nearbyObservers.size() + "]");
        deviceObserverHub.dispatchToObservers(deviceObserverHub.allObservers, new DeviceStateEvent(nid, cid, 1));
        deviceObserverHub.dispatchToObservers(deviceObserverHub.cloudObservers, new ProfileEvent(nid, cid, 1));
    }

    /**
     * Needs no payload because it only forwards nid and cid. Both allObservers and cloudObservers
     * get a DeviceEventConsumer with code 1.
     */
    static void onDeviceStateChanged(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        String nid = deviceChangeNotification.c();
        String cid = deviceChangeNotification.b();
        DeviceManagerSdkLog.info("Watcher", "nid: " + CloudHelper.maskLongId(nid) + ", DevObs count: [MATCH_ALL: " + deviceObserverHub.allObservers.size() + ", MATCH_CLOUD: " + deviceObserverHub.cloudObservers.size() + ", MATCH_NEARBY: " + deviceObserverHub.nearbyObservers.size() + "]");
        deviceObserverHub.dispatchToObservers(deviceObserverHub.allObservers, new DeviceEventConsumer(nid, cid, 1));
        deviceObserverHub.dispatchToObservers(deviceObserverHub.cloudObservers, new DeviceEventConsumer(nid, cid, 1));
    }

    static void handleCharacteristicChanged(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        Object payload = deviceChangeNotification.d();
        if (payload == null) {
            DeviceManagerSdkLog.error("Watcher", "bundle is null.");
            return;
        }
        Bundle bundle = (Bundle) payload;
        // The bundle needs the class loader of Characteristic before getParcelable, or Android
        // cannot unparcel that custom Parcelable type.
        bundle.setClassLoader(Characteristic.class.getClassLoader());
        String nid = deviceChangeNotification.c();
        Characteristic characteristic = (Characteristic) bundle.getParcelable("characteristic");
        byte[] byteArray = bundle.getByteArray("data");
        // Without a detail watcher for this nid, the characteristic and data read above are
        // discarded after the error log.
        if (((DetailWatcher) deviceObserverHub.detailWatchers.get(nid)) == null) {
            DeviceManagerSdkLog.error("Watcher", "not find detail watcher, nid: " + CloudHelper.maskLongId(nid));
            return;
        }
        boolean validType = true;
        // The characteristic passes only if it is non-null and its c field equals 3 or 4. A
        // missing characteristic, any other value such as 2, or null data all end in the
        // invalid-argument log below.
        if (characteristic == null || !(characteristic.c == 3 || characteristic.c == 4)) {
            validType = false;
        }
        if (validType && byteArray != null) {
            throw null;
        }
        DeviceManagerSdkLog.error("DetailWatcher", "dispChrctChangeNotif: invalid argument");
    }

    /**
     * The link state is read only for logging. An empty nid or an unknown watcher ends the handler
     * with an info or debug log.
     */
    static void handleLinkStateChanged(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        String nid = deviceChangeNotification.c();
        Object payload = deviceChangeNotification.d();
        if (payload == null) {
            DeviceManagerSdkLog.error("Watcher", "bundle is null");
            return;
        }
        Bundle bundle = (Bundle) payload;
        DeviceManagerSdkLog.info("Watcher", "linkState: " + bundle.getInt("linkState"));
        if (!CloudHelper.isNonEmptyString(nid)) {
            DeviceManagerSdkLog.info("Watcher", "invalid nid, no need NtfyProfObs");
        } else if (((DetailWatcher) deviceObserverHub.detailWatchers.get(nid)) == null) {
            DeviceManagerSdkLog.debug("can not find the target watcher, nid: " + CloudHelper.maskLongId(nid));
        } else {
            DeviceManagerSdkLog.info("DetailWatcher", "LinkStateChgNotif");
            DeviceManagerSdkLog.error("DetailWatcher", "notifyObsOnThread: executorSvc is null or shutdown, return.");
        }
    }

    /**
     * Unlike the other handlers, this one keys the detailWatchers lookup by cid, and it rejects
     * the notification when cid is empty.
     */
    static void handleEarphoneCfgChanged(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        DeviceManagerSdkLog.error("Watcher", "handleEarphoneCfgNotification");
        if (!CloudHelper.isNonEmptyString(deviceChangeNotification.b())) {
            DeviceManagerSdkLog.error("Watcher", "handleEarphoneCfgNotification: notification is invalid");
            return;
        }
        String cid = deviceChangeNotification.b();
        if (((DetailWatcher) deviceObserverHub.detailWatchers.get(cid)) == null) {
            DeviceManagerSdkLog.debug("can not find EarphoneCfg watcher, cid: " + CloudHelper.maskLongId(cid));
            return;
        }
        DeviceManagerSdkLog.info("DetailWatcher", "earPhoneCfgChangedNotification");
        DeviceManagerSdkLog.error("DetailWatcher", "notifyObsOnThread: executorSvc is null or shutdown, return.");
    }

    /**
     * One ListenerNotice instance is shared by every observer in this round. An empty set returns
     * before executorLock is taken.
     */
    static void notifyDeviceListObservers(DeviceObserverHub deviceObserverHub) {
        DeviceManagerSdkLog.info("Watcher", "deviceListObservers: " + deviceObserverHub.deviceListObservers.size());
        Set observers = deviceObserverHub.deviceListObservers;
        ListenerNotice listenerNotice = new ListenerNotice();
        if (observers == null || observers.isEmpty()) {
            return;
        }
        // Holding executorLock through forEach keeps setExecutor from replacing the executor while
        // ForwardingConsumer queues the tasks.
        synchronized (deviceObserverHub.executorLock) {
            if (deviceObserverHub.executor == null || deviceObserverHub.executor.isShutdown()) {
                DeviceManagerSdkLog.error("Watcher", "executorService is null or shutdown, return.");
            } else {
                observers.forEach(new ForwardingConsumer(deviceObserverHub, listenerNotice));
            }
        }
    }

    /**
     * Both cid and nid must be non-empty, so for example cid "c1" with an empty nid is rejected.
     * The observers receive cid and the value from RegisterInfo.a(), with code 0.
     */
    static void handleDeviceRegistered(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        Set cloudObs = deviceObserverHub.cloudObservers;
        Set allObs = deviceObserverHub.allObservers;
        if (!CloudHelper.isNonEmptyString(deviceChangeNotification.b()) || !CloudHelper.isNonEmptyString(deviceChangeNotification.c())) {
            DeviceManagerSdkLog.error("Watcher", "handleRegisterNotification: notification is invalid");
            return;
        }
        String cid = deviceChangeNotification.b();
        String nid = deviceChangeNotification.c();
        Object payload = deviceChangeNotification.d();
        if (payload == null) {
            DeviceManagerSdkLog.error("Watcher", "registerInfo is null, return");
            return;
        }
        // This cast sits before the try, so a payload of another type escapes the handler instead
        // of reaching the ClassCastException log.
        String registeredId = ((RegisterInfo) payload).a();
        try {
            DeviceManagerSdkLog.info("Watcher", "device registered, nid: " + CloudHelper.maskLongId(nid) + ", obsCount: [MATCH_ALL: " + allObs.size() + ", MATCH_CLOUD: " + cloudObs.size() + ", MATCH_NEARBY: " + deviceObserverHub.nearbyObservers.size() + "]");
            deviceObserverHub.dispatchToObservers(allObs, new DeviceEventConsumer(cid, registeredId, 0));
            deviceObserverHub.dispatchToObservers(cloudObs, new DeviceEventConsumer(cid, registeredId, 0));
        } catch (ClassCastException e) {
            DeviceManagerSdkLog.error("Watcher", e.getLocalizedMessage());
        }
    }

    static void handleDeviceUnregistered(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        Set cloudObs = deviceObserverHub.cloudObservers;
        Set allObs = deviceObserverHub.allObservers;
        // The handler rejects the notification only when both ids are empty. Cid "" with nid "n1"
        // still proceeds and dispatches with an empty cid.
        if (!CloudHelper.isNonEmptyString(deviceChangeNotification.b()) && !CloudHelper.isNonEmptyString(deviceChangeNotification.c())) {
            DeviceManagerSdkLog.error("Watcher", "notification is invalid");
            return;
        }
        String cid = deviceChangeNotification.b();
        String nid = deviceChangeNotification.c();
        try {
            DeviceManagerSdkLog.info("Watcher", "device unregistered, nid: " + CloudHelper.maskLongId(nid) + ", cid: " + CloudHelper.maskLongId(cid) + ", DeviceObs count: [MATCH_ALL: " + allObs.size() + ", MATCH_CLOUD: " + cloudObs.size() + ", MATCH_NEARBY: " + deviceObserverHub.nearbyObservers.size() + "]");
            // All observers get a DeviceStateEvent and cloud observers a ProfileEvent, both with
            // code 0, before any detail watcher is consulted.
            deviceObserverHub.dispatchToObservers(allObs, new DeviceStateEvent(nid, cid, 0));
            deviceObserverHub.dispatchToObservers(cloudObs, new ProfileEvent(nid, cid, 0));
            DetailWatcher detailWatcher = (DetailWatcher) deviceObserverHub.detailWatchers.get(nid);
            if (detailWatcher != null) {
                detailWatcher.onUnregistered();
                throw null;
            } else {
                DeviceManagerSdkLog.debug("can not find the target watcher, nodeId: " + CloudHelper.maskLongId(nid));
            }
        } catch (ClassCastException e) {
            DeviceManagerSdkLog.error("Watcher", e.getLocalizedMessage());
        }
    }

    static void handleOnlineStatusChanged(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        // A non-empty nid is required, but cid may be empty and is forwarded as it is.
        if (!CloudHelper.isNonEmptyString(deviceChangeNotification.c())) {
            DeviceManagerSdkLog.error("Watcher", "notification is invalid");
            return;
        }
        String nid = deviceChangeNotification.c();
        String cid = deviceChangeNotification.b();
        Object payload = deviceChangeNotification.d();
        if (payload == null) {
            DeviceManagerSdkLog.error("Watcher", "onlineStatusChangeInfo is null, return");
            return;
        }
        OnlineStatusChangeInfo onlineStatusChangeInfo = (OnlineStatusChangeInfo) payload;
        try {
            // The match type chosen by the service picks which of the three sets, registered in
            // start, is notified.
            OnlineStatusChangeInfo.NotificationMatchType matchType = onlineStatusChangeInfo.a();
            Set observers = (Set) deviceObserverHub.matchTypeObservers.get(matchType);
            if (observers != null && !observers.isEmpty()) {
                OnlineStatusChangeInfo.OnlineStatusChangeType statusType = onlineStatusChangeInfo.b();
                DeviceManagerSdkLog.info("Watcher", "matchType: " + matchType.toString() + ", DevObs count: " + observers.size() + ", device " + statusType.toString());
                // The branch depends on the declaration order of OnlineStatusChangeType: ordinal 0
                // sends DeviceStateEvent, 1 sends ProfileEvent and 2 sends DeviceEventConsumer,
                // all with code 2, and any other ordinal sends nothing. For example, MATCH_CLOUD
                // with ordinal 1 gives each cloud observer ProfileEvent(nid, cid, 2). Reordering
                // the constants changes which event is sent.
                int ordinal = statusType.ordinal();
                if (ordinal != 0) {
                    if (ordinal == 1) {
                        deviceObserverHub.dispatchToObservers(observers, new ProfileEvent(nid, cid, 2));
                    } else if (ordinal == 2) {
                        deviceObserverHub.dispatchToObservers(observers, new DeviceEventConsumer(nid, cid, 2));
                    }
                } else {
                    deviceObserverHub.dispatchToObservers(observers, new DeviceStateEvent(nid, cid, 2));
                }
                if (((DetailWatcher) deviceObserverHub.detailWatchers.get(nid)) == null) {
                    DeviceManagerSdkLog.debug("can not find the target watcher, nid: " + CloudHelper.maskLongId(nid));
                    return;
                } else {
                    throw null;
                }
            }
            DeviceManagerSdkLog.debug("matchType: " + matchType.toString() + ", DevObs is null or empty, no need to notify");
        } catch (ClassCastException e) {
            DeviceManagerSdkLog.error("Watcher", e.getLocalizedMessage());
        }
    }

    static void handleProfileChanged(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        String nid = deviceChangeNotification.c();
        String cid = deviceChangeNotification.b();
        Object payload = deviceChangeNotification.d();
        if (payload == null) {
            DeviceManagerSdkLog.error("Watcher", "notificationInfo is null, return.");
            return;
        }
        // This first pass only logs each DeviceChangedInfo; entries of another class are logged
        // and skipped.
        ArrayList changedInfoList = ((ProfileChangeInfo) payload).a();
        if (changedInfoList.isEmpty()) {
            DeviceManagerSdkLog.error("Watcher", "chgInfoList is empty, do not notify, nid: " + CloudHelper.maskLongId(nid));
            return;
        }
        Iterator it = changedInfoList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (!(next instanceof DeviceChangedInfo)) {
                DeviceManagerSdkLog.error("Watcher", "changedInfo class error, continue");
            } else {
                DeviceChangedInfo deviceChangedInfo = (DeviceChangedInfo) next;
                DeviceManagerSdkLog.info("Watcher", "ProfChgNtfy is : " + deviceChangedInfo.b() + ",null," + deviceChangedInfo.a());
            }
        }
        String maskedNid = CloudHelper.maskLongId(nid);
        String maskedCid = CloudHelper.maskLongId(cid);
        DeviceManagerSdkLog.info("Watcher", "nid: " + maskedNid + ", cid: " + maskedCid + ", DevObs count: [MATCH_ALL: " + deviceObserverHub.allObservers.size() + ", MATCH_CLOUD: " + deviceObserverHub.cloudObservers.size() + ", MATCH_NEARBY: " + deviceObserverHub.nearbyObservers.size() + "]");
        // allObservers get a ProfileEvent and cloudObservers a DeviceEventConsumer, both with code
        // 3, whatever the detail-watcher branch below finds.
        deviceObserverHub.dispatchToObservers(deviceObserverHub.allObservers, new ProfileEvent(nid, cid, 3));
        deviceObserverHub.dispatchToObservers(deviceObserverHub.cloudObservers, new DeviceEventConsumer(nid, cid, 3));
        // Both the nid watcher and the cid watcher below are consulted only when nid is non-empty,
        // even though the second lookup uses cid.
        if (!CloudHelper.isNonEmptyString(nid)) {
            DeviceManagerSdkLog.info("Watcher", "invalid nid, no need ntfyProfObs");
        } else {
            DetailWatcher detailWatcher = (DetailWatcher) deviceObserverHub.detailWatchers.get(nid);
            if (detailWatcher != null) {
                boolean hasChanges = false;
                try {
                    String watchedNid = deviceChangeNotification.c();
                    HashMap propertyMap = new HashMap();
                    HashMap eventMap = new HashMap();
                    // The payload is cast a second time here so that a ClassCastException is
                    // caught by this block's own log.
                    ProfileChangeInfo profileChangeInfo = (ProfileChangeInfo) deviceChangeNotification.d();
                    if (profileChangeInfo == null) {
                        DeviceManagerSdkLog.error("DetailWatcher", "dispProfChgNotif: ProfileChgInfo is null. nid:" + CloudHelper.maskLongId(watchedNid));
                    } else {
                        ArrayList infoList = profileChangeInfo.a();
                        if (infoList == null || infoList.isEmpty()) {
                            DeviceManagerSdkLog.error("DetailWatcher", "changedInfoList is null or empty, return. nid:" + CloudHelper.maskLongId(watchedNid));
                        } else {
                            Iterator infoIterator = infoList.iterator();
                            while (infoIterator.hasNext()) {
                                Object next = infoIterator.next();
                                if (!(next instanceof DeviceChangedInfo)) {
                                    DeviceManagerSdkLog.error("DetailWatcher", "chgInfo class error, continue");
                                } else {
                                    DeviceChangedInfo deviceChangedInfo = (DeviceChangedInfo) next;
                                    String key = deviceChangedInfo.c();
                                    Parcelable value = deviceChangedInfo.a();
                                    // Changes are grouped by the key from DeviceChangedInfo.c();
                                    // values that are neither Property nor Event are ignored. For
                                    // example, two Property entries and one Event entry under key
                                    // "k" give propertyMap {k: [p1, p2]} and eventMap {k: [e1]}.
                                    if (value instanceof Property) {
                                        Property property = (Property) value;
                                        // putIfAbsent first ensures a list exists, because
                                        // computeIfPresent alone would skip a key seen for the
                                        // first time and drop its first change.
                                        propertyMap.putIfAbsent(key, new ArrayList());
                                        propertyMap.computeIfPresent(key, (k, list) -> addToList(list, property));
                                    } else if (value instanceof Event) {
                                        Event event = (Event) value;
                                        eventMap.putIfAbsent(key, new ArrayList());
                                        eventMap.computeIfPresent(key, (k, list) -> addToList(list, event));
                                    }
                                }
                            }
                            // Set only after the whole list is grouped. A ClassCastException part
                            // way through leaves it false.
                            hasChanges = !propertyMap.isEmpty() || !eventMap.isEmpty();
                        }
                    }
                } catch (ClassCastException e) {
                    DeviceManagerSdkLog.error("DetailWatcher", "dispProfChgNotif:" + e.getLocalizedMessage());
                }
                if (hasChanges) {
                    throw null;
                }
            } else {
                DeviceManagerSdkLog.debug("can not find the target watcher, nid: " + CloudHelper.maskLongId(nid));
            }
            // Second pass for watchers registered by cid. Only Property changes are collected
            // here, and Event changes are ignored.
            DetailWatcher cidWatcher = (DetailWatcher) deviceObserverHub.cidDetailWatchers.get(cid);
            if (cidWatcher == null) {
                DeviceManagerSdkLog.debug("can not find the target watcher, cid: " + CloudHelper.maskLongId(cid));
            } else {
                try {
                    String watchedNid = deviceChangeNotification.c();
                    String devId = deviceChangeNotification.b();
                    HashMap propertyMap = new HashMap();
                    ProfileChangeInfo profileChangeInfo = (ProfileChangeInfo) deviceChangeNotification.d();
                    if (profileChangeInfo == null) {
                        DeviceManagerSdkLog.error("DetailWatcher", "ProfChgInfo is null. nid:" + CloudHelper.maskLongId(watchedNid));
                    } else {
                        ArrayList infoList = profileChangeInfo.a();
                        if (infoList != null && !infoList.isEmpty()) {
                            DeviceManagerSdkLog.info("DetailWatcher", "chgProf info count:" + infoList.size() + ",nid:" + CloudHelper.maskLongId(watchedNid) + ",devId:" + CloudHelper.maskLongId(devId));
                            Iterator infoIterator = infoList.iterator();
                            while (infoIterator.hasNext()) {
                                Object next = infoIterator.next();
                                if (!(next instanceof DeviceChangedInfo)) {
                                    DeviceManagerSdkLog.error("DetailWatcher", "chgInfo class error,continue");
                                } else {
                                    DeviceChangedInfo deviceChangedInfo = (DeviceChangedInfo) next;
                                    String key = deviceChangedInfo.c();
                                    Parcelable value = deviceChangedInfo.a();
                                    if (value instanceof Property) {
                                        Property property = (Property) value;
                                        propertyMap.putIfAbsent(key, new ArrayList());
                                        propertyMap.computeIfPresent(key, (k, list) -> addToList(list, property));
                                    }
                                }
                            }
                            if (!propertyMap.isEmpty()) {
                                DeviceManagerSdkLog.info("DetailWatcher", "device PROPERTY change, nid:" + CloudHelper.maskLongId(watchedNid) + ", devId:" + CloudHelper.maskLongId(devId));
                                if (propertyMap.isEmpty()) {
                                    DeviceManagerSdkLog.error("DetailWatcher", "notifySerWatcherPropChangeForDevId: invalid argument");
                                } else {
                                    Iterator entryIterator = propertyMap.entrySet().iterator();
                                    if (entryIterator.hasNext()) {
                                        ((Map.Entry) entryIterator.next()).getKey();
                                        throw null;
                                    }
                                }
                            }
                        } else {
                            DeviceManagerSdkLog.error("DetailWatcher", "chgInfoList is null or empty, return. nid:" + CloudHelper.maskLongId(watchedNid));
                        }
                    }
                } catch (ClassCastException e) {
                    DeviceManagerSdkLog.error("DetailWatcher", "dispProfChgNotifForDevId:" + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * value is only checked for null and is not forwarded. The listeners come from otaListeners
     * under this nid, and the logged count is the set size after the dispatch.
     */
    static void notifyOtaListeners(DeviceObserverHub deviceObserverHub, String nid, Object value, Consumer consumer) {
        if (value == null) {
            DeviceManagerSdkLog.error("Watcher", "nid: " + CloudHelper.maskLongId(nid) + ", val is null, return");
            return;
        }
        Set set = (Set) deviceObserverHub.otaListeners.get(nid);
        if (set == null || set.isEmpty()) {
            DeviceManagerSdkLog.error("Watcher", "nid: " + CloudHelper.maskLongId(nid) + ",  ota listeners of this device is null or empty, return");
            return;
        }
        // The 1 passed to DispatchConsumer selects how it applies consumer to each listener, and
        // the same consumer is used for every listener in the set.
        set.forEach(new DispatchConsumer(1, consumer));
        DeviceManagerSdkLog.info("Watcher", "nid: " + CloudHelper.maskLongId(nid) + ",  notified ota listeners count: " + set.size());
    }

    static void handleDeviceNodeChanged(DeviceObserverHub deviceObserverHub, DeviceChangeNotification deviceChangeNotification) {
        String nid = deviceChangeNotification.c();
        String cid = deviceChangeNotification.b();
        Object payload = deviceChangeNotification.d();
        if (payload == null) {
            DeviceManagerSdkLog.error("Watcher", "bundle is null.");
            return;
        }
        Bundle bundle = (Bundle) payload;
        // The new id comes from the bundle key "curNodeId". The old nid is used only for the
        // watcher lookup and the log.
        String newNid = bundle.getString("curNodeId");
        String maskedOldNid = CloudHelper.maskLongId(nid);
        String maskedNewNid = CloudHelper.maskLongId(newNid);
        Set observers = deviceObserverHub.allObservers;
        DeviceManagerSdkLog.info("Watcher", "change all obs in old nid:" + maskedOldNid + " to new nid:" + maskedNewNid + ", allDeviceObservers: " + observers.size());
        DetailWatcher detailWatcher = (DetailWatcher) deviceObserverHub.detailWatchers.get(nid);
        if (detailWatcher != null) {
            detailWatcher.updateNodeId(newNid);
            throw null;
        }
        DeviceManagerSdkLog.warn("Watcher", "deviceDetailWatcher is null!");
        // Observers are told about the new nid, with the cid unchanged and code 2.
        deviceObserverHub.dispatchToObservers(observers, new DeviceEventConsumer(newNid, cid, 2));
    }

    /**
     * Remapping function for computeIfPresent. It appends and returns the same list, so the map
     * keeps that list instance.
     */
    private static Object addToList(Object list, Object item) {
        ((List) list).add(item);
        return list;
    }

    /**
     * An empty set returns without locking. Otherwise the set is walked under executorLock, and
     * forEach on a Collections.synchronizedSet also holds the set's own lock, so register and
     * unregister calls wait until every DeviceCallbackForwarder has queued its task.
     */
    private void dispatchToObservers(Set<DeviceCallback> set, Consumer<DeviceCallback> consumer) {
        if (set == null || set.isEmpty()) {
            return;
        }
        synchronized (executorLock) {
            if (executor == null || executor.isShutdown()) {
                DeviceManagerSdkLog.error("Watcher", "executorService is null or shutdown, return.");
            } else {
                set.forEach(new DeviceCallbackForwarder(this, consumer));
            }
        }
    }

    /**
     * Null is rejected with INVALID_ARGUMENT. The observer joins only allObservers, and adding it
     * twice leaves the count unchanged because the set ignores duplicates.
     */
    public final void registerObserver(DeviceCallback deviceObserver) throws DeviceException {
        if (deviceObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        Set observers = allObservers;
        observers.add(deviceObserver);
        DeviceManagerSdkLog.info("Watcher", "registered an observer, total count: " + observers.size());
    }

    /**
     * Null is accepted. Later dispatches then log that the executor is null and notify no one.
     */
    public final void setExecutor(ExecutorService executorService) {
        synchronized (executorLock) {
            executor = executorService;
        }
    }

    /**
     * The ready task reads this field under the same lock when it runs, so a listener set after
     * start but before that task executes is still called.
     */
    public final void setReadyListener(DeviceManager2.ServiceReadyListener serviceReadyListener) {
        synchronized (listenerLock) {
            readyListener = serviceReadyListener;
        }
    }

    /**
     * A null service returns at once, leaving the watcher unregistered and matchTypeObservers
     * empty.
     */
    public final void start(IDeviceManager deviceWatchService) {
        boolean serviceReady = false;
        if (deviceWatchService == null) {
            DeviceManagerSdkLog.warn("Watcher", "start: remote null");
            return;
        }
        try {
            Bundle bundle = new Bundle();
            // The key is preset to false and read back from the same bundle after sendBundle.
            // Readiness is therefore true only if that call wrote true under the key; a
            // RemoteException leaves it false.
            bundle.putBoolean("checkServiceUsableKey", false);
            deviceWatchService.sendBundle(bundle);
            serviceReady = bundle.getBoolean("checkServiceUsableKey");
        } catch (RemoteException e) {
            DeviceManagerSdkLog.warn("Watcher", "checkSerUsable catch a remote exception");
        }
        if (serviceReady) {
            DeviceManagerSdkLog.info("Watcher", "service has been ready");
            // If the service is ready but no live executor is set, start returns here before
            // storing the service, filling matchTypeObservers or calling watchDevice.
            synchronized (executorLock) {
                if (executor == null || executor.isShutdown()) {
                    DeviceManagerSdkLog.error("Watcher", "executorSvc is null or shutdown, return.");
                    return;
                }
                DeviceObserverHub hub = this;
                executor.execute(() -> {
                    synchronized (hub.listenerLock) {
                        if (hub.readyListener != null) {
                            hub.readyListener.onServiceReady();
                        }
                        return;
                    }
                });
            }
        }
        remoteService = deviceWatchService;
        // The map holds the live set objects, so later register and unregister calls are seen
        // without running start again.
        matchTypeObservers.put(OnlineStatusChangeInfo.NotificationMatchType.MATCH_ALL, allObservers);
        matchTypeObservers.put(OnlineStatusChangeInfo.NotificationMatchType.MATCH_CLOUD, cloudObservers);
        matchTypeObservers.put(OnlineStatusChangeInfo.NotificationMatchType.MATCH_NEARBY, nearbyObservers);
        try {
            // A failed watch is only logged, and the hub keeps its stored service but receives no
            // notifications.
            deviceWatchService.watchDevice(new DeviceWatchRequest(clientName, stub, callerUid));
        } catch (RemoteException e) {
            DeviceManagerSdkLog.error("Watcher", "Failed to add watcher to remote");
        }
    }

    /**
     * The collections are cleared before unwatching, so notifications that still arrive find empty
     * sets. With a null service only the clearing happens.
     */
    public final void stop(IDeviceManager deviceWatchService) {
        allObservers.clear();
        cloudObservers.clear();
        nearbyObservers.clear();
        detailWatchers.clear();
        otaListeners.clear();
        deviceListObservers.clear();
        DeviceManagerSdkLog.info("Watcher", "stop: clear observers done");
        synchronized (listenerLock) {
            if (deviceWatchService == null) {
                return;
            }
            try {
                deviceWatchService.unwatchDevice(new DeviceUnwatchRequest(clientName, stub));
            } catch (RemoteException e) {
                DeviceManagerSdkLog.error("Watcher", "Failed to delete watcher to remote");
            }
        }
    }

    /**
     * Removes the observer only from allObservers. An observer that was never registered produces
     * just the log with the unchanged count.
     */
    public final void unregisterObserver(DeviceCallback deviceObserver) throws DeviceException {
        if (deviceObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        Set observers = allObservers;
        observers.remove(deviceObserver);
        DeviceManagerSdkLog.info("Watcher", "unregistered an observer, total count: " + observers.size());
    }

    /**
     * The new hub has no service and no executor; setExecutor and start must be called before it
     * dispatches anything.
     */
    public DeviceObserverHub(String clientName, int callerUid) {
        this.clientName = clientName;
        this.callerUid = callerUid;
    }
}
