/*
 * Answers requests for a printer by node id. A cached printer is answered at once; otherwise the
 * request waits in mRequestMap while discovery runs. As the discovery callback, onPrinterFound
 * hands each matching result to its waiting consumer and stops discovery once no request is left.
 * destroy drops every pending request without answering it and stops discovery.
 */
package com.hihonor.print.service.device;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.discovery.HnPrinterDiscoveryManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Printer lookup by node ID.
 */
public class HnPrinterDeviceManager implements HnPrinterDiscoveryManager.DiscoveryCallback {
    private static final String TAG = "HnPrinterDeviceManager";
    private HnPrintServiceAdapter mPrintServiceAdapter;
    /**
     * Holds one waiting consumer per node id. A second request for the same id replaces the first,
     * so only the latest consumer is called.
     */
    private final Map<String, Consumer<HnPrinterInfo>> mRequestMap = new HashMap<>();

    public HnPrinterDeviceManager(HnPrintServiceAdapter printServiceAdapter) {
        mPrintServiceAdapter = printServiceAdapter;
    }

    public void destroy() {
        mRequestMap.clear();
        HnPrinterDiscoveryManager discoveryManager = mPrintServiceAdapter.getDiscoveryManager();
        if (discoveryManager != null) {
            discoveryManager.stopDiscovery(this);
        }
    }

    /**
     * Get a printer instance based on the nodeId.
     * If the printer is not cached, discovery is started and the consumer
     * is called once the printer is found.
     *
     * @param nodeId NodeId
     * @param consumer onPrinterFound callback
     */
    public void getHnPrinterByNodeId(String nodeId, Consumer<HnPrinterInfo> consumer) {
        HnLocalPrinter hnLocalPrinter = mPrintServiceAdapter.getHnPrinterCache()
            .getPrinterByNodeId(nodeId);
        if (hnLocalPrinter != null) {
            // The consumer may receive null when createPrinterInfo cannot build the printer.
            consumer.accept(hnLocalPrinter.createPrinterInfo());
        } else {
            // With no discovery manager the request is not stored, so the consumer is never
            // called.
            HnPrinterDiscoveryManager discoveryManager = mPrintServiceAdapter.getDiscoveryManager();
            if (discoveryManager != null) {
                discoveryManager.startDiscovery(this);
                mRequestMap.put(nodeId, consumer);
            }
        }
    }

    @Override
    public void onPrinterFound(HnPrinterInfo printerInfo) {
        if (printerInfo == null) {
            return;
        }
        // Results are matched by the local part of their id; a printer nobody asked for is passed
        // over.
        Consumer<HnPrinterInfo> consumer = mRequestMap.get(printerInfo.getId().getLocalId());
        if (consumer != null) {
            consumer.accept(printerInfo);
            mRequestMap.remove(printerInfo.getId().getLocalId());
        }
        // This check also runs for printers nobody asked for, so discovery stops whenever nothing
        // is waiting.
        if (mRequestMap.isEmpty()) {
            HnPrinterDiscoveryManager discoveryManager = mPrintServiceAdapter.getDiscoveryManager();
            if (discoveryManager != null) {
                discoveryManager.stopDiscovery(this);
            }
        }
    }
}
