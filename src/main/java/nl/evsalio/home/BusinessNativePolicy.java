/*
 * Checks the JSON shapes that pass between the page, the stored business notification records and
 * the server, and builds the status object the page sees. Small predicates (hex, integer, time,
 * business, role, mode, proof) are combined into whole-object checks: request for outgoing bodies,
 * context and response for server replies, and record for stored state. scope and matches tie a
 * server reply to a record by identity and intent. projection merges the record, a reply and the
 * device flags into one view. stop returns a stopped copy of a record with a bumped intent, and it
 * throws if the source record fails validation.
 */
package nl.evsalio.home;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

final class BusinessNativePolicy {
    static final String WEB = "https://app.example/business/api.php";
    static final String ENDPOINT = "https://app.example/business/native.php";
    static final long MAX_INTENT = 1_000_000_000L;
    static final long RENEW_WINDOW = 86_400L * 7L;
    static final int MAX_RECORDS = 100;
    static final int MAX_ACTIVE = 20;
    private BusinessNativePolicy() {}

    /**
     * Only lowercase hex passes, and the length must be exactly count; numbers, JSONObject.NULL
     * and other non-strings fail.
     */
    static boolean hex(Object value, int count) {
        return value instanceof String && ((String) value).matches("[a-f0-9]{" + count + "}");
    }

