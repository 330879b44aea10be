package jp.co.fenrovex.bsd.ad.sdk.core.util;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

import sellania.printer.canon.capability.PrinterCapabilities;

/**
 * Device information.
 */
public class DeliveryPrinterInfo {

    // -----------------------------------------------------
    // Common
    // <String> の場合、必ず String str_フィールド名 を用意し、
    // 各変数の読込後に変数読込を行う
    // -----------------------------------------------------
    /** Time-stamp of this information are acquired. */
    public long mTimeStamp = 0;

    /** The MAC address of this device. */
    public String mMacAddress = null;

    /** Device ID of this device. */
    public String mDeviceId = null;

    /**
     * The flag that is set by this device via AP Mode.<br>
     * -1: not set
     */
    public int mIsSettingByApmode = -1;

    /**
     * Connection type.<br>
     * -1: not set
     */
    public int mConnectionType = -1;

    /** Device nickname. */
    public String mNickname = null;

    /**
     * protocol used for a discovery target.<br>
     * -1: not set
     */
    public int mProtocolSearching = -1;

    /**
     * protocol used for gettingstatus.<br>
     * -1: not set
     */
    public int mProtocolGettingstatus = -1;

    /**
     * protocol used for printing.<br>
     * -1: not set
     */
    public int mProtocolPrinting = -1;

    /**
     * protocol used for scanning.<br>
     * -1: not set
     */
    public int mProtocolScanning = -1;

    // -- -- -- -- -- -- -- -- - --
    // Capabilities
    // -- -- -- -- -- -- -- -- --
    /** Device capabilities of print. */
    public String mXmlCapPrint = null;

    // -- -- -- -- -- -- -- -- - --
    // Configure
    // -- -- -- -- -- -- -- -- --
    /** Device configuration of print. */
    public String mXmlConfPrint = null;

    /** Multi-function device capabilities. */
    public String mXmlCapDevice = null;

    /** Multi-function device configuration. */
    public String mXmlConfDevice = null;

    /**
     * Operation mode of the Mobile Scan.<br>
     * -1: not set
     */
    public int mScanType = -1;

    /** String forms of the numeric fields */
    private String mStrTimeStamp = null;
    /**
     * Each mStr field mirrors its numeric field, and both set() overloads keep each pair in step.
     */
    private String mStrIsSettingByApmode = null;
    private String mStrConnectionType = null;
    private String mStrProtocolSearching = null;
    private String mStrProtocolGettingstatus = null;
    private String mStrProtocolPrinting = null;
    private String mStrProtocolScanning = null;
    private String mStrScanType = null;

    // -----------------------------------------------------
    // 暗号化取り出し時
    // -----------------------------------------------------
    /** Decryptable data or decrypted data */
    public byte[] mData;

    /** The length of the mData */
    public int mDataLength;

    /** Data required for encryption/decryption */
    public byte[] mParms;

    /** The length of the mParms */
    public int mParmsLength;

    /** Unique value, generated when parameters are set. */
    public String mUuid = null;

    /**
     * to initialize
     */
    public DeliveryPrinterInfo() {
    };

    /**
     * to check equal
     */
    public boolean equals(DeliveryPrinterInfo info) {
        // This overloads Object.equals rather than overriding it, so equals(Object) and hash-based
        // collections do not call it. mData, mParms, mUuid and the package and characteristic ids
        // are not compared.
        if (info == null) {
            return false;
        }
        if (mTimeStamp != info.mTimeStamp) {
            return false;
        }
        // comareString treats null and "" as equal, so a missing string and an empty one compare
        // the same.
        if (!comareString(mMacAddress, info.mMacAddress)) {
            return false;
        }
        if (!comareString(mDeviceId, info.mDeviceId)) {
            return false;
        }
        if (mIsSettingByApmode != info.mIsSettingByApmode) {
            return false;
        }
        if (mConnectionType != info.mConnectionType) {
            return false;
        }
        if (!comareString(mNickname, info.mNickname)) {
            return false;
        }
        if (mProtocolSearching != info.mProtocolSearching) {
            return false;
        }
        if (mProtocolGettingstatus != info.mProtocolGettingstatus) {
            return false;
        }
        if (mProtocolPrinting != info.mProtocolPrinting) {
            return false;
        }
        if (mProtocolScanning != info.mProtocolScanning) {
            return false;
        }
        if (!comareString(mXmlCapPrint, info.mXmlCapPrint)) {
            return false;
        }
        if (!comareString(mXmlConfPrint, info.mXmlConfPrint)) {
            return false;
        }
        if (!comareString(mXmlCapDevice, info.mXmlCapDevice)) {
            return false;
        }
        if (!comareString(mXmlConfDevice, info.mXmlConfDevice)) {
            return false;
        }
        if (mScanType != info.mScanType) {
            return false;
        }
        return true;
    }

