/*
 * Discovers Mopria printers and scanners over mDNS by browsing four IPP, IPPS, uscan and uscans
 * service types with one shared listener, merging each host's per-service records into a single
 * DeviceInfo and deciding when that device is confirmed. Subscribers register through
 * startMopriaDiscovery. The first one starts the browse and a background status loop, and the stop
 * that removes the last one ends both. Per-host progress lives in deviceFoundStatus, is scored by
 * checkFoundStatus, and is advanced both by the listener and by runStatusLoop, which promotes
 * devices that stay insecure for two loop passes. Confirmed devices go into
 * DiscoveredDeviceStorage, and subscribers hear of finds and losses on a single callback thread.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.database.discover.LocalPrinterInfo;
import com.hihonor.hwddmp.utils.LogUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.TextBuilders;

/**
 * MopriaDiscovery
 *
 * @description Discover Mopria printers
 */
public class MopriaDiscovery {
    public static final String TAG = "ProtocolShelf";

    public static final String MODULE = "[Discover][Mopria][MopriaDiscovery]";

    private static final String PROTOCOL_IPP = "_ipp._tcp";

    private static final String PROTOCOL_IPPS = "_ipps._tcp";

    private static final String PROTOCOL_USCAN = "_uscan._tcp";

    private static final String PROTOCOL_USCANS = "_uscans._tcp";

    /** Device status when the device id or a printing service (IPP/IPPS) is still missing */
    private static final int FOUND_DEVICE_STATUS_INCOMPLETE = 1;

    /** Device status when printing is found but the required secure services are incomplete */
    private static final int FOUND_DEVICE_STATUS_INSECURE_1 = 2;

    /** Device status after one more wait period; it is confirmed on the next one */
    private static final int FOUND_DEVICE_STATUS_INSECURE_2 = 3;

    /** Device status when the device has no connect address */
    private static final int FOUND_DEVICE_STATUS_UNAVAILABLE = -1;

    /** Device status confirmed */
    private static final int FOUND_DEVICE_STATUS_FOUND = 4;

    /**
     * Written under the instance lock and read by the status loop thread once per pass, so
     * clearing it ends the loop only after the current 6.5 second sleep.
     */
    private volatile boolean isDiscovering = false;

    private final Context context;

    private final MLinkMdnsDiscovery mdnsDiscovery;

    /**
     * Volatile so the double-checked locking in getInstance cannot hand out a partly constructed
     * instance.
     */
    private static volatile MopriaDiscovery instance;

    /**
     * Maps subscriber handle to callback. An empty map means the mDNS browse is off, and start and
     * stop test for emptiness to decide when to begin and end it.
     */
    final Map<Integer, InnerDiscoveryCallback> mopriaDiscoverListeners = new ConcurrentHashMap<>();

    /**
     * Keyed by the bare host address string, unbracketed even for IPv6. Each value pairs the
     * merged device for that host with one of the FOUND_DEVICE_STATUS codes. Written by the mDNS
     * listener and the status loop, and cleared on first start and on last stop.
     */
    final Map<String, Pair<DeviceInfo, Integer>> deviceFoundStatus = new ConcurrentHashMap<>();

    /**
     * Known printers matched by UUID in checkFoundStatus. Set by the four-argument start for every
     * subscriber at once, and reset to null when the last subscriber stops.
     */
    private List<LocalPrinterInfo> mLocalPrinterInfos;

