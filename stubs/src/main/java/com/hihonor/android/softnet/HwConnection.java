/*
 * Stand-in for the vendor soft-network framework's HwConnection (CoAP discovery and connections):
 * a small in-process network between the devices of this JVM, so that the project's code on both
 * ends meets. A device is one application context (a ContextWrapper that answers itself as its
 * application context is a second device); devices of an application that is no longer the current
 * one have left the network. Each device gets a random UDID, its device id is JSON {"UDID": udid},
 * its Wi-Fi address is 127.0.0.N (N from 2) and its type is a phone (0x0E).
 * - publishService / unPublishService: a device offers modules with service filters and extra info.
 * - startDiscovery: the discoverer finds every other device that publishes a matching service id
 *   (its publish extra info becomes the service data), and every other device that is discovering a
 *   matching service id hears the discoverer (with the discoverer's extra info). A "dstIp" in the
 *   extra info addresses one device only. Later publications reach the running discoveries.
 * - connectDevice: the remote device must publish the remote module; both ends get onConnectionInit
 *   ({"state":0,"side":1} for the publisher, side 0 for the caller), or the caller gets state -1.
 * - acceptConnect sets the end's data callback; sendByte delivers onByteReceive to the other end
 *   (held until that end accepts); disconnectDevice gives the other end state -2.
 * Service ids map to capability bits: "CAST_PLUS" 3, "DVKIT" 5, any other id the next free bit from 6.
 * Callbacks come in order on one network thread. Results: 0 success, -1 failure.
 */
package com.hihonor.android.softnet;

