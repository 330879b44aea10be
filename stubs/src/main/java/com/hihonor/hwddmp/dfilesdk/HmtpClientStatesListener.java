/*
 * Stand-in for the file-transfer (dfile) SDK's client callbacks (the SDK is a native library).
 */
package com.hihonor.hwddmp.dfilesdk;

public interface HmtpClientStatesListener {
    void onError(int period, int errorCode);

    void onProgress(long progress);

    void onReceiveFile(String filePath);

    void onReceiveTarPath(String tarPath);

    void onStarted(int errCode, String errInfo);

    void onStopped(int errCode, String errInfo);

    void onTransferRate(int rate);

    void onUploadOneFileFinished(int errorCode, String remotePath, String localPath);

    void onUploadOneFileProgress(String fileName, long sent, long total);

    void onUploadOneFileStart(String localPath, String remotePath);
}
