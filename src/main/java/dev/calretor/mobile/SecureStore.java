/*
 * Stores this phone's pairing data encrypted at rest. save() adds the server origin to a copy of
 * the enrollment JSON and encrypts it with AES-GCM under a key kept in the Android Keystore. It
 * then writes the IV and ciphertext as Base64 into the private "enrollment" preferences, and
 * load() reverses these steps. The key is created on first use and reused afterwards, so load can
 * only decrypt while that alias still holds the same key.
 */
package dev.calretor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureStore {
    private static final String ALIAS = "calretor-device-enrollment";
    private final SharedPreferences preferences;

    public SecureStore(Context context) {
        preferences = context.getSharedPreferences("enrollment", Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing Keystore key for the alias, or generates one that is limited to
     * encryption and decryption in GCM mode without padding.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    public void save(String origin, JSONObject enrollment) throws Exception {
        JSONObject data = new JSONObject(enrollment.toString());
        data.put("origin", origin);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher creates one for each save. It is read back with getIV and
        // must be stored beside the ciphertext for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
        // IV and ciphertext are written in one commit; a failed commit throws.
        if (
            !preferences.edit()
            .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit()
        ) {
            throw new IllegalStateException("Could not save this phone's pairing");
        }
    }

    public JSONObject load() {
        try {
            String encoded = preferences.getString("ciphertext", "");
            // No stored ciphertext means the phone is not paired, which is reported as null.
            if (encoded.isEmpty()) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM checks the 128-bit tag in doFinal, so an altered ciphertext or IV makes
            // decryption throw.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                128,
                Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)
            ));
            return new JSONObject(new String(
                cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            ));
        } catch (Exception exception) {
            // Any failure, including a missing key or a failed tag check, returns null, just as
            // for an unpaired phone.
            return null;
        }
    }

    /**
     * Removes the stored IV and ciphertext. The Keystore key stays in place and is reused by the
     * next save.
     */
    public void clear() {
        preferences.edit().clear().commit();
    }
}
