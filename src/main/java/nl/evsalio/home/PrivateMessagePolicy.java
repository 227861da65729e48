/*
 * Validates message-event lists from a result, merges them with other call and data events, and
 * supplies the matching rules that notifications and open rely on. All times are epoch seconds.
 * events rejects a whole malformed snapshot but silently drops expired entries. exact and opened
 * compare stored records and server responses against the ids, relation, expiry, generation and
 * link they were issued for.
 */
package nl.evsalio.home;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivateMessagePolicy {
    static final int MAX_EVENTS = 96;
    /**
     * One day, 86400 s; with the 300 s slack used below, an expiry may be at most now + 86700.
     */
    static final long MAX_TTL = 24L * 60L * 60L;
    private PrivateMessagePolicy() {}

    /**
     * Example: with now 1000, an expires_at of 1001 through 87700 passes, and 1000 or 87701 fails.
     */
    static boolean event(JSONObject value, long now) {
        return value != null && NativePolicy.id(value.optString("id"))
                && NativePolicy.id(value.optString("notice_id"))
                && NativePolicy.id(value.optString("relation_id"))
                && "pending".equals(value.optString("state"))
                && NativeSession.integer(value.opt("expires_at"))
                && value.optLong("expires_at") > now
                && value.optLong("expires_at") <= now + MAX_TTL + 300L;
    }

    static JSONArray events(JSONObject result, long now) throws Exception {
        if (!result.has("message_events")) return new JSONArray();
        JSONArray source = result.optJSONArray("message_events");
        JSONArray output = new JSONArray();
        // A missing key yields an empty list. A key present but not an array, or holding more than
        // 96 entries, rejects the snapshot.
        if (source == null || source.length() > MAX_EVENTS) throw new IllegalArgumentException("Message snapshot");
        Set<String> events = new HashSet<>(), notices = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject value = source.optJSONObject(i);
            // A malformed entry, a repeated event id or a repeated notice id throws for the whole
            // list. An expiry that is positive but already past still passes this check.
            if (value == null || !NativePolicy.id(value.optString("id")) || !events.add(value.optString("id"))
                    || !NativePolicy.id(value.optString("notice_id")) || !notices.add(value.optString("notice_id"))
                    || !NativePolicy.id(value.optString("relation_id"))
                    || !"pending".equals(value.optString("state"))
                    || !NativeSession.integer(value.opt("expires_at"))
                    || value.optLong("expires_at") <= 0L
                    || value.optLong("expires_at") > now + MAX_TTL + 300L)
                throw new IllegalArgumentException("Message event");
            // Example: now 1000 and expires_at 900 passes the check above but fails event, so the
            // entry is skipped rather than rejected.
            if (!event(value, now)) continue;
            // Each output entry is rebuilt with only these five fields, so extra input keys are
            // dropped.
            output.put(new JSONObject().put("id", value.getString("id"))
                    .put("notice_id", value.getString("notice_id"))
                    .put("relation_id", value.getString("relation_id"))
                    .put("state", "pending")
                    .put("expires_at", value.getLong("expires_at")));
        }
        return output;
    }

    static JSONObject coalesce(JSONObject result, long now) throws Exception {
        JSONArray messages = events(result, now), calls = result.optJSONArray("events");
        if (calls == null) return result;
        Set<String> relations = new HashSet<>();
        for (int i = 0; i < messages.length(); i++) relations.add(messages.getJSONObject(i).getString("relation_id"));
        JSONArray supported = new JSONArray(), data = new JSONArray();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject value = calls.optJSONObject(i);
            // Entries that are not objects, or whose kind is not data, are kept unchanged.
            if (value == null || !"data".equals(value.optString("kind"))) supported.put(calls.get(i));
            else if (!relations.contains(value.optString("relation_id"))) {
                JSONObject event = PrivateDataPolicy.event(value, now);
                if (event != null) data.put(event);
            }
        }
        // The result object is modified in place and also returned.
        return result.put("events", supported).put("message_events", messages).put("data_events", data);
    }

    static boolean exact(JSONObject record, String link, String event, String notice, long generation, long now) {
        return record != null && NativePolicy.id(event) && NativePolicy.id(notice)
                && event.equals(record.optString("id")) && notice.equals(record.optString("notice_id"))
                && NativePolicy.id(record.optString("relation_id"))
                && record.optLong("expires_at") > now
                && NativePolicy.current(generation, record.optLong("generation", -1L), link,
                        record.optString("link"));
    }

    static String opened(JSONObject response, JSONObject snapshot, long now) {
        String url = response == null ? null : response.optString("url");
        // active must be the boolean true itself, not a string. The response expiry must lie in
        // the future and must not exceed the snapshot's expiry.
        return snapshot == null || response == null || !Boolean.TRUE.equals(response.opt("active"))
                || !"pending".equals(response.optString("state"))
                || !snapshot.optString("notice_id").equals(response.optString("notice_id"))
                || !snapshot.optString("relation_id").equals(response.optString("relation_id"))
                || !NativeSession.integer(response.opt("expires_at"))
                || response.optLong("expires_at") <= now
                || response.optLong("expires_at") > snapshot.optLong("expires_at")
                || url == null || !url.matches("https://app\\.example/r/[A-Za-z0-9_-]{32}/") ? null : url;
    }
}
