/*
 * Background WorkManager task that sends one stored reply named by the input key request. It skips
 * finished rows and stops rows that are no longer recoverable or whose link is no longer local. It
 * then marks the row attempted, sends through NativeEngine.sendReply, and records the receipt only
 * if the worker is still running and the row is still current. Failures go through finish, and the
 * final stored row is passed to ReplyCoordinator.feedback.
 */
package nl.evsalio.home;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class ReplyWorker extends Worker {
    public ReplyWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        ReplyStore store = new ReplyStore(context);
        JSONObject record = null;
        try {
            record = store.get(getInputData().getString("request"));
            // A missing row or one already sent or stopped returns success, so no retry is
            // scheduled.
            if (record == null || "sent".equals(record.optString("state"))
                || "stopped".equals(record.optString("state"))) {
                return Result.success();
            }
            if (!ReplyPolicy.recoverable(record, System.currentTimeMillis() / 1000)
                || !ReplyCoordinator.local(context, record.optString("link"),
                    record.optLong("local_generation", -1))) {
                store.update(record, "stopped", false, null);
                return Result.success();
            }
            // Marking attempted before sending switches the deadline to recover_until. A null
            // result means the row was stopped or replaced meanwhile; record then becomes null and
            // no feedback is given.
            record = store.update(record, "queued", true, null);
            if (record == null) return Result.success();
            JSONObject current = record;
            // The supplier lets sendReply check whether the worker has been asked to stop.
            JSONObject receipt = NativeEngine.sendReply(context, current,
                () -> !isStopped());
            if (!isStopped() && store.current(current)) {
                store.update(current, "sent", true, receipt);
            }
            return Result.success();
        } catch (NativeApi.Failure error) {
            // Status 429 and 5xx statuses leave the row uncertain and retryable; any other status
            // stops it. Other exceptions are treated as retryable.
            return finish(store, record, error.status == 429 || error.status >= 500);
        } catch (Exception ignored) {
            return finish(store, record, true);
        } finally {
            // The row is reloaded so feedback reflects the state written by update or finish.
            if (record != null) {
                try {
                    ReplyCoordinator.feedback(context, store.get(record.optString("request")));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Without a record it only decides whether to retry; a record that is no longer current ends
     * with success. A retry needs a retryable error, a running worker, fewer than five run
     * attempts and a record that is still recoverable. If this method itself throws, it retries
     * below five attempts whatever retry was.
     */
    private Result finish(ReplyStore store, JSONObject record, boolean retry) {
        try {
            if (record == null) {
                return retry && !isStopped() && getRunAttemptCount() < 5
                    ? Result.retry() : Result.success();
            }
            if (!store.current(record)) return Result.success();
            boolean again = retry && !isStopped()
                && getRunAttemptCount() < 5
                && ReplyPolicy.recoverable(record, System.currentTimeMillis() / 1000);
            store.update(record, retry ? "uncertain" : "stopped", false, null);
            return again ? Result.retry() : Result.success();
        } catch (Exception ignored) {
            return !isStopped() && getRunAttemptCount() < 5
                ? Result.retry() : Result.success();
        }
    }
}
