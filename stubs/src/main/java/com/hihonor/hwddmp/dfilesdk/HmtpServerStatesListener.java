/*
 * Stand-in for the file-transfer (dfile) SDK's server callbacks (the SDK is a native library).
 */
package com.hihonor.hwddmp.dfilesdk;

public interface HmtpServerStatesListener {
    void onError(int period, int errorCode);

    void onFileListReceived(String[] list);

    void onFileTransProgress(String filePath, long sent, long total);

    void onProgress(long progress);

    void onReceiveFile(String filePath);

    void onReceiveTarPath(String tarPath);

    String onRenameFile(String filePath);

    void onStarted(int errCode, String errInfo);

    void onStopped(int errCode, String errInfo);
}
