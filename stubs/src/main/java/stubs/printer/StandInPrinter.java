package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a network ink-jet printer, for tests and runs of the printer plug-in (002_jp): a
 * device can't be had, so this plain host answers on the loopback address only (127.0.0.1) and
 * never sends anywhere else. It answers
 * <ul>
 * <li>UDP 8611: the BJNP search packet (reply with its MAC and IPv4 address) and the host-name
 * query (reply with its IEEE 1284 device ID);</li>
 * <li>TCP 8611: BJNP frames carrying the XML commands built by the stand-in sdk-core library
 * (capability, configuration, status, the print job: mode shift, start, settings, data, end);
 * each command with operation N is answered with operation N + 1;</li>
 * <li>UDP 161: SNMP v1/v2c get and set of its serial number, device ID, MAC address and, in
 * set-up mode, the access points it sees and the one it is told to join.</li>
 * </ul>
 * Tests read back what it was sent: {@link #commands()}, {@link #printedBytes()},
 * {@link #joinedNetwork()}.
 */
public final class StandInPrinter implements AutoCloseable {
    public static final int BJNP_PORT = 8611;
    public static final int SNMP_PORT = 161;

    static final String OID_SERIAL = "1.3.6.1.4.1.1602.1.2.1.8.1.3.1.1";
    static final String OID_DEVICE_ID = "1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1";
    static final String OID_MAC = "1.3.6.1.2.1.2.2.1.6.1";
    static final String OID_AP_LIST = "1.3.6.1.4.1.1602.1.3.2.100.20.1.0";
    static final String OID_AP_SEND = "1.3.6.1.4.1.1602.1.3.2.100.20.2.0";
    static final String OID_CANCEL = "1.3.6.1.4.1.1602.1.3.2.100.20.3.0";

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    /** Printer codes of the paper sizes and media types it takes, and its other settings. */
    private static final String CAPABILITY =
            "<availableSizeSettings>1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,22,23,24,25,26,27,28,29,34,43,47,49,78,79,80,82</availableSizeSettings>"
            + "<availableMediaSettings>1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,18,22,25,26,29,38,39</availableMediaSettings>"
            + "<availableColorSettings>1,2</availableColorSettings>"
            + "<availableBorderSettings>1,2</availableBorderSettings>"
            + "<availableDuplexSettings>1</availableDuplexSettings>"
            + "<availableQualitySettings>1,2</availableQualitySettings>"
            + "<host_environment>0</host_environment><support_datetime>2</support_datetime>"
            + "<nextpage>1</nextpage><device_side_guide>0</device_side_guide>"
            + "<hostApplication>0</hostApplication>";

    private final String model;
    private final String serial;
    private final byte[] mac = {0x00, 0x1e, (byte) 0x8f, 0x12, 0x34, 0x56};
    /** Access points seen in set-up mode: "ssid\tchannel\tauth\tencryption" lines. */
    private final List<String> accessPoints = new ArrayList<>();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final List<AutoCloseable> sockets = new ArrayList<>();
    private final List<Thread> servers = new ArrayList<>();

    private volatile String joinedNetwork;
    private volatile int status = 1;
    private volatile String setupVersion = "0300";
    private int nextJobId = 1;
    private String currentJobId;
    private String currentUuid;
    private int pages;

    /** serial: nine characters, as printers put it in their device ID ("PSE:"). */
    public StandInPrinter(String model, String serial) {
        this.model = model;
        this.serial = serial;
    }

    /** A printer seen by the set-up job: its access point "ssid" with WPA2-PSK (protocol code 9). */
    public StandInPrinter withAccessPoint(String ssid, int channel) {
        accessPoints.add(ssid + "\t" + channel + "\t9\t4");
        return this;
    }

    /** The hexadecimal set-up protocol version its device ID names (SETUPVER), e.g. "0300". */
    public StandInPrinter withSetupVersion(String version) {
        this.setupVersion = version;
        return this;
    }

    public String deviceId() {
        return "MFG:Canon;CMD:IVEC,BJL;MDL:" + model + ";CLS:PRINTER;DES:Canon " + model
                + ";SETUPVER:" + setupVersion + ";PSE:" + serial + ";";
    }

    /** Operation names of the XML commands received, in order. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public byte[] printedBytes() {
        synchronized (printed) {
            return printed.toByteArray();
        }
    }

    /** The network the set-up job told it to join, "ssid\tpassword\tchannel\tauth\tencryption". */
    public String joinedNetwork() {
        return joinedNetwork;
    }

    /** Opens its three ports on 127.0.0.1. SNMP needs port 161, which is privileged on Linux. */
    public StandInPrinter start() throws IOException {
        DatagramSocket bjnpUdp = new DatagramSocket(new InetSocketAddress(LOOPBACK, BJNP_PORT));
        ServerSocket bjnpTcp = new ServerSocket();
        bjnpTcp.setReuseAddress(true);
        bjnpTcp.bind(new InetSocketAddress(LOOPBACK, BJNP_PORT));
        DatagramSocket snmp = new DatagramSocket(new InetSocketAddress(LOOPBACK, SNMP_PORT));
        sockets.add(bjnpUdp);
        sockets.add(bjnpTcp);
        sockets.add(snmp);
        servers.add(daemon("printer-bjnp-udp", () -> serveUdp(bjnpUdp, this::answerBjnpUdp)));
        servers.add(daemon("printer-snmp", () -> serveUdp(snmp, this::answerSnmp)));
        servers.add(daemon("printer-bjnp-tcp", () -> {
            while (!bjnpTcp.isClosed()) {
                try {
                    Socket client = bjnpTcp.accept();
                    daemon("printer-bjnp-session", () -> serveSession(client));
                } catch (IOException e) {
                    return;
                }
            }
        }));
        return this;
    }

    /**
     * Closes its ports and returns when they are free: a socket closed while its thread is blocked in
     * receive or accept keeps its port until that thread has left the call.
     */
    @Override
    public void close() {
        for (AutoCloseable socket : sockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
                // closing anyway
            }
        }
        for (Thread server : servers) {
            try {
                server.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private interface Answer {
        byte[] answer(byte[] request, int length);
    }

    /** Answers each datagram to its sender, which can only be on the loopback address. */
    private static void serveUdp(DatagramSocket socket, Answer answer) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (!packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                byte[] reply = answer.answer(packet.getData(), packet.getLength());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (SocketException e) {
                return;
            } catch (IOException | RuntimeException e) {
                // a bad packet gets no answer
            }
        }
    }

    // ---------- BJNP ----------

    private static byte[] header(int command, int length) {
        return new byte[] {'B', 'J', 'N', 'P', (byte) 0x81, (byte) command, 0, 0, 0, 0, 0, 0,
                (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
    }

    private static byte[] frame(int command, byte[] payload) {
        byte[] out = new byte[16 + payload.length];
        System.arraycopy(header(command, payload.length), 0, out, 0, 16);
        System.arraycopy(payload, 0, out, 16, payload.length);
        return out;
    }

    private byte[] answerBjnpUdp(byte[] request, int length) {
        if (length < 16 || request[0] != 'B' || request[1] != 'J' || request[2] != 'N' || request[3] != 'P'
                || request[4] != 0x01) {
            return null;
        }
        if (request[5] == 0x01) {
            // search: 6 bytes of interface data, the MAC address at 22 and the IPv4 address at 28
            byte[] payload = new byte[16];
            System.arraycopy(mac, 0, payload, 6, 6);
            System.arraycopy(LOOPBACK.getAddress(), 0, payload, 12, 4);
            return frame(0x01, payload);
        }
        if (request[5] == 0x30) {
            // host-name query: two bytes of length, then the device ID
            byte[] text = deviceId().getBytes(StandardCharsets.US_ASCII);
            byte[] payload = new byte[2 + text.length];
            payload[0] = (byte) (text.length >>> 8);
            payload[1] = (byte) text.length;
            System.arraycopy(text, 0, payload, 2, text.length);
            return frame(0x30, payload);
        }
        return null;
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                return false;
            }
            read += n;
        }
        return true;
    }

    /** One TCP connection: BJNP frames in, one answer frame per command out. */
    private void serveSession(Socket client) {
        long dataLeft = 0;
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[16];
            while (readFully(in, head)) {
                int length = ((head[12] & 0xFF) << 24) | ((head[13] & 0xFF) << 16) | ((head[14] & 0xFF) << 8) | (head[15] & 0xFF);
                byte[] payload = new byte[length];
                if (!readFully(in, payload)) {
                    return;
                }
                if (dataLeft > 0) {
                    // print data announced by the last SendData
                    synchronized (printed) {
                        printed.write(payload, 0, length);
                    }
                    dataLeft -= length;
                    continue;
                }
                String text = new String(payload, StandardCharsets.UTF_8);
                Map<String, String> command = parse(text);
                String operation = command.get("operation");
                if (command.containsKey("operationID")) {
                    commands.add(operation);
                    send(out, answer(command));
                    if ("SendData".equals(operation)) {
                        dataLeft = Long.parseLong(command.getOrDefault("dataSize", "0"));
                    } else if (JOB_STEPS.contains(operation)) {
                        // each job step is followed by the job's status
                        send(out, status(currentJobId != null ? currentJobId : command.get("jobID")));
                    }
                } else {
                    // control text such as the set-time block: accepted
                    send(out, "<cmd><operationID>0</operationID><response>1</response></cmd>");
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static final List<String> JOB_STEPS =
            List.of("ModeShift", "StartJob", "SetConfiguration", "SetJobConfiguration", "EndJob");

    private static void send(OutputStream out, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        out.write(frame(0x21, bytes));
        out.flush();
    }

    private static Map<String, String> parse(String xml) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = TAG.matcher(xml);
        while (m.find()) {
            values.putIfAbsent(m.group(1), m.group(2));
        }
        return values;
    }

    /** The answer to one XML command: operation N + 1, accepted, plus what the command asks for. */
    private synchronized String answer(Map<String, String> command) {
        int op = Integer.parseInt(command.get("operationID"));
        String service = command.getOrDefault("serviceType", "0");
        String jobId = command.get("jobID");
        StringBuilder sb = new StringBuilder("<cmd><operationID>").append(op + 1).append("</operationID>")
                .append("<serviceType>").append(service).append("</serviceType>")
                .append("<response>1</response><responseDetail>0</responseDetail>");
        switch (command.get("operation")) {
            case "GetCapability":
                if ("1".equals(service)) {
                    sb.append("<pdrID>").append(serial).append("</pdrID><flg_bininfo_settable>0</flg_bininfo_settable>");
                } else {
                    sb.append(CAPABILITY);
                }
                break;
            case "GetConfiguration":
                sb.append("<papersize>4</papersize><mediatype>1</mediatype><colormode>1</colormode>");
                break;
            case "StartJob":
                currentJobId = String.format("%08d", nextJobId++);
                currentUuid = command.get("uuid");
                pages = 0;
                status = 1;
                jobId = currentJobId;
                break;
            case "SendData":
                pages++;
                break;
            case "EndJob":
                currentJobId = null;
                break;
            case "GetStatus":
                return status(jobId != null ? jobId : currentJobId);
            default:
                break;
        }
        if (jobId != null) {
            sb.append("<jobID>").append(jobId).append("</jobID>");
        }
        return sb.append("</cmd>").toString();
    }

    /** A status answer (operation 14) for the job, as sent on GetStatus and after each job step. */
    synchronized String status(String jobId) {
        StringBuilder sb = new StringBuilder("<cmd><operationID>14</operationID><serviceType>0</serviceType>")
                .append("<response>1</response><responseDetail>0</responseDetail>")
                .append("<status>").append(status).append("</status><statusDetail>65535</statusDetail>")
                .append("<support_codeID>0</support_codeID>")
                .append("<complete_impression>").append(pages).append("</complete_impression>");
        if (jobId != null) {
            sb.append("<jobID>").append(jobId).append("</jobID>");
        }
        sb.append("<inks><item><model>GI-41</model><color>K</color><inkstatus>0</inkstatus>")
                .append("<level>80</level><order>0</order></item></inks>");
        if (jobId != null && currentUuid != null && jobId.equals(currentJobId)) {
            sb.append("<jobs><item><uuid>").append(currentUuid).append("</uuid><jobID>").append(jobId)
                    .append("</jobID></item></jobs>");
        }
        return sb.append("</cmd>").toString();
    }

    // ---------- SNMP v1 / v2c ----------

    private byte[] answerSnmp(byte[] in, int length) {
        Ber.Reader message = new Ber.Reader(in, 0, length).sequence();
        long version = message.integer();
        byte[] community = message.octets();
        int pduType = message.peekTag();
        Ber.Reader pdu = message.enter();
        long requestId = pdu.integer();
        pdu.integer();
        pdu.integer();
        Ber.Reader list = pdu.sequence();
        Ber.Writer bindings = new Ber.Writer();
        int errorStatus = 0;
        int errorIndex = 0;
        for (int index = 1; list.more(); index++) {
            Ber.Reader binding = list.sequence();
            String oid = binding.oid();
            int valueTag = binding.peekTag();
            byte[] value = binding.raw();
            Ber.Writer one = new Ber.Writer().oid(oid);
            byte[] answer = pduType == 0xA3 ? set(oid, valueTag, value) : get(oid);
            if (answer == null) {
                if (version == 0) {
                    errorStatus = 2; // noSuchName
                    errorIndex = index;
                    one.tlv(0x05, new byte[0]);
                } else {
                    one.tlv(0x80, new byte[0]); // noSuchObject
                }
            } else {
                one.append(answer);
            }
            bindings.tlv(0x30, one.bytes());
        }
        Ber.Writer reply = new Ber.Writer().integer(requestId).integer(errorStatus).integer(errorIndex)
                .tlv(0x30, bindings.bytes());
        return new Ber.Writer().tlv(0x30, new Ber.Writer().integer(version).tlv(0x04, community)
                .tlv(0xA2, reply.bytes()).bytes()).bytes();
    }

    /** The encoded value of a readable OID, or null. */
    private byte[] get(String oid) {
        switch (oid) {
            case OID_SERIAL:
                return Ber.Writer.string(serial);
            case OID_DEVICE_ID:
                return Ber.Writer.string(deviceId());
            case OID_MAC:
                return new Ber.Writer().tlv(0x04, mac).bytes();
            case OID_AP_LIST:
                return Ber.Writer.string(String.join("\n", accessPoints));
            default:
                return null;
        }
    }

    /** Stores a writable OID and echoes its value, or null. */
    private byte[] set(String oid, int tag, byte[] encoded) {
        if (OID_AP_SEND.equals(oid) && tag == 0x04) {
            Ber.Reader value = new Ber.Reader(encoded, 0, encoded.length);
            joinedNetwork = new String(value.octets(), StandardCharsets.UTF_8);
            return encoded;
        }
        if (OID_CANCEL.equals(oid)) {
            return encoded;
        }
        return null;
    }
}
