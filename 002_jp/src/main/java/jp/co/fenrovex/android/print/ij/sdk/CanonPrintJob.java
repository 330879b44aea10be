/*
 * Holds one print job's state: the file to print, the copy count, print settings keyed by
 * Configuration, free-form extended properties, and the status, page counts and progress that
 * change while the job runs. Settings can be filled from a ready device with
 * setDefaultPrintConfiguration and then adjusted with setPrintConfiguration. Content comes from
 * setPrintFile, whose Uri form copies the source into a temp file. PrintJobRenderThread renders
 * printFile, and its listener writes status, pages, progress and renderedFiles back into these
 * public fields. cancel() raises the canceled flag, which that listener checks to stop rendering;
 * isFinished reports whether status has reached a terminal value.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.fenrovex.android.print.ij.printing.PrintTask;
import jp.co.fenrovex.android.print.ij.util.PrintableStatusMapper;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.core.PrintJobBase;
import sellania.printer.canon.job.PrintRequest;
import sellania.printer.canon.job.PrintSession;
import sellania.printer.canon.settings.PrintSettings;
import sellania.printer.canon.settings.PrintSettingsResolver;

public final class CanonPrintJob {
    /**
     * Returned by getPrintConfiguration for an absent key and also stored by
     * setDefaultPrintConfiguration for a device value it cannot map, so the two cases read the
     * same.
     */
    public static final int PRINTJOB_INVALID_VALUE = 65535;
    /**
     * Copy count that PrintJobRenderThread hands to the renderer; both setPrintFile overloads
     * overwrite it, while the Copies configuration is set separately.
     */
    public int copies = 1;
    /**
     * While this is null, cancel() only sets canceled and returns false; otherwise cancel()
     * reaches the device's printingTask and printCallback.
     */
    public CanonPrintDevice device;
    public File printFile;
    /**
     * pagePerCopy and totalPage take the pageNum and maxPageNum of the latest rendered page, as
     * reported by the render listener.
     */
    public int pagePerCopy = 0;
    public int totalPage = 0;
    public int totalPrintedPage = 0;
    public int totalPrintedCopy = 0;
    /**
     * During rendering the listener keeps this between 0.05 and 0.20; for page 2 of 4 it is 0.05 +
     * 0.15 * 2 / 4 = 0.125.
     */
    public float progress = 0;
    /**
     * Set by cancel(); the render listener checks it after each page and when rendering ends
     * unsuccessfully.
     */
    public boolean canceled = false;
    public static final AtomicInteger jobIdCounter = new AtomicInteger(0);
    /**
     * Each instance takes the next value of the process-wide counter when it is constructed, so
     * the first job gets 1 and later jobs count upward.
     */
    public final int jobId = jobIdCounter.incrementAndGet();
    public CanonPrintJob.PrintJobStatus status = CanonPrintJob.PrintJobStatus.Idle;
    public final HashMap<CanonPrintJob.Configuration, Integer> printConfigurations = new HashMap<>();
    public final HashMap<String, Object> extendedProperties = new HashMap<>();
    /**
     * Set only when setPrintFile(Uri) finishes a copy; a failed copy or the File overload leaves
     * the previous value.
     */
    public File tempFile;
    /**
     * Filled in rendering order, with one entry per rendered page.
     */
    public final ArrayList<File> renderedFiles = new ArrayList<>();
    /**
     * Whether the rendered files are deleted when the job ends: true when rendering created them.
     * Each rendered page overwrites this, so the value from the last page wins.
     */
    public boolean deleteRenderedFiles = true;

    public CanonPrintJob() {
    }

    public static final String logTag = CanonPrintJob.class.getSimpleName();

    // 対応する拡張子
    public static final String[] fileExtensions = {
            ".jpg", ".jpg", ".jpeg", ".jpe", ".pdf", ".pdf"
    };

    // 拡張子に対応するMIMEタイプ
    public static final String[] mimeTypes = {
            "image/jpeg",
            "image/jpg",
            "image/jpeg",
            "image/jpeg",
            "application/pdf",
            "application/x-pdf"
    };


    /**
     * Status is read once into a local, so every comparison sees the same value while other
     * threads may write the field. Canceled, Succeeded and the five Failed states count as
     * finished; WAIT_FLIP_OVER does not.
     */
    public final boolean isFinished() {
        CanonPrintJob.PrintJobStatus status = this.status;
        return status != CanonPrintJob.PrintJobStatus.Idle && status != CanonPrintJob.PrintJobStatus.Preparing
                && status != CanonPrintJob.PrintJobStatus.Printing && status != CanonPrintJob.PrintJobStatus.Canceling
                && status != CanonPrintJob.PrintJobStatus.WAIT_FLIP_OVER;
    }

    public final int getTotalPrintedCopy() {
        return this.totalPrintedCopy;
    }

    public final int getTotalPrintedPage() {
        return this.totalPrintedPage;
    }

    public final int getManualDuplexPrintedPage() {
        // Any setting other than REVERSE_SIDE gives 0, including an unset key, which reads as
        // 65535. Integer division rounds down: totalPage 5 returns 2.
        if (getPrintConfiguration(CanonPrintJob.Configuration.ManualDuplex) != CanonPrintParams.MANUAL_DUPLEX_SETTING_REVERSE_SIDE) {
            //マニュアル両面の裏面指定でなければ0を返す
            return 0;
        }

        //マニュアル両面印刷時は総ページ数を2で除算して返す
        return this.totalPage / 2;
    }

    public final int getTotalPage() {
        return this.totalPage;
    }

    public final int getPagePerCopy() {
        return this.pagePerCopy;
    }

    public final float getJobProgress() {
        return this.progress;
    }

    public final int getJobId() {
        return this.jobId;
    }

    public final void setPrintConfiguration(CanonPrintJob.Configuration key, int value) {
        printConfigurations.put(key, value);
    }

    /**
     * The key stays absent until setPrintConfiguration or setDefaultPrintConfiguration stores it.
     */
    public final int getPrintConfiguration(CanonPrintJob.Configuration key) {
        Integer value = printConfigurations.get(key);
        if (value == null) {
            //見つからなかったらPRINTJOB_INVALID_VALUE
            return PRINTJOB_INVALID_VALUE;
        }
        return value;
    }

    /**
     * Uses the given file directly as the print file, with no temp copy, and leaves tempFile
     * untouched.
     */
    @Deprecated
    public final void setPrintFile(File filePath, int printPages, int totalCopies) {
        printFile = filePath;
        copies = totalCopies;
    }

    /**
     * Changes nothing and returns false unless the device is non-null and ready and its deviceInfo
     * is a non-null PrintSettingsResolver. On success it writes exactly seven keys (ColorMode,
     * PaperSize, MediaType, Borderless, Duplex, Quality and Copies) and replaces earlier values.
     * Device codes without a mapping are stored as PRINTJOB_INVALID_VALUE rather than left absent.
     */
    public final boolean setDefaultPrintConfiguration(Context context, CanonPrintDeviceBase device) {
        boolean ret = false;
        if (device != null && device.isReadyDevice()) {
            PrinterCapabilities deviceCaps = device.deviceInfo;
            if (deviceCaps == null) {
                return false;
            }

            //PrintSettingを取得.
            if (deviceCaps instanceof PrintSettingsResolver) {
                deviceCaps.unsupported();
                PrintSettings printSettings = ((PrintSettingsResolver) deviceCaps).printSettings;

                // Device colour codes 1 to 4 map to CanonPrintParams constants with the same
                // numbers, so 3 becomes COLORMODE_MonochromeWarm.
                switch (printSettings.colorMode) {
                    case 1:
                        setPrintConfiguration(CanonPrintJob.Configuration.ColorMode, CanonPrintParams.COLORMODE_Color);
                        break;
                    case 2:
                        setPrintConfiguration(CanonPrintJob.Configuration.ColorMode, CanonPrintParams.COLORMODE_Monochrome);
                        break;
                    case 3:
                        setPrintConfiguration(CanonPrintJob.Configuration.ColorMode, CanonPrintParams.COLORMODE_MonochromeWarm);
                        break;
                    case 4:
                        setPrintConfiguration(CanonPrintJob.Configuration.ColorMode, CanonPrintParams.COLORMODE_MonochromeCold);
                        break;

                    default:
                        setPrintConfiguration(CanonPrintJob.Configuration.ColorMode, PRINTJOB_INVALID_VALUE);
                        break;
                }
                // Paper size and media type are translated through lookup maps keyed by the
                // device's id; an id missing from its map becomes the sentinel.
                Map paperSizeMap = PrintableStatusMapper.statusMap;
                setPrintConfiguration(CanonPrintJob.Configuration.PaperSize,
                        paperSizeMap.containsKey(printSettings.paperSizeId)
                                ? (Integer) paperSizeMap.get(printSettings.paperSizeId) : PRINTJOB_INVALID_VALUE);
                Map mediaTypeMap = PrintableStatusMapper.secondaryStatusMap;
                setPrintConfiguration(CanonPrintJob.Configuration.MediaType,
                        mediaTypeMap.containsKey(printSettings.mediaType)
                                ? (Integer) mediaTypeMap.get(printSettings.mediaType) : PRINTJOB_INVALID_VALUE);
                switch (printSettings.borderlessPrint) {
                    case 1:
                        setPrintConfiguration(CanonPrintJob.Configuration.Borderless, CanonPrintParams.BORDERTYPE_Bordered);
                        break;
                    case 2:
                        setPrintConfiguration(CanonPrintJob.Configuration.Borderless, CanonPrintParams.BORDERTYPE_Borderless);
                        break;

                    default:
                        setPrintConfiguration(CanonPrintJob.Configuration.Borderless, PRINTJOB_INVALID_VALUE);
                        break;
                }
                // Case order does not matter; a device value of 2 has no case and falls to the
                // sentinel.
                switch (printSettings.duplexPrint) {
                    case 1:
                        setPrintConfiguration(CanonPrintJob.Configuration.Duplex, CanonPrintParams.DUPLEXMODE_Simplex);
                        break;
                    case 4:
                        setPrintConfiguration(CanonPrintJob.Configuration.Duplex, CanonPrintParams.DUPLEXMODE_DuplexShortEdge);
                        break;
                    case 3:
                        setPrintConfiguration(CanonPrintJob.Configuration.Duplex, CanonPrintParams.DUPLEXMODE_DuplexLongEdge);
                        break;

                    default:
                        setPrintConfiguration(CanonPrintJob.Configuration.Duplex, PRINTJOB_INVALID_VALUE);
                        break;
                }
                switch (printSettings.quality) {
                    case 0:
                        setPrintConfiguration(CanonPrintJob.Configuration.Quality, CanonPrintParams.QUALITY_NOT_SUPPORT);
                        break;
                    case 1:
                        setPrintConfiguration(CanonPrintJob.Configuration.Quality, CanonPrintParams.QUALITY_AUTO);
                        break;
                    case 2:
                        setPrintConfiguration(CanonPrintJob.Configuration.Quality, CanonPrintParams.QUALITY_BEST);
                        break;
                    case 3:
                        setPrintConfiguration(CanonPrintJob.Configuration.Quality, CanonPrintParams.QUALITY_NORMAL);
                        break;
                    case 4:
                        setPrintConfiguration(CanonPrintJob.Configuration.Quality, CanonPrintParams.QUALITY_DRAFT);
                        break;

                    default:
                        setPrintConfiguration(CanonPrintJob.Configuration.Quality, PRINTJOB_INVALID_VALUE);
                        break;
                }
                // Copies is always reset to 1 here, whatever the copies field holds.
                setPrintConfiguration(CanonPrintJob.Configuration.Copies, 1);

                ret = true;
            }
        }
        return ret;
    }

    /**
     * On any failure (a null ContentResolver, no external files directory, or a failed copy)
     * printFile ends up null while copies is still updated, so callers must check printFile before
     * rendering.
     */
    public final void setPrintFile(Uri srcUri, int totalPages, int totalCopies, Context context) {
        //受け取ったUriの内容を一時ファイルにコピーし、以降の処理はファイルを使う
        ContentResolver cr = context.getContentResolver();
        File copiedFile = null;
        if (cr != null) {
            // The temp name is temp_ plus the current time in milliseconds, placed in the app's
            // external files directory, with an extension derived below.
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                //ファイル名の生成
                String fileName = externalFilesDir.getPath() + "/" + String.format("temp_%s", System.currentTimeMillis());

                String mimeType = null;
                String fileExtension = null;

                // Get the MIME type.
                if (srcUri != Uri.EMPTY) {
                    // Non-file schemes ask the ContentResolver for the MIME type; file Uris have
                    // it guessed from the path's extension.
                    String strScheme = srcUri.getScheme();
                    if (null != strScheme) {
                        if (!strScheme.equals("file")) {
                            mimeType = cr.getType(srcUri);
                        } else {
                            String strType = srcUri.getPath();
                            if (strType != null) {
                                int slashPos = strType.lastIndexOf("/");
                                int dotPos = strType.lastIndexOf(".");
                                // The dot must come after the last slash, must not be the first
                                // character and must not end the path. For /sdcard/a.JPE the slash
                                // is at 7 and the dot at 9, so the extension is .jpe; in
                                // /dir.x/file the dot is before the slash and no type is found.
                                if ((dotPos >= slashPos) && (dotPos > 0)) {
                                    if ((dotPos != (strType.length() - 1))
                                            && (slashPos != (strType.length() - 1))) {
                                        String typeName = strType.substring(dotPos + 1);
                                        strType = "." + typeName;
                                        strType = strType.toLowerCase(Locale.getDefault());
                                        // fileExtensions and mimeTypes are parallel arrays, so
                                        // entry i of one pairs with entry i of the other, and the
                                        // first match wins; .jpe matches index 3 and yields
                                        // image/jpeg.
                                        for (int i = 0; i < fileExtensions.length; ++i) {
                                            if (fileExtensions[i].equalsIgnoreCase(strType)) {
                                                mimeType = mimeTypes[i];
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Get the file extension from the MIME type.
                if (mimeType != null) {
                    if ("image/*".equalsIgnoreCase(mimeType)) {
                        fileExtension = ".jpg";
                    } else {
                        // The reverse lookup also stops at the first match, so image/jpeg finds
                        // index 0 and gives .jpg. A .jpe or .jpeg source is therefore saved as
                        // .jpg, while application/x-pdf reaches index 5 and gives .pdf.
                        for (int i = 0; i < mimeTypes.length; ++i) {
                            if (mimeTypes[i].equalsIgnoreCase(mimeType)) {
                                fileExtension = fileExtensions[i];
                                break;
                            }
                        }
                    }
                }

                fileName += fileExtension;

                //ファイルエントリを載せるファイルを生成.
                File tempFile = new File(fileName);
                Uri tempUri = Uri.fromFile(tempFile);

                // ファイルのコピー
                if (copyContent(cr, srcUri, tempUri)) {
                    // Only a completed copy replaces tempFile and becomes the print file.
                    this.tempFile = tempFile;
                    copiedFile = tempFile;
                }
            }
        }

        printFile = copiedFile;
        this.copies = totalCopies;
    }

    public final CanonPrintJob.PrintJobStatus getStatus() {
        return status;
    }

    /**
     * Streams src to dist in 8 KB chunks through the ContentResolver, so dist can be a file Uri.
     * Returns true only after reading to the end of the stream; an IOException, or a
     * NullPointerException such as one from a null stream, gives false. Each stream is closed in
     * its own try, so a failure closing one still closes the other, and close errors are ignored.
     */
    public static boolean copyContent(ContentResolver cr, Uri src, Uri dist) {
        InputStream openInputStream = null;
        OutputStream openOutputStream = null;
        try {
            openInputStream = cr.openInputStream(src);
            openOutputStream = cr.openOutputStream(dist);
            byte[] readData = new byte[8192];
            int readCount;
            while (true) {
                readCount = openInputStream.read(readData);
                if (readCount == -1) {
                    break;
                }
                openOutputStream.write(readData, 0, readCount);
            }
            return true;

        } catch (IOException | NullPointerException e) {
            return false;

        } finally {
            try {
                if (openInputStream != null) {
                    openInputStream.close();
                }
            } catch (IOException e) {
            }

            try {
                if (openOutputStream != null) {
                    openOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public final void setExtendedProperty(String key, Object value) {
        extendedProperties.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a value that is not an instance of clazz, since
     * the ClassCastException thrown by cast is caught.
     */
    public final Object getExtendedProperty(String key, Class<?> clazz) {
        Object value;
        try {
            value = clazz.cast(extendedProperties.get(key));
        } catch (Exception e) {
            return null;
        }
        return value;
    }

    /**
     * Returns true whenever a device is attached, even with no running task to stop. Status
     * becomes Canceling before the task is signalled and the callback is told, so listeners see
     * Canceling; the render listener records Canceled if rendering then ends unsuccessfully.
     */
    public final boolean cancel() {
        Log.i(logTag, "#cancel: start cancel.");
        canceled = true;
        CanonPrintDevice device = this.device;
        if (device != null) {
            this.status = CanonPrintJob.PrintJobStatus.Canceling;
            if (device.printingTask != null) {
                Log.i("CanonPrintDevice", "#cancel: accepted. canceling job.");
                PrintTask printTask = device.printingTask;
                printTask.cancelled = true;
                PrintJobBase printJob = printTask.job;
                if (printJob != null) {
                    // The task's job is cast to PrintRequest so its session can be cancelled; with
                    // no session, only the task's cancelled flag is set.
                    PrintSession session = ((PrintRequest) printJob).session;
                    if (session != null) {
                        session.cancel();
                    }
                }
            }
            CanonPrintCallback callback = device.printCallback;
            if (callback != null) {
                callback.onChangedJobStatus(this);
            }
            return true;
        } else {
            Log.i(logTag, "#cancel: mProcessingDevice is null.");
            Log.i(logTag, "#cancel: CanonPrintDevice#cancel() not execute.");
            return false;
        }
    }

    /**
     * Keys of printConfigurations, read back through getPrintConfiguration.
     */
    public enum Configuration {
        //
        //SDKで扱う設定
        //
        MediaType,
        PaperSize,
        Borderless,
        ColorMode,
        Duplex,
        Copies,
        Quality,
        UserDefinitionSize,
        CustomWidth,
        CustomHeight,
        ManualDuplex
    }

    /**
     * Idle, Preparing, Printing, Canceling and WAIT_FLIP_OVER are the states that isFinished
     * treats as still running.
     */
    public enum PrintJobStatus {
        //正常系
        Idle,
        Preparing,
        Printing,
        Canceling,
        Canceled,
        Succeeded,
        //異常系
        Failed_InvalidConfig,
        Failed_Rendering,
        Failed_PaperJam,
        Failed_Connection,
        Failed,
        //特殊状態
        WAIT_FLIP_OVER,
    }
}
