package com.hihonor.hwddmp.resourcemanage;

/**
 * State of a downloadable resource (a plug-in dex or a product resource). The int value crosses
 * the binder (IResourceCallback.onResult) and is stored in the local resource records.
 */
public enum ResourceState {
    UNKNOWN(-1),
    NO_DEPEND(0),
    NEED_DOWNLOAD(1),
    NEED_UPDATE(2),
    DOWNLOADING(3),
    ALREADY_UPDATED(4),
    DOWNLOAD_FAIL(5),
    UPDATE_FAIL(6),
    ABORT_DOWNLOAD(7),
    NEED_DELETED(8),
    DOWNLOAD_FAIL_HTTP_TIMEOUT(9);

    private final int value;

    ResourceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Values that match no state give UNKNOWN.
     */
    public static ResourceState valueOf(int value) {
        for (ResourceState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
