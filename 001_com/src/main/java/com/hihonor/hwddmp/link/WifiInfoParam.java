/*
 * Immutable-by-convention snapshot of the current Wi-Fi link metrics, created only through
 * newInstance because the constructor is private. newInstance copies frequency, RSSI and both link
 * speeds from the public WifiInfo getters, and reads noise, SNR and channel load by reflection. If
 * reflection fails or the values fail checkWifiInfoValid, the caller gets an empty Optional
 * instead of a partly filled object. The getters and setters simply store and return the raw
 * values.
 */
package com.hihonor.hwddmp.link;

import android.net.wifi.WifiInfo;
import android.util.Log;

import com.hihonor.hwddmp.connection.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class WifiInfoParam {
    private static final String TAG = "WifiInfoParam";

    private int mNoise;
    private int mChload;
    private int mSnr;
    private int mTxLinkSpeed;
    private int mRxLinkSpeed;
    private int mFrequency;
    private int mRssi;

    private WifiInfoParam() {}

    /**
     * Rejects a snapshot when either link speed is exactly 0 or channel load is negative. For
     * example, tx 433 and rx 0 fails, while tx 433, rx 433 and chload 0 passes. Noise, SNR, RSSI
     * and frequency are not checked.
     */
    private static boolean checkWifiInfoValid(final WifiInfoParam wifiParam) {
        if (wifiParam == null) {
            return false;
        }

        if (wifiParam.getTxLinkSpeedMbps() == 0 || wifiParam.getRxLinkSpeedMbps() == 0) {
            return false;
        }

        if (wifiParam.getChload() < 0) {
            return false;
        }
        return true;
    }

    /**
     * Reflection runs first, so a device without the hidden getters returns empty before the
     * public fields are read. Validation runs last, after the log line, so rejected values still
     * appear in the debug log.
     */
    public static Optional<WifiInfoParam> newInstance(final WifiInfo wifiInfo) {
        WifiInfoParam param = new WifiInfoParam();
        Class<?> clazz = wifiInfo.getClass();

        // Noise, SNR and channel load are not public WifiInfo API, so they are read reflectively.
        try {
            Method getNoise = clazz.getMethod("getNoise");
            // invoke returns an Object, and the (int) cast unboxes it to the primitive stored in
            // the field.
            param.setNoise((int) getNoise.invoke(wifiInfo));

            Method getSnr = clazz.getMethod("getSnr");
            param.setSnr((int) getSnr.invoke(wifiInfo));

            Method getChload = clazz.getMethod("getChload");
            param.setChload((int) getChload.invoke(wifiInfo));
        } catch (NoSuchMethodException e) {
            Utils.loge(TAG, "NoSuchMethodException, failed");
            return Optional.empty();
        } catch (IllegalAccessException e) {
            Utils.loge(TAG, "IllegalAccessException, failed");
            return Optional.empty();
        } catch (InvocationTargetException e) {
            Utils.loge(TAG, "InvocationTargetException, failed");
            return Optional.empty();
        }

        param.setFrequency(wifiInfo.getFrequency());

        param.setRssi(wifiInfo.getRssi());

        param.setTxLinkSpeedMbps(wifiInfo.getTxLinkSpeedMbps());

        param.setRxLinkSpeedMbps(wifiInfo.getRxLinkSpeedMbps());

        Log.d(TAG, "wifiinfo " + "currentNoise =" + param.getNoise()
                + " currentSnr =" + param.getSnr()
                + " currentRssi =" + param.getRssi()
                + " txBitrate =" + param.getTxLinkSpeedMbps()
                + " rxBitrate =" + param.getRxLinkSpeedMbps()
                + " chload =" + param.getChload());

        // A zero link speed or a negative channel load ends here with an empty result.
        if (!checkWifiInfoValid(param)) {
            return Optional.empty();
        }

        return Optional.of(param);
    }

    public int getChload() {
        return mChload;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public int getNoise() {
        return mNoise;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getRxLinkSpeedMbps() {
        return mRxLinkSpeed;
    }

    public int getSnr() {
        return mSnr;
    }

    public int getTxLinkSpeedMbps() {
        return mTxLinkSpeed;
    }

    public void setChload(int chload) {
        mChload = chload;
    }

    public void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    public void setNoise(int noise) {
        mNoise = noise;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public void setRxLinkSpeedMbps(int rxLinkSpeed) {
        mRxLinkSpeed = rxLinkSpeed;
    }

    public void setSnr(int snr) {
        mSnr = snr;
    }

    public void setTxLinkSpeedMbps(int txLinkSpeed) {
        mTxLinkSpeed = txLinkSpeed;
    }
}
