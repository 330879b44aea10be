package com.hihonor.hwddmp.connection.bluetooth.magiclink;

import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbLinkProtoArgv;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbLinkProtoV2Impl;

/**
 * The link layer of MagicLink BLE connections: the same framing as the MBB link layer (start
 * byte, length, control and sequence, CRC), set up by frame size alone.
 */
public class LinkLayerProtoImpl extends MbbLinkProtoV2Impl {
    public void init(int maxFrameSize) {
        init(new MbbLinkProtoArgv(maxFrameSize));
    }
}
