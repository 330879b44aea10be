/*
 * Turns mDNS services of the private printer type into DeviceInfo reports for a subscriber.
 * startDiscovery builds one NsdManager listener per subscription, registers it with the shared
 * MLinkMdnsDiscovery for each listed service type, and keeps it in a map keyed by subscribe id so
 * that stopDiscovery can unregister the same object later. Each found service goes through
 * handleDiscoverResult, which copies its TXT attributes, normalises the service type and passes
 * printer services to handlePrinterTcpType. There, a product id looked up from the "ty" attribute
 * decides whether the device is reported or dropped.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterPrivateMdnsDiscovery {
    private static final String TAG = "PrinterPrivateMdnsDiscovery";

    private static final String PRINTER_TCP = "_printer._tcp";

    private static final List<String> PRIVATE_PRINTER_SERVICE_TYPES = Arrays.asList(
        PRINTER_TCP
    );

    /**
     * Listener per subscribe id, written by startDiscovery and removed by stopDiscovery; a second
     * start with an id already present replaces the stored listener, so only the latest one can be
     * stopped by that id.
     */
    private final Map<Integer, NsdManager.DiscoveryListener> callbacks = new HashMap<>();

    private final Context mContext;

    private final MLinkMdnsDiscovery mMLinkMdnsDiscovery;

    public PrinterPrivateMdnsDiscovery(@NonNull Context context) {
        mContext = context.getApplicationContext();
        mMLinkMdnsDiscovery = MLinkMdnsDiscovery.getInstance(mContext);
    }

    /**
     * 处理发现的mdns设备
     *
     * @param serviceInfo serviceInfo
     * @return deviceInfo
     */
    private DeviceInfo handleDiscoverResult(NsdServiceInfo serviceInfo) {
        Map<String, String> attributes = new HashMap<>();
        InetAddress address = serviceInfo.getHost();
        String deviceName = serviceInfo.getServiceName();
        String serviceType = serviceInfo.getServiceType();
        for (String key : serviceInfo.getAttributes().keySet()) {
            if (serviceInfo.getAttributes().get(key) != null) {
                byte[] value = serviceInfo.getAttributes().get(key);
                attributes.put(key, new String(value));
            }
        }

        // For example, a reported type "._printer._tcp" is first reduced to "_printer._tcp" and so
        // takes the PRINTER_TCP case; any other type falls through and yields null, which
        // onServiceFound treats as nothing to report.
        switch (processServiceType(serviceType)) {
            case PRINTER_TCP:
                return handlePrinterTcpType(attributes, address, deviceName);
            default:
                // do nothing
        }

        return null;
    }

    private DeviceInfo handlePrinterTcpType(
        Map<String, String> attributes,
        InetAddress address,
        String deviceName
    ) {
        // The id is read from "UUID" first and from "uuid" only when the upper-case key is absent;
        // if neither is present, the id hash is set to null.
        String udid = attributes.get("UUID");
        if (udid == null) {
            udid = attributes.get("uuid");
        }

        String ty = attributes.get("ty");
        // A missing or empty product id for the "ty" value makes this return null, so
        // onServiceFound reports nothing for that printer.
        String productId =
            ConfigJsonManager.getInstance(mContext).getProductIdByName(8, ty);
        if (TextUtils.isEmpty(productId)) {
            LogUtil.i(TAG, "not need, drop it");
            return null;
        }
        return new DeviceInfo.Builder()
            .setDeviceIdHash(udid)
            .setDeviceName(deviceName)
            .setProductId(productId)
            .addConnectAddr(new ConnectAddr(ConnectType.MAGICLINK_MDNS_PRINTER_TCP, null))
            .addExtraInfo(attributes)
            .setHostName(address.getHostAddress())
            .build();
    }

    private String processServiceType(String serviceType) {
        // String.matches needs the whole string to match, so this is true for any type that starts
        // with a literal dot; replaceFirst then drops only that first dot, e.g. "._printer._tcp"
        // becomes "_printer._tcp", while "_printer._tcp" is returned unchanged.
        if (serviceType.matches("\\.(.*)")) {
            return serviceType.replaceFirst("\\.", "");
        }
        return serviceType;
    }

    /**
     * 开始发现
     *
     * @param subscribeInfo subscribeInfo
     * @param callback callback
     * @return 0
     */
    public int startDiscovery(SubscribeInfo subscribeInfo, InnerDiscoveryCallback callback) {
        NsdManager.DiscoveryListener mdnsDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                LogUtil.i(TAG, "discovery started, serviceType: " + serviceType);
                // Success is reported from this NSD callback rather than from startDiscovery's
                // return value, once for each service type whose discovery actually starts.
                callback.onDiscoverySuccess(subscribeInfo.getSubscribeId());
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LogUtil.i(TAG, "discovery stopped, serviceType: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                LogUtil.i(TAG, "onServiceFound: serviceName="
                    + serviceInfo.getServiceName() + " serviceType=" + serviceInfo.getServiceType());
                DeviceInfo deviceInfo = handleDiscoverResult(serviceInfo);
                if (deviceInfo != null) {
                    callback.onDeviceFound(deviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                LogUtil.i(TAG, "onServiceLost serviceName="
                    + serviceInfo.getServiceName() + " serviceType=" + serviceInfo.getServiceType());
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                callback.onDiscoverFailed(subscribeInfo.getSubscribeId(),
                    "start private printer mdns discovery failed, serviceType: " + serviceType
                        + " errorCode: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LogUtil.i(TAG, "stop private printer mdns discovery failed, serviceType: " + serviceType
                    + " errorCode: " + errorCode);
            }
        };

        for (String serviceType : PRIVATE_PRINTER_SERVICE_TYPES) {
            mMLinkMdnsDiscovery.startDiscovery(serviceType, mdnsDiscoveryListener);
        }
        // Stored after registration so that stopDiscovery can pass the identical listener object
        // back to unregister it.
        callbacks.put(subscribeInfo.getSubscribeId(), mdnsDiscoveryListener);
        return 0;
    }

    /**
     * 停止发现
     *
     * @param subscribeId subscribeId
     * @return 0
     */
    public int stopDiscovery(int subscribeId) {
        NsdManager.DiscoveryListener mdnsDiscoveryListener = callbacks.get(subscribeId);
        for (String serviceType : PRIVATE_PRINTER_SERVICE_TYPES) {
            mMLinkMdnsDiscovery.stopDiscovery(serviceType, mdnsDiscoveryListener);
        }
        callbacks.remove(subscribeId);
        return 0;
    }
}
