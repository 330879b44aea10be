/*
 * Connects to a network printer or scanner, reads its status, and runs print and scan jobs on it,
 * all through one shared instance. The device's address map supplies ipp/ipps print addresses and
 * uscan/uscans scan addresses. Connecting asks Backend for print capabilities and a ScannerClient
 * for scan capabilities in parallel, and an AtomicInteger decides which reply reports the outcome.
 * Print capabilities are then cached per device id for later print jobs, and the ScannerClient is
 * stored on the device for later scans. Status queries join a print reply and a scan reply into
 * one DeviceStatus the same way. Job progress arrives through static bridge methods that turn
 * backend job states and scan intents into PrintStatus and ScanStatus. scanJobIdMap links each
 * running ScanJob to its service id so the job can be cancelled.
 */
package com.hihonor.hwddmp.printer.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.android.bips.ipp.Backend;
import com.android.bips.ipp.e;
import com.android.bips.ipp.f;
import com.android.bips.jni.LocalPrinterCapabilities;
import com.android.bips.jni.LocalPrinterStatus;
import com.android.bips.jni.PrinterStatusUtils;
import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.dfx.PrinterDfxReporter;
import com.hihonor.hwddmp.printer.exception.ConnectionException;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.hwddmp.printer.status.InkStatus;
import com.hihonor.hwddmp.printer.status.PrintStatus;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.hwddmp.printer.status.StatusParams;
import com.hihonor.nearbyprint.scan.ScanJobId;
import com.hihonor.nearbyprint.scan.ScanSettings;
import com.hihonor.nearbyprint.scan.ScannerCapabilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import unnamed.AppContextHolder;
import unnamed.CapabilitiesCallback;
import unnamed.DelegatingThreadFactory;
import unnamed.JobPageState;
import unnamed.PrintCapabilityCallback;
import unnamed.PrinterDispatchConsumer;
import unnamed.PrinterStatusConsumer;
import unnamed.ConsumerDispatcher;
import unnamed.ScanService;
import unnamed.ScannerClient;
import unnamed.ScannerState;

public class MopriaPrinterDeviceManager {
    private static final String TAG = "ProtocolShelf";

    /**
     * Prefix placed before most log messages of this class, so its lines can be picked out under
     * the shared tag.
     */
    private static final String MODULE = "[][][MopriaPrinterDeviceManager]";

    private final Context context;

    /**
     * Created once with the application context and used for every print capability, print status,
     * print job and print cancel call.
     */
    private final Backend backend;

    /**
     * volatile is needed for the double-checked locking in getInstance, so that other threads
     * never see a partly constructed instance.
     */
    private static volatile MopriaPrinterDeviceManager instance;

    /**
     * Each getStatus print query runs on a worker from this pool rather than on the caller's
     * thread. Threads are created as needed and reused once idle.
     */
    private final ExecutorService printStatusExecutor = Executors.newCachedThreadPool(new DelegatingThreadFactory(0));

    /**
     * Filled by handlePrintCapability after a successful connect and read by startPrintDocument.
     * disconnectDevice removes the entry, after which a print job for that device gets a null
     * capability from the lookup.
     */
    private final Map<String, LocalPrinterCapabilities> localPrinterCapabilitiesMap = new ConcurrentHashMap<>();

    /**
     * Maps a running ScanJob to the service's job id and the caller's callback. Entries are added
     * in startScanDocument and removed when the job finishes, fails or is cancelled. Lookups use
     * ScanJob equality.
     */
    private final Map<ScanJob, Pair<ScanJobId, Consumer<ScanStatus>>> scanJobIdMap = new ConcurrentHashMap<>();

