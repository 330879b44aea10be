package com.hihonor.hwddmp.link.wifi;

import com.hihonor.hwddmp.link.WifiInfoParam;

/**
 * Estimates the TCP throughput of the current Wi-Fi link from its readings: the slower of the
 * transmit and receive link speeds, times the share of air time the channel load leaves free
 * (load 0 to 255), times the usual TCP efficiency over Wi-Fi.
 */
public final class WifiBandWidthPredict {
    private static final double TCP_EFFICIENCY = 0.6;

    private static final int MAX_CHANNEL_LOAD = 255;

    private static final WifiBandWidthPredict INSTANCE = new WifiBandWidthPredict();

    private WifiBandWidthPredict() {
    }

    public static WifiBandWidthPredict getInstance() {
        return INSTANCE;
    }

    /**
     * @return the estimate in Mbit/s
     */
    public int calculateTcpThroughput(WifiInfoParam param) {
        int linkSpeed = Math.min(param.getTxLinkSpeedMbps(), param.getRxLinkSpeedMbps());
        int load = Math.min(Math.max(param.getChload(), 0), MAX_CHANNEL_LOAD);
        double freeAirTime = (MAX_CHANNEL_LOAD - load) / (double) MAX_CHANNEL_LOAD;
        return (int) (linkSpeed * freeAirTime * TCP_EFFICIENCY);
    }
}
