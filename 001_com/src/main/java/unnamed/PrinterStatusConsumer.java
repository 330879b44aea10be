/*
 * Adapts two unrelated callbacks to one Consumer chosen by kind. Kind 0 forwards a
 * LocalPrinterStatus with a device status, a counter and a consumer to
 * MopriaPrinterDeviceManager.onPrinterStatus; any other kind forwards a ConnectDevice with three
 * StringBuilders to PrinterShareProfile.appendConnectDevice.
 */
package unnamed;

import com.android.bips.jni.LocalPrinterStatus;
import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;
import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.print.service.share.PrinterShareProfile;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class PrinterStatusConsumer implements Consumer {

    public final int kind;

    public final Object target;

    /**
     * Typed Serializable so it can hold either the AtomicInteger of kind 0 or a StringBuilder
     * otherwise.
     */
    public final Serializable buffer;

    public final Object extra;

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                MopriaPrinterDeviceManager.onPrinterStatus((DeviceStatus) target,
                        ((AtomicInteger) buffer), ((Consumer) extra),
                        ((LocalPrinterStatus) value));
                break;
            default:
                PrinterShareProfile.appendConnectDevice(((StringBuilder) target),
                        ((StringBuilder) buffer), ((StringBuilder) extra),
                        ((PrinterShareProfile.ConnectDevice) value));
                break;
        }
    }

    /**
     * Nothing is checked here; a kind paired with the wrong objects fails only when accept casts
     * them.
     */
    public PrinterStatusConsumer(Object target, Serializable buffer, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.buffer = buffer;
        this.extra = extra;
    }
}
