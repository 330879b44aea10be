/*
 * Acts as a shared registry for the print service: the owning service builds the discovery, cache,
 * job, scan, status and device-config components and hands them in through the setters, and each
 * component reads its peers back through the getters, which return null until the matching setter
 * has run. Only the main-thread handler, the nearby wrappers and the dex resource loader are
 * created here, the loader lazily on first request. initNearbyWrapper has to run before
 * unInitNearbyWrapper, and the Wi-Fi lock methods act only after setWifiLock has supplied a lock.
 */
package com.hihonor.print.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hihonor.print.HnPrintQuality;
import com.hihonor.print.service.device.HnCapabilitiesCache;
import com.hihonor.print.service.device.HnLocalPrinterCache;
import com.hihonor.print.service.device.HnPrinterDeviceManager;
import com.hihonor.print.service.device.config.HnDeviceConfigManager;
import com.hihonor.print.service.discovery.Discovery;
import com.hihonor.print.service.discovery.HnPrinterDiscoveryManager;
import com.hihonor.print.service.job.HnJobQueue;
import com.hihonor.print.service.scan.HnScanJobManager;
import com.hihonor.print.service.wrapper.DexResourceLoadManager;
import com.hihonor.print.service.wrapper.NearbyCloudDeviceWrapper;
import com.hihonor.print.service.wrapper.NearbyDeviceWrapper;
import com.hihonor.print.service.wrapper.NearbyDiscoveryWrapper;
import com.hihonor.print.service.wrapper.NearbyPrinterWrapper;
import com.hihonor.print.util.HnPrintSdkLog;

public class HnPrintServiceAdapter {
    private static final String TAG = "HnPrintServiceAdapter";

    /**
     * Used to load string resources and to construct the nearby wrappers and the dex resource
     * loader.
     */
    private final Context mContext;

    private final HnPrintService mHnPrintService;

    private HnLocalPrinterCache mHnPrinterCache;

    private HnPrinterDeviceManager mHnPrinterManager;

    private AospPrintCommunicationProvider mAospCommunicationProvider;

    private Discovery mDiscovery;

    private HnPrinterDiscoveryManager mDiscoveryManager;

    private Discovery mConfiguredDiscovery;

    private Discovery mUnconfiguredDiscovery;

    private Discovery mMdnsDiscovery;

    private HnJobQueue mJobQueue;

    private HnScanJobManager mHnScanJobManager;

    private HnDeviceConfigManager mHnDeviceConfigManager;

    private HnPrinterStatusManager mHnPrinterStatusManager;

    private HnCapabilitiesCache mHnCapabilitiesCache;

    /**
     * Bound to the main looper, so runnables scheduled through delay run on the main thread
     * whatever thread called delay.
     */
    private Handler mMainHandler;

    private NearbyDiscoveryWrapper mNearbyDiscoveryWrapper;

    private NearbyDeviceWrapper mNearbyDeviceWrapper;

    private NearbyPrinterWrapper mNearbyPrinterWrapper;

    private NearbyCloudDeviceWrapper mNearbyCloudDeviceWrapper;

    /**
     * Supplied from outside; while it is null, lockWifi and unlockWifi do nothing.
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * Null or empty makes getProductId fall back to its fixed default.
     */
    private String mProductId;

    private DexResourceLoadManager mDexResourceLoadManager;

