/*
 * Handles the decline action from a call notification. It rebuilds a CallTicket from the intent
 * and, only for call_action "decline", queues a one-time CallActionWorker that needs a network
 * connection and backs off exponentially from 10 seconds. On Android 12 and later the work runs
 * expedited when quota allows. The notification is dismissed after the work is queued.
 */
package nl.evsalio.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CallActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final CallTicket ticket = CallTicket.from(intent);
    if (ticket == null || !"decline".equals(intent.getStringExtra("call_action"))) return;
    enqueue(context, ticket);
  }

  static void enqueue(final Context context, final CallTicket ticket) {
    final JSONObject local;
    try {
      local = CallCoordinator.local(context, ticket);
    } catch (final Exception ignored) {
      return;
    }
    // A failed or null local lookup queues nothing and leaves the notification shown.
    if (local == null) return;
    final OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(CallActionWorker.class)
      .setInputData(ticket.data())
      .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
      .addTag("evsalio-call-action");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
    }
    // The name combines every ticket field, and KEEP stops repeated taps for the same call from
    // queuing a second request while one is pending.
    WorkManager.getInstance(context).enqueueUniqueWork(
      "evsalio-decline-" + ticket.domain + "-" + ticket.link + "-" + ticket.generation + "-"
        + ticket.event + "-" + ticket.call,
      ExistingWorkPolicy.KEEP,
      request.build()
    );
    CallNotifications.dismiss(context, ticket);
  }
}
