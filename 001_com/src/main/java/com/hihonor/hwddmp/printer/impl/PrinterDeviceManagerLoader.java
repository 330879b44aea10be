/*
 * Wraps a printer SDK that is loaded at run time from a dex file and calls its entry object
 * through reflection. Creator builds a loader either straight from a dex path, or from a product
 * id. For a product id it first asks DexManager whether the dex must be downloaded, blocks until
 * DownloadServer reports a final state, loads the dex, picks the entry class from
 * ConfigJsonManager and caches the loader per product id. loadMethods gets the SDK instance from
 * its static getInstance(Context, String), looks up fourteen methods by exact signature and
 * accepts the SDK only if each returns int. Most public methods forward to those Method objects,
 * turning a null return into -11 and a reflection failure into -12, and some report failures to
 * big-data or DFX reporters. After a successful config outside preinstall, a single background
 * thread rediscovers the device for up to seven 10-second rounds, and only a match there reports
 * success.
 */
package com.hihonor.hwddmp.printer.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.dexmanage.DexManager;
import com.hihonor.hwddmp.download.DownloadServer;
import com.hihonor.hwddmp.printer.callback.ConfigCallback;
import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.callback.DiscoveryCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.dfx.PrinterDfxReporter;
import com.hihonor.hwddmp.printer.job.CustomJob;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.status.CustomStatus;
import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.hwddmp.printer.status.PrintStatus;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.MainHandler;
import com.hihonor.hwddmp.utils.SystemUtils;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

// 一定要保证PrinterDeviceManager类的函数名、参数与本类完全一致
public class PrinterDeviceManagerLoader {
    private static final String TAG = "ProtocolShelf";
    private static final String MODULE = "[][][PrinterDeviceManagerLoader]";

    // 加载下来的sdk中PrinterDeviceManager的实例
    private Object instance;

    /**
     * Entry class loaded from the dex; set in loadMethods and used there only to look up the SDK
     * methods.
     */
    private Class clazz;

    /**
     * Application context stored by loadMethods; the big-data report helpers pass it on, so
     * reports need loadMethods to have run first.
     */
    private Context mContext;

    /**
     * Loader for the SDK dex. Its parent is the app's class loader, so with the usual parent-first
     * delegation the callback and job types used in getMethod resolve to the same classes the SDK
     * was built against.
     */
    private final DexClassLoader dexClassLoader;

    /**
     * Private so that a loader is only built through Creator, which calls loadMethods before
     * handing it out.
     */
    private PrinterDeviceManagerLoader(@NonNull final DexClassLoader dexClassLoader) {
        this.dexClassLoader = dexClassLoader;
    }

    /**
     * Factory for loaders; it is the only code that calls the private constructor and loadMethods.
     */
    public static class Creator {
        private static final String MODULE = "[][][PrinterDeviceManagerLoader.Creator]";
        private static final String TAG = "ProtocolShelf";

        /**
         * Cache of fully loaded loaders keyed by product id. Only getLoader writes it, and only
         * after loadMethods succeeds, so a failed load leaves no entry and the next call tries
         * again.
         */
        private static final Map<String, PrinterDeviceManagerLoader> loaderInstanceMap =
                Collections.synchronizedMap(new HashMap<>());

        /**
         * Entry class used when the product config names none, and always used by
         * createLoaderFromPath.
         */
        private static final String DEFAULT_CLASS_NAME = "com.hihonor.hwddmp.printer.PrinterDeviceManager";

