/*
 * Stateless checks on request JSON with times in seconds: events validates and trims a snapshot's
 * request list, exact tests one stored record against the expected id, relation, binding and time,
 * and opened validates an open ticket against its record. launch compares counters and a flag.
 */
package nl.evsalio.home;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivateRequestPolicy {
    /**
     * 86400 seconds; the checks allow 300 seconds more, so expires_at may reach current + 86700.
     */
    static final long MAX_TTL = 24 * 60 * 60;
    static final int MAX_EVENTS = 50;

    private PrivateRequestPolicy() {}

    /**
     * Example: pending = completed = 3, action = displayed = 5 and process true give true; pending
     * = -1 gives false.
     */
    static boolean launch(
            final long pending,
            final long completed,
            final long action,
            final long displayed,
            final boolean process) {
        return pending >= 0 && pending == completed && action == displayed && process;
    }
    /**
     * A missing key yields an empty array; a value that is not an array or holds more than 50
     * items throws. One malformed or duplicated event rejects the whole batch, while valid events
     * that have already expired are silently dropped.
     */
    static JSONArray events(final JSONObject snapshot, final long current) throws Exception {
        if (!snapshot.has("request_events")) return new JSONArray();
        final JSONArray raw = snapshot.optJSONArray("request_events");
        final JSONArray safe = new JSONArray();
        if (raw == null || raw.length() > MAX_EVENTS) {
            throw new IllegalArgumentException("Request snapshot");
        }
        final Set<String> identities = new HashSet<>();
        final Set<String> relations = new HashSet<>();
        for (int index = 0; index < raw.length(); ++index) {
            final JSONObject event = raw.optJSONObject(index);
            if (event == null
                    || !NativePolicy.id(event.optString("id"))
                    || !identities.add(event.optString("id"))
                    || !NativePolicy.id(event.optString("relation_id"))
                    || !relations.add(event.optString("relation_id"))
                    || !"pending".equals(event.optString("state"))
                    || !NativeSession.integer(event.opt("expires_at"))
                    || event.optLong("expires_at") <= 0
                    || event.optLong("expires_at") > current + MAX_TTL + 300) {
                throw new IllegalArgumentException("Request event");
            }
            // With current = 1000, expires_at = 1000 is skipped here, while 87701 already threw
            // above because it exceeds 1000 + 86700.
            if (event.getLong("expires_at") <= current) continue;
            // Only these four fields are copied; any other keys of the incoming event are dropped.
            safe.put(new JSONObject()
                    .put("id", event.getString("id"))
                    .put("relation_id", event.getString("relation_id"))
                    .put("state", "pending")
                    .put("expires_at", event.getLong("expires_at")));
        }
        return safe;
    }

    /**
     * Requires expires_at strictly after current and within the window; a record without
     * generation is passed to NativePolicy.current as -1.
     */
    static boolean exact(
            final JSONObject event,
            final String link,
            final String identifier,
            final String relationId,
            final long generation,
            final long current) {
        return event != null
                && NativePolicy.id(identifier)
                && NativePolicy.id(relationId)
                && identifier.equals(event.optString("id"))
                && relationId.equals(event.optString("relation_id"))
                && "pending".equals(event.optString("state"))
                && NativeSession.integer(event.opt("expires_at"))
                && event.optLong("expires_at") > current
                && event.optLong("expires_at") <= current + MAX_TTL + 300
                && NativePolicy.current(
                        generation, event.optLong("generation", -1), link, event.optString("link"));
    }

    /**
     * Returns the ticket URL only if active is the Boolean true itself, both states are pending,
     * the relations match, and the ticket's integer expiry lies after time and not after the
     * record's. The URL must match a fixed https pattern ending in a 32-character token of
     * letters, digits, underscore or hyphen; otherwise null.
     */
    static String opened(final JSONObject access, final JSONObject current, final long time) {
        final String requestUrl = access == null ? null : access.optString("url");
        if (current == null
                || access == null
                || !Boolean.TRUE.equals(access.opt("active"))
                || !"pending".equals(access.optString("state"))
                || !"pending".equals(current.optString("state"))
                || !current.optString("relation_id").equals(access.optString("relation_id"))
                || !NativeSession.integer(access.opt("expires_at"))
                || access.optLong("expires_at") <= time
                || access.optLong("expires_at") > current.optLong("expires_at")
                || requestUrl == null
                || !requestUrl.matches("https://app\\.example/r/[A-Za-z0-9_-]{32}/")) return null;
        return requestUrl;
    }
}
