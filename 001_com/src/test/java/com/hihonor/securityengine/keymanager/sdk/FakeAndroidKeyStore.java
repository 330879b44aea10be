/*
 * An in-memory JCA provider named AndroidKeyStore is registered, and it maps the AES KeyGenerator
 * and the KeyStore to the two nested classes. The JCA creates these classes by name through
 * reflection, so they stay public static with no-argument constructors. Both classes share the
 * static KEYS map, so a key the generator makes is readable from
 * KeyStore.getInstance("AndroidKeyStore") in the same JVM. The generator must be initialised with
 * a KeyGenParameterSpec before generateKey. Keys outlive each test until an entry is deleted.
 */
package com.hihonor.securityengine.keymanager.sdk;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: AES keys made by its
 * KeyGenerator are kept in memory under the KeyGenParameterSpec alias and read back through its KeyStore.
 */
public final class FakeAndroidKeyStore extends Provider {
    /**
     * The map is static and concurrent, so it is shared by every Store and generator instance in
     * the JVM.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
        // The provider name has to be "AndroidKeyStore", because getInstance calls look the
        // provider up by that name.
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider once per JVM. */
    public static void install() {
        // The lookup is by name, so repeated calls, or a provider already registered under that
        // name, keep the existing one. addProvider places the new one last in preference order.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new FakeAndroidKeyStore());
        }
    }

    /** In-memory key store over the generated keys. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias returns null.
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are ever kept, so every certificate query returns null or false.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only secret keys are kept; any other key type fails the cast with a
            // ClassCastException.
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // The enumeration is over the live key set of a concurrent map, so changes made during
            // iteration do not throw.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored entry is a secret key, so holding an alias means holding a key entry.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Store and load do nothing, so load(null, null) succeeds before use and nothing reaches
         * disk.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** AES key generator that stores each key under the alias of its KeyGenParameterSpec. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        /**
         * The spec is set by init. Calling generateKey before that finds it null and throws.
         */
        private KeyGenParameterSpec mSpec;

        @Override
        protected void engineInit(SecureRandom random) {
            // Inits without a spec are rejected because the alias under which the key is kept
            // comes from the spec.
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter spec type fails this cast.
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Without a size in the spec the key store makes a 128-bit key.
            byte[] raw = new byte[(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 128) / 8];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            // A new key replaces any earlier key under the same alias.
            KEYS.put(mSpec.getKeystoreAlias(), key);
            return key;
        }
    }
}