        /**
         * Builds a loader from a dex file on disk with no download, no cache and no resourcesPath
         * added to putDetails, so each call makes a new class loader and SDK lookup. Returns null
         * when the entry class or any required method is missing or has the wrong return type.
         */
        public static PrinterDeviceManagerLoader createLoaderFromPath(@NonNull final Context context, @NonNull final String path, String dexOutPath, String putDetails) {

            DexClassLoader dexClassLoader =
                    new DexClassLoader(path, null, dexOutPath, context.getClassLoader());
            PrinterDeviceManagerLoader loader = new PrinterDeviceManagerLoader(dexClassLoader);
            if (loader.loadMethods(context.getApplicationContext(), DEFAULT_CLASS_NAME, putDetails)) {
                return loader;
            }
            Log.e(
                    TAG,
                    MODULE + "load sdk " + path + " failed, load methods failed"
            );
            return null;
        }
        public static PrinterDeviceManagerLoader createLoaderFromPrdID(@NonNull final Context context, @NonNull final String prdId, String putDetails) {
            // Fast path without the lock: a product already in the synchronized map returns its
            // loader at once.
            if (loaderInstanceMap.get(prdId) != null) {
                return loaderInstanceMap.get(prdId);
            }

            // Holding the Creator lock makes at most one thread download and load at a time. Any
            // other product id also waits here until the current download finishes.
            synchronized (Creator.class) {
                return getLoader(context, prdId, putDetails);
            }
        }

        private static PrinterDeviceManagerLoader getLoader(Context context, String prdId, String putDetails) {
            // Second check under the lock, because another thread may have finished loading this
            // product while this one waited for the lock.
            if (loaderInstanceMap.get(prdId) != null) {
                return loaderInstanceMap.get(prdId);
            }
            // The latch is released by the first download callback state other than DOWNLOADING,
            // which turns the asynchronous download into a blocking step.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // Set by the download callback when a failed download should abort the load; read only
            // after the latch wait.
            AtomicBoolean stop = new AtomicBoolean(false);
            // Only NEED_DOWNLOAD and NEED_UPDATE start a download; any other state goes straight
            // to loading the dex already on the device.
            final ResourceState state = DexManager.getInstance(context).needUpdateDexFile(prdId);
            if (state == ResourceState.NEED_DOWNLOAD || state == ResourceState.NEED_UPDATE) {
                int result = DownloadServer.getInstance(context).download(MODULE, prdId, state,
                        (resultCode, resultState) -> {
                            Log.i(TAG, MODULE + "download " + prdId + " result "
                                    + resultCode + " " + resultState
                            );
                            if (resultState == ResourceState.DOWNLOADING) {
                                return;
                            }
                            // Failure, abort or HTTP timeout stops the load only when the starting
                            // state was NEED_DOWNLOAD. With NEED_UPDATE the failure is ignored and
                            // loading falls through to the existing dex.
                            if ((resultState == ResourceState.DOWNLOAD_FAIL
                                    || resultState == ResourceState.ABORT_DOWNLOAD
                                    || resultState == ResourceState.DOWNLOAD_FAIL_HTTP_TIMEOUT) && state != ResourceState.NEED_UPDATE) {
                                stop.set(true);
                            }
                            countDownLatch.countDown();
                        });
                // Only a 0 return from download waits for the callback. Any other value skips the
                // wait, and stop is true only if the callback has already run with a failure.
                if (result == 0) {
                    try {
                        // An interrupt ends the wait early. Loading then goes on with whatever
                        // loadDex finds, unless stop was already set.
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "printer dex download error: " + e.getLocalizedMessage());
                    }
                }
                if (stop.get()) {
                    Log.e(
                            TAG,
                            MODULE + "download stopped, can't get dex"
                    );
                    return null;
                }
            }
            // A null loader from DexManager means no usable dex for this product, so null is
            // returned and nothing is cached.
            DexClassLoader dexClassLoader = DexManager.getInstance(context).loadDex(prdId);
            if (dexClassLoader == null) {
                Log.e(
                        TAG,
                        MODULE + "load sdk " + prdId + " failed, get dexClassLoader failed"
                );
                return null;
            }

            PrinterDeviceManagerLoader loader = new PrinterDeviceManagerLoader(dexClassLoader);

