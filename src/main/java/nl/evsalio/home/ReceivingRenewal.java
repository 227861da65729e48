/*
 * Renews the expiry of an enabled push-receiving registration in two stores, the home one
 * (NativeState) and the private one (PrivateNativeState), once it is within fourteen days of
 * expiring and no launch, answer handoff or call hold is live. needed only reads both stores and
 * reports whether either would be renewed, while run tries home and then personal. Each renewal
 * takes a snapshot of the stored record, the cookies and the installation id, and sends
 * native_renew through NativeApi with an allow check that re-reads the store. It then validates
 * the response against the snapshot and, under the store's lock, writes the new expiry only if
 * allow still passes.
 */
package nl.evsalio.home;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class ReceivingRenewal {
    /**
     * All durations are in seconds; LIFE is 90 days (7,776,000 s) and, with 60 s of slack, caps
     * how far past now a renewed expires may lie.
     */
    static final long LIFE = 90L * 24L * 60L * 60L;
    /**
     * Caps the home channel's trusted_expires at 180 days, plus the same 60 s of slack in
     * validate.
     */
    static final long TRUST_LIFE = 180L * 24L * 60L * 60L;
    /**
     * Renewal window of 14 days (1,209,600 s): with now=1000, an expires of 1,000,000 is due but
     * 1,300,000 is not.
     */
    static final long WINDOW = 14L * 24L * 60L * 60L;
    private ReceivingRenewal() {}

    /**
     * A record is due only if it is enabled and its expires is an integer strictly after now and
     * at most WINDOW ahead; a null record or an expires that has already passed gives false, so an
     * expired registration is never renewed here.
     */
    static boolean due(JSONObject active, long now) {
        return active != null && active.optBoolean("enabled") && NativeSession.integer(active.opt("expires"))
            && active.optLong("expires") > now && active.optLong("expires") <= now + WINDOW;
    }

    /**
     * Any live hold blocks renewal: launch and answer_handoff count by the later of until and
     * expires, and each entry under calls counts by expires. Absent holds are skipped, so a state
     * with none of them is idle.
     */
    static boolean idle(JSONObject state, long now) {
        for (String key : new String[]{"launch", "answer_handoff"}) {
            JSONObject hold = state.optJSONObject(key);
            if (hold != null && Math.max(hold.optLong("until"), hold.optLong("expires")) > now) return false;
        }
        JSONObject calls = state.optJSONObject("calls");
        if (calls != null) {
            for (Iterator<String> it = calls.keys(); it.hasNext();) {
                JSONObject hold = calls.optJSONObject(it.next());
                if (hold != null && hold.optLong("expires") > now) return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the home store qualifies; a home read error falls through to the private
     * check, and a private read error gives false. Times are whole seconds since the epoch.
     */
    static boolean needed(Context context) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject state = new NativeState(context).read();
            if (!NativeState.failClosed && idle(state, now)
                    && due(state.optJSONObject("active"), now)) return true;
        } catch (Exception ignored) {}
        try {
            JSONObject state = new PrivateNativeState(context).read();
            return !PrivateNativeState.failClosed && idle(state, now)
                && due(state.optJSONObject("active"), now);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The two renewals are independent, so an exception in home still lets personal run.
     */
    static void run(Context context, BooleanSupplier active) {
        try { home(context, active); } catch (Exception ignored) {}
        try { personal(context, active); } catch (Exception ignored) {}
    }

    /**
     * Confirms the stored record is still the snapshotted one: left must be enabled and every
     * identity field must match as a string, with missing fields read as empty strings on both
     * sides. A missing account_epoch reads as -1 on either side.
     */
    static boolean same(JSONObject left, JSONObject right) {
        if (left == null || right == null || !left.optBoolean("enabled")) return false;
        for (String key : new String[]{"native_id", "credential", "account_id", "installation_id",
                "hid", "device_id", "login_hash", "trusted_cookie_hash", "auth_mode"}) {
            if (!left.optString(key).equals(right.optString(key))) return false;
        }
        return left.optLong("account_epoch", -1L) == right.optLong("account_epoch", -1L);
    }

    /**
     * Any failed check throws Failure(503). The new expires must be an integer in the future, not
     * earlier than the current one, and at most LIFE+60 s ahead (with now=0, up to 7,776,060). The
     * installation must pass NativePolicy.id and equal the echoed installation_id, and
     * account_epoch must be an integer equal to the stored one.
     */
    static void validate(JSONObject response, JSONObject active, String installation, boolean home,
            long now) throws Exception {
        if (!response.optBoolean("active") || !response.optBoolean("enabled")
            || !response.optBoolean("renewal_supported")
            || !NativeSession.integer(response.opt("expires")) || response.optLong("expires") <= now
            || response.optLong("expires") < active.optLong("expires")
            || response.optLong("expires") > now + LIFE + 60L
            || !NativePolicy.id(installation) || !installation.equals(response.optString("installation_id"))
            || !NativeSession.integer(response.opt("account_epoch"))
            || active.optLong("account_epoch", -1L) != response.optLong("account_epoch", -2L)) {
            throw new NativeApi.Failure(503);
        }
        // Home responses must also echo hid and device_id; private responses only native_id and
        // account_id.
        String[] fields = home
            ? new String[]{"native_id", "account_id", "hid", "device_id"}
            : new String[]{"native_id", "account_id"};
        for (String key : fields) if (!active.optString(key).equals(response.optString(key)))
            throw new NativeApi.Failure(503);
        // For home, trusted_expires must be an integer, no earlier than the new expires and at
        // most TRUST_LIFE+60 s ahead.
        if (home && (!NativeSession.integer(response.opt("trusted_expires"))
                || response.optLong("trusted_expires") < response.optLong("expires")
                || response.optLong("trusted_expires") > now + TRUST_LIFE + 60L))
            throw new NativeApi.Failure(503);
    }

    /**
     * Returns quietly unless the caller is active, the store is not fail-closed, the record is due
     * and idle, the session is trusted and local for the current cookies, and the login and
     * installation id pass NativePolicy.
     */
    static void home(Context context, BooleanSupplier active) throws Exception {
        NativeState store = new NativeState(context);
        JSONObject state = store.read();
        JSONObject snapshot = state.optJSONObject("active");
        long now = System.currentTimeMillis() / 1000;
        long generation = state.optLong("generation", -1L);
        NativeSession.Cookies before = NativeApi.cookies();
        String installation = state.optString("installation_id");
        if (!active.getAsBoolean() || NativeState.failClosed || !due(snapshot, now)
                || !idle(state, now) || !NativeSession.trusted(snapshot)
                || !NativeSession.local(snapshot, before, now)
                || !NativePolicy.secret(before.login) || !NativePolicy.id(installation)) return;
        // Handed to NativeApi and called again after the response. It fails if the caller went
        // inactive, the cookies changed since the snapshot, or the generation or installation
        // changed. It also fails if the active record no longer matches by same, a hold became
        // live, or the session is no longer local. A read error gives false.
        BooleanSupplier allow = () -> {
            if (!active.getAsBoolean() || NativeState.failClosed || !before.same(NativeApi.cookies()))
                return false;
            try {
                JSONObject current = store.read();
                return current.optLong("generation", -2L) == generation
                    && installation.equals(current.optString("installation_id"))
                    && same(current.optJSONObject("active"), snapshot)
                    && idle(current, System.currentTimeMillis() / 1000)
                    && NativeSession.local(snapshot, before,
                        System.currentTimeMillis() / 1000);
            } catch (Exception ignored) { return false; }
        };
        JSONObject body = new JSONObject()
            .put("hid", snapshot.getString("hid"))
            .put("native_id", snapshot.getString("native_id"))
            .put("installation_id", installation)
            .put("credential", snapshot.getString("credential"));
        JSONObject response = new NativeApi(allow, () -> before).web("native_renew", body);
        // Uses a fresh clock, so time spent on the request counts against the expiry bounds.
        validate(response, snapshot, installation, true, System.currentTimeMillis() / 1000);
        if (!allow.getAsBoolean()) return;
        CookieManager.getInstance().flush();
        // allow is checked again inside LOCK so that no write can slip in between the check and
        // this write. The state is re-read rather than reusing the snapshot, so fields written
        // meanwhile are kept, and only the expiry fields and receiving_renewed_at change.
        synchronized (NativeState.LOCK) {
            if (!allow.getAsBoolean()) return;
            JSONObject locked = store.read();
            locked.getJSONObject("active")
                .put("expires", response.getLong("expires"))
                .put("trusted_expires", response.getLong("trusted_expires"));
            locked.put("receiving_renewed_at", System.currentTimeMillis() / 1000);
            store.write(locked);
        }
    }

    /**
     * Same flow for the private store, using private cookies. Instead of the trusted and local
     * checks, the cookies must be valid, the login must equal the stored login_hash and the
     * credential must pass NativePolicy.secret. allow also requires the snapshot's expiry to still
     * be in the future. Only expires is updated, and there is no cookie flush.
     */
    static void personal(Context context, BooleanSupplier active) throws Exception {
        PrivateNativeState store = new PrivateNativeState(context);
        JSONObject state = store.read();
        JSONObject snapshot = state.optJSONObject("active");
        long now = System.currentTimeMillis() / 1000;
        long generation = state.optLong("generation", -1L);
        NativeSession.Cookies before = NativeApi.privateCookies();
        String installation = state.optString("installation_id");
        if (!active.getAsBoolean() || PrivateNativeState.failClosed || !due(snapshot, now)
                || !idle(state, now) || !before.valid
                || !NativePolicy.secret(before.login)
                || !before.login.equals(snapshot.optString("login_hash"))
                || !NativePolicy.secret(snapshot.optString("credential"))
                || !NativePolicy.id(installation)) return;
        BooleanSupplier allow = () -> {
            if (!active.getAsBoolean() || PrivateNativeState.failClosed
                    || !before.same(NativeApi.privateCookies())) return false;
            try {
                JSONObject current = store.read();
                return current.optLong("generation", -2L) == generation
                    && installation.equals(current.optString("installation_id"))
                    && same(current.optJSONObject("active"), snapshot)
                    && idle(current, System.currentTimeMillis() / 1000)
                    && snapshot.optLong("expires") > System.currentTimeMillis() / 1000;
            } catch (Exception ignored) { return false; }
        };
        JSONObject body = new JSONObject()
            .put("native_id", snapshot.getString("native_id"))
            .put("installation_id", installation)
            .put("credential", snapshot.getString("credential"));
        JSONObject response = new NativeApi(allow, () -> before).privateWeb("native_renew", body);
        validate(response, snapshot, installation, false, System.currentTimeMillis() / 1000);
        synchronized (PrivateNativeState.LOCK) {
            if (!allow.getAsBoolean()) return;
            JSONObject locked = store.read();
            locked.getJSONObject("active").put("expires", response.getLong("expires"));
            locked.put("receiving_renewed_at", System.currentTimeMillis() / 1000);
            store.write(locked);
        }
    }
}
