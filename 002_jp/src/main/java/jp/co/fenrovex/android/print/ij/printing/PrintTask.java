/*
 * Holds the state of one print run and starts it. startPrint turns file paths into page items,
 * takes the first registered request factory that accepts the printer and settings, builds the
 * request, picks a transport session by protocol number and hands printing to it with a
 * PrintProgressListener. That listener writes progress, status, result and message back into this
 * object. The synchronized getters read status, result and message under the same lock the
 * listener takes.
 */
package jp.co.fenrovex.android.print.ij.printing;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.context.ContextBase;
import sellania.printer.canon.job.NetworkPrintJob;
import sellania.printer.canon.job.BjnpPrintJob;
import sellania.printer.canon.job.PrintRequest;
import sellania.printer.canon.core.JobInput;
import sellania.printer.canon.core.JobListener;
import sellania.printer.canon.core.PageItem;
import sellania.printer.canon.print.PrintContext;
import sellania.printer.canon.core.PrintJobBase;
import sellania.printer.canon.core.RequestFactory;
import sellania.printer.canon.settings.PrintSettings;

/*
 * Print job context...
 */
public class PrintTask {
    public final Context context;
    public PrintJobBase job;
    public int progress;
    public boolean cancelled;
    public int status = 1;
    public int result = 0;
    public String message;

    public PrintTask(Context context) {
        super();
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        } else {
            this.context = context;
        }
    }

    /**
     * files must be an ArrayList of String paths. progressBias is what the listener adds to raw
     * progress, while progressOffset is used only in the duplex padding check. Returns the
     * session's printPage value, or -1 when cancelled.
     */
    public final int startPrint(PrinterCapabilities printer, PrintSettings settings,
                                ArrayList files, int progressOffset, int progressTotal, int progressBias,
                                PrintCallback callback) {
        final ArrayList pageArray = new ArrayList();
        ((ArrayList<String>) files).forEach(file -> {
            Uri itemUri = Uri.fromFile(new File(file));
            PageItem pageItem = new PageItem(itemUri);
            pageArray.add(pageItem);
        });
        // The cancel check comes after pages are built but before any request exists, so a
        // cancelled task creates no job and ends with status 5.
        if (this.cancelled) {
            this.status = 5;
            return -1;
        }
        JobInput inputData = new JobInput(pageArray);
        // flagsOption 1 or 2 turns on duplex. padLastPage is set when half of progressOffset
        // exceeds the file count: offset 8 with 3 files gives 4 > 3.
        if (settings.flagsOption == 1 || settings.flagsOption == 2) {
            inputData.duplex = true;
            if (progressOffset / 2 > files.size()) {
                inputData.padLastPage = true;
            }
        }
        ContextBase printerContext = new PrintContext(this.context);
        int jobUniqueID = ContextBase.instanceCount.addAndGet(1);
        Iterator iterator = PrintContext.factories.iterator();
        RequestFactory factory = null;
        while(true) {
            if (!iterator.hasNext()) {
                break;
            }
            RequestFactory next = (RequestFactory) iterator.next();
            if (next.accepts(printer, settings)) {
                factory = next;
                break;
            }
        }
        PrintRequest request = null;
        if (factory != null) {
            request = factory.create(printerContext.context, jobUniqueID, printer, settings, inputData);
        }
        this.job = request;
        JobListener jobListener = new PrintProgressListener(this, callback, progressBias, progressTotal);
        if (request == null) {
            throw new NullPointerException();
        }
        // deferred marks a request that has already started; it is set right after this check, so
        // starting the same request a second time throws.
        if (request.deferred) {
            throw new IllegalStateException("this method can be invoked only once");
        }

        request.deferred = true;
        // Only protocol numbers 0 and 3 get a session; every other number throws
        // IllegalStateException.
        switch (request.sessionId) {
            case 0:
                System.out.println("ProtocolType.BJNP");
                request.session = new BjnpPrintJob(request);
                break;
            case 3:
                System.out.println("ProtocolType.PORT9100");
                request.session = new NetworkPrintJob(request);
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            default:
                throw new IllegalStateException("Unknown protocol " + request.sessionId);
        }
        return request.session.printPage(jobListener);
    }

    public final synchronized int getStatus() {
        return this.status;
    }

    public final synchronized String getMessage() {
        return this.message;
    }

    public final synchronized int getResult() {
        return this.result;
    }
}
