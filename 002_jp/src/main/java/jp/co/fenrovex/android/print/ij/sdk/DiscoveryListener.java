/*
 * Forwards search results to the discovery handler as messages, so device creation and callbacks
 * run on the handler's discovery thread.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Message;
import android.util.Log;

import jp.co.fenrovex.android.print.ij.util.PrinterSearchListener;
import sellania.printer.canon.capability.PrinterCapabilities;

class DiscoveryListener implements PrinterSearchListener {
    public final DiscoveryHandler handler;

    public DiscoveryListener(DiscoveryHandler handler) {
        this.handler = handler;
    }
    @Override
    public final void onPrinterFound(PrinterCapabilities printer) {
        Log.i("CanonPrinterDiscovery", "#onFoundDevice: " + printer.modelName);
        Message msg = handler.obtainMessage(0, printer);
        this.handler.sendMessage(msg);
    }
    @Override
    public final void onSearchFinished(boolean cancel) {
        Log.i("CanonPrinterDiscovery", "#onFinished: " + cancel);
        // The cancel flag is boxed because Message.obj holds an object; the handler unboxes it.
        Message msg = this.handler.obtainMessage(1, Boolean.valueOf(cancel));
        this.handler.sendMessage(msg);
    }
}
