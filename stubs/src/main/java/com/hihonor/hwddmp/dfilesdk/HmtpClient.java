/*
 * Stand-in for the file-transfer (dfile) SDK's client (the SDK is a native library): sends files
 * over TCP to an HmtpServer, one batch at a time, and reports each file's start, progress and end.
 */
package com.hihonor.hwddmp.dfilesdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HmtpClient {
    private static final int CONNECT_TIMEOUT = 2000;
    private final String peerIp;
    private final int peerPort;
    private final int dfileId = HmtpProtocol.nextId();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hmtp-send");
        t.setDaemon(true);
        return t;
    });
    private volatile Socket socket;
    private volatile HmtpClientStatesListener listener;

    public HmtpClient(String peerIp, int peerPort, byte[] key) {
        this.peerIp = peerIp;
        this.peerPort = peerPort;
    }

    public int getDFileId() {
        return dfileId;
    }

    public int start(HmtpClientStatesListener statesListener) {
        listener = statesListener;
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(peerIp, peerPort), CONNECT_TIMEOUT);
            socket = s;
        } catch (IOException e) {
            if (statesListener != null) {
                statesListener.onStarted(HmtpProtocol.ERR_IO, String.valueOf(e.getMessage()));
            }
            return -1;
        }
        if (statesListener != null) {
            statesListener.onStarted(0, "");
        }
        return 0;
    }

    public void stop() {
        Socket s = socket;
        socket = null;
        sender.shutdownNow();
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        HmtpClientStatesListener l = listener;
        if (l != null) {
            l.onStopped(0, "");
        }
    }

    public int sendFile(String localPath, String remotePath, int timeout) {
        return sendFiles(Collections.singletonList(localPath), Collections.singletonList(remotePath));
    }

    public int sendFiles(List<String> localPaths, List<String> remotePaths) {
        if (socket == null || localPaths == null || remotePaths == null || localPaths.size() != remotePaths.size()) {
            return -1;
        }
        List<String> locals = new ArrayList<>(localPaths);
        List<String> remotes = new ArrayList<>(remotePaths);
        sender.execute(() -> sendBatch(locals, remotes));
        return 0;
    }

    private void sendBatch(List<String> locals, List<String> remotes) {
        HmtpClientStatesListener l = listener;
        Socket s = socket;
        List<File> files = new ArrayList<>();
        long total = 0;
        for (String path : locals) {
            File f = new File(path);
            if (!f.isFile()) {
                if (l != null) {
                    l.onError(HmtpProtocol.PERIOD_TRANSFER, HmtpProtocol.ERR_NO_FILE);
                }
                return;
            }
            files.add(f);
            total += f.length();
        }
        long begin = System.nanoTime();
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(files.size());
            out.writeLong(total);
            for (String remote : remotes) {
                out.writeUTF(remote);
            }
            byte[] buf = new byte[HmtpProtocol.BUFFER];
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                String local = locals.get(i);
                if (l != null) {
                    l.onUploadOneFileStart(local, remotes.get(i));
                }
                out.writeLong(f.length());
                long sent = 0;
                try (InputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        sent += n;
                        if (l != null) {
                            l.onUploadOneFileProgress(f.getName(), sent, f.length());
                        }
                    }
                }
                out.flush();
                if (l != null) {
                    l.onUploadOneFileFinished(0, remotes.get(i), local);
                }
            }
            int result = new DataInputStream(s.getInputStream()).readInt();
            long millis = Math.max(1, (System.nanoTime() - begin) / 1_000_000);
            if (l != null) {
                l.onTransferRate((int) (total * 8 / millis));
                if (result != 0) {
                    l.onError(HmtpProtocol.PERIOD_TRANSFER, result);
                }
            }
        } catch (IOException e) {
            if (l != null && socket != null) {
                l.onError(HmtpProtocol.PERIOD_TRANSFER, HmtpProtocol.ERR_IO);
            }
        }
    }
}
