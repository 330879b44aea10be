/*
 * Encrypts a byte array with an RSA public key given as X.509-encoded bytes, using OAEP padding
 * with SHA-1 and MGF1.
 */
package unnamed;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RsaEncryptor {
    /**
     * Returns null when the platform lacks the RSA key algorithm or the OAEP padding; bad key
     * bytes and cipher errors propagate as the declared exceptions.
     */
    public static byte[] encrypt(byte[] input, byte[] publicKey) throws InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
            RSAPublicKey mPubKey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, mPubKey);
            // RSA encrypts one block here, so input longer than the key size minus the OAEP
            // overhead makes doFinal throw IllegalBlockSizeException, e.g. a 2048-bit key with
            // SHA-1 allows 256 - 2*20 - 2 = 214 bytes.
            return cipher.doFinal(input);
        } catch (NoSuchAlgorithmException e) {
            Log.e("MagicLink", "[Common][Cipher][EncryptRSA]encryptMessage: no such algorithm");
            return null;
        } catch (NoSuchPaddingException e) {
            Log.e("MagicLink", "[Common][Cipher][EncryptRSA]encryptMessage: no such padding");
        }
        return null;
    }
}
