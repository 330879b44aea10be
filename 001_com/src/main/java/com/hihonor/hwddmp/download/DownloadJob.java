/*
 * Mutable state of one download task, filled through setters and read back by the download code.
 * It does no validation and no synchronization of its own. resourceState starts at UNKNOWN rather
 * than null, so toString and state checks work before any update. Every other field starts at its
 * Java default: null, 0 or false.
 */
package com.hihonor.hwddmp.download;

import com.hihonor.hwddmp.resourcemanage.ResourceState;

/**
 * One download task of DownloadServer: which product, for which caller package, where it is
 * written and how far it got.
 */
public class DownloadJob {
    private int downloadId;
    private String productId;
    private String packageName;
    private String resourceName;
    private String destDir;
    private String digest;
    /**
     * Total size held as an int, so sizes above Integer.MAX_VALUE bytes (about 2 GiB) cannot be
     * represented.
     */
    private int bytesTotal;
    private long timestamp;
    private boolean downloading;
    private ResourceState resourceState = ResourceState.UNKNOWN;
    private IDownloadListener listener;

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getDestDir() {
        return destDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public int getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(int bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Named setDownloadState, but it sets the downloading flag that isDownloading returns.
     */
    public void setDownloadState(boolean downloading) {
        this.downloading = downloading;
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState) {
        this.resourceState = resourceState;
    }

    public IDownloadListener getListener() {
        return listener;
    }

    public void setListener(IDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves out the digest, timestamp, downloading flag and listener, so log output never shows
     * the digest value.
     */
    @Override
    public String toString() {
        return "[DownloadJob]id=" + downloadId + " prodId=" + productId + " pkg=" + packageName + " res="
                + resourceName + " dir=" + destDir + " bytesTotal=" + bytesTotal + " state=" + resourceState;
    }
}
