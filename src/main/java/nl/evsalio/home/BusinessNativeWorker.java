/*
 * Runs background business work under WorkManager: it records its start, then, holding
 * BusinessNativeEngine.SYNC, requests a pass for lease-tagged work and runs work() with a stop
 * check. A true result ends in success; anything else retries.
 */
package nl.evsalio.home;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class BusinessNativeWorker extends Worker {

  public BusinessNativeWorker(final Context context, final WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public Result doWork() {
    try {
      BusinessNativeScheduler.started(getApplicationContext(), getId());
      synchronized (BusinessNativeEngine.SYNC) {
        if (getTags().contains("evsalio-business-native-lease")) {
          BusinessNativeEngine.requestPass(getApplicationContext());
        }
        if (BusinessNativeEngine.work(
          getApplicationContext(),
          () -> !isStopped()
        )) return Result.success();
      }
    } catch (final Exception ignored) {
      // Failures fall through to the retry decision below.
    }
    // Attempt counts start at 0, so retries follow counts 0–2 and the run at count 3 ends as
    // success.
    return isStopped() || getRunAttemptCount() >= 3 ? Result.success() : Result.retry();
  }
}