            // Lets the product config choose the SDK entry class; an empty or missing value falls
            // back to DEFAULT_CLASS_NAME.
            String entryClass = ConfigJsonManager.getInstance(context).getString(ConfigKeyType.RESOURCE_ENTRY_CLASS, prdId);
            entryClass = TextUtils.isEmpty(entryClass) ? DEFAULT_CLASS_NAME : entryClass;

            // The details passed to the SDK's getInstance gain a resourcesPath key here;
            // createLoaderFromPath does not add it.
            String details = processDetails(context, prdId, putDetails);

            if (!loader.loadMethods(context.getApplicationContext(), entryClass, details)) {
                Log.e(
                        TAG,
                        MODULE + "load sdk " + prdId + " failed, load methods failed"
                );
                return null;
            }

            loaderInstanceMap.put(prdId, loader);
            return loader;
        }

        /**
         * Parses details as a JSON object, or starts an empty one when details is null or empty,
         * and adds resourcesPath for the local version of the product. For example, {"a":1}
         * becomes {"a":1,"resourcesPath":<path>}. If the text is not valid JSON, the JSONException
         * is logged and the original string is returned unchanged.
         */
        private static String processDetails(Context context, String prdId, String details) {
            try {
                JSONObject jsonObj = null;
                if (TextUtils.isEmpty(details)) {
                    jsonObj = new JSONObject();
                } else {
                    jsonObj = new JSONObject(details);
                }
                DexManager dexManager = DexManager.getInstance(context);
                String version = dexManager.getLocalVersionId(prdId);
                String resourcesPath = dexManager.getResourcePath(prdId, version);
                jsonObj.put("resourcesPath", resourcesPath);
                details = jsonObj.toString();
            } catch (JSONException e) {
                Log.e(TAG, "json exception " + e.getMessage());
            }

            return details;
        }

    }

    /**
     * Calls the entry class's static getInstance(Context, String) with a null receiver, so that
     * method must be static. Each SDK method is then looked up by exact name and parameter types.
     * Any missing class or method, or a getInstance failure, is logged and returns false, which
     * makes both Creator paths return null.
     */
    private boolean loadMethods(Context context, String className, String putDetails) {
        this.mContext = context;
        try {
            clazz = dexClassLoader.loadClass(className);
            Method getInstance = clazz.getMethod("getInstance", Context.class, String.class);
            instance = getInstance.invoke(null, context, putDetails);

            startDiscovery = clazz.getMethod("startDiscovery", DiscoveryCallback.class);
            stopDiscovery = clazz.getMethod("stopDiscovery", DiscoveryCallback.class);

            connectDevice =
                    clazz.getMethod(
                            "connectDevice", PrinterDevice.class, ConnectionCallback.class);
            disconnectDevice = clazz.getMethod("disconnectDevice", PrinterDevice.class);
            configDevice =
                    clazz.getMethod(
                            "configDevice", PrinterDevice.class, String.class, ConfigCallback.class);
            getStatus =
                    clazz.getMethod("getStatus", PrinterDevice.class, Consumer.class);
            startScanDocument =
                    clazz.getMethod(
                            "startScanDocument",
                            PrinterDevice.class,
                            ScanJob.class,
                            Consumer.class);
            stopScanDocument = clazz.getMethod("stopScanDocument", ScanJob.class);
            startPrintDocument =
                    clazz.getMethod(
                            "startPrintDocument",
                            PrinterDevice.class,
                            PrintJob.class,
                            Consumer.class);
            stopPrintDocument = clazz.getMethod("stopPrintDocument", PrintJob.class);
            getCustomJobs =
                    clazz.getMethod("getCustomJobs", PrinterDevice.class, Consumer.class);
            startCustomJob =
                    clazz.getMethod(
                            "startCustomJob",
                            PrinterDevice.class,
                            CustomJob.class,
                            Consumer.class);
            stopCustomJob = clazz.getMethod("stopCustomJob", CustomJob.class);

            setConfigInfo = clazz.getMethod("setConfigInfo", String.class);
            return checkMethodsReturns();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class Not Found " + e.getMessage());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Invocation Target " + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "No Such Method " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal Access " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each of the fourteen methods must return primitive int. Invoke then hands back a boxed
     * Integer, which the (int) casts in the wrappers rely on.
     */
    private boolean checkMethodsReturns() {
        boolean result =
                startDiscovery.getReturnType() == int.class
                        && stopDiscovery.getReturnType() == int.class
                        && connectDevice.getReturnType() == int.class
                        && disconnectDevice.getReturnType() == int.class
                        && configDevice.getReturnType() == int.class
                        && getStatus.getReturnType() == int.class
                        && startScanDocument.getReturnType() == int.class
                        && stopScanDocument.getReturnType() == int.class
                        && startPrintDocument.getReturnType() == int.class
                        && stopPrintDocument.getReturnType() == int.class
                        && getCustomJobs.getReturnType() == int.class
                        && startCustomJob.getReturnType() == int.class
                        && stopCustomJob.getReturnType() == int.class
                        && setConfigInfo.getReturnType() == int.class;
        Log.i(TAG, MODULE + "checkMethodsReturns " + result);
        return result;
    }

    // 加载下来的sdk中PrinterDeviceManager的函数，函数名、参数必须与PrinterDeviceManager完全一致
    private Method startDiscovery;
    private Method stopDiscovery;
    private Method connectDevice;
    private Method disconnectDevice;
    private Method configDevice;
    private Method getStatus;
    private Method startScanDocument;
    private Method stopScanDocument;
    private Method startPrintDocument;
    private Method stopPrintDocument;
    private Method getCustomJobs;
    private Method startCustomJob;
    private Method stopCustomJob;
    private Method setConfigInfo;

    /**
     * Thread factory for waitConfigExecutor, so the rediscovery thread carries a recognizable
     * name.
     */
    public static Thread newWaitConfigThread(Runnable r) {
        return new Thread(r, "ProductConfigWaitThread");
    }

    /**
     * Queues the rediscovery on the single-thread executor. Because it is one thread, a second
     * config success waits behind the first, for up to about 70 seconds.
     */
    private void waitConfigFinish(PrinterDevice device, ConfigCallback callback) {
        waitConfigExecutor.execute(() -> waitConfigFinishInvoke(device, callback));
    }

    /**
     * Returns the SDK's int, -11 for a null return, or -12 if the reflective call fails.
     */
    public int setConfigInfo(String configInfo) {
        try {
            Log.e(TAG, MODULE + "do setStrategy");
            final Object retObject = setConfigInfo.invoke(instance, configInfo);
            if (retObject == null) {
                Log.e(TAG, MODULE + "return object is null");
                return -11;
            }

            return (Integer) retObject;
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(
                    TAG,
                    MODULE + "setStrategy failed with " + e.getClass().getName()
            );

            return -12;
        }
    }

    /**
     * Always returns 0, because the real call runs later on the main thread. The SDK's outcome
     * reaches the caller only through callback.onDiscoveryFailed.
     */
    public int startDiscovery(DiscoveryCallback callback) {
        // 在主线程上调用sdk的startDiscovery
        MainHandler.getInstance().post(() -> startDiscoveryInvoke(callback));
        return 0;
    }

    /**
     * Runs on the main thread. A null return or a reflection failure goes to onDiscoveryFailed. An
     * SDK return of -1 becomes an "unavailable" failure, and any other value counts as started.
     */
    private void startDiscoveryInvoke(DiscoveryCallback callback) {
        try {
            final Object retObject = startDiscovery.invoke(instance, callback);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                callback.onDiscoveryFailed(new RuntimeException("invalid return"));
                return;
            }
            if ((int) retObject == -1) {
                // 用一个RuntimeException作为默认的unavailable
                callback.onDiscoveryFailed(new RuntimeException("unavailable"));
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            callback.onDiscoveryFailed(e);
        }
    }

    /**
     * Unlike startDiscovery, this calls the SDK on the calling thread; it returns the SDK's int,
     * -11 for null or -12 on reflection failure.
     */
    public int stopDiscovery(DiscoveryCallback callback) {
        try {
            final Object retObject = stopDiscovery.invoke(instance, callback);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }

            return (int) retObject;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return -12;
    }

    /**
     * One worker thread for all config waits on this loader. It is created when the loader is
     * built and is not shut down anywhere in this class.
     */
    private final ExecutorService waitConfigExecutor = Executors.newSingleThreadExecutor(PrinterDeviceManagerLoader::newWaitConfigThread);

    /**
     * Returns the SDK's int. A null return is reported with code 600040 and returns -11. A
     * reflection failure is reported with code 600041, with its message passed through
     * CommonUtils.splitString with 256, and returns -12.
     */
    public int connectDevice(PrinterDevice device, ConnectionCallback callback) {
        Log.i(
                TAG,
                MODULE + "connect device"
        );
        try {
            final Object retObject = connectDevice.invoke(instance, device, callback);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                reportProtocolShelfVerifyFailed(device, 600040, "");
                return -11;
            }
            return (int) retObject;
        } catch (IllegalAccessException | InvocationTargetException e) {
            reportProtocolShelfVerifyFailed(device, 600041, CommonUtils.splitString(e.getMessage(), 256));
            e.printStackTrace();
        }

        return -12;
    }

    /**
     * Maps "mopria_device" to "mopria" and anything else, including null, to "shelf_3rd". The null
     * check comes first because a switch on a null String throws NullPointerException.
     */
    private String getVerifyType(String deviceType) {
        if (deviceType == null) {
            return "shelf_3rd";
        }
        switch (deviceType) {
            case "mopria_device":
                return "mopria";
            default:
                return "shelf_3rd";
        }
    }


    /**
     * Returns the SDK's int, -11 for a null return, or -12 on reflection failure, with no report
     * sent.
     */
    public int disconnectDevice(PrinterDevice device) {
        try {
            final Object retObject = disconnectDevice.invoke(instance, device);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }

            return (int) retObject;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return -12;
    }

    /**
     * Returns -3 without any callback when callback is null. Returns -3 and calls onFailure when
     * the device, its id or the config text is missing. Otherwise it hands the SDK a wrapping
     * callback and returns the SDK's int, -11 or -12.
     */
    public int configDevice(
            final PrinterDevice device, String configJson, final ConfigCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, MODULE + "configDevice callback is null");
            return -3;
        }

        if (device == null || device.getDeviceId() == null || TextUtils.isEmpty(configJson)) {
            LogUtil.e(TAG, MODULE + "configDevice paramError");
            callback.onFailure("ParamError", "configDevice param is null");
            return -3;
        }

        Log.i(
                TAG,
                MODULE + "config device called"
        );
        try {
            final Object retObject =
                    configDevice.invoke(
                            instance,
                            device,
                            configJson,
                            new ConfigCallback() {
                                @Override
                                public void onSuccess() {
                                    // Success from the SDK is not passed on directly: doOnSuccess
                                    // may first wait until the device is found again by discovery.
                                    doOnSuccess(device, callback);
                                }

                                @Override
                                public void onProcess(int process) {
                                    callback.onProcess(process);
                                }

                                @Override
                                public void onFailure(String errorCode, String message) {
                                    // Only numeric error codes are reported: "600007" is sent as
                                    // 600007, while "timeout" fails the parse and is only logged.
                                    // Either way the failure is still forwarded to the caller.
                                    try {
                                        reportProtocolShelfConfigFailed(device, Integer.parseInt(errorCode), message);
                                    } catch (NumberFormatException e) {
                                        LogUtil.e(TAG, "NumberFormatException, error code: " + errorCode + " error message: " + e.getMessage());
                                    }
                                    callback.onFailure(errorCode, message);
                                }
                            });
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }
            Log.i(
                    TAG,
                    MODULE + "config device return " + retObject
            );

            return (int) retObject;
        } catch (IllegalAccessException e) {
            // When the reflective call itself fails, code 600005 is reported and -12 is returned,
            // but the caller's callback is not invoked.
            reportProtocolShelfConfigFailed(device, 600005, CommonUtils.splitString(e.getMessage(), 256));
            Log.e(
                    TAG,
                    MODULE + "config device return failed IllegalAccessException"
            );
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            reportProtocolShelfConfigFailed(device, 600005, CommonUtils.splitString(e.getMessage(), 256));
            e.printStackTrace();
        }
        Log.e(
                TAG,
                MODULE + "config device return failed unknown"
        );
        return -12;
    }

    /**
     * Builds a big-data config-failure record with module "p_shelf" and config type "shelf_3rd",
     * mapping the numeric code through BigDataErrorCodeMapper. It reads device fields, so device
     * must not be null, and it needs mContext from loadMethods.
     */
    private void reportProtocolShelfConfigFailed(PrinterDevice device, int code, String message) {
        LinkedHashMap<String, String> cfgReport = new BigDataReporter
                .ReportMapBuilder()
                .setModule("p_shelf")
                .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf", code))
                .setConfigType("shelf_3rd")
                .setErrorCode(String.valueOf(code))
                .setHonorPrdId(device.getPrdId())
                .setAndHideUdid(device.getDeviceId())
                .setExceptionInfo(message)
                .setDeviceModel(device.getDeviceModel())
                .setManufacturer(device.getManufacturer())
                .build();
        BigDataReporter.reportConfigFailed(mContext, cfgReport);
    }

    /**
     * Same kind of record as the config report, but sent as a verify failure whose verify type
     * comes from getVerifyType.
     */
    private void reportProtocolShelfVerifyFailed(PrinterDevice device, int code, String message) {
        // 连接失败
        LinkedHashMap<String, String> connectReport = new BigDataReporter
                .ReportMapBuilder()
                .setModule("p_shelf")
                .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf", code))
                .setVerifyType(getVerifyType(device.getDeviceType()))
                .setErrorCode(String.valueOf(code))
                .setHonorPrdId(device.getPrdId())
                .setAndHideUdid(device.getDeviceId())
                .setDeviceModel(device.getDeviceModel())
                .setManufacturer(device.getManufacturer())
                .setExceptionInfo(message)
                .build();
        BigDataReporter.reportVerifyFailed(mContext, connectReport);
    }


    /**
     * Discovery callback for the rediscovery wait. roundCounter serves as both the round count and
     * the found flag, and devices with any other id are ignored.
     */
    private DiscoveryCallback getConfigDiscoveryCallback(String devId, AtomicInteger roundCounter, ConfigCallback callback) {
        return new DiscoveryCallback() {

            @Override
            public void onDeviceFound(final PrinterDevice device) {
                if (device == null) {
                    return;
                }
                if (!TextUtils.equals(devId, device.getDeviceId())) {
                    return;
                }
                // getAndSet(100) marks the device as found and ends the wait loop at its next
                // check. Only the first match sees a value below 99: a match in round 3 reads 3
                // and reports success, and a later match reads 100 and returns.
                if (roundCounter.getAndSet(100) >= 99) {
                    return;
                }
                // 配置发现指定的打印机成功
                Log.i(TAG, MODULE + "config device success and device found");
                if (callback != null) {
                    callback.onSuccess();
                }
                // 配置成功的逻辑下，退出发现，不再重试发现
                roundCounter.set(100);
            }

            @Override
            public void onDiscoveryFailed(Throwable t) {}

            @Override
            public void onDiscoveryStart() {}

            @Override
            public void onDiscoveryStop() {}
        };
    }

    /**
     * Time each rediscovery round sleeps before the next check, in milliseconds (10 seconds).
     */
    private static final int WAIT_CONFIG_DISCOVERY_DURATION = 10 * 1000;
    /**
     * Counter value after the first increment; stopDiscovery is skipped only in that round.
     */
    private static final int WAIT_CONFIG_DISCOVERY_FIRST_ROUND = 1;
    /**
     * Loop bound. The counter values 0 to 6 pass the check, so there are at most seven rounds.
     */
    private static final int WAIT_CONFIG_DISCOVERY_MAX_RETRIES = 7;

    /**
     * Runs on the waitConfigExecutor thread. startDiscovery posts its work to the main thread,
     * while stopDiscovery calls the SDK here directly. Success is reported from onDeviceFound on
     * whatever thread the SDK uses for it.
     */
    private void waitConfigFinishInvoke(PrinterDevice device, final ConfigCallback callback) {
        String devId = device.getDeviceId();
        AtomicInteger roundCounter = new AtomicInteger(0);
        DiscoveryCallback configDiscoveryCallback = getConfigDiscoveryCallback(devId, roundCounter, callback);
        // Each round first bumps roundCounter, so after the first increment it equals
        // WAIT_CONFIG_DISCOVERY_FIRST_ROUND (1) and no stop is sent before the very first
        // start. With roundCounter starting at 0 and a limit of 7 there are at most 7 rounds of 10 s, about
        // 70 s in all. The discovery callback sets roundCounter to 100 when the device is found, which ends
        // the loop at the next check, but only after the current sleep runs out.
        while (roundCounter.getAndIncrement() < WAIT_CONFIG_DISCOVERY_MAX_RETRIES) {
            // From round 2 on, the previous round's discovery is stopped before the next one
            // starts.
            if (roundCounter.get() != WAIT_CONFIG_DISCOVERY_FIRST_ROUND) {
                stopDiscovery(configDiscoveryCallback);
            }
            startDiscovery(configDiscoveryCallback);
            try {
                // An interrupt only cuts the current round short; the loop goes on to the next
                // check.
                Thread.sleep(WAIT_CONFIG_DISCOVERY_DURATION);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Ends the last discovery round whether or not the device was found.
        stopDiscovery(configDiscoveryCallback);

        // After the loop roundCounter is at most 7 when the device was never found, and at least 101 when
        // it was (100, then one more increment at the exiting check). So 99 cleanly splits the two
        // cases.
        if (roundCounter.get() < 99) {
            // 未发现指定的打印机
            reportProtocolShelfConfigFailed(device, 600016, "device not found after config");
            Log.e(
                    TAG,
                    MODULE + "config device failed, device not found after config"
            );
            // The caller receives a fixed error code string here, not one of the numeric codes.
            callback.onFailure("config failed", "device not found after config");
        }
    }

    // 预装时直接回调成功，否则等待重新发现到设备后再回调
    private void doOnSuccess(final PrinterDevice device, final ConfigCallback callback) {
        // On a preinstalled system the SDK's success is passed on at once; otherwise success is
        // reported only once the device is found again.
        if (SystemUtils.isPreinstall()) {
            callback.onSuccess();
        } else {
            waitConfigFinish(device, callback);
        }
    }

    /**
     * Plain forward; status arrives through the consumer. Returns the SDK's int, -11 or -12, with
     * no report.
     */
    public int getStatus(PrinterDevice device, Consumer<DeviceStatus> callback) {
        try {
            final Object retObject = getStatus.invoke(instance, device, callback);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }

            return (int) retObject;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return -12;
    }

    public int startScanDocument(
            PrinterDevice device, ScanJob scanJob, Consumer<ScanStatus> callback) {
        try {
            final Object retObject =
                    startScanDocument.invoke(instance, device, scanJob, callback);

            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }
            int result = (int) retObject;
            // A negative SDK result is reported as a scan failure with code 600009 but still
            // returned unchanged to the caller.
            if (result < 0) {
                PrinterDfxReporter.reportScanFail(device, 600009, "result is " + result);
            }
            return result;
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(
                    TAG,
                    MODULE + "startScanDocument failed with " + e.getClass().getName()
            );
            // Reflection failures are reported with code 600005 and the exception message, then
            // -12 is returned.
            PrinterDfxReporter.reportScanFail(device, 600005, e.getMessage());
            e.printStackTrace();
        }

        return -12;
    }

    /**
     * The SDK receives only the scan job; device is used only for the failure reports.
     */
    public int stopScanDocument(PrinterDevice device, ScanJob scanJob) {
        try {
            final Object retObject = stopScanDocument.invoke(instance, scanJob);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }
            int result = (int) retObject;
            if (result < 0) {
                PrinterDfxReporter.reportCancelScanFail(device, 600009, "result is " + result);
            }
            return result;
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(
                    TAG,
                    MODULE + "stopScanDocument failed with " + e.getClass().getName()
            );
            PrinterDfxReporter.reportCancelScanFail(device, 600005, e.getMessage());
            e.printStackTrace();
        }

        return -12;
    }

    /**
     * Like startScanDocument, but print failures also carry the job id, or -1 when printJob is
     * null.
     */
    public int startPrintDocument(
            PrinterDevice device, PrintJob printJob, Consumer<PrintStatus> callback) {
        try {
            final Object retObject =
                    startPrintDocument.invoke(instance, device, printJob, callback);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }
            int result = (int) retObject;
            if (result < 0) {
                PrinterDfxReporter.reportPrintFail(device, 600009, "result is " + result, printJob == null ? -1 : printJob.getJobId());
            }
            return result;
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(
                    TAG,
                    MODULE + "startPrintDocument failed with " + e.getClass().getName()
            );
            PrinterDfxReporter.reportPrintFail(device, 600005, e.getMessage(), printJob == null ? -1 : printJob.getJobId());
            e.printStackTrace();
        }

        return -12;
    }

    /**
     * The SDK receives only the print job; device and the job id (-1 for a null job) go to the
     * cancel-failure reports.
     */
    public int stopPrintDocument(PrinterDevice device, PrintJob printJob) {
        try {
            final Object retObject = stopPrintDocument.invoke(instance, printJob);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }
            int result = (int) retObject;
            if (result < 0) {
                PrinterDfxReporter.reportCancelPrintFail(device, 600009, "result is " + result, printJob == null ? -1 : printJob.getJobId());
            }
            return result;
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(
                    TAG,
                    MODULE + "stopPrintDocument failed with " + e.getClass().getName()
            );
            PrinterDfxReporter.reportCancelPrintFail(device, 600005, e.getMessage(), printJob == null ? -1 : printJob.getJobId());
            e.printStackTrace();
        }

        return -12;
    }

    /**
     * Plain forward; the SDK delivers custom jobs as strings to the consumer. Returns its int, -11
     * or -12.
     */
    public int getCustomJobs(PrinterDevice device, Consumer<String> callback) {
        try {
            final Object retObject = getCustomJobs.invoke(instance, device, callback);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }
            return (int) retObject;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return -12;
    }

    /**
     * Plain forward with no failure report; returns the SDK's int, -11 for a null return or -12 on
     * reflection failure.
     */
    public int startCustomJob(
            PrinterDevice device, CustomJob customJob, Consumer<CustomStatus> callback) {
        try {
            final Object retObject =
                    startCustomJob.invoke(instance, device, customJob, callback);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }
            return (int) retObject;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return -12;
    }

    /**
     * Takes no device and sends no report; returns the SDK's int, -11 or -12.
     */
    public int stopCustomJob(CustomJob customJob) {
        try {
            final Object retObject = stopCustomJob.invoke(instance, customJob);
            if (retObject == null) {
                Log.e(
                        TAG,
                        MODULE + "return object is null"
                );
                return -11;
            }
            return (int) retObject;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return -12;
    }
}
