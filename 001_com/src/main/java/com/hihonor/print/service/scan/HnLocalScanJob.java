/*
 * Runs one scan job through a state machine kept in mState. start() locks Wi-Fi, arms a discovery
 * timeout, and takes the printer either from the local printer cache or from mDNS discovery;
 * onPrinterFound keeps only the job's own printer. Capabilities come from the capabilities cache
 * or from an async request. Once scan capabilities are present, deliver() builds a ScanJob from
 * the job's settings and hands it to the nearby printer wrapper, whose status callbacks are
 * reposted to the main handler. finish() stops discovery, cancels both timeouts, unlocks Wi-Fi,
 * reports the end state to the client and frees the job's slot in HnScanJobManager.
 */
package com.hihonor.print.service.scan;

import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.print.HnScanJobId;
import com.hihonor.print.HnScanJobInfo;
import com.hihonor.print.HnScanSettings;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.DelayedAction;
import com.hihonor.print.service.HnPrintService;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.IHnPrintServiceClient;
import com.hihonor.print.service.device.HnCapabilitiesCache;
import com.hihonor.print.service.device.HnLocalPrinter;
import com.hihonor.print.service.device.HnLocalPrinterCache;
import com.hihonor.print.service.discovery.DiscoveredPrinter;
import com.hihonor.print.service.discovery.Discovery;
import com.hihonor.print.service.wrapper.NearbyPrinterWrapper;
import com.hihonor.print.util.HnPrintSdkLog;


/**
 * HnLocalScanJob 扫描任务类
 */

public class HnLocalScanJob implements Discovery.Listener {

    private static final String TAG = "HnLocalScanJob";

    /**
     * Passed to the adapter's delay in start(); onDiscoveryTimeout ends the job only while still
     * in STATE_DISCOVERY, and handlePrinterDeviceInfo cancels it once usable info arrives.
     */
    private static final int DISCOVERY_TIMEOUT = 60000;

    /**
     * Grace period armed by cancel() during delivery: if no CANCELLED status arrives in time,
     * onCancelTimeout ends the job itself.
     */
    private static final int CANCEL_TIMEOUT = 20000;

    private static final int INVALID_JOB_ID = -1;

    /**
     * STATE_DEFAULT and STATE_INIT are both 0, so the constructor's STATE_INIT satisfies the
     * STATE_DEFAULT check in start().
     */
    private static final int STATE_DEFAULT = 0;

    private static final int STATE_DISCOVERY = 1; // 查找打印机

    private static final int STATE_CAPABILITIES = 2; // 查找打印机能力

    private static final int STATE_DELIVERING = 3; // 下发扫描任务

    /**
     * Set by cancel() or by a CANCELLED status; it makes finish report 4 instead of 6 and makes a
     * late SCANNING status be ignored.
     */
    private static final int STATE_CANCEL = 4;

    /**
     * After finish, start() refuses to rerun (the state is not STATE_DEFAULT), and cancel() and
     * both timeouts do nothing.
     */
    private static final int STATE_DONE = 5;

    private static final int STATE_INIT = 0;

    private final HnPrintServiceAdapter mPrintServiceAdapter;

    private final HnScanJobInfo mScanJobInfo;

    private final IHnPrintServiceClient mPrintServiceClient;

    /**
     * Stays -1 until deliver(); cancel() passes this id to the wrapper.
     */
    private int mNearbyJobId = INVALID_JOB_ID;

    private int mState;

    private DelayedAction mDiscoveryTimeout;

    private DelayedAction mCancelTimeout;

    /**
     * Set only after handlePrinterDeviceInfo has checked that scan capabilities are present.
     */
    private PrinterDeviceInfo mPrinterDeviceInfo;

    /**
     * HnLocalScanJob 构造函数
     *
     * @param associate           HnPrintServiceAdapter
     * @param printJob            HnScanJobInfo
     * @param iHnPrintServiceClient IHnPrintServiceClient
     */
    public HnLocalScanJob(HnPrintServiceAdapter associate, HnScanJobInfo printJob,
                          IHnPrintServiceClient iHnPrintServiceClient) {
        mPrintServiceAdapter = associate;
        mScanJobInfo = printJob;
        mPrintServiceClient = iHnPrintServiceClient;
        mState = STATE_INIT;
    }

