/*
 * Holds the two address strings that SnmpCommunicator copies when it is constructed.
 */
package jp.co.fenrovex.bsd.ad.SnmpCommLib.SnmpCommunication;

public class SnmpEndpoint {

    public String sendIp;
    public String hostIp;

    public SnmpEndpoint(String sendIp, String hostIp) {
        this.sendIp = sendIp;
        this.hostIp = hostIp;
    }
}
