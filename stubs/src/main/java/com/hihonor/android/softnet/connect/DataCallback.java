/*
 * Stand-in for the vendor soft-network framework's DataCallback: what a connection receives.
 */
package com.hihonor.android.softnet.connect;

public interface DataCallback {
    int onByteReceive(String deviceId, String moduleName, byte[] data, int length, String extInfo);

    int onBlockReceive(String deviceId, String moduleName, byte[] data, int length, String extInfo);

    int onStreamReceive(String deviceId, String moduleName, DataPayload payload, String extInfo);

    int onFileReceive(String deviceId, String moduleName, String fileName, String extInfo);

    int onSendFileStateUpdate(String deviceId, String moduleName, int state, String extInfo);

    String onCommonUpdate(String updateInfo);
}
