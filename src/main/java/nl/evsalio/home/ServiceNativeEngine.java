/*
 * Keeps one JSON record per capability for push-notification subscriptions in the shared
 * ServiceNativeState store, and drives the server calls that enable, change, test, stop, expire,
 * audit and retire those records. User-facing calls such as enableChecked, preference, stop and
 * stopAll change a record under ServiceNativeState.LOCK and then call schedule. schedule bumps
 * requested_pass and asks ServiceNativeScheduler to run; work then handles a sorted, bounded batch
 * and feeds each reply through apply, retire or checked. Most steps that write re-read the stored
 * record under the lock and compare it with their snapshot using ServiceNativePolicy.same, so
 * results for a record that changed in the meantime are dropped. The static failClosed flag, set
 * when a stop cannot be saved, makes later enables, preference changes, schedules and passes
 * refuse or do nothing.
 */
package nl.evsalio.home;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ServiceNativeEngine {
  /**
   * Failure carrying a short code such as INVALID_REQUEST, BUSY, STOPPED, LIMIT or RETRY; the
   * message is the same for every code, so callers must read code to tell the cases apart.
   */
  static final class Problem extends Exception {
    final String code;

    Problem(String code) { super("Service receiving unavailable"); this.code = code; }
  }
  static final Object SYNC = new Object();

  private ServiceNativeEngine() {}

  /**
   * Most entry points return early when the store does not exist yet, so checks such as receiving
   * or schedule never create it.
   */
  static boolean used(Context context) { return new ServiceNativeState(context).exists(); }

  /**
   * Reads under the lock and returns a fresh copy built from the record's text, so callers can
   * change the result without touching stored state; returns null when the capability has no
   * record.
   */
  static org.json.JSONObject entry(Context context, String capability) throws Exception {
    synchronized (ServiceNativeState.LOCK) {
      org.json.JSONObject state = new ServiceNativeState(context).read();
      org.json.JSONObject entry = state.getJSONObject("entries").optJSONObject(ServiceNativePolicy.key(capability));
      return entry == null ? null : new org.json.JSONObject(entry.toString());
    }
  }

  /**
   * True when at least one record is live at the current epoch second; failClosed, a missing store
   * or any read or parse failure gives false.
   */
  static boolean receiving(Context context) {
    if (ServiceNativeState.failClosed || !used(context)) return false;
    try {
      for (org.json.JSONObject entry : entries(context))
        if (ServiceNativePolicy.live(entry, System.currentTimeMillis() / 1000)) return true;
    } catch (Exception exception) {
      return false;
    }
    return false;
  }

  /**
   * Returns copies of every record, in the key order of the JSON object; the lock is held only
   * while reading, so the list may be stale by the time the caller uses it.
   */
  static List<org.json.JSONObject> entries(Context context) throws Exception {
    synchronized (ServiceNativeState.LOCK) {
      org.json.JSONObject entries = new ServiceNativeState(context).read().getJSONObject("entries");
      List<org.json.JSONObject> values = new ArrayList<>();
      for (java.util.Iterator<String> keys = entries.keys(); keys.hasNext(); )
        values.add(new org.json.JSONObject(entries.getJSONObject(keys.next()).toString()));
      return values;
    }
  }

  static org.json.JSONObject inspect(String capability, java.util.function.BooleanSupplier current) throws Exception {
    return inspect(capability, current, 2);
  }

  /**
   * Asks the server for the status of a capability that has no usable local record; only protocol
   * 2 and capabilities accepted by ServiceNativePolicy.capability pass, anything else is
   * INVALID_REQUEST.
   */
  static org.json.JSONObject inspect(
      String capability, java.util.function.BooleanSupplier current, int protocol) throws Exception {
    if (!ServiceNativePolicy.capability(capability)
        || protocol != 2) throw new Problem("INVALID_REQUEST");
    org.json.JSONObject body = new org.json.JSONObject()
        .put("op", "native_status")
        .put("capability", capability);
    body.put("protocol", 2);
    return new NativeApi(current, () -> null).serviceCall(body);
  }

  /**
   * With no record, or one never sent to the server, the status comes from inspect; otherwise a
   * native_sync with the record's credentials is sent and its reply must match the record, or
   * RETRY is thrown.
   */
  static org.json.JSONObject status(
      Context context, String capability, java.util.function.BooleanSupplier current) throws Exception {
    org.json.JSONObject entry = entry(context, capability);
    // inspect rejects any protocol other than 2, so here the record's stored protocol decides
    // whether the request is accepted at all.
    if (entry == null || entry.optBoolean("never_sent"))
      return inspect(capability, current, ServiceNativePolicy.protocol(entry));
    org.json.JSONObject response = new NativeApi(current, () -> null).serviceCall(body("native_sync", entry));
    if (!matches(entry, response)) throw new Problem("RETRY");
    return response;
  }

  /**
   * Same flow as status, but protocol 2 is forced on both the inspect call and the sync body.
   */
  static org.json.JSONObject status2(
      Context context, String capability, java.util.function.BooleanSupplier current) throws Exception {
    org.json.JSONObject entry = entry(context, capability);
    if (entry == null || entry.optBoolean("never_sent"))
      return inspect(capability, current, 2);
    org.json.JSONObject response = new NativeApi(current, () -> null).serviceCall(
        body("native_sync", entry).put("protocol", 2));
    if (!matches(entry, response)) throw new Problem("RETRY");
    return response;
  }

  /**
   * Combines the stored record, a server status, the permission and channel state, failClosed and
   * the current second into one view through ServiceNativePolicy.projection2.
   */
  static org.json.JSONObject state2(
      Context context, String capability, org.json.JSONObject status) throws Exception {
    return ServiceNativePolicy.projection2(entry(context, capability), status,
        NativeEngine.notificationsAllowed(context), ServiceNativeNotifications.channelEnabled(context),
        ServiceNativeState.failClosed, System.currentTimeMillis() / 1000);
  }

  /**
   * Guarded entry to enable: expected is the record the caller last saw, or null when the caller
   * expects none.
   */
  static void enableChecked(Context context, String capability, org.json.JSONObject response,
      boolean allowStopped, int protocol, String mode, org.json.JSONObject expected) throws Exception {
    enable(context, capability, response, allowStopped, protocol, mode, expected, true);
  }

  /**
   * Checks run from request shape, to ticket, to server and device readiness, all before the lock
   * is taken; only then is the record created or updated and the token and pass requested.
   */
  private static void enable(Context context, String capability, org.json.JSONObject response,
          boolean allowStopped, int protocol, String mode, org.json.JSONObject expected, boolean guarded)
      throws Exception {
    if (protocol != 2 || !allowStopped
        || !ServiceNativePolicy.mode(mode)
        || !ServiceNativePolicy.response(response, 2))
      throw new Problem("INVALID_REQUEST");
    // The ticket must be eligible and end strictly after the server's clock: until 1000 with
    // server_now 1000 fails with TICKET_UNAVAILABLE.
    if (!ServiceNativePolicy.response(response) || !response.optBoolean("eligible")
        || response.optLong("until") <= response.optLong("server_now"))
      throw new Problem("TICKET_UNAVAILABLE");
    if (!response.optBoolean("server_ready") || !NativeEngine.configured())
      throw new Problem("UNAVAILABLE");
    if (!NativeEngine.notificationsAllowed(context)) throw new Problem("PERMISSION_REQUIRED");
    if (!ServiceNativeNotifications.channelEnabled(context)) throw new Problem("CHANNEL_DISABLED");

    // Reading, checking limits and writing all happen under one lock, so a concurrent stop or
    // enable cannot interleave between the check and the write.
    synchronized (ServiceNativeState.LOCK) {
      if (ServiceNativeState.failClosed) throw new Problem("UNAVAILABLE");
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      org.json.JSONObject entries = root.getJSONObject("entries");
      prune(entries);
      String key = ServiceNativePolicy.key(capability);
      org.json.JSONObject entry = entries.optJSONObject(key);
      // With expected null, any existing record is a conflict; otherwise the stored record must
      // equal expected. A stopped record reports STOPPED, anything else BUSY.
      if (guarded && (expected == null ? entry != null
          : !ServiceNativePolicy.same(entry, expected)))
        throw new Problem(entry != null && entry.optBoolean("stopped")
            ? "STOPPED" : "BUSY");
      if (entry != null && entry.optBoolean("stopped") && !allowStopped)
        throw new Problem("STOPPED");
      // Counts live records across the whole store, including the target record itself.
      int active = 0;
      for (java.util.Iterator<String> keys = entries.keys(); keys.hasNext(); )
        if (ServiceNativePolicy.live(entries.getJSONObject(keys.next()), System.currentTimeMillis() / 1000)) active++;
      // A new record cannot be added once the store holds MAX_RECORDS entries. schedule is called
      // while the lock is held; this works because Java locks are re-entrant for the same thread.
      if (entry == null && entries.length() >= ServiceNativePolicy.MAX_RECORDS) {
        long now = System.currentTimeMillis() / 1000;
        // Rate-limited request to re-audit switched-off records so stale ones can be retired.
        if (now - root.optLong("cleanup_requested") >= 60) {
          // Removing checked_at makes auditDue read it as 0, so the next pass audits those idle
          // records at once and can retire the ones the server reports as retired.
          root.put("cleanup_requested", now);
          for (java.util.Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            org.json.JSONObject old = entries.getJSONObject(keys.next());
            if (!old.optBoolean("local_enabled")
                && "none".equals(old.optString("pending")))
              old.remove("checked_at");
          }
          state.write(root);
        }
        schedule(context, false);
        throw new Problem("LIMIT_RECORDS");
      }
      // A target that is not live needs a free active slot; a live target is already counted in
      // active, so re-enabling it needs none.
      if (!ServiceNativePolicy.live(entry, System.currentTimeMillis() / 1000)
          && active >= ServiceNativePolicy.MAX_ACTIVE) throw new Problem("LIMIT");
      final int targetProtocol = protocol;
      final String target = mode;
      // When the record already wants this protocol and mode and still awaits its enable, nothing
      // is written and its intent is kept; only the channel, token and schedule steps after the
      // lock run.
      final boolean sameChoice = entry != null && entry.optBoolean("local_enabled")
          && !entry.optBoolean("stopped")
          && (!allowStopped || "enable".equals(entry.optString("pending", "none")))
          && targetProtocol == ServiceNativePolicy.protocol(entry)
          && target.equals(ServiceNativePolicy.mode(entry));
      if (!sameChoice) {
        if (entry == null) {
          // Assumes the capability has at least three dot-separated parts: for a.b.c, service_id
          // is b and job_id is c. Fewer parts make split throw. Each new record gets a fresh
          // random id and credential.
          entry = new org.json.JSONObject()
              .put("capability", capability).put("service_id", capability.split("\\.")[1])
              .put("job_id", capability.split("\\.")[2])
              .put("native_id", ServiceNativeState.random(16))
              .put("credential", ServiceNativeState.random(32))
              .put("intent", 1).put("never_sent", true);
        } else {
          if (!allowStopped) throw new Problem("STOPPED");
          // addExact throws on overflow, and intents above 1e9 are refused; the bumped value is
          // only in this freshly read copy and is never written when LIMIT is thrown.
          entry.put("intent", Math.addExact(entry.getLong("intent"), 1));
          if (entry.optLong("intent") > 1000000000L) throw new Problem("LIMIT");
        }
        entry.put("local_enabled", true).put("stopped", false)
            .put("confirmed", false).put("pending", "enable")
            .put("until", response.getLong("until"));
        // Old notification markers are dropped, so an earlier notification is not taken for one
        // belonging to this enable.
        entry.remove("notification"); entry.remove("shown_event");
        if (targetProtocol == 2)
          entry.put("notify_protocol", targetProtocol).put("mode", target);
        entries.put(key, entry);
        state.write(root);
      }
    }

    // Runs after the lock is released: makes sure the channel exists, refreshes Firebase, asks for
    // a token and requests a pass that will send the subscribe.
    ServiceNativeNotifications.channel(context);
    NativeEngine.refreshFirebase(context);
    requestToken(context);
    schedule(context, false);
  }

  /**
   * Changes the notification mode of a live record and queues a native_preference call for the
   * next pass.
   */
  static void preference(Context context, String capability, String mode) throws Exception {
    if (!ServiceNativePolicy.mode(mode)) throw new Problem("INVALID_REQUEST");
    synchronized (ServiceNativeState.LOCK) {
      if (ServiceNativeState.failClosed) throw new Problem("UNAVAILABLE");
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      org.json.JSONObject entry = root.getJSONObject("entries").optJSONObject(
          ServiceNativePolicy.key(capability));
      if (entry != null && entry.optBoolean("stopped")) throw new Problem("STOPPED");
      if (!ServiceNativePolicy.live(entry, System.currentTimeMillis() / 1000))
        throw new Problem("TICKET_UNAVAILABLE");
      // A record still awaiting its enable is BUSY, because the subscribe already carries the mode
      // chosen then.
      if ("enable".equals(entry.optString("pending", "none"))) throw new Problem("BUSY");
      // Same mode: a change still pending falls through to schedule so it gets sent; an already
      // settled one returns without scheduling.
      if (ServiceNativePolicy.protocol(entry) == 2
          && mode.equals(ServiceNativePolicy.mode(entry))) {
        if (!"preference".equals(entry.optString("pending", "none"))) return;
      } else {
        // A new mode bumps intent, so replies to the earlier intent no longer match and are
        // refused.
        long intent = Math.addExact(entry.getLong("intent"), 1);
        if (intent > 1000000000L) throw new Problem("LIMIT");
        entry.put("intent", intent).put("notify_protocol", 2)
            .put("mode", mode).put("confirmed", false).put("pending", "preference");
        state.write(root);
      }
    }
    schedule(context, false);
  }

  /**
   * Asks the server to send a test notification for a confirmed, idle, live record and returns the
   * server's reply.
   */
  static org.json.JSONObject test(Context context, String capability, String requestId,
      java.util.function.BooleanSupplier current) throws Exception {
    // requestId must pass ServiceNativePolicy.hex for length 32, and the record must be confirmed
    // with nothing pending, so a test never overlaps an enable, preference or remove.
    if (!ServiceNativePolicy.hex(requestId, 32))
      throw new Problem("INVALID_REQUEST");
    org.json.JSONObject entry = entry(context, capability);
    if (entry != null && entry.optBoolean("stopped")) throw new Problem("STOPPED");
    if (!ServiceNativePolicy.live(entry, System.currentTimeMillis() / 1000))
      throw new Problem("TICKET_UNAVAILABLE");
    if (!"none".equals(entry.optString("pending")) || !entry.optBoolean("confirmed"))
      throw new Problem("BUSY");
    if (!NativeEngine.notificationsAllowed(context)) throw new Problem("PERMISSION_REQUIRED");
    if (!ServiceNativeNotifications.channelEnabled(context)) throw new Problem("CHANNEL_DISABLED");

    // Each check by NativeApi also re-reads the stored record, so the call is cut off if the
    // record changed, expired or lost permission or channel.
    java.util.function.BooleanSupplier guardedCurrent = () -> current.getAsBoolean()
        && current(context, entry, true);
    org.json.JSONObject response = new NativeApi(guardedCurrent, () -> null).serviceCall(
        body("native_test", entry)
            .put("protocol", 2)
            .put("intent", entry.getLong("intent"))
            .put("request_id", requestId));
    // apply may itself throw RETRY or UNAVAILABLE; a false result means the record changed, and
    // that is reported as STOPPED.
    if (!guardedCurrent.getAsBoolean() || !apply(context, entry, response, false))
      throw new Problem("STOPPED");
    // A retired reply has already removed the record through apply and retire.
    if ("retired".equals(response.optString("status"))) throw new Problem("TICKET_UNAVAILABLE");
    // Record the tested representation only after the guarded reply has been applied.
    synchronized (ServiceNativeState.LOCK) {
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      org.json.JSONObject latest = root.getJSONObject("entries")
          .optJSONObject(ServiceNativePolicy.key(capability));
      // The record may have changed after the reply was applied; STOPPED is thrown then, so
      // nothing is written to a newer record.
      if (!ServiceNativePolicy.same(latest, entry) || latest.optBoolean("stopped"))
        throw new Problem("STOPPED");
      latest.put("notify_protocol", 2)
          .put("mode", ServiceNativePolicy.mode(entry));
      state.write(root);
    }
    return response;
  }

  /**
   * Marks the capability's record stopped, cancels its notification and requests a pass so the
   * server side can be removed.
   */
  static void stop(Context context, String capability) throws Exception {
    synchronized (ServiceNativeState.LOCK) {
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      org.json.JSONObject entries = root.getJSONObject("entries");
      prune(entries);
      String key = ServiceNativePolicy.key(capability);
      org.json.JSONObject entry = entries.optJSONObject(key);
      // Without a record, a stopped, never-sent placeholder is stored; a later guarded enable that
      // expects no record then meets it and fails with STOPPED.
      if (entry == null) {
        if (entries.length() >= ServiceNativePolicy.MAX_RECORDS) throw new Problem("LIMIT_RECORDS");
        entry = new org.json.JSONObject()
            .put("capability", capability).put("service_id", capability.split("\\.")[1])
            .put("job_id", capability.split("\\.")[2])
            .put("native_id", ServiceNativeState.random(16))
            .put("credential", ServiceNativeState.random(32))
            .put("intent", 1).put("never_sent", true).put("until", org.json.JSONObject.NULL)
            .put("notify_protocol", 2)
            .put("mode", "important")
            .put("local_enabled", false).put("stopped", true)
            .put("confirmed", false).put("pending", "none");
      } else {
        entry = ServiceNativePolicy.stop(entry);
        // A record the server never saw has nothing to remove there, so no removal is queued.
        if (entry.optBoolean("never_sent")) entry.put("pending", "none");
      }
      entry.remove("notification");
      entry.remove("shown_event");
      entries.put(key, entry);
      // If the stop cannot be saved, failClosed is set for the rest of the process and every
      // notification is cancelled, so none stays visible for a subscription that could not be
      // stopped.
      try { state.write(root); }
      catch (Exception exception) {
        ServiceNativeState.failClosed = true;
        ServiceNativeNotifications.cancelAll(context);
        throw exception;
      }
      // The notification is cancelled only after the write succeeds.
      ServiceNativeNotifications.cancel(context, entry.getString("native_id"));
    }
    NativeEngine.refreshFirebase(context);
    schedule(context, false);
  }

  /**
   * Stops every record and clears pending_open, with the same fail-closed handling as stop when
   * the write fails.
   */
  static void stopAll(Context context) throws Exception {
    synchronized (ServiceNativeState.LOCK) {
      if (!used(context)) return;
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      org.json.JSONObject entries = root.getJSONObject("entries");
      List<String> keys = new ArrayList<>();
      // Keys are copied first, so the loop does not walk the live key set while replacing its
      // values.
      entries.keys().forEachRemaining(keys::add);
      for (String key : keys) {
        org.json.JSONObject entry = ServiceNativePolicy.stop(entries.getJSONObject(key));
        if (entry.optBoolean("never_sent")) entry.put("pending", "none");
        entry.remove("notification");
        entry.remove("shown_event");
        entries.put(key, entry);
      }
      root.remove("pending_open");
      try { state.write(root); }
      catch (Exception exception) {
        ServiceNativeState.failClosed = true;
        ServiceNativeNotifications.cancelAll(context);
        throw exception;
      }
      ServiceNativeNotifications.cancelAll(context);
    }
    NativeEngine.refreshFirebase(context);
    schedule(context, false);
  }

  // Retained records are currently kept as they are.
  private static void prune(org.json.JSONObject entries) {
  }

  /**
   * Switches off records whose until is at or before now and cancels their notifications; records
   * whose until is null never expire.
   */
  static void expire(Context context) throws Exception {
    if (!used(context)) return;
    synchronized (ServiceNativeState.LOCK) {
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      org.json.JSONObject entries = root.getJSONObject("entries");
      List<String> expired = new ArrayList<>();
      long now = System.currentTimeMillis() / 1000;
      boolean changed = false;
      for (java.util.Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
        org.json.JSONObject entry = entries.getJSONObject(keys.next());
        if (entry.isNull("until")) continue;
        if (entry.optLong("until") <= now) {
          expired.add(entry.getString("native_id"));
          // Switch the expired entry off; only an entry the server may still hold is queued for removal.
          if (entry.optBoolean("local_enabled") || entry.optBoolean("confirmed")
              || entry.has("notification")
              || !("remove".equals(entry.optString("pending"))
                  || "none".equals(entry.optString("pending")))) {
            entry.put("local_enabled", false).put("confirmed", false);
            // An enable or preference already sent becomes a remove with a bumped intent, capped
            // at 1e9: intent 5, pending enable becomes intent 6, pending remove. An unsent one, or
            // pending none, becomes none.
            if (!"remove".equals(entry.optString("pending"))) {
              if (!"none".equals(entry.optString("pending")) && !entry.optBoolean("never_sent"))
                entry.put("intent", Math.min(1000000000L,
                        Math.addExact(entry.getLong("intent"), 1)))
                    .put("pending", "remove");
              else
                entry.put("pending", "none");
            }
            entry.remove("notification");
            changed = true;
          }
        }
      }
      // Nothing expired means no write and no cancel.
      if (expired.isEmpty()) return;
      org.json.JSONObject open = root.optJSONObject("pending_open");
      if (open != null && expired.contains(open.optString("native_id"))) root.remove("pending_open");
      // The store is written only when a record changed or pending_open pointed at an expired
      // record.
      if (changed || (open != null && expired.contains(open.optString("native_id"))))
        state.write(root);
      // Cancels the notification for every expired id, including records that needed no change.
      for (String id : expired) ServiceNativeNotifications.cancel(context, id);
    }
  }

  /**
   * Tells whether the stored record still equals expected. Without requireLive it must still await
   * removal; with it, it must be live and notifications and the channel must be enabled. Any
   * failure gives false.
   */
  static boolean current(Context context, org.json.JSONObject expected, boolean requireLive) {
    if (ServiceNativeState.failClosed) return false;
    try {
      org.json.JSONObject current = entry(context, expected.getString("capability"));
      if (!ServiceNativePolicy.same(current, expected)) return false;
      if (!requireLive) return "remove".equals(current.optString("pending", "none"));
      return ServiceNativePolicy.live(current, System.currentTimeMillis() / 1000)
          && NativeEngine.notificationsAllowed(context)
          && ServiceNativeNotifications.channelEnabled(context);
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * Base request carrying the record's identity and credential; throws if the record lacks any of
   * these strings.
   */
  static org.json.JSONObject body(String op, org.json.JSONObject entry) throws Exception {
    return new org.json.JSONObject()
        .put("op", op)
        .put("service_id", entry.getString("service_id"))
        .put("native_id", entry.getString("native_id"))
        .put("credential", entry.getString("credential"))
        .put("protocol", 2);
  }

  /**
   * A reply belongs to a record only if it is valid and names the same native_id and intent; local
   * intent 3 against a reply for intent 2 fails. An enabled reply must also carry the record's
   * mode.
   */
  private static boolean matches(org.json.JSONObject entry, org.json.JSONObject response) {
    return ServiceNativePolicy.response(response)
        && entry.optString("native_id").equals(response.optString("native_id"))
        && entry.optLong("intent") == response.optLong("intent")
        && (!response.optBoolean("enabled")
            || ServiceNativePolicy.mode(entry).equals(response.optString("preference")));
  }

  /**
   * Due when the record is off, was sent once, has nothing pending and was last checked at least
   * an hour ago: at now 10000, checked_at 6400 is due. A missing checked_at reads as 0, so it is
   * due at once.
   */
  private static boolean auditDue(org.json.JSONObject entry, long now) {
    return !entry.optBoolean("local_enabled") && !entry.optBoolean("never_sent")
        && "none".equals(entry.optString("pending"))
        && entry.optLong("checked_at") <= now - 3600L;
  }

  /**
   * Like current, but for audits: the stored record must be unchanged, off and idle.
   */
  private static boolean auditCurrent(Context context, org.json.JSONObject expected) {
    if (ServiceNativeState.failClosed) return false;
    try {
      org.json.JSONObject current = entry(context, expected.getString("capability"));
      return ServiceNativePolicy.same(current, expected) && !current.optBoolean("local_enabled")
          && "none".equals(current.optString("pending"));
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * Deletes the record only when the reply matches, says retired and the stored record is still
   * the one the caller saw; any pending_open pointing at it is cleared, and its notification is
   * cancelled after the write.
   */
  private static boolean retire(Context context, org.json.JSONObject expected, org.json.JSONObject response)
      throws Exception {
    if (!matches(expected, response) || !"retired".equals(response.optString("status"))) return false;
    synchronized (ServiceNativeState.LOCK) {
      if (ServiceNativeState.failClosed) return false;
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      org.json.JSONObject entries = root.getJSONObject("entries");
      String key = ServiceNativePolicy.key(expected.getString("capability"));
      org.json.JSONObject current = entries.optJSONObject(key);
      if (!ServiceNativePolicy.same(current, expected)) return false;
      entries.remove(key);
      org.json.JSONObject open = root.optJSONObject("pending_open");
      if (open != null && current.optString("native_id").equals(open.optString("native_id")))
        root.remove("pending_open");
      state.write(root);
      ServiceNativeNotifications.cancel(context, current.getString("native_id"));
      return true;
    }
  }

  /**
   * Stamps checked_at, so auditDue skips the record for another hour; auditCurrent runs inside the
   * same lock and ensures the record still exists.
   */
  private static void checked(Context context, org.json.JSONObject expected) throws Exception {
    synchronized (ServiceNativeState.LOCK) {
      if (!auditCurrent(context, expected)) return;
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      root.getJSONObject("entries").getJSONObject(
              ServiceNativePolicy.key(expected.getString("capability")))
          .put("checked_at", System.currentTimeMillis() / 1000);
      state.write(root);
    }
  }

  /**
   * Applies a server reply to the stored record; returns false, without writing, when the record
   * changed, failClosed is set or the reply does not fit the record's pending state.
   */
  private static boolean apply(Context context, org.json.JSONObject expected, org.json.JSONObject response,
      boolean removing) throws Exception {
    if (!matches(expected, response)) throw new Problem("RETRY");
    if ("retired".equals(response.optString("status"))) return retire(context, expected, response);
    if (!removing && ServiceNativePolicy.protocol(expected) == 2
        && !ServiceNativePolicy.response(response, 2))
      throw new Problem("UNAVAILABLE");
    synchronized (ServiceNativeState.LOCK) {
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      org.json.JSONObject entries = root.getJSONObject("entries");
      String key = ServiceNativePolicy.key(expected.getString("capability"));
      org.json.JSONObject current = entries.optJSONObject(key);
      if (ServiceNativeState.failClosed || !ServiceNativePolicy.same(current, expected)) return false;
      // A removal completes only while the record still awaits removal and the server reports it
      // disabled; checked_at is set so the next audit waits an hour.
      if (removing) {
        if (!"remove".equals(current.optString("pending", "none")) || response.optBoolean("enabled"))
          return false;
        current.put("pending", "none").put("confirmed", false)
            .put("checked_at", System.currentTimeMillis() / 1000);
      } else {
        // An ordinary reply is applied only to a record still switched on and not stopped;
        // confirmed mirrors the server's enabled flag.
        if (!current.optBoolean("local_enabled") || current.optBoolean("stopped")) return false;
        current.put("confirmed", response.optBoolean("enabled")).put("pending", "none");
        // Closed or expired services are only switched off; any other disable is kept as a stop.
        if (!response.optBoolean("enabled")) {
          current.put("local_enabled", false);
          if (!"closed".equals(response.optString("status"))
              && !"expired".equals(response.optString("status"))) current.put("stopped", true);
        }
      }
      // When the reply has no until, opt returns null and the key is removed, so expire skips the
      // record from then on.
      current.put("until", response.opt("until")).put("reply", new org.json.JSONObject(response.toString()));
      // The server has now seen the record, so later stops must queue a remove.
      current.remove("never_sent");
      state.write(root);
    }
    return true;
  }

  /**
   * Asks the push service for a token while any record is live and notifications are allowed. The
   * request counter and the token revision read here let the callback drop a result that is out of
   * date.
   */
  static void requestToken(Context context) {
    if (!receiving(context)) return;
    if (!NativeEngine.notificationsAllowed(context)
        || !ServiceNativeNotifications.channelEnabled(context)) return;
    long start, request;
    try {
      synchronized (ServiceNativeState.LOCK) {
        ServiceNativeState state = new ServiceNativeState(context);
        org.json.JSONObject root = state.read();
        start = root.optLong("token_revision");
        request = Math.addExact(root.optLong("token_request"), 1);
        root.put("token_request", request);
        state.write(root);
      }
    } catch (Exception exception) {
      return;
    }
    FirebaseMessaging messaging = NativeEngine.firebase(context, true);
    if (messaging == null) return;
    Task<String> task = messaging.getToken();
    task.addOnSuccessListener(token -> {
      if (!ServiceNativePolicy.token(token)) return;
      boolean changed = false;
      try {
        synchronized (ServiceNativeState.LOCK) {
          ServiceNativeState state = new ServiceNativeState(context);
          org.json.JSONObject root = state.read();
          // A newer request or an updateToken call since this request started changes these
          // counters, so a stale token cannot overwrite a fresher one.
          if (ServiceNativeState.failClosed
              || root.optLong("token_revision") != start
              || root.optLong("token_request") != request
              || !receiving(context)) return;
          if (!token.equals(root.optString("token"))) {
            // The revision moves to start + 1, so any other callback that also started from start
            // now fails the check.
            root.put("token", token).put("token_revision", Math.addExact(start, 1));
            state.write(root);
            changed = true;
          }
        }
      } catch (Exception exception) {
        return;
      }
      if (changed) schedule(context, false);
    });
  }

  /**
   * Stores a token given from outside, bumping token_revision, which also makes any getToken
   * callback still waiting discard its result.
   */
  static void updateToken(Context context, String token) {
    if (!ServiceNativePolicy.token(token) || !used(context)) return;
    boolean changed = false;
    try {
      synchronized (ServiceNativeState.LOCK) {
        if (ServiceNativeState.failClosed || !receiving(context)) return;
        ServiceNativeState state = new ServiceNativeState(context);
        org.json.JSONObject root = state.read();
        root.put("token_revision", Math.addExact(root.optLong("token_revision"), 1))
            .put("token", token);
        state.write(root);
        changed = true;
      }
    } catch (Exception exception) {
      return;
    }
    if (changed) schedule(context, false);
  }

  /**
   * Expires old records, restores the channel and token when any record is live, and requests a
   * pass; an expire failure stops everything else.
   */
  static void restore(Context context) {
    if (!used(context)) return;
    try { expire(context); } catch (Exception exception) { return; }
    if (receiving(context)) {
      ServiceNativeNotifications.channel(context);
      requestToken(context);
    }
    schedule(context, false);
  }

  /**
   * The payload must pass ServiceNativePolicy.wake; urgent is passed on to the scheduler.
   */
  static void wake(Context context, Map<String, String> data, boolean urgent) {
    if (!ServiceNativePolicy.wake(data) || !used(context)) return;
    schedule(context, urgent);
  }

  /**
   * Requests a pass only if some record is live, awaits removal or is due for an audit. Bumping
   * requested_pass above completed_pass is what makes work start a new pass.
   */
  static void schedule(Context context, boolean urgent) {
    if (!used(context) || ServiceNativeState.failClosed) return;
    try { expire(context); } catch (Exception exception) { return; }
    boolean work = false;
    try {
      for (org.json.JSONObject entry : entries(context)) {
        if (ServiceNativePolicy.live(entry, System.currentTimeMillis() / 1000)
            || "remove".equals(entry.optString("pending", "none"))
            || auditDue(entry, System.currentTimeMillis() / 1000)) { work = true; break; }
      }
    } catch (Exception exception) {
      return;
    }
    if (!work) return;
    try {
      synchronized (ServiceNativeState.LOCK) {
        ServiceNativeState state = new ServiceNativeState(context);
        org.json.JSONObject root = state.read();
        root.put("requested_pass", Math.addExact(root.optLong("requested_pass"), 1));
        state.write(root);
      }
    } catch (Exception exception) {
      return;
    }
    ServiceNativeScheduler.request(context, urgent);
  }

  // Returns false when the pass should be run again.
  static boolean work(Context context, java.util.function.BooleanSupplier current) throws Exception {
    // Nothing to do counts as done, so the caller does not retry.
    if (!used(context) || ServiceNativeState.failClosed) return true;
    expire(context);
    long targetPass;
    String lastId;
    synchronized (ServiceNativeState.LOCK) {
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      // A new pass starts only when requested_pass exceeds completed_pass; it fixes its target,
      // clears the bookmark and resets retries. An active pass resumes from its stored bookmark.
      if (!root.optBoolean("pass_active")) {
        if (root.optLong("completed_pass") >= root.optLong("requested_pass")) return true;
        root.put("pass_active", true).put("pass_target", root.optLong("requested_pass"))
            .put("pass_after", "").put("pass_retry", 0).put("pass_failed", false);
        state.write(root);
      }
      lastId = root.optString("pass_after");
      targetPass = root.optLong("pass_target");
    }

    // The snapshot keeps only records with work and sorts them by native_id, so the string
    // bookmark orders them the same way on every run.
    List<org.json.JSONObject> snapshot = entries(context);
    snapshot.removeIf(entry -> !ServiceNativePolicy.live(entry, System.currentTimeMillis() / 1000)
        && !"remove".equals(entry.optString("pending", "none"))
        && !auditDue(entry, System.currentTimeMillis() / 1000));
    snapshot.sort(java.util.Comparator.comparing(entry -> entry.optString("native_id")));
    boolean complete = true, more = false;
    String nextId = lastId;
    int processed = 0;
    // Each run handles at most 8 records, or stops after 120 seconds of elapsed real time.
    long startedReal = android.os.SystemClock.elapsedRealtime();
    long deadline = startedReal + 120000L;

    for (org.json.JSONObject entry : snapshot) {
      // Resume after the stored bookmark and stop after a bounded batch.
      if (entry.optString("native_id").compareTo(lastId) <= 0) continue;
      // On the ninth eligible record, more is set and the bookmark stays at the eighth record's
      // id.
      if (processed >= 8
          || android.os.SystemClock.elapsedRealtime() >= deadline) {
        more = true;
        break;
      }
      // When the caller is no longer current, the run ends without saving the bookmark; the pass
      // stays active and resumes from its last saved point.
      if (!current.getAsBoolean()) return false;
      processed++;
      // The bookmark moves before the call, so a record that fails is not retried in this pass;
      // complete = false makes the whole pass start over.
      nextId = entry.getString("native_id");
      final boolean removing = "remove".equals(entry.optString("pending", "none"));
      final boolean audited = !removing && auditDue(entry, System.currentTimeMillis() / 1000);
      if (!removing && !audited && !ServiceNativePolicy.live(entry, System.currentTimeMillis() / 1000))
        continue;
      // The snapshot may be stale; recheck the stored row before every call.
      java.util.function.BooleanSupplier itemCurrent = () -> current.getAsBoolean()
          && (audited ? auditCurrent(context, entry)
              : current(context, entry, !removing));
      if (!itemCurrent.getAsBoolean()) continue;
      NativeApi api = new NativeApi(itemCurrent, () -> null);
      org.json.JSONObject response;
      try {
        // An audit only syncs: a retired record is deleted, any other matching reply just stamps
        // checked_at.
        if (audited) {
          response = api.serviceCall(body("native_sync", entry));
          if (!itemCurrent.getAsBoolean() || !matches(entry, response)) {
            complete = false;
            continue;
          }
          if ("retired".equals(response.optString("status"))) {
            if (!retire(context, entry, response)) complete = false;
            continue;
          }
          checked(context, entry);
          continue;
        }
        if (removing) {
          org.json.JSONObject body = body("native_remove", entry)
              .put("intent", entry.getLong("intent"));
          // The capability is added only when it passes ServiceNativePolicy.capability.
          if (ServiceNativePolicy.capability(entry.optString("capability")))
            body.put("capability", entry.getString("capability"));
          response = api.serviceCall(body);
          if (!apply(context, entry, response, true)) complete = false;
          continue;
        }
        // A pending preference is sent first; if it is applied, the same iteration goes on to
        // subscribe or sync.
        if ("preference".equals(entry.optString("pending", "none"))) {
          response = api.serviceCall(
              body("native_preference", entry)
                  .put("intent", entry.getLong("intent"))
                  .put("mode", ServiceNativePolicy.mode(entry)));
          if (!itemCurrent.getAsBoolean() || !apply(context, entry, response, false)) {
            complete = false;
            continue;
          }
        }

        org.json.JSONObject state = new ServiceNativeState(context).read();
        String token = state.optString("token");
        // Without a valid token, the pass asks for one and counts as incomplete, so it is retried.
        if (!ServiceNativePolicy.token(token)) {
          requestToken(context);
          complete = false;
          continue;
        }
        // A subscribe is sent for a pending enable or when the token differs from the last one
        // sent.
        boolean subscribe = "enable".equals(entry.optString("pending", "none"))
            || !token.equals(entry.optString("sent_token"));
        if (subscribe) {
          // never_sent is cleared before the call, so a stop that races with the subscribe still
          // queues a server-side remove.
          synchronized (ServiceNativeState.LOCK) {
            if (!itemCurrent.getAsBoolean()) continue;
            ServiceNativeState store = new ServiceNativeState(context);
            org.json.JSONObject root = store.read();
            root.getJSONObject("entries").getJSONObject(
                ServiceNativePolicy.key(entry.getString("capability"))).remove("never_sent");
            store.write(root);
          }
          org.json.JSONObject body = new org.json.JSONObject()
              .put("op", "native_subscribe")
              .put("capability", entry.getString("capability"))
              .put("native_id", entry.getString("native_id"))
              .put("credential", entry.getString("credential"))
              .put("intent", entry.getLong("intent"))
              .put("token", token).put("package", context.getPackageName());
          if (ServiceNativePolicy.protocol(entry) == 2)
            body.put("protocol", 2)
                .put("mode", ServiceNativePolicy.mode(entry));
          response = api.serviceCall(body);
        } else {
          response = api.serviceCall(body("native_sync", entry));
        }
        // A reply that cannot be applied moves on to the next record without marking the pass
        // incomplete.
        if (!itemCurrent.getAsBoolean() || !apply(context, entry, response, false)) continue;
        // sent_token is recorded only while the record is unchanged and still on, so the next pass
        // resubscribes if the token changes again.
        if (subscribe) {
          synchronized (ServiceNativeState.LOCK) {
            ServiceNativeState store = new ServiceNativeState(context);
            org.json.JSONObject root = store.read();
            org.json.JSONObject saved = root.getJSONObject("entries").optJSONObject(
                ServiceNativePolicy.key(entry.getString("capability")));
            if (ServiceNativePolicy.same(saved, entry)
                && saved.optBoolean("local_enabled")) {
              saved.put("sent_token", token);
              store.write(root);
            }
          }
        }
        // Up to two events per record: each event the reply carries is posted, then acknowledged
        // with its generation and id, and the ack reply may carry the next event.
        for (int i = 0; i < 2 && itemCurrent.getAsBoolean()
            && response.optJSONObject("event") != null
            && ServiceNativeNotifications.post(context, entry, response); ++i) {
          response = api.serviceCall(body("native_ack", entry)
              .put("generation", response.getString("generation"))
              .put("event", response.getJSONObject("event").getString("id")));
          if (!apply(context, entry, response, false)) break;
        }
      } catch (Exception exception) {
        // A failure on a row that is still current leaves the pass incomplete.
        if (audited ? auditCurrent(context, entry)
            : current(context, entry, !removing)) complete = false;
      }
    }

    boolean retry = false;
    synchronized (ServiceNativeState.LOCK) {
      ServiceNativeState state = new ServiceNativeState(context);
      org.json.JSONObject root = state.read();
      // If the pass was reset or replaced meanwhile, nothing is saved and false asks the caller to
      // run again.
      if (!root.optBoolean("pass_active") || root.optLong("pass_target") != targetPass) return false;
      // A failure stays recorded across batches of the same pass.
      boolean failed = root.optBoolean("pass_failed") || !complete;
      root.put("pass_after", nextId).put("pass_failed", failed);
      if (more) {
        // Continue, but leave the durable request counter uncompleted.
      } else if (failed
          && root.optInt("pass_retry") < 3) {
        // A failed pass restarts from the first record, up to three times; once pass_retry reaches
        // 3, the pass is completed despite the failure.
        root.put("pass_after", "").put("pass_retry", root.optInt("pass_retry") + 1)
            .put("pass_failed", false);
        retry = true;
      } else {
        // New requests that came in during the pass leave requested_pass above the target, so
        // another pass is requested.
        root.put("pass_active", false).put("completed_pass", targetPass);
        root.remove("pass_after");
        more = root.optLong("requested_pass") > targetPass;
      }
      state.write(root);
    }
    if (more) ServiceNativeScheduler.request(context, false);
    NativeEngine.refreshFirebase(context);
    // false only when a failed pass is being restarted, so the caller runs again.
    return !retry;
  }
}
