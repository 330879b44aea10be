package com.hihonor.hwddmp.download;

import com.hihonor.hwddmp.resourcemanage.ResourceState;

/**
 * In-process listener of DownloadServer: the final state of the download of a product's resource.
 */
public interface IDownloadListener {
    void onResult(String productId, ResourceState state);
}