    /**
     * The unsynchronized check keeps later calls lock-free, and the second check inside the lock
     * stops two first callers from both constructing. Only the first call uses its context; later
     * calls return the existing instance whatever context they pass.
     */
    public static MopriaPrinterDeviceManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (MopriaPrinterDeviceManager.class) {
                if (instance == null) {
                    instance = new MopriaPrinterDeviceManager(context);
                }
            }
        }
        return instance;
    }

    private MopriaPrinterDeviceManager(@NonNull Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an Activity.
        this.context = context.getApplicationContext();
        AppContextHolder.getInstance().init(context.getApplicationContext());
        backend = new Backend(context.getApplicationContext());
    }

    /**
     * Returns -3 and reports failure at once when the id is missing or no usable address exists.
     * Otherwise it returns 0 and reports the outcome later through cb. Both capability fields are
     * cleared before the requests, so information from an earlier connect does not survive a
     * failed request.
     */
    public int connectDevice(PrinterDevice device, ConnectionCallback cb) {
        Log.i(TAG, MODULE + "connect device");
        Uri printUri = getPrintUri(device);
        Optional<Uri> scanUri = getScanUri(device);
        String id = device.getDeviceId();
        if (id == null || (printUri == null && !scanUri.isPresent())) {
            cb.onFailure(new ConnectionException("connect failed, id is null or printUri and scanUri are both null",
                    600036));
            return -3;
        }
        // 设备连接时会同时请求打印和扫描能力
        // 一次connect最终只应该成功或者失败一次
        // 请求两种能力都完成之前，不应该成功或者失败
        AtomicInteger countDownAndUp = new AtomicInteger(0);
        // 先获取打印能力，再获取扫描能力
        device.setPrintCapabilitiesInfo(null);
        // Successes and skipped sources add one, failures subtract one, and each step checks the
        // value it replaced; 0 means the other side has not answered yet. With both sources: print
        // success moves 0 to 1, then scan success sees 1 and reports success. Print failure moves
        // 0 to -1, then scan success sees -1 and reports the print failure. Two failures make the
        // second handler see -1 and report that both failed.
        if (printUri != null) {
            Log.i(TAG, MODULE + "connect device: get print capability");
            backend.o(printUri, new PrintCapabilityCallback(this,
                    countDownAndUp, cb, id, device));
        } else {
            // With no print address, the print side counts as done. No print request is sent, so
            // this step runs before any scan reply; it moves 0 to 1 and leaves the decision to the
            // scan handler.
            int val = countDownAndUp.getAndIncrement();
            if (val == 1) {
                cb.onSuccess(device);
            } else if (val == -1) {
                cb.onFailure(new ConnectionException("get scan capability failed",
                        600038));
            }
        }

        device.setScanCapabilitiesInfo(null);
        if (scanUri.isPresent()) {
            // The client is passed to the callback so that a successful reply can store it on the
            // device, and startScanDocument later requires it there.
            ScannerClient scanner = new ScannerClient(scanUri.get());
            Log.i(TAG, MODULE + "connect device: get scan capability");
            scanner.requestCapabilities(new CapabilitiesCallback(countDownAndUp, cb, device, scanner));
        } else {
            // With no scan address, the scan side counts as done. The print request may already
            // have answered, so this can be the second step: seeing 1 after a print success
            // reports success, and seeing -1 after a print failure reports the print failure.
            int val = countDownAndUp.getAndIncrement();
            if (val == 1) {
                cb.onSuccess(device);
            } else if (val == -1) {
                cb.onFailure(new ConnectionException("get print capability failed",
                        600037));
            }
        }
        return 0;
    }

    /**
     * Drops only the cached print capabilities. The device's capability fields and its SDK object
     * stay as they are, and nothing is sent to the device.
     */
    public int disconnectDevice(PrinterDevice device) {
        if (device == null) {
            return -3;
        }
        localPrinterCapabilitiesMap.remove(device.getDeviceId());
        return 0;
    }

    /**
     * 获取设备状态
     *
     * @param device 设备
     * @param cb 获取设备状态后的回调
     * @return 0
     */
    public int getStatus(final PrinterDevice device, Consumer<DeviceStatus> cb) {
        Uri printUri = getPrintUri(device);
        Optional<Uri> scanUri;
        // The scan state is queried only when a successful connect stored scan capabilities on the
        // device, even if the device has a scan address.
        if (device.getScanCapabilitiesInfo() != null) {
            scanUri = getScanUri(device);
        } else {
            scanUri = Optional.empty();
        }
        device.getDeviceId();
        DeviceStatus status = new DeviceStatus();
        // The counter starts at 2. Each queried source takes one off before any request is made,
        // and each handler adds one back. The reply that returns it to 2 delivers the combined status. With
        // both sources queried the counter goes 2, 1, 0; the first reply makes it 1 and the second
        // makes it 2 and fires the callback.
        AtomicInteger countDownAndUp = new AtomicInteger(2);
        // This decrement is kept apart from the print request below so that both decrements come
        // before either request. With a single source, the counter is 1 when its request goes out,
        // and that one reply brings it to 2.
        if (printUri != null) {
            countDownAndUp.decrementAndGet();
        }
        if (scanUri.isPresent()) {
            ScannerClient scanner = new ScannerClient(scanUri.get());
            countDownAndUp.decrementAndGet();
            // The consumer gets the same DeviceStatus, counter and callback as the print side, so
            // both replies write into one object.
            scanner.requestState(new PrinterDispatchConsumer(status, countDownAndUp, cb));
        }
        if (printUri != null) {
            // The print query runs on the executor instead of the caller's thread. Its reply fills
            // the print fields of the shared status.
            printStatusExecutor.submit(new GetStatusThread(backend, printUri,
                    new PrinterStatusConsumer(status, countDownAndUp, cb, 0)));
        }
        // There is nothing to query, so the empty status is delivered at once on the caller's
        // thread.
        if (!scanUri.isPresent() && printUri == null) {
            cb.accept(status);
        }
        return 0;
    }

    /**
     * 开始打印文档
     *
     * @param device 设备
     * @param document 待打印的文档
     * @param callback 开始打印文档后的回调
     * @return 0成功，-3设备或文档为空
     */
    public int startPrintDocument(PrinterDevice device, PrintJob document, Consumer<PrintStatus> callback) {
        if (device == null || document == null) {
            Log.e(TAG, MODULE + "startPrintDocument input invalid");
            return -3;
        }
        Uri printUri = getPrintUri(device);
        // Capabilities come from the cache filled during connect. Job state changes go through
        // onPrintJobStatus, and a ConsumerDispatcher wraps the same callback as the second
        // listener.
        backend.r(printUri,
                new e(document), localPrinterCapabilitiesMap.get(device.getDeviceId()),
                jobStatus -> onPrintJobStatus(this, callback, jobStatus),
                new ConsumerDispatcher(0, callback));
        return 0;
    }

    /**
     * 开始扫描文档
     *
     * @param device 设备
     * @param scanJob 待扫描的任务
     * @param callback 扫描状态回调
     * @return 0成功，-3设备无效
     */
    public int startScanDocument(PrinterDevice device, ScanJob scanJob, Consumer<ScanStatus> callback) {
        // Scan capabilities and a ScannerClient SDK object are set together only when a
        // scan-capability reply succeeds during connect. A device that was never connected, or
        // whose scan request failed, is therefore rejected with -3.
        if (device == null
                || device.getScanCapabilitiesInfo() == null
                || device.getDeviceSdk() == null
                || !(device.getDeviceSdk() instanceof ScannerClient)) {
            return -3;
        }
        ScanJobId id = ScanService.getInstance().startScanJob(device, new ScanSettings(scanJob),
                new PrinterDispatchConsumer(this, callback, scanJob));
        Log.i(TAG, "scanJob=" + scanJob + " scanJobId=" + id);
        // Recorded so that stopScanDocument and handleScanIntent can find the service id. Starting
        // again with an equal ScanJob replaces the earlier entry.
        scanJobIdMap.put(scanJob, new Pair<>(id, callback));
        return 0;
    }

    /**
     * 结束打印文档
     *
     * @param device 设备
     * @param document 正在打印的文档
     * @return 0
     */
    public int stopPrintDocument(PrinterDevice device, PrintJob document) {
        // With a null document, -1 is sent to the backend as the job id.
        backend.n(device, document != null ? document.getJobId() : -1);
        return 0;
    }

    /**
     * 结束扫描文档
     *
     * @param device 设备
     * @param scanJob 正在扫描的文档
     * @return 0成功， -3扫描任务不存在
     */
    public int stopScanDocument(PrinterDevice device, ScanJob scanJob) {
        Log.i(TAG, "stopScanDocument: scanJob=" + scanJob);
        Pair<ScanJobId, Consumer<ScanStatus>> pair = scanJobIdMap.get(scanJob);
        // No entry means the job was not started here or has already ended. The failed cancel is
        // reported with code 600402 and -3 is returned.
        if (pair == null) {
            Log.i(TAG, "pair is null");
            PrinterDfxReporter.reportCancelScanFail(device, 600402, null);
            return -3;
        }
        ScanJobId id = pair.first;
        Consumer<ScanStatus> callback = pair.second;

        // The cancel answers asynchronously. Only states 2 (cancelling) and 5 (cancelled) reach
        // the caller's callback, and state 5 also removes the entry. Any other state is logged and
        // dropped.
        ScanService.getInstance().cancelScanJob(id,  (intent) -> {
                    Log.i(TAG, "in requestCancelJob callback");
                    if (intent == null) {
                        Log.e(TAG, "stopScanDocument: intent invalid");
                        return;
                    }
                    Integer status = (Integer) intent.getExtras().get("extra_job_state");
                    if (status == null || callback == null) {
                        Log.e(TAG, "stopScanDocument: status or callback is null");
                        return;
                    }
                    Log.i(TAG, "stopScanDocument: status = " + status);
                    ScanStatus scanStatus = new ScanStatus();
                    switch (status) {
                        case 2:
                            scanStatus.setStatus(ScanStatus.STATUS_CANCELLING);
                            break;
                        case 5:
                            scanStatus.setStatus(ScanStatus.STATUS_CANCELLED);
                            scanJobIdMap.remove(scanJob);
                            break;
                        default:
                            Log.i(TAG, MODULE + "unknown scan stat " + status);
                            return;
                    }
                    callback.accept(scanStatus);
                }, false);
        return 0;
    }

    /**
     * ipps is preferred over ipp. Returns null when the device has neither address.
     */
    private Uri getPrintUri(PrinterDevice device) {
        if (device == null) {
            Log.e(TAG, MODULE + "getPrintUri: device is null");
            return null;
        }
        Uri printUri = null;
        if (device.getAddress().get("ipps") != null) {
            printUri = Uri.parse(device.getAddress().get("ipps"));
        } else if (device.getAddress().get("ipp") != null) {
            printUri = Uri.parse(device.getAddress().get("ipp"));
        }
        return printUri;
    }

    /**
     * Device names listed in MopriaDeviceConfig.PREFER_USCAN_DEVICES try the uscan address first,
     * and all other devices try uscans first. In both cases the other scheme is the fallback, and
     * an empty Optional means the device has no scan address.
     */
    private Optional<Uri> getScanUri(PrinterDevice device) {
        if (device == null) {
            Log.e(TAG, MODULE + "getScanUri: device is null");
            return Optional.empty();
        }
        Optional<Uri> scanUri;
        if (MopriaDeviceConfig.PREFER_USCAN_DEVICES.contains(device.getDeviceName())) {
            scanUri = getScanUriPreferUSCAN(device);
        } else {
            scanUri = getScanUriPreferUSCANS(device);
        }
        return scanUri;
    }
    private Optional<Uri> getScanUriPreferUSCAN(PrinterDevice device) {
        Log.i(TAG, MODULE + "getScanUriPreferUSCAN");
        if (device.getAddress().get("uscan") != null) {
            return Optional.of(Uri.parse(device.getAddress().get("uscan")));
        } else if (device.getAddress().get("uscans") != null) {
            Log.i(TAG, MODULE + "getScanUriPreferUSCAN: actually get uscans");
            return Optional.of(Uri.parse(device.getAddress().get("uscans")));
        } else {
            return Optional.empty();
        }
    }
    private Optional<Uri> getScanUriPreferUSCANS(PrinterDevice device) {
        if (device.getAddress().get("uscans") != null) {
            return Optional.of(Uri.parse(device.getAddress().get("uscans")));
        } else if (device.getAddress().get("uscan") != null) {
            Log.i(TAG, MODULE + "getScanUriPreferUSCANS: actually get uscan");
            return Optional.of(Uri.parse(device.getAddress().get("uscan")));
        } else {
            return Optional.empty();
        }
    }


    /**
     * A Runnable for printStatusExecutor. run passes the result of Backend.q on unchanged,
     * including null, which handlePrinterStatus treats as no print data while still counting it as
     * a reply.
     */
    private static class GetStatusThread implements Runnable {
        private final Backend backend;
        private final Uri printUri;
        private final Consumer<LocalPrinterStatus> statusConsumer;

        public GetStatusThread(Backend backend, Uri printUri,
                               Consumer<LocalPrinterStatus> statusConsumer) {
            this.backend = backend;
            this.printUri = printUri;
            this.statusConsumer = statusConsumer;
        }

        @Override
        public void run() {
            statusConsumer.accept(backend.q(printUri));
        }
    }

    /**
     * Static bridges: each takes the state a callback object was built with, plus the reply, and
     * forwards them to the matching private handler below.
     */
    public static void onJobPageState(Consumer consumer, JobPageState jobPageState) {
        handlePrintPageState(consumer, jobPageState);
    }

    public static void onPrintCapability(MopriaPrinterDeviceManager manager, AtomicInteger countDownAndUp, ConnectionCallback connectionCallback, String id, PrinterDevice printerDevice, LocalPrinterCapabilities localPrinterCapabilities) {
        manager.handlePrintCapability(countDownAndUp, connectionCallback, id, printerDevice, localPrinterCapabilities);
    }

    public static void onScannerState(DeviceStatus deviceStatus, AtomicInteger countDownAndUp, Consumer consumer, ScannerState scannerState) {
        handleScannerStatus(deviceStatus, countDownAndUp, consumer, scannerState);
    }

    public static void onScanCapability(AtomicInteger countDownAndUp, ConnectionCallback connectionCallback, PrinterDevice printerDevice, ScannerClient scannerClient, ScannerCapabilities scannerCapabilities) {
        handleScanCapability(countDownAndUp, connectionCallback, printerDevice, scannerClient, scannerCapabilities);
    }

    public static Thread newStatusThread(Runnable runnable) {
        return createStatusThread(runnable);
    }

    public static void onPrintJobStatus(MopriaPrinterDeviceManager manager, Consumer consumer, f jobStatus) {
        manager.handlePrintJobStatus(consumer, jobStatus);
    }

    public static void onScanIntent(MopriaPrinterDeviceManager manager, Consumer consumer, ScanJob scanJob, Intent intent) {
        manager.handleScanIntent(consumer, scanJob, intent);
    }

    public static void onPrinterStatus(DeviceStatus deviceStatus, AtomicInteger countDownAndUp, Consumer consumer, LocalPrinterStatus localPrinterStatus) {
        handlePrinterStatus(deviceStatus, countDownAndUp, consumer, localPrinterStatus);
    }

    /**
     * A failure subtracts one and a success adds one; the value before the change shows whether
     * the scan side is done. On failure, 1 means the scan side already succeeded or was skipped,
     * so the print failure is reported, and -1 means the scan side failed too. On success, 1 and
     * -1 both report success, so a failed scan does not fail a connect whose print side works.
     */
    private void handlePrintCapability(AtomicInteger countDownAndUp, ConnectionCallback cb, String id,
                                       PrinterDevice device, LocalPrinterCapabilities printerCap) {
        if (printerCap == null) {
            int val = countDownAndUp.getAndDecrement();
            if (val == 1) {
                cb.onFailure(new ConnectionException("get print capability failed",
                        600037));
            } else if (val == -1) {
                cb.onFailure(new ConnectionException("get both print and scan capability failed",
                        600039));
            }
            return;
        }
        // Cached before success is reported, so that a print job started from onSuccess finds the
        // capabilities.
        localPrinterCapabilitiesMap.put(id, printerCap);
        device.setPrintCapabilitiesInfo(printerCap.toPrintCapabilitiesInfo());

        int val = countDownAndUp.getAndIncrement();
        if (val == 1 || val == -1) {
            cb.onSuccess(device);
        }
    }

    /**
     * Same counting as handlePrintCapability, seen from the scan side. A scan failure that sees 1
     * reports success because the other side is already counted as done, and one that sees -1
     * reports that both failed. A scan success that sees -1 reports the print failure.
     */
    private static void handleScanCapability(AtomicInteger countDownAndUp, ConnectionCallback cb,
                                             PrinterDevice device, ScannerClient scanner, ScannerCapabilities sc) {
        if (sc == null) {
            int val = countDownAndUp.getAndDecrement();
            if (val == 1) {
                cb.onSuccess(device);
            } else if (val == -1) {
                cb.onFailure(new ConnectionException("get both print and scan capability failed",
                        600039));
            }
            return;
        }
        device.setScanCapabilitiesInfo(sc.toCapabilitiesInfo());
        // Stored so that startScanDocument can check that the device's SDK object is a
        // ScannerClient.
        device.setDeviceSdk(scanner);

        int val = countDownAndUp.getAndIncrement();
        if (val == 1) {
            cb.onSuccess(device);
        } else if (val == -1) {
            cb.onFailure(new ConnectionException("get print capability failed",
                    600037));
        }
    }

    private static void handleScannerStatus(DeviceStatus status, AtomicInteger countDownAndUp,
                                            Consumer<DeviceStatus> callback, ScannerState scannerState) {
        Log.i(TAG, MODULE + "getStatus: scannerState=" + scannerState);
        // States 1 to 3 all count as busy. Any state outside 0 to 4 becomes an error with an
        // unknown reason.
        switch (scannerState.getState()) {
            case 0:
                status.setScanStatus(DeviceStatus.STATUS_IDLE);
                break;
            case 1:
            case 2:
            case 3:
                status.setScanStatus(DeviceStatus.STATUS_BUSY);
                break;
            case 4:
                status.setScanStatus(DeviceStatus.STATUS_UNAVAILABLE);
                break;
            default:
                status.setScanStatusReason(StatusParams.STATUS_REASON_UNKNOWN);
                status.setScanStatus(DeviceStatus.STATUS_ERROR);
                break;
        }
        // The scan fields are written before the atomic increment, so whichever reply reaches 2
        // delivers a status with this part complete.
        if (countDownAndUp.incrementAndGet() == 2) {
            callback.accept(status);
        }
    }

    private static void handlePrinterStatus(DeviceStatus status, AtomicInteger countDownAndUp,
                                            Consumer<DeviceStatus> callback, LocalPrinterStatus printerStatus) {
        // A null printer status leaves the print fields unset but still counts as a reply below,
        // so the callback is not held back.
        if (printerStatus != null) {
            Log.i(TAG, MODULE + "getStatus: printerStatus=" + printerStatus.getPrinterState());
            // A jam (9) is reported as busy, while low ink or toner (15, 16, 17) counts as an
            // error. Unlisted states become unavailable without a reason being set.
            switch (printerStatus.getPrinterState()) {
                case 3:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_UNKNOWN);
                    status.setPrintStatus(DeviceStatus.STATUS_ERROR);
                    break;
                case 5:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_BUSY);
                    status.setPrintStatus(DeviceStatus.STATUS_BUSY);
                    break;
                case 7:
                    status.setPrintStatus(DeviceStatus.STATUS_IDLE);
                    break;
                case 8:
                case 14:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_BUSY);
                    status.setPrintStatus(DeviceStatus.STATUS_BUSY);
                    break;
                case 9:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_JAMMED);
                    status.setPrintStatus(DeviceStatus.STATUS_BUSY);
                    break;
                case 10:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_OUT_OF_PAPER);
                    status.setPrintStatus(DeviceStatus.STATUS_ERROR);
                    break;
                case 11:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_OUT_OF_INK);
                    status.setPrintStatus(DeviceStatus.STATUS_ERROR);
                    break;
                case 12:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_OUT_OF_TONER);
                    status.setPrintStatus(DeviceStatus.STATUS_ERROR);
                    break;
                case 13:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_DOOR_OPEN);
                    status.setPrintStatus(DeviceStatus.STATUS_ERROR);
                    break;
                case 15:
                case 17:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_LOW_ON_INK);
                    status.setPrintStatus(DeviceStatus.STATUS_ERROR);
                    break;
                case 16:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_LOW_ON_TONER);
                    status.setPrintStatus(DeviceStatus.STATUS_ERROR);
                    break;
                case 19:
                    status.setPrintStatusReason(StatusParams.STATUS_REASON_PRINTER_BAD_CERTIFICATE);
                    status.setPrintStatus(DeviceStatus.STATUS_ERROR);
                    break;
                default:
                    status.setPrintStatus(DeviceStatus.STATUS_UNAVAILABLE);
                    break;
            }

            // 处理墨水状态
            int ink = PrinterStatusUtils.getPrinterInkState(printerStatus.getSuppliesStates());
            int toner = PrinterStatusUtils.getPrinterTonerState(printerStatus.getSuppliesStates());
            InkStatus[] inkStatuses = null;
            // Ink takes precedence: toner is checked only when the ink state is 0, and when both
            // are 0 the ink status is set to null. For example, ink 3 gives one INK_JET entry with
            // level 0, while ink 0 with toner 2 gives one INK_TONER entry with level 0. Unlisted
            // values give level 4.
            if (ink != 0) {
                inkStatuses = new InkStatus[1];
                inkStatuses[0] = new InkStatus();
                inkStatuses[0].setType("INK_JET");
                switch (ink) {
                    case 1:
                        inkStatuses[0].setLevel(1);
                        break;
                    case 2:
                        inkStatuses[0].setLevel(2);
                        break;
                    case 3:
                        inkStatuses[0].setLevel(0);
                        break;
                    default:
                        inkStatuses[0].setLevel(4);
                }
            } else if (toner != 0) {
                inkStatuses = new InkStatus[1];
                inkStatuses[0] = new InkStatus();
                inkStatuses[0].setType("INK_TONER");
                switch (toner) {
                    case 1:
                        inkStatuses[0].setLevel(1);
                        break;
                    case 2:
                        inkStatuses[0].setLevel(0);
                        break;
                    default:
                        inkStatuses[0].setLevel(4);
                }
            }
            status.setInkStatus(inkStatuses);
        }
        // Counted only after every print field is written, so the reply that reaches 2 delivers
        // both parts.
        if (countDownAndUp.incrementAndGet() == 2) {
            callback.accept(status);
        }
    }

    /**
     * Every thread made here gets the same name.
     */
    private static Thread createStatusThread(Runnable r) {
        return new Thread(r, "getPrintStatusThread");
    }

    /**
     * A null job status is only logged, so the caller gets no update for it. A state string not
     * matched below is still forwarded, with status 0.
     */
    private void handlePrintJobStatus(Consumer<PrintStatus> withPrintJobStatusCallback, f jobStatus) {
        if (jobStatus == null) {
            Log.e(TAG, MODULE + "startPrintDocument: jobStatus is null");
            return;
        }
        Log.i(TAG, MODULE + "printstatus=" + jobStatus.m());
        PrintStatus printStatus = new PrintStatus();
        switch (jobStatus.m()) {
            case "print-job-queued":
                printStatus.setStatus(PrintStatus.STATUS_WAITING);
                break;
            case "print-job-running":
                printStatus.setStatus(PrintStatus.STATUS_START_PRINTING);
                break;
            case "print-job-complete":
                Log.i(TAG, MODULE + " jobResult=" + jobStatus.l());
                // For a completed job the result string decides the outcome. Any result other than
                // cancelled or success becomes a failure that carries the backend's error code and
                // the raw result as reason text.
                switch (jobStatus.l()) {
                    case "job-cancelled":
                        printStatus.setStatus(PrintStatus.STATUS_CANCELED);
                        break;
                    case "job-success":
                        printStatus.setStatus(PrintStatus.STATUS_FINISHED);
                        break;
                    default:
                        printStatus.setDfxErrorCode(jobStatus.j());
                        printStatus.setStatus(PrintStatus.STATUS_FAILED);
                        printStatus.setReasonStr(jobStatus.l());
                }
                break;
            case "print-job-blocked":
                printStatus.setStatus(PrintStatus.STATUS_BLOCKED);
                // A blocked job carries both a reason string built with the context and the reason
                // value from the job status.
                printStatus.setReasonStr(jobStatus.i(context));
                printStatus.setReason(jobStatus.h());
                break;
            default:
                printStatus.setStatus(0);
                break;
        }
        withPrintJobStatusCallback.accept(printStatus);
    }

    private static void handlePrintPageState(Consumer<PrintStatus> withPrintJobPageStateCallback,
                                             JobPageState jobPageState) {
        // A null page update is dropped after logging. Otherwise every update is reported as
        // printing, with the current and total counts for pages and copies.
        if (jobPageState == null) {
            Log.e(TAG, MODULE + "startPrintDocument: jobPageState is null");
            return;
        }
        Log.i(TAG, MODULE + "startPrintDocument: jobPageState callback");
        PrintStatus printStatus = new PrintStatus();
        printStatus.setStatus(PrintStatus.STATUS_PRINTING);
        printStatus.setCurrentPage(jobPageState.getCurrentPage());
        printStatus.setPages(jobPageState.getTotalPages());
        printStatus.setCurrentCopy(jobPageState.getCurrentCopy());
        printStatus.setCopies(jobPageState.getTotalCopies());
        withPrintJobPageStateCallback.accept(printStatus);
    }

    private void handleScanIntent(final Consumer<ScanStatus> consumer, ScanJob scanJob, Intent intent) {
        ScanStatus status = new ScanStatus();
        // A null intent, missing extras or a non-Integer state is reported as a failed scan, and
        // the scanJobIdMap entry is kept in each of these cases.
        if (intent == null) {
            Log.i(TAG, MODULE + "scan status intent is null");
            status.setStatus(ScanStatus.STATUS_FAILED);
            consumer.accept(status);
            return;
        }
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            Log.i(TAG, MODULE + "intent's extras is null");
            status.setStatus(ScanStatus.STATUS_FAILED);
            consumer.accept(status);
            return;
        }
        Object state = extras.get("extra_job_state");
        if (!(state instanceof Integer)) {
            Log.i(TAG, MODULE + "job state error");
            status.setStatus(ScanStatus.STATUS_FAILED);
            consumer.accept(status);
            return;
        }
        final Integer scanState = ((Integer) state).intValue();
        Log.i(TAG, MODULE + "scan status update " + scanState);
        // States 0, 1 and 3 all count as scanning. An unlisted state is forwarded with status 0
        // and leaves the map entry in place.
        switch (scanState) {
            case 0:
            case 1:
            case 3:
                status.setStatus(ScanStatus.STATUS_SCANNING);
                break;
            case 2:
                status.setStatus(ScanStatus.STATUS_CANCELLING);
                break;
            case 5:
                status.setStatus(ScanStatus.STATUS_CANCELLED);
                scanJobIdMap.remove(scanJob);
                break;
            case 4:
            case 7: {
                // The result is opened read-only from the temp file path in the extras. If the
                // file cannot be opened, the status is still finished but carries no descriptor.
                String scanTempFilePath = (String) intent.getExtras().get("extra_job_temp_file");
                status.setStatus(ScanStatus.STATUS_FINISHED);
                try {
                    status.setFileDescriptor(ParcelFileDescriptor.open(
                            new File(scanTempFilePath), ParcelFileDescriptor.MODE_READ_ONLY));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "scan job finish");
                // A job that finished on its own is also cancelled on the service side. This must
                // happen before the entry is removed, because the service id can only be found
                // while the entry exists.
                Pair<ScanJobId, Consumer<ScanStatus>> pair = scanJobIdMap.get(scanJob);
                if (pair != null && pair.first != null) {
                    selfStopScanDocument(scanJob, pair.first);
                }
                scanJobIdMap.remove(scanJob);
                break;
            }
            case -1:
            case 6: {
                status.setStatus(ScanStatus.STATUS_FAILED);
                // Failed jobs get the same service-side cancel and entry removal as finished ones.
                Pair<ScanJobId, Consumer<ScanStatus>> pair = scanJobIdMap.get(scanJob);
                if (pair != null && pair.first != null) {
                    selfStopScanDocument(scanJob, pair.first);
                }
                scanJobIdMap.remove(scanJob);
                break;
            }
            default:
                status.setStatus(0);
                break;
        }
        consumer.accept(status);
    }

    /**
     * Cancels a job that has already ended. The reply is only logged and never reaches the
     * caller's callback, and 0 is returned without waiting for it.
     */
    private int selfStopScanDocument(ScanJob scanJob, ScanJobId id) {
        Log.i(TAG, "selfStopScanDocument: scanJob=" + scanJob);

        ScanService.getInstance().cancelScanJob(id, (intent) -> {
                    Log.i(TAG, "in requestCancelJob callback");
                    if (intent == null) {
                        return;
                    }
                    Integer status = (Integer) intent.getExtras().get("extra_job_state");
                    Log.i(TAG, MODULE + "self stop scan job: status = " + status);
                }, true);
        return 0;
    }
}
