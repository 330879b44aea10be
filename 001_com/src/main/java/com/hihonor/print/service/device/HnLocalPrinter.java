/*
 * Turns a discovered printer, plus the device info fetched for it, into the HnPrinterInfo handed
 * to callers. createPrinterInfo builds one of two shapes: a basic entry from discovery data alone,
 * or a full entry whose print and scan capabilities are rebuilt from the device info by the two
 * private builders. The device info is the only field that can change; updatePrinterDeviceInfo
 * replaces it, and later createPrinterInfo calls read the new value.
 */
package com.hihonor.print.service.device;

import android.print.PrintAttributes;

import androidx.annotation.Nullable;

import com.hihonor.hwddmp.printer.data.PrintCapabilitiesInfo;
import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.printer.data.ScanCapabilitiesInfo;
import com.hihonor.nearbyprint.util.HnLog;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnScannerCapabilitiesInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.discovery.DiscoveredPrinter;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * LocalPrinter
 */
public class HnLocalPrinter {
    private static final String TAG = "HnPrinter";

    private final HnPrintServiceAdapter mPrintServiceAdapter;

    private final PrinterId mId;

    /**
     * Not final because updatePrinterDeviceInfo can replace it. createPrinterInfo does not read it
     * for type 3, and for type 5 a null value selects the basic branch; any other type needs it to
     * be non-null.
     */
    private PrinterDeviceInfo mPrinterDeviceInfo;

    private final DiscoveredPrinter mDiscoveredPrinter;

    public HnLocalPrinter(HnPrintServiceAdapter printServiceAdapter, PrinterId id,
            PrinterDeviceInfo printerDeviceInfo, DiscoveredPrinter discoveredPrinter) {
        mPrintServiceAdapter = printServiceAdapter;
        mId = id;
        mPrinterDeviceInfo = printerDeviceInfo;
        mDiscoveredPrinter = discoveredPrinter;
    }

    /**
     * Callers must ensure device info and its print capabilities are non-null; createPrinterInfo
     * checks the latter. When any media size is reported, exactly one is marked as the default.
     */
    private HnPrinterCapabilitiesInfo buildPrinterCapabilitiesInfo() {
        PrintCapabilitiesInfo localPrinterCapabilities = mPrinterDeviceInfo.getPrintCapabilitiesInfo();
        HnPrinterCapabilitiesInfo.Builder builder = new HnPrinterCapabilitiesInfo.Builder(mId);
        List<PrintAttributes.MediaSize> mediaSizes = localPrinterCapabilities.getMediaSizes();
        PrintAttributes.MediaSize defaultMediaSize = localPrinterCapabilities.getDefaultMediaSize();
        if (defaultMediaSize == null) {
            defaultMediaSize = PrintAttributes.MediaSize.ISO_A4;
        }
        // The default is matched by media size id, not by object identity, so a listed size with
        // the same id as the default counts as a match.
        boolean isContainDefaultSize = false;
        for (PrintAttributes.MediaSize item : mediaSizes) {
            if (item.getId().equals(defaultMediaSize.getId())) {
                isContainDefaultSize = true;
                break;
            }
        }
        // If the default is not among the supported sizes, the first reported size takes its
        // place. For example, sizes [Letter, A5] with no default: A4 is not listed, so Letter
        // becomes the default. An empty size list adds no sizes and marks none as the default.
        if (!isContainDefaultSize && !mediaSizes.isEmpty()) {
            defaultMediaSize = mediaSizes.get(0);
        }
        for (PrintAttributes.MediaSize mediaSize : mediaSizes) {
            builder.addMediaSize(mediaSize, mediaSize.getId().equals(defaultMediaSize.getId()));
        }

        List<PrintAttributes.Resolution> resolutions = localPrinterCapabilities.getResolutions();
        for (PrintAttributes.Resolution resolution : resolutions) {
            // Every resolution is added with none marked as the default, so the builder decides
            // which one is the default.
            builder.addResolution(resolution, false);
        }
        PrintAttributes.Margins minMargins = localPrinterCapabilities.getMinMargins();
        // Margins are set only when the printer reports them; otherwise the builder keeps its own
        // value.
        if (minMargins != null) {
            builder.setMinMargins(minMargins);
        }
        // Color Capabilities
        boolean supportsColor = false;
        // Only the exact string "color_color" enables color; every other mode string is ignored,
        // and monochrome is always offered.
        for (String colorMode : localPrinterCapabilities.getColorModes()) {
            if (colorMode.equals("color_color")) {
                supportsColor = true;
                break;
            }
        }
        // For modes ["color_color"], the supported mask is MONOCHROME | COLOR and the default is
        // COLOR. For an empty list, both the mask and the default are MONOCHROME.
        builder.setColorModes(
                PrintAttributes.COLOR_MODE_MONOCHROME
                        | (supportsColor
                                ? PrintAttributes.COLOR_MODE_COLOR
                                : 0),
                supportsColor
                        ? PrintAttributes.COLOR_MODE_COLOR
                        : PrintAttributes.COLOR_MODE_MONOCHROME);
        // Duplex Capabilities
        int duplexModes = PrintAttributes.DUPLEX_MODE_NONE;
        // Each recognised duplex string ORs its bit into a mask that always contains NONE, and
        // unknown strings are skipped. For example, ["duplex_long_edge"] yields NONE | LONG_EDGE.
        for (String duplexMode : localPrinterCapabilities.getDuplexModes()) {
            if ("duplex_long_edge".equals(duplexMode)) {
                duplexModes |= PrintAttributes.DUPLEX_MODE_LONG_EDGE;
            } else if ("duplex_short_edge".equals(duplexMode)) {
                duplexModes |= PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
            }
        }
        // The default is always no duplex, even when the printer supports long or short edge.
        builder.setDuplexModes(duplexModes, PrintAttributes.DUPLEX_MODE_NONE);

        // A null array adds no qualities. Each raw value is converted through the adapter's
        // getPrintQuality before it is added.
        int[] printQuality = localPrinterCapabilities.getSupportPrintQuality();
        if (printQuality != null) {
            for (int item : printQuality) {
                builder.addHnPrintQuality(mPrintServiceAdapter.getPrintQuality(item));
            }
        }
        // The media size limits are copied as reported, with no check that the minimums are below
        // the maximums.
        builder.setSupportMaxWidth(localPrinterCapabilities.getMaxMediaWidth());
        builder.setSupportMaxHeight(localPrinterCapabilities.getMaxMediaHeight());
        builder.setSupportMinWidth(localPrinterCapabilities.getMinMediaWidth());
        builder.setSupportMinHeight(localPrinterCapabilities.getMinMediaHeight());
        return builder.build();
    }