    /**
     * Both bounds are inclusive. The type test is left to NativeSession.integer, and the value is
     * then read as a Number.
     */
    static boolean integer(Object value, long min, long max) {
        return NativeSession.integer(value)
                && ((Number) value).longValue() >= min && ((Number) value).longValue() <= max;
    }
    /**
     * Accepts whole seconds from 1 up to and including 4_102_444_800, so zero and negative values
     * fail.
     */
    static boolean time(Object value) { return integer(value, 1L, 4_102_444_800L); }
    /**
     * Only the JSONObject.NULL sentinel counts as an absent time; a plain Java null from a missing
     * key is passed on to time.
     */
    static boolean optionalTime(Object value) { return value == JSONObject.NULL || time(value); }
    /**
     * A one-letter prefix g or b, a colon, then exactly 32 lowercase hex digits.
     */
    static boolean business(Object value) {
        return value instanceof String && ((String) value).matches("[gb]:[a-f0-9]{32}");
    }
    static boolean role(Object value) {
        return "owner".equals(value) || "operator".equals(value);
    }
    static boolean mode(Object value) { return "important".equals(value) || "all".equals(value); }
    /**
     * A null record, or one without a mode key, reads as "important".
     */
    static String mode(JSONObject record) {
        return record != null ? record.optString("mode", "important") : "important";
    }
    /**
     * Needs the "bn1." prefix, one non-empty base64url segment and a final segment of exactly 43
     * base64url characters, all within 2,048 characters.
     */
    static boolean proof(Object value) {
        return value instanceof String && ((String) value).length() <= 2_048
                && ((String) value).matches("bn1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]{43}");
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters. Each byte is
     * split into its high and low nibble, so the byte 0x0f becomes "0f" and keeps its leading
     * zero.
     */
    static String hash(String value) throws Exception {
        final byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        final StringBuilder out = new StringBuilder(64);
        for (final byte item : bytes) out.append(Character.forDigit((item >>> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        return out.toString();
    }
    /**
     * Neither a 32-hex actor nor a valid business id can contain "/", so the joined string splits
     * back into its two parts in only one way before it is hashed.
     */
    static String key(String actor, String business) throws Exception {
        if (!hex(actor, 32) || !business(business)) throw new IllegalArgumentException("Business identity");
        return hash(actor + "/" + business);
    }
    /**
     * A URL must pass NavigationPolicy.trusted, have the raw path /business/ or
     * /business/index.php, and carry no query at all; a URL that does not parse yields false.
     */
    static boolean page(String url) {
        if (!NavigationPolicy.trusted(url)) return false;
        try {
            final URI uri = new URI(url);
            return ("/business/".equals(uri.getRawPath()) || "/business/index.php".equals(uri.getRawPath()))
                    && uri.getRawQuery() == null;
        } catch (Exception error) {
            return false;
        }
    }

    static boolean request(JSONObject body) {
        if (body == null || !integer(body.opt("v"), 1L, 1L) || !hex(body.opt("request"), 32)
                || !hex(body.opt("actor"), 32) || !business(body.opt("business"))) return false;
        final String action = body.optString("action");
        // status and stop carry exactly the five keys v, request, actor, business and action, so
        // any extra key rejects them.
        if ("status".equals(action) || "stop".equals(action)) return body.length() == 5;
        // Every other action must carry manual as a literal true, not a truthy string.
        if (!Boolean.TRUE.equals(body.opt("manual"))) return false;
        // test adds only manual, for six keys; enable and preference also add a preference of
        // important or all, for seven keys.
        if ("test".equals(action)) return body.length() == 6;
        return ("enable".equals(action) || "preference".equals(action))
                && body.length() == 7 && mode(body.opt("preference"));
    }
    /**
     * Accepts 20 to 4,096 characters drawn from letters, digits, colon, underscore and hyphen.
     */
    static boolean token(String value) {
        return value != null && value.matches("[A-Za-z0-9:_-]{20,4096}");
    }
    /**
     * A wake message has exactly the five keys v, type, domain, native_id and event. The map holds
     * strings, so the version is compared as "1".
     */
    static boolean wake(Map<String, String> data) {
        return data != null && data.size() == 5 && "1".equals(data.get("v")) && "wake".equals(data.get("type"))
                && "business".equals(data.get("domain")) && hex(data.get("native_id"), 32)
                && hex(data.get("event"), 32);
    }

    /**
     * Checks the identity fields shared by context, response, scope and record; extra keys are
     * allowed here because the callers enforce their own key counts.
     */
    static boolean identity(JSONObject value) {
        return value != null && hex(value.opt("actor"), 32) && business(value.opt("business"))
                && role(value.opt("role")) && integer(value.opt("epoch"), 1L, 4_102_444_800L)
                && hex(value.opt("scope"), 64) && hex(value.opt("native_id"), 32);
    }

    /**
     * Requires exactly 16 keys and the ordering server_now < enroll_until <= until. For example,
     * server_now 100 with enroll_until 150 and until 200 passes, but enroll_until 250 fails.
     */
    static boolean context(JSONObject value) {
        return value != null && value.length() == 16 && Boolean.TRUE.equals(value.opt("ok"))
                && integer(value.opt("schema"), 1L, 1L) && integer(value.opt("protocol"), 1L, 1L)
                && time(value.opt("server_now")) && value.opt("server_ready") instanceof Boolean
                && Boolean.TRUE.equals(value.opt("eligible")) && identity(value)
                && time(value.opt("until")) && value.optLong("until") > value.optLong("server_now")
                && time(value.opt("enroll_until")) && value.optLong("enroll_until") > value.optLong("server_now")
                && value.optLong("enroll_until") <= value.optLong("until")
                && proof(value.opt("remove_proof")) && optionalTime(value.opt("worker_at"));
    }

    /**
     * A test result has exactly five keys; accepted_at and processed_at may be JSON null until
     * those steps happen.
     */
    static boolean test(JSONObject value) {
        return value != null && value.length() == 5 && hex(value.opt("id"), 32)
                && value.optString("status").matches("queued|accepted|processed|retry|failed|expired")
                && time(value.opt("requested_at")) && optionalTime(value.opt("accepted_at"))
                && optionalTime(value.opt("processed_at"));
    }

    /**
     * Builds the one allowed link from the business id, with its colon percent-encoded. For "b:"
     * plus 32 hex digits, the link is ...beheer.php?business=b%3A followed by the same hex,
     * optionally followed by &job= and 32 hex digits. Escaping the dots and "?" makes them match
     * literally.
     */
    static boolean openUrl(String url, String business) {
        if (!business(business) || url == null) return false;
        final String expected = "https://app.example/service/beheer.php?business="
                + business.substring(0, 1) + "%3A" + business.substring(2);
        return url.matches(expected.replace(".", "\\.").replace("?", "\\?") + "(?:&job=[a-f0-9]{32})?");
    }

    /**
     * First checks that exactly 25 keys are present and that each field has a valid type; the
     * blocks below add the rules that span several fields.
     */
    static boolean response(JSONObject value) {
        if (value == null || value.length() != 25 || !Boolean.TRUE.equals(value.opt("ok"))
                || !integer(value.opt("schema"), 1L, 1L) || !integer(value.opt("protocol"), 1L, 1L)
                || !time(value.opt("server_now")) || !(value.opt("server_ready") instanceof Boolean)
                || !(value.opt("eligible") instanceof Boolean) || !(value.opt("enabled") instanceof Boolean)
                || !identity(value) || !integer(value.opt("intent"), 1L, MAX_INTENT)
                || (value.opt("generation") != JSONObject.NULL && !hex(value.opt("generation"), 32))
                || !optionalTime(value.opt("until")) || !optionalTime(value.opt("app_processed"))
                || !optionalTime(value.opt("last_attempt"))
                || !optionalTime(value.opt("last_accepted"))
                || !value.optString("status").matches("off|ready|pending|accepted|retry|failed|configuration_changed|expired|retired")
                || !value.optString("preference").matches("none|important|all")
                || (value.opt("test") != JSONObject.NULL && !test(value.optJSONObject("test")))) return false;

        // An event must be an object with four keys, expire after server_now and no later than
        // until, have final set to false, and come with enabled true. A null until reads as 0
        // here, so any event also needs a real until.
        final JSONObject event = value.optJSONObject("event");
        if (event != null) {
            if (event.length() != 4 || !hex(event.opt("id"), 32)
                    || !integer(event.opt("revision"), 1L, MAX_INTENT)
                    || !time(event.opt("expires")) || event.optLong("expires") <= value.optLong("server_now")
                    || event.optLong("expires") > value.optLong("until")
                    || !Boolean.FALSE.equals(event.opt("final")) || !value.optBoolean("enabled")) return false;
        } else if (value.opt("event") != JSONObject.NULL) return false;

        // open_event and open_url count as a pair: if either is non-null, both must validate
        // against this business, and enabled must be true.
        final boolean hasOpen = value.opt("open_event") != JSONObject.NULL
                || value.opt("open_url") != JSONObject.NULL;
        if (hasOpen && (!hex(value.opt("open_event"), 32)
                || !openUrl(value.optString("open_url"), value.optString("business"))
                || !value.optBoolean("enabled"))) return false;
        // An enabled reply must carry a generation, be eligible, have until after server_now, and
        // have a preference other than none.
        if (value.optBoolean("enabled") && (!hex(value.opt("generation"), 32)
                || !value.optBoolean("eligible") || value.optLong("until") <= value.optLong("server_now")
                || !mode(value.opt("preference")))) return false;
        // A retired status is accepted only when everything is off: not enabled, not eligible,
        // preference none, no event and no open link.
        return !"retired".equals(value.optString("status")) || (!value.optBoolean("enabled")
                && !value.optBoolean("eligible") && "none".equals(value.optString("preference"))
                && event == null && !hasOpen);
    }

    /**
     * Both sides must pass identity and agree on all six identity fields, so a reply belongs to
     * exactly one actor, business, device, epoch and role.
     */
    static boolean scope(JSONObject left, JSONObject right) {
        return identity(left) && identity(right)
                && left.optString("actor").equals(right.optString("actor"))
                && left.optString("business").equals(right.optString("business"))
                && left.optString("native_id").equals(right.optString("native_id"))
                && left.optString("scope").equals(right.optString("scope"))
                && left.optLong("epoch") == right.optLong("epoch")
                && left.optString("role").equals(right.optString("role"));
    }

    /**
     * A reply only counts for the record's current intent; a record at intent 5 ignores a reply
     * for intent 4. When enabled, the reply's preference must also equal the record's mode, which
     * defaults to important.
     */
    static boolean matches(JSONObject record, JSONObject response) {
        return response(response) && scope(record, response)
                && record.optLong("intent") == response.optLong("intent")
                && (!response.optBoolean("enabled")
                || mode(record).equals(response.optString("preference")));
    }

    /**
     * Returns the same object, not a copy, or null. stopped excludes local_enabled; a pending
     * remove excludes local_enabled; a pending preference needs local_enabled and not stopped.
     */
    static JSONObject record(JSONObject value) {
        if (value == null || !hex(value.opt("actor"), 32) || !business(value.opt("business"))
                || !hex(value.opt("native_id"), 32) || !hex(value.opt("credential"), 64)
                || !integer(value.opt("intent"), 1L, MAX_INTENT)
                || !integer(value.opt("notify_protocol"), 1L, 1L)
                || !mode(value.opt("mode")) || !(value.opt("local_enabled") instanceof Boolean)
                || !(value.opt("stopped") instanceof Boolean) || !(value.opt("confirmed") instanceof Boolean)
                || !value.optString("pending").matches("none|enable|preference|remove")
                || !optionalTime(value.opt("until"))
                || (value.optBoolean("stopped") && value.optBoolean("local_enabled"))
                || ("remove".equals(value.optString("pending")) && value.optBoolean("local_enabled"))
                || ("preference".equals(value.optString("pending"))
                && (!value.optBoolean("local_enabled") || value.optBoolean("stopped")))) return null;
        // A complete record also carries the identity fields, a proof, an enroll_until time and a
        // 64-hex login_hash.
        final boolean complete = identity(value) && proof(value.opt("proof"))
                && time(value.opt("enroll_until")) && hex(value.opt("login_hash"), 64);
        // Records without a signed identity are only kept as stopped, never-sent stubs.
        if (!complete && !(value.optBoolean("never_sent") && !value.optBoolean("local_enabled")
                && value.optBoolean("stopped") && "none".equals(value.optString("pending")))) return null;
        return value;
    }

    /**
     * until must lie strictly after now, so a record whose until equals now is no longer live.
     */
    static boolean live(JSONObject value, long now) {
        return record(value) != null && value.optBoolean("local_enabled")
                && !value.optBoolean("stopped") && !value.isNull("until") && value.optLong("until") > now;
    }

    /**
     * The fields are not validated here, so two records that both lack a field compare as equal on
     * it ("" or 0).
     */
    static boolean same(JSONObject target, JSONObject record) {
        return target != null && record != null && target.optString("actor").equals(record.optString("actor"))
                && target.optString("business").equals(record.optString("business"))
                && target.optString("native_id").equals(record.optString("native_id"))
                && target.optString("scope").equals(record.optString("scope"))
                && target.optString("login_hash").equals(record.optString("login_hash"))
                && target.optLong("intent") == record.optLong("intent");
    }

    static JSONObject projection(JSONObject record, JSONObject response, boolean permission,
                                 boolean channel, boolean failed, long now) throws Exception {
        // A fresh reply is used first; otherwise the reply stored under the record's "reply" key
        // is used for acknowledgement data, but only if it still matches the record.
        final JSONObject fresh = matches(record, response) ? response : null;
        final JSONObject ack = fresh != null ? fresh : (record != null && matches(record, record.optJSONObject("reply"))
                ? record.optJSONObject("reply") : null);
        // A response that passes context supplies server_ready, eligible and until even when it
        // does not match the record.
        final JSONObject sync = context(response) ? response : fresh;
        // failed forces the stopped view whatever the record says.
        final boolean stopped = failed || (record != null && record.optBoolean("stopped"));
        final boolean local = live(record, now) && !stopped;
        final String pending = record == null ? "none" : record.optString("pending", "none");
        final String stopReason = record == null ? "" : record.optString("stop_reason");
        // Delivery is chosen in this order: when stopped, account_changed, revoked or expired is
        // taken from stop_reason, and any other reason shows off; then pending; then the
        // acknowledged status. Retired is shown as revoked, and an unstopped record whose until is
        // at or before now shows expired, for example until 100 at now 100.
        String delivery = "off";
        if (stopped) delivery = stopReason.matches("account_changed|revoked|expired") ? stopReason : "off";
        else if (!"none".equals(pending)) delivery = "pending";
        else if (ack != null) delivery = ack.optString("status");
        if ("retired".equals(delivery)) delivery = "revoked";
        if (record != null && !record.isNull("until") && record.optLong("until") <= now && !stopped) {
            delivery = "expired";
        }
        // Acknowledgement timestamps and test results are shown only when nothing is pending and
        // the record is not stopped.
        final boolean current = "none".equals(pending) && !stopped;
        final Object until = sync != null ? sync.opt("until")
                : (record == null ? JSONObject.NULL : record.opt("until"));
        // enabled needs a live, current record, the permission, the channel and a fresh matching
        // reply that reports enabled; a stored reply alone never turns it on.
        return new JSONObject()
                .put("protocol", 1)
                .put("permission", permission ? "granted" : "not_granted")
                .put("channel_enabled", channel)
                .put("server_ready", sync != null && sync.optBoolean("server_ready"))
                .put("eligible", sync != null && sync.optBoolean("eligible"))
                .put("local_enabled", local)
                .put("enabled", local && current && permission && channel
                        && fresh != null && fresh.optBoolean("enabled"))
                .put("stopped", stopped)
                .put("pending", pending)
                .put("until", until == null ? JSONObject.NULL : until)
                .put("preference", record != null && !stopped ? mode(record) : "none")
                .put("intent", record == null ? 0L : record.optLong("intent"))
                .put("delivery", new JSONObject()
                        .put("status", delivery)
                        .put("accepted_at", current && ack != null
                                ? ack.opt("last_accepted") : JSONObject.NULL)
                        .put("processed_at", current && ack != null
                                ? ack.opt("app_processed") : JSONObject.NULL))
                .put("test", current && ack != null ? ack.opt("test") : JSONObject.NULL);
    }

    /**
     * Works on a deep copy made through a toString round trip, so the caller's object is left
     * unchanged.
     */
    static JSONObject stop(JSONObject source, String reason) throws Exception {
        if (record(source) == null) throw new IllegalArgumentException("Business record");
        final JSONObject value = new JSONObject(source.toString());
        // Intent rises only on the first stop, so stopping an already stopped record keeps its
        // intent. addExact throws on long overflow, and min holds the value at MAX_INTENT.
        if (!value.optBoolean("stopped")) {
            value.put("intent", Math.min(MAX_INTENT, Math.addExact(value.getLong("intent"), 1L)));
        }
        if (value.optLong("intent") > MAX_INTENT) throw new IllegalStateException("Business intent limit");
        // A never_sent record ends with pending none, which matches the stub shape that record
        // still accepts; any other record queues a remove.
        value.put("local_enabled", false).put("stopped", true).put("confirmed", false)
                .put("pending", value.optBoolean("never_sent") ? "none" : "remove")
                .put("stop_reason", reason);
        // Drops the shown notification state and the sent token so that none of it outlives the
        // stop.
        value.remove("notification");
        value.remove("shown_event");
        value.remove("shown_generation");
        value.remove("sent_token");
        return value;
    }
}
