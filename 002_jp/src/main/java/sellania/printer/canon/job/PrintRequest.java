/*
 * Carries everything one print job needs: the Android context, its settings and files, stop flags
 * and values that PrintRequestFactory copies from the printer's capability responses. getProgress
 * returns the status detail of the attached PrintSession, or 0 while none is attached; it does not
 * read the progress field. toSettingsInfo packs the settings into a CLSSPrintSettingsInfo and
 * fills the positions not taken from settings with fixed constants.
 */
package sellania.printer.canon.job;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import sellania.printer.canon.core.PrintJobBase;
import sellania.printer.canon.settings.PrintSettings;

public final class PrintRequest extends PrintJobBase {
    public final Context context;
    /**
     * The factory sets this only when the job input asks to stop; PrintJobThread passes it into
     * runJob.
     */
    public boolean stopRequested = false;
    /**
     * The factory sets this only together with stopRequested.
     */
    public boolean cleanupPending = false;

    public int printerType;
    public PrintSession session;

    public List files;
    public PrintSettings settings;

    public String jobToken;
    public boolean spooled;
    /**
     * Set by the factory to the number of files.
     */
    public int pageCount;
    public int hostEnvironment;
    /**
     * Holds 2 or 0 after the factory runs.
     */
    public int binInfo;
    public boolean dateSupported;
    public int nextPage;
    public int deviceSideGuide;
    public int dvdPreparation;
    public boolean mediaDetection;
    /**
     * 0 when the printer reports the job token as a host application, otherwise 65535.
     */
    public int hostApplicationIndex;
    public boolean deferred;
    public int progress;

    @Override
    public final int getProgress() {
        int progress = 0;
        if (session != null) {
            progress = session.getStatusDetail();
        }

        return progress;
    }

    public PrintRequest(Context context) {
        this.context = context;
    }

    public final CLSSPrintSettingsInfo toSettingsInfo() {
        CLSSPrintSettingsInfo aximSettings = new CLSSPrintSettingsInfo();
        // The argument order must match CLSSPrintSettingsInfo.set. Positions given 65535,
        // Integer.MAX_VALUE or 4294967295L carry no value from settings.
        aximSettings.set(
                settings.paperSizeId,
                settings.mediaType,
                settings.borderlessPrint,
                settings.colorMode,
                settings.duplexPrint,
                settings.quality,
                settings.inputBin,
                settings.paperGap,
                settings.loadMediaType,
                settings.multiTrayType,
                settings.multiTrayPos,
                65535,
                65535,
                65535,
                settings.sizeOption,
                settings.colorOption,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                4294967295L,
                4294967295L,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                settings.extraFlags,
                settings.extraMask,
                settings.imageCorrection,
                settings.sharpness,
                settings.fitToPaper,
                settings.borderMode);
        return aximSettings;
    }

}
