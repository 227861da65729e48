/*
 * Coalesces sync requests so that a new WorkManager job is queued only when the last recorded one
 * is missing or finished. Only one lookup-and-enqueue pass runs at a time. A request arriving
 * during a pass sets a flag, and finish() turns it into one more pass. The id of the last enqueued
 * job is kept as queued_work in the encrypted state; lookup() checks its WorkInfo, and started()
 * clears it once that job runs.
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

final class ServiceNativeScheduler {
    private static final Object GATE = new Object();
    private static final Executor CALLBACKS = Executors.newSingleThreadExecutor();
    /**
     * All three flags are guarded by GATE. urgent holds any expedite request until enqueue
     * consumes it, busy marks a running pass, and again records requests that arrive meanwhile.
     */
    private static boolean urgent, busy, again;

    private ServiceNativeScheduler() {
    }

    /**
     * Every path through lookup and enqueue ends in finish(), which clears busy. A path that
     * skipped it would leave every later request queued behind a pass that never ends.
     */
    static void request(Context context, boolean expedite) {
        context = context.getApplicationContext();
        synchronized (GATE) {
            urgent |= expedite;
            // A request during a running pass is replayed once that pass finishes.
            if (busy) {
                again = true;
                return;
            }
            busy = true;
        }
        lookup(context);
    }

    private static String marker(Context context) throws Exception {
        return new ServiceNativeState(context).read().optString("queued_work");
    }

    /**
     * An empty marker means no job is recorded. Otherwise the WorkInfo answer arrives on
     * CALLBACKS. If queued_work changed while waiting, the lookup repeats with the new id. A
     * missing or finished job is replaced, and a live one is left alone.
     */
    private static void lookup(Context context) {
        try {
            if (!ServiceNativeEngine.used(context) || ServiceNativeState.failClosed) {
                finish(context);
                return;
            }
            String observed = marker(context);
            if (observed.isEmpty()) {
                enqueue(context);
                return;
            }
            ListenableFuture<WorkInfo> future = WorkManager.getInstance(context)
                    .getWorkInfoById(UUID.fromString(observed));
            future.addListener(() -> {
                try {
                    WorkInfo information = future.get();
                    if (!observed.equals(marker(context))) {
                        lookup(context);
                    } else if (information == null || information.getState().isFinished()) {
                        enqueue(context);
                    } else {
                        finish(context);
                    }
                } catch (Exception exception) {
                    finish(context);
                }
            }, CALLBACKS);
        } catch (Exception exception) {
            finish(context);
        }
    }

    /**
     * The id is stored before enqueueing, so a worker that starts at once can match and clear it
     * in started(). Expediting needs SDK 31 and falls back to normal work when quota runs out.
     */
    private static void enqueue(Context context) {
        try {
            boolean expedite;
            synchronized (GATE) {
                expedite = urgent;
                urgent = false;
            }
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ServiceNativeWorker.class)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .addTag("evsalio-service-native");
            if (expedite && Build.VERSION.SDK_INT >= 31) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            }
            OneTimeWorkRequest work = builder.build();
            synchronized (ServiceNativeState.LOCK) {
                ServiceNativeState state = new ServiceNativeState(context);
                JSONObject value = state.read();
                if (ServiceNativeState.failClosed) {
                    finish(context);
                    return;
                }
                value.put("queued_work", work.getId().toString());
                state.write(value);
            }
            // APPEND_OR_REPLACE chains the new job behind any unfinished one under the same unique
            // name.
            Operation operation = WorkManager.getInstance(context)
                    .enqueueUniqueWork("evsalio-service-native-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, work);
            operation.getResult().addListener(() -> finish(context), CALLBACKS);
        } catch (Exception exception) {
            finish(context);
        }
    }

    private static void finish(Context context) {
        boolean repeat;
        synchronized (GATE) {
            busy = false;
            repeat = again;
            again = false;
        }
        if (repeat) {
            request(context, false);
        }
    }

    /**
     * The marker is cleared only while it still names this job, so a newer id written meanwhile
     * survives.
     */
    static void started(Context context, UUID id) throws Exception {
        synchronized (ServiceNativeState.LOCK) {
            ServiceNativeState state = new ServiceNativeState(context);
            JSONObject value = state.read();
            if (id.toString().equals(value.optString("queued_work"))) {
                value.remove("queued_work");
                state.write(value);
            }
        }
    }
}
