package sellania.printer.canon.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import sellania.printer.canon.support.Logger;

/**
 * BJNP connection to a printer on port 8611: a TCP connection whose every message is framed by a
 * 16-byte header ("BJNP", device type, command, error, sequence, session, payload length), and a
 * UDP ping. write sends one framed data message; read returns the payload of the next response
 * frame, or null when none arrives within the read timeout or after abort is set.
 */
public class BjnpSocketClient implements PrinterChannel {
    public static final int PORT = 8611;
    private static final int HEADER_LENGTH = 16;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 1000;
    private static final byte TYPE_PRINTER = 0x01;
    private static final byte TYPE_RESPONSE = (byte) 0x81;
    private static final byte CMD_DATA = 0x21;

    /**
     * The UDP ping (printer command 0x30 without payload) that resets the printer's side of the
     * connection.
     */
    public static final byte[] pingPacketTemplate = new byte[]{
            'B', 'J', 'N', 'P', TYPE_PRINTER, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Set by another thread to end a blocking read.
     */
    public volatile boolean abort;

    private Socket socket;
    private String address;
    private int sequence;

    public BjnpSocketClient() {
        super();
    }

    @Override
    public int open(String address) {
        close();
        try {
            Socket newSocket = new Socket();
            newSocket.connect(new InetSocketAddress(InetAddress.getByName(address), PORT), CONNECT_TIMEOUT);
            newSocket.setSoTimeout(READ_TIMEOUT);
            this.socket = newSocket;
            this.address = address;
            this.abort = false;
            return 0;
        } catch (IOException e) {
            Logger.warn("BJNP open failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns the number of bytes sent, or -1 when the connection fails.
     */
    @Override
    public int write(byte[] data, int offset, int length) {
        Socket current = this.socket;
        if (current == null || data == null || length < 0) {
            return -1;
        }
        try {
            OutputStream out = current.getOutputStream();
            out.write(header(TYPE_PRINTER, CMD_DATA, ++sequence, length));
            out.write(data, offset, length);
            out.flush();
            return length;
        } catch (IOException e) {
            Logger.warn("BJNP write failed: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public byte[] read() {
        Socket current = this.socket;
        if (current == null) {
            return null;
        }
        try {
            InputStream in = current.getInputStream();
            byte[] head = new byte[HEADER_LENGTH];
            if (!readFully(in, head) || head[0] != 'B' || head[1] != 'J' || head[2] != 'N' || head[3] != 'P'
                    || head[4] != TYPE_RESPONSE) {
                return null;
            }
            int length = ((head[12] & 0xFF) << 24) | ((head[13] & 0xFF) << 16) | ((head[14] & 0xFF) << 8) | (head[15] & 0xFF);
            if (length <= 0) {
                return null;
            }
            byte[] payload = new byte[length];
            return readFully(in, payload) ? payload : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads until buffer is full. A timeout before the first byte gives false; later timeouts wait
     * on unless abort is set.
     */
    private boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            if (abort) {
                return false;
            }
            try {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            } catch (SocketTimeoutException e) {
                if (read == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends the ping over UDP to the opened address; true when it was sent.
     */
    public boolean ping() {
        if (address == null) {
            return false;
        }
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.send(new DatagramPacket(pingPacketTemplate, HEADER_LENGTH,
                    InetAddress.getByName(address), PORT));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }

    @Override
    public void close() {
        Socket current = this.socket;
        this.socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] header(byte type, byte command, int sequence, int length) {
        return new byte[]{'B', 'J', 'N', 'P', type, command, 0, 0,
                (byte) (sequence >> 8), (byte) sequence, 0, 0,
                (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
    }
}