import android.app.ActivityThread;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.android.softnet.connect.ConnectOption;
import com.hihonor.android.softnet.connect.ConnectionCallback;
import com.hihonor.android.softnet.connect.DataCallback;
import com.hihonor.android.softnet.connect.DeviceDesc;
import com.hihonor.android.softnet.connect.DiscoveryCallback;
import com.hihonor.android.softnet.connect.DiscoveryOption;
import com.hihonor.android.softnet.connect.PublishOption;
import com.hihonor.android.softnet.connect.ServiceFilter;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HwConnection {
    private static final String TAG = "HwConnection";

    private static final int SUCCESS = 0;

    private static final int FAILURE = -1;

    private static final int STATE_CONNECTED = 0;

    private static final int STATE_FAILED = -1;

    private static final int STATE_DISCONNECTED = -2;

    private static final int TYPE_PHONE = 0x0E;

    private static final Object NET = new Object();

    private static final Map<Context, HwConnection> DEVICES = new HashMap<>();

    private static final Map<String, Integer> CAPABILITY_BITS = new HashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ExecutorService AIR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "softnet-air");
        thread.setDaemon(true);
        return thread;
    });

    private static int nextAddress = 2;

    static {
        CAPABILITY_BITS.put("cast_plus", 3);
        CAPABILITY_BITS.put("dvkit", 5);
    }

    private final Context key;

    private final String udid;

    private final String ip;

    private final String name;

    private final Map<String, Offer> published = new HashMap<>();

    private final Map<String, Offer> discovering = new HashMap<>();

    private final Map<String, Link> links = new HashMap<>();

    /** A publication or a running discovery of one module. */
    private static final class Offer {
        final List<ServiceFilter> filters;

        final String extInfo;

        final Object callback;

        Offer(List<ServiceFilter> filters, String extInfo, Object callback) {
            this.filters = filters;
            this.extInfo = extInfo;
            this.callback = callback;
        }
    }

    /** One end of a connection. */
    private static final class Link {
        final HwConnection peer;

        final String module;

        final String peerModule;

        final ConnectionCallback callback;

        final int side;

        DataCallback data;

        final List<Runnable> held = new ArrayList<>();

        Link(HwConnection peer, String module, String peerModule, ConnectionCallback callback, int side) {
            this.peer = peer;
            this.module = module;
            this.peerModule = peerModule;
            this.callback = callback;
            this.side = side;
        }
    }

    private HwConnection(Context key) {
        this.key = key;
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        udid = sb.toString();
        ip = "127.0.0." + nextAddress++;
        name = TextUtils.isEmpty(Build.MODEL) ? "device" : Build.MODEL;
    }

    public static HwConnection getInstance(Context context) {
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (NET) {
            HwConnection device = DEVICES.get(app);
            if (device == null) {
                device = new HwConnection(app);
                DEVICES.put(app, device);
            }
            return device;
        }
    }

    public static HwConnection getInstance(Context context, String moduleName) {
        return getInstance(context);
    }

    public int publishService(String moduleName, PublishOption option, ConnectionCallback callback) {
        if (moduleName == null || option == null) {
            return FAILURE;
        }
        Offer offer = new Offer(option.getServiceFilters(), option.getExtInfo(), callback);
        List<Runnable> deliveries = new ArrayList<>();
        synchronized (NET) {
            published.put(moduleName, offer);
            for (HwConnection other : others()) {
                for (Offer discovery : other.discovering.values()) {
                    if (matches(offer.filters, discovery.filters) && addressed(discovery.extInfo, ip)) {
                        DeviceDesc desc = describe(offer);
                        deliveries.add(() -> ((DiscoveryCallback) discovery.callback).onDeviceFound(desc));
                    }
                }
            }
        }
        deliveries.forEach(HwConnection::air);
        return SUCCESS;
    }

    public int unPublishService(String moduleName, int mode) {
        synchronized (NET) {
            published.remove(moduleName);
        }
        return SUCCESS;
    }

    public int startDiscovery(String moduleName, DiscoveryOption option, DiscoveryCallback callback) {
        if (moduleName == null || option == null || callback == null) {
            return FAILURE;
        }
        Offer discovery = new Offer(option.getServiceFilters(), option.getExtInfo(), callback);
        List<Runnable> deliveries = new ArrayList<>();
        synchronized (NET) {
            discovering.put(moduleName, discovery);
            for (HwConnection other : others()) {
                if (!addressed(discovery.extInfo, other.ip)) {
                    continue;
                }
                for (Offer offer : other.published.values()) {
                    if (matches(offer.filters, discovery.filters)) {
                        DeviceDesc desc = other.describe(offer);
                        deliveries.add(() -> callback.onDeviceFound(desc));
                    }
                }
                for (Offer listening : other.discovering.values()) {
                    if (matches(listening.filters, discovery.filters)) {
                        DeviceDesc desc = describe(discovery);
                        deliveries.add(() -> ((DiscoveryCallback) listening.callback).onDeviceFound(desc));
                    }
                }
            }
        }
        deliveries.forEach(HwConnection::air);
        return SUCCESS;
    }

    public int stopDiscovery(String moduleName, int mode) {
        synchronized (NET) {
            discovering.remove(moduleName);
        }
        return SUCCESS;
    }

    public int connectDevice(String moduleName, String deviceId, String remoteModuleName, ConnectOption option,
        ConnectionCallback callback) {
        if (moduleName == null || remoteModuleName == null || callback == null) {
            return FAILURE;
        }
        HwConnection peer;
        synchronized (NET) {
            peer = find(deviceId);
        }
        if (peer == null) {
            return FAILURE;
        }
        air(() -> {
            Offer offer;
            synchronized (NET) {
                offer = peer.published.get(remoteModuleName);
                if (offer != null && live(peer)) {
                    links.put(linkKey(moduleName, peer.udid),
                        new Link(peer, moduleName, remoteModuleName, callback, 0));
                    peer.links.put(linkKey(remoteModuleName, udid), new Link(this, remoteModuleName, moduleName,
                        (ConnectionCallback) offer.callback, 1));
                } else {
                    offer = null;
                }
            }
            if (offer == null) {
                callback.onConnectionInit(peer.idJson(), moduleName, reason(STATE_FAILED, 0));
                return;
            }
            if (offer.callback != null) {
                ((ConnectionCallback) offer.callback).onConnectionInit(idJson(), remoteModuleName,
                    reason(STATE_CONNECTED, 1));
            }
            callback.onConnectionInit(peer.idJson(), moduleName, reason(STATE_CONNECTED, 0));
        });
        return SUCCESS;
    }

    public int acceptConnect(String moduleName, String deviceId, String remoteModuleName, DataCallback callback) {
        List<Runnable> held;
        synchronized (NET) {
            Link link = links.get(linkKey(moduleName, udidOf(deviceId)));
            if (link == null || callback == null) {
                return FAILURE;
            }
            link.data = callback;
            held = new ArrayList<>(link.held);
            link.held.clear();
        }
        held.forEach(HwConnection::air);
        return SUCCESS;
    }

    public int sendByte(String moduleName, String deviceId, String remoteModuleName, byte[] data, int length,
        String extInfo) {
        if (data == null || length < 0 || length > data.length) {
            return FAILURE;
        }
        byte[] copy = Arrays.copyOf(data, length);
        synchronized (NET) {
            Link link = links.get(linkKey(moduleName, udidOf(deviceId)));
            if (link == null) {
                return FAILURE;
            }
            Link far = link.peer.links.get(linkKey(link.peerModule, udid));
            if (far == null) {
                return FAILURE;
            }
            String from = idJson();
            Runnable delivery = () -> far.data.onByteReceive(from, far.module, copy, copy.length, extInfo);
            if (far.data == null) {
                far.held.add(delivery);
            } else {
                air(delivery);
            }
        }
        return SUCCESS;
    }

    public int disconnectDevice(String moduleName, String deviceId, String remoteModuleName) {
        Link far;
        synchronized (NET) {
            Link link = links.remove(linkKey(moduleName, udidOf(deviceId)));
            if (link == null) {
                return FAILURE;
            }
            far = link.peer.links.remove(linkKey(link.peerModule, udid));
        }
        if (far != null && far.callback != null) {
            String from = idJson();
            air(() -> far.callback.onConnectionInit(from, far.module, reason(STATE_DISCONNECTED, far.side)));
        }
        return SUCCESS;
    }

    private String idJson() {
        try {
            return new JSONObject().put("UDID", udid).toString();
        } catch (JSONException e) {
            return udid;
        }
    }

    private DeviceDesc describe(Offer offer) {
        String reserved;
        try {
            reserved = new JSONObject().put("wifiIpAddr", ip).put("serviceData", serviceData(offer.extInfo))
                .put("hwAccountHashVal", "").toString();
        } catch (JSONException e) {
            reserved = "{}";
        }
        return new DeviceDesc(idJson(), name, TYPE_PHONE, bitmap(offer.filters), reserved);
    }

    /** Extra info JSON {"k": "v", ...} as "k:v,k:v"; other text as it is. */
    private static String serviceData(String extInfo) {
        if (TextUtils.isEmpty(extInfo)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(extInfo);
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                String k = it.next();
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(k).append(':').append(json.opt(k));
            }
            return sb.toString();
        } catch (JSONException e) {
            return extInfo;
        }
    }

    private static int[] bitmap(List<ServiceFilter> filters) {
        int word = 0;
        for (ServiceFilter filter : filters) {
            if (filter.getServiceId() == null) {
                continue;
            }
            String id = filter.getServiceId().toLowerCase(Locale.ROOT);
            Integer bit = CAPABILITY_BITS.get(id);
            if (bit == null) {
                bit = Math.max(6, CAPABILITY_BITS.size() + 4);
                CAPABILITY_BITS.put(id, bit);
            }
            if (bit < 31) {
                word |= 1 << bit;
            }
        }
        return new int[] {word};
    }

    private static boolean matches(List<ServiceFilter> a, List<ServiceFilter> b) {
        Set<String> ids = new HashSet<>();
        for (ServiceFilter filter : a) {
            if (filter.getServiceId() != null) {
                ids.add(filter.getServiceId().toLowerCase(Locale.ROOT));
            }
        }
        for (ServiceFilter filter : b) {
            if (filter.getServiceId() != null && ids.contains(filter.getServiceId().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** True unless the extra info names another device's address as "dstIp". */
    private static boolean addressed(String extInfo, String address) {
        if (TextUtils.isEmpty(extInfo)) {
            return true;
        }
        try {
            String dst = new JSONObject(extInfo).optString("dstIp", "");
            return TextUtils.isEmpty(dst) || "null".equals(dst) || dst.equals(address);
        } catch (JSONException e) {
            return true;
        }
    }

    private static String reason(int state, int side) {
        try {
            return new JSONObject().put("state", state).put("side", side).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static String linkKey(String module, String peerUdid) {
        return module + "|" + peerUdid;
    }

    private static String udidOf(String deviceId) {
        if (deviceId == null) {
            return "";
        }
        try {
            return new JSONObject(deviceId).optString("UDID", deviceId);
        } catch (JSONException e) {
            return deviceId;
        }
    }

    private HwConnection find(String deviceId) {
        String wanted = udidOf(deviceId);
        for (HwConnection other : others()) {
            if (other.udid.equals(wanted)) {
                return other;
            }
        }
        return null;
    }

    /** The other live devices; devices of a finished application leave the network. */
    private List<HwConnection> others() {
        List<HwConnection> result = new ArrayList<>();
        for (Iterator<HwConnection> it = DEVICES.values().iterator(); it.hasNext();) {
            HwConnection device = it.next();
            if (!live(device)) {
                it.remove();
            } else if (device != this) {
                result.add(device);
            }
        }
        return result;
    }

    private static boolean live(HwConnection device) {
        Context current = ActivityThread.currentApplication();
        if (current == null) {
            return true;
        }
        Context context = device.key;
        while (context != null) {
            if (context == current) {
                return true;
            }
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return false;
    }

    private static void air(Runnable delivery) {
        AIR.execute(() -> {
            try {
                delivery.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "callback failed", e);
            }
        });
    }
}
