/*
 * Lazily created singleton that estimates the current Wi-Fi link's maximum TCP throughput in Mbps.
 * init must run first so that a WifiManager is held. getCurrentMaxThroughputMbps then reads the
 * connection info, turns it into a WifiInfoParam and hands that to the WifiBandWidthPredict
 * singleton. Any missing or rejected step yields -1.
 */
package com.hihonor.hwddmp.link;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.hihonor.hwddmp.link.wifi.WifiBandWidthPredict;

import java.util.Optional;

import unnamed.LogFormatter;

public class LinkQualityManager {
    private static final String TAG = "LinkQualityManager";

    private static final Object lock = new Object();

    private WifiManager wifiManager = null;
    private Context context = null;
    /**
     * Volatile so that a thread passing the unlocked null check sees a fully constructed instance.
     */
    private static volatile LinkQualityManager instance = null;

    private LinkQualityManager() {
    }

    public static LinkQualityManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                // Rechecked under the lock so two threads racing past the first check still create
                // only one instance.
                if (instance == null) {
                    instance = new LinkQualityManager();
                }
            }
        }

        return instance;
    }

    public int getCurrentMaxThroughputMbps() {
        // Depends on init having set wifiManager.
        WifiInfo info = wifiManager.getConnectionInfo();

        if (info == null) {
            return -1;
        }

        Optional<WifiInfoParam> param = WifiInfoParam.newInstance(info);

        if (!param.isPresent()) {
            Log.e(TAG, "getCurrentMaxThroughputMbps param is null");
            return -1;
        }

        WifiBandWidthPredict bandwidthPrediction = WifiBandWidthPredict.getInstance();

        if (bandwidthPrediction == null) {
            Log.e(TAG, "getCurrentMaxThroughputMbps predict is null");
            return -1;
        }

        // Reached only when the link snapshot passed WifiInfoParam validation and a predictor
        // exists, so -1 here means failure only if the predictor itself returns it.
        int ret = bandwidthPrediction.calculateTcpThroughput(param.get());

        LogFormatter.i("getCurrentMaxThroughputMbps ret ", ret, TAG);

        return ret;
    }

    public void init(Context ctx) {
        this.context = ctx;

        Object wifiService = ctx.getSystemService(Context.WIFI_SERVICE);

        // The instanceof test also rejects a null service, leaving wifiManager unchanged.
        if (wifiService instanceof  WifiManager) {
            this.wifiManager = (WifiManager) wifiService;
        }

        if (wifiManager == null) {
            Log.e(TAG, "init: wifiManager = null!");
        }
    }
}
