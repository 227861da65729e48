/*
 * Validates every shape of wait-ticket data that the app handles: outgoing requests, wake
 * messages, server replies, delivery tests and the stored records. It also derives the status
 * objects that are reported from them. The checks return false or null on bad input; only key and
 * stop throw. A capability string is validated first and then hashed by key into the entry name
 * that WaitNativeState.read insists on. Records pass through record before live, projection or
 * stop use them. projection2 starts from projection's protocol-1 object and overwrites its fields
 * with protocol-2 values.
 */
package nl.evsalio.home;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

final class WaitNativePolicy {
    static final String ENDPOINT = "https://app.example/wait/api.php";
    static final String PAGE = "https://app.example/wait/ticket/#";
    static final int MAX_ACTIVE = 20;
    /**
     * Upper bound on stored entries, which WaitNativeState.read enforces when it loads the file.
     */
    static final int MAX_RECORDS = 100;

    private WaitNativePolicy() {}

    /**
     * Only lowercase hex of exactly the given length passes, so "ABCD" fails for 4. Any non-String
     * fails, including JSONObject.NULL and a missing key.
     */
    static boolean hex(Object value, int length) {
        return value instanceof String s && s.matches("[a-f0-9]{" + length + "}");
    }

    /**
     * Both bounds are inclusive, so integer(v, 1, 1) accepts exactly 1 and serves as a version
     * pin. The type check itself is delegated to NativeSession.integer.
     */
    static boolean integer(Object value, long minimum, long maximum) {
        return NativeSession.integer(value)
                && ((Number) value).longValue() >= minimum
                && ((Number) value).longValue() <= maximum;
    }

    /**
     * Accepts 1 up to the fixed upper bound, inclusive; zero and negative values are rejected.
     */
    static boolean time(Object value) {
        return integer(value, 1, 4_102_444_800L);
    }

    /**
     * opt returns Java null for a missing key, which is not JSONObject.NULL, so the key must be
     * present even when its value is null.
     */
    static boolean optionalTime(Object value) {
        return value == JSONObject.NULL || time(value);
    }

