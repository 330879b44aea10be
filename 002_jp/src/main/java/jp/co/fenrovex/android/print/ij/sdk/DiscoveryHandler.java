/*
 * Runs on the discovery thread and turns search events into callback calls. Message 0 carries
 * found capabilities, which pass through the device cache before reaching onFoundPrinter. Message
 * 1 carries the cancel flag: it drops queued messages, reports onFinished and shuts discovery down
 * so a new one can start.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import sellania.printer.canon.capability.PrinterCapabilities;

final class DiscoveryHandler extends Handler {
    public final Context context;

    public final CanonDiscoveryCallback callback;

    public DiscoveryHandler(Context context, Looper looper, CanonDiscoveryCallback callback) {
        super(looper);
        this.context = context;
        this.callback = callback;
    }
    @Override
    public final void handleMessage(Message message) {
        if (this.callback == null) {
            return;
        }
        int what = message.what;
        switch (what) {
            case 0: {
                Log.i("CanonPrintDeviceBase$b", "#handleMessage: createInstance started.");
                PrinterCapabilities whatService = (PrinterCapabilities) message.obj;
                CanonPrintDeviceBase printDevice = CanonPrintDeviceBase.getOrCreateDevice(this.context, whatService);
                Log.i("CanonPrintDeviceBase$b", "#createInstance: " + printDevice.getPrinterName() + " = succeeded");
                this.callback.onFoundPrinter(printDevice);
                break;
            }
            case 1: {
                Log.i("CanonPrintDeviceBase$b", "#handleMessage: cancelCreateInstance started.");
                Boolean cleanQueue = (Boolean) message.obj;
                // Queued found-device messages are dropped first, so no device is reported after
                // onFinished.
                removeMessages(0);
                removeMessages(1);
                this.callback.onFinished(cleanQueue.booleanValue());
                // Quitting and clearing under discoveryLock lets startDiscovery and
                // clearDeviceCache see that discovery is over.
                synchronized (CanonPrintDeviceBase.discoveryLock) {
                    CanonPrintDeviceBase.discoveryThread.quit();
                    CanonPrintDeviceBase.discoveryThread = null;
                }

                break;
            }
        }
    }
}
