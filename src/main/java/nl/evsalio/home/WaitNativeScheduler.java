/*
 * Schedules at most one background sync job at a time and merges requests that arrive while
 * scheduling is in progress. request claims the busy flag, and later callers only set again, which
 * finish replays once. lookup reads the work id stored as queued_work: unfinished work covers the
 * request, otherwise enqueue builds a network-constrained job, stores its id and enqueues it under
 * a unique name. The worker calls started with its id to clear that marker, so the next request
 * schedules afresh.
 */
package nl.evsalio.home;

import android.content.Context;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class WaitNativeScheduler {
    /**
     * Guards busy, again and urgent.
     */
    private static final Object GATE = new Object();
    /**
     * A single thread runs every WorkManager callback, so lookup and finish never race with each
     * other from listeners.
     */
    private static final Executor CALLBACKS = Executors.newSingleThreadExecutor();
    /**
     * busy: a lookup/enqueue chain is running. again: a request arrived meanwhile. urgent: a
     * strong request is waiting for the next enqueue.
     */
    private static boolean busy;
    private static boolean again;
    private static boolean urgent;

    private WaitNativeScheduler() {}

    static void request(Context context, boolean strong) {
        // The context is captured by asynchronous callbacks, so only the application context is
        // held.
        context = context.getApplicationContext();
        synchronized (GATE) {
            // OR-ing keeps a strong request alive even when this call only sets again.
            urgent |= strong;
            if (busy) {
                again = true;
                return;
            }
            busy = true;
        }
        lookup(context);
    }

    private static String marker(Context context) throws Exception {
        return new WaitNativeState(context).read().optString("queued_work");
    }

    private static void lookup(Context context) {
        try {
            if (!WaitNativeEngine.used(context) || WaitNativeState.failClosed) {
                finish(context);
                return;
            }
            String observed = marker(context);
            // optString yields "" when queued_work is absent, so no earlier job is tracked.
            if (observed.isEmpty()) {
                enqueue(context);
                return;
            }
            ListenableFuture<WorkInfo> information = WorkManager.getInstance(context)
                    .getWorkInfoById(UUID.fromString(observed));
            information.addListener(() -> {
                try {
                    WorkInfo work = information.get();
                    // The marker may have changed while the future was pending; in that case the
                    // lookup restarts with the new value.
                    if (!observed.equals(marker(context))) {
                        lookup(context);
                        return;
                    }
                    // A null WorkInfo means the id is unknown, so, like a finished job, it leads
                    // to a fresh enqueue.
                    if (work != null && !work.getState().isFinished()) {
                        finish(context);
                    } else {
                        enqueue(context);
                    }
                } catch (Exception ignored) {
                    finish(context);
                }
            }, CALLBACKS);
        } catch (Exception ignored) {
            finish(context);
        }
    }

    private static void enqueue(Context context) {
        try {
            boolean fast;
            synchronized (GATE) {
                // Consumed under the gate so that one strong request expedites exactly one job.
                fast = urgent;
                urgent = false;
            }
            OneTimeWorkRequest.Builder work = new OneTimeWorkRequest.Builder(WaitNativeWorker.class)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .addTag("evsalio-wait-native");
            // Expedited work that is out of quota runs as ordinary work instead of failing.
            if (fast && Build.VERSION.SDK_INT >= 31) {
                work.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            }
            OneTimeWorkRequest request = work.build();
            synchronized (WaitNativeState.LOCK) {
                WaitNativeState state = new WaitNativeState(context);
                JSONObject value = state.read();
                // failClosed is checked again under the state lock because it may have been set
                // since lookup.
                if (WaitNativeState.failClosed) {
                    finish(context);
                    return;
                }
                // The id is stored before enqueueing, so the worker's call to started always finds
                // the marker it needs to clear.
                value.put("queued_work", request.getId().toString());
                state.write(value);
            }
            // APPEND_OR_REPLACE queues behind any existing chain of this name, or replaces that
            // chain if it failed or was cancelled.
            Operation operation = WorkManager.getInstance(context).enqueueUniqueWork(
                    "evsalio-wait-native-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
            operation.getResult().addListener(() -> finish(context), CALLBACKS);
        } catch (Exception ignored) {
            finish(context);
        }
    }

    /**
     * Releases busy and replays a missed request once. The replay passes strong=false, but any
     * urgent flag set meanwhile is still in place.
     */
    private static void finish(Context context) {
        boolean retry;
        synchronized (GATE) {
            busy = false;
            retry = again;
            again = false;
        }
        if (retry) request(context, false);
    }

    /**
     * The marker is cleared only for a matching id, so a worker from an older request cannot erase
     * a newer marker.
     */
    static void started(Context context, UUID uuid) throws Exception {
        synchronized (WaitNativeState.LOCK) {
            WaitNativeState state = new WaitNativeState(context);
            JSONObject value = state.read();
            if (uuid.toString().equals(value.optString("queued_work"))) {
                value.remove("queued_work");
                state.write(value);
            }
        }
    }
}
