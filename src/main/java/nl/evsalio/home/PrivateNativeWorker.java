/*
 * Runs one background sync of the private native session, then reconciles call, message, data and
 * request notifications with its result while holding CallCoordinator.PRIVATE_SYNC, and revokes
 * pending entries after releasing it. Each step gets a check that turns false once the work is
 * stopped.
 */
package nl.evsalio.home;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class PrivateNativeWorker extends Worker {
    public PrivateNativeWorker(Context context,
                               WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            // A missing input link is passed on as an empty string.
            String link = getInputData().getString("link");
            synchronized (CallCoordinator.PRIVATE_SYNC) {
                JSONObject result = PrivateNativeEngine.sync(context,
                        link == null ? "" : link, () -> !isStopped());
                CallNotifications.reconcile(context, "private", result, () -> !isStopped());
                PrivateMessageNotifications.reconcile(context, result, () -> !isStopped());
                PrivateDataNotifications.reconcile(context, result, () -> !isStopped());
                PrivateRequestNotifications.reconcile(context, result, () -> !isStopped());
            }
            PrivateNativeEngine.revokePending(context, () -> !isStopped());
            return Result.success();
        } catch (NativeApi.Failure failure) {
            // NativeApi failures are retried only for status 429 or 500 and above, and only while
            // the attempt count is below 4, so at most five runs.
            boolean retry = !isStopped() && getRunAttemptCount() < 4 &&
                    (failure.status == 429 || failure.status >= 500);
            // Anything not retried reports success, so the work ends instead of being marked
            // failed.
            return retry ? Result.retry() : Result.success();
        } catch (Exception failure) {
            return !isStopped() && getRunAttemptCount() < 4
                    ? Result.retry() : Result.success();
        }
    }
}
