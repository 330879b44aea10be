/*
 * Drives one print job over a port 9100 socket with CLSS commands. printPage claims a process-wide
 * running flag and, when the status is 1, starts a PrintJobThread. runJob sends start job, an
 * optional job configuration, the configuration, then for each page an optional page configuration
 * followed by its data, and finally end job. sendStartJob blocks on lock until responseCode turns
 * positive, and that value becomes the job id, zero-padded to eight digits, on every later
 * command. Failures and cancels share the cancelled flag that each send loop checks, and status
 * changes pass through setStatusAndDetail, which remaps them once cancel() has set stopRequested.
 */
package sellania.printer.canon.job;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Port9100Socket;
import sellania.printer.canon.encoding.Charsets;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;
import sellania.printer.canon.support.Timeout;
import sellania.printer.canon.core.JobListener;
import sellania.printer.canon.core.PageItem;

/**
 * Print session that sends a job to the printer over a port 9100 socket using CLSS commands.
 */
public final class NetworkPrintJob extends PrintSession {

    /**
     * Claimed with compareAndSet in printPage, so a second job on any instance is refused while
     * the flag is set; printPage itself clears it only when it starts no thread.
     */
    public static final AtomicBoolean running = new AtomicBoolean();
    /**
     * A single zero byte written to the socket as a heartbeat while runJob waits for pages or for
     * the job to finish.
     */
    private static byte[] heartbeatByte = {0};
    /**
     * Monitor for sendStartJob's wait on responseCode; cancel() notifies it so the wait can end
     * without a reply.
     */
    public final Object lock = new Object();
    public String jobUuid;
    public JobListener listener;
    public boolean stopRequested;
    /**
     * Raw list of PageItem, set in printPage to the same list object as request.files, so the
     * blank pages runJob inserts also appear in the request.
     */
    public List mPageItemList;

    /**
     * True when CLSSUtility.getTray returns 1, 2 or 3; sendPageConfig uses it to choose between a
     * preparation value and a next-page value.
     */
    private boolean trayPresent;

    private Object listLock = new Object();

    /**
     * Volatile because send loops poll it while cancel() sets it from another thread; any send
     * failure also sets it, so it covers both a user cancel and an abort.
     */
    public volatile boolean cancelled;
    public boolean sending;
    public boolean jobEnded;

    public final CLSSMakeCommand commandBuilder = new CLSSMakeCommand();

    public String jobId;
    public boolean cancelSent;
    public int copyCount;
    /**
     * Starts at -1 and runJob resets it to -1; sendStartJob waits until it is positive and returns
     * it as the job id.
     */
    public final AtomicInteger responseCode = new AtomicInteger(-1);

    /**
     * runJob records each new jobUuid here with false before the start command is sent.
     */
    public final HashMap<String, Boolean> jobStates = new HashMap<>();
    /**
     * After end job, runJob polls the entry for its jobUuid and finishes once it reads false.
     */
    public final HashMap<String, Boolean> jobFlags = new HashMap<>();

    public StatusPollThread progress;

    public NetworkPrintJob(final PrintRequest request) {
        super(request);
    }

