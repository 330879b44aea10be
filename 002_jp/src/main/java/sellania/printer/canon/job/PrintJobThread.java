/*
 * Runs one network print job on its own thread. It holds a wake lock, connects to the printer over
 * a Port9100Socket with retries, starts a StatusPollThread on the same controller and hands the
 * socket to NetworkPrintJob.runJob. Both threads coordinate through controller fields such as
 * cancelled, sending, cancelSent, jobStates, jobFlags and copyCount, with copyCount updated under
 * controller.lock. If runJob fails during a cancel, it sends EndJob unless the poll thread already
 * sent a cancel. The finally block stops polling and closes the socket when one was opened,
 * releases the wake lock, sets the final status and clears NetworkPrintJob.running.
 */
package sellania.printer.canon.job;

import jp.co.fenrovex.bsd.ad.sdk.core.network.Port9100Socket;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;
import sellania.printer.canon.support.Timeout;
import sellania.printer.canon.support.WakeLockManager;

/**
 * Dedicated thread for the print job
 */

public final class PrintJobThread extends Thread {
    private NetworkPrintJob controller;

    public PrintJobThread(NetworkPrintJob controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Priority 10 is Android's background level, so this thread yields to foreground work.
        android.os.Process.setThreadPriority(10);
        boolean success = false;
        Port9100Socket socket = null;
        PrintRequest request = controller.request;

        try {
            // The wake lock is taken before connecting and released in finally, so it covers every
            // retry and the whole transfer.
            WakeLockManager wakeLockManager = WakeLockManager.getInstance(request.context.getApplicationContext());
            wakeLockManager.acquire();
            // A null address skips all network work and sets status 7, detail 6; success stays
            // false, so no completion status is set.
            if (request.printerAddress != null) {
                Port9100Socket newSocket = new Port9100Socket();
                // The 60-second timer starts once, before the first attempt. After it expires,
                // each further -1 result sets status 6, detail 1, but the loop keeps retrying.
                Timeout timeout = new Timeout(60000);
                int result;
                // Keep retrying the connection until it succeeds or the job is cancelled
                while ((result = newSocket.open(request.printerAddress)) != 0) {
                    if (result == -1) {
                        if (timeout.isExpired()) {
                            controller.setStatusAndDetail(6, 1);
                        }
                    } else {
                        // Any non-zero result other than -1 sets status 7, detail 6 and is retried
                        // the same way.
                        controller.setStatusAndDetail(7, 6);
                    }

                    int i;
                    // Waits up to five 100 ms ticks, about 500 ms, between attempts and checks
                    // cancelled on each tick.
                    for (i = 0; i < 5 && !controller.cancelled; i += 1) {
                        PrinterSession.sleep(100);
                    }
                    // i stays below 5 only when cancelled cut the wait short, which abandons the
                    // loop with a non-zero result.
                    if (i < 5) {
                        break;
                    }
                }

                // Only a successful open is kept; after a cancel the socket stays null and status
                // 7, detail 6 is set below.
                if (result == 0) {
                    socket = newSocket;
                }

                if (socket == null) {
                    this.controller.setStatusAndDetail(7, 6);
                } else {
                    String printerAddress = request.printerAddress;
                    Logger.debug("Start polling status");
                    // The poller is started only on the branch where a socket exists, which is why
                    // the finally block stops it whenever socket is non-null.
                    controller.progress = new StatusPollThread(controller, printerAddress);
                    controller.progress.start();
                    // A return of 0 marks success; any other value falls into the cancel handling
                    // below.
                    if (NetworkPrintJob.runJob(controller, socket, false, request.stopRequested, request.pageCount) == 0) {
                        success = true;
                    } else {
                        Timeout endJobTimeout = new Timeout(5000);

                        // On cancel, send EndJob once the job state allows it, waiting at most 5 seconds
                        while (controller.cancelled && controller.sending && !controller.cancelSent
                                && (!controller.jobStates.get(controller.jobUuid) || controller.jobFlags.get(controller.jobUuid))) {
                            // EndJob goes out only while the poller has not yet recorded a job id
                            // for this jobUuid; once it has, this loop only waits, and the cancel
                            // is left to the poll thread.
                            if (controller.sending && !controller.jobStates.get(controller.jobUuid)) {
                                Logger.debug("Send EndJob for cancel");
                                controller.sendEndJob(socket, 2);
                                // Setting cancelSent also stops the poll thread from sending its own
                                // cancel command, so only one of the two messages goes out.
                                controller.cancelSent = true;
                                break;
                            }

                            if (endJobTimeout.isExpired()) {
                                Logger.error("");
                                break;
                            }

                            PrinterSession.sleep(100);
                        }
                    }
                }
            } else {
                this.controller.setStatusAndDetail(7, 6);
            }
        } finally {
            if (socket != null) {
                // The poller sees stopRequested on its next 100 ms tick and returns.
                controller.progress.stopRequested = true;
                Logger.debug("Stop polling status");
                socket.close();
            }

            WakeLockManager wakeLockManager = WakeLockManager.getInstance(request.context.getApplicationContext());
            wakeLockManager.release();
            // A stop request outranks success: status 5 is set even when runJob returned 0, and
            // the copy catch-up is skipped.
            if (controller.stopRequested) {
                controller.setStatus(5);
            } else if (success) {
                // For example, 2 copies × 3 files = 6, which is halved
                // to 3 when duplexPrint is neither 1 nor 65535. Integer division turns 1 × 3 into
                // 1.
                int numberOfCopies = request.settings.copies * controller.mPageItemList.size();
                if (controller.request.settings.duplexPrint != 1 && controller.request.settings.duplexPrint != 65535) {
                    numberOfCopies /= 2;
                }

                // Raises copyCount to the final total and calls onProgress once per step, for
                // example 2 and then 3 if the poller had reported 1 of 3. The lock keeps this from
                // interleaving with the poller's own catch-up.
                synchronized (controller.lock) {
                    for (; controller.copyCount < numberOfCopies; controller.listener.onProgress(++controller.copyCount)) {
                    }
                }

                // flagsOption 1 selects final status 8 instead of 3.
                if (request.settings.flagsOption == 1) {
                    controller.setStatus(8);
                } else {
                    controller.setStatus(3);
                }
            }

            // Cleared in finally, so it is reset even when the job throws.
            NetworkPrintJob.running.set(false);
        }

    }
}
