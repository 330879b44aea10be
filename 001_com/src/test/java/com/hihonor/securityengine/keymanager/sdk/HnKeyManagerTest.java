/*
 * Robolectric test of HnKeyManager's Ed25519 algorithms. Here the keys travel in bundles, not
 * under an alias. The generated pair comes back as two strings, the public key first and the
 * private key second, and ISO-8859-1 turns them back into bytes. The message is signed with the
 * private key and verified with the public key, and a one-bit change to the message must make
 * verification fail.
 */
package com.hihonor.securityengine.keymanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;

import com.hihonor.securityengine.keymanager.entity.AssetResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * An Ed25519 key pair made through HnKeyManager signs a message; the signature verifies, and
 * fails on a tampered message.
 */
@RunWith(RobolectricTestRunner.class)
public class HnKeyManagerTest {
    @Test
    public void ed25519SignVerifiesAndTamperedMessageFails() {
        HnKeyManager.KeyStoreAlgorithms ed25519 =
                HnKeyManager.getInstance(RuntimeEnvironment.getApplication()).getAlgorithms("Ed25519");

        AssetResult pair = ed25519.generateKeyPair(new Bundle());
        assertEquals(0, pair.getResultCode());
        List<String> keys = pair.getResultInfo();
        // ISO-8859-1 maps each character to one byte, so the key bytes survive the trip through
        // String unchanged.
        byte[] publicKey = keys.get(0).getBytes(StandardCharsets.ISO_8859_1);
        byte[] privateKey = keys.get(1).getBytes(StandardCharsets.ISO_8859_1);

        byte[] message = "print job 42".getBytes(StandardCharsets.UTF_8);
        Bundle signParam = new Bundle();
        signParam.putByteArray("srcData", message);
        signParam.putByteArray("privateKey", privateKey);
        AssetResult signed = ed25519.sign(signParam);
        assertEquals(0, signed.getResultCode());
        byte[] signature = signed.getResultInfo().get(0).getBytes(StandardCharsets.ISO_8859_1);

        Bundle verifyParam = new Bundle();
        verifyParam.putByteArray("srcData", message);
        verifyParam.putByteArray("signature", signature);
        verifyParam.putByteArray("publicKey", publicKey);
        assertEquals(0, ed25519.verify(verifyParam).getResultCode());

        byte[] tampered = message.clone();
        // Flipping the lowest bit turns the leading "p" (0x70) into "q" (0x71).
        tampered[0] ^= 1;
        verifyParam.putByteArray("srcData", tampered);
        assertNotEquals(0, ed25519.verify(verifyParam).getResultCode());
    }
}
