package com.hihonor.hwddmp.resourcemanage;

/**
 * Client-side listener of ResourceInterface for the events of a download task.
 */
public interface IResourceNotify {
    void onProcess(int downloadId, int bytesTotal, int bytesWritten);

    void onResult(int downloadId, ResourceState state);

    void onState(DownloadInfo info);
}
