/*
 * Runs ServiceNativeEngine.work as a WorkManager job under the engine's SYNC lock, after reporting
 * its start to ServiceNativeScheduler.
 */
package nl.evsalio.home;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ServiceNativeWorker extends Worker {
    public ServiceNativeWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override public Result doWork() {
        try {
            ServiceNativeScheduler.started(getApplicationContext(), getId());
            synchronized (ServiceNativeEngine.SYNC) {
                if (ServiceNativeEngine.work(getApplicationContext(), () -> !isStopped())) return Result.success();
            }
        } catch (Exception ignored) {}
        // An exception or a false result retries while the run attempt count is below 3, which
        // allows at most four runs. After that the job reports success so it ends.
        return !isStopped() && getRunAttemptCount() < 3 ? Result.retry() : Result.success();
    }
}