    /**
     * Message used when the native library is not available.
     */
    private final static String NOTHING_CODE = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * config of execution of dencode
     */
    public DeliveryPrinterInfo excecuteDecode() {
        try {
            // no decryption is performed; the instance is returned unchanged
            throw new Exception();
        } catch (UnsatisfiedLinkError e) {
            // sneakyThrow rethrows the CLSS_Exception unchanged, without this method declaring it.
            throw sneakyThrow(new CLSS_Exception(NOTHING_CODE + "-1"));
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * config of execution of encode
     */
    public DeliveryPrinterInfo excecuteEncode() {
        try {
            // no encryption is performed; the instance is returned unchanged
            throw new Exception();
        } catch (UnsatisfiedLinkError e) {
            throw sneakyThrow(new CLSS_Exception(NOTHING_CODE + "-1"));
        } catch (Exception e) {

        }
        return this;
    }

    /**
     * to set the data to decode
     * 
     * @param data encrypted data
     * @param parms parameters of the data
     * @param pkg package name
     * @param chrId characteristic id
     */
    public DeliveryPrinterInfo setDencodeParms(byte[] data, byte[] parms, String pkg, String chrId) {
        // All four arguments are required. A null throws before any field is changed.
        if (pkg == null || chrId == null || data == null || parms == null) {
            throw new IllegalArgumentException();
        }

        mCpisPackageName = pkg;
        mCharacteristicId = chrId;
        // Each call draws a new random UUID, so every parameter set gets its own mUuid.
        mUuid = UUID.randomUUID().toString();

        set(data, parms);

        // set stores data and parms by reference, so later changes to the caller's arrays show
        // through mData and mParms.
        return this;
    }

    /**
     * to config execution of calling
     * 
     * @param caps printer capabilities
     * @param scanType scan type
     * @param pkg package name
     * @param chrId characteristic id
     */
    public DeliveryPrinterInfo setEncodeParms(PrinterCapabilities caps, int scanType, String pkg, String chrId) {

        if (pkg == null || chrId == null || caps == null) {
            throw new IllegalArgumentException();
        }

        mCpisPackageName = pkg;
        mCharacteristicId = chrId;
        // The set call below records the current time and stores -1 ("not set") for the AP-mode
        // flag and the connection type. It passes caps.name as the device ID and caps.model as the
        // nickname.
        mUuid = UUID.randomUUID().toString();

        set(System.currentTimeMillis(), caps.macAddress, caps.name, -1, -1, caps.model, caps.protocol, caps.retryCount, caps.sessionId,
                caps.lastError, caps.printCapXml, caps.configPrintXml, caps.deviceCapXml, caps.deviceConfXml,
                scanType);

        return this;
    }

    /**
     * to setp substitution
     */
    private void set(long timeStamp, String macAddress, String deviceId, int isSettingByApmode, int connectionType,
            String nickname, int protocolSearching, int protocolGettingstatus, int protocolPrinting,
            int protocolScanning, String xmlCapPrint, String xmlConfPrint,
            String xmlCapDevice, String xmlConfDevice, int scanType) {

        mTimeStamp = timeStamp;
        mMacAddress = macAddress;
        mDeviceId = deviceId;
        mIsSettingByApmode = isSettingByApmode;
        mConnectionType = connectionType;
        mNickname = nickname;
        mProtocolSearching = protocolSearching;
        mProtocolGettingstatus = protocolGettingstatus;
        mProtocolPrinting = protocolPrinting;
        mProtocolScanning = protocolScanning;
        mXmlCapPrint = xmlCapPrint;
        mXmlConfPrint = xmlConfPrint;
        mXmlCapDevice = xmlCapDevice;
        mXmlConfDevice = xmlConfDevice;
        mScanType = scanType;

        // The string forms are rebuilt from the stored numbers. For example, a scanType of -1
        // gives "-1".
        mStrTimeStamp = String.valueOf(mTimeStamp);
        mStrIsSettingByApmode = String.valueOf(mIsSettingByApmode);
        mStrConnectionType = String.valueOf(mConnectionType);
        mStrProtocolSearching = String.valueOf(mProtocolSearching);
        mStrProtocolGettingstatus = String.valueOf(mProtocolGettingstatus);
        mStrProtocolPrinting = String.valueOf(mProtocolPrinting);
        mStrProtocolScanning = String.valueOf(mProtocolScanning);
        mStrScanType = String.valueOf(mScanType);
    }

    /**
     * to setp substitution
     */
    private void set(
            String timeStamp, String macAddress, String deviceId, String isSettingByApmode,
            String connectionType, String nickname, String protocolSearching, String protocolGettingstatus,
            String protocolPrinting, String protocolScanning, String xmlCapPrint, String xmlConfPrint,
            String xmlCapDevice, String xmlConfDevice, String scanType) {

        mStrTimeStamp = newString(timeStamp);
        // A null string leaves the default: 0 for the time stamp and -1 for the other numbers. A
        // non-numeric string throws NumberFormatException here, and fields assigned before it keep
        // their new values.
        mTimeStamp = mStrTimeStamp == null ? 0 : Long.valueOf(mStrTimeStamp);
        mMacAddress = newString(macAddress);
        // mDeviceId is stored as the given reference, while the other strings pass through
        // newString.
        mDeviceId = deviceId;
        mStrIsSettingByApmode = newString(isSettingByApmode);
        mIsSettingByApmode = mStrIsSettingByApmode == null ? -1 : Integer.valueOf(mStrIsSettingByApmode);
        mStrConnectionType = newString(connectionType);
        mConnectionType = mStrConnectionType == null ? -1 : Integer.valueOf(mStrConnectionType);
        mNickname = newString(nickname);
        mStrProtocolSearching = newString(protocolSearching);
        mProtocolSearching = mStrProtocolSearching == null ? -1 : Integer.valueOf(mStrProtocolSearching);
        mStrProtocolGettingstatus = newString(protocolGettingstatus);
        mProtocolGettingstatus = mStrProtocolGettingstatus == null ? -1 : Integer.valueOf(mStrProtocolGettingstatus);
        mStrProtocolPrinting = newString(protocolPrinting);
        mProtocolPrinting = mStrProtocolPrinting == null ? -1 : Integer.valueOf(mStrProtocolPrinting);
        mStrProtocolScanning = newString(protocolScanning);
        mProtocolScanning = mStrProtocolScanning == null ? -1 : Integer.valueOf(mStrProtocolScanning);
        mXmlCapPrint = newString(xmlCapPrint);
        mXmlConfPrint = newString(xmlConfPrint);
        mXmlCapDevice = newString(xmlCapDevice);
        mXmlConfDevice = newString(xmlConfDevice);
        mStrScanType = newString(scanType);
        mScanType = mStrScanType == null ? -1 : Integer.valueOf(mStrScanType);
    }

    /**
     * to set substitution
     */
    private void set(byte[] data, byte[] parms) {
        mData = data;
        // Both arrays must be non-null, and the lengths always match the arrays as stored.
        mDataLength = data.length;
        mParms = parms;
        mParmsLength = parms.length;
    }

    /**
     * internal method to copy a string
     */
    private String newString(String  str) {
        if (str == null) {
            return null;
        }
        String copy = null;
        try {
            // The result has the same characters as str in a separate String object. A null str
            // gives null.
            copy = new String(str);
        } catch (Exception e) {
        }
        return copy;
    }
    
    /**
     * to check equal
     */
    private boolean comareString(String a, String b) {
        // null and "" count as equal in both directions: (null, "") and ("", null) both return
        // true. Any other pair is compared with equals.
        if (a == null) {
            if (a == b || "".equals(b)) {
            } else {
                return false;
            }
        } else {
            if (a.equals(b) || "".equals(a) && b == null) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * for dencode
     */
    private void dencode(byte[] dencodedData, byte[] dencodeKey, byte[] dencodeIv,
            String algorithm, String transformation) {
        // mData is cleared first, so null input or any cipher failure leaves mData null and
        // mDataLength 0. mParms is not touched.
        mData = null;
        mDataLength = 0;

        if (dencodedData == null || dencodeKey == null || dencodeIv == null) {
            return;
        }

        // IvParameterSpec
        IvParameterSpec ivSpec;
        // SecretKeySpec
        SecretKeySpec keySpec;
        // Cipher
        Cipher cipher;
        // Any exception from building the key, IV or cipher, or from doFinal, is swallowed here.
        // The cleared state set above is then the only sign of failure.
        try {
            // IV
            ivSpec = new IvParameterSpec(dencodeIv);
            // Key
            keySpec = new SecretKeySpec(dencodeKey, algorithm);
            // make
            cipher = Cipher.getInstance(transformation);
            // init
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // dencode
            mData = cipher.doFinal(dencodedData);
            mDataLength = mData.length;
        } catch (Exception e) {
        }
    }

    /**
     * for encode
     */
    private void encode(byte[] encodeData, byte[] encodeKey, byte[] encodeIv, byte[] newParams,
            String algorithm, String transformation) {
        // Data and parameters are both cleared first. The parameters are set only after doFinal
        // succeeds.
        mData = null;
        mDataLength = 0;
        mParms = null;
        mParmsLength = 0;

        if (encodeData == null || encodeKey == null || encodeIv == null) {
            return;
        }

        // IvParameterSpec
        IvParameterSpec ivSpec;
        // SecretKeySpec
        SecretKeySpec keySpec;
        // Cipher
        Cipher cipher;
        try {
            // IV
            ivSpec = new IvParameterSpec(encodeIv);
            // Key
            keySpec = new SecretKeySpec(encodeKey, algorithm);
            // make
            cipher = Cipher.getInstance(transformation);
            // init
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            // encode
            mData = cipher.doFinal(encodeData);
            mDataLength = mData.length;

            // param
            mParms = newParams;
            // A null newParams throws here and is swallowed. mData then holds the encrypted bytes
            // while mParms is null and mParmsLength is 0.
            mParmsLength = mParms.length;
        } catch (Exception e) {
        }
    }

    /** CPIS package name */
    public String mCpisPackageName = null;

    /** Characteristic id */
    public String mCharacteristicId = null;

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so thrown leaves the method as it is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" so the compiler
        // sees the branch end.
        throw (T) thrown;
    }

}
