/*
 * Runs one scan job at a time for a printer device and reports its state to the caller as Intents
 * with action action_update_scan_job_state, each carrying the state and the job's temp file path.
 * A single instance comes from getInstance. startScanJob makes the new job the current one and
 * queues its task on a lazily created single-thread executor. cancelScanJob queues a cancel task
 * on a separate executor only when the id matches the current job; that task's callback then
 * clears the job and retires the executor.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.dfx.PrinterDfxReporter;
import com.hihonor.nearbyprint.scan.ScanJobId;
import com.hihonor.nearbyprint.scan.ScanSettings;
import com.hihonor.nearbyprint.util.HnLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class ScanService {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile ScanService instance;
    private ExecutorService startExecutor;
    private ExecutorService cancelExecutor;
    private ScannerJob currentJob;
    private ExecutorService mainExecutor;

    // Private constructor prevents instantiation.
    private ScanService() {
        new HashMap<>();
        new Handler(Looper.getMainLooper());
        new ArrayList<>();
        // Single-thread executor handed out by getMainExecutor, so work queued on it runs one task
        // at a time in submission order.
        mainExecutor = Executors.newSingleThreadExecutor();
    }

    public static void notifyJobState(ScanService scanService, Consumer consumer, Integer integer) {
        try {
            HnLog.info("[ProtocolShelf][HonorScannerService]", "startScanJobInner... state=" + integer);
            Intent intent = new Intent("action_update_scan_job_state");
            intent.putExtra("extra_job_state", integer);
            intent.putExtra("extra_job_temp_file", scanService.currentJob.getFilePath());
            consumer.accept(intent);
        } catch (RuntimeException ex) {
            HnLog.error("[ProtocolShelf][HonorScannerService]", "callback exception: " + ex.getMessage());
            Intent intent = new Intent();
            intent.putExtra("extra_job_state", integer);
            intent.putExtra("extra_job_temp_file", scanService.currentJob.getFilePath());
            consumer.accept(intent);
        }
    }

    public static ScanService getInstance() {
        if (instance == null) {
            synchronized (ScanService.class) {
                if (instance == null) {
                    instance = new ScanService();
                }
            }
        }
        return instance;
    }

    public final ExecutorService getMainExecutor() {
        return this.mainExecutor;
    }

    public final synchronized void cancelScanJob(ScanJobId jobId, Consumer<Intent> consumer, boolean isSpecificError) {
        final String EXTRA_JOB_STATE = "extra_job_state";
        // Only the current job can be cancelled; a stale or unknown id goes to the immediate reply
        // below.
        if (currentJob != null && currentJob.getJobId().equals(jobId)) {
            HnLog.debug("[ProtocolShelf][HonorScannerService]", "start cancelling...");
            if (cancelExecutor == null) {
                cancelExecutor = Executors.newSingleThreadExecutor();
            }

            ScannerJob job = currentJob;
            ExecutorService executor = cancelExecutor;
            ScanService service = this;
            int consumerID = 1;
            ConsumerDispatcher cDispatcher = new ConsumerDispatcher(consumerID, (java.util.function.Consumer<Integer>) integer -> {
                HnLog.info("[ProtocolShelf][HonorScannerService]", "cancelJobInner... state=" + integer);
                Intent intent = new Intent("action_update_scan_job_state");
                intent.putExtra(EXTRA_JOB_STATE, integer);
                intent.putExtra("extra_job_temp_file", job.getFilePath());
                consumer.accept(intent);
                synchronized (service) {
                    // This check keeps a job started after this cancel was queued from being
                    // cleared.
                    if (service.currentJob == job) {
                        service.currentJob = null;
                    }
                    executor.shutdown();
                    // Clearing the field only when it still holds this executor means the next
                    // cancel creates a fresh executor instead of reusing a shut-down one.
                    if (service.cancelExecutor == executor) {
                        service.cancelExecutor = null;
                    }
                }
            });

            HnLog.debug("ScanJob", "cancel");
            getInstance().cancelExecutor.submit(new ScannerJob.CancelJobTask(job, cDispatcher, isSpecificError));
            return;
        } else {
            Intent intent = new Intent("action_update_scan_job_state");
            intent.putExtra(EXTRA_JOB_STATE, 6);
            // A cancel failure is reported against the running job's device when some other job is
            // active and the caller did not flag isSpecificError; the caller still gets state 6
            // either way.
            if (!isSpecificError && this.currentJob != null) {
                PrinterDfxReporter.reportCancelScanFail(this.currentJob.getDevice(), 600401, null);
            }
            consumer.accept(intent);
            return;
        }
    }

    public final ScanJobId startScanJob(PrinterDevice device, ScanSettings settings, PrinterDispatchConsumer callback) {
        if (startExecutor == null) {
            startExecutor = Executors.newSingleThreadExecutor();
        }

        ScannerJob job = new ScannerJob(device, settings);
        // Replacing currentJob first makes this job the one a later cancelScanJob matches by id.
        currentJob = job;
        // The job's state goes to the caller as the same update intent the cancel path sends.
        ScanService service = this;
        java.util.function.Consumer<Integer> printJobCallback = state -> {
            Intent intent = new Intent("action_update_scan_job_state");
            intent.putExtra("extra_job_state", state);
            intent.putExtra("extra_job_temp_file", job.getFilePath());
            callback.accept(intent);
        };
        HnLog.debug("ScanJob", "start");
        getInstance().startExecutor.submit(new ScannerJob.ScanJobTask(job, new TaskConsumer(0, printJobCallback)));
        return this.currentJob.getJobId();
    }

}
