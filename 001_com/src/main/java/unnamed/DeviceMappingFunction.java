package unnamed;

import com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer.MatterDeviceDiscovery;
import com.hihonor.print.HnPrinterInfo;

import java.util.function.Function;

/**
 * Kind 0 maps a String through createDeviceSet. Every other kind maps an HnPrinterInfo to its id.
 * A wrong input type throws ClassCastException.
 */
public final class DeviceMappingFunction implements Function {
    public final int kind;

    public DeviceMappingFunction(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return MatterDeviceDiscovery.createDeviceSet((String) obj);
            case 1:
                return ((HnPrinterInfo) obj).getId();
            default:
                return ((HnPrinterInfo) obj).getId();
        }
    }
}
