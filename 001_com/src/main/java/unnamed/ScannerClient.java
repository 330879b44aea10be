/*
 * Talks to a network scanner over HTTP or HTTPS at a base URI, building its status, capabilities
 * and jobs URLs by appending fixed path segments. requestCapabilities and requestState each submit
 * a task to the scan service's executor; the task sends a GET to the matching URL, parses the XML
 * reply with a pull parser into this client's shared fields, and then passes the current field
 * value to the callback. Capabilities are collected in the capabilities field, and state parsing
 * replaces the state field and appends job entries to it. Without an executor, or once it is shut
 * down, a request with a non-null uri is dropped and its callback is not called.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.hihonor.nearbyprint.scan.ScannerCapabilities;
import com.hihonor.nearbyprint.util.HnLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class collects connection to the scanner.
 */
public final class ScannerClient {
    /**
     * Stays null until a ScannerCapabilities start tag is parsed, and each such tag replaces it
     * with a fresh object; the branches for child elements write into whatever object is current.
     */
    private ScannerCapabilities capabilities;

    /**
     * Null when ScanService had no instance at construction; it is read only in the constructor
     * and never updated afterwards.
     */
    private ExecutorService executor;

    /**
     * Starts as an empty state so that requestState with a null uri still has an object to report;
     * StateTask replaces it whenever a State element is parsed.
     */
    private ScannerState state = new ScannerState();

    /**
     * Base for all three endpoint URLs; when it is null, both request methods answer at once on
     * the calling thread instead of submitting a task.
     */
    private Uri uri;

    /**
     * Creates a connection to a scanner, using the executor of the scan service if one is available.
     *
     * @param uri serving as the unique identifier information for a scanner.
     */
    public ScannerClient(Uri uri) {
        this.uri = uri;
        ScanService scanService = ScanService.getInstance();
        if (scanService != null) {
            executor = scanService.getMainExecutor();
        }
    }

