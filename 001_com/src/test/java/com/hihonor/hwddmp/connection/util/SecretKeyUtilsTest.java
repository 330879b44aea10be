/*
 * Checks X25519 key agreement. Two generated pairs with 32-byte public keys yield the same 32-byte
 * secret from either side, and a malformed peer key gives an empty array instead of an exception.
 */
package com.hihonor.hwddmp.connection.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import android.app.Application;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecretKeyUtilsTest {
    @Test
    public void bothSidesDeriveTheSameSecret() throws Exception {
        SecretKeyUtils.KeyPairInfo a = SecretKeyUtils.generateX25519KeyPair();
        SecretKeyUtils.KeyPairInfo b = SecretKeyUtils.generateX25519KeyPair();
        assertEquals(32, a.getPublicKeyBytes().length);

        // Each side combines the other's public key with its own private key.
        byte[] secretA = SecretKeyUtils.getX25519SharedKey(b.getPublicKeyBytes(), a.getPrivateKeyBytes());
        byte[] secretB = SecretKeyUtils.getX25519SharedKey(a.getPublicKeyBytes(), b.getPrivateKeyBytes());
        assertEquals(32, secretA.length);
        assertArrayEquals(secretA, secretB);
    }

    @Test
    public void malformedPeerKeyGivesNoSecret() throws Exception {
        SecretKeyUtils.KeyPairInfo a = SecretKeyUtils.generateX25519KeyPair();
        // A 5-byte public key, shorter than the 32 bytes X25519 uses, returns a zero-length array
        // rather than throwing.
        assertEquals(0, SecretKeyUtils.getX25519SharedKey(new byte[5], a.getPrivateKeyBytes()).length);
    }
}
