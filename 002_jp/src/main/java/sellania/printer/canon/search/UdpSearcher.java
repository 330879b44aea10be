/*
 * A Searcher that runs UDP discovery on one address, using a new SearchThread for each start.
 * startSearch claims the searching flag under the instance lock and spawns the thread, and
 * stopSearch only raises the volatile stopped flag. The thread clears searching when it ends.
 * receiveResponse fills the shared buffer, which the thread then reads at fixed offsets.
 */
package sellania.printer.canon.search;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import sellania.printer.canon.api.SearchListener;
import sellania.printer.canon.api.Searcher;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;

public final class UdpSearcher implements Searcher {
    public final String address;
    /**
     * Starts at 4096 bytes; after a complete reply it refers to the array that findPattern
     * returned, beginning at the reply header.
     */
    public byte[] buffer;
    /**
     * Guarded by this object's lock; true while a SearchThread is running.
     */
    public boolean searching;
    public volatile boolean stopped;
    private static byte[] requestHeader;
    public static final byte[] discoveryRequest = new byte[]{(byte)66,
                                                             (byte)74,
                                                             (byte)78,
                                                             (byte)80,
                                                             (byte)1,
                                                             (byte)1,
                                                             (byte)0,
                                                             (byte)0,
                                                             (byte)0,
                                                             (byte)0,
                                                             (byte)0,
                                                             (byte)0,
                                                             (byte)0,
                                                             (byte)0,
                                                             (byte)0,
                                                             (byte)0 };

    static {
        UdpSearcher.requestHeader = new byte[]{66, 74, 78, 80, -127, 1, 0, 0};
    }
    
    public UdpSearcher(final String address) {
        super();
        this.buffer = new byte[4096];
        this.stopped = false;
        this.address = address;
    }
    
    public final int receiveResponse(final DatagramSocket socket) {
        int i = 0;
        int received = 0;
        // Makes up to four receive attempts. A timeout uses up one attempt silently, and each
        // packet is appended after the bytes already held.
        while (i < 4) {
            if (this.stopped) {
                return -1;
            }
            if (received >= this.buffer.length) {
                Logger.warn("read buffer is not enough.");
                return -1;
            }
            final DatagramPacket packet = new DatagramPacket(this.buffer, received, this.buffer.length - received);
            try {
                socket.receive(packet);
                final int length = packet.getLength();
                if (length <= 0) {
                    return -1;
                }
                received += length;
                // Fewer than 8 bytes cannot hold the header, so it waits 200 ms and reads more.
                if (received < 8) {
                    PrinterSession.sleep(200);
                }
                else {
                    final byte[] pattern = PrinterSession.findPattern(UdpSearcher.requestHeader, this.buffer, 8);
                    if (pattern == null) {
                        Logger.warn("extracted buffer is not NIC info checking packet......");
                        return -1;
                    }
                    // Counts the received bytes from the header on, treating the match as the tail
                    // of buffer. Example: a 4096-byte buffer with a 4086-byte match puts the
                    // header at offset 10, so 60 received bytes give 50.
                    final int replyLength = received - (this.buffer.length - pattern.length);
                    this.buffer = pattern;
                    // bytes 12-15 hold the big-endian length of the data after the 16-byte header
                    if (replyLength >= ((this.buffer[12] & 0xFF) << 24) + ((this.buffer[13] & 0xFF) << 16) + ((this.buffer[14] & 0xFF) << 8) + (this.buffer[15] & 0xFF) + 16) {
                        return replyLength;
                    }
                    // Example: a declared length of 32 needs 48 bytes; with only 40, it waits 200
                    // ms and reads again starting from that count.
                    PrinterSession.sleep(200);
                    received = replyLength;
                }
            }
            catch (IOException ex) {}
            ++i;
        }
        // Also returns -1 when stopped, when the buffer is full, when a packet is empty or when
        // the header is missing.
        return -1;
    }
    
    @Override
    public int startSearch(final SearchListener searchListener) {
        synchronized (this) {
            if (this.searching) {
                return -1;
            }
            this.searching = true;
            // stopped is reset here so that a stop from an earlier pass does not end the new one
            // at once.
            this.stopped = false;
        }
        final SearchThread thread = new SearchThread(this, searchListener);
        thread.start();
        return 0;
    }
    
    @Override
    public int stopSearch() {
        // Does not clear searching; the running SearchThread clears it once it sees the flag, and
        // until then startSearch keeps returning -1.
        this.stopped = true;
        return 0;
    }
    
    public synchronized boolean isSearching() {
        return this.searching;
    }

}
