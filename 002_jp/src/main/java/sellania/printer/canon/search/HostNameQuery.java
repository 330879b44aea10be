/*
 * Asks one host for its device ID string over UDP. A fixed 20-byte query goes to
 * BjnpSocketClient.PORT, and the first reply that carries responseHeader is parsed for a
 * length-prefixed ASCII text. SearchThread uses the result to check the MFG, CMD and MDL values.
 * Returns null when host is null, when nothing arrives, or when the reply is malformed.
 */
package sellania.printer.canon.search;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;
import sellania.printer.canon.transport.BjnpSocketClient;

public final class HostNameQuery {
    private static byte[] queryPacket;
    private static byte[] responseHeader;

    static {
        HostNameQuery.queryPacket = new byte[] { 66, 74, 78, 80, 1, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0 };
        HostNameQuery.responseHeader = new byte[] { 66, 74, 78, 80, -127, 48, 0, 0 };
    }
    
    public HostNameQuery() {
        super();
    }
    
    public static String resolveHostName(final String host) {
        String deviceId = null;
        if (host != null) {
            final byte[] buffer = new byte[4096];
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // Each receive waits at most 1000 ms. With the 100 ms pause and up to five
                // attempts separated by 200 ms sleeps, one call can block for about 6100 ms.
                socket.setSoTimeout(1000);
                final DatagramPacket packet = new DatagramPacket(HostNameQuery.queryPacket, 20, InetAddress.getByName(host), BjnpSocketClient.PORT);
                final DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);
                socket.send(packet);
                Thread.sleep(100L);
                for (int i = 0; i < 5; ++i) {
                    try {
                        socket.receive(responsePacket);
                        final byte[] data = responsePacket.getData();
                        // The returned array is indexed from the start of the header, so bytes 12
                        // to 15 hold the big-endian length and the text starts at offset 18.
                        final byte[] response = PrinterSession.findPattern(HostNameQuery.responseHeader, data, 8);
                        if (response == null || response.length < 18) {
                            break;
                        }
                        final int lengthByte0 = (response[12] & 0xFF) << 24;
                        final int lengthByte1 = (response[13] & 0xFF) << 16;
                        final int lengthByte2 = (response[14] & 0xFF) << 8;
                        final int lengthByte3 = response[15] & 0xFF;
                        final int length = lengthByte0 + lengthByte1 + lengthByte2 + lengthByte3;
                        // Example: length bytes 0,0,0,12 give 12. That passes when the reply holds
                        // at least 28 bytes, and 10 text bytes are copied from offset 18. Any
                        // failed check ends the loop and returns null.
                        if (length < 2 || length > response.length - 16 || length > 1024) {
                            break;
                        }
                        // the length also counts the two bytes at offset 16 that precede the text
                        final int textLength = length - 2;
                        final byte[] payload = new byte[textLength];
                        System.arraycopy(response, 18, payload, 0, textLength);
                        deviceId = new String(payload, 0, textLength, "US-ASCII");
                        break;
                    }
                    catch (IOException ex) {
                        // Only a receive error, such as a timeout, leads to a retry; a packet that
                        // arrives but fails parsing does not.
                        PrinterSession.sleep(200);
                    }
                }
            }
            catch (IOException ex) {
                Logger.error("");
            }
            catch (InterruptedException ex) {
                Logger.error("");
            }
            if (socket != null) {
                socket.close();
            }
        }
        return deviceId;
    }
}
