/*
 * Stand-in for the nstackx session SDK's open parameters (the SDK is a native library).
 */
package com.hihonor.hwddmp.nstackxsdk;

public class NstackxParamInfo {
    public int ifType;
    public int tcpFd;
    public int udpFd;
    public String serverIp;
    public int serverTcpPort;
    public int serverUdpPort;
    public String clientIp;
    public int clientTcpPort;
    public int clientUdpPort;
    public byte[] sessionKey;
    public int peerSessionId;
}
