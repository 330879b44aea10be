package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

/**
 * The printer's own access point (direct connection): its interface, address, name, key, auth
 * method (app value) and password.
 */
public class PrinterApInfo {

    public String interfaceName;
    public String bssid;
    public String ssid;
    public String key;
    public int authMethod;
    public String password;
    public boolean isProxyOn;

    public void set(String interfaceName, String bssid, String ssid, String key, int authMethod,
            String password) {
        this.interfaceName = interfaceName;
        this.bssid = bssid;
        this.ssid = ssid;
        this.key = key;
        this.authMethod = authMethod;
        this.password = password;
    }
}
