/*
 * Links this device to a private push service and keeps that link working: it enrolls and redeems
 * a locally made credential, checks the link against the live login cookies, uploads the push
 * token, and runs sync, health and user actions. The persisted state lives in a PrivateNativeState
 * store, and reads and writes that must agree run under PrivateNativeState.LOCK. A generation
 * number plus the linked native_id decide whether a captured snapshot still matches the store.
 * When a check fails or the server reports an authorization failure, disconnectCurrent removes the
 * link, clears notifications, refreshes Firebase and schedules an unlinked worker run. Results
 * carry `_active` and `_generation` so that later calls (messageOpen, requestOpen, action) can
 * check again that they are current.
 */
package nl.evsalio.home;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivateNativeEngine {
  private PrivateNativeEngine() {}

  /**
   * Lets only one token upload in query run at a time across all concurrent queries in the
   * process.
   */
  private static final Object TOKEN_LOCK = new Object();
  /**
   * Counts push-token changes that updateToken has stored. requestToken notes the value before an
   * asynchronous fetch and discards the fetched token if the count has moved. It is read and
   * written only while holding PrivateNativeState.LOCK.
   */
  private static long tokenRevision;

  /**
   * True only when notifications are allowed app-wide and at least one channel can show them: the
   * message channel, the request channel, or the doorbell channel with importance above NONE. A
   * missing manager or doorbell channel disables only that third option.
   */
  static boolean permission(Context context) {
    if (!NativeEngine.notificationsAllowed(context)) return false;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel =
        manager == null
            ? null
            : manager.getNotificationChannel("evsalio-doorbell-v1");
    return PrivateMessageNotifications.channelEnabled(context)
        || PrivateRequestNotifications.channelEnabled(context)
        || channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Clears every private-link notification: the "private" call domain plus the message, request
   * and data groups. It is called whenever the link is dropped or the cookies turn invalid.
   */
  private static void cancelNotifications(Context context) {
    CallNotifications.cancelDomain(context, "private");
    PrivateMessageNotifications.cancelAll(context);
    PrivateRequestNotifications.cancelAll(context);
    PrivateDataNotifications.cancelAll(context);
  }

  /**
   * Requires that failClosed is false, an active record exists, it is enabled, and its expiry in
   * epoch seconds is strictly later than now. For example, expires 1000 at now 1000 gives false.
   * Any read or parse error also reports false.
   */
  static boolean enabled(Context context) {
    try {
      JSONObject active = new PrivateNativeState(context).read().optJSONObject("active");
      return !PrivateNativeState.failClosed
          && active != null
          && active.optBoolean("enabled")
          && active.optLong("expires") > System.currentTimeMillis() / 1000L;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * A non-empty link or request id must pass NativePolicy.id, otherwise nothing is enqueued; empty
   * strings stand for "no specific id". The request id only goes into the unique work name, so ""
   * and "" give "evsalio-private--". With APPEND_OR_REPLACE, new work is chained after pending
   * work of the same name. Retries back off exponentially from 30 seconds.
   */
  static void schedule(Context context, String link, String request, boolean expedited) {
    if (!link.isEmpty() && !NativePolicy.id(link)) return;
    if (!request.isEmpty() && !NativePolicy.id(request)) return;
    OneTimeWorkRequest.Builder builder =
        new OneTimeWorkRequest.Builder(PrivateNativeWorker.class)
            .setInputData(new Data.Builder().putString("link", link).build())
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("evsalio-private-native");
    // Expedited work needs API 31 or later; when the quota runs out, the job runs as ordinary work
    // instead of being dropped.
    if (expedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
    }
    WorkManager.getInstance(context)
        .enqueueUniqueWork(
            "evsalio-private-" + link + "-" + request,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            builder.build());
  }

  /**
   * With no active link, this schedules an unlinked run. With a link that current() accepts, it
   * fetches the push token again and schedules a run for that link. When current() rejects the
   * link, nothing is scheduled here. Any exception, such as a missing generation key, clears
   * notifications.
   */
  static void refresh(Context context) {
    try {
      JSONObject state = new PrivateNativeState(context).read();
      JSONObject active = state.optJSONObject("active");
      if (active == null) {
        schedule(context, "", "", false);
      } else if (current(context, active, state.optLong("generation"))) {
        requestToken(context, state.getLong("generation"), active.getString("native_id"));
        schedule(context, active.getString("native_id"), "", false);
      }
    } catch (Exception ignored) {
      cancelNotifications(context);
    }
  }

  /**
   * Returns whether the disconnection was stored on disk. If store.disconnect throws, the result
   * of forgetAfterWriteFailure is returned instead. Clearing notifications, refreshing Firebase
   * and scheduling happen in every case.
   */
  static boolean disconnect(Context context) {
    PrivateNativeState store = new PrivateNativeState(context);
    boolean durable;
    synchronized (PrivateNativeState.LOCK) {
      try {
        store.disconnect();
        durable = true;
      } catch (Exception ignored) {
        durable = store.forgetAfterWriteFailure();
      }
    }
    cancelNotifications(context);
    NativeEngine.refreshFirebase(context);
    schedule(context, "", "", false);
    return durable;
  }

  /**
   * Acts only if the store still holds this generation and link. A caller working from an old
   * snapshot therefore cannot tear down a newer link. The fallback's result is ignored here.
   */
  private static void disconnectCurrent(Context context, long generation, String link) {
    synchronized (PrivateNativeState.LOCK) {
      if (!new PrivateNativeState(context).current(generation, link)) return;
      PrivateNativeState store = new PrivateNativeState(context);
      try {
        store.disconnect();
      } catch (Exception ignored) {
        store.forgetAfterWriteFailure();
      }
    }
    cancelNotifications(context);
    NativeEngine.refreshFirebase(context);
    schedule(context, "", "", false);
  }

  /**
   * Runs three stages. First, the snapshot must match the store. Second, the live cookies must be
   * valid; if not, notifications are cleared but the link is kept. Third, every stored field must
   * still pass; any failure disconnects this generation. A login mismatch only counts when the
   * live login is non-empty. An expiry equal to now already disconnects.
   */
  static boolean current(Context context, JSONObject active, long generation) {
    if (active == null || !new PrivateNativeState(context).current(generation, active.optString("native_id")))
      return false;
    NativeSession.Cookies live = NativeApi.privateCookies();
    if (!live.valid) {
      cancelNotifications(context);
      return false;
    }
    if (!NativePolicy.id(active.optString("account_id"))
        || !NativePolicy.secret(active.optString("credential"))
        || !NativePolicy.secret(active.optString("login_hash"))
        || !NativeSession.integer(active.opt("account_epoch"))
        || active.optLong("account_epoch") < 0
        || active.optLong("expires") <= System.currentTimeMillis() / 1000L
        || !active.optBoolean("enabled")
        || !live.login.isEmpty() && !live.login.equals(active.optString("login_hash"))) {
      disconnectCurrent(context, generation, active.optString("native_id"));
      return false;
    }
    return true;
  }

  /**
   * Checks a result from link or query again, using the `_active` and `_generation` values it
   * carries. A missing generation is read as -1.
   */
  static boolean currentResult(Context context, JSONObject result) {
    return result != null && current(context, result.optJSONObject("_active"), result.optLong("_generation", -1));
  }

  /**
   * Accepts 20 to 4096 characters from letters, digits, ':', '_' and '-'. The token is stored only
   * for an enabled active link and only if it differs from the stored one; then the revision is
   * bumped. Scheduling happens after the lock is released, and query uploads the token on that
   * run.
   */
  static void updateToken(Context context, String token) {
    if (token == null || !token.matches("[A-Za-z0-9:_-]{20,4096}")) return;
    String link;
    synchronized (PrivateNativeState.LOCK) {
      if (PrivateNativeState.failClosed) return;
      try {
        PrivateNativeState store = new PrivateNativeState(context);
        JSONObject state = store.read();
        JSONObject active = state.optJSONObject("active");
        if (active == null || !active.optBoolean("enabled") || token.equals(active.optString("fcm_token"))) return;
        active.put("fcm_token", token);
        store.write(state);
        tokenRevision++;
        link = active.getString("native_id");
      } catch (Exception ignored) {
        return;
      }
    }
    schedule(context, link, "", false);
  }

  /**
   * Checks currency and notification permission under the lock and notes the token revision; the
   * Firebase fetch then runs outside the lock. Only a successful fetch is handled. A failed fetch
   * or missing Firebase instance leaves the stored token as it is.
   */
  static void requestToken(Context context, long generation, String link) {
    long observed;
    synchronized (PrivateNativeState.LOCK) {
      if (!new PrivateNativeState(context).current(generation, link) || !permission(context)) return;
      observed = tokenRevision;
    }
    FirebaseMessaging messaging = NativeEngine.firebase(context, true);
    if (messaging == null) return;
    messaging
        .getToken()
        .addOnSuccessListener(
            token -> {
              // Drops the fetched token if updateToken stored another one after the revision was
              // noted, or if the link or generation changed in the meantime.
              synchronized (PrivateNativeState.LOCK) {
                if (observed == tokenRevision && new PrivateNativeState(context).current(generation, link))
                  updateToken(context, token);
              }
            });
  }

  /**
   * Runs the whole enrollment: check the server status, reuse or create a pending enrollment,
   * redeem it, validate the binding, then promote it to active. Each network call and each locked
   * write checks `allowed` again. `allowed` requires that the job is still running, failClosed is
   * false, the generation is unchanged, and the cookies equal those captured at the start.
   */
  static JSONObject link(Context context, BooleanSupplier running) throws Exception {
    PrivateNativeState store = new PrivateNativeState(context);
    long generation = store.generation();
    NativeSession.Cookies initial = NativeApi.privateCookies();
    BooleanSupplier allowed =
        () -> running.getAsBoolean() && !PrivateNativeState.failClosed && store.generation() == generation
            && initial.same(NativeApi.privateCookies());
    // A negative generation or an unacceptable login hash fails with 401 before any network call.
    if (generation < 0 || !NativePolicy.secret(initial.login)) throw new NativeApi.Failure(401);
    NativeApi web = new NativeApi(allowed, () -> initial);
    JSONObject status = web.privateWeb("native_status", new JSONObject());
    String account = status.optString("account_id");
    long epoch = status.optLong("account_epoch", -1);
    // The status must name the expected feature and carry a valid account id and a non-negative
    // integer epoch; otherwise the call fails with 503.
    if (!"private_native_v1".equals(status.optString("feature")) || !NativePolicy.id(account)
        || !NativeSession.integer(status.opt("account_epoch")) || epoch < 0) throw new NativeApi.Failure(503);

    JSONObject enrollment;
    // Refuses with 409 if a link is already active, or if a stored pending enrollment belongs to
    // another account, epoch or login. A matching pending enrollment is reused as is.
    synchronized (PrivateNativeState.LOCK) {
      if (!allowed.getAsBoolean()) throw new NativeApi.Failure(409);
      JSONObject disk = store.read();
      if (disk.optJSONObject("active") != null) throw new NativeApi.Failure(409);
      enrollment = disk.optJSONObject("enrollment");
      if (enrollment != null && (!account.equals(enrollment.optString("account_id"))
          || epoch != enrollment.optLong("account_epoch")
          || !initial.login.equals(enrollment.optString("login_hash")))) throw new NativeApi.Failure(409);
      store.write(disk);
    }
    // Creates a new enrollment only when none is pending. The nonce and credential are random
    // values made on the device, and the grant must be well-formed, match the account and epoch,
    // and not be expired.
    if (enrollment == null) {
      String installation = store.read().getString("installation_id");
      String nonce = NativeState.random(32);
      String credential = NativeState.random(32);
      JSONObject grant =
          web.privateWeb(
              "native_grant",
              new JSONObject()
                  .put("nonce", nonce)
                  .put("installation_id", installation)
                  .put("label", "Evsalio Android Private")
                  .put("package", "nl.evsalio.home.dev"));
      if (!NativePolicy.secret(grant.optString("grant")) || !account.equals(grant.optString("account_id"))
          || grant.optLong("account_epoch", -1) != epoch || grant.optLong("expires") <= System.currentTimeMillis() / 1000L)
        throw new NativeApi.Failure(503);
      // Saves the enrollment before redeeming it, valid until now plus 180 × 86400 = 15,552,000
      // seconds. A retry after an interruption reuses the same grant and credential instead of
      // asking for another grant.
      enrollment =
          new JSONObject()
              .put("grant", grant.getString("grant"))
              .put("nonce", nonce)
              .put("credential", credential)
              .put("installation_id", installation)
              .put("account_id", account)
              .put("account_epoch", epoch)
              .put("login_hash", initial.login)
              .put("until", System.currentTimeMillis() / 1000L + 180L * 86400L);
      synchronized (PrivateNativeState.LOCK) {
        if (!allowed.getAsBoolean()) throw new NativeApi.Failure(409);
        JSONObject disk = store.read();
        disk.put("enrollment", enrollment);
        store.write(disk);
      }
    }
    JSONObject active;
    try {
      active = web.privateCall("redeem", null, redeemBody(enrollment));
    } catch (NativeApi.Failure failure) {
      // On a 401 during redeem, the pending enrollment is removed only if it is still the one just
      // sent (same generation and credential). The call then fails with 409 "private_grant_retry"
      // so the next attempt starts with a fresh grant. Otherwise the original failure is rethrown.
      if (failure.status == 401) synchronized (PrivateNativeState.LOCK) {
        JSONObject disk = store.read();
        JSONObject pending = disk.optJSONObject("enrollment");
        if (disk.optLong("generation", -1) == generation && pending != null
            && enrollment.optString("credential").equals(pending.optString("credential"))) {
          disk.remove("enrollment");
          store.write(disk);
          throw new NativeApi.Failure(409, "private_grant_retry");
        }
      }
      throw failure;
    }
    // The redeemed binding must match the status account and epoch, and it must return the same
    // credential and installation id that were sent.
    validateBinding(active, account, epoch);
    if (!enrollment.getString("credential").equals(active.optString("credential"))
        || !enrollment.getString("installation_id").equals(active.optString("installation_id")))
      throw new NativeApi.Failure(503);
    // Stores the login hash and enabled flag with the binding, so current() can later compare it
    // with the live login.
    active.put("login_hash", initial.login).put("enabled", true);
    // Promotes the binding only if the pending enrollment still holds this credential; the
    // enrollment entry is removed in the same write.
    synchronized (PrivateNativeState.LOCK) {
      if (!allowed.getAsBoolean()) throw new NativeApi.Failure(409);
      JSONObject disk = store.read();
      JSONObject pending = disk.optJSONObject("enrollment");
      if (pending == null || !pending.optString("credential").equals(active.optString("credential")))
        throw new NativeApi.Failure(409);
      disk.put("active", active).remove("enrollment");
      store.write(disk);
    }
    // After promotion, fetches the push token and schedules a run. The returned object carries
    // `_active` and `_generation` for currentResult.
    requestToken(context, generation, active.getString("native_id"));
    schedule(context, active.getString("native_id"), "", false);
    return new JSONObject().put("_active", active).put("_generation", generation);
  }

  /**
   * Builds the redeem request from the four stored fields; getString throws if any of them is
   * missing. The same body is used for link and for pending entries that have no native_id yet.
   */
  private static JSONObject redeemBody(JSONObject enrollment) throws Exception {
    return new JSONObject()
        .put("grant", enrollment.getString("grant"))
        .put("nonce", enrollment.getString("nonce"))
        .put("installation_id", enrollment.getString("installation_id"))
        .put("credential", enrollment.getString("credential"));
  }

  /**
   * Every mismatch is reported as 401, including an inactive flag, a bad native_id, the wrong
   * account or epoch, a non-integer value, or an expiry at or before now.
   */
  private static void validateBinding(JSONObject value, String account, long epoch) throws NativeApi.Failure {
    if (!value.optBoolean("active") || !NativePolicy.id(value.optString("native_id"))
        || !account.equals(value.optString("account_id"))
        || !NativeSession.integer(value.opt("account_epoch"))
        || epoch != value.optLong("account_epoch", -1) || !NativeSession.integer(value.opt("expires"))
        || value.optLong("expires") <= System.currentTimeMillis() / 1000L) throw new NativeApi.Failure(401);
  }

  /**
   * Returns null when there is no current link that matches; otherwise the result is coalesced
   * using the current epoch second.
   */
  static JSONObject sync(Context context, String link, BooleanSupplier running) throws Exception {
    JSONObject result = query(context, link, "sync", running);
    return result == null ? null : PrivateMessagePolicy.coalesce(
        result,
        System.currentTimeMillis() / 1000L);
  }

  /**
   * An empty link makes query accept any active link.
   */
  static JSONObject health(Context context, BooleanSupplier running) throws Exception {
    return query(context, "", "health", running);
  }

  /**
   * Reads a snapshot without the lock and returns null if there is no active link, failClosed is
   * set, or a given link does not match. `allowed` calls current(), which can disconnect the link.
   * The result must validate and keep the same native_id, and the link must still be allowed
   * afterwards, otherwise the call fails with 409. Authorization failures disconnect this
   * generation before the failure is rethrown.
   */
  private static JSONObject query(
      Context context, String link, String endpoint, BooleanSupplier running) throws Exception {
    PrivateNativeState store = new PrivateNativeState(context);
    JSONObject snapshot = store.read();
    JSONObject active = snapshot.optJSONObject("active");
    if (active == null || PrivateNativeState.failClosed || !link.isEmpty() && !link.equals(active.optString("native_id")))
      return null;
    long generation = snapshot.getLong("generation");
    String nativeId = active.getString("native_id");
    BooleanSupplier allowed = () -> running.getAsBoolean() && current(context, active, generation);
    if (!allowed.getAsBoolean()) return null;
    NativeApi session = new NativeApi(allowed);
    try {
      synchronized (TOKEN_LOCK) {
        if (!allowed.getAsBoolean()) return null;
        // Reads the token again from the store rather than from the snapshot, so the upload sends
        // the newest token along with the current notification settings.
        String token = store.read().getJSONObject("active").optString("fcm_token");
        if (!token.isEmpty()) session.privateCall("token", active, new JSONObject()
            .put("fcm_token", token)
            .put("enabled", permission(context))
            .put("request_notifications", PrivateRequestNotifications.channelEnabled(context)));
      }
      JSONObject result = session.privateCall(endpoint, active, new JSONObject());
      validateBinding(result, active.getString("account_id"), active.getLong("account_epoch"));
      if (!nativeId.equals(result.optString("native_id")) || !allowed.getAsBoolean())
        throw new NativeApi.Failure(409);
      return result.put("_active", active).put("_generation", generation);
    } catch (NativeApi.Failure failure) {
      if (failure.authorization()) disconnectCurrent(context, generation, nativeId);
      throw failure;
    }
  }

  /**
   * Both ids must pass NativePolicy.id and the result must still be current, otherwise the call
   * fails with 409. A 401 or 403 disconnects the link named in the result.
   */
  static JSONObject messageOpen(
      Context context, JSONObject result, String eventId, String noticeId, BooleanSupplier running)
      throws Exception {
    if (!NativePolicy.id(eventId) || !NativePolicy.id(noticeId) || !currentResult(context, result))
      throw new NativeApi.Failure(409);
    try {
      return new NativeApi(() -> running.getAsBoolean() && currentResult(context, result))
          .privateCall(
              "message_open",
              result.getJSONObject("_active"),
              new JSONObject().put("event", eventId).put("notice", noticeId));
    } catch (NativeApi.Failure failure) {
      if (failure.status == 401 || failure.status == 403)
        disconnectCurrent(context, result.getLong("_generation"), result.getJSONObject("_active").getString("native_id"));
      throw failure;
    }
  }

  /**
   * Same checks and disconnect rule as messageOpen, using a relation id in place of a notice id.
   */
  static JSONObject requestOpen(
      Context context, JSONObject result, String eventId, String relationId, BooleanSupplier running)
      throws Exception {
    if (!NativePolicy.id(eventId) || !NativePolicy.id(relationId) || !currentResult(context, result))
      throw new NativeApi.Failure(409);
    try {
      return new NativeApi(() -> running.getAsBoolean() && currentResult(context, result))
          .privateCall(
              "request_open",
              result.getJSONObject("_active"),
              new JSONObject().put("event", eventId).put("relation", relationId));
    } catch (NativeApi.Failure failure) {
      if (failure.status == 401 || failure.status == 403)
        disconnectCurrent(context, result.getLong("_generation"), result.getJSONObject("_active").getString("native_id"));
      throw failure;
    }
  }

  /**
   * Sends the call decision for the current result's binding. Only currency is checked before the
   * call, and failures propagate without disconnecting.
   */
  static JSONObject action(
      Context context,
      JSONObject result,
      String eventId,
      String callId,
      String action,
      BooleanSupplier running)
      throws Exception {
    if (!currentResult(context, result)) throw new NativeApi.Failure(409);
    return new NativeApi(() -> running.getAsBoolean() && currentResult(context, result))
        .privateCall(
            "call_action",
            result.getJSONObject("_active"),
            new JSONObject().put("event", eventId).put("call", callId).put("decision", action));
  }

  /**
   * Works through a snapshot of the pending list while the job is running. Expired entries are
   * removed without a network call. Entries without a valid native_id are redeemed first and then
   * revoked. Authorization failures and 404 count as done, while any other failure stops the loop
   * and keeps the entry.
   */
  static void revokePending(Context context, BooleanSupplier running) throws Exception {
    PrivateNativeState store = new PrivateNativeState(context);
    JSONArray pending = store.read().optJSONArray("pending");
    if (pending == null) return;
    for (int index = 0; index < pending.length() && running.getAsBoolean(); index++) {
      JSONObject item = pending.getJSONObject(index);
      boolean done = item.optLong("until") <= System.currentTimeMillis() / 1000L;
      if (!done) try {
        NativeApi session = new NativeApi(running);
        JSONObject binding = item;
        if (!NativePolicy.id(item.optString("native_id")))
          binding = session.privateCall("redeem", null, redeemBody(item));
        session.privateCall("revoke", binding, new JSONObject());
        done = true;
      } catch (NativeApi.Failure failure) {
        if (!failure.authorization() && failure.status != 404) throw failure;
        done = true;
      }
      // Removes the finished entry by re-reading the list under the lock, so entries added
      // meanwhile are kept. Every entry with the same credential string is removed.
      if (done) synchronized (PrivateNativeState.LOCK) {
        JSONObject disk = store.read();
        JSONArray current = disk.optJSONArray("pending");
        JSONArray kept = new JSONArray();
        if (current != null) for (int at = 0; at < current.length(); at++)
          if (!item.optString("credential").equals(current.getJSONObject(at).optString("credential")))
            kept.put(current.get(at));
        disk.put("pending", kept);
        store.write(disk);
      }
    }
  }
}
