/*
 * Stateless helpers for the phone's command protocol: validating the server origin, building
 * intents with a fresh random id, and turning a receipt into a status line and a progress rank.
 * Outbox uses receipt() for its status text and progress() to decide whether a new receipt may
 * replace the saved one. Both methods must therefore read the state and deliveryState fields in
 * the same way.
 */
package dev.calretor.mobile;

import java.net.URI;
import java.util.UUID;

import org.json.JSONObject;

public final class Protocol {
    private Protocol() {
    }

    /**
     * Accepts only an https address that has a host and has no credentials, query, fragment or
     * path beyond "/". The result is trimmed with trailing slashes removed; any other input
     * throws.
     */
    public static String origin(String value) {
        URI uri = URI.create(value.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
            uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null ||
            (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
            throw new IllegalArgumentException("Enter an HTTPS API address");
        }
        return value.trim().replaceAll("/+$", "");
    }

    /**
     * The random UUID becomes the retry identity that Outbox matches on. The data is copied
     * through its JSON text, so later edits to the caller's object do not reach the intent.
     */
    public static JSONObject intent(String action, String target, JSONObject data) throws Exception {
        return new JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("action", action)
            .put("target", target)
            .put("data", new JSONObject(data.toString()));
    }

    public static String receipt(JSONObject receipt) {
        // A missing state counts as queued. Failed and uncertain are checked before the result, so
        // their text wins even when a deliveryState is present.
        String state = receipt.optString("state", "queued");
        JSONObject result = receipt.optJSONObject("result");
        if (state.equals("queued")) {
            return "Queued · waiting for PC";
        }
        if (state.equals("uncertain")) {
            return "Uncertain · inspect before resending";
        }
        if (state.equals("failed")) {
            return "Failed · " + (result != null ? result.optString("error", "See details") : "See details");
        }
        if (result != null && result.has("deliveryState")) {
            String delivery = result.optString("deliveryState");
            if (delivery.equals("delivered")) {
                return "Delivered to worker";
            }
            if (delivery.equals("uncertain")) {
                return "Delivery uncertain · inspect before resending";
            }
            if (delivery.equals("held")) {
                return "Held on PC";
            }
            // Any other deliveryState, such as forwarded or claimed, shows as still waiting for a
            // worker.
            return "Queued on PC · awaiting worker";
        }
        return "Completed on PC";
    }

    // Ranks a receipt so that an older receipt never replaces a more advanced one.
    public static int progress(JSONObject receipt) {
        // No saved receipt ranks -1, below every real receipt.
        if (receipt == null) {
            return -1;
        }
        String state = receipt.optString("state", "queued");
        if (state.equals("queued")) {
            return 0;
        }
        // Terminal outcomes rank highest, so no later receipt of lower rank can replace them.
        if (state.equals("failed") || state.equals("uncertain")) {
            return 3;
        }
        JSONObject result = receipt.optJSONObject("result");
        if (result != null && result.has("deliveryState")) {
            String delivery = result.optString("deliveryState");
            // Delivery still in flight ranks 1. Delivered, held, uncertain and any other delivery
            // state rank 2, as does a completed receipt without a deliveryState.
            if (delivery.equals("queued") || delivery.equals("forwarded") || delivery.equals("claimed")) {
                return 1;
            }
            return 2;
        }
        return 2;
    }
}