    /**
     * One thread delivers subscriber callbacks in posting order, so subscriber code does not run
     * on the mDNS or status loop threads.
     */
    final ExecutorService callbackExecutor =
        Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "MopriaCallCallback"));

    /**
     * Runs runStatusLoop. Being single-threaded, a loop queued by a new start waits until any
     * earlier loop has returned.
     */
    private final ExecutorService waitDeviceExecutor =
        Executors.newSingleThreadExecutor(MopriaDiscovery::createWaitThread);

    /**
     * Shared by all four service types. Each callback reports one service of one host, so results
     * are merged per host address.
     */
    private final NsdManager.DiscoveryListener mdnsDiscoveryListener =
        new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                LogUtil.i(TAG, MODULE + "mdns discovery started " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LogUtil.i(TAG, MODULE + "mdns discovery stopped " + serviceType);
            }

            @Override
            public void onServiceFound(@NonNull NsdServiceInfo serviceInfo) {
                LogUtil.i(TAG, MODULE + "mdns discovery found service " + serviceInfo.getServiceType()
                    + " " + serviceInfo.getServiceName());
                // Holds only this service's connect address plus its TXT data.
                DeviceInfo deviceInfo = handleMopriaServiceInfo(serviceInfo);
                if (deviceInfo == null) {
                    Log.e(TAG, MODULE + "handleMopriaServiceInfo return null");
                    return;
                }

                DeviceInfo mergedDeviceInfo;
                int foundStatus;
                Pair<DeviceInfo, Integer> deviceStatusPair =
                    deviceFoundStatus.get(deviceInfo.getHostName());
                if (deviceStatusPair != null) {
                    // Adds this service's address to those already known for the host and takes a
                    // nonempty model or manufacturer from the newer record. Other fields come from
                    // the stored device.
                    DeviceInfo.Builder builder = new DeviceInfo.Builder().fromDeviceInfo(
                        deviceStatusPair.first).combineConnectAddrs(deviceInfo);
                    if (!TextUtils.isEmpty(deviceInfo.getDeviceModel())) {
                        builder.setDeviceModel(deviceInfo.getDeviceModel());
                    }

                    if (!TextUtils.isEmpty(deviceInfo.getManufacturer())) {
                        builder.setManufacturer(deviceInfo.getManufacturer());
                    }

                    mergedDeviceInfo = builder.build();
                    foundStatus = deviceStatusPair.second;
                } else {
                    mergedDeviceInfo = deviceInfo;
                    // A host not seen before starts from UNAVAILABLE, which checkFoundStatus
                    // raises to at least INSECURE_1 unless it scores INCOMPLETE or FOUND.
                    foundStatus = FOUND_DEVICE_STATUS_UNAVAILABLE;
                }
                // For example, a host whose first record is _ipp._tcp with a UUID scores
                // INSECURE_1. When its _ipps._tcp record then arrives and neither record has Scan
                // set to T, the merged device scores FOUND.
                int status = checkFoundStatus(mergedDeviceInfo, foundStatus);
                if (status == FOUND_DEVICE_STATUS_UNAVAILABLE) {
                    Log.e(TAG, MODULE + serviceInfo.getServiceName() + " device not right " + status);
                    deviceFoundStatus.remove(deviceInfo.getHostName());
                    DiscoveredDeviceStorage.getInstance().remove(deviceInfo.getDevIdHash());
                } else {
                    // A host that is already FOUND and still has a UUID and an IPP or IPPS address
                    // also lands here on every later service record, so the storage put and
                    // onDeviceFound repeat for it.
                    if (status == FOUND_DEVICE_STATUS_FOUND) {
                        LogUtil.i(TAG, MODULE + "add device to storage " + serviceInfo.getServiceName());
                        callbackExecutor.execute(() -> notifyServiceFound(mergedDeviceInfo));
                        DiscoveredDeviceStorage.getInstance().put(mergedDeviceInfo);
                    }

                    Log.i(TAG, MODULE + serviceInfo.getServiceName() + " device status update " + status);
                    // Kept even when not confirmed, so later records and the status loop can build
                    // on this merged device.
                    deviceFoundStatus.put(deviceInfo.getHostName(), new Pair<>(mergedDeviceInfo, status));
                }
            }

            @Override
            public void onServiceLost(@NonNull NsdServiceInfo serviceInfo) {
                LogUtil.i(TAG, MODULE + "mdns discovery lost service " + serviceInfo.getServiceType()
                    + " " + serviceInfo.getServiceName());
                // Lost records are matched to a host only by address. Without an address, there is
                // no entry to update.
                InetAddress host = serviceInfo.getHost();
                if (host == null || host.getHostAddress() == null) {
                    LogUtil.e(TAG, MODULE + "host or host.getHostAddress() is null");
                    return;
                }

                String hostAddress = host.getHostAddress();
                Pair<DeviceInfo, Integer> deviceStatusPair = deviceFoundStatus.get(hostAddress);
                if (deviceStatusPair == null) {
                    LogUtil.e(TAG, MODULE + "deviceStatusPair is null");
                    return;
                }

                // Taken before removal, since storage is keyed by this hash.
                String uuid = deviceStatusPair.first.getDevIdHash();
                // Drops every address of the lost service's type. Null means no address is left.
                DeviceInfo deviceInfo = removeMopriaServiceInfo(deviceStatusPair.first, serviceInfo);
                if (deviceInfo == null) {
                    deviceFoundStatus.remove(hostAddress);
                    DeviceInfo lostDeviceInfo = DiscoveredDeviceStorage.getInstance().remove(uuid);
                    // Subscribers hear of a loss only for devices they were told were found.
                    if (deviceStatusPair.second == FOUND_DEVICE_STATUS_FOUND) {
                        callbackExecutor.execute(() -> notifyServiceLost(lostDeviceInfo));
                    }
                    return;
                }
                // Passing the previous status keeps a FOUND device FOUND while it still has a UUID
                // and an IPP or IPPS address. For example, losing _ipps._tcp from an IPP plus IPPS
                // device leaves status 4.
                int status = checkFoundStatus(deviceInfo, deviceStatusPair.second);
                // A device falling to INCOMPLETE or below after being confirmed is removed from
                // storage, and subscribers are told it was lost.
                if (status <= FOUND_DEVICE_STATUS_INCOMPLETE) {
                    if (deviceStatusPair.second == FOUND_DEVICE_STATUS_FOUND) {
                        LogUtil.i(TAG, MODULE + "remove device from storage"
                            + serviceInfo.getServiceName());
                        DeviceInfo removedDeviceInfo =
                            DiscoveredDeviceStorage.getInstance().remove(uuid);
                        callbackExecutor.execute(() -> notifyServiceLost(removedDeviceInfo));
                    }

                    if (status == FOUND_DEVICE_STATUS_UNAVAILABLE) {
                        LogUtil.i(TAG, MODULE + "remove device" + serviceInfo.getServiceName());
                        deviceFoundStatus.remove(hostAddress);
                        return;
                    }
                }

                // Saves the trimmed address list with the new status so the status loop and later
                // records see it.
                deviceFoundStatus.put(hostAddress, new Pair<>(deviceInfo, status));
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                LogUtil.i(TAG, MODULE + "start mdns discovery failed " + serviceType + "(" + errorCode + ")");
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LogUtil.i(TAG, MODULE + "stop mdns discovery failed " + serviceType + "(" + errorCode + ")");
            }
        };

    /**
     * Keeps the application context, so the process-wide singleton holds no shorter-lived Context.
     */
    private MopriaDiscovery(@NonNull Context context) {
        this.context = context.getApplicationContext();
        mdnsDiscovery = MLinkMdnsDiscovery.getInstance(this.context);
    }

    /**
     * get MopriaDiscovery instance.
     *
     * @param context context.
     * @return MopriaDiscovery instance.
     */
    public static MopriaDiscovery getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (MopriaDiscovery.class) {
                if (instance == null) {
                    instance = new MopriaDiscovery(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the TXT UUID value decoded with the platform default charset, or null when the key
     * is absent or has no value.
     */
    private String getDevIdFromServiceInfo(@NonNull NsdServiceInfo serviceInfo) {
        if (serviceInfo.getAttributes().get("UUID") == null) {
            return null;
        }
        return new String(serviceInfo.getAttributes().get("UUID"));
    }

    private LocalPrinterInfo getLocalPrinterInfoByUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            Log.i(TAG, MODULE + "getLocalPrinterInfoByUuid: uuid is empty");
            return null;
        }

        // Read once into a local, so a concurrent last stop that nulls the field cannot change the
        // list between the null check and the loop.
        List<LocalPrinterInfo> localPrinterInfos = mLocalPrinterInfos;
        if (localPrinterInfos == null) {
            Log.i(TAG, MODULE + "local data is empty");
            return null;
        }

        // The first exact, case-sensitive UUID match wins.
        for (LocalPrinterInfo localPrinterInfo : localPrinterInfos) {
            if (TextUtils.equals(uuid, localPrinterInfo.getUuid())) {
                return localPrinterInfo;
            }
        }
        return null;
    }

    final DeviceInfo handleMopriaServiceInfo(@NonNull NsdServiceInfo serviceInfo) {
        Log.i(TAG, MODULE + "handleMopriaServiceInfo "
            + serviceInfo.getServiceName() + " " + serviceInfo.getServiceType());
        HashMap<String, String> extra = new HashMap<>();
        InetAddress host = serviceInfo.getHost();
        int port = serviceInfo.getPort();

        String deviceName = serviceInfo.getServiceName();
        Set<String> keySet = serviceInfo.getAttributes().keySet();
        // TXT keys without a value are skipped, so extra holds only keys whose bytes decoded to a
        // string.
        for (String key : keySet) {
            if (serviceInfo.getAttributes().get(key) != null) {
                String value = new String(serviceInfo.getAttributes().get(key));
                extra.put(key, value);
            }
        }

        String productId;
        String productType = extra.get("ty");
        String manufacturer = extra.get("usb_MFG");
        String deviceModel = extra.get("usb_MDL");
        // The ty value is looked up in ConfigJsonManager. When that yields an empty id, the fixed
        // default below is used.
        productId = ConfigJsonManager.getInstance(context).getProductIdByName(8,
            productType);
        if (TextUtils.isEmpty(productId)) {
            productId = "IAQV";
        }
        // The upper-case UUID key is preferred over lower-case uuid.
        String devId = extra.get("UUID");
        if (devId == null) {
            devId = extra.get("uuid");
        }

        String hostAddressEx = host.getHostAddress();
        // IPv6 addresses are bracketed only for the URL; for example, fe80::1 becomes [fe80::1].
        // setHostName below keeps the bare address, so the map key matches the one onServiceLost
        // computes.
        if (host instanceof Inet6Address) {
            LogUtil.i(TAG, "mdns get address is ipv6");
            hostAddressEx = "[" + host.getHostAddress() + "]";
        }
        ConnectAddr connectAddr = getConnctAddr(extra, hostAddressEx, port,
            serviceInfo.getServiceType());
        // The result carries exactly one connect address: the one for this record's service type.
        return new DeviceInfo.Builder().addConnectAddr(connectAddr).setSupportPrinterProtocols(
            1).setDeviceIdHash(devId).setDeviceName(
            deviceName).setProductId(productId).setDeviceType(DeviceType.MAGIC_LINK_PRINTER_MOPRIA).addExtraInfo(
            extra).setHostName(host.getHostAddress()).setManufacturer(manufacturer).setDeviceModel(deviceModel).build();
    }

    /**
     * Returns null when the device has no address list, or none remain after removing the lost
     * type. Returns the unchanged device for an unrecognised service type, and otherwise a copy
     * holding the remaining addresses.
     */
    final DeviceInfo removeMopriaServiceInfo(@NonNull DeviceInfo deviceInfo,
                                             @NonNull NsdServiceInfo serviceInfo) {
        Log.i(TAG, MODULE + "removeMopriaServiceInfo "
            + serviceInfo.getServiceName() + " " + serviceInfo.getServiceType());
        if (deviceInfo.getConnectAddrs() == null) {
            return null;
        }

        // Works on a copy, so removeIf does not edit the device's own list in place.
        List<ConnectAddr> connectAddrs = new ArrayList<>(deviceInfo.getConnectAddrs());
        ConnectType connectType;
        if (PROTOCOL_IPP.equals(serviceInfo.getServiceType())) {
            connectType = ConnectType.MAGICLINK_IPP;
        } else if (PROTOCOL_IPPS.equals(serviceInfo.getServiceType())) {
            connectType = ConnectType.MAGICLINK_IPPS;
        } else if (PROTOCOL_USCAN.equals(serviceInfo.getServiceType())) {
            connectType = ConnectType.MAGICLINK_USCAN;
        } else if (PROTOCOL_USCANS.equals(serviceInfo.getServiceType())) {
            connectType = ConnectType.MAGICLINK_USCANS;
        } else {
            return deviceInfo;
        }

        connectAddrs.removeIf(connectAddr -> connectType.equals(connectAddr.getConnectType()));

        // The stored device also receives the shortened list, so the object still referenced from
        // deviceFoundStatus changes even when null is returned.
        deviceInfo.setConnectAddrs(connectAddrs);
        if (connectAddrs.isEmpty()) {
            Log.i(TAG, MODULE + "removeMopriaServiceInfo addrs is empty "
                + serviceInfo.getServiceName());
            return null;
        }

        DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.fromDeviceInfo(deviceInfo);
        builder.setConnectAddrs(connectAddrs);
        return builder.build();
    }

    private ConnectAddr getConnctAddr(Map<String, String> extra,
                                      String hostAddressEx, int port, String serviceType) {
        ConnectAddr connectAddr = null;
        if (PROTOCOL_IPP.equals(serviceType)) {
            connectAddr = new ConnectAddr(ConnectType.MAGICLINK_IPP,
                "ipp://" + hostAddressEx + ":" + port + "/" + extra.get("rp"));
        } else if (PROTOCOL_IPPS.equals(serviceType)) {
            connectAddr = new ConnectAddr(ConnectType.MAGICLINK_IPPS,
                "ipps://" + hostAddressEx + ":" + port + "/" + extra.get("rp"));
        } else if (PROTOCOL_USCAN.equals(serviceType)) {
            connectAddr = new ConnectAddr(ConnectType.MAGICLINK_USCAN,
                "http://" + hostAddressEx + ":" + port + "/" + extra.get("rs"));
        } else if (PROTOCOL_USCANS.equals(serviceType)) {
            connectAddr = new ConnectAddr(ConnectType.MAGICLINK_USCANS,
                "https://" + hostAddressEx + ":" + port + "/" + extra.get("rs"));
        }
        return connectAddr;
    }

    /**
     * start Mopria discovery.
     *
     * @param subscribeInfo     discovery info.
     * @param localPrinterInfos local printer info.
     * @param callback          discovery callback.
     * @param basePath          not used here.
     * @return 0:success，-1:failed.
     */
    public int startMopriaDiscovery(String basePath, SubscribeInfo subscribeInfo, List<LocalPrinterInfo> localPrinterInfos, InnerDiscoveryCallback callback) {
        // Replaces the printer list for every running subscriber, and does so before the input
        // checks.
        mLocalPrinterInfos = localPrinterInfos;
        return startMopriaDiscovery(basePath, subscribeInfo, callback);
    }

    /**
     * The handle reaches the caller only through onDiscoverySuccess. The return value signals
     * nothing beyond success or invalid input.
     */
    public int startMopriaDiscovery(String basePath, SubscribeInfo subscribeInfo, InnerDiscoveryCallback callback) {
        // Shares the instance lock with stopMopriaDiscovery, so starting and stopping the browse
        // cannot interleave.
        synchronized (this) {
            if (subscribeInfo == null || callback == null) {
                LogUtil.e(TAG, MODULE + "startDiscovery failed with invalid input");
                return -1;
            }

            LogUtil.i(TAG, MODULE + "startDiscovery " + subscribeInfo.getSubscribeId());
            // Only the first subscriber clears stored Mopria devices and per-host status, so a
            // fresh browse starts from no known devices.
            if (mopriaDiscoverListeners.isEmpty()) {
                DiscoveredDeviceStorage.getInstance().removeByType(DeviceType.MAGIC_LINK_PRINTER_MOPRIA);

                deviceFoundStatus.clear();

                // Set before the loop is queued, so a newly started loop does not exit on its
                // first check.
                isDiscovering = true;
                waitDeviceExecutor.execute(this::runStatusLoop);
                mdnsDiscovery.startDiscovery(PROTOCOL_IPP, mdnsDiscoveryListener);
                mdnsDiscovery.startDiscovery(PROTOCOL_IPPS, mdnsDiscoveryListener);
                mdnsDiscovery.startDiscovery(PROTOCOL_USCAN, mdnsDiscoveryListener);
                mdnsDiscovery.startDiscovery(PROTOCOL_USCANS, mdnsDiscoveryListener);
            }

            // Uses the requested id unless it is taken, then random ints until a free one appears.
            // Callers must stop with the id passed to onDiscoverySuccess, which can differ from
            // subscribeInfo's id.
            int handle = subscribeInfo.getSubscribeId();
            while (mopriaDiscoverListeners.containsKey(handle)) {
                handle = new Random().nextInt();
            }

            mopriaDiscoverListeners.put(handle, callback);

            int subscribeId = handle;
            callbackExecutor.execute(() -> callback.onDiscoverySuccess(subscribeId));

            // A later subscriber is replayed the devices already confirmed. For the first
            // subscriber, storage was just cleared of this type, so nothing is replayed.
            Set<DeviceInfo> deviceInfos = DiscoveredDeviceStorage.getInstance().getByType(DeviceType.MAGIC_LINK_PRINTER_MOPRIA);
            for (DeviceInfo deviceInfo : deviceInfos) {
                callbackExecutor.execute(() -> callback.onDeviceFound(deviceInfo));
            }
        }
        return 0;
    }

    /**
     * stop Mopria discovery.
     *
     * @param taskID task ID.
     * @param basePath not used here.
     * @return 0:success.
     */
    public synchronized int stopMopriaDiscovery(String basePath, int taskID) {
        LogUtil.i(TAG, MODULE + "stopDiscovery " + taskID);

        // Removing an unknown id has no effect beyond the emptiness check. The browse stops only
        // when no subscriber remains.
        mopriaDiscoverListeners.remove(taskID);

        if (mopriaDiscoverListeners.isEmpty()) {
            mdnsDiscovery.stopDiscovery(PROTOCOL_IPP, mdnsDiscoveryListener);
            mdnsDiscovery.stopDiscovery(PROTOCOL_IPPS, mdnsDiscoveryListener);
            mdnsDiscovery.stopDiscovery(PROTOCOL_USCAN, mdnsDiscoveryListener);
            mdnsDiscovery.stopDiscovery(PROTOCOL_USCANS, mdnsDiscoveryListener);

            // Clearing the status map and isDiscovering lets the status loop end after its current
            // sleep. Stored devices are left in DiscoveredDeviceStorage.
            deviceFoundStatus.clear();

            mLocalPrinterInfos = null;
            isDiscovering = false;
        }
        return 0;
    }

    /**
     * Scores a merged device. It returns UNAVAILABLE with no addresses, INCOMPLETE without a UUID
     * or any IPP or IPPS address, and FOUND when its services cover its needs. Otherwise it
     * returns the larger of the input and INSECURE_1, so that branch never lowers the input and a
     * FOUND input stays FOUND.
     */
    final int checkFoundStatus(@NonNull DeviceInfo info, int foundStatus) {
        Log.i(TAG, MODULE + "checkFoundStatus " + foundStatus);
        List<ConnectAddr> addrs = info.getConnectAddrs();
        if (addrs == null || addrs.isEmpty()) {
            Log.e(TAG, MODULE + "checkFoundStatus addrs is empty " + addrs);
            return FOUND_DEVICE_STATUS_UNAVAILABLE;
        }

        boolean containIPP = false;
        boolean containIPPS = false;
        boolean containUSCAN = false;
        boolean containUSCANS = false;
        // set once any service shows that scanning is required; never reset
        boolean isFunctionRequired = false;
        for (ConnectAddr connectAddr : addrs) {
            if (ConnectType.MAGICLINK_IPP.equals(connectAddr.getConnectType())) {
                // A print record with Scan set to T marks the device as a scanner, so uscans
                // becomes required.
                if (TextUtils.equals("T", (CharSequence) info.getExtraInfo("Scan"))) {
                    isFunctionRequired = true;
                }
                containIPP = true;
            } else if (ConnectType.MAGICLINK_USCAN.equals(connectAddr.getConnectType())) {
                isFunctionRequired = true;
                containUSCAN = true;
            } else if (ConnectType.MAGICLINK_IPPS.equals(connectAddr.getConnectType())) {
                if (TextUtils.equals("T", (CharSequence) info.getExtraInfo("Scan"))) {
                    isFunctionRequired = true;
                }
                containIPPS = true;
            } else if (ConnectType.MAGICLINK_USCANS.equals(connectAddr.getConnectType())) {
                isFunctionRequired = true;
                containUSCANS = true;
            }
        }

        Log.e(TAG, MODULE + "checkFoundStatus result needS=" + isFunctionRequired +
            " IPP=" + containIPP +
            " IPPS=" + containIPPS +
            " uSCAN=" + containUSCAN +
            " uSCANS=" + containUSCANS);
        if ((TextUtils.isEmpty(info.getDevIdHash()) || (!containIPP && !containIPPS))) {
            return FOUND_DEVICE_STATUS_INCOMPLETE;
        }

        LocalPrinterInfo localPrinterInfo = getLocalPrinterInfoByUuid(info.getDevIdHash());
        boolean scanAll = false;
        // A known local printer is confirmed once every service its mask lists is present. For
        // example, mask 5 needs IPP and uscan, so a device with just those two is FOUND even
        // without IPPS. Mask 0 confirms any device that reached this point.
        if (localPrinterInfo != null) {
            int supportMopriaMdnsService = localPrinterInfo.getSupportMopriaMdnsService();
            TextBuilders.logInt(MODULE + "supportMopriaMdnsService=", supportMopriaMdnsService, TAG);
            // bits: 1 = IPP, 2 = IPPS, 4 = uscan, 8 = uscans
            scanAll = (containIPP || ((supportMopriaMdnsService & 1) == 0))
                && (containIPPS || ((supportMopriaMdnsService & 2) == 0))
                && (containUSCAN || ((supportMopriaMdnsService & 4) == 0))
                && (containUSCANS || ((supportMopriaMdnsService & 8) == 0));
        }
        // Without a local match, IPPS alone confirms a print-only device, and IPPS with uscans
        // confirms a scanning one. IPP plus uscan alone is left for the status loop to confirm.
        if ((containIPPS && (!isFunctionRequired || containUSCANS)) || scanAll) {
            return FOUND_DEVICE_STATUS_FOUND;
        }

        // For example, an input of -1 or 1 becomes 2, while an input of 3 stays 3.
        foundStatus = Math.max(foundStatus, FOUND_DEVICE_STATUS_INSECURE_1);
        return foundStatus;
    }

    private void notifyServiceFound(DeviceInfo deviceInfo) {
        // Iterates the live map, so a subscriber added during delivery may or may not receive this
        // device.
        for (InnerDiscoveryCallback callback : mopriaDiscoverListeners.values()) {
            callback.onDeviceFound(deviceInfo);
        }
    }

    private void notifyServiceLost(DeviceInfo deviceInfo) {
        for (InnerDiscoveryCallback callback : mopriaDiscoverListeners.values()) {
            // Only subscribers implementing DiscoveryCallback receive losses. Plain
            // InnerDiscoveryCallback subscribers get found devices only.
            if (callback instanceof DiscoveryCallback) {
                ((DiscoveryCallback) callback).onDeviceLost(deviceInfo);
            }
        }
    }

    /**
     * Every 6.5 seconds, promotes INSECURE_1 to INSECURE_2 and INSECURE_2 to FOUND. A device that
     * stays insecure is therefore confirmed on the second pass after its status is set, between
     * 6.5 and 13 seconds later.
     */
    private void runStatusLoop() {
        while (isDiscovering) {
            try {
                Thread.sleep(6500L);
            } catch (InterruptedException e) {
                // An interrupt ends the loop by throwing out of it on the executor thread.
                throw new RuntimeException(e);
            }

            // Iterates the live map with weak consistency, so entries added during a pass may wait
            // until the next one.
            for (Pair<DeviceInfo, Integer> pair : deviceFoundStatus.values()) {
                Pair<DeviceInfo, Integer> update = null;
                if (pair.second == FOUND_DEVICE_STATUS_INSECURE_1) {
                    update = new Pair<>(pair.first, FOUND_DEVICE_STATUS_INSECURE_2);
                } else if (pair.second == FOUND_DEVICE_STATUS_INSECURE_2) {
                    update = new Pair<>(pair.first, FOUND_DEVICE_STATUS_FOUND);
                }

                // Keyed by the raw host address, the same key the mDNS listener uses. The entry is
                // replaced only if the listener has not changed or removed it during this pass.
                if (update != null && deviceFoundStatus.replace(pair.first.getHostName(), pair, update)) {
                    Log.i(TAG, MODULE + "device status update "
                        + update.first + " " + update.second);
                    // Stores and announces pair.first, the same device object just placed in the
                    // map under FOUND.
                    if (update.second == FOUND_DEVICE_STATUS_FOUND) {
                        DiscoveredDeviceStorage.getInstance().update(pair.first);
                        callbackExecutor.execute(() -> notifyServiceFound(pair.first));
                    }
                }
            }
        }
    }

    /**
     * Discovery callback.
     */
    public interface DiscoveryCallback extends InnerDiscoveryCallback {
        /**
         * The device has been lost.
         * @param device device information.
         */
        void onDeviceLost(DeviceInfo device);
    }

    /**
     * Thread factory for waitDeviceExecutor, naming the status loop thread.
     */
    public static Thread createWaitThread(Runnable runnable) {
        return new Thread(runnable, "MopriaWaitForDevice");
    }

    /**
     * Calls the callback directly on the caller's thread, unlike the found notifications posted to
     * callbackExecutor.
     */
    public static void notifyDeviceFound(InnerDiscoveryCallback callback, DeviceInfo deviceInfo) {
        callback.onDeviceFound(deviceInfo);
    }

    /**
     * An mDNS listener owned by a MopriaDiscovery; the static methods hand found and lost devices
     * back to that discovery's subscribers.
     */
    abstract class DiscoveryListener implements NsdManager.DiscoveryListener {
        /**
         * Reaches the enclosing discovery's private notification, which calls every subscriber on
         * the current thread.
         */
        public static void notifyServiceFound(DiscoveryListener listener, DeviceInfo deviceInfo) {
            listener.owner().notifyServiceFound(deviceInfo);
        }

        public static void notifyServiceLost(DiscoveryListener listener, DeviceInfo deviceInfo) {
            listener.owner().notifyServiceLost(deviceInfo);
        }

        /**
         * This is a non-static inner class, so the owner is the discovery instance that created
         * the listener.
         */
        private MopriaDiscovery owner() {
            return MopriaDiscovery.this;
        }
    }
}
