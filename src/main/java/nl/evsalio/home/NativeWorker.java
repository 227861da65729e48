/*
 * A WorkManager worker that runs one native sync and shows its events while holding
 * CallCoordinator.HOME_SYNC, then revokes pending credentials outside that lock. Each step gets a
 * callback that reports false once the work is stopped. The outcome becomes retry or success, and
 * no retry is asked for from attempt 5 on or after a stop.
 */
package nl.evsalio.home;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class NativeWorker extends Worker {
    public NativeWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    @Override public Result doWork() {
        try {
            JSONObject result;
            synchronized (CallCoordinator.HOME_SYNC) {
                // A missing "link" input is passed as an empty string.
                result = NativeEngine.sync(getApplicationContext(), getInputData().getString("link") == null ? "" : getInputData().getString("link"), "", () -> !isStopped());
                NativeEngine.showEvents(getApplicationContext(), result, () -> !isStopped());
            }
            NativeEngine.revokePending(getApplicationContext(), () -> !isStopped());
            // Retries only when NativeEngine.currentResult rejects the result and the stored
            // binding is still live.
            if (result != null && !NativeEngine.currentResult(getApplicationContext(), result) && currentBinding() && !isStopped() && getRunAttemptCount() < 5) return Result.retry();
            return Result.success();
        } catch (NativeApi.Failure failure) {
            // Retries on HTTP 429, any status of 500 or more, or 409 while the binding is live.
            // Other failures end as success, so WorkManager does not retry them.
            return (!isStopped() && (failure.status == 429 || failure.status >= 500 || (failure.status == 409 && currentBinding()))) && getRunAttemptCount() < 5 ? Result.retry() : Result.success();
        } catch (Exception ignored) {
            return (!isStopped() && getRunAttemptCount() < 5) ? Result.retry() : Result.success();
        }
    }

    /**
     * True only when failClosed is clear and the active binding is enabled and not expired (in
     * seconds). If a link was given, it must equal native_id. Any read failure counts as false.
     */
    private boolean currentBinding() {
        try {
            JSONObject active = new NativeState(getApplicationContext()).read().optJSONObject("active");
            String expected = getInputData().getString("link");
            return !NativeState.failClosed && active != null && active.optBoolean("enabled")
                && active.optLong("expires") > System.currentTimeMillis() / 1000
                && (expected == null || expected.isEmpty() || expected.equals(active.optString("native_id")));
        } catch (Exception ignored) { return false; }
    }
}
