/*
 * Function whose behaviour is chosen by kind: 0 turns a String into a device set through
 * MatterDeviceDiscovery, and any other value returns the id of an HnPrinterInfo input. An input of
 * the wrong type throws ClassCastException.
 */
package unnamed;

import com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer.MatterDeviceDiscovery;
import com.hihonor.print.HnPrinterInfo;

import java.util.function.Function;

public final class DeviceMappingFunction implements Function {
    public final int kind;

    public DeviceMappingFunction(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Function
    public final Object apply(Object input) {
        switch (this.kind) {
            case 0:
                return MatterDeviceDiscovery.createDeviceSet((String) input);
            case 1:
                return ((HnPrinterInfo) input).getId();
            default:
                return ((HnPrinterInfo) input).getId();
        }
    }
}
