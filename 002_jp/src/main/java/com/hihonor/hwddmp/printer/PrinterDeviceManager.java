/*
 * Adapts a vendor printer SDK to the IPrinterDeviceManager interface as a process-wide singleton:
 * discovery, connection, network setup, status queries and printing are passed to SDK calls, and
 * their callbacks are converted by the utility classes into PrinterDevice objects, status objects
 * or string error codes. Discovery callbacks are kept in runningDiscoveries, so stopDiscovery acts
 * only for a callback whose start succeeded. Network setup runs on a single-thread executor. It
 * sends router credentials to the printer, then restarts discovery on a lazily created handler
 * thread until the configured printer shows up again or six 10-second rounds pass. Printing keeps
 * the latest job pair so stopPrintDocument can cancel it. setConfigInfo supplies JSON that is read
 * when an access-point serial lookup fails.
 */
package com.hihonor.hwddmp.printer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.printer.callback.ConfigCallback;
import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.callback.DiscoveryCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.job.CustomJob;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.utils.DeviceConvertUtil;
import com.hihonor.hwddmp.printer.utils.ParamConvertUtil;
import com.hihonor.hwddmp.printer.utils.SnmpManager;
import com.hihonor.hwddmp.printer.utils.StatusConvertUtil;
import com.hihonor.hwddmp.printer.utils.WifiUtil;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import jp.co.fenrovex.android.networksetup.ij.CanonApInfo;
import jp.co.fenrovex.android.networksetup.ij.CanonNetworkSetupException;
import jp.co.fenrovex.android.networksetup.ij.CanonNetworkSetupManager;
import jp.co.fenrovex.android.print.ij.sdk.CanonDiscoveryCallback;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintCallback;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDevice.PrintableStatus;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDeviceBase;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintJob;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintParams;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrinterStatus;
import jp.co.fenrovex.android.print.ij.sdk.CanonStatusCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterDeviceManager implements IPrinterDeviceManager {
    private static final String TAG = "CanonPrinterDeviceManager";

    private static final String CALLBACK_INVALID = "callback is null";

    /**
     * Optional boolean key inside the netCfg object; when true, the phone is switched to the
     * chosen router's Wi-Fi after the credentials are sent.
     */
    private static final String IS_NEED_CONNECT_CONFIG_WIFI = "connect_config_wlan";

    /**
     * Length of one discovery round in waitConfigFinish, in milliseconds.
     */
    private static final int DURATION_TIME = 10000;

    /**
     * Upper bound of the loop counter that starts at 1, so waitConfigFinish runs at most 6 rounds:
     * 6 × 10000 ms gives a wait of about 60 seconds.
     */
    private static final int MAX_TIMES = 7;

    private static final String CONFIG_PARAM_PRINTER_IP = "deviceIp";

    private static final String CONFIG_PARAM_ROUTER_SSID = "ssid";

    private static final String CONFIG_PARAM_ROUTER_PASSWORD = "pswd";

    /**
     * An access-point device id that starts with this prefix is matched by serial fragment or
     * model instead of by exact id; the prefix itself holds two separators, so it splits into two
     * parts.
     */
    private static final String AP_SSID_PREFIX = "Canon_ij_";

    private static final String AP_SSID_SPLIT = "_";

    /**
     * Only written to the log when the singleton is constructed.
     */
    private static final String DEX_VERSION = "0.5.16";

    private final Context mContext;

    /**
     * Holds every DiscoveryCallback whose SDK discovery start succeeded and that has not stopped
     * yet; it is synchronized because SDK callbacks and callers may touch it from different
     * threads.
     */
    final Set runningDiscoveries = Collections.synchronizedSet(new HashSet());

    /**
     * A single worker thread, so config requests run one after another; each one can block for up
     * to about a minute inside waitConfigFinish.
     */
    ExecutorService configDeviceExecutor = Executors.newSingleThreadExecutor((runnable) -> new Thread(runnable, "canon-confignetwork-pool"));

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PrinterDeviceManager mPrinterManager;

    /**
     * The caller's job, paired with currentPrintJob; stopPrintDocument compares job ids against
     * it, and a newer print replaces both fields.
     */
    private PrintJob currentPrintJobUpper = null;

    private CanonPrintJob currentPrintJob = null;

    private final Object mHandlerLock = new Object();

    /**
     * Created on first use by initHandler and then reused; it runs SDK discovery starts and
     * blocking address lookups off the caller's thread.
     */
    private HandlerThread mHandlerThread;

    private Handler mHandler;

    /**
     * Raw JSON from setConfigInfo; it is parsed only when isConfigAndWorkUnrelated needs it.
     */
    private String mConfigInfo;

    private PrinterDeviceManager(Context context) {
        Log.i(TAG, "dex version: " + DEX_VERSION);
        // The application context is kept so the long-lived singleton does not hold on to an
        // activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Starts a new handler thread only if none exists or the old one has died; the lock stops two
     * callers from creating two threads.
     */
    private void initHandler() {
        synchronized (this.mHandlerLock) {
            if (this.mHandlerThread != null && this.mHandlerThread.isAlive()) {
                return;
            }

            this.mHandlerThread = new HandlerThread(TAG);
            this.mHandlerThread.start();
            this.mHandler = new Handler(this.mHandlerThread.getLooper());
        }
    }

    /**
     * Get PrinterDeviceManager instance.
     *
     * @param context context for PrinterDeviceManager to work
     * @param license not used parameter
     * @return PrinterDeviceManager instance.
     */
    public static PrinterDeviceManager getInstance(Context context, String license) {
        // Only the first call creates the instance, so the context passed on later calls is
        // ignored.
        if (mPrinterManager == null) {
            synchronized (PrinterDeviceManager.class) {
                if (mPrinterManager == null) {
                    mPrinterManager = new PrinterDeviceManager(context);
                }
            }
        }

        return mPrinterManager;
    }

    @Override
    public int startDiscovery(final DiscoveryCallback callback) {
        Log.d(TAG, "onStartDiscovery, callback=" + callback);
        if (callback == null) {
            Log.e(TAG, "start discovery with null callback");
            return -3;
        } else {
            // The SDK reports found printers and the end of discovery through this anonymous
            // callback; each found printer is converted and passed to the caller's callback.
            boolean retInt = CanonPrintDeviceBase.startDiscovery(this.mContext, new CanonDiscoveryCallback() {
                @Override
                public void onFoundPrinter(CanonPrintDeviceBase canonPrintDeviceBase) {
                    Log.d(TAG, "found Canon device, callback=" + callback);
                    Optional<PrinterDevice> printerDevice = DeviceConvertUtil
                            .convertCanonPrinterDeviceToPrinterDevice(canonPrintDeviceBase);
                    // Printers the converter cannot map are dropped without telling the caller.
                    if (!printerDevice.isPresent()) {
                        return;
                    }

                    callback.onDeviceFound(printerDevice.get());
                }

                @Override
                public void onFinished(boolean cancelled) {
                    Log.d(TAG, "Canon discovery finish, callback=" + callback + " boolean=" + cancelled);
                    // When the SDK finishes on its own, the callback is removed here so a later
                    // stopDiscovery with it returns -3 instead of stopping again.
                    PrinterDeviceManager.this.runningDiscoveries.remove(callback);
                    callback.onDiscoveryStop();
                }
            });
            if (!retInt) {
                Log.i(TAG, "start discovery with invalid value");
                return -3;
            } else {
                Log.d(TAG, "add callback in set success");
                // The callback is registered only after the SDK accepted the start, so a failed
                // start leaves no entry behind.
                this.runningDiscoveries.add(callback);
                callback.onDiscoveryStart();
                return 0;
            }
        }
    }

    @Override
    public int stopDiscovery(DiscoveryCallback callback) {
        Log.d(TAG, "onStopDiscovery, callback=" + callback);
        // Only a callback registered by a successful startDiscovery can stop discovery; any other
        // callback gets -3.
        if (callback == null || !this.runningDiscoveries.contains(callback)) {
            Log.i(TAG, "stopDiscovery without valid callback");
            return -3;
        } else {
            // The SDK stop is static and takes no callback argument, so it is not tied to the
            // entry removed next.
            CanonPrintDeviceBase.stopDiscovery();
            this.runningDiscoveries.remove(callback);
            callback.onDiscoveryStop();
            return 0;
        }
    }

    @Override
    public int connectDevice(final PrinterDevice device, final ConnectionCallback callback) {
        Log.d(TAG, "onConnectDevice");
        if (device == null) {
            return -1;
        } else if ("ap_device".equals(device.getDeviceType())) {
            Log.d(TAG, "connect AP Device");
            if (!device.isNeedConfig()) {
                return -3;
            } else {
                SnmpManager.getInstance().snmpv1GetSnAsync(System.getProperty("printer.ap.address", "192.168.114.1"), (serialNumber) -> {
                    this.handlerSnmpResult(serialNumber, device, callback);
                });
                return 0;
            }
        } else if ("sdk_device".equals(device.getDeviceType())) {
            Log.d(TAG, "connect unavailable device");
            // This branch only builds an SDK printer for a device that has no SDK object yet; a
            // device that already carries one gets -1.
            if (device.getDeviceSdk() != null) {
                return -1;
            } else {
                Map<String, String> address = device.getAddress();
                if (address != null) {
                    String ip = address.get("ip");
                    // A missing or empty ip is reported through the callback, but the method still
                    // returns 0 because the request itself was taken.
                    if (TextUtils.isEmpty(ip)) {
                        callback.onFailure(new IllegalStateException("ip is null"));
                        return 0;
                    }
                    createPrinterByIp(device, ip, callback);
                } else {
                    callback.onFailure(new IllegalStateException("address is null"));
                }

                return 0;
            }
        } else {
            return -3;
        }
    }

    /**
     * Builds a new PrinterDevice that copies the fields of the given device and marks it with a
     * fixed custom-info string. The serial number becomes the device id; when it is null, the old
     * id is used only if the config JSON allows it, and otherwise the connection fails.
     */
    private void handlerSnmpResult(final String serialNumber, final PrinterDevice device, final ConnectionCallback callback) {
        PrinterDevice printerDevice = new PrinterDevice();
        if (serialNumber == null) {
            if (!this.isConfigAndWorkUnrelated()) {
                Log.e(TAG, "get serial number failed");
                callback.onFailure(new RuntimeException("get serial number failed"));
                return;
            }

            Log.i(TAG, "config and work unrelated");
            printerDevice.setDeviceId(device.getDeviceId());
        } else {
            printerDevice.setDeviceId(serialNumber);
        }

        printerDevice.setDeviceName(device.getDeviceName());
        printerDevice.setDeviceType(device.getDeviceType());
        setModelAndManufacturerCompatible(printerDevice, device);
        printerDevice.setPrdId(device.getPrdId());
        printerDevice.setAddress(device.getAddress());
        printerDevice.setNeedConfig(device.isNeedConfig());

        printerDevice.setCustomInfo("Canon_AP_Config_Device");
        callback.onSuccess(printerDevice);
    }

    /**
     * Copies model and manufacturer from the second argument into the first; NoSuchMethodError is
     * caught so the code still runs against a PrinterDevice class that lacks these accessors, and
     * in that case the fields are left unset.
     */
    private void setModelAndManufacturerCompatible(final PrinterDevice source, final PrinterDevice target) {
        try {
            source.setDeviceModel(target.getDeviceModel());
            source.setManufacturer(target.getManufacturer());
        } catch (NoSuchMethodError exception) {
            Log.e(TAG, "compatible with older versions");
        }
    }

    /**
     * Returns false when no config info was set, when the JSON is malformed, or when the
     * isConfigAndWorkUnrelated key is missing; it returns true only for an explicit true value.
     */
    private boolean isConfigAndWorkUnrelated() {
        if (TextUtils.isEmpty(this.mConfigInfo)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(this.mConfigInfo);
            return jsonObject.optBoolean("isConfigAndWorkUnrelated", false);
        } catch (JSONException exception) {
            Log.e(TAG, "json parse exception: " + exception.getMessage());
        }

        return false;
    }

    private void createPrinterByIp(final PrinterDevice device, final String ip, final ConnectionCallback callback) {
        initHandler();
        // The lookup runs on the handler thread because InetAddress.getByName may block on a name
        // lookup; the outcome always goes to the callback, never to a return value.
        this.mHandler.post(() -> {
            try {
                InetAddress inetAddress = InetAddress.getByName(ip);
                // Only IPv4 addresses are passed to the SDK; an IPv6 result fails through the
                // callback.
                if (inetAddress instanceof Inet4Address) {
                    CanonPrintDeviceBase printerBase = CanonPrintDeviceBase.createPrinter(this.mContext, inetAddress);
                    Optional<PrinterDevice> printerDevice = DeviceConvertUtil.convertCanonPrinterDeviceToPrinterDevice(printerBase);
                    if (!printerDevice.isPresent()) {
                        callback.onFailure(new IllegalStateException("fail get printer"));
                        return;
                    }

                    PrinterDevice printer = printerDevice.get();
                    // The converted printer keeps the caller's product id, device id and type, so
                    // the caller can match it to the device it asked for.
                    printer.setPrdId(device.getPrdId());
                    printer.setDeviceId(device.getDeviceId());
                    printer.setDeviceType(device.getDeviceType());
                    Log.i(TAG, "sdk createPrinter success, name=" + device.getDeviceName());
                    callback.onSuccess(printer);
                } else {
                    callback.onFailure(new IllegalStateException("only support ipv4"));
                }
            } catch (UnknownHostException exception) {
                Log.e(TAG, "get printer by ip fail: " + exception.getMessage());
                callback.onFailure(new IllegalStateException(exception.getMessage()));
            }
        });
    }

    @Override
    public int disconnectDevice(PrinterDevice device) {
        return -1;
    }

    @Override
    public int getCustomJobs(PrinterDevice device, Consumer customJobsCallBack) {
        return -1;
    }

    @Override
    public int configDevice(final PrinterDevice device, final String configInfo, final ConfigCallback callback) {
        // Canon config network needs ap device and config info
        // then use the config info to config network
        Log.d(TAG, "onConfigDevice");
        // Without a callback there is nowhere to report an outcome, so the request is rejected at
        // once with -3.
        if (callback == null) {
            Log.e(TAG, CALLBACK_INVALID);
            return -3;
        }

        if (configInfo == null || device == null) {
            Log.e(TAG, "configInfo/device is null");
            callback.onFailure("600046", "configInfo/device is null");
            return -3;
        }

        try {
            // configInfo must hold a netCfg object with ssid, and optionally pswd and
            // connect_config_wlan; a missing object or bad JSON is reported at once, while
            // everything after parsing runs on the executor and reports only through the callback.
            JSONObject param = new JSONObject(configInfo).getJSONObject("netCfg");
            configDeviceExecutor.execute(() -> {
                this.doConfigNetwork(device, param, callback);
            });
        } catch (JSONException exception) {
            Log.e(TAG, "parse Json error");
            callback.onFailure("600046", "parse Json error");
            return -3;
        }

        return 0;
    }

    private void doConfigNetwork(final PrinterDevice device, final JSONObject configParam, final ConfigCallback callback) {
        try {
            Log.i(TAG, "start config");
            // The SDK detects the printer type and returns a matching setup manager, then lists
            // the access points the printer can see; the requested router must be one of them.
            CanonNetworkSetupManager manager = CanonNetworkSetupManager
                    .fetchPrinterTypeAndCreateManager(this.mContext.getApplicationContext());

            ArrayList<CanonApInfo> apInfoArrayList = manager.fetchApInfoList();
            // org.json optString returns an empty string for a missing key, so a config without
            // ssid only matches an access point whose SSID is empty.
            String ssid = configParam.optString(CONFIG_PARAM_ROUTER_SSID);
            for (CanonApInfo apInfo : apInfoArrayList) {
                if (TextUtils.equals(apInfo.getSsid(), ssid)) {
                    String password = configParam.optString(CONFIG_PARAM_ROUTER_PASSWORD);
                    // The password is set only when one is given, so an empty value leaves
                    // whatever the access-point entry already holds.
                    if (!TextUtils.isEmpty(password)) {
                        apInfo.setPassword(password);
                    }

                    Log.i(TAG, "configDevice: start sendApInfo");
                    manager.sendApInfo(apInfo);
                    if (configParam.optBoolean(IS_NEED_CONNECT_CONFIG_WIFI)) {
                        WifiUtil.connectSpecialWifi(this.mContext, apInfo.getSsid());
                    }

                    // Blocks this executor thread until the printer is rediscovered or the rounds
                    // run out; only the first matching SSID is used.
                    waitConfigFinish(device, callback);
                    return;
                }
            }

            callback.onFailure("600045", "ssid not found");
        } catch (CanonNetworkSetupException exception) {
            // The SDK error code is shifted into the 6000xx range; for example, error code 3
            // becomes "600045".
            callback.onFailure(String.valueOf(exception.getErrorCode() + 600042),
                    exception.getMessage());
        }
    }

    /**
     * Each round first checks whether the printer was found, stops the previous round's discovery
     * from round 2 on, posts a new discovery start to the handler thread, then sleeps 10 seconds.
     * After the loop, discovery is stopped once more, and failure is reported only if no round
     * found the device.
     */
    private void waitConfigFinish(final PrinterDevice device, final ConfigCallback callback) {
        initHandler();
        AtomicBoolean discoverSuccess = new AtomicBoolean(false);
        DiscoveryCallback configDiscoveryCallback = getConfigDiscoveryCallback(device, discoverSuccess, callback);
        Log.i(TAG, "waitConfigFinish");
        for (int i = 1; i < MAX_TIMES; ++i) {

            // A device found during the last sleep is not seen here, but the check after the loop
            // still counts it as success.
            if (discoverSuccess.get()) {
                Log.i(TAG, "waitConfigFinish: already found");
                break;
            }

            if (i != 1) {
                // The stop result is ignored; it is -3 when the SDK already ended that discovery
                // and onFinished removed the callback.
                this.stopDiscovery(configDiscoveryCallback);
            }

            this.mHandler.post(() -> {
                this.startDiscovery(configDiscoveryCallback);
            });

            try {
                Thread.sleep(DURATION_TIME);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        }

        this.stopDiscovery(configDiscoveryCallback);
        if (!discoverSuccess.get()) {
            Log.e(TAG, "config device failed, device not found after config");
            callback.onFailure("600047", "device not found after config");
        }
    }

    /**
     * Only onDeviceFound acts; it reports success through compareAndSet, so repeated finds over
     * several rounds call onSuccess just once.
     */
    private DiscoveryCallback getConfigDiscoveryCallback(final PrinterDevice configDevice, final AtomicBoolean discoverSuccess, final ConfigCallback callback) {
        return new DiscoveryCallback() {
            @Override
            public void onDiscoveryStart() {
            }

            @Override
            public void onDeviceFound(PrinterDevice printerDevice) {
                if (printerDevice == null) {
                    return;
                }

                if (isSamePrinterLoose(printerDevice, configDevice)) {
                    Log.i(TAG, "config device success and device found");
                    if (discoverSuccess.compareAndSet(false, true)) {
                        callback.onSuccess();
                    }
                }
            }

            @Override
            public void onDiscoveryStop() {
            }

            @Override
            public void onDiscoveryFailed(Throwable throwable) {
            }
        };
    }

    /**
     * For an access-point id such as the prefix followed by "AB123_XYZ", the split gives four
     * parts: "AB123" is the short serial and "XYZ" the model. A found serial "ABCDE12345" matches
     * because its last five characters are "12345" when the short serial is "12345". With no
     * usable serial, models are compared with spaces removed. Other ids must be exactly equal.
     */
    final boolean isSamePrinterLoose(PrinterDevice foundDevice, PrinterDevice configDevice) {
        if (configDevice.getDeviceId().startsWith(AP_SSID_PREFIX)) {
            // use model and sn short id to match printer
            String apSnShortId = getShortSn(configDevice.getDeviceId());
            String apModel = getModel(configDevice.getDeviceId());
            String deviceSn = foundDevice.getSn();
            String deviceModel = foundDevice.getDeviceModel();
            // The serial must be longer than five characters, so a serial of exactly five
            // characters falls through to the model comparison.
            if (!TextUtils.isEmpty(apSnShortId) && deviceSn.length() > 5) {
                boolean result = TextUtils.equals(apSnShortId, deviceSn.substring(deviceSn.length() - 5));
                Log.i(TAG, "is short id match: " + result);
                return result;
            } else if (!TextUtils.isEmpty(apModel) && !TextUtils.isEmpty(deviceModel)) {
                boolean result = TextUtils.equals(apModel.replace(" ", ""), deviceModel.replace(" ", ""));
                Log.i(TAG, "is model match: " + result);
                return result;
            } else {
                // When the id yields neither a short serial nor a model, any found device counts
                // as a match; if only the serial comparison was impossible and no model is
                // available, the result is false.
                return TextUtils.isEmpty(apSnShortId) && TextUtils.isEmpty(apModel);
            }
        } else {
            return configDevice.getDeviceId().equals(foundDevice.getDeviceId());
        }
    }

    /**
     * Returns the third part of an id that splits into exactly four parts around the separator; an
     * id whose model contains another separator gives five parts and yields an empty string.
     */
    private String getShortSn(String apSsId) {
        if (apSsId.contains(AP_SSID_PREFIX)) {
            String[] ss = apSsId.split(AP_SSID_SPLIT);
            if (ss.length == 4) {
                return ss[2];
            } else {
                return "";
            }
        }

        return "";
    }

    /**
     * Returns the last of exactly four parts, using the same split as getShortSn, or an empty
     * string otherwise.
     */
    private String getModel(String apSsId) {
        if (apSsId.contains(AP_SSID_PREFIX)) {
            String[] ss = apSsId.split(AP_SSID_SPLIT);
            if (ss.length == 4) {
                return ss[ss.length - 1];
            } else {
                return "";
            }
        }

        return "";
    }

    @Override
    public int startCustomJob(PrinterDevice device, CustomJob job, Consumer statusCallback) {
        return -1;
    }

    @Override
    public int stopCustomJob(CustomJob job) {
        return -1;
    }

    @Override
    public int getStatus(final PrinterDevice device, final Consumer statusCallback) {
        // status callback of Canon SDK -- void onGotStatus(CanonPrinterStatus printerStatus)
        Log.d(TAG, "onGetStatus");
        if (device == null) {
            Log.e(TAG, "printer device is null");
            return -3;
        }
        // The device's SDK object must be the printer SDK's device type; it is set by the
        // discovery or connection conversion.
        CanonPrintDeviceBase printerDevice = (CanonPrintDeviceBase) device.getDeviceSdk();
        if (printerDevice == null) {
            Log.e(TAG, "printer sdk is null");
            return -3;
        }
        // The result is delivered asynchronously; the method returns 0 once the request is issued,
        // and a null statusCallback is detected only when the status arrives.
        printerDevice.getStatus(new CanonStatusCallback() {
            @Override
            public void onGotStatus(CanonPrinterStatus canonPrinterStatus) {
                if (statusCallback == null) {
                    Log.e(TAG, "statusCallback is null");
                } else {
                    Log.i(TAG, "gotStatus " + canonPrinterStatus.getStatus());
                    statusCallback.accept(StatusConvertUtil.convertCanonPrinterStatusToDeviceStatus(
                            canonPrinterStatus));
                }
            }
        });
        return 0;
    }

    @Override
    public int startPrintDocument(final PrinterDevice device, PrintJob printJob, final Consumer statusCallback) {
        // status callback of Canon SDK -- void onChangedJobStatus(final CanonPrintJob canonPrintJob)
        // PrinterDeviceManager hold current canonPrintJob so that it can be cancelled.
        CanonPrintJob canonPrintJob;
        if (printJob == null) {
            Log.e(TAG, "printJob is null");
            return -11;
        }

        Log.d(TAG, "onStartPrintDocument " + printJob.getJobId());
        CanonPrintDeviceBase printer = (CanonPrintDeviceBase) device.getDeviceSdk();
        if (printer == null) {
            Log.e(TAG, "printer is null");
            return -11;
        }

        // SDK defaults for this printer are applied first, so any attribute that
        // setPrintJobAttribute leaves untouched keeps the printer's default value.
        canonPrintJob = new CanonPrintJob();
        canonPrintJob.setDefaultPrintConfiguration(this.mContext, printer);
        canonPrintJob.setPrintFile(new File(printJob.getPrintFileUri().getPath()),
                ParamConvertUtil.convertOrientationValue(printJob.getOrientation()),
                2);

        // The job is rejected with -3 unless the printer reports the final configuration as
        // printable.
        if (!this.setPrintJobAttribute(printJob, canonPrintJob, printer)) {
            Log.e(TAG, "printJob attributes unsupported or wrong");
            return -3;
        }

        // Both jobs are stored before printing starts, so stopPrintDocument can cancel this job
        // while it runs; this replaces any earlier job.
        this.currentPrintJobUpper = printJob;
        this.currentPrintJob = canonPrintJob;
        boolean ret = printer.print(canonPrintJob, new CanonPrintCallback() {
            @Override
            public void onChangedJobStatus(CanonPrintJob canonPrintJob) {
                Log.d(TAG, "startPrintDocument: job status changed " + canonPrintJob.getStatus()
                        + " " + canonPrintJob.getTotalPrintedPage() + "/" + canonPrintJob.getTotalPage());
                if (statusCallback == null) {
                    Log.e(TAG, "statusConsumer is null");
                } else {
                    statusCallback.accept(StatusConvertUtil
                            .convertCanonPrintJobToPrintStatus(canonPrintJob));
                }
            }
        });
        // The SDK's accept result is only logged and the method returns 0 either way; progress
        // reaches the caller through statusCallback.
        if (ret) {
            Log.d(TAG, "print success");
        } else {
            Log.d(TAG, "print fail");
        }

        return 0;
    }

    @Override
    public int stopPrintDocument(PrintJob printJob) {
        // Only the most recently started job can be cancelled, and only when its id matches; -12
        // means the SDK refused the cancel.
        if (this.currentPrintJob != null && this.currentPrintJobUpper != null
                && printJob.getJobId() == this.currentPrintJobUpper.getJobId()) {
            Log.e(TAG, "cancel print job " + printJob.getJobId());
            if (!this.currentPrintJob.cancel()) {
                return -12;
            } else {
                return 0;
            }
        } else {
            String needCancelJobInfo = "" + this.currentPrintJob + this.currentPrintJobUpper;
            Log.e(TAG, "print job needn't cancel, doesn't have " + needCancelJobInfo);
            return -3;
        }
    }

    @Override
    public int startScanDocument(PrinterDevice device, ScanJob scanJob, Consumer statusCallback) {
        return -1;
    }

    @Override
    public int stopScanDocument(ScanJob scanJob) {
        return -1;
    }

    @Override
    public int setConfigInfo(String configInfo) {
        // Stored as given and parsed only later; a null or empty value makes
        // isConfigAndWorkUnrelated return false.
        this.mConfigInfo = configInfo;
        return 0;
    }

    /**
     * Maps the caller's job attributes onto the SDK job. Copies are set only when above 1, duplex
     * only when the printer lists duplex options, and media type defaults to 1. The return value
     * is whether the printer reports the final configuration as PrintableStatus.OK; any null
     * argument gives false.
     */
    private boolean setPrintJobAttribute(PrintJob printJob, CanonPrintJob canonPrintJob, CanonPrintDeviceBase printer) {
        if (printJob != null && canonPrintJob != null && printer != null) {
            if (printJob.getCopies() > 1) {
                canonPrintJob.setPrintConfiguration(CanonPrintJob.Configuration.Copies, printJob.getCopies());
            }

            if (printJob.getColorMode() != null) {
                canonPrintJob.setPrintConfiguration(CanonPrintJob.Configuration.ColorMode,
                        ParamConvertUtil.convertColorMode(printJob.getColorMode()));
            }

            if (printJob.getMediaSize() != null) {
                int paperSize = ParamConvertUtil.convertPaperSize(printJob.getMediaSize());
                canonPrintJob.setPrintConfiguration(CanonPrintJob.Configuration.PaperSize, paperSize);
            }

            Hashtable<CanonPrintJob.Configuration, ArrayList<Integer>> configurationArrayListHashtable =
                    printer.getParameterList();
            if (configurationArrayListHashtable != null) {
                ArrayList<Integer> configList = configurationArrayListHashtable.get(CanonPrintJob.Configuration.Duplex);
                // Duplex is left at its default when the printer reports no duplex parameter list
                // or an empty one, so a duplex request on such a printer is ignored instead of
                // failing.
                if (configList != null && configList.size() > 0 && printJob.getDuplex() != null) {
                    canonPrintJob.setPrintConfiguration(CanonPrintJob.Configuration.Duplex,
                            ParamConvertUtil.convertDuplexValue(printJob.getDuplex()));
                }
            }

            if (printJob.getBorderMode() != null) {
                canonPrintJob.setPrintConfiguration(CanonPrintJob.Configuration.Borderless,
                        ParamConvertUtil.convertBorderValue(printJob.getBorderMode()));
            }

            // The value 1 is kept when the chosen paper size is in PLAIN_PAPER_LIST, when no media
            // type is given, or when it is one of the two plain-document names; only other cases
            // go through the converter.
            int mediaType = 1;
            // The paper size is read back from the job, so it covers both a size set above and the
            // SDK default.
            int paperSizeConfig = canonPrintJob.getPrintConfiguration(CanonPrintJob.Configuration.PaperSize);
            if (!isPlainPaper(paperSizeConfig) && printJob.getMediaType() != null
                    && !printJob.getMediaType().equals("media_document") && !printJob.getMediaType().
                    equals("CANON_MEDIA_TYPE_PLAIN")) {
                mediaType = ParamConvertUtil.convertMediaTypeValue(printJob.getMediaType());
            }

            canonPrintJob.setPrintConfiguration(CanonPrintJob.Configuration.MediaType, mediaType);
            Log.d(TAG, "setPrintJobAttribute, PrintConfiguration = "
                    + "{ MediaType: "
                    + canonPrintJob.getPrintConfiguration(CanonPrintJob.Configuration.MediaType)
                    + ", PaperSize: "
                    + canonPrintJob.getPrintConfiguration(CanonPrintJob.Configuration.PaperSize)
                    + ", Borderless: "
                    + canonPrintJob.getPrintConfiguration(CanonPrintJob.Configuration.Borderless)
                    + ", ColorMode: "
                    + canonPrintJob.getPrintConfiguration(CanonPrintJob.Configuration. ColorMode)
                    + ", Duplex: "
                    + canonPrintJob.getPrintConfiguration(CanonPrintJob.Configuration.
                    Duplex) + ", Copies: "
                    + canonPrintJob.getPrintConfiguration(CanonPrintJob.Configuration.Copies) + " }");

            PrintableStatus isPrintableConfiguration = printer.isPrintableConfiguration(canonPrintJob);
            Log.i(TAG, "isPrintableConfiguration: " + isPrintableConfiguration);
            return isPrintableConfiguration == PrintableStatus.OK;
        }

        return false;
    }

    /**
     * Paper sizes for which setPrintJobAttribute always keeps media type 1, whatever media type
     * the job asks for.
     */
    private static final int[] PLAIN_PAPER_LIST = {CanonPrintParams.PAPERSIZE_ISO_A2, CanonPrintParams.PAPERSIZE_A3,
            CanonPrintParams.PAPERSIZE_A3PLUS, CanonPrintParams.PAPERSIZE_A4, CanonPrintParams.PAPERSIZE_A5,
            CanonPrintParams.PAPERSIZE_A6, CanonPrintParams.PAPERSIZE_B3, CanonPrintParams.PAPERSIZE_B4,
            CanonPrintParams.PAPERSIZE_B5};

    private boolean isPlainPaper(int paperSize) {
        return Arrays.stream(PLAIN_PAPER_LIST).anyMatch(value -> value == paperSize);
    }
}
