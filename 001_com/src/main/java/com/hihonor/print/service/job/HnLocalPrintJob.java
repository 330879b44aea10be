/*
 * Drives one print job through a small state machine on the print service's main thread. start
 * looks the printer up in the printer cache or starts discovery. Device info, from the cache or
 * from a capabilities request, moves the job to delivery, where the nearby printer wrapper
 * receives a PrintJob built from the job's attributes. Printer statuses are posted back to the
 * main handler and mapped onto HnPrintJob states. Every ending path goes through finish, which
 * stops discovery, cancels both timeouts, releases the Wi-Fi lock and tells onEnded; each callback
 * checks mState first, so events that arrive after a state change are dropped.
 */
package com.hihonor.print.service.job;

import android.os.Message;
import android.print.PrintAttributes;

import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.status.PrintStatus;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.DelayedAction;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.device.HnCapabilitiesCache;
import com.hihonor.print.service.device.HnLocalPrinter;
import com.hihonor.print.service.discovery.DiscoveredPrinter;
import com.hihonor.print.service.discovery.Discovery;
import com.hihonor.print.service.wrapper.NearbyPrinterWrapper;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.function.Consumer;

/**
 * Prints one job on a printer of the print assistant: finds the printer (cache or discovery),
 * gets its device info, hands the job to the printer service, lets the client write the
 * document into the printer service's pipe, and follows the printer's status to the end.
 * Runs on the print service's main thread.
 */
public class HnLocalPrintJob implements Discovery.Listener {
    private static final String TAG = "HnLocalPrintJob";

    /**
     * Limits the time from start until usable device info arrives, covering both discovery and the
     * capabilities request.
     */
    private static final int DISCOVERY_TIMEOUT = 30 * 1000;
    /**
     * How long a cancel sent to the printer service may wait for a final status before the job is
     * reported as cancelled anyway.
     */
    private static final int CANCEL_TIMEOUT = 10 * 1000;

    /**
     * States only move forward: DEFAULT until start, then DISCOVERY, CAPABILITIES, DELIVERING,
     * optionally CANCEL, and DONE once finish has run, so a restart needs copy.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_DISCOVERY = 1;
    private static final int STATE_CAPABILITIES = 2;
    private static final int STATE_DELIVERING = 3;
    private static final int STATE_CANCEL = 4;
    private static final int STATE_DONE = 5;

    // Job states the client sees
    private static final int JOB_STARTED = 3;
    private static final int JOB_COMPLETED = 5;
    private static final int JOB_FAILED = 6;
    private static final int JOB_CANCELED = 7;

    // Printer service print status
    private static final int PRINT_STATUS_PRINTING = 1;
    private static final int PRINT_STATUS_FAILED = 4;
    private static final int PRINT_STATUS_SUCCEEDED = 5;
    private static final int PRINT_STATUS_CANCELED = 7;
    /**
     * The printer service asks for the document; this status carries the descriptor the client
     * writes into.
     */
    private static final int PRINT_STATUS_SYNC_FILE = 9;

    private final HnPrintServiceAdapter mPrintServiceAdapter;
    private final HnPrintJob mPrintJob;
    private int mState = STATE_DEFAULT;
    /**
     * Stays -1 until delivery starts; cancel passes it to cancelPrintJob.
     */
    private int mNearbyJobId = -1;
    private DelayedAction mDiscoveryTimeout;
    private DelayedAction mCancelTimeout;
    /**
     * Set in start before any path can call finish, because cached device info can end the job
     * synchronously inside start.
     */
    private Consumer<HnLocalPrintJob> mOnEnded;

    public HnLocalPrintJob(HnPrintServiceAdapter printServiceAdapter, HnPrintJob printJob) {
        mPrintServiceAdapter = printServiceAdapter;
        mPrintJob = printJob;
    }

    public HnPrintJob getPrintJob() {
        return mPrintJob;
    }

    public HnPrintJobId getId() {
        return mPrintJob.getId();
    }

    /**
     * A new, not started job for the same print job (for a restart).
     *
     * @return the new job
     */
    HnLocalPrintJob copy() {
        // The copy begins in STATE_DEFAULT with no timeouts or listener, as start requires, and
        // shares the same HnPrintJob and client.
        return new HnLocalPrintJob(mPrintServiceAdapter, mPrintJob);
    }

