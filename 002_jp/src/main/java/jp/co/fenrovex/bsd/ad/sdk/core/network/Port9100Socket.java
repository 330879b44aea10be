package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Raw print data connection to TCP port 9100 of the printer. It only sends: the printer's answers
 * come over the status channel (ChmpSocket).
 */
public class Port9100Socket {

    /** Raw printing port */
    public static final int PORT = 9100;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private Socket socket;

    private OutputStream output;

    /**
     * Open a socket connection.
     *
     * @param address IP-Address
     * @return 0: Success, -1: the printer did not answer in time, -4: Error
     */
    public int open(String address) {
        close();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address, PORT), CONNECT_TIMEOUT_MS);
            output = s.getOutputStream();
            socket = s;
            return 0;
        } catch (SocketTimeoutException e) {
            closeQuietly(s);
            return -1;
        } catch (IOException | IllegalArgumentException e) {
            closeQuietly(s);
            return -4;
        }
    }

    /**
     * Write socket
     *
     * @return the number of bytes written, or -1 on error
     */
    public int write(byte[] data, int offset, int length) {
        if (output == null) {
            return -1;
        }
        try {
            output.write(data, offset, length);
            output.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Close a socket connection.
     */
    public void close() {
        if (socket != null) {
            closeQuietly(socket);
        }
        socket = null;
        output = null;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
