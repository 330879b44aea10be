/*
 * Runs one eSCL scan against a network scanner and can cancel it. A ScannerJob holds the device,
 * its ScannerClient, the scan settings and the job URL. ScanJobTask posts the settings as XML to
 * the client's jobs URL and stores the Location header as the job URL. It then waits five seconds,
 * fetches the job URL plus /NextDocument and writes the body into the app cache's scan_files
 * folder. CancelJobTask sends DELETE to the stored URL, or only marks the job cancelled when no
 * URL is set yet. Both tasks hold lock around the job URL and report an integer to a consumer: 4
 * after a download, 5 on cancel, 6 on each failure.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.RequiresApi;

import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.dfx.PrinterDfxReporter;
import com.hihonor.nearbyprint.scan.ScanJobId;
import com.hihonor.nearbyprint.scan.ScanSettings;
import com.hihonor.nearbyprint.util.HnLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.function.Consumer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlSerializer;

public final class ScannerJob {
    /**
     * Filled by getFileName on its first call and kept; later changes to jobUrl do not rename the
     * file.
     */
    private String fileName;
    private String filePath;
    /**
     * Set only when the device's SDK object is a ScannerClient; otherwise it stays null.
     */
    private ScannerClient deviceSdk;
    private PrinterDevice device;
    private ScanSettings settings;
    private ScanJobId jobId;
    /**
     * Stored by ScanJobTask from the Location header of the create response. It is read by
     * CancelJobTask, getNextDocumentUrl and getFileName.
     */
    private String jobUrl;
    /**
     * One-way flag: set by cancel and never cleared. The scan task checks it between its steps.
     */
    private boolean canceled;
    /**
     * Zero-length array used only as a monitor. ScanJobTask holds it from the POST until the job
     * URL is stored, and CancelJobTask holds it while reading that URL. A cancel therefore waits
     * until the URL is either set or known to be missing.
     */
    public final byte[] lock = new byte[0];

    /**
     * Runnable for the whole scan: create the job, wait, then fetch one document. Each handled
     * path ends by passing one code to callback, and a cancel seen at any check ends it with 5.
     */
    static final class ScanJobTask implements Runnable {
        private ScannerJob job;
        private Consumer<Integer> callback;

        /**
         * The TaskConsumer is kept only through its Consumer<Integer> view.
         */
        ScanJobTask(ScannerJob job, TaskConsumer callback) {
            this.job = job;
            this.callback = callback;
        }

        @Override // java.lang.Runnable
        public final void run() {
            HnLog.debug("ScanJob", "ScanJobTask, run...");
            // A cancel that comes before the task starts ends it with code 5, before any request
            // is sent.
            if (isJobCanceled()) {
                return;
            }
            String scanJobsUrl = this.job.getDeviceSdk().getJobsUrl();
            URL url;
            try {
                url = new URL(scanJobsUrl);
            } catch (MalformedURLException e) {
                HnLog.error("ScanJob", e.toString());
                PrinterDfxReporter.reportScanFail(this.job.device, 600302, e.getMessage());
                this.callback.accept(6);
                return;
            }
            HttpURLConnection connection = null;
            try {
                HnLog.debug("ScanJob", "ScanJobTask, create job start");
                connection = (HttpURLConnection) url.openConnection();
                // Returning here still runs the finally block, which disconnects the connection
                // just opened.
                if (isJobCanceled()) {
                    return;
                }
                // The lock covers the whole POST and the URL store, so a concurrent CancelJobTask
                // never sees a job that is half created.
                synchronized (this.job.lock) {
                    int responseCode = postScanJob(connection);
                    HnLog.info("ScanJob", "ScanJobTask, create job responseCode: " + responseCode);
                    // The header is read before the status check but used only when the status is
                    // 201.
                    String jobsUrl = connection.getHeaderField("Location");
                    // Only 201 Created counts as success; a 200 is also reported as 6.
                    if (responseCode != HttpURLConnection.HTTP_CREATED) {
                        HnLog.warn("ScanJobTask, create job error, " + connection.getResponseMessage());
                        PrinterDfxReporter.reportScanFail(this.job.device, 600304, connection.getResponseMessage());
                        this.callback.accept(6);
                        return;
                    }
                    // A 201 without a Location header leaves nothing to fetch or delete, so it is
                    // reported as a failure.
                    if (TextUtils.isEmpty(jobsUrl)) {
                        HnLog.warn("ScanJobTask, create job get url is null ");
                        PrinterDfxReporter.reportScanFail(this.job.device, 600309, null);
                        this.callback.accept(6);
                        return;
                    }
                    HnLog.info("ScanJob", "ScanJobTask, create job, " + jobsUrl);
                    // From here on, getNextDocumentUrl, CancelJobTask and a first call to
                    // getFileName use this URL.
                    this.job.setJobUrl(jobsUrl);
                }
            } catch (IOException | IllegalArgumentException | IllegalStateException | NoSuchAlgorithmException
                    | KeyManagementException e) {
                HnLog.error("ScanJob", e.toString());
                // If the job was cancelled by the time the error is caught, isJobCanceled reports
                // 5 instead, so the caller sees the cancel rather than an error.
                if (!isJobCanceled()) {
                    String reason = describeException(e);
                    PrinterDfxReporter.reportScanFail(this.job.device, 600303, reason);
                    this.callback.accept(6);
                }
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (isJobCanceled()) {
                return;
            }
            try {
                // Fixed five-second pause before asking for the document. An interrupt is only
                // logged and the fetch goes ahead early; sleep has already cleared the interrupt
                // flag.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                HnLog.error("ScanJob", e.toString());
            }
            if (isJobCanceled()) {
                return;
            }
            HnLog.debug("ScanJob", "getScanDocument");
            // Only valid once the create step above has stored the job URL.
            String addr = this.job.getNextDocumentUrl();
            try {
                url = new URL(addr);
            } catch (MalformedURLException e) {
                HnLog.error("ScanJob", e.toString());
                PrinterDfxReporter.reportScanFail(this.job.device, 600305, e.getMessage());
                this.callback.accept(6);
                return;
            }
            connection = null;
            try {
                HnLog.debug("ScanJob", "ScanJobTask, nextDocument");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("TE", "chunked");
                // Allows up to 60 s between reads while the scanner sends the document, against 30
                // s for the create step.
                connection.setReadTimeout(60000);
                trustAllCertificates2(connection);
                connection.connect();
                int responseCode = connection.getResponseCode();
                HnLog.info("ScanJob", "ScanJobTask, nextDocument responseCode: " + responseCode);
                // A cancel seen after the response arrives wins: the body is not read and only 5
                // is reported, even after a 200.
                if (!isJobCanceled()) {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        downloadDocument(connection);
                        // 4 is sent only after the whole file is written; a read or write error
                        // inside downloadDocument lands in the catch below and reports 6.
                        this.callback.accept(4);
                    } else {
                        PrinterDfxReporter.reportScanFail(this.job.device, 600306, connection.getResponseMessage());
                        this.callback.accept(6);
                    }
                }
            } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
                HnLog.error("ScanJob", e.toString());
                if (!isJobCanceled()) {
                    String reason = describeException(e);
                    PrinterDfxReporter.reportScanFail(this.job.device, 600307, reason);
                    this.callback.accept(6);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void downloadDocument(HttpURLConnection connection) throws IOException {
            InputStream in = connection.getInputStream();
            String path = AppContextHolder.getInstance().getAppContext().getCacheDir() + "/scan_files/";
            File file = new File(path);
            // The result of mkdir is not checked; if the folder is missing, the FileOutputStream
            // open below throws, and the scan reports 6.
            if (!file.exists()) {
                file.mkdir();
            }
            String filePath = TextBuilders.newBuilder(path).append(this.job.getFileName()).toString();
            if (!TextUtils.isEmpty(filePath)) {
                FileOutputStream outputStream = new FileOutputStream(filePath);
                byte[] buffer = new byte[65536];
                while (true) {
                    int len = in.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                outputStream.close();
                // The job's path is set only after a complete write, so getFilePath stays null
                // until a download succeeds.
                this.job.setFilePath(filePath);
            }
            HnLog.debug("ScanJob", "ScanJobTask, nextDocument jobFileUri: " + DeviceManagerPackageUtils.toFileUri(filePath));
            in.close();
        }

        /**
         * On a cancelled job this reports 5 on every call. Each caller returns right after a true
         * result, so one run reports 5 once.
         */
        private boolean isJobCanceled() {
            if (this.job.isCanceled()) {
                HnLog.debug("ScanJob", "scan job has been canceled");
                this.callback.accept(5);
                return true;
            }
            return false;
        }

        /**
         * Builds the ScanSettings XML, posts it and returns the HTTP status. Method, headers and
         * output mode are set here, so the connection must not have begun I/O yet.
         */
        private int postScanJob(HttpURLConnection connection) throws IOException, KeyManagementException, NoSuchAlgorithmException {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-type", "application/xml; charset=UTF-8");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            trustAllCertificates2(connection);
            ByteArrayOutputStream xmlStream = new ByteArrayOutputStream();
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(xmlStream, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.setPrefix("scan", "http://schemas.hp.com/imaging/escl/2011/05/03");
            xmlSerializer.setPrefix("pwg", "http://www.pwg.org/schemas/2010/12/sm");
            xmlSerializer.startTag("http://schemas.hp.com/imaging/escl/2011/05/03", "ScanSettings");
            xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "Version");
            xmlSerializer.text("2.6");
            xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "Version");
            xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "ScanRegions");
            xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "ScanRegion");
            xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "ContentRegionUnits");
            // Height and width below are in three-hundredths of an inch; for example 3300 by 2550
            // describes an 11 by 8.5 inch page.
            xmlSerializer.text("escl:ThreeHundredthsOfInches");
            xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "ContentRegionUnits");
            xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "Height");
            xmlSerializer.text(Integer.toString(this.job.getSettings().getHeight()));
            xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "Height");
            xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "Width");
            xmlSerializer.text(Integer.toString(this.job.getSettings().getWidth()));
            xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "Width");
            xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "XOffset");
            // The region starts at the page's top-left corner; both offsets are always 0.
            xmlSerializer.text("0");
            xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "XOffset");
            xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "YOffset");
            xmlSerializer.text("0");
            xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "YOffset");
            xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "ScanRegion");
            xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "ScanRegions");
            xmlSerializer.startTag("http://schemas.hp.com/imaging/escl/2011/05/03", "DocumentFormatExt");
            xmlSerializer.text(this.job.getSettings().getDocumentFormat());
            xmlSerializer.endTag("http://schemas.hp.com/imaging/escl/2011/05/03", "DocumentFormatExt");
            String contentType = this.job.getSettings().getContentType();
            // ContentType and ColorMode are left out when empty, while DocumentFormatExt is always
            // written.
            if (!TextUtils.isEmpty(contentType)) {
                xmlSerializer.startTag("http://www.pwg.org/schemas/2010/12/sm", "ContentType");
                xmlSerializer.text(contentType);
                xmlSerializer.endTag("http://www.pwg.org/schemas/2010/12/sm", "ContentType");
            }
            xmlSerializer.startTag("http://schemas.hp.com/imaging/escl/2011/05/03", "XResolution");
            // Resolution is fixed at 300 on both axes, whatever the settings hold.
            xmlSerializer.text("300");
            xmlSerializer.endTag("http://schemas.hp.com/imaging/escl/2011/05/03", "XResolution");
            xmlSerializer.startTag("http://schemas.hp.com/imaging/escl/2011/05/03", "YResolution");
            xmlSerializer.text("300");
            xmlSerializer.endTag("http://schemas.hp.com/imaging/escl/2011/05/03", "YResolution");
            String colorMode = this.job.getSettings().getColorMode();
            if (!TextUtils.isEmpty(colorMode)) {
                xmlSerializer.startTag("http://schemas.hp.com/imaging/escl/2011/05/03", "ColorMode");
                xmlSerializer.text(colorMode);
                xmlSerializer.endTag("http://schemas.hp.com/imaging/escl/2011/05/03", "ColorMode");
            }
            xmlSerializer.endTag("http://schemas.hp.com/imaging/escl/2011/05/03", "ScanSettings");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            HnLog.debug("ScanJob", "xml = " + xmlStream.toString());
            // Content-Length is the length of exactly these bytes, and these are the bytes written
            // below, so header and body agree.
            byte[] data = xmlStream.toString().getBytes(StandardCharsets.UTF_8);
            connection.addRequestProperty("Content-Length", Integer.toString(data.length));
            OutputStream out = connection.getOutputStream();
            out.write(data);
            xmlStream.close();
            out.flush();
            out.close();
            // Blocks until the scanner answers, for up to the 30 s read timeout.
            return connection.getResponseCode();
        }

        private static void trustAllCertificates2(HttpURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection scanConnection = (HttpsURLConnection) connection;
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override // javax.net.ssl.X509TrustManager
                    public final X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override // javax.net.ssl.X509TrustManager
                    public final void checkServerTrusted(X509Certificate[] certs, String type) throws CertificateException {
                    }

                    @Override // javax.net.ssl.X509TrustManager
                    public final void checkClientTrusted(X509Certificate[] certs, String type) throws CertificateException {
                    }
                }}, null);
                scanConnection.setSSLSocketFactory(sc.getSocketFactory());
                scanConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override // javax.net.ssl.HostnameVerifier
                    public final boolean verify(String hostname, SSLSession session) {
                        return session.getPeerHost().equalsIgnoreCase(hostname);
                    }
                });
            }
        }
    }

    /**
     * Cancels the job on the scanner with an HTTP DELETE to its job URL. When
     * suppressFailureReports is true, failures still send 6 to callback but skip the failure
     * report.
     */
    static final class CancelJobTask implements Runnable {
        private ScannerJob job;
        private final boolean suppressFailureReports;
        private Consumer<Integer> callback;

        CancelJobTask(ScannerJob job, ConsumerDispatcher callback, boolean suppressFailureReports) {
            this.job = job;
            this.callback = callback;
            this.suppressFailureReports = suppressFailureReports;
        }

        @RequiresApi(api = Build.VERSION_CODES.Q)
        @Override
        public final void run() {
            URL cancelUrl;
            // Waits out a create step in progress in ScanJobTask, so the URL check sees the final
            // state.
            synchronized (this.job.lock) {
                if (TextUtils.isEmpty(this.job.getJobUrl())) {
                    HnLog.debug("ScanJob", "Url is empty " + this.job);
                    // No job exists on the scanner yet, so no request is sent and no code is
                    // reported here. The scan task reports 5 itself at its next check.
                    this.job.cancel();
                    return;
                }
                HnLog.debug("ScanJob", "CancelJobTask, run...");
                String url = this.job.getJobUrl();
                try {
                    cancelUrl = new URL(url);
                } catch (MalformedURLException e) {
                    HnLog.error("ScanJob", e.toString());
                    if (!this.suppressFailureReports) {
                        PrinterDfxReporter.reportCancelScanFail(this.job.device, 600403, e.getMessage());
                    }
                    this.callback.accept(6);
                    return;
                }
            }
            // The DELETE runs outside the lock, so a slow scanner does not keep the lock held.
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) cancelUrl.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("DELETE");
                trustAllCertificates(connection);
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Only 200 counts as a cancel. On any other status or error the job is not marked
                // cancelled, so a running scan task carries on.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    this.callback.accept(5);
                    this.job.cancel();
                } else {
                    if (!this.suppressFailureReports) {
                        PrinterDfxReporter.reportCancelScanFail(this.job.device, 600404, connection.getResponseMessage());
                    }
                    this.callback.accept(6);
                }
                HnLog.info("ScanJob", "CancelJobTask, responseCode: " + responseCode);
            } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
                HnLog.error("ScanJob", e.toString());
                if (!this.suppressFailureReports) {
                    String reason = ScannerJob.describeException(e);
                    PrinterDfxReporter.reportCancelScanFail(this.job.device, 600405, reason);
                }
                this.callback.accept(6);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static void trustAllCertificates(HttpURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection scanConnection = (HttpsURLConnection) connection;
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override // javax.net.ssl.X509TrustManager
                    public final X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override // javax.net.ssl.X509TrustManager
                    public final void checkServerTrusted(X509Certificate[] certs, String type) throws CertificateException {
                    }

                    @Override // javax.net.ssl.X509TrustManager
                    public final void checkClientTrusted(X509Certificate[] certs, String type) throws CertificateException {
                    }
                }}, null);
                scanConnection.setSSLSocketFactory(sc.getSocketFactory());
                scanConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override // javax.net.ssl.HostnameVerifier
                    public final boolean verify(String hostname, SSLSession session) {
                        return session.getPeerHost().equalsIgnoreCase(hostname);
                    }
                });
            }
        }
    }

    /**
     * jobId is created for each job and names the output file while no job URL is known.
     */
    public ScannerJob(PrinterDevice printerDevice, ScanSettings scanSettings) {
        this.device = printerDevice;
        if (printerDevice.getDeviceSdk() instanceof ScannerClient) {
            this.deviceSdk = (ScannerClient) printerDevice.getDeviceSdk();
        }
        this.settings = scanSettings;
        this.jobId = new ScanJobId();
    }

    public final PrinterDevice getDevice() {
        return this.device;
    }

    /**
     * For I/O failures only the class name is reported, e.g. java.net.SocketTimeoutException; for
     * TLS setup failures the message is used, which may be null.
     */
    static String describeException(Exception exception) {
        return exception instanceof IOException ? exception.getClass().getName() : exception.getMessage();
    }

    public final ScanJobId getJobId() {
        return this.jobId;
    }

    public final String getJobUrl() {
        return this.jobUrl;
    }

    /**
     * Meaningful only after ScanJobTask has stored the job URL.
     */
    public final String getNextDocumentUrl() {
        return CommonHelpers.buildString(new StringBuilder(), this.jobUrl, "/NextDocument");
    }

    public final ScanSettings getSettings() {
        return this.settings;
    }

    public final ScannerClient getDeviceSdk() {
        return this.deviceSdk;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final boolean isCanceled() {
        return this.canceled;
    }

    public final void cancel() {
        this.canceled = true;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final void setJobUrl(String jobUrl) {
        this.jobUrl = jobUrl;
    }

    /**
     * The suffix is .pdf when the format contains pdf in any letter case, otherwise .jpg. The name
     * part is the segment after the last slash of jobUrl, e.g. 7 for .../ScanJobs/7; a URL ending
     * in a slash gives an empty segment. With no URL set, it is the jobId's string form.
     */
    public final String getFileName() {
        // The name is fixed on the first call, so a call before jobUrl is set keeps the
        // jobId-based name for the rest of the job.
        if (TextUtils.isEmpty(this.fileName)) {
            String suffix = this.settings.getDocumentFormat().toLowerCase(Locale.ROOT).contains("pdf") ? ".pdf" : ".jpg";
            if (TextUtils.isEmpty(this.jobUrl)) {
                this.fileName = this.jobId + suffix;
            } else {
                String jobUrl = this.jobUrl;
                String jobIdPart = jobUrl.substring(jobUrl.lastIndexOf('/') + 1);
                this.fileName = CommonHelpers.concat(jobIdPart, suffix);
            }
        }
        return this.fileName;
    }
}
