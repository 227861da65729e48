/*
 * Keeps per-capability wait-notification records in a JSON state held by WaitNativeState and
 * reconciles them with the server through NativeApi wait calls. Calls such as enable, preference,
 * stop and test check and change records under WaitNativeState.LOCK, then call schedule. schedule
 * raises a requested_pass counter and asks WaitNativeScheduler for a run, and work carries out a
 * resumable pass that subscribes, syncs, removes and acknowledges events for each record. Each
 * record carries an intent counter that rises when an existing record is re-enabled or changes
 * mode, and apply refuses replies that do not echo that intent and native_id. A failed write
 * during stop sets WaitNativeState.failClosed, after which receiving reports false and enable,
 * preference, apply, schedule and work refuse to act.
 */
package nl.evsalio.home;

import android.content.Context;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class WaitNativeEngine {
    static final Object SYNC = new Object();

    /**
     * Carries a short code such as BUSY, STOPPED or LIMIT for callers to branch on, while the
     * exception message is the same for every code.
     */
    static final class Problem extends Exception {
        final String code;
        Problem(String code) {
            super("Wait receiving unavailable");
            this.code = code;
        }
    }

    private WaitNativeEngine() {}

    /**
     * Many entry points return early when this is false, so they do nothing before any wait state
     * has been stored.
     */
    static boolean used(Context context) {
        return new WaitNativeState(context).exists();
    }

    /**
     * Returns a copy of the stored record, reparsed from its text under the lock, or null when
     * there is none. Callers may edit the copy without touching stored state, and current later
     * compares it with the stored record through WaitNativePolicy.same to detect a concurrent
     * change.
     */
    static JSONObject entry(Context context, String capability) throws Exception {
        synchronized (WaitNativeState.LOCK) {
            JSONObject root = new WaitNativeState(context).read();
            JSONObject entries = root.getJSONObject("entries");
            JSONObject entry = entries.optJSONObject(WaitNativePolicy.key(capability));
            return entry == null ? null : new JSONObject(entry.toString());
        }
    }

    /**
     * True when some stored record is live at the current time in epoch seconds; fail-closed mode,
     * absent state and any read error all count as not receiving.
     */
    static boolean receiving(Context context) {
        if (WaitNativeState.failClosed || !used(context)) return false;
        try {
            long now = System.currentTimeMillis() / 1000;
            for (JSONObject entry : entries(context)) {
                if (WaitNativePolicy.live(entry, now)) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Copies every record while holding the lock, so the list is a snapshot that later writes do
     * not alter and that work can filter and sort freely.
     */
    static List<JSONObject> entries(Context context) throws Exception {
        synchronized (WaitNativeState.LOCK) {
            JSONObject root = new WaitNativeState(context).read();
            JSONObject entries = root.getJSONObject("entries");
            List<JSONObject> out = new ArrayList<>();
            java.util.Iterator<String> keys = entries.keys();
            while (keys.hasNext()) out.add(new JSONObject(entries.getJSONObject(keys.next()).toString()));
            return out;
        }
    }

    /**
     * Protocol 1 form of the status query.
     */
    static JSONObject inspect(String capability, BooleanSupplier active) throws Exception { return inspect(capability, active, 1); }

    /**
     * An invalid capability is refused before any network call. The protocol field is sent only
     * for protocol 2, so protocol 1 requests carry none.
     */
    static JSONObject inspect(String capability, BooleanSupplier active, int protocol) throws Exception {
        if (!WaitNativePolicy.capability(capability)) throw new Problem("INVALID_REQUEST");
        JSONObject body = new JSONObject().put("op", "native_status").put("capability", capability);
        if (protocol == 2) body.put("protocol", 2);
        return new NativeApi(active, () -> null).waitCall(body);
    }

    /**
     * A missing or never-sent record falls back to the credential-free native_status query at the
     * record's protocol. Otherwise a native_sync with the record's credentials is sent, and the
     * reply must pass matches or RETRY is thrown.
     */
    static JSONObject status(Context context, String capability, BooleanSupplier active) throws Exception {
        JSONObject entry = entry(context, capability);
        if (entry == null || entry.optBoolean("never_sent")) return inspect(capability, active, WaitNativePolicy.protocol(entry));
        JSONObject status = new NativeApi(active, () -> null).waitCall(body("native_sync", entry));
        if (!matches(entry, status)) throw new Problem("RETRY");
        return status;
    }

    /**
     * Hands the stored record, the verified reply passed in, notification permission, channel
     * state, fail-closed mode and the current second to WaitNativePolicy.projection, which builds
     * the result.
     */
    static JSONObject state(Context context, String capability, JSONObject verified) throws Exception {
        return WaitNativePolicy.projection(entry(context, capability), verified,
            NativeEngine.notificationsAllowed(context), WaitNativeNotifications.channelEnabled(context),
            WaitNativeState.failClosed, System.currentTimeMillis() / 1000);
    }

    /**
     * Same as status, but always at protocol 2 for both the fallback query and the sync, whatever
     * protocol the record stores.
     */
    static JSONObject status2(Context context, String capability, BooleanSupplier active) throws Exception {
        JSONObject entry = entry(context, capability);
        if (entry == null || entry.optBoolean("never_sent")) return inspect(capability, active, 2);
        JSONObject status = new NativeApi(active, () -> null).waitCall(
            body("native_sync", entry).put("protocol", 2));
        if (!matches(entry, status)) throw new Problem("RETRY");
        return status;
    }
    /**
     * Protocol 2 counterpart of state, built by projection2 from the same inputs.
     */
    static JSONObject state2(Context context, String capability, JSONObject verified) throws Exception {
        return WaitNativePolicy.projection2(entry(context, capability), verified,
            NativeEngine.notificationsAllowed(context), WaitNativeNotifications.channelEnabled(context),
            WaitNativeState.failClosed, System.currentTimeMillis() / 1000);
    }
    /**
     * Unchecked protocol 1 enable, with no expected record; the mode is left to the stored one, or
     * all.
     */
    static void enable(Context context, String capability, JSONObject ticket, boolean browser) throws Exception { enable(context, capability, ticket, browser, 1, null, null, false); }
    /**
     * Checked enable: it fails with BUSY, or STOPPED for a stopped record, unless the stored
     * record equals expected, or is absent when expected is null.
     */
    static void enableChecked(Context context, String capability, JSONObject ticket, boolean browser, int protocol, String mode, JSONObject expected) throws Exception { enable(context, capability, ticket, browser, protocol, mode, expected, true); }
    /**
     * Checks run from request shape to ticket, server readiness, permission and channel, each with
     * its own code, and all before the lock, so a refused request never reads or writes state.
     */
    private static void enable(Context context, String capability, JSONObject ticket, boolean browser, int protocol, String mode, JSONObject expected, boolean checked) throws Exception {
        // Protocol 2 is accepted only on the browser path, with a valid mode and a ticket that
        // passes the protocol 2 response check.
        if (protocol == 2 && (!browser || !WaitNativePolicy.mode(mode) || !WaitNativePolicy.response(ticket, 2))) throw new Problem("INVALID_REQUEST");
        // The ticket's until must be later than the server_now it reports: until 1000 with
        // server_now 1000 is refused, while until 1001 passes.
        if (!WaitNativePolicy.response(ticket) || !ticket.optBoolean("eligible") || ticket.optLong("until") <= ticket.optLong("server_now")) throw new Problem("TICKET_UNAVAILABLE");
        if (!ticket.optBoolean("server_ready") || !NativeEngine.configured()) throw new Problem("UNAVAILABLE");
        if (!NativeEngine.notificationsAllowed(context)) throw new Problem("PERMISSION_REQUIRED");
        if (!WaitNativeNotifications.channelEnabled(context)) throw new Problem("CHANNEL_DISABLED");
        synchronized (WaitNativeState.LOCK) {
            // Rechecked inside the lock because a failed stop can set fail-closed mode between
            // calls.
            if (WaitNativeState.failClosed) throw new Problem("UNAVAILABLE");
            WaitNativeState state = new WaitNativeState(context);
            JSONObject root = state.read();
            JSONObject entries = root.getJSONObject("entries");
            // Expired records are dropped from the in-memory copy so they do not count against the
            // limits; this is persisted only if the call reaches the write below.
            prune(entries);
            String key = WaitNativePolicy.key(capability);
            JSONObject existing = entries.optJSONObject(key);
            if (checked && (expected == null ? existing != null : !WaitNativePolicy.same(existing, expected))) throw new Problem(existing != null && existing.optBoolean("stopped") ? "STOPPED" : "BUSY");
            // Only the browser path may revive a stopped record.
            if (existing != null && existing.optBoolean("stopped") && !browser) throw new Problem("STOPPED");
            // Protocol 2 is sticky: once a record uses it, a later protocol 1 enable keeps it. The
            // mode comes from the request for protocol 2, else from the record, else defaults to
            // all.
            int targetProtocol = protocol == 2 || WaitNativePolicy.protocol(existing) == 2 ? 2 : 1;
            String targetMode = protocol == 2 ? mode : existing != null ? WaitNativePolicy.mode(existing) : "all";
            int live = 0; long now = System.currentTimeMillis() / 1000;
            java.util.Iterator<String> it = entries.keys();
            while (it.hasNext()) if (WaitNativePolicy.live(entries.getJSONObject(it.next()), now)) live++;
            // Because && binds tighter than ||, this refuses a new record when MAX_RECORDS are
            // already stored, or a record that is not live when the live count has reached
            // MAX_ACTIVE. An existing live record is never refused here.
            if (existing == null && entries.length() >= WaitNativePolicy.MAX_RECORDS || !WaitNativePolicy.live(existing, now) && live >= WaitNativePolicy.MAX_ACTIVE) throw new Problem("LIMIT");
            // When the record is already enabled at the wanted protocol and mode, and on the
            // browser path still has an enable pending, nothing is rewritten and the intent stays
            // the same. The token request and scheduling after the lock still run.
            boolean same = existing != null && existing.optBoolean("local_enabled") && !existing.optBoolean("stopped") && (!browser || "enable".equals(existing.optString("pending"))) && targetProtocol == WaitNativePolicy.protocol(existing) && targetMode.equals(WaitNativePolicy.mode(existing));
            if (existing == null) {
                // queue_id is the second dot-separated part of the capability, so a capability
                // with no dot makes this index throw. A new record starts at intent 1 with
                // never_sent set, so status uses the credential-free query until the first
                // subscribe.
                existing = new JSONObject().put("capability", capability).put("queue_id", capability.split("\\.")[1])
                    .put("native_id", WaitNativeState.random(16)).put("credential", WaitNativeState.random(32))
                    .put("intent", 1).put("never_sent", true);
            } else if (!same) {
                if (!browser) throw new Problem("STOPPED");
                // addExact throws on overflow. The cap check below throws LIMIT before the write,
                // so the raised intent is not persisted.
                existing.put("intent", Math.addExact(existing.getLong("intent"), 1L));
                if (existing.optLong("intent") > 1000000000L) throw new Problem("LIMIT");
            }
            if (!same) {
                // Clearing confirmed and setting pending to enable makes the next work pass
                // subscribe again, and until is taken from the ticket.
                existing.put("local_enabled", true).put("stopped", false).put("confirmed", false).put("pending", "enable")
                    .put("until", ticket.getLong("until"));
                existing.remove("notification");
                existing.remove("shown_event");
                if (targetProtocol == 2) existing.put("notify_protocol", 2).put("mode", targetMode);
                entries.put(key, existing);
                state.write(root);
            }
        }
        // Runs only after the record is stored, so the token request and the pass requested by
        // schedule see the enabled record; requestToken does nothing unless some record is live.
        WaitNativeNotifications.channel(context);
        NativeEngine.refreshFirebase(context);
        requestToken(context);
        schedule(context, false);
    }

    /**
     * Changes the mode of a live record, which also moves it to protocol 2; the server learns of
     * it through native_preference in the next work pass.
     */
    static void preference(Context context, String capability, String mode) throws Exception {
        if (!WaitNativePolicy.mode(mode)) throw new Problem("INVALID_REQUEST");
        synchronized (WaitNativeState.LOCK) {
            if (WaitNativeState.failClosed) throw new Problem("UNAVAILABLE");
            WaitNativeState state = new WaitNativeState(context);
            JSONObject root = state.read();
            JSONObject entry = root.getJSONObject("entries").optJSONObject(WaitNativePolicy.key(capability));
            if (entry != null && entry.optBoolean("stopped")) throw new Problem("STOPPED");
            // Stopped records report STOPPED before the liveness check, so a stop is not reported
            // as an unavailable ticket.
            if (!WaitNativePolicy.live(entry, System.currentTimeMillis() / 1000)) throw new Problem("TICKET_UNAVAILABLE");
            if ("enable".equals(entry.optString("pending"))) throw new Problem("BUSY");
            if (WaitNativePolicy.protocol(entry) == 2 && mode.equals(WaitNativePolicy.mode(entry))) {
                // Same mode already stored: only reschedule while a preference update is still pending
                if (!"preference".equals(entry.optString("pending"))) return;
            } else {
                // Each mode change raises the intent, so a reply to an older request fails the
                // intent comparison in matches.
                long intent = Math.addExact(entry.getLong("intent"), 1L);
                if (intent > 1000000000L) throw new Problem("LIMIT");
                entry.put("intent", intent).put("notify_protocol", 2).put("mode", mode).put("confirmed", false).put("pending", "preference");
                state.write(root);
            }
        }
        schedule(context, false);
    }

    /**
     * Requests a test notification for a live record that is confirmed and has nothing pending,
     * then applies the reply as a sync would.
     */
    static JSONObject test(Context context, String capability, String request, BooleanSupplier active) throws Exception {
        // The request id is checked with WaitNativePolicy.hex before any state is read.
        if (!WaitNativePolicy.hex(request, 32)) throw new Problem("INVALID_REQUEST");
        JSONObject entry = entry(context, capability);
        if (entry != null && entry.optBoolean("stopped")) throw new Problem("STOPPED");
        if (!WaitNativePolicy.live(entry, System.currentTimeMillis() / 1000)) throw new Problem("TICKET_UNAVAILABLE");
        if (!"none".equals(entry.optString("pending")) || !entry.optBoolean("confirmed")) throw new Problem("BUSY");
        if (!NativeEngine.notificationsAllowed(context)) throw new Problem("PERMISSION_REQUIRED");
        if (!WaitNativeNotifications.channelEnabled(context)) throw new Problem("CHANNEL_DISABLED");
        // The guard is handed to NativeApi and checked again after the reply. It needs the stored
        // record to still equal this snapshot, be live, and have permission and channel enabled.
        BooleanSupplier guard = () -> active.getAsBoolean() && current(context, entry, true);
        JSONObject response = new NativeApi(guard, () -> null).waitCall(body("native_test", entry).put("protocol", 2)
            .put("intent", entry.getLong("intent")).put("request_id", request));
        // A reply that comes after the record changed, or that apply refuses, is reported as
        // STOPPED whatever the change was.
        if (!guard.getAsBoolean() || !apply(context, entry, response, false)) throw new Problem("STOPPED");
        synchronized (WaitNativeState.LOCK) {
            WaitNativeState state = new WaitNativeState(context);
            JSONObject root = state.read();
            JSONObject currentEntry = root.getJSONObject("entries").optJSONObject(WaitNativePolicy.key(capability));
            // Reread under the lock so that protocol and mode are set only on the record the test
            // ran against.
            if (!WaitNativePolicy.same(currentEntry, entry) || currentEntry.optBoolean("stopped")) throw new Problem("STOPPED");
            currentEntry.put("notify_protocol", 2).put("mode", WaitNativePolicy.mode(entry));
            state.write(root);
        }
        return response;
    }

    /**
     * Marks the capability stopped locally. When no record exists, a stopped placeholder is
     * stored, which blocks later non-browser enables.
     */
    static void stop(Context context, String capability) throws Exception {
        synchronized (WaitNativeState.LOCK) {
            WaitNativeState state = new WaitNativeState(context);
            JSONObject root = state.read();
            JSONObject entries = root.getJSONObject("entries");
            prune(entries);
            String key = WaitNativePolicy.key(capability);
            JSONObject entry = entries.optJSONObject(key);
            if (entry == null) {
                if (entries.length() >= WaitNativePolicy.MAX_RECORDS) throw new Problem("LIMIT");
                // until is null, which prune and expire skip, so the placeholder stays. pending is
                // none because nothing was sent to the server.
                entry = new JSONObject().put("capability", capability).put("queue_id", capability.split("\\.")[1])
                    .put("native_id", WaitNativeState.random(16)).put("credential", WaitNativeState.random(32))
                    .put("intent", 1).put("never_sent", true).put("until", JSONObject.NULL)
                    .put("local_enabled", false).put("stopped", true).put("confirmed", false).put("pending", "none");
            } else {
                entry = WaitNativePolicy.stop(entry);
                // A record never sent to the server needs no native_remove, so its pending work is
                // cleared.
                if (entry.optBoolean("never_sent")) entry.put("pending", "none");
            }
            entry.remove("notification");
            entry.remove("shown_event");
            entries.put(key, entry);
            // If the stop cannot be persisted, fail-closed mode is set and every notification is
            // cancelled, because stored state would still show the record enabled; the error is
            // then rethrown.
            try { state.write(root); } catch (Exception error) {
                WaitNativeState.failClosed = true;
                WaitNativeNotifications.cancelAll(context);
                throw error;
            }
            // Only this record's notification is cancelled, and only after the write succeeded.
            WaitNativeNotifications.cancel(context, entry.getString("native_id"));
        }
        // Scheduling lets the next pass send any removal that WaitNativePolicy.stop left pending.
        NativeEngine.refreshFirebase(context);
        schedule(context, false);
    }

    /**
     * Stops every record in one write and drops pending_open; it does nothing when no state
     * exists.
     */
    static void stopAll(Context context) throws Exception {
        synchronized (WaitNativeState.LOCK) {
            if (!used(context)) return;
            WaitNativeState state = new WaitNativeState(context);
            JSONObject root = state.read(); JSONObject entries = root.getJSONObject("entries");
            // Keys are copied first because entries is modified inside the loop.
            List<String> keys = new ArrayList<>(); entries.keys().forEachRemaining(keys::add);
            for (String key : keys) {
                JSONObject entry = WaitNativePolicy.stop(entries.getJSONObject(key));
                if (entry.optBoolean("never_sent")) entry.put("pending", "none");
                entry.remove("notification"); entry.remove("shown_event");
                entries.put(key, entry);
            }
            root.remove("pending_open");
            // Same fail-closed handling as stop when the write fails.
            try { state.write(root); } catch (Exception error) {
                WaitNativeState.failClosed = true; WaitNativeNotifications.cancelAll(context); throw error;
            }
            WaitNativeNotifications.cancelAll(context);
        }
        NativeEngine.refreshFirebase(context); schedule(context, false);
    }

    /**
     * Removes records whose until is set and at or before now, in memory only; a null until means
     * no expiry. Keys are gathered first so the object is not changed while its keys are iterated.
     */
    private static void prune(JSONObject entries) {
        List<String> expired = new ArrayList<>(); java.util.Iterator<String> keys = entries.keys();
        long now = System.currentTimeMillis() / 1000;
        while (keys.hasNext()) {
            String key = keys.next(); JSONObject entry = entries.optJSONObject(key);
            // Example: until 500 with now 500 counts as expired. Values that are not objects are
            // skipped here.
            if (entry != null && !entry.isNull("until") && entry.optLong("until") <= now) expired.add(key);
        }
        for (String key : expired) entries.remove(key);
    }

    /**
     * Persisting form of prune. It also clears pending_open when it names an expired record and
     * cancels their notifications, and writes nothing when none expired; getJSONObject throws on a
     * non-object value that prune would skip.
     */
    static void expire(Context context) throws Exception {
        if (!used(context)) return;
        synchronized (WaitNativeState.LOCK) {
            WaitNativeState state = new WaitNativeState(context);
            JSONObject root = state.read(); JSONObject entries = root.getJSONObject("entries");
            List<String> expired = new ArrayList<>(); java.util.Iterator<String> keys = entries.keys();
            long now = System.currentTimeMillis() / 1000;
            while (keys.hasNext()) {
                String key = keys.next(); JSONObject entry = entries.getJSONObject(key);
                if (!entry.isNull("until") && entry.optLong("until") <= now) expired.add(key);
            }
            if (expired.isEmpty()) return;
            List<String> ids = new ArrayList<>();
            for (String key : expired) { ids.add(entries.getJSONObject(key).getString("native_id")); entries.remove(key); }
            JSONObject pending = root.optJSONObject("pending_open");
            if (pending != null && ids.contains(pending.optString("native_id"))) root.remove("pending_open");
            state.write(root);
            for (String id : ids) WaitNativeNotifications.cancel(context, id);
        }
    }

    /**
     * Whether a snapshot still describes the stored record and may be acted on. The browser side
     * also needs it live with permission and channel enabled, and the removal side needs pending
     * remove; fail-closed mode or any error counts as not current.
     */
    static boolean current(Context context, JSONObject entry, boolean browser) {
        if (WaitNativeState.failClosed) return false;
        try { JSONObject fresh = entry(context, entry.getString("capability"));
            return WaitNativePolicy.same(fresh, entry) && (browser
                ? WaitNativePolicy.live(fresh, System.currentTimeMillis() / 1000)
                    && NativeEngine.notificationsAllowed(context)
                    && WaitNativeNotifications.channelEnabled(context)
                : "remove".equals(fresh.optString("pending")));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Builds the credentialed request used for sync, test, preference, ack and remove. Protocol 2
     * is marked on every op except native_remove.
     */
    static JSONObject body(String op, JSONObject entry) throws Exception {
        JSONObject body = new JSONObject().put("op", op).put("queue_id", entry.getString("queue_id"))
            .put("native_id", entry.getString("native_id")).put("credential", entry.getString("credential"));
        if (WaitNativePolicy.protocol(entry) == 2 && !"native_remove".equals(op)) body.put("protocol", 2);
        return body;
    }

    /**
     * A reply matches when it passes the response check, echoes native_id and intent, and either
     * uses protocol 1, reports disabled, or reports the stored mode as preference. An enabled
     * protocol 2 reply whose preference differs from the stored mode fails.
     */
    private static boolean matches(JSONObject entry, JSONObject status) {
        return WaitNativePolicy.response(status) && entry.optString("native_id").equals(status.optString("native_id"))
            && entry.optLong("intent") == status.optLong("intent") && (status.optInt("protocol") == 1
                || !status.optBoolean("enabled") || WaitNativePolicy.mode(entry).equals(status.optString("preference")));
    }

    /**
     * Stores a reply into the record when the record still equals the snapshot. It throws RETRY on
     * a mismatch, and returns false without writing when the record changed, fail-closed mode is
     * on, or the reply does not fit the record's pending state.
     */
    private static boolean apply(Context context, JSONObject expected, JSONObject status, boolean removal) throws Exception {
        if (!matches(expected, status)) throw new Problem("RETRY");
        if (!removal && WaitNativePolicy.protocol(expected) == 2 && !WaitNativePolicy.response(status, 2)) throw new Problem("UNAVAILABLE");
        synchronized (WaitNativeState.LOCK) {
            WaitNativeState state = new WaitNativeState(context); JSONObject root = state.read();
            JSONObject entries = root.getJSONObject("entries"); String key = WaitNativePolicy.key(expected.getString("capability"));
            JSONObject entry = entries.optJSONObject(key);
            if (WaitNativeState.failClosed || !WaitNativePolicy.same(entry, expected)) return false;
            if (removal) {
                // A removal is confirmed only when the server reports the record disabled.
                if (!"remove".equals(entry.optString("pending")) || status.optBoolean("enabled")) return false;
                entry.put("pending", "none").put("confirmed", false);
            } else {
                if (!entry.optBoolean("local_enabled") || entry.optBoolean("stopped")) return false;
                // A disabled reply turns local delivery off. Unless the status is closed or
                // expired, the record is also marked stopped, which blocks non-browser re-enable.
                entry.put("confirmed", status.optBoolean("enabled")).put("pending", "none");
                if (!status.optBoolean("enabled")) {
                    entry.put("local_enabled", false);
                    if (!"closed".equals(status.optString("status")) && !"expired".equals(status.optString("status")))
                        entry.put("stopped", true);
                }
            }
            // until follows the server. org.json drops the key when the reply has none, and a
            // record without until is never pruned. never_sent is cleared because the server has
            // now answered for this record.
            entry.put("until", status.opt("until")).put("reply", new JSONObject(status.toString()));
            entry.remove("never_sent"); state.write(root); return true;
        }
    }

    /**
     * Fetches the Firebase token and stores it when it changed, but only while some record is live
     * and notifications can be shown.
     */
    static void requestToken(Context context) {
        if (!receiving(context) || !NativeEngine.notificationsAllowed(context) || !WaitNativeNotifications.channelEnabled(context)) return;
        long revision, request;
        try { synchronized (WaitNativeState.LOCK) {
            WaitNativeState state = new WaitNativeState(context); JSONObject root = state.read();
            // token_request is raised and saved before the async call, and the callback stores a
            // token only if neither counter has moved. If two calls save requests 5 and 6, the
            // callback of request 5 sees 6 and drops its token; an updateToken in between raises
            // token_revision and drops both.
            revision = root.optLong("token_revision");
            request = Math.addExact(root.optLong("token_request"), 1L);
            root.put("token_request", request); state.write(root);
        } } catch (Exception ignored) { return; }
        FirebaseMessaging firebase = NativeEngine.firebase(context, true);
        if (firebase == null) return;
        firebase.getToken().addOnSuccessListener(token -> {
            if (!WaitNativePolicy.token(token)) return; boolean changed = false;
            try { synchronized (WaitNativeState.LOCK) {
                WaitNativeState state = new WaitNativeState(context); JSONObject root = state.read();
                if (!WaitNativeState.failClosed && root.optLong("token_revision") == revision
                    && root.optLong("token_request") == request && receiving(context)) {
                    // Only a different token is written, which raises the revision and schedules a
                    // pass; work then resubscribes because it differs from sent_token.
                    if (!token.equals(root.optString("token"))) {
                        root.put("token", token).put("token_revision", Math.addExact(revision, 1L));
                        state.write(root); changed = true;
                    }
                }
            } } catch (Exception ignored) { return; }
            if (changed) schedule(context, false);
        });
    }

    /**
     * Stores a token passed in, raising token_revision even when the token is unchanged, which
     * makes any requestToken callback still in flight drop its result.
     */
    static void updateToken(Context context, String token) {
        if (!WaitNativePolicy.token(token) || !used(context)) return;
        boolean changed = false;
        try { synchronized (WaitNativeState.LOCK) {
            if (WaitNativeState.failClosed || !receiving(context)) return;
            WaitNativeState state = new WaitNativeState(context); JSONObject root = state.read();
            root.put("token_revision", Math.addExact(root.optLong("token_revision"), 1L)).put("token", token);
            state.write(root); changed = true;
        } } catch (Exception ignored) {}
        if (changed) schedule(context, false);
    }

    /**
     * Expires old records first and gives up if that fails. If some record is still live, it
     * recreates the channel and requests a token, then schedules a pass.
     */
    static void restore(Context context) {
        if (!used(context)) return;
        try { expire(context); } catch (Exception ignored) { return; }
        if (receiving(context)) { WaitNativeNotifications.channel(context); requestToken(context); }
        schedule(context, false);
    }

    /**
     * Schedules a pass for a message that WaitNativePolicy.wake accepts, urgent when foreground is
     * true.
     */
    static void wake(Context context, Map<String, String> data, boolean foreground) {
        if (!WaitNativePolicy.wake(data) || !used(context)) return;
        schedule(context, foreground);
    }

    /**
     * Requests a pass only when, after expiry, some record is live or has a remove pending.
     * Raising requested_pass above completed_pass is what makes work start a new pass, and a
     * running pass sees the higher value when it closes.
     */
    static void schedule(Context context, boolean urgent) {
        if (!used(context) || WaitNativeState.failClosed) return;
        boolean pending;
        try { expire(context); pending = false; } catch (Exception ignored) { return; }
        try { for (JSONObject entry : entries(context)) if (WaitNativePolicy.live(entry, System.currentTimeMillis() / 1000)
            || "remove".equals(entry.optString("pending"))) { pending = true; break; } }
        catch (Exception ignored) { return; }
        if (!pending) return;
        try { synchronized (WaitNativeState.LOCK) { WaitNativeState state = new WaitNativeState(context); JSONObject root = state.read();
            root.put("requested_pass", Math.addExact(root.optLong("requested_pass"), 1L)); state.write(root); } }
        catch (Exception ignored) { return; }
        WaitNativeScheduler.request(context, urgent);
    }

    /**
     * Runs one slice of the current pass and persists where it stopped. Returns true when there is
     * nothing to do, the pass closed, or a follow-up slice was requested. Returns false when
     * active turned false, another run replaced the pass, or a failed pass was reset for a retry.
     */
    static boolean work(Context context, BooleanSupplier active) throws Exception {
        if (!used(context) || WaitNativeState.failClosed) return true; expire(context);
        long target; String after; synchronized (WaitNativeState.LOCK) { WaitNativeState state = new WaitNativeState(context);
            // With no pass in progress, a new one starts only if requested_pass is ahead of
            // completed_pass. Its target is fixed at that value, so later requests lead to a later
            // pass.
            JSONObject root = state.read(); if (!root.optBoolean("pass_active")) {
                if (root.optLong("completed_pass") >= root.optLong("requested_pass")) return true;
                root.put("pass_active", true).put("pass_target", root.optLong("requested_pass"))
                    .put("pass_after", "").put("pass_retry", 0).put("pass_failed", false); state.write(root);
            } after = root.optString("pass_after"); target = root.optLong("pass_target"); }
        List<JSONObject> entries = entries(context);
        // Only live records and those with a remove pending are worked on. Sorting by native_id
        // makes pass_after a resume point: with ids a, b, c and pass_after b, only c is handled.
        entries.removeIf(entry -> !WaitNativePolicy.live(entry, System.currentTimeMillis() / 1000)
            && !"remove".equals(entry.optString("pending")));
        entries.sort(Comparator.comparing(entry -> entry.optString("native_id")));
        // Each slice handles at most eight records or runs about 120 seconds by the monotonic
        // elapsed-time clock, whichever comes first.
        long deadline = SystemClock.elapsedRealtime() + 120_000; int done = 0; boolean more = false;
        boolean complete = true;
        String checkpoint = after;
        for (JSONObject entry : entries) {
            if (entry.optString("native_id").compareTo(after) <= 0) continue;
            if (done >= 8 || SystemClock.elapsedRealtime() >= deadline) { more = true; break; }
            // Returning here skips the final write, so pass_after keeps its old value and the next
            // run repeats this slice. The checkpoint moves before processing, so a failing record
            // is passed over until the pass restarts.
            if (!active.getAsBoolean()) return false; done++; checkpoint = entry.getString("native_id");
            boolean remove = "remove".equals(entry.optString("pending"));
            if (!remove && !WaitNativePolicy.live(entry, System.currentTimeMillis() / 1000)) continue;
            // Removals are guarded by pending remove; other records are guarded by liveness,
            // permission and channel.
            BooleanSupplier guard = () -> active.getAsBoolean() && current(context, entry, !remove);
            if (!guard.getAsBoolean()) continue;
            try { NativeApi api = new NativeApi(guard, () -> null); JSONObject reply;
                // capability is attached only when WaitNativePolicy.capability accepts it; a
                // removal not applied leaves the pass incomplete.
                if (remove) { JSONObject removal = body("native_remove", entry).put("intent", entry.getLong("intent"));
                    if (WaitNativePolicy.capability(entry.optString("capability"))) removal.put("capability", entry.getString("capability"));
                    reply = api.waitCall(removal);
                    if (!apply(context, entry, reply, true)) complete = false;
                    continue; }
                // A pending mode change is sent before any subscribe or sync. If it is not
                // applied, the pass is marked incomplete and the rest of this record's work waits.
                if ("preference".equals(entry.optString("pending"))) {
                    JSONObject preference = api.waitCall(body("native_preference", entry)
                        .put("intent", entry.getLong("intent")).put("mode", WaitNativePolicy.mode(entry)));
                    if (!guard.getAsBoolean() || !apply(context, entry, preference, false)) { complete = false; continue; }
                }
                // The token is read without the lock. A missing or invalid token triggers a token
                // request and leaves the pass incomplete so it is retried.
                JSONObject current = new WaitNativeState(context).read();
                String token = current.optString("token");
                if (!WaitNativePolicy.token(token)) { requestToken(context); complete = false; continue; }
                // A subscribe is needed for a pending enable, or when the stored token differs
                // from the one last sent for this record.
                boolean subscribe = "enable".equals(entry.optString("pending"))
                    || !token.equals(entry.optString("sent_token"));
                if (subscribe) {
                    // never_sent is cleared under the guard before sending. A stop arriving from
                    // now on keeps the pending state WaitNativePolicy.stop gives it, instead of
                    // clearing it as for a record the server never saw.
                    synchronized (WaitNativeState.LOCK) { if (!guard.getAsBoolean()) continue;
                        WaitNativeState state = new WaitNativeState(context); JSONObject root = state.read();
                        root.getJSONObject("entries").getJSONObject(WaitNativePolicy.key(entry.getString("capability")))
                            .remove("never_sent");
                        state.write(root); }
                    JSONObject subscription = new JSONObject().put("op", "native_subscribe")
                        .put("capability", entry.getString("capability")).put("native_id", entry.getString("native_id"))
                        .put("credential", entry.getString("credential")).put("intent", entry.getLong("intent"))
                        .put("token", token).put("package", context.getPackageName());
                    if (WaitNativePolicy.protocol(entry) == 2) subscription.put("protocol", 2).put("mode", WaitNativePolicy.mode(entry));
                    reply = api.waitCall(subscription);
                } else reply = api.waitCall(body("native_sync", entry));
                // A reply that no longer fits the record is dropped without failing the pass.
                if (!guard.getAsBoolean() || !apply(context, entry, reply, false)) continue;
                // sent_token is saved only after the subscribe reply was applied, and only if the
                // record is unchanged and enabled, so a failed subscribe is sent again in a later
                // pass.
                if (subscribe) synchronized (WaitNativeState.LOCK) { WaitNativeState state = new WaitNativeState(context); JSONObject root = state.read();
                    JSONObject stored = root.getJSONObject("entries").optJSONObject(WaitNativePolicy.key(entry.getString("capability")));
                    if (WaitNativePolicy.same(stored, entry) && stored.optBoolean("local_enabled")) { stored.put("sent_token", token); state.write(root); } }
                // Post and acknowledge at most two pending events per entry in one pass
                for (int event = 0; event < 2 && guard.getAsBoolean(); event++) {
                    // Each ack reply may carry the next event, which the following round posts.
                    JSONObject item = reply.optJSONObject("event");
                    // Ends when there is no event or post returns false, leaving that event
                    // unacknowledged.
                    if (item == null || !WaitNativeNotifications.post(context, entry, reply)) break;
                    reply = api.waitCall(body("native_ack", entry).put("generation", reply.getString("generation"))
                        .put("event", item.getString("id")));
                    if (!apply(context, entry, reply, false)) break;
                }
            } catch (Exception ignored) {
                // Errors on records that are no longer current do not fail the pass.
                if (current(context, entry, !remove)) complete = false;
            }
        }
        boolean retry = false, continuation = more;
        synchronized (WaitNativeState.LOCK) {
            WaitNativeState state = new WaitNativeState(context); JSONObject root = state.read();
            // If another run closed this pass or moved its target, this slice's results are not
            // recorded.
            if (!root.optBoolean("pass_active") || root.optLong("pass_target") != target) return false;
            // pass_failed carries across slices, so a failure in any slice makes the whole pass
            // count as failed.
            boolean failed = root.optBoolean("pass_failed") || !complete;
            root.put("pass_after", checkpoint).put("pass_failed", failed);
            // A failed pass restarts from the beginning up to three times before it is closed
            if (!more && failed && root.optInt("pass_retry") < 3) {
                root.put("pass_after", "").put("pass_retry", root.optInt("pass_retry") + 1).put("pass_failed", false); retry = true; }
            else if (!more) { root.put("pass_active", false).put("completed_pass", target); root.remove("pass_after");
                continuation = root.optLong("requested_pass") > target; }
            state.write(root);
        } if (continuation) WaitNativeScheduler.request(context, false); NativeEngine.refreshFirebase(context);
        return !retry;
    }
}
