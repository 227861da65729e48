/*
 * Static helpers that link reply notifications, ReplyActivity and background sending. action
 * builds the notification button whose PendingIntent opens ReplyActivity through intent. snapshot
 * picks the event to answer from a fresh sync. enqueue schedules one ReplyWorker per request under
 * the unique name that stopRetries cancels. restore re-enqueues queued recoverable records, and
 * feedback posts a notification showing a record's state. Most paths first call local, which turns
 * any exception into false.
 */
package nl.evsalio.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplyCoordinator {
  private ReplyCoordinator() {}

  static Intent intent(Context context, String link, long generation, String event, String request) {
    return new Intent(context, ReplyActivity.class)
        .setAction("nl.evsalio.home.REPLY")
        .setData(Uri.parse("evsalio-reply://" + link + "/" + generation + "/" + event + "/"
            + (request == null ? "new" : request)))
        .putExtra("reply_link", link).putExtra("reply_generation", generation)
        .putExtra("reply_event", event).putExtra("reply_request", request)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }

  static Intent conversationIntent(Context context, String link, long generation, String event)
      throws NativeApi.Failure {
    // 410 for a bad event id or a stale binding, which ReplyActivity shows as reply_unavailable.
    if (!NativePolicy.id(event) || !local(context, link, generation)) throw new NativeApi.Failure(410);
    return new Intent(context, MainActivity.class).setAction("nl.evsalio.home.NATIVE." + event)
        .putExtra("evsalio_native_link", link).putExtra("evsalio_native_event", event)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  static boolean local(Context context, String link, long generation) {
    try {
      var state = new NativeState(context);
      var active = state.read().optJSONObject("active");
      // True only when stored state has an active entry, the generation and link are current, and
      // the engine confirms them with the current cookies.
      return active != null && state.current(generation, link)
          && NativeEngine.localCurrent(context, active, generation, NativeApi.cookies());
    } catch (Exception ignored) { return false; }
  }

  static JSONObject snapshot(Context context, String link, long generation, String event,
      BooleanSupplier current) throws Exception {
    if (!NativePolicy.id(event) || !local(context, link, generation)) throw new NativeApi.Failure(410);
    var result = NativeEngine.sync(context, link, event, current);
    // The synced result must match the generation, allow reply actions and still be the current
    // result.
    if (result == null || result.optLong("_generation", -1) != generation
        || !Boolean.TRUE.equals(result.opt("reply_actions"))
        || !NativeEngine.currentResult(context, result)) throw new NativeApi.Failure(410);
    var array = result.optJSONArray("events");
    // More than 96 events gives 503, which ReplyActivity reports as reply_check_failed.
    if (array == null || array.length() > 96) throw new NativeApi.Failure(503);
    for (var index = 0; index < array.length(); ++index) {
      var candidate = array.optJSONObject(index);
      // Returns the first event with the matching id that ReplyPolicy.grant allows, attached under
      // _reply_event; if none qualifies, it throws 410.
      if (candidate != null && event.equals(candidate.optString("event"))
          && ReplyPolicy.grant(candidate, result.getJSONObject("_active"), System.currentTimeMillis() / 1000))
        return result.put("_reply_event", candidate);
    }
    throw new NativeApi.Failure(410);
  }

  static Notification.Action action(Context context, JSONObject result, JSONObject event) {
    try {
      // Returns null for anything other than an allowed attention event, and also on any
      // exception, so a notification may carry no reply button.
      if (!Boolean.TRUE.equals(result.opt("reply_actions")) || !Boolean.TRUE.equals(event.opt("reply_available"))
          || !"attention".equals(event.optString("kind"))
          || !NativePolicy.notification(event.optString("event"), event.optString("hid"),
              result.getJSONObject("_active").optString("hid"), event.optString("sid"), "attention",
              event.optLong("expires"), System.currentTimeMillis() / 1000)) return null;
      var link = result.getJSONObject("_active").getString("native_id");
      var intent = intent(context, link, result.getLong("_generation"), event.getString("event"), null);
      var flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      // Request code 0 is shared, and the per-reply data URI keeps these PendingIntents apart.
      // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
      var pending = PendingIntent.getActivity(context, 0, intent, flags);
      var builder = new Notification.Action.Builder(null, NativeLocale.text(context, R.string.reply_action), pending)
          .setAllowGeneratedReplies(false);
      // On API 31 and above, the device must be unlocked before the action runs.
      if (Build.VERSION.SDK_INT >= 31) builder.setAuthenticationRequired(true);
      return builder.build();
    } catch (Exception ignored) { return null; }
  }

  static String name(String request) { return "evsalio-home-reply-" + request; }

  static void enqueue(Context context, String request) {
    if (!NativePolicy.id(request)) return;
    var work = new OneTimeWorkRequest.Builder(ReplyWorker.class)
        .setInputData(new Data.Builder().putString("request", request).build())
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .addTag("evsalio-home-replies").build();
    // KEEP leaves unfinished work with the same name in place, so restore and repeated retries do
    // not stack jobs.
    WorkManager.getInstance(context).enqueueUniqueWork(name(request), ExistingWorkPolicy.KEEP, work);
  }

  static void restore(Context context) {
    try {
      var records = new ReplyStore(context).all();
      Iterator<String> keys = records.keys();
      while (keys.hasNext()) {
        var request = keys.next();
        var record = records.optJSONObject(request);
        if (record != null && "queued".equals(record.optString("state"))
            && ReplyPolicy.recoverable(record, System.currentTimeMillis() / 1000)
            && local(context, record.optString("link"), record.optLong("local_generation", -1)))
          enqueue(context, request);
      }
    } catch (Exception ignored) {}
  }

  static void feedback(Context context, JSONObject record) {
    // Records whose binding is no longer local get no notification.
    if (record == null || !local(context, record.optString("link"), record.optLong("local_generation", -1))) return;
    var manager = context.getSystemService(NotificationManager.class);
    if (manager == null || !NativeEngine.permission(context)) return;
    var request = record.optString("request");
    var state = record.optString("state");
    if (!NativePolicy.id(request)) return;
    var message = "sent".equals(state) ? R.string.reply_sent : "stopped".equals(state) ? R.string.reply_stopped
        : "queued".equals(state) ? R.string.reply_queued : R.string.reply_uncertain;
    var intent = intent(context, record.optString("link"), record.optLong("local_generation"),
        record.optString("event"), request);
    var flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    var pending = PendingIntent.getActivity(context, 0, intent, flags);
    NativeEngine.channel(context);
    var notification = new Notification.Builder(NativeLocale.context(context), "evsalio-home-foreground-v1")
        .setSmallIcon(R.drawable.ic_evsalio).setContentTitle("Evsalio Home")
        .setContentText(NativeLocale.text(context, message)).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(pending).setOnlyAlertOnce(true).setAutoCancel("sent".equals(state)).build();
    // The tag is per request and the id is 0, so a later state for the same reply replaces its
    // notification. Only a sent state auto-cancels on tap.
    try { manager.notify("reply:home:" + request, 0, notification); } catch (SecurityException ignored) {}
  }
}
