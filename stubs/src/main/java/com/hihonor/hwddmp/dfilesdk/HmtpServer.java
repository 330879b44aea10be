/*
 * Stand-in for the file-transfer (dfile) SDK's server (the SDK is a native library): receives the
 * files an HmtpClient sends over TCP and writes them below the root directory.
 */
package com.hihonor.hwddmp.dfilesdk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HmtpServer {
    private final String ip;
    private final int dfileId = HmtpProtocol.nextId();
    private volatile String rootDir;
    private volatile ServerSocket serverSocket;
    private volatile HmtpServerStatesListener listener;

    public HmtpServer(String ip, byte[] key) {
        this.ip = ip;
    }

    public int getDFileId() {
        return dfileId;
    }

    public int getServerPort() {
        ServerSocket s = serverSocket;
        return s == null ? -1 : s.getLocalPort();
    }

    public void setRootDir(String dir) {
        this.rootDir = dir;
    }

    public int start(String dir, HmtpServerStatesListener statesListener) {
        if (dir != null) {
            rootDir = dir;
        }
        listener = statesListener;
        try {
            InetAddress address;
            try {
                address = InetAddress.getByName(ip);
                serverSocket = new ServerSocket(0, 50, address);
            } catch (IOException e) {
                serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            }
        } catch (IOException e) {
            if (statesListener != null) {
                statesListener.onStarted(HmtpProtocol.ERR_IO, e.getMessage());
            }
            return -1;
        }
        Thread acceptor = new Thread(this::acceptLoop, "hmtp-server-" + dfileId);
        acceptor.setDaemon(true);
        acceptor.start();
        if (statesListener != null) {
            statesListener.onStarted(0, "");
        }
        return 0;
    }

    public void stop() {
        ServerSocket s = serverSocket;
        serverSocket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        HmtpServerStatesListener l = listener;
        if (l != null) {
            l.onStopped(0, "");
        }
    }

    private void acceptLoop() {
        ServerSocket s = serverSocket;
        while (s != null && !s.isClosed()) {
            try {
                Socket socket = s.accept();
                Thread t = new Thread(() -> serve(socket), "hmtp-recv-" + dfileId);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket sock = socket;
             DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
             DataOutputStream out = new DataOutputStream(sock.getOutputStream())) {
            while (true) {
                int count;
                try {
                    count = in.readInt();
                } catch (IOException eof) {
                    return;
                }
                out.writeInt(receiveBatch(in, count));
                out.flush();
            }
        } catch (IOException e) {
            HmtpServerStatesListener l = listener;
            if (l != null && serverSocket != null) {
                l.onError(HmtpProtocol.PERIOD_TRANSFER, HmtpProtocol.ERR_IO);
            }
        }
    }

    private int receiveBatch(DataInputStream in, int count) throws IOException {
        HmtpServerStatesListener l = listener;
        long total = in.readLong();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = in.readUTF();
        }
        if (l != null) {
            l.onFileListReceived(names);
        }
        File root = new File(rootDir == null ? "." : rootDir);
        long received = 0;
        int result = 0;
        byte[] buf = new byte[HmtpProtocol.BUFFER];
        for (String name : names) {
            long size = in.readLong();
            String target = l == null ? name : l.onRenameFile(name);
            File file = new File(root, target == null ? name : target);
            boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            File parent = file.getParentFile();
            if (inside && parent != null) {
                parent.mkdirs();
            }
            try (OutputStream os = inside ? new FileOutputStream(file) : OutputStream.nullOutputStream()) {
                long left = size;
                while (left > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        throw new IOException("peer closed");
                    }
                    os.write(buf, 0, n);
                    left -= n;
                    received += n;
                    if (l != null) {
                        l.onProgress(received);
                    }
                }
            }
            if (!inside) {
                result = HmtpProtocol.ERR_BAD_PATH;
                continue;
            }
            if (l != null) {
                l.onReceiveFile(file.getPath());
                l.onFileTransProgress(file.getPath(), received, total);
            }
        }
        if (l != null && count == 0) {
            l.onFileTransProgress("", 0, 0);
        }
        return result;
    }
}
