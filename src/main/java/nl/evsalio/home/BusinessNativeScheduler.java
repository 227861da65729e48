/*
 * Schedules the business sync worker through WorkManager: a periodic lease job every 12 hours
 * while active, plus one-time sync runs on demand. request, lookup, enqueue and finish form a
 * single-flight loop under GATE, so only one lookup runs at a time, and calls that arrive
 * meanwhile set again so that finish replays once. The id of the last one-time work is stored as
 * queued_work in BusinessNativeState. lookup enqueues new work only when that work is absent or
 * finished, and started clears the marker once the worker with that id begins.
 */
package nl.evsalio.home;

import android.content.Context;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class BusinessNativeScheduler {
    /**
     * Guards busy, urgent and again; none of them is read or written outside this lock.
     */
    private static final Object GATE = new Object();
    /**
     * A single thread runs the WorkManager listener callbacks one at a time, away from the
     * caller's thread.
     */
    private static final Executor CALLBACKS = Executors.newSingleThreadExecutor();
    private static boolean busy;
    /**
     * Collects urgency across requests that were merged while busy, and is cleared once enqueue
     * uses it.
     */
    private static boolean urgent;
    private static boolean again;

    private BusinessNativeScheduler() {}

    /**
     * KEEP leaves an existing schedule in place, so repeated calls do not reset its timing;
     * inactive cancels the job under the same unique name.
     */
    static void periodic(Context context, boolean active) {
        final WorkManager manager = WorkManager.getInstance(context);
        if (!active) {
            manager.cancelUniqueWork("evsalio-business-native-lease");
            return;
        }
        final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                BusinessNativeWorker.class, 12, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("evsalio-business-native-lease").build();
        manager.enqueueUniquePeriodicWork("evsalio-business-native-lease",
                ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * wait is merged into urgent even when busy, so a merged urgent request still makes the next
     * enqueue expedited.
     */
    static void request(Context source, boolean wait) {
        final Context context = source.getApplicationContext();
        synchronized (GATE) {
            urgent |= wait;
            if (busy) {
                again = true;
                return;
            }
            busy = true;
        }
        lookup(context);
    }

    private static String marker(Context context) throws Exception {
        return new BusinessNativeState(context).read().optString("queued_work");
    }

    // Enqueues new work only when the last recorded work is gone or finished.
    private static void lookup(Context context) {
        try {
            // Ends the cycle without enqueuing when the engine is unused or the state is
            // fail-closed; finish still releases busy.
            if (!BusinessNativeEngine.used(context) || BusinessNativeState.failClosed) {
                finish(context);
                return;
            }
            final String observed = marker(context);
            if (observed.isEmpty()) {
                enqueue(context);
                return;
            }
            final ListenableFuture<WorkInfo> status = WorkManager.getInstance(context)
                    .getWorkInfoById(UUID.fromString(observed));
            status.addListener(() -> {
                try {
                    final WorkInfo info = status.get();
                    // If the marker changed while the query ran, lookup starts again with the new
                    // id instead of acting on stale information.
                    if (!observed.equals(marker(context))) {
                        lookup(context);
                    } else if (info == null || info.getState().isFinished()) {
                        enqueue(context);
                    } else {
                        finish(context);
                    }
                } catch (Exception error) {
                    finish(context);
                }
            }, CALLBACKS);
        } catch (Exception error) {
            finish(context);
        }
    }

    private static void enqueue(Context context) {
        try {
            final boolean fast;
            synchronized (GATE) {
                // Reads and resets urgent in one step so that one urgent request expedites one
                // enqueue.
                fast = urgent;
                urgent = false;
            }
            final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
                    BusinessNativeWorker.class)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .addTag("evsalio-business-native");
            // Expedited work is requested only from API 31 on, and it runs as normal work once the
            // quota is used up.
            if (fast && Build.VERSION.SDK_INT >= 31) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            }
            final OneTimeWorkRequest work = builder.build();
            // The marker is written under the state LOCK before the work is enqueued, so started,
            // which takes the same lock, can match the id. failClosed is checked again after the
            // read.
            synchronized (BusinessNativeState.LOCK) {
                final BusinessNativeState state = new BusinessNativeState(context);
                final JSONObject data = state.read();
                if (BusinessNativeState.failClosed) {
                    finish(context);
                    return;
                }
                data.put("queued_work", work.getId().toString());
                state.write(data);
            }
            final Operation operation = WorkManager.getInstance(context).enqueueUniqueWork(
                    "evsalio-business-native-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, work);
            // busy stays set until WorkManager reports the enqueue result.
            operation.getResult().addListener(() -> finish(context), CALLBACKS);
        } catch (Exception error) {
            finish(context);
        }
    }

    /**
     * Releases busy and replays once if requests arrived meanwhile; the replay passes false
     * because any urgency is already held in urgent.
     */
    private static void finish(Context context) {
        final boolean replay;
        synchronized (GATE) {
            busy = false;
            replay = again;
            again = false;
        }
        if (replay) request(context, false);
    }

    /**
     * Removes the marker only if it still names this id, so the marker of a newer enqueue
     * survives.
     */
    static void started(Context context, UUID id) throws Exception {
        synchronized (BusinessNativeState.LOCK) {
            final BusinessNativeState state = new BusinessNativeState(context);
            final JSONObject data = state.read();
            if (id.toString().equals(data.optString("queued_work"))) {
                data.remove("queued_work");
                state.write(data);
            }
        }
    }
}
