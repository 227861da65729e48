/*
 * Holds at most one pending notification-tap launch under "notice_launch" in PrivateNativeState
 * and carries it from staging through opening to dispatch. stage saves it with an order from
 * NoticeTapOrder; open checks it is still current, counts an attempt and routes it by kind;
 * dispatch claims that order, navigates and clears it. Where both locks are held,
 * NoticeTapOrder.LOCK is taken before PrivateNativeState.LOCK; other methods take only the state
 * lock.
 */
package nl.evsalio.home;

import android.content.Context;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

final class PrivateNoticeLaunch {
    private PrivateNoticeLaunch() {}

    static boolean stage(Context context, String kind, String link,
                         String event, String notice, long generation)
            throws Exception {
        synchronized (NoticeTapOrder.LOCK) {
            // The order is drawn before the state lock, matching dispatch's nesting so the two
            // locks are always taken in one order.
            long order = NoticeTapOrder.next(context);
            synchronized (PrivateNativeState.LOCK) {
                if (PrivateNativeState.failClosed) return false;
                PrivateNativeState store = new PrivateNativeState(context);
                JSONObject state = store.read();
                JSONObject value = NoticeLaunchPolicy.prepare(state, kind, link, event,
                        notice, generation, PrivateNativeState.random(16),
                        System.currentTimeMillis() / 1000, order);
                // A null from prepare means nothing is staged and the caller gets false.
                if (value == null) return false;
                JSONObject previous = state.optJSONObject("notice_launch");
                // A value identical to the stored one skips the write and still counts as staged.
                if (previous != null && previous.toString().equals(value.toString())) {
                    return true;
                }
                state.put("notice_launch", value);
                store.write(state);
                return true;
            }
        }
    }

    static JSONObject pending(Context context) throws Exception {
        synchronized (PrivateNativeState.LOCK) {
            if (PrivateNativeState.failClosed) return null;
            PrivateNativeState store = new PrivateNativeState(context);
            JSONObject state = store.read();
            JSONObject value = NoticeLaunchPolicy.read(state,
                    System.currentTimeMillis() / 1000);
            // A stored launch that NoticeLaunchPolicy.read rejects is removed and saved, so it is
            // not offered again.
            if (value == null) {
                if (state.has("notice_launch")) {
                    state.remove("notice_launch");
                    store.write(state);
                }
                return null;
            }
            // Returns a copy, so callers cannot change the state object.
            return new JSONObject(value.toString());
        }
    }

    static boolean current(Context context, JSONObject expected) {
        synchronized (PrivateNativeState.LOCK) {
            if (PrivateNativeState.failClosed) return false;
            try {
                return NoticeLaunchPolicy.current(new PrivateNativeState(context).read(),
                        expected, System.currentTimeMillis() / 1000);
            } catch (Exception failure) {
                return false;
            }
        }
    }

    /**
     * Fails with 409 if the launch is no longer current and 410 once 32 attempts are saved; a
     * stored count of 31 becomes 32, and the next call fails.
     */
    static void attempt(Context context, JSONObject expected) throws Exception {
        synchronized (PrivateNativeState.LOCK) {
            PrivateNativeState store = new PrivateNativeState(context);
            JSONObject state = store.read();
            if (!NoticeLaunchPolicy.current(state, expected,
                    System.currentTimeMillis() / 1000)) {
                throw new NativeApi.Failure(409);
            }
            JSONObject saved = state.getJSONObject("notice_launch");
            if (saved.optInt("attempts") >= 32) {
                throw new NativeApi.Failure(410);
            }
            saved.put("attempts", saved.getInt("attempts") + 1);
            store.write(state);
        }
    }

    static void clear(Context context, JSONObject expected) throws Exception {
        synchronized (PrivateNativeState.LOCK) {
            PrivateNativeState store = new PrivateNativeState(context);
            JSONObject state = store.read();
            JSONObject saved = state.optJSONObject("notice_launch");
            // Clears only when the nonce matches, so a newer launch staged meanwhile survives.
            if (saved != null && expected != null &&
                    saved.optString("nonce").equals(expected.optString("nonce"))) {
                state.remove("notice_launch");
                store.write(state);
            }
        }
    }

    static boolean clearOlder(Context context, long order) throws Exception {
        synchronized (PrivateNativeState.LOCK) {
            PrivateNativeState store = new PrivateNativeState(context);
            JSONObject state = store.read();
            JSONObject saved = state.optJSONObject("notice_launch");
            if (saved == null) return true;
            // An equal order is still cleared: a stored order of 7 is removed for order 7 and
            // kept, returning false, for order 6.
            if (saved.optLong("order") > order) return false;
            state.remove("notice_launch");
            store.write(state);
            return true;
        }
    }

    static JSONObject open(Context context, JSONObject pending,
                           BooleanSupplier running) throws Exception {
        // Checked before attempt so that only a live launch spends an attempt.
        if (!running.getAsBoolean() || !current(context, pending)) {
            throw new NativeApi.Failure(409);
        }
        attempt(context, pending);
        String kind = pending.getString("kind");
        String link = pending.getString("link");
        String event = pending.getString("event");
        String notice = pending.getString("notice");
        long generation = pending.getLong("generation");
        if ("message".equals(kind)) {
            return PrivateMessageNotifications.open(context, link, event, notice,
                    generation, running);
        }
        if ("request".equals(kind)) {
            return PrivateRequestNotifications.open(context, link, event, notice,
                    generation, running);
        }
        if ("data".equals(kind)) {
            return PrivateDataNotifications.open(context, link, event, notice,
                    generation, running);
        }
        // An unknown kind fails with 410 after its attempt has already been counted.
        throw new NativeApi.Failure(410);
    }

    static boolean resultCurrent(Context context, JSONObject pending, JSONObject result) {
        String kind = pending.optString("kind");
        // && binds tighter than ||, so each kind is checked only with its own currentOpen.
        return "message".equals(kind) &&
                PrivateMessageNotifications.currentOpen(context, result)
                || "request".equals(kind) &&
                PrivateRequestNotifications.currentOpen(context, result)
                || "data".equals(kind) &&
                PrivateDataNotifications.currentOpen(context, result);
    }

    static boolean dispatch(Context context, JSONObject pending,
                            JSONObject result, BooleanSupplier ready,
                            Predicate<String> navigate) throws Exception {
        // Cheap checks run before any lock is taken.
        if (!ready.getAsBoolean() || !resultCurrent(context, pending, result)) {
            return false;
        }
        synchronized (NoticeTapOrder.LOCK) {
            if (!NoticeTapOrder.claim(context, "private",
                    pending.optLong("order"))) {
                return false;
            }
            synchronized (PrivateNativeState.LOCK) {
            // Rechecked under the state lock because the launch may have been replaced or cleared
            // since the first check.
            if (!ready.getAsBoolean() || !current(context, pending)) return false;
            // The launch is cleared only after navigate accepts the URL; a refused URL leaves it
            // in place for another try.
            if (navigate.test(result.getString("url"))) {
                clear(context, pending);
                return true;
            }
            return false;
            }
        }
    }
}
