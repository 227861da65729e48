/*
 * Performs a queued call action through CallCoordinator.action and always runs
 * CallCoordinator.schedule afterwards, whatever the outcome.
 */
package nl.evsalio.home;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class CallActionWorker extends Worker {

  public CallActionWorker(final Context context, final WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public Result doWork() {
    final CallTicket ticket = CallTicket.from(getInputData());
    // Undecodable input ends as success, because retrying cannot repair it.
    if (ticket == null) return Result.success();
    try {
      CallCoordinator.action(
        getApplicationContext(),
        ticket,
        false,
        () -> !isStopped()
      );
      return Result.success();
    } catch (final NativeApi.Failure failure) {
      // Retries only on 429 or 5xx, while the ticket is valid and the attempt count is under 2; a
      // 404, for example, ends as success.
      return isStopped() || !ticket.valid() || getRunAttemptCount() >= 2
        || !(failure.status == 429 || failure.status >= 500) ? Result.success() : Result.retry();
    } catch (final Exception ignored) {
      return isStopped() || !ticket.valid() || getRunAttemptCount() >= 2
        ? Result.success() : Result.retry();
    } finally {
      CallCoordinator.schedule(getApplicationContext(), ticket);
    }
  }

}
