/*
 * Adapts a capabilities lookup into a java.util.function.Consumer. The constructor captures a
 * cache, the basic device info, a discovered printer and a capabilities callback. Each accept call
 * forwards those four values, plus its argument, to the static
 * HnCapabilitiesCache.onPrinterDeviceInfo.
 */
package unnamed;

import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.print.service.device.HnCapabilitiesCache;
import com.hihonor.print.service.discovery.DiscoveredPrinter;

import java.util.function.Consumer;

public final class CapabilitiesConsumer implements Consumer {

    public final HnCapabilitiesCache capabilitiesCache;
    public final BasicInfo basicInfo;
    public final DiscoveredPrinter printer;
    public final HnCapabilitiesCache.OnCapabilitiesCallback callback;

    public CapabilitiesConsumer(HnCapabilitiesCache hnCapabilitiesCache, DiscoveredPrinter discoveredPrinter,
                         BasicInfo basicInfo, HnCapabilitiesCache.OnCapabilitiesCallback onCapabilitiesCallback) {
        this.capabilitiesCache = hnCapabilitiesCache;
        this.basicInfo = basicInfo;
        this.printer = discoveredPrinter;
        this.callback = onCapabilitiesCallback;
    }

    @Override
    public final void accept(Object deviceInfo) {
        // The unchecked cast means an argument that is not a PrinterDeviceInfo fails with
        // ClassCastException before the cache sees it, while a null argument is passed through as
        // null.
        HnCapabilitiesCache.onPrinterDeviceInfo(capabilitiesCache, basicInfo, printer, callback, (PrinterDeviceInfo) deviceInfo);
    }
}
