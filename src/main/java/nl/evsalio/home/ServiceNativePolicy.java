/*
 * Validates the JSON shapes used by the native service-job feature and derives values from them. A
 * checked capability string drives the record key, the ticket-page match and the field checks on
 * page requests, stored records and server replies. record() and response() guard everything the
 * two projections read. projection2 adds delivery, preference and test details to the shared
 * projection, falling back to a reply cached in the record when the live reply does not match it.
 * stop() returns a stopped copy of a record.
 */
package nl.evsalio.home;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

final class ServiceNativePolicy {
    /**
     * MAX_RECORDS caps the entries a decrypted state file may hold; reading a file with more
     * entries throws.
     */
    static final int MAX_RECORDS = 100, MAX_ACTIVE = 20;
    static final String PAGE = "https://app.example/service/ticket.php#",
            ENDPOINT = "https://app.example/service/api.php";

    private ServiceNativePolicy() {
    }

    /**
     * Accepts only a String of exactly length lowercase hex digits; uppercase, other types and
     * JSONObject.NULL all fail.
     */
    static boolean hex(Object v, int length) {
        return v instanceof String && ((String) v).matches("[a-f0-9]{" + length + "}");
    }

    /**
     * Both bounds are inclusive, so integer(v, 2, 2) pins a field to exactly 2.
     */
    static boolean integer(Object v, long min, long max) {
        return NativeSession.integer(v) && ((Number) v).longValue() >= min && ((Number) v).longValue() <= max;
    }

    /**
     * A timestamp must be a positive integer no larger than the fixed bound; zero and negatives
     * fail.
     */
    static boolean time(Object v) {
        return integer(v, 1, 4102444800L);
    }

    static boolean optionalTime(Object v) {
        return v == JSONObject.NULL || time(v);
    }

