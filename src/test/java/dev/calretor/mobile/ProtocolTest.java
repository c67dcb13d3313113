/*
 * Checks Protocol's pure functions without Android: origin accepts only a bare HTTPS origin, and
 * receipt maps each receipt shape to its status text.
 */
package dev.calretor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

public final class ProtocolTest {
    @Test
    public void originTrimsTheSlashAndRejectsAnythingButAnHttpsOrigin() {
        // Surrounding spaces and one trailing slash are dropped, and the port is kept.
        assertEquals("https://pc.example:8443", Protocol.origin(" https://pc.example:8443/ "));
        // Wrong scheme, missing authority, user info, a path, a query or a fragment are each
        // rejected with the same message.
        for (String bad : new String[] {
            "http://pc.example", "https:/pc", "https://me@pc.example", "https://pc.example/api",
            "https://pc.example/?a=1", "https://pc.example#top"
        }) {
            assertEquals(bad, "Enter an HTTPS API address",
                assertThrows(IllegalArgumentException.class, () -> Protocol.origin(bad)).getMessage());
        }
    }

    @Test
    public void receiptTexts() throws Exception {
        // Each pair is a receipt and its text: no state means still queued, failed without an
        // error says "See details", and done without a deliveryState means completed.
        String[][] cases = {
            {"{}", "Queued · waiting for PC"},
            {"{state:'uncertain'}", "Uncertain · inspect before resending"},
            {"{state:'failed'}", "Failed · See details"},
            {"{state:'failed',result:{error:'Disk full'}}", "Failed · Disk full"},
            {"{state:'done',result:{deliveryState:'delivered'}}", "Delivered to worker"},
            {"{state:'done',result:{deliveryState:'uncertain'}}", "Delivery uncertain · inspect before resending"},
            {"{state:'done',result:{deliveryState:'held'}}", "Held on PC"},
            {"{state:'done',result:{deliveryState:'claimed'}}", "Queued on PC · awaiting worker"},
            {"{state:'done'}", "Completed on PC"},
        };
        for (String[] item : cases) {
            assertEquals(item[0], item[1], Protocol.receipt(new JSONObject(item[0])));
        }
    }
}