    /**
     * Builds the start-job command with the fixed job id "00000002", bit 0 of binInfo as key
     * misdetection and bit 1 as forced detection (binInfo 3 gives 1 and 2), writes it, then blocks
     * for a reply. Returns -1 on a build or write failure or a cancel during the write; otherwise
     * returns responseCode, which is still -1 if the wait ended by cancel or job end.
     */
    private int sendStartJob(final Port9100Socket sock, final int binInfo, final int hostEnv, final int appIndex) {
        String cmd;
        try {
            CLSSStartJobParam jobStart = new CLSSStartJobParam();

            jobStart.setServiceType(0);
            jobStart.setHostEnvID(hostEnv);
            jobStart.setJobID(String.format(Locale.ENGLISH, "%1$08d", 2));
            jobStart.setBidi("1");
            jobStart.setKeyMisdetection(binInfo & 1);
            jobStart.setForcepmdetection(binInfo & 2);
            jobStart.setUuid(jobUuid);
            jobStart.setApplicationID(appIndex);

            cmd = commandBuilder.getStartJob(jobStart);
        } catch (CLSS_Exception e) {
            Logger.error("");
            return -1;
        }

        byte[] raw = cmd.getBytes(Charsets.UTF8);
        // Each attempt writes the whole command from offset 0, and the loop leaves only when one
        // write reports the full length; a shorter count retries after a sleep unless cancelled.
        while (true) {
            int code = sock.write(cmd.getBytes(Charsets.UTF8), 0, raw.length);
            if (code == raw.length) {
                break;
            }

            if (code < 0) {
                Logger.error("");
                return -1;
            }
            if (cancelled) {
                return -1;
            }

            PrinterSession.sleep(100);
        }
        sending = true;
        // Wait until the printer answers with a job id
        synchronized (lock) {
            // The condition is re-checked after every wake-up, so an interrupted or spurious wake
            // keeps waiting; only a cancel, jobEnded or a positive responseCode ends it.
            while (!cancelled && !jobEnded && responseCode.get() <= 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.error("");
                }
            }
        }
        return responseCode.get();
    }

    /**
     * stopRequested makes later setStatusAndDetail calls map to the cancelled states, and the
     * notify releases a thread blocked in sendStartJob; notify wakes only one waiter.
     */
    @Override
    public final void cancel() {
        stopRequested = true;
        cancelled = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Builds one of four job-level commands by commandType (1 mode shift, 2 end job, 3 job
     * configuration, 4 configuration) with the job id zero-padded to eight digits, so 37 becomes
     * "00000037", and writes it in one call; any other type throws CLSS_Exception. Only a negative
     * write result counts as failure and is thrown.
     */
    private void sendJobCommand(
            final Port9100Socket sock, final int commandType, final int jobId
    ) throws CLSS_Exception {

        PrintRequest request = this.request;
        String cmd;
        switch (commandType) {
            case 1:
                CLSSModeShiftParam modeShift = new CLSSModeShiftParam();
                modeShift.setServiceType(0);
                modeShift.setIjMode("1");
                modeShift.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                cmd = commandBuilder.getModeShift(modeShift);
                break;
            case 2:
                CLSSEndJobParam endJob = new CLSSEndJobParam();

                endJob.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                endJob.setServiceType(0);

                cmd = commandBuilder.getEndJob(endJob);
                break;
            case 3:
                // Stays null when the printer does not take a date, so the job configuration is
                // built without one.
                String dateStr = null;

                if (request.dateSupported) {
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    dateStr = sdf.format(date);
                }

                int sideGuide = 0;
                int mediaDetection = 0;

                // Tray 1 gives side guide 2; trays 2 and 3 give side guide 3 and, when requested,
                // media detection 2; any other tray leaves both at 0.
                switch (CLSSUtility.getTray(request.toSettingsInfo())) {
                    case 1:
                        sideGuide = 2;
                        break;
                    case 2:
                    case 3:
                        if (request.mediaDetection) {
                            mediaDetection = 2;
                        }
                        sideGuide = 3;
                        break;
                }

                CLSSSetJobConfigurationParam jobConfig = new CLSSSetJobConfigurationParam();
                jobConfig.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                jobConfig.setDateTime(dateStr);
                jobConfig.setDeviceSideGuide(sideGuide);
                jobConfig.setMediaDetec(mediaDetection);

                cmd = commandBuilder.getSetJobConfiguration(jobConfig, request.jobToken);
                break;
            case 4:
                CLSSSetConfigurationParam setConfig = new CLSSSetConfigurationParam();
                setConfig.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                setConfig.setServiceType(0);
                setConfig.setPrintSettings(request.toSettingsInfo());

                cmd = commandBuilder.getSetConfiguration(setConfig, 1, request.jobToken);
                break;
            default:
                throw new CLSS_Exception();
        }

        byte[] bytes = cmd.getBytes(Charsets.UTF8);
        if (sock.write(bytes, 0, bytes.length) < 0) {
            Logger.error("");
            throw new CLSS_Exception();
        }
    }

    @Override
    public final String getJobName() {
        // Returns the jobId string field, not the numeric id that runJob gets back from the start
        // command.
        return jobId;
    }

    private void sendPageConfig(
            final Port9100Socket sock, final int jobid, final boolean nextPage
    ) throws CLSS_Exception {
        PrintRequest request = this.request;
        // Equals request.nextPage only when no tray is set and more pages follow; with no tray and
        // nextPage false, both values are 0 and nothing is sent.
        int nextPageOperat = !(trayPresent || !nextPage) ? request.nextPage : 0;
        // With a tray the page carries only the preparation value, since the next-page value above
        // is then always 0.
        int preration = trayPresent ? request.dvdPreparation : 0;

        if (nextPageOperat == 0 && preration == 0) {
            return;
        }

        CLSSSetPageConfigurationParam pageConfig = new CLSSSetPageConfigurationParam();
        pageConfig.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobid));
        pageConfig.setNextPage(nextPageOperat);
        pageConfig.setPreraration(preration);
        byte[] bytes = commandBuilder.getSetPageConfiguration(pageConfig).getBytes(Charsets.UTF8);
        if (sock.write(bytes, 0, bytes.length) < 0) {
            Logger.error("");
            throw new CLSS_Exception();
        }
    }

    /**
     * Runs a whole job on an open socket and returns 0 once the job flag clears with a status
     * other than 7, and -1 otherwise. fileIndex is the page count; atStart sends forwards while
     * waiting for pages still being added, and reverseOrder sets the order of the other branch. A
     * CLSS_Exception anywhere sets status 7 with detail 6, unless the detail is already 5, and
     * marks the job cancelled.
     */
    public static int runJob(NetworkPrintJob instance, Port9100Socket sock, boolean atStart, boolean reverseOrder, int fileIndex) {
        try {
            PrintRequest request = instance.request;
            // A fresh UUID per run keys jobStates and jobFlags, and resetting responseCode keeps a
            // reply from an earlier run from satisfying sendStartJob's wait.
            instance.jobUuid = UUID.randomUUID().toString();
            instance.jobStates.put(instance.jobUuid, false);
            instance.responseCode.set(-1);

            int jobId = instance.sendStartJob(sock, request.binInfo, request.hostEnvironment, request.hostApplicationIndex);
            // A non-positive id, including the -1 left by a cancel, goes to the catch block; after
            // cancel() setStatusAndDetail remaps that error status to 5 with detail 0.
            if (jobId <= 0) {
                throw new CLSS_Exception();
            }
            if (instance.cancelled) {
                return -1;
            }

            instance.setStatus(2);

            int tray = CLSSUtility.getTray(request.toSettingsInfo());
            instance.trayPresent = tray == 1 || tray == 2 || tray == 3;
            // Job configuration is sent only when there is a date or a tray with a side guide set;
            // the configuration command (type 4) is always sent.
            boolean sideGuideSet = instance.trayPresent && request.deviceSideGuide != 0;
            if (request.dateSupported || sideGuideSet) {
                instance.sendJobCommand(sock, 3, jobId);

                if (instance.cancelled) {
                    return -1;
                }
            }

            instance.sendJobCommand(sock, 4, jobId);
            if (instance.cancelled) {
                return -1;
            }

            // Pad with an empty page where needed
            boolean cleanupPending = request.cleanupPending;
            // An odd page count is made even with a blank page, placed first when atStart is set
            // and last otherwise, unless duplexPrint is 1 or 65535. For example, 3 pages become 4.
            // Otherwise cleanupPending appends one blank page.
            if (fileIndex % 2 == 1 && instance.request.settings.duplexPrint != 1 && instance.request.settings.duplexPrint != 65535) {
                if (atStart) {
                    instance.mPageItemList.add(0, new PageItem(null));
                } else {
                    instance.mPageItemList.add(new PageItem(null));
                }
                // Keeps the count in step with the list, so the loops below also send the blank
                // page, which sendFile renders as a white image because its uri is null.
                fileIndex++;
            } else if (cleanupPending) {
                instance.mPageItemList.add(new PageItem(null));
                fileIndex++;
            }

            // Counts copies down, so i == 1 marks the last copy; a copies value of 0 or less sends
            // no pages and goes straight to end job.
            for (int i = request.settings.copies; i > 0; i--) {
                // Send the pages either forwards or backwards for each copy
                if (atStart) {
                    for (int j = 0; j < fileIndex; j++) {
                        if (instance.cancelled) {
                            return -1;
                        }
                        synchronized (instance.listLock) {
                            // The list may still be growing, so this waits until it holds item j;
                            // each wait lasts at most 10 seconds and is followed by a heartbeat
                            // byte that keeps the socket in use.
                            while (instance.mPageItemList.size() < j + 1 && !instance.cancelled) {
                                try {
                                    instance.listLock.wait(10000);
                                    sock.write(heartbeatByte, 0, 1);
                                } catch (InterruptedException e) {
                                    Logger.error("");
                                }
                            }
                        }
                        if (instance.cancelled) {
                            return -1;
                        }
                        // An item can be in the list before its data is prepared, so its ready
                        // flag is polled until set or until the job is cancelled.
                        while (!((PageItem) instance.mPageItemList.get(j)).ready.get()) {
                            Logger.debug("Waiting for a file to be ready");
                            PrinterSession.sleep(200);
                            if (instance.cancelled) {
                                return -1;
                            }
                        }

                        // Asks for a next page except on the last page of the last copy; with 2
                        // copies and 3 pages only i = 1, j = 2 gives false.
                        boolean nextPage = i > 1 || j < fileIndex - 1;
                        instance.sendPageConfig(sock, jobId, nextPage);
                        instance.sendFile(sock, jobId, (PageItem) instance.mPageItemList.get(j));
                        if (instance.cancelled) {
                            return -1;
                        }
                    }
                } else {
                    // This branch expects the list to hold fileIndex items already and does not
                    // wait for it to grow.
                    for (int j = fileIndex - 1; j >= 0; j--) {
                        if (instance.cancelled) {
                            return -1;
                        }
                        // With 3 pages, reverseOrder false sends items 2, 1, 0 and reverseOrder
                        // true sends 0, 1, 2.
                        int realIndex = !reverseOrder ? j : fileIndex - j - 1;
                        while (!((PageItem) instance.mPageItemList.get(realIndex)).ready.get()) {
                            Logger.debug("Waiting for a file to be ready");
                            PrinterSession.sleep(200);
                            if (instance.cancelled) {
                                return -1;
                            }
                        }

                        // j reaches 0 on the last page this branch sends, so only i = 1, j = 0
                        // gives false.
                        boolean nextPage = i > 1 || j > 0;
                        instance.sendPageConfig(sock, jobId, nextPage);
                        instance.sendFile(sock, jobId, (PageItem) instance.mPageItemList.get(realIndex));
                        if (instance.cancelled) {
                            return -1;
                        }
                    }
                }
            }

            // A failed end job sets cancelled without throwing, so the wait below is skipped and
            // -1 is returned.
            instance.sendEndJob(sock, jobId);
            Timeout timeout = new Timeout(15000);
            // Once the timeout reports expired, a heartbeat byte is written on each pass until the
            // flag clears or the job is cancelled.
            while (!instance.cancelled) {
                if (!instance.jobFlags.get(instance.jobUuid).booleanValue()) {
                    instance.sending = false;
                    return instance.getStatus() == 7 ? -1 : 0;
                }
                if (timeout.isExpired()) {
                    Logger.debug("Send heartbeat");
                    if (sock.write(heartbeatByte, 0, 1) != 1) {
                        Logger.error("");
                    }
                }

                PrinterSession.sleep(200);
            }
            return -1;
        } catch (CLSS_Exception e) {
            Logger.error("");
            if (instance.getStatusDetail() != 5) {
                instance.setStatusAndDetail(7, 6);
            }
            instance.cancelled = true;
            return -1;
        }
    }

    /**
     * Streams one page: opens its data, sends a SendData header with the size, then copies the
     * stream to the socket in 4096-byte chunks. Any failure sets status 7 with detail 6 and sets
     * cancelled, while a cancel mid-stream leaves the status alone; once opened, the stream is
     * closed on every path.
     */
    private void sendFile(final Port9100Socket sock, final int jobId, final PageItem fileItem) {
        int available;
        InputStream is = null;
        try {

            if (fileItem.uri == null) {
                // A page with no uri is a padding page: a 100 by 100 white ARGB_8888 bitmap whose
                // raw pixels, 100 rows of getRowBytes each (40,000 bytes at 400 bytes a row),
                // become the data.
                Bitmap mBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                mBitmap.eraseColor(Color.argb(255, 255, 255, 255));

                ByteBuffer buffer = ByteBuffer.allocate(mBitmap.getHeight() * mBitmap.getRowBytes());
                mBitmap.copyPixelsToBuffer(buffer);

                is = new ByteArrayInputStream(buffer.array());
                available = is.available();
            } else {
                is = request.context.getContentResolver().openInputStream(fileItem.uri);
                if (is == null) {
                    Logger.error("");
                    throw new Exception("");
                }
                available = is.available();
            }
        } catch (Exception e) {
            Logger.error(e.toString());
            setStatusAndDetail(7, 6);
            cancelled = true;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.error(ex.toString());
                }
            }
            return;
        }

        // The header's size is the value available() returned at open, and the body is sent until
        // read() returns 0 or less.
        int streamLen = available;
        boolean stoppedByCancel = false;
        try {
            if (!sendDataHeader(sock, jobId, streamLen, request.printerType)) {
                Logger.error("");
                throw new Exception();
            }

            byte[] data = new byte[4096];
            Timeout timeout = new Timeout(1000);
            while (!cancelled) {
                // Once the timeout reports expired, each read is preceded by a sleep, which slows
                // the send.
                if (timeout.isExpired()) {
                    PrinterSession.sleep(200);
                }
                int len = is.read(data);
                if (len <= 0) {
                    return;
                }
                int offset = 0;
                int droplen;
                // sock.write may take fewer bytes than asked, so the offset advances by the count
                // it reports until the whole chunk is sent.
                do {
                    droplen = sock.write(data, offset, len - offset);
                    if (droplen < 0) {
                        Logger.error("");
                        throw new Exception();
                    }

                    offset += droplen;
                } while (offset < len);
            }
            // Stopped by a cancel, so the status is left as it is
            stoppedByCancel = true;
            throw new Exception();
        } catch (Exception e) {
            if (!stoppedByCancel) {
                this.setStatusAndDetail(7, 6);
            }
            cancelled = true;
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                Logger.error(ex.toString());
            }
        }
    }

    /**
     * Sends the SendData header announcing streamLen bytes, in format 2 for printer type 2 and
     * format 3 for any other; returns false instead of throwing on a build failure, a negative
     * write or a cancel during the write.
     */
    private boolean sendDataHeader(Port9100Socket sock, int jobId, int streamLen, int printerType) {
        boolean sent = true;
        try {
            CLSSSendDataParam sendData = new CLSSSendDataParam();
            sendData.setDataSize(streamLen);
            sendData.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
            if (printerType == 2) {
                sendData.setFormat(2);
            } else {
                sendData.setFormat(3);
            }

            byte[] bytes = commandBuilder.getSendData(sendData).getBytes(Charsets.UTF8);
            int offset = 0;
            do {
                int remaining = bytes.length - offset;
                int drop = sock.write(bytes, offset, remaining);
                if (drop < 0) {
                    Logger.error("");
                    throw new Exception();
                }
                if (cancelled) {
                    throw new Exception();
                }

                offset += drop;
            } while (offset < bytes.length);
        } catch (Exception e) {
            Logger.error(e.toString());
            sent = false;
        }
        return sent;
    }

    /**
     * Writes the end-job command and retries partial writes; a null conversion or a negative write
     * sets status 7 with detail 6 and sets cancelled instead of throwing, so callers must check
     * cancelled.
     */
    public final void sendEndJob(Port9100Socket sock, int jobid) {
        try {
            CLSSEndJobParam endJob = new CLSSEndJobParam();

            endJob.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobid));
            endJob.setServiceType(0);

            String cmd = commandBuilder.getEndJob(endJob);
            byte[] data = PrinterSession.toBytes(cmd);

            if (data == null) {
                throw new Exception();
            }

            int offset = 0, left, count;
            while (offset < data.length) {
                left = data.length - offset;

                count = sock.write(data, offset, left);
                if (count < 0) {
                    Logger.error("");
                    throw new Exception();
                }
                offset += count;
            }
        } catch (Exception e) {
            setStatusAndDetail(7, 6);
            cancelled = true;
        }
    }


    /**
     * Synchronized so reading the current values, applying the change and checking the listener
     * happen as one step. Once stopRequested is set the detail becomes 0, and statuses 1, 3, 5, 6
     * and 7 become 5 while any other becomes 4; so (7, 6) after a cancel is stored as (5, 0).
     */
    @Override
    public final synchronized void setStatusAndDetail(int status, final int detail) {
        int currStatus = getStatus();
        int currDetail = getStatusDetail();
        int nextDetail = detail;

        int nextStatus;
        if (stopRequested) {
            nextDetail = 0;

            switch (status) {
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                    nextStatus = 5;
                    break;
                default:
                    nextStatus = 4;
                    break;
            }
            status = nextStatus;
        }

        super.setStatusAndDetail(status, nextDetail);

        // The listener hears only real changes and gets only the status, so a call that repeats
        // the current status and detail is silent.
        if (listener != null && (status != currStatus || nextDetail != currDetail)) {
            listener.onStatusChanged(status);
        }
    }

    /**
     * Starts the job thread only when no job is running anywhere and this session's status is 1;
     * returns 0 when started and -1 otherwise.
     */
    @Override
    public final int printPage(JobListener listener) {
        if (!running.compareAndSet(false, true)) {
            return -1;
        }
        // Shares the request's list, so pages added to request.files later are seen by runJob.
        this.mPageItemList = request.files;
        int currentStatus;
        synchronized (this) {
            // Read under the instance monitor, which setStatusAndDetail also holds, so the status
            // is not read while that method is running.
            currentStatus = this.status;
        }
        if (currentStatus == 1) {
            this.listener = listener;
            new PrintJobThread(this).start();
            return 0;
        }
        // Releases the flag taken above, since no thread was started to own it.
        running.set(false);
        return -1;
    }
}
