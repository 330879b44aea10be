/*
 * Robolectric test of HnAssetManager with an Ed25519 key. It registers the in-memory
 * AndroidKeyStore provider and gives the app's package a signing certificate. It then generates a
 * key under one alias, signs a message and verifies it by that alias alone. A result code of 0
 * means success. A signature travels as a string and is turned back into bytes with ISO-8859-1,
 * and verifying with the last byte of the message changed must fail.
 */
package com.hihonor.securityengine.keymanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.hihonor.securityengine.keymanager.entity.AssetResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Keys through the asset store: a key pair stored under an alias signs and verifies by alias; a tampered
 * message fails.
 */
@RunWith(RobolectricTestRunner.class)
public class HnAssetManagerTest {
    private static final String ALIAS = "printer-key";

    /** Self-signed test certificate standing in for the app's signing certificate. */
    private static final String SIGNING_CERT = "MIIBdTCCARugAwIBAgIUJotAAXzEXSa/b6OKYOPj+p+qqDswCgYIKoZIzj0EAwIwDzENMAsGA1UEAwwEdGVzdDAgFw"
            + "0yNjEyMTcwMzA4NThaGA8yMTI2MTEyMzAzMDg1OFowDzENMAsGA1UEAwwEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49"
            + "AwEHA0IABFoCEx1Jj7J3skneNPCpJfuxPym4hLFox8EHzu35bbrZ7l5UlF87i4zYqBdgxKc+9BJAQNH5D4orgKJxNd"
            + "SjOsijUzBRMB0GA1UdDgQWBBSs/CR62QgY8ajqMNcOl8w3qixoHjAfBgNVHSMEGDAWgBSs/CR62QgY8ajqMNcOl8w3"
            + "qixoHjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIBqF9pXqSSRRwR+YSpWLLr3uKZ7c6e7opIfthJ"
            + "eB5MslAiEAh/Mwc3HDrvYT76wT+fpyUxMGu3cJjnY4Sef5+KfOWwE=";

    @Test
    public void storedEd25519KeySignsAndVerifiesByAlias() {
        FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        // The signatures are written into Robolectric's own package info, so any reading of this
        // package's signing certificate returns the test certificate.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(Base64.decode(SIGNING_CERT, Base64.DEFAULT))};
        HnAssetManager manager = HnAssetManager.getInstance(context);

        // Purpose 0 is used for generation, and the sign and verify calls then pass their own
        // purpose constants.
        AssetResult generated = manager.assetGenerate(context, aliasBundle(0));
        assertEquals(0, generated.getResultCode());

        byte[] message = "print job 42".getBytes(StandardCharsets.UTF_8);
        Bundle signParam = aliasBundle(HnAssetManager.ASSET_PURPOSE_SIGN);
        signParam.putByteArray(HnAssetManager.BUNDLE_SRC_DATA, message);
        AssetResult signed = manager.assetOperate(context, signParam);
        assertEquals(0, signed.getResultCode());
        // ISO-8859-1 maps each character from 0 to 255 to exactly one byte, so the signature's
        // bytes come back unchanged.
        byte[] signature = signed.getResultInfo().get(0).getBytes(StandardCharsets.ISO_8859_1);

        Bundle verifyParam = aliasBundle(HnAssetManager.ASSET_PURPOSE_VERIFY);
        verifyParam.putByteArray(HnAssetManager.BUNDLE_SRC_DATA, message);
        verifyParam.putByteArray(HnAssetManager.BUNDLE_SIGNATURE_DATA, signature);
        assertEquals(0, manager.assetOperate(context, verifyParam).getResultCode());

        byte[] tampered = message.clone();
        // Flipping the lowest bit of the last byte turns the final "2" (0x32) into "3" (0x33), so
        // the message differs by one character.
        tampered[tampered.length - 1] ^= 1;
        verifyParam.putByteArray(HnAssetManager.BUNDLE_SRC_DATA, tampered);
        assertNotEquals(0, manager.assetOperate(context, verifyParam).getResultCode());
    }

    /**
     * Each bundle carries the same alias and algorithm, which ties the generate, sign and verify
     * calls to one key.
     */
    private static Bundle aliasBundle(int purpose) {
        Bundle bundle = new Bundle();
        bundle.putString(HnAssetManager.BUNDLE_ALIAS, ALIAS);
        bundle.putInt(HnAssetManager.BUNDLE_KEY_ALGO_TYPE, HnAssetManager.KM_ALGORITHM_ED25519);
        bundle.putInt(HnAssetManager.BUNDLE_KEY_PURPOSE, purpose);
        return bundle;
    }
}