    /**
     * Starts the job; onEnded is told once, when the job has completed, failed or was cancelled.
     *
     * @param onEnded told when the job ends
     */
    void start(Consumer<HnLocalPrintJob> onEnded) {
        HnPrintSdkLog.i(TAG, "start() " + getId());
        // A second start, or a start after the job ended, is ignored, so discovery and the Wi-Fi
        // lock are not taken twice.
        if (mState != STATE_DEFAULT) {
            HnPrintSdkLog.w(TAG, "Invalid start state " + mState);
            return;
        }
        mOnEnded = onEnded;
        mPrintJob.setState(JOB_STARTED, null, 0);
        // Paired with unlockWifi in finish.
        mPrintServiceAdapter.lockWifi();
        // Set before discovery starts because onPrinterFound drops printers unless the state is
        // DISCOVERY.
        mState = STATE_DISCOVERY;
        // Scheduled before the cache lookup; handlePrinterDeviceInfo cancels it again once
        // delivery begins.
        mDiscoveryTimeout = mPrintServiceAdapter.delay(DISCOVERY_TIMEOUT, this::onDiscoveryTimeout);
        HnLocalPrinter printer = mPrintServiceAdapter.getHnPrinterCache()
                .getPrinterByPrinterId(mPrintJob.getJobInfo().getPrinterId());
        // A cached printer with device info skips discovery and the capabilities request.
        if (printer != null && printer.getPrinterDeviceInfo() != null) {
            mState = STATE_CAPABILITIES;
            handlePrinterDeviceInfo(printer.getPrinterDeviceInfo());
        } else {
            mPrintServiceAdapter.getConfiguredDiscovery().start(this);
        }
    }

    /**
     * Cancels the job: at once before it reached the printer, else through the printer service
     * (ended by its status or by a timeout).
     */
    void cancel() {
        HnPrintSdkLog.i(TAG, "cancel() " + getId() + " in state " + mState);
        // Before delivery nothing has reached the printer service, so the job ends as cancelled at
        // once; in DEFAULT, CANCEL or DONE the call does nothing.
        if (mState == STATE_DISCOVERY || mState == STATE_CAPABILITIES) {
            finish(JOB_CANCELED, null, 0);
        } else if (mState == STATE_DELIVERING) {
            // Switched first so that a FAILED status produced by the cancel is reported as
            // cancelled in handleStatus.
            mState = STATE_CANCEL;
            NearbyPrinterWrapper wrapper = mPrintServiceAdapter.getNearbyPrinterWrapper();
            if (wrapper != null) {
                wrapper.cancelPrintJob(mNearbyJobId);
            }
            // If no final status arrives in time, onCancelTimeout ends the job as cancelled.
            mCancelTimeout = mPrintServiceAdapter.delay(CANCEL_TIMEOUT, this::onCancelTimeout);
        }
    }

    @Override
    public void onPrinterFound(DiscoveredPrinter printer) {
        PrinterId printerId = mPrintJob.getJobInfo().getPrinterId();
        // Only the first matching printer is used: the state leaves DISCOVERY right after, so
        // repeated reports are ignored.
        if (mState != STATE_DISCOVERY || printer == null
                || !printer.getId(mPrintServiceAdapter.getHnPrintService()).equals(printerId)) {
            return;
        }
        mState = STATE_CAPABILITIES;
        HnCapabilitiesCache capabilitiesCache = mPrintServiceAdapter.getHnCapabilitiesCache();
        PrinterDeviceInfo deviceInfo = capabilitiesCache.get(printer.getDeviceId());
        if (deviceInfo != null) {
            handlePrinterDeviceInfo(deviceInfo);
            return;
        }
        capabilitiesCache.requestCapabilities(printer, new HnCapabilitiesCache.OnCapabilitiesCallback() {
            @Override
            public void onCapabilities(PrinterDeviceInfo printerDeviceInfo) {
                handlePrinterDeviceInfo(printerDeviceInfo);
            }

            @Override
            public void onCapabilitiesFail(String errorCode) {
                // The request may fail after a timeout or cancel already ended the job; then
                // nothing is reported again.
                if (mState == STATE_CAPABILITIES) {
                    finish(JOB_FAILED, errorCode, 0);
                }
            }
        });
    }

    private void handlePrinterDeviceInfo(PrinterDeviceInfo deviceInfo) {
        // Drops device info that arrives after the job was cancelled, timed out or already
        // delivered.
        if (mState != STATE_CAPABILITIES) {
            return;
        }
        // Device info without print capabilities fails the job.
        if (deviceInfo == null || deviceInfo.getPrintCapabilitiesInfo() == null) {
            finish(JOB_FAILED, null, 0);
            return;
        }
        if (mDiscoveryTimeout != null) {
            mDiscoveryTimeout.cancel();
        }
        mState = STATE_DELIVERING;
        NearbyPrinterWrapper wrapper = mPrintServiceAdapter.getNearbyPrinterWrapper();
        // Each status is posted to the main handler rather than handled in the callback, so
        // handleStatus runs on the same thread as cancel and the timeouts, and only after
        // mNearbyJobId is assigned; a missing wrapper gives -1.
        mNearbyJobId = wrapper == null ? -1 : wrapper.startPrintJob(deviceInfo.getNodeId(), createNearbyPrintJob(),
                status -> Message.obtain(mPrintServiceAdapter.getMainHandler(), () -> handleStatus(status))
                        .sendToTarget());
        // A negative id, from the wrapper or from its absence, means the printer service did not
        // take the job.
        if (mNearbyJobId < 0) {
            finish(JOB_FAILED, null, 0);
        }
    }