    /**
     * Copies six fields (color mode, content type, format, resolution, height, width) from the
     * job's scan settings into a new ScanJob.
     */
    private ScanJob createNearbyPrintJob() {
        HnScanSettings scanSettings = mScanJobInfo.getScanSettings();
        ScanJob job = new ScanJob();
        job.setColorMode(scanSettings.getColorMode());
        job.setContentType(scanSettings.getContentType());
        job.setDocumentFormat(scanSettings.getDocumentFormat());
        job.setResolution(scanSettings.getResolution());
        job.setScanHeight(scanSettings.getScanHeight());
        job.setScanWidth(scanSettings.getScanWidth());
        return job;
    }

    private void deliver() {
        // Without a device or its scan capabilities, the job fails at once with no call to the
        // wrapper.
        if (mPrinterDeviceInfo != null && mPrinterDeviceInfo.getScanCapabilitiesInfo() != null) {
            mState = STATE_DELIVERING;
            String nodeId = mPrinterDeviceInfo.getNodeId();
            ScanJob nearbyJob = createNearbyPrintJob();

            // Status updates from the wrapper are not handled inline; postDeliverStatus reposts
            // them to the main handler before handleJobStatus sees them.
            mNearbyJobId = mPrintServiceAdapter.getNearbyPrinterWrapper()
                    .startScanJob(nodeId, nearbyJob, status -> postDeliverStatus(this, status));
            // A negative id means the job was not accepted, so a FAILED status is made up and sent
            // through the normal status path, which ends in finish(false, null).
            if (mNearbyJobId < 0) {
                ScanStatus scanStatus = new ScanStatus();
                scanStatus.setStatus(ScanStatus.STATUS_FAILED);
                handleJobStatus(scanStatus);
            }
        } else {
            finish(false, null);
        }
    }

    private void finish(boolean success, ParcelFileDescriptor fd) {
        HnPrintSdkLog.i(TAG, "finish() success=" + success);
        mPrintServiceAdapter.getMdnsDiscovery().stop(this);
        if (mDiscoveryTimeout != null) {
            mDiscoveryTimeout.cancel();
        }
        if (mCancelTimeout != null) {
            mCancelTimeout.cancel();
        }
        mPrintServiceAdapter.unlockWifi();
        int state;
        // The reported state is picked in order: success gives 2, otherwise STATE_CANCEL gives 4,
        // and any other failure gives 6. For example, a cancel during discovery reaches here with
        // mState == STATE_CANCEL and reports 4.
        if (success) {
            state = 2;
        } else if (mState == STATE_CANCEL) {
            state = 4;
        } else {
            state = 6;
        }

        // With no client, the job info's state is left unchanged as well.
        if (mPrintServiceClient != null) {
            mScanJobInfo.setState(state);
            try {
                mPrintServiceClient.onScanJobStateChanged(getId(), state, fd);
            } catch (RemoteException e) {
                HnPrintSdkLog.e(TAG, "onScanJobStateChanged error, " + e.getMessage());
            }
        }
        mState = STATE_DONE;
        // Clearing the manager's slot lets the next startScanJob with a different id be accepted.
        mPrintServiceAdapter.getHnScanJobManager().endScanJob(getId());
        HnPrintSdkLog.i(TAG, "finish() done");
    }