    @Nullable
    private HnScannerCapabilitiesInfo buildScannerCapabilitiesInfo() {
        ScanCapabilitiesInfo scanCapabilitiesInfo = mPrinterDeviceInfo.getScanCapabilitiesInfo();
        // A null result here matches the setSupportScan test in createPrinterInfo, so scan support
        // and scanner capabilities always agree.
        if (scanCapabilitiesInfo == null) {
            return null;
        }
        HnScannerCapabilitiesInfo capabilities = new HnScannerCapabilitiesInfo();
        capabilities.setColorModes(scanCapabilitiesInfo.getColorModes());
        capabilities.setDefaultColorMode(scanCapabilitiesInfo.getDefaultColorMode());
        capabilities.setContentTypes(scanCapabilitiesInfo.getContentTypes());
        capabilities.setDefaultContentType(scanCapabilitiesInfo.getDefaultContentType());
        capabilities.setDocumentFormats(scanCapabilitiesInfo.getDocumentFormats());
        capabilities.setDefaultDocumentFormat(scanCapabilitiesInfo.getDefaultDocumentFormat());
        capabilities.setSupportedResolutions(scanCapabilitiesInfo.getResolutions());
        capabilities.setDefaultResolution(scanCapabilitiesInfo.getDefaultResolution());
        capabilities.setMinHeight(scanCapabilitiesInfo.getMinHeight());
        capabilities.setMinWidth(scanCapabilitiesInfo.getMinWidth());
        capabilities.setMaxHeight(scanCapabilitiesInfo.getMaxHeight());
        capabilities.setMaxWidth(scanCapabilitiesInfo.getMaxWidth());
        return capabilities;
    }