    private PrintJob createNearbyPrintJob() {
        HnPrintJobInfo jobInfo = mPrintJob.getJobInfo();
        PrintJob job = new PrintJob();
        job.setPrintFileName(jobInfo.getLabel());
        // Copies below 1 are raised to 1, so a count of 0 prints one copy.
        job.setCopies(Math.max(jobInfo.getCopies(), 1));
        HnPrintAttributes attributes = jobInfo.getAttributes();
        // Without attributes the PrintJob keeps its own defaults for all settings below.
        if (attributes != null) {
            if (attributes.getMediaSize() != null) {
                job.setMediaSize(attributes.getMediaSize());
            }
            if (attributes.getMinMargins() != null) {
                job.setMargins(attributes.getMinMargins());
            }
            if (attributes.getResolution() != null) {
                job.setResolution(attributes.getResolution());
            }
            // Any color mode other than COLOR is sent as monochrome.
            job.setColorMode(attributes.getColorMode() == PrintAttributes.COLOR_MODE_COLOR
                    ? "color_color" : "color_monochrome");
            job.setDuplex(toDuplexValue(attributes.getDuplexMode()));
            job.setOrientation(attributes.isPortrait() ? "orientation_portrait" : "orientation_landscape");
            // Any non-zero borderless value selects borderless printing.
            job.setBorderMode(attributes.getBorderless() != 0 ? "border_borderless" : "border_bordered");
            job.setPrintQuality(attributes.getPrintQuality());
        }
        return job;
    }

    private static String toDuplexValue(int duplexMode) {
        switch (duplexMode) {
            case PrintAttributes.DUPLEX_MODE_LONG_EDGE:
                return "duplex_long_edge";
            case PrintAttributes.DUPLEX_MODE_SHORT_EDGE:
                return "duplex_short_edge";
            // DUPLEX_MODE_NONE and any unknown value map to no duplex.
            default:
                return "duplex_none";
        }
    }

    private void handleStatus(PrintStatus status) {
        // Statuses still queued on the handler when the job has ended are dropped, so the end is
        // not reported a second time.
        if (status == null || mState == STATE_DONE) {
            return;
        }
        HnPrintSdkLog.i(TAG, "handleStatus " + status.getStatus());
        switch (status.getStatus()) {
            case PRINT_STATUS_SYNC_FILE:
                // Fails the job when there is no client, no descriptor, or a remote error while
                // the client writes.
                if (!mPrintJob.writeData(status.getFileDescriptor())) {
                    finish(JOB_FAILED, "no document", 0);
                }
                break;
            case PRINT_STATUS_PRINTING:
                mPrintJob.setProgress(status.getCurrentPage(), status.getPages(), status.getCurrentCopy(),
                        status.getCopies(), status.getCustomInfo());
                break;
            case PRINT_STATUS_SUCCEEDED:
                finish(JOB_COMPLETED, status.getReasonStr(), status.getReason());
                break;
            case PRINT_STATUS_FAILED:
                // While a cancel is pending, a failure is taken as the cancel's result and
                // reported as cancelled.
                finish(mState == STATE_CANCEL ? JOB_CANCELED : JOB_FAILED, status.getReasonStr(),
                        status.getReason());
                break;
            case PRINT_STATUS_CANCELED:
                finish(JOB_CANCELED, status.getReasonStr(), status.getReason());
                break;
            default:
                break;
        }
    }

    private void onDiscoveryTimeout() {
        // A job that is already delivering, cancelling or done is left alone.
        if (mState == STATE_DISCOVERY || mState == STATE_CAPABILITIES) {
            HnPrintSdkLog.i(TAG, "Discovery timeout");
            finish(JOB_FAILED, "printer not found", 0);
        }
    }

    private void onCancelTimeout() {
        // Only a cancel still waiting for the printer service's answer is ended here.
        if (mState == STATE_CANCEL) {
            HnPrintSdkLog.i(TAG, "Cancel timeout");
            finish(JOB_CANCELED, null, 0);
        }
    }

    private void finish(int jobState, String status, int reason) {
        HnPrintSdkLog.i(TAG, "finish() " + getId() + " jobState=" + jobState);
        // Discovery is stopped even on the cached path where it never started, so every exit
        // releases the same things.
        mPrintServiceAdapter.getConfiguredDiscovery().stop(this);
        if (mDiscoveryTimeout != null) {
            mDiscoveryTimeout.cancel();
        }
        if (mCancelTimeout != null) {
            mCancelTimeout.cancel();
        }
        mPrintServiceAdapter.unlockWifi();
        // DONE is set before the client and onEnded hear of the end, so events arriving afterwards
        // are ignored.
        mState = STATE_DONE;
        mPrintJob.setState(jobState, status, reason);
        if (mOnEnded != null) {
            // Called last, after everything is released, so the consumer may start a copy of this
            // job at once.
            mOnEnded.accept(this);
        }
    }
}
