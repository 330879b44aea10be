package jp.co.fenrovex.bsd.ad.sdk.extension.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.DebugLog;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.HexFormatter;

/**
 * The Cryptography for Encryption/Decryption.
 * <p>
 * This class use AES.
 */
public class Crypto {
    // Constants
    /** Algorithm */
    private static final String ALGORITHM = "AES";
    /** Encryption transformation list */
    private static final String[] ENCRYPTION_TRANSFORMATION = {
            "AES/CFB/PKCS7Padding", // Use for SNMP-Setup
            "AES/CBC/PKCS7Padding"  // Use for GATT-Communication
    };
    /** Decryption transformation list */
    private static final String[] DECRYPTION_TRANSFORMATION = {
            "AES/CFB/NoPadding",    // Use for SNMP-Setup
            "AES/CBC/PKCS7Padding"  // Use for GATT-Communication
    };
    /** Usage: For SNMP-Setup */
    public static final int USAGE_SNMP_SETUP = 0;
    /** Usage: For GATT-Communication */
    public static final int USAGE_GATT_COMMUNICATION = 1;

    /**
     * Method for encryption with AES.
     * @param key    Key
     * @param iv     Initial Vector
     * @param data   Data for encryption
     * @param usage  Usage
     * @return Encrypted data
     */
    public static byte[] encryptAes(byte[] key, byte[] iv, byte[] data, int usage) {
        // usage is used directly as an array index. Only USAGE_SNMP_SETUP (0) and
        // USAGE_GATT_COMMUNICATION (1) are valid; any other value throws
        // ArrayIndexOutOfBoundsException, which is not caught.
        return transform(Cipher.ENCRYPT_MODE, ENCRYPTION_TRANSFORMATION[usage],
                ALGORITHM, key, iv, data);
    }

    /**
     * Method for decryption with AES.
     * @param key    Key
     * @param iv     Initial Vector
     * @param data   Data for decryption
     * @param usage  Usage
     * @return Decrypted data
     */
    public static byte[] decryptAes(byte[] key, byte[] iv, byte[] data, int usage) {
        // For SNMP the decryption transformation uses NoPadding, so padding bytes are not stripped
        // here; the output keeps the full input length.
        return transform(Cipher.DECRYPT_MODE, DECRYPTION_TRANSFORMATION[usage],
                ALGORITHM, key, iv, data);
    }

    /**
     * Method for encryption and decryption.
     * @param opmode          Operation mode
     * @param transformation  Transformation
     * @param algorithm       Algorithm
     * @param key             Key
     * @param iv              Initial Vector
     * @param data            data for encryption and decryption
     * @return Encrypted or decrypted data
     */
    private static byte[] transform(int opmode, String transformation, String algorithm, byte[] key, byte[] iv, byte[] data) {
        // Only the IV and input data are logged, both in hex; the key is never logged.
        DebugLog.logInfo("mode  : \n" + (opmode == Cipher.ENCRYPT_MODE ? "Encrypt" : "Decrypt") + "\n"
                + "iv  : \n" + HexFormatter.format(iv) + "\n"
                + "data: \n" + HexFormatter.format(data));

    	try {   	
	        // Each call gets a new Cipher, so no cipher state carries over between calls.
	        Cipher cipher = Cipher.getInstance(transformation);
	        // A null or empty key throws IllegalArgumentException here, which is not caught. An
	        // AES key that is not 16, 24 or 32 bytes fails in init and returns null.
	        SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
	        IvParameterSpec ivSpec = new IvParameterSpec(iv);
	        cipher.init(opmode, keySpec, ivSpec);
	        
	        // For CBC decryption, input that is not a multiple of 16 bytes or has bad padding
	        // fails here, and the method returns null.
	        byte[] result = cipher.doFinal(data);
	        DebugLog.logInfo("result: \n" + HexFormatter.format(result));
	        return result;
	
    		
        } catch (NoSuchAlgorithmException e) {
            DebugLog.logError(e.toString());
            return null;
        } catch (NoSuchPaddingException e) {
            DebugLog.logError(e.toString());
            return null;
        } catch (InvalidKeyException e) {
            DebugLog.logError(e.toString());
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            DebugLog.logError(e.toString());
            return null;
        } catch (BadPaddingException e) {
            DebugLog.logError(e.toString());
            return null;
        } catch (IllegalBlockSizeException e) {
            DebugLog.logError(e.toString());
            return null;
        }
    }
}