    /**
     * Replaces each reported size with the standard HnMediaSize entry that has the same id,
     * keeping the reported order. Ids with no standard entry are dropped, so [A4, custom] becomes
     * [A4].
     */
    private List<PrintAttributes.MediaSize>
    getStandardMediaSizes(PrintCapabilitiesInfo localPrinterCapabilities) {
        List<PrintAttributes.MediaSize> sizes = localPrinterCapabilities.getMediaSizes();
        List<PrintAttributes.MediaSize> standard = new ArrayList<>();
        for (PrintAttributes.MediaSize item : sizes) {
            PrintAttributes.MediaSize mediaSize =
                    HnPrintAttributes.HnMediaSize.getStandardMediaSizeById(item.getId());
            if (mediaSize != null) {
                standard.add(mediaSize);
            }
        }
        return standard;
    }

    /**
     * Construct printer entity object.
     *
     * @return {@link HnPrinterInfo}
     */
    @Nullable
    public HnPrinterInfo createPrinterInfo() {
        HnPrinterInfo.Builder builder;
        // Types 3 and 5 (the latter without device info) only carry basic discovery data
        if (mDiscoveredPrinter.getType() == 3
                || (mDiscoveredPrinter.getType() == 5
                && mPrinterDeviceInfo == null)) {
            // Basic entry: the address is the discovery host, scan is off and no capabilities are
            // attached.
            builder =
                    new HnPrinterInfo.Builder(
                            mId,
                            mDiscoveredPrinter.getDeviceInfo().getPublishName(),
                            null,
                            mDiscoveredPrinter.getHost());
            builder.setSupportScan(false)
                    .setPrinterType(mDiscoveredPrinter.getType())
                    .setProductId(mDiscoveredPrinter.getDeviceInfo().getProductId());
        } else {
            // Returning null here is what lets buildPrinterCapabilitiesInfo read the print
            // capabilities without its own null check.
            if (mPrinterDeviceInfo.getPrintCapabilitiesInfo() == null) {
                HnPrintSdkLog.e(TAG, "createPrinterInfo, CapabilitiesInfo is null");
                return null;
            }
            HnLog.info(
                    TAG, "createPrinterInfo type = " + mDiscoveredPrinter.getType());
            // Full entry: the address comes from the device info IP instead of the discovery host.
            builder =
                    new HnPrinterInfo.Builder(
                            mId,
                            mDiscoveredPrinter.getDeviceInfo().getPublishName(),
                            null,
                            mPrinterDeviceInfo.getIp());
            // Scan support is true exactly when scan capabilities exist.
            builder.setSupportScan(mPrinterDeviceInfo.getScanCapabilitiesInfo() != null)
                    .setIp(mPrinterDeviceInfo.getIp())
                    .setSn(mPrinterDeviceInfo.getSn())
                    .setMac(mPrinterDeviceInfo.getMac())
                    .setUuid(mPrinterDeviceInfo.getUuid())
                    .setPrinterType(mDiscoveredPrinter.getType())
                    .setProductId(mDiscoveredPrinter.getDeviceInfo().getProductId())
                    .setCapabilities(buildPrinterCapabilitiesInfo())
                    .setScannerCapabilities(buildScannerCapabilitiesInfo());
        }
        return builder.build();
    }

    /**
     * Obtain the discovered printers.
     *
     * @return {@link DiscoveredPrinter}
     */
    public DiscoveredPrinter getDiscoveredPrinter() {
        return mDiscoveredPrinter;
    }

    /**
     * Printer id
     *
     * @return {@link PrinterId}
     */
    public PrinterId getId() {
        return mId;
    }

    /**
     * Get node id.
     *
     * @return node id
     */
    public String getNodeId() {
        // The node id is the local part of the printer id. HnLocalPrinterCache.getPrinterByNodeId
        // maps back the other way through generatePrinterId.
        return mId.getLocalId();
    }

    /**
     * Get PrinterDeviceInfo
     *
     * @return {@link PrinterDeviceInfo}
     */
    public PrinterDeviceInfo getPrinterDeviceInfo() {
        return mPrinterDeviceInfo;
    }

    /**
     * An update with neither print nor scan capabilities is ignored, so the info already held
     * stays in place and is not replaced by an empty one.
     */
    public void updatePrinterDeviceInfo(PrinterDeviceInfo printerDeviceInfo) {
        if (printerDeviceInfo.getPrintCapabilitiesInfo() != null
                || printerDeviceInfo.getScanCapabilitiesInfo() != null) {
            this.mPrinterDeviceInfo = printerDeviceInfo;
        }
    }
}
