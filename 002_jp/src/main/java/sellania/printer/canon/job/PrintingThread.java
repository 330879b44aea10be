package sellania.printer.canon.job;

import sellania.printer.canon.transport.BjnpSocketClient;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;
import sellania.printer.canon.support.WakeLockManager;

/**
 * This PrintingThread actually handles sending of the print data to the printer and updating
 * the status as necessary.
 */
public final class PrintingThread extends Thread {

    private BjnpPrintJob session;

    public PrintingThread(final BjnpPrintJob session) {
        this.session = session;
    }

    /**
     * Opens the connection, sends the print data and updates the print session status. A wake lock
     * is held while the job runs.
     */
    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Logger.info("PrintingThread() - Start");
        // The wake lock is taken through the application context and is released after the socket
        // is closed, so the device stays awake for the whole send and the reset.
        WakeLockManager.getInstance(session.context.getApplicationContext()).acquire();

        BjnpSocketClient sock = null;
        try {
            sock = session.openConnection(session.settings.printerAddress);
            session.connection = sock;

            // The connection is only checked when the date is not sent
            if (!(session.settings.dateSupported || session.printPage(sock))) {
                Logger.error("");
                throw new Exception();
            } else if (session.cancelled) {
                throw new Exception();
            }

            // Update print status
            session.setStatus(2);

            BjnpPrintJob.printPages(
                    session,
                    sock,
                    session.settings.settings.duplexPrint,
                    false,
                    session.settings.stopRequested,
                    session.settings.pageCount,
                    session.settings.cleanupPending
            );
            // A detail of 6 is what the catch below records with status 7, so an error already
            // reported is not overwritten by a final status.
            if (session.getStatusDetail() != 6) {
                if (!session.cancelled && !session.aborted) {
                    // Manual duplex pass 1 (flagsOption 1) ends with status 8 and every other job with 3; a cancelled
                    // job that is not aborted keeps its current status.
                    if (session.settings.settings.flagsOption == 1) {
                        session.setStatus(8);
                    } else {
                        // Update print status
                        session.setStatus(3);
                    }
                } else if (session.aborted) {
                    // Update print status
                    session.setStatus(5);
                }
            }
        } catch (Exception e) {

            if (session.cancelled) {
                Logger.info("Force cancel");
            } else {
                // Set an error
                session.setStatusAndDetail(7, 6);
                Logger.warn("PrintingThread - run() error");
            }
        } finally {
            if (sock != null) {

                // Reset the connection before closing if the job was cancelled
                if (session.cancelled) {
                    Logger.info("Reset!");
                    // The 500 ms pause happens only when the ping succeeds, and it comes before
                    // the close.
                    if (sock.ping()) {
                        PrinterSession.sleep(500);
                    }
                }

                Logger.info("Close!");
                sock.close();
            }
        }

        WakeLockManager.getInstance(session.context.getApplicationContext()).release();
        Logger.info("PrintingThread() - End");

        // Update the status of an aborted job
        if (session.aborted) {
            synchronized (session) {
                session.setStatusAndDetail(5, 0);
            }
        }
        // This flag is cleared last, so a new job can start only after the socket is closed, the
        // wake lock is released and the abort status is set.
        BjnpPrintJob.started.set(false);
    }
}
