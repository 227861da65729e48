/*
 * Persists reply actions as a JSON table under reply_actions in the NativeState document, keyed by
 * a random request id. get, existing, queue and update read and write while holding
 * NativeState.LOCK and hand back copies of rows. queue creates a row, and update moves it between
 * queued, uncertain, sent and stopped. current checks that a record's link generation still holds
 * and that its stored wire request is unchanged and not stopped.
 */
package nl.evsalio.home;

import android.content.Context;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

final class ReplyStore {
    private final NativeState store;

    ReplyStore(Context context) {
        store = new NativeState(context);
    }

    JSONObject get(String request) throws Exception {
        // Returns null without reading for a malformed id or while failClosed is set. The toString
        // round trip gives the caller a copy, so edits do not reach stored state.
        if (!NativePolicy.id(request) || NativeState.failClosed) return null;
        synchronized (NativeState.LOCK) {
            JSONObject table = store.read().optJSONObject("reply_actions");
            JSONObject row = table == null ? null : table.optJSONObject(request);
            return row == null ? null : new JSONObject(row.toString());
        }
    }

    /**
     * Finds a still-recoverable row for the same link, generation and event, which lets queue
     * reuse it instead of sending a second reply. Rows without local_generation read as -1.
     */
    JSONObject existing(String link, long generation, String event) throws Exception {
        synchronized (NativeState.LOCK) {
            JSONObject table = store.read().optJSONObject("reply_actions");
            if (table == null) return null;
            for (Iterator<String> ids = table.keys(); ids.hasNext(); ) {
                JSONObject row = table.optJSONObject(ids.next());
                if (row != null && row.optLong("local_generation", -1) == generation
                    && link.equals(row.optString("link"))
                    && event.equals(row.optString("event"))
                    && ReplyPolicy.recoverable(row, System.currentTimeMillis() / 1000)) {
                    return new JSONObject(row.toString());
                }
            }
            return null;
        }
    }

    /**
     * The wire request is built before taking the lock and throws 410 on a bad grant. Under the
     * lock, a changed link generation throws 409, and an existing recoverable row for the event is
     * returned as is. The serialized wire is stored so every retry sends the same request id and
     * token.
     */
    JSONObject queue(JSONObject snapshot, JSONObject event, String text) throws Exception {
        JSONObject selected = snapshot.getJSONObject("_active");
        long generation = snapshot.getLong("_generation");
        String link = selected.getString("native_id");
        JSONObject request = ReplyPolicy.request(event, selected, NativeState.random(16), text);
        long now = System.currentTimeMillis() / 1000;
        synchronized (NativeState.LOCK) {
            if (!store.current(generation, link)) throw new NativeApi.Failure(409);
            // existing locks the same monitor again, which is allowed because Java monitors are
            // reentrant.
            JSONObject existing = existing(link, generation, event.getString("event"));
            if (existing != null) return existing;
            JSONObject state = store.read();
            JSONObject table = state.optJSONObject("reply_actions");
            if (table == null) table = new JSONObject();
            // Only recoverable rows are copied, so every queue call drops sent, stopped and
            // expired rows from the table.
            JSONObject kept = new JSONObject();
            for (Iterator<String> ids = table.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject row = table.optJSONObject(id);
                if (row != null && ReplyPolicy.recoverable(row, now)) kept.put(id, row);
            }
            // With four recoverable rows already kept, a fifth reply is refused with 429.
            if (kept.length() >= 4) throw new NativeApi.Failure(429);
            JSONObject row = new JSONObject().put("request", request.getString("request"))
                .put("wire", request.toString()).put("local_generation", generation)
                .put("link", link).put("event", event.getString("event"))
                .put("expires", event.getJSONObject("reply").getLong("expires"))
                .put("recover_until", now + 86400L)
                .put("created", now).put("state", "queued").put("attempted", false);
            kept.put(row.getString("request"), row);
            state.put("reply_actions", kept);
            store.write(state);
            return new JSONObject(row.toString());
        }
    }

    /**
     * The lock is not taken here, but get takes it for the read. A sent row still counts as
     * current; a missing, altered or stopped row does not.
     */
    boolean current(JSONObject record) throws Exception {
        if (record == null || !store.current(record.optLong("local_generation", -1),
            record.optString("link"))) {
            return false;
        }
        JSONObject saved = get(record.optString("request"));
        return saved != null && saved.optString("wire").equals(record.optString("wire"))
            && !"stopped".equals(saved.optString("state"));
    }

    /**
     * Returns null when the record is no longer current. A row already sent is returned unchanged,
     * so sent is final. An unknown state, a sent state without a receipt, or a receipt that fails
     * ReplyPolicy.receipt against the stored wire throws 503. attempt can only set attempted to
     * true.
     */
    JSONObject update(JSONObject record, String wanted, boolean attempt, JSONObject receipt)
        throws Exception {
        synchronized (NativeState.LOCK) {
            if (!current(record)) return null;
            JSONObject state = store.read();
            JSONObject table = state.getJSONObject("reply_actions");
            JSONObject saved = table.getJSONObject(record.getString("request"));
            if ("sent".equals(saved.optString("state"))) return new JSONObject(saved.toString());
            if (!Arrays.asList("queued", "uncertain", "sent", "stopped").contains(wanted)
                || ("sent".equals(wanted) && receipt == null)) {
                throw new NativeApi.Failure(503);
            }
            if (receipt != null && !ReplyPolicy.receipt(new JSONObject(saved.getString("wire")), receipt)) {
                throw new NativeApi.Failure(503);
            }
            saved.put("state", wanted);
            if (attempt) saved.put("attempted", true);
            if (receipt != null) saved.put("receipt", receipt);
            store.write(state);
            return new JSONObject(saved.toString());
        }
    }

    /**
     * Reads without the lock and returns the stored table object itself, or an empty object when
     * there is none.
     */
    JSONObject all() throws Exception {
        JSONObject table = store.read().optJSONObject("reply_actions");
        return table == null ? new JSONObject() : table;
    }
}
