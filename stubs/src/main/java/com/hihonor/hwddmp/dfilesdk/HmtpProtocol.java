/*
 * Stand-in for the file-transfer (dfile) SDK: the wire form shared by HmtpClient and HmtpServer.
 * A batch is: int count, long total bytes, count remote paths (UTF), then per file long size and
 * its bytes. The server answers each batch with one int, 0 when every file was written.
 */
package com.hihonor.hwddmp.dfilesdk;

import java.util.concurrent.atomic.AtomicInteger;

final class HmtpProtocol {
    static final int PERIOD_CONNECT = 1;
    static final int PERIOD_TRANSFER = 2;
    static final int ERR_IO = -1;
    static final int ERR_NO_FILE = -2;
    static final int ERR_BAD_PATH = -3;
    static final int BUFFER = 64 * 1024;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private HmtpProtocol() {
    }

    static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