    public HnPrintServiceAdapter(Context context, HnPrintService hnPrintService) {
        mContext = context;
        mHnPrintService = hnPrintService;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts the runnable to the main looper after delay milliseconds and returns a handle whose
     * cancel removes pending posts of that same Runnable instance. Cancelling after it has run has
     * no effect, and because removal matches by instance, cancel also drops any other pending post
     * of the same runnable.
     */
    public DelayedAction delay(int delay, Runnable runnable) {
        mMainHandler.postDelayed(runnable, delay);
        return new DelayedAction() {
            @Override
            public void cancel() {
                mMainHandler.removeCallbacks(runnable);
            }
        };
    }

    public AospPrintCommunicationProvider getAospPrintCommunicationProvider() {
        return mAospCommunicationProvider;
    }

    public Discovery getConfiguredDiscovery() {
        return mConfiguredDiscovery;
    }

    /**
     * Built on the first call with the product id current at that moment; a later setProductId
     * does not rebuild it.
     */
    public DexResourceLoadManager getDexResourceLoadManager() {
        if (mDexResourceLoadManager == null) {
            mDexResourceLoadManager = new DexResourceLoadManager(mContext, getProductId());
        }
        return mDexResourceLoadManager;
    }

    public Discovery getDiscovery() {
        return mDiscovery;
    }

    public HnPrinterDiscoveryManager getDiscoveryManager() {
        return mDiscoveryManager;
    }

    public HnCapabilitiesCache getHnCapabilitiesCache() {
        return mHnCapabilitiesCache;
    }

    public HnDeviceConfigManager getHnDeviceConfigManager() {
        return mHnDeviceConfigManager;
    }

    public HnPrintService getHnPrintService() {
        return mHnPrintService;
    }

    public HnLocalPrinterCache getHnPrinterCache() {
        return mHnPrinterCache;
    }

    public HnPrinterDeviceManager getHnPrinterDeviceManager() {
        return mHnPrinterManager;
    }

    public HnPrinterStatusManager getHnPrinterStatusManager() {
        return mHnPrinterStatusManager;
    }

    public HnScanJobManager getHnScanJobManager() {
        return mHnScanJobManager;
    }

    public HnJobQueue getJobQueue() {
        return mJobQueue;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    public Discovery getMdnsDiscovery() {
        return mMdnsDiscovery;
    }

    public NearbyCloudDeviceWrapper getNearbyCloudDeviceWrapper() {
        return mNearbyCloudDeviceWrapper;
    }

    public NearbyDeviceWrapper getNearbyDeviceWrapper() {
        return mNearbyDeviceWrapper;
    }

    public NearbyDiscoveryWrapper getNearbyDiscoveryWrapper() {
        return mNearbyDiscoveryWrapper;
    }

    public NearbyPrinterWrapper getNearbyPrinterWrapper() {
        return mNearbyPrinterWrapper;
    }

    /**
     * Pairs a quality constant with its localized label, e.g. PRINT_QUALITY_DRAFT yields the
     * print_quality_draft string with the same int. Any other value keeps its int but gets an
     * empty label rather than an exception.
     */
    public HnPrintQuality getPrintQuality(int printQuality) {
        String qualityStr;
        switch (printQuality) {
            case HnPrintQuality.PRINT_QUALITY_DRAFT:
                qualityStr = mContext.getString(R.string.print_quality_draft);
                break;
            case HnPrintQuality.PRINT_QUALITY_NORMAL:
                qualityStr = mContext.getString(R.string.print_quality_normal);
                break;
            case HnPrintQuality.PRINT_QUALITY_HIGH:
                qualityStr = mContext.getString(R.string.print_quality_high);
                break;
            default:
                qualityStr = "";
        }

        return new HnPrintQuality(qualityStr, printQuality);
    }

    public String getProductId() {
        // A product id that was never set, or was set to null or an empty string, yields the fixed
        // default below.
        if (!TextUtils.isEmpty(mProductId)) {
            return mProductId;
        }
        return "T002";
    }

    public Discovery getUnconfiguredDiscovery() {
        return mUnconfiguredDiscovery;
    }

    /**
     * Creates and initializes the discovery, device and printer wrappers in that order; the
     * cloud-device wrapper is only constructed, with no init call.
     */
    public void initNearbyWrapper() {
        HnPrintSdkLog.i(TAG, "initNearbyWrapper");
        mNearbyDiscoveryWrapper = new NearbyDiscoveryWrapper(mContext);
        mNearbyDiscoveryWrapper.init();
        mNearbyDeviceWrapper = new NearbyDeviceWrapper(mContext);
        mNearbyDeviceWrapper.init();
        mNearbyPrinterWrapper = new NearbyPrinterWrapper(mContext);
        mNearbyPrinterWrapper.init();
        mNearbyCloudDeviceWrapper = new NearbyCloudDeviceWrapper(mContext);
    }

    /**
     * The isHeld guard means repeated calls acquire at most once, so a single unlockWifi balances
     * any number of lockWifi calls.
     */
    public void lockWifi() {
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    public void setAospCommunicationProvider(
            AospPrintCommunicationProvider aospCommunicationProvider) {
        mAospCommunicationProvider = aospCommunicationProvider;
    }

    public void setConfiguredDiscovery(Discovery configuredDiscovery) {
        mConfiguredDiscovery = configuredDiscovery;
    }

    public void setDiscovery(Discovery discovery) {
        mDiscovery = discovery;
    }

    public void setDiscoveryManager(HnPrinterDiscoveryManager discoveryManager) {
        mDiscoveryManager = discoveryManager;
    }

    public void setHnCapabilitiesCache(HnCapabilitiesCache hnCapabilitiesCache) {
        mHnCapabilitiesCache = hnCapabilitiesCache;
    }

    public void setHnDeviceConfigManager(HnDeviceConfigManager hnDeviceConfigManager) {
        mHnDeviceConfigManager = hnDeviceConfigManager;
    }

    public void setHnPrinterCache(HnLocalPrinterCache hnPrinterCache) {
        mHnPrinterCache = hnPrinterCache;
    }

    public void setHnPrinterDeviceManager(HnPrinterDeviceManager hnPrinterManager) {
        mHnPrinterManager = hnPrinterManager;
    }

    public void setHnPrinterStatusManager(HnPrinterStatusManager hnPrinterStatusManager) {
        mHnPrinterStatusManager = hnPrinterStatusManager;
    }

    public void setHnScanJobManager(HnScanJobManager hnScanJobManager) {
        mHnScanJobManager = hnScanJobManager;
    }

    public void setJobQueue(HnJobQueue jobQueue) {
        mJobQueue = jobQueue;
    }

    public void setMdnsDiscovery(Discovery mdnsDiscovery) {
        mMdnsDiscovery = mdnsDiscovery;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public void setUnconfiguredDiscovery(Discovery unconfiguredDiscovery) {
        mUnconfiguredDiscovery = unconfiguredDiscovery;
    }

    public void setWifiLock(WifiManager.WifiLock wifiLock) {
        mWifiLock = wifiLock;
    }

    /**
     * Expects initNearbyWrapper to have run, since each wrapper is dereferenced without a null
     * check; each is destroyed and then nulled so the getters return null afterwards.
     */
    public void unInitNearbyWrapper() {
        HnPrintSdkLog.i(TAG, "unInitNearbyWrapper");
        mNearbyDiscoveryWrapper.destroy();
        mNearbyDiscoveryWrapper = null;
        mNearbyDeviceWrapper.destroy();
        mNearbyDeviceWrapper = null;
        mNearbyPrinterWrapper.destroy();
        mNearbyPrinterWrapper = null;
        mNearbyCloudDeviceWrapper.destroy();
        mNearbyCloudDeviceWrapper = null;
    }

    /**
     * Releases only a lock that is currently held, so calling it with no prior lockWifi does
     * nothing.
     */
    public void unlockWifi() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }
}
