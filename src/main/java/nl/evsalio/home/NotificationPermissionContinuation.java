/*
 * Holds one action to run after a notification-permission request. arm stores it with a context
 * check, result records the request's outcome, and resume runs it once only while the context
 * still holds and permission was granted.
 */
package nl.evsalio.home;

import java.util.function.BooleanSupplier;

final class NotificationPermissionContinuation {
	private Runnable action;
	private BooleanSupplier current;
	private boolean granted;
	private boolean inFlight;

	boolean arm(Runnable next, BooleanSupplier contextCurrent) {
		if (inFlight || action != null || next == null || contextCurrent == null) return false;
		action = next;
		current = contextCurrent;
		granted = false;
		inFlight = true;
		return true;
	}

	void result(boolean result) {
		if (!inFlight) return;
		inFlight = false;
		if (!result) {
			cancel();
			return;
		}
		// Stays false if cancel ran between arm and result.
		granted = action != null;
	}

	void resume(boolean permission) {
		if (action == null) return;
		if (!current.getAsBoolean()) {
			cancel();
			return;
		}
		if (!permission || !granted) return;
		Runnable next = action;
		// State is cleared before the action runs, so it cannot run twice, and arm succeeds again
		// from inside it.
		cancel();
		next.run();
	}

	void cancel() {
		action = null;
		current = null;
		granted = false;
	}

	void launchFailed() {
		inFlight = false;
		cancel();
	}

	boolean pending() {
		return inFlight || action != null;
	}
}
