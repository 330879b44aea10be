/*
 * Mutable holder for the maximum frame size passed to MbbLinkProtoManager.init; it does not check
 * the value.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

public class MbbLinkProtoArgv {
    private int maxFrameSize;

    public MbbLinkProtoArgv(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    public void setMaxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

}
