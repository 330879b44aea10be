package com.hihonor.print.ui.preview;

import com.hihonor.print.HnPrintJobInfo;

/**
 * PdfSavedStateListener
 *
 * @hide
 */
public interface PdfSavedStateListener {

    /**
     * onTargetPdfCreated
     *
     * @param fileName Image name
     * @param jobInfo HnPrintJobInfo
     *
     * @hide
     */
    void onTargetPdfCreated(String fileName, HnPrintJobInfo jobInfo);

    /**
     * onPdfSaveFinished
     *
     * @param fileName Image name
     * @param tempFilePath temp File Path
     *
     * @hide
     */
    void onPdfSaveFinished(String tempFilePath, String fileName);
}