    /**
     * The format is "w1.", then 64 hex, then 32 hex, then 43 base64url characters. 43 characters
     * carry 258 bits, so 2 bits are spare. The round trip below rejects any variant whose spare
     * bits are not zero, leaving exactly one accepted spelling per 32-byte secret.
     */
    static boolean capability(String value) {
        if (value == null || !value.matches("w1\\.[a-f0-9]{64}\\.[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}")) return false;
        try {
            // The last segment must be canonical unpadded base64url of exactly 32 bytes
            String secret = value.substring(value.lastIndexOf('.') + 1);
            // A malformed segment makes decode throw IllegalArgumentException, which the catch
            // below turns into false.
            byte[] decoded = Base64.getUrlDecoder().decode(secret);
            return decoded.length == 32
                    && secret.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Returns the SHA-256 of the capability's UTF-8 bytes as 64 lowercase hex characters. This is
     * the name under which WaitNativeState requires each entry to be stored. An invalid capability
     * throws instead of hashing.
     */
    static String key(String capability) throws Exception {
        if (!capability(capability)) throw new IllegalArgumentException("Wait ticket");
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(capability.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : digest) {
            // Writes the high nibble, then the low one; the mask drops sign extension, so byte -1
            // (0xff) becomes "ff".
            result.append(Character.forDigit((item >>> 4) & 0xf, 16))
                    .append(Character.forDigit(item & 0xf, 16));
        }
        return result.toString();
    }

    /**
     * Passes only when the URL also clears NavigationPolicy.trusted, has raw path /wait/ticket/
     * and no query, and has the capability itself as its raw fragment. PAGE followed by a
     * capability has exactly this form.
     */
    static boolean page(String value, String capability) {
        if (!capability(capability) || !NavigationPolicy.trusted(value)) return false;
        try {
            URI uri = new URI(value);
            return "/wait/ticket/".equals(uri.getRawPath())
                    && uri.getRawQuery() == null
                    && capability.equals(uri.getRawFragment());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Protocol-1 request. The exact key counts reject any extra field: status and stop carry v,
     * request, capability and action (4 keys); enable also needs a Boolean manual (5 keys).
     */
    static boolean request(JSONObject value) {
        if (value == null || !integer(value.opt("v"), 1, 1) || !hex(value.opt("request"), 32)
                || !capability(value.optString("capability"))) return false;
        String action = value.optString("action");
        if ("enable".equals(action)) return value.length() == 5 && value.opt("manual") instanceof Boolean;
        return value.length() == 4 && ("status".equals(action) || "stop".equals(action));
    }

    /**
     * Only "important" and "all" are modes; the "none" that response allows for preference is not
     * accepted here.
     */
    static boolean mode(Object value) { return "important".equals(value) || "all".equals(value); }

    /**
     * A null item, a missing key and any value other than 2 all map to 1.
     */
    static int protocol(JSONObject item) {
        return item != null && item.optInt("notify_protocol", 1) == 2 ? 2 : 1;
    }

    /**
     * A null item yields "important", but a record without a mode key yields "all".
     */
    static String mode(JSONObject item) {
        return item == null ? "important" : item.optString("mode", "all");
    }

    /**
     * Protocol-2 request. status and stop take 4 keys and no manual flag. Every other action
     * requires manual to be exactly true: test has 5 keys, while enable and preference have 6,
     * including a valid mode. Any unknown action falls through to false.
     */
    static boolean request2(JSONObject value) {
        if (value == null || !integer(value.opt("v"), 2, 2) || !hex(value.opt("request"), 32)
                || !capability(value.optString("capability"))) return false;
        String action = value.optString("action");
        if ("status".equals(action) || "stop".equals(action)) return value.length() == 4;
        if (!Boolean.TRUE.equals(value.opt("manual"))) return false;
        if ("test".equals(action)) return value.length() == 5;
        return ("enable".equals(action) || "preference".equals(action))
                && value.length() == 6 && mode(value.opt("preference"));
    }

    static boolean token(String value) {
        return value != null && value.matches("[A-Za-z0-9:_-]{20,4096}");
    }

    /**
     * The map must hold exactly these five entries, and v is compared as the string "1".
     */
    static boolean wake(Map<String, String> data) {
        return data != null && data.size() == 5 && "1".equals(data.get("v"))
                && "wake".equals(data.get("type")) && "wait".equals(data.get("domain"))
                && hex(data.get("native_id"), 32) && hex(data.get("event"), 32);
    }

    /**
     * A delivery-test object must have exactly five keys. requested_at is required, while
     * accepted_at and processed_at may be JSON null.
     */
    static boolean test(JSONObject value) {
        return value != null && value.length() == 5 && hex(value.opt("id"), 32)
                && value.optString("status").matches("queued|accepted|processed|retry|failed|expired")
                && time(value.opt("requested_at"))
                && optionalTime(value.opt("accepted_at"))
                && optionalTime(value.opt("processed_at"));
    }

    /**
     * A protocol-1 reply has exactly 14 keys: ok, schema, protocol, server_now, server_ready,
     * eligible, enabled, native_id, intent, generation, until, app_processed, status and event.
     * Protocol 2 adds preference, last_attempt, last_accepted and test, for 18.
     */
    static boolean response(JSONObject value) {
        // extended is worked out first because the expected key count depends on it; a null value
        // short-circuits to false.
        boolean extended = value != null && integer(value.opt("protocol"), 2, 2);
        if (value == null || value.length() != (extended ? 18 : 14)
                || !Boolean.TRUE.equals(value.opt("ok"))
                || !integer(value.opt("schema"), 1, 1)
                || !integer(value.opt("protocol"), 1, 2)
                || !time(value.opt("server_now"))
                || !(value.opt("server_ready") instanceof Boolean)
                || !(value.opt("eligible") instanceof Boolean)
                || !(value.opt("enabled") instanceof Boolean)
                || !(value.opt("native_id") == JSONObject.NULL || hex(value.opt("native_id"), 32))
                || !integer(value.opt("intent"), 0, 1_000_000_000)
                || !(value.opt("generation") == JSONObject.NULL || hex(value.opt("generation"), 32))
                || !optionalTime(value.opt("until"))
                || !optionalTime(value.opt("app_processed"))
                || !value.optString("status")
                .matches("off|ready|pending|accepted|retry|failed|configuration_changed|closed|expired")) {
            return false;
        }
        // Under protocol 2, preference may be "none" only while enabled is false; an enabled reply
        // must name a real mode.
        if (extended && (!value.optString("preference").matches("important|all|none")
                || value.optBoolean("enabled") && !mode(value.opt("preference"))
                || !optionalTime(value.opt("last_attempt"))
                || !optionalTime(value.opt("last_accepted"))
                || value.opt("test") != JSONObject.NULL && !test(value.optJSONObject("test")))) return false;
        // An event needs exactly four keys. Its expiry must be strictly after server_now and not
        // after until, and an event is only allowed while enabled is true.
        JSONObject event = value.optJSONObject("event");
        if (event != null) {
            if (event.length() != 4 || !hex(event.opt("id"), 32)
                    || !integer(event.opt("revision"), 1, 1_000_000_000)
                    || !time(event.opt("expires"))
                    || event.optLong("expires") <= value.optLong("server_now")
                    || event.optLong("expires") > value.optLong("until")
                    || !(event.opt("final") instanceof Boolean)
                    || !value.optBoolean("enabled"))
                return false;
        } else if (value.opt("event") != JSONObject.NULL) return false;
        // When enabled is true, native_id and generation must both be set, until must lie after
        // server_now and intent must be at least 1. If the reply is not eligible, only a final
        // event keeps it valid.
        if (value.optBoolean("enabled")
                && (!hex(value.opt("native_id"), 32)
                || !hex(value.opt("generation"), 32)
                || value.optLong("until") <= value.optLong("server_now")
                || value.optLong("intent") < 1
                || (!value.optBoolean("eligible")
                && (event == null || !event.optBoolean("final"))))) return false;
        // A reply without native_id is accepted only in the fully empty state: intent 0,
        // generation null and enabled false. For example, native_id null with intent 3 is
        // rejected.
        return value.opt("native_id") != JSONObject.NULL
                || (value.optLong("intent") == 0 && value.opt("generation") == JSONObject.NULL
                && !value.optBoolean("enabled"));
    }

    static boolean response(JSONObject value, int protocol) {
        return response(value) && value.optInt("protocol") == protocol;
    }

    /**
     * Returns the same object when it is valid, otherwise null. queue_id must equal the 64-hex
     * second segment of the capability. The capability has already passed, so split yields four
     * pieces. Under protocol 1 a mode must be absent or "all", while protocol 2 requires a mode.
     * stopped and local_enabled exclude each other. A pending "preference" needs protocol 2 with
     * the ticket enabled and not stopped, and a pending "remove" needs local_enabled false.
     */
    static JSONObject record(JSONObject value) {
        if (value == null || !capability(value.optString("capability"))
                || !hex(value.opt("native_id"), 32) || !hex(value.opt("credential"), 64)
                || !value.optString("queue_id").equals(value.optString("capability").split("\\.")[1])
                || !integer(value.opt("intent"), 1, 1_000_000_000)
                || !(value.opt("local_enabled") instanceof Boolean)
                || !(value.opt("stopped") instanceof Boolean)
                || !(value.opt("confirmed") instanceof Boolean)
                || !value.optString("pending").matches("none|enable|preference|remove")
                || !optionalTime(value.opt("until"))
                || value.has("notify_protocol") && !integer(value.opt("notify_protocol"), 1, 2)
                || value.has("mode") && !mode(value.opt("mode"))
                || protocol(value) == 2 && !mode(value.opt("mode"))
                || protocol(value) == 1 && "important".equals(value.optString("mode"))
                || "preference".equals(value.optString("pending"))
                && (protocol(value) != 2 || !value.optBoolean("local_enabled")
                || value.optBoolean("stopped"))
                || value.optBoolean("stopped") && value.optBoolean("local_enabled")
                || "remove".equals(value.optString("pending")) && value.optBoolean("local_enabled")) {
            return null;
        }
        return value;
    }

    /**
     * Holds only for a valid, locally enabled, unstopped record whose until is null or later than
     * now.
     */
    static boolean live(JSONObject value, long now) {
        return record(value) != null && value.optBoolean("local_enabled")
                && !value.optBoolean("stopped")
                && (value.isNull("until") || value.optLong("until") > now);
    }

    /**
     * Missing fields compare as "" and 0, so two records that both lack them count as the same.
     */
    static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null
                && left.optString("native_id").equals(right.optString("native_id"))
                && left.optLong("intent") == right.optLong("intent");
    }

    /**
     * Builds the protocol-1 status object. The global failClosed flag forces stopped. Without a
     * reply, the server state falls back to the stored confirmed flag. With a reply, it must be
     * valid, match the record's native_id and intent, and be enabled. The overall enabled flag
     * needs local, server, permission and channel all true.
     */
    static JSONObject projection(JSONObject item, JSONObject reply,
                                 boolean permission, boolean channelEnabled,
                                 boolean failClosed, long now) throws Exception {
        boolean stopped = item != null && item.optBoolean("stopped") || failClosed;
        boolean localEnabled = live(item, now) && !stopped;
        boolean serverEnabled = item == null
                ? false
                : reply == null
                ? item.optBoolean("confirmed")
                : response(reply)
                && item.optString("native_id").equals(reply.optString("native_id"))
                && item.optLong("intent") == reply.optLong("intent")
                && reply.optBoolean("enabled");
        // until prefers the reply over the stored record; a missing key gives Java null, which the
        // last put maps to JSONObject.NULL.
        Object untilValue = reply != null ? reply.opt("until") : item == null ? JSONObject.NULL : item.opt("until");
        return new JSONObject()
                .put("protocol", 1)
                .put("permission", permission ? "granted" : "not_granted")
                .put("channel_enabled", channelEnabled)
                .put("server_ready", reply != null && reply.optBoolean("server_ready"))
                .put("eligible", reply != null && reply.optBoolean("eligible"))
                .put("local_enabled", localEnabled)
                .put("enabled", localEnabled && serverEnabled && permission && channelEnabled)
                .put("stopped", stopped)
                .put("pending", item != null
                        ? "preference".equals(item.optString("pending"))
                        ? "enable" : item.optString("pending", "none")
                        : "none")
                .put("until", untilValue == null ? JSONObject.NULL : untilValue);
    }

    static JSONObject projection2(JSONObject item, JSONObject reply,
                                  boolean permission, boolean channelEnabled,
                                  boolean failClosed, long now) throws Exception {
        // Only protocol, pending, enabled, preference, intent, delivery and test are overwritten;
        // every other field stays as projection computed it.
        JSONObject value = projection(item, reply, permission, channelEnabled, failClosed, now);
        boolean current = response(reply, 2) && item != null
                && item.optString("native_id").equals(reply.optString("native_id"))
                && item.optLong("intent") == reply.optLong("intent");
        // The stored mode must equal the server's preference. A record in "all" with a reply
        // saying "important" reports enabled false until they agree.
        boolean exact = current && mode(item).equals(reply.optString("preference"));
        String pending = item == null ? "none" : item.optString("pending", "none");
        boolean stopped = value.optBoolean("stopped");
        JSONObject received = current ? reply : null;
        // Fall back to the last stored server reply for the same intent
        JSONObject saved = item == null ? null : item.optJSONObject("reply");
        // The saved reply is only used when it is a valid protocol-2 reply for the same intent;
        // unlike current, its native_id is not compared.
        if (received == null && response(saved, 2)
                && item.optLong("intent") == saved.optLong("intent")) received = saved;
        // Order decides the status: stopped gives "off", a pending enable or preference gives
        // "pending", and otherwise the received status is used, or "off" when nothing was
        // received.
        String delivery = stopped ? "off"
                : "enable".equals(pending) || "preference".equals(pending)
                ? "pending"
                : received != null ? received.optString("status", "off") : "off";
        return value
                .put("protocol", 2)
                .put("pending", pending)
                .put("enabled", value.optBoolean("enabled") && exact && "none".equals(pending))
                .put("preference", stopped ? "none" : mode(item))
                .put("intent", item == null ? 0 : item.optLong("intent"))
                .put("delivery", new JSONObject()
                        .put("status", delivery)
                        .put("accepted_at", received == null || stopped || !"none".equals(pending)
                                ? JSONObject.NULL : received.opt("last_accepted"))
                        .put("processed_at", received == null || stopped || !"none".equals(pending)
                                ? JSONObject.NULL : received.opt("app_processed")))
                .put("test", received == null || stopped
                        ? JSONObject.NULL : received.opt("test"));
    }

    /**
     * Returns a stopped copy, leaving the input untouched through the toString round trip. intent
     * rises only on the first stop, so stopping a record at intent 7 gives 8 and stopping it again
     * keeps 8. addExact throws on overflow. The 1,000,000,000 cap is the same one record enforces,
     * so the result still validates.
     */
    static JSONObject stop(JSONObject item) throws Exception {
        if (record(item) == null) throw new IllegalArgumentException("Wait record");
        JSONObject result = new JSONObject(item.toString());
        if (!result.optBoolean("stopped")) {
            result.put("intent", Math.addExact(result.getLong("intent"), 1));
        }
        if (result.optLong("intent") > 1_000_000_000L) {
            throw new IllegalStateException("Wait intent limit");
        }
        return result
                .put("local_enabled", false)
                .put("stopped", true)
                .put("confirmed", false)
                .put("pending", "remove");
    }
}
