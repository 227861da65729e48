/*
 * Decides between four pending-notification domains (private, wait, service, business) by their
 * order values. next hands out an order strictly above the clock and above every pending order.
 * Each xFirst check reports whether one domain holds the single highest order. claim, under LOCK,
 * lets a domain go ahead only when no other domain is newer, then clears the older entries of the
 * others. A pending order of 0, or a null private record, means nothing is waiting there.
 */
package nl.evsalio.home;

import android.content.Context;

import org.json.JSONObject;

final class NoticeTapOrder {
	/**
	 * claim synchronizes on this monitor, so two claims cannot interleave their checks and clears.
	 */
	static final Object LOCK = new Object();

	private NoticeTapOrder() {
	}

	static long next(Context context) throws Exception {
		JSONObject personal = PrivateNoticeLaunch.pending(context);
		// Example: clock 5000, business pending 7000 and the others lower gives 7001. addExact
		// throws instead of wrapping.
		return Math.addExact(Math.max(System.currentTimeMillis(), Math.max(personal == null ? 0 : personal.optLong("order"),
				Math.max(BusinessNativeNotifications.pendingOrder(context), Math.max(WaitNativeNotifications.pendingOrder(context),
				ServiceNativeNotifications.pendingOrder(context))))), 1L);
	}

	static boolean waitFirst(Context context) throws Exception {
		long wait = WaitNativeNotifications.pendingOrder(context);
		if (wait == 0) return false;
		JSONObject personal = PrivateNoticeLaunch.pending(context);
		// The comparison is strict, so a tie picks no winner: if wait and business both hold 7000,
		// waitFirst and businessFirst both return false.
		return wait > BusinessNativeNotifications.pendingOrder(context)
				&& wait > ServiceNativeNotifications.pendingOrder(context)
				&& (personal == null || wait > personal.optLong("order"));
	}

	static boolean serviceFirst(Context context) throws Exception {
		long service = ServiceNativeNotifications.pendingOrder(context);
		if (service == 0) return false;
		JSONObject personal = PrivateNoticeLaunch.pending(context);
		return service > BusinessNativeNotifications.pendingOrder(context)
				&& service > WaitNativeNotifications.pendingOrder(context)
				&& (personal == null || service > personal.optLong("order"));
	}

	static boolean businessFirst(Context context) throws Exception {
		long business = BusinessNativeNotifications.pendingOrder(context);
		if (business == 0) return false;
		JSONObject personal = PrivateNoticeLaunch.pending(context);
		return business > WaitNativeNotifications.pendingOrder(context)
				&& business > ServiceNativeNotifications.pendingOrder(context)
				&& (personal == null || business > personal.optLong("order"));
	}

	static boolean claim(Context context, String domain, long order) throws Exception {
		synchronized (LOCK) {
			JSONObject personal = PrivateNoticeLaunch.pending(context);
			// The claiming domain's own entry is skipped. Only a strictly greater order elsewhere
			// blocks the claim, and an equal order does not.
			if (!"private".equals(domain) && personal != null && personal.optLong("order") > order) return false;
			if (!"wait".equals(domain) && WaitNativeNotifications.pendingOrder(context) > order) return false;
			if (!"service".equals(domain) && ServiceNativeNotifications.pendingOrder(context) > order) return false;
			if (!"business".equals(domain) && BusinessNativeNotifications.pendingOrder(context) > order) return false;
			// Clears private, wait, service and business in that order, skipping the claimant. It
			// stops at the first clearOlder that returns false, and the clears already done stay
			// in place.
			return ("private".equals(domain) || PrivateNoticeLaunch.clearOlder(context, order))
					&& ("wait".equals(domain) || WaitNativeNotifications.clearOlder(context, order))
					&& ("service".equals(domain) || ServiceNativeNotifications.clearOlder(context, order))
					&& ("business".equals(domain) || BusinessNativeNotifications.clearOlder(context, order));
		}
	}
}
