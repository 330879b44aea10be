/*
 * Runs the mDNS printer path inside Robolectric. The test sets the print side's client flag,
 * creates and binds DiscoverService in process, starts an MDNS subscription, and then plays the
 * network's part through ShadowNsdManager. It hands the announcement to the first discovery
 * listener registered for _ipps._tcp and answers the resolve request with a host, a port and TXT
 * attributes. Order matters here: startDiscovery must register the discovery listener before the
 * announcement is delivered, and a resolve listener exists only after the announcement. The client
 * must receive an ipps URL built from the resolved host, port and rp path.
 */
package com.hihonor.hwddmp.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.hihonor.print.HnPrintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * With the print side's client flag set, an mDNS subscription to DiscoverService runs through
 * PrinterDiscoveryManager; an IPPS printer that Android's NsdManager finds and resolves reaches the
 * client with its address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterDiscoveryJobTest {
    @Test
    public void ippsPrinterFoundByMdnsReachesTheClient() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The flag is set before DiscoverService is created and before the subscription starts.
        HnPrintManager.getInstance(context).setNearbyLinkClientTag();
        DiscoverService service = Robolectric.buildService(DiscoverService.class).create().get();
        IDiscoverService discover = IDiscoverService.Stub.asInterface(
            service.onBind(new Intent("com.hihonor.hwddmp.DiscoverService")));
        List<DeviceInfo> found = new CopyOnWriteArrayList<>();
        SubscribeInfo info = new SubscribeInfo.Builder().setSubscribeId(7)
            .setDiscoverMode(DiscoverMode.ACTIVE).setExchangeMedium(ExchangeMedium.MDNS)
            .setExchangeFreq(ExchangeFreq.LOW).setCapability(Capability.CAST_PLUS).build();
        // 0 is expected for an accepted subscription; the printer arrives later through
        // onDeviceFound.
        assertEquals(0, discover.startDiscovery("test", info, new IDiscoveryCallback.Stub() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                found.add(deviceInfo);
            }

            @Override
            public void onDiscoverFailed(int subscribeId, String failReason) {
            }

            @Override
            public void onDiscoverySuccess(int subscribeId) {
            }
        }));

        ShadowNsdManager nsd = shadowOf(context.getSystemService(NsdManager.class));
        NsdServiceInfo announced = new NsdServiceInfo();
        announced.setServiceName("Office Printer");
        announced.setServiceType("_ipps._tcp");
        // get(0) throws if no listener is registered for _ipps._tcp, so this line also checks that
        // browsing started for that type.
        nsd.getDiscoveryListeners("_ipps._tcp").get(0).onServiceFound(announced);
        // The resolved record is a separate object holding host, port and TXT attributes, while
        // the announced one has only a name and a type, as a browse result does.
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Office Printer");
        resolved.setServiceType("_ipps._tcp");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(631);
        resolved.setAttribute("UUID", "4f1c0000-0000-0000-0000-000000000001");
        // rp is the IPP resource path from the TXT record, and it becomes the path of the expected
        // URL.
        resolved.setAttribute("rp", "ipp/print");
        // Resolving is asynchronous, so each round looks for a pending resolve listener for the
        // announcement and answers the first one, then runs the main looper and sleeps 50 ms;
        // there are up to 100 rounds, about 5 s.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            List<NsdManager.ResolveListener> waiting = nsd.getResolveListeners(announced);
            // Before the service asks to resolve the announcement, the shadow can return null or
            // an empty list.
            if (waiting != null && !waiting.isEmpty()) {
                waiting.get(0).onServiceResolved(resolved);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue(!found.isEmpty());
        assertEquals("ipps://127.0.0.1:631/ipp/print", found.get(0).getConnectAddrs().get(0).getAddress());
    }
}