    private void handleJobStatus(ScanStatus status) {
        HnPrintSdkLog.i(TAG, "handleJobStatus(), status = " + status.getStatus());
        switch (status.getStatus()) {
            // Once a cancel is under way, SCANNING must not push the client state back to started.
            case ScanStatus.STATUS_SCANNING:
                if (mState == STATE_CANCEL) {
                    break;
                } else {
                    setJobStarted();
                    break;
                }
            case ScanStatus.STATUS_FINISHED:
                finish(true, status.getFileDescriptor());
                break;
            case ScanStatus.STATUS_FAILED:
                finish(false, null);
                break;
            case ScanStatus.STATUS_CANCELLING:
                setJobCancelling();
                break;
            // mState is set before finish so the client is told 4 (cancelled) instead of 6.
            case ScanStatus.STATUS_CANCELLED:
                mState = STATE_CANCEL;
                finish(false, null);
                break;
            case ScanStatus.STATUS_UNAVAILABLE:
                HnPrintSdkLog.i(TAG, "STATUS_UNAVAILABLE, ignore...");
                finish(false, null);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first matching find acts. The state moves to STATE_CAPABILITIES before any request,
     * so later finds return early. A cached PrinterDeviceInfo is used at once; otherwise the
     * capabilities callback supplies it, and a failed request goes in as null.
     */
    private void handleOnPrinterFound(DiscoveredPrinter foundPrinter) {
        if (mState != STATE_DISCOVERY) {
            return;
        }
        mState = STATE_CAPABILITIES;
        HnCapabilitiesCache capabilitiesCache = mPrintServiceAdapter.getHnCapabilitiesCache();
        PrinterDeviceInfo deviceInfo = capabilitiesCache.get(foundPrinter.getDeviceId());
        if (deviceInfo != null) {
            handlePrinterDeviceInfo(deviceInfo);
        } else {
            capabilitiesCache.requestCapabilities(foundPrinter, new HnCapabilitiesCache.OnCapabilitiesCallback() {
                @Override
                public void onCapabilities(PrinterDeviceInfo printerDeviceInfo) {
                    handlePrinterDeviceInfo(printerDeviceInfo);
                }

                @Override
                public void onCapabilitiesFail(String deviceId) {
                    handlePrinterDeviceInfo(null);
                }
            });
        }
    }

    /**
     * Reached from start() or from a capabilities callback. Info arriving in any state other than
     * STATE_CAPABILITIES is ignored.
     */
    private void handlePrinterDeviceInfo(PrinterDeviceInfo deviceInfo) {
        HnPrintSdkLog.d(TAG, "handleOnPrinterFound deviceInfo: " + deviceInfo);
        if (mState != STATE_CAPABILITIES) {
            return;
        }
        // Missing info and info without scan capabilities both fail the job; a failed capabilities
        // request arrives here as null.
        if (deviceInfo == null || deviceInfo.getScanCapabilitiesInfo() == null) {
            finish(false, null);
            return;
        }
        HnPrintSdkLog.i(TAG, "Starting scan of " + mScanJobInfo);
        // mDNS discovery keeps running until finish; only the timeout is dropped here.
        if (mDiscoveryTimeout != null) {
            mDiscoveryTimeout.cancel();
        }
        mPrinterDeviceInfo = deviceInfo;
        deliver();
    }

    /**
     * Any state other than STATE_CANCEL means a final status already ended the job, so the timer
     * does nothing.
     */
    private void onCancelTimeout() {
        HnPrintSdkLog.i(TAG, "Cancel timeout");
        if (mState == STATE_CANCEL) {
            finish(false, null);
        }
    }

    private void processDeliverStatus(ScanStatus status) {
        handleJobStatus(status);
    }

    /**
     * Message.obtain with a Runnable sets it as the message callback, so the status is handled on
     * the main handler's thread in queue order.
     */
    private void sendStatusToMainHandler(ScanStatus scanStatus) {
        Message.obtain(mPrintServiceAdapter.getMainHandler(),
                () -> handleDeliverStatus(this, scanStatus))
                .sendToTarget();
    }

    private void onDiscoveryTimeout() {
        HnPrintSdkLog.i(TAG, "Discovery timeout");
        if (mState == STATE_DISCOVERY) {
            finish(false, null);
        }
    }


    /**
     * Reports 3 to the client only when the job info is in state 1; from any other state, or with
     * no client, nothing is sent. Repeated calls from cancel() and a CANCELLING status therefore
     * notify at most once.
     */
    private void setJobCancelling() {
        HnPrintSdkLog.i(TAG, "setJobCancelling");
        if (mPrintServiceClient == null) {
            return;
        }

        if (mScanJobInfo.getState() != 1) {
            return;
        }
        mScanJobInfo.setState(3);
        try {
            mPrintServiceClient.onScanJobStateChanged(getId(), 3, null);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "onScanJobStateChanged error, " + e.getMessage());
        }

    }

    private void setJobStarted() {
        HnPrintSdkLog.i(TAG, "setJobStarted");
        if (mPrintServiceClient == null) {

            return;
        }
        // Only states -1 and 0 move to 1, so the call in start() and each later SCANNING status
        // notify the client at most once.
        if (mScanJobInfo.getState() == -1
                || mScanJobInfo.getState() == 0) {
            mScanJobInfo.setState(1);
            try {
                mPrintServiceClient.onScanJobStateChanged(getId(), 1, null);
            } catch (RemoteException e) {
                HnPrintSdkLog.e(TAG, "onScanJobStateChanged error, " + e.getMessage());
            }
        }
    }

    /**
     * 取消任务
     */
    public void cancel() {
        HnPrintSdkLog.i(TAG, "cancel() " + mScanJobInfo + " in state " + mState);
        // Before delivery there is no remote job, so the job ends at once. During delivery the
        // wrapper is asked to cancel, and the job waits for a CANCELLED status or the cancel
        // timeout. In any other state the call is ignored.
        if (mState == STATE_DISCOVERY || mState == STATE_CAPABILITIES) {
            mState = STATE_CANCEL;
            finish(false, null);
        } else if (mState == STATE_DELIVERING) {
            mState = STATE_CANCEL;
            setJobCancelling();
            NearbyPrinterWrapper wrapper = mPrintServiceAdapter.getNearbyPrinterWrapper();
            if (wrapper != null) {
                wrapper.cancelScanJob(mNearbyJobId);
            }
            mCancelTimeout = mPrintServiceAdapter.delay(CANCEL_TIMEOUT,
                    () -> runCancelTimeout(this));

        }
    }

    /**
     * getId
     *
     * @return HnScanJobId
     */
    @Nullable
    public HnScanJobId getId() {
        // Null when there is no job info; the manager compares ids with Objects.equals, so null
        // ids match each other.
        if (mScanJobInfo != null) {
            return mScanJobInfo.getId();
        } else {
            return null;
        }
    }

    /**
     * onPrinterFound
     *
     * @param printer DiscoveredPrinter
     */
    @Override
    public void onPrinterFound(DiscoveredPrinter printer) {
        HnPrintSdkLog.i(TAG, "onPrinterFound, printer = " + printer);
        PrinterId printerId = mScanJobInfo.getPrinterId();
        HnPrintSdkLog.i(TAG, "onPrinterFound, scan job printerId = " + printerId);
        HnPrintService printService = mPrintServiceAdapter.getHnPrintService();
        // The discovered printer's id is built through the print service and compared with the id
        // in the job info; null printers and other printers are ignored.
        if (printer != null && printer.getId(printService).equals(printerId)) {
            handleOnPrinterFound(printer);
        }
    }

    /**
     * start()
     */
    public void start() {
        HnPrintSdkLog.i(TAG, "start() " + mScanJobInfo);
        // A job runs once: start() works only from the initial state.
        if (mState != STATE_DEFAULT) {
            HnPrintSdkLog.w(TAG, "Invalid start state " + mState);
            return;
        }
        // The client is told the job started before any printer is found.
        setJobStarted();

        mPrintServiceAdapter.lockWifi();
        mState = STATE_DISCOVERY;
        // The discovery timeout is armed before the cache lookup; on the cached path,
        // handlePrinterDeviceInfo cancels it again once scan capabilities are found.
        mDiscoveryTimeout = mPrintServiceAdapter.delay(DISCOVERY_TIMEOUT,
                () -> runDiscoveryTimeout(this));

        HnLocalPrinterCache cache = mPrintServiceAdapter.getHnPrinterCache();
        HnLocalPrinter printer = null;
        if (cache != null && mScanJobInfo != null) {
           printer = cache.getPrinterByPrinterId(mScanJobInfo.getPrinterId());
        }
        if (printer != null) {
            // A cached printer skips mDNS discovery. The state is set first because
            // handlePrinterDeviceInfo ignores info in any other state.
            mState = STATE_CAPABILITIES;
            handlePrinterDeviceInfo(printer.getPrinterDeviceInfo());
        } else {
            mPrintServiceAdapter.getMdnsDiscovery().start(this);
        }
    }

    // Entry points invoked by the shared dispatcher classes
    public static void postDeliverStatus(HnLocalScanJob scanJob, ScanStatus status) {
        // Called from the wrapper's status callback given in deliver().
        scanJob.sendStatusToMainHandler(status);
    }

    public static void handleDeliverStatus(HnLocalScanJob scanJob, ScanStatus status) {
        // Runs on the main handler, reached through sendStatusToMainHandler.
        scanJob.processDeliverStatus(status);
    }

    public static void runDiscoveryTimeout(HnLocalScanJob scanJob) {
        // Run by the delayed action armed in start().
        scanJob.onDiscoveryTimeout();
    }

    public static void runCancelTimeout(HnLocalScanJob scanJob) {
        // Run by the delayed action armed in cancel().
        scanJob.onCancelTimeout();
    }
}
