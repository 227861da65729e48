/*
 * Keeps per-actor, per-business notification subscription records in a JSON state store and drives
 * the server calls that enroll, sync, change, test, renew and remove them. Each read-modify-write
 * of the store happens while holding BusinessNativeState.LOCK, and record changes are written
 * through commit, which on a failed write sets the global failClosed flag and cancels all
 * notifications, after which many entry points refuse to act. User actions mark a record with a
 * pending step and call schedule, which bumps a requested pass counter and asks the scheduler for
 * background work. work then walks the relevant records in native_id order in bounded batches, and
 * process calls the server and feeds each response back through apply. Server errors pass through
 * failure, which stops matching records on authentication or revocation responses.
 */
package nl.evsalio.home;

import android.content.Context;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class BusinessNativeEngine {
  /**
   * Bundles the candidate record, the server context fetched for it and the login hash captured at
   * prepare time; enableChecked rejects the approval with ACCOUNT_CHANGED if the login differs by
   * the time it is used.
   */
  static final class Approval {
    final JSONObject candidate;
    final JSONObject context;
    final String login;
    Approval(JSONObject candidate, JSONObject context, String login) {
      this.candidate = candidate; this.context = context; this.login = login;
    }
  }
  /**
   * Carries a short code such as "BUSY", "LIMIT" or "STOPPED" while the message stays fixed;
   * failure reads the code to treat "ACCESS_REVOKED" as a revocation.
   */
  static final class Problem extends Exception {
    private static final long serialVersionUID = 1L;
    final String code; Problem(String code) { super("Business receiving unavailable"); this.code = code; }
  }
  static final Object SYNC = new Object();
  private BusinessNativeEngine() {}

  /**
   * Several entry points return early when the state store does not exist, so nothing is read,
   * guarded or scheduled before the first record has been saved.
   */
  static boolean used(Context context) { return new BusinessNativeState(context).exists(); }
  static String key(JSONObject entry) throws Exception {
    return BusinessNativePolicy.key(entry.getString("actor"), entry.getString("business"));
  }

  /**
   * Returns a deep copy made by a text round trip, so callers can edit the result without touching
   * stored state; null when no record is stored under the pair's key.
   */
  static JSONObject entry(Context context, String actor, String business) throws Exception {
    synchronized (BusinessNativeState.LOCK) {
      JSONObject state = new BusinessNativeState(context).read();
      JSONObject value = state.getJSONObject("entries")
          .optJSONObject(BusinessNativePolicy.key(actor, business));
      return value == null ? null : new JSONObject(value.toString());
    }
  }

  /**
   * The copies form a snapshot taken under the lock; later writes to the store do not show up in
   * the returned list.
   */
  static List<JSONObject> entries(Context context) throws Exception {
    synchronized (BusinessNativeState.LOCK) {
      JSONObject entries = new BusinessNativeState(context).read().getJSONObject("entries");
      List<JSONObject> result = new ArrayList<>();
      Iterator<String> it = entries.keys();
      while (it.hasNext()) result.add(new JSONObject(entries.getJSONObject(it.next()).toString()));
      return result;
    }
  }

  /**
   * The key call's result is discarded; making it first means anything it throws for this pair
   * aborts before random ids are generated. A new record starts stopped, not locally enabled,
   * unconfirmed, never sent, with intent 1 and no pending step.
   */
  private static JSONObject empty(String actor, String business) throws Exception {
    BusinessNativePolicy.key(actor, business);
    return new JSONObject().put("actor", actor).put("business", business)
        .put("native_id", BusinessNativeState.random(16)).put("credential", BusinessNativeState.random(32))
        .put("intent", 1).put("notify_protocol", 1).put("mode", "important").put("never_sent", true)
        .put("until", JSONObject.NULL).put("local_enabled", false).put("stopped", true)
        .put("confirmed", false).put("pending", "none");
  }

  /**
   * True when at least one record is live after guardLocal has stopped expired or
   * account-mismatched ones; a fail-closed store, a missing store or any exception all give false.
   */
  static boolean receiving(Context context) {
    if (BusinessNativeState.failClosed || !used(context)) return false;
    try {
      guardLocal(context);
      for (JSONObject entry : entries(context))
        if (BusinessNativePolicy.live(entry, now())) return true;
      return false;
    } catch (Exception error) { return false; }
  }

  /**
   * Unix seconds; until, enroll_until and every other time comparison in this class use this unit.
   */
  private static long now() { return System.currentTimeMillis() / 1000L; }

  /**
   * Stops each locally enabled record whose stored login_hash is not the current 64-character hex
   * login (reason account_changed) or whose until is at or before now (reason expired), drops its
   * pending_open and cancels its notification. The store is written only when at least one record
   * changed.
   */
  static void guardLocal(Context context) throws Exception {
    if (!used(context)) return;
    String current = BusinessNativeApi.loginHash();
    synchronized (BusinessNativeState.LOCK) {
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read();
      JSONObject entries = state.getJSONObject("entries");
      boolean changed = false;
      // Keys are copied first because the loop replaces entries while iterating.
      List<String> keys = new ArrayList<>(); entries.keys().forEachRemaining(keys::add);
      for (String key : keys) {
        JSONObject entry = entries.getJSONObject(key);
        if (!entry.optBoolean("local_enabled")) continue;
        String reason = null;
        if (!BusinessNativePolicy.hex(current, 64) ||
            !current.equals(entry.optString("login_hash"))) reason = "account_changed";
        else if (entry.optLong("until") <= now()) reason = "expired";
        if (reason == null) continue;
        JSONObject stopped = BusinessNativePolicy.stop(entry, reason);
        entries.put(key, stopped); clearPending(state, entry);
        BusinessNativeNotifications.cancel(context, entry.getString("native_id"));
        changed = true;
      }
      if (changed) commit(store, state, context);
    }
  }

  /**
   * A failed write sets failClosed and cancels every notification before rethrowing, so later
   * calls see the feature as unavailable instead of acting on state that could not be saved.
   */
  private static void commit(BusinessNativeState store, JSONObject state, Context context)
      throws Exception {
    try { store.write(state); }
    catch (Exception error) {
      BusinessNativeState.failClosed = true;
      BusinessNativeNotifications.cancelAll(context);
      throw error;
    }
  }

  /**
   * pending_open is removed only when it names this record's native_id; one belonging to another
   * record is kept.
   */
  private static void clearPending(JSONObject state, JSONObject entry) {
    JSONObject pending = state.optJSONObject("pending_open");
    if (pending != null && entry.optString("native_id").equals(pending.optString("native_id")))
      state.remove("pending_open");
  }

  static Approval prepare(Context context, String actor, String business, BooleanSupplier active)
      throws Exception { return prepare(context, actor, business, active, null); }

  /**
   * The candidate is a copy of the previous approval's candidate when given, so a retry keeps the
   * same ids; otherwise a copy of the stored record, or a fresh empty one. Context errors go
   * through failure against the stored record, which does nothing when none exists because
   * invalidate returns on null.
   */
  static Approval prepare(Context context, String actor, String business, BooleanSupplier active,
      Approval previous) throws Exception {
    guardLocal(context);
    String login = BusinessNativeApi.loginHash();
    if (!BusinessNativePolicy.hex(login, 64)) throw new Problem("LOGIN_REQUIRED");
    JSONObject existing = entry(context, actor, business);
    JSONObject candidate = previous != null
        ? new JSONObject(previous.candidate.toString()) : existing == null ? empty(actor, business)
        : new JSONObject(existing.toString());
    // Guards against a previous approval that was prepared for a different pair.
    if (!actor.equals(candidate.optString("actor")) ||
        !business.equals(candidate.optString("business"))) throw new Problem("INVALID_REQUEST");
    BusinessNativeApi api = new BusinessNativeApi(active, login, actor);
    try { return new Approval(candidate, api.context(candidate), login); }
    catch (Exception error) { failure(context, existing, error); throw error; }
  }

  /**
   * Records that are missing, never sent or no longer live are answered with a freshly prepared
   * context instead of a sync. Otherwise native_sync runs under the stored login, and stillActive
   * also requires the record to stay unchanged and live, so a local stop during the call ends in
   * BUSY.
   */
  static JSONObject status(Context context, String actor, String business,
      BooleanSupplier active) throws Exception {
    guardLocal(context);
    JSONObject entry = entry(context, actor, business);
    if (entry == null || entry.optBoolean("never_sent") || !BusinessNativePolicy.live(entry, now()))
      return prepare(context, actor, business, active).context;
    BooleanSupplier stillActive = () -> active.getAsBoolean() && current(context, entry, true);
    try {
      BusinessNativeApi api = new BusinessNativeApi(stillActive,
          entry.getString("login_hash"), actor);
      api.authenticate();
      JSONObject response = api.call("native_sync", entry, null);
      if (!stillActive.getAsBoolean() || !apply(context, entry, response, false))
        throw new Problem("BUSY");
      return response;
    } catch (Exception error) { failure(context, entry, error); throw error; }
  }

  static JSONObject state(Context context, String actor, String business, JSONObject snapshot)
      throws Exception {
    guardLocal(context);
    // A snapshot is only passed on when its actor and business match the requested pair; a
    // snapshot for actor "a" when asking about actor "b" becomes null, and a null snapshot stays
    // null.
    JSONObject response = !(snapshot != null &&
        (!actor.equals(snapshot.optString("actor")) || !business.equals(snapshot.optString("business")))) ? snapshot : null;
    return BusinessNativePolicy.projection(entry(context, actor, business), response,
        NativeEngine.notificationsAllowed(context), BusinessNativeNotifications.channelEnabled(context),
        BusinessNativeState.failClosed, now());
  }

  /**
   * Checks run in order: request shape, account, server readiness, permission, channel, enrollment
   * window; the store checks then repeat under the lock. Network-facing follow-ups (channel,
   * Firebase refresh, token request, scheduling) run only after the commit and outside the lock.
   */
  static void enableChecked(Context context, Approval approval, String mode, boolean allowed,
      JSONObject previous) throws Exception {
    JSONObject proof = approval.context;
    JSONObject candidate = approval.candidate;
    if (!allowed || !BusinessNativePolicy.mode(mode) || !BusinessNativePolicy.context(proof) ||
        !candidate.optString("actor").equals(proof.optString("actor")) ||
        !candidate.optString("business").equals(proof.optString("business")) ||
        !candidate.optString("native_id").equals(proof.optString("native_id")))
      throw new Problem("INVALID_REQUEST");
    if (!approval.login.equals(BusinessNativeApi.loginHash())) throw new Problem("ACCOUNT_CHANGED");
    if (!proof.optBoolean("server_ready") || !NativeEngine.configured())
      throw new Problem("UNAVAILABLE");
    if (!NativeEngine.notificationsAllowed(context)) throw new Problem("PERMISSION_REQUIRED");
    if (!BusinessNativeNotifications.channelEnabled(context))
      throw new Problem("CHANNEL_DISABLED");
    if (proof.optLong("enroll_until") <= now()) throw new Problem("RETRY");
    synchronized (BusinessNativeState.LOCK) {
      if (BusinessNativeState.failClosed) throw new Problem("UNAVAILABLE");
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read();
      JSONObject entries = state.getJSONObject("entries");
      JSONObject entry = entries.optJSONObject(key(candidate));
      // With no previous record expected, any stored record wins and is reported; with one
      // expected, the stored record must still be the same, otherwise a concurrent change wins and
      // this enable is refused.
      if (previous == null) { if (entry != null) throw new Problem(entry.optBoolean("stopped") ? "STOPPED" : "BUSY"); }
      else if (!BusinessNativePolicy.same(entry, previous))
        throw new Problem(entry != null && entry.optBoolean("stopped") ? "STOPPED" : "BUSY");
      // Repeated inside the lock because the earlier login check ran before the lock was taken.
      if (!approval.login.equals(BusinessNativeApi.loginHash())) throw new Problem("ACCOUNT_CHANGED");
      // Only a brand-new record grows entries, so updating an existing record is never refused for
      // the record limit.
      if (entry == null && entries.length() >= BusinessNativePolicy.MAX_RECORDS) throw new Problem("LIMIT_RECORDS");
      int live = 0; Iterator<String> it = entries.keys();
      while (it.hasNext()) if (BusinessNativePolicy.live(entries.getJSONObject(it.next()), now())) live++;
      // A record that is already live is not counted twice: at MAX_ACTIVE live records,
      // re-enabling one of them passes, while enabling a non-live record throws LIMIT.
      if (!BusinessNativePolicy.live(entry, now()) && live >= BusinessNativePolicy.MAX_ACTIVE) throw new Problem("LIMIT");
      // Retrying an unfinished enable with the same scope and mode keeps its intent; any other
      // enable increments it, for example 5 to 6, with Math.addExact throwing on overflow before
      // the MAX_INTENT check.
      boolean sameEnrollment = entry != null && BusinessNativePolicy.live(entry, now()) &&
          "enable".equals(entry.optString("pending")) && BusinessNativePolicy.scope(entry, proof) &&
          mode.equals(BusinessNativePolicy.mode(entry));
      if (entry == null) entry = new JSONObject(candidate.toString());
      else if (!sameEnrollment) {
        long intent = Math.addExact(entry.getLong("intent"), 1L);
        if (intent >= BusinessNativePolicy.MAX_INTENT) throw new Problem("LIMIT");
        entry.put("intent", intent);
      }
      installProof(entry, proof, approval.login);
      entry.put("mode", mode).put("local_enabled", true).put("stopped", false).put("confirmed", false)
          .put("pending", "enable").put("until", proof.getLong("until"));
      // Leftovers of an earlier enrollment (shown notification, last event, stop reason, last
      // reply) are cleared so the new one starts without them.
      entry.remove("notification"); entry.remove("shown_event"); entry.remove("stop_reason");
      entry.remove("reply"); clearPending(state, entry); entries.put(key(entry), entry);
      commit(store, state, context);
    }
    BusinessNativeNotifications.channel(context); NativeEngine.refreshFirebase(context);
    requestToken(context); schedule(context, false);
  }

  /**
   * Copies the server-issued identity fields into the record, storing remove_proof as "proof" for
   * a later native_remove call and binding the record to the given login hash.
   */
  private static void installProof(JSONObject entry, JSONObject proof, String login)
      throws Exception {
    entry.put("actor", proof.getString("actor")).put("business", proof.getString("business"))
        .put("native_id", proof.getString("native_id")).put("epoch", proof.getLong("epoch"))
        .put("role", proof.getString("role")).put("scope", proof.getString("scope"))
        .put("proof", proof.getString("remove_proof")).put("enroll_until", proof.getLong("enroll_until"))
        .put("login_hash", login);
  }

  /**
   * Requires a live, non-stopped record with no enable in flight, then syncs: the server must
   * report it enabled, eligible and in scope, otherwise ACCESS_REVOKED, which failure turns into a
   * local revocation. Only a real mode change bumps intent and marks the record unconfirmed with
   * pending "preference"; schedule runs either way.
   */
  static void preference(Context context, String actor, String business, String mode,
      BooleanSupplier active) throws Exception {
    if (!BusinessNativePolicy.mode(mode)) throw new Problem("INVALID_REQUEST");
    guardLocal(context);
    JSONObject entry = entry(context, actor, business);
    if (entry != null && entry.optBoolean("stopped")) throw new Problem("STOPPED");
    if (!BusinessNativePolicy.live(entry, now())) throw new Problem("ACCESS_REVOKED");
    if ("enable".equals(entry.optString("pending"))) throw new Problem("BUSY");
    BooleanSupplier stillActive = () -> active.getAsBoolean() && current(context, entry, true);
    try {
      String login = entry.getString("login_hash"); BusinessNativeApi api = new BusinessNativeApi(stillActive, login, actor);
      api.authenticate(); JSONObject live = api.call("native_sync", entry, null);
      if (!BusinessNativePolicy.scope(entry, live) || !live.optBoolean("enabled") || !live.optBoolean("eligible"))
        throw new Problem("ACCESS_REVOKED");
      synchronized (BusinessNativeState.LOCK) {
        if (!stillActive.getAsBoolean()) throw new Problem("STOPPED");
        BusinessNativeState store = new BusinessNativeState(context);
        JSONObject state = store.read();
        // Re-read under the lock; getJSONObject throws if the record vanished since the sync.
        JSONObject current = state.getJSONObject("entries").getJSONObject(key(entry));
        if (!mode.equals(BusinessNativePolicy.mode(current))) {
          long intent = Math.addExact(current.getLong("intent"), 1L);
          if (intent >= BusinessNativePolicy.MAX_INTENT) throw new Problem("LIMIT");
          current.put("intent", intent).put("mode", mode).put("confirmed", false).put("pending", "preference");
          commit(store, state, context);
        }
      }
    } catch (Exception error) { failure(context, entry, error); throw error; }
    schedule(context, false);
  }

  /**
   * Only a confirmed record with no pending step can send a test; the request id must be 32 hex
   * characters and is sent with the current intent.
   */
  static JSONObject test(Context context, String actor, String business, String requestId,
      BooleanSupplier active) throws Exception {
    if (!BusinessNativePolicy.hex(requestId, 32)) throw new Problem("INVALID_REQUEST");
    guardLocal(context);
    JSONObject entry = entry(context, actor, business);
    if (entry != null && entry.optBoolean("stopped")) throw new Problem("STOPPED");
    if (!BusinessNativePolicy.live(entry, now())) throw new Problem("ACCESS_REVOKED");
    if (!"none".equals(entry.optString("pending")) || !entry.optBoolean("confirmed"))
      throw new Problem("BUSY");
    if (!NativeEngine.notificationsAllowed(context)) throw new Problem("PERMISSION_REQUIRED");
    if (!BusinessNativeNotifications.channelEnabled(context)) throw new Problem("CHANNEL_DISABLED");
    BooleanSupplier stillActive = () -> active.getAsBoolean() && current(context, entry, true);
    try {
      BusinessNativeApi api = new BusinessNativeApi(stillActive, entry.getString("login_hash"), actor);
      api.authenticate(); JSONObject response = api.call("native_test", entry, new JSONObject()
          .put("intent", entry.getLong("intent")).put("request_id", requestId));
      // STOPPED covers both a record changed during the call and a response apply refused.
      if (!stillActive.getAsBoolean() || !apply(context, entry, response, false))
        throw new Problem("STOPPED"); return response;
    } catch (Exception error) { failure(context, entry, error); throw error; }
  }

  /**
   * Writes a stopped record even for a pair that has none, subject to MAX_RECORDS; an existing
   * record is stopped with an empty reason. The notification is cancelled only after the commit
   * succeeded.
   */
  static void stop(Context context, String actor, String business) throws Exception {
    synchronized (BusinessNativeState.LOCK) {
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read();
      JSONObject entries = state.getJSONObject("entries");
      String key = BusinessNativePolicy.key(actor, business);
      JSONObject entry = entries.optJSONObject(key); if (entry == null) {
        if (entries.length() >= BusinessNativePolicy.MAX_RECORDS) throw new Problem("LIMIT_RECORDS");
        entry = empty(actor, business);
      } else entry = BusinessNativePolicy.stop(entry, "");
      clearPending(state, entry);
      entries.put(key, entry); commit(store, state, context);
      BusinessNativeNotifications.cancel(context, entry.getString("native_id"));
    }
    NativeEngine.refreshFirebase(context); schedule(context, false);
  }

  /**
   * Stops all records with an empty reason, drops any pending_open and cancels all notifications;
   * with no store it returns without writing.
   */
  static void stopAll(Context context) throws Exception {
    synchronized (BusinessNativeState.LOCK) {
      if (!used(context)) return;
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read(); JSONObject entries = state.getJSONObject("entries");
      List<String> keys = new ArrayList<>(); entries.keys().forEachRemaining(keys::add);
      for (String key : keys) entries.put(key, BusinessNativePolicy.stop(entries.getJSONObject(key), ""));
      state.remove("pending_open");
      commit(store, state, context);
      BusinessNativeNotifications.cancelAll(context);
    }
    NativeEngine.refreshFirebase(context); schedule(context, false);
  }

  /**
   * With account set, matches every record of the same actor and login hash; otherwise only the
   * record that is the same as expected. Only locally enabled matches are stopped, and a null
   * expected does nothing.
   */
  static void invalidate(Context context, JSONObject expected, String reason, boolean account)
      throws Exception {
    if (expected == null || !used(context)) return;
    synchronized (BusinessNativeState.LOCK) {
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read(); JSONObject entries = state.getJSONObject("entries");
      List<String> keys = new ArrayList<>(); entries.keys().forEachRemaining(keys::add);
      boolean changed = false;
      for (String key : keys) {
        JSONObject entry = entries.getJSONObject(key);
        boolean match = account
            ? (entry.optString("actor").equals(expected.optString("actor")) &&
               entry.optString("login_hash").equals(expected.optString("login_hash")))
            : BusinessNativePolicy.same(entry, expected);
        if (!match || !entry.optBoolean("local_enabled")) continue;
        entries.put(key, BusinessNativePolicy.stop(entry, reason)); clearPending(state, entry);
        BusinessNativeNotifications.cancel(context, entry.getString("native_id")); changed = true;
      }
      if (changed) commit(store, state, context);
    }
  }

  /**
   * Maps errors to local stops: 401 stops all of the actor's records under that login as
   * account_changed; 403, 410, or a 409 whose reason contains SCOPE, REVOKED or RETIRED (so
   * "SCOPE_MISMATCH" matches, "CONFLICT" does not), and an ACCESS_REVOKED problem, stop just this
   * record as revoked. Other errors leave state alone.
   */
  static void failure(Context context, JSONObject entry, Exception error) throws Exception {
    if (error instanceof BusinessNativeApi.Failure) {
      BusinessNativeApi.Failure failure = (BusinessNativeApi.Failure) error;
      if (failure.status == 401)
        invalidate(context, entry, "account_changed", true);
      else if (failure.status == 403 || failure.status == 410 ||
          (failure.status == 409 && failure.reason.matches(".*(SCOPE|REVOKED|RETIRED).*")))
        invalidate(context, entry, "revoked", false);
    } else if (error instanceof Problem &&
        "ACCESS_REVOKED".equals(((Problem) error).code))
      invalidate(context, entry, "revoked", false);
  }

  /**
   * Backs the stillActive checks: with locallyEnabled the stored record must still be the same,
   * live and under the snapshot's login; otherwise it must be awaiting removal. It runs guardLocal
   * on each call, so a check can itself stop an expired record; any exception gives false.
   */
  static boolean current(Context context, JSONObject expected, boolean locallyEnabled) {
    if (BusinessNativeState.failClosed) return false;
    try {
      guardLocal(context); JSONObject entry = entry(context,
          expected.getString("actor"), expected.getString("business"));
      if (!BusinessNativePolicy.same(entry, expected)) return false;
      if (locallyEnabled) return BusinessNativePolicy.live(entry, now()) &&
          expected.optString("login_hash").equals(BusinessNativeApi.loginHash());
      return "remove".equals(entry.optString("pending"));
    } catch (Exception error) { return false; }
  }

  /**
   * Common request fields for operation op, with protocol fixed at 1.
   */
  static JSONObject body(String op, JSONObject entry) throws Exception {
    return new JSONObject().put("op", op).put("protocol", 1)
        .put("actor", entry.getString("actor")).put("business", entry.getString("business"))
        .put("scope", entry.getString("scope")).put("native_id", entry.getString("native_id"));
  }

  /**
   * A response that does not match expected throws RETRY before the lock is taken. It returns
   * false without writing if the store is fail-closed or the record changed. A removal is accepted
   * only while pending "remove" with the server reporting disabled; otherwise the record must be
   * enabled, running and under the current login.
   */
  static boolean apply(Context context, JSONObject expected, JSONObject response, boolean removal)
      throws Exception {
    if (!BusinessNativePolicy.matches(expected, response)) throw new Problem("RETRY");
    synchronized (BusinessNativeState.LOCK) {
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read(); JSONObject entries = state.getJSONObject("entries");
      JSONObject current = entries.optJSONObject(key(expected));
      if (BusinessNativeState.failClosed || !BusinessNativePolicy.same(current, expected)) return false;
      if (removal) {
        if (!"remove".equals(current.optString("pending")) || response.optBoolean("enabled"))
          return false; current.put("pending", "none").put("confirmed", false);
      } else {
        if (!current.optBoolean("local_enabled") || current.optBoolean("stopped") ||
            !current.optString("login_hash").equals(BusinessNativeApi.loginHash())) return false;
        if (!response.optBoolean("enabled")) {
          // A retired status stops the record as revoked, an expired status as expired, anything
          // else with an empty reason.
          String reason = "retired".equals(response.optString("status")) ? "revoked" :
              "expired".equals(response.optString("status")) ? "expired" : "";
          current = BusinessNativePolicy.stop(current, reason); entries.put(key(expected), current);
          clearPending(state, current);
          BusinessNativeNotifications.cancel(context, current.getString("native_id"));
        } else current.put("confirmed", true).put("pending", "none");
      }
      // In every accepted case until is taken from the response, even if null, the reply is kept
      // as a copy and never_sent is cleared.
      current.put("until", response.opt("until")).put("reply", new JSONObject(response.toString()))
          .remove("never_sent");
      commit(store, state, context); return true;
    }
  }

  /**
   * Works in two phases: under the lock it bumps token_request and notes token_revision, then asks
   * Firebase for the token; the callback keeps the token only if neither counter moved meanwhile.
   * Any failure is silently dropped.
   */
  static void requestToken(Context context) {
    if (!receiving(context) || !NativeEngine.notificationsAllowed(context) ||
        !BusinessNativeNotifications.channelEnabled(context)) return;
    // Declared final so the success callback can capture the values.
    final long revision, request;
    try {
      synchronized (BusinessNativeState.LOCK) {
        BusinessNativeState store = new BusinessNativeState(context);
        JSONObject state = store.read(); if (BusinessNativeState.failClosed) return;
        revision = state.optLong("token_revision");
        request = Math.addExact(state.optLong("token_request"), 1L);
        state.put("token_request", request); store.write(state);
      }
    } catch (Exception error) { return; }
    FirebaseMessaging.getInstance().getToken()
        .addOnSuccessListener(token -> {
          if (!BusinessNativePolicy.token(token)) return;
          boolean changed = false;
          try {
            synchronized (BusinessNativeState.LOCK) {
              if (!receiving(context)) return;
              BusinessNativeState store = new BusinessNativeState(context);
              JSONObject state = store.read();
              // Ignore the result if a newer token or request arrived meanwhile.
              if (BusinessNativeState.failClosed || state.optLong("token_revision") != revision ||
                  state.optLong("token_request") != request) return;
              if (!token.equals(state.optString("token"))) {
                // Bumping the revision also makes any other outstanding callback, still holding
                // the old revision, discard its token.
                state.put("token", token).put("token_revision", Math.addExact(revision, 1L));
                store.write(state); changed = true;
              }
            }
          } catch (Exception error) { return; }
          if (changed) schedule(context, false);
        });
  }

  /**
   * A pushed token is stored and the revision incremented even when the token is unchanged, so
   * outstanding requestToken callbacks discard their results.
   */
  static void updateToken(Context context, String token) {
    if (!BusinessNativePolicy.token(token) || !used(context)) return;
    boolean changed = false;
    try {
      synchronized (BusinessNativeState.LOCK) {
        // receiving takes LOCK again through guardLocal and entries; Java monitors are reentrant,
        // so this does not block while the lock is held here.
        if (BusinessNativeState.failClosed || !receiving(context)) return;
        BusinessNativeState store = new BusinessNativeState(context);
        JSONObject state = store.read();
        state.put("token_revision", Math.addExact(state.optLong("token_revision"), 1L))
            .put("token", token);
        store.write(state); changed = true;
      }
    } catch (Exception error) { return; }
    if (changed) schedule(context, false);
  }

  /**
   * Reapplies the local guard, recreates the channel and requests a token only while receiving,
   * then reschedules; a guard failure skips everything.
   */
  static void restore(Context context) {
    if (!used(context)) return;
    try { guardLocal(context); } catch (Exception error) { return; }
    if (receiving(context)) {
      BusinessNativeNotifications.channel(context);
      requestToken(context);
    }
    schedule(context, false);
  }

  /**
   * Only push data the policy recognizes triggers scheduling; allowed is passed through to the
   * scheduler request.
   */
  static void wake(Context context, Map<String, String> data, boolean allowed) {
    if (BusinessNativePolicy.wake(data) && used(context)) schedule(context, allowed);
  }

  /**
   * work starts a new pass only while completed_pass is below this counter, so each increment asks
   * for one more pass.
   */
  static void requestPass(Context context) throws Exception {
    synchronized (BusinessNativeState.LOCK) {
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read();
      state.put("requested_pass", Math.addExact(state.optLong("requested_pass"), 1L));
      store.write(state);
    }
  }

  /**
   * Background work is needed while any record is live or awaiting removal; periodic work is
   * switched to match, and only when needed is a pass requested and a one-off run asked for.
   * Exceptions are swallowed.
   */
  static void schedule(Context context, boolean allowed) {
    if (!used(context) || BusinessNativeState.failClosed) return;
    try {
      guardLocal(context);
      boolean needed = false;
      for (JSONObject entry : entries(context))
        if (BusinessNativePolicy.live(entry, now()) || "remove".equals(entry.optString("pending")))
          { needed = true; break; }
      BusinessNativeScheduler.periodic(context, needed);
      if (!needed) return;
      requestPass(context);
      BusinessNativeScheduler.request(context, allowed);
    } catch (Exception ignored) { }
  }

  /**
   * Clears never_sent before subscribe is called, so if the subscribe response is lost, a later
   * expired enrollment still syncs to check whether the server enabled it.
   */
  private static void sent(Context context, JSONObject expected) throws Exception {
    synchronized (BusinessNativeState.LOCK) {
      if (!current(context, expected, true)) throw new Problem("STOPPED");
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read();
      state.getJSONObject("entries").getJSONObject(key(expected)).remove("never_sent");
      commit(store, state, context);
    }
  }

  /**
   * Fetches a new context and revokes the record if its scope changed; otherwise installs the
   * proof under the lock, keeping the snapshot's login, and returns a copy of the updated record.
   */
  private static JSONObject freshProof(Context context, JSONObject expected,
      BusinessNativeApi api, BooleanSupplier active) throws Exception {
    JSONObject proof = api.context(expected);
    if (!BusinessNativePolicy.scope(expected, proof)) {
      invalidate(context, expected, "revoked", false); throw new Problem("ACCESS_REVOKED");
    }
    synchronized (BusinessNativeState.LOCK) {
      if (!active.getAsBoolean()) throw new Problem("STOPPED");
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read();
      JSONObject entry = state.getJSONObject("entries").getJSONObject(key(expected));
      installProof(entry, proof, expected.getString("login_hash")); commit(store, state, context);
      return new JSONObject(entry.toString());
    }
  }

  /**
   * Returns true when the record is finished for this pass, including when it no longer matches
   * the snapshot, and false to mark the pass failed so work retries it.
   */
  private static boolean process(Context context, JSONObject snapshot,
      BooleanSupplier active) throws Exception {
    boolean remove = "remove".equals(snapshot.optString("pending"));
    BooleanSupplier stillActive = () -> active.getAsBoolean() && current(context, snapshot, !remove);
    if (!stillActive.getAsBoolean()) return true;
    BusinessNativeApi api = new BusinessNativeApi(stillActive,
        remove ? "" : snapshot.getString("login_hash"), snapshot.getString("actor"));
    try {
      JSONObject entry = snapshot;
      // Sends the current intent and the stored removal proof; apply accepts the result only as a
      // removal.
      if (remove) return apply(context, entry, api.call("native_remove", entry,
          new JSONObject().put("intent", entry.getLong("intent")).put("proof", entry.getString("proof"))), true);
      api.authenticate();
      // A pending preference is pushed first, and processing stops if applying it leaves the
      // record no longer current.
      if ("preference".equals(entry.optString("pending"))) {
        JSONObject response = api.call("native_preference", entry, new JSONObject()
            .put("intent", entry.getLong("intent")).put("mode", BusinessNativePolicy.mode(entry)));
        if (!stillActive.getAsBoolean() || !apply(context, entry, response, false) || !current(context, entry, true)) return true;
      }
      // The token is read without the lock; an unusable one triggers a token request and a false
      // return so the pass retries later.
      String token = new BusinessNativeState(context).read().optString("token");
      if (!BusinessNativePolicy.token(token)) { requestToken(context); return false; }
      boolean enroll = "enable".equals(entry.optString("pending"));
      // When the enrollment window has passed, a record that was ever sent is synced to see
      // whether the server already enabled it; a 404 means it did not, other failures propagate. A
      // still-unfinished enrollment is then expired locally.
      if (enroll && entry.optLong("enroll_until") <= now()) {
        if (!entry.optBoolean("never_sent")) {
          try {
            JSONObject response = api.call("native_sync", entry, null);
            if (BusinessNativePolicy.matches(entry, response) && response.optBoolean("enabled")) {
              apply(context, entry, response, false); enroll = false;
            }
          } catch (BusinessNativeApi.Failure error) {
            if (error.status != 404) throw error;
          }
        }
        if (enroll) { invalidate(context, entry, "expired", false); return false; }
      }
      JSONObject response;
      if (enroll) {
        sent(context, entry);
        response = api.subscribe(entry, token, context.getPackageName());
      } else {
        response = api.call("native_sync", entry, null);
        if (!stillActive.getAsBoolean() || !apply(context, entry, response, false) || !current(context, entry, true)) return true;
        // Uses the server's own clock on both sides; for example until 1,000,000 and server_now
        // 500,000 leave 500,000 seconds, compared against RENEW_WINDOW.
        long remaining = response.getLong("until") - response.getLong("server_now");
        // Renew the proof and subscription when at most a week remains.
        if (remaining <= BusinessNativePolicy.RENEW_WINDOW) {
          entry = freshProof(context, entry, api, stillActive);
          response = api.subscribe(entry, token, context.getPackageName());
        } else if (!token.equals(entry.optString("sent_token"))) {
          response = api.call("native_token", entry, new JSONObject().put("intent", entry.getLong("intent")).put("token", token).put("package", context.getPackageName()));
        }
      }
      // sent_token is saved only if the record is still the same and locally enabled after the
      // final response.
      if (!stillActive.getAsBoolean() || !apply(context, entry, response, false) || !current(context, entry, true)) return true;
      synchronized (BusinessNativeState.LOCK) {
        BusinessNativeState store = new BusinessNativeState(context);
        JSONObject state = store.read(); JSONObject current = state.getJSONObject("entries").optJSONObject(key(entry));
        if (BusinessNativePolicy.same(current, entry) && current.optBoolean("local_enabled")) {
          current.put("sent_token", token); commit(store, state, context);
        }
      }
      // Delivers at most two events per run: each posted event is acknowledged with its generation
      // and event id, and the acknowledgement response can carry the next event. The loop ends
      // when there is no event, posting fails, the work is no longer active or apply refuses.
      for (int delivered = 0; delivered < 2 && stillActive.getAsBoolean() &&
          response.optJSONObject("event") != null &&
          BusinessNativeNotifications.post(context, entry, response); delivered++) {
        response = api.call("native_ack", entry, new JSONObject()
            .put("generation", response.getString("generation"))
            .put("event", response.getJSONObject("event").getString("id")));
        if (!apply(context, entry, response, false)) break;
      }
      return true;
    } catch (Exception error) {
      // After failure has had its say, a record that is no longer current counts as finished; one
      // that still is counts as failed and is retried.
      failure(context, snapshot, error); return !current(context, snapshot, !remove);
    }
  }

  /**
   * Runs passes keyed by counters: requested_pass and completed_pass decide whether a pass is due,
   * pass_target pins it, and pass_after is a native_id cursor so a bounded run resumes where it
   * stopped. Returns false when interrupted, superseded or due for a retry.
   */
  static boolean work(Context context, BooleanSupplier active) throws Exception {
    if (!used(context) || BusinessNativeState.failClosed) return true; guardLocal(context);
    String after = "";
    long targetPass;
    synchronized (BusinessNativeState.LOCK) {
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read();
      // A new pass starts only if requests are outstanding, resetting the cursor, retry count and
      // failure flag.
      if (!state.optBoolean("pass_active")) {
        if (state.optLong("completed_pass") >= state.optLong("requested_pass")) return true;
        state.put("pass_active", true).put("pass_target", state.optLong("requested_pass"))
            .put("pass_after", "").put("pass_retry", 0).put("pass_failed", false); store.write(state);
      }
      after = state.optString("pass_after");
      targetPass = state.optLong("pass_target");
    }
    List<JSONObject> snapshots = entries(context);
    // Keeps live and removal-pending records and sorts by native_id so the cursor order is stable
    // from run to run.
    snapshots.removeIf(entry -> !BusinessNativePolicy.live(entry, now()) &&
        !"remove".equals(entry.optString("pending")));
    snapshots.sort(Comparator.comparing(entry -> entry.optString("native_id")));
    // Each run handles at most 8 records within a two minute budget.
    int processed = 0; long deadline = SystemClock.elapsedRealtime() + 120000L;
    boolean bounded = false, failed = false; String lastId = after;
    for (JSONObject entry : snapshots) {
      String id = entry.optString("native_id");
      if (id.compareTo(after) <= 0) continue;
      if (processed >= 8 ||
          SystemClock.elapsedRealtime() >= deadline) { bounded = true; break; }
      // Returning here leaves pass_after unchanged, so records handled in this run are handled
      // again next time.
      if (!active.getAsBoolean()) return false;
      processed++;
      lastId = id;
      if (!process(context, entry, active)) failed = true;
    }
    boolean continuation = false, incomplete = false;
    synchronized (BusinessNativeState.LOCK) {
      BusinessNativeState store = new BusinessNativeState(context);
      JSONObject state = store.read();
      // If the pass was finished or restarted by another run meanwhile, this run's results are
      // discarded.
      if (!state.optBoolean("pass_active") || state.optLong("pass_target") != targetPass) {
        return false;
      }
      // Failures accumulate across the batches of one pass.
      failed |= state.optBoolean("pass_failed");
      state.put("pass_after", lastId).put("pass_failed", failed);
      if (bounded) continuation = true;
      else if (failed && state.optInt("pass_retry") < 3) {
        state.put("pass_after", "").put("pass_retry", state.optInt("pass_retry") + 1)
            .put("pass_failed", false); incomplete = true;
      } else {
        state.put("pass_active", false).put("completed_pass", targetPass)
            .remove("pass_after");
        // Requests that arrived during the pass start another run; for example requested_pass 3
        // after finishing target 2 schedules a continuation.
        continuation = state.optLong("requested_pass") > targetPass;
      }
      store.write(state);
    }
    if (continuation) BusinessNativeScheduler.request(context, false);
    NativeEngine.refreshFirebase(context);
    return !incomplete;
  }
}
