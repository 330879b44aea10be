/*
 * Performs one UDP discovery pass for a UdpSearcher. It sends discoveryRequest to the searcher's
 * address, then reads replies through receiveResponse for up to 3000 ms. For each reply, the IP
 * and MAC come from fixed offsets and the host is asked for its device ID through HostNameQuery.
 * Replies whose ID passes the MFG and CMD checks become PrinterCapabilities and go to onFound. The
 * timeout, stop and IOException paths clear searching under the searcher's lock before calling
 * onFinished.
 */
package sellania.printer.canon.search;

import android.os.Process;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import sellania.printer.canon.api.SearchListener;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;
import sellania.printer.canon.support.Timeout;
import sellania.printer.canon.transport.BjnpSocketClient;

public final class SearchThread extends Thread {
    private UdpSearcher searcher;
    private SearchListener listener;
    
    public SearchThread(final UdpSearcher searcher, final SearchListener listener) {
        super();
        this.searcher = searcher;
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        final UdpSearcher searcher = this.searcher;
        final SearchListener listener = this.listener;
        final byte[] ipBytes = new byte[4];
        final byte[] macBytes = new byte[6];
        // Serves both as the failure code given to onFinished and as the retryCount set for
        // protocol 2.
        final int n = 2;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // A 200 ms receive timeout makes receiveResponse give up quickly, so the stop flag and
            // the 3000 ms limit are checked again soon.
            socket.setSoTimeout(200);
            socket.send(new DatagramPacket(UdpSearcher.discoveryRequest, 16, InetAddress.getByName(searcher.address), BjnpSocketClient.PORT));
            final Timeout timeout = new Timeout(3000);
            while (true) {
                if (timeout.isExpired()) {
                    synchronized (searcher) {
                        searcher.searching = false;
                    }
                    // Reports 1 when a stop was requested but only noticed at the timeout;
                    // otherwise reports 0.
                    listener.onFinished(searcher.stopped ? 1 : 0);
                    break;
                }
                // stopSearch only sets this flag; the thread notices it here or inside
                // receiveResponse.
                if (searcher.stopped) {
                    synchronized (searcher) {
                        searcher.searching = false;
                    }
                    listener.onFinished(1);
                    break;
                }
                PrinterSession.sleep(100);
                if (searcher.receiveResponse(socket) > 0) {
                    // Offsets are relative to the reply header, because receiveResponse leaves
                    // buffer starting there: the IP is at 28 to 31 and the MAC at 22 to 27.
                    System.arraycopy(searcher.buffer, 28, ipBytes, 0, 4);
                    System.arraycopy(searcher.buffer, 22, macBytes, 0, 6);
                    // Masking with 0xFF prints each byte as 0 to 255, so a byte of -64 becomes
                    // 192.
                    final String ipAddress = (ipBytes[0] & 0xFF) + "." + (ipBytes[1] & 0xFF) + "." + (ipBytes[2] & 0xFF) + "." + (ipBytes[3] & 0xFF);
                    final StringBuilder sb = new StringBuilder();
                    sb.append(PrinterSession.toHexByte(macBytes[0])).append(":");
                    sb.append(PrinterSession.toHexByte(macBytes[1])).append(":");
                    sb.append(PrinterSession.toHexByte(macBytes[2])).append(":");
                    sb.append(PrinterSession.toHexByte(macBytes[3])).append(":");
                    sb.append(PrinterSession.toHexByte(macBytes[4])).append(":");
                    sb.append(PrinterSession.toHexByte(macBytes[5]));
                    final String macAddress = sb.toString();
                    if (ipAddress == null || macAddress == null) {
                        Logger.error("");
                    } else {
                        final PrinterCapabilities printerCapabilities = new PrinterCapabilities();
                        printerCapabilities.ipAddress = ipAddress;
                        // The MAC is stored in upper case with colons; FilterListener lowers it
                        // again before matching.
                        printerCapabilities.macAddress = macAddress.toUpperCase(Locale.getDefault());
                        // This query can take over six seconds, and the 3000 ms limit is checked
                        // only between replies, so a pass can run well past that limit.
                        final String deviceId = HostNameQuery.resolveHostName(printerCapabilities.ipAddress);
                        // Replies with no device ID, or whose ID lacks the expected MFG or CMD
                        // values, are logged and dropped.
                        if (deviceId == null || !PrinterSession.containsValue(deviceId, "MFG", "Canon") || !PrinterSession.containsValue(deviceId, "CMD", "IVEC")) {
                            Logger.error("");
                        } else {
                            printerCapabilities.name = deviceId;
                            // model and modelName both get the MDL value from the device ID.
                            printerCapabilities.model = (printerCapabilities.modelName = PrinterSession.findParameterValue(deviceId, "MDL"));
                            int protocol;
                            try {
                                // A getProtocol result of 1, or an exception, gives protocol 0,
                                // and 2 gives protocol 1. Any other value throws, and run is left
                                // with only the finally block closing the socket.
                                protocol = CLSSUtility.getProtocol(deviceId);
                            }
                            catch (CLSS_Exception e) {
                                Logger.error(e.toString());
                                protocol = 1;
                            }
                            switch (protocol) {
                                case 1: {
                                    printerCapabilities.protocol = 0;
                                    break;
                                }
                                case 2: {
                                    printerCapabilities.protocol = 1;
                                    break;
                                }
                                default: {
                                    throw new IllegalArgumentException("unknown protocol");
                                }
                            }
                            int retryProtocol;
                            try {
                                // Repeats the same lookup, mapping 1 or an exception to retryCount
                                // 0 and 2 to retryCount n, which is 2.
                                retryProtocol = CLSSUtility.getProtocol(deviceId);
                            }
                            catch (CLSS_Exception e) {
                                Logger.error(e.toString());
                                retryProtocol = 1;
                            }
                            switch (retryProtocol) {
                                case 1: {
                                    printerCapabilities.retryCount = 0;
                                    break;
                                }
                                case 2: {
                                    printerCapabilities.retryCount = n;
                                    break;
                                }
                                default: {
                                    throw new IllegalArgumentException("unknown protocol");
                                }
                            }
                            listener.onFound(printerCapabilities);
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            // Reached when creating the socket, resolving the address or sending fails; receive
            // timeouts are absorbed in receiveResponse. Reports 1 after a stop request, otherwise
            // 2.
            synchronized (searcher) {
                searcher.searching = false;
            }
            listener.onFinished(searcher.stopped ? 1 : n);
        }
        finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

}