    /**
     * The format is "s1." then two 32-digit hex segments and one 43-character base64url segment.
     * 43 characters carry 258 bits, so re-encoding rejects any spelling whose two spare bits are
     * not zero. That leaves one accepted form per 32-byte secret.
     */
    static boolean capability(String value) {
        if (value == null || !value.matches("s1\\.[a-f0-9]{32}\\.[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}")) {
            return false;
        }
        try {
            // The last segment must be the canonical unpadded base64url form of 32 bytes.
            String encoded = value.substring(value.lastIndexOf('.') + 1);
            byte[] secret = Base64.getUrlDecoder().decode(encoded);
            return secret.length == 32 && encoded.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 capability. The state file names
     * each entry with this value, so the output must stay byte-for-byte stable. An invalid
     * capability throws instead of being hashed.
     */
    static String key(String capability) throws Exception {
        if (!capability(capability)) {
            throw new IllegalArgumentException("Service job");
        }
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(capability.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) {
            value.append(Character.forDigit((item >>> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        }
        return value.toString();
    }

    /**
     * True only for a URL that passes NavigationPolicy.trusted, has the raw path
     * /service/ticket.php and no query, and whose raw fragment equals the capability, as in PAGE
     * followed by the capability. A malformed URI gives false.
     */
    static boolean page(String url, String capability) {
        if (!capability(capability) || !NavigationPolicy.trusted(url)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return "/service/ticket.php".equals(uri.getRawPath()) && uri.getRawQuery() == null
                    && capability.equals(uri.getRawFragment());
        } catch (Exception exception) {
            return false;
        }
    }

    static boolean mode(Object v) {
        return "important".equals(v) || "all".equals(v);
    }

    static int protocol(JSONObject record) {
        return 2;
    }

    static String mode(JSONObject record) {
        return record != null ? record.optString("mode", "important") : "important";
    }

    /**
     * The key count pins the exact field set, because v, request, capability and action must all
     * be present. status and stop carry only those four. test adds manual, which must be true.
     * enable and preference add manual plus a valid preference mode, six keys in all. Any extra
     * key or unknown action fails.
     */
    static boolean request2(JSONObject json) {
        if (json == null || !integer(json.opt("v"), 2, 2) || !hex(json.opt("request"), 32)
                || !capability(json.optString("capability"))) return false;
        String action = json.optString("action");
        if ("status".equals(action) || "stop".equals(action)) return json.length() == 4;
        if (!Boolean.TRUE.equals(json.opt("manual"))) return false;
        if ("test".equals(action)) return json.length() == 5;
        return ("enable".equals(action) || "preference".equals(action)) && json.length() == 6
            && mode(json.opt("preference"));
    }

    static boolean token(String token) {
        return token != null && token.matches("[A-Za-z0-9:_-]{20,4096}");
    }

    /**
     * Requires exactly five entries: v=1, type=wake, domain=service, and 32-digit hex native_id
     * and event.
     */
    static boolean wake(Map<String, String> data) {
        return data != null && data.size() == 5 && "1".equals(data.get("v")) && "wake".equals(data.get("type"))
            && "service".equals(data.get("domain")) && hex(data.get("native_id"), 32) && hex(data.get("event"), 32);
    }

    static boolean test(JSONObject value) {
        if (value == null || value.length() != 5 || !hex(value.opt("id"), 32)
            || !value.optString("status").matches("queued|accepted|processed|retry|failed|expired")
            || !time(value.opt("requested_at")) || !optionalTime(value.opt("accepted_at"))
            || !optionalTime(value.opt("processed_at"))) return false;
        return true;
    }

    /**
     * Checks run in stages: the 18-field count and field types, then preference and the nested
     * test, then the event, then cross-field rules. Last comes the rule tying a missing native_id
     * to a blank state.
     */
    static boolean response(JSONObject response) {
        if (response == null || response.length() != 18 || !Boolean.TRUE.equals(response.opt("ok")) || !integer(response.opt("schema"), 1, 1)
                || !integer(response.opt("protocol"), 2, 2)
                || !time(response.opt("server_now")) || !(response.opt("server_ready") instanceof Boolean)
                || !(response.opt("eligible") instanceof Boolean) || !(response.opt("enabled") instanceof Boolean)
                || !(response.opt("native_id") == JSONObject.NULL || hex(response.opt("native_id"), 32))
                || !integer(response.opt("intent"), 0, 1_000_000_000L)
                || !(response.opt("generation") == JSONObject.NULL || hex(response.opt("generation"), 32))
                || !optionalTime(response.opt("until")) || !optionalTime(response.opt("app_processed")) || !response.optString("status")
                .matches("off|ready|pending|accepted|retry|failed|configuration_changed|closed|expired|retired")) {
            return false;
        }
        if (!response.optString("preference").matches("important|all|none") || (response.optBoolean("enabled") && !mode(response.opt("preference")))
                || !optionalTime(response.opt("last_attempt")) || !optionalTime(response.opt("last_accepted"))
                || !(response.opt("test") == JSONObject.NULL || test(response.optJSONObject("test")))) {
            return false;
        }
        // event must be an object or JSONObject.NULL; a missing key or any other type fails.
        JSONObject event = response.optJSONObject("event");
        if (event != null) {
            // An event needs exactly four fields and may appear only on an enabled reply. It must
            // expire strictly after server_now and no later than until. Example: with server_now
            // 1000 and until 5000, expires 5000 passes but 1000 fails.
            if (event.length() != 4 || !hex(event.opt("id"), 32) || !integer(event.opt("revision"), 1, 1_000_000_000L)
                    || !time(event.opt("expires")) || event.optLong("expires") <= response.optLong("server_now")
                    || event.optLong("expires") > response.optLong("until") || !(event.opt("final") instanceof Boolean)
                    || !response.optBoolean("enabled")) return false;
        } else if (response.opt("event") != JSONObject.NULL) return false;
        // A retired reply must be wound down: not enabled or eligible, still bound to a native_id
        // with an intent of at least 1, preference none, and no event.
        if ("retired".equals(response.optString("status"))
            && (response.optBoolean("enabled") || response.optBoolean("eligible") || !hex(response.opt("native_id"), 32)
            || response.optLong("intent") < 1 || !"none".equals(response.optString("preference")) || event != null)) return false;
        // An enabled reply needs both ids, an until after server_now and an intent of at least 1.
        // If it is no longer eligible, it passes only while carrying a final event.
        if (response.optBoolean("enabled") && (!hex(response.opt("native_id"), 32) || !hex(response.opt("generation"), 32)
            || response.optLong("until") <= response.optLong("server_now") || response.optLong("intent") < 1
            || (!response.optBoolean("eligible") && (event == null || !event.optBoolean("final")))))
            return false;
        // Without a native_id, the reply must describe a never-registered job: intent 0, no
        // generation, not enabled.
        return response.opt("native_id") != JSONObject.NULL
            || (response.optLong("intent") == 0 && response.opt("generation") == JSONObject.NULL && !response.optBoolean("enabled"));
    }

    static boolean response(JSONObject response, int protocol) {
        return response(response) && response.optInt("protocol") == protocol;
    }

    /**
     * Returns the same object, not a copy, or null. The capability check runs first, so the split
     * on dots always yields four parts. service_id must equal part 1 and job_id part 2; for
     * "s1.X.Y.Z" these are X and Y. The last rules keep the flags consistent: a stopped or
     * pending-remove record is never locally enabled, and a pending preference needs an enabled,
     * unstopped record.
     */
    static JSONObject record(JSONObject item) {
        if (item == null || !capability(item.optString("capability")) || !hex(item.opt("native_id"), 32)
            || !hex(item.opt("credential"), 64) || !item.optString("service_id").equals(item.optString("capability").split("\\.")[1])
            || !item.optString("job_id").equals(item.optString("capability").split("\\.")[2])
            || !integer(item.opt("intent"), 1, 1_000_000_000L) || !(item.opt("local_enabled") instanceof Boolean)
            || !(item.opt("stopped") instanceof Boolean) || !(item.opt("confirmed") instanceof Boolean)
            || !item.optString("pending").matches("none|enable|preference|remove") || !optionalTime(item.opt("until"))
            || !integer(item.opt("notify_protocol"), 2, 2) || !mode(item.opt("mode"))
            || ("preference".equals(item.optString("pending")) && (!item.optBoolean("local_enabled") || item.optBoolean("stopped")))
            || (item.optBoolean("stopped") && item.optBoolean("local_enabled"))
            || ("remove".equals(item.optString("pending")) && item.optBoolean("local_enabled"))) return null;
        return item;
    }

    /**
     * An until equal to now already counts as ended; a null until never ends.
     */
    static boolean live(JSONObject item, long now) {
        return record(item) != null && item.optBoolean("local_enabled") && !item.optBoolean("stopped") && (item.isNull("until") || item.optLong("until") > now);
    }

    static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null && left.optString("native_id").equals(right.optString("native_id"))
            && left.optLong("intent") == right.optLong("intent");
    }

    /**
     * failClosed forces stopped, and stopped forces local_enabled off. confirmed uses the stored
     * flag when no reply is given. Otherwise it needs a valid, enabled reply whose native_id and
     * intent match the record. enabled needs local enabling, confirmation, granted permission and
     * the notification flag together.
     */
    private static JSONObject projection(JSONObject record, JSONObject response, boolean granted, boolean notifications, boolean failClosed, long now) throws Exception {
        boolean stopped = (record != null && record.optBoolean("stopped")) || failClosed;
        boolean locallyEnabled = live(record, now) && !stopped;
        boolean confirmed = record != null && (response == null ? record.optBoolean("confirmed")
            : response(response) && record.optString("native_id").equals(response.optString("native_id"))
                && record.optLong("intent") == response.optLong("intent") && response.optBoolean("enabled"));
        Object until = response != null ? response.opt("until") : record == null ? JSONObject.NULL : record.opt("until");
        return new JSONObject().put("protocol", 2)
            .put("permission", granted ? "granted" : "not_granted").put("channel_enabled", notifications)
            .put("server_ready", response != null && response.optBoolean("server_ready"))
            .put("eligible", response != null && response.optBoolean("eligible")).put("local_enabled", locallyEnabled)
            .put("enabled", locallyEnabled && confirmed && granted && notifications).put("stopped", stopped)
            .put("pending", record != null ? record.optString("pending", "none") : "none")
            .put("until", until == null ? JSONObject.NULL : until);
    }

    static JSONObject projection2(JSONObject record, JSONObject response, boolean granted, boolean notifications, boolean failClosed, long now) throws Exception {
        JSONObject projected = projection(record, response, granted, notifications, failClosed, now);
        // Unlike the base view, confirmation here ignores the reply's enabled flag. It needs only
        // a valid protocol-2 reply with the record's native_id and intent; a null reply yields
        // false.
        boolean confirmed = response(response, 2) && record != null
            && record.optString("native_id").equals(response.optString("native_id"))
            && record.optLong("intent") == response.optLong("intent");
        boolean preference = confirmed && mode(record).equals(response.optString("preference"));
        String pending = record != null ? record.optString("pending", "none") : "none";
        boolean stopped = projected.optBoolean("stopped"), cleared = "remove".equals(pending) && !stopped;
        // Fall back to the reply stored with the record when the live one does not match it.
        JSONObject cached = confirmed ? response : record != null
            && response(record.optJSONObject("reply"), 2)
            && record.optString("native_id").equals(record.optJSONObject("reply").optString("native_id"))
            && record.optLong("intent") == record.optJSONObject("reply").optLong("intent")
            ? record.optJSONObject("reply") : null;
        // Priority runs as follows: stopped gives off, a pending enable or preference gives
        // pending, otherwise the status of the matching reply, else off. Example: a pending
        // preference with an accepted reply still reports pending.
        String status = stopped ? "off" : "enable".equals(pending) || "preference".equals(pending) ? "pending" : cached != null ? cached.optString("status", "off") : "off";
        // cleared implies a record exists, since pending is none without one. The record's until
        // then replaces the reply's, and status is expired once that time has passed. Example:
        // until 900 at now 1000 gives expired.
        if (cleared) {
            projected.put("until", record.opt("until"));
            status = !record.isNull("until") && record.optLong("until") <= now ? "expired" : "off";
        }
        if ("retired".equals(status)) status = "closed";
        // While stopped or while a change is pending, timestamps are withheld as JSONObject.NULL.
        // enabled also requires the confirmed preference to match the record's mode.
        return projected.put("protocol", 2).put("pending", pending)
            .put("enabled", projected.optBoolean("enabled") && preference && "none".equals(pending))
            .put("preference", !stopped ? mode(record) : "none").put("intent", record == null ? 0 : record.optLong("intent"))
            .put("delivery", new JSONObject().put("status", status)
                .put("accepted_at", cached != null && !stopped && "none".equals(pending) ? cached.opt("last_accepted") : JSONObject.NULL)
                .put("processed_at", cached != null && !stopped && "none".equals(pending) ? cached.opt("app_processed") : JSONObject.NULL))
            .put("test", cached != null && !stopped && !cleared && cached.opt("test") != null ? cached.opt("test") : JSONObject.NULL);
    }

    static JSONObject stop(JSONObject value) throws Exception {
        JSONObject old = record(value);
        if (old == null) {
            throw new IllegalArgumentException("Service record");
        }
        JSONObject copy = new JSONObject(old.toString());
        // Advance the intent only on the first stop.
        if (!copy.optBoolean("stopped")) copy.put("intent", Math.addExact(copy.getLong("intent"), 1));
        // record() caps intent at 1,000,000,000, so the increment can reach one past it, which
        // this line rejects. Example: intent 5 becomes 6, and stopping it again keeps 6.
        if (copy.optLong("intent") > 1_000_000_000L) throw new IllegalStateException("Service intent limit");
        // local_enabled must be cleared, because record() rejects a stopped or pending-remove
        // record that is still locally enabled.
        return copy.put("local_enabled", false).put("stopped", true).put("confirmed", false).put("pending", "remove");
    }
}
