/*
 * Keeps outgoing command intents and text drafts in the app's private "outbox" preferences, so
 * they survive restarts. Commands are stored as one JSON array string under "commands". Each of
 * add, receipt and error reads the whole array through all(), changes it and writes it back
 * through save(). Those methods and all() are synchronized on this object, so concurrent updates
 * through the same Outbox do not overwrite each other. add() records an intent once per id, while
 * receipt() and error() update status text by intent id; drafts are separate "draft:"-prefixed
 * string entries.
 */
package dev.calretor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Outbox {
    private final SharedPreferences preferences;

    public Outbox(Context context) {
        preferences = context.getSharedPreferences("outbox", Context.MODE_PRIVATE);
    }

    /**
     * Adding the same intent again for the same device does nothing, so a caller can retry without
     * creating a duplicate. A saved entry with the same id but a different device or different
     * intent content is rejected with an exception.
     */
    public synchronized void add(JSONObject intent, String device) throws Exception {
        JSONArray commands = all();
        for (int index = 0; index < commands.length(); index += 1) {
            JSONObject saved = commands.getJSONObject(index);
            if (!saved.getJSONObject("intent").optString("id").equals(intent.optString("id"))) {
                continue;
            }
            if (
                !saved.optString("device").equals(device) ||
                !saved.getJSONObject("intent").toString().equals(intent.toString())
            ) {
                throw new IllegalArgumentException("Retry identity belongs to a different saved intent");
            }
            return;
        }
        // New entries start unsubmitted with a local status until a receipt for their id arrives.
        commands.put(new JSONObject()
            .put("intent", intent)
            .put("device", device)
            .put("status", "Queued on phone")
            .put("submitted", false));
        save(commands);
    }

    /**
     * Unparseable stored text yields an empty array instead of an error, so the next save replaces
     * it.
     */
    public synchronized JSONArray all() {
        try {
            return new JSONArray(preferences.getString("commands", "[]"));
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    public synchronized void receipt(JSONObject receipt) throws Exception {
        JSONArray commands = all();
        for (int index = 0; index < commands.length(); index += 1) {
            JSONObject saved = commands.getJSONObject(index);
            if (saved.getJSONObject("intent").optString("id").equals(receipt.optString("id"))) {
                // An equal rank replaces the saved receipt, so a fresh receipt at the same stage
                // updates the status. A saved delivered receipt (rank 2) is kept when a late
                // queued one (rank 0) arrives. An entry with no receipt ranks -1, so its first
                // receipt is always accepted.
                if (Protocol.progress(receipt) >= Protocol.progress(saved.optJSONObject("receipt"))) {
                    saved.put("receipt", receipt)
                        .put("submitted", true)
                        .put("status", Protocol.receipt(receipt));
                }
            }
        }
        save(commands);
    }

    public synchronized void error(String intentId, String detail) throws Exception {
        JSONArray commands = all();
        for (int index = 0; index < commands.length(); index += 1) {
            if (commands.getJSONObject(index).getJSONObject("intent").getString("id").equals(intentId)) {
                // Only the status text changes; submitted and any saved receipt stay as they were.
                commands.getJSONObject(index).put("status", "Waiting for connection · " + detail);
            }
        }
        save(commands);
    }

    public void draft(String key, String value) {
        preferences.edit().putString("draft:" + key, value).commit();
    }

    public String draft(String key) {
        return preferences.getString("draft:" + key, "");
    }

    public JSONObject drafts() throws Exception {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, ?> item : preferences.getAll().entrySet()) {
            if (item.getKey().startsWith("draft:")) {
                // substring(6) drops the six-character "draft:" prefix, so the stored key
                // "draft:note" comes back as "note".
                result.put(item.getKey().substring(6), String.valueOf(item.getValue()));
            }
        }
        return result;
    }

    private void save(JSONArray commands) {
        // A failed commit throws, so callers of add, receipt and error learn that the command
        // state was not written.
        if (!preferences.edit().putString("commands", commands.toString()).commit()) {
            throw new IllegalStateException("Could not save the outgoing message on this phone");
        }
    }
}
