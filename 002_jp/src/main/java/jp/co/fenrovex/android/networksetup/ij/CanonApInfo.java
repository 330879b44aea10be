/*
 * Wraps one access-point record from the setup SDK so callers can read its SSID, read or replace
 * its password, and reduce its security bit flags to one of the AUTH_ codes declared below. Every
 * accessor reads through info, so the no-argument constructor leaves an object that needs info
 * assigned before use.
 */
package jp.co.fenrovex.android.networksetup.ij;

import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.ApInfo;

public class CanonApInfo {
    public static final int AUTH_WEP = 0;
    public static final int AUTH_WPA = 1;
    public static final int AUTH_WPA2 = 2;
    public static final int AUTH_WPA_WPA2_MIX = 3;
    public static final int AUTH_WPA3 = 4;
    public static final int AUTH_WPA2_WPA3_MIX = 5;
    public static final int AUTH_UNKNOWN = 6;

    public ApInfo info = null;

    public CanonApInfo(ApInfo info) {
        this.info = info;
    }

    public CanonApInfo() {
        super();
    }

    public String getSsid() {
        return info.ssid;
    }

    /**
     * Bits are tested in a fixed priority (4, then 5, then 6, then 10), and the first match wins.
     * Bit 9 upgrades bit 5 to the WPA/WPA2 mix and bit 6 to the WPA2/WPA3 mix. Example: flags
     * 0x240 (bits 6 and 9) give AUTH_WPA2_WPA3_MIX.
     */
    public int getAuthentication() {
        if((info.securityFlags & (1 << 4)) > 0) {
            //WEP
            return AUTH_WEP;
        }else if((info.securityFlags & (1 << 5)) > 0) {
            //WPA
            if((info.securityFlags & (1 << 9)) > 0) {
                //+WPA2
                return AUTH_WPA_WPA2_MIX;
            }
            return AUTH_WPA;
        }else if((info.securityFlags & (1 << 6)) > 0) {
            //WPA2
            if((info.securityFlags & (1 << 9)) > 0) {
                //+WPA3
                return  AUTH_WPA2_WPA3_MIX;
            }
            return AUTH_WPA2;
        }else if((info.securityFlags & (1 << 10)) > 0) {
            //WPA3
            return AUTH_WPA3;
        }
        return AUTH_UNKNOWN;
    }

    public String getPassword() {
        return info.password;
    }

    public void setPassword(String password) {
        info.password = password;
    }
}
