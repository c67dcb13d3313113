/*
 * Exercises Outbox against the application's real SharedPreferences: receipts and errors updating
 * a command's status, duplicate handling by intent id, draft storage, and recovery from unreadable
 * stored data. The helper queued adds one empty open/notes intent for device "phone" and returns
 * the id that Protocol.intent gave it.
 */
package dev.calretor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class OutboxTest {
    private final Outbox outbox = new Outbox(RuntimeEnvironment.getApplication());

    private String queued() throws Exception {
        JSONObject intent = Protocol.intent("open", "notes", new JSONObject());
        outbox.add(intent, "phone");
        return intent.getString("id");
    }

    private JSONObject first() throws Exception {
        return outbox.all().getJSONObject(0);
    }

    @Test
    public void receiptSetsTheStatusAndAnOlderOneNeverReplacesIt() throws Exception {
        String id = queued();
        // org.json reads single-quoted, unquoted-key JSON, which keeps these receipts short.
        outbox.receipt(new JSONObject("{id:'" + id + "',state:'done',result:{deliveryState:'delivered'}}"));
        assertEquals("Delivered to worker", first().getString("status"));
        assertTrue(first().getBoolean("submitted"));
        // A later receipt that would rank lower (forwarded after delivered) leaves the status
        // unchanged.
        outbox.receipt(new JSONObject("{id:'" + id + "',state:'done',result:{deliveryState:'forwarded'}}"));
        assertEquals("Delivered to worker", first().getString("status"));
    }

    @Test
    public void errorChangesOnlyTheStatus() throws Exception {
        String id = queued();
        // A receipt with only an id still marks the command submitted and keeps the receipt.
        outbox.receipt(new JSONObject("{id:'" + id + "'}"));
        // The error text is appended to the waiting status, while submitted and the stored receipt
        // stay as they were.
        outbox.error(id, "timeout");
        assertEquals("Waiting for connection · timeout", first().getString("status"));
        assertTrue(first().getBoolean("submitted"));
        assertEquals(id, first().getJSONObject("receipt").getString("id"));
    }

    @Test
    public void sameIntentAgainIsIgnoredButAnotherDeviceOrBodyThrows() throws Exception {
        JSONObject intent = Protocol.intent("open", "notes", new JSONObject());
        outbox.add(intent, "phone");
        // An equal copy from the same device is a no-op, but the same id with another device or
        // another body is rejected.
        outbox.add(new JSONObject(intent.toString()), "phone");
        assertEquals(1, outbox.all().length());
        assertEquals("Retry identity belongs to a different saved intent",
            assertThrows(IllegalArgumentException.class, () -> outbox.add(intent, "tablet")).getMessage());
        intent.put("target", "mail");
        assertThrows(IllegalArgumentException.class, () -> outbox.add(intent, "phone"));
    }

    @Test
    public void draftsComeBackByKey() throws Exception {
        queued();
        outbox.draft("action", "open");
        outbox.draft("data", "{}");
        assertEquals("open", outbox.draft("action"));
        // A key that was never written reads as an empty string, and drafts() holds only written
        // keys.
        assertEquals("", outbox.draft("target"));
        assertEquals("{\"action\":\"open\",\"data\":\"{}\"}", outbox.drafts().toString());
    }

    @Test
    public void unreadableStoredDataIsAnEmptyQueue() throws Exception {
        // Corrupt stored commands read as an empty queue, and adding still works afterwards.
        RuntimeEnvironment.getApplication().getSharedPreferences("outbox", Context.MODE_PRIVATE)
            .edit().putString("commands", "not json").commit();
        assertEquals(0, outbox.all().length());
        queued();
        assertEquals(1, outbox.all().length());
    }
}
