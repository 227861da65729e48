/*
 * Runs one WorkManager pass of the wait engine. It records its start with the scheduler, then
 * works while holding WaitNativeEngine.SYNC, with a stop check passed in.
 */
package nl.evsalio.home;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class WaitNativeWorker extends Worker {
    public WaitNativeWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try {
            WaitNativeScheduler.started(getApplicationContext(), getId());
            synchronized (WaitNativeEngine.SYNC) {
                if (WaitNativeEngine.work(getApplicationContext(), () -> !isStopped()))
                    return Result.success();
            }
        } catch (Exception ignored) {}
        // Failed passes are retried until the attempt count reaches 3. After that, or once
        // stopped, the worker reports success and is not retried.
        return isStopped() || getRunAttemptCount() >= 3 ? Result.success() : Result.retry();
    }
}
