package com.hihonor.print.service.discovery;

/**
 * Runs several discoveries as one: started, it starts each of them, and passes on the printers
 * that any of them finds.
 */
public class MultiDiscovery extends Discovery implements Discovery.Listener {
    private final Discovery[] mDiscoveries;

    public MultiDiscovery(Discovery first, Discovery... others) {
        super(first.getPrintServiceAdapter());
        mDiscoveries = new Discovery[others.length + 1];
        mDiscoveries[0] = first;
        System.arraycopy(others, 0, mDiscoveries, 1, others.length);
    }

    @Override
    void onStart() {
        for (Discovery discovery : mDiscoveries) {
            discovery.start(this);
        }
    }

    @Override
    void onStop() {
        for (Discovery discovery : mDiscoveries) {
            discovery.stop(this);
        }
    }

    @Override
    public void onPrinterFound(DiscoveredPrinter printer) {
        if (isStarted()) {
            printerFound(printer);
        }
    }
}
