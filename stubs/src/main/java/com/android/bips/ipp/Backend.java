/*
 * Stand-in for the built-in print service's IPP backend (its native print engine is not rebuilt).
 * It only checks that a printer answers on the URI's host and port (631 when none): a printer that
 * answers reports idle with plain capabilities; no printer: null. A print job is reported queued and
 * then finished with "job-failed", since no engine renders or sends the document. Calls answer on a
 * worker thread.
 */
package com.android.bips.ipp;

import android.content.Context;
import android.net.Uri;

import com.android.bips.jni.JobCallbackParams;
import com.android.bips.jni.LocalPrinterCapabilities;
import com.android.bips.jni.LocalPrinterStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class Backend {
    private static final int IPP_PORT = 631;

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static final int ERROR_NO_ENGINE = -1;

    private final Context context;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final AtomicInteger nextJobId = new AtomicInteger(1);

    private final Map<Integer, Consumer<f>> jobs = new ConcurrentHashMap<>();

    public Backend(Context context) {
        this.context = context;
    }

    /** Asks a printer for its capabilities; null when it does not answer. */
    public void o(Uri uri, Consumer<LocalPrinterCapabilities> callback) {
        executor.execute(() -> callback.accept(answers(uri)
            ? new LocalPrinterCapabilities(new String[] {"monochrome"}, new String[] {"one-sided"},
                new String[] {"stationery"})
            : null));
    }

    /** The printer's status; null when it does not answer. */
    public LocalPrinterStatus q(Uri uri) {
        return answers(uri) ? new LocalPrinterStatus(LocalPrinterStatus.STATE_IDLE, new int[0]) : null;
    }

    /** Starts a print job; its states reach statusCallback. */
    public void r(Uri uri, e job, LocalPrinterCapabilities capabilities, Consumer<f> statusCallback,
        Consumer<?> pageCallback) {
        int jobId = nextJobId.getAndIncrement();
        jobs.put(jobId, statusCallback);
        executor.execute(() -> {
            b(this, jobId, new JobCallbackParams(jobId, "print-job-queued", null, 0));
            b(this, jobId, new JobCallbackParams(jobId, "print-job-complete", "job-failed", 0));
        });
    }

    /** Cancels the device's job. */
    public void n(Object device, int jobId) {
        Consumer<f> callback = jobs.get(jobId);
        if (callback != null) {
            executor.execute(() -> b(this, jobId, new JobCallbackParams(jobId, "print-job-complete",
                "job-cancelled", 0)));
        }
    }

    /** Hands one engine event of a job to the job's status callback. */
    public static void b(Backend backend, int jobId, JobCallbackParams params) {
        Consumer<f> callback = backend.jobs.get(jobId);
        if (callback == null || params == null) {
            return;
        }
        boolean done = "print-job-complete".equals(params.jobState);
        if (done) {
            backend.jobs.remove(jobId);
        }
        int error = done && "job-failed".equals(params.jobDoneResult) ? ERROR_NO_ENGINE : 0;
        callback.accept(new f(params.jobState, params.jobDoneResult, error, params.blockedReason));
    }

    private static boolean answers(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        int port = uri.getPort() > 0 ? uri.getPort() : IPP_PORT;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
