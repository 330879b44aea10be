/*
 * Copies the content type, document format, color mode and scan size of a scan job once. The scan
 * code then reads these fixed values through the getters.
 */
package com.hihonor.nearbyprint.scan;

import com.hihonor.hwddmp.printer.job.ScanJob;

/**
 * The settings of one eSCL scan, taken from a printer service scan job.
 */
public class ScanSettings {
    private final String contentType;
    private final String documentFormat;
    private final String colorMode;
    private final int width;
    private final int height;

    /**
     * The job must not be null. Every field is final and read here only, so later changes to the
     * job's values do not reach these settings.
     */
    public ScanSettings(ScanJob scanJob) {
        this.contentType = scanJob.getContentType();
        this.documentFormat = scanJob.getDocumentFormat();
        this.colorMode = scanJob.getColorMode();
        this.width = scanJob.getScanWidth();
        this.height = scanJob.getScanHeight();
    }

    public String getContentType() {
        return contentType;
    }

    public String getDocumentFormat() {
        return documentFormat;
    }

    public String getColorMode() {
        return colorMode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
