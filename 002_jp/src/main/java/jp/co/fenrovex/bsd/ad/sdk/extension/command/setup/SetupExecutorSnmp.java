/*
 * Carries out the same setup operations as NccSetupExecutor through native methods, for the
 * versions of 0x300 and above that the factory routes here. Each int-returning native call gives 0
 * on success or an error code that is rethrown as SetupException. Results come back indirectly:
 * private setters, two of them marked as JNI callbacks, fill mApInfoList and mPrinterAP while a
 * native call runs, and the Java method reads those fields afterwards. Authentication values are
 * translated both ways between the app's numbers and the AUTH_ constants.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import java.util.ArrayList;

class SetupExecutorSnmp extends SetupExecutor {

    /**
     * Equals the version threshold at which SetupExecutorFactory chooses this class; the
     * constructor itself does no range check.
     */
    public static final int SUPPORT_VERSION = 0x300;

    public static final int AUTH_OTHER = 1;
    public static final int AUTH_UNKNOWN = 2;
    public static final int AUTH_NONE = 3;
    public static final int AUTH_OPEN = 4;
    public static final int AUTH_SHARED = 5;
    public static final int AUTH_WPA_EAP = 6;
    public static final int AUTH_WPA_PSK = 7;
    public static final int AUTH_WPA2_EAP = 8;
    public static final int AUTH_WPA2_PSK = 9;
    public static final int AUTH_WPA_WPA2_MIX_EAP = 10;
    public static final int AUTH_WPA_WPA2_MIX_PSK = 11;
    public static final int AUTH_WEP_AUTO = 12;
    public static final int AUTH_WPA3_EAP = 13;
    public static final int AUTH_WPA3_192_EAP = 14;
    public static final int AUTH_WPA3_SAE = 15;
    public static final int AUTH_WPA2_WPA3_MIX_EAP = 16;
    public static final int AUTH_WPA2_WPA3_MIX_PSK = 17;

    /**
     * Raw list of ApInfo that stays null until fetchApInfoList first runs, so addApInfo works only
     * during or after that call.
     */
    private ArrayList mApInfoList = null;
    /**
     * Reset to null before each native call that fills it, so a result from an earlier call is not
     * returned.
     */
    private PrinterApInfo mPrinterAP = null;
    /**
     * Stored from the native callback and starts at 0.
     */
    private int mApSearchDuringClsSupportInfo = 0x0000;


    /**
     * Appends one scanned network with an empty bssid and the auth value converted to the app's
     * numbering, so AUTH_WPA2_PSK (9) is stored as 320.
     */
    private void addApInfo(String ssid, int channel, int authMethod, int enc) {
        final ApInfo apInfo = new ApInfo();
        final int auth = toAppAuth(authMethod);
        final String mac = "";

        apInfo.ssid = ssid;
        apInfo.bssid = mac;
        apInfo.channel = channel;
        apInfo.authMethod = auth;
        apInfo.encryption = enc;
        mApInfoList.add(apInfo);
    }

    @SuppressWarnings("unused")	// used as callback from JNI
    private void setApSearchDuringClsSupportInfo(int apSearchDuringClsSupportInfo) {
        mApSearchDuringClsSupportInfo = apSearchDuringClsSupportInfo;
    }

    @SuppressWarnings("unused")	// used as callback from JNI
    private void setPrinterAP(String ssid, String password, int authMethod) {
        // A new object each call replaces any earlier result, and the auth value is converted with
        // toAppAuth before storing.
        mPrinterAP = new PrinterApInfo();
        final int auth = toAppAuth(authMethod);
        mPrinterAP.set("", "", ssid, "", auth, password);
    }

    // app auth value -> protocol auth value
    public static int toProtocolAuth(int authMethodApp) {
        final int authMethodProtocol;
        // Only the listed app values map to a specific constant: 1 maps to AUTH_UNKNOWN and any
        // other unlisted value to AUTH_OTHER. Example: 320 gives AUTH_WPA2_PSK (9), and 7 gives
        // AUTH_OTHER (1).
        switch (authMethodApp) {
            case 1:
                authMethodProtocol = AUTH_UNKNOWN;
                break;
            case 2:
                authMethodProtocol = AUTH_NONE;
                break;
            case 4:
                authMethodProtocol = AUTH_OPEN;
                break;
            case 8:
                authMethodProtocol = AUTH_SHARED;
                break;
            case 288:
                authMethodProtocol = AUTH_WPA_PSK;
                break;
            case 320:
                authMethodProtocol = AUTH_WPA2_PSK;
                break;
            case 864:
                authMethodProtocol = AUTH_WPA_WPA2_MIX_PSK;
                break;
            case 160:
                authMethodProtocol = AUTH_WPA_EAP;
                break;
            case 192:
                authMethodProtocol = AUTH_WPA2_EAP;
                break;
            case 736:
                authMethodProtocol = AUTH_WPA_WPA2_MIX_EAP;
                break;
            case 1152:
                authMethodProtocol = AUTH_WPA3_EAP;
                break;
            case 3200:
                authMethodProtocol = AUTH_WPA3_192_EAP;
                break;
            case 5120:
                authMethodProtocol = AUTH_WPA3_SAE;
                break;
            case 16:
                authMethodProtocol = AUTH_WEP_AUTO;
                break;
            case 1728:
                authMethodProtocol = AUTH_WPA2_WPA3_MIX_EAP;
                break;
            case 1856:
                authMethodProtocol = AUTH_WPA2_WPA3_MIX_PSK;
                break;
            default:
                authMethodProtocol = AUTH_OTHER;
                break;
        }

        return authMethodProtocol;
    }

    // protocol auth value -> app auth value
    public static int toAppAuth(int authMethodProtocol) {
        final int authMethodApp;
        // This is the inverse of toProtocolAuth for every listed value, so 320 survives a round
        // trip. AUTH_OTHER returns 0, and AUTH_UNKNOWN or any number outside 1 to 17 returns 1. An
        // unlisted app value therefore comes back as 0, not as itself.
        switch (authMethodProtocol) {
            case AUTH_OPEN:
                authMethodApp = 4;
                break;
            case AUTH_SHARED:
                authMethodApp = 8;
                break;
            case AUTH_WPA_PSK:
                authMethodApp = 288;
                break;
            case AUTH_WPA2_PSK:
                authMethodApp = 320;
                break;
            case AUTH_WPA_WPA2_MIX_PSK:
                authMethodApp = 864;
                break;
            case AUTH_WPA_EAP:
                authMethodApp = 160;
                break;
            case AUTH_WPA2_EAP:
                authMethodApp = 192;
                break;
            case AUTH_WPA_WPA2_MIX_EAP:
                authMethodApp = 736;
                break;
            case AUTH_WPA3_EAP:
                authMethodApp = 1152;
                break;
            case AUTH_WPA3_192_EAP:
                authMethodApp = 3200;
                break;
            case AUTH_WPA3_SAE:
                authMethodApp = 5120;
                break;
            case AUTH_WEP_AUTO:
                authMethodApp = 16;
                break;
            case AUTH_WPA2_WPA3_MIX_EAP:
                authMethodApp = 1728;
                break;
            case AUTH_WPA2_WPA3_MIX_PSK:
                authMethodApp = 1856;
                break;
            case AUTH_NONE:
                authMethodApp = 2;
                break;
            case AUTH_OTHER:
                authMethodApp = 0;
                break;
            case AUTH_UNKNOWN:
            default:
                authMethodApp = 1;
                break;
        }

        return authMethodApp;
    }

    @Override
    public void cancel(boolean cancel) throws SetupException {
        int result = jniCancel(cancel);
        if (0 != result) {
            throw new SetupException(result);
        }
    }

    @Override
    public ApInfo[] fetchApInfoList() throws SetupException {
        // A fresh list is made on each call, and on failure it is emptied before throwing so no
        // partial scan is left behind.
        mApInfoList = new ArrayList();
        int result = jniFetchApInfoList();
        if (0 != result) {
            mApInfoList.clear();
            throw new SetupException(result);
        }

        // The raw list is copied into a typed array sized to its current contents.
        return (ApInfo[]) mApInfoList.toArray(new ApInfo[mApInfoList.size()]);
    }

    @Override
    public byte[] fetchSerialId() {
        return jniFetchSerialId();
    }

    @Override
    public PrinterApInfo fetchPrinterApInfo() throws SetupException {
        mPrinterAP = null;
        // If the native call succeeds without delivering a printer entry, this returns null;
        // executeDirectSetup treats the same case as an error.
        final int result = jniFetchPrinterApInfo();
        if (0 != result) {
            throw new SetupException(result);
        }

        return mPrinterAP;
    }

    @Override
    public void sendApInfo(ApInfo apInfo) throws SetupException {
        // An app auth value missing from the mapping is sent as AUTH_OTHER.
        final int protocolAuth = toProtocolAuth(apInfo.authMethod);
        // The second string carries the network's password (bssid is always empty on this path),
        // as in jniSendPrinterApInfo.
        final int result = jniSendApInfo(apInfo.ssid, apInfo.password, apInfo.channel, protocolAuth, apInfo.encryption);
        if (0 != result) {
            throw new SetupException(result);
        }
    }

    @Override
    public void sendPrinterApInfo(PrinterApInfo printerAp) throws SetupException {
        // A null argument sends nothing and falls back to cancel(false), whose native status is
        // rethrown the same way.
        if (null != printerAp) {
            final int result = jniSendPrinterApInfo(printerAp.ssid, printerAp.password, printerAp.isProxyOn);
            if (0 != result) {
                throw new SetupException(result);
            }
        } else {
            cancel(false);
        }
    }

    @Override
    public PrinterApInfo executeDirectSetup(boolean skipHandshake) throws SetupException {
        mPrinterAP = null;
        final int result = jniExecuteDirectSetup();
        // A missing printer entry counts as failure even when the native result is 0, and then the
        // exception carries code 0.
        if (0 != result || null == mPrinterAP) {
            throw new SetupException(result);
        }
        return mPrinterAP;
    }

    public SetupExecutorSnmp(int version) {
        super(version);
    }

    /**
     * For the status-returning natives, 0 means success and anything else is the error code thrown
     * by the wrappers above.
     */
    private native int jniCancel(boolean cancel);
    private native int jniExecuteDirectSetup();
    private native int jniFetchApInfoList();
    private native byte[] jniFetchSerialId();
    private native int jniFetchPrinterApInfo();
    private native int jniSendApInfo(
            String essid, String bssid, int channel, int authMethodProtocol, int enc);
    private native int jniSendPrinterApInfo(
            String ssid, String bssid, boolean isProxyon);
}
