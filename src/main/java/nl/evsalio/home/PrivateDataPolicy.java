/*
 * Validates private "data" events. events turns a snapshot's data_events into normalised records
 * through event. exact rechecks a stored record against the expected link, ids, generation and
 * clock. opened checks a server "open" response against the stored record and yields its path.
 */
package nl.evsalio.home;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivateDataPolicy {
    private PrivateDataPolicy() {
    }

    /**
     * Only "audio" and "video" count as media; a null kind is not media.
     */
    static boolean media(String kind) {
        return "audio".equals(kind) || "video".equals(kind);
    }

    /**
     * Returns null for anything that is not an answerable ringing data event. The expiry must fall
     * in (now, now + 300]: with now at 1000, 1300 passes but 1000 and 1301 fail.
     */
    static JSONObject event(JSONObject source, long now) throws Exception {
        if (source == null || !"data".equals(source.optString("kind")) ||
                !"ringing".equals(source.optString("state")) ||
                !Boolean.TRUE.equals(source.opt("can_answer")) ||
                !NativePolicy.id(source.optString("id")) ||
                !NativePolicy.id(source.optString("call_id")) ||
                !NativePolicy.id(source.optString("relation_id")) ||
                !NativeSession.integer(source.opt("expires_at")) ||
                source.optLong("expires_at") <= now ||
                source.optLong("expires_at") > now + 300L ||
                CallPolicy.privatePath(source.optString("url")) == null) {
            return null;
        }
        // Only the checked fields are copied, so extra keys in the source never reach storage.
        return new JSONObject()
                .put("id", source.getString("id"))
                .put("call_id", source.getString("call_id"))
                .put("relation_id", source.getString("relation_id"))
                .put("kind", "data")
                .put("state", "ringing")
                .put("url", source.getString("url"))
                .put("expires_at", source.getLong("expires_at"));
    }

    static JSONArray events(JSONObject source, long now) throws Exception {
        JSONArray rows = source.optJSONArray("data_events");
        JSONArray accepted = new JSONArray();
        if (rows == null) {
            return accepted;
        }
        // Over 96 rows, or any bad or duplicate id or call id, rejects the whole snapshot; rows
        // that fail event are only dropped.
        if (rows.length() > 96) {
            throw new IllegalArgumentException("Data snapshot");
        }
        Set<String> ids = new HashSet<>();
        Set<String> calls = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !NativePolicy.id(row.optString("id")) ||
                    !ids.add(row.optString("id")) ||
                    !NativePolicy.id(row.optString("call_id")) ||
                    !calls.add(row.optString("call_id"))) {
                throw new IllegalArgumentException("Data event");
            }
            // The copy leaves the source row unchanged, and can_answer is forced to true so rows
            // are not rejected for lacking it.
            JSONObject copy = new JSONObject(row.toString())
                    .put("can_answer", true);
            JSONObject event = event(copy, now);
            if (event != null) {
                accepted.put(event);
            }
        }
        return accepted;
    }

    /**
     * Uses the same 300-second expiry window as event. A missing generation reads as -1, and
     * NativePolicy.current decides whether the generation and link match.
     */
    static boolean exact(JSONObject candidate, String link, String id,
            String call, long generation, long now) {
        return candidate != null && NativePolicy.id(id) && NativePolicy.id(call) &&
                id.equals(candidate.optString("id")) &&
                call.equals(candidate.optString("call_id")) &&
                NativePolicy.id(candidate.optString("relation_id")) &&
                "data".equals(candidate.optString("kind")) &&
                "ringing".equals(candidate.optString("state")) &&
                NativeSession.integer(candidate.opt("expires_at")) &&
                candidate.optLong("expires_at") > now &&
                candidate.optLong("expires_at") <= now + 300L &&
                CallPolicy.privatePath(candidate.optString("url")) != null &&
                NativePolicy.current(generation, candidate.optLong(
                        "generation", -1), link, candidate.optString("link"));
    }

    /**
     * The response expiry may be shorter than the stored one but never longer.
     */
    static String opened(JSONObject response, JSONObject original, long now) {
        if (response == null || original == null ||
                !Boolean.TRUE.equals(response.opt("active")) ||
                !"ringing".equals(response.optString("state")) ||
                !original.optString("call_id").equals(
                        response.optString("call_id")) ||
                !NativeSession.integer(response.opt("expires_at")) ||
                response.optLong("expires_at") <= now ||
                response.optLong("expires_at") > original.optLong("expires_at")) {
            return null;
        }
        String expected = CallPolicy.privatePath(original.optString("url"));
        String url = response.optString("url");
        // The raw response url must equal the private path derived from the stored url.
        return expected != null && expected.equals(url) ? url : null;
    }

    static boolean explicitLegacyOpen(String state) {
        // Only these two states count as an explicit request to open.
        return "show".equals(state) || "answer".equals(state);
    }
}