    /**
     * Has to run before connect(), because the timeouts and the request method cannot be changed
     * once the connection is open.
     */
    static void configureConnection(HttpURLConnection connection)
            throws ProtocolException, NoSuchAlgorithmException, KeyManagementException {
        // Both timeouts are in milliseconds: 5 seconds to connect and 20 seconds for each read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("GET");
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
            SSLContext mySSLContext = SSLContext.getInstance("TLS");
            mySSLContext.init(null, new TrustManager[] {new TrustAllManager()}, null);
            httpsURLConnection.setSSLSocketFactory(mySSLContext.getSocketFactory());
            httpsURLConnection.setHostnameVerifier(new AllowAllHostnameVerifier());
        }
    }

    /**
     * Walks the document once: it creates the capabilities object on the ScannerCapabilities tag
     * and then fills it from the list elements and size elements as they appear. Each list element
     * is consumed by an inner loop that runs up to that list's own end tag, so the outer loop
     * resumes after it. An exception skips the reader close at the end.
     */
    static void parseCapabilities(ScannerClient scannerClient, InputStream inputStream)
            throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace processing on, getName returns the local name, so prefixed tags still
        // match the plain names compared below.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        parser.setInput(inputStreamReader);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                HnLog.verbose("Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                HnLog.verbose("Start tag " + tagName);
                if (tagName.equals("ScannerCapabilities")) {
                    scannerClient.capabilities = new ScannerCapabilities();
                } else if (tagName.equals("ColorModes")) {
                    ArrayList<String> colorList = new ArrayList<>();
                    // The inner loop starts on the ColorModes start tag itself and stops only at
                    // an end tag named ColorModes, passing over the end tags of its children.
                    eventType = parser.getEventType();
                    tagName = parser.getName();
                    String attrName = "ColorModes";
                    while (eventType != XmlPullParser.END_TAG || !attrName.equals(tagName)) {
                        HnLog.verbose("eventType: " + eventType + ", tagName: " + tagName);
                        if (eventType == XmlPullParser.START_TAG) {
                            if ("ColorMode".equals(tagName)) {
                                // The default attribute has to be read while the parser is still
                                // on the start tag; next() then moves to the element's text, which
                                // getText returns.
                                String attrDefault = parser.getAttributeValue(null, "default");
                                parser.next();
                                String color = parser.getText();
                                // BlackAndWhite1 entries are dropped entirely, so they cannot
                                // become the default colour mode even when marked default.
                                if (!"BlackAndWhite1".equals(color)) {
                                    colorList.add(color);
                                    if ("true".equals(attrDefault)) {
                                        scannerClient.capabilities.setDefaultColorMode(color);
                                    }
                                }
                            }
                        }
                        eventType = parser.next();
                        tagName = parser.getName();
                    }
                    // Replaces any earlier list; a ColorModes element without usable children
                    // gives an empty array, not null.
                    scannerClient.capabilities.setColorModes(colorList.toArray(new String[] {}));
                } else if (tagName.equals("ContentTypes")) {
                    ArrayList<String> modelList = new ArrayList<>();
                    eventType = parser.getEventType();
                    tagName = parser.getName();
                    String attrName = "ContentTypes";
                    while (eventType != XmlPullParser.END_TAG || !attrName.equals(tagName)) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if ("ContentType".equals(tagName)) {
                                String attrDefault = parser.getAttributeValue(null, "default");
                                parser.next();
                                String model = parser.getText();
                                // Unlike colour modes, every ContentType entry is kept.
                                modelList.add(model);
                                // When several entries carry default="true", the last one wins,
                                // because each one overwrites the previous default.
                                if ("true".equals(attrDefault)) {
                                    scannerClient.capabilities.setDefaultContentType(model);
                                }
                            }
                        }
                        eventType = parser.next();
                        tagName = parser.getName();
                    }
                    scannerClient.capabilities.setContentTypes(modelList.toArray(new String[] {}));
                } else if (tagName.equals("DocumentFormats")) {
                    ArrayList<String> documentList = new ArrayList<>();
                    eventType = parser.getEventType();
                    tagName = parser.getName();
                    String attrName = "DocumentFormats";
                    while (eventType != XmlPullParser.END_TAG || !attrName.equals(tagName)) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // Only DocumentFormatExt children count; any other element inside
                            // DocumentFormats is skipped.
                            if ("DocumentFormatExt".equals(tagName)) {
                                String attrDefault = parser.getAttributeValue(null, "default");
                                parser.next();
                                String doc = parser.getText();
                                // Format text is matched by substring after lowercasing, e.g.
                                // application/pdf and image/jpeg are kept and image/png is
                                // dropped; Locale.ENGLISH keeps the lowercasing independent of the
                                // device locale.
                                if (doc.toLowerCase(Locale.ENGLISH).contains("pdf")
                                    || doc.toLowerCase(Locale.ENGLISH).contains("jpeg")
                                    || doc.toLowerCase(Locale.ENGLISH).contains("jpg")) {
                                    documentList.add(doc);
                                    if ("true".equals(attrDefault)) {
                                        scannerClient.capabilities.setDefaultDocumentFormat(doc);
                                    }
                                }
                            }
                        }
                        eventType = parser.next();
                        tagName = parser.getName();
                    }
                    scannerClient.capabilities.setDocumentFormats(documentList.toArray(new String[] {}));
                } else if (tagName.equals("SupportedResolutions")) {
                    ArrayList<String> resList = new ArrayList<>();
                    eventType = parser.getEventType();
                    tagName = parser.getName();
                    String attrName = "SupportedResolutions";
                    while (eventType != XmlPullParser.END_TAG || !attrName.equals(tagName)) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if ("DiscreteResolution".equals(tagName)) {
                                // Empty strings here make a missing axis appear as an empty side
                                // of the result, e.g. only XResolution 300 gives "300 x ".
                                String attrDefault = "";
                                String resX = "";
                                String resY = "";

                                // Skip to the next named element
                                do {
                                    // Text and whitespace events have no name, so this loop passes
                                    // over the indentation between tags to the next start or end
                                    // tag.
                                    eventType = parser.next();
                                    tagName = parser.getName();
                                } while (TextUtils.isEmpty(tagName));

                                if ("XResolution".equals(tagName)) {
                                    // attrDefault is assigned again from YResolution below, where
                                    // an absent attribute gives null, so when both axes are
                                    // present the Y element alone decides whether this resolution
                                    // is the default.
                                    attrDefault = parser.getAttributeValue(null, "default");
                                    HnLog.verbose("attrDefault: " + attrDefault);
                                    parser.next();
                                    resX = parser.getText();
                                    // Leaves the parser on the XResolution end tag, so the next
                                    // skip starts after it.
                                    eventType = parser.next();
                                }

                                // Starting from the XResolution end tag, this normally stops on
                                // the YResolution start tag.
                                do {
                                    eventType = parser.next();
                                    tagName = parser.getName();
                                } while (TextUtils.isEmpty(tagName));

                                if ("YResolution".equals(tagName)) {
                                    attrDefault = parser.getAttributeValue(null, "default");
                                    HnLog.verbose("attrDefault: " + attrDefault);
                                    parser.next();
                                    resY = parser.getText();
                                    eventType = parser.next();
                                }
                                // e.g. XResolution 300 and YResolution 600 give "300 x 600".
                                String res = resX + " x " + resY;
                                resList.add(res);
                                if ("true".equals(attrDefault)) {
                                    scannerClient.capabilities.setDefaultResolution(res);
                                }
                            }
                        }
                        // After a DiscreteResolution, this step and the loop condition pass over
                        // its end tag until the SupportedResolutions end tag ends the loop.
                        eventType = parser.next();
                        tagName = parser.getName();
                    }
                    scannerClient.capabilities.setResolutions(resList.toArray(new String[] {}));
                } else if (tagName.equals("MinWidth")) {
                    // Each size element must hold plain integer text; any other text makes
                    // Integer.parseInt throw NumberFormatException out of this method.
                    parser.next();
                    int minWidth = Integer.parseInt(parser.getText());
                    scannerClient.capabilities.setMinWidth(minWidth);
                } else if (tagName.equals("MaxWidth")) {
                    parser.next();
                    int maxWidth = Integer.parseInt(parser.getText());
                    scannerClient.capabilities.setMaxWidth(maxWidth);
                } else if (tagName.equals("MinHeight")) {
                    parser.next();
                    int minHeight = Integer.parseInt(parser.getText());
                    scannerClient.capabilities.setMinHeight(minHeight);
                } else if (tagName.equals("MaxHeight")) {
                    parser.next();
                    int maxHeight = Integer.parseInt(parser.getText());
                    scannerClient.capabilities.setMaxHeight(maxHeight);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                HnLog.verbose("End tag " + parser.getName());
            }
            // After a list branch the parser sits on that list's end tag, and this step moves past
            // it.
            eventType = parser.next();
        }
        HnLog.debug("Scanner", "End document");
        // Closing the reader also closes the response stream it wraps.
        inputStreamReader.close();
    }

    /**
     * Returns the scanner capabilities associated with the scanner.
     *
     * @return the capabilities of the scanner.
     */
    public final ScannerCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Retrieves the capabilities URL used by the scanner.
     *
     * @return the capabilities URL of the scanner.
     */
    public final String getCapabilitiesUrl() {
        // The base URI is used exactly as given, so a trailing slash in it results in a double
        // slash before the segment.
        return uri.toString() + "/ScannerCapabilities";
    }

    /**
     * Retrieves the job URL used by the scanner.
     *
     * @return the job URL of the scanner.
     */
    public final String getJobsUrl() {
        return uri.toString() + "/ScanJobs";
    }

    /**
     * Returns the scanner state associated with the scanner.
     *
     * @return the state of the scanner.
     */
    public final ScannerState getState() {
        return state;
    }

    /**
     * Returns the Status URL used by the scanner.
     *
     * @return the Status URL of the scanner.
     */
    public final String getStatusUrl() {
        return uri.toString() + "/ScannerStatus";
    }

    /**
     * Requests the scanner's capabilities asynchronously.
     *
     * @param callback a callback that receives the capabilities once ready.
     */
    public final void requestCapabilities(CapabilitiesCallback callback) {
        HnLog.debug("Scanner", "requestCapabilities");
        // No URL can be built without a uri, so the callback gets null at once on the calling
        // thread.
        if (uri == null) {
            callback.accept(null);
            return;
        }
        // When the executor is missing or shut down, nothing is submitted and the callback never
        // runs.
        if (executor != null && !executor.isShutdown()) {
            executor.submit(new CapabilitiesTask(this, callback));
        }
    }

    /**
     * Requests the scanner's state asynchronously.
     *
     * @param callback a callback that receives the scanner's state once read or when reading fails.
     */
    public final void requestState(PrinterDispatchConsumer callback) {
        HnLog.debug("Scanner", "requestState");
        if (uri == null) {
            // Answers at once with the current state object: the initial empty one, unless
            // setState has been called.
            callback.accept(state);
            return;
        }
        if (executor != null && !executor.isShutdown()) {
            executor.submit(new StateTask(this, callback));
        }
    }

    /**
     * Set the scanner state.
     *
     * @param state of the scanner
     */
    public final void setState(ScannerState state) {
        // Not synchronized; StateTask calls it from the executor thread while other threads may
        // call getState.
        this.state = state;
    }

    /**
     * Task for asynchronously requesting a scanner's capabilities.
     */
    private static final class CapabilitiesTask implements Runnable {
        private final ScannerClient client;

        /**
         * Stored as a plain Consumer; the constructor assigns a CapabilitiesCallback to it, so
         * that type must be a Consumer of ScannerCapabilities.
         */
        private final Consumer<ScannerCapabilities> callback;

        CapabilitiesTask(ScannerClient client, CapabilitiesCallback callback) {
            super();

            this.client = client;
            this.callback = callback;
        }

        @Override
        public void run() {
            final Consumer<ScannerCapabilities> finalCallback = callback;
            HnLog.debug("Scanner", "GetCapabilitiesTask, run...");
            ScannerClient scannerClient = client;
            String getCapabilitiesUrlStr = scannerClient.getCapabilitiesUrl();
            final URL getCapabiliteisUrl;
            try {
                getCapabiliteisUrl = new URL(getCapabilitiesUrlStr);
            } catch (MalformedURLException e) {
                HnLog.error("Scanner", "GetCapabilitiesTask MalformedURLException");
                // A malformed URL reports the capabilities already held without trying to connect.
                finalCallback.accept(scannerClient.getCapabilities());
                return;
            }
            HttpURLConnection getCapabiliteisConn = null;
            String errStr = "GetCapabilitiesTask";
            try {
                getCapabiliteisConn = (HttpURLConnection) getCapabiliteisUrl.openConnection();
                configureConnection(getCapabiliteisConn);
                getCapabiliteisConn.connect();
                int getCapabiliteisCode = getCapabiliteisConn.getResponseCode();
                HnLog.info("Scanner", errStr + ", responseCode: " + getCapabiliteisCode);
                if (getCapabiliteisCode == HttpURLConnection.HTTP_OK) {
                    // Parsing writes straight into the client, so the callback in finally sees the
                    // result through getCapabilities.
                    parseCapabilities(scannerClient, getCapabiliteisConn.getInputStream());
                }
            } catch (IOException | XmlPullParserException | NoSuchAlgorithmException | KeyManagementException e) {
                // The prefix is joined directly to the exception class name, with no separator.
                HnLog.error("Scanner", errStr + e.getClass().getName());
            } finally {
                if (getCapabiliteisConn != null) {
                    getCapabiliteisConn.disconnect();
                }
                finalCallback.accept(scannerClient.getCapabilities());
            }
        }
    }

    /**
     * Task for asynchronously requesting a scanner's current state.
     */
    private static final class StateTask implements Runnable {
        private final ScannerClient client;

        /**
         * The constructor assigns a PrinterDispatchConsumer to this field, so that type must be a
         * Consumer of ScannerState.
         */
        private final Consumer<ScannerState> callback;

        StateTask(ScannerClient client, PrinterDispatchConsumer callback) {
            this.client = client;
            this.callback = callback;
        }

        /**
         * Replaces the client's state with a new object for each State element and adds an empty
         * JobInfo to the current state for each JobInfo element. Job entries seen before a State
         * element are lost when it replaces the state, while without any State element the entries
         * keep adding up on the same state object across requests.
         */
        private void parseState(InputStream inputStream) throws XmlPullParserException, IOException {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            parser.setInput(inputStreamReader);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    HnLog.verbose("Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    HnLog.verbose("Start tag " + tagName);
                    switch (tagName) {
                        case "Jobs":
                            HnLog.verbose("TAG_JOBS");
                            break;
                        case "State":
                            ScannerState scannerState = new ScannerState();
                            HnLog.debug("Scanner", "parseScannerState");
                            // Starts on the State start tag and reads events until the first end
                            // tag, which for plain text content is State's own.
                            int stateEventType = parser.getEventType();
                            // Holds 4 unless text is found; the mapping is Idle 0, Processing 1,
                            // Testing 2, Stopped 3, and any other text, e.g. "Down", gives 4.
                            int state = 4;
                            while (stateEventType != XmlPullParser.END_TAG) {
                                if (stateEventType == XmlPullParser.TEXT) {
                                    String text = parser.getText();
                                    HnLog.verbose("parseScannerState, Text " + text);
                                    switch (text) {
                                        case "Idle":
                                            state = 0;
                                            break;
                                        case "Processing":
                                            state = 1;
                                            break;
                                        case "Testing":
                                            state = 2;
                                            break;
                                        case "Stopped":
                                            state = 3;
                                            break;
                                        default:
                                            state = 4;
                                            break;
                                    }
                                }
                                stateEventType = parser.next();
                            }
                            // The new state object carries no job entries, so jobs recorded
                            // earlier in this document are not carried over.
                            scannerState.setState(state);
                            client.setState(scannerState);
                            break;
                        case "JobInfo":
                            // No JobInfo fields are read from the XML; each JobInfo element just
                            // adds one new entry.
                            client.getState().addJobInfo(new JobInfo());
                            break;
                        default:
                            HnLog.verbose("default: tag: " + tagName);
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    HnLog.verbose("End tag " + parser.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    HnLog.verbose("Text " + parser.getText());
                }
                eventType = parser.next();
            }
            HnLog.debug("Scanner", "End document");
            inputStreamReader.close();
        }

        @Override
        public void run() {
            final Consumer<ScannerState> stateCallback = callback;
            HnLog.debug("Scanner", "GetStateTask, run...");
            ScannerClient scannerClient = client;
            String getStateUrlStr = scannerClient.getStatusUrl();
            final URL getStateUrl;
            try {
                getStateUrl = new URL(getStateUrlStr);
            } catch (MalformedURLException e) {
                HnLog.error("Scanner", "GetStateTask MalformedURLException");
                stateCallback.accept(scannerClient.getState());
                return;
            }
            String errStr = "GetStateTask";
            HttpURLConnection getScannerStateConn = null;
            try {
                getScannerStateConn = (HttpURLConnection) getStateUrl.openConnection();
                configureConnection(getScannerStateConn);
                getScannerStateConn.connect();
                int getStateCode = getScannerStateConn.getResponseCode();
                HnLog.debug("Scanner", errStr + ", responseCode: " + getStateCode);
                if (getStateCode == HttpURLConnection.HTTP_OK) {
                    parseState(getScannerStateConn.getInputStream());
                }
            } catch (IOException | XmlPullParserException | KeyManagementException | NoSuchAlgorithmException e) {
                HnLog.error("Scanner", errStr + e.getClass().getName());
            } finally {
                if (getScannerStateConn != null) {
                    getScannerStateConn.disconnect();
                }

                // Runs after any caught failure as well, so each submitted task answers its
                // callback exactly once.
                stateCallback.accept(scannerClient.getState());
            }
        }
    }
}
