package com.hihonor.hwddmp.protocolshelf;

/**
 * Result of a request to a protocol-shelf device manager.
 */
public interface ShelfRequestCallback {
    /**
     * @param result the result, usually JSON
     */
    void onRequestResult(String result);
}
