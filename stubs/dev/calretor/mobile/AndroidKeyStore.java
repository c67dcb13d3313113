/*
 * Registers an in-memory provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share
 * one static map of keys by alias.
 */
package dev.calretor.mobile;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the phone's Android Keystore, which Robolectric does not have: a JCA provider named
 * AndroidKeyStore that keeps AES keys in memory by alias. Only what SecureStore calls does real work.
 */
public final class AndroidKeyStore extends Provider {
    /**
     * Keys last only as long as the process, unlike the Android Keystore, which keeps them across
     * restarts.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        public void engineLoad(InputStream stream, char[] password) {
        }

        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }

        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        public String engineGetCertificateAlias(Certificate certificate) {
            return null;
        }

        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        // The spec's class comes from Robolectric's class loader, so its alias is read by reflection.
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
            try {
                // Only the alias is read from the spec, so its purposes and block modes are not
                // enforced, unlike on Android.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException exception) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec", exception);
            }
        }

        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // The raw key bytes stay readable through getEncoded, unlike Android Keystore keys,
            // which cannot be exported.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
