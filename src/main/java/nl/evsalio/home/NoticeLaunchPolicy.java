/*
 * Builds, validates and compares the pending launch record that ties a notification tap to one
 * stored notification inside a JSON state object. source finds the notification under the kind's
 * field and accepts it only when the active session is enabled and current and the kind's own
 * exact check passes. read checks the record stored under KEY for a fixed shape and time window,
 * then resolves its source again. prepare either raises the order of a matching live record or
 * builds a new one. current compares a freshly read record with an expected one by nonce and
 * identity.
 */
package nl.evsalio.home;

import org.json.JSONObject;

final class NoticeLaunchPolicy {
	static final String KEY = "notice_launch";
	/**
	 * Longest life of a launch record in seconds: until may be at most created + 600.
	 */
	static final long MAX_AGE = 600;

	private NoticeLaunchPolicy() {}

	/**
	 * Maps a kind to the state field that holds its records, e.g. "request" to "requests". Any
	 * other kind, null included, gives null, which source treats as invalid.
	 */
	static String field(String kind) {
		return "message".equals(kind) ? "messages" : "request".equals(kind) ? "requests"
				: "data".equals(kind) ? "data_updates" : null;
	}

	static JSONObject source(JSONObject state, String kind, String link, String nativeId,
			String tag, long sessionGeneration, long seconds) {
		if (state == null || field(kind) == null || !NativePolicy.id(link) || !NativePolicy.id(nativeId)
				|| !NativePolicy.id(tag) || sessionGeneration < 0) return null;
		JSONObject active = state.optJSONObject("active");
		JSONObject records = state.optJSONObject(field(kind));
		// enabled must be exactly Boolean TRUE, so a missing value or the string "true" fails. A
		// state without generation reads as -1.
		if (active == null || !Boolean.TRUE.equals(active.opt("enabled")) || !NativePolicy.current(sessionGeneration,
				state.optLong("generation", -1), link, active.optString("native_id"))) return null;
		JSONObject notification = records == null ? null : records.optJSONObject(nativeId);
		// Only "data" can reach the last branch, because field(kind) has already rejected every
		// other kind.
		boolean exact = "message".equals(kind)
				? PrivateMessagePolicy.exact(notification, link, nativeId, tag, sessionGeneration, seconds)
				: "request".equals(kind)
				? PrivateRequestPolicy.exact(notification, link, nativeId, tag, sessionGeneration, seconds)
				: PrivateDataPolicy.exact(notification, link, nativeId, tag, sessionGeneration, seconds);
		// Returns the stored notification object itself, and read takes expires_at from it.
		return exact ? notification : null;
	}

	static JSONObject read(JSONObject state, long seconds) {
		JSONObject launch = state == null ? null : state.optJSONObject(KEY);
		// A valid record has exactly the 11 keys that prepare writes, version 1, a 32-character
		// lowercase hex nonce, attempts from 0 to 32 and a positive order. created may be at most
		// 5 s ahead of now, and until must lie after now and within MAX_AGE of created. Example:
		// created 1000 and until 1600 pass at now 1300 but fail at now 1600.
		if (launch == null || launch.length() != 11 || !NativeSession.integer(launch.opt("v"))
				|| launch.optLong("v") != 1 || !launch.optString("nonce").matches("[a-f0-9]{32}")
				|| !NativeSession.integer(launch.opt("generation")) || !NativeSession.integer(launch.opt("created"))
				|| !NativeSession.integer(launch.opt("until")) || !NativeSession.integer(launch.opt("attempts"))
				|| !NativeSession.integer(launch.opt("order")) || launch.optLong("order") <= 0
				|| launch.optLong("attempts") < 0 || launch.optLong("attempts") > 32
				|| launch.optLong("created") <= 0
				|| launch.optLong("created") > seconds + 5 || launch.optLong("until") <= seconds
				|| launch.optLong("until") > launch.optLong("created") + MAX_AGE) return null;
		JSONObject source = source(state, launch.optString("kind"), launch.optString("link"),
				launch.optString("event"), launch.optString("notice"), launch.optLong("generation", -1), seconds);
		// The record is also rejected once its until lies past the source notification's
		// expires_at.
		return source == null || launch.optLong("until") > source.optLong("expires_at") ? null : launch;
	}

	static JSONObject prepare(JSONObject state, String kind, String link, String nativeId, String tag,
			long sessionGeneration, String nonce, long seconds) throws Exception {
		// The default order is the time in milliseconds at whole-second precision. multiplyExact
		// throws ArithmeticException on overflow and does not wrap.
		return prepare(state, kind, link, nativeId, tag, sessionGeneration, nonce, seconds,
				Math.multiplyExact(seconds, 1000L));
	}

	static JSONObject prepare(JSONObject state, String kind, String link, String nativeId, String tag,
			long sessionGeneration, String nonce, long seconds, long order) throws Exception {
		JSONObject source = source(state, kind, link, nativeId, tag, sessionGeneration, seconds);
		// order must be positive because read rejects any record with order <= 0.
		if (order <= 0 || source == null || nonce == null || !nonce.matches("[a-f0-9]{32}")) return null;
		JSONObject existing = read(state, seconds);
		// A live record for the same notification keeps its nonce, created and until, so a
		// repeated tap does not restart the window. Only order rises, to the larger value. The
		// result is a copy, and state stays unchanged until the caller stores it.
		if (existing != null && sameIdentity(existing, kind, link, nativeId, tag, sessionGeneration))
			return new JSONObject(existing.toString()).put("order", Math.max(order, existing.optLong("order")));
		// until = min(expires_at, now + 600). For now 1000, expires_at 1200 gives 1200 and
		// expires_at 5000 gives 1600. getLong throws JSONException if expires_at is missing.
		return new JSONObject().put("v", 1).put("nonce", nonce).put("kind", kind).put("link", link)
				.put("event", nativeId).put("notice", tag).put("generation", sessionGeneration)
				.put("created", seconds).put("until", Math.min(source.getLong("expires_at"), seconds + MAX_AGE))
				.put("attempts", 0).put("order", order);
	}

	static boolean sameIdentity(JSONObject launch, String kind, String link, String nativeId, String tag,
			long sessionGeneration) {
		// kind, link, nativeId and tag must not be null, because equals is called on them. A
		// record without generation compares as -1.
		return launch != null && kind.equals(launch.optString("kind")) && link.equals(launch.optString("link"))
				&& nativeId.equals(launch.optString("event")) && tag.equals(launch.optString("notice"))
				&& sessionGeneration == launch.optLong("generation", -1);
	}

	static boolean current(JSONObject state, JSONObject expected, long seconds) {
		JSONObject actual = read(state, seconds);
		// True only when the stored record still reads as valid at seconds and has the expected
		// nonce and identity, so a record that was replaced or has expired no longer matches.
		return actual != null && expected != null && actual.optString("nonce").equals(expected.optString("nonce"))
				&& sameIdentity(actual, expected.optString("kind"), expected.optString("link"),
				expected.optString("event"), expected.optString("notice"), expected.optLong("generation", -1));
	}

	static boolean definitive(int status) {
		// Returns true only for 400, 401, 403, 404 and 410. Other codes, such as 429 or 5xx, give
		// false.
		return status == 400 || status == 401 || status == 403 || status == 404 || status == 410;
	}
}
