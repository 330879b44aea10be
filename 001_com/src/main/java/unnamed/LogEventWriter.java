/*
 * Starts a dedicated LogEventPrinter thread on construction, and that thread drains a blocking
 * queue through runLoop. The loop blocks on take. It stops if the thread is found interrupted
 * after a take, or if it is interrupted while waiting. A failure while handling one event is
 * logged at info level and the loop moves on to the next item.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;

public final class LogEventWriter {
    private final LinkedBlockingQueue<SequenceCounter> queue;

    private static final class PrinterLock {
        private final Object lock = new Object();

        PrinterLock() {}
    }

    public LogEventWriter() {
        // The queue is assigned before the thread starts, so the loop thread sees it already
        // initialized.
        this.queue = new LinkedBlockingQueue<SequenceCounter>();
        Thread thread = new Thread(new LogEventLoopTask(3, this), "LogEventPrinter");
        new PrinterLock();
        thread.start();
    }

    public static void runLoop(LogEventWriter logEventWriter) {
        while (true) {
            try {
                if (logEventWriter.queue.take() == null) {
                    return;
                }
                // An interrupt that arrives just as take returns stops the loop here, and the
                // event just taken is dropped unhandled.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                try {
                    // Handling an event always fails; the failure is logged and the loop goes on.
                    throw null;
                } catch (Exception e) {
                    DeviceManagerLog.info("LogEvent", "handle event exception:" + e.getMessage());
                }
            } catch (InterruptedException unused) {
                // An interrupt while blocked in take ends the thread; any events still queued are
                // never processed.
                DeviceManagerLog.error("LogEvent", "take from queue catch an interrupted exception.");
                return;
            }
        }
    }
}
