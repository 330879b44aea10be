package com.hihonor.hwddmp.printer;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.printer.callback.ConfigCallback;
import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.callback.DiscoveryCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;
import com.hihonor.hwddmp.printer.impl.PrinterDeviceManagerLoader;
import com.hihonor.hwddmp.protocolshelf.ShelfDiscoveryCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfOperationCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfVerifyCallback;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The printer shelf of the protocol shelf: discovers, verifies (connects) and sets up printers
 * through the printer plug-in of each product id (PrinterDeviceManagerLoader). A verified
 * printer's device info carries the connected PrinterDevice, which the printer service uses for
 * its jobs.
 */
public final class PrinterDeviceCommonManager {
    private static final String TAG = "PrinterDeviceCommonManager";
    private static final String DEVICE_TYPE = "SHELF_DEV";
    private static final String MAGICLINK_PREFIX = "MAGICLINK_";
    private static volatile PrinterDeviceCommonManager sInstance;

    private final Context mContext;
    private final Map<Integer, DiscoveryCallback> mDiscoveries = new ConcurrentHashMap<>();
    private final Map<Integer, String> mDiscoveryProducts = new ConcurrentHashMap<>();
    private final Map<String, PrinterDevice> mFoundDevices = new ConcurrentHashMap<>();

    private PrinterDeviceCommonManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static PrinterDeviceCommonManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PrinterDeviceCommonManager.class) {
                if (sInstance == null) {
                    sInstance = new PrinterDeviceCommonManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts the plug-in discovery of the subscription's product id.
     *
     * @param subscribeInfo the subscription (id and product id)
     * @param callback told of each printer found
     * @return 0 when started, else the loader's error
     */
    public int startDiscovery(SubscribeInfo subscribeInfo, ShelfDiscoveryCallback callback) {
        if (subscribeInfo == null || callback == null) {
            return -1;
        }
        int subscribeId = subscribeInfo.getSubscribeId();
        String productId = subscribeInfo.getProductId();
        PrinterDeviceManagerLoader loader = getLoader(productId);
        if (loader == null) {
            callback.onDiscoverFailed(subscribeId, "no printer plug-in for " + productId);
            return -1;
        }
        DiscoveryCallback discoveryCallback = new DiscoveryCallback() {
            @Override
            public void onDiscoveryStart() {
                callback.onDiscoverSuccess(subscribeId);
            }

            @Override
            public void onDeviceFound(PrinterDevice printerDevice) {
                if (printerDevice == null || TextUtils.isEmpty(printerDevice.getDeviceId())) {
                    return;
                }
                if (TextUtils.isEmpty(printerDevice.getPrdId())) {
                    printerDevice.setPrdId(productId);
                }
                mFoundDevices.put(printerDevice.getDeviceId(), printerDevice);
                callback.onDeviceFound(toDeviceInfo(printerDevice));
            }

            @Override
            public void onDiscoveryFailed(Throwable throwable) {
                callback.onDiscoverFailed(subscribeId, String.valueOf(throwable));
            }

            @Override
            public void onDiscoveryStop() {
            }
        };
        mDiscoveries.put(subscribeId, discoveryCallback);
        mDiscoveryProducts.put(subscribeId, productId);
        return loader.startDiscovery(discoveryCallback);
    }

    /**
     * Stops the discovery of the subscription.
     *
     * @param subscribeInfo the subscription
     * @return 0 when stopped
     */
    public int stopDiscovery(SubscribeInfo subscribeInfo) {
        if (subscribeInfo == null) {
            return -1;
        }
        DiscoveryCallback discoveryCallback = mDiscoveries.remove(subscribeInfo.getSubscribeId());
        String productId = mDiscoveryProducts.remove(subscribeInfo.getSubscribeId());
        PrinterDeviceManagerLoader loader = productId == null ? null : getLoader(productId);
        if (discoveryCallback == null || loader == null) {
            LogUtil.w(TAG, "stopDiscovery: not started");
            return -1;
        }
        return loader.stopDiscovery(discoveryCallback);
    }

    /**
     * Connects a found printer through its plug-in (an IPP printer through its own capabilities); a
     * connected printer passes verification.
     *
     * @param deviceInfo the found printer
     * @param connectParam not used by printers
     * @param callback told whether the printer was connected
     */
    public void verifyDevice(DeviceInfo deviceInfo, String connectParam, ShelfVerifyCallback callback) {
        if (deviceInfo == null || callback == null) {
            return;
        }
        // IPP (Mopria) printers need no plug-in: the printer's own capabilities connect them
        boolean mopria = deviceInfo.getDeviceType() == DeviceType.MAGIC_LINK_PRINTER_MOPRIA;
        PrinterDevice device = mopria ? toMopriaDevice(deviceInfo) : toSdkDevice(mFoundDevices.get(deviceInfo.getDevIdHash()));
        PrinterDeviceManagerLoader loader = mopria || device == null ? null : getLoader(device.getPrdId());
        if (!mopria && loader == null) {
            callback.onDeviceVerifyFail("printer not found");
            return;
        }
        ConnectionCallback connection = new ConnectionCallback() {
            @Override
            public void onSuccess(PrinterDevice printerDevice) {
                PrinterDevice connected = printerDevice == null ? device : printerDevice;
                mFoundDevices.put(connected.getDeviceId(), connected);
                callback.onDeviceVerifyPass(toConnectedDeviceInfo(connected));
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onDeviceVerifyFail(String.valueOf(throwable == null ? null : throwable.getMessage()));
            }
        };
        int result = mopria ? MopriaPrinterDeviceManager.getInstance(mContext).connectDevice(device, connection)
                : loader.connectDevice(device, connection);
        if (result < 0) {
            callback.onDeviceVerifyFail("connect failed: " + result);
        }
    }

    /**
     * Sends network settings (JSON) to a found printer through its plug-in.
     *
     * @param deviceId the printer's device id
     * @param connectParam the settings
     * @param callback told of progress and result
     */
    public void configDevice(String deviceId, String connectParam, ShelfOperationCallback callback) {
        if (callback == null) {
            return;
        }
        PrinterDevice device = deviceId == null ? null : mFoundDevices.get(deviceId);
        PrinterDeviceManagerLoader loader = device == null ? null : getLoader(device.getPrdId());
        if (loader == null) {
            callback.onFailure("600046", "printer not found");
            return;
        }
        loader.configDevice(device, connectParam, new ConfigCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onProcess(int process) {
                callback.onProcess(process);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        });
    }

    private PrinterDeviceManagerLoader getLoader(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        }
        return PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(mContext, productId, null);
    }

    /**
     * An IPP printer found by mDNS, with its print and scan addresses by service (ipp, ipps, uscan, uscans).
     */
    private static PrinterDevice toMopriaDevice(DeviceInfo deviceInfo) {
        PrinterDevice device = new PrinterDevice();
        device.setDeviceId(deviceInfo.getDevIdHash());
        device.setDeviceName(deviceInfo.getPublishName());
        device.setPrdId(deviceInfo.getProductId());
        device.setDeviceType(PrinterDevice.DEVICE_TYPE_MOPRIA);
        Map<String, String> address = new HashMap<>();
        // its host address under "ip", the key the printer service reads a printer's address from
        address.put(PrinterDevice.ADDRESS_TYPE_IP, deviceInfo.getHostName());
        for (ConnectAddr addr : deviceInfo.getConnectAddrs()) {
            // MAGICLINK_IPP -> "ipp", MAGICLINK_USCANS -> "uscans", ...
            String type = addr.getConnectType().name();
            if (type.startsWith(MAGICLINK_PREFIX)) {
                address.put(type.substring(MAGICLINK_PREFIX.length()).toLowerCase(Locale.ROOT), addr.getAddress());
            }
        }
        device.setAddress(address);
        return device;
    }

    /**
     * A found plug-in printer as the plug-in connects it: by its address, without the plug-in's own
     * printer object (which the plug-in refuses to connect again).
     */
    private static PrinterDevice toSdkDevice(PrinterDevice found) {
        if (found == null) {
            return null;
        }
        PrinterDevice device = new PrinterDevice();
        device.setDeviceId(found.getDeviceId());
        device.setDeviceName(found.getDeviceName());
        device.setPrdId(found.getPrdId());
        device.setDeviceType(PrinterDevice.DEVICE_TYPE_SDK);
        device.setAddress(found.getAddress());
        return device;
    }

    private static DeviceInfo toDeviceInfo(PrinterDevice device) {
        // a plug-in printer is known to printer discovery by its address (host name)
        Map<String, String> address = device.getAddress();
        return new DeviceInfo.Builder()
                .setDeviceIdHash(device.getDeviceId())
                .setDeviceType(DeviceType.MAGIC_LINK_PRINTER_SDK)
                .setHostName(address == null ? null : address.get(PrinterDevice.ADDRESS_TYPE_IP))
                .setDeviceName(device.getDeviceName())
                .setProductId(device.getPrdId())
                .setDeviceModel(device.getDeviceModel())
                .setManufacturer(device.getManufacturer())
                .build();
    }

    private static com.hihonor.hwddmp.deviceinfo.DeviceInfo toConnectedDeviceInfo(PrinterDevice device) {
        com.hihonor.hwddmp.deviceinfo.DeviceInfo info = new com.hihonor.hwddmp.deviceinfo.DeviceInfo(
                device.getDeviceId(), device.getDeviceId(), device.getDeviceName(), DEVICE_TYPE, "");
        info.setProductId(device.getPrdId());
        Map<String, String> address = device.getAddress();
        if (address != null && address.get("ip") != null) {
            info.setDeviceIp(address.get("ip"));
        }
        info.setExtObj(device);
        return info;
    }
}
