package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

/**
 * An access point that the printer sees, and the one it is told to join. authMethod holds the app
 * value of the authentication (see SetupExecutorSnmp.toAppAuth); securityFlags holds its bits as
 * CanonApInfo reads them.
 */
public class ApInfo {

    public String ssid;
    public String bssid;
    public int channel;
    public int authMethod;
    public int encryption;
    public int securityFlags;
    public String password;
}
