/*
 * Contract for link-protocol framing: set up by init, cleared by reset, turning request data into
 * packets and response data into byte arrays.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

import java.util.ArrayList;

public abstract class MbbLinkProtoManager {
    public abstract void init(MbbLinkProtoArgv linkProtoArgv);

    public abstract void reset();

    public abstract ArrayList<byte[]> wrapRequestPacket(byte[] requestData);

    public abstract ArrayList<byte[]> parseResponsePacket(byte[] procData);
}
