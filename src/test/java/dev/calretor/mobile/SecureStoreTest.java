/*
 * Checks that SecureStore keeps the enrollment only in encrypted form, returns it with the origin
 * added, clears it, and treats tampered ciphertext as no enrollment. The raw "enrollment"
 * preferences are read directly to inspect what was written.
 */
package dev.calretor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class SecureStoreTest {
    private final SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
    private final SharedPreferences stored =
        RuntimeEnvironment.getApplication().getSharedPreferences("enrollment", 0);

    /**
     * Field initializers run before this body, so the store is created first and the provider is
     * only needed once tests call save and load.
     */
    public SecureStoreTest() {
        Security.addProvider(new AndroidKeyStore());
    }

    @Test
    public void savesEncryptedLoadsAndClears() throws Exception {
        JSONObject enrollment = new JSONObject().put("device", "phone-1");
        store.save("https://pc.example", enrollment);
        // The device id must not appear anywhere in the stored values.
        assertFalse(stored.getAll().toString().contains("phone-1"));
        JSONObject loaded = store.load();
        assertEquals("phone-1 https://pc.example", loaded.getString("device") + " " + loaded.getString("origin"));
        // The origin is added to the loaded copy, not to the caller's object.
        assertFalse(enrollment.has("origin"));
        store.clear();
        assertNull(store.load());
    }

    @Test
    public void alteredCiphertextLoadsAsNothing() throws Exception {
        store.save("https://pc.example", new JSONObject());
        String ciphertext = stored.getString("ciphertext", "");
        // Changing the first character of the ciphertext must make load return null rather than
        // throw.
        stored.edit().putString("ciphertext", (ciphertext.charAt(0) == 'A' ? "B" : "A") + ciphertext.substring(1)).commit();
        assertNull(store.load());
    }
}
